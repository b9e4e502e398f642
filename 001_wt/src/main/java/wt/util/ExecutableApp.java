package wt.util;

/**
 * A command line application that runs with its arguments.
 */
public interface ExecutableApp
{
	/**
	 * Runs with the command line arguments; failures come back as WTException.
	 */
	public void execute(String[] args) throws WTException;
}
