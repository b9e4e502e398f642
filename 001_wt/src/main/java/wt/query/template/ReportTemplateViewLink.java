package wt.query.template;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Links a report template (the source, whose query uses a report view) to the report template
 * that it uses as a view.
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "source", type = ReportTemplate.class),
        roleB = @GeneratedRole(name = "view", type = ReportTemplate.class),
        tableProperties = @TableProperties(tableName = "ReportTemplateViewLink"))
public class ReportTemplateViewLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1L;

    /**
     * These must match the role names in the annotation. Role A is the source and role B the view.
     */
    public static final String SOURCE_ROLE = "source";
    public static final String VIEW_ROLE = "view";

    /** A link between the report templates of the two ids. */
    public static ReportTemplateViewLink newReportTemplateViewLink(long source, long view) throws WTException {
        // Builds the references from the ids alone. getSource and getView return the templates.
        ReportTemplateViewLink link = new ReportTemplateViewLink();
        link.setRoleAObjectRef(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(ReportTemplate.class, source)));
        link.setRoleBObjectRef(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(ReportTemplate.class, view)));
        return link;
    }

    public ReportTemplate getSource() {
        // Role A is the source, so swapping the factory's arguments swaps source and view.
        return (ReportTemplate) getRoleAObject();
    }

    public ReportTemplate getView() {
        return (ReportTemplate) getRoleBObject();
    }
}
