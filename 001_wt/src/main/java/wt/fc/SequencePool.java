package wt.fc;

import wt.util.WTException;

/**
 * Hands out the values of a datastore sequence (a DatastoreSequence class), one at a time,
 * through the persistence manager.
 */
public class SequencePool
{
	private final Class sequenceClass;

	public SequencePool(Class sequenceClass)
	{
		this.sequenceClass = sequenceClass;
	}

	/** The next value of the sequence. */
	public long next() throws WTException
	{
		// The manager gives the value as a string; a non-numeric one throws NumberFormatException.
		return Long.parseLong(PersistenceHelper.manager.getNextSequence(sequenceClass));
	}

	/** The next count values of the sequence. */
	public long[] next(int count) throws WTException
	{
		// count 0 gives an empty array; a negative count throws NegativeArraySizeException.
		long[] values = new long[count];
		for (int i = 0; i < count; i++)
			values[i] = next();
		return values;
	}
}
