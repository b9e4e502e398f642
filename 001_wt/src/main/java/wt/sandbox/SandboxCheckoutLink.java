package wt.sandbox;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.util.WTException;
import wt.vc.ObjectToVersionLink;
import wt.vc.VersionReference;

/**
 * Links the original iteration (role A, "originalCopy") of an object checked out to a sandbox
 * with the version of its working copy in the sandbox (role B, "workingCopy").
 */
@GenAsBinaryLink(superClass = ObjectToVersionLink.class,
        roleA = @GeneratedRole(name = "originalCopy", type = Interoperable.class),
        roleB = @GeneratedRole(name = "workingCopy", type = Interoperable.class, referenceType = VersionReference.class,
                columnProperties = @ColumnProperties(columnName = "B5")),
        tableProperties = @TableProperties(tableName = "SandboxCheckoutLink"))
public class SandboxCheckoutLink extends ObjectToVersionLink {

    static final long serialVersionUID = 1;

    // The original becomes role A, held as an object. The working copy becomes role B, held by
    // version reference, so queries match it on branch id.
    public static SandboxCheckoutLink newSandboxCheckoutLink(Interoperable originalCopy, Interoperable workingCopy) throws WTException {
        SandboxCheckoutLink link = new SandboxCheckoutLink();
        link.initialize(originalCopy, workingCopy);
        return link;
    }

    public Interoperable getOriginalCopy() {
        // The cast holds because both roles are declared as Interoperable.
        return (Interoperable) getRoleAObject();
    }

    public Interoperable getWorkingCopy() {
        return (Interoperable) getRoleBObject();
    }
}
