/*
 * Builds, places and shows the dialog entirely in its constructor; OK or closing the window
 * disposes it, and getYearStringFor pairs a first year with the current calendar year.
 */
package ri.core.panel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** An "About" dialog, shown as soon as it is made: the icon (if any), the given lines and OK. */
public class AboutBox extends JDialog
{
	public AboutBox( Frame parent, String[] lines, Icon icon )
	{
		// False makes it modeless, so the constructor returns while the dialog is still up.
		super( parent, "About", false );
		setDefaultCloseOperation( DISPOSE_ON_CLOSE );
		// Zero rows means GridLayout adds a row per label, so any number of lines stack in one
		// column.
		JPanel pnlLines = new JPanel( new GridLayout( 0, 1 ) );
		pnlLines.setBorder( BorderFactory.createEmptyBorder( 15, 25, 5, 25 ) );

		// A null lines array throws here.
		for( int i = 0; i < lines.length; i++ )
			pnlLines.add( new JLabel( lines[i], SwingConstants.CENTER ) );

		JButton butnOk = new JButton( "OK" );
		JPanel pnlS = new JPanel();
		pnlS.add( butnOk );
		getContentPane().setLayout( new BorderLayout() );

		if( icon != null )
			getContentPane().add( new JLabel( icon ), BorderLayout.WEST );

		getContentPane().add( pnlLines, BorderLayout.CENTER );
		getContentPane().add( pnlS, BorderLayout.SOUTH );

		butnOk.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				dispose();
			}
		} );

		// Packing first gives the dialog its final size, so it is centred on the parent correctly.
		pack();
		setLocationRelativeTo( parent );
		setVisible( true );
	}

	/** E.g. 2015 gives "2015-2026" in 2026. */
	public static String getYearStringFor( int firstYear )
	{
		return firstYear + "-" + Calendar.getInstance().get( Calendar.YEAR );
	}
}
