/*
 * Binary link held as a foreign key. It relates a lifecycle-managed markup, as role A, to at most
 * one master in the masterCommonParent role, and it is mapped to the LifeCycleManagedWtMarkUp
 * table.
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

@GenAsBinaryLink(
superClass=ForeignKeyLink.class,
roleA=@GeneratedRole(type=LifeCycleManagedWtMarkUp.class,name="LifeCycleManagedWtMarkUp"),
roleB=@GeneratedRole(type=Master.class,name="masterCommonParent",cardinality = Cardinality.ZERO_TO_ONE),
myRoleIsRoleA=true,
tableProperties=@TableProperties(tableName="LifeCycleManagedWtMarkUp"))
public class LifeCycleManagedWtMarkUpMasterCommonParent extends _LifeCycleManagedWtMarkUpMasterCommonParent implements Externalizable {
	static final long serialVersionUID = 1;

	/**
	 * Builds the link from its two ends by passing the markup and the master to the generated
	 * initialize, role A first and role B second.
	 */
	public static LifeCycleManagedWtMarkUpMasterCommonParent newLifeCycleManagedWtMarkUpMasterCommonParent(LifeCycleManagedWtMarkUp otherSide, Master otherSide1)
	throws WTException
	{
		LifeCycleManagedWtMarkUpMasterCommonParent instance = new LifeCycleManagedWtMarkUpMasterCommonParent();

		instance.initialize(otherSide, otherSide1);
		return instance;
	}
}
