/*
 * Shows a PnlKeyVal in a frame and right-clicks it to open its popup menu. The first menu item,
 * remove, must take the panel out of its parent.
 */
package ri.core.guru.display;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Run under a display, e.g. Xvfb. */
public class PnlKeyValTest
{
	@Test
	public void rightClickOffersRemoveWhichTakesTheFieldOut() throws Exception
	{
		JFrame frame = new JFrame();
		PnlKeyVal pnl = new PnlKeyVal( "ri.sys.Title", "Cal" );

		try
		{
			SwingUtilities.invokeAndWait( () -> {
				frame.getContentPane().add( pnl );
				frame.pack();
				frame.setVisible( true );
				// A synthetic button-3 click at (5,5) with the popup-trigger flag set, dispatched
				// on the event thread.
				pnl.dispatchEvent( new MouseEvent( pnl, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
					MouseEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3 ) );
			} );
			// The open popup is read from the menu selection path, whose first element is the
			// menu.
			JPopupMenu list = (JPopupMenu)MenuSelectionManager.defaultManager().getSelectedPath()[0];
			JMenuItem remove = (JMenuItem)list.getComponent( 0 );
			assertEquals( "remove", remove.getText() );
			SwingUtilities.invokeAndWait( () -> remove.doClick() );
			assertNull( pnl.getParent() );
			assertEquals( 0, frame.getContentPane().getComponentCount() );
		} finally
		{
			// Disposed in finally so the window closes even when an assertion fails.
			frame.dispose();
		}
	}
}
