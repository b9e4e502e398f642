package wt.content;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * HTML helpers for the content of content holders.
 */
public class ContentHtmlUtils {

    /**
     * The URL that launches the download of the file: the download URL with the file name given,
     * so that the browser saves the file under its own name.
     */
    public static String getFileDownloadLaunchURL(FormatContentHolder holder, ApplicationData data, String downloadURL) {
        // With no URL or file name there is nothing to add, and the URL comes back as it was
        // given.
        if (downloadURL == null || data == null || data.getFileName() == null) {
            return downloadURL;
        }
        try {
            // Appends with '&' when the URL already has a query. The name is form-encoded, so "a
            // b.txt" is sent as "a+b.txt".
            return downloadURL + (downloadURL.indexOf('?') < 0 ? '?' : '&') + "fileName="
                    + URLEncoder.encode(data.getFileName(), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // The Java platform always supports UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
