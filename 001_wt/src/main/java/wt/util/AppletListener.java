package wt.util;

/**
 * Told when the applet of its context starts, stops and is destroyed.
 */
public interface AppletListener
{
	/**
	 * Called each time the applet of the context starts.
	 */
	public void start();

	public void stop();

	public void destroy();
}
