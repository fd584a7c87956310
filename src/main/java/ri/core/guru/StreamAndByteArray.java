package ri.core.guru;

import java.io.InputStream;

/**
 * A Guru object as a stream of its body together with the bytes of its keys.
 */
public class StreamAndByteArray
{
	private InputStream _stream;
	private byte[] _bytes;

	public StreamAndByteArray(InputStream stream, byte[] bytes)
	{
		_stream = stream;
		_bytes = bytes;
	}

	public InputStream getStream()
	{
		return _stream;
	}

	public byte[] getByteArray()
	{
		return _bytes;
	}
}
