package wt.tools.boot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

import wt.jmx.core.MBeanUtilities;

public class ConsolidateDuplicateJarEntriesTask extends Task {

    public ConsolidateDuplicateJarEntriesTask() {
    }

    public void setJarManifestsDir(File jarManifestsDir) {
        this.jarManifestsDir = jarManifestsDir;
    }

    public void setJarContentsDir(File jarContentsDir) {
        this.jarContentsDir = jarContentsDir;
    }

    /** Sets the list of logical Jar names that will have their
        corresponding .includes file (aka the jar contents for the Jar)
        trimmed of duplicate entries where necessary.
    */
    public void setLogicalJarNames(String logicalJarNames) {
        this.logicalJarNames = logicalJarNames;
    }

    /** Sets the Jar component type for which the Jar contents are to be
        trimmed of duplicate entries.

        @param jarComponentType One of "FCS", "DSU" or "Cust"
        (case-insensitive). Defaults to "FCS" if not set.
    */
    public void setJarComponentType(String jarComponentType) {
        this.jarComponentType = jarComponentType;
    }

    /** If true, a trace of all files and entries that would have been
        deleted will be listed, and no automatic deletion will be
        performed.  If false, all duplicate entries in all files will
        be deleted.
    */
    public void setTraceOnly(boolean traceOnly) {
        this.traceOnly = traceOnly;
    }

    /**
    @throws BuildException if the settings are invalid or an I/O error
    occurs while processing the jar contents.
    */
    public void execute() throws BuildException {
        if (jarManifestsDir == null) {
            // Both directories default to subdirectories of the project base dir when not set.
            jarManifestsDir = new File(getProject().getBaseDir(), "jarManifests");
        }
        if (!jarManifestsDir.isDirectory()) {
            throw new BuildException("jarManifestsDir must be a directory");
        }
        if (jarContentsDir == null) {
            jarContentsDir = new File(getProject().getBaseDir(), "jarContents");
        }
        if (!jarContentsDir.isDirectory()) {
            throw new BuildException("jarContentsDir must be a directory");
        }

        if (logicalJarNames == null) {
            // logicalJarNames can be empty but not null
            throw new BuildException("Must specify logicalJarNames");
        }

        sanitizeJarComponentType();

        // An empty name string is allowed and leads to an empty set, so nothing is processed.
        Set logicalJarNameSet = AntTaskUtils.getLogicalJarNameSet(logicalJarNames);

        try {
            // Shared across all top-level calls so each logical jar is handled at most once, even
            // when reached through several children.
            Set
                processed = MBeanUtilities.newHashSet(logicalJarNameSet.size(), 0.75F);
            JarDependencies
                jarDependencies = new JarDependencies(jarManifestsDir);
            for (Iterator i = logicalJarNameSet.iterator(); i.hasNext();) {
                process((String) i.next(), logicalJarNameSet, jarDependencies, processed);
            }
        } catch (FileNotFoundException e) {
            throw new BuildException(e);
        } catch (IOException e) {
            throw new BuildException(e);
        }
    }

    private static final String[] ALLOWABLE_JAR_COMPONENT_TYPES = {
        "FCS"
        ,"DSU"
        ,"Cust"
    };

    private void sanitizeJarComponentType() throws BuildException {
        if (jarComponentType == null) {
            jarComponentType = "FCS";
        } else {
            // sanitize and set canonical casing of componentType
            for (int i = 0; i < ALLOWABLE_JAR_COMPONENT_TYPES.length; i++) {
                // Matching ignores case, but the stored value takes the canonical casing because
                // it becomes part of the includes file name.
                if (ALLOWABLE_JAR_COMPONENT_TYPES[i].equalsIgnoreCase(jarComponentType)) {
                    jarComponentType = ALLOWABLE_JAR_COMPONENT_TYPES[i];
                    return;
                }
            }
            throw new BuildException("Invalid jarComponentType value: " + jarComponentType);
        }
    }

