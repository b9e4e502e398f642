package wt.security;

import java.io.Serializable;
import java.util.EnumMap;

/**
 * Holds one security context's decisions as a tri-state map per capability: true is granted, false
 * is denied, and a missing entry is unspecified. An ALL entry overrides every specific entry, and
 * NONE is never stored because it is always read and written as the complement of ALL.
 */
final class Privileges
implements Serializable {

    static final long serialVersionUID = -6521187945043073467L;

    Privileges (Object securityContext) {
        this.securityContext = securityContext;
        capabilityMap = new EnumMap<Capability, Boolean> (Capability.class);
    }

    Privileges (Privileges other) {
        securityContext = other.securityContext;
        // Copies under the source's lock so that a concurrent setCapability on the source cannot
        // be seen half done.
        synchronized (other) {
            capabilityMap = new EnumMap<Capability, Boolean> (other.capabilityMap);
        }
    }

    public String toString() {
        return getNickname();
    }

    Object getSecurityContext() {
        return securityContext;
    }

    String getNickname() {
        return securityContext.toString();
    }

    /*
      All operations on the capabilityMap EnumMap are synchronized on this
      Privileges instance.
    */

    synchronized void setCapabilities (Boolean b, Capability ... caps) {
        for (Capability cap : caps) {
            setCapability(cap, b);
        }
    }

    /**
     * A null b clears the entry back to unspecified. Setting NONE is rewritten as setting ALL to
     * the opposite value, so NONE=true stores ALL=false.
     */
    void setCapability (Capability icap, Boolean b) {

        // Normalize for subsequent "simple" capability management -- i.e.,
        // allow set and retrieve operations, but no clear operation.  All
        // "simple" accesses of the "none" capability imply the complement
        // of the "all" capability.

        if (icap == Capability.NONE) {
            icap = Capability.ALL;
            if (b != null) {
                // A null value stays null, so clearing NONE clears ALL.
                b = !b;
            }
        }

        synchronized (this) {

            /*
              Setting "all" clears the map, then sets it's own bit.
            */

            if (icap == Capability.ALL) {
                // ALL replaces every specific decision, so after this the map holds only the ALL
                // entry.
                capabilityMap.clear();
            }

            else {

                /*
                  If the "all" bit is present: if the "all" bit equals the bit to be set, done.

                  Otherwise, clear the "all" bit, and check others prior to assignment.
                */

                Boolean allBit = capabilityMap.get(Capability.ALL);
                if (allBit != null) {
                    // The capability already has this value through ALL, so storing it would only
                    // shadow ALL.
                    if (allBit.equals(b)) {
                        return;
                    }
                    // Expands ALL into explicit entries so the other capabilities keep their
                    // effective value once ALL is removed. For example, with ALL=true, denying
                    // FILE_READ leaves every other capability true and FILE_READ false. The edited
                    // capability is skipped because it is written below.
                    capabilityMap.remove(Capability.ALL);
                    boolean all = allBit;
                    for (Capability cap : Capability.values()) {
                        if (cap == Capability.ALL) {
                            continue;
                        }
                        if (cap == Capability.NONE) {
                            continue;
                        }
                        if (cap == icap) {
                            continue;
                        }
                        capabilityMap.put(cap, all);
                    }
                }
            }

            if (b == null) {
                capabilityMap.remove(icap);
            }

            else {
                capabilityMap.put(icap, b);
            }
        }
    }

    /**
     * Takes the snapshot before locking this, so the two locks are never held together. This keeps
     * a.assign(b) and b.assign(a) from deadlocking.
     */
    void assign (Privileges other) {
        EnumMap<Capability, Boolean> otherMap;
        synchronized (other) {
            otherMap = new EnumMap<Capability, Boolean> (other.capabilityMap);
        }
        synchronized (this) {
            capabilityMap.clear();
            capabilityMap.putAll(otherMap);
        }
    }

    /**
     * Unspecified counts as not granted. Likewise denied() needs an explicit false, so a
     * capability can be neither granted nor denied.
     */
    boolean granted (Capability cap) {
        Boolean b = getStatus(cap);
        return (b != null && b);
    }

    /**
     * Holds the lock across the whole loop so every check sees one state. The lock is reentrant,
     * so the nested getStatus calls do not block.
     */
    synchronized boolean granted (Capability ... caps) {
        for (Capability cap : caps) {
            if (!granted(cap)) {
                return false;
            }
        }
        return true;
    }

    boolean denied (Capability cap) {
        Boolean b = getStatus(cap);
        return (b != null && !b);
    }

    synchronized boolean oneOrMoreDenied (Capability ... caps) {
        for (Capability cap : caps) {
            if (denied(cap)) {
                return true;
            }
        }
        return false;
    }

    Boolean getStatus (Capability cap) {

        // NONE is derived from ALL. Unspecified stays null rather than becoming true.
        if (cap == Capability.NONE) {
            Boolean b = getStatus(Capability.ALL);
            return (b != null ? !b : null);
        }

        synchronized (this) {

            /*
              If "all" is set, that value is returned no matter the capability requested.
              When the "all" value itself is requested, it is returned even if null.

              If "all" is not set, the capability-specific value is returned if present
              (null if not present).
            */

            Boolean b = capabilityMap.get(Capability.ALL);

            if ((b != null) || (cap == Capability.ALL)) {
                return b;
            }

            return capabilityMap.get(cap);
        }
    }

    private final Object securityContext;
    private final EnumMap<Capability, Boolean> capabilityMap;
}
