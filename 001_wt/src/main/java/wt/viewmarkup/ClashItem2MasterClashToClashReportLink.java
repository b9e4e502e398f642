/*
 * Binary foreign-key link that ties a ClashToClashReportLink to a Master under the
 * clashItem2Master role. The annotation stores it in the ClashToClashReportLink table and gives
 * role A a cardinality of zero to one, so each ClashToClashReportLink refers to at most one
 * master.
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

@GenAsBinaryLink(superClass = ForeignKeyLink.class,
	tableProperties = @TableProperties(tableName="ClashToClashReportLink"),
	myRoleIsRoleA = false,
	roleA = @GeneratedRole(name = "clashItem2Master", type = Master.class, cardinality=Cardinality.ZERO_TO_ONE),
	roleB = @GeneratedRole(name = "ClashToClashReportLink", type = ClashToClashReportLink.class))
public class ClashItem2MasterClashToClashReportLink extends _ClashItem2MasterClashToClashReportLink implements Externalizable {

    static final long serialVersionUID = 1;

    public static ClashItem2MasterClashToClashReportLink newClashItem2MasterClashToClashReportLink(final Master master, final ClashToClashReportLink link) throws WTException {
        ClashItem2MasterClashToClashReportLink result = new ClashItem2MasterClashToClashReportLink();
        // The master is passed first and the link second, the same order in which roleA and roleB
        // are declared in the annotation.
        result.initialize(master, link);
        return result;
    }
}
