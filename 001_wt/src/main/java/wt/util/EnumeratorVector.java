package wt.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A vector that is also an enumeration of its elements, in order.
 */
public class EnumeratorVector extends Vector implements Enumeration
{
	private static final long serialVersionUID = 1L;

	/**
	 * An index into the live vector: elements appended during the enumeration are still reached.
	 */
	private int cursor;

	public boolean hasMoreElements()
	{
		return cursor < size();
	}

	public Object nextElement()
	{
		if (cursor >= size())
			throw new NoSuchElementException();
		return elementAt(cursor++);
	}

	/** Starts the enumeration again at the first element. */
	public void reset()
	{
		// The elements are unchanged; only the enumeration starts over.
		cursor = 0;
	}
}
