/*
 * References a cabinet and can be built empty, from a cabinet, or from an object identifier. It
 * reads the cabinet's name and personal flag by resolving the reference.
 */
package wt.folder;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.util.WTException;

/**
 * A reference to a Cabinet.
 */
public class CabinetReference extends ObjectReference {
    static final long serialVersionUID = 1;

    public static CabinetReference newCabinetReference() throws WTException {
        CabinetReference reference = new CabinetReference();
        reference.initialize();
        return reference;
    }

    public static CabinetReference newCabinetReference(Cabinet object) throws WTException {
        CabinetReference reference = new CabinetReference();
        reference.initialize(object);
        return reference;
    }

    public static CabinetReference newCabinetReference(ObjectIdentifier oid) throws WTException {
        CabinetReference reference = new CabinetReference();
        reference.initialize(oid);
        return reference;
    }

    /**
     * Returns the name of the referenced cabinet.
     */
    public String getName() {
        // Resolves the referenced object on every call; when it resolves to null, the name is
        // null.
        Cabinet cabinet = (Cabinet) getObject();
        return (cabinet == null) ? null : cabinet.getName();
    }

    /**
     * Returns whether the referenced cabinet is a user's personal cabinet.
     */
    public boolean isPersonalCabinet() {
        Cabinet cabinet = (Cabinet) getObject();
        // A cabinet that does not resolve counts as not personal.
        return cabinet != null && cabinet.isPersonalCabinet();
    }
}
