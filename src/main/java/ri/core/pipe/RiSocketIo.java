/*
 * Wraps one TCP socket with buffered input and output streams and offers connect, read, write and
 * close on it. The static create methods resolve a host, then open either a direct connection
 * using a shared connect timeout or, when RiProxyInfo.useThis is set, a tunnel through the
 * configured HTTP proxy via HttpsProxyConnect. Writes land in a BufferedOutputStream, so nothing
 * reaches the peer until flush is called or the buffer fills. close drops every reference, after
 * which the instance cannot be used again.
 */
package ri.core.pipe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import ri.core.guru.GuruConnectInfo;
import ri.core.util.Network;

public class RiSocketIo
{
	/**
	 * Set once by the constructor and nulled by close. Every I/O method dereferences these fields,
	 * so a call after close throws NullPointerException.
	 */
	private Socket 				_socket;
	private BufferedInputStream  _din;
	private BufferedOutputStream _dout;
	
	/**
	 * Connect timeout in milliseconds for direct connects, shared by all instances; 0 means
	 * Socket.connect waits without limit. The HTTP proxy path does not receive it.
	 */
	private static int _defaultSocketTimeout = 5000;

	//*********************************************************************
	private RiSocketIo(Socket skt)
		throws IOException
	//*********************************************************************
	{
		super();

		_socket = skt;
		// A stream that is already buffered is reused rather than wrapped a second time, which
		// avoids a second copy layer on every read and write.
		OutputStream tempOut = skt.getOutputStream();
		if (tempOut instanceof BufferedOutputStream) {
			_dout = (BufferedOutputStream)tempOut;
		} else {
			_dout = new BufferedOutputStream(tempOut);
		}

		InputStream tempIn = skt.getInputStream();
		if (tempIn instanceof BufferedInputStream) {
			_din = (BufferedInputStream)tempIn;
		} else {
			_din = new BufferedInputStream(tempIn);
		}
	}

	/**
	 * Affects only sockets connected afterwards. A negative value makes Socket.connect throw
	 * IllegalArgumentException.
	 */
	public static void setDefaultSocketTimeout(int mSec)
	{
		_defaultSocketTimeout = mSec;
	}
	
	//*********************************************************************
	public static RiSocketIo create(String hostname, int tcpPort)
		throws IOException
	//*********************************************************************
	{
		RiSocketIo p;
		
		// The name is resolved before the proxy choice, so an HTTP proxy is given the resolved IP
		// text rather than the host name.
		InetAddress ipAddr = Network.getInetAddressFor(hostname);
		Socket skt = createSocksSocket(ipAddr, tcpPort);
		p = new RiSocketIo(skt);
		
		if (p == null) {
			throw new PipeException("Unable to connect to "+hostname+':'+tcpPort);
		}
		return p;
	}

	//*********************************************************************
	public static RiSocketIo create(String ipAndPort)
		throws IOException
	//*********************************************************************
	{
		// The string is split at the first colon: "host:7000" gives host and port 7000, and "host"
		// keeps GuruConnectInfo.DEFAULT_PORT. A non-numeric port makes parseInt throw
		// NumberFormatException. A null argument passes a null host on to
		// Network.getInetAddressFor.
		String serverName = null;
		int tcpPort = GuruConnectInfo.DEFAULT_PORT;
		if (ipAndPort != null) {
			int pos = ipAndPort.indexOf(':');
			if (pos >= 0) {
				serverName = ipAndPort.substring(0, pos);
				tcpPort = Integer.parseInt(ipAndPort.substring(pos+1));
			} else {
				serverName = ipAndPort;
			}
		}
		
		RiSocketIo p = create(serverName, tcpPort);

		if (p == null) {
			throw new PipeException("Unable to connect to "+ipAndPort);
		}
		return p;
	}

	//*********************************************************************
	public static RiSocketIo create(Socket skt)
		throws IOException
	//*********************************************************************
	{
		// The socket is wrapped as given; no timeout or proxy settings are applied.
		return new RiSocketIo(skt);
	}

