/*
 * Computes a user's full name as a derived attribute value. calculate takes the type instance
 * identifier from the attribute container, or from the tail of an association when one is given,
 * and turns it into an object reference. It then loads the principal by that reference's object
 * identifier and reads its full name. A runtime failure caused by a NotAuthorizedException yields
 * a localized access message in place of the name. The function has no arguments, so cloning
 * returns the same instance and any two instances compare equal.
 */
package wt.org;

import com.ptc.core.meta.common.AssociationIdentifier;
import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.container.common.AttributeContainer;
import com.ptc.core.meta.container.common.AttributeContainerFunction;
import com.ptc.core.meta.container.common.AttributeContainerFunctionUtility;
import com.ptc.core.meta.container.common.InvalidFunctionArgumentException;
import com.ptc.core.meta.container.common.ServerAttributeContainerFunction;
import com.ptc.core.meta.server.TypeIdentifierUtility;

import java.util.HashMap;

import wt.access.NotAuthorizedException;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTRuntimeException;

/**
 * Provides the access to UserFullName attribute on the WTUser object.
 * 
 */
public class SACFUserFullName implements ServerAttributeContainerFunction {

    static private final String RESOURCE = "wt.org.orgResource";
    static private final String CLASSNAME = SACFUserFullName.class.getName();
	
	/**
	 * Calculates the value.
	 */
	public Object calculate(AttributeContainer attrcontainer) throws InvalidFunctionArgumentException {
    	// Passing no association makes the identifier come from the container itself.
    	return calculate( attrcontainer, null);
	}
	
    public Object calculate(AttributeContainer attrcontainer, AssociationIdentifier association) throws InvalidFunctionArgumentException {

    	// A null container yields null before any lookup or access check is made.
    	if (attrcontainer==null) {
    		return null;
    	}
    	
    	TypeInstanceIdentifier id = null;    	
    	
    	Object attrValue = null;
    	String userFullName = null;

    		try {
            	// Without an association the container's own object is the user; with one, the
            	// user is the association's tail.
            	if (association==null) {
            		id = (TypeInstanceIdentifier) attrcontainer.getIdentifier();
            	}
            	else {
                	id = association.getTail();            		
            	}
                
                ObjectReference objRef = null;
                if (id!=null) {
                    objRef = TypeIdentifierUtility.getObjectReference(id);
                } 
                
                // If the identifier is null or gives no reference, attrValue is returned, and it
                // is still null here.
                if ( objRef==null) {
                    return attrValue;
                }
                
                WTPrincipal wtuser = null;
                ObjectIdentifier oid = null;
                oid = (ObjectIdentifier) objRef.getKey();
                wtuser = OrganizationServicesHelper.manager.getPrincipal(oid);                    
				userFullName = ((WTUser)wtuser).getFullName();
                
    		} catch (WTRuntimeException wtre) {
    			// Only an access denial wrapped in the runtime exception becomes a localized
    			// message from the access resource bundle. Any other runtime failure is rethrown
    			// unchanged.
    			Throwable throwable = wtre.getNestedThrowable();
    			if (throwable instanceof NotAuthorizedException) {
    				return WTMessage.getLocalizedMessage(
    						"wt.access.accessResource", "18", null);
    			}
    			throw wtre;
    		} catch (WTException wte) {
    			wte.printStackTrace();
    		}
    	return userFullName;
    }
    
	public AttributeContainerFunction cloneWithNewArguments(HashMap arghashmap)
			throws InvalidFunctionArgumentException {
		// With no arguments to replace, the same instance serves for any argument map.
		return this;
	}

	public Object[] getArguments() {		
		return new Object[0];
	}

	/**
	 * Just return the arguments.
	 */
	public Object[] getArgumentsRecursive() {
		return getArguments();
	}

	public AttributeIdentifier[] getArgumentsRecursive(
			AttributeContainer attributecontainer, AssociationIdentifier association) {
		return AttributeContainerFunctionUtility
				.resolveArgumentsRecursive(getArgumentsRecursive(),
						attributecontainer,association );		
	}

	public Object getPrimaryArgument() {
		return null;
	}
	
	@Override
	public boolean equals(Object object) {		
		// Equality depends only on the type, which matches the function holding no state.
		if (object != null && object instanceof SACFUserFullName) {
			return true;
		}		
		return false;		
	}

	/**
	 * Basically just call our default constructor
	 */
	public AttributeContainerFunction valueOf(String s)
			throws InvalidFunctionArgumentException {
		// The string is ignored, since there is no state to parse.
		return new SACFUserFullName();
	}
}
