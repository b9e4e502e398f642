package wt.util;

/**
 * The debug flags that debug.properties may set (by name) for a target: the bit of each in the
 * target's flag set.
 */
public final class DebugFlag
{
	/** Trace the entry and exit of methods. */
	public static final byte ENTER_EXIT = 0;
	/** Report the progress of the work. */
	public static final byte TRACE = 1;
	/** Report the exceptions caught. */
	public static final byte EXCEPTION = 2;

	/**
	 * Holds only constants. They are bit positions, not masks: TRACE is bit 1, mask 2.
	 */
	private DebugFlag()
	{
	}
}
