/*
 * Reads every ".manifest" file in a directory and builds a jar dependency graph from them. Each
 * file name without its suffix is a jar name, an exact "Root-Jar: true" entry marks a root jar,
 * and the tokens of the "Class-Path:" entry become its child jars, while a reverse child-to-parent
 * map is filled in the same pass. All building happens in the constructor; the other methods only
 * look up the resulting sets and maps.
 */
package wt.tools.boot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import wt.jmx.core.MBeanUtilities;

/**
 * This class is used to retrieve jar manifest parent/child relationships.
 */
class JarDependencies
{
	private static final String MANIFEST_FILE_SUFFIX = ".manifest";
	private static final int    MANIFEST_FILE_SUFFIX_LEN = MANIFEST_FILE_SUFFIX.length();

	private static final String ROOT_JAR_MANIFEST_ENTRY = "Root-Jar: true";
	private static final String CLASS_PATH_MANIFEST_ENTRY_KEY = "Class-Path:";
	private static final int    CLASS_PATH_MANIFEST_ENTRY_KEY_LEN = CLASS_PATH_MANIFEST_ENTRY_KEY.length();

	private static final String JAR_SUFFIX = ".jar";
	private static final int    JAR_SUFFIX_LEN = JAR_SUFFIX.length();

	/**
	 * The jarnames set.
	 */
	private Set jarNames;

	/**
	 * The root jarnames set.
	 */
	private Set rootJarNames;

	/**
	 * The map from jarName to child jarName set.
	 */
	private Map jarNameToChildJarNamesMap;

	/**
	 * The map from jarName to parent jarName set.
	 */
	private Map jarNameToParentJarNamesMap;

	JarDependencies( File jarManifestsDir )
		throws FileNotFoundException, IOException
	{
		// The filter keeps only names ending in ".manifest", so stripping that suffix below always
		// removes exactly those characters.
		File[] manifestFiles = 
			jarManifestsDir.listFiles( ( dir, name )->name.endsWith( MANIFEST_FILE_SUFFIX ) );
		this.jarNames = MBeanUtilities.newHashSet( manifestFiles.length, 0.75f );
		this.rootJarNames = MBeanUtilities.newHashSet( manifestFiles.length, 0.75f );
		this.jarNameToChildJarNamesMap = MBeanUtilities.newHashMap( manifestFiles.length, 0.75f );
		this.jarNameToParentJarNamesMap = MBeanUtilities.newHashMap( manifestFiles.length, 0.75f );
		for( int i = 0; i < manifestFiles.length; ++i )
		{
			File manifestFile = manifestFiles[i];
			String manifestFilename = manifestFile.getName();
			// For example "app.manifest" gives the jar name "app".
			String jarName = manifestFilename.substring( 0, manifestFilename.length()-MANIFEST_FILE_SUFFIX_LEN );
			this.jarNames.add( jarName );

			Collection entries = AntTaskUtils.getEntries( manifestFile, false );
			// The whole entry string must equal "Root-Jar: true"; other spacing does not mark a
			// root jar.
			if ( entries.contains( ROOT_JAR_MANIFEST_ENTRY ) )
				this.rootJarNames.add( jarName );

			// Only the first entry starting with "Class-Path:" is used.
			String manifestClasspath = getManifestClasspath(entries);
			if ( manifestClasspath == null )
				continue;

			StringTokenizer tokenizer = new StringTokenizer( manifestClasspath );
			// A blank Class-Path gives the jar no child-map entry, so getChildJarNames returns
			// null for it, as for a jar with no Class-Path.
			if ( tokenizer.countTokens() == 0 )
				continue;

			Set childJarNames = MBeanUtilities.newHashSet( tokenizer.countTokens(), 0.75f );
			while( tokenizer.hasMoreTokens() )
			{
				String childJarClasspathEntry = tokenizer.nextToken();
				// Drops the last four characters, assuming a ".jar" ending; "util.jar" becomes
				// "util".
				String childJarName =
					childJarClasspathEntry.substring( 0, childJarClasspathEntry.length()-JAR_SUFFIX_LEN );
				childJarNames.add( childJarName );

				// Ensure that there is an inverse mapping
				Set parentJarNames = (Set)this.jarNameToParentJarNamesMap.get( childJarName );
				if ( parentJarNames == null )
				{
					parentJarNames = new HashSet();
					this.jarNameToParentJarNamesMap.put( childJarName, parentJarNames );
				}
				parentJarNames.add( jarName );
			}
			this.jarNameToChildJarNamesMap.put( jarName, childJarNames );
		}
	}

	private static String getManifestClasspath( Collection entries )
	{
		for( Iterator i = entries.iterator(); i.hasNext(); )
		{
			String entry = (String)i.next();
			if ( entry.startsWith( CLASS_PATH_MANIFEST_ENTRY_KEY ) )
				return entry.substring( CLASS_PATH_MANIFEST_ENTRY_KEY_LEN );
		}
		return null;
	}

	Set getChildJarNames( String parentJarName )
	{
		parentJarName = sanitizeJarName( parentJarName );
		return (Set)this.jarNameToChildJarNamesMap.get( parentJarName );
	}
	
	Set getParentJarNames( String childJarName )
	{
		childJarName = sanitizeJarName( childJarName );
		return (Set)this.jarNameToParentJarNamesMap.get( childJarName );
	}

	boolean isRootJar( String jarName )
	{
		jarName = sanitizeJarName( jarName );
		return this.rootJarNames.contains( jarName );
	}

	/**
	 * Lets callers pass "foo.jar" or "foo" and get the same lookup key "foo".
	 */
	private static String sanitizeJarName( String jarName )
	{
		if ( ! jarName.endsWith( JAR_SUFFIX ) )
			return jarName;
		return jarName.substring( 0, jarName.length()-JAR_SUFFIX_LEN );
	}

	Set getJarNames()
	{
		return this.jarNames;
	}

	/**
	 * No suffix stripping here, so "foo.jar" is unknown even when "foo" is known.
	 */
	boolean isKnownJar( String jarName )
	{
		return this.jarNames.contains( jarName );
	}
}
