package wt.feedback;

import java.io.Serializable;

import wt.method.MethodFeedback;
import wt.util.WTMessage;

/**
 * Feedback to a client telling the status of a call: a plain text, or a localizable message,
 * printed on the client's standard output when it arrives.
 */
public class StatusFeedback implements MethodFeedback, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String text;
	private final WTMessage message;

	public StatusFeedback(String text)
	{
		this.text = text;
		this.message = null;
	}

	public StatusFeedback(String resource, String key, Object[] inserts)
	{
		this.text = null;
		this.message = new WTMessage(resource, key, inserts);
	}

	public String getText()
	{
		// The message, when set, wins and is localized on each call. The constructors set only one
		// of the two.
		return message != null ? message.getLocalizedMessage() : text;
	}

	public void execute()
	{
		// A null text prints as "null".
		System.out.println(getText());
	}

	public String toString()
	{
		return getText();
	}
}
