package com.ptc.windchill.structconf.xconf;

import java.io.File;
import java.io.IOException;

/**
 * The product root (wt.home) of the property configuration tool, held per thread: the declaration
 * files (xconf) and the property files they target are named relative to it.
 */
public final class Paths {

    /** The site's declaration file, relative to the product root. */
    public static final String SITE_XCONF = "site.xconf";

    /**
     * Held per thread so concurrent runs can use different roots. Each thread must call
     * initThreadLocal before resolving a relative path.
     */
    private static final ThreadLocal<File> ROOT = new ThreadLocal<File>();

    private Paths() {
    }

    /** Sets the product root of this thread. */
    public static void initThreadLocal(File productRoot) {
        ROOT.set(productRoot);
    }

    /** The product root of this thread. */
    public static File getProductRoot() {
        File root = ROOT.get();
        if (root == null)
            throw new IllegalStateException("The product root is not set for this thread");
        return root;
    }

    /** The file named by a path relative to the product root (or an absolute path). */
    public static File resolve(String path) {
        File file = new File(path);
        // Absolute paths bypass the root. A relative path throws IllegalStateException when this
        // thread has no root.
        return file.isAbsolute() ? file : new File(getProductRoot(), path);
    }

    /** The path of the file relative to the product root, with '/' separators. */
    public static String relativizePathToProductRoot(File file) {
        try {
            String root = getProductRoot().getCanonicalFile().toPath().toString();
            String path = file.getCanonicalFile().toPath().toString();
            // The separator suffix stops a sibling such as "/opt/wt2" matching the root "/opt/wt".
            // Paths outside the root stay absolute.
            if (path.startsWith(root + File.separator))
                path = path.substring(root.length() + 1);
            return path.replace(File.separatorChar, '/');
        }
        catch (IOException e) {
            // Falls back to the path as given, neither canonical nor made relative.
            return file.getPath().replace(File.separatorChar, '/');
        }
    }
}
