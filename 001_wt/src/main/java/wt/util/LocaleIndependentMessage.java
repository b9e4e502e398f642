package wt.util;

import java.io.Serializable;
import java.util.Locale;

/**
 * A message whose text is the same in every locale.
 */
public class LocaleIndependentMessage implements LocalizableMessage, Serializable
{
	private static final long serialVersionUID = 1L;
	private final String message;

	public LocaleIndependentMessage(String message)
	{
		this.message = message;
	}

	/**
	 * The locale is ignored and may be null.
	 */
	public String getLocalizedMessage(Locale locale)
	{
		return message;
	}

	public String toString()
	{
		return message;
	}
}
