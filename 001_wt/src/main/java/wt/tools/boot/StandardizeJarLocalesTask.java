package wt.tools.boot;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * This class is an Ant task that reads through a jarContents folder and converts all possible locale substring specifications into the same given locale.
 * This usually is in the message properties files for which there are variants of '_en.properties'. A matched locale substring is replaced with
 * "_" followed by the preferred locale, provided the resulting file exists in the codebase.
 * 
 * It takes the following attributes which can be used to establish the context of its operation and parsing.  
 * 
 * <p>codebaseDir
 * <p>The directory used to form any file path, if needed. It specifies the top directory of the whole codebase hierarchy.
 * If omitted, it defaults to the Ant Project base directory.
 * 
 * <p>jarContentsDir
 * <p>It specifies the directory containing the contents of zero or more jar files.
 * If omitted, it defaults to "jarContents" in the Ant Project base directory.
 * 
 * <p>logicalJarNames
 * <p>A list of logical names of jar files whose include files are processed.
 * 
 * <p>localeListFile
 * <p>It names a locale list file. It is only used if it exists.
 * 
 * <p>preferredLocale
 * <p>It names the locale specification for which all occurrences of other locale specifications are replaced. It defaults to "en".
 * 
 * <p>traceOnly
 * <p>if set to true, otherwise it defaults to false. If set to true, then it does not actually change any files, but merely logs messages
 * about files it would have changed.
 */
public class StandardizeJarLocalesTask extends Task
{
    private static final String DEFAULT_PREFERRED_LOCALE = "en";
    private File codebaseDir;
    private File jarContentsDir;
    private String logicalJarNames;
    private File localeListFile;
    private String preferredLocale;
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

    public void setPreferredLocale( String preferredLocale )
    {
        this.preferredLocale = preferredLocale;
    }

    public void setTraceOnly( boolean traceOnly )
    {
        this.traceOnly = traceOnly;
    }

    public void execute() throws BuildException
    {
        if (this.codebaseDir == null){
            this.codebaseDir = this.getProject().getBaseDir();
        }
        if (this.jarContentsDir == null)
        {
            this.jarContentsDir = new File(this.getProject().getBaseDir(), "jarContents");
        }
        if (!this.jarContentsDir.isDirectory())
        {
            throw new BuildException("jarContentsDir must be a directory");
        }
        if (this.logicalJarNames == null)
        {
            throw new BuildException("Must specify logicalJarNames");
        }

        if (this.preferredLocale == null)
        {
            this.preferredLocale = DEFAULT_PREFERRED_LOCALE;
        }

        try
        {
            // Without a locale list file, null is passed on and AntTaskUtils chooses which locale
            // substrings to use.
            Collection entries = (this.localeListFile == null || !this.localeListFile.exists()) ? null : AntTaskUtils.getEntries(this.localeListFile, false);
            Collection locales = AntTaskUtils.getLocaleSubstrings(entries);
            File files[] = AntTaskUtils.getDsuAndFcsIncludesFiles( this.jarContentsDir, this.logicalJarNames);
            for (int i = 0; i < files.length; i++)
            {
                execute(files[i], locales);
            }
        }
        catch (IOException e)
        {
            throw new BuildException(e);
        }
    }

    private void execute(File theFile, Collection locales ) throws IOException
    {
        // read existing
        boolean entriesEqual = true;
        Collection entries = AntTaskUtils.getEntries(theFile, false);
        // new entries
        Collection newEntries = new TreeSet();
        Collection seen = new HashSet();
        Collection deletes = new HashSet();
        Iterator iter = entries.iterator();
        while(iter.hasNext())
        {
           String entry = (String)iter.next();
           String matchedLocale = null;
           int matchedIndex = -1;
           Iterator localeIter = locales.iterator();
           while(localeIter.hasNext())
           {
              String locale = (String) localeIter.next();
              // Uses the last occurrence so the locale matched is the suffix of the file name, not
              // an earlier part of the path; the first locale in the list that matches wins.
              matchedIndex = entry.lastIndexOf(locale);
              if (matchedIndex >= 0)
              {
                 matchedLocale = locale;
                 break;
              }
           }
           if (matchedLocale == null)
           {
              newEntries.add( entry);
           }
           else
           {
              // The matched substring is replaced by "_", the preferred locale and a ".", so the
              // locale substrings are expected to end in ".".
              String newEntry = entry.substring(0, matchedIndex)
                 + '_' + this.preferredLocale + '.'
                 + entry.substring(matchedIndex + matchedLocale.length());   
              // Once an entry has been mapped to a given name, later entries that map to the same
              // name are dropped from the output.
              if (seen.contains( newEntry))
              {
                 // ok, scrap, we've been here before
                 continue;
              }
              boolean same = newEntry.equals( entry);
              // If the preferred-locale entry is already in the list, the variant is dropped
              // because that entry is kept in its own right.
              if ( ! same && entries.contains( newEntry))
              {
                 continue;
              }
              seen.add( newEntry);
              if (same)
              {
                 newEntries.add( entry);
                 // keep old
              }
              else
              {
                 // check if we have this file
                 File newFile = new File( this.codebaseDir, File.separatorChar == '/' ? newEntry : newEntry.replace('/', File.separatorChar));
                 // An entry is only rewritten when the preferred-locale file exists under
                 // codebaseDir; otherwise the original entry is kept.
                 if (newFile.exists())
                 {
                    newEntries.add( newEntry);
                    entriesEqual = false;
                 }
                 else
                 {
                    newEntries.add( entry);
                 }
              }
           }
        }
  
        // A difference in size means entries were dropped; the TreeSet also sorts and removes
        // duplicates, and that change alone does not trigger a rewrite.
        if (!entriesEqual || entries.size() != newEntries.size())
        {
            this.getProject().log("  Standardizing locales for " + theFile, Project.MSG_INFO);
            if (!this.traceOnly)
            {
                // replace existing
                AntTaskUtils.writeStringCollection( theFile, newEntries);  
            }
        }
    }

}
