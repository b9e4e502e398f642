package wt.sandbox;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Links the sandbox copy (role A, "sandboxCopy") of an object checked in from a sandbox with the
 * iteration it was checked in as (role B, "checkedInCopy").
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "sandboxCopy", type = Interoperable.class),
        roleB = @GeneratedRole(name = "checkedInCopy", type = Interoperable.class),
        tableProperties = @TableProperties(tableName = "SandboxCheckinLink"))
public class SandboxCheckinLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    /**
     * The argument order fixes the roles: the sandbox copy becomes role A and the checked-in copy
     * role B, and the getters read them back by role.
     */
    public static SandboxCheckinLink newSandboxCheckinLink(Interoperable sandboxCopy, Interoperable checkedInCopy) throws WTException {
        SandboxCheckinLink link = new SandboxCheckinLink();
        link.initialize(sandboxCopy, checkedInCopy);
        return link;
    }

    public Interoperable getSandboxCopy() {
        // The cast holds because both roles are declared as Interoperable.
        return (Interoperable) getRoleAObject();
    }

    public Interoperable getCheckedInCopy() {
        return (Interoperable) getRoleBObject();
    }
}