    private void process(String logicalJarName, Set selectedJars,
                         JarDependencies jd, Set processed)
    throws FileNotFoundException, IOException {
        // The processed check comes before recursion, which also stops endless loops if the
        // dependency graph has cycles.
        if (processed.contains(logicalJarName)) {
            return;
        }
        if (!selectedJars.contains(logicalJarName)) {
            return;
        }
        // Marked before the parents are visited, so a cycle back to this jar returns at once.
        processed.add(logicalJarName);
        Collection parentJarNames = jd.getParentJarNames(logicalJarName);
        if (parentJarNames == null) {
            return;
        }
        if (parentJarNames.isEmpty()) {
            return;
        }
        // Parents are consolidated first, so an ancestor's includes file is settled before its
        // children are trimmed against it.
        for (Iterator i = parentJarNames.iterator(); i.hasNext();) {
            process((String) i.next(), selectedJars, jd, processed);
        }
        // The file name is logical name + component type + ".includes", e.g. "fooFCS.includes" for
        // jar "foo" with type "FCS".
        File
            includesFile = new File(jarContentsDir, logicalJarName +
                                    jarComponentType + INCLUDES_FILE_SUFFIX);
        if (!includesFile.exists() || includesFile.isDirectory()) {
            return;
        }
        Set inputFiles = new HashSet();
        // Gathers this jar's includes file and those of all selected ancestors; ancestors that are
        // not selected are passed through, but their own files are left out.
        collectInputFiles(inputFiles, logicalJarName, selectedJars, jd);
        File[]
            files = (File[]) inputFiles.toArray(new File[inputFiles.size()]);
        // With only one file there is nothing to compare against.
        if (files.length < 2) {
            // no duplicates possible
            return;
        }
        // In trace mode the file list is logged first; the consolidator receives traceOnly as
        // well.
        if (traceOnly) {
            trace(files, includesFile);
        }
        boolean
            consolidated =
                DuplicateEntryConsolidator.consolidate(files, includesFile, traceOnly);
        if (consolidated) {
            getProject().log((traceOnly ? "--> " : "  ") +
                             "Consolidated duplicate entries into " + includesFile,
                             Project.MSG_INFO);
        }
    }

    private void collectInputFiles(Set inputFiles, String logicalJarName,
                                   Set selectedJars, JarDependencies jd) {
        collectInputFiles(inputFiles, logicalJarName, selectedJars, jd, new HashSet());
    }

    private void collectInputFiles(Set inputFiles, String logicalJarName,
                                   Set selectedJars, JarDependencies jd, Set visited) {
        // Each jar is visited at most once, so cycles in the dependency graph end here; the Set
        // collapses duplicate files.
        if (!visited.add(logicalJarName)) {
            return;
        }
        if (selectedJars.contains(logicalJarName)) {
            File
                includesFile = new File(jarContentsDir, logicalJarName +
                                        jarComponentType + INCLUDES_FILE_SUFFIX);
            if (includesFile.exists() && !includesFile.isDirectory()) {
                inputFiles.add(includesFile);
            }
        }
        Collection parentJarNames = jd.getParentJarNames(logicalJarName);
        if (parentJarNames != null) {
            for (Iterator i = parentJarNames.iterator(); i.hasNext();) {
                collectInputFiles(inputFiles, (String) i.next(), selectedJars, jd, visited);
            }
        }
    }

    private void trace(File[] files, File includesFile) {
        Project p = getProject();
        p.log("  " + "About to consolidate duplicates (if any are found)", Project.MSG_INFO);
        p.log("    " + "From:", Project.MSG_INFO);
        for (int i = 0; i < files.length; i++) {
            p.log("      " + files[i], Project.MSG_INFO);
        }
        p.log("    " + "Into: " + includesFile, Project.MSG_INFO);
    }

    private static final String INCLUDES_FILE_SUFFIX = ".includes";
    private static final String MANIFEST_FILE_SUFFIX = ".manifest";
    private static final int MANIFEST_FILE_SUFFIX_LEN = MANIFEST_FILE_SUFFIX.length();

    private File jarManifestsDir;
    private File jarContentsDir;
    /** Logical names of Jars with .includes entries that may need
        consolidating duplicates.
    */
    private String logicalJarNames;
    private String jarComponentType;
    /** If true, a trace of all files and entries that would have been
        deleted will be listed, and no automatic deletion will be
        performed.  If false, all duplicate entries in all files will
        be deleted.
    */
    private boolean traceOnly;
}
