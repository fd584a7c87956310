package ri.core.pipe;

/**
 * Receives the packets addressed to the key it is registered on in a RiriKeys.
 */
public interface PktListener
{
	public String getRiRiName();
	public void inform(String msg);
	public void messageReceived(Pkt p);
}
