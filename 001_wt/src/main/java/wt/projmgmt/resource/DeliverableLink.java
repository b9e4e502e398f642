/*
 * Defines a persisted binary link whose role A is a deliverable holder and whose role B is a
 * deliverable, stored in its own table. The factory fills both roles, and the getters read them
 * back with casts to the role types.
 */
package wt.projmgmt.resource;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Links a deliverable to the plan, activity or milestone that holds it.
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "holder", type = DeliverableHolder.class),
        roleB = @GeneratedRole(name = "deliverable", type = Deliverable.class),
        tableProperties = @TableProperties(tableName = "DeliverableLink"))
public class DeliverableLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1L;

    public static final String HOLDER_ROLE = "holder";
    public static final String DELIVERABLE_ROLE = "deliverable";

    /**
     * The holder goes in role A and the deliverable in role B, which is the order getHolder and
     * getDeliverable rely on.
     */
    public static DeliverableLink newDeliverableLink(DeliverableHolder holder, Deliverable deliverable) throws WTException {
        DeliverableLink link = new DeliverableLink();
        link.initialize(holder, deliverable);
        return link;
    }

    public DeliverableHolder getHolder() {
        return (DeliverableHolder) getRoleAObject();
    }

    public Deliverable getDeliverable() {
        return (Deliverable) getRoleBObject();
    }
}
