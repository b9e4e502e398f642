/*
 * Collects profile groups and their delete records for BAC. collect takes the container set and
 * the "name" list from the spec and passes them to getAllProfiles. getAllProfiles builds a WTGroup
 * query and limits it by object id to the ids returned by the subquery from getContainerSubQuery.
 * collectDeleted runs a simpler query over BACWTGroupDeleteRecord with optional container and name
 * filters. getDependents reports nothing.
 */
package wt.org.bac;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.BACRawCollectionSpec;
import com.ptc.windchill.bac.delegates.BACCollectionDelegate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.org.MembershipLink;
import wt.org.WTGroup;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class BACProfileCollectionDelegate implements BACCollectionDelegate {
    private static final String CLASSNAME = BACProfileCollectionDelegate.class.getName();

    private static final Logger log = LogR.getLogger(CLASSNAME);

    /**
     * Reads the containers and the "name" attribute list from the spec and hands both to
     * getAllProfiles. With an empty attribute map, names stays null, so no name condition is
     * added. The result is logged by size at info level, and in full only when debug is enabled.
     */
    public WTCollection collect(BACCollectionSpec spec) throws WTException {
        List<String> names = null;

        WTHashSet containers = spec != null ? spec.getContainers() : new WTHashSet();

        HashMap attrMap = spec.getAttributes();

        int sizeOfMap = attrMap.size();
        if (sizeOfMap != 0) {
            // The cast is unchecked. If the map has no "name" key, get returns null, and
            // getAllProfiles treats that like an empty list.
            names = (List) attrMap.get("name");
        }

        WTHashSet profiles = getAllProfiles(containers, names);
        log.info("No oF profile objects collected = " + profiles.size());
        if (log.isDebugEnabled()) {
            log.debug("Profile collected by the BACProfileCollectionDelegate are: " + profiles.toString());
        }
        return profiles;

    }

    /**
     * Returns WTGroup rows whose object id appears in the subquery result. When the list is
     * non-empty, the rows are also limited to the given names. A null or empty name list means
     * every group the id condition admits.
     */
    public WTHashSet getAllProfiles(WTHashSet containers, List<String> profileNames) throws WTException {

        WTHashSet profiles = new WTHashSet();


        QuerySpec qs = new QuerySpec(WTGroup.class);
        try {
            // Restricts the query to WTGroup itself rather than its subclasses. The veto exception
            // is rewrapped as a WTException so callers only see WTException.
            qs.setDescendantQuery(false);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        boolean hasNameCondition = false;
        if ((profileNames != null) && (!profileNames.isEmpty())) {
            log.info("Profile names appended to the query while profile collection are: " + profileNames.toString());

            SearchCondition sc = new SearchCondition(WTGroup.class, "name", profileNames.toArray(new String[profileNames.size()]), false, false);
            qs.appendWhere(sc, new int[]{0});

            hasNameCondition = true;
        }

        // The AND goes in only after a name condition exists. The id condition below is always
        // appended, and a leading AND with nothing before it would break the where clause.
        if (hasNameCondition) qs.appendAnd();

        QuerySpec subSpec = getContainerSubQuery(containers);

        // Compares each group's persistent object id against the MembershipLink role B ids
        // selected by the subquery.
        qs.appendWhere(new SearchCondition(new ClassAttribute(WTGroup.class, "thePersistInfo.theObjectIdentifier.id"), "IN", new SubSelectExpression(subSpec)), new int[]{0});

        qs.setAdvancedQueryEnabled(true);

        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

        while (qr.hasMoreElements())
            profiles.add((WTGroup) qr.nextElement());
        return profiles;
    }

    /**
     * Builds a subselect over WTGroup and MembershipLink. It returns the role B ids of links whose
     * role A is a group passing the name condition built from the two strings below. When
     * containers are given, it also restricts the group's container id. A null or empty container
     * set adds no container condition.
     */
    private static QuerySpec getContainerSubQuery(WTHashSet containers) throws WTException {
        QuerySpec subSpec = new QuerySpec();

        int wtGroupIndex = subSpec.appendClassList(WTGroup.class, false);


        int membershipIndex = subSpec.appendClassList(MembershipLink.class, false);

        long[] containerIDsArray = null;
        if ((containers != null) && (!containers.isEmpty())) {
            containerIDsArray = containers.toIdArray();
        }

        String[] param = {"Profile Groups", "Disabled Profile Groups"};

        // This single selected column is what the outer IN compares against, so it must remain the
        // only select.
        subSpec.appendSelect(new ClassAttribute(MembershipLink.class, "roleBObjectRef.key.id"), false);


        subSpec.appendWhere(new SearchCondition(WTGroup.class, "name", param, true), new int[]{wtGroupIndex});

        subSpec.appendAnd();

        // Joins the two classes: the group's object id must equal the link's role A id.
        subSpec.appendWhere(new SearchCondition(WTGroup.class, "thePersistInfo.theObjectIdentifier.id", MembershipLink.class, "roleAObjectRef.key.id"), new int[]{wtGroupIndex, membershipIndex});


        if ((null != containerIDsArray)) {
            log.info("Containers appended to the query while profile collection are  " + Arrays.toString(containerIDsArray));
            subSpec.appendAnd();
            // Index 0 addresses WTGroup, the first class appended, so the container filter applies
            // to the group side of the join.
            subSpec.appendWhere(new SearchCondition(WTGroup.class, "containerReference.key.id", containerIDsArray), new int[]{0});
        }


        return subSpec;
    }

    /**
     * Returns delete records, filtered by container id when containers are given and by the "name"
     * list when it is present and non-empty. With neither filter, every BACWTGroupDeleteRecord is
     * returned. The query goes through PersistenceServerHelper, not PersistenceHelper.
     */
    public WTCollection collectDeleted(BACRawCollectionSpec spec) throws WTException {
        WTCollection records = new WTHashSet();
        WTHashSet containers = spec != null ? spec.getContainers() : new WTHashSet();


        QuerySpec classQs = new QuerySpec(BACWTGroupDeleteRecord.class);
        boolean hasContainerCondition = false;

        if ((containers != null) && (!containers.isEmpty())) {
            long[] containerIDsArray = containers.toIdArray();
            log.info("Containers appended to the query while BACWTGroupDeleteRecord collection are:" + containers.toString());
            classQs.appendWhere(new SearchCondition(BACWTGroupDeleteRecord.class, "bacDeleteInfo.containerRef.key.id", containerIDsArray), new int[]{0});

            hasContainerCondition = true;
        }

        HashMap attribute = spec.getAttributes();
        int size = attribute.size();
        if (size != 0) {

            List profileNames = (List) attribute.get("name");
            if ((profileNames != null) && (!profileNames.isEmpty())) {
                // The AND is needed only when the container condition came first; otherwise the
                // name condition opens the where clause.
                if (hasContainerCondition) classQs.appendAnd();
                log.info("profileNames appended to the query while BACWTGroupDeleteRecord collection are:" + profileNames.toString());
                classQs.appendWhere(new SearchCondition(BACWTGroupDeleteRecord.class, "name", (String[]) profileNames.toArray(new String[profileNames.size()]), false, false), new int[]{0});


            }
        }


        QueryResult qr = PersistenceServerHelper.manager.query((StatementSpec) classQs);
        while (qr.hasMoreElements()) {
            records.add((BACWTGroupDeleteRecord) qr.nextElement());
        }
        if (log.isDebugEnabled()) {
            log.debug("DeleteRecords collected by the BACProfileCollectionDelegate are: " + records.toString());
        }
        return records;
    }

    /**
     * Always returns a new empty set, whatever profiles are passed in.
     */
    public WTCollection getDependents(WTCollection profiles) throws WTException {
        WTCollection dependents = new WTHashSet();

        return dependents;
    }
}
