/*
 * Persistent link joining a change order to one change activity it includes. The factory
 * initializes the link with the order as role A and the activity as role B, and the getters cast
 * each role object back to its declared type.
 */
package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * The link of a change order (role A, "changeOrder") to a change activity it includes (role B,
 * "changeActivity").
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "changeOrder", type = WTChangeOrder2.class),
        roleB = @GeneratedRole(name = "changeActivity", type = WTChangeActivity2.class),
        tableProperties = @TableProperties(tableName = "IncludedIn2"))
public class IncludedIn2 extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    /**
     * The same string as the role A name in the annotation above; keep the two equal.
     */
    public static final String CHANGE_ORDER_ROLE = "changeOrder";

    /**
     * The same string as the role B name in the annotation above; keep the two equal.
     */
    public static final String CHANGE_ACTIVITY_ROLE = "changeActivity";

    public static IncludedIn2 newIncludedIn2(WTChangeOrder2 changeOrder, WTChangeActivity2 changeActivity) throws WTException {
        IncludedIn2 link = new IncludedIn2();
        // The argument order fixes the roles: the order becomes role A and the activity becomes
        // role B, which is what the getters below expect.
        link.initialize(changeOrder, changeActivity);
        return link;
    }

    public WTChangeOrder2 getChangeOrder() {
        return (WTChangeOrder2) getRoleAObject();
    }

    public WTChangeActivity2 getChangeActivity() {
        return (WTChangeActivity2) getRoleBObject();
    }
}
