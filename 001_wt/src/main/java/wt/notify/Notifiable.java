package wt.notify;

/**
 * An object on whose events notifications can be subscribed.
 */
public interface Notifiable {

    /** The event keys subscribed on the object. */
    wt.fc.WTStringSet getEventSet();
}
