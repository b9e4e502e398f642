/*
 * Persistable naming a shadow context; the name column is unique and limited to 200 characters.
 * The applicationType enum column is also generated but is not set here. newShadowContext builds
 * an instance and sets only the name, rethrowing a veto as WTException. ShadowContextNode walks
 * these contexts parent to child.
 */
package wt.shadow;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.beans.PropertyVetoException;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;

@GenAsPersistable(properties = {
  @GeneratedProperty( name = "shadowContextName", type = String.class, constraints = @PropertyConstraints( upperLimit = 200 ), javaDoc = "", columnProperties = @ColumnProperties( unique = true )),
  @GeneratedProperty(name = "applicationType", type = Enum.class, javaDoc = "") 
})

public class ShadowContext  extends _ShadowContext {

    static final long serialVersionUID = 1L;

    /**
	 * @param shadowContextName name of the context
	 * @return Shadow Context instance
	 * @throws WTException
	 */
    public static ShadowContext newShadowContext(String shadowContextName) throws WTException  { 
        ShadowContext context = new ShadowContext(); 
        context.initialize(shadowContextName); 
        return context; 
    } 

    protected void initialize(String shadowContextName)
                throws WTException { 
            try { 
                setShadowContextName(shadowContextName); 
            } catch (PropertyVetoException localWTPropertyVetoException) {
                throw new WTException(localWTPropertyVetoException); 
            } 
    } 


	// No validation runs, and the identity is null.
	public void checkAttributes() throws InvalidAttributeException {	}
	public String getIdentity() {	return null; }

}
