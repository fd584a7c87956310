/*
 * Checks RiProxyInfo's settings against local servers. echoServer answers on a loopback port, and
 * connectProxy acts as a one-shot HTTP CONNECT proxy that records the request head in _proxyHead
 * and, on a 200 status, relays bytes both ways to the requested target. Each test applies a
 * settings string with setProxyInfoFrom, then opens a RiSocketIo or asks the default
 * Authenticator. It then checks what crossed the wire or which system properties were set.
 */
package ri.core.pipe;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;

public class RiProxyInfoTest
{
	/**
	 * Written by the proxy thread before it sends its status line and read by the test thread
	 * after the answer arrives, hence volatile.
	 */
	private volatile String _proxyHead;

	/**
	 * The proxy type is static, so without this reset the type, the SOCKS system properties and
	 * the default authenticator of one test could carry into the next.
	 */
	@After
	public void noProxy()
	{
		RiProxyInfo.setProxyInfoFrom("TYPE=none");
	}

	/** Echoes what the first client sends. */
	private static ServerSocket echoServer() throws IOException
	{
		// Port 0 takes any free port; it is bound to loopback with a backlog of one, as only one
		// client connects.
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = ss.accept()) { pump(s.getInputStream(), s.getOutputStream()); }
			catch (IOException ignore) {}
		}).start();
		return ss;
	}

	/** A one-connection HTTP CONNECT proxy answering with the given status line. */
	private ServerSocket connectProxy(final String status) throws IOException
	{
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket c = ss.accept()) {
				InputStream in = c.getInputStream();
				ByteArrayOutputStream head = new ByteArrayOutputStream();
				while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) head.write(in.read());
				_proxyHead = head.toString("ISO-8859-1");
				c.getOutputStream().write((status + "\r\n\r\n").getBytes("ISO-8859-1"));
				if (!status.contains(" 200 ")) return;
				String[] target = _proxyHead.split(" ")[1].split(":");
				try (Socket t = new Socket(target[0], Integer.parseInt(target[1]))) {
					// One thread copies target to client while this one copies client to target;
					// the target socket closes once the client side ends.
					new Thread(() -> { try { pump(t.getInputStream(), c.getOutputStream()); } catch (IOException ignore) {} }).start();
					pump(in, t.getOutputStream());
				}
			} catch (IOException ignore) {}
		}).start();
		return ss;
	}

	private static void pump(InputStream in, OutputStream out) throws IOException
	{
		byte[] b = new byte[256];
		for (int n; (n = in.read(b)) > 0; ) { out.write(b, 0, n); out.flush(); }
	}

	@Test(timeout = 10000)
	public void httpProxyTunnelsRiSocketIo() throws Exception
	{
		try (ServerSocket echo = echoServer(); ServerSocket proxy = connectProxy("HTTP/1.1 200 Connection established")) {
			RiProxyInfo.setProxyInfoFrom("TYPE=http,PROXYHOST=127.0.0.1,PROXYPORT=" + proxy.getLocalPort()
				+ ",USERNAME=bob,PASSWORD=pw");
			RiSocketIo io = RiSocketIo.create("127.0.0.1:" + echo.getLocalPort());
			io.write("hello".getBytes());
			io.flush();
			byte[] back = new byte[5];
			int got = 0;
			while (got < 5) got += io.read(back, got, 5 - got);
			io.close();
			assertEquals("hello", new String(back));
			assertTrue(_proxyHead, _proxyHead.startsWith("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\n"));
			assertTrue(_proxyHead, _proxyHead.contains("Proxy-Authorization: Basic "
				+ Base64.getEncoder().encodeToString("bob:pw".getBytes()) + "\r\n"));
		}
	}

	@Test(timeout = 10000)
	public void refusedConnectFails() throws Exception
	{
		try (ServerSocket proxy = connectProxy("HTTP/1.1 407 Proxy Authentication Required")) {
			// The upper-case type must select the HTTP proxy just as the lower-case one does, or
			// no 407 would come back.
			RiProxyInfo.setProxyInfoFrom("TYPE=HTTP,PROXYHOST=127.0.0.1,PROXYPORT=" + proxy.getLocalPort());
			RiSocketIo.create("127.0.0.1:1");
			fail("a 407 answer must not give a connection");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("407"));
		}
		// No username was given, so the CONNECT head must carry no credentials.
		assertFalse(_proxyHead.contains("Proxy-Authorization"));
	}

	@Test
	public void socksThenNoneSettings() throws Exception
	{
		Authenticator auth = RiProxyInfo.setProxyInfoFrom("TYPE=socks,PROXYHOST=socks.example,PROXYPORT=1080,USERNAME=amy,PASSWORD=secret");
		assertTrue(auth instanceof SimpleAuthenticator);
		assertEquals("socks.example", System.getProperty("socksProxyHost"));
		assertEquals("1080", System.getProperty("socksProxyPort"));
		assertEquals("amy", System.getProperty("java.net.socks.username"));
		assertFalse(RiProxyInfo.useThis);
		// The static request goes to the default authenticator, so this shows setProxyInfoFrom
		// installed its own.
		PasswordAuthentication pa = Authenticator.requestPasswordAuthentication("socks.example", null, 1080, "SOCKS5", "", "SOCKS");
		assertEquals("amy", pa.getUserName());
		assertEquals("secret", new String(pa.getPassword()));

		// An unknown type falls back to none and clears what the SOCKS setting left.
		assertNull(RiProxyInfo.setProxyInfoFrom("TYPE=ftp,PROXYHOST=x,PROXYPORT=1"));
		assertEquals(RiProxyInfo.PROXYTYPE_NONE, RiProxyInfo.type);
		assertNull(System.getProperty("socksProxyHost"));
		assertNull(System.getProperty("java.net.socks.password"));
		assertNull(Authenticator.requestPasswordAuthentication("socks.example", null, 1080, "SOCKS5", "", "SOCKS"));
	}
}
