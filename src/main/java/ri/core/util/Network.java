package ri.core.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network helpers.
 */
public class Network
{
	private Network() {;}

	/** The address of a host name or IP text; null or "" gives this machine's loopback address. */
	public static InetAddress getInetAddressFor(String host)
		throws UnknownHostException
	{
		if (host == null || host.length() == 0) return InetAddress.getLoopbackAddress();
		return InetAddress.getByName(host);
	}
}
