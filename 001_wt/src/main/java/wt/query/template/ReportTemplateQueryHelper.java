/*
 * Builds and runs persistence queries that find ReportTemplate objects in a container, and can
 * widen the search to the container's ancestors up to the exchange container. The two-argument
 * newQuerySpec creates the base spec: the template class sits at from-index 0 and a container
 * condition is applied to it. The other builders add select lists, a joined container class at
 * from-index 1, a caller's where clause and ordering. Each public find checks SERVER and then
 * either runs its underscore-prefixed counterpart locally or re-invokes the same public method
 * through RemoteMethodServer. The exchange container reference is fetched once and kept in a
 * static field that every caller shares.
 */
package wt.query.template;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ClassViewExpression;
import wt.query.LogicalOperator;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.TableExpression;
import wt.query.WhereExpression;
import wt.util.WTException;

public class ReportTemplateQueryHelper implements RemoteAccess {

    private static final String RESOURCE     = "wt.query.template.templateResource";
    private static final String CLASSNAME    = ReportTemplateQueryHelper.class.getName();
    /**
     * From-index positions in the query: the template is always at 0, and the container is at 1
     * only in the joined specs.
     */
    public static final int     REPORT_TEMPLATE_INDEX = 0;
    public static final int     CONTAINER_INDEX = 1;

    /**
     * Internal switch to determine whether or not the currently running code is
     * executing on the server.  Used to determine whether the method should be
     * re-invoked on the server.
     **/
    static final boolean SERVER = RemoteMethodServer.ServerFlag;

    /**
     * Resource file name used to access resource strings.
     **/
    private static final String FC_RESOURCE = "wt.fc.fcResource";
    private static final Logger LOGGER = LogR.getLogger("wt.query.template");
    public static final String CONTAINER_REFERENCE_KEY = "containerReference.key";
    /**
     * Resolves to "containerReference.key.id", the numeric id column. It is used for the IN list
     * and the join, while the plain key is compared as a whole ObjectIdentifier.
     */
    private static final String CONTAINER_REFERENCE_ID = CONTAINER_REFERENCE_KEY + ".id";
    /**
     * These from-index arrays are passed to appendWhere so that a condition applies to the
     * template alone, or to the template/container pair in the join.
     */
    private static final int[] REPORT_FROM_INDEX = { REPORT_TEMPLATE_INDEX };
    private static final int[] REPORT_CONTAINER_FROM_INDICIES = { REPORT_TEMPLATE_INDEX,
            CONTAINER_INDEX };
    /**
     * Filled on first use by getExchangeRef and reused by every later call.
     */
    private static WTContainerRef exchangeReference = null;

    /**
     * The template class is appended with select false, so callers must add selects (setSelect or
     * appendSelect) before running the spec. The exchange reference is fetched even when
     * searchParents is false, so a failure there fails every query built here.
     */
    public static QuerySpec newQuerySpec(WTContainerRef wtcontainerref,
            boolean searchParents) throws WTException {
        WTContainerRef exchref = getExchangeRef();
        QuerySpec queryspec = new QuerySpec();
        queryspec.appendClassList(ReportTemplate.class, false);
        SearchCondition cond = null;
        // With searchParents false, or when the given container already is the exchange container, only
        // templates stored directly in that container match; otherwise the container and every
        // ancestor up to the exchange container are matched with one IN list.
        if (!searchParents || exchref.equals(wtcontainerref)) {
            cond = new SearchCondition(ReportTemplate.class, CONTAINER_REFERENCE_KEY, "=", (ObjectIdentifier) wtcontainerref.getKey());
        } else {
            // Collects container ids from the given container upward. The loop ends only when it
            // reaches the exchange container. Example: container X, whose parent is O, whose
            // parent is exchange E, gives the list [X, O, E] and the condition id IN (X, O, E).
            ArrayList list = new ArrayList();
            do {
               ObjectIdentifier oid = (ObjectIdentifier) wtcontainerref.getKey();
               list.add(new Long(oid.getId()));
               if(exchref.equals(wtcontainerref)) {
                  // ArrayExpression takes a primitive long array, so the boxed Longs are copied
                  // into one.
                  int size = list.size();
                  long ids[] = new long[size];
                  for(int i=0; i < size; i++) {
                      ids[i] = ((Long) list.get(i)).longValue();
                  }
                  ArrayExpression ae = new ArrayExpression(ids);
                  ClassAttribute ca = new ClassAttribute(ReportTemplate.class, CONTAINER_REFERENCE_ID);
                  cond = new SearchCondition(ca, "IN", ae);
                  break;
               }
               wtcontainerref = wtcontainerref.getParentRef();
            } while(true);
        }
        // The container condition is bound to from-index 0, so it filters templates and nothing
        // else.
        queryspec.appendWhere(cond, REPORT_FROM_INDEX);
        return queryspec;
    }

