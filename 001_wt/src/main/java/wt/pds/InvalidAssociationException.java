package wt.pds;

import wt.pom.PersistenceException;

/**
 * Thrown when a class is not an association (link) class, or a name is not one of its roles.
 */
public class InvalidAssociationException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    /** The class is not a link class. */
    public InvalidAssociationException(Class linkClass) {
        // The message comes from the pdsResource bundle, with the class name as its only argument.
        // A null class fails here.
        super(pdsResource.class.getName(), pdsResource.NOT_A_LINK, new Object[] { linkClass.getName() });
    }

    /** The name is not a role of the association. */
    public InvalidAssociationException(String role) {
        super(pdsResource.class.getName(), pdsResource.UNKNOWN_ROLE, new Object[] { role });
    }

    /** The name is not a role of the link class. */
    public InvalidAssociationException(Class linkClass, String role) {
        // The arguments are passed in the order class name, then role.
        super(pdsResource.class.getName(), pdsResource.NOT_A_ROLE, new Object[] { linkClass.getName(), role });
    }
}
