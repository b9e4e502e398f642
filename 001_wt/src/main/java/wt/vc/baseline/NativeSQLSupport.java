package wt.vc.baseline;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.DatabaseInfoUtilities;
import wt.util.WTException;

/**
 * The datastore's native SQL for baselines (looked up through DataServiceFactory for the datastore
 * in use): the column names of the id, of the baseline and member references of a member link,
 * and of the predecessor of an iteration, and the tables of a baseline class and its members.
 */
public abstract class NativeSQLSupport {

    public static final String IDA2A2;
    public static final String IDA3A5;
    public static final String IDA3B5;
    public static final String IDA3C2ITERATIONINFO;

    static {
        // The column names are resolved once, when the class loads. A failure throws
        // ExceptionInInitializerError, and the class is then unusable in this JVM.
        try {
            ClassInfo member = WTIntrospector.getClassInfo(BaselineMember.class);
            IDA2A2 = DatabaseInfoUtilities.getValidColumnName(member, "thePersistInfo.theObjectIdentifier.id");
            IDA3A5 = DatabaseInfoUtilities.getValidColumnName(member, "roleAObjectRef.key.id");
            IDA3B5 = DatabaseInfoUtilities.getValidColumnName(member, "roleBObjectRef.key.id");
            // This name comes from Iterated, not from the member link. It names the predecessor
            // column that links an iteration to its ancestor.
            IDA3C2ITERATIONINFO = DatabaseInfoUtilities.getPersistableColumnName(wt.vc.Iterated.class, "iterationInfo.predecessor.key.id");
        } catch (WTException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** @return the ids of the members of the baseline iteration (and of its ancestors, less the removed) */
    public abstract ResultSet getBaselineMembers(IteratedPartialBaseline baseline) throws Exception;

    /**
     * @return the info of the member link class of the baseline class: the most specific
     *         BaselineMember class whose baseline role the class can play
     */
    public static ClassInfo getBaselineMemberClassInfo(ClassInfo baselineClassInfo) throws WTIntrospectionException {
        Class baselineClass = baselineClassInfo.getBusinessClass();
        // The search starts at BaselineMember itself, which is returned when no descendant fits.
        LinkInfo result = WTIntrospector.getLinkInfo(BaselineMember.class);
        for (ClassInfo info : result.getDescendentInfos()) {
            if (info instanceof LinkInfo) {
                Class role = ((LinkInfo) info).getRoleA().getValidClass();
                // A descendant replaces the current best when the baseline class can fill its role
                // A and its role A class is the same as, or narrower than, the best one's.
                // Example: with links for Baseline, X and X's subclass Y, a Y baseline ends with
                // the Y link. Of two descendants with the same role A class, the later one in the
                // list wins.
                if (role.isAssignableFrom(baselineClass) && result.getRoleA().getValidClass().isAssignableFrom(role)) {
                    result = (LinkInfo) info;
                }
            }
        }
        return result;
    }

    /**
     * @param withSubclasses also the tables of the baseline class's concrete subclasses
     * @return the table pairs (BaselineAndBaselineMemberTable) of the baseline class
     */
    protected Collection getBaselineBaselineAndBaselineMemberTables(Class baselineClass, boolean withSubclasses) throws WTException {
        Collection infos = new ArrayList();
        if (withSubclasses) {
            infos.addAll(DatabaseInfoUtilities.getValidSubClassInfos(baselineClass));
        } else {
            infos.add(WTIntrospector.getClassInfo(baselineClass));
        }
        // One pair per class info, in the order the infos were gathered.
        Collection tables = new ArrayList(infos.size());
        for (Iterator i = infos.iterator(); i.hasNext();) {
            ClassInfo info = (ClassInfo) i.next();
            // Each class takes its member table from its own most specific member link class, so
            // subclasses may pair with different member tables.
            tables.add(new BaselineAndBaselineMemberTable(DatabaseInfoUtilities.getValidTableName(info),
                    DatabaseInfoUtilities.getValidTableName(getBaselineMemberClassInfo(info))));
        }
        return tables;
    }
}
