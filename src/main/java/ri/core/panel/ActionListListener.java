package ri.core.panel;

import java.awt.event.MouseEvent;

/** What an ActionList offers and what it does when one is chosen. */
public interface ActionListListener
{
	/** The actions, shown by their toString(). */
	public Object[] getActions();

	/** Called with the index of the chosen action and the mouse event that opened the list. */
	public void doAction( int index, MouseEvent e );
}
