package ri.core.pipe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruConnectInfo;
import ri.core.guru.sm.SmBytesReceiver;
import ri.core.riri.RiriApp;
import ri.core.riri.RiriAppController;

/**
 * The client end of the pipe to a Guru: one socket, packets framed as Pkt.writeTo writes them.
 * sendRec sends a request with its own sequence number and waits for the reply carrying it; a
 * reader thread hands every other packet to the PktListener registered on its destination key.
 */
public class PipeClient extends PipeClientBase_
{
	/** Destination key of the connection itself (ops CI, CO, SM). */
	private static final int PIPE_KEY = 0;

	/** How long sendRec waits for its reply, in milliseconds. */
	private static int _defaultTimeout = 60000;

	private RiSocketIo _sio = null;
	private DataInputStream _din = null;
	private DataOutputStream _dout = null;
	private volatile boolean _open = false;
	private final Object _writeLock = new Object();

	private int _seq = 0;
	private final HashMap<Integer, Waiter> _waiters = new HashMap<Integer, Waiter>();

	private final List<PipeClientListener> _listeners = new CopyOnWriteArrayList<PipeClientListener>();
	private String _name = "PipeClient";
	private KeyValMap _connectInfo = null;
	private String _originalSessionId = null;
	private volatile boolean _raw = false;
	private RiriAppController _controller = null;

	/** A sendRec waiting for its reply. */
	private static class Waiter
	{
		Pkt reply = null;
		boolean closed = false;
	}

	public PipeClient()
	{
		super();
	}

	/** Sets how long sendRec waits for a reply, and the connect timeout of new sockets. */
	public static void setDefaultSocketTimeout(int mSec)
	{
		_defaultTimeout = mSec;
		RiSocketIo.setDefaultSocketTimeout(mSec);
	}

	/**
	 * Connects to the Guru (an open pipe is closed first) and starts the reader.
	 * @param learnConnectInfo ask the Guru for the connection info (getAuthConnectInfo)
	 * @param tellListeners tell the listeners connectionClientReconnected()
	 * @param daemonReader run the reader as a daemon thread, so it keeps no program alive
	 * @return "host:port" connected to
	 * @throws IOException when no Guru answers there
	 */
	public String init(GuruConnectInfo connectInfo, boolean learnConnectInfo, boolean tellListeners, boolean daemonReader)
		throws IOException
	{
		if (_open) close();
		String where = (connectInfo == null ? new GuruConnectInfo(null) : connectInfo).toString();

		final RiSocketIo sio = RiSocketIo.create(where);
		synchronized (this) {
			_sio = sio;
			_din = new DataInputStream(new InputStream() {
				public int read() throws IOException {
					byte[] b = new byte[1];
					return read(b, 0, 1) < 1 ? -1 : (b[0] & 0xff);
				}
				public int read(byte[] b, int off, int len) throws IOException {
					try {
						return sio.read(b, off, len);
					} catch (NullPointerException e) {
						throw new PipeException("Pipe closed");
					}
				}
			});
			_dout = new DataOutputStream(new OutputStream() {
				public void write(int b) throws IOException {
					write(new byte[] { (byte)b }, 0, 1);
				}
				public void write(byte[] b, int off, int len) throws IOException {
					try {
						sio.write(b, off, len);
					} catch (NullPointerException e) {
						throw new PipeException("Pipe closed");
					}
				}
				public void flush() throws IOException {
					try {
						sio.flush();
					} catch (NullPointerException e) {
						throw new PipeException("Pipe closed");
					}
				}
			});
			_open = true;
			_name = "PipeClient:" + where;
		}

		final DataInputStream din = _din;
		Thread reader = new Thread(new Runnable() {
			public void run() {
				readLoop(sio, din);
			}
		}, _name + " reader");
		reader.setDaemon(daemonReader);
		reader.start();

		if (learnConnectInfo) {
			try {
				Pkt p = new Pkt(new Header(3, PIPE_KEY, Header.WANT_REPLY, -1), null, _keys);
				p.startPayload("CI");
				Pkt rcvd = sendRec(p);
				_connectInfo = new KeyValMap(rcvd.getPayload().getAsList(0, 0));
				if (_originalSessionId == null) _originalSessionId = _connectInfo.getValFor("SessionId");
			} catch (IOException e) {
				close();
				throw e;
			}
		}

		if (tellListeners) {
			for (PipeClientListener l : _listeners) l.connectionClientReconnected();
		}
		return where;
	}

	/** Reads packets until the socket ends; replies go to their sendRec, others to their key's listener. */
	private void readLoop(RiSocketIo sio, DataInputStream din)
	{
		while (true) {
			Pkt p;
			try {
				p = Pkt.readFrom(din);
			} catch (Exception e) {
				break;
			}
			Header h = p.getHeader();
			if (h.isReply()) {
				Waiter w;
				synchronized (_waiters) {
					w = _waiters.get(h.getSeq());
				}
				if (w != null) {
					synchronized (w) {
						w.reply = p;
						w.notifyAll();
					}
				}
			} else {
				PktListener l = _keys.get(h.getDst());
				if (l != null) {
					try {
						l.messageReceived(p);
					} catch (RuntimeException e) {
						System.err.println("ERROR in " + l.getRiRiName() + " handling a packet: " + e);
					}
				}
			}
		}

		boolean farSide;
		synchronized (this) {
			farSide = _open && _sio == sio;
		}
		if (farSide) {
			close();
			for (PipeClientListener l : _listeners) l.connectionClientClosed();
		}
	}

