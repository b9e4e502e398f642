package wt.util.uuid;

/**
 * A UUID generator could not be created.
 */
public class UuidGeneratorCreationException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * The cause is kept so the underlying failure appears in the stack trace.
	 */
	public UuidGeneratorCreationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