    /**
     * Appends an equality test on name, or a LIKE test when useLike is true, to the class at
     * from-index i; a null name adds nothing. When conditions already exist it joins with AND
     * unless an OR operator is passed, and a null operator counts as AND.
     */
    public static void appendNameCondition(String name, boolean useLike,
            LogicalOperator logicalparam, int i, QuerySpec queryspec)
            throws WTException {
        if (name != null) {
            String where = "=";
            // An AND or OR is added only when conditions already exist, because a first condition
            // needs no joining operator. Operators are compared by getValue, so any operator
            // instance whose value equals AND's counts as AND.
            if (queryspec.getConditionCount() > 0) {
                if (logicalparam == null
                        || LogicalOperator.AND.getValue().equals(
                                logicalparam.getValue()))
                    queryspec.appendAnd();
                else
                    queryspec.appendOr();
            }
            if (useLike)
                where = "LIKE";
            Class reportclass = ReportTemplate.class;
            SearchCondition cond = new SearchCondition(reportclass, "name", where, name);
            queryspec.appendWhere(cond, new int[] { i });
        }
    }

    /**
     * Argument types use Boolean.TYPE so that the remote call resolves to this same overload. On
     * the server, where SERVER is true, that call lands here again and goes straight to _find.
     */
    public static ReportTemplate find(String name,
            WTContainerRef wtcontainerref, boolean searchParents) throws WTException {
        if (SERVER)
            return _find(name, wtcontainerref, searchParents);
        try {
            Class argTypes[] = { String.class, WTContainerRef.class,
                    Boolean.TYPE };
            Object args[] = { name, wtcontainerref, new Boolean(searchParents) };
            return (ReportTemplate) RemoteMethodServer
                    .getDefault().invoke("find", CLASSNAME, null, argTypes,
                            args);
        } catch (InvocationTargetException ite) {
            // A WTException thrown on the server is rethrown unchanged. Any other throwable, and
            // any RemoteException, is wrapped with fc resource key "0" and the method name.
            Throwable te = ite.getTargetException();
            if (te instanceof WTException)
                throw (WTException) te;
            throw new WTException(te, FC_RESOURCE, "0", new Object[] { "find" });
        } catch (RemoteException re) {
            throw new WTException(re, FC_RESOURCE, "0", new Object[] { "find" });
        }
    }

    /**
     * Returns the template only when exactly one match is found; with searchParents true the search also
     * climbs parent containers up to the exchange container.
     */
    protected static ReportTemplate _find(String name,
            WTContainerRef wtcontainerref, boolean searchParents) throws WTException {
        Object templateContainer[] = (Object[]) findObject(name,
                wtcontainerref, true, searchParents);
        // findObject returns one query row as an Object array. Element 0 is the template selected
        // at from-index 0.
        return (templateContainer != null) ? (ReportTemplate) templateContainer[0]
                : null;
    }

    /**
     * Runs locally with no SERVER check. It selects only the object-identifier reference, so
     * element 0 is a WTReference, and it searches the given container alone. It returns null for a
     * null name and when there is no single match.
     */
    public static WTReference findReference(String name,
            WTContainerRef wtcontainerref) throws WTException {
        Object templateContainer[] = (Object[]) findObject(name,
                wtcontainerref, false, false);
        return (templateContainer != null) ? (WTReference) templateContainer[0]
                : null;
    }

    /**
     * Adds the container as from-index 1 and joins it to the template's container id. With searchParents
     * false the join uses the referenced class exactly, without subclasses; with searchParents true it uses
     * WTContainer and its descendants.
     */
    public static QuerySpec newQuerySpec(WTContainerRef ref, boolean searchParents,
            String selectTemplateAttributes[], String selectContainerAttributes[])
            throws WTException {
        // Order matters here. The base spec and the template selects come first, so the container
        // added next takes from-index 1, as REPORT_CONTAINER_FROM_INDICIES and CONTAINER_INDEX
        // expect.
        QuerySpec queryspec = newQuerySpec(ref, searchParents);
        processSelectAttributes(selectTemplateAttributes, ReportTemplate.class,
                REPORT_TEMPLATE_INDEX, queryspec);
        Class containerclass = !searchParents ? ref.getReferencedClass()
                : WTContainer.class;
        // When container attributes are requested the container is added as a ClassViewExpression;
        // otherwise it is added as a ClassTableExpression.
        TableExpression containerexpr = selectContainerAttributes != null ? new ClassViewExpression(
                containerclass)
                : new ClassTableExpression(containerclass);
        if (!searchParents)
            containerexpr.setDescendantsIncluded(false);
        queryspec.appendFrom(containerexpr);
        // The base spec already holds the container condition, so the join condition must be
        // joined with AND.
        queryspec.appendAnd();
        Class reportclass = ReportTemplate.class;
        // Joins the template's container id column to the persisted object id of the container
        // class.
        SearchCondition cond = new SearchCondition(reportclass, CONTAINER_REFERENCE_ID, containerclass, "thePersistInfo.theObjectIdentifier.id");
        queryspec.appendWhere(cond, REPORT_CONTAINER_FROM_INDICIES);
        processSelectAttributes(selectContainerAttributes, containerclass,
                CONTAINER_INDEX, queryspec);
        return queryspec;
    }

