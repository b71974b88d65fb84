/*
 * Checks RingBuffer position wrap-around and fill level; the rest of 10000 after writing 4990000
 * shows a capacity of 5000000.
 */
package LorsaVia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RingBufferTest
{
	@Test
	void positionsWrapAroundAndTheFillLevelFollows()
	{
		RingBuffer ring = new RingBuffer();
		ring.advanceWritePos( 4990000 );
		assertEquals( 10000, ring.rest() );
		assertFalse( ring.isFull() );
		ring.advanceReadPos( 4985000 );
		assertTrue( ring.isAlmostEmpty() );
		ring.advanceWritePos( 20000 );
		// 4990000 + 20000 wraps past 5000000 to 10000, and size counts 5000 unread plus 20000 new,
		// which is 25000.
		assertEquals( 10000, ring.m_WritePos );
		assertEquals( 25000, ring.size() );
		assertFalse( ring.isAlmostEmpty() );
		ring.advanceReadPos( 25000 );
		assertEquals( 10000, ring.m_ReadPos );
		assertTrue( ring.isEmpty() );
		ring.advanceWritePos( 5000000 );
		assertTrue( ring.isFull() );
		assertFalse( ring.isEmpty() );
		ring.clear();
		assertTrue( ring.isEmpty() && ring.size() == 0 && ring.m_WritePos == 0 );
	}
}
