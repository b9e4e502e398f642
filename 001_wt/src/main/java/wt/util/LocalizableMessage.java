package wt.util;

import java.util.Locale;

/**
 * A message that can be rendered in a given locale.
 */
public interface LocalizableMessage
{
	/**
	 * Returns the text of the message as rendered for the given locale.
	 */
	public String getLocalizedMessage(Locale locale);
}