    /**
     * Same base spec with template selects only and no container join. A null select array selects
     * the whole template.
     */
    public static QuerySpec newQuerySpec(WTContainerRef ref, boolean searchParents,
            String selectTemplateAttributes[]) throws WTException {
        QuerySpec queryspec = newQuerySpec(ref, searchParents);
        processSelectAttributes(selectTemplateAttributes, ReportTemplate.class,
                REPORT_TEMPLATE_INDEX, queryspec);
        return queryspec;
    }

    /**
     * Remote dispatch works as in the single-template find, with six argument types that match the
     * six-argument overload.
     */
    public static QueryResult find(WTContainerRef ref, boolean searchParents,
            String selectTemplateAttributes[], String selectContainerAttributes[], WhereExpression where,
            OrderBy orderBy[]) throws WTException {
        if (SERVER)
            return _find(ref, searchParents, selectTemplateAttributes,
                    selectContainerAttributes, where, orderBy);
        try {
            Class argTypes[] = { wt.inf.container.WTContainerRef.class,
                    Boolean.TYPE, String[].class, String[].class, wt.query.WhereExpression.class, wt.query.OrderBy[].class };
            Object args[] = { ref, new Boolean(searchParents),
                    selectTemplateAttributes, selectContainerAttributes, where,
                    orderBy };
            return (QueryResult) RemoteMethodServer.getDefault().invoke("find",
                    CLASSNAME, null, argTypes, args);
        } catch (InvocationTargetException ite) {
            Throwable te = ite.getTargetException();
            if (te instanceof WTException)
                throw (WTException) te;
            throw new WTException(te, FC_RESOURCE, "0", new Object[] { "find" });
        } catch (RemoteException re) {
            throw new WTException(re, FC_RESOURCE, "0", new Object[] { "find" });
        }
    }

    protected static QueryResult _find(WTContainerRef ref, boolean searchParents,
            String selectTemplateAttributes[], String selectContainerAttributes[], WhereExpression where,
            OrderBy orderBy[]) throws WTException {
        // getFromIndicies maps every index of the caller's where clause to 0, so each class it
        // names is applied to the template. The clause is then ANDed after the container
        // conditions.
        QuerySpec spec = newQuerySpec(ref, searchParents, selectTemplateAttributes,
                selectContainerAttributes);
        if (where != null) {
            where.setFromIndicies(getFromIndicies(where), 0);
            spec.appendAnd();
            spec.appendWhere(where, where.getFromIndicies());
        }
        int orderByLength = orderBy == null ? 0 : orderBy.length;
        // Each ordering is bound to the template's from-index, so it cannot sort by container
        // columns.
        for (int i = 0; i < orderByLength; i++)
            spec.appendOrderBy(orderBy[i], new int[] { REPORT_TEMPLATE_INDEX });

        return PersistenceHelper.manager.find(spec);
    }

    /**
     * Remote counterpart of the five-argument _find. It follows the same dispatch and exception
     * wrapping as the other finds.
     */
    public static QueryResult find(WTContainerRef ref, boolean searchParents,
            String selectTemplateAttributes[], WhereExpression where,
            OrderBy orderBy[]) throws WTException {
        if (SERVER)
            return _find(ref, searchParents, selectTemplateAttributes, where, orderBy);
        try {
            Class argTypes[] = { wt.inf.container.WTContainerRef.class,
                    Boolean.TYPE, String[].class, wt.query.WhereExpression.class,
                    wt.query.OrderBy[].class };
            Object args[] = { ref, new Boolean(searchParents),
                    selectTemplateAttributes, where, orderBy };
            return (QueryResult) RemoteMethodServer.getDefault().invoke("find",
                    CLASSNAME, null, argTypes, args);
        } catch (InvocationTargetException ite) {
            Throwable te = ite.getTargetException();
            if (te instanceof WTException)
                throw (WTException) te;
            throw new WTException(te, FC_RESOURCE, "0", new Object[] { "find" });
        } catch (RemoteException re) {
            throw new WTException(re, FC_RESOURCE, "0", new Object[] { "find" });
        }
    }

