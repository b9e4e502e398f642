package wt.util;

/**
 * Messages of command line tools to their user, on the standard output.
 */
public final class UserMessage
{
	private UserMessage()
	{
	}

	public static void send(String message)
	{
		// The message goes to standard output whatever the logging configuration.
		System.out.println(message);
	}
}
