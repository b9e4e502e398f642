package wt.content;

import wt.fc.Persistable;

/**
 * A data format: the MIME type, file extension and icon of a kind of content.
 */
public interface DataFormat extends Persistable {

    String getFormatName();
}
