package wt.workflow.definer;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.org.WTPrincipalReference;
import wt.team.TeamTemplateReference;
import wt.util.WTException;

/**
 * The string form of a resource pool of an activity template: a reference to the principal or
 * team template whose members may be assigned, written as "&lt;reference class&gt;|&lt;object id&gt;".
 */
public class WfResourcePool {

    private static final char SEPARATOR = '|';

    public static String toString(ObjectReference reference) {
        // No reference or no object id gives an empty string, which getObjectReference turns back
        // into null.
        if (reference == null || reference.getObjectId() == null) {
            return "";
        }
        return reference.getClass().getName() + SEPARATOR + reference.getObjectId().getStringValue();
    }

    /**
     * Returns the reference that the pool string stands for, or null for an empty string.
     */
    public static ObjectReference getObjectReference(String pool) throws WTException {
        // A null string, or one without the separator, gives null.
        int i = (pool == null) ? -1 : pool.indexOf(SEPARATOR);
        if (i < 0) {
            return null;
        }
        String referenceClass = pool.substring(0, i);
        // Splits at the first '|': the reference class name comes before it and the object id
        // after it.
        ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(pool.substring(i + 1));
        if (referenceClass.equals(WTPrincipalReference.class.getName())) {
            return WTPrincipalReference.newWTPrincipalReference(oid);
        }
        if (referenceClass.equals(TeamTemplateReference.class.getName())) {
            return TeamTemplateReference.newTeamTemplateReference(oid);
        }
        // Reference classes other than principal and team template fall back to a plain
        // ObjectReference.
        return ObjectReference.newObjectReference(oid);
    }
}
