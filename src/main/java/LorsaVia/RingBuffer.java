/*
 * Fixed 5,000,000-byte circular buffer: callers fill or drain m_Buf directly, then report the byte
 * counts through advanceWritePos and advanceReadPos.
 */
package LorsaVia;

public class RingBuffer
{
	/**
	 * Uses m_Interval like isFull and size: equal positions mean either empty or full.
	 */
	public boolean isEmpty()
	{
		if( m_Interval == 0 ) return true;
		return false;
	}

	public boolean isAlmostEmpty()
	{
		// Also true when empty.
		if( m_Interval < 10000 ) return true;
		return false;
	}

	public boolean isFull()
	{
		if( m_Interval == m_BufSize ) return true;
		return false;
	}

	public int rest()
	{
		return m_BufSize - m_Interval;
	}

	public int size()
	{
		return m_Interval;
	}

	public void clear()
	{
		m_WritePos = 0;
		m_ReadPos = 0;
		m_Interval = 0;
	}

	public void advanceWritePos( int pos )
	{
		// No bounds check: pass at most rest() here and at most size() to advanceReadPos, or
		// m_Interval leaves 0..m_BufSize.
		m_WritePos = ( m_WritePos + pos ) % m_Buf.length;
		m_Interval += pos;
	}

	public void advanceReadPos( int pos )
	{
		m_ReadPos = ( m_ReadPos + pos ) % m_Buf.length;
		m_Interval -= pos;
	}

	public byte[] m_Buf = new byte[5000000];
	public int m_WritePos = 0;
	public int m_ReadPos = 0;
	public int m_BufSize = m_Buf.length;
	public int m_Interval;
}
