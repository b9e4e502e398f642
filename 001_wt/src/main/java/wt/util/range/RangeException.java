package wt.util.range;

import wt.util.WTException;

/**
 * A range (e.g. of release ids) is not valid.
 */
public class RangeException extends WTException
{
	/**
	 * A fixed serial version keeps serialized instances readable across builds.
	 */
	private static final long serialVersionUID = 1L;

	public RangeException(String message)
	{
		super(message);
	}
}