	public boolean isPipeOpen()
	{
		return _open;
	}

	/** Closes the socket; sendRecs still waiting fail. The listeners are not told. */
	public void close()
	{
		RiSocketIo sio;
		synchronized (this) {
			sio = _sio;
			_sio = null;
			_open = false;
		}
		if (sio != null) {
			try {
				sio.close();
			} catch (IOException ignore) {
			}
		}
		synchronized (_waiters) {
			for (Iterator<Waiter> it = _waiters.values().iterator(); it.hasNext(); ) {
				Waiter w = it.next();
				synchronized (w) {
					w.closed = true;
					w.notifyAll();
				}
			}
		}
	}

	public void addListener(PipeClientListener l)
	{
		if (!_listeners.contains(l)) _listeners.add(l);
	}

	public void removeListener(PipeClientListener l)
	{
		_listeners.remove(l);
	}

	public void sendIt(Pkt p) throws IOException
	{
		synchronized (_writeLock) {
			if (!_open) throw new PipeException("No connection");
			p.writeTo(_dout);
		}
	}

	/** Sends the request and waits for its reply (at most the default socket timeout). */
	public Pkt sendRec(Pkt p) throws IOException
	{
		return sendRec(p, _defaultTimeout);
	}

	/**
	 * Sends the request under a new sequence number and waits for the reply carrying it.
	 * @param mSec the longest wait; 0 or less waits until the reply comes or the pipe closes
	 * @throws PipeException on no connection, timeout, a close while waiting, or an error reply
	 */
	public Pkt sendRec(Pkt p, int mSec) throws IOException
	{
		Header h = p.getHeader();
		Waiter w = new Waiter();
		int seq;
		synchronized (_waiters) {
			_seq = _seq == Integer.MAX_VALUE ? 1 : _seq + 1;
			seq = _seq;
			_waiters.put(seq, w);
		}
		try {
			int flags = h.getFlags() | Header.WANT_REPLY | (_raw ? Header.RAW : 0);
			synchronized (_writeLock) {
				if (!_open) throw new PipeException("No connection");
				p.writeTo(_dout, new Header(h.getType(), h.getDst(), flags, seq));
			}
			long end = System.currentTimeMillis() + mSec;
			synchronized (w) {
				while (w.reply == null && !w.closed) {
					long left = mSec > 0 ? end - System.currentTimeMillis() : 0;
					if (mSec > 0 && left <= 0) throw new PipeException("No reply within " + mSec + " ms");
					try {
						w.wait(left);
					} catch (InterruptedException e) {
						throw new PipeException("Interrupted waiting for a reply");
					}
				}
			}
			if (w.reply == null) throw new PipeException("Connection closed");
			if (w.reply.getHeader().isError()) throw new PipeException(w.reply.toString());
			return w.reply;
		} finally {
			synchronized (_waiters) {
				_waiters.remove(seq);
			}
		}
	}

	/** Asks the Guru for the key of the named object. */
	public int createObjectOverRiri(String name, String args, boolean flag) throws IOException
	{
		Pkt p = new Pkt(new Header(3, PIPE_KEY, Header.WANT_REPLY, -1), null, _keys);
		p.startPayload("CO");
		p.addToPayload(name);
		p.addToPayload(args);
		p.addToPayload(flag ? "1" : "0");
		String key = sendRec(p).getPayload().getParamAsString(0, 0);
		try {
			return Integer.parseInt(key.trim());
		} catch (RuntimeException e) {
			throw new PipeException("No key for " + name + ": [" + key + "]");
		}
	}

	/** While on, requests go with Header.RAW: their answers' parts come as unconverted messages. */
	public void setRawRiri(boolean b)
	{
		_raw = b;
	}

	public String getRiRiName()
	{
		return _name;
	}

	public KeyValMap getAuthConnectInfo()
	{
		return _connectInfo;
	}

	/** The session id the Guru gave on this client's first connect. */
	public String getOriginalSessionId()
	{
		return _originalSessionId;
	}

	/** Asks the Guru to send (or stop sending) the system message broadcasts to this pipe. */
	public void enableSM(boolean b) throws IOException
	{
		Pkt p = new Pkt(new Header(3, PIPE_KEY, Header.WANT_REPLY, -1), null, _keys);
		p.startPayload("SM");
		p.addToPayload(b ? "1" : "0");
		sendRec(p);
	}

	/** The one RiriAppController of this client, made on first use (it takes key 255). */
	private synchronized RiriAppController getController()
	{
		if (_controller == null) _controller = new RiriAppController(this);
		return _controller;
	}

	public void registerRiriApp(RiriApp app, String butnText)
	{
		getController().registerApp(app, butnText);
	}

	public void registerRiriApp(RiriApp app, String butnText, boolean sendIt)
	{
		getController().registerApp(app, butnText, sendIt);
	}

	public void registerSmBytesReceiver(SmBytesReceiver receiver, String butnText, boolean sendIt)
	{
		getController().registerSmBytesReceiver(receiver, butnText, sendIt);
	}

	public void unregisterRiriApp(RiriApp app)
	{
		getController().removeApp(app);
	}

	public void setRiriAppButtonText(String butnText)
	{
		getController().setRiriAppButtonText(butnText);
	}

	public String toString()
	{
		return _name;
	}
}
