package wt.sandbox;

/**
 * The sandbox state of an Interoperable object: checked in or out to a sandbox, and its
 * interoperation state. The default is checked in, not applicable.
 */
public class InteropInfo extends _InteropInfo {
    static final long serialVersionUID = 1;

    /**
     * Each call builds a separate instance, so no two objects share one InteropInfo.
     */
    public static InteropInfo newDefaultInteropInfo() {
        return new InteropInfo();
    }
}
