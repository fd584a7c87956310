package ri.core.pipe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Base64;

/**
 * Opens a tunnel through an HTTP proxy with the CONNECT method. The socket returned is connected
 * to the proxy, which from then on passes its bytes to and from host:port. Proxy-Authorization
 * (Basic) is sent when RiProxyInfo holds a user name.
 */
public class HttpsProxyConnect
{
	private boolean _verbose;

	//*********************************************************************
	public HttpsProxyConnect(boolean verbose)
	//*********************************************************************
	{
		_verbose = verbose;
	}

	//*********************************************************************
	public Socket connect(String proxyHost, int proxyPort, String host, int port)
		throws IOException
	//*********************************************************************
	{
		Socket skt = new Socket(proxyHost, proxyPort);
		try {
			String target = host + ':' + port;
			StringBuilder req = new StringBuilder();
			req.append("CONNECT ").append(target).append(" HTTP/1.1\r\n");
			req.append("Host: ").append(target).append("\r\n");
			if (RiProxyInfo.uname != null) {
				String pw = (RiProxyInfo.pw == null ? "" : RiProxyInfo.pw);
				String auth = Base64.getEncoder().encodeToString(
					(RiProxyInfo.uname + ':' + pw).getBytes("UTF-8"));
				req.append("Proxy-Authorization: Basic ").append(auth).append("\r\n");
			}
			req.append("\r\n");
			OutputStream out = skt.getOutputStream();
			out.write(req.toString().getBytes("ISO-8859-1"));
			out.flush();

			// The reply head is read a byte at a time so that no tunnelled byte is taken from
			// the stream.
			InputStream in = skt.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int c;
			while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n") && (c = in.read()) >= 0) {
				head.write(c);
			}
			String reply = head.toString("ISO-8859-1");
			if (_verbose) {
				System.out.println("HttpsProxyConnect " + target + " via " + proxyHost + ':' + proxyPort + ": " + reply.trim());
			}
			int eol = reply.indexOf('\r');
			String status = (eol < 0 ? reply : reply.substring(0, eol));
			String[] parts = status.split(" ");
			if (!reply.endsWith("\r\n\r\n") || parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].equals("200")) {
				throw new PipeException("Proxy " + proxyHost + ':' + proxyPort + " refused CONNECT " + target + ": " + status);
			}
			return skt;
		} catch (IOException e) {
			skt.close();
			throw e;
		}
	}
}
