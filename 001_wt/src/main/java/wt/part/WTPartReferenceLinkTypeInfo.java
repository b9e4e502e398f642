package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * No properties are declared, so only the basic externalizable form is generated for this class.
 */
@GenAsObjectMappable(
        serializable = Serialization.EXTERNALIZABLE_BASIC,
        properties = {
        }
)
public class WTPartReferenceLinkTypeInfo extends _WTPartReferenceLinkTypeInfo {

    static final long serialVersionUID = 1L;

    /**
     * The size used for String attributes of this class.
     */
    public static final int STRING_COLUMN_SIZE = 500;


    /**
     * Initializer.  This should be called first when not using the
     * "new" method.
     */
    protected void initialize() throws WTException {
    }


    /**
     * <code>newWTPartReferenceLinkTypeInfo</code>.  Creates and initializes an object.
     *
     * @return instance
     * @exception wt.util.WTException
     */
    public static WTPartReferenceLinkTypeInfo newWTPartReferenceLinkTypeInfo() throws wt.util.WTException {
        WTPartReferenceLinkTypeInfo instance = new WTPartReferenceLinkTypeInfo();
        // The factory always calls initialize, which is empty here, so the object has no fields
        // set beyond their defaults.
        instance.initialize();
        return instance;
    }

}
