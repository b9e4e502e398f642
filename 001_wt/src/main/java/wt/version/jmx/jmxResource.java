/*
 * Resource bundle of the texts that describe the installed release MBean's data. Each constant is
 * the lookup key, and its RBEntry annotation holds the English text. The entries fall into three
 * groups: assemblies, temporary patches and locales, the same three tables that
 * WindchillVersionMBean returns.
 */
package wt.version.jmx;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Texts of the installed release MBean.
 */
@RBUUID("wt.version.jmx.jmxResource")
public final class jmxResource extends WTListResourceBundle
{
	/**
	 * Callers find an entry by the short numeric key string, not by the constant name, so an
	 * existing key must keep its value or lookups by it find nothing.
	 */
	@RBEntry("Assemblies installed")
	public static final String ASSEMBLIES = "1";
	@RBEntry("An installed assembly")
	public static final String ASSEMBLY = "2";
	@RBEntry("Display label of the assembly")
	public static final String DISPLAY_LABEL = "3";
	@RBEntry("Release of the assembly")
	public static final String RELEASE_ID = "4";
	@RBEntry("Support release number")
	public static final String RELEASE_NUMBER = "5";
	@RBEntry("Support date code")
	public static final String DATE_CODE = "6";
	@RBEntry("Installer sequence")
	public static final String SEQUENCE = "7";
	@RBEntry("Whether the installation of the assembly completed")
	public static final String COMPLETE = "8";
	/**
	 * Keys 10 to 13 describe a temporary patch.
	 */
	@RBEntry("Name of the temporary patch")
	public static final String PATCH_LABEL = "10";
	@RBEntry("What the temporary patch mends")
	public static final String PATCH_DESCRIPTION = "11";
	@RBEntry("An installed temporary patch")
	public static final String PATCH = "12";
	@RBEntry("Temporary patches installed")
	public static final String PATCHES = "13";
	/**
	 * Keys 14 to 17 describe a locale.
	 */
	@RBEntry("Code of the locale")
	public static final String LOCALE_CODE = "14";
	@RBEntry("Name of the locale")
	public static final String LOCALE_NAME = "15";
	@RBEntry("An installed locale")
	public static final String LOCALE = "16";
	@RBEntry("Locales installed")
	public static final String LOCALES = "17";
	/**
	 * This entry belongs with the assembly texts, although its key, 18, comes after the locale
	 * keys.
	 */
	@RBEntry("Identifier of the assembly")
	public static final String ASSEMBLY_ID = "18";
}
