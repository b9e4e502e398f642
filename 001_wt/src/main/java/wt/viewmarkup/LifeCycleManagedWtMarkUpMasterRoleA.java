/*
 * Declares, through the @GenAsBinaryLink annotation, a foreign-key link kept in the
 * LifeCycleManagedWtMarkUp table that ties a LifeCycleManagedWtMarkUp, as role A holding the key,
 * to zero or one Master under the role name masterRoleA.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.Externalizable;

import wt.enterprise.Master;
import wt.fc.ForeignKeyLink;
import wt.util.WTException;

@GenAsBinaryLink(superClass = ForeignKeyLink.class, myRoleIsRoleA = true, tableProperties = @TableProperties(tableName = "LifeCycleManagedWtMarkUp"), roleA = @GeneratedRole(name = "LifeCycleManagedWtMarkUp", type = LifeCycleManagedWtMarkUp.class), roleB = @GeneratedRole(name = "masterRoleA", type = Master.class, cardinality = Cardinality.ZERO_TO_ONE))
public class LifeCycleManagedWtMarkUpMasterRoleA extends _LifeCycleManagedWtMarkUpMasterRoleA implements Externalizable {
	
	static final long serialVersionUID = 1L;

	/**
	 * Builds the link with the no-argument constructor, then passes the markup as role A and the
	 * master as role B to initialize; a WTException from initialize reaches the caller unchanged.
	 */
	public static LifeCycleManagedWtMarkUpMasterRoleA newLifeCycleManagedWtMarkUpMasterRoleA(LifeCycleManagedWtMarkUp markUp, Master master) throws WTException {
		LifeCycleManagedWtMarkUpMasterRoleA link = new LifeCycleManagedWtMarkUpMasterRoleA();
		link.initialize(markUp, master);
		return link;
	}
	
}
