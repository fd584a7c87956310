/*
 * Adds one menu item per listener action; choosing item i calls doAction(i) with the event that
 * opened the list, shown at that event's screen point.
 */
package ri.core.panel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** A popup list of the listener's actions at the mouse event's place; setVisible(true) shows it. */
public class ActionList extends JPopupMenu
{
	public ActionList( Component invoker, final MouseEvent e, final ActionListListener listener )
	{
		Object[] actions = listener.getActions();

		for( int i = 0; i < actions.length; i++ )
		{
			// A final copy, so each item's listener keeps its own index.
			final int index = i;
			JMenuItem item = new JMenuItem( String.valueOf( actions[i] ) );
			add( item );
			item.addActionListener( new ActionListener() {

				public void actionPerformed( ActionEvent ae )
				{
					listener.doAction( index, e );
				}
			} );
		}

		setInvoker( invoker );
		setLocation( e.getXOnScreen(), e.getYOnScreen() );
	}
}
