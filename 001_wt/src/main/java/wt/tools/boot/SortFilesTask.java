package wt.tools.boot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * This is an Ant task which sorts the entries in the files (usually manifest
 * files) whose names are specified in terms of the given fileset.
 * Note that sorting is done case sensitive.
 * 
 * It has the following attributes which can be used for handling the input and output.
 * 
 * <p>filesetId
 * <p>The Ant id of a filelist, containing file names to sort entries in.
 * The entries in each such file produce a list of strings.
 * The file which these lines came from is replaced by a new file
 * containing these lines, except that they have all been sorted.
 * 
 * <p>traceOnly (default false)
 * <p>If set to true, then it does not actually change any files, but merely
 * logs messages about files it would have changed.
 * 
 * @see wt.tools.boot.AntTaskUtils#addEntries
 * @see wt.tools.boot.AntTaskUtils#getFiles
 * @see wt.tools.boot.AntTaskUtils#writeStringCollection
 */
public class SortFilesTask extends Task
{
    private String filesetId;
    private boolean traceOnly;

    
    public void setFilesetId( String filesetId )
    {
        this.filesetId = filesetId;
    }
    public void setTraceOnly( boolean traceOnly )
    {
        this.traceOnly = traceOnly;
    }
    public void execute() throws BuildException
    {
        if (this.filesetId == null)
        {
            throw new BuildException("filesetId must be specified");
        }

        try
        {
            File files[] = AntTaskUtils.getFiles(this.getProject(),this.filesetId);
            for (int i = 0; i < files.length; i++)
            {
                File theFile = files[i];
                // read existing
                Collection entries = new ArrayList(); 
                AntTaskUtils.addEntries(entries, theFile);  
                // sort existing
                Collection newEntries = new ArrayList(entries); 
                // Sorts a copy so the original order is still there for the comparison that
                // follows.
                Collections.sort((List)newEntries);
                // did entries get changed?
                boolean entriesEqual = true;
                Iterator iter = entries.iterator();
                Iterator newIter = newEntries.iterator();
                int count = entries.size();
                // Both lists have the same length, so walking them side by side finds the first
                // position where sorting moved an entry.
                for (int j = 0; j < count; j++)
                {
                    if (! iter.next().equals(newIter.next()))
                    {
                        entriesEqual = false;
                        break;
                    }
                }

                // Files that are already sorted are not rewritten.
                if (!entriesEqual)
                {
                    this.getProject().log("  Sorting " + theFile, Project.MSG_INFO);
                    if (!this.traceOnly)
                    {
                        // replace existing
                        AntTaskUtils.writeStringCollection( theFile, newEntries);  
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
            throw new BuildException(e);
        }
        catch (IOException e)
        {
            throw new BuildException(e);
        }
    }

}
