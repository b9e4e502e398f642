package wt.org;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import wt.fc.ObjectIdentifier;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * What the principal cache keeps for a principal: the principal, the ids of its groups (all and
 * immediate), of its members (all and immediate) and of its organization, and when it was cached.
 * A null id array means "not cached".
 */
public class WTPrincipalCacheElement implements Serializable {
    static final long serialVersionUID = 1L;

    private WTPrincipal principal;
    private ObjectIdentifier[] parentGroups;
    private ObjectIdentifier[] immediateParentGroups;
    private ObjectIdentifier[] members;
    private ObjectIdentifier[] immediateMembers;
    private ObjectIdentifier organization;
    private long cachedTime;

    public WTPrincipalCacheElement(WTPrincipal principal) {
        this.principal = principal;
    }

    public WTPrincipal getPrincipal() {
        return principal;
    }

    public void setPrincipal(WTPrincipal principal) {
        this.principal = principal;
    }

    public void setParentGroups(ObjectIdentifier[] oids) {
        parentGroups = oids;
    }

    public void setImmediateParentGroups(ObjectIdentifier[] oids) {
        immediateParentGroups = oids;
    }

    public void setMembers(ObjectIdentifier[] oids) {
        members = oids;
    }

    public void setImmediateMembers(ObjectIdentifier[] oids) {
        immediateMembers = oids;
    }

    /** @return the references of the groups, by their ids, or null if not cached */
    public Map getParentReferences() {
        return references(parentGroups);
    }

    public Map getImmediateParentReferences() {
        return references(immediateParentGroups);
    }

    public Map getMemberReferences() {
        return references(members);
    }

    public Map getImmediateMemberReferences() {
        return references(immediateMembers);
    }

    public ObjectIdentifier getOrganization() {
        return organization;
    }

    public void setOrganization(ObjectIdentifier organization) {
        this.organization = organization;
    }

    /** Sets when the element was cached (0: it is expired). */
    public void setCachedTime(long time) {
        cachedTime = time;
    }

    /** Sets when the element was cached, moved forward by a random part of randomizerMillis. */
    public void setCachedTime(long time, long randomizerMillis) {
        // The random offset moves the cached time forward, so elements cached at the same moment
        // expire at different times. nextLong(bound) gives 0 to bound-1, and a bound of 0 or less
        // adds nothing. For example, time 1000 with a randomizer of 500 gives a cachedTime from
        // 1000 to 1499.
        cachedTime = time + (randomizerMillis > 0 ? ThreadLocalRandom.current().nextLong(randomizerMillis) : 0);
    }

    /** @return whether the element is expired, or older than timeToLive seconds (0: no limit) */
    public boolean timeToLiveExpired(long timeToLive) {
        // A cachedTime of 0 always counts as expired, whatever timeToLive is. timeToLive is in
        // seconds and cachedTime in milliseconds: with timeToLive 60, an element cached at 1000 ms
        // expires once now passes 61000 ms.
        return cachedTime == 0 || (timeToLive > 0 && System.currentTimeMillis() - cachedTime > timeToLive * 1000);
    }

    private static Map references(ObjectIdentifier[] oids) {
        // A null array gives null, meaning "not cached". An empty array gives an empty map,
        // meaning "cached, with none".
        if (oids == null)
            return null;
        // Twice the count keeps the map below the default load factor, so filling it causes no
        // resize.
        Map refs = new HashMap(oids.length * 2);
        try {
            for (ObjectIdentifier oid : oids)
                refs.put(oid, WTPrincipalReference.newWTPrincipalReference(oid));
        }
        catch (WTException e) {
            // The checked exception is wrapped so that the getters need no throws clause.
            throw new WTRuntimeException(e);
        }
        return refs;
    }
}
