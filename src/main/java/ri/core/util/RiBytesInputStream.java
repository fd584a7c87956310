package ri.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import ri.core.panel.Emit;
import ri.core.riri.RiriStreamable;

/**
 *  Collects appended <code>byte[]</code> blocks and lets them be read back
 *  as a single stream or array.
 *
 *  Blocks are kept in memory until the number of appended blocks reaches
 *  the threshold; after that everything is spilled to a temporary file on
 *  the local file system and further appends are written to that file.
 *
 *  ****WARNING****
 *  The appended arrays are stored by reference, not copied.
 *
 *  **** WARNING (PART 2) ****
 *  Temporary files are not removed automatically; call deleteTempFiles() to clean them up.
 */
public class RiBytesInputStream implements RiriStreamable {
	/**
	 * Appended blocks, held by reference; stays null until the constructor gets an array or append
	 * gets a non-null one.
	 */
	private ArrayList _list;	
	/**
	 * Index of the block being read; -1 means reading has not started.
	 */
	private int readWhich;
	private int readLoc;
	private byte[] _curr;


	
	// /////////////// FEATURES RELATED TO CREATING A FILE TO READ FROM //////////////////////
	/**
	 *  - Number of in-memory blocks at which the data is spilled to a temporary file.
	 *  - Setting this to zero will always create a file, setting to Integer.MAX_VALUE will never.
	 */
	private int _createFileThreshold = 1200;
	/**
	 * Shared by every instance, and taken under the class lock: each spill in a process gets a name
	 * of its own, so no spill truncates the file of another.
	 */
	private static int _filenameNdx = 0;
	private static final int MAX_TEMP_FILES = 4;
	/**
	 * A non-null value marks file mode; it stays set after closing, so closing never switches back
	 * to memory mode.
	 */
	private BufferedOutputStream _dout = null;
	/** True once _dout was closed for reading; the next append reopens the file to append to it. */
	private boolean _doutClosed = false;
	private String _currentTempFilename = null;

	// /////////////////////////////////////////////////////////////////////////

	public RiBytesInputStream() {
		this(null);
	} // ctor

	public RiBytesInputStream(byte[] ba) {
		if (ba != null) {
			this._list = new ArrayList();
			this._list.add(ba);
		}
		// Puts readWhich at -1 so the first read moves to block 0.
		resetStream();
	} // ctor

	/**
	 * This cleans up after any temp files created to hold large amounts of data
	 * The idea of this class is that it can accept unlimited amounts of data,
	 *   and spill to the system disk if things get too large
	 */
	public static void deleteTempFiles() {
		// The first MAX_TEMP_FILES names, and every name this process used, are tried, whichever
		// instance wrote them.
		for (int ndx = 0; ndx < Math.max(MAX_TEMP_FILES, _filenameNdx); ndx++) {
			File f = new File(getTempFilenameForIndex(ndx));
			if (f.exists()) {
				try {
					f.delete();
				} catch (Exception e) {
					System.out.println("Error in " + RiBytesInputStream.class.getName() + ": Unable to remove temp file ["
									+ f.getAbsolutePath() + "] because: " + e);
				} // try..catch
			} // if
		} // for
	} // deleteTempFiles

	private static String getTempFilenameForIndex(int ndx) {
		// Relative name, resolved against the working directory; index 2 gives
		// "$tempRiBytesInputStream2$.$$$".
		return "$tempRiBytesInputStream" + ndx + "$.$$$";
	}

	/**
	 *  Calls to append to this will store the data in memory while fewer than X blocks
	 *  have been added; once X blocks are reached, this will call switchToStreamFileMode() and
	 *  subsequent append calls will write to the same tempfile
	 *
	 *  When getBytesAsStream() is called, if we spilled to disk, we instead return
	 *  a stream over the temp file so the class can act the same
	 */
	public void append(byte[] ba) {
		if (ba == null)
			return;
		if (this._list == null)
			this._list = new ArrayList();
		// Checked before adding: with the threshold at 1200, the 1201st append spills and that
		// block goes to the file.
		int listCnt = this._list.size();
		if (listCnt >= _createFileThreshold)
			switchToStreamFileMode();

		doTheAppend(ba);
	} // append

	private void doTheAppend(byte[] ba) {
		if (this._dout == null) {
			this._list.add(ba);
		} else {
			try {
				// A write failure is logged and the block is dropped; append does not throw.
				if (this._doutClosed)
					reopenTempFile();
				this._dout.write(ba);
			} catch (Exception e) {
				Emit.out("Error in " + getClass().getName() + ".doTheAppend(): " + e);
				e.printStackTrace();
			} // try..catch
		} // if has already switched to file mode or memory mode
	} // doTheAppend

