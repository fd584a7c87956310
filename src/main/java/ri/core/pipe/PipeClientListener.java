package ri.core.pipe;

/**
 * Told when a PipeClient's connection is closed from the far side, and when it has (re)connected.
 */
public interface PipeClientListener
{
	public void connectionClientClosed();
	public void connectionClientReconnected();
}