	private static Socket createSocksSocket(InetAddress ipAddr, int tcpPort)
		throws IOException
	{
		// useThis is true only after an HTTP proxy setup, so the no-proxy and SOCKS cases both
		// connect directly here. Any SOCKS routing comes from the JVM system properties that
		// RiProxyInfo set.
		if (!RiProxyInfo.useThis) {

			Socket skt = new Socket();
			InetSocketAddress saddr = new InetSocketAddress(ipAddr, tcpPort);
			skt.connect(saddr, _defaultSocketTimeout);

			return skt;

		} else if (RiProxyInfo.type == RiProxyInfo.PROXYTYPE_HTTP) {

			HttpsProxyConnect proxyConnect = new HttpsProxyConnect(false);
			// A null address becomes an empty target string. The proxy port becomes 0 when the
			// stored text is not a number.
			String ip = (ipAddr == null? "": ipAddr.getHostAddress());
			return proxyConnect.connect(
				RiProxyInfo.proxyHost, RiProxyInfo.getProxyPortAsInt(), 
				ip, tcpPort);

		} else {

			
		    Socket skt = new Socket();
		    InetSocketAddress saddr = new InetSocketAddress(ipAddr, tcpPort);
		    skt.connect(saddr, _defaultSocketTimeout);

			return skt;
		}

	}

	//*********************************************************************
	public int available()
		throws IOException
	//*********************************************************************
	{
	    // Counts bytes already held in the buffer plus what the socket stream reports, without
	    // blocking.
	    return _din.available();
	}

	//*********************************************************************
	public void close()
		throws IOException
	//*********************************************************************
	{
		// The fields are nulled even when the socket close fails; the saved exception is then
		// rethrown, so the object is unusable either way. Buffered output is not flushed here, so
		// call flush first or unsent bytes are lost.
		IOException savException = null;
		try {
			_socket.close();
		} catch (IOException e) {
			savException = e;
		}
		
		_socket = null;
		_din = null;
		_dout = null;
		
		if (savException != null) {
			throw savException;
		}
	}

	//*********************************************************************
	public void flush()
		throws IOException
	//*********************************************************************
	{
		// Needed after each message, since the write methods only fill the buffer.
		_dout.flush();
	}

	//*********************************************************************
	public int getRcvBufferSize()
		throws IOException
	//*********************************************************************
	{
	    return _socket.getReceiveBufferSize();
	}

	//*********************************************************************
	public int getSendBufferSize()
		throws IOException
	//*********************************************************************
	{
	    return _socket.getSendBufferSize();
	}

	//*********************************************************************
	public int read(byte[] data)
		throws IOException
	//*********************************************************************
	{
		// May fill fewer bytes than the array holds, and returns -1 at end of stream.
		return _din.read(data);
	}

	//*********************************************************************
	public int read(byte[] data, int off, int len)
		throws IOException
	//*********************************************************************
	{
		return _din.read(data, off, len);
	}

	//*********************************************************************
	public String toString()
	//*********************************************************************
	{
		return "RiSocketIo, "+getName();
	}
	
	//*********************************************************************
	public String getName()
	//*********************************************************************
	{
		// Returns "-" after close and "--" when the socket is not connected; otherwise it returns
		// the peer's IP text. This means toString never throws.
		if (_socket == null) {
			return "-";
		}
		InetAddress iaddr = _socket.getInetAddress();
		if (iaddr == null) {
			return "--";
		}
		return iaddr.getHostAddress();
	}
	
	//*********************************************************************
	public void write(byte[] bytes)
		throws IOException
	//*********************************************************************
	{
		_dout.write(bytes);
	}
	
	//*********************************************************************
	public void write(byte[] bytes, int off, int len)
		throws IOException
	//*********************************************************************
	{
		_dout.write(bytes, off, len);
	}
	
	//*********************************************************************
	public void write(byte aByte)
		throws IOException
	//*********************************************************************
	{
		// The byte is sign-extended to an int, but BufferedOutputStream keeps only the low 8 bits,
		// so the byte sent is unchanged.
		_dout.write(aByte);
	}

	//*********************************************************************
	public void write(int anInt)
		throws IOException
	//*********************************************************************
	{
		// Only the low 8 bits of anInt are sent.
		_dout.write(anInt);
	}

}
