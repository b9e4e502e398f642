/*
 * Decides whether two jar archives differ in any way that matters, ignoring fields that change on
 * every build. It first checks file existence and then the sorted lists of entry names. Next it
 * compares the main manifest attributes, leaving out the volatile ones. For each remaining entry
 * it compares the directory flag, size, CRC and time, and finally it compares the bytes of the
 * index entry. Each check returns true as soon as it finds a difference, so later and costlier
 * checks run only when everything before them matched.
 */
package wt.tools.boot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CompareJarsUtil {

    /**
     * Only stores the two files; nothing is opened or read until run is called.
     */
    public CompareJarsUtil(File origJar, File newJar) {
        this.origJar = origJar;
        this.newJar = newJar;
    }

    /** Compares the old original jar archive file with the new jar archive file.
        @return true if there are any differences between the archive files.
        If there is an I/O error while reading the two archives, an
        IOException will be thrown.
    */
    public boolean run() throws IOException {
        return compareJars();
    }

    private boolean compareJars() throws IOException {
        final boolean
            origExists = origJar.exists(),
            newExists = newJar.exists();
        // If only one of the files exists, the jars differ; if neither exists, they count as
        // equal.
        if (origExists != newExists) {
            return true;
        }
        if (!origExists) {
            return false;
        }
        try (JarFile orig = new JarFile(origJar);
             JarFile nue = new JarFile(newJar)) {
            SortedSet<String>
                origEntryNames = getEntryNames(orig),
                newEntryNames = getEntryNames(nue);
            // Both sets are sorted, so once their sizes match, walking them in lockstep finds any
            // name present in one jar but not the other.
            if (origEntryNames.size() != newEntryNames.size()) {
                return true;
            }
            Iterator<String>
                i = origEntryNames.iterator(),
                j = newEntryNames.iterator();
            while (i.hasNext()) {
                if (!i.next().equals(j.next())) {
                    return true;
                }
            }
            if (manifestsDiffer(orig, nue)) {
                return true;
            }
            // The name sets are equal at this point, so getEntry on the new jar finds an entry for
            // every name here.
            for (String name : origEntryNames) {
                ZipEntry
                    origEntry = orig.getEntry(name),
                    nueEntry = nue.getEntry(name);
                // The manifest is skipped because manifestsDiffer already compared its attributes.
                if (MANIFEST_ENTRY.equalsIgnoreCase(name)
                    || name.startsWith("META-INF/") &&
                       (name.endsWith(".DSA")
                        || name.endsWith(".RSA")
                        || name.endsWith(".SF"))) {
                    // these entries aren't interesting or differ each time created
                    continue;
                }
                boolean
                    origDir = origEntry.isDirectory(),
                    nueDir = nueEntry.isDirectory();
                // Two directory entries count as equal without comparing their size, CRC or time.
                if (origDir && nueDir) {
                    continue;
                }
                if (origDir != nueDir) {
                    return true;
                }

                if (origEntry.getSize() != nueEntry.getSize()) {
                    return true;
                }

                if (origEntry.getCrc() != nueEntry.getCrc()) {
                    return true;
                }
                // the index entry's time is ignored; its content is compared below
                if (!INDEX_ENTRY.equalsIgnoreCase(name)) {
                    // Entries with the same size and CRC still count as different if their
                    // modification times differ.
                    boolean timeValue = (origEntry.getTime() != nueEntry.getTime());
                    if (timeValue) {
                        return true;
                    }
                }
            }
            // The name sets are equal, so if the original jar has an index entry, the new jar has
            // one as well.
            ZipEntry origIndexEntry = orig.getEntry(INDEX_ENTRY);
            if (origIndexEntry != null) {
                ZipEntry nueIndexEntry = nue.getEntry(INDEX_ENTRY);
                // bit expensive..
                try (InputStream
                         oin = orig.getInputStream(origIndexEntry);
                     BufferedInputStream
                         os = new BufferedInputStream(oin);
                     InputStream
                         nin = nue.getInputStream(nueIndexEntry);
                     BufferedInputStream
                         ns = new BufferedInputStream(nin)) {
                    int o, n;
                    // Reads both streams until one ends or the bytes differ, for example original
                    // bytes 1,2 and new bytes 1,2,3 end with o = -1 and n = 3, so the jars differ;
                    // if both streams end together, o and n are both -1.
                    do {
                        o = os.read();
                        n = ns.read();
                    } while (o != -1 && o == n);
                    if (o != n) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Entries whose name is null are skipped.
     */
    private static SortedSet<String> getEntryNames(ZipFile jar) {
        // sorted so that the names of both jars can be compared in order
        SortedSet<String> entryNames = new TreeSet<>();
        Enumeration<? extends ZipEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String entryName = entries.nextElement().getName();
            if (entryName != null) {
                entryNames.add(entryName);
            }
        }
        return entryNames;
    }
    private static final String MANIFEST_ENTRY = "META-INF/MANIFEST.MF";
    private static final String INDEX_ENTRY = "META-INF/INDEX.LIST";

    /**
     * Only the main attributes are compared, so differences in per-entry manifest sections are not
     * detected here.
     */
    private static boolean manifestsDiffer(JarFile origJar, JarFile newJar)
    throws IOException {
        Manifest origManifest = origJar.getManifest();
        Manifest newManifest = newJar.getManifest();
        if (origManifest == null && newManifest == null) {
            return false;
        }
        if (origManifest == null || newManifest == null) {
            return true;
        }
        // Copying into plain maps lets the volatile attributes be removed without changing the
        // Manifest objects that the jars returned.
        Map
            origMainAttrs = new HashMap(origManifest.getMainAttributes()),
            newMainAttrs = new HashMap(newManifest.getMainAttributes());
        // Removal uses Attributes.Name keys so that they match the keys of the copied maps.
        for (String volatileManifestAttr : volatileManifestAttrs) {
            origMainAttrs.remove(new Attributes.Name(volatileManifestAttr));
            newMainAttrs.remove(new Attributes.Name(volatileManifestAttr));
        }
        // After the removals, the result is true only if the key and value pairs still differ.
        return !origMainAttrs.equals(newMainAttrs);
    }

    /**
     * Typically these values change from one build to the next even when the contents are the
     * same.
     */
    private static final String[] volatileManifestAttrs = {
        // main manifest attributes ignored when comparing manifests
        "Ant-Version"
        ,"Created-By"
        ,"Implementation-Version"
        ,"X-Jar-Cache-Version"
    };

    private final File origJar;
    private final File newJar;
}
