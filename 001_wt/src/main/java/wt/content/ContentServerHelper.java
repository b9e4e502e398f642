package wt.content;

import wt.services.ServiceFactory;

/**
 * Entry point to the server-side content service.
 */
public class ContentServerHelper {

    /** The server-side content service. */
    public static final ContentServiceSvr service = ServiceFactory.getService(ContentServiceSvr.class);

    /** The file name of a path: what follows its last '/' or '\\'. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // The separator that comes last wins, so "C:\\dir/a.txt" gives "a.txt". With no separator,
        // i is -1 and the whole path is kept.
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(i + 1);
    }
}
