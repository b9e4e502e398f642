/*
 * Gives each granting function a shared key constant that identifies the ad hoc entries it made.
 * The class has no equals of its own, so keys compare by identity. readResolve swaps a
 * deserialized key for the constant of the same name, which keeps that comparison working.
 */
package wt.access;

/**
 * Names who granted an ad hoc access control entry, so that each granting function can find and
 * remove its own entries.
 */
public final class AdHocAccessKey implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    public static final AdHocAccessKey WNC_ACCESS_CONTROL = new AdHocAccessKey("WNC_ACCESS_CONTROL");
    public static final AdHocAccessKey WNC_SHARING = new AdHocAccessKey("WNC_SHARING");
    public static final AdHocAccessKey WNC_WORK_ITEM = new AdHocAccessKey("WNC_WORK_ITEM");
    public static final AdHocAccessKey WNC_LIFECYCLE = new AdHocAccessKey("WNC_LIFECYCLE");
    public static final AdHocAccessKey WNC_SESSION_ITERATION = new AdHocAccessKey("WNC_SESSION_ITERATION");

    private final String key;

    private AdHocAccessKey(String key) {
        this.key = key;
    }

    private Object readResolve() {
        if (key.equals(WNC_ACCESS_CONTROL.key)) return WNC_ACCESS_CONTROL;
        if (key.equals(WNC_SHARING.key)) return WNC_SHARING;
        if (key.equals(WNC_WORK_ITEM.key)) return WNC_WORK_ITEM;
        if (key.equals(WNC_LIFECYCLE.key)) return WNC_LIFECYCLE;
        if (key.equals(WNC_SESSION_ITERATION.key)) return WNC_SESSION_ITERATION;
        // A name outside the five constants keeps the new instance, which is equal to none of
        // them.
        return this;
    }

    public String toString() {
        return key;
    }
}
