/*
 * Narrows a collection to those Interoperable objects that are the working copy of some
 * SandboxCheckoutLink. get keeps only the Interoperable subset, and constructQuery builds one
 * query per concrete class, combined with UNION. The rows load straight into a set that keeps the
 * input's key mask. With excludeTerminal, each per-class query also passes through
 * QueryUtil.filterOutVersions.
 */
package wt.sandbox;

import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A class to filter out un-sandbox-copied objects from a set of objects.
 *
 */
class GetSandboxWorkingCopySubset
{
    private static final Logger logger;

    static
    {
        try
        {
            logger = LogR.getLogger(GetSandboxWorkingCopySubset.class.getName());
        }
        catch(Exception exception)
        {
            // Failing to obtain the logger fails class initialization.
            throw new ExceptionInInitializerError(exception);
        }
    }

    static WTSet get(WTCollection objects, boolean excludeTerminal)
        throws WTException
    {
        logger.trace("entering get...");
        if(logger.isDebugEnabled())
        {
            logger.debug("Input collection -- " + objects);
            logger.debug("Exclude terminal? " + excludeTerminal);
        }
        // Null input, or input holding no Interoperable elements, returns an empty set without
        // querying.
        if(objects == null || !objects.containsInstance(Interoperable.class))
        {
            logger.debug("input was null or did not contain any Interoperables");
            return new WTHashSet(0);
        }
        int keyMask = objects.getKeyMask();
        if(logger.isDebugEnabled())
            logger.debug("Object reference? " + (keyMask == CollectionsHelper.OBJECT_IDENTIFIER));
        StatementSpec statementspec = constructQuery(objects.subCollection(Interoperable.class, true), excludeTerminal);
        // The result set keeps the input's key mask, which matches the id column constructQuery
        // selects, so rows load as the same kind of reference as the input.
        WTHashSet workingCopies = new WTHashSet(objects.size(), keyMask);
        PersistenceServerHelper.manager.query(statementspec, workingCopies);
        if(logger.isDebugEnabled())
            logger.debug("Found results: " + workingCopies.toString());
        return workingCopies;
    }

    private static StatementSpec constructQuery(WTCollection objects, boolean excludeTerminal)
        throws WTException
    {
        logger.trace("entering constructQuery...");
        try
        {
            CompoundQuerySpec compoundqueryspec = new CompoundQuerySpec();
            compoundqueryspec.setSetOperator(SetOperator.UNION);
            ClassAttribute oidClassAttr = QueryUtil.getOidClassAttr();
            // Object-identifier input uses object id for both the selected column and the id
            // filter; any other mask uses branch id for both.
            ClassAttribute idAttr = objects.getKeyMask() == CollectionsHelper.OBJECT_IDENTIFIER ? QueryUtil.getOidAttr() : QueryUtil.getBranchIdAttr();
            // Each concrete class in the collection gets its own component query, filtered by that
            // class's own ids.
            for(Iterator iterator = objects.classIterator(); iterator.hasNext();)
            {
                Class objectClass = (Class)iterator.next();
                WTCollection classObjects = objects.subCollection(objectClass, false);
                QuerySpec queryspec = new QuerySpec();
                int linkIndex = queryspec.appendClassList(wt.sandbox.SandboxCheckoutLink.class, false);
                int objectIndex = queryspec.appendClassList(objectClass, false);
                queryspec.appendSelect(oidClassAttr, false);
                queryspec.appendSelect(idAttr, false);
                // An object qualifies when its branch id equals some link's getSclWrkgCopyRefAttr.
                queryspec.appendWhere(new SearchCondition(QueryUtil.getBranchIdAttr(), "=", QueryUtil.getSclWrkgCopyRefAttr()), new int[] {
                    objectIndex, linkIndex
                });
                queryspec.appendAnd();
                queryspec.appendWhere(new SearchCondition(objectClass, idAttr.getAttributeName(), classObjects.toIdArray()), new int[] {
                    objectIndex
                });
                if(excludeTerminal)
                {
                    queryspec.appendAnd();
                    QueryUtil.filterOutVersions(queryspec, objectIndex, false);
                }
                // UNION removes duplicate rows that appear in more than one component.
                compoundqueryspec.addComponent(queryspec);
            }

            if(logger.isDebugEnabled())
                logger.debug("StatementSpec is == " + compoundqueryspec);
            return compoundqueryspec;
        }
        catch(WTPropertyVetoException e)
        {
            // A WTPropertyVetoException raised while building the query is rethrown wrapped in a
            // WTException.
            throw new WTException(e);
        }
    }
}
