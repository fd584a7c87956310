/*
 * Shows a calibration file in a non-modal dialog: the raw CFF text and a CSV rendering of it, side
 * by side in a split pane, each pane toggled by its checkbox. setContentFrom must run before an
 * export. It stores the attribute map and fills both panes, building the CSV through getCsvFrom,
 * which scans the raw text with CffReader and hands each CALDATA section to parseCalDataEntry.
 * Section headers set _sizeValue, which the following value lines pass to emitValuesAsCsv to
 * decide how many numbers go on each row. doExport writes the text of one pane to a file named by
 * makeName under the parent's save path.
 */
package ri.tool.guru.calexport;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import ri.core.cff.CffReader;
import ri.core.container.DoublesBuffer;
import ri.core.container.KeyValMap;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruHelper;
import ri.core.panel.RiMessageDialog;
import ri.core.util.Csv;

// ------------------------------------------------------------
// ------------------------------------------------------------
// ------------------------------------------------------------
public class CalContentDialog extends JDialog
{
    /**
     * Record count taken from the latest section header's size attribute. It persists between
     * entries, so each value line is laid out by the header read most recently before it.
     */
    private int             _sizeValue          = 1;
    private JTextArea       _tareaRaw           = new JTextArea();
    private JTextArea       _tareaCsv           = new JTextArea();
    private KeyValMap       _guruAttribs        = null;
    private File            _destDir            = null;
    private JSplitPane      _split;
    private RiCalExportApp  _parent;
    private JCheckBox       _chkShowRaw         = new JCheckBox("Show Raw CFF", false);
    private JCheckBox       _chkShowCsv         = new JCheckBox("Show CSV", true);
    /**
     * Lets setVisible place the divider only on the first show.
     */
    private boolean         _firstTimeVisible   = true;
    /**
     * Set by the first checkbox toggle, so the divider is re-centred once and afterwards keeps
     * wherever the user drags it.
     */
    boolean                 _haveAdjustedSplit  = false;
    
    // ------------------------------------------------------------
    // ------------------------------------------------------------
    // ------------------------------------------------------------
    public CalContentDialog(RiCalExportApp parent)
    {
        super(parent, "Calibration File", false);
        _parent = parent;

        // The components must exist before setSize and validate, which lay them out.
        guiInit();
        setSize(800, 600);
        setLocationRelativeTo(parent);
        validate();
    }

    // ------------------------------------------------------------
    // ------------------------------------------------------------
    private void guiInit()
    {
        // init content area
        _tareaRaw.setLineWrap(false);
        _tareaCsv.setLineWrap(false);
        _split =
            new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(_tareaRaw), new JScrollPane(_tareaCsv));
        _split.setResizeWeight(0.5);
        _split.setContinuousLayout(true);
        // The panes start out matching the checkbox defaults: raw hidden, CSV shown.
        _tareaRaw.setVisible(_chkShowRaw.isSelected());
        _tareaCsv.setVisible(_chkShowCsv.isSelected());

        // init button panel
        JPanel pnlN = new JPanel();
        JButton butnExportRaw = new JButton("Export Raw CFF");
        JButton butnExportCsv = new JButton("Export CSV");
        JButton butnHide = new JButton("Hide");
        pnlN.add(butnExportCsv);
        pnlN.add(butnHide);
        pnlN.add(_chkShowRaw);
        pnlN.add(_chkShowCsv);

