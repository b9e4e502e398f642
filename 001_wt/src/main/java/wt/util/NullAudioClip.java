package wt.util;

import java.applet.AudioClip;

/**
 * An audio clip that plays nothing, given when a clip cannot be loaded.
 */
@SuppressWarnings("deprecation")
public class NullAudioClip implements AudioClip
{
	/**
	 * Every method does nothing, so callers need no null check for a clip that failed to load.
	 */
	public void play()
	{
	}

	public void loop()
	{
	}

	public void stop()
	{
	}
}
