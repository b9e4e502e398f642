package wt.util.resource;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks up resource bundles by kind and name. A bundle of kind "MetadataResource" named
 * "a.b.cRB" is the class "a.b.cRB" (its locale variants "a.b.cRB_xx"); other kinds are plain
 * resource bundles of the given name.
 */
public final class ResourceBundleFactory
{
	private ResourceBundleFactory()
	{
	}

	/**
	 * The bundle is found by name alone, whatever the kind. ResourceBundle.getBundle tries a class
	 * of that name before a properties file.
	 */
	public static ResourceBundle getBundle(String kind, String name, Locale locale)
	{
		// A null locale means the JVM default locale.
		if (locale == null)
			locale = Locale.getDefault();
		// This class's loader is used, so the caller's loader does not affect which bundles are
		// found.
		return ResourceBundle.getBundle(name, locale, ResourceBundleFactory.class.getClassLoader());
	}
}
