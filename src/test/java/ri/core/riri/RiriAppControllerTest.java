/*
 * Plays the Guru end of a pipe for PipeClient. startGuru's server thread reads packets, keeps
 * those that want no reply in _atGuru, and answers the rest: a CI request gets session values and
 * anything else gets an error reply. The test itself is the app, the receiver and the listener,
 * and each callback appends a line to _events, so the test thread polls callbacks in arrival
 * order, each with a timeout. push sends unrequested packets to the client. Both push and the test
 * bodies need startGuru to run first, since it sets _toClient and _client.
 */
package ri.core.riri;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import ri.core.guru.GuruConnectInfo;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmBytesReceiver;
import ri.core.guru.sm.SmContent;
import ri.core.pipe.Header;
import ri.core.pipe.PipeClient;
import ri.core.pipe.PipeClientListener;
import ri.core.pipe.PipeException;
import ri.core.pipe.Pkt;

/**
 * The Guru's pushes reach a RiriApp registered through a PipeClient, over a loopback socket to a
 * minimal Guru in this test that answers CI and fails every other request.
 */
public class RiriAppControllerTest implements RiriApp, SmBytesReceiver, PipeClientListener
{
	private final LinkedBlockingQueue<String> _events = new LinkedBlockingQueue<String>();
	private final LinkedBlockingQueue<Pkt> _atGuru = new LinkedBlockingQueue<Pkt>();
	private ServerSocket _server;
	/**
	 * Set on the server thread once the client connects and written by both threads, so every
	 * packet write holds its lock to keep packets whole.
	 */
	private volatile DataOutputStream _toClient;
	private PipeClient _client;

	public void ririExitApplication() { _events.add("exit"); }
	public void ririUserChanged(String cid) { _events.add("user " + cid); }
	public void ririZorderTop() { _events.add("top"); }
	public void receiveGuruSystemMessage(GuruSystemMessage sm) { _events.add("sm " + sm.getChannelAsString() + sm.getMessagesAsString()); }
	public void receiveGuruSystemMessage(byte[] smBytes) { _events.add("smBytes " + new String(smBytes, 0, 2)); }
	public void connectionClientClosed() { _events.add("closed"); }
	public void connectionClientReconnected() { _events.add("connected"); }

	private void startGuru() throws Exception
	{
		_server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Socket s = _server.accept();
					DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
					_toClient = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
					while (true) {
						Pkt req = Pkt.readFrom(in);
						Header h = req.getHeader();
						if ((h.getFlags() & Header.WANT_REPLY) == 0) {
							_atGuru.add(req);
							continue;
						}
						boolean ci = "CI".equals(req.getPayload().getParamAsString(0, 0));
						// The reply carries back the request's destination and sequence number; a
						// non-CI request also gets the ERROR flag.
						Pkt reply = new Pkt(new Header(3, h.getDst(), ci ? Header.REPLY : Header.REPLY | Header.ERROR, h.getSeq()), null, null);
						reply.startPayload();
						reply.addToPayload(ci ? java.util.Arrays.asList("SessionId=S1", "Name=Test") : "Unknown op");
						synchronized (_toClient) { reply.writeTo(_toClient); }
					}
				} catch (Exception e) {
					// the client went away
				}
			}
		});
		t.setDaemon(true);
		t.start();
		// The listener is added before init, as the first event polled afterwards is the connect.
		_client = new PipeClient();
		_client.addListener(this);
		assertEquals("127.0.0.1:" + _server.getLocalPort(),
			_client.init(new GuruConnectInfo("127.0.0.1:" + _server.getLocalPort()), true, true, true));
		assertEquals("connected", _events.poll(5, TimeUnit.SECONDS));
	}

	private void push(String op, String param) throws Exception
	{
		// Flags 0 means no reply is wanted. With no param, op's bytes form the whole payload,
		// which is how raw system-message bytes are sent.
		Pkt p = new Pkt(new Header(3, 255, 0, 0), null, null);
		if (param == null) {
			p.startPayload();
			p.addToPayload(op.getBytes("ISO-8859-1"));
		} else {
			p.startPayload(op);
			p.addToPayload(param);
		}
		synchronized (_toClient) { p.writeTo(_toClient); }
	}

	@After
	public void tearDown() throws Exception
	{
		// Both null checks allow for a test that failed before startGuru set these.
		if (_client != null) _client.close();
		if (_server != null) _server.close();
	}

	@Test
	public void guruPushesReachTheRegisteredApps() throws Exception
	{
		startGuru();
		// These values come from the SessionId and Name params of the CI reply.
		assertEquals("S1", _client.getOriginalSessionId());
		assertEquals("Test", _client.getAuthConnectInfo().getValFor("Name"));

		_client.registerRiriApp(this, "Cal Export");
		// Registering sends a no-reply packet, which the server thread queued; the button text is
		// its first param.
		Pkt reg = _atGuru.poll(5, TimeUnit.SECONDS);
		assertEquals(255, reg.getHeader().getDst());
		assertEquals("ButtonText=Cal Export", reg.getPayload().getParamAsString(0, 0));
		_client.registerSmBytesReceiver(this, null, false);

		push("AS", "top=1");
		push("UC", "U0000042");
		GuruSystemMessage sm = new GuruSystemMessage(GuruSystemMessage.BROADCAST, "X", "chat", new SmContent("hi", false));
		push(new String(sm.getAsRiriBytes(), "ISO-8859-1"), null);
		push("XX", "");
		// Each poll waits up to 5 s, so a missing event fails with null instead of hanging.
		assertEquals("top", _events.poll(5, TimeUnit.SECONDS));
		assertEquals("user U0000042", _events.poll(5, TimeUnit.SECONDS));
		assertEquals("sm chat ^ +hi", _events.poll(5, TimeUnit.SECONDS));
		assertEquals("smBytes SM", _events.poll(5, TimeUnit.SECONDS));
		assertEquals("exit", _events.poll(5, TimeUnit.SECONDS));

		_client.unregisterRiriApp(this);
		assertEquals("ButtonText=", _atGuru.poll(5, TimeUnit.SECONDS).getPayload().getParamAsString(0, 0));
		push("AS", "top=1");
		push("XX", "");
		// After unregistering, the same pushes must raise no callback within 300 ms.
		assertNull(_events.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void errorReplyFailsTheRequestAndAFarSideCloseTellsTheListeners() throws Exception
	{
		startGuru();
		try {
			_client.createObjectOverRiri("RiGuru", "", false);
			fail("an error reply must fail the request");
		} catch (PipeException e) {
			// The exception message is the text of the error reply's payload.
			assertEquals("Unknown op", e.getMessage());
		}
		// Closing the socket's output stream closes the socket, which the client sees as the far
		// side going away.
		_toClient.close();
		assertEquals("closed", _events.poll(5, TimeUnit.SECONDS));
		assertFalse(_client.isPipeOpen());
		try {
			_client.enableSM(true);
			fail("a closed pipe must refuse requests");
		} catch (PipeException e) {
			assertEquals("No connection", e.getMessage());
		}
	}
}
