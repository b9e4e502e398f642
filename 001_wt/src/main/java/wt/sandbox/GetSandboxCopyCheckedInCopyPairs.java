/*
 * Builds and runs SandboxCheckoutLink join queries that pair sandbox copies with the checked-in
 * copies they relate to, in either direction. getSandboxToCheckedInCopies and
 * getCheckedInToSandboxCopies first group their input by class through sortByClassToVerIds. They
 * then run one query per class straight into an anonymous map subclass, whose addElement override
 * turns each row into QueryKeys and stores them. Each row holds a class name followed by two
 * numeric ids, so the select order in the construct methods and the row indexes read in addElement
 * must stay in step. getSandboxCopies calls getCheckedInToSandboxCopies and flattens its values
 * into one set.
 */
package wt.sandbox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.inf.library.WTLibrary;
import wt.log4j.LogR;
import wt.pdmlink.PDMLinkProduct;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
	The GetSandboxCopyCheckedInCopyPairs class contains utility methods 
	for querying relationships between the checked in copies of a given
	set of objects, and their associated Sandbox copies.  Methods include:

	getCheckedInToSandboxCopies(WTCollection, boolean)
	getSandboxCopies(WTCollection, boolean)
	getSandboxToCheckedInCopies(WTCollection)
 */
class GetSandboxCopyCheckedInCopyPairs
{
    private static final Logger logger = LogR.getLogger(GetSandboxCopyCheckedInCopyPairs.class.getName());
    private static final String PREDECESSOR_ATTR = "iterationInfo.predecessor.key.id";
    /**
		Given a set of WTCollection, return a map of key/value pairs,
		key being the Sandbox copy object reference, value being the
		checked in copy object reference
     */
    static WTValuedMap getSandboxToCheckedInCopies(WTCollection sandboxCopies)
        throws WTException
    {
        logger.trace("entering getSandboxToCheckedInCopies...");
        long startTime = System.currentTimeMillis();
        // Null or empty input returns an empty map without running any query.
        if(sandboxCopies == null || sandboxCopies.isEmpty())
        {
            if(logger.isDebugEnabled())
                logger.debug("getSandboxToCheckedInCopies -- empty set passed in");
            return new WTValuedHashMap(0);
        }
        // Keys are version-foreign-key sandbox copies and values are object-identifier checked-in
        // copies; the persistence query feeds each row through addElement, so the map fills
        // itself.
        WTValuedHashMap sandboxToCheckedIn = new WTValuedHashMap(sandboxCopies.size(), CollectionsHelper.VERSION_FOREIGN_KEY, CollectionsHelper.OBJECT_IDENTIFIER) {
            public void addElement(Object element)
                throws WTException
            {
                // Row layout follows constructSandboxToCheckedInCopyQuery's selects: the constant
                // class name, the link's getSclWrkgCopyRefAttr id, then the copy's object id. Both
                // keys reuse the one class name because each query covers a single class.
                Object row[] = (Object[])element;
                String className = (String)row[0];
                QueryKey sandboxCopyKey = SandboxUtilities.createQueryKey(CollectionsHelper.VERSION_FOREIGN_KEY, className, ((Number)row[1]).longValue());
                QueryKey checkedInKey = SandboxUtilities.createQueryKey(CollectionsHelper.OBJECT_IDENTIFIER, className, ((Number)row[2]).longValue());
                if(GetSandboxCopyCheckedInCopyPairs.logger.isTraceEnabled())
                    GetSandboxCopyCheckedInCopyPairs.logger.trace("Key = " + sandboxCopyKey + " \t Value = " + checkedInKey);
                // put replaces any earlier value, so if two rows share a sandbox copy key, the
                // last row read wins.
                put(sandboxCopyKey, checkedInKey);
            }

        };
        // Grouping by class lets each query use one concrete table and label every row with a
        // single class name.
        HashMap classToCopies = sortByClassToVerIds(sandboxCopies);
        Map.Entry entry;
        // The body assigns entry, and the update clause then runs that class's query into
        // sandboxToCheckedIn before hasNext is checked again, so each class gets exactly one
        // query.
        for(Iterator iterator = classToCopies.entrySet().iterator(); iterator.hasNext(); PersistenceServerHelper.manager.query(constructSandboxToCheckedInCopyQuery((WTSet)classToCopies.get(entry.getKey()), (Class)entry.getKey()), sandboxToCheckedIn))
            entry = (Map.Entry)iterator.next();

        // Timing is only computed and logged when trace is enabled.
        if(logger.isTraceEnabled())
        {
            logger.trace("Found " + sandboxToCheckedIn.size() + " Sandbox to PDM checked in copy pairs.");
            logger.trace("Map from Sandbox copies to PDM checked in copies ===>\n" + sandboxToCheckedIn);
            long endTime = System.currentTimeMillis();
            logger.trace("getSandboxToCheckedInCopies finished in [" + (endTime - startTime) + "] ms.");
        }
        return sandboxToCheckedIn;
    }

