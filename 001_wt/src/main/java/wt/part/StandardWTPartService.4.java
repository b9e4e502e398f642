package wt.part;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import org.xml.sax.SAXException;
import wt.configuration.BaselineConfigurationConfigSpec;
import wt.configuration.BaselineConfigurationVersion;
import wt.configuration.ConfigurationHelper;
import wt.configuration.ConfigurationManageable;
import wt.configuration.SerialNumberedConfiguredInstanceConfigSpec;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.identity.IdentityFactory;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.sessioniteration.SessionIterationHelper;
import wt.visitor.Navigator;

/**
 * Server-side part service for comparing BOMs, recording export dates per part and export target,
 * walking where-used trees and building product configurations through session iterations. Each
 * public method rejects null required arguments with the same "wt.part.partResource" message "0",
 * passing the parameter name as its argument.
 */
public class StandardWTPartService extends StandardManager
    implements WTPartService, ApplicationContextChild, Serializable
{
    /**
     * Compares two Bill Of Materials objects.
     *
     * @param  currentPart - The newest (or current) WTPart definining the BOM.
     * @param  previousPart - The older (or previous) WTPart definining the BOM.
     * @return A QueryResult array of type WTPartUsageLink where the array entries are defined as:
     *         <ul>
     *           <li> qrResult[0] - A QueryResult containing all WTPartUsageLink added to the newer BOM.
     *           <li> qrResult[1] - A QueryResult containing all WTPartUsageLink removed from the older BOM.
     *           <li> qrResult[2] - A QueryResult containing all WTPartUsageLink from the newer BOM whose 
     *                    quantities are different from the older BOM.
     *         </ul>
     */
    @Override
    public QueryResult[] getBomDifferences( WTPart currentPart, WTPart previousPart )
        throws WTException
    {
        if ( currentPart == null )
        {
            throw new WTException("wt.part.partResource","0", new Object[] { "currentPart" });
        }

        if ( previousPart == null )
        {
            throw new WTException("wt.part.partResource","0", new Object[] { "previousPart" });
        }

        // Both BOMs are consolidated into tables looked up by the object identifier of the used
        // object, so each used object appears at most once per side.
        final Hashtable curHash = consolidateUsageLinks(PersistenceServerHelper.manager.expand(currentPart,"uses",WTPartUsageLink.class, false));
        final Hashtable prevHash = consolidateUsageLinks(PersistenceServerHelper.manager.expand(previousPart,"uses",WTPartUsageLink.class, false));

        final ObjectVectorIfc added = new ObjectVector();
        final ObjectVectorIfc changed = new ObjectVector();
        final Enumeration curIter = curHash.elements();
        while ( curIter.hasMoreElements() )
        {      
            WTPartUsageLink cur = (WTPartUsageLink)curIter.nextElement();
            ObjectIdentifier key = PersistenceHelper.getObjectIdentifier(cur.getUses());
            // prevHash is built locally here, so removing matched entries from it is allowed and
            // turns it into the list of removed links.
            WTPartUsageLink prev = (WTPartUsageLink)prevHash.get(key);      
            if ( prev == null )
            {
                added.addElement(cur);
            }
            else if ( cur.getQuantity().getAmount() != prev.getQuantity().getAmount() )
            {
                changed.addElement(cur);
                prevHash.remove(key);
            }
            else
            {
                prevHash.remove(key);
            }
        }

        // This must follow the loop above, because only unmatched previous links are left in
        // prevHash at this point.
        final ObjectVectorIfc removed = new ObjectVector();
        final Enumeration prevIter = prevHash.elements();
        while ( prevIter.hasMoreElements() )
        {      
             removed.addElement(prevIter.nextElement());
        }

        // The array order (added, removed, changed) is the public contract and differs from the
        // order in which the lists are built.
        final QueryResult[] returnValue = new QueryResult[3];
        returnValue[0] = new QueryResult(added);
        returnValue[1] = new QueryResult(removed);
        returnValue[2] = new QueryResult(changed);
        return returnValue;
    }
    
    /**
     * Sets the Export Date for a part, PartExportTarget and Date.
     * If you give null as the date, you will set the date to right now.
     * The date you set the Export Date to is the return value.
     * You can re-retrieve it yourself if you want.
     * @param part The part whose export date you are setting
     * @param target The target that was exported to
     * @param exportdate The date the export started
     * @return The date the export date was set to
     * @exception WTException Throws a WTException if the database fails
     */
    @Override
    public Timestamp setExportDate(final WTPart part, final PartExportTarget target, final Timestamp exportdate)
        throws WTException
    {
        if (part == null)
        {
            throw new WTException("wt.part.partResource","0", new Object[] { "part" });
        }
        if (target == null)
        {
            throw new WTException("wt.part.partResource","0", new Object[] { "target" });
        }

        // The lookup runs before the transaction. Only the first PartExportInfo found for the part
        // and target pair is updated, so at most one is expected per pair.
        QueryResult result = PersistenceHelper.manager.find(PartExportInfo.class, part, "theWTPart", target);
        PartExportInfo partExportInfo = null; // exportinfo to change
        Timestamp theExportDate; // really the export date to set
        if (exportdate == null)
        {
            theExportDate = new Timestamp(System.currentTimeMillis());
        }
        else
        {
            theExportDate = exportdate;
        }

        // Creating the record if absent, setting its date and saving it all happen in one
        // transaction.
        Transaction trx = new Transaction();
        try
        {
            trx.start();
            if (result.size() == 0)
            {
                partExportInfo = PartExportInfo.newPartExportInfo(part, target);
            }
            else
            {
                partExportInfo = (PartExportInfo)result.nextElement();
            }
            partExportInfo.setExportDate(theExportDate);
            partExportInfo = (PartExportInfo)PersistenceHelper.manager.save(partExportInfo);
            trx.commit();
            // Clearing trx marks the commit as done, so the finally block rolls back only when an
            // exception occurred before the commit.
            trx = null;
        }
        finally
        {
            if (trx != null)
            {
                trx.rollback();
            }
        }
        // The computed timestamp is returned, not a value read back from the saved record.
        return theExportDate;
    }
    
    /**
     * Retrieves the Export Date for a part and target combination.
     * This will return null if it has not been set (and will return null if it was set to null).
     * @param part The part whose Export info you want
     * @param target The PartExportTarget whose Export info you want
     * @return  The Export Date for the part and target combination
     * @exception WTException Throws a WTException if the database lookup fails
     */
    @Override
    public Timestamp getExportDate(final WTPart part, final PartExportTarget target)
        throws WTException
    {
        if (part == null)
        {
            throw new WTException("wt.part.partResource","0", new Object[] { "part" });
        }
        if (target == null)
        {
            throw new WTException("wt.part.partResource","0", new Object[] { "target" });
        }
        
        final QueryResult result = PersistenceHelper.manager.find(PartExportInfo.class, part, "theWTPart", target);
        // Null covers both an absent record and a record whose date is null, so callers cannot
        // tell the two apart.
        if (result.size() == 0)
        {
            return null;
        }
        else
        {
            PartExportInfo partExportInfo = (PartExportInfo)result.nextElement();
            return partExportInfo.getExportDate();
        }
    }
    
    /**
     * The latest version of a WTPartMaster that was exported to the given target.
     * @param master The WTPartMaster whose latest export to <code>target</code> is to be 
     *               determined
     * @param target The PartExportTarget that is to be used in determining the latest export of 
     *               <code>master</code>
     * @return null if there is no latest version to return.
     * @exception WTException Throws this if <code>master</code> or <code>target</code> are null, or 
     *               if generic exception occured while attempting to determine the latest export
     */
    @Override
    public WTPart latestExport(final WTPartMaster master, final PartExportTarget target)
        throws WTException
    {
        if (master == null)
        {
            throw new WTException("wt.part.partResource","0", new Object[] { "master" });
        }
        if (target == null)
        {
            throw new WTException("wt.part.partResource","0", new Object[] { "target" });
        }
        // Class-list index 0 is PartExportInfo and partIndex is the WTPart joined to it. Each int
        // array names the class-list indices that its condition's two sides refer to.
        final QuerySpec querySpec = new QuerySpec(PartExportInfo.class);
        final int partIndex = querySpec.addClassList (WTPart.class, false);
        final SearchCondition searchCondition1 = new SearchCondition (
            WTPart.class, "masterReference.key", "=", master.getPersistInfo().getObjectIdentifier ());
        // Limits the joined parts to versions of the given master.
        querySpec.appendWhere (searchCondition1, new int[] {partIndex, partIndex});
        querySpec.appendAnd ();
        final SearchCondition searchCondition2 = new SearchCondition (
            PartExportInfo.class, "roleAObjectRef.key.id",
            WTPart.class, "thePersistInfo.theObjectIdentifier.id");
        // Joins each export record to the part on its A role by object id.
        querySpec.appendWhere (searchCondition2, new int[] {0, partIndex});
        querySpec.appendAnd ();
        final SearchCondition searchCondition3 = new SearchCondition (
            PartExportInfo.class, "roleBObjectRef.key", "=", target.getPersistInfo().getObjectIdentifier());
        // Keeps only records whose B role is the given target.
        querySpec.appendWhere (searchCondition3, new int[] {0, 0});
        final QueryResult queryResult = PersistenceServerHelper.manager.query (querySpec);
        WTReference partReference = null;
        Timestamp latestTimestamp = null;
        while (queryResult.hasMoreElements()) 
        {
            // Each row is a Persistable array; only the PartExportInfo at [0] is read, and the
            // part is then reached through its A role reference.
            PartExportInfo info = (PartExportInfo)((Persistable [])queryResult.nextElement()) [0];
            // The comparison is strictly "after", so when two exports share the newest timestamp
            // the first row returned wins.
            if (latestTimestamp == null || info.getExportDate().after(latestTimestamp))
            {
                latestTimestamp = info.getExportDate();
                partReference = info.getRoleAObjectRef();
            }
        }
        // No matching export records means there is nothing to return.
        if (partReference == null)
        {
            return null;
        }
        return (WTPart)partReference.getObject();
    }
    
    /**
     * Generate a Multilevel BOM Comparison given two filtered WTParts as of between two different times (CM based).
     * @param part1  The master of the first WTPart to use in the comparison.
     * @param spec1  The WTPartConfigSpec to use to determine the top level of part1.
     * @param part2  The master of the second WTPart to use in the comparison.
     * @param spec2  The WTPartConfigSpec to use to determine the top level of part2.
     * @param level  The depth of the tree to traverse. (0 just the top level, infinity to go until the leaves are reached).
     * @param aVisitor  The visitor to use when comparing these BOMs.
     * @deprecated
     */
    @Override
    @Deprecated
    public void getMultilevelBomCompare(
        final WTPartMaster part1, final WTPartConfigSpec spec1,
        final WTPartMaster part2, final WTPartConfigSpec spec2,
        final int level, final MultilevelBomCompareVisitor aVisitor)
        throws WTException, SAXException
    {
       if ( part1 == null )
       {
           throw new WTException("wt.part.partResource","0", new Object[] { "part1"});
       }

       if ( spec1 == null )
       {
           throw new WTException("wt.part.partResource","0", new Object[] { "spec1"});
       }

       if ( part2 == null )
       {
           throw new WTException("wt.part.partResource","0", new Object[] { "part2"});
       }

       if ( spec2 == null )
       {
           throw new WTException("wt.part.partResource","0", new Object[] { "spec2"});
       }

       if ( aVisitor == null )
       {
           throw new WTException("wt.part.partResource","0", new Object[] { "aVisitor"});
       }

        WTPart wtp1 = null;
        WTPart wtp2 = null;
        // Only the first iteration the spec yields is used for each master.
        QueryResult qr = ConfigHelper.service.filteredIterationsOf(part1, spec1);
        if (qr.hasMoreElements()) 
        {
            wtp1 = (WTPart)qr.nextElement();
        }
        qr = ConfigHelper.service.filteredIterationsOf(part2, spec2);
        if (qr.hasMoreElements()) 
        {
            wtp2 = (WTPart)qr.nextElement();
        }
        // The visitor sees side 1 as the resolved part, or as the master when the spec finds none.
        // Then comes spec 1, followed by the same pair for side 2; the numbers 1 and 2 tell the
        // visitor which side an element belongs to.
        if (wtp1 != null)
        {
            aVisitor.startPartElement(wtp1, 1);
            aVisitor.endPartElement(wtp1, 1);
        }
        else
        {
            aVisitor.startPartMasterElement(part1, 1);
            aVisitor.endPartMasterElement(part1, 1);
        }
        aVisitor.startSpecElement(spec1,1,true);
        aVisitor.endSpecElement(spec1,1);
        if (wtp2 != null)
        {
            aVisitor.startPartElement(wtp2, 2);
            aVisitor.endPartElement(wtp2, 2);
        }
        else
        {
            aVisitor.startPartMasterElement(part2, 2);
            aVisitor.endPartMasterElement(part2, 2);
        }
        aVisitor.startSpecElement(spec2,2,true);
        aVisitor.endSpecElement(spec2,2);

        // The tree walk needs both parts; if either is unresolved, only the header elements above
        // are written. The walk starts at depth 0.
        if ( wtp1 != null & wtp2 != null)
        {
            getMultilevelBomDifferences( wtp1, spec1, wtp2, spec2, level, 0, aVisitor);
        }
    }
    
    /**
     * Generate a Multilevel BOM Comparison given two product related to part (EV or SN based).
     * @param partMaster1  The master of the first part to compare.
     * @param cs1  The {@link BaselineConfigurationConfigSpec}, {@link SerialNumberedConfiguredInstanceConfigSpec}
     *               or other config spec used to filter the first part.
     * @param partMaster2  The master of the second part to compare.
     * @param cs2  The {@link BaselineConfigurationConfigSpec}, {@link SerialNumberedConfiguredInstanceConfigSpec}
     *               or other config spec used to filter the second part.
     * @param level  The depth of the tree to traverse. (0 just the top level, infinity to go until the leaves are reached).
     * @param aMultiLevelBomCompareVisitor  The visitor to use when comparing these BOMs.
     * @deprecated
     */
    @Override
    @Deprecated
    public void getMultilevelBomCompare(
        final WTPartMaster partMaster1, final ConfigSpec cs1,
        final WTPartMaster partMaster2, final ConfigSpec cs2,
        final int level, final MultilevelBomCompareVisitor aMultiLevelBomCompareVisitor)
        throws WTException, SAXException
    {
        if ( partMaster1 == null )
        {
            throw new WTException("wt.part.partResource","0", new Object[] { "part1"});
        }

        if ( cs1 == null )
        {
            throw new WTException("wt.part.partResource","0", new Object[] { "spec1"});
        }

        if ( partMaster2 == null )
        {
            throw new WTException("wt.part.partResource","0", new Object[] { "part2"});
        }

        if ( cs2 == null )
        {
            throw new WTException("wt.part.partResource","0", new Object[] { "spec2"});
        }

        if ( aMultiLevelBomCompareVisitor == null )
        {
            throw new WTException("wt.part.partResource","0", new Object[] { "aVisitor"});
        }

        // These start as the caller's specs but are replaced for serial-numbered input, and the
        // replaced specs are the ones written to the visitor and tested below.
        ConfigSpec configSpec1 = cs1;
        ConfigSpec configSpec2 = cs2;
        WTPart filteredPart1 = null;
        WTPart filteredPart2 = null;
        QueryResult qr = null;
        // For a baseline spec the start element is the configuration itself, while the end element
        // is the filtered part, which is null when the filter finds no iteration.
        if (cs1 instanceof BaselineConfigurationConfigSpec)
        {
            WTProductConfiguration configuration1 = (WTProductConfiguration)
                ((BaselineConfigurationConfigSpec)cs1).getConfiguration();
            qr = ConfigHelper.service.filteredIterationsOf(partMaster1, cs1);
            if (qr.hasMoreElements())
            {
                filteredPart1 = (WTPart)qr.nextElement();
            }
            aMultiLevelBomCompareVisitor.startPartElement(configuration1, 1);
            aMultiLevelBomCompareVisitor.endPartElement(filteredPart1 , 1);
        }
        else if (cs1 instanceof SerialNumberedConfiguredInstanceConfigSpec)
        {
            WTProductInstance2 instance1 = (WTProductInstance2)((SerialNumberedConfiguredInstanceConfigSpec)cs1).getInstance();
            try
            {
                // A serial-numbered spec is filtered through the config spec of the instance's
                // configuration. The veto exception is wrapped because this method does not
                // declare it.
                configSpec1 = ConfigurationHelper.getConfigSpecForConfiguration(
                    (WTProductConfiguration)instance1.getConfiguration());
            }
            catch (WTPropertyVetoException e)
            {
                throw new WTException(e);
            }
            qr = ConfigHelper.service.filteredIterationsOf(partMaster1, configSpec1);
            if (qr.hasMoreElements())
            {
                filteredPart1 = (WTPart)qr.nextElement();
            }
            aMultiLevelBomCompareVisitor.startPartElement(instance1, 1);
            aMultiLevelBomCompareVisitor.endPartElement(filteredPart1, 1);
        }
        else
        {
            qr = ConfigHelper.service.filteredIterationsOf(partMaster1, configSpec1);
            if (qr.hasMoreElements())
            {
                filteredPart1 = (WTPart)qr.nextElement();
            }
            if (filteredPart1 != null)
            {
                aMultiLevelBomCompareVisitor.startPartElement(filteredPart1, 1);
                aMultiLevelBomCompareVisitor.endPartElement(filteredPart1, 1);
            }
            else
            {
                aMultiLevelBomCompareVisitor.startPartMasterElement(partMaster1, 1);
                aMultiLevelBomCompareVisitor.endPartMasterElement(partMaster1, 1);
            }
        }
        if (cs2 instanceof BaselineConfigurationConfigSpec)
        {
            WTProductConfiguration configuration2 = (WTProductConfiguration)
                ((BaselineConfigurationConfigSpec)cs2).getConfiguration();
            qr = ConfigHelper.service.filteredIterationsOf(partMaster2, cs2);
            if (qr.hasMoreElements())
            {
                filteredPart2 = (WTPart)qr.nextElement();
            }
            aMultiLevelBomCompareVisitor.startPartElement(configuration2, 2);
            aMultiLevelBomCompareVisitor.endPartElement(filteredPart2, 2);
        }
        else if  (cs2 instanceof SerialNumberedConfiguredInstanceConfigSpec)
        {
            WTProductInstance2 instance2 = (WTProductInstance2)((SerialNumberedConfiguredInstanceConfigSpec)cs2).getInstance();
            try
            {
                configSpec2 = ConfigurationHelper.getConfigSpecForConfiguration(
                    (WTProductConfiguration)instance2.getConfiguration());
            }
            catch (WTPropertyVetoException e)
            {
                throw new WTException(e);
            }
            qr = ConfigHelper.service.filteredIterationsOf(partMaster2, configSpec2);
            if (qr.hasMoreElements())
            {
                filteredPart2 = (WTPart)qr.nextElement();
            }
            aMultiLevelBomCompareVisitor.startPartElement(instance2, 2);
            aMultiLevelBomCompareVisitor.endPartElement(filteredPart2, 2);
        }
        else
        {
            qr = ConfigHelper.service.filteredIterationsOf(partMaster2, configSpec2);
            if (qr.hasMoreElements())
            {
                filteredPart2 = (WTPart)qr.nextElement();
            }
            if (filteredPart2 != null)
            {
                aMultiLevelBomCompareVisitor.startPartElement(filteredPart2, 2);
                aMultiLevelBomCompareVisitor.endPartElement(filteredPart2, 2);
            }
            else
            {
                aMultiLevelBomCompareVisitor.startPartMasterElement(partMaster2, 2);
                aMultiLevelBomCompareVisitor.endPartMasterElement(partMaster2, 2);
            }
        }
        
        // Unlike the WTPartConfigSpec overload, both part elements are written before both spec
        // elements.
        aMultiLevelBomCompareVisitor.startSpecElement(configSpec1, 1, true);
        aMultiLevelBomCompareVisitor.endSpecElement(configSpec1, 1);
        aMultiLevelBomCompareVisitor.startSpecElement(configSpec2, 2, true);
        aMultiLevelBomCompareVisitor.endSpecElement(configSpec2, 2);

        // The type-specific overloads are called even when a filtered part is null. Only the
        // general branch at the end requires both parts to be resolved, and mixed spec types fall
        // through to that branch.
        if ( (configSpec1 instanceof BaselineConfigurationConfigSpec) && (configSpec2 instanceof BaselineConfigurationConfigSpec))
        {
            // This setting is made only when both sides use baseline specs.
            aMultiLevelBomCompareVisitor.setIdenticalProductMastersAreSame(true);
            getMultilevelBomDifferences(filteredPart1, (BaselineConfigurationConfigSpec)configSpec1,
                filteredPart2, (BaselineConfigurationConfigSpec)configSpec2,
                null, level, 0, aMultiLevelBomCompareVisitor);
        } 
        else if ((configSpec1 instanceof SerialNumberedConfiguredInstanceConfigSpec) &&
            (configSpec2 instanceof SerialNumberedConfiguredInstanceConfigSpec))
        {
            SerialNumberedConfiguredInstanceConfigSpec iCs1 = (SerialNumberedConfiguredInstanceConfigSpec)configSpec1;
            SerialNumberedConfiguredInstanceConfigSpec iCs2 = (SerialNumberedConfiguredInstanceConfigSpec)configSpec2;
            getMultilevelBomDifferences(
                filteredPart1, (WTProductInstance2)iCs1.getInstance(), iCs1,
                filteredPart2, (WTProductInstance2)iCs2.getInstance(), iCs2,
                null, level, 0, aMultiLevelBomCompareVisitor);
        }
        else if (filteredPart1 != null && filteredPart2 != null)
        {
            getMultilevelBomDifferences(filteredPart1, configSpec1, filteredPart2, configSpec2, 
                level, 0, aMultiLevelBomCompareVisitor);
        }
    }
    
    /**
     * Get the difference between 2 Bill Of Materials using a <code>MultilevelBomCompareVisitor</code>
     * for interim steps.
     * 
     * @param part1  The first WTPart to use in the comparison.
     * @param spec1  The ConfigSpec to use to determine the top level of part1.
     * @param part2  The second WTPart to use in the comparison.
     * @param spec2  The ConfigSpec to use to determine the top level of part2.
     * @param level  The depth in the tree at which to stop traversing.
     * @param topLevel  The depth at which this method was started. (In other words, the number of recursions from the top).
     * @param visitor The visitor to use when comparing these BOMs.
     * @throws WTException For any Windchill Exception
     * @throws SAXException For any SAXException
     */
    protected void getMultilevelBomDifferences(
        final WTPart part1, final ConfigSpec spec1,
        final WTPart part2, final ConfigSpec spec2,
        final int level, final int topLevel,
        final MultilevelBomCompareVisitor visitor)
        throws WTException, SAXException
    {
        // Depth guard: topLevel counts recursions from the top, so with level 0 only the children
        // of the two top parts are compared (the nested calls at topLevel 1 return here), and with
        // level 2 recursion stops at topLevel 3.
        if ( topLevel > level )
        {
            return;
        }
        // The top pair was already chosen by the caller, so the visitor is only asked whether to
        // descend from nested calls.
        if (topLevel > 0)
        {
            if (!visitor.lookDeeper(part1, part2))
            {
                return;
            }
        }
        // The first side's rows are cached before the second side is read, so every row of part2
        // can be matched against all of part1. Each row is a Persistable array with the usage link
        // at [0] and the used object at [1].
        QueryResult qrTemp1 = getUsesWTParts(part1, spec1);
        qrTemp1 = consolidateBOM(qrTemp1);
        // startLevel and endLevel bracket every level, so nested calls open and close their own
        // level between a row's visit and completeVisit.
        visitor.startLevel();
        while (qrTemp1.hasMoreElements())
        {
            Persistable[] allPersistables = (Persistable[])qrTemp1.nextElement();
            final WTPartUsageLink component = (WTPartUsageLink)allPersistables[0];
            visitor.addToCache(allPersistables);
        }
        QueryResult qrTemp2 = getUsesWTParts(part2, spec2);
        qrTemp2 = consolidateBOM(qrTemp2);
        while (qrTemp2.hasMoreElements())
        {
            Persistable[] allPersistables = (Persistable[])qrTemp2.nextElement();
            final WTPartUsageLink component = (WTPartUsageLink)allPersistables[0];
            // The returned row, if any, is the first-side entry paired with this row; null means
            // the row exists only in the second BOM.
            Persistable[] matchedQueryResultEntry = visitor.matchToCache(allPersistables);
            WTPart oldPart = null;
            WTPart newPart = null;
            visitor.visit(matchedQueryResultEntry, allPersistables);
            // [1] holds a WTPart only when a version was resolved for the used object, so either
            // side may be passed on as null.
            if (matchedQueryResultEntry != null && matchedQueryResultEntry[1] instanceof WTPart)
            {
                oldPart = (WTPart)matchedQueryResultEntry[1];
            }
            if (allPersistables != null && allPersistables[1] instanceof WTPart)
            {
                newPart = (WTPart)allPersistables[1];
            }
            // Recursing before completeVisit keeps a row's children nested between its visit and
            // completeVisit events.
            if (visitor.lookDeeper(oldPart, newPart))
            {
                getMultilevelBomDifferences(oldPart, spec1, newPart, spec2, 
                    level, topLevel+1, visitor);
            }
            visitor.completeVisit(matchedQueryResultEntry, allPersistables);
            // Matched entries leave the cache, so after this loop the cache holds only rows found
            // solely in the first BOM.
            if (matchedQueryResultEntry != null)
            {
                visitor.removeFromCache(allPersistables);
            }
        }
        // This must run after the whole second BOM has been matched; otherwise rows still waiting
        // for a match would be reported as removed.
        Enumeration elements = visitor.removeFromCache();
        while (elements.hasMoreElements())
        {
            Persistable[] allPersistables = (Persistable[])elements.nextElement();
            // Rows present only in the first BOM are visited with null as the second side, and
            // their subtrees are walked with a null part2.
            visitor.visit(allPersistables, null);
            if (allPersistables[1] instanceof WTPart)
            {
                getMultilevelBomDifferences((WTPart)allPersistables[1], spec1, null, spec2,
                    level, topLevel+1, visitor);
            }
            visitor.completeVisit(allPersistables, null);
        }
        visitor.endLevel();
    }
    
    /**
     * Generate a Multilevel Where Used
     * @param part  The WTPart whose uses are traversed.
     * @param spec  The WTPartConfigSpec to use to filter the where used.
     * @param navigator The navigator object used to traverse where this part is used.
     * @param visitor The Where used version of the multi level bom compare visitor.
     * @throws WTException for any Windchill Exception
     * @throws WTPropertyVetoException for any Property Veto
     */
    @Override
    public void getMultilevelWhereUsed(
        final WTPart part, final WTPartConfigSpec spec, final Navigator navigator,
        final MultilevelWhereUsedVisitor visitor)
        throws WTException, WTPropertyVetoException
    {
       if ( part == null )
       {
           throw new WTException("wt.part.partResource", "0", new Object[] { "part" });
       }
       if ( spec == null )
       {
           throw new WTException("wt.part.partResource", "0", new Object[] { "spec" });
       }
       if ( navigator == null )
       {
           throw new WTException("wt.part.partResource", "0", new Object[] { "navigator" });
       }
       if ( visitor == null )
       {
           throw new WTException("wt.part.partResource", "0", new Object[] { "visitor" });
       }
       // The visitor is attached before the traversal, and the pre and post writes bracket it so
       // its output is opened and closed around every node visited.
       navigator.setVisitor(visitor);
        visitor.preNavigateWrite();
        navigator.traverse(part);
        visitor.postNavigateWrite();
    }
    
    /**
     * Generate a Multilevel Where Used
     * @param part  The WTPart whose uses are traversed.
     * @param navigator The navigator object used to traverse where this part is used.
     * @param visitor The Where used version of the multi level bom compare visitor.
     * @throws WTException for any Windchill Exception
     * @throws WTPropertyVetoException for any Property Veto
     */
    @Override
    public void getMultilevelWhereUsed( final WTPart part,
        final Navigator navigator,
        final MultilevelWhereUsedVisitor visitor)
        throws WTException, WTPropertyVetoException
    {
        if ( part == null )
        {
            throw new WTException("wt.part.partResource", "0", new Object[] { "part" });
        }
        if ( navigator == null )
        {
            throw new WTException("wt.part.partResource", "0", new Object[] { "navigator" });
        }
        if ( visitor == null )
        {
            throw new WTException("wt.part.partResource", "0", new Object[] { "visitor" });
        }
       // Same sequence as the overload that takes a spec: attach the visitor, write the preamble,
       // traverse, write the postamble.
       navigator.setVisitor(visitor);
        visitor.preNavigateWrite();
        navigator.traverse(part);
        visitor.postNavigateWrite();
    }
    
    /**
     * Adds the given WTPart to the given WTProductConfiguration and returns the resulting WTProductConfiguration.
     * This method does the following steps:
     * <ul>
     * <li> Creates a session_iteration using the given WTProductConfiguration. </li>
     * <li> Assign the WTPart to the session_iteration. </li>
     * <li> Commit the session_iteration. </li>
     * </ul>
     *
     * @param configuration - The WTProductConfiguration
     * @param part - The WTPart
     * @return The WTProductConfiguration after the WTPart has been applied.
     * @throws WTException - If ConfigurationService cannot create the final WTProductConfiguration or if anything else goes wrong.
     */
    @Override
    public WTProductConfiguration littlePut( final WTProductConfiguration configuration, final WTPart part )
        throws WTException 
    {        
        final WTProductConfiguration lowerConfiguration;
        final WTProductConfiguration higherConfiguration;
        final WTProductConfiguration committedConfiguration;
        // Creating the session iteration, assigning the part and committing run in one
        // transaction, so a failure in any step rolls back all of them. Each step takes the result
        // of the step before it.
        Transaction transaction = new Transaction();
        
        // Create the session_iteration, assign the WTPart to the session_iteration, then commit the session_iteration.
        try
        {
            transaction.start();
            lowerConfiguration = (WTProductConfiguration)SessionIterationHelper.service.createSessionIteration(configuration, null, null);
            higherConfiguration = (WTProductConfiguration)ConfigurationHelper.service.assignToConfiguration(lowerConfiguration, part);
            committedConfiguration = (WTProductConfiguration)SessionIterationHelper.service.commitSessionIteration(higherConfiguration, null);
            
            // end the transaction 
            transaction.commit();
            // Clearing transaction marks the commit as done, so the finally block rolls back only
            // on failure.
            transaction = null;
        }
        finally
        {
            if ( transaction != null )
            {
                transaction.rollback();
            }
        }
        return committedConfiguration; 
    }
    
    /**
     * Populates the given WTProductConfiguration with the given list of config specs, either on its own or on the given
     * {@link WTPartMaster} or {@link WTPart}, and returns the resulting final WTProductConfiguration.
     * This method does the following steps:
     * <ul>
     * <li> Creates a session iteration of the supplied configuration.
     * <li> Populates (or repopulates) it using the supplied {@link ConfigSpec} list.
     * <li> Optionally populates it again using the config spec of its configured version.
     * <li> Commit the session iteration on the newly populated configuration to create the final configuration.
     * </ul>
     *
     * @param configuration - The WTProductConfiguration to populate.
     * @param previousPart - The participant used for filtering.  It can be a {@link WTPartMaster}, a {@link WTPart},
     *      this {@link WTProductConfiguration} or null.
     * @param configSpecList - The list of population rules for this {@link WTProductConfiguration}.
     * @param repopulate - Whether to repopulate instead of populate.
     * @param currentSpec - Whether to also populate using the config spec of the configured version.
     * @return The newly populated {@link WTProductConfiguration}.
     * @throws WTException - If ConfigurationService cannot create the final {@link WTProductConfiguration} or if anything else
     *          goes wrong.
     */
    @Override
    public <T extends ConfigSpec> WTProductConfiguration littlePop( final WTProductConfiguration configuration,
        final Persistable previousPart, final List<T> configSpecList, final boolean repopulate, final boolean currentSpec ) 
        throws WTException 
    {        
        final WTProductConfiguration lowerPopulated;
        final WTProductConfiguration higherPopulated;
        final WTProductConfiguration committedConfig;
        
        final WTProductConfiguration lowerConfig;
        // As in littlePut, every population step and the final commit share one transaction, so an
        // exception, including the type check below, discards the new session iteration.
        Transaction transaction = new Transaction();
        // Create a session iteration, populate it using the configspec list,
        // optionally populate it using the config spec of its configured version, then commit it
        try
        {
            transaction.start();
            lowerConfig = (WTProductConfiguration)SessionIterationHelper.service.createSessionIteration(
                configuration, null, null); 
            // The equivalence test compares against the new session iteration, not the
            // configuration argument. Null, or this configuration, means the configuration is
            // populated on its own without a participant.
            if ( previousPart == null || (previousPart instanceof WTProductConfiguration && 
                PersistenceHelper.isEquivalent(lowerConfig, previousPart)))
            {
                if (repopulate)
                {
                    lowerPopulated = (WTProductConfiguration)ConfigurationHelper.service.repopulateConfiguration(
                        lowerConfig, configSpecList);
                }
                else
                {
                    lowerPopulated = (WTProductConfiguration)ConfigurationHelper.service.populateConfiguration(
                        lowerConfig, configSpecList);
                }
                // The second pass always uses populateConfiguration with the spec of the
                // configured version and builds on the first pass, even when the first pass was a
                // repopulate.
                if (currentSpec)
                {
                    higherPopulated = (WTProductConfiguration)ConfigurationHelper.service.populateConfiguration(
                        lowerPopulated, ConfigHelper.service.getConfigSpecFor(lowerPopulated.getConfiguredVersion()));
                }
                else
                {
                    higherPopulated = lowerPopulated;
                }
            }
            else if (previousPart instanceof WTPartMaster)
            {
                if (repopulate)
                {
                    lowerPopulated = (WTProductConfiguration)ConfigurationHelper.service.repopulateConfiguration(
                        lowerConfig, configSpecList, (WTPartMaster)previousPart);
                }
                else
                {
                    lowerPopulated = (WTProductConfiguration)ConfigurationHelper.service.populateConfiguration(
                        lowerConfig, configSpecList, (WTPartMaster)previousPart);
                }
                if (currentSpec)
                {
                    higherPopulated = (WTProductConfiguration)ConfigurationHelper.service.populateConfiguration(
                        lowerPopulated, ConfigHelper.service.getConfigSpecFor(lowerPopulated.getConfiguredVersion()),
                        (WTPartMaster)previousPart);
                }
                else
                {
                    higherPopulated = lowerPopulated;
                }
            }
            else if (previousPart instanceof WTPart)
            {
                // The casts select the overloads that take a BaselineConfigurationVersion and a
                // ConfigurationManageable participant.
                if (repopulate)
                {
                    lowerPopulated = (WTProductConfiguration)ConfigurationHelper.service.repopulateConfiguration(
                        (BaselineConfigurationVersion)lowerConfig, configSpecList,
                        (ConfigurationManageable)(WTPart)previousPart);
                }
                else
                {
                    lowerPopulated = (WTProductConfiguration)ConfigurationHelper.service.populateConfiguration(
                        (BaselineConfigurationVersion)lowerConfig, configSpecList,
                        (ConfigurationManageable)(WTPart)previousPart);
                }
                if (currentSpec)
                {
                    higherPopulated = (WTProductConfiguration)ConfigurationHelper.service.populateConfiguration(
                        (BaselineConfigurationVersion)lowerPopulated,
                        ConfigHelper.service.getConfigSpecFor(lowerPopulated.getConfiguredVersion()),
                        (ConfigurationManageable)(WTPart)previousPart);
                }
                else
                {
                    higherPopulated = lowerPopulated;
                }
            }
            else
            {
                // Any other participant type is rejected, and the enclosing transaction rolls back
                // the session iteration already created.
                throw new WTException("Your object " + IdentityFactory.getDisplayIdentity(previousPart) +
                    " is not a part, part master, or this configuration");
            }
            // Only the final populated iteration is committed; the earlier steps are intermediate
            // results.
            committedConfig = (WTProductConfiguration)SessionIterationHelper.service.commitSessionIteration(higherPopulated, null);
            transaction.commit();
            transaction = null;
        }
        finally
        {
            if ( transaction != null )
            {
                transaction.rollback();
            }
        }
        return committedConfig; 
    }

    /**
     * Populates the given WTProductConfiguration with a single config spec, either on its own or on the given
     * {@link WTPartMaster} or {@link WTPart}, and returns the resulting final WTProductConfiguration.
     *
     * @param configuration - The WTProductConfiguration to populate.
     * @param previousPart - The participant used for filtering.  It can be a {@link WTPartMaster}, a {@link WTPart},
     *      this {@link WTProductConfiguration} or null.
     * @param configSpec - The configspec used to populate this {@link WTProductConfiguration}.
     * @param repopulate - Whether to repopulate instead of populate.
     * @param currentSpec - Whether to also populate using the config spec of the configured version.
     * @return The newly populated {@link WTProductConfiguration}.
     * @throws WTException - If ConfigurationService cannot create the final {@link WTProductConfiguration} or if anything else
     *          goes wrong.
     */
    @Override
    public WTProductConfiguration littlePop( final WTProductConfiguration configuration,
        final Persistable previousPart, final ConfigSpec configSpec, final boolean repopulate,
        final boolean currentSpec ) throws WTException 
    {
        // The single spec becomes a one-element list, so a null spec is passed on as a list
        // holding null.
        return littlePop( configuration, previousPart, Arrays.asList(configSpec), repopulate,
            currentSpec );
    }

    /**
     * Builds a WTProductConfiguration for the top level assembly part using a single config spec,
     * and returns the resulting final WTProductConfiguration.
     *
     * @param topAssembly - The top assembly for this filtered configuration.
     * @param identifierString - An application specific identifier string relating to the newly created
     *          WTProductConfiguration.
     * @param description - An <i>optional</i> description for this {@link WTProductConfiguration}.
     * @param configSpec - The rules for populating this {@link WTProductConfiguration}.
     * @return The newly populated {@link WTProductConfiguration}.
     * @throws WTException - If ConfigurationService cannot create the final {@link WTProductConfiguration} or if anything else
     *          goes wrong.
     */
    @Override
    public WTProductConfiguration littleBasic( final WTPart topAssembly,
        final String identifierString, final String description, final ConfigSpec configSpec )
        throws WTException 
    {
        // The single spec is wrapped in a one-element list and handed to the list-taking overload.
        return littleBasic( topAssembly, identifierString, description, Arrays.asList(configSpec) );
    }
}
