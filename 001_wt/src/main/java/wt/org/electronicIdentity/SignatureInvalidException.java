package wt.org.electronicIdentity;

import wt.util.WTException;

/**
 * Thrown by a signature engine when the signature a user gave is not valid.
 */
public class SignatureInvalidException extends WTException
{
	private static final long serialVersionUID = 1L;

	public SignatureInvalidException(String message)
	{
		super(message);
	}

	/**
	 * The key names an entry of the resource bundle and the inserts fill its placeholders.
	 */
	public SignatureInvalidException(String resource, String key, Object[] inserts)
	{
		super(resource, key, inserts);
	}
}