    /**
		Given a set of PDM objects, (from the checkin case) return a map
		from the passed in objects to the sets of their associated
		sandbox copies.
     */
    static WTKeyedMap getCheckedInToSandboxCopies(WTCollection checkedInCopies, boolean allIterationsNeeded)
        throws WTException
    {
        logger.trace("entering getCheckedInToSandboxCopies...");
        if(checkedInCopies == null || checkedInCopies.isEmpty())
        {
            if(logger.isDebugEnabled())
                logger.debug("getCheckedInToSandboxCopies -- nothing passed in");
            return new WTKeyedHashMap(0);
        }
        // With allIterationsNeeded the sandbox side is keyed by VERSION_FOREIGN_KEY, matching the
        // link reference the query then returns; otherwise it is keyed by OBJECT_IDENTIFIER,
        // matching the latest-iteration object id returned in that mode.
        final int finalMask = allIterationsNeeded ? CollectionsHelper.VERSION_FOREIGN_KEY : CollectionsHelper.OBJECT_IDENTIFIER;
        // Each checked-in key maps to its own WTHashSet of sandbox keys, created on the first row
        // seen for that key.
        WTKeyedHashMap checkedInToSandbox = new WTKeyedHashMap(checkedInCopies.size(), CollectionsHelper.OBJECT_IDENTIFIER) {
            public void addElement(Object element)
                throws WTException
            {
                Object row[] = (Object[])element;
                String className = (String)row[0];
                // Slot 1 is the checked-in copy's object id. Slot 2 is either the sandbox copy's
                // object id or the link's getSclWrkgCopyRefAttr value, depending on
                // allIterationsNeeded, and finalMask follows the same flag.
                QueryKey checkedInKey = SandboxUtilities.createQueryKey(CollectionsHelper.OBJECT_IDENTIFIER, className, ((Number)row[1]).longValue());
                long sandboxCopyId = ((Number)row[2]).longValue();
                QueryKey sandboxCopyKey = SandboxUtilities.createQueryKey(finalMask, className, sandboxCopyId);
                WTSet sandboxCopyKeys = (WTSet)get(checkedInKey);
                if(sandboxCopyKeys == null)
                {
                    sandboxCopyKeys = new WTHashSet(3, finalMask);
                    put(checkedInKey, sandboxCopyKeys);
                }
                // A sandbox key repeated for one checked-in copy is stored once in the set.
                sandboxCopyKeys.add(sandboxCopyKey);
                if(GetSandboxCopyCheckedInCopyPairs.logger.isTraceEnabled())
                    GetSandboxCopyCheckedInCopyPairs.logger.trace("Key = " + checkedInKey + " \t Value = " + sandboxCopyKey);
            }

        };
        HashMap classToCopies = sortByClassToVerIds(checkedInCopies);
        Map.Entry entry;
        for(Iterator iterator = classToCopies.entrySet().iterator(); iterator.hasNext(); PersistenceServerHelper.manager.query(constructCheckedInToSandboxCopyQuery((WTSet)classToCopies.get(entry.getKey()), allIterationsNeeded, (Class)entry.getKey()), checkedInToSandbox))
            entry = (Map.Entry)iterator.next();

        if(logger.isTraceEnabled())
        {
            logger.trace("Found " + checkedInToSandbox.size() + " PDM checked in to Sandbox copy pairs.");
            logger.trace("Map from PDM Checked in copies to Sandbox copies ===>\n" + checkedInToSandbox);
        }
        return checkedInToSandbox;
    }

