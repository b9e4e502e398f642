/*
 * Persistable binary link between two ShadowContext objects. It is many-to-many with no cascading
 * delete in either role, and it is indexed in both role orders so lookups from either end use an
 * index. The factory hands both contexts to the inherited initialize; checkAttributes does nothing
 * and getIdentity returns null.
 */
package wt.shadow;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.InvalidAttributeException;
import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
    roleA = @GeneratedRole(name = "ShadowContextRoleA", type = ShadowContext.class, cardinality = Cardinality.MANY, cascade = false),
    roleB = @GeneratedRole(name = "ShadowContextRoleB", type = ShadowContext.class, cardinality = Cardinality.MANY, cascade = false),
    tableProperties = @TableProperties(compositeIndex1 = "roleAObjectRef.key.id+roleBObjectRef.key.id", compositeIndex2 = "roleBObjectRef.key.id+roleAObjectRef.key.id") )
public class ShadowContextToContextLink extends _ShadowContextToContextLink {

    static final long serialVersionUID = 1L;

    /**
     * Passes the first argument as role A and the second as role B, so swapping them reverses the
     * link's direction.
     */
    public static ShadowContextToContextLink newShadowContextToContextLink(ShadowContext rAContext, ShadowContext rBContext) throws WTException  {
    	ShadowContextToContextLink ShadowContextToContextLink = new ShadowContextToContextLink();
        ShadowContextToContextLink.initialize(rAContext, rBContext); 
        return ShadowContextToContextLink; 
    } 
	public
	void checkAttributes()
			throws InvalidAttributeException {

	}

	public
	String getIdentity() {
		return null;
	}


}
