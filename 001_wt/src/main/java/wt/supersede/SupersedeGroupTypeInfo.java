/*
 * Object-mappable type info for supersede groups, serialized in basic externalizable form, with no
 * properties declared in its annotation and obtained through a static factory.
 */
package wt.supersede;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(
    serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {}
)
public class SupersedeGroupTypeInfo extends _SupersedeGroupTypeInfo
{
    static final long serialVersionUID = 1L;

    protected void initialize() throws WTException
    {
    }

    // Constructs the instance and runs initialize before returning it; initialize does nothing
    // here, but an overriding subclass gets it called.
    public static SupersedeGroupTypeInfo newSupersedeGroupTypeInfo() throws WTException
    {
        SupersedeGroupTypeInfo instance = new SupersedeGroupTypeInfo();
        instance.initialize();
        return instance;
    }

    public static final int STRING_COLUMN_SIZE = 500;
}
