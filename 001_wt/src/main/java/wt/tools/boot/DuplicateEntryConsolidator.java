package wt.tools.boot;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Removes from a jar's includes file (one entry a line) the entries that the includes files of
 * the jars it depends on already hold.
 */
final class DuplicateEntryConsolidator {

    private DuplicateEntryConsolidator() {
    }

    /**
     * @param files the includes files to compare, the consolidated one among them
     * @param includesFile the includes file to remove duplicate entries from
     * @param traceOnly list the duplicate entries instead of removing them
     * @return whether the includes file held duplicate entries
     */
    static boolean consolidate(File[] files, File includesFile, boolean traceOnly) throws IOException {
        Set<String> elsewhere = new HashSet<String>();
        for (File file : files) {
            // The consolidated file is skipped, so it is not compared with itself. Files are
            // compared by path, so another spelling of the same path is not skipped. Paths that
            // are not files are ignored.
            if (!file.equals(includesFile) && file.isFile()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    // Entries are compared trimmed, so leading or trailing spaces do not hide a
                    // duplicate.
                    elsewhere.add(line.trim());
                }
            }
        }
        List<String> kept = new ArrayList<String>();
        boolean duplicates = false;
        for (String line : Files.readAllLines(includesFile.toPath(), StandardCharsets.UTF_8)) {
            String entry = line.trim();
            // Blank lines are always kept, even when another file has blank lines.
            if (entry.length() > 0 && elsewhere.contains(entry)) {
                duplicates = true;
                if (traceOnly) {
                    System.out.println("  " + includesFile + ": " + entry);
                }
            } else {
                // Kept lines are written back exactly as read, untrimmed.
                kept.add(line);
            }
        }
        if (duplicates && !traceOnly) {
            // The file is rewritten only when something was removed.
            Files.write(includesFile.toPath(), kept, StandardCharsets.UTF_8);
        }
        return duplicates;
    }
}
