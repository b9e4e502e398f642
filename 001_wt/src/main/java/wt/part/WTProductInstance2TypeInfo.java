/*
 * Holds type information for product instances; it declares no properties of its own and uses the
 * basic externalizable serialization. newWTProductInstance2TypeInfo creates an instance and runs
 * the initialize hook, which does nothing.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(
        serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {
})
public class WTProductInstance2TypeInfo extends _WTProductInstance2TypeInfo {
    static final long serialVersionUID = 1L;

    public static final int STRING_COLUMN_SIZE = 500;

    public static WTProductInstance2TypeInfo newWTProductInstance2TypeInfo()
            throws wt.util.WTException {
        WTProductInstance2TypeInfo wtproductinstance2typeinfo =
                new WTProductInstance2TypeInfo();
        wtproductinstance2typeinfo.initialize();
        return wtproductinstance2typeinfo;
    }

    protected void initialize() throws wt.util.WTException {
    }

}
