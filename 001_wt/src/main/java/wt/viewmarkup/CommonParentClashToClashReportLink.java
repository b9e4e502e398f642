/*
 * Binary foreign-key link that ties a ClashToClashReportLink to an Iterated object under the
 * commonParent role. The annotation stores it in the ClashToClashReportLink table and gives role A
 * a cardinality of zero to one, so each ClashToClashReportLink refers to at most one common
 * parent.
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

@GenAsBinaryLink(superClass = ForeignKeyLink.class,
	tableProperties = @TableProperties(tableName="ClashToClashReportLink"),
	myRoleIsRoleA = false,
	roleA = @GeneratedRole(name = "commonParent", type = Iterated.class, cardinality=Cardinality.ZERO_TO_ONE),
	roleB = @GeneratedRole(name = "ClashToClashReportLink", type = ClashToClashReportLink.class))
public class CommonParentClashToClashReportLink extends _CommonParentClashToClashReportLink implements Externalizable {

    static final long serialVersionUID = 1;

    public static CommonParentClashToClashReportLink newCommonParentClashToClashReportLink(final Iterated iterated, final ClashToClashReportLink link) throws WTException {
        CommonParentClashToClashReportLink result = new CommonParentClashToClashReportLink();
        // The Iterated object goes first and the link second, the same order in which roleA and
        // roleB are declared in the annotation.
        result.initialize(iterated, link);
        return result;
    }
}
