/*
 * A non-modal dialog that hosts the text area supplied by Emit.checkoutTextArea, with a Close
 * button below it. Close only hides the dialog, so it can be shown again with its contents kept.
 * On the first show it is centred over the parent frame and then moved 100 pixels to the right.
 * Later shows leave it wherever it was.
 */
package ri.tool.guru.calexport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import ri.core.panel.Emit;

public class EmitDialog extends JDialog
{
    // ------------------------------------------------------------
    // ------------------------------------------------------------
    // ------------------------------------------------------------
    private boolean firstTimeVisible   = true;
    private JFrame _parent = null;
    
    public EmitDialog(JFrame parent, String title)
    {
        super(parent, title, false);

        _parent = parent;
        JPanel pnlS = new JPanel();
        JButton butnClose = new JButton("Close");
        pnlS.add(butnClose);

        // initialize button and content dialog
        getContentPane().setLayout(new BorderLayout());
        // When no text area is returned, the dialog holds only the Close button.
        Component emitPanel = Emit.checkoutTextArea(true);
        if (emitPanel != null)
            getContentPane().add(emitPanel, BorderLayout.CENTER);
        getContentPane().add(pnlS, BorderLayout.SOUTH);

        // ------------------------------------------------------------
        // ------------------------------------------------------------
        // ------------------------------------------------------------
        // listeners
        butnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) 
            {
                // Hiding rather than disposing keeps the dialog and its text area for the next
                // show.
                setVisible(false);
            }
        });

        // ------------------------------------------------------------
        // ------------------------------------------------------------
        // ------------------------------------------------------------
        setSize(800, 300);
    }

    // ------------------------------------------------------------
    // ------------------------------------------------------------
    // ------------------------------------------------------------
    public void setVisible(boolean b)
    {
        // Positioning happens before super.setVisible so the dialog first appears at its final
        // spot, not at the default location.
        if (b && firstTimeVisible)
        {
            firstTimeVisible = false;
            // With a null parent this centres the dialog on the screen instead.
            setLocationRelativeTo(_parent);
            final Point p = getLocation();
            setLocation(p.x + 100, p.y);
        }
        super.setVisible(b);
    }
}
