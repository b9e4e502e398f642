package wt.util.version;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import com.ptc.windchill.instassm.IAException;
import com.ptc.windchill.instassm.InstallationRegistry;
import com.ptc.windchill.instassm.InstalledLocale;
import com.ptc.windchill.instassm.InstalledTempPatch;
import com.ptc.windchill.instassm.ReleaseId;
import com.ptc.windchill.instassm.ReleaseIdException;

import wt.util.WTProperties;

/**
 * What the installation registry (the directory instreg under wt.codebase.location) tells of the
 * installed release.
 */
public final class WindchillVersion
{
	/** Name of a locale assembly: a language code, with an optional country, or "pseudo". */
	private static final Pattern LOCALE_ASSEMBLY = Pattern.compile("[a-z]{2,3}(_[A-Z]{2})?|" + InstallationRegistry.PSEUDO_LOCALE);

	private WindchillVersion()
	{
	}

	/**
	 * Returns the locales installed: the locale assemblies of the installation registry, named by
	 * their English display name.
	 *
	 * @throws IAException if the registry cannot be found
	 */
	public static InstalledLocale[] getInstalledLocales() throws IAException
	{
		String codebase;
		try
		{
			codebase = WTProperties.getLocalProperties().getProperty("wt.codebase.location");
		}
		catch (IOException e)
		{
			throw new IAException("Cannot read wt.properties", e);
		}
		// Checked after the try, so this failure is not mixed up with an unreadable wt.properties.
		if (codebase == null)
			throw new IAException("wt.codebase.location is not set");
		List<InstalledLocale> locales = new ArrayList<InstalledLocale>();
		// File.list gives null if the directory is absent or not a directory. The result is then
		// empty, with no exception.
		String[] names = new File(codebase, InstallationRegistry.REGISTRY_DIRECTORY).list();
		if (names != null)
		{
			// File.list has no fixed order, so the locales come back in no particular order.
			for (String name : names)
			{
				if (!name.endsWith(InstallationRegistry.ASSEMBLY_SUFFIX))
					continue;
				// Strips the suffix: "zh_CN.ia" gives "zh_CN".
				String code = name.substring(0, name.length() - InstallationRegistry.ASSEMBLY_SUFFIX.length());
				if (LOCALE_ASSEMBLY.matcher(code).matches())
					locales.add(new InstalledLocale(code, displayName(code)));
			}
		}
		return locales.toArray(new InstalledLocale[locales.size()]);
	}

	/**
	 * Returns the releases of the assemblies installed: each ".ia" file of the installation
	 * registry that is not a locale names an assembly, and holds its release in the setting
	 * "release" ("11.0.30").
	 *
	 * @throws ReleaseIdException if the registry cannot be found or a release cannot be read
	 */
	public static ReleaseId[] getInstalledAssemblyReleaseIds() throws ReleaseIdException
	{
		File registry;
		try
		{
			String codebase = WTProperties.getLocalProperties().getProperty("wt.codebase.location");
			// Thrown inside the try, but ReleaseIdException is not an IOException, so it passes
			// through unwrapped.
			if (codebase == null)
				throw new ReleaseIdException("wt.codebase.location is not set");
			registry = new File(codebase, InstallationRegistry.REGISTRY_DIRECTORY);
		}
		catch (IOException e)
		{
			throw new ReleaseIdException("Cannot read wt.properties", e);
		}
		List<ReleaseId> releases = new ArrayList<ReleaseId>();
		String[] names = registry.list();
		if (names != null)
		{
			for (String name : names)
			{
				if (!name.endsWith(InstallationRegistry.ASSEMBLY_SUFFIX))
					continue;
				String assembly = name.substring(0, name.length() - InstallationRegistry.ASSEMBLY_SUFFIX.length());
				// Locale assemblies have no release and are skipped.
				if (LOCALE_ASSEMBLY.matcher(assembly).matches())
					continue;
				java.util.Properties ia = new java.util.Properties();
				try (java.io.InputStream in = new java.io.FileInputStream(new File(registry, name)))
				{
					ia.load(in);
				}
				catch (IOException e)
				{
					// One unreadable registry file fails the whole call, not just that assembly.
					throw new ReleaseIdException("Cannot read " + name, e);
				}
				// A file without a "release" setting passes null to ReleaseId.parse.
				releases.add(ReleaseId.parse(assembly, ia.getProperty("release")));
			}
		}
		return releases.toArray(new ReleaseId[releases.size()]);
	}

