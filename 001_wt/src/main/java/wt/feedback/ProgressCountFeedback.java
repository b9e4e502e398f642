package wt.feedback;

import java.io.Serializable;

/**
 * Feedback to a client telling how many items a call has processed so far.
 */
public class ProgressCountFeedback implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction; each new count needs a new feedback.
	 */
	private final int count;

	public ProgressCountFeedback(int count)
	{
		this.count = count;
	}

	public int getCount()
	{
		return count;
	}

	public String toString()
	{
		return "Progress: " + count;
	}
}
