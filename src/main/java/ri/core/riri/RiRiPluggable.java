package ri.core.riri;

import java.util.Iterator;

import ri.core.pipe.PktListener;

/**
 * A packet listener that offers a set of named pluggable actions.
 */
public interface RiRiPluggable extends PktListener
{
	/**
	 * Iterates the pluggable actions; getAction looks one up by name.
	 */
	public Iterator getRiRiPluggableActions();
	public RiRiPluggableAction getAction(String s);
}
