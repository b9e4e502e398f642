/*
 * Persistable record that ties an object reference to a shadow class, context and target, together
 * with an update count, a role code and a checksum. The annotation indexes ObjectRef and makes the
 * context+target+object+class combination unique. Both factories build a fresh instance and fill
 * all seven columns through initialize, which rethrows property vetoes as WTException. Equality
 * and hashing use exactly those four unique-key columns, so baselines that differ only in update
 * count, role or checksum compare equal.
 */
package wt.shadow;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyVetoException;

import org.apache.log4j.Logger;

import wt.fc.InvalidAttributeException;
import wt.log4j.LogR;
import wt.util.WTException;

@GenAsPersistable(properties = {
  @GeneratedProperty(name = "ShadowClass", type = long.class, javaDoc = ""),
  @GeneratedProperty(name = "ObjectRef",  type = long.class, javaDoc = ""),
  @GeneratedProperty(name = "UpdateCount",  type = long.class, javaDoc = ""),
  @GeneratedProperty(name = "ObjectRole",  type = int.class, javaDoc = ""),
  @GeneratedProperty(name = "ShadowContext",  type = long.class, javaDoc = ""),
  @GeneratedProperty(name = "ShadowTarget",  type = long.class, javaDoc = ""),
  @GeneratedProperty(name = "Checksum", type = long.class, javaDoc = "")
}, tableProperties = @TableProperties(
        compositeIndex1 = "ObjectRef",
        compositeUnique1 = "ShadowContext+ShadowTarget+ObjectRef+ShadowClass"))
public class ShadowBaseline extends _ShadowBaseline{

    // Used only for trace output in equals.
    private static final Logger LOGGER = LogR.getLogger(ShadowBaseline.class.getName());
    
    static final long serialVersionUID = 1L;

    public static ShadowBaseline newShadowBaseline(long sClass, long oRef, long uCount, long sContext, long sTarget) throws WTException{
        ShadowBaseline threedBaseline = new ShadowBaseline();
        // role 1 is the primary role; the update count doubles as the checksum
        threedBaseline.initialize(sClass, oRef, uCount, sContext, sTarget, 1, uCount);
        return threedBaseline;
    }

    // The role is stored as its int from getVal(), and getShadowObjectRole maps the int back to
    // the enum.
    public static ShadowBaseline newShadowBaseline(long sClass, long oRef, long uCount, long sContext, long sTarget, ShadowObjectRole oRole, long xorChecksum) throws WTException{
        ShadowBaseline threedBaseline = new ShadowBaseline();
        threedBaseline.initialize(sClass, oRef, uCount, sContext, sTarget, oRole.getVal(), xorChecksum);
        return threedBaseline;
    }

    protected void initialize(long sClass, long oRef, long uCount, long sContext, long sTarget, int oRole, long xorChecksum) throws WTException {
        try {
            setObjectRef(oRef);
            setShadowClass(sClass);
            setUpdateCount(uCount);
            setShadowContext(sContext);
            setShadowTarget(sTarget);
            setObjectRole(oRole);
            setChecksum(xorChecksum);
            
        } catch (PropertyVetoException e) {
            throw new WTException(e);
        }     
    }

    // No validation runs before persistence.
    public void checkAttributes() throws InvalidAttributeException { }

    public String getIdentity() {
        return null;
    }

   public boolean equals(Object o) {
    boolean bool = false;
    if (o instanceof ShadowBaseline) {
      ShadowBaseline threedbaseline = (ShadowBaseline)o;
      // Only the four unique-key columns are compared; a null or non-ShadowBaseline argument falls
      // through and returns false.
      if (threedbaseline.getObjectRef() == getObjectRef() && threedbaseline.getShadowClass() == getShadowClass() && threedbaseline.getShadowContext() == getShadowContext() && threedbaseline.getShadowTarget() == getShadowTarget()) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("equals(): Objects are equal...");
            LOGGER.trace("equals(): Object - " + o.toString());
            LOGGER.trace("equals(): this - " + toString());
        }
        bool = true;
      } else {
        bool = false;
      } 
    } 
    return bool;
  }
  
  public int hashCode() {
    // The four values are joined as decimal text with no separator, e.g. ref 12, context 3, target
    // 4, class 5 gives "12345", the same as ref 1, context 23. Such collisions only share a hash
    // bucket, because equals compares the fields themselves.
    return ("" + getObjectRef() + getShadowContext() + getShadowTarget() + getShadowClass()).hashCode();
  }
  
  public String toString() {
    return getClass() + "~~objRef:" + getObjectRef() + "~Context:" + getShadowContext() + "~Target:" + getShadowTarget() + "~Class:" + getShadowClass() + "~UpdateCnt:" + getUpdateCount() + "~objRole:" + getObjectRole() + "~checksum:" + getChecksum();
  }
  
  public ShadowObjectRole getShadowObjectRole() {
      ShadowObjectRole shadowRole;
      int role= getObjectRole();
       switch(role) {
            case 1: 
               shadowRole=ShadowObjectRole.PRIMARY;
                break;
            case 2: 
                shadowRole=ShadowObjectRole.SECONDARY;
                break;
            case 3: 
                shadowRole=ShadowObjectRole.PRIMARYSECONDARY;
                break;
            // Any code other than 1, 2 or 3, such as 0 or a negative value, is read as PRIMARY.
            default: 
                shadowRole=ShadowObjectRole.PRIMARY;
               break;
          }
     return shadowRole;
  }
}
