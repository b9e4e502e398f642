package wt.sandbox;

import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.fc.PersistenceServerHelper;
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
            throw new ExceptionInInitializerError(exception);
        }
    }

    static WTSet get(WTCollection wtcollection, boolean excludeTerminal)
        throws WTException
    {
        logger.trace("entering get...");
        if(logger.isDebugEnabled())
        {
            logger.debug("Input collection -- " + wtcollection);
            logger.debug("Exclude terminal? " + excludeTerminal);
        }
        // Input with no Interoperable member returns an empty set without querying.
        if(wtcollection == null || !wtcollection.containsInstance(Interoperable.class))
        {
            logger.debug("input was null or did not contain any Interoperables");
            return new WTHashSet(0);
        }
        int ends = wtcollection.getKeyMask();
        if(logger.isDebugEnabled())
            logger.debug("Object reference? " + (ends == 1));
        // Only Interoperable members are queried, subclasses included; others never appear in the
        // result.
        StatementSpec statementspec = constructQuery(wtcollection.subCollection(Interoperable.class, true), excludeTerminal);
        // The result keeps the input's key mask, so it holds the same kind of references as the
        // input.
        WTHashSet wthashset = new WTHashSet(wtcollection.size(), ends);
        PersistenceServerHelper.manager.query(statementspec, wthashset);
        if(logger.isDebugEnabled())
            logger.debug("Found results: " + wthashset.toString());
        return wthashset;
    }

    private static StatementSpec constructQuery(WTCollection wtcollection, boolean excludeTerminal)
        throws WTException
    {
        logger.trace("entering constructQuery...");
        try
        {
            CompoundQuerySpec compoundqueryspec = new CompoundQuerySpec();
            // UNION merges the per-class queries and drops duplicate rows.
            compoundqueryspec.setSetOperator(SetOperator.UNION);
            ClassAttribute classattribute = QueryUtil.getOidClassAttr();
            // The matched column follows the key mask: oid for object refs, branch id otherwise;
            // the same attribute is selected so rows rebuild keys of that kind.
            ClassAttribute classattribute1 = wtcollection.getKeyMask() == 1 ? QueryUtil.getOidAttr() : QueryUtil.getBranchIdAttr();
            for(Iterator iterator = wtcollection.classIterator(); iterator.hasNext();)
            {
                Class class1 = (Class)iterator.next();
                // Each class gets its own component because the id list and table are class
                // specific.
                WTCollection wtcollection1 = wtcollection.subCollection(class1, false);
                QuerySpec queryspec = new QuerySpec();
                int i = queryspec.appendClassList(wt.sandbox.SandboxCheckoutLink.class, false);
                int j = queryspec.appendClassList(class1, false);
                queryspec.appendSelect(classattribute, false);
                queryspec.appendSelect(classattribute1, false);
                // The join keeps only objects whose branch is the working copy side of some
                // checkout link.
                queryspec.appendWhere(new SearchCondition(QueryUtil.getBranchIdAttr(), "=", QueryUtil.getSclWrkgCopyRefAttr()), new int[] {
                    j, i
                });
                queryspec.appendAnd();
                queryspec.appendWhere(new SearchCondition(class1, classattribute1.getAttributeName(), wtcollection1.toIdArray()), new int[] {
                    j
                });
                // With the flag, versions are filtered out through QueryUtil.filterOutVersions;
                // the log calls this excluding terminal.
                if(excludeTerminal)
                {
                    queryspec.appendAnd();
                    QueryUtil.filterOutVersions(queryspec, j, false);
                }
                compoundqueryspec.addComponent(queryspec);
            }

            if(logger.isDebugEnabled())
                logger.debug("StatementSpec is == " + compoundqueryspec);
            return compoundqueryspec;
        }
        catch(WTPropertyVetoException wtpropertyvetoexception)
        {
            throw new WTException(wtpropertyvetoexception);
        }
    }
}
