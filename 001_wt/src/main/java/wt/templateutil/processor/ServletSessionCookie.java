package wt.templateutil.processor;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Values kept for a browser session between requests, under an id; the session cookie manager
 * stores it in the session context. A cookie of a type counts toward the number of cookies of
 * that type that are kept. Changing a value marks it dirty until it is saved.
 */
public class ServletSessionCookie implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final boolean globalCookie;
    private final String cookieType;
    private final HashMap values = new HashMap();
    private boolean dirty;

    public ServletSessionCookie(String id, boolean globalCookie, String cookieType) {
        this.id = id;
        this.globalCookie = globalCookie;
        this.cookieType = cookieType;
    }

    public String getId() {
        return id;
    }

    public boolean isGlobalCookie() {
        return globalCookie;
    }

    public String getCookieType() {
        return cookieType;
    }

    public synchronized Object get(Object key) {
        return values.get(key);
    }

    public synchronized Object put(Object key, Object value) {
        // The cookie is marked dirty even when the value is unchanged, so any put leads to a save.
        dirty = true;
        return values.put(key, value);
    }

    public synchronized Object remove(Object key) {
        // The cookie is marked dirty even when the key was absent.
        dirty = true;
        return values.remove(key);
    }

    /** Takes the values of the other cookie. */
    public synchronized void copyFrom(ServletSessionCookie other) {
        values.clear();
        // This locks this cookie, then the other, so the copy sees a consistent set of the other's
        // values.
        synchronized (other) {
            values.putAll(other.values);
        }
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setIsDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public String toString() {
        return "ServletSessionCookie " + id + " " + values;
    }
}
