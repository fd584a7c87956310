package ri.core.pipe;

/**
 * A PktListener could not be registered on a key (out of range, or already taken).
 */
public class PktKeysException extends Exception
{
	public PktKeysException(String msg)
	{
		super(msg);
	}
}
