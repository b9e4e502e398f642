/*
 * Combines an ordered list of access controllers into one, passing each operation to every
 * component in list order. An access check passes only when no component denies it, and it stops
 * at the first denial. SQL conditions from the components are joined with AND. Item builders are
 * gathered in order while the column start index moves past each builder's items. Filters from the
 * components are linked into one chain, and FilterResultProcessorBridge presents a chain of two or
 * more as a single filter. The components Vector is shared: addComponent changes it, getComponents
 * returns it directly, and the Vector constructor keeps the caller's Vector.
 */
package wt.pds;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlSurrogate;
import wt.fc.FilterResultProcessor;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ResultProcessor;
import wt.introspection.ClassInfo;
import wt.log4j.LogR;
import wt.pom.PersistenceException;
import wt.query.CompositeWhereExpression;
import wt.query.LogicalOperator;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class CompositeAccessController
    extends AccessControllerAdapter
{
    private static final String RESOURCE =
        "wt.pds.pdsResource";
    private static final String CLASSNAME =
        CompositeAccessController.class.getName();

    /**
     * Holds the AccessController components in the order they are consulted and chained. Each use
     * casts its element to AccessController, so an element of another type causes a
     * ClassCastException there.
     */
    private Vector components;

    private static final Logger ACCESS_LOGGER = LogR.getLogger("wt.pom.accessControl");

    /**
     * Links the non-null filters in component order, setting each one as the result processor of
     * the one before it. For example, if components A, B and C return fA, null and fC, it calls
     * fA.setResultProcessor(fC) and returns a bridge over fA and fC. A single filter is returned
     * unwrapped, and the result is null when no component supplies a filter. The component filters
     * themselves are changed by this linking.
     */
    public FilterResultProcessor getFilter()
        throws WTException
    {
        FilterResultProcessor first = null;
        FilterResultProcessor last = null;
        int size = components.size();
        for (int i = 0; i < size; i++) {
            AccessController accessController = (AccessController)components.get(i);
            FilterResultProcessor filter = accessController.getFilter();
            if (filter != null) {
                try {
                    if (first == null) {
                        first = filter;
                        continue;
                    }
                    // With last still null, first is the only link so far, so the new filter
                    // becomes its successor and the new tail.
                    if (last == null) {
                        // Add to end of first-last chain
                        first.setResultProcessor(filter);
                        last = filter;
                        continue;
                    }
                    // Add to end of first-last chain
                    last.setResultProcessor(filter);
                    last = filter;
                }
                catch (WTPropertyVetoException pve) {
                    // Wraps the veto as a WTException so callers deal with one checked exception
                    // type.
                    throw new WTException(pve);
                }
            }
        }
        FilterResultProcessor filter;
        if (first == null) {
            filter = null;
        }
        else if (last == null) {
            // only one item
            filter = first;
        }
        else {
            // The bridge lets callers feed elements into the head while any result processor they
            // set is attached after the tail.
            filter = new FilterResultProcessorBridge(first, last);
        }
        return filter;
    }

    public Vector getComponents()
    {
        return components;
    }

    /**
     * Returns true when there are no components, because pass starts true and only a denial
     * changes it.
     */
    public boolean checkAccess(Object object)
        throws PersistenceException
    {
        // Default value for pass: may be changed below by the result
        // from the call to the component access controller.
        boolean pass = true;
        Enumeration enumeration = components.elements();
        while (enumeration.hasMoreElements()) {
            AccessController accessController =
                (AccessController)enumeration.nextElement();
            if (!accessController.checkAccess(object)) {
                // Changed value that was initially true because
                // the call to the component access controller
                // denies view permission.
                pass = false;
                // Because the component has denied view permission,
                // the remaining components need not be called.
                // Call no more access controllers at this time.
                break;
            }
        }
        // The guard skips building the getAccessDisplay string when info logging is off.
        if (ACCESS_LOGGER.isInfoEnabled()) {
            ACCESS_LOGGER.info("checkAccess(): pass=" + pass + " object=" + getAccessDisplay(object));
        }
        // pass indicates whether to allow or deny view access.
        return pass;
    }

    /**
     * Skips null expressions and creates the composite only for the first non-null one. For
     * example, if the components return e1, null and e2, the result is [e1, e2] joined with AND. A
     * single expression is returned on its own without the wrapper, and the result is null when no
     * component gives a condition.
     */
    public WhereExpression buildAccessCondition(Vector classAliases)
        throws PersistenceException
    {
        int numberOfConditions = 0;
        CompositeWhereExpression where = null;

        Enumeration enumeration = components.elements();

        while (enumeration.hasMoreElements()) {

            WhereExpression expression = null;
            AccessController accessController =
                (AccessController)enumeration.nextElement();
            expression = accessController.buildAccessCondition(classAliases);

            if (expression != null) {
                if (++numberOfConditions == 1) {
                    where = new CompositeWhereExpression();
                }
                where.append(expression);
            }
        }

        if (numberOfConditions == 1) {
            WhereExpression expr = null;
            // Unwraps the only expression so the caller does not receive a one-element composite.
            expr = (WhereExpression)(where.getExpressions())
                .elementAt(0);
            return expr;
        }
        else if (numberOfConditions >= 2) {
            where.setOperator(LogicalOperator.AND);
            return where;
        }
        else {
            return null;
        }
    }

    /**
     * Each component receives the running column index, already moved past all earlier builders.
     * For example, a start of 5 and a first component whose builders report item counts 2 and 3
     * give the next component a start of 10. The result is null, not an empty Vector, when no
     * component returns any builder.
     */
    public Vector getItemBuilders(Vector classAliases,
                                  ResultBuilder resultBuilder,
                                  int columnStartIndex)
        throws PersistenceException
    {
        int componentsSize = components.size();
        int iBuilderCount;
        ItemBuilder iBuilder;
        Vector theItemBuilders = null;
        Vector iBuilders = null;

        for (int i = 0; i < componentsSize; i++) {

            iBuilders = ((AccessController)components.elementAt(i))
                .getItemBuilders(classAliases,
                                 resultBuilder, columnStartIndex);

            iBuilderCount = iBuilders == null ? 0:iBuilders.size();

            for (int j = 0; j < iBuilderCount; j++) {
                iBuilder = (ItemBuilder)iBuilders.get(j);
                // increment the the column index
                columnStartIndex += iBuilder.getItemCount();

                if (theItemBuilders == null) {
                    theItemBuilders = new Vector();
                }

                theItemBuilders.add(iBuilder);
            }
        }
        return theItemBuilders;
    }

    /**
     * Returns the first non-null builder in component order, or null if no component supplies one.
     */
    public ItemBuilder getViewItemBuilder(ClassInfo classInfo,
                                          String name)
    {
        int componentsSize = components.size();
        ItemBuilder iBuilder = null;

        for (int i = 0; i < componentsSize; i++) {
            iBuilder =
                ((AccessController)components.elementAt(i))
                    .getViewItemBuilder(classInfo, name);
            if (iBuilder != null) {
                break;
            }
        }
        return iBuilder;
    }

    /**
     * Every component checks the statement in turn, and the first PersistenceException stops the
     * loop and reaches the caller.
     */
    public void checkQuery(StatementSpec stmtSpec)
        throws PersistenceException
    {
        Enumeration enumeration = components.elements();
        while (enumeration.hasMoreElements()) {
            AccessController accessController =
                (AccessController)enumeration.nextElement();
            accessController.checkQuery(stmtSpec);
        }
    }

    public void addComponent(AccessController accessController)
    {
        components.addElement(accessController);
    }

    /**
     * The field ends up referring to the caller's Vector itself, so changes made through
     * addComponent or by the caller are seen on both sides.
     */
    public CompositeAccessController(Vector vector)
    {
        components = new Vector();
        components = vector;
    }

    public CompositeAccessController()
    {
        components = new Vector();
    }

    /**
     * True as soon as any component provides an item builder. False when there are no components.
     */
    public boolean isItemBuilderProvided()
    {
        // Default value: may be changed below.
        boolean itemBuilderProvided = false;
        Enumeration enumeration = components.elements();
        while (enumeration.hasMoreElements()) {
            AccessController accessController =
                (AccessController)enumeration.nextElement();
            if (accessController.isItemBuilderProvided()) {
                // Changed value that was initially false to true
                // because an item builder is provided.
                itemBuilderProvided = true;
                // Because the last call indicated that an item builder
                // was provided, the remaining components need not be called.
                // Call no more access controllers.
                break;
            }
        }
        // itemBuilderProvided indicates whether an item builder is provided.
        return itemBuilderProvided;
    }

    /**
     * Applies the same rule to a row of values: the check passes only if no component denies it,
     * and it stops at the first denial.
     */
    public boolean checkAccess(Object[] values)
        throws PersistenceException
    {
        boolean pass = true;
        Enumeration enumeration = components.elements();
        while (enumeration.hasMoreElements()) {
            AccessController accessController =
                (AccessController)enumeration.nextElement();
            if (!accessController.checkAccess(values)) {
                pass = false;
                break;
            }
        }
        if (ACCESS_LOGGER.isInfoEnabled()) {
            ACCESS_LOGGER.info("checkAccess(): pass=" + pass + " objects=" + Arrays.toString(values));
        }
        return pass;
    }

    public String toString()
    {
        return CLASSNAME + ": components=" + components;
    }

    /**
     * Presents a head-to-tail chain of filters as one filter. Elements enter at the head, while
     * filter and clear walk the chain through getResultProcessor. The result processor, size and
     * limit come from the tail.
     */
    static class FilterResultProcessorBridge
        implements FilterResultProcessor
    {
        FilterResultProcessor firstFilter = null;
        FilterResultProcessor lastFilter = null;

        public FilterResultProcessorBridge(FilterResultProcessor first,
                                           FilterResultProcessor last)
        {
            this.firstFilter = first;
            this.lastFilter = last;
        }

        public void addElement(Object elem)
            throws WTException
        {
            firstFilter.addElement(elem);
        }

        public void filter()
            throws WTException
        {
            // Process the chain of filters, starting from
            // the first filter.
            ResultProcessor rp = firstFilter;
            // The walk stops at the first processor that is not a filter, which is the one
            // attached after the tail, so filter() is not called on it.
            while (rp instanceof FilterResultProcessor) {
                FilterResultProcessor frp = (FilterResultProcessor)rp;
                frp.filter();
                rp = frp.getResultProcessor();
            }
        }

        /**
         * Returns whatever follows the tail, because the bridge's output is the tail's output.
         */
        public ResultProcessor getResultProcessor()
        {
            // this is is the last filter,
            // used by the last result processor
            // or another filter
            return lastFilter.getResultProcessor();
        }

        public void setResultProcessor(ResultProcessor rp)
            throws WTPropertyVetoException
        {
            // this is is the last filter,
            // used by the last result processor
            // or another filter
            lastFilter.setResultProcessor(rp);
        }

        /**
         * Reports the tail's size, which is the count after every filter in the chain has run.
         */
        public int size()
        {
            return lastFilter.size();
        }

        public void clear()
            throws WTException
        {
            // Clear the chain of filters, starting from
            // the first filter.
            ResultProcessor rp = firstFilter;
            while (rp instanceof FilterResultProcessor) {
                FilterResultProcessor frp = (FilterResultProcessor)rp;
                frp.clear();
                rp = frp.getResultProcessor();
            }
        }

        public boolean isAtLimit()
        {
            return lastFilter.isAtLimit();
        }
    }

    /**
     * Builds log text for an object, adding its class name, its oid id when it is Persistable, and
     * surrogate details for an AccessControlSurrogate. A null object gives "accessDisplay{
     * value=null}".
     */
    static String getAccessDisplay(Object object) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("accessDisplay{");
        if (object != null) {
            stringBuilder.append("class=").append(object.getClass().getName());
        }
        if (object instanceof Persistable) {
            stringBuilder.append(" oid=");
            stringBuilder.append(PersistenceHelper.getObjectIdentifier((Persistable)object).getId());
        }
        stringBuilder.append(" value=");
        if (object instanceof AccessControlSurrogate) {
            AccessControlSurrogate acs = (AccessControlSurrogate)object;
            stringBuilder.append("accessControlSurrogate{").append("className=");
            stringBuilder.append(PersistenceHelper.getObjectIdentifier(acs).getClassname());
            stringBuilder.append(" targetClassName=").append(acs.getTargetClassName());
            stringBuilder.append(" typeDefinitionReference.key.branchId=");
            stringBuilder.append(acs.getTypeDefinitionReference().getKey().getBranchId());
            stringBuilder.append(" domainRef=");
            stringBuilder.append(acs.getDomainRef());
            stringBuilder.append("}");
        }
        else {
            stringBuilder.append(object);
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }
}
