/*
 * Ties a WTUser to one of the user's ElectronicIdentification objects as a binary link, with the
 * user in role A and the identification in role B. newUserElectronicIDLink fills both roles
 * through initialize, and the two getters cast the role objects back to their declared types.
 */
package wt.org.electronicIdentity;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.org.WTUser;
import wt.util.WTException;

/**
 * Links a user (role A) to one of his electronic identifications (role B).
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = UserElectronicIDLink.USER_ROLE, type = WTUser.class),
        roleB = @GeneratedRole(name = UserElectronicIDLink.ELECTRONIC_IDENTIFICATION_ROLE, type = ElectronicIdentification.class))
public class UserElectronicIDLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1L;

    /**
     * The annotation takes its role names from these constants, so renaming a value renames the
     * generated role.
     */
    public static final String USER_ROLE = "user";
    public static final String ELECTRONIC_IDENTIFICATION_ROLE = "electronicIdentification";

    public static UserElectronicIDLink newUserElectronicIDLink(WTUser user, ElectronicIdentification electronicIdentification) throws WTException {
        UserElectronicIDLink link = new UserElectronicIDLink();
        link.initialize(user, electronicIdentification);
        return link;
    }

    public WTUser getUser() {
        return (WTUser) getRoleAObject();
    }

    public ElectronicIdentification getElectronicIdentification() {
        return (ElectronicIdentification) getRoleBObject();
    }
}
