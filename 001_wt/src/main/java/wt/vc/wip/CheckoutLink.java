package wt.vc.wip;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Links a checked out original copy (role A) to its working copy (role B).
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "originalCopy", type = Workable.class),
        roleB = @GeneratedRole(name = "workingCopy", type = Workable.class),
        tableProperties = @TableProperties(tableName = "CheckoutLink"))
public class CheckoutLink extends _CheckoutLink {
    static final long serialVersionUID = 1;

    /**
     * originalCopy becomes role A and workingCopy role B. The roles are not interchangeable, so
     * the argument order matters.
     */
    public static CheckoutLink newCheckoutLink(Workable originalCopy, Workable workingCopy) throws WTException {
        CheckoutLink link = new CheckoutLink();
        link.initialize(originalCopy, workingCopy);
        return link;
    }

    /**
     * Reads the older layout, written before the link kept a work in progress state: only the
     * link itself, whose working copy was always a reserved one.
     */
    boolean readVersion2538346186404157511L(ObjectInput input, long externalizationVersionUID, boolean pdsCompatibility)
        throws IOException, ClassNotFoundException {
        // With pdsCompatibility set, the link fields are not read from this stream, and only the
        // state is defaulted.
        if (!pdsCompatibility) {
            super_readExternal_CheckoutLink(input);
        }
        // Old streams carry no state, so they get WORKING, the reserved working copy state.
        wipState = WorkInProgressState.WORKING;
        return true;
    }
}
