/*
 * Exercises DoublesBuffer growing from a capacity of 2 and of 0, shrinking and then regrowing its
 * size, and calls to set that write past size() either inside or beyond the storage.
 */
package ri.core.container;

import static org.junit.Assert.*;

import org.junit.Test;

public class DoublesBufferTest
{
	@Test
	public void growsKeepingValuesAndSizes()
	{
		DoublesBuffer db = new DoublesBuffer(2);
		for (int i = 0; i < 5; i++) db.append(i);
		// Takes 8 values starting at index 1, so 10 through 17 join the 5 values already appended,
		// for a size of 13.
		db.append(new double[] {9, 10, 11, 12, 13, 14, 15, 16, 17, 18}, 1, 8);
		assertEquals(13, db.size());
		assertTrue(db.capacity() > 13);
		assertArrayEquals(new double[] {0, 1, 2, 3, 4, 10, 11, 12, 13, 14, 15, 16, 17}, db.toDoubles(), 0);
		// Shrinking to 2 and growing back to 4 zero-fills the two regained slots rather than
		// restoring 2 and 3.
		db.size(2);
		db.size(4);
		assertArrayEquals(new double[] {0, 1, 0, 0}, db.toDoubles(), 0);
		// Asking to remove 9 from a buffer of 4 removes only the 4 values there and returns 4.
		assertEquals(4, db.removeFromEnd(9));
		assertEquals(0, db.size());
		int cap = db.capacity();
		db.set(1, 5); // within the storage: no growth, however far past size()
		assertEquals(cap, db.capacity());
		db.set(30, 7);
		assertEquals(7, db.get(30), 0);

		DoublesBuffer empty = new DoublesBuffer(0);
		empty.append(1.5);
		assertArrayEquals(new double[] {1.5}, empty.toDoubles(), 0);
	}
}