	/**
	 * Returns the release of the assembly installed.
	 *
	 * @throws ReleaseIdException if it is not installed or its release cannot be read
	 */
	public static ReleaseId getInstalledAssemblyReleaseIdFor(String assembly) throws ReleaseIdException
	{
		// Reads every registry file on each call. The first release whose assembly id equals the
		// argument exactly is returned.
		for (ReleaseId id : getInstalledAssemblyReleaseIds())
		{
			if (id.getAssemblyId().equals(assembly))
				return id;
		}
		throw new ReleaseIdException("Assembly not installed: " + assembly);
	}

	/** The display label of the assembly: the setting "displayLabel" of its registry file, else its id. */
	public static String getDisplayLabelFor(ReleaseId releaseId) throws ReleaseIdException
	{
		// A missing registry file throws from load. The default applies only when the setting is
		// absent.
		return assemblySettings(releaseId).getProperty("displayLabel", releaseId.getAssemblyId());
	}

	/** The support release number of the assembly: the setting "releaseNumber", or null. */
	public static String getSupportReleaseNumberFor(ReleaseId releaseId) throws ReleaseIdException
	{
		return assemblySettings(releaseId).getProperty("releaseNumber");
	}

	/** The support date code of the assembly: the setting "dateCode", or null. */
	public static String getSupportDateCodeFor(ReleaseId releaseId) throws ReleaseIdException
	{
		return assemblySettings(releaseId).getProperty("dateCode");
	}

	/** The installer sequence of the assembly: the setting "sequence", or null. */
	public static String getInstallerSequenceFor(ReleaseId releaseId) throws ReleaseIdException
	{
		return assemblySettings(releaseId).getProperty("sequence");
	}

	/** Whether the installation of the assembly completed: the setting "complete" ("true"). */
	public static Boolean isComplete(ReleaseId releaseId) throws ReleaseIdException
	{
		// Boolean.valueOf gives TRUE only for "true", in any case. An absent setting gives FALSE.
		return Boolean.valueOf(assemblySettings(releaseId).getProperty("complete"));
	}

	/**
	 * The temporary patches installed: the files "NAME.tp" of the directory "temppatches" of the
	 * installation registry, each holding its description in the setting "description".
	 */
	public static InstalledTempPatch[] getInstalledTempPatches() throws ReleaseIdException
	{
		List<InstalledTempPatch> patches = new ArrayList<InstalledTempPatch>();
		File dir = new File(registry(), "temppatches");
		String[] names = dir.list();
		if (names != null)
		{
			// Sorted by file name, so the patches come back in a stable order.
			java.util.Arrays.sort(names);
			for (String name : names)
				if (name.endsWith(".tp"))
					patches.add(new InstalledTempPatch(name.substring(0, name.length() - 3), load(new File(dir, name)).getProperty("description")));
		}
		return patches.toArray(new InstalledTempPatch[patches.size()]);
	}

	private static java.util.Properties assemblySettings(ReleaseId releaseId) throws ReleaseIdException
	{
		return load(new File(registry(), releaseId.getAssemblyId() + InstallationRegistry.ASSEMBLY_SUFFIX));
	}

	private static File registry() throws ReleaseIdException
	{
		try
		{
			String codebase = WTProperties.getLocalProperties().getProperty("wt.codebase.location");
			if (codebase == null)
				throw new ReleaseIdException("wt.codebase.location is not set");
			return new File(codebase, InstallationRegistry.REGISTRY_DIRECTORY);
		}
		catch (IOException e)
		{
			throw new ReleaseIdException("Cannot read wt.properties", e);
		}
	}

	private static java.util.Properties load(File file) throws ReleaseIdException
	{
		java.util.Properties settings = new java.util.Properties();
		try (java.io.InputStream in = new java.io.FileInputStream(file))
		{
			settings.load(in);
		}
		catch (IOException e)
		{
			throw new ReleaseIdException("Cannot read " + file.getName(), e);
		}
		return settings;
	}

	private static String displayName(String code)
	{
		// "pseudo" is no real locale and is shown as it is.
		if (InstallationRegistry.PSEUDO_LOCALE.equals(code))
			return code;
		int underscore = code.indexOf('_');
		// "zh_CN" gives language "zh" and country "CN", displayed as "Chinese (China)".
		Locale locale = (underscore < 0) ? new Locale(code) : new Locale(code.substring(0, underscore), code.substring(underscore + 1));
		return locale.getDisplayName(Locale.ENGLISH);
	}
}
