package wt.sandbox;

/**
 * Constants shared by the sandbox classes.
 */
public final class SandboxConstants {

    /** Key, in the transaction map, of the set of objects that the sandbox is removing. */
    public static final Object SANDBOX_REMOVE_OBJECTS_KEY = new Object();

    /**
     * The class holds only constants and is never instantiated.
     */
    private SandboxConstants() {
    }
}
