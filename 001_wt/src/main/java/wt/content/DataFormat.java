package wt.content;

import wt.fc.Persistable;

/**
 * A data format: the MIME type, file extension and icon of a kind of content.
 */
public interface DataFormat extends Persistable {

    String getFormatName();

    /**
     * The name of the format as shown in the locale. Format names are not translated, so it is
     * the name itself.
     */
    static String getLocalizedFormatName(String formatName, java.util.Locale locale) {
        return formatName;
    }

    /** The file extensions of the format (without the dot), the usual one first. */
    java.util.Vector getExtensions();
}
