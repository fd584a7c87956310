package ri.core.container;

/**
 * A growing array of bytes.
 */
public class ByteBuffer
{
	private byte[] _bytes;
	private int _cnt = 0;

	public ByteBuffer()
	{
		_bytes = new byte[64];
	}

	public void append(byte b)
	{
		ensure(1);
		_bytes[_cnt++] = b;
	}

	/** A null array adds nothing. */
	public void append(byte[] ba)
	{
		if (ba == null) return;
		ensure(ba.length);
		System.arraycopy(ba, 0, _bytes, _cnt, ba.length);
		_cnt += ba.length;
	}

	private void ensure(int more)
	{
		if (_cnt + more <= _bytes.length) return;
		byte[] nb = new byte[Math.max(_bytes.length*2, _cnt+more)];
		System.arraycopy(_bytes, 0, nb, 0, _cnt);
		_bytes = nb;
	}

	/** A copy of the bytes held. */
	public byte[] toBytes()
	{
		byte[] out = new byte[_cnt];
		System.arraycopy(_bytes, 0, out, 0, _cnt);
		return out;
	}

	public String toString()
	{
		return new String(_bytes, 0, _cnt);
	}
}
