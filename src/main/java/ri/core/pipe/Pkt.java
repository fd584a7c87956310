package ri.core.pipe;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ri.core.riri.RiriSep;
import ri.core.riri.RiriStreamable;
import ri.core.riri.Ripload;

/**
 * A packet: a Header and a payload (Ripload). Outgoing payloads are built with startPayload,
 * addToPayload and newSubMsg; on the socket a packet is its header's four ints, the message count,
 * then each message as its length and its bytes.
 */
public class Pkt
{
	private Header   _header;
	private Ripload  _payload;
	private RiriKeys _keys;

	/** Message 0 while it is built; null when the payload came whole (a received packet). */
	private ByteArrayOutputStream _msg0 = null;
	/** True after startPayload() until the first item, which then becomes message 0 itself. */
	private boolean _msg0Empty = false;
	private ArrayList<byte[]> _subMsgs = new ArrayList<byte[]>();

	public Pkt(Header header, Ripload payload, RiriKeys keys)
	{
		_header = header;
		_payload = payload;
		_keys = keys;
	}

	public Header getHeader()
	{
		return _header;
	}

	public RiriKeys getKeys()
	{
		return _keys;
	}

	/** Starts a payload whose first addToPayload or newSubMsg becomes message 0 itself. */
	public void startPayload()
	{
		_payload = null;
		_msg0 = new ByteArrayOutputStream();
		_subMsgs.clear();
		_msg0Empty = true;
	}

	/** Starts a payload whose message 0 begins with the op (may be ""). */
	public void startPayload(String op)
	{
		startPayload();
		_msg0Empty = false;
		writeItem(op);
	}

	/** Appends SEP1 and the item to message 0 (no SEP1 for the first item after startPayload()). */
	public void addToPayload(Object item)
	{
		if (_msg0 == null) startPayload();
		if (_msg0Empty) {
			_msg0Empty = false;
		} else {
			_msg0.write(RiriSep.SEP1);
		}
		writeItem(item);
	}

	private void writeItem(Object item)
	{
		try {
			if (item == null) {
				return;
			} else if (item instanceof byte[]) {
				_msg0.write((byte[])item);
			} else if (item instanceof String) {
				String s = (String)item;
				for (int i = 0; i < s.length(); i++) _msg0.write((byte)s.charAt(i));
			} else if (item instanceof RiriStreamable) {
				RiriStreamable rs = (RiriStreamable)item;
				rs.setRiriLevel(2);
				rs.ririOut(_msg0);
			} else if (item instanceof List) {
				for (Iterator it = ((List)item).iterator(); it.hasNext(); ) {
					_msg0.write(RiriSep.SEP2);
					Object ob = it.next();
					if (ob != null) writeItem(ob.toString());
				}
			} else {
				writeItem(item.toString());
			}
		} catch (IOException e) {
			// a ByteArrayOutputStream does not fail
		}
	}

	/** Adds the bytes as the next message (as message 0 right after startPayload()). */
	public void newSubMsg(byte[] bytes)
	{
		if (_msg0 == null) startPayload();
		if (_msg0Empty) {
			_msg0Empty = false;
			writeItem(bytes);
		} else {
			_subMsgs.add(bytes == null ? new byte[0] : bytes);
		}
	}

	/** Reads the stream to its end and adds its bytes as the next message. */
	public void newSubMsg(InputStream in) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
		newSubMsg(baos.toByteArray());
	}

	public Ripload getPayload()
	{
		if (_msg0 != null) {
			Ripload r = new Ripload();
			r.addMessage(_msg0.toByteArray());
			for (byte[] b : _subMsgs) r.addMessage(b);
			return r;
		}
		return _payload;
	}

	public InputStream getPayloadAsInputStream(int msg)
	{
		Ripload r = getPayload();
		return r == null ? null : r.getAsInputStream(msg);
	}

	/** Writes the packet and flushes. */
	public void writeTo(DataOutputStream out) throws IOException
	{
		writeTo(out, _header);
	}

	/** Writes the packet under the given header (sendRec's sequence number, raw flag). */
	void writeTo(DataOutputStream out, Header header) throws IOException
	{
		header.writeTo(out);
		Ripload r = getPayload();
		int cnt = r == null ? 0 : r.getMsgCnt();
		out.writeInt(cnt);
		for (int i = 0; i < cnt; i++) {
			byte[] b = r.getAsBytes(i);
			out.writeInt(b.length);
			out.write(b);
		}
		out.flush();
	}

	/** Reads one packet; EOFException when the stream ends before it. */
	public static Pkt readFrom(DataInputStream in) throws IOException
	{
		Header h = Header.readFrom(in);
		int cnt = in.readInt();
		if (cnt < 0) throw new PipeException("Bad message count " + cnt);
		Ripload r = new Ripload();
		for (int i = 0; i < cnt; i++) {
			int len = in.readInt();
			if (len < 0) throw new PipeException("Bad message length " + len);
			byte[] b = new byte[len];
			in.readFully(b);
			r.addMessage(b);
		}
		return new Pkt(h, r, null);
	}

	/** The payload's message 0 as text. */
	public String toString()
	{
		Ripload r = getPayload();
		return r == null ? "" : r.toString();
	}
}
