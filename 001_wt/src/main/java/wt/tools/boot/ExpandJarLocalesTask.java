package wt.tools.boot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * This task expands the locale subset in the <code>
 * <I>logicalJarName</I>Cust.includes</code> files associated with the
 * specified logical jars so that they contain all locales.
 */
public class ExpandJarLocalesTask extends Task
{
	/**
	 * Only the FCS suffix length is kept, because the DSU and Cust file names are built by cutting
	 * it off an FCS file name and appending the other suffix.
	 */
	private static final String FCS_SUFFIX = "FCS.includes";
	private static final int    FCS_SUFFIX_LEN = FCS_SUFFIX.length();
	private static final String DSU_SUFFIX = "DSU.includes";
	private static final String CUST_SUFFIX = "Cust.includes";

	/**
	 * The codebase directory against which localized files are looked up.
	 */
	private File codebaseDir;

	/**
	 * The directory with the jar contents.
	 */
	private File jarContentsDir;
	
	/**
	 * A comma-separated list of the logical jar names.
	 */
	private String logicalJarNames;
	
	/**
	 * The file containing the list of locales that the RI product 
	 * requires.
	 */
	private File localeListFile;
	
	/**
	 * Whether to log activity without doing it. 
	 */
	private boolean traceOnly;
	
	public void setCodebaseDir( File codebaseDir )
	{
		this.codebaseDir = codebaseDir;
	}

	public void setJarContentsDir( File jarContentsDir )
	{
		this.jarContentsDir = jarContentsDir;
	}

	public void setLogicalJarNames( String logicalJarNames )
	{
		this.logicalJarNames = logicalJarNames;
	}
	
	public void setLocaleListFile( File localeListFile )
	{
		this.localeListFile = localeListFile;
	}
	
	public void setTraceOnly( boolean traceOnly )
	{
		this.traceOnly = traceOnly;
	}
	
	public void execute()
	    throws BuildException
	{
		// With no codebaseDir given, localized files are looked up under the project base
		// directory.
		if ( this.codebaseDir == null )
			this.codebaseDir = getProject().getBaseDir();
		
		if ( this.jarContentsDir == null )
			this.jarContentsDir = new File( getProject().getBaseDir(), "jarContents" );
		if ( ! this.jarContentsDir.isDirectory() )
			throw new BuildException( "jarContentsDir must be a directory" );

		if ( this.logicalJarNames == null )
			throw new BuildException( "Must specify logicalJarNames" );
		
		if ( this.localeListFile == null )
			throw new BuildException( "localeListFile must be specified" );
		
		// A locale list file that was named but does not exist is not an error; the task then
		// changes nothing.
		if ( ! this.localeListFile.exists() )
			return;
		
		try
		{
			Collection locales = 
				this.localeListFile != null && this.localeListFile.exists()
					? AntTaskUtils.getEntries( this.localeListFile, false )
					: null;
			// Implicit locales must be added before the substrings are derived, so that the
			// implicit locales also produce substrings and candidate entries.
			addImplicitLocales( locales );
			Collection localeSubstrings = AntTaskUtils.getLocaleSubstrings( locales );
			
			File[] fcsJarIncludesFiles =
				AntTaskUtils.getFcsJarIncludesFiles( this.jarContentsDir, this.logicalJarNames );
			for ( int i = 0; i < fcsJarIncludesFiles.length; ++i )
				execute( locales, fcsJarIncludesFiles[i], localeSubstrings );
		}
		catch( IOException e )
		{
			throw new BuildException( e );
		}
	}

	/**
	 * Adds the locales that a listed region locale implies, for example zh_CN adds zh_Hans_CN,
	 * zh_Hans and zh. A null collection is ignored. Duplicates such as zh from both zh_CN and
	 * zh_TW depend on the collection type to be collapsed.
	 */
	public static void addImplicitLocales( Collection locales )
	{
		if ( locales == null ) return;
		if ( locales.contains( "zh_CN" ) )
		{
		    locales.add( "zh_Hans_CN" );
		    locales.add( "zh_Hans" );
		    locales.add( "zh" );
		}
		if ( locales.contains( "zh_TW" ) )
		{
		    locales.add( "zh_Hant_TW" );
		    locales.add( "zh_Hant" );
		    locales.add( "zh" );
		}

		if ( locales.contains( "pt_BR" ) )
			locales.add( "pt" );
	}

	public boolean accept( File dir, String name )
	{
		return name.endsWith( FCS_SUFFIX );
	}

