/*
 * Persistable holding a single target name of up to 200 characters. newShadowTarget creates an
 * instance and sets the name through initialize, which rethrows any property veto as WTException.
 * checkAttributes performs no validation, and getIdentity returns null.
 */
package wt.shadow;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.beans.PropertyVetoException;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;

@GenAsPersistable(
  properties = {
    @GeneratedProperty(name = "ShadowTargetName", type = String.class, javaDoc = "Target Class",
       		constraints = @PropertyConstraints(upperLimit = 200))
 })

public class ShadowTarget extends _ShadowTarget {

	static final long serialVersionUID = 1L;
	
	public void checkAttributes() throws InvalidAttributeException { }
	public String getIdentity() {	return null; 	}

	
	public static ShadowTarget newShadowTarget(String shadowTargetName) throws WTException  { 
	    ShadowTarget target = new ShadowTarget(); 
	    target.initialize(shadowTargetName); 
	    return target; 
	} 

	protected void initialize(String shadowTargetName)
	            throws WTException { 
	        try { 
	            setShadowTargetName(shadowTargetName); 
	        } catch (PropertyVetoException localWTPropertyVetoException) {
	            throw new WTException(localWTPropertyVetoException); 
	        } 
	} 

}
