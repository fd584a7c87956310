package ri.core.riri;

/**
 * A named action that a RiRiPluggable offers.
 */
public interface RiRiPluggableAction
{
}
