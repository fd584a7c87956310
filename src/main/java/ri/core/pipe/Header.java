package ri.core.pipe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The four ints in front of every packet: type (3 for a riri packet), destination key, flags and
 * sequence number. A reply carries its request's sequence number.
 */
public class Header
{
	/** Flag: this packet is the reply to the request with the same sequence number. */
	public static final int REPLY      = 1;
	/** Flag: (with REPLY) the request failed; message 0 is the error text. */
	public static final int ERROR      = 2;
	/** Flag: the sender waits for a reply. */
	public static final int WANT_REPLY = 4;
	/** Flag: the request was sent in raw mode. */
	public static final int RAW        = 8;

	private int _type;
	private int _dst;
	private int _flags;
	private int _seq;

	public Header(int type, int dst, int flags, int seq)
	{
		_type = type;
		_dst = dst;
		_flags = flags;
		_seq = seq;
	}

	public int getType()  { return _type; }
	public int getDst()   { return _dst; }
	public int getFlags() { return _flags; }
	public int getSeq()   { return _seq; }


	public boolean isReply() { return (_flags & REPLY) != 0; }
	public boolean isError() { return (_flags & ERROR) != 0; }

	public void writeTo(DataOutputStream out) throws IOException
	{
		out.writeInt(_type);
		out.writeInt(_dst);
		out.writeInt(_flags);
		out.writeInt(_seq);
	}

	public static Header readFrom(DataInputStream in) throws IOException
	{
		return new Header(in.readInt(), in.readInt(), in.readInt(), in.readInt());
	}

	public String toString()
	{
		return "Header("+_type+","+_dst+","+_flags+","+_seq+")";
	}
}
