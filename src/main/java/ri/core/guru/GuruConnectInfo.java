package ri.core.guru;

/**
 * Where a Guru is: host and port. No host means the local Guru on this machine (127.0.0.1), and
 * no port the default 50000.
 */
public class GuruConnectInfo
{
	public static final String LOCAL_HOST = "127.0.0.1";
	public static final int DEFAULT_PORT = 50000;

	private String _host;
	private int _port;

	/** "host:port" or "host"; null means the local Guru. */
	public GuruConnectInfo(String ipAndPort)
	{
		String host = ipAndPort;
		String port = null;
		int pos = (ipAndPort == null) ? -1 : ipAndPort.indexOf(':');
		if (pos >= 0) {
			host = ipAndPort.substring(0, pos);
			port = ipAndPort.substring(pos+1);
		}
		init(host, port);
	}

	public GuruConnectInfo(String ip, String port)
	{
		init(ip, port);
	}

	private void init(String host, String port)
	{
		_host = (host == null || host.trim().length() == 0) ? LOCAL_HOST : host.trim();
		_port = (port == null || port.trim().length() == 0) ? DEFAULT_PORT : Integer.parseInt(port.trim());
	}

	public String getHost()
	{
		return _host;
	}

	public int getPort()
	{
		return _port;
	}

	public String toString()
	{
		return _host + ":" + _port;
	}
}