	private void closeTempOutputFile(){
		this._doutClosed = true;
		try {
			this._dout.close();
		} catch (Exception e) {} 
	} // closeTempOutputFile
	
	private void openTempFile(String fname) throws IOException {
		if (fname == null)
			throw new IOException(getClass().getName() + ": Unable to open temporary file");
		closeTempOutputFile();
		// Opened without append, so an existing file of the same name is truncated.
		this._dout = new BufferedOutputStream(new FileOutputStream(fname));
		this._doutClosed = false;
	} // openTempFile

	
	private void reopenTempFile() throws IOException {
		if (this._currentTempFilename == null)
			throw new IOException(getClass().getName() + ": Unable to reopen temporary file");
		closeTempOutputFile();
		File f = new File(this._currentTempFilename);
		String nm = f.getAbsolutePath();
		this._dout = new BufferedOutputStream(new FileOutputStream(nm, true));
		this._doutClosed = false;
	} // reopenTempFile

	private void switchToStreamFileMode() {
		if (this._dout != null)
			closeTempOutputFile();

		try {
			synchronized (RiBytesInputStream.class) {
				this._currentTempFilename = getTempFilenameForIndex(_filenameNdx++);
			}
			openTempFile(this._currentTempFilename);

			// loop existing cache and write it to the stream
			int listCnt = this._list == null ? 0 : _list.size();
			// Blocks go out in list order, so the file holds the same bytes getMemoryAsBytes would
			// join.
			for (int i = 0; i < listCnt; i++) {
				byte[] ba = (byte[]) this._list.get(i);
				if (ba != null)
					this._dout.write(ba);
			} //for

			// Emptying the list makes later appends see a count of 0 and go to the file.
			this._list.clear();
			resetStream();

			// after this, any calls to append will either get added to the list or
			// the stream, depending on if the _dout is defined or not
		} catch (Exception e) {
			System.out.println("Unable to open a temporary file (" +
							this._currentTempFilename + ") on the local file system");
			System.out.println("This is useful when working with large files:");
			System.out.println("     " + getClass().getName() + ".switchToStreamFileMode(): " + e);
			closeTempOutputFile();
			// Back to memory mode; the pending block is then added to the list.
			this._dout = null;  // just control to see if it is defined or not
		} // try..catch
	} // switchToStreamFileMode

	public InputStream getBytesAsStream() {
		if (this._dout == null) {
			byte[] ba = getMemoryAsBytes();
			return new ByteArrayInputStream(ba == null ? new byte[0] : ba);
		} else {
			// Closing flushes buffered bytes so the file holds everything appended.
			closeTempOutputFile();
			try {
				return new BufferedInputStream(new FileInputStream(this._currentTempFilename));
			} catch (IOException e) {
				return null;
			} // try ... catch
		} // if
	} // getBytesAsStream

	/**
	 *  Call this to get all the bytes data combined into one <code>byte[]</code>
	 *
	 *  @return a <code>byte[]</code> block with the contents of this object, or null if there is none
	 */
	public byte[] getAsByteArray() {
		if (this._dout == null) {
			return getMemoryAsBytes();
		} else {
			return getFileAsBytes();
		} // if
	} // getAsByteArray

	private byte[] getMemoryAsBytes() {
		if (this._dout != null)
			return null;  // wanted memory only, are writing to a file

		if (this._list == null)
			return null;  // no values yet

		int listCnt = this._list.size();
		// A single block is returned as is: the caller's own array, not a copy.
		if (listCnt == 1)
			return (byte[])this._list.get(0);

		int sz = getSizeMemoryOnly();
		// All-empty content gives null, not a zero-length array.
		if (sz == 0)
			return null;

		byte[] ba = new byte[sz];

		int k = 0;
		// copy the bytes of each block in list order
		for (int i = 0; i < listCnt; i++) {
			byte[] entry = (byte[]) this._list.get(i);
			int entryLen = entry.length;
			for (int j = 0; j < entryLen; j++) {
				ba[k++] = entry[j];
			} //for
		} // for i

		// store to ourself
		this._list.clear();
		this._list.add(ba);
		resetStream();

		return ba;
	} // getMemoryAsBytes

