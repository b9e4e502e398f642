/*
 * Declares a binary link, stored in its own table, between a product instance and a document. A
 * factory builds an unsaved link, and two getters cast the role objects back to their types.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.doc.WTDocument;
import wt.util.WTException;

/**
 * Links a product instance (role A, "describes") to a document iteration that describes it (role B, "describedBy").
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "describes", type = WTProductInstance2.class),
        roleB = @GeneratedRole(name = "describedBy", type = WTDocument.class),
        tableProperties = @TableProperties(tableName = "WTProductInstanceDescribeLink"))
public class WTProductInstanceDescribeLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    public static WTProductInstanceDescribeLink newWTProductInstanceDescribeLink(WTProductInstance2 describes, WTDocument describedBy) throws WTException {
        WTProductInstanceDescribeLink link = new WTProductInstanceDescribeLink();
        // initialize sets role A to the product instance and role B to the document, matching the
        // two getters below.
        link.initialize(describes, describedBy);
        return link;
    }

    public WTProductInstance2 getDescribes() {
        // The cast relies on role A holding a WTProductInstance2, as the factory sets it.
        return (WTProductInstance2) getRoleAObject();
    }

    public WTDocument getDescribedBy() {
        return (WTDocument) getRoleBObject();
    }
}
