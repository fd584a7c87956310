package ri.core.container;

/**
 * Holds a list of doubles.
 * 
 * Very similar to a StringBuffer. It uses an array for storage, and expands the array as needed.
 */
public class DoublesBuffer {

	/** The storage */
	private double[] buf;

	/**
	 * Points to the current location in 'buf' to append data to. Thus for example, if 'buf' has a
	 * length of 10, and it contains 5 doubles, curpos will equal 5 because that's the location
	 * where additional data should be written. curpos also indicates the size of the buffer; it
	 * indicates how many doubles this object contains.
	 */
	private int curpos = 0;

	// //////////////////////////////////////////////////////////////////////
	// Constructor
	// //////////////////////////////////////////////////////////////////////

	public DoublesBuffer() {
		// The default reserves room for 4000 doubles before the first growth.
		buf = new double[4000];
	}

	public DoublesBuffer(int capacity) {
		buf = new double[capacity];
	}

	public DoublesBuffer(double[] initialEntries) {
		// The given array becomes the storage itself, with no copy. size() still starts at 0, so
		// its entries count as unused, and appends overwrite them from index 0.
		buf = initialEntries;
	}

	// //////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////
	// Public methods
	// //////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////

	// //////////////////////////////////////////////////////////////////////
	// Append
	// //////////////////////////////////////////////////////////////////////

	public void append(double[] data) {
		// A null array appends nothing.
		int len = (data == null) ? 0 : data.length;
		append(data, 0, len);
	}

	/** Append 'cnt' doubles from 'data', starting at index 'loc'. */
	public void append(double[] data, int loc, int cnt) {
		// Grows once the data would reach the last slot. It normally doubles, but if that is still
		// too small it grows to 1.5 times what is needed. For example, length 10, curpos 8 and cnt
		// 30 give needed 38, which is more than 20, so the new length is 57.
		if (curpos + cnt >= buf.length) {
			int newSize = buf.length * 2;
			int needed = curpos + cnt;
			if (needed > newSize) newSize = (needed * 3) / 2;
			growTo(newSize);
		}
		for (int i = loc; i < loc + cnt; i++) {
			buf[curpos++] = data[i];
		}
	}

	public void append(double b) {
		int curSize = buf.length;
		// Grows by doubling once this append would fill the last slot; an empty storage grows too.
		if (curpos + 1 >= curSize) {
			growTo(curpos + 2);
		}
		buf[curpos++] = b;
	}

	// //////////////////////////////////////////////////////////////////////
	// Clear all (or a portion) elements
	// //////////////////////////////////////////////////////////////////////

	/**
	 * Remove number of items from the end (as specified by <tt>cnt</tt>). If this API request
	 * exceeds the number of items in the buffer then the rest of this request is ignored. The
	 * actual number of items removed is returned.
	 */
	public int removeFromEnd(int cnt) {
		// Asking for more than size() removes only what is there. For example, size 3 and cnt 5
		// make curpos -2, so 3 is returned and the size becomes 0.
		curpos -= cnt;
		int actual;
		if (curpos < 0) {
			actual = cnt + curpos;
			curpos = 0;
		} else {
			actual = cnt;
		}
		return actual;
	}

	/**
	 * Clear all elements. The array storage is still kept, of course.
	 */
	public void clear() {
		curpos = 0;
	}

	// //////////////////////////////////////////////////////////////////////
	// Storage capacity. Load array entries. Size
	// //////////////////////////////////////////////////////////////////////

	/** Return the number of doubles this object can hold before auto-expanding. */
	public int capacity() {
		return buf.length;
	}

	public double get(int loc) {
		return buf[loc];
	}

	public void getDoubles(int srcBegin, int srcEnd, double[] dst, int dstBegin) {
		int len = srcEnd - srcBegin;
		int dstLen = dst.length - dstBegin;
		// Copies at most what fits in dst from dstBegin. For example, srcBegin 2, srcEnd 10, dst
		// length 5 and dstBegin 1 copy 4 doubles.
		if (dstLen < len) len = dstLen;
		for (int i = srcBegin, j = dstBegin, end = srcBegin + len; i < end;) {
			dst[j++] = buf[i++];
		}
	}

	/** Grow/enlarge the buffer/array so it can store at least 'minSize' doubles. */
	private synchronized void growTo(int minSize) {
		// The array at least doubles; minSize only matters when it is larger than that.
		int newLen = buf.length * 2; // Double the space
		if (newLen < minSize) newLen = minSize;
		double[] newBuf = new double[newLen];
		// Copies the whole old array, unused slots included, so values past size() survive growth.
		for (int i = 0, length = buf.length; i < length; i++) {
			newBuf[i] = buf[i];
		}
		buf = newBuf;
	}

	public void set(int loc, double val) {
		// Writing past the storage makes room for at least loc+10 entries; size() is unchanged.
		if (loc >= buf.length) growTo(loc + 10);
		buf[loc] = val;
	}

	/** Get the number of <i>used</i> doubles in this buffer. */
	public int size() {
		return curpos;
	}

	/**
	 * Set the size of this buffer. Adds zeroes for new entries, or removes values as needed. If the
	 * given value is less than zero, this call is ignored.
	 */
	public void size(int val) {
		if (val < 0) return;
		// Shrinking keeps the old values in storage. Growing zero-fills each new entry, so those
		// stale values never reappear.
		if (val < curpos) curpos = val;
		if (capacity() < val) growTo(val);
		while (curpos < val)
			buf[curpos++] = 0;
	}

	// //////////////////////////////////////////////////////////////////////
	// toDoubles
	// //////////////////////////////////////////////////////////////////////

	/**
	 * Returns an array holding exactly the used doubles of this buffer.
	 * 
	 * !!BEWARE!!!! If the internal array is completely filled, the internal array itself is
	 * returned (not a copy), so later changes to this object also change that array.
	 */
	public double[] toDoubles() {
		if (curpos == buf.length) return buf;
		double[] ba = new double[curpos];
		for (int i = 0; i < curpos; i++)
			ba[i] = buf[i];
		return ba;
	}
}