	/**
	 * Rewrites the Cust includes file for one FCS includes file. Every localized variant of an FCS
	 * or DSU entry is removed from it unless that variant's locale is listed and its file exists
	 * under codebaseDir, in which case it is added.
	 */
	private void execute( Collection locales, File fcsJarIncludesFile, Collection localeSubstrings )
		throws IOException
	{
		String fcsJarIncludesFilename = fcsJarIncludesFile.getName();
		Collection entries = 
			AntTaskUtils.getEntries( new File( this.jarContentsDir, fcsJarIncludesFilename ), false );
		String dsuJarIncludesFilename = 
				fcsJarIncludesFilename.substring( 0, fcsJarIncludesFilename.length() - FCS_SUFFIX_LEN ) +
					DSU_SUFFIX;
		File dsuJarIncludesFile = new File( this.jarContentsDir, dsuJarIncludesFilename );
		// The DSU file is optional, and its entries are merged with the FCS entries before locale
		// matching.
		if ( dsuJarIncludesFile.exists() )
			entries.addAll( AntTaskUtils.getEntries( dsuJarIncludesFile, false ) );
		
		Collection entriesToRemove = new ArrayList();
		Collection entriesToAdd = new ArrayList();
		for( Iterator i = entries.iterator(); i.hasNext(); )
		{
			String entry = (String)i.next();
			String localeSubstring = null;
			int localeSubstringIndex = -1;
			for( Iterator k = localeSubstrings.iterator(); k.hasNext(); )
			{
				String substring = (String)k.next();
				// The first substring that matches wins, so the iteration order of
				// localeSubstrings decides which locale an entry is taken to carry. The last
				// occurrence is used so that an earlier directory part of the path that looks the
				// same is not rewritten.
				int index = entry.lastIndexOf( substring );
				if ( index >= 0 )
				{
					localeSubstring = substring;
					localeSubstringIndex = index;
					break;
				}
			}
			if ( localeSubstring != null )
			{
				// The entry for every known locale is a candidate for removal.
				Collection potentialRemovals = 
				getLocalizedEntries(
					entry, localeSubstrings, localeSubstring, localeSubstringIndex, false );

				// Add the entries for the locales in the RI product's list
				// that exist in the fs.
				Collection possibleAdds = 
					getLocalizedEntries(
						entry, locales, localeSubstring, localeSubstringIndex, true );
				
				// Exclude the entries being added from removal.
				potentialRemovals.removeAll( possibleAdds );

				entriesToRemove.addAll( potentialRemovals );
				entriesToAdd.addAll( possibleAdds );
			}
		}

		String custJarIncludesFilename = 
			fcsJarIncludesFilename.substring( 0, fcsJarIncludesFilename.length() - FCS_SUFFIX_LEN ) +
				CUST_SUFFIX;
		File custJarIncludesFile = new File( this.jarContentsDir, custJarIncludesFilename );
		// Existing Cust entries are read with a different flag from the FCS and DSU entries. When
		// no Cust file exists, a TreeSet keeps the written entries sorted.
		Collection existingEntries =
			custJarIncludesFile.exists()
				? AntTaskUtils.getEntries( custJarIncludesFile, true )
				: new TreeSet();

		// Both the removals and the adds always run; the file is rewritten if either changed it.
		boolean removed = existingEntries.removeAll( entriesToRemove );
		boolean added = existingEntries.addAll( entriesToAdd );
		if ( ! removed && ! added )
			return; // no change
		
		getProject().log( "  Expanding locales for " + custJarIncludesFile, Project.MSG_INFO );	
		// In trace mode the message is still logged but the file is left untouched.
		if ( ! this.traceOnly )
			AntTaskUtils.writeStringCollection( custJarIncludesFile, existingEntries );
	}

	/**
	 * Builds one variant of entry for each locale by replacing lang at index with "_<locale>.".
	 * For example, with entry "a/B_fr.rbInfo", lang "_fr." at index 3 and locale "de", the result
	 * is "a/B_de.rbInfo". Each locale must be non-empty, or charAt(0) throws.
	 */
	private Collection /*<String>*/ getLocalizedEntries(
			String entry,
			Collection locales,
			String lang,
			int index,
			boolean verifyExistence )
	{
		Collection result = new ArrayList();
		for( Iterator i = locales.iterator(); i.hasNext(); )
		{
			String locale = (String)i.next();
			
			// Ensure that the lang string starts with an underscore.
			if ( '_' != locale.charAt( 0 ) )
				locale = '_' + locale;
			
			// Ensure that the lang string ends with a period.
			if ( '.' != locale.charAt( locale.length()-1 ) )
				locale = locale + '.';
			
			String localizedEntry =
				entry.substring( 0, index ) +
					locale +
					entry.substring( index + lang.length() );
			if ( ! verifyExistence )
				result.add( localizedEntry );
			else if ( entry.equals( localizedEntry ) )
				continue;
			else if ( new File( this.codebaseDir,
					'/' == File.separatorChar
						? localizedEntry
						: localizedEntry.replace( '/', File.separatorChar ) ).exists() )
				result.add( localizedEntry );
		}
		return result;
	}
}
