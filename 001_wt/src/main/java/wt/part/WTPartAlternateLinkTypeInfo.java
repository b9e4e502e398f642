package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * Holds no fields of its own. The generated base class provides the persisted state.
 */
@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {})
public class WTPartAlternateLinkTypeInfo extends _WTPartAlternateLinkTypeInfo
{
    static final long   serialVersionUID = 1;

    public static final int STRING_COLUMN_SIZE = 500;

    /**
     * Create an instance of <code>WTPartAlternateLinkTypeInfo</code>.
     *
     * @return  An instance of WTPartAlternateLinkTypeInfo.
     * @exception wt.util.WTException
     */
    public static WTPartAlternateLinkTypeInfo newWTPartAlternateLinkTypeInfo()
    throws WTException
    {
        // Instances are created through this factory so that initialize runs.
        WTPartAlternateLinkTypeInfo instance = new WTPartAlternateLinkTypeInfo();
        instance.initialize();
        return instance;
    }

    /**
     * init any members of this class, it is called by the
     * newWTPartAlternateLinkTypeInfo factory method.
     * @exception wt.util.WTException
     * @see wt.part.WTPartAlternateLinkTypeInfo#newWTPartAlternateLinkTypeInfo
     */
    protected void initialize()
    throws WTException
    {
    }

}