    /**
		Given a set of PDM objects, (from the checkin case) return a set
		of the associated sandbox copies.
     */
    static WTSet getSandboxCopies(WTCollection checkedInCopies, boolean allIterationsNeeded)
        throws WTException
    {
        // The flattened set uses the same mask as the per-key sets, so a sandbox copy reached from
        // two checked-in copies appears once.
        int keyMask = allIterationsNeeded ? CollectionsHelper.VERSION_FOREIGN_KEY : CollectionsHelper.OBJECT_IDENTIFIER;
        WTHashSet sandboxCopies = new WTHashSet(0, keyMask);
        // Empty or null input gives an empty map and so an empty set.
        for(Iterator iterator = getCheckedInToSandboxCopies(checkedInCopies, allIterationsNeeded).values().iterator(); iterator.hasNext(); sandboxCopies.addAll((WTSet)iterator.next()));
        if(logger.isTraceEnabled())
            logger.trace("Found " + sandboxCopies.size() + " Sandbox copies ===>\n" + sandboxCopies);
        return sandboxCopies;
    }

    /**
     * Joins SandboxCheckoutLink with copyClass, excluding subclasses. It selects the class name,
     * the link's getSclWrkgCopyRefAttr and the copy's object id, keeping only copies whose
     * container class is PDMLinkProduct or WTLibrary.
     */
    private static QuerySpec constructSandboxToCheckedInCopyQuery(WTCollection sandboxCopies, Class<?> copyClass)
        throws WTException
    {
        QuerySpec queryspec = new QuerySpec();
        int linkIndex = queryspec.appendClassList(SandboxCheckoutLink.class, false);
        int copyIndex = QueryUtil.appendFromNoSubClass(copyClass, queryspec);
        queryspec.appendSelect(ConstantExpression.newExpression(copyClass.getName()), false);
        queryspec.appendSelect(QueryUtil.getSclWrkgCopyRefAttr(), new int[] {
            linkIndex
        }, false);
        queryspec.appendSelect(QueryUtil.getOidAttr(), new int[] {
            copyIndex
        }, false);
        queryspec.appendWhere(new SearchCondition(QueryUtil.getSclWrkgCopyRefAttr(), "IN", new ArrayExpression(sandboxCopies.toIdArray())), new int[] {
            linkIndex
        });
        queryspec.appendAnd();
        // Matches the copy row whose iterationInfo.predecessor id equals the link's
        // getSclOrigCopyRefAttr.
        queryspec.appendWhere(new SearchCondition(QueryUtil.getSclOrigCopyRefAttr(), "=", new ClassAttribute(copyClass, "iterationInfo.predecessor.key.id")), new int[] {
            linkIndex, copyIndex
        });
        queryspec.appendAnd();
        // The parentheses keep the OR over the two container classes from binding with the
        // preceding AND conditions.
        queryspec.appendOpenParen();
        queryspec.appendWhere(new SearchCondition(QueryUtil.getCntrClassAttr(), "=", ConstantExpression.newExpression(PDMLinkProduct.class.getName())), new int[] {
            copyIndex
        });
        queryspec.appendOr();
        queryspec.appendWhere(new SearchCondition(QueryUtil.getCntrClassAttr(), "=", ConstantExpression.newExpression(WTLibrary.class.getName())), new int[] {
            copyIndex
        });
        queryspec.appendCloseParen();
        if(logger.isTraceEnabled())
            logger.trace("@@@ Sandbox to Checked in copies query ===>\n" + queryspec);
        return queryspec;
    }
    

