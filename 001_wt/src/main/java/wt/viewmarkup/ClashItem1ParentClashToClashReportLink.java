/*
 * Through its GenAsBinaryLink annotation, describes a ForeignKeyLink stored in the
 * ClashToClashReportLink table, joining a ClashToClashReportLink in role B to at most one Iterated
 * object in role A, named clashItem1Parent. The class itself adds only a static factory method.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.Externalizable;

import wt.fc.ForeignKeyLink;
import wt.util.WTException;
import wt.vc.Iterated;

@GenAsBinaryLink (
		superClass = ForeignKeyLink.class,
		myRoleIsRoleA = false,
		tableProperties = @TableProperties (tableName = "ClashToClashReportLink"),
		roleA = @GeneratedRole (
				name = "clashItem1Parent",
				type = Iterated.class,
				cardinality = Cardinality.ZERO_TO_ONE
		),
		roleB = @GeneratedRole (
				name = "ClashToClashReportLink",
				type = ClashToClashReportLink.class
		)
)
public class ClashItem1ParentClashToClashReportLink extends _ClashItem1ParentClashToClashReportLink implements Externalizable {

	static final long serialVersionUID = 1;

	public static ClashItem1ParentClashToClashReportLink newClashItem1ParentClashToClashReportLink(Iterated clashItem1Iterated,
			ClashToClashReportLink clashToClashReportLink) throws WTException {
		ClashItem1ParentClashToClashReportLink instance = new ClashItem1ParentClashToClashReportLink();
		// The factory builds an empty instance and passes the iterated object and the report link,
		// in that order, to initialize, whose WTException reaches the caller.
		instance.initialize(clashItem1Iterated, clashToClashReportLink);
		return instance;
	}

}
