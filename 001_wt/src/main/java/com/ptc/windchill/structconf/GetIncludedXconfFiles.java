package com.ptc.windchill.structconf;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Finds the declaration files reached from site.xconf, up to a depth of inclusion (1 is site.xconf
 * alone, 0 or less has no limit).
 */
public class GetIncludedXconfFiles implements StructConfManagerCommand {

    private final int depth;
    /**
     * Empty until execute runs, so the getter never returns null.
     */
    private URL[] includedXconfUrls = new URL[0];

    public GetIncludedXconfFiles(int depth) {
        this.depth = depth;
    }

    @Override
    public void execute(StructConfManager manager) throws StructConfManagerException {
        List<File> files = manager.getXconfFiles(depth);
        URL[] urls = new URL[files.size()];
        try {
            for (int i = 0; i < urls.length; i++)
                urls[i] = files.get(i).toURI().toURL();
        }
        catch (MalformedURLException e) {
            throw new StructConfManagerException(e.getMessage(), e);
        }
        // Set only when every file converts, so a failure leaves the earlier result in place.
        includedXconfUrls = urls;
    }

    public URL[] getIncludedXconfUrls() {
        return includedXconfUrls;
    }
}