    /**
     * Starts from copyClass rows, excluding subclasses, and joins links whose
     * getSclOrigCopyRefAttr equals each row's predecessor id. It selects the class name and the
     * checked-in object id, then a third column chosen by allIterationsNeeded.
     */
    private static QuerySpec constructCheckedInToSandboxCopyQuery(WTCollection checkedInCopies, boolean allIterationsNeeded, Class copyClass)
        throws WTException
    {
        QuerySpec queryspec = new QuerySpec();
        ClassTableExpression classtableexpression = new ClassTableExpression(copyClass);
        classtableexpression.setDescendantsIncluded(false);
        int checkedInIndex = queryspec.appendFrom(classtableexpression);
        int linkIndex = queryspec.appendClassList(wt.sandbox.SandboxCheckoutLink.class, false);

        queryspec.appendSelect(ConstantExpression.newExpression(copyClass.getName()), false);
        
        queryspec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", checkedInIndex, false);

        ArrayExpression arrayexpression = new ArrayExpression(checkedInCopies.toIdArray());
        // Object-identifier input is matched on object id; any other key mask is matched on branch
        // id.
        if(checkedInCopies.getKeyMask() == CollectionsHelper.OBJECT_IDENTIFIER)
            queryspec.appendWhere(new SearchCondition(QueryUtil.getOidAttr(), "IN", arrayexpression), new int[] {
                checkedInIndex
            });
        else
            queryspec.appendWhere(new SearchCondition(QueryUtil.getBranchIdAttr(), "IN", arrayexpression), new int[] {
                checkedInIndex
            });
        queryspec.appendAnd();
        queryspec.appendWhere(new SearchCondition(QueryUtil.getSclOrigCopyRefAttr(), "=", new ClassAttribute(
            copyClass, "iterationInfo.predecessor.key.id")), new int[] {
            linkIndex, checkedInIndex
        });
        // Only for Workable classes, a WorkInProgressHelper condition over the four listed states
        // is ANDed onto the checked-in copy.
        if(Workable.class.isAssignableFrom(copyClass))
        {
            SearchCondition searchcondition = WorkInProgressHelper.getSearchCondition(copyClass, false, WorkInProgressState.WORKING, WorkInProgressState.PRIVATE_WORKING, WorkInProgressState.TO_DELETED, WorkInProgressState.PRIVATE_TO_DELETED);
            queryspec.appendAnd();
            queryspec.appendWhere(searchcondition, new int[] {
                checkedInIndex
            });
        }
        // A second copyClass alias is joined where the link's getSclWrkgCopyRefAttr equals its
        // iterationInfo.branchId, limited to the latest iteration, so each linked branch yields
        // one object id.
        if(!allIterationsNeeded)
        {
            int sandboxCopyIndex = queryspec.appendClassList(copyClass, false);
            logger.debug("The query is set to return the object IDs of the Sandbox copies.");
            queryspec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", sandboxCopyIndex, false);
            queryspec.appendAnd();
            queryspec.appendWhere(new SearchCondition(QueryUtil.getSclWrkgCopyRefAttr(), "=", new ClassAttribute(
                copyClass, "iterationInfo.branchId")), new int[] {
                linkIndex, sandboxCopyIndex
            });
            queryspec.appendAnd();
            queryspec.appendWhere(new SearchCondition(QueryUtil.getLatestIterAttr(), "TRUE"), new int[] {
                sandboxCopyIndex
            });
        } else
        {
            // The link's getSclWrkgCopyRefAttr value is selected directly, giving one row per
            // matching link.
            logger.debug("The query is set to return the branch IDs of the Sandbox copies.");
            queryspec.appendSelect(QueryUtil.getSclWrkgCopyRefAttr(), new int[] {
                linkIndex
            }, false);
        }
        if(logger.isTraceEnabled())
            logger.trace("@@@ Checked in to Sandbox copies query ===>\n" + queryspec);
        return queryspec;
    }

    /**
     * Callers check for null first, because objects is dereferenced at once. Version-keyed input
     * is passed on as is; any other mask is re-keyed, through a new WTHashSet under 1000 elements
     * (for example 999) and through SandboxUtilities.convertToVerionRefWithoutInflate from 1000
     * up. SandboxUtilities.sortByType then groups the result by class.
     */
    private static HashMap sortByClassToVerIds(WTCollection objects)
        throws WTException
    {
        logger.trace("Entering sortByClassToVerIds ...");
        long startTime = System.currentTimeMillis();
        WTCollection collection = null;
        if(objects.getKeyMask() == CollectionsHelper.VERSION_FOREIGN_KEY)
            collection = objects;
        else
        if(objects.size() < 1000)
        {
            collection = new WTHashSet(objects, CollectionsHelper.VERSION_FOREIGN_KEY);
        } else
        {
            collection = SandboxUtilities.convertToVerionRefWithoutInflate(objects);
        }
        HashMap classToVersionRefs = SandboxUtilities.sortByType(collection);
        if(logger.isTraceEnabled())
        {
            long endTime = System.currentTimeMillis();
            logger.trace("sortByClassToVerIds finished in [" + (endTime - startTime) + "] ms.");
        }
        return classToVersionRefs;
    }

}