        // initialize button and content dialog
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pnlN, BorderLayout.NORTH);
        getContentPane().add(_split, BorderLayout.CENTER);

        // listeners
        butnExportRaw.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doExport(false);
            }
        });
        butnExportCsv.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doExport(true);
            }
        });
        butnHide.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        _chkShowRaw.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _tareaRaw.setVisible(_chkShowRaw.isSelected());
                // On the first toggle of either box, the divider goes back to the middle so that a
                // newly shown pane gets room.
                if (!_haveAdjustedSplit)
                {
                    _split.setDividerLocation(0.5);
                    _haveAdjustedSplit = true;
                }
            }
        });
        _chkShowCsv.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _tareaCsv.setVisible(_chkShowCsv.isSelected());
                if (!_haveAdjustedSplit)
                {
                    _split.setDividerLocation(0.5);
                    _haveAdjustedSplit = true;
                }
            }
        });
    }

    // ------------------------------------------------------------
    // ------------------------------------------------------------
    // ------------------------------------------------------------
    public void setVisible(boolean b)
    {
        // The dialog is shown before the divider is set, because JSplitPane ignores a proportional
        // divider location until the pane is realized on screen.
        super.setVisible(b);
        if (b && _firstTimeVisible)
        {
            // With only CSV shown, 0.0 gives the right (CSV) pane the full width. With only raw
            // shown, 1.0 gives it all to the left (raw) pane.
            if (_chkShowCsv.isSelected() && !_chkShowRaw.isSelected())
                _split.setDividerLocation(0.0);

            else if (!_chkShowCsv.isSelected() && _chkShowRaw.isSelected())
                _split.setDividerLocation(1.0);
            else
                _split.setDividerLocation(0.5);
            
            _firstTimeVisible = false;
        }
    }
    
    // ------------------------------------------------------------
    // ------------------------------------------------------------
    // ------------------------------------------------------------
    public void setContentFrom(KeyValMap guruAttribs, String raw, File destDir)
    {
        // setup
        _guruAttribs = guruAttribs;
        // guruAttribs is dereferenced just below, so it must not be null here. Only makeName and
        // getCsvFrom tolerate null.
        _destDir = destDir;

        // title
        String title = guruAttribs.getValFor("ri.sys.Title");
        if (title == null)
            title = guruAttribs.getValFor("ri.sys.Name");
        String date = guruAttribs.getValFor("ri.sys.CreationDate");
        setTitle(title + " of " + date);

        // raw and csv
        raw = raw.replaceAll("\r", "\n");
        _tareaRaw.setText(raw);
        _tareaCsv.setText(getCsvFrom(guruAttribs, raw));
        _tareaRaw.setCaretPosition(0);
        _tareaCsv.setCaretPosition(0);
    }

    // ------------------------------------------------------------
    // ------------------------------------------------------------
    // ------------------------------------------------------------
    public void doExport(boolean asCsv)
    {
        // Clears any earlier message so the status reflects only this export.
        _parent.status("");
        
        String nm = makeName(_guruAttribs);
        // makeName returns null only for a null map, so this means setContentFrom has not stored
        // any attributes.
        if (nm == null)
        {
            _parent.status("No Guru attributes, unable to save");
            return;
        }
        // File names are made legal as the export of RiCalExportApp makes them.
        nm = nm.replaceAll(":", ".").replaceAll("[><\\?\\*\\|\\\\/]", " ");

        // The name is appended directly, so the returned path must already end with a separator
        // for the file to land inside that folder.
        String pathname = _parent.getSavePathname();
        String savPath = null;
        byte[] content = null;

        if (asCsv)
        {
            savPath = pathname + nm + ".csv";
            // getBytes() encodes with the platform default charset.
            content = _tareaCsv.getText().getBytes();
        }
        else
        {
            savPath = pathname + nm + ".cff";
            content = _tareaRaw.getText().getBytes();
        }

        try
        {
            GuruHelper.saveToFileSystem(savPath, content);
            new RiMessageDialog(this, "File Export", "File Saved to " + savPath, 2, false, 0);
        }
        catch (Exception e)
        {
            // A failure is reported both in the parent's status line and in a dialog. Nothing is
            // rethrown.
            _parent.status("Error saving to " + savPath + ": " + e);
            new RiMessageDialog(this, "File Export", "No File Saved because " + e, 2, false, 0);
        }
    }

    // ------------------------------------------------------------
    // ------------------------------------------------------------
    // ------------------------------------------------------------
    public String makeName(KeyValMap guruAttribs)
    {
        // Builds title-or-serial, then ESN, then date, joined by underscores. For example, title
        // "T", ESN "E" and date "D" give "T_E_D". With no title or serial it gives "E_D". The
        // title wins over the serial number when both exist, and a missing date is appended as the
        // text "null".
        if (guruAttribs == null)
            return null;

        StringBuilder sb = new StringBuilder();
        String title = guruAttribs.getValFor("ri.sys.Title");
        String esn = guruAttribs.getValFor("ri.hw.Esn");
        String date = guruAttribs.getValFor("ri.sys.CreationDate");
        String serialNum = guruAttribs.getValFor("ri.sys.SerialNumber");

        if (title != null)
            sb.append(title);
        else if (serialNum != null)
            sb.append(serialNum);

        if (sb.length() > 0)
            sb.append("_");
        if (esn != null)
            sb.append(esn).append("_");
        sb.append(date);
        return sb.toString();
    }

    // ------------------------------------------------------------
    // ------------------------------------------------------------
    // ------------------------------------------------------------
    public String getCsvFrom(KeyValMap guruAttribs, String raw)
    {
        StringBuilder sb = new StringBuilder();
        // The file name, when there is one, heads the CSV as its own line.
        String name = (guruAttribs != null ? makeName(guruAttribs) : null);
        if (name != null)
            sb.append(name).append("\n");

        CffReader din = new CffReader(new StringReader(raw));
        // After an exception the status is reported and the loop resumes with the same reader,
        // which carries on from where it stopped. The text built so far is returned once the
        // reader is no longer ready or returns no more items.
        while (true)
        {
            try
            {
                while (din.ready())
                {
                    String item = din.getNextItem();
                    if (item == null)
                        break;

                    // Items other than CALDATA are skipped. The CALDATA handler consumes the
                    // entries that follow it from the reader.
                    if (item.equalsIgnoreCase("CALDATA"))
                        parseCalDataEntry(din, sb);
                }
            }

            catch (Exception e)
            {
                // report and keep reading
                _parent.status("Error converting to CSV: " + e);
                continue;
            }
            return sb.toString();
        }
    }

    // ------------------------------------------------------------
    // ------------------------------------------------------------
    // ------------------------------------------------------------
    private void parseCalDataEntry(CffReader din, StringBuilder sb) throws IOException
    {
        while (din.ready())
        {
            OrderedMap omap = din.readContinuationTypeEntry(false, true);
            if (omap == null)
                break;
            
            int omapLen = omap.size();
            if (omapLen == 0)
                continue;

            // An entry whose first key is "value" holds numbers. Any other non-empty entry starts
            // a new section.
            String first = omap.getKeyAtAsString(0);
            if (first != null && first.equalsIgnoreCase("value"))
            {
                // chunk o data
                DoublesBuffer accum = new DoublesBuffer();
                // Values are split on ';', and any piece that does not parse as a number is
                // written as 0.0 rather than dropped.
                String sa[] = Csv.toArray(omap.getValueAtAsString(0), ';');
                int cnt = sa == null ? 0 : sa.length;
                for (int i = 0; i < cnt; ++i)
                    accum.append(getDoubleFor(sa[i], 0.0));

                // write the accumulated numbers to the output
                emitValuesAsCsv(accum, _sizeValue, sb);
                accum.clear();
                continue;
            }
            else
            {
                // __ 'header'; new cal section
                String type = omap.getValueAtAsString(0);
                // A missing or unparseable size falls back to 1, which puts all of a line's values
                // on one row.
                String s = omap.getValueAsStringIgnoreCase("size");
                if (s == null)
                    _sizeValue = 1;
                else
                    _sizeValue = getIntFor(s, 1);
                
                String dataClass = omap.getValueAsStringIgnoreCase("dataClass");
                if (dataClass == null)
                    dataClass = "";

                // Each section gets a blank line, then a heading such as "type (dataClass)", with
                // empty parentheses when no class is given.
                sb.append("\n").append(type).append(" (").append(dataClass).append(")\n");
            }
        }
    }

    // ------------------------------------------------------------
    // ------------------------------------------------------------
    // ------------------------------------------------------------
    private void emitValuesAsCsv(DoublesBuffer accum, int recordCnt, StringBuilder sb)
    {
        int accumLen = accum.size();
        if (accumLen > 0)
        {
            // Prevents a division by zero when a header gives size 0.
            if (recordCnt == 0)
                recordCnt = 1;

            // itemSize = #values per row
            int itemSize = Math.round(accumLen / recordCnt);

            int i = 0;
            int k = 0;

            // itemSize is 0 when there are fewer values than records, e.g. 2 values with size 5.
            // Those cases, and a lone value, print on a single line.
            if (accumLen == 1 || itemSize == 0)
            {
                // __ none; ie all on the same line
                while (k < accumLen)
                {
                    if (k > 0)
                        sb.append(", ");
                    sb.append(accum.get(k++));
                }
                sb.append("\n");
                return;
            }

            while (k < accumLen)
            {
                // each row
                i = 0;
                // The last row may be shorter than itemSize when the count does not divide evenly.
                while (i < itemSize && k < accumLen)
                {
                    // each value
                    if (i > 0)
                        sb.append(", ");
                    sb.append(accum.get(k++));
                    ++i;
                }
                sb.append("\n");
            }
        }
    }

    // ------------------------------------------------------------
    // ------------------------------------------------------------
    // ------------------------------------------------------------
    private int getIntFor(String s, int defaultVal)
    {
        // Any failure, including a null string, yields the default.
        try
        {
            return Integer.parseInt(s);
        }
        catch (Exception e)
        {}
        return defaultVal;
    }

    private double getDoubleFor(String s, double defaultVal)
    {
        try
        {
            // Null and non-numeric text both end in the caught exception and return defaultVal.
            return Double.parseDouble(s);
        }
        catch (Exception e)
        {}
        return defaultVal;
    }

}
