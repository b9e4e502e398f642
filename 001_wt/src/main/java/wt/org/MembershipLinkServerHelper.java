/*
 * Creates, finds and deletes the membership links that join a group to its member principals, and
 * reads a group's direct members back from those links. Deletion runs a query, refreshes the
 * result with a prepared spec, then removes it. Reading members selects only the member key
 * columns, rebuilds object identifiers and inflates them through the organization service. The
 * private getOid turns references, unsaved principals and persistables into the identifiers the
 * queries match on.
 */
package wt.org;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class MembershipLinkServerHelper {

    /**
     * Refresh spec with delete action 1, built once and shared by every delete call; any failure
     * while building it stops the class from loading through ExceptionInInitializerError.
     */
    private static final RefreshSpec REMOVE_DELETE;
    static {
        try {
            REMOVE_DELETE = new RefreshSpec();
            REMOVE_DELETE.setDeleteAction(1);
        } catch (Throwable theThrowable) {
            throw new ExceptionInInitializerError(theThrowable);
        }
    }

    private static final Logger logger = LogR.getLogger(MembershipLinkServerHelper.class.getName());

    /**
     * Builds one link per member, with the group on role A and the principal on role B, then saves
     * all links in a single call; every element of members must be a WTPrincipal or the cast
     * fails.
     */
    protected static void createGroupMembershipLinks(WTGroup group, WTSet members) throws WTException {
        Iterator it = members.persistableIterator();
        WTCollection links = new WTHashSet(members.size());
        WTPrincipal principal;
        for (; it.hasNext();) {
            principal = (WTPrincipal) it.next();
            links.add(MembershipLink.newMembershipLink(group, principal));
        }

        PersistenceHelper.manager.save(links);
    }

    /**
     * Expects each key to be a WTGroup mapped to a WTSet of principals; a null or empty map does
     * nothing. The links are refreshed with REMOVE_DELETE before the server-side remove.
     */
    protected static void deleteGroupMembershipLinks(WTKeyedMap groupMemberMap) throws WTException {
        if (groupMemberMap == null || groupMemberMap.isEmpty())
            return;

        WTSet links = getMembershipLinks(groupMemberMap);
        CollectionsHelper.manager.refresh(links, REMOVE_DELETE);
        PersistenceServerHelper.manager.remove(links);
    }

    protected static void deleteGroupMembershipLinks(WTGroup group, WTSet users) throws WTException {
        if (group == null || users == null || users.isEmpty())
            return;

        // Wraps the single group and its users in a one-entry map, so both overloads share one
        // query and delete path.
        WTKeyedMap deleteMap = new WTKeyedHashMap(1);
        deleteMap.put(group, users);

        deleteGroupMembershipLinks(deleteMap);
    }

    /**
     * Matches all requested pairs in one query, built as an OR of per-group clauses. For example,
     * G1 mapped to u1,u2 and G2 mapped to u3 gives (roleA = G1 AND roleB id in u1,u2) OR (roleA =
     * G2 AND roleB id in u3). Members match by id only, not by class name.
     */
    private static WTSet getMembershipLinks(WTKeyedMap groupMemberMap) throws QueryException, WTException {
        if (groupMemberMap == null || groupMemberMap.isEmpty())
            return CollectionsHelper.EMPTY_SET;
        QuerySpec querySpec = new QuerySpec();
        int linkIdx = querySpec.appendClassList(MembershipLink.class, true);

        SearchCondition searchCond;
        WTSet users;
        WTGroup group;
        Iterator it = groupMemberMap.wtKeySet().persistableIterator();
        for (; it.hasNext();) {
            group = (WTGroup) it.next();
            users = (WTSet) groupMemberMap.get(group);
            querySpec.appendOpenParen();
            searchCond = new SearchCondition(MembershipLink.class, "roleAObjectRef.key", "=", getOid(group));
            querySpec.appendWhere(searchCond, new int[] { linkIdx });
            querySpec.appendAnd();

            searchCond = new SearchCondition(MembershipLink.class, "roleBObjectRef.key.id", users.toIdArray());

            querySpec.appendWhere(searchCond, new int[] { linkIdx });
            querySpec.appendCloseParen();

            // OR is appended only between clauses, so the where clause never ends with a dangling
            // operator.
            if (it.hasNext())
                querySpec.appendOr();
        }

        WTHashSet theLinks = new WTHashSet();
        // The WTHashSet acts as the result processor and collects the selected links directly.
        PersistenceServerHelper.manager.query(querySpec, (ResultProcessor) theLinks);
        return theLinks;
    }

    /**
     * Returns inflated principals for the group's direct members, one per distinct identifier. It
     * returns an empty enumeration when the group is null, its identifier resolves to null, or it
     * has no links.
     */
    protected static Enumeration getMembersFromMembershipLink(WTGroup group) throws WTException {
        Set<ObjectIdentifier> memberOids = getMemberOids(group);

        if (memberOids == null || memberOids.isEmpty())
            return Collections.emptyEnumeration();

        Vector<WTPrincipal> v = new Vector<WTPrincipal>(memberOids.size());
        WTCollection memberRefs = new WTHashSet();
        for (ObjectIdentifier oid : memberOids) {
            memberRefs.add(WTPrincipalReference.newWTPrincipalReference(oid));
        }

        v.addAll(OrganizationServicesHelper.manager.inflatedMembers(memberRefs));
        return v.elements();

    }

    protected static Set<ObjectIdentifier> getMemberOids(WTGroup group) throws WTException {
        if (group == null)
            return Collections.emptySet();
        if (MembershipLinkServerHelper.logger.isDebugEnabled()) {
            MembershipLinkServerHelper.logger.debug("getMemberOids checking members for group <" + group + ">");
        }
        ObjectIdentifier id = getOid(group);
        if (id == null) {
            return Collections.emptySet();
        }

        QuerySpec querySpec = new QuerySpec();
        // The link class itself is not selected; only the role B id and class name columns come
        // back, at the indexes kept here.
        int linkIndex = querySpec.appendClassList(MembershipLink.class, false);
        int roleBIdIndex = querySpec.appendSelectAttribute("roleBObjectRef.key.id", linkIndex, false);
        int roleBClassNameIndex = querySpec.appendSelectAttribute("roleBObjectRef.key.classname", linkIndex, false);

        SearchCondition cond = new SearchCondition(MembershipLink.class, "roleAObjectRef.key", "=", id);
        querySpec.appendWhere(cond, new int[] { linkIndex });
        if (MembershipLinkServerHelper.logger.isDebugEnabled()) {
            MembershipLinkServerHelper.logger.debug("getMemberOids generated SQL <" + querySpec + ">");
        }
        QueryResult result = PersistenceServerHelper.manager.query(querySpec);
        if (MembershipLinkServerHelper.logger.isDebugEnabled()) {
            MembershipLinkServerHelper.logger.debug("getMemberOids found result size <" + result.size() + ">");
        }
        // put in set so no duplicates
        Set<ObjectIdentifier> memberOids = new HashSet<ObjectIdentifier>(result.size());
        try {

            while (result.hasMoreElements()) {
                Object[] oa = (Object[]) result.nextElement();
                String className = (String) oa[roleBClassNameIndex];
                // The id column arrives as a BigDecimal and is narrowed to long before the
                // identifier is rebuilt with the loaded class; an unknown class name becomes a
                // WTException.
                long roleBId = ((BigDecimal) oa[roleBIdIndex]).longValue();
                ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(Class.forName(className), roleBId);
                if (MembershipLinkServerHelper.logger.isDebugEnabled()) {
                    MembershipLinkServerHelper.logger.debug("getMemberOids found member <" + oid + ">");
                }
                if (oid != null) {
                    memberOids.add(oid);
                }
            }
        } catch (ClassNotFoundException ex) {
            throw new WTException(ex);
        }

        return memberOids;
    }

    /**
     * Order matters: references yield their key, principals lacking an identifier are inflated
     * first to obtain one, and anything else is read as a Persistable.
     */
    private static ObjectIdentifier getOid(final Object obj) throws WTException {
        if (obj == null) {
            return null;
        } else if (obj instanceof ObjectReference) {
            return (ObjectIdentifier) ((ObjectReference) obj).getKey();
        } else if (obj instanceof WTPrincipal && null == PersistenceHelper.getObjectIdentifier((Persistable) obj)) {
            WTPrincipal principal = (WTPrincipal) obj;
            principal = OrganizationServicesHelper.manager.inflate(principal);
            return PersistenceHelper.getObjectIdentifier((Persistable) principal);
        } else {
            return PersistenceHelper.getObjectIdentifier((Persistable) obj);
        }

    }

}
