package wt.projmgmt.admin;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * Externalizable with no generated properties of its own, so the serialized form carries nothing
 * beyond what the generated superclass writes.
 */
@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {}
)
public class Project2TypeInfo extends _Project2TypeInfo {

    static final long serialVersionUID = 1;
    // Public size constant for string columns; nothing in this class reads it.
    public static final int STRING_COLUMN_SIZE = 500;

    /**
     * Returns a new instance of a Project2TypeInfo object.
     *
     * @return a new Project2TypeInfo instance
     * @throws WTException on error constructing the object
     */
    public static Project2TypeInfo newProject2TypeInfo() throws WTException {
        Project2TypeInfo info = new Project2TypeInfo();
        // initialize is a no-op here, but the factory still calls it so that subclasses overriding
        // it are initialized.
        info.initialize();
        return (info);
    }

    /**
     * Performs additional object initialization.
     */
    protected void initialize() throws WTException {
    }
}