	private byte[] getFileAsBytes() {
		if (this._dout == null)  // wanted file only
			return null;

		closeTempOutputFile();

		File f = new File(this._currentTempFilename);
		int sz = (int) f.length();

		byte[] ba = new byte[sz];
		InputStream din = null;
		try {
			din = new BufferedInputStream(new FileInputStream(this._currentTempFilename));
			// One read call; a count different from the file length is logged and the array is
			// returned anyway.
			int cnt = din.read(ba);
			if (cnt != sz)
				System.out.println(getClass().getName() + ".getFileBytes(): WARNING: Read size differs from expected (" + cnt + " vs " + sz);
		} catch (IOException e) {
			System.out.println(getClass().getName() + ".getFileBytes() error: " + e);
			e.printStackTrace();
			return null;
		} finally {
			try {
				// din is null when the file did not open; the exception that causes is swallowed
				// here.
				din.close();
			} catch (Exception e) {} // cleaning up
		} // try..catch..finally

		return ba;
	} // getFileAsBytes

	/**
	 * Find out how many total bytes this object represents
	 * This returns the size held in memory, or the size of the temp file once spilled to disk
	 *
	 * @return the total bytes in this InputStream
	 */
	public long getSizeTotal() {
		if (this._dout == null) {
			return getSizeMemoryOnly();
		} else {
			// Close first so the length includes bytes still in the buffer.
			closeTempOutputFile();
			File f = new File(this._currentTempFilename);
			return f.length();
		}// if
	} // getSizeTotal

	/**
	 * Find out how many bytes are in memory
	 * Returns 0 once the data has been spilled to a temp file
	 *
	 * @return the number of bytes this object references in memory
	 */
	public int getSizeMemoryOnly() {
		if (this._dout != null)
			return 0; // reading from file only

		int sz = 0;
		int listCnt = this._list == null ? 0 : this._list.size();
		for (int i = 0; i < listCnt; i++)
			sz += ((byte[]) this._list.get(i)).length;
		return sz;
	} // getSizeMemoryOnly

	/**
	 * Moves to the next non-null, non-empty block and sets readLoc to 0; false at the end of the
	 * list.
	 */
	private boolean nextArray() {
		readWhich++;
		int lsize = this._list == null ? 0 : this._list.size();
		if (readWhich >= lsize)
			return false;

		boolean done = false;

		// skip over length zero blocks, but realize they may be at end so check boundary again
		do {
			this._curr = (byte[]) _list.get(readWhich);
			if (this._curr != null && this._curr.length > 0) {
				done = true;
			} else {
				if (++readWhich >= this._list.size())
					return false;  // was at end
			} // if null
		} while (!done);

		readLoc = 0;
		return true;
	} // nextArray

	// NOTE: this method should NOT be called if the stream was switched over to reading from a file
	private int nextLoc() {
		if (this._curr == null && !nextArray())
			return -1;
		int rloc = readLoc++;
		// Past the end of the block: on the next block rloc becomes 0 and readLoc 1.
		if (rloc >= this._curr.length) {
			if (!nextArray())
				return -1;
			rloc = readLoc++;
		} // if
		return rloc;
	} // nextLoc

	/**
	 * Walks only the in-memory blocks; in file mode the list is empty, so this returns -1.
	 */
	public int read() {
		int rloc = nextLoc();
		if (rloc == -1)
			return -1;
		// Masking keeps bytes as 0..255, so a 0xFF byte reads as 255 and -1 stays the end marker.
		return this._curr[rloc] & 0xFF;  // return as an unsigned value
	} // read


	public void resetStream() {
		this.readWhich = -1;
		this.readLoc = 0;
		this._curr = null;
	} // resetStream

	// **** RiriStreamable Implementation ****
	@Override
	public void ririOut(OutputStream bout) throws IOException {
		// In file mode the content is in the temp file, not in the list that read() walks.
		if (this._dout != null) {
			InputStream in = getBytesAsStream();
			if (in == null)
				throw new IOException(getClass().getName() + ": Unable to read temporary file " + this._currentTempFilename);
			try {
				in.transferTo(bout);
			} finally {
				in.close();
			}
			return;
		}
		// Rewinds so the whole content is written; afterwards the position is at the end.
		resetStream();
		int b;
		do {
			b = read();
			if (b != -1)
				bout.write(b);
		} while (b != -1);
	} // ririOut

	@Override
	public void setRiriLevel(int level) {
		// not used by this class
	} // setRiriLevel

	@Override
	public String toString() {
		byte[] ba = getAsByteArray();
		// No content gives an empty string.
		return ba == null ? "" : new String(ba);
	} // toString

} // class RiBytesInputStream
