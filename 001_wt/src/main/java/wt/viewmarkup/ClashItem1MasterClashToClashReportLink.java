/*
 * Through its GenAsBinaryLink annotation, describes a ForeignKeyLink stored in the
 * ClashToClashReportLink table, joining a ClashToClashReportLink in role B to at most one Master
 * in role A, named clashItem1Master. The class itself adds only a static factory method.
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

@GenAsBinaryLink (
		superClass = ForeignKeyLink.class,
		myRoleIsRoleA = false,
		tableProperties = @TableProperties (tableName = "ClashToClashReportLink"),
		roleA = @GeneratedRole (
				name = "clashItem1Master",
				type = Master.class,
				cardinality = Cardinality.ZERO_TO_ONE
		),
		roleB = @GeneratedRole (
				name = "ClashToClashReportLink",
				type = ClashToClashReportLink.class
		)
)
public class ClashItem1MasterClashToClashReportLink extends _ClashItem1MasterClashToClashReportLink implements Externalizable {

	static final long serialVersionUID = 1;

	public static ClashItem1MasterClashToClashReportLink newClashItem1MasterClashToClashReportLink(Master clashItem1Master,
			ClashToClashReportLink clashToClashReportLink) throws WTException {
		ClashItem1MasterClashToClashReportLink instance = new ClashItem1MasterClashToClashReportLink();
		// The factory builds an empty instance and passes the master and the report link, in that
		// order, to initialize, whose WTException reaches the caller.
		instance.initialize(clashItem1Master, clashToClashReportLink);
		return instance;
	}
}
