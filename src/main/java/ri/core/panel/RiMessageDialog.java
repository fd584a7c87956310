package ri.core.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A titled message, shown as soon as it is made, which closes itself after the given seconds (or
 * by its OK button). A modal one blocks its caller until then.
 */
public class RiMessageDialog extends JDialog
{
	public RiMessageDialog( Component parent, String title, String msg, int secs, boolean modal )
	{
		this( parent, title, msg, secs, modal, 0 );
	}

	/** yOffset moves the dialog down from the centre of its parent, e.g. to keep it off another. */
	public RiMessageDialog( Component parent, String title, String msg, int secs, boolean modal, int yOffset )
	{
		super( parent == null || parent instanceof Window ? (Window)parent : SwingUtilities.getWindowAncestor( parent ),
			title, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS );
		setDefaultCloseOperation( DISPOSE_ON_CLOSE );
		JTextArea tarea = new JTextArea( msg );
		tarea.setEditable( false );
		tarea.setOpaque( false );
		tarea.setFocusable( false );
		tarea.setBorder( BorderFactory.createEmptyBorder( 15, 20, 10, 20 ) );
		JButton butnOk = new JButton( "OK" );
		JPanel pnlS = new JPanel();
		pnlS.add( butnOk );
		getContentPane().setLayout( new BorderLayout() );
		getContentPane().add( tarea, BorderLayout.CENTER );
		getContentPane().add( pnlS, BorderLayout.SOUTH );

		ActionListener close = new ActionListener() {

			public void actionPerformed( ActionEvent e )
			{
				dispose();
			}
		};
		butnOk.addActionListener( close );

		if( secs > 0 )
		{
			Timer timer = new Timer( secs * 1000, close );
			timer.setRepeats( false );
			timer.start();
		}

		pack();
		setLocationRelativeTo( parent );
		setLocation( getX(), getY() + yOffset );
		setVisible( true );
	}
}
