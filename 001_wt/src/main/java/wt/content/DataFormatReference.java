package wt.content;

import wt.fc.ObjectReference;

/**
 * A reference to the data format (MIME type and icon) of a content holder.
 */
public class DataFormatReference extends ObjectReference {

    static final long serialVersionUID = 1L;

    public DataFormatReference() {
    }

    /** The name of the referenced format, or null when there is none. */
    public String getFormatName() {
        // The referenced object is cast to DataFormat, so a reference to any other kind of object
        // fails here.
        DataFormat format = (DataFormat) getObject();
        return (format == null) ? null : format.getFormatName();
    }
}
