/*
 * Carries no properties of its own and is serialized in basic externalizable form; instances come
 * from newWTPartUsageLinkTypeInfo, whose initialize step does nothing.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(
   serializable = Serialization.EXTERNALIZABLE_BASIC, 
   properties = {}
)

public class WTPartUsageLinkTypeInfo extends _WTPartUsageLinkTypeInfo {
   
    static final long serialVersionUID = 1;
    public static final int STRING_COLUMN_SIZE = 500;
   
    
    protected void initialize() throws WTException {
    }
  
    // Builds the instance and then runs the empty initialize step.
    public static WTPartUsageLinkTypeInfo newWTPartUsageLinkTypeInfo() throws WTException {
        WTPartUsageLinkTypeInfo wtpartusagelinktypeinfo = new WTPartUsageLinkTypeInfo();
        wtpartusagelinktypeinfo.initialize();
        return wtpartusagelinktypeinfo;
    }
}
