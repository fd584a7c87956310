package ri.core.pipe;

import java.io.IOException;

/**
 * A failure on the pipe to a Guru: no connection, a timeout, or an error reply.
 */
public class PipeException extends IOException
{
	public PipeException(String msg)
	{
		super(msg);
	}
}
