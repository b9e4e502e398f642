package com.ptc.windchill.instassm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * An installed assembly: its entry in the installation registry (an ".ia" file of properties,
 * in the registry folder under the codebase).
 */
public class InstalledAssembly {

    private final File file;
    private final Properties properties = new Properties();

    /** Reads the assembly's registry file; fails when it is missing or cannot be read. */
    public InstalledAssembly(File file) throws IAException {
        this.file = file;
        // A null file or a directory is refused before opening, with the same exception as a
        // missing file.
        if (file == null || !file.isFile())
            throw new IAException("Installed assembly file not found: " + file);
        try {
            InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                // Closed in finally so that the file handle is released even when loading fails.
                in.close();
            }
        } catch (IOException e) {
            throw new IAException("Cannot read installed assembly file " + file, e);
        }
    }

    public File getFile() {
        return file;
    }

    /** A value of the assembly's registry entry, or null. */
    public String getProperty(String name) {
        // Values are returned as loaded, neither trimmed nor defaulted.
        return properties.getProperty(name);
    }
}
