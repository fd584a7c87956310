package ri.core.pipe;

import java.io.IOException;

/**
 * What a receiver of packets (e.g. RiriAppController) needs of a pipe: its keys dictionary, to
 * register on a key, and a way to send packets.
 */
public abstract class PipeClientBase_
{
	protected RiriKeys _keys = new RiriKeys();

	public RiriKeys getKeysDict()
	{
		return _keys;
	}

	/** Sends the packet without waiting for a reply. */
	public abstract void sendIt(Pkt p) throws IOException;
}
