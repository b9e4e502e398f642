package wt.content;

import wt.fc.Persistable;

/**
 * A data format: the MIME type, file extension and icon of a kind of content.
 */
public interface DataFormat extends Persistable {

    String getFormatName();

    /** The file extensions of the format (without the dot), the usual one first. */
    java.util.Vector getExtensions();
}
