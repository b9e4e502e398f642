package wt.method;

/**
 * The arguments naming work the server runs on its own behalf (e.g. a background task), for a
 * method context created for it.
 */
public class PseudoMethodArgs extends MethodArgs
{
	private static final long serialVersionUID = 1L;

	public PseudoMethodArgs(String targetClass, String method)
	{
		super(targetClass, method);
	}
}
