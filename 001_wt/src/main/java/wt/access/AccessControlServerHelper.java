package wt.access;

/**
 * Server-side access control helpers.
 */
public class AccessControlServerHelper {

    /** The server-side access control service. */
    public static final AccessControlManagerSvr manager = wt.services.ServiceFactory.getService(AccessControlManagerSvr.class);

    /**
     * Each thread gets its own one-element array that serves as a mutable nesting depth. The array
     * is changed in place, so the ThreadLocal is never set again.
     */
    private static final ThreadLocal<int[]> AUDIT_DISABLED = new ThreadLocal<int[]>() {
        protected int[] initialValue() {
            return new int[1];
        }
    };

    /**
     * Stops the auditing of not-authorized events in this thread until the matching
     * reenableNotAuthorizedAudit; calls may nest.
     */
    public static void disableNotAuthorizedAudit() {
        // Auditing resumes only after every disable has been matched by a reenable.
        AUDIT_DISABLED.get()[0]++;
    }

    /** Undoes one disableNotAuthorizedAudit. */
    public static void reenableNotAuthorizedAudit() {
        int[] depth = AUDIT_DISABLED.get();
        // Extra reenable calls are ignored, so the depth never drops below zero.
        if (depth[0] > 0) {
            depth[0]--;
        }
    }

    /** Tells whether not-authorized events are audited in this thread. */
    public static boolean isNotAuthorizedAuditEnabled() {
        return AUDIT_DISABLED.get()[0] == 0;
    }
}
