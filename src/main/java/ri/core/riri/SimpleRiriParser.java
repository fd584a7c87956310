package ri.core.riri;

/**
 * Reads riri bytes front to back, one separated segment at a time.
 */
public class SimpleRiriParser
{
	private byte[] _bytes;
	private int _pos = 0;

	public SimpleRiriParser(byte[] bytes)
	{
		_bytes = bytes == null ? new byte[0] : bytes;
	}

	/**
	 * The bytes up to the next sep (or the end); the sep is passed over.
	 * @return null when the segment is empty
	 */
	public byte[] readTo(byte sep)
	{
		int i = _pos;
		while (i < _bytes.length && _bytes[i] != sep) i++;
		byte[] seg = segment(_pos, i);
		_pos = Math.min(i + 1, _bytes.length);
		return seg;
	}

	/**
	 * The bytes up to the next sep or endSep (or the end). A sep is passed over; an endSep is left
	 * for the next call, which passes over it and returns null: so the items between two endSeps
	 * are read one by one, and a null ends them.
	 * @return null when the segment is empty
	 */
	public byte[] readTo(byte sep, byte endSep)
	{
		int i = _pos;
		while (i < _bytes.length && _bytes[i] != sep && _bytes[i] != endSep) i++;
		byte[] seg = segment(_pos, i);
		if (i < _bytes.length && _bytes[i] == endSep && seg != null) {
			_pos = i;
		} else {
			_pos = Math.min(i + 1, _bytes.length);
		}
		return seg;
	}

	private byte[] segment(int from, int to)
	{
		if (to <= from) return null;
		byte[] seg = new byte[to - from];
		System.arraycopy(_bytes, from, seg, 0, seg.length);
		return seg;
	}
}
