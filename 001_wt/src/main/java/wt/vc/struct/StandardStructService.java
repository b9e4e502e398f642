package wt.vc.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.events.summary.ModifyProductStructureSummaryEvent;
import wt.fc.Link;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.SourceLinkMapResultProcessor;
import wt.fc.WTReference;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ClassViewExpression;
import wt.query.CompositeQuerySpec;
import wt.query.CompoundQuerySpec;
import wt.query.LogicalOperator;
import wt.query.NavigateSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.SubSelectExpression;
import wt.sandbox.Interoperable;
import wt.sandbox.SandboxCheckinLink;
import wt.sandbox.SandboxCheckoutLink;
import wt.sandbox.SandboxHelper;
import wt.sandbox.SandboxServiceAbandonedEvent;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.sandbox.SandboxServiceUndoCheckoutEvent;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;
import wt.vc.Versioned;
import wt.vc.config.ConfigException;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.config.MultipleLatestConfigSpec;
import wt.vc.sessioniteration.SessionIterationEvent;
import wt.vc.wip.WorkInProgressException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.Workable;

/**
 * The StandardStructService  is an implementation of the StructService Service.
 */
public class StandardStructService
        extends StandardManager
        implements StructService, Serializable
{
    /**
     * Resource bundle behind every keyed WTException and WTMessage built in this class, including
     * the argument errors thrown by the parameter checks of the navigate methods.
     */
    private static final String RESOURCE = "wt.vc.struct.structResource";
    private static final String CLASSNAME = StandardStructService.class.getName();

    /**
     * Key in the transaction's global map holding the one SandboxCheckinListener registered for
     * the current transaction; a later POST_SB_CHECKIN event in the same transaction finds it
     * there and only adds its version references instead of registering a second listener.
     */
    static public final Object SANDBOX_CHECKIN_LISTENER_KEY = new Object();
    /**
     * Key used in two stores: in the MethodContext it holds the set of working-copy collections
     * recorded by PRE_SB_CHECKIN events, and in the transaction's global map it holds the WTSet of
     * checked-in version references that the registered listener reads in beforeCompletion.
     */
    private static final String SANDBOX_CHECKIN_KEY = "StandardStructService:SandboxCheckinKey";
    /**
     * Public switch read by validateLinkAction from the transaction's global map: when it maps to
     * Boolean.TRUE the describe-link re-pointing and cascade-delete work is skipped; a missing
     * entry or Boolean.FALSE leaves that work on.
     */
    public static final Object STRUCT_SERVICE_DESCRIBELINK_IGNORE_KEY =
            new Object();

    private static final Logger logger =
            LogR.getLogger(CLASSNAME);

    private static final boolean MULTI_OBJECT_VERBOSE = false;

    /**
     * Interface filters handed to ClassViewExpression.setIncludedInterfaces in the sandbox
     * check-in queries, so a view only matches classes implementing every listed interface; each
     * list is filled once in the static block below.
     */
    private static final ArrayList<Class> CONTAINED_LIST;
    private static final ArrayList<Class> CONTAINED_AND_WORKABLE_LIST;
    private static final ArrayList<Class> WORKABLE_LIST;

    static {
        CONTAINED_LIST = new ArrayList<Class>(1);
        CONTAINED_LIST.add(WTContained.class);

        CONTAINED_AND_WORKABLE_LIST = new ArrayList<Class>(2);
        CONTAINED_AND_WORKABLE_LIST.add(WTContained.class);
        CONTAINED_AND_WORKABLE_LIST.add(Workable.class);

        WORKABLE_LIST = new ArrayList<Class>(1);
        WORKABLE_LIST.add(Workable.class);
    }

    /**
     * Every concrete, persistable Iterated descendant, contained or not; beforeCompletion copies
     * it, removes the checked-in classes and excludes the remainder, so the Iterated view of each
     * check-in query covers only the classes being checked in.
     */
    private static final ArrayList<Class> ALL_ITERATED_CLASSES;

    /**
     * Holds exactly the EPMDescribeLink business class, resolved by name through introspection; it
     * is excluded from the describe-link queries and from the describe-class scan below, and a
     * failed lookup stops class initialization with ExceptionInInitializerError.
     */
    private static final ArrayList<Class> EXCLUDE_ITERATED_DESCRIBE_LINK_CLASSES;

    static {
        // This block and the next must run before the large static block further down, which reads
        // element 0 of both exclusion lists; Java runs static initializers in source order, so
        // moving either block below that one would make the get(0) calls fail.
        try {
            EXCLUDE_ITERATED_DESCRIBE_LINK_CLASSES = new ArrayList<Class>(1);
            ClassInfo classInfo = WTIntrospector.getClassInfo("wt.epm.structure.EPMDescribeLink");
            EXCLUDE_ITERATED_DESCRIBE_LINK_CLASSES.add(classInfo.getBusinessClass());
        } catch ( WTIntrospectionException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Holds exactly the EPMMemberLink business class, excluded from usage-link queries and from
     * the usage-class scan in the same way as the describe exclusion above.
     */
    private static final ArrayList<Class> EXCLUDE_ITERATED_USAGE_LINK_CLASSES;

    static {
        try {
            EXCLUDE_ITERATED_USAGE_LINK_CLASSES = new ArrayList<Class>(1);
            ClassInfo classInfo = WTIntrospector.getClassInfo("wt.epm.structure.EPMMemberLink");
            EXCLUDE_ITERATED_USAGE_LINK_CLASSES.add(classInfo.getBusinessClass());
        } catch ( WTIntrospectionException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Filled by the static block below from concrete, persistable Mastered descendants: a class
     * lands in the uses (or references) list when it is not WTContained, or when no qualifying
     * usage (or reference) link class lets it fill the role opposite usedBy (or referencedBy). The
     * lists are passed as excluded descendants for the far-side view of the check-in queries.
     */
    private static final ArrayList<Class> INVALID_USES_CLASSES;
    private static final ArrayList<Class> INVALID_REFERENCES_CLASSES;
    /**
     * Built from concrete, persistable Iterated descendants for describe links and split by
     * Workable: a non-contained class is in both lists, a contained Workable class is always in
     * the non-workable list, a contained non-workable class is always in the workable list, and
     * either kind also joins its own list when no describe link class accepts it opposite the
     * describes role.
     */
    private static final ArrayList<Class> INVALID_NON_WORKABLE_DESCRIBES_CLASSES;
    private static final ArrayList<Class> INVALID_WORKABLE_DESCRIBES_CLASSES;

    /**
     * Selects what navigateReferencedByOrUsedBy puts in its map values: RoleAObjects gives a
     * WTList of role A iterations, Links gives a WTList of the link objects, and RoleACounts gives
     * an Integer count of matching rows per role B object.
     */
    private enum NavigateUsedByOption { RoleAObjects, Links, RoleACounts }

    static {
        // Introspection runs once per class load; any WTIntrospectionException becomes an
        // ExceptionInInitializerError, so the service class cannot load at all unless every link
        // and interface class named here resolves.
        try {
            HashSet<Class> iteratedClasses = new HashSet<Class>();
            HashSet<Class> invalidUsesClasses = new HashSet<Class>();

            //get EPMDescribeLink and EPMMemberLink class info
            ClassInfo excludedDescribeLinkClassInfo =
                    WTIntrospector.getClassInfo(EXCLUDE_ITERATED_DESCRIBE_LINK_CLASSES.get(0));
            ClassInfo excludedUsageLinkClassInfo =
                    WTIntrospector.getClassInfo(EXCLUDE_ITERATED_USAGE_LINK_CLASSES.get(0));

            //get WTContained class info
            ClassInfo wtContainedClassInfo =
                    WTIntrospector.getClassInfo(WTContained.class);

            //get WTWorkable class info
            ClassInfo workableClassInfo =
                    WTIntrospector.getClassInfo(Workable.class);

            //get IteratedDescribeLink class info
            ClassInfo iteratedDescribeLinkClassInfo =
                    WTIntrospector.getLinkInfo(IteratedDescribeLink.class);

            //get descendants of IteratedDescribeLink
            ClassInfo[] iteratedDescribeLinkDescendantClassInfos =
                    iteratedDescribeLinkClassInfo.getDescendentInfos();

            // Candidate describe link classes: concrete, persistable descendants of
            // IteratedDescribeLink other than EPMDescribeLink and its subclasses. The loop counts
            // down, but order does not matter because the resulting array is only used for
            // membership tests.
            ArrayList describeClasses =
                    new ArrayList(iteratedDescribeLinkDescendantClassInfos.length);

            ClassInfo classInfo;

            // remove all abstract classes plus the EPMDescribeLink class
            for (int ix = iteratedDescribeLinkDescendantClassInfos.length;
                            --ix >= 0;) {
                classInfo = iteratedDescribeLinkDescendantClassInfos[ix];

                if (classInfo.isConcrete() && classInfo.isPersistable()
                        && !excludedDescribeLinkClassInfo.equals(classInfo)
                        && !excludedDescribeLinkClassInfo.isSuperclassOf(classInfo)) {

                    describeClasses.add(classInfo);
                }
            }

            // convert the array list to an array
            ClassInfo[] describeClassInfos =
                    (ClassInfo[]) describeClasses.toArray(new ClassInfo[
                            describeClasses.size()]);

            //get IteratedReferenceLink class info
            ClassInfo iteratedReferenceLinkClassInfo =
                    WTIntrospector.getLinkInfo(IteratedReferenceLink.class);

            //get descendants of IteratedReferenceLink
            ClassInfo[] iteratedReferenceLinkDescendantClassInfos =
                    iteratedReferenceLinkClassInfo.getDescendentInfos();

            // Candidate reference link classes keep every concrete, persistable descendant of
            // IteratedReferenceLink; unlike the describe and usage scans, no class is excluded
            // here.
            ArrayList referenceClasses =
                    new ArrayList(iteratedReferenceLinkDescendantClassInfos.length);

            // remove all abstract classes
            for (int ix = iteratedReferenceLinkDescendantClassInfos.length;
                            --ix >= 0;) {
                classInfo = iteratedReferenceLinkDescendantClassInfos[ix];

                if (classInfo.isConcrete() && classInfo.isPersistable()) {
                    referenceClasses.add(classInfo);
                }
            }

            // convert the array list to an array
            ClassInfo[] referenceClassInfos =
                    (ClassInfo[]) referenceClasses.toArray(new ClassInfo[
                            referenceClasses.size()]);

            //get IteratedUsageLink class info
            ClassInfo iteratedUsageLinkClassInfo =
                    WTIntrospector.getLinkInfo(IteratedUsageLink.class);

            //get descendants of IteratedUsageLink
            ClassInfo[] iteratedUsageLinkDescendantClassInfos =
                    iteratedUsageLinkClassInfo.getDescendentInfos();

            // Candidate usage link classes, again leaving out EPMMemberLink and every class that
            // descends from it.
            ArrayList usesClasses =
                    new ArrayList(iteratedUsageLinkDescendantClassInfos.length);

            // remove all abstract classes plus the EPMMemberLink class
            for (int ix = iteratedUsageLinkDescendantClassInfos.length;
                            --ix >= 0;) {
                classInfo = iteratedUsageLinkDescendantClassInfos[ix];

                if (classInfo.isConcrete() && classInfo.isPersistable()
                        && !excludedUsageLinkClassInfo.equals(classInfo)
                        && !excludedUsageLinkClassInfo.isSuperclassOf(classInfo)) {

                    usesClasses.add(classInfo);
                }
            }

            // convert the array list to an array
            ClassInfo[] usesClassInfos =
                    (ClassInfo[]) usesClasses.toArray(new ClassInfo[
                            usesClasses.size()]);

            ClassInfo iteratedClassInfo = WTIntrospector.getClassInfo(Iterated.class);

            ClassInfo[] allIteratedDescendantClassInfos = iteratedClassInfo.getDescendentInfos();

            ClassInfo masteredClassInfo =
                    WTIntrospector.getClassInfo(Mastered.class);

            ClassInfo[] masteredDescendantClassInfos =
                    masteredClassInfo.getDescendentInfos();

            boolean nonWorkableCheck = true;

            int ix = masteredDescendantClassInfos.length;

            HashSet<Class> invalidReferencesClasses = new HashSet<Class>();

            // Classifies every master class. Abstract or non-persistable classes are skipped
            // entirely, so they appear in neither invalid list and are never excluded from a query
            // view.
            while (--ix >= 0) {
                classInfo = masteredDescendantClassInfos[ix];

                Class genericClass = classInfo.getBusinessClass();

                if (!classInfo.isConcrete() || !classInfo.isPersistable()) {
                    continue;
                }


                // A master that is not WTContained cannot satisfy the container-id condition of
                // the check-in query, so it is marked invalid for both link kinds without any role
                // check.
                if ( !wtContainedClassInfo.isSuperclassOf(classInfo)) {
                    invalidUsesClasses.add(genericClass);
                    invalidReferencesClasses.add(genericClass);
                    continue;
                }

                // if any IteratedUsageLink objects result in a failure of isAssignableFrom

                int index = usesClassInfos.length;

                // checkUses stays true only if no candidate usage link class has a role opposite
                // usedBy that this master class can fill; the scan stops at the first match.
                // Example: a master class accepted by one of three usage link classes clears
                // checkUses and stays out of INVALID_USES_CLASSES.
                boolean checkUses = true;

                while (--index >= 0) {
                    if (classInfo.getOtherSideRole("usedBy",
                            (LinkInfo) usesClassInfos[index]) != null) {
                        checkUses = false;
                        break;
                    }
                }

                if (checkUses) {
                    invalidUsesClasses.add(genericClass);
                }

                // The same test for reference links against the referencedBy role, made
                // independently of the usage result, so a class can be invalid for one kind and
                // valid for the other.
                index = referenceClassInfos.length;
                boolean checkReferences = true;

                while (--index >= 0) {
                    if (classInfo.getOtherSideRole("referencedBy",
                            (LinkInfo) referenceClassInfos[index]) != null) {
                        checkReferences = false;
                        break;
                    }
                }

                if (checkReferences) {
                    invalidReferencesClasses.add(genericClass);
                }
            }

            // Sets collapse any repeated class first; the results are then copied into ArrayLists
            // because the query view setters take Lists.
            INVALID_USES_CLASSES = new ArrayList<Class>(invalidUsesClasses);
            INVALID_REFERENCES_CLASSES = new ArrayList<Class>(invalidReferencesClasses);

            HashSet<Class> invalidNonWorkableDescribesClasses   = new HashSet<Class>();
            HashSet<Class> invalidWorkableDescribesClasses      = new HashSet<Class>();

            // Classifies every iteration class for describe links; each concrete persistable class
            // is added to the all-iterated set before the contained test, so that set also holds
            // non-contained classes.
            ix = allIteratedDescendantClassInfos.length;

            while (--ix >= 0) {
                classInfo = allIteratedDescendantClassInfos[ix];

                Class genericClass = classInfo.getBusinessClass();

                if (!classInfo.isConcrete() || !classInfo.isPersistable()) {
                    continue;
                }

                iteratedClasses.add(genericClass);

                if ( !wtContainedClassInfo.isSuperclassOf(classInfo)) {
                    invalidNonWorkableDescribesClasses.add(genericClass);
                    invalidWorkableDescribesClasses.add(genericClass);

                    continue;
                }

                // Worked case: a contained Workable class that some describe link accepts ends
                // only in INVALID_NON_WORKABLE_DESCRIBES_CLASSES; the same class with no accepting
                // link class ends in both lists.
                boolean isWorkable = workableClassInfo.isSuperclassOf(classInfo);

                if (isWorkable) {
                    invalidNonWorkableDescribesClasses.add(genericClass);
                } else {
                    invalidWorkableDescribesClasses.add(genericClass);
                }

                // If any IteratedDescribeLink objects result in a failure of isAssignableFrom,
                // check the class to see if it is workable. If it is, then it is a fail for
                // the workable classes filter else it is a failure for the non-workable filter.

                int len = describeClassInfos.length;
                // checkDescribes clears at the first candidate describe link class in which this
                // class can fill the role opposite describes; only a class with no such link class
                // gets the extra entry below.
                boolean checkDescribes = true;

                while (--len >= 0) {
                    if (classInfo.getOtherSideRole("describes",
                            (LinkInfo) describeClassInfos[len]) != null) {
                        checkDescribes = false;
                        break;
                    }
                }

                if (checkDescribes) {
                    if (isWorkable) {
                        invalidWorkableDescribesClasses.add(genericClass);
                    } else {
                        invalidNonWorkableDescribesClasses.add(genericClass);
                    }
                }
            }

            ALL_ITERATED_CLASSES = new ArrayList<Class>(iteratedClasses);
            INVALID_NON_WORKABLE_DESCRIBES_CLASSES = new ArrayList<Class>(invalidNonWorkableDescribesClasses);
            INVALID_WORKABLE_DESCRIBES_CLASSES = new ArrayList<Class>(invalidWorkableDescribesClasses);
        } catch ( WTIntrospectionException e ) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Transaction listener created by the first POST_SB_CHECKIN event of a transaction. It holds
     * the checked-in version references, a set that later events keep adding to, and the project
     * container id taken from the first event; in beforeCompletion it queries for links from the
     * latest checked-in iterations to objects still in that container and throws when any exist.
     */
    private class SandboxCheckinListener implements TransactionCommitListener {

        /**
         * Same WTHashSet object that is stored under SANDBOX_CHECKIN_KEY in the transaction's
         * global map, so references added there by later check-in events of the transaction are
         * seen here.
         */
        private Collection newVersionReferenceCollection;
        /**
         * Object id of the project container; every query component compares the far-side object's
         * containerReference id against this value.
         */
        private long projectContainerId;

        private SandboxCheckinListener(Collection newVersionReferenceCollection, long projectContainerId){
            this.newVersionReferenceCollection = newVersionReferenceCollection;
            this.projectContainerId = projectContainerId;
        }


        /**
         * Builds one query for one link kind: latest Iterated rows on the given branches, joined
         * as role A to the link, and the link's role B joined to a WTContained far side in the
         * project container. It returns the spec together with the far-side and Iterated table
         * indexes so callers can adjust those views afterwards.
         */
        private Object[] getSpec(List excludedList, long[] branchIdArray, Class linkClass, List excludedLinks) throws WTException
        {
            // The far-side view (third appendFrom) is Iterated for describe links, whose
            // describedBy side is an iteration, and Mastered for usage and reference links, whose
            // far side is a master; the choice follows isAssignableFrom on the link class.
            QuerySpec qs = new QuerySpec();
            //iterated superclass (primary args of from condition)
            int iteratedSuper = qs.appendFrom(new ClassViewExpression(Iterated.class));
            //link subclass we're searching for
            int linkSub = qs.appendFrom(new ClassViewExpression(linkClass));
            //iterated or mastered
            int wtContained = qs.appendFrom(new ClassViewExpression((IteratedDescribeLink.class.isAssignableFrom(linkClass))?Iterated.class:Mastered.class));

            // Column order matters: beforeCompletion reads columns 0 and 1 to rebuild the version
            // reference, column 2 to pick the message, and columns 3 and 4 to load the far-side
            // object; every component of the union selects the same five columns in this order.
            qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", iteratedSuper, false);
            qs.appendSelectAttribute("iterationInfo.branchId", iteratedSuper, false);
            qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", linkSub, false);
            qs.appendSelectAttribute("roleBObjectRef.key.classname", linkSub, false);
            qs.appendSelectAttribute("roleBObjectRef.key.id", linkSub, false);

            ((ClassViewExpression)qs.getFromClause().getTableExpressionAt(wtContained)).setIncludedInterfaces(CONTAINED_LIST);

            //exclude class info instances from iterated subtable
            try {
                ((ClassViewExpression)qs.getFromClause().getTableExpressionAt(iteratedSuper)).setExcludedDescendants(excludedList);
                ((ClassViewExpression)qs.getFromClause().getTableExpressionAt(wtContained)).setExcludedDescendants(excludedLinks);
            } catch (WTPropertyVetoException ex) {
                // The Iterated view loses every class in excludedList and the far-side view loses
                // the invalid classes for this link kind; a veto from either setter is rethrown as
                // WTException.
                throw new WTException(ex);
            }

            //If this is an IteratedDescribeLink, exclude EPMDescribeLinks
            if(IteratedDescribeLink.class.isAssignableFrom(linkClass))
            {
                // Describe-link queries skip EPMDescribeLink rows, matching the classes left out
                // of the describe scan in the static block.
                try{
                    ((ClassViewExpression)qs.getFromClause().getTableExpressionAt(linkSub)).setExcludedDescendants(EXCLUDE_ITERATED_DESCRIBE_LINK_CLASSES);
                }
                catch(WTPropertyVetoException wtpve){
                    throw new WTException(wtpve);
                }
            }
            if(IteratedUsageLink.class.isAssignableFrom(linkClass))
            {
                // Usage-link queries likewise skip EPMMemberLink rows.
                try{
                    ((ClassViewExpression)qs.getFromClause().getTableExpressionAt(linkSub)).setExcludedDescendants(EXCLUDE_ITERATED_USAGE_LINK_CLASSES);
                }
                catch(WTPropertyVetoException wtpve){
                    throw new WTException(wtpve);
                }
            }

            //iterated.branchId is in ids (primary where condition)
            qs.appendWhere(new SearchCondition(new ClassAttribute(Iterated.class, "iterationInfo.branchId"), "IN", new ArrayExpression(branchIdArray)), new int[] {iteratedSuper});

            // Conditions are joined with AND in this order: branch id in branchIdArray, latest
            // iteration, iteration id equals link role A id, far-side id equals link role B id,
            // then far-side container id equals projectContainerId.
            qs.appendAnd();

            //latest iteration
            qs.appendWhere(VersionControlHelper.getSearchCondition(Iterated.class, true), new int[] {iteratedSuper});

            qs.appendAnd();
            //iterated joins to linkSub roleA
            qs.appendWhere(new SearchCondition(Iterated.class, "thePersistInfo.theObjectIdentifier.id",
                    ObjectToObjectLink.class,"roleAObjectRef.key.id"), new int[]{iteratedSuper,linkSub});
            qs.appendAnd();
            //wtContained joins to linkSub roleB
            qs.appendWhere(new SearchCondition(WTContained.class, "thePersistInfo.theObjectIdentifier.id",
                    ObjectToObjectLink.class,"roleBObjectRef.key.id"), new int[]{wtContained,linkSub});

            //matches container of wtContained
            qs.appendAnd();
            // Only links reaching into the project container count; a far-side object in any other
            // container produces no row.
            qs.appendWhere(new SearchCondition(WTContained.class, "containerReference.key.id", "=", this.projectContainerId), new int[] {wtContained});

            if(IteratedDescribeLink.class.isAssignableFrom(linkClass))
            {
                //If this is an IteratedDescribeLink, the describedBy side must be latest as well
                qs.appendAnd();
                // For describe links the far side is itself an iteration, so only its latest
                // iteration is matched; older iterations of the same far-side object produce no
                // row.
                qs.appendWhere(VersionControlHelper.getSearchCondition(Iterated.class, true), new int[] {wtContained});
            }
            // Indexes are boxed into the returned array; callers unbox element 1 as the far-side
            // index and element 2 as the Iterated index.
            return new Object[]{qs, new Integer(wtContained), new Integer(iteratedSuper)};
        }

        /**
         * Variant of the describe-link query for Interoperable objects: the Iterated side is
         * limited to Interoperable implementers, the far side is given the contained-and-workable
         * list and then the Interoperable list, a hidden-object filter is appended for the far
         * side, and advanced query mode is switched on for the added filters.
         */
        private QuerySpec getSpecForIOPWorkable(List excludedList, long[] branchIdArray, Class<?> linkClass, List excludedLinks) throws WTException {
            List<Class> interoperable = new ArrayList<>();
            interoperable.add(Interoperable.class);

            Object[] array = getSpec(excludedList, branchIdArray, linkClass, excludedLinks);
            int wtContained = ((Integer)array[1]).intValue();
            int iteratedSuper = ((Integer)array[2]).intValue();
            QuerySpec qs = (QuerySpec)array[0];
            ClassViewExpression containedView = (ClassViewExpression)qs.getFromClause().getTableExpressionAt(wtContained);
            containedView.setIncludedInterfaces(CONTAINED_AND_WORKABLE_LIST);
            containedView.setIncludedInterfaces(interoperable);
            //restrict iterated that we care about based upon interface
            ClassViewExpression iteratedView = (ClassViewExpression)qs.getFromClause().getTableExpressionAt(iteratedSuper);
            iteratedView.setIncludedInterfaces(interoperable);
            SandboxHelper.addHiddenObjectFilter(qs, Interoperable.class, wtContained, LogicalOperator.AND);
            qs.setAdvancedQueryEnabled(true);
            return qs;
        }

        @Override
        public void beforeCompletion() throws WTException {
            // branchIdArray is filled from its last slot backwards while the iterator runs
            // forwards; the order is irrelevant because the array only feeds an IN condition. The
            // set collects the referenced classes of the checked-in versions.
            long[] branchIdArray = new long[newVersionReferenceCollection.size()];
            HashSet<Class> set = new HashSet<Class>();
            Iterator iter = newVersionReferenceCollection.iterator();
            for (int i = newVersionReferenceCollection.size(); --i >= 0; )
            {
                //get the branch id of each version reference
                VersionReference vr = (VersionReference) iter.next();
                set.add(vr.getReferencedClass());
                branchIdArray[i] = ((VersionForeignKey) vr.getKey()).getBranchId();
            }
            // Excluding every iterated class except the checked-in ones narrows the Iterated view.
            // Example: checking in objects of one part class leaves that class as the only class
            // in the Iterated view of all five components.
            ArrayList<Class> classes = new ArrayList<Class>(StandardStructService.ALL_ITERATED_CLASSES);
            classes.removeAll(set);
            // The components cover the link kinds: Interoperable describe links with workable far
            // sides, usage links, reference links, describe links to non-workable far sides, and
            // describe links to workable far sides whose Iterated side excludes Interoperable
            // classes (built next).
            QuerySpec describe = getSpecForIOPWorkable(classes,branchIdArray,IteratedDescribeLink.class, StandardStructService.INVALID_WORKABLE_DESCRIBES_CLASSES);
            QuerySpec use = (QuerySpec)getSpec(classes,branchIdArray,IteratedUsageLink.class,INVALID_USES_CLASSES)[0];
            QuerySpec refer = (QuerySpec)getSpec(classes,branchIdArray,IteratedReferenceLink.class,INVALID_REFERENCES_CLASSES)[0];
            QuerySpec describeNoIOP = (QuerySpec)getSpec(classes,branchIdArray,IteratedDescribeLink.class,INVALID_NON_WORKABLE_DESCRIBES_CLASSES)[0];

            // classesRestricted adds every valid Interoperable subclass to the exclusions, so this
            // describe component covers checked-in classes that are not Interoperable; the
            // Interoperable ones are already covered by the first describe component.
            ArrayList<Class> classesRestricted = new ArrayList<Class>(classes);
            Vector<ClassInfo> infos = DatabaseInfoUtilities.getValidSubClassInfos(Interoperable.class);
            for(ClassInfo info : infos){
                classesRestricted.add(info.getBusinessClass());
            }
            Object[] array = getSpec(classesRestricted, branchIdArray, IteratedDescribeLink.class, INVALID_WORKABLE_DESCRIBES_CLASSES);
            int wtContained = ((Integer)array[1]).intValue();
            QuerySpec describeRestricted = (QuerySpec)array[0];

            // This component keeps the far side limited to contained Workable objects, without the
            // Interoperable restriction or hidden-object filter of the first describe component.
            ClassViewExpression containedView = (ClassViewExpression)describeRestricted.getFromClause().getTableExpressionAt(wtContained);
            containedView.setIncludedInterfaces(CONTAINED_AND_WORKABLE_LIST);
            //doesn't need to be restricted by interface

            CompoundQuerySpec union = new CompoundQuerySpec();
            // UNION_ALL concatenates the component rows as they are; the union only works because
            // every component selects the same five columns in the same order.
            try {
                union.setSetOperator(SetOperator.UNION_ALL);
            } catch (WTPropertyVetoException ex) {
                throw new WTException(ex);
            }
            union.addComponent(use);
            union.addComponent(refer);
            union.addComponent(describeRestricted);
            union.addComponent(describeNoIOP);
            union.addComponent(describe);

            // The query runs in beforeCompletion, inside the still-open transaction, so it sees
            // the check-in's own changes; an empty result returns normally and lets the
            // transaction go on.
            QueryResult qr = PersistenceServerHelper.manager.query(union);
            //only build the error messages if the query found something
            if( qr.size() > 0 )
            {
                try {
                    // vrMap maps each checked-in version reference to itself, so the reference
                    // rebuilt from a row's class name and branch id can be traded for the stored
                    // instance, whose object is then named in the message.
                    WTKeyedMap vrMap = new WTKeyedHashMap(newVersionReferenceCollection.size(),2);
                    for (Object vrIt : newVersionReferenceCollection)
                    {
                        VersionReference tempVr = (VersionReference) vrIt;
                        vrMap.put(tempVr, tempVr);
                    }
                    // One message slot per row; qr.size() is read before iteration, so count never
                    // passes the array length.
                    WTMessage[] messages = new WTMessage[qr.size()];
                    int count = 0;
                    while(qr.hasMoreElements()){
                        WTMessage message = null;
                        Object[] array2 = (Object[])qr.nextElement();
                        // Row columns 0 and 1 rebuild the version reference; columns 3 and 4
                        // identify the far-side object, which is refreshed so its display identity
                        // can be put in the message.
                        VersionReference vr = (VersionReference)vrMap.get(VersionReference.newVersionReference((VersionForeignKey.newVersionForeignKey(Class.forName((String)array2[0]),((Number)array2[1]).longValue()))));
                        ObjectIdentifier ref = ObjectIdentifier.newObjectIdentifier(Class.forName((String)array2[3]),((Number)array2[4]).longValue());
                        Persistable per = PersistenceHelper.manager.refresh(ref);//an Iterated or a Mastered
                        Object[] params = new Object[] {IdentityFactory.getDisplayIdentity(vr.getObject()),IdentityFactory.getDisplayIdentity(per)};
                        Class linkCls = Class.forName((String)array2[2]);
                        // The link class from column 2 picks the message: usage links are tested
                        // first, then reference links, then describe links; a row of another link
                        // class leaves a null entry in messages.
                        if(IteratedUsageLink.class.isAssignableFrom(linkCls))
                        {
                            //uses
                            message = new WTMessage(RESOURCE,"4",params);
                        }
                        else
                        if(IteratedReferenceLink.class.isAssignableFrom(linkCls))
                        {
                            //reference
                            message = new WTMessage(RESOURCE,"5",params);
                        }
                        else
                        if(IteratedDescribeLink.class.isAssignableFrom(linkCls))
                        {
                            //describes
                            message = new WTMessage(RESOURCE,"6",params);
                        }
                        messages[count++] = message;
                    }
                    // Reaching this line means at least one offending link, so the listener always
                    // throws here, carrying every per-row message in one WTException that
                    // propagates out of beforeCompletion.
                    throw new WTException(RESOURCE,"300001",null,messages);
                } catch (ClassNotFoundException ex) {
                    // A class name read from the database that cannot be loaded is wrapped as
                    // WTException.
                    throw new WTException(ex);
                }
            }
        }

        @Override
        public void finishTransaction() throws WTException {
            //do nothing
        }

        /**
         * Commit and rollback both remove the MethodContext set of working-copy collections, so a
         * later check-in in the same method context starts with no recorded collections.
         */
        @Override
        public void notifyCommit() {
            clearKey();
        }

        @Override
        public void notifyRollback() {
            clearKey();
        }

        /**
         * containsKey guards the remove so the call does nothing when no PRE_SB_CHECKIN event
         * stored the set.
         */
        private void clearKey(){
            if(MethodContext.getContext().containsKey(SANDBOX_CHECKIN_KEY))
                MethodContext.getContext().remove(SANDBOX_CHECKIN_KEY);
        }

    }

    public StandardStructService() {
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Registers every listener once; each anonymous adapter forwards its vetoable multi-object
     * event to a method of this service, and a WTException thrown there propagates to the
     * operation that raised the event.
     */
    protected void performStartupProcess() throws ManagerException {
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                        getConceptualClassname()) {
                    public void notifyVetoableMultiObjectEvent(Object eventObject)
                    throws WTException {
                        // Before session iterations are deleted, the describe links found from
                        // them through the describes role are batch-deleted, so no such link is
                        // left pointing at a removed iteration.
                        SessionIterationEvent event = (SessionIterationEvent) eventObject;
                        StandardStructService.this.removeLinksForReferentialIntegrity(
                                event.getTargetCollection());
                    }
                },
                SessionIterationEvent.generateEventKey("PRE_DELETE_SESSION_ITERATION"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                        getConceptualClassname()) {
                    public void notifyVetoableMultiObjectEvent(Object eventObject)
                    throws WTException {
                        // Undo checkout passes a map; its values are the working copies being
                        // discarded, and their describe links are deleted before the working
                        // copies go.
                        WorkInProgressServiceEvent wipEvent =
                                (WorkInProgressServiceEvent) eventObject;
                        WTValuedMap valuedMap = wipEvent.getTargetMap();
                        WTCollection undoCheckoutWorkCollection = valuedMap.wtValues();
                        StandardStructService.this.removeLinksForReferentialIntegrity(
                                undoCheckoutWorkCollection);
                    }
                },
                WorkInProgressServiceEvent.generateEventKey("PRE_UNDO_CHECKOUT"));


        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                        getConceptualClassname()) {
                    public void notifyVetoableMultiObjectEvent(Object eventObject)
                    throws WTException {
                        //record the iterations about to be inserted in the method context
                        VersionControlServiceEvent event = (VersionControlServiceEvent) eventObject;
                        // Accumulates every Iterated in the target across PRE_INSERT_ITERATION
                        // events of the same method context: the set is created on first use and
                        // put back each time, so a second event adds to the first event's set
                        // instead of replacing it.
                        WTCollection target = event.getTargetCollection();
                        if (target != null && target.containsInstance(Iterated.class)) {
                            WTSet set = (WTSet) MethodContext.getContext().get(
                                    StructServerHelper.PRE_INSERT_ITERATION_KEY);
                            if (set == null) {
                                set = new WTHashSet();
                            }
                            set.addAll(target.subCollection(Iterated.class));
                            MethodContext.getContext().put(StructServerHelper.PRE_INSERT_ITERATION_KEY,
                                    set);
                        }
                    }
                },
                VersionControlServiceEvent.generateEventKey("PRE_INSERT_ITERATION"));
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                        getConceptualClassname()) {
                    public void notifyVetoableMultiObjectEvent(Object theEvent)
                    throws WTException {
                        // Sandbox undo checkout removes the describe links of the working copies
                        // being discarded, as the WIP undo listener does.
                        SandboxServiceUndoCheckoutEvent event =
                                (SandboxServiceUndoCheckoutEvent) theEvent;
                        WTCollection workingCopies = event.getWorkingCopies();

                        StandardStructService.this.removeLinksForReferentialIntegrity(
                                workingCopies);
                    }
                },
                SandboxServiceUndoCheckoutEvent.generateEventKey("PRE_SB_UNDO_CHECKOUT_EVENT"));
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                        getConceptualClassname()) {
                    public void notifyVetoableMultiObjectEvent(Object theEvent)
                    throws WTException {
                        // New iterations get links copied from their predecessors, or from their
                        // derived-from objects on revise; see copyLinksForNewIterations.
                        VersionControlServiceEvent event =
                                (VersionControlServiceEvent) theEvent;
                        StandardStructService.this.copyLinksForNewIterations(event.getTargetCollection());
                    }
                },
                VersionControlServiceEvent.generateEventKey("NEW_ITERATION"));
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                        getConceptualClassname()) {
                    public void notifyVetoableMultiObjectEvent(Object theEvent)
                    throws WTException {
                        // Store and modify both go through initializeValidateLinkAction, which
                        // reads the event type to tell them apart.
                        StandardStructService.this.initializeValidateLinkAction(theEvent);
                    }
                },
                PersistenceManagerEvent.generateEventKey("PRE_STORE"));
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                        getConceptualClassname()) {
                    public void notifyVetoableMultiObjectEvent(Object theEvent)
                    throws WTException {
                        StandardStructService.this.initializeValidateLinkAction(theEvent);
                    }
                },
                PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                        getConceptualClassname()) {
                    public void notifyVetoableMultiObjectEvent(Object theEvent)
                    throws WTException {
                        // Delete validation runs first; then, for collection targets only,
                        // describe links of non-latest iterations being purged are removed. A
                        // target that is not a WTCollection skips the purge step.
                        StandardStructService.this.initializeValidateLinkAction(theEvent);
                        PersistenceManagerEvent pme = (PersistenceManagerEvent) theEvent;
                        Object eventTarget = pme.getEventTarget();
                        if(eventTarget instanceof WTCollection) {
                            deleteLinksForPurge((WTCollection) eventTarget);
                        }
                    }
                },
                PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
                    public void notifyVetoableMultiObjectEvent(Object eventObject) throws WTException {
                        SandboxServiceCheckinEvent sscvt = (SandboxServiceCheckinEvent) eventObject;
                        // Rejects the check-in early when working copies and originals are not in
                        // the same organization, before any check-in state is recorded.
                        StructServerHelper.validateInSameOrg(sscvt.getWorkingCopyToOriginalCopyMap());

                        // The MethodContext set of working-copy collections is created with
                        // capacity 3 on the first check-in event and extended by later ones; the
                        // listener's clearKey removes it on commit or rollback.
                        if (!MethodContext.getContext().containsKey(SANDBOX_CHECKIN_KEY)) {
                            MethodContext.getContext().put(SANDBOX_CHECKIN_KEY, new HashSet(3));
                        }

                        @SuppressWarnings("unchecked")
                        HashSet<WTCollection> collectionSet = (HashSet<WTCollection>) MethodContext.getContext().get(SANDBOX_CHECKIN_KEY);
                        collectionSet.add(sscvt.getWorkingCopies());
                    }
        }, SandboxServiceCheckinEvent.generateEventKey(SandboxServiceCheckinEvent.class, "PRE_SB_CHECKIN_EVENT"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
                    public void notifyVetoableMultiObjectEvent(Object eventObject) throws WTException {
                        Map workingCopyToCheckedInCopyMap = ((SandboxServiceCheckinEvent) eventObject).getWorkingCopyToCheckedInCopyMap();
                        // The post event validates the working-copy to checked-in map again, then
                        // tries to remove the pre event's entry by passing the map's key set,
                        // which only removes it when that key set equals the stored collection.
                        StructServerHelper.validateInSameOrg((WTValuedMap) workingCopyToCheckedInCopyMap);


                        @SuppressWarnings("unchecked")
                                HashSet<WTCollection> collectionSet = (HashSet<WTCollection>) MethodContext.getContext().get(SANDBOX_CHECKIN_KEY);
                        collectionSet.remove(workingCopyToCheckedInCopyMap.keySet());

                        // One listener per transaction: the first post event creates it with the
                        // first working copy's container as the project container and stores both
                        // the listener and the reference set in the global map; later events only
                        // add their checked-in references to that same set, so the first container
                        // id stays in force.
                        Map map = Transaction.getGlobalMap();
                        SandboxCheckinListener sandboxCheckinListener = (SandboxCheckinListener) map.get(SANDBOX_CHECKIN_LISTENER_KEY);

                        if (sandboxCheckinListener == null) {
                            WTHashSet newVersionReferenceCollection = new WTHashSet(workingCopyToCheckedInCopyMap.values(), 2);
                            // Only the first key of the map is read: its referenced object is cast
                            // to Interoperable, and the object id of its container becomes the
                            // project container id.
                            long projectContainerId = PersistenceHelper.getObjectIdentifier(((Interoperable) ((WTReference) workingCopyToCheckedInCopyMap.keySet().iterator().next()).getObject()).getContainer()).getId();

                            sandboxCheckinListener = new SandboxCheckinListener(newVersionReferenceCollection, projectContainerId);

                            map.put(SANDBOX_CHECKIN_LISTENER_KEY, sandboxCheckinListener);
                            map.put(SANDBOX_CHECKIN_KEY, newVersionReferenceCollection);
                            Transaction.addTransactionListener(sandboxCheckinListener);
                        } else {
                            @SuppressWarnings("unchecked")
                                    WTSet set = (WTSet) map.get(SANDBOX_CHECKIN_KEY);
                            set.addAll(new WTHashSet(workingCopyToCheckedInCopyMap.values(), 2));
                        }
                    }
        }, SandboxServiceCheckinEvent.generateEventKey(SandboxServiceCheckinEvent.class, "POST_SB_CHECKIN_EVENT"));

        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
                    public void notifyVetoableMultiObjectEvent(Object eventObject) throws WTException {
                        // The IS_ABANDON_EVENT key is put into the transaction's global map, with
                        // a null value, before links are copied for the abandoned working copies.
                        Transaction.getGlobalMap().put(StructCopyLinkEntryHelper.IS_ABANDON_EVENT, null);

                        WTCollection collection = (WTCollection) ((SandboxServiceAbandonedEvent) eventObject).getEventTarget();
                        copyLinksForAbandonedIterations(collection);
                    }
        }, SandboxServiceCheckinEvent.generateEventKey(SandboxServiceAbandonedEvent.class, "PRE_SB_ABANDONED_EVENT"));

    }

    /**
     * Creates the service and runs initialize on it before handing it out; a bare constructor call
     * leaves initialize undone.
     */
    public static StandardStructService newStandardStructService()
            throws WTException {
        StandardStructService service = new StandardStructService();

        service.initialize();

        return service;
    }

    /**
     * Single-iteration forms default retrieveMaster to true and the link class to
     * IteratedUsageLink.
     */
    public QueryResult navigateUses(Iterated iteration)
            throws WTException {
        return navigateUses(iteration, true);
    }

    public QueryResult navigateUses(Iterated iteration, boolean retrieveMaster)
            throws WTException {
        return navigateUses(iteration, IteratedUsageLink.class, retrieveMaster);
    }

    /**
     * Rejects a null iteration or class with a keyed error naming the first null argument, and a
     * class outside IteratedUsageLink with a plain message.
     */
    public QueryResult navigateUses(Iterated iteration,
            Class iteratedUsageLinkClass,
            boolean retrieveMaster)
            throws WTException {
        // validate the parameters
        if ((iteration == null) || (iteratedUsageLinkClass == null)) {
            Object[] args = {
                    (iteration == null) ? "iteration" : "iteratedUsageLinkClass"
            };

            throw new WTException(RESOURCE, "2", args);
        } else if (!IteratedUsageLink.class.isAssignableFrom(
                iteratedUsageLinkClass)) {
            throw new WTException(
                    "Invalid class:  " + iteratedUsageLinkClass +
                    " is not a child class of " +
                    IteratedUsageLink.class);
        }

        // perform the navigate using the 1 - N method
        WTList iterationList = new WTArrayList();
        // The one-element list goes through the collection helper; the entry for this iteration is
        // flattened into the QueryResult, and an iteration with no links has no entry and yields
        // an empty result.
        iterationList.add(iteration);

        ObjectVector resultVector = new ObjectVector();

        WTKeyedMap navigateUsesMap = navigateReferencesOrUses(iterationList,
                "uses",
                iteratedUsageLinkClass,
                retrieveMaster);
        WTCollection navigateUsesCollection =
                (WTCollection) navigateUsesMap.get(iteration);

        if (navigateUsesCollection != null) {
            for (Iterator navigateUsesIterator =
                    navigateUsesCollection.persistableCollection().iterator();
                 navigateUsesIterator.hasNext();) {
                resultVector.addElement(navigateUsesIterator.next());
            }
        }

        // return the result
        return new QueryResult(resultVector);
    }

    public WTKeyedMap navigateUses(WTCollection iterationCollection)
            throws WTException {
        return navigateUses(iterationCollection, true);
    }

    public WTKeyedMap navigateUses(WTCollection iterationCollection,
            boolean retrieveMaster)
            throws WTException {
        return navigateUses(iterationCollection, IteratedUsageLink.class, retrieveMaster);
    }

    /**
     * Returns a map from each iteration to a WTCollection: the distinct objects on the uses role
     * when retrieveMaster is true, otherwise the link objects. Iterations without links have no
     * entry.
     */
    public WTKeyedMap navigateUses(WTCollection iterationCollection,
            Class iteratedUsageLinkClass,
            boolean retrieveMaster)
            throws WTException {
        // validate the parameters
        if ((iterationCollection == null) || (iteratedUsageLinkClass == null)) {
            Object[] args = {
                    (iterationCollection == null) ? "iterations" : "iteratedUsageLinkClass"
            };

            throw new WTException(RESOURCE, "2", args);
        } else if (!IteratedUsageLink.class.isAssignableFrom(
                iteratedUsageLinkClass)) {
            throw new WTException(
                    "Invalid class:  " + iteratedUsageLinkClass +
                    " is not a child class of " +
                    IteratedUsageLink.class);
        }

        // perform the navigate using the N - M method
        WTKeyedMap navigateUsesMap = navigateReferencesOrUses(iterationCollection,
                "uses",
                iteratedUsageLinkClass,
                retrieveMaster);

        // return the results
        return navigateUsesMap;
    }

    public QueryResult navigateUsedByToIteration(Iterated iteration,
            ConfigSpec configSpec)
            throws WTException, ConfigException {
        return navigateUsedByToIteration(iteration, true, configSpec);
    }

    public QueryResult navigateUsedByToIteration(Iterated iteration,
            boolean retrieveMaster,
            ConfigSpec configSpec)
            throws WTException, ConfigException {
        return navigateUsedByToIteration(iteration,
                IteratedUsageLink.class,
                retrieveMaster,
                configSpec);
    }

    /**
     * Finds the iterations that use this iteration's master, filtered by the config spec: it
     * navigates the master's usedBy role, applies the spec, re-selects per master with the same
     * spec, and returns either the selected iterations (retrieveMaster true) or their links.
     */
    public QueryResult navigateUsedByToIteration(Iterated iteration,
            Class iteratedUsageLinkClass,
            boolean retrieveMaster,
            ConfigSpec configSpec)
            throws WTException, ConfigException {
        // validate the parameters
        if (iteration == null || iteratedUsageLinkClass == null ||
            configSpec == null) {
            Object[] args = {
                    (iteration == null) ?
                    "iteration" :
                    (iteratedUsageLinkClass == null) ?
                    "iteratedUsageLinkClass" :
                    "configSpec"
            };

            throw new WTException(RESOURCE, "2", args);
        } else if (!IteratedUsageLink.class.isAssignableFrom(
                iteratedUsageLinkClass)) {
            throw new WTException(
                    "Invalid class:  " + iteratedUsageLinkClass +
                    " is not a child class of " +
                    IteratedUsageLink.class);
        }

        // use a project-terminal config spec when ProjectLink is installed
        ConfigSpec pTConfigSpec;
        // When ProjectLink is installed the caller's spec is wrapped in a project-terminal spec
        // built for this iteration; otherwise it is used as given.
        if (StructServerHelper.PROJECTLINK_INSTALLED) {
            pTConfigSpec = SandboxHelper.newProjectTerminalConfigSpec(iteration, configSpec);
        } else {
            pTConfigSpec = configSpec;
        }

        ObjectVector resultVector = new ObjectVector();

        // create a query spec to use to find the appropriate link instances
        Mastered iterationMaster = iteration.getMaster();
        // The class that fills the role opposite usedBy on the master's class is the query's
        // target class, and the link class joins it to the master.
        ClassInfo iterationMasterClassInfo =
                WTIntrospector.getClassInfo(iterationMaster.getClass());
        Class usedClass =
                iterationMasterClassInfo.getOtherSideRole("usedBy").getValidClass();
        QuerySpec configSpecQuerySpec =
                new QuerySpec(usedClass, iteratedUsageLinkClass);

        // apply the config spec search criteria to the query spec
        QuerySpec pTConfigSpecQuerySpec =
                pTConfigSpec.appendSearchCriteria(configSpecQuerySpec);

        // get the master query result
        QueryResult usedByMaster = null;
        Map latestIterationMap = null;
        QueryResult recoveredLinkMap = null;
        // Navigates from the master through usedBy; retrieveMaster is passed as the navigate's
        // flag, so true returns the role objects and false the links.
        QueryResult usedByInAllSessions =
                PersistenceHelper.manager.navigate(iterationMaster,
                "usedBy",
                pTConfigSpecQuerySpec,
                retrieveMaster);

        // With objects, the spec processes them directly and no links need recovering. With links,
        // their usedBy iterations are extracted and processed, and removeExtraLinks keeps only
        // links matching the processed iterations.
        if (retrieveMaster) {
            usedByMaster = pTConfigSpec.process(usedByInAllSessions);
            recoveredLinkMap = new QueryResult();
        } else {
            QueryResult usedByLinkInAllSessions = usedByInAllSessions;
            QueryResult usesInAllSessions = ConfigHelper.iterationsOf(usedByInAllSessions, "usedBy");
            usedByMaster = pTConfigSpec.process(usesInAllSessions);
            recoveredLinkMap = ConfigHelper.removeExtraLinks(usedByLinkInAllSessions, "usedBy", usedByMaster);
        }

        //
        // prepare for the in-memory config-specing
        //
        ObjectVector usedByMasterVector = new ObjectVector();

        // Collects the masters of the processed iterations; usedByMaster is reset afterwards
        // because the loop further down walks it again.
        while (usedByMaster.hasMoreElements()) {
            usedByMasterVector.addElement(((Iterated) usedByMaster.nextElement()).getMaster());
        }

        usedByMaster.reset();

        QueryResult usedByMasterInAllSessions =
                new QueryResult(usedByMasterVector);

        // find the latest iterations in the current session for each master
        QueryResult latestIteration =
                ConfigHelper.service.filteredIterationsOf(usedByMasterInAllSessions,
                pTConfigSpec);

        // Display identifier strings serve as keys; the first filtered iteration per identifier
        // wins, so repeats are dropped. Example: two filtered iterations with the same identifier
        // string keep only the first.
        latestIterationMap = new HashMap(latestIteration.size());
        latestIteration.reset();

        while (latestIteration.hasMoreElements()) {
            Iterated latestIterationInCurrentSession =
                    (Iterated) latestIteration.nextElement();
            String key = IdentityFactory.getDisplayIdentifier(latestIterationInCurrentSession).toString();

            //
            // put into a hashmap to filter out duplicates
            //
            if (!latestIterationMap.containsKey(key)) {
                latestIterationMap.put(key, latestIterationInCurrentSession);
            }
        }

        // Groups the recovered links by the display identifier of their usedBy iteration; with
        // retrieveMaster true the recovered result is empty, and so is this map.
        Map usedByLinkMap = new HashMap(recoveredLinkMap.size());
        recoveredLinkMap.reset();

        while (recoveredLinkMap.hasMoreElements()) {
            IteratedUsageLink usedByLink =
                    (IteratedUsageLink) recoveredLinkMap.nextElement();
            String roleBKey = IdentityFactory.getDisplayIdentifier(usedByLink.getUsedBy()).toString();
            List usedByLinkList = (List) usedByLinkMap.get(roleBKey);

            if (usedByLinkList == null) {
                usedByLinkList = new ArrayList();
                usedByLinkMap.put(roleBKey, usedByLinkList);
            }

            usedByLinkList.add(usedByLink);
        }

        //
        // now go through the original query result and get the latest iteration (in the current session configspec)
        // from the latest iteration map, if retrieveMaster=true, then put into the query result vector
        // if retrieveMaster=false, then lookup the link from usedByLinksMap and put into the query result
        // vector
        //
        Iterated latestCandidate;

        // Walks the processed iterations in their original order and keeps only those whose
        // identifier string matches a filtered iteration; unmatched ones are dropped from the
        // result.
        while (usedByMaster.hasMoreElements()) {
            latestCandidate =
                    (Iterated) latestIterationMap.get(IdentityFactory.getDisplayIdentifier((Iterated) usedByMaster.nextElement()).toString());

            if (latestCandidate != null) {
                // Objects mode adds the filtered iteration; links mode adds every link grouped
                // under that iteration's identifier, and none when the group is missing.
                if (retrieveMaster) {
                    resultVector.addElement(latestCandidate);
                } else {
                    List usedByLinkList =
                            (List) usedByLinkMap.get(IdentityFactory.getDisplayIdentifier(latestCandidate).toString());

                    if (usedByLinkList != null) {
                        for (Iterator usedByLinkIterator =
                                usedByLinkList.iterator();
                             usedByLinkIterator.hasNext();) {
                            resultVector.addElement(usedByLinkIterator.next());
                        }
                    }
                }
            }
        }

        return new QueryResult(resultVector);

    }

    public QueryResult navigateUsedBy(Mastered master)
            throws WTException {
        return navigateUsedBy(master, true);
    }

    public QueryResult navigateUsedBy(Mastered master, boolean retrieveIteration)
            throws WTException {
        return navigateUsedBy(master, IteratedUsageLink.class, retrieveIteration);
    }

    public QueryResult navigateUsedBy(Mastered master,
            Class iteratedUsageLinkClass,
            boolean retrieveIteration)
            throws WTException {
        return navigateUsedBy(master, iteratedUsageLinkClass, retrieveIteration, false);
    }

    /**
     * Finds the iterations using a master. addHiddenFilter reaches the helper as its removeDupes
     * argument, and the helper appends the hidden-object filter to the workable role A queries
     * only when that argument is false.
     */
    public QueryResult navigateUsedBy(Mastered master,
                                      Class iteratedUsageLinkClass,
                                      boolean retrieveIteration,
                                      boolean addHiddenFilter)
            throws WTException {

        // validate the parameters
        if ((master == null) || (iteratedUsageLinkClass == null)) {
            Object[] args = {
                    (master == null) ? "master" : "iteratedUsageLinkClass"
            };

            throw new WTException(RESOURCE, "2", args);
        } else if (!IteratedUsageLink.class.isAssignableFrom(
                iteratedUsageLinkClass)) {
            throw new WTException(
                    "Invalid class:  " + iteratedUsageLinkClass +
                    " is not a child class of " +
                    IteratedUsageLink.class);
        }

        // perform the navigate using the 1 - N method
        WTList usedByList = new WTArrayList();
        usedByList.add(master);

        ObjectVector resultVector = new ObjectVector();

        // retrieveIteration true asks for role A iterations, false for the link objects.
        NavigateUsedByOption option = navigateUsedByOption(retrieveIteration);

        WTKeyedMap usedByMap = navigateReferencedByOrUsedBy(usedByList,
                iteratedUsageLinkClass,
                option,
                addHiddenFilter);
        WTCollection usedByCollection =
                (WTCollection) usedByMap.get(master);

        if (usedByCollection != null) {
            for (Iterator usedByIterator =
                    usedByCollection.persistableCollection().iterator();
                 usedByIterator.hasNext();) {
                resultVector.addElement(usedByIterator.next());
            }
        }

        // return the result
        return new QueryResult(resultVector);
    }

    public WTKeyedMap navigateUsedBy(WTCollection masterCollection)
            throws WTException {
        return navigateUsedBy(masterCollection, true);
    }

    public WTKeyedMap navigateUsedBy(WTCollection masterCollection,
            boolean retrieveIteration)
            throws WTException {
        return navigateUsedBy(masterCollection, IteratedUsageLink.class, retrieveIteration);
    }

    public WTKeyedMap navigateUsedBy(WTCollection masterCollection,
            Class iteratedUsageLinkClass,
            boolean retrieveIteration)
            throws WTException {
        return navigateUsedBy(masterCollection, iteratedUsageLinkClass, retrieveIteration, false);
    }

    /**
     * Only Mastered elements of the collection are navigated; other elements are ignored. The
     * result maps each master to a WTList of using iterations or links, and masters with no rows
     * have no entry.
     */
    public WTKeyedMap navigateUsedBy(WTCollection masterCollection,
                                     Class iteratedUsageLinkClass,
                                     boolean retrieveIteration,
                                     boolean addHiddenFilter)
            throws WTException {

        WTCollection persistableCollection = masterCollection.subCollection(
                Mastered.class);

        // validate the parameters
        if ((persistableCollection == null) || (iteratedUsageLinkClass == null)) {
            Object[] args = {
                    (persistableCollection == null) ? "masters" : "iteratedUsageLinkClass"
            };

            throw new WTException(RESOURCE, "2", args);
        } else if (!IteratedUsageLink.class.isAssignableFrom(
                iteratedUsageLinkClass)) {
            throw new WTException(
                    "Invalid class:  " + iteratedUsageLinkClass +
                    " is not a child class of " +
                    IteratedUsageLink.class);
        }

        // perform the navigate using the N - M method
        NavigateUsedByOption option = navigateUsedByOption(retrieveIteration);

        WTKeyedMap usedByMap = navigateReferencedByOrUsedBy(persistableCollection,
                iteratedUsageLinkClass,
                option,
                addHiddenFilter);

        // return the result
        return usedByMap;
    }

    public int navigateUsedByCount(Mastered master)
            throws WTException {
        return navigateUsedByCount(master, IteratedUsageLink.class);
    }

    public int navigateUsedByCount(Mastered master, Class iteratedUsageLinkClass)
            throws WTException {
        return navigateUsedByCount(master, iteratedUsageLinkClass, false);
    }

    /**
     * Counts the usage links from latest using iterations to this master; a master with no rows
     * has no map entry and counts as 0.
     */
    public int navigateUsedByCount(Mastered master, Class iteratedUsageLinkClass, boolean addHiddenFilter)
            throws WTException {
        // validate the parameters
        if (master == null) {
            Object[] arg = { "master" };
            throw new WTException(RESOURCE, "2", arg);
        }

        // perform the navigate using the N - M method
        WTList master_list = new WTArrayList();
        master_list.add(master);

        WTKeyedMap usedByMap = navigateReferencedByOrUsedBy(master_list, iteratedUsageLinkClass, addHiddenFilter);

        Integer usedByCount = (Integer) usedByMap.get(master);

        return (usedByCount == null) ? 0 : usedByCount.intValue();
    }

    public WTKeyedMap navigateUsedByCount(WTCollection masterCollection)
            throws WTException {
        return navigateUsedByCount(masterCollection, IteratedUsageLink.class);
    }

    public WTKeyedMap navigateUsedByCount(WTCollection masterCollection,
            Class iteratedUsageLinkClass)
            throws WTException {
        return navigateUsedByCount(masterCollection, iteratedUsageLinkClass, false);
    }

    /**
     * Maps each master's reference to the number of links reaching it from latest using
     * iterations; the null check comes before subCollection so a null collection is reported
     * rather than dereferenced.
     */
    public WTKeyedMap navigateUsedByCount(WTCollection masterCollection,
                                          Class iteratedUsageLinkClass,
                                          boolean addHiddenFilter)
            throws WTException {

        // validate the parameters
        if ((masterCollection == null) || (iteratedUsageLinkClass == null)) {
            Object[] args = {
                    (masterCollection == null) ? "masters" : "iteratedUsageLinkClass"
            };

            throw new WTException(RESOURCE, "2", args);
        }

        WTCollection persistableCollection = masterCollection.subCollection(
                Mastered.class);

        if (!IteratedUsageLink.class.isAssignableFrom(
                iteratedUsageLinkClass)) {
            throw new WTException(
                    "Invalid class:  " + iteratedUsageLinkClass +
                    " is not a child class of " +
                    IteratedUsageLink.class);
        }

        // perform the navigate using the N - M method
        WTKeyedMap usedByMap = navigateReferencedByOrUsedBy(persistableCollection,
                iteratedUsageLinkClass,
                NavigateUsedByOption.RoleACounts,
                addHiddenFilter);

        // return the result
        return usedByMap;
    }

    /**
     * Config specs are varargs; all of them are passed on together to filteredIterationsOf for
     * each iteration.
     */
    public QueryResult navigateUsesToIteration(Iterated iteration,
            ConfigSpec... configSpec)
            throws WTException, ConfigException {
        return navigateUsesToIteration(iteration, true, configSpec);
    }

    public QueryResult navigateUsesToIteration(Iterated iteration,
            boolean retrieveMaster,
            ConfigSpec... configSpec)
            throws WTException, ConfigException {
        return navigateUsesToIteration(iteration,
                IteratedUsageLink.class,
                retrieveMaster,
                configSpec);
    }

    public QueryResult navigateUsesToIteration(Iterated iteration,
            Class iteratedUsageLinkClass,
            boolean retrieveMaster,
            ConfigSpec... configSpec)
            throws WTException, ConfigException {
        // validate the parameters
        if ((iteration == null) || (iteratedUsageLinkClass == null) ||
            (configSpec == null)) {
            Object[] args = {
                    (iteration == null) ? "iteration"
                    : ((iteratedUsageLinkClass == null) ? "iteratedUsageLinkClass"
                    : "configSpec")
            };

            throw new WTException(RESOURCE, "2", args);
        } else if (!IteratedUsageLink.class.isAssignableFrom(
                iteratedUsageLinkClass)) {
            throw new WTException(
                    "Invalid class:  " + iteratedUsageLinkClass +
                    " is not a child class of " +
                    IteratedUsageLink.class);
        }

        // perform the navigate using the 1 - N method
        WTList iterationList = new WTArrayList();
        iterationList.add(iteration);

        // get the map back using the 1-N method (returns Iterated -> QueryResult map)
        WTKeyedMap usesToIterationMap =
                navigateReferencesToIterationOrUsesToIteration(iterationList,
                "uses",
                iteratedUsageLinkClass,
                retrieveMaster,
                configSpec);
        // The helper only keys iterations that had links, so a missing entry becomes an empty
        // QueryResult.
        QueryResult usesToIterationResult = (QueryResult) usesToIterationMap.get(iteration);

        return (usesToIterationResult == null) ? new QueryResult() : usesToIterationResult;
    }

    public WTKeyedMap navigateUsesToIteration(WTCollection iterationCollection,
            ConfigSpec... configSpec)
            throws WTException, ConfigException {
        return navigateUsesToIteration(iterationCollection, true, configSpec);
    }

    public WTKeyedMap navigateUsesToIteration(WTCollection iterationCollection,
            boolean retrieveMaster,
            ConfigSpec... configSpec)
            throws WTException, ConfigException {
        return navigateUsesToIteration(iterationCollection,
                IteratedUsageLink.class,
                retrieveMaster,
                configSpec);
    }

    /**
     * Returns a map from each iteration with links to a QueryResult of config-spec-selected used
     * iterations, or of the matching links when retrieveMaster is false.
     */
    public WTKeyedMap navigateUsesToIteration(WTCollection iterationCollection,
            Class iteratedUsageLinkClass,
            boolean retrieveMaster,
            ConfigSpec... configSpec)
            throws WTException, ConfigException {
        // validate the parameters
        if ((iterationCollection == null) || (iteratedUsageLinkClass == null) ||
            (configSpec == null)) {
            Object[] args = {
                    (iterationCollection == null) ? "iteration"
                    : ((iteratedUsageLinkClass == null) ? "iteratedUsageLinkClass"
                    : "configSpec")
            };

            throw new WTException(RESOURCE, "2", args);
        } else if (!IteratedUsageLink.class.isAssignableFrom(
                iteratedUsageLinkClass)) {
            throw new WTException(
                    "Invalid class:  " + iteratedUsageLinkClass +
                    " is not a child class of " +
                    IteratedUsageLink.class);
        }

        // perform the navigate using the N - M method
        WTKeyedMap usesToIterationMap =
                navigateReferencesToIterationOrUsesToIteration(iterationCollection,
                "uses",
                iteratedUsageLinkClass,
                retrieveMaster,
                configSpec);

        return usesToIterationMap;
    }

    public QueryResult navigateReferences(Iterated referencingObject)
            throws WTException {
        return navigateReferences(referencingObject, true);
    }

    public QueryResult navigateReferences(Iterated referencingObject,
            boolean retrieveMaster)
            throws WTException {
        return navigateReferences(referencingObject, IteratedReferenceLink.class, retrieveMaster);
    }

    /**
     * Same path as navigateUses, but navigating the references role over IteratedReferenceLink
     * classes.
     */
    public QueryResult navigateReferences(Iterated referencingObject,
            Class iteratedReferenceLinkClass,
            boolean retrieveMaster)
            throws WTException {
        // validate the parameters
        if ((referencingObject == null) || (iteratedReferenceLinkClass == null)) {
            Object[] args = {
                    (referencingObject == null) ? "iteration" : "iteratedReferenceLinkClass"
            };

            throw new WTException(RESOURCE, "2", args);
        } else if (!IteratedReferenceLink.class.isAssignableFrom(
                iteratedReferenceLinkClass)) {
            throw new WTException(
                    "Invalid class:  " + iteratedReferenceLinkClass +
                    " is not a child class of " +
                    IteratedReferenceLink.class);
        }

        // perform the navigate using the 1 - N method
        WTList referencingObjectList = new WTArrayList();
        referencingObjectList.add(referencingObject);

        ObjectVector resultVector = new ObjectVector();

        WTKeyedMap navigateReferencesMap =
                navigateReferencesOrUses(referencingObjectList,
                "references",
                iteratedReferenceLinkClass,
                retrieveMaster);
        WTCollection navigateReferencesCollection =
                (WTCollection) navigateReferencesMap.get(referencingObject);

        if (navigateReferencesCollection != null) {
            for (Iterator navigateReferencesIterator =
                    navigateReferencesCollection.persistableCollection().iterator();
                 navigateReferencesIterator.hasNext();) {
                resultVector.addElement(navigateReferencesIterator.next());
            }
        }

        // return the result
        return new QueryResult(resultVector);
    }

    public WTKeyedMap navigateReferences(WTCollection referencingObjectCollection)
            throws WTException {
        return navigateReferences(referencingObjectCollection, true);
    }

    public WTKeyedMap navigateReferences(WTCollection referencingObjectCollection,
            boolean retrieveMaster)
            throws WTException {
        return navigateReferences(referencingObjectCollection,
                IteratedReferenceLink.class,
                retrieveMaster);
    }

    /**
     * Collection form; the result maps each iteration with links to its distinct referenced
     * objects, or to its links when retrieveMaster is false.
     */
    public WTKeyedMap navigateReferences(WTCollection referencingObjectCollection,
            Class iteratedReferenceLinkClass,
            boolean retrieveMaster)
            throws WTException {
        // validate the parameters
        if ((referencingObjectCollection == null) ||
            (iteratedReferenceLinkClass == null)) {
            Object[] args = {
                    (referencingObjectCollection == null) ? "iterations"
                    : "iteratedReferenceLinkClass"
            };

            throw new WTException(RESOURCE, "2", args);
        } else if (!IteratedReferenceLink.class.isAssignableFrom(
                iteratedReferenceLinkClass)) {
            throw new WTException(
                    "Invalid class:  " + iteratedReferenceLinkClass +
                    " is not a child class of " +
                    IteratedReferenceLink.class);
        }

        // perform the navigate using the N - M method
        WTKeyedMap navigateReferencesMap =
                navigateReferencesOrUses(referencingObjectCollection,
                "references",
                iteratedReferenceLinkClass,
                retrieveMaster);

        // return the results
        return navigateReferencesMap;
    }

    public QueryResult navigateReferencedBy(Mastered referencedObject)
            throws WTException {
        return navigateReferencedBy(referencedObject, true);
    }

    public QueryResult navigateReferencedBy(Mastered referencedObject,
            boolean retrieveIteration)
            throws WTException {
        return navigateReferencedBy(referencedObject,
                IteratedReferenceLink.class,
                retrieveIteration);
    }

    /**
     * Uses the three-argument helper, whose removeDupes is false, so workable role A queries
     * always get the hidden-object filter here.
     */
    public QueryResult navigateReferencedBy(Mastered referencedObject,
            Class iteratedReferenceLinkClass,
            boolean retrieveIteration)
            throws WTException {
        // validate the parameters
        if ((referencedObject == null) || (iteratedReferenceLinkClass == null)) {
            Object[] args = {
                    (referencedObject == null) ? "master"
                    : "iteratedReferenceLinkClass"
            };

            throw new WTException(RESOURCE, "2", args);
        } else if (!IteratedReferenceLink.class.isAssignableFrom(
                iteratedReferenceLinkClass)) {
            throw new WTException(
                    "Invalid class:  " + iteratedReferenceLinkClass +
                    " is not a child class of " +
                    IteratedReferenceLink.class);
        }

        // perform the navigate using the 1 - N method
        WTList referencedObjectList = new WTArrayList();
        referencedObjectList.add(referencedObject);

        ObjectVector resultVector = new ObjectVector();

        NavigateUsedByOption option =
                navigateUsedByOption(retrieveIteration);

        WTKeyedMap referencedByMap =
                navigateReferencedByOrUsedBy(referencedObjectList,
                iteratedReferenceLinkClass,
                option);
        WTCollection referencedByCollection =
                (WTCollection) referencedByMap.get(referencedObject);

        if (referencedByCollection != null) {
            for (Iterator navigateReferencesIterator =
                    referencedByCollection.persistableCollection().iterator();
                 navigateReferencesIterator.hasNext();) {
                resultVector.addElement(navigateReferencesIterator.next());
            }
        }

        // return the result
        return new QueryResult(resultVector);
    }

    public WTKeyedMap navigateReferencedBy(WTCollection referencedObjectCollection)
            throws WTException {
        return navigateReferencedBy(referencedObjectCollection, true);
    }

    public WTKeyedMap navigateReferencedBy(WTCollection referencedObjectCollection,
            boolean retrieveIteration)
            throws WTException {
        return navigateReferencedBy(referencedObjectCollection,
                IteratedReferenceLink.class,
                retrieveIteration);
    }

    /**
     * Non-master elements are dropped before navigation, and each master maps to the referencing
     * iterations or links.
     */
    public WTKeyedMap navigateReferencedBy(WTCollection referencedObjectCollection,
            Class iteratedReferenceLinkClass,
            boolean retrieveIteration)
            throws WTException {
        WTCollection persistableCollection =
                referencedObjectCollection.subCollection(Mastered.class);

        // validate the parameters
        if ((persistableCollection == null) ||
            (iteratedReferenceLinkClass == null)) {
            Object[] args = {
                    (persistableCollection == null) ? "masters"
                    : "iteratedReferenceLinkClass"
            };

            throw new WTException(RESOURCE, "2", args);
        } else if (!IteratedReferenceLink.class.isAssignableFrom(
                iteratedReferenceLinkClass)) {
            throw new WTException(
                    "Invalid class:  " + iteratedReferenceLinkClass +
                    " is not a child class of " +
                    IteratedReferenceLink.class);
        }

        // perform the navigate using the N - M method
        NavigateUsedByOption option = navigateUsedByOption(retrieveIteration);

        WTKeyedMap referencedByMap =
                navigateReferencedByOrUsedBy(persistableCollection,
                iteratedReferenceLinkClass,
                option);

        // return the result
        return referencedByMap;
    }

    public QueryResult navigateReferencesToIteration(Iterated referencingObject,
            ConfigSpec configSpec)
            throws WTException, ConfigException {
        return navigateReferencesToIteration(referencingObject, true, configSpec);
    }

    public QueryResult navigateReferencesToIteration(Iterated referencingObject,
            boolean retrieveMaster,
            ConfigSpec configSpec)
            throws WTException, ConfigException {
        return navigateReferencesToIteration(referencingObject,
                IteratedReferenceLink.class,
                retrieveMaster,
                configSpec);
    }

    /**
     * Navigates references, reduces links to their masters when needed, selects iterations per
     * master with the spec (project-terminal when ProjectLink is installed), passes both results
     * through recoverMissingMasters, and rebuilds link results from the original links when
     * retrieveMaster is false.
     */
    public QueryResult navigateReferencesToIteration(Iterated referencingObject,
            Class iteratedReferenceLinkClass,
            boolean retrieveMaster,
            ConfigSpec configSpec)
            throws WTException, ConfigException {
        // validate the parameters
        if ((referencingObject == null) || (iteratedReferenceLinkClass == null) ||
            (configSpec == null)) {
            Object[] args = {
                    (referencingObject == null) ? "iteration"
                    : ((iteratedReferenceLinkClass == null) ? "iteratedReferenceLinkClass"
                    : "configSpec")
            };

            throw new WTException(RESOURCE, "2", args);
        } else if (!IteratedReferenceLink.class.isAssignableFrom(
                iteratedReferenceLinkClass)) {
            throw new WTException(
                    "Invalid class:  " + iteratedReferenceLinkClass +
                    " is not a child class of " +
                    IteratedReferenceLink.class);
        }

        // perform the navigate using the 1 - N method
        QueryResult referencesTo =
                navigateReferences(referencingObject,
                iteratedReferenceLinkClass,
                retrieveMaster);
        QueryResult referencesToMasters = referencesTo;

        if (!retrieveMaster) {
            referencesToMasters = ConfigHelper.mastersOf(referencesTo, "references");
        }

        QueryResult referencesToIteration =
                ConfigHelper.service.filteredIterationsOf(referencesToMasters,
                StructServerHelper.PROJECTLINK_INSTALLED ? SandboxHelper.newProjectTerminalConfigSpec(referencingObject, configSpec) : configSpec);

        referencesToIteration =
                ConfigHelper.recoverMissingMasters(referencesToMasters,
                referencesToIteration);
        referencesToIteration =
                retrieveMaster ? referencesToIteration
                : ConfigHelper.buildConfigResultFromLinks(referencesTo,
                "references",
                referencesToIteration);
        return referencesToIteration;
    }

    public QueryResult navigateDescribes(Iterated describingObject)
            throws WTException {
        return navigateDescribes(describingObject, true);
    }

    public QueryResult navigateDescribes(Iterated describingObject,
            boolean retrieveMaster)
            throws WTException {
        return navigateDescribes(describingObject, IteratedDescribeLink.class, retrieveMaster);
    }

    /**
     * Runs the collection navigation for one iteration; the map can only hold that iteration, so
     * the first value is its result, and no value gives an empty result.
     */
    public QueryResult navigateDescribes(Iterated describingObject,
            Class iteratedDescribeLinkClass,
            boolean retrieveMaster)
            throws WTException {
        // validate the parameters
        if ((describingObject == null) || (iteratedDescribeLinkClass == null)) {
            Object[] args = {
                    (describingObject == null) ? "iteration"
                    : "iteratedDescribeLinkClass"
            };

            throw new WTException(RESOURCE, "2", args);
        } else if (!IteratedDescribeLink.class.isAssignableFrom(
                iteratedDescribeLinkClass)) {
            throw new WTException(
                    "Invalid class:  " + iteratedDescribeLinkClass +
                    " is not a child class of " +
                    IteratedDescribeLink.class);
        }

        // perform the navigate using the 1 - N method
        WTCollection describingObjectCollection = new WTArrayList(1);
        describingObjectCollection.add(describingObject);

        Map describesMap =
                navigateDescribes(describingObjectCollection,
                iteratedDescribeLinkClass,
                retrieveMaster);

        // return the result
        Iterator it = describesMap.values().iterator();

        return it.hasNext() ? toQueryResult((WTCollection) it.next()) : new QueryResult();
    }

    public WTKeyedMap navigateDescribes(WTCollection describingObjectCollection)
            throws WTException {
        return navigateDescribes(describingObjectCollection, true);
    }

    public WTKeyedMap navigateDescribes(WTCollection describingObjectCollection,
            boolean retrieveMaster) throws WTException {
        return navigateDescribes(describingObjectCollection,
                IteratedDescribeLink.class,
                retrieveMaster);
    }

    /**
     * Navigates to the objects on the describes role of the describe links, keeping only latest
     * far-side iterations that the user can read; see navigate.
     */
    public WTKeyedMap navigateDescribes(WTCollection describingObjectCollection,
            Class iteratedDescribeLinkClass,
            boolean retrieveMaster) throws WTException {
        String roleAttribute = "describes";

        return navigate(describingObjectCollection,
                iteratedDescribeLinkClass,
                retrieveMaster,
                roleAttribute);
    }

    public QueryResult navigateDescribedBy(Iterated describedObject)
            throws WTException {
        return navigateDescribedBy(describedObject, true);
    }

    public QueryResult navigateDescribedBy(Iterated describedObject,
            boolean retrieveMaster)
            throws WTException {
        return navigateDescribedBy(describedObject, IteratedDescribeLink.class, retrieveMaster);
    }

    public QueryResult navigateDescribedBy(Iterated describedObject,
            Class iteratedDescribeLinkClass,
            boolean retrieveMaster)
            throws WTException {
        // validate the parameters
        if ((describedObject == null) || (iteratedDescribeLinkClass == null)) {
            Object[] args = {
                    (describedObject == null) ? "iteration"
                    : "iteratedDescribeLinkClass"
            };

            throw new WTException(RESOURCE, "2", args);
        } else if (!IteratedDescribeLink.class.isAssignableFrom(
                iteratedDescribeLinkClass)) {
            throw new WTException(
                    "Invalid class:  " + iteratedDescribeLinkClass +
                    " is not a child class of " +
                    IteratedDescribeLink.class);
        }

        // perform the navigate using the 1 - N method
        WTCollection describedObjectCollection = new WTArrayList(1);
        describedObjectCollection.add(describedObject);

        Map describedByMap =
                navigateDescribedBys(describedObjectCollection,
                iteratedDescribeLinkClass,
                retrieveMaster);

        // return the result
        Iterator it = describedByMap.values().iterator();

        return it.hasNext() ? toQueryResult((WTCollection) it.next()) : new QueryResult();
    }

    public WTKeyedMap navigateDescribedBys(WTCollection describedObjectCollection)
            throws WTException {
        return navigateDescribedBys(describedObjectCollection, true);
    }

    public WTKeyedMap navigateDescribedBys(WTCollection describedObjectCollection,
            boolean retrieveMaster)
            throws WTException {
        return navigateDescribedBys(describedObjectCollection,
                IteratedDescribeLink.class,
                retrieveMaster);
    }

    /**
     * Same as navigateDescribes but toward the describedBy role.
     */
    public WTKeyedMap navigateDescribedBys(WTCollection describedObjectCollection,
            Class iteratedDescribeLinkClass,
            boolean retrieveMaster)
            throws WTException {

        String roleAttribute = "describedBy";

        return navigate(describedObjectCollection,
                iteratedDescribeLinkClass,
                retrieveMaster,
                roleAttribute);
    }

    /**
     * Turns the filtered iteration-to-objects map back into links: for each iteration with at
     * least one surviving object, only the links whose object on the given role is among them are
     * kept. Example: links to B.2 and C.1 with surviving objects [B.2] give [link to B.2].
     */
    private WTKeyedMap getIterationsToLinksMap(WTKeyedMap iterationsToMastersMap,
        String describedByOtherSideRole, WTKeyedMap iterationsToLinksMap) throws WTException {
        WTKeyedMap iterationsToLinksFilteredMap = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(iterationsToMastersMap.size()));
        Set entrySet = iterationsToMastersMap.entrySet();
        WTKeyedMap.WTEntry entry = null;
        Iterated iteration = null;
        WTList mastersList = null;
        WTCollection linksCollection = null;
        Iterator entries = entrySet.iterator();

        while (entries.hasNext()) {
            entry = (WTKeyedMap.WTEntry) entries.next();
            iteration = (Iterated) entry.getKeyAsPersistable();
            mastersList = (WTList) entry.getValue();
            linksCollection = new WTArrayList(mastersList.size());
            // An empty object list skips the put, so that iteration gets no entry at all rather
            // than an empty one.
            if ( mastersList.size() > 0 ) {
                WTSet links = (WTSet)iterationsToLinksMap.get(iteration);
                for (Iterator it = links.persistableCollection().iterator(); it.hasNext(); ) {
                    Link link = (Link)it.next();
                    Iterated otherSide = ((Iterated) link.getRoleObject(describedByOtherSideRole));
                    if( mastersList.contains(otherSide) ) {
                        linksCollection.add(link);
                    }
                }
                iterationsToLinksFilteredMap.put(iteration, linksCollection);
            }
        }

        return iterationsToLinksFilteredMap;
    }

    /**
     * Maps each iteration key of the given iteration-to-links map to the distinct role objects
     * found on the given role of its links.
     */
    private WTKeyedMap getIterationsToMastersMap(String roleMapping, WTKeyedMap iterationsToMastersMap) throws WTException {
        // Duplicates are dropped with a linear contains check, keeping first-seen order; the
        // values are WTArrayLists, so callers can cast them to WTList.
        WTKeyedMap describedObjectsMap =
                new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(iterationsToMastersMap.size()));
        Set entrySet = iterationsToMastersMap.entrySet();
        WTKeyedMap.WTEntry entry = null;
        Persistable iteration = null;
        WTCollection describedObjectsCollection = null;
        WTList iterationList = null;
        Link iterationAsDescribingLink = null;
        Object object = null;

        Iterator entries = entrySet.iterator();
        int i = 0;
        while (entries.hasNext()) {
            entry = (WTKeyedMap.WTEntry) entries.next();
            iteration = entry.getKeyAsPersistable();
            iterationList = (WTList) entry.getValue();
            i = 0;

            describedObjectsCollection = new WTArrayList(iterationList.size());
            while (i < iterationList.size()) {
                iterationAsDescribingLink =
                        (Link) iterationList.getPersistable(i);
                object = iterationAsDescribingLink.getRoleObject(roleMapping);
                if (! describedObjectsCollection.contains(object)) { //no dupes please
                    describedObjectsCollection.add(object);
                }
                i++;
            }

            describedObjectsMap.put(iteration, describedObjectsCollection);
        }

        return describedObjectsMap;
    }


    /**
     * For each iteration in the given links map, finds the latest iterations on the other side of
     * its describe links.
     *@param describedByOtherSideRole the role ("describes" or "describedBy") of the other side
     *@return WTKeyedMap whose keys are the iterations and whose values are the latest other side iterations
     */
    protected WTKeyedMap latestDescribes(Map linksMap, String describedByOtherSideRole) throws WTException {
        // filterOtherSideRoleObjects drops stale links and yields iteration to far-side objects;
        // each value is then turned into a QueryResult, reduced by latestDescribe, and converted
        // back to a collection.
        WTKeyedMap manyToOneOtherSideLinksMap = filterOtherSideRoleObjects(linksMap, describedByOtherSideRole);
        WTKeyedMap latestOtherSideIterationsByIteratedMap =
                new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(manyToOneOtherSideLinksMap.size()));
        Set entrySet = manyToOneOtherSideLinksMap.entrySet();
        WTKeyedMap.WTEntry entry = null;
        Iterated iteration = null;
        QueryResult linksQR = null;
        QueryResult latestIteratedQR = null;
        Iterator entries = entrySet.iterator();
        while (entries.hasNext()) {
            entry = (WTKeyedMap.WTEntry) entries.next();
            iteration = (Iterated) entry.getKeyAsPersistable();
            linksQR = toQueryResult((WTList)entry.getValue());

            latestIteratedQR = latestDescribe(iteration, linksQR);
            latestOtherSideIterationsByIteratedMap.put(iteration,
                                                       toWTCollection(latestIteratedQR));

        }
        return latestOtherSideIterationsByIteratedMap;
    }

    /**
     * Copies a collection into a QueryResult of persistables in iteration order; the Vector is
     * presized to the collection size.
     */
    private QueryResult toQueryResult(WTCollection wtCollection) throws WTException {
        ObjectVectorIfc ov = new ObjectVector(new Vector(wtCollection.size()));
        for( Iterator it = wtCollection.persistableIterator(); it.hasNext(); ) {
            ov.addElement(it.next());
        }
        return new QueryResult(ov);
    }

    /**
     * Drains the QueryResult into a new list; the QueryResult is left exhausted, not reset.
     */
    private WTCollection toWTCollection(QueryResult qr) {
        WTCollection wtc = new WTArrayList(qr.size());
        while(qr.hasMoreElements()) {
            wtc.add(qr.nextElement());
        }
        return wtc;
    }

    /**
     * Copies the links map into a WTKeyedMap, then for each entry finds the source iteration as
     * the other end of its first link and, when that source is latest, removes links whose far
     * side is not latest. Removal acts on the value sets themselves, which are the caller's map
     * values. Entries with empty link sets never set a source and are omitted.
     */
    private WTKeyedMap filterOtherSideRoleObjects(Map linksMap,
        String describedByOtherSideRole) throws WTException {
        WTKeyedMap wtKeyedMap = new WTKeyedHashMap(
                WTKeyedHashMap.getInitialCapacity(linksMap.size()));
        for( Iterator entries = linksMap.entrySet().iterator(); entries.hasNext(); ) {
            Map.Entry entry = (Map.Entry)entries.next();
            wtKeyedMap.put(entry.getKey(), entry.getValue());
        }

        // Collect the iterations and cache their filtered link sets by query key.
        WTCollection iterationCollection = new WTArrayList(wtKeyedMap.size());
        Map cache = new HashMap(wtKeyedMap.size());


        for (Iterator entries = wtKeyedMap.entrySet().iterator();
             entries.hasNext(); ) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) entries.next();
            WTSet iDLinks = (WTSet)entry.getValue();
            Iterated iteration = null;

            WTCollection deletes = new WTArrayList(iDLinks.size());

            for (Iterator links = iDLinks.persistableIterator(); links.hasNext(); ) {
                IteratedDescribeLink iDLink = (IteratedDescribeLink)links.next();
                if (iteration == null) {
                    iteration = (Iterated)iDLink.getOtherObject((Persistable)iDLink.getRoleObject(describedByOtherSideRole));
                    iterationCollection.add(iteration);
                }
                // Example: a latest source A.3 linked to B.1 (superseded) and B.2 (latest) keeps
                // only the B.2 link; a non-latest source A.2 keeps both links.
                if( iteration.isLatestIteration() &&
                    ! ((Iterated)iDLink.getRoleObject(describedByOtherSideRole)).isLatestIteration() ) {
                    deletes.add(iDLink);
                }
            }

            for (Iterator i = deletes.persistableIterator(); i.hasNext(); ) {
                iDLinks.remove(i.next());
            } // End filtering

            // The cache is keyed by the entry's query key and read back by the iteration's object
            // identifier, so the lookup relies on the two matching for the same object.
            cache.put(entry.getKeyAsQueryKey(), iDLinks);
        }

        // Build new map from the collected information
        WTKeyedMap qrByObject =
                new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(wtKeyedMap.size()));
        // The result maps each source iteration to the far-side objects of its remaining links, in
        // link order.
        for (Iterator i = iterationCollection.persistableIterator(); i.hasNext(); ) {
            Persistable iteration = (Persistable)i.next();
            WTSet iDLinks = (WTSet)cache.get(PersistenceHelper.getObjectIdentifier(iteration));
            WTCollection objects = new WTArrayList(iDLinks.size());
            for (Iterator links = iDLinks.persistableCollection().iterator(); links.hasNext(); ) {
                IteratedDescribeLink iDLink = (IteratedDescribeLink)links.next();
                objects.add(iDLink.getRoleObject(describedByOtherSideRole));
            }
            qrByObject.put(iteration, objects);
        }

        return qrByObject;
    }

    /**
     * Reduces a QueryResult of iterations to the latest ones that are visible from the context
     * of the given iteration and readable by the current user.
     *@param iteratedFromRepo the iteration whose context is used for filtering
     *@param referenceFromRepo the QueryResult of iterations to filter
     *@return the filtered latest iterations
     */
    protected QueryResult latestDescribe(Iterated iteratedFromRepo,
                                         QueryResult referenceFromRepo) throws WTException {

        // Lookup map from object identifier to iteration, used to resolve predecessors.
        Map ids = new HashMap(referenceFromRepo.size());
        // Indexes the input iterations by object identifier so a working copy's predecessor can be
        // resolved later; the result is reset because the config spec reads it again.
        while (referenceFromRepo.hasMoreElements()) {
            Iterated i = (Iterated)referenceFromRepo.nextElement();
            ids.put(PersistenceHelper.getObjectIdentifier(i), i);
        }
        referenceFromRepo.reset();

        // MultipleLatestConfigSpec keeps the latest iterations of the input; the hidden and
        // project checks below act on that reduced set.
        MultipleLatestConfigSpec latestConfigSpec = new MultipleLatestConfigSpec(true);
        QueryResult latestReference = latestConfigSpec.process(referenceFromRepo);

        WTContainerRef iteratedContainer = null;
        if( iteratedFromRepo instanceof WTContained ) {
            iteratedContainer = ((WTContained)iteratedFromRepo).getContainerReference();
        }
        // The source counts as in a project when its container reference's class is Project2 or a
        // supertype of it; a non-contained source is never in a project.
        boolean iteratedWIP = iteratedContainer != null ? iteratedContainer.getReferencedClass().isAssignableFrom(Project2.class) : false; // Is the iteration in a project?

        boolean iteratedIsHidden = SandboxHelper.isObjectHidden(iteratedFromRepo);

        ObjectVector swissCheeseQR = new ObjectVector();

        HashMap projectObjectMap = new HashMap(latestReference.size());
        HashMap fakeLinkMap = new HashMap(latestReference.size());
        HashSet projectLinkSet = new HashSet(latestReference.size());

        while (latestReference.hasMoreElements()) {
            Iterated p = (Iterated)latestReference.nextElement();
            boolean hiddenObject = SandboxHelper.isObjectHidden(p);

            // If the iteration is not hidden, skip hidden objects
            if (!iteratedIsHidden && hiddenObject) {
                // A visible source never sees hidden objects; a hidden source keeps both hidden
                // and visible ones.
                continue;
            }

            // Skip objects in project containers other than the iteration's own project
            if( !(iteratedWIP && p instanceof WTContained && ((WTContained)p).getContainerReference().equals(iteratedContainer)) && p instanceof WTContained && ((WTContained)p).getContainerReference().getReferencedClass().isAssignableFrom(Project2.class) ) {
                // Skips any object whose container is a project unless the source is in a project
                // and the object shares the source's container. Non-project objects and
                // same-project objects pass this test.
                continue;
            }
            // swissCheeseQR now holds the candidates; some non-project ones may still be removed
            // by the duplicate check below.
            swissCheeseQR.addElement(p);

            // When working in a project, split the objects from the same project from the others.
            if( iteratedWIP && p instanceof WTContained ) {
                // Only when the source is in a project: same-project objects go to fakeLinkMap
                // with their master key; the others, all non-project by now, go to
                // projectObjectMap keyed by their id as BigDecimal, the type the queries below
                // return, with their master keys in projectLinkSet.
                if(((WTContained)p).getContainerReference().equals(iteratedContainer)) {
                    // objects in the iteration's own project, keyed to their master key
                    fakeLinkMap.put(p, p.getMasterReference().getKey());
                }
                // other objects, keyed by their id, with their master keys collected
                else {
                    projectObjectMap.put(BigDecimal.valueOf(PersistenceHelper.getObjectIdentifier(p).getId()), p);
                    projectLinkSet.add(p.getMasterReference().getKey());
                }
            }
        }

        // If objects from the iteration's own project were found, remove the other objects that
        // are already represented by sandbox copies of the same masters.
        if( !fakeLinkMap.isEmpty() ) {
            // Only same-project objects sharing a master with a non-project candidate are
            // examined; hidden ones contribute ids grouped by class, visible ones contribute
            // branch ids.
            Map objectsInProjects = new HashMap();
            long[] labelBranchIds = new long[latestReference.size()];
            int labelIndex = 0;

            for (Iterator objectIts = fakeLinkMap.keySet().iterator(); objectIts.hasNext(); ) {
                Iterated object = (Iterated)objectIts.next();
                if( projectLinkSet.contains(fakeLinkMap.get(object)) ) {
                    if( SandboxHelper.isObjectHidden(object) ) {
                        // A hidden working copy contributes its predecessor's id, looked up in the
                        // input index, rather than its own.
                        if( object instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable)object) ) {
                            addToObjectsInProjectsMap((Iterated)ids.get(object.getIterationInfo().getPredecessor().getKey()), objectsInProjects);
                        }
                        else {
                            addToObjectsInProjectsMap(object, objectsInProjects);
                        }
                    }
                    else {
                        // A visible object contributes its branch id, or its predecessor's branch
                        // id when it is a working copy; labelIndex counts the filled slots of an
                        // array sized to the latest result.
                        labelBranchIds[labelIndex++] = object instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable)object) ? ((Iterated)ids.get(object.getIterationInfo().getPredecessor().getKey())).getBranchIdentifier() : object.getBranchIdentifier();
                    }
                }
            }
            if( objectsInProjects.size() > 0 || labelIndex > 0 ) {
                QueryResult dupeCheckQueryResult = new QueryResult();

                // One sub-query per concrete class selects ids of latest iterations of that class
                // whose branch is among the branches reached by SandboxCheckinLink from the hidden
                // project objects' ids; descendants are excluded so each class is matched exactly
                // once.
                if( objectsInProjects.size() > 0 ) {
                    // One sub-query per class of hidden project objects.
                    Object[] persistClasses = objectsInProjects.keySet().toArray();
                    CompositeQuerySpec compositeSpec = new CompositeQuerySpec();
                    compositeSpec.setAdvancedQueryEnabled(true);

                    for (int i = 0; i < persistClasses.length; i++) {
                        try {
                            QuerySpec qsSandboxObjects = new QuerySpec();

                            // Branch ids of the objects checked in from these project objects.
                            Class qsClass = (Class)persistClasses[i];
                            QuerySpec qsWIPLinks = new QuerySpec();
                            qsWIPLinks.setAdvancedQueryEnabled(true);
                            int linkIndex = qsWIPLinks.appendClassList(SandboxCheckinLink.class, false);
                            int wipIndex = qsWIPLinks.appendClassList(qsClass, false);
                            qsWIPLinks.setDescendantsIncluded(false, wipIndex);

                            qsWIPLinks.appendSelectAttribute("iterationInfo.branchId", wipIndex, false);
                            // Role A of the check-in link is matched against the hidden ids, and
                            // its role B joins to the class whose branch id is selected.
                            qsWIPLinks.appendWhere(new SearchCondition(SandboxCheckinLink.class, "roleAObjectRef.key.id", convertToArrayOfLongs((Set)objectsInProjects.get(qsClass))), new int[]{linkIndex});
                            qsWIPLinks.appendAnd();
                            qsWIPLinks.appendWhere(new SearchCondition(SandboxCheckinLink.class, "roleBObjectRef.key.id", Iterated.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{linkIndex, wipIndex});

                            // Ids of the latest iterations on those branches.
                            qsSandboxObjects.setAdvancedQueryEnabled(true);
                            int qsClassIndex[] = new int[]{qsSandboxObjects.appendClassList(qsClass, false)};
                            qsSandboxObjects.setDescendantsIncluded(false, qsClassIndex[0]);

                            qsSandboxObjects.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", 0, false);
                            qsSandboxObjects.appendWhere(VersionControlHelper.getSearchCondition(qsClass, true), qsClassIndex);
                            qsSandboxObjects.appendAnd();
                            qsSandboxObjects.appendWhere(new SearchCondition(new ClassAttribute(qsClass, "iterationInfo.branchId"), "IN", new SubSelectExpression(qsWIPLinks)), qsClassIndex);
                            compositeSpec.addComponent(qsSandboxObjects);
                        }
                        catch(WTPropertyVetoException wtpe) {
                            throw new WTException(wtpe);
                        }
                    }
                    QueryResult sandboxObjectsQuery = PersistenceServerHelper.manager.query(compositeSpec);
                    dupeCheckQueryResult.append(sandboxObjectsQuery.getObjectVectorIfc());
                }

                // Ids of the originals that the visible project objects were checked out from.
                if( labelIndex > 0 ) {
                    // Selects the role A ids of SandboxCheckoutLink rows whose role B branch id is
                    // among the visible objects' branch ids.
                    QuerySpec labelObjectsSpec = new QuerySpec();
                    labelObjectsSpec.setAdvancedQueryEnabled(true);
                    int labelIndex2 = labelObjectsSpec.appendClassList(SandboxCheckoutLink.class, false);
                    labelObjectsSpec.appendWhere(new SearchCondition(SandboxCheckoutLink.class, "roleBObjectRef.key.branchId", labelBranchIds), new int[]{labelIndex2});
                    labelObjectsSpec.appendSelectAttribute("roleAObjectRef.key.id", 0, false);
                    QueryResult labelObjectsQuery = PersistenceServerHelper.manager.query(labelObjectsSpec);
                    dupeCheckQueryResult.append(labelObjectsQuery.getObjectVectorIfc());
                }
                // Remove every object whose id was found.
                while (dupeCheckQueryResult.hasMoreElements()) {
                    // Both queries select one id column, read as BigDecimal; an id found in
                    // projectObjectMap removes that non-project candidate. Example: same-project X
                    // and library object Y share master M; if Y's id 500 comes back, Y is removed
                    // and X stays.
                    Object[] dupe = (Object[])dupeCheckQueryResult.nextElement();
                    BigDecimal dupeId = (BigDecimal)dupe[0];

                    if( projectObjectMap.containsKey(dupeId) ) {
                        swissCheeseQR.removeElement(projectObjectMap.get(dupeId));
                    }
                }
            }
        }

        QueryResult cheeseQR = new QueryResult(swissCheeseQR);

        ObjectVector convQR = new ObjectVector();

        // Get rid of objects the user cannot read from the final list.
        while (cheeseQR.hasMoreElements()) {
            // Each survivor is checked for READ; NotAuthorizedException drops it without error,
            // while any other exception propagates.
            Iterated i = (Iterated)cheeseQR.nextElement();

            try {
                AccessControlHelper.manager.checkAccess(i, AccessPermission.READ);
                convQR.addElement(i);
            } catch (NotAuthorizedException nae) {
                 // do nothing
            }
        }
        return new QueryResult(convQR);
    }

    /**
     * Unboxes each Long of the set into a primitive array for an IN condition; the set's iteration
     * order decides the array order.
     */
    private long[] convertToArrayOfLongs(Set<Long> ids) throws WTException {
        long[] result = new long[ids.size()];
        Object[] values = ids.toArray();
        for (int i = 0; i < values.length; i++) {
            result[i] = (Long) values[i];
        }
        return result;
    }

    /**
     * Groups object ids by concrete class, creating each class's set on first use, so the caller
     * can build one query per class.
     */
    private void addToObjectsInProjectsMap(Iterated iteration, Map<Class, Set<Long>> objectsInProjects) {
        Set ids = objectsInProjects.get(iteration.getClass());
        if (ids == null) {
            ids = new HashSet();
            objectsInProjects.put(iteration.getClass(), ids);
        }
        ids.add(PersistenceHelper.getObjectIdentifier(iteration).getId());
    }

    /**
     * An empty predecessor map means none of the new iterations has a predecessor, and nothing is
     * copied. On revise the derived-from map replaces the predecessor map; the copy result is then
     * passed with the same map to copyNonLatestCheckoutRoleBLinks.
     */
    protected void copyLinksForNewIterations(WTCollection newIterations)
            throws WTException {

        // Copy link instances from the previous iteration to the new iteration
        WTValuedMap iterations = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(newIterations.size()));
        WTValuedMap predecessorMap = VersionControlHelper.getPredecessors(newIterations, true);
        if(predecessorMap.size() == 0)
            return;
        //when revising, copy from the derived-from iterations instead of the predecessors
        if(StructCopyLinkUtility.isRevise(predecessorMap))
        {
            iterations = getDerivedFroms(newIterations);
        }
        else
        {
            iterations = predecessorMap;
        }
        StructCopyLinkEntryHelper.copyNonLatestCheckoutRoleBLinks(iterations,
                StructCopyLinkEntryHelper.copyLinksForNewIterations(iterations));

        return;
    }

    /**
     * Builds a map from each working copy to the latest iteration of its original copy, then
     * copies links along that map.
     */
    protected void copyLinksForAbandonedIterations(WTCollection workingCopies) throws WTException {
        WTValuedMap newIterations = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(workingCopies.size())); //Map<workingCopy, latestOrigIter>
        WTValuedMap originals = (WTValuedHashMap)SandboxHelper.service.getWorkingCopyToOriginalCopyRefMap(workingCopies); // Map<workingCopy, origIter>
        WTValuedMap latestOrigIters = VersionControlHelper.service.getLatestIterations(originals.wtValues(), false);

        for (Iterator wcQKeys = originals.wtKeySet().persistableIterator(); wcQKeys.hasNext();) {
            Object wcQKey = wcQKeys.next();
            newIterations.put(wcQKey, latestOrigIters.get(originals.get(wcQKey)));
        }

        StructCopyLinkEntryHelper.copyLinksForNewIterations(newIterations);
    }

    /**
     * Each entry maps a new iteration's derived-from object to the new iteration; two new
     * iterations derived from the same object leave only the last one in the map.
     */
    private WTValuedMap getDerivedFroms(WTCollection newIterations) throws WorkInProgressException, WTException {
        // Maps the derived-from object of each new iteration to the new iteration.
        WTValuedMap iterations = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(newIterations.size()));
        Iterator iter = newIterations.persistableIterator();

        while (iter.hasNext()) {
            Iterated newIteration = (Iterated)iter.next();

            iterations.put(StructCopyLinkEntryHelper.getDerivedFrom(newIteration), newIteration);
        }
        return iterations;
    }


    /**
     * True when the collection holds at least one usage, reference or describe link; other
     * persistables alone do not trigger validation.
     */
    private boolean hasLinkTypesToValidate(WTCollection targetCollection) {
        boolean hasUsageLinks = targetCollection.containsInstance(IteratedUsageLink.class) ? true : false;
        boolean hasReferenceLinks = targetCollection.containsInstance(IteratedReferenceLink.class) ? true : false;
        boolean hasDescribeLinks = targetCollection.containsInstance(IteratedDescribeLink.class) ? true : false;

        return (hasUsageLinks || hasReferenceLinks || hasDescribeLinks) ? true : false;
    }

    /**
     * getRoles returns two parallel lists; index i pairs a link's owning iteration with the master
     * on its other side. A pair where that master is the iteration's own master throws, naming the
     * first such iteration. Example: part P.2 using master P is rejected.
     */
    private void doReflexiveValidation(WTCollection collection) throws WTException {
        List roles = getRoles(collection) ; // each elem. of roles is a list.

        List usedBysUses = (List) roles.get(0) ;
        List usesMasters = (List) roles.get(1) ;

        int size = usedBysUses.size() ;
        for (int i = 0 ; i < size ; i++) {
            if (PersistenceHelper.isEquivalent(
                    (Persistable)usesMasters.get(i),
                    ((Iterated)usedBysUses.get(i)).getMaster()))
            {
                DisplayIdentity displayIdentity = IdentityFactory.getDisplayIdentity((Persistable)usedBysUses.get(i)) ;

                Object[] param = {displayIdentity.toString()} ;

                WTException e = new WTException(RESOURCE,
                        "0",
                        param) ;

                throw e ;
            }
        }

        return ;
    }

    /**
     * Collects the describedBy of each link in link order and refreshes them with locking on and
     * access checks left enabled; the new list keeps that order for setDescribedBys, which pairs
     * it position by position with the links.
     */
    private WTList queryLatestIterations(WTCollection describeLinks) throws WTException {

        int collSize = describeLinks.size();

        WTList latest = new WTArrayList(collSize, 2);
        for (Iterator it = describeLinks.persistableIterator(); it.hasNext(); ) {
            IteratedDescribeLink iDLink = (IteratedDescribeLink)it.next();
            latest.add(iDLink.getDescribedBy());
        }

        RefreshSpec spec = new RefreshSpec();
        try {
            spec.setDeleteAction(4);
            spec.setLock(true);
            spec.setDisableAccess(false);
        }
        catch(WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        CollectionsHelper.manager.refresh(latest, spec);
        // copy the refreshed objects into a brand new list
        WTList latestItt = new WTArrayList(latest.size());
        latestItt.addAll(latest);
        return latestItt;
    }

    /**
     * Walks the links and the refreshed iterations in step; both derive from the same collection
     * iterated in the same order, so position i of each belongs together.
     */
    private WTList setDescribedBys(WTCollection describeLinks, WTList latestIterations)
            throws WTException
    {
        WTList describedBys = new WTArrayList(describeLinks.size());
        Iterator links = describeLinks.persistableIterator();
        Iterator latests = latestIterations.persistableIterator();
        try {
            while (links.hasNext()) {
                IteratedDescribeLink link = (IteratedDescribeLink)links.next();
                link.setDescribedBy((Iterated)latests.next());
                describedBys.add(link);
            }
        }
        catch(WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        return describedBys;
    }

    /**
     * With access enforcement off, restored in finally, builds extra links for checked-out
     * describedBy objects: a link to a checked-out original is duplicated to point at its working
     * copy, and a link to a working copy is duplicated once for each original mapped to it.
     * Nothing checked out gives an empty list.
     */
    private WTCollection getOtherDescribeLinks(WTList iterations, Iterator describeLinks)
            throws WTException {
        WTCollection newDescribeLinks = null;
        boolean accessIsEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            WTValuedMap latestToCheckedOut =
                    WorkInProgressHelper.service.getCheckedOutToWorkingMap(iterations.subCollection(Workable.class));
            boolean hasCheckedOutIterations = (latestToCheckedOut.size() == 0) ? false : true;
            // If there are no checked out iterations then there are no links to duplicate.
            if (!hasCheckedOutIterations) {
                return new WTArrayList(0);
            }
            /*
             * Duplicate every link whose describedBy is a checked-out original or working copy,
             * pointing the duplicate at the other copy.
             */
            WTValuedMap refreshedMap =
                    (WTValuedMap) CollectionsHelper.manager.refresh(latestToCheckedOut);
            Collection entries = refreshedMap.entrySet();

            newDescribeLinks = new WTArrayList(refreshedMap.size());
            WTValuedMap.WTValuedEntry mapping = null;

            while (describeLinks.hasNext()) {
                IteratedDescribeLink dLink = (IteratedDescribeLink)describeLinks.next();
                Iterated describedBy = dLink.getDescribedBy();
                if (refreshedMap.containsKey(describedBy)) {
                    IteratedDescribeLink newLink = (IteratedDescribeLink)dLink.duplicate();
                    newLink.setDescribedBy((Iterated)refreshedMap.getPersistable(describedBy));
                    newDescribeLinks.add(newLink);
                } else if (refreshedMap.containsValue(describedBy)) {
                    // A working copy is a map value, so the entries are scanned linearly to find
                    // every original whose value equals it.
                    Iterator valueMaps = entries.iterator();
                    while (valueMaps.hasNext()) {
                        mapping = (WTValuedMap.WTValuedEntry)valueMaps.next();
                        if (mapping.getValueAsPersistable().equals(describedBy)) {
                            IteratedDescribeLink newLink = (IteratedDescribeLink)dLink.duplicate();
                            newLink.setDescribedBy((Iterated)mapping.getKeyAsPersistable());
                            newDescribeLinks.add(newLink);
                        }
                    }
                }
            }
        }
        catch(WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(accessIsEnforced);
        }
        return newDescribeLinks;
    }

    /**
     * Inserts the WIP duplicates; only when there were some does it go on to duplicate links for
     * sandbox counterparts, using the describedBy list extended with the originals of working
     * copies.
     */
    private void insertDuplicateLinks(WTCollection links, WTList describes)
            throws WTException {
        WTCollection duplicateLinks = getOtherDescribeLinks(describes, links.persistableIterator());
        if (duplicateLinks.size() > 0) {
            PersistenceServerHelper.manager.insert(duplicateLinks);
            // Process describeLinks where a sourceObject has a corresponding
            // checked out working copy in sandbox.
            insertSandboxLinkDuplicates(formatOriginalCopies(describes), links);
        }
    }

    /**
     * True for an object checked out to a sandbox or for a sandbox working copy.
     */
    private boolean isCheckedOutToSandbox(Iterated source)
            throws WTException {
        return (SandboxHelper.isCheckedOutToSandbox(source) || source instanceof Versioned && SandboxHelper.isSandboxWorkingCopyNoDBHack((Versioned)source)) ? true : false;
    }

    /**
     * Splits the objects into sandbox working copies and the rest, expands working copies through
     * originalCopy and the rest through workingCopy, and merges the maps; when both exist, the
     * second's entries override equal keys of the first. No results give an empty HashMap.
     */
    private Map getOtherSideSandboxObjects(WTCollection originalVersions)
            throws WTException {
        WTCollection origins = null;
        WTCollection wcs = null;
        // Split the version objects apart to find the appropriate other side
        for (Iterator vers = originalVersions.persistableIterator(); vers.hasNext();) {
            Versioned version = (Versioned)vers.next();
            if (SandboxHelper.isSandboxWorkingCopyNoDBHack(version)) {
                if (wcs == null) {
                    wcs = new WTArrayList();
                }
                wcs.add(version);
            } else {
                if (origins == null) {
                    origins = new WTArrayList();
                }
                origins.add(version);
            }
        }
        Map wcMap = null;
        Map originMap = null;
        if (wcs != null) {
            wcMap = PersistenceServerHelper.expand(wcs, "originalCopy", SandboxCheckoutLink.class);
        }
        if (origins != null) {
            originMap = PersistenceServerHelper.expand(origins, "workingCopy", SandboxCheckoutLink.class);
        }
        Map phantoms = null;
        if (wcMap != null) {
            phantoms = wcMap;
        }
        if (originMap != null) {
            if (phantoms != null) {
                phantoms.putAll(originMap);
            } else {
                phantoms = originMap;
            }
        }
        if(phantoms == null) {
            phantoms = new HashMap(0);
        }
        return phantoms;
    }

    /**
     * Selects the inputs that are in a sandbox, finds their counterparts, and for each link whose
     * describedBy has counterparts inserts one duplicate per counterpart. The duplicate list is
     * passed to insert even when empty.
     */
    private void insertSandboxLinkDuplicates(WTCollection iterations, WTCollection links) throws
            WTException {
        WTCollection workables = null;
        // Collect the iterations that are checked out to or working copies in a sandbox
        for (Iterator objects = iterations.persistableIterator(); objects.hasNext();) {
            Iterated iteration = (Iterated)objects.next();
            if (isCheckedOutToSandbox(iteration)) {
                if (workables == null) {
                    workables = new WTArrayList();
                }
                workables.add(iteration);
            }
        }
        if (workables != null) {
            Map duplicates = getOtherSideSandboxObjects(workables);
            WTCollection duplicateLinks = new WTArrayList();
            // Duplicate each link for every sandbox counterpart of its describedBy
            for (Iterator describedByLinks = links.persistableIterator(); describedByLinks.hasNext();) {
                IteratedDescribeLink describeLink = (IteratedDescribeLink)describedByLinks.next();
                // The map from getOtherSideSandboxObjects is keyed by the expanded objects, and
                // each value is a WTList of counterparts.
                if (duplicates.containsKey(describeLink.getDescribedBy())) {
                    WTList additional = (WTList)duplicates.get(describeLink.getDescribedBy());
                    int s = additional.size();
                    for (int i = 0; i < s; i++) {
                        IteratedDescribeLink additionalLink = (IteratedDescribeLink)describeLink.duplicate();
                        try {
                            additionalLink.setDescribedBy((Iterated)additional.getPersistable(i));
                        }
                        catch (WTPropertyVetoException wtpve) {
                            throw new WTException(wtpve);
                        }
                        duplicateLinks.add(additionalLink);
                    }
                }
            }
            PersistenceServerHelper.manager.insert(duplicateLinks);
        }
    }

    /**
     * With access enforcement off, returns the inputs followed by, for each input, its checked-out
     * original when it is a working copy in the refreshed checkout map, or else the input itself.
     */
    private WTList formatOriginalCopies(WTList describes) throws WTException {
        boolean accessIsEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        // Adds the checked-out originals of any working copies in the list.
        WTList foundIterateds = null;
        try {
            WTValuedMap objectToWC = WorkInProgressHelper.service.getCheckedOutToWorkingMap(describes.subCollection(Workable.class));
            WTValuedMap objectToIterations = (WTValuedMap)CollectionsHelper.manager.refresh(objectToWC);
            foundIterateds = new WTArrayList(describes.size(), 2);
            foundIterateds.addAll(describes);
            for (Iterator ascendChecks = describes.persistableIterator(); ascendChecks.hasNext();) {
                Object hopefullyRO = ascendChecks.next();
                // The original is found by a linear scan of the map entries for the one whose
                // working copy equals this input.
                if (hopefullyRO instanceof Workable && objectToIterations.containsValue(hopefullyRO)) {
                    Workable roleA = null;
                    for (Iterator valuedMaps = objectToIterations.entrySet().iterator(); valuedMaps.hasNext();) {
                        WTValuedMap.WTValuedEntry mapping = (WTValuedMap.WTValuedEntry)valuedMaps.next();
                        Workable testItem = (Workable)mapping.getValueAsPersistable();
                        if (testItem.equals(hopefullyRO)) {
                            roleA = (Workable)mapping.getKeyAsPersistable();
                            break;
                        }
                    }
                    foundIterateds.add(roleA);
                } else {
                    foundIterateds.add(hopefullyRO);
                }
            }
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(accessIsEnforced);
        }
        return foundIterateds;
    }

    /**
     * Store and modify re-point links at refreshed describedBy objects, and store also adds
     * duplicates for checked-out counterparts; delete removes matching links on the other side of
     * checked-out or sandbox describedBy objects. An empty collection does nothing.
     */
    private void handleDescribeLinks(WTCollection targetCollection,
            boolean isPreStore, boolean isUpdate) throws WTException {
        if (targetCollection.size() == 0) {
            return;
        }
        if (isPreStore) {
            boolean allLatests = true;
            Iterator describeLinks = targetCollection.persistableIterator();
            while (describeLinks.hasNext()) {
                IteratedDescribeLink describeLink =
                        (IteratedDescribeLink)describeLinks.next();

                if (! describeLink.getDescribes().isLatestIteration()) {
                    allLatests = false;
                    break;
                }
            }

            // only re-point the links when every describes side is the latest iteration
            if( allLatests) {
                // Re-pointing runs only when every link's describes side is the latest iteration;
                // a single non-latest describes side skips the whole batch.
                WTList originalDescribedBys = queryLatestIterations(targetCollection);
                WTList replacedList = setDescribedBys(targetCollection, originalDescribedBys);
                // Modify only re-points; duplicate links are created on store alone.
                if( !isUpdate) {
                    insertDuplicateLinks(replacedList, originalDescribedBys);
                }
            }
        }
        else {
            // Delete the matching describe links that point at the other side (WIP or sandbox copy)
            // of the describedBy objects of the links being deleted.

            WTKeyedMap wipCascadeDeletes = new WTKeyedHashMap();
            // Two passes over the deleted links: the first, with checkWIP true, collects WIP
            // checked-out far sides, the second sandbox ones; each pass maps a far side to the set
            // of its deleted links.
            WTSet wipWorkables = new WTHashSet();
            populateObjectsExtraDeleteWork(targetCollection, wipCascadeDeletes, wipWorkables, true);

            WTKeyedMap sandboxCascadeDeletes = new WTKeyedHashMap();
            WTSet sandboxWorkables = new WTHashSet();
            populateObjectsExtraDeleteWork(targetCollection, sandboxCascadeDeletes, sandboxWorkables, false);

            // Nothing to cascade when neither pass found a far side.
            if (wipWorkables.size() == 0 && sandboxWorkables.size() == 0) {
                return;
            }

            WTKeyedMap wipMatches = getWIPOtherDescribedByLinksMap(wipWorkables, wipCascadeDeletes);
            WTKeyedMap sandboxMatches = getSandboxOtherDescribedByLinksMap(sandboxWorkables, sandboxCascadeDeletes);
            // Sandbox matches are put after WIP ones, so for a far side present in both, the
            // sandbox set replaces the WIP set.
            WTKeyedMap matchedMap = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(wipMatches.size() + sandboxMatches.size()));
            matchedMap.putAll(wipMatches);
            matchedMap.putAll(sandboxMatches);

            cleanupLinks(matchedMap);
        }
    }

    private void populateObjectsExtraDeleteWork(WTCollection targetCollection, WTKeyedMap matchMapping, WTSet workables, boolean checkWIP) throws WTException {
        for (Iterator objs = targetCollection.persistableIterator(); objs.hasNext();) {
            IteratedDescribeLink smartLink = (IteratedDescribeLink)objs.next();

            // Handle only if we're looking at workable items
            WTReference workableRef = smartLink.getRoleBObjectRef();
            // Only links whose role B class is Workable or Interoperable go on to the checkout
            // tests.
            Class refClass = workableRef != null ? workableRef.getReferencedClass() : null;

            if( Workable.class.isAssignableFrom(refClass) || Interoperable.class.isAssignableFrom(refClass) ) {
                Iterated target = (Iterated)smartLink.getRoleBObject();
                // isWIP needs the WIP pass and a checked-out Workable; isSandbox is true in either
                // pass for a sandbox working copy and, in the sandbox pass, also for an object
                // checked out to a sandbox.
                boolean isWIP = checkWIP && target instanceof Workable && WorkInProgressHelper.isCheckedOut((Workable)target) ? true : false;
                boolean isSandbox = (!checkWIP && SandboxHelper.isCheckedOutToSandbox(target)) || (target instanceof Versioned && SandboxHelper.isSandboxWorkingCopyNoDBHack((Versioned)target)) ? true : false;

                // If this matches our scope then process it
                if( isWIP || isSandbox ) {
                    workables.add(target);
                    // The set for a target is created on first sight and reused, so several
                    // deleted links to the same far side collect together.
                    WTSet mappings = matchMapping.get(target) != null ? (WTSet)matchMapping.get(target) : new WTHashSet();
                    mappings.add(smartLink);
                    if( matchMapping.get(target) == null ) {
                        matchMapping.put(target, mappings);
                    }
                }
            }
        }
    }

    /**
     * For sandbox far sides, finds their checkout counterparts and maps each counterpart to the
     * deleted links of the far side it came from, so cleanupLinks can remove links pointing at the
     * counterpart.
     */
    private WTKeyedMap getSandboxOtherDescribedByLinksMap(WTSet sandboxWorkables, WTKeyedMap sandboxCascadeDeletes) throws WTException {
        if (sandboxWorkables.size() == 0) {
            return new WTKeyedHashMap(0);
        }
        WTKeyedMap sandboxMatches = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(sandboxWorkables.size()));

        WTCollection wcs = new WTHashSet();
        WTCollection origins = new WTHashSet();
        // Map of predecessors to the sandbox working copies they belong to.
        Map wcMadedDirtyMap = new HashMap();
        // A sandbox working copy that is also a WIP working copy is replaced by its predecessor,
        // which is remembered so its deleted links can be found under the working copy later. The
        // set named origins holds working copies or predecessors, and wcs holds the rest.
        for (Iterator objs = sandboxWorkables.persistableIterator(); objs.hasNext();) {
            Versioned sandboxObject = (Versioned)objs.next();
            boolean isWC = SandboxHelper.isSandboxWorkingCopyNoDBHack(sandboxObject);
            if (isWC && sandboxObject instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable)sandboxObject)) {
                origins.add(sandboxObject.getIterationInfo().getPredecessor());
                wcMadedDirtyMap.put(sandboxObject.getIterationInfo().getPredecessor(), sandboxObject);
            }
            else if (isWC) {
                origins.add(sandboxObject);
            }
            else {
                wcs.add(sandboxObject);
            }
        }
        // Navigate the sandbox checkout links from both sides
        Map checkouts = PersistenceServerHelper.expand(origins, "originalCopy", SandboxCheckoutLink.class);
        // origins is expanded through originalCopy and wcs through workingCopy, both over
        // SandboxCheckoutLink.
        Map checkins = PersistenceServerHelper.expand(wcs, "workingCopy", SandboxCheckoutLink.class);

        Map combinedLinkEndpoints = new HashMap();
        if (checkouts != null) {
            // Re-key the checkout results by the iterations themselves
            WTSet originReferences = new WTHashSet(WTHashSet.getInitialCapacity(checkouts.size()), 2);
            // Checkout results are keyed by version reference; re-keying by the iteration objects
            // lets them merge with the check-in results in one map.
            originReferences.addAll(checkouts.keySet());
            Map refreshedCheckouts = new HashMap(WTHashSet.getInitialCapacity(checkouts.size()));
            for (Iterator origins2 = originReferences.persistableIterator(); origins2.hasNext();) {
                Iterated pop = (Iterated)origins2.next();
                refreshedCheckouts.put(pop, checkouts.get(VersionReference.newVersionReference(pop)));
            }
            combinedLinkEndpoints.putAll(refreshedCheckouts);
        }
        if (checkins != null) {
            combinedLinkEndpoints.putAll(checkins);
        }

        // For each endpoint and each of its checkout links, the other end receives the deleted
        // links registered for the endpoint, or for the WIP working copy that endpoint stands in
        // for.
        for (Iterator wcKeys = StructServerHelper.inflateLinksAndRoleObjects(combinedLinkEndpoints).entrySet().iterator(); wcKeys.hasNext();) {
            WTKeyedMap.WTEntry wcKey = (WTKeyedMap.WTEntry)wcKeys.next();
            Workable roleAtarget = (Workable)wcKey.getKeyAsPersistable();
            // Add these to the other side target list
            for (Iterator dirtyLinks = ((WTList)wcKey.getValue()).persistableIterator(); dirtyLinks.hasNext();) {
                Workable roleBtarget = (Workable)((SandboxCheckoutLink)dirtyLinks.next()).getOtherObject((Persistable)roleAtarget);
                WTSet currentPairs = sandboxMatches.get(roleBtarget) != null ? (WTSet)sandboxMatches.get(roleBtarget) : new WTHashSet();
                Object probableG_obj = null;
                WTSet cascades;
                if (wcMadedDirtyMap.get(ObjectReference.newObjectReference(roleAtarget)) != null) {
                    probableG_obj = wcMadedDirtyMap.get(ObjectReference.newObjectReference(roleAtarget));
                    cascades = sandboxCascadeDeletes.get(probableG_obj) != null ? (WTSet)sandboxCascadeDeletes.get(probableG_obj) : new WTHashSet();
                } else {
                    cascades = sandboxCascadeDeletes.get(roleAtarget) != null ? (WTSet)sandboxCascadeDeletes.get(roleAtarget) : new WTHashSet();
                }
                currentPairs.addAll(cascades);
                sandboxMatches.put(roleBtarget, currentPairs);
            }
        }
        return sandboxMatches;
    }

    /**
     * For WIP far sides: when the original has deleted links they are filed under its working
     * copy, otherwise the working copy's deleted links are filed under the original. Working
     * copies are restored first so the map values are loaded objects.
     */
    private WTKeyedMap getWIPOtherDescribedByLinksMap(WTSet wipWorkables, WTKeyedMap wipCascadeDeletes) throws WTException {
        if (wipWorkables.size() == 0) {
            return new WTKeyedHashMap(0);
        }

        WTKeyedMap wipMatches = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(wipWorkables.size()));
        WTValuedMap checkedOutToWorkingMap = WorkInProgressHelper.service.getCheckedOutToWorkingMap(wipWorkables);
        CollectionsServerHelper.manager.restore(checkedOutToWorkingMap.wtValues());

        for (Iterator wipItr = checkedOutToWorkingMap.entrySet().iterator(); wipItr.hasNext();) {
            WTValuedMap.WTValuedEntry wipObjects = (WTValuedMap.WTValuedEntry)wipItr.next();
            Workable origin = (Workable)wipObjects.getKeyAsPersistable();
            Workable wc = (Workable)wipObjects.getValueAsPersistable();

            // Links deleted from the original match the working copy, and vice versa.
            boolean originHasLinks = wipCascadeDeletes.get(origin) != null ? true : false;
            Workable filterTarget = originHasLinks ? wc : origin;
            WTSet smartLinks = originHasLinks ? (WTSet)wipCascadeDeletes.get(origin) : (WTSet)wipCascadeDeletes.get(wc);

            WTSet smartLinksAlive = new WTHashSet();
            for (Iterator links = smartLinks.persistableIterator(); links.hasNext();) {
                smartLinksAlive.add((IteratedDescribeLink)links.next());
            }
            WTSet smartLinkTargets = wipMatches.get(filterTarget) != null ? (WTSet)wipMatches.get(filterTarget) : new WTHashSet();
            smartLinkTargets.addAll(smartLinksAlive);
            wipMatches.put(filterTarget, smartLinkTargets);
        }
        return wipMatches;
    }

    /**
     * For each far side and its set of deleted links, queries per link class the links of that
     * class from the deleted links' role A objects to the far side, unions them, refreshes with
     * access disabled, and removes what was found. Example: deleting A.1 to B while B is checked
     * out as B' removes A.1's same-class links to B'.
     */
    private void cleanupLinks(WTKeyedMap matchedMap) throws WTException {
        if (matchedMap.size() == 0) {
            return;
        }

        // Build one query per link class for the links between the deleted links' describes
        // objects and the matched other side objects
        List pipeline = new ArrayList(matchedMap.size());

        for (Iterator otherSideGobjs = matchedMap.entrySet().iterator(); otherSideGobjs.hasNext();) {
            WTKeyedMap.WTEntry deleteLinks = (WTKeyedMap.WTEntry)otherSideGobjs.next();
            Iterated otherSide = (Iterated)deleteLinks.getKeyAsPersistable();
            WTSet gonnaDiesLinks = (WTSet)deleteLinks.getValue();

            WTSet gonnaDies = new WTHashSet();
            for (Iterator steelArches = gonnaDiesLinks.persistableIterator(); steelArches.hasNext();) {
                gonnaDies.add(((IteratedDescribeLink)steelArches.next()).getRoleAObject());
            }

            // Role A ids of all deleted links for this far side feed an IN condition;
            // classIterator yields one query per concrete link class present in the set.
            long[] gonnaDie = gonnaDies.toIdArray();
            for (Iterator gonnaDieClasses = gonnaDiesLinks.classIterator(); gonnaDieClasses.hasNext();) {
                Class gonnaDieClass = (Class)gonnaDieClasses.next();
                QuerySpec qs = new QuerySpec();
                int matches = qs.appendClassList(gonnaDieClass, false);
                int[] linkClass = new int[]{matches};

                qs.appendSelect(new ClassAttribute(gonnaDieClass, "thePersistInfo.theObjectIdentifier.classname"), linkClass, false);
                qs.appendSelect(new ClassAttribute(gonnaDieClass, "thePersistInfo.theObjectIdentifier.id"), linkClass, false);

                qs.appendWhere(new SearchCondition(gonnaDieClass, "roleAObjectRef.key.id", gonnaDie), linkClass);
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(gonnaDieClass, "roleBObjectRef.key.id", new long[]{PersistenceHelper.getObjectIdentifier(otherSide).
                                                                                            getId()}), linkClass);

                pipeline.add(qs);
            }
        }
        // Results land in a WTHashSet, so a link returned by two union members is removed once.
        WTHashSet orphaned = new WTHashSet();
        PersistenceServerHelper.manager.query(VersionControlServerHelper.getStatementSpec(pipeline, SetOperator.UNION_ALL), orphaned);

        RefreshSpec rs = new RefreshSpec();
        try {
            rs.setDisableAccess(true);
            rs.setLinkAction(64);
        }
        catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        CollectionsHelper.manager.refresh(orphaned, rs);
        PersistenceServerHelper.manager.remove(orphaned);
    }

    /**
     * Collects, for every describe, usage and reference link, the iteration on the owning side
     * and the master on the other side, as two parallel lists.
     */
    private List<List<Persistable>> getRoles(WTCollection iteratedCollection)
            throws WTException {


        // Describe links contribute the describes iteration and the describedBy master, usage
        // links usedBy and uses, reference links referencedBy and references; both lists are
        // filled in that kind order, so their indexes stay aligned.
        WTCollection usageLinksCollection =
                iteratedCollection.subCollection(IteratedUsageLink.class);
        WTCollection referenceLinksCollection =
                iteratedCollection.subCollection(IteratedReferenceLink.class);
        WTCollection describeLinksCollection =
                iteratedCollection.subCollection(IteratedDescribeLink.class);
        int usages = usageLinksCollection.size();
        int references = referenceLinksCollection.size();
        int describes = describeLinksCollection.size();
        int size = usages + references + describes;

        List usedBys = new ArrayList(size);
        List<Persistable> uses = new ArrayList(size);

        Iterator describeIt = null;
        IteratedDescribeLink describeLink = null;

        if (describes > 0) {
            describeIt = describeLinksCollection.persistableIterator();

            for (int i = 0; i < describes; i++) {
                describeLink = (IteratedDescribeLink)describeIt.next();
                usedBys.add(describeLink.getDescribes());
                uses.add(describeLink.getDescribedBy().getMaster());
            }
        }

        if (usages > 0) {
            describeIt = usageLinksCollection.persistableIterator();

            for (int i = 0; i < usages; i++) {
                IteratedUsageLink usedByLink =
                        (IteratedUsageLink)describeIt.next();
                usedBys.add(usedByLink.getUsedBy());
                uses.add(usedByLink.getUses());
            }
        }

        if (references > 0) {
            describeIt = referenceLinksCollection.persistableIterator();

            for (int i = 0; i < references; i++) {
                IteratedReferenceLink referencedByLink =
                        (IteratedReferenceLink)describeIt.next();
                usedBys.add(referencedByLink.getReferencedBy());
                uses.add(referencedByLink.getReferences());
            }
        }

        List<List<Persistable>> lop = new ArrayList<List<Persistable>>(2);
        lop.add(usedBys);
        lop.add(uses);

        return lop;
    }

    private void initializeValidateLinkAction(Object eventObject) throws WTException {

        // Only WTCollection targets holding at least one of the three link kinds are validated;
        // anything else returns at once.
        WTCollection targetCollection = null;
        PersistenceManagerEvent pemEvent = (PersistenceManagerEvent)eventObject;
        Object object = pemEvent.getEventTarget();

        if ((object instanceof WTCollection) &&
            hasLinkTypesToValidate((WTCollection)object)) {
            targetCollection = (WTCollection)object;
        } else {
            return;
        }

        String eventType = pemEvent.getEventType();
        // Only PRE_STORE and PRE_MODIFY count as store-or-modify; PRE_DELETE leaves both flags
        // false.
        boolean isModifyOperation = eventType.equals("PRE_MODIFY");
        boolean isStoreOrModifyOperation = eventType.equals("PRE_STORE") ||
                                  isModifyOperation;


        validateLinkAction(targetCollection, isStoreOrModifyOperation, isModifyOperation);

        // The ModifyProductStructureSummaryEvent needs to get this information if the event target contains
        // usage links.
        WTCollection usageLinks = targetCollection.subCollection(IteratedUsageLink.class);

        if (usageLinks.size() <= 0) { // No PS links to report on
            return;
        }

        ModifyProductStructureSummaryEvent summaryEvent =
                ModifyProductStructureSummaryEvent.getSummaryEvent();

        // The PRE_DELETE test is separate from the PRE_STORE one, so a store contributes
        // ADD_RELATIONSHIP and then CHANGE_RELATIONSHIP_QUANTITY, a modify only the latter, and a
        // delete only REMOVE_RELATIONSHIP.
        if (eventType.equals("PRE_STORE")) {
            summaryEvent.contribute(usageLinks, "ADD_RELATIONSHIP");
        }
        if (eventType.equals("PRE_DELETE")) {
            summaryEvent.contribute(usageLinks, "REMOVE_RELATIONSHIP");
        } else {
            summaryEvent.contribute(usageLinks, "CHANGE_RELATIONSHIP_QUANTITY");
        }
    }

    /**
     * Gathers the three link kinds into one WTHashSet and inflates it so links and their role
     * objects are loaded together; other objects in the input are left out of the result.
     */
    private WTCollection inflateLinksAndRoleObjects(WTCollection links) throws WTException {
        WTCollection inflated =
                new WTHashSet();

        WTCollection usageLinks = null;
        WTCollection referenceLinks = null;
        WTCollection describeLinks = null;

        usageLinks =
                links.subCollection(IteratedUsageLink.class);
        referenceLinks =
                links.subCollection(IteratedReferenceLink.class);
        describeLinks =
                links.subCollection(IteratedDescribeLink.class);

        inflated.connectAll(usageLinks);
        inflated.connectAll(referenceLinks);

        inflated.connectAll(describeLinks);

        inflated.inflate();

        return inflated;
    }

    /**
     * Collects the owning iteration of each link (usedBy, referencedBy or describes) unless it was
     * persisted in the current transaction; only those reach prepareForModification.
     */
    private WTCollection getIterationsNotPersistedInTrx(WTCollection iterationContainingLinks) throws WTException {
        WTCollection iterations = new WTHashSet(WTHashSet.getInitialCapacity(iterationContainingLinks.size()));
        for (Iterator objects = iterationContainingLinks.persistableIterator();
             objects.hasNext();) {
            Object link = objects.next();
            Iterated iteration = null;
            if (link instanceof IteratedUsageLink) {
                iteration = ((IteratedUsageLink)link).getUsedBy();
            } else if (link instanceof IteratedReferenceLink) {
                iteration = ((IteratedReferenceLink)link).getReferencedBy();
            } else if (link instanceof IteratedDescribeLink) {
                iteration = ((IteratedDescribeLink)link).getDescribes();
            }
            if (iteration != null &&
                !(PersistenceServerHelper.isPersistedInTransaction(PersistenceHelper.getObjectIdentifier(iteration)))) {
                iterations.add(iteration);
            }
        }
        return iterations;
    }

    /**
     * Order: inflate; on store or modify check organization and role-object containers, the
     * container check receiving true on store and false on modify; handle describe links unless
     * the ignore key is TRUE; prepare owning iterations; finally reject self-links on store or
     * modify, after re-pointing, so the check sees the new describedBy objects.
     */
    protected void validateLinkAction(WTCollection originalCollection,
            boolean isStoreOrModifyOperation,
            boolean isModifyOperation)
            throws WTException {

        WTCollection inflatedTargetCollection = inflateLinksAndRoleObjects(originalCollection);

        if (isStoreOrModifyOperation) {
            StructServerHelper.validateInSameOrg(originalCollection);
            StructServerHelper.validateRoleObjectContainers(inflatedTargetCollection,
                    !isModifyOperation);
        }

        Boolean skipDescribeLinkInvalidation =
                (Boolean)Transaction.getGlobalMap().get(STRUCT_SERVICE_DESCRIBELINK_IGNORE_KEY);
        if (skipDescribeLinkInvalidation == null || Boolean.FALSE.equals(skipDescribeLinkInvalidation)) {
            handleDescribeLinks(inflatedTargetCollection.subCollection(
                    IteratedDescribeLink.class), isStoreOrModifyOperation, isModifyOperation);
        }

        PersistenceHelper.manager.prepareForModification(getIterationsNotPersistedInTrx(inflatedTargetCollection));

        if (isStoreOrModifyOperation) {
            // reject links whose two sides belong to the same master
            doReflexiveValidation(inflatedTargetCollection);
        }

    }


    /**
     * Builds one component of the used-by query. iterationClass receives a class from the input
     * collection, the role B side, and masterClass receives a role A class; each table covers
     * exactly its class, so components for a superclass and a subclass do not return the same row
     * twice.
     */
    private QuerySpec buildBasicNavigateReferencedByOrUsedByQuerySpec(WTCollection iterationCollection,
                                                                      Class iterationClass,
                                                                      Class masterClass,
                                                                      Class mappingClass,
                                                                      NavigateUsedByOption navigateUsedByOption)
            throws WTException {
        QuerySpec qs = new QuerySpec();

        // append the master class to the query spec from clause
        int masterClassIndex = qs.appendClassList(masterClass, false);

        // exclude its sub-classes

        excludeSubClasses(masterClass, qs, masterClassIndex);

        // append the iteration class to the query spec from clause
        int iterationClassIndex = qs.appendClassList(iterationClass, false);

        // exclude its sub-classes

        excludeSubClasses(iterationClass, qs, iterationClassIndex);

        // append the link class to the query spec from clause
        int mappingClassIndex = qs.appendClassList(mappingClass, false);

        // append the link class of type roleMapping
        String roleMapping = IteratedUsageLink.class.isAssignableFrom(
                mappingClass) ? "uses" :
                             "references";
        // The link's uses or references role joins to the input class and its usedBy or
        // referencedBy role joins to the role A class, chosen by whether the link class is a usage
        // link.
        qs.appendJoin(mappingClassIndex, roleMapping, iterationClassIndex);

        // append the link class of type roleMappingReverse

        String roleMappingReverse =
                IteratedUsageLink.class.isAssignableFrom(
                        mappingClass) ? "usedBy" : "referencedBy";
        qs.appendJoin(mappingClassIndex, roleMappingReverse, masterClassIndex);

        // append the iteration search condition
        qs.appendWhere(new SearchCondition(iterationClass,
                "thePersistInfo.theObjectIdentifier.id",
                iterationCollection.subCollection(iterationClass, false).toIdArray()),
                new int[] {
                iterationClassIndex
        });
        // Rows are limited to input objects of this exact class and to the latest iterations on
        // the role A side.
        qs.appendAnd();

        // append the master search condition
        qs.appendWhere(VersionControlHelper.getSearchCondition(masterClass, true),
                new int[] {
                masterClassIndex
        });

        // append the select clause fields
        if (navigateUsedByOption == NavigateUsedByOption.RoleACounts) {
            // Count mode selects the role B object's class and id, so each row comes back as a
            // reference counted per object; the other modes select the link's class and id so rows
            // come back as links.
            qs.appendSelect(new ClassAttribute(iterationClass,
                    "thePersistInfo.theObjectIdentifier.classname"), false);
            qs.appendSelect(new ClassAttribute(iterationClass,
                    "thePersistInfo.theObjectIdentifier.id"), false);
        } else {
            qs.appendSelect(new ClassAttribute(mappingClass,
                    "thePersistInfo.theObjectIdentifier.classname"), false);
            qs.appendSelect(new ClassAttribute(mappingClass,
                    "thePersistInfo.theObjectIdentifier.id"), false);
        }

        // done
        return qs;
    }

    /**
     * Excludes every valid subclass other than the class itself from the table at index, so the
     * table matches only rows of that exact class.
     */
    private void excludeSubClasses(Class superClass, QuerySpec qs, int index)
            throws WTException {
        try {
            Vector subClassInfos = DatabaseInfoUtilities.getValidSubClassInfos(superClass);
            List excludedClasses = new ArrayList();
            for (int i = 0; i < subClassInfos.size(); i++) {
                Class businessClass = ((ClassInfo)subClassInfos.get(i)).getBusinessClass();
                if (businessClass != superClass) {
                    excludedClasses.add(businessClass);
                }
            }
            ClassTableExpression classTableExpression =
                    (ClassTableExpression)qs.getFromClause().getTableExpressionAt(index);
            classTableExpression.setExcludedDescendants(excludedClasses);
        }
        catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
    }

    /**
     * Appends the hidden object filter for the first class of the query. Subclasses may override
     * this to add a different filter.
     */
    protected void addTerminalWhereStatementToBasicNavigateReferencedByOrUsedByQuerySpec(QuerySpec qs, Class masterClass)
            throws WTException {
        // Index 0 is the role A class, because buildBasicNavigateReferencedByOrUsedByQuerySpec
        // appends that class first.
        SandboxHelper.addHiddenObjectFilter(qs, qs.getClassAt(0), 0, LogicalOperator.AND);
    }

    /**
     * Removes duplicate iterations from the given results when filtered is true.
     */
    protected QueryResult removeDupesFromNavigateReferencedByOrUsedByResults(QueryResult navigateResults, boolean filtered) {
        if (!filtered) {
            return navigateResults;
        }

        // Keeps the first iteration for each object identifier, in the original order; the input
        // QueryResult is consumed.
        HashSet masterOids = new HashSet(navigateResults.size());
        ObjectVector updatedResults = new ObjectVector();
        while (navigateResults.hasMoreElements()) {
            Iterated resultObject = (Iterated)navigateResults.nextElement();

            if (masterOids.add(PersistenceHelper.getObjectIdentifier(resultObject))) {
                updatedResults.addElement(resultObject);
            }
        }
        return new QueryResult(updatedResults);
    }

    /**
     * Count-mode overload: the boolean is the removeDupes flag, and RoleACounts is fixed.
     */
    private WTKeyedMap navigateReferencedByOrUsedBy(WTCollection iterationCollection,
            Class mappingClass,
            boolean removeDupes)
            throws WTException {
        return navigateReferencedByOrUsedBy(iterationCollection,
                mappingClass,
                NavigateUsedByOption.RoleACounts,
                removeDupes);
    }

    /**
     * Overload with removeDupes false, so workable role A queries always get the hidden-object
     * filter.
     */
    private WTKeyedMap navigateReferencedByOrUsedBy(WTCollection iterationCollection,
            Class mappingClass,
            NavigateUsedByOption navigateUsedByOption)
            throws WTException {
        return navigateReferencedByOrUsedBy(iterationCollection, mappingClass, navigateUsedByOption, false);
    }

    /**
     * Core used-by and referenced-by navigation: finds the role A classes that link to the input,
     * builds one query per input class and role A class, runs them as one statement, and folds the
     * rows into a map keyed by role B object.
     */
    private WTKeyedMap navigateReferencedByOrUsedBy(WTCollection iterationCollection,
                                                    Class mappingClass,
                                                    NavigateUsedByOption navigateUsedByOption,
                                                    boolean removeDupes)
            throws WTException {
        Class iterationClass =
                WTIntrospector.getLinkInfo(mappingClass).getRoleA().getValidClassInfo().getBusinessClass();
        List newRoleAClasses = new ArrayList();
        List workableRoleAClasses = new ArrayList();

        // No role A classes means no links to any input object, and an empty map returns before
        // any query is built.
        List masterClasses = getRoleAClasses(mappingClass, iterationCollection);
        int numberOfMasterClasses = masterClasses.size();
        if (numberOfMasterClasses == 0) {
            return new WTKeyedHashMap();
        }

        // process each master class
        for (int i = 0; i < masterClasses.size(); i++) {
            // Workable role A classes are kept apart because only their queries may get the
            // hidden-object filter.
            Class masterClass = (Class)masterClasses.get(i);
            if (Workable.class.isAssignableFrom(masterClass)) {
                workableRoleAClasses.add(masterClass);
            } else {
                newRoleAClasses.add(masterClass);
            }
        }

        int numberOfClasses = 0;
        // Counts the distinct classes in the input; a compound union is needed when there is more
        // than one role A class or more than one input class.
        for (Iterator i = iterationCollection.classIterator(); i.hasNext(); ++numberOfClasses, i.next())
            ;

        CompoundQuerySpec cqs = null;
        // If there is more than one query we need to use a CompoundQuerySpec
        if ((workableRoleAClasses.size() + newRoleAClasses.size()) > 1 || numberOfClasses > 1) {
            cqs = new CompoundQuerySpec();
            cqs.setAdvancedQueryEnabled(true);
            try {
                // set the set operator
                cqs.setSetOperator(SetOperator.UNION_ALL);
            }
            catch (WTPropertyVetoException wtpve) {
                throw new WTException(wtpve);
            }
        }

        // With exactly one component, qs is the only query and runs by itself; with more, each is
        // added to cqs and the compound runs instead.
        QuerySpec qs = null;
        for (Iterator i = iterationCollection.classIterator(); i.hasNext();) {
            Class iterationClassIterator = (Class)i.next();
            // build the query spec(s)
            for (int j = 0; j < newRoleAClasses.size(); j++) {
                qs = buildBasicNavigateReferencedByOrUsedByQuerySpec(iterationCollection,
                        iterationClassIterator,
                        (Class)newRoleAClasses.
                        get(j),
                        mappingClass,
                        navigateUsedByOption);
                if (cqs != null) {
                    cqs.addComponent(qs);
                }
            }
            for (int j = 0; j < workableRoleAClasses.size(); j++) {
                qs = buildBasicNavigateReferencedByOrUsedByQuerySpec(iterationCollection,
                        iterationClassIterator,
                        (Class)workableRoleAClasses.
                        get(j),
                        mappingClass,
                        navigateUsedByOption);
                if (!removeDupes) {
                    addTerminalWhereStatementToBasicNavigateReferencedByOrUsedByQuerySpec(qs, (Class)workableRoleAClasses.get(j));
                }
                if (cqs != null) {
                    cqs.addComponent(qs);
                }
            }
        }

        // execute the query
        WTArrayList results = new WTArrayList();
        // The ResultProcessor returned is the results list itself, read below as a WTCollection.
        ResultProcessor rsp =
                PersistenceHelper.manager.find(cqs != null ? cqs : qs,
                results);
        //
        WTKeyedMap fromToMap = new WTKeyedHashMap();

        try {
            for (Iterator resultsIterator =
                    (navigateUsedByOption == NavigateUsedByOption.RoleACounts) ?
                    ((WTCollection)rsp).iterator() :
                    ((WTCollection)rsp).persistableIterator();
                 resultsIterator.hasNext();) {
                // Object and link modes group by the link's role B master, adding role A
                // iterations or the link itself; count mode adds one per row for the selected
                // reference. Example: three links from latest iterations to master M give M mapped
                // to 3.
                switch (navigateUsedByOption) {
                case RoleAObjects:
                case Links:
                    ObjectToObjectLink otherObjectToObjectLink =
                            (ObjectToObjectLink)resultsIterator.next();

                    Iterated itrRole = (Iterated)otherObjectToObjectLink.getRoleAObject();
                    Mastered masterRole = (Mastered)otherObjectToObjectLink.getRoleBObject();
                    WTList helpers = (WTList)fromToMap.get(masterRole);

                    if (helpers == null) {
                        helpers = new WTArrayList();
                        fromToMap.put(masterRole, helpers);
                    }

                    if (navigateUsedByOption ==
                        NavigateUsedByOption.RoleAObjects) {
                        helpers.add(itrRole);
                    } else {
                        helpers.add(otherObjectToObjectLink);
                    }
                    break;

                case RoleACounts:
                    ObjectReference wtRef = (ObjectReference)resultsIterator.next();
                    Integer c = (Integer)fromToMap.get(wtRef);

                    if (c == null) {
                        fromToMap.put(wtRef, new Integer(1));
                    } else {
                        fromToMap.put(wtRef, Integer.valueOf(c.
                                intValue() +
                                1));
                    }

                    break;
                }
            }

            // return the results
            return fromToMap;
        } catch (WTException wte) {
            // WTException passes through unchanged; any other exception, such as a
            // ClassCastException on an unexpected row, is wrapped.
            throw wte;
        } catch (Exception e) {
            throw new WTException(e);
        }
    }

    /**
     * One DISTINCT query returns the role A class names of links of linkClass whose role B id is
     * in the input; each name is loaded with Class.forName, and a class that cannot be loaded
     * becomes WTException.
     */
    private List<Class> getRoleAClasses(Class linkClass, WTCollection iteratedCollection) throws WTException {
        // initialize a list to hold the master classes
        List classes = new ArrayList();

        try {
            // first, query for the distinct role A classes of the link class
            QuerySpec qs = new QuerySpec();
            int linkClassIndex = qs.appendClassList(linkClass, false);
            qs.appendSelectAttribute("roleAObjectRef.key.classname", linkClassIndex, false);
            qs.appendWhere(new SearchCondition(new ClassAttribute(linkClass, "roleBObjectRef.key.id"), "IN", new ArrayExpression(iteratedCollection.toIdArray())), new int[] {linkClassIndex});
            qs.setDistinct(true);
            QueryResult qr = PersistenceHelper.manager.find(qs);
            while (qr.hasMoreElements()) {
                Object[] row = (Object[])qr.nextElement();
                String className = (String)row[0];
                Class c = Class.forName(className);
                classes.add(c);
            }
        }
        catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        catch (ClassNotFoundException cnfe) {
            throw new WTException(cnfe);
        }
        // return the results
        return classes;
    }

    private void removeLinksForReferentialIntegrity(WTCollection iteratedCollection)
            throws WTException {
        // Expands the describes role of the iterations over IteratedDescribeLink, collects the
        // query keys of every link found and deletes them in one batch. An empty input or a null
        // expansion does nothing.
        if (iteratedCollection.size() == 0) {
            return;
        }
        // Delete the describe links of the given iterations
        Map describedBys = PersistenceServerHelper.expand(iteratedCollection, "describes", IteratedDescribeLink.class);
        if (describedBys == null) {
            return;
        }
        WTCollection iterationsListOfDescribedBys = new WTHashSet();
        for (Iterator itr = describedBys.values().iterator(); itr.hasNext();) {
            WTList myList = (WTList)itr.next();
            for (int i = 0; i < myList.size(); i++) {
                iterationsListOfDescribedBys.add(myList.getQueryKey(i));
            }
        }
        deleteWithInQuery(iterationsListOfDescribedBys, IteratedDescribeLink.class);
    }

    /**
     * Deletes rows of the base class whose id is in the collection with a single IN statement,
     * without loading the links.
     */
    private void deleteWithInQuery(WTCollection iterationsCollection, Class describeBaseClass) throws WTException {
        try {
            PersistenceServerHelper.manager.execute(new DeleteBatchSpec(new ClassTableExpression(describeBaseClass),
                    new SearchCondition(describeBaseClass, "thePersistInfo.theObjectIdentifier.id", iterationsCollection.toIdArray())));
        }
        catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
    }

    /**
     * On delete of a collection, takes the non-latest iterations being purged, finds describe
     * links with them on role B, and hands on to removeLinksForReferentialIntegrity only those
     * that are no longer a latest describedBy of any of those links' role A objects.
     */
    private void deleteLinksForPurge(WTCollection pvts) throws WTException {
        if (pvts.size() == 0) {
            return;
        }
        WTCollection iterateds = pvts.subCollection(Iterated.class);
        WTCollection nonLatestIterateds = new WTHashSet(iterateds.size());
        for (Iterator it = iterateds.persistableIterator(); it.hasNext();) {
            Iterated iter = (Iterated)it.next();
            if (!iter.isLatestIteration()) {
                nonLatestIterateds.add(iter);
            }
        }

        if (nonLatestIterateds.size() == 0) {
            return;
        }
        // getAllDescribes returns the role A objects of describe links whose role B id is one of
        // these iterations.
        WTCollection describeLinks = getAllDescribes(nonLatestIterateds);
        if (describeLinks.size() == 0) {
            return;
        }
        // Their latest describedBy iterations are gathered; a purge iteration still among them is
        // kept out of link removal.
        WTKeyedMap describedBys = navigateDescribedBys(describeLinks, true);
        WTCollection allDescribedBys = new WTHashSet(describedBys.size());
        for (Iterator it = describedBys.wtKeySet().queryKeyIterator(); it.hasNext();) {
            QueryKey qk = (QueryKey)it.next();
            allDescribedBys.addAll((WTList) describedBys.get(qk));
        }

        if (allDescribedBys.size() == 0) {
            return;
        }

        for (Iterator it = allDescribedBys.queryKeyIterator(); it.hasNext();) {
            QueryKey qk = (QueryKey)it.next();
            if (nonLatestIterateds.contains(qk)) {
                nonLatestIterateds.remove(qk);
            }
        }
        if (nonLatestIterateds.size() == 0) {
            return;
        }
        removeLinksForReferentialIntegrity(nonLatestIterateds);
    }

    /**
     * Shared by the describe navigations: non-latest sources use a standard navigate, latest
     * sources a union query limited to latest far sides; results merge, links and role objects are
     * inflated, stale links dropped and far sides reduced by latestDescribe. retrieveIteration
     * picks the iteration-to-objects or iteration-to-links form.
     */
    private WTKeyedMap navigate(WTCollection sourceCollection, Class linkClass, boolean retrieveIteration, String roleAttribute)
            throws WTException {
        // validate the parameters
        if ((sourceCollection == null) || (linkClass == null)) {
            Object[] args = {
                    (sourceCollection == null) ? "iterations"
                    : "iteratedDescribeLinkClass"
            };

            throw new WTException(RESOURCE, "2", args);
        } else if (!IteratedDescribeLink.class.isAssignableFrom(linkClass)) {
            throw new WTException("Invalid class:  " + linkClass +
                    " is not a child class of " +
                    IteratedDescribeLink.class);
        }
        // Filter the sourceCollection for latest iterations, since we do an optimized find
        // on those
        WTCollection latestCollection = new WTArrayList();
        WTCollection nonLatestCollection = new WTArrayList();
        // Non-Iterated objects in the source are dropped here and never appear in the result.
        separateLatestAndNonLatestIterations(sourceCollection, latestCollection, nonLatestCollection);

        Map resultMap = new HashMap();
        // FindBySourceLink for the non-latest iterations
        if (nonLatestCollection.size() > 0) {
            NavigateSpec spec = PersistenceHelper.buildNavigateSpec(
                    nonLatestCollection, roleAttribute, linkClass, false);
            SourceLinkMapResultProcessor processor = new SourceLinkMapResultProcessor(nonLatestCollection, roleAttribute, linkClass);
            if (logger.isDebugEnabled()) {
                logger.
                        debug(spec);
            }
            PersistenceHelper.manager.find(spec, processor);
            if (processor.getTargetMap() != null) {
                resultMap.putAll(processor.getTargetMap());
            }
        }
        // FindBySource for the latest iterations
        if (latestCollection.size() > 0) {
            // The link types actually present decide the union members; with none, no union query
            // runs.
            Collection linkTypeRefs =
                    findLinkTypes(latestCollection, roleAttribute, linkClass);
            if (linkTypeRefs.size() > 0) {
                CompoundQuerySpec cqs =
                        buildCompoundQuerySpecForOtherSideRoles(latestCollection,
                        roleAttribute,
                        linkTypeRefs);
                SourceToLinkRefMapResultProcessor processor =
                        new SourceToLinkRefMapResultProcessor(latestCollection, roleAttribute, linkClass);
                if (logger.isDebugEnabled()) {
                    logger.
                            debug(cqs);
                }
                PersistenceHelper.manager.find(cqs, processor);
                if (processor.getTargetMap() != null) {
                    resultMap.putAll(processor.getTargetMap());
                }
            }
        }
        // return the results
        if ((resultMap == null) || (resultMap.size() == 0)) {
            return new WTKeyedHashMap(0);
        } else {
            if (logger.isDebugEnabled()) {
                logMap(resultMap);
            }
            // Inflate the links and their role objects before filtering.
            WTKeyedMap inflatedMap = StructServerHelper.inflateLinksAndRoleObjects(resultMap, true);
            WTKeyedMap latestOtherIteratedMap = latestDescribes(inflatedMap, roleAttribute);
            // For the links option, getIterationsToLinksMap keeps only links whose far side
            // survived filtering.
            return retrieveIteration ? latestOtherIteratedMap : getIterationsToLinksMap(latestOtherIteratedMap, roleAttribute, inflatedMap);
        }
    }

    /**
     * Writes one debug line per source with its link count and links; called only when debug
     * logging is on.
     */
    private void logMap(Map resultMap) {
        for (Iterator i = resultMap.entrySet().iterator(); i.hasNext();) {
            StringBuilder buf = new StringBuilder();
            Map.Entry e = (Map.Entry)i.next();
            buf.append(e.getKey() + " - ");
            Collection list = (Collection)e.getValue();
            buf.append("numLinks = " + list.size() + " ");
            int j = 0;
            for (Iterator k = list.iterator(); k.hasNext();) {
                Object link = k.next();
                if (j++ > 1) {
                    buf.append(", " + link);
                } else {
                    buf.append(link);
                }
            }
            logger.debug(buf);
        }
    }

    /**
     * A distinct navigate over the collection with both default selects turned off and the link
     * class name as the only column; each name is loaded into a Class.
     */
    private Collection<Class> findLinkTypes(WTCollection collection, String roleATopLevelAttribute, Class linkClass) throws WTException {
        NavigateSpec navSpec;
        try {
            navSpec = new NavigateSpec(linkClass, roleATopLevelAttribute, collection);
            navSpec.setSelect(0, false);
            navSpec.setSelect(1, false);
            navSpec.setDistinct(true);
        }
        catch (WTPropertyVetoException ex) {
            throw new WTException(ex);
        }
        navSpec.appendSelect(new ClassAttribute(linkClass, "thePersistInfo.theObjectIdentifier.classname"), new int[]{1}, false);
        QueryResult classes = PersistenceHelper.manager.find((StatementSpec)navSpec);
        Set linkTypes = new HashSet();
        while (classes.hasMoreElements()) {
            Object[] array = (Object[])classes.nextElement();
            String className = (String)array[0];
            try {
                Class linkType = Class.forName(className);
                linkTypes.add(linkType);
            } catch (ClassNotFoundException ex) {
                throw new WTException(ex);
            }
        }
        return linkTypes;
    }

    /**
     * One union member per link type: select the link's class name, id and both role references,
     * join the column holding the far side to the far-side class, and require its latest
     * iteration; the parentheses keep the two added conditions together after the navigate's own
     * where clause.
     */
    private CompoundQuerySpec buildCompoundQuerySpecForOtherSideRoles(WTCollection collection, String roleATopLevelAttribute, Collection<Class> findLinkTypes) throws WTException {
        CompoundQuerySpec cqs = new CompoundQuerySpec();
        try {
            cqs.setSetOperator(SetOperator.UNION_ALL);
        } catch (WTPropertyVetoException ex) {
            throw new WTException(ex);
        }
        cqs.setAdvancedQueryEnabled(true);
        for (Class linkType: findLinkTypes) {
            LinkInfo linkInfo = (LinkInfo)WTIntrospector.getClassInfo(linkType);
            Class otherSideRoleClass = linkInfo.getRole(roleATopLevelAttribute).getValidClass();
            String linkTypeRoleName = "roleAObjectRef";
            // The far side is held in roleBObjectRef when the requested role is role B of the
            // link, otherwise in roleAObjectRef.
            if (linkInfo.isRoleB(roleATopLevelAttribute)) {
                linkTypeRoleName = "roleBObjectRef";
            }

            QuerySpec q = null;
            try {
                q = new NavigateSpec(linkType, roleATopLevelAttribute, collection);
            } catch (WTPropertyVetoException ex) {
                throw new WTException(ex);
            }
            // Replace the select list with the link's class name, id and role references
            q.setSelect(0, false);
            q.setSelect(1, false);
            q.appendSelect(new ClassAttribute(linkType, "thePersistInfo.theObjectIdentifier.classname"), new int[]{1}, false);
            q.appendSelect(new ClassAttribute(linkType, "thePersistInfo.theObjectIdentifier.id"), new int[]{1}, false);
            q.appendSelect(new ClassAttribute(linkType, "roleAObjectRef.key.classname"), new int[]{1}, false);
            q.appendSelect(new ClassAttribute(linkType, "roleAObjectRef.key.id"), new int[]{1}, false);
            q.appendSelect(new ClassAttribute(linkType, "roleBObjectRef.key.classname"), new int[]{1}, false);
            q.appendSelect(new ClassAttribute(linkType, "roleBObjectRef.key.id"), new int[]{1}, false);
            // Join the link's role to the other side class and keep only latest iterations of it
            int classTableIdentifier = q.addClassList(otherSideRoleClass, false);
            q.appendOpenParen();
            q.appendWhere(new SearchCondition(new ClassAttribute(IteratedDescribeLink.class, linkTypeRoleName + ".key.id"), "=", new ClassAttribute(Iterated.class, "thePersistInfo.theObjectIdentifier.id")), new int[]{1, classTableIdentifier});
            q.appendAnd();
            q.appendWhere(VersionControlHelper.getSearchCondition(otherSideRoleClass, true), new int[]{classTableIdentifier});
            q.appendCloseParen();
            cqs.addComponent(q);
        }
        return cqs;
    }

    private void separateLatestAndNonLatestIterations(WTCollection originalCollection, WTCollection latestIterations, WTCollection nonLatestIterations) throws WTException {
        Iterator i = originalCollection.persistableIterator();
        while (i.hasNext()) {
            Persistable obj = (Persistable)i.next();
            if (Iterated.class.isAssignableFrom(obj.getClass())) {
                Iterated iter = (Iterated)obj;
                if (VersionControlHelper.isLatestIteration(iter)) {
                    latestIterations.add(iter);
                } else {
                    nonLatestIterations.add(iter);
                }
            }
        }
    }

    /**
     * Navigates a role over the link class for many iterations at once; with retrieveMaster the
     * links are reduced to distinct role objects per iteration, otherwise the inflated links are
     * returned. A null processor map gives an empty map.
     */
    private WTKeyedMap navigateReferencesOrUses(WTCollection iterationsCollection,
            String roleAPrefix,
            Class linkClass,
            boolean retrieveMaster)
            throws WTException {
        // validate the parameters
        if ((iterationsCollection == null) || (linkClass == null)) {
            Object[] args = {
                    (iterationsCollection == null) ? "iterations" : "linkClass"
            };

            throw new WTException(RESOURCE, "2", args);
        } else if (!ObjectToObjectLink.class.isAssignableFrom(linkClass)) {
            throw new WTException("Invalid class:  " + linkClass +
                    " is not a child class of " +
                    ObjectToObjectLink.class);
        }

        // build and execute the query spec
        NavigateSpec navSpec =
                PersistenceHelper.buildNavigateSpec(iterationsCollection,
                roleAPrefix,
                linkClass,
                false);
        SourceLinkMapResultProcessor processor =
                new SourceLinkMapResultProcessor(iterationsCollection, roleAPrefix,
                linkClass);

        PersistenceHelper.manager.find(navSpec, processor);

        // prepare the map to return
        Map iterationsToLinksMap = processor.getTargetMap();

        if (iterationsToLinksMap == null) {
            return new WTKeyedHashMap(0);
        }
        WTKeyedMap iterationsToLinksMapWithMasters =
                StructServerHelper.inflateLinksAndRoleObjects(iterationsToLinksMap);

        WTKeyedMap iterationToMastersMap = null;

        if (!retrieveMaster) {
            iterationToMastersMap = iterationsToLinksMapWithMasters; //iteration to links map for links option
        } else {
            iterationToMastersMap =
                    getIterationsToMastersMap(roleAPrefix, iterationsToLinksMapWithMasters); //by default, iterations to masters map
        }

        // return the modified map
        return iterationToMastersMap;
    }

    private WTKeyedMap navigateReferencesToIterationOrUsesToIteration(
            WTCollection iterationCollection,
            String roleAPrefix,
            Class linkClass,
            boolean retrieveMaster, ConfigSpec... configSpec) throws WTException {

        WTKeyedMap configSpecMap = new WTKeyedHashMap();

        WTKeyedMap linkMap = null;

        // Usage link classes go through navigateUses and every other class through
        // navigateReferences, both with the same retrieveMaster flag.
        if (IteratedUsageLink.class.isAssignableFrom(linkClass)) {
            // invoke navigate uses using the N - M method for the input iterations and the link class
            linkMap = navigateUses(iterationCollection, linkClass, retrieveMaster);
        } else {
            // invoke navigate references using the N - M method
            linkMap = navigateReferences(iterationCollection,
                    linkClass,
                    retrieveMaster);
        }

        // build the configspec map
        for (Iterator iterator = linkMap.entrySet().iterator(); iterator.hasNext();) {
            // get the next map entry
            WTKeyedMap.WTEntry entry =
                    (WTKeyedMap.WTEntry)iterator.next();

            // get the iteration
            ObjectReference iterationReference =
                    (ObjectReference)entry.getKey();
            // Keys are object references; the iteration resolved from each becomes the key of the
            // returned map.
            Iterated iteration = (Iterated)iterationReference.getObject();

            // find the configspec results from the mappings
            QueryResult resultFromMap = new QueryResult(
                    new ObjectVector(new Vector(((WTList)entry.getValue()).persistableCollection())));

            // Links are reduced to their masters first; iterations are then selected per master
            // (project-terminal specs when ProjectLink is installed), recoverMissingMasters is
            // applied, and for links the result is rebuilt from the original links.
            QueryResult resultFromMasters = retrieveMaster ? resultFromMap : ConfigHelper.mastersOf(resultFromMap, roleAPrefix);

            QueryResult linkFromResultMaster = ConfigHelper.service.filteredIterationsOf(resultFromMasters,
                    Arrays.asList(StructServerHelper.PROJECTLINK_INSTALLED
                    ? getProjectTerminalConfigSpecs(iteration, configSpec)
                    : configSpec));

            linkFromResultMaster = ConfigHelper.recoverMissingMasters(resultFromMasters, linkFromResultMaster);
            QueryResult filteredLinkResult = retrieveMaster ? linkFromResultMaster : ConfigHelper.buildConfigResultFromLinks(resultFromMap, roleAPrefix, linkFromResultMaster);

            // extend the configspec map
            configSpecMap.put(iteration, filteredLinkResult);
        }
        // return the configspec map
        return configSpecMap;
    }

    /**
     * Wraps each spec in a project-terminal spec for the iteration, keeping length and order.
     */
    private ConfigSpec[] getProjectTerminalConfigSpecs(Iterated iteration, ConfigSpec[] nonProjectConfigSpecs) {
        ConfigSpec[] retMe = new ConfigSpec[nonProjectConfigSpecs.length];
        for (int i = 0; i < nonProjectConfigSpecs.length; i++) {
            retMe[i] = SandboxHelper.newProjectTerminalConfigSpec(iteration, nonProjectConfigSpecs[i]);
        }
        return retMe;
    }

    private WTCollection getAllDescribes(WTCollection collection)
            throws WTException {
        // Selects role A class and id of describe links whose role B id is in the collection; rows
        // collect into a WTHashSet, so repeats appear once.
        long[] idArray = collection.toIdArray();
        QuerySpec qs = new QuerySpec();
        int queryOid = qs.appendClassList(IteratedDescribeLink.class, false);
        int[] idxs = {
                queryOid
        };
        qs.appendSelect(new ClassAttribute(IteratedDescribeLink.class,
                "roleAObjectRef.key.classname"),
                idxs, false);

        qs.appendSelect(new ClassAttribute(IteratedDescribeLink.class,
                "roleAObjectRef.key.id"), idxs, false);

        ClassAttribute idd = new ClassAttribute(IteratedDescribeLink.class, "roleBObjectRef.key.id");

        SearchCondition sc =
                new SearchCondition(idd, "IN", StructServerHelper.getArrayExpression(idArray));
        qs.appendWhere(sc, idxs);
        WTHashSet outgoing = new WTHashSet();
        PersistenceServerHelper.manager.query(qs, outgoing);
        return outgoing;
    }

    /**
     * true asks for role A iterations, false for the link objects.
     */
    private static NavigateUsedByOption navigateUsedByOption(boolean retrieveIteration) {
        return retrieveIteration ? NavigateUsedByOption.RoleAObjects : NavigateUsedByOption.Links;
    }

}