    /**
     * Like the six-argument _find, but without the container join. A where clause or ordering
     * therefore refers only to the template.
     */
    protected static QueryResult _find(WTContainerRef ref, boolean searchParents,
            String selectTemplateAttributes[], WhereExpression where,
            OrderBy orderBy[]) throws WTException {
        QuerySpec spec = newQuerySpec(ref, searchParents, selectTemplateAttributes);
        if (where != null) {
            where.setFromIndicies(getFromIndicies(where), 0);
            spec.appendAnd();
            spec.appendWhere(where, where.getFromIndicies());
        }
        int orderByLength = orderBy == null ? 0 : orderBy.length;
        for (int i = 0; i < orderByLength; i++)
            spec.appendOrderBy(orderBy[i], new int[] { REPORT_TEMPLATE_INDEX });

        return PersistenceHelper.manager.find(spec);
    }

    /**
     * The first call asks the container service. Later calls return the cached field.
     */
    private static final WTContainerRef getExchangeRef() throws WTException {
        if (exchangeReference == null)
            exchangeReference = WTContainerHelper.service.getExchangeRef();
        return exchangeReference;
    }

    /**
     * A null array selects the whole object at from-index i. Otherwise each attribute name becomes
     * a ClassAttribute select on class c at that index.
     */
    private static void processSelectAttributes(
            String selectAttributes[], Class c, int i, QuerySpec queryspec)
            throws WTException {
        if (selectAttributes == null) {
            queryspec.setSelect(i, true);
        } else {
            int indicies[] = { i };
            int selectLength = selectAttributes.length;
            for (int j = 0; j < selectLength; j++)
                queryspec.appendSelect(
                        new ClassAttribute(c, selectAttributes[j]), indicies, false);

        }
    }

    /**
     * A null name returns null without running any query. The spec is built with searchParents
     * false, so its bind parameter 0 is the container id. The loop reruns the same spec and swaps
     * only that parameter for the parent's id. Example: name A in X, parent O, then exchange E. If
     * X does not yield exactly one row, O is queried, then E; the search stops at E. With
     * searchParents false, exchref stays null and only one query runs.
     */
    private static Object findObject(String name,
            WTContainerRef wtcontainerref, boolean selectObject, boolean searchParents)
            throws WTException {
        Object obj = null;
        if (name != null) {
            QuerySpec queryspec = newQuerySpec(wtcontainerref, false);
            // With selectObject true the whole template row is selected. Otherwise only its
            // object-identifier reference at index 0 is selected, which gives findReference its
            // WTReference.
            if (selectObject)
                queryspec.setSelect(0, true);
            else
                queryspec.appendSelectReference(
                        "thePersistInfo.theObjectIdentifier", 0, true);
            appendNameCondition(name, false,
                    LogicalOperator.AND, REPORT_TEMPLATE_INDEX, queryspec);
            WTContainerRef exchref = null;
            if (searchParents)
                exchref = getExchangeRef();
            do {
                if (LOGGER.isInfoEnabled())
                    LOGGER.info((new StringBuilder()).append("findObject(): name=").append(name).append(
                                    " container=").append(wtcontainerref).toString());
                QueryResult qr = PersistenceHelper.manager.find(queryspec);
                // Zero matches and two or more matches are treated alike: obj stays null and the
                // search moves to the parent.
                if (qr.size() == 1)
                    obj = qr.nextElement();
                if (obj == null && exchref != null
                        && !exchref.equals(wtcontainerref)) {
                    wtcontainerref = wtcontainerref.getParentRef();
                    ObjectIdentifier objid = (ObjectIdentifier) wtcontainerref.getKey();
                    Long container_id = new Long(objid.getId());
                    queryspec.setBindParameterAt(container_id, 0);
                } else {
                    break;
                }
            } while (true);
        }
        return obj;
    }

    /**
     * Existing indices are changed in place, with negatives raised to 0; for example {-1, 2}
     * becomes {0, 2}. With no indices, an array of getFromCount zeros is built. If the count is
     * zero as well, null is returned.
     */
    private static int[] getFromIndicies(WhereExpression where)
            throws WTException {
        int indicies[] = where.getFromIndicies();
        if (indicies != null) {
            int size = indicies.length;
            for (int i = 0; i < size; i++)
                if (indicies[i] < 0)
                    indicies[i] = 0;

        } else {
            int from_count = where.getFromCount();
            if (from_count > 0) {
                indicies = new int[from_count];
                for (int i = 0; i < from_count; i++)
                    indicies[i] = 0;

            }
        }
        return indicies;
    }
 }
