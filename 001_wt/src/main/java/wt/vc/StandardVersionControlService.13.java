package wt.vc;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.DomainAdministered;
import wt.events.summary.ChangeIdentitySummaryEvent;
import wt.events.summary.ModifySummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.folder.Cabinet;
import wt.folder.CabinetMember;
import wt.folder.Foldered;
import wt.folder.SubFolder;
import wt.identity.IdentityFactory;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.notify.Notifiable;
import wt.ownership.Ownable;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.series.MultilevelSeries;
import wt.series.SeriesException;
import wt.series.SeriesIncrementOutOfBoundsException;
import wt.services.StandardManager;
import wt.services.ac.DefaultServices;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;

public class StandardVersionControlService extends StandardManager
                                          implements VersionControlService, Serializable
{

    /**
     * Identity-only key for the transaction global map. Its value is the set of master references
     * whose iterations doRemoveIterations deletes without access checks.
     */
    public static final Object SB_UNDO_CHECKOUT_IGNORE_ACCESS = new Object();


    /**
     * Batch-updates the non-latest iterations of each class in the collection to the given domain,
     * cabinet, owner and folder. Null references leave their columns untouched. Returns the total
     * row count over all classes and both domain groups.
     */
    int updateHistoricalIterations(WTCollection iterations, ObjectReference toDomainReference,
                                            ObjectReference toCabinetReference,
                                            ObjectReference toOwnerReference,
                                            ObjectReference toFolderReference) throws WTException {
        int updateCount = 0;
        try {
            WTCollection inheritedIter = new WTArrayList();
            WTCollection noninheritedIter = new WTArrayList();
                
            //separate iterations in inherited(iterations not contained in context domain but which will now
            // need to be added) and noninherited(iterations already contained in context domain)
            separate_inherited_from_non_inherited_domain(iterations, inheritedIter,
                                                     noninheritedIter);
            
            //Run the batch updates separately for each class in the collection.
            for (Iterator i = iterations.classIterator(); i.hasNext();) {
                UpdateBatchSpec inheritedSpec = new UpdateBatchSpec();
                UpdateBatchSpec noninheritedSpec = new UpdateBatchSpec();

                Class iterationsType = ((Class)i.next());
                
                ClassTableExpression targetTableInherited =  new ClassTableExpression(iterationsType);
                ClassTableExpression targetTableNoninherited =  new ClassTableExpression(iterationsType);

                inheritedSpec.setTarget(targetTableInherited);
                noninheritedSpec.setTarget(targetTableNoninherited);

                int numberofExpressions = 0; // number of values that need to be changed
                                             // for this type of iteration
                UpdateColumnExpression domainUpdateColumnExpression = null;
                if(toDomainReference != null) {
                    domainUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(DomainAdministered.class,
                                           "domainRef.key.id"),
                                           new ConstantExpression(new Long(((ObjectIdentifier)toDomainReference.getKey()).getId())));
                    numberofExpressions++;
                }


                UpdateColumnExpression cabinetUpdateColumnExpression = null;
                if(toCabinetReference != null) {
                    // Foldered types keep their cabinet inside folderingInfo; other types use the
                    // CabinetMember column.
                    if(Foldered.class.isAssignableFrom(iterationsType)) {
                        cabinetUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(Foldered.class,
                                           "folderingInfo.cabinet.key.id"),
                                           new ConstantExpression(new Long(((ObjectIdentifier)toCabinetReference.getKey()).getId())));
                        numberofExpressions++;        
                    } else {
                        cabinetUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(CabinetMember.class,
                                           "cabinet.key.id"),
                                           new ConstantExpression(new Long(((ObjectIdentifier)toCabinetReference.getKey()).getId())));
                        numberofExpressions++;                                            
                    
                    }
                }
                
                UpdateColumnExpression ownerUpdateColumnExpression = null;
                if(toOwnerReference != null) {
                    // A reference without a key clears the owner column to id 0 rather than
                    // skipping it.
                    ObjectIdentifier ownerIdentifier = (ObjectIdentifier)toOwnerReference.getKey();
                    if(ownerIdentifier !=  null) {
                        ownerUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(Ownable.class,
                                           "ownership.owner.key.id"),
                                           new ConstantExpression(new Long(ownerIdentifier.getId())));
                    } else {
                        ownerUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(Ownable.class,
                                           "ownership.owner.key.id"),
                                           new ConstantExpression(new Long(0)));
                    }
                    numberofExpressions++;
                }

                UpdateColumnExpression folderUpdateColumnExpression = null, folderClassUpdateColumnExpression = null;
                // Folder columns apply only to Foldered types. A cabinet as target clears the
                // parent folder to id 0 and an empty class name. Any other target is written as a
                // SubFolder parent.
                if(toFolderReference != null && Foldered.class.isAssignableFrom(iterationsType)) {
                    if(Cabinet.class.isAssignableFrom(toFolderReference.getReferencedClass())) {
                        folderUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(Foldered.class, "folderingInfo.parentFolder.key.id"),
                                           new ConstantExpression(new Long(0)));
                        folderClassUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(Foldered.class, "folderingInfo.parentFolder.key.classname"),
                                           ConstantExpression.newExpression(""));
                    } else {
                        folderUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(Foldered.class, "folderingInfo.parentFolder.key.id"),
                                           new ConstantExpression(new Long(((ObjectIdentifier)toFolderReference.getKey()).getId())));
                        
                        folderClassUpdateColumnExpression = 
                                           new UpdateColumnExpression(
                                           new ClassAttribute(Foldered.class, "folderingInfo.parentFolder.key.classname"),
                                           ConstantExpression.newExpression(SubFolder.class.getName()));
                    }
                    // Counts two because both the parent folder id and its class name are written.
                    numberofExpressions +=2;
                }                                

                // Index 0 holds the columns for inherited iterations and index 1 those for
                // non-inherited ones. Both later lookups rely on this order.
                ArrayList updateColumnExpressionList = new ArrayList(2);
                boolean hasNonInheritedIterations = true;

                // At least one of the domain, cabinet, owner or folder references must apply to
                // this type. Otherwise the call fails here for every class in the collection.
                if(numberofExpressions == 0) {
                    throw new NullPointerException("Either a destination domain, cabinet, or owner must be specified");
                }
                
                /* In the following loop we perform the following: If a domain is modified and we are 
                                                                   updating the historical
                                                                   iterations then we should only set domain
                                              on the inheritedIterations(which were originally in some subdomain of context 
                                              domain but are now lifted to the current context domain)
                                              and not on the noninherited iterations(which lie in the same domain as the newDomain);
                                              So for qualifying the context domain to be set we need to 
                                              change number of expressions.
                                              And also in one special case noninheritedIterationbatch spec is not needed to be processed 
                                              at all when updating historical iterations after a domain has been
                                              modified.So do not update columns if no expressions
                */ 
                for (int k=0; k<2; k++) { 
                    int batchUpdatecount = 0;
                    // In the second pass the domain column is dropped, because non-inherited
                    // iterations already sit in the target domain. For example, domain plus owner
                    // gives 2 expressions: pass 0 builds [domain, owner] and pass 1 builds
                    // [owner]. With the domain alone, pass 1 drops to 0.
                    if(k==1 && domainUpdateColumnExpression != null) {
                        numberofExpressions = numberofExpressions - 1;
                    }
                    
                    // This is reached only in pass 1, since a zero count is rejected before the
                    // loop. No array is added, so the list then holds a single entry, and
                    // hasNonInheritedIterations must guard the get(1) below.
                    if(numberofExpressions == 0 ) {
                        hasNonInheritedIterations = false;
                        continue;
                    }
                           
                    UpdateColumnExpression[] updateColumnExpressionArray = null;
                    updateColumnExpressionArray = new UpdateColumnExpression[numberofExpressions];
                    if(domainUpdateColumnExpression != null && k ==0) {
                         updateColumnExpressionArray[batchUpdatecount++] = domainUpdateColumnExpression;
                    }
                    if(cabinetUpdateColumnExpression != null) {
                        updateColumnExpressionArray[batchUpdatecount++] = cabinetUpdateColumnExpression;
                    }
                    if(ownerUpdateColumnExpression !=null) {
                        updateColumnExpressionArray[batchUpdatecount++] = ownerUpdateColumnExpression;
                    }
                    // The folder takes two slots, id then class name. The class name goes into the
                    // last slot without an increment, so the folder pair must stay the final
                    // entries in the array.
                    if(folderUpdateColumnExpression !=null) {
                        updateColumnExpressionArray[batchUpdatecount++] = folderUpdateColumnExpression;
                        updateColumnExpressionArray[batchUpdatecount] = folderClassUpdateColumnExpression;
                    }
                
                    updateColumnExpressionList.add(updateColumnExpressionArray);
                }
                
                if(inheritedIter.size() > 0) {
                    updateCount += updateHistoricalIterations(inheritedSpec, (UpdateColumnExpression[])(UpdateColumnExpression[])updateColumnExpressionList.get(0), inheritedIter, iterationsType);
                }
                // The flag is false when only the domain changes; non-inherited iterations then
                // have nothing to update.
                if(noninheritedIter.size() > 0 && hasNonInheritedIterations) {
                    updateCount += updateHistoricalIterations(noninheritedSpec, (UpdateColumnExpression[])(UpdateColumnExpression[])updateColumnExpressionList.get(1), noninheritedIter, iterationsType);
                }
            }
        } catch(WTPropertyVetoException wpe) {
            throw new WTRuntimeException(wpe);
        }
        return updateCount;
    }
    
    /**
     * Every iteration goes into exactly one of the two output collections. Only DomainAdministered
     * objects that report an inherited domain count as inherited.
     */
    private void separate_inherited_from_non_inherited_domain(WTCollection iterations, WTCollection inheritedIter, 
                                                              WTCollection noninheritedIter) throws WTException {
        Collection collection = iterations.persistableCollection();

        /*For each element in iterations check if its a domain administration; If it is an administration and is an inherited 
         *domain then list it in inheritedIter otherwise list it in noninheritedIter*/
        for(Iterator iter = collection.iterator(); iter.hasNext();) {
            Iterated iterated = (Iterated)iter.next();
            if(iterated instanceof DomainAdministered && 
               ((DomainAdministered)iterated).isInheritedDomain()) {
                inheritedIter.connect(iterated, iterations, true);
            } else {
                noninheritedIter.connect(iterated, iterations, true);
            }
        }
    }
    
    /**
     * Restricts the update to rows whose latest flag is false and whose branch id is among the ids
     * of the given iterations of this type. The latest iterations are never touched here.
     */
    private int updateHistoricalIterations(UpdateBatchSpec batchSpec, UpdateColumnExpression[] updateColumnExpressionArray, WTCollection iterations, Class iterationType) throws WTException {
        int batchUpdationCount = 0;
    
        try {
            // set columns to update
            batchSpec.setUpdateColumns(updateColumnExpressionArray);
                
            // update only the historical iterations
            batchSpec.appendWhere(new SearchCondition(iterationType, "iterationInfo.latest", "FALSE"),
                                                   LogicalOperator.AND);
                
            long[] iterationObjectIdentifiers = null;
                
            //collect the ids of the iterations of this type
            if(iterations.isEnabled(2)) {
                iterationObjectIdentifiers = iterations.subCollection(iterationType,
                                                false).toIdArray();
            } else {
                iterationObjectIdentifiers = new WTArrayList(iterations.subCollection(iterationType, false), 2).toIdArray();
            }
                                
            // With no ids of this type, no statement runs and 0 is returned.
            if(iterationObjectIdentifiers.length>0) {
                batchSpec.appendWhere(new SearchCondition(iterationType, "iterationInfo.branchId",
                                                iterationObjectIdentifiers),
                                                LogicalOperator.AND);
                // do the actual update
                batchUpdationCount = PersistenceServerHelper.manager.execute(batchSpec);
            }
        } catch (WTPropertyVetoException wpe) {
            throw new WTException(wpe);
        }
        return batchUpdationCount;
    }

    /**
     * Records which iterations an operation already covers. Iterations in a checkin need neither
     * folder nor domain updates. Iterations in a folder change need no domain update. Both sets
     * are created lazily, so null means empty.
     */
    private static class HistoricalIterationsTracker{

        private WTSet iterationsInCheckin, iterationsInChangeFolder;
        
        void addIterationsInCheckin(WTCollection iterations) {
            if(iterationsInCheckin == null) {
                iterationsInCheckin = new WTHashSet(iterations.size());
            }
            
            iterationsInCheckin.addAll(iterations);
        } 

        void addIterationInChangeFolder(Iterated iteration) {
            if(iterationsInChangeFolder == null) {
                iterationsInChangeFolder = new WTHashSet();
            }
            iterationsInChangeFolder.add(iteration);
        }

        boolean isUpdateByChangeFolderNeeded(Iterated iteration) {
            
            // If this iteration is in the set iterationsInCheckin then no need to update
            if(iterationsInCheckin != null ) {
                if(iterationsInCheckin.contains(iteration)) {
                    return false;
                }
            }
            return true;
        }

        boolean isUpdateByChangeDomainNeeded(Iterated iteration) {
            
            // If this iteration is in checkin then no need for updating the domains associated 
            if(iterationsInCheckin != null ) {
                if(iterationsInCheckin.contains(iteration)) {
                    return false;
                }
            }
            
            // If this iteration is in iterationsInChangeFolder then no need to update the domain either
            if(iterationsInChangeFolder != null) {
                if(iterationsInChangeFolder.contains(iteration)) {
                    return false;
                }
            }
            return true;

        }
        
    }
    
    
    /**
     * Check to see if the specified ObjectReferences are equal. Note for null references that
     * this returns true.
     * @param ref1 the first ObjectReference to check for equality
     * @param ref2 the second ObjectReference to check for equality
     * @return true if the ObjectReferences are equal
     * @see ObjectReference#equals(Object otherObject)
     */
    boolean refsEqual(ObjectReference ref1, ObjectReference ref2)
    {
        // Two nulls count as equal; a single null never does.
        if((ref1 == null && ref2 == null) || (ref1 != null && ref2 != null && ref1.equals(ref2)))
            return true;

        return false;
    }

    /**
     * Fails with a VersionControlException naming the first master whose latest iteration lacks
     * the permission. It then posts identity-change or modify summary events for the Notifiable
     * latest iterations. A null or empty collection does nothing.
     */
    protected void changeIdentityAccessCheck(WTCollection masters,
            AccessPermission permission)
        throws WTException
    {
        if(masters!=null && masters.size()!=0)
        {
            // Enforcement is off so the query sees every latest iteration, whatever the user may
            // read. The original flag is restored in the finally block.
            boolean currentFlag = SessionServerHelper.manager.setAccessEnforced(false);
            try
            {
                // The query result is cached in the method context keyed by this masters
                // collection, so repeated checks in the same call reuse it.
                QueryResult result = (QueryResult)MethodContext.getContext().get(masters);
                if (result == null) {
                    result = AllElementsQueryHelper.getAllLatestIterationsForMasters(masters,true);
                    MethodContext.getContext().put(masters, result);
                }
                // Enforcement is turned back on so the filter applies the current user's access.
                SessionServerHelper.manager.setAccessEnforced(true);
                QueryResult accessible = AccessControlHelper.manager.filterObjects(result, permission);
                if(result.size()!=accessible.size())
                {
                     WTArrayList diff = new WTArrayList(result);
                     diff.removeAll(new WTArrayList(accessible));
                     Iterated notAccessible = (Iterated)(diff.persistableIterator()).next();
                     Object[] messageArgs = new Object[] { IdentityFactory.getDisplayIdentifier(notAccessible.getMaster()), permission.getDisplay() }; 
                     throw new VersionControlException("wt.vc.vcResource",
                                                "55",
                                                messageArgs);
                }

                // Each master reference maps to itself, so the lookup below swaps an iteration's
                // master reference for the equal instance held in the given collection.
                WTKeyedMap newLatestHashMap = new WTKeyedHashMap(masters.size());
                for(Iterator it=masters.iterator(); it.hasNext();) {
                    ObjectReference objRef = (ObjectReference)it.next();
                    newLatestHashMap.put(objRef,objRef);
                }
                // The set drops duplicate iterations, so each one contributes at most one event.
                Iterator it=(new WTHashSet(result)).persistableIterator(Notifiable.class, true);
                while(it.hasNext())
                {
                        Iterated newIterated = (Iterated)it.next();
                        // set its master reference
                        try {
                                newIterated.setMasterReference(
                                                (ObjectReference)newLatestHashMap.get(newIterated.getMasterReference()));
                        }
                        catch(WTPropertyVetoException wtpve){
                                        throw new VersionControlException(wtpve);
                        }
                        // Identity changes contribute a duplicate as the post-event image. MODIFY
                        // contributes a modify event. Other permissions post no event.
                        if (permission == AccessPermission.MODIFY_IDENTITY) {
                                WTObject postEventSaveImage
                                                = (WTObject)( (WTObject)newIterated ).duplicate();
                                ChangeIdentitySummaryEvent.getSummaryEvent().
                                                contribute( (Notifiable)newIterated,
                                                (Notifiable)postEventSaveImage );
                        } else {
                                if (permission == AccessPermission.MODIFY) {
                                        ModifySummaryEvent.getSummaryEvent().contribute((Notifiable)newIterated);
                                }
                        }
                }
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(currentFlag);
            }
        }
    }

    /**
     * For a given collection of versions, returns a sorted List of version ids
     * from a query that fetches the version ids from all existing versions 
     * of the versions passed in within the same view.
     * 
     * @param versions a WTCollection of versions to query with; the first one
     *                 determines the series used for sorting.
     * @return List containing the version ids of all the versions queried
     * @throws VersionControlException
     */
    
    private List<String> getExistingRevisionIdsInSameView(WTCollection versions)
        throws VersionControlException
    {
        if (versions == null || versions.size() == 0) {
            return new ArrayList<String>(0);
        } else {
            try {
                QuerySpec qs = getExistingRevisionIdsInSameViewQuerySpec(versions);
                QueryResult qr = PersistenceServerHelper.manager.query(qs);

                // We use the first entry of collection to determine the sorting order
                MultilevelSeries firstseries = VersionControlHelper.getVersionIdentifier(
                        (Versioned)versions.persistableIterator().next()).getSeries();
                int level = firstseries.getLevel();
                // For multi-level series, the leftmost value of the first version is the base that
                // the query rows must share.
                if (level > 1) firstseries.toLeft();
                String basevalue = firstseries.getValue();

                //We sort versions here using a MultiLevelSeries and a comparator
                Set sortedSeries = new TreeSet(MultilevelSeries.getMulitlevelSeriesComparator());
                while (qr.hasMoreElements()) {
                    //Only one column selected in query: versionId
                    String versionId = (String)((Object[])qr.nextElement())[0];
                    // Each row gets a clone so that firstseries keeps its value for the base
                    // comparison.
                    MultilevelSeries series = (MultilevelSeries)firstseries.clone();
                    series.setValueWithoutValidating(versionId);

                    // Only ids at the same level as the first version are kept. Above level 1,
                    // only those sharing its leftmost value are kept.
                    if (level == series.getLevel().intValue()) {
                        if (level > 1) {
                            series.toLeft();
                            if (!basevalue.equals(series.getValue())) continue;
                            // toLeft changed the value, so the full id is restored before the
                            // series is stored.
                            series.setValueWithoutValidating(versionId);
                        }
                        // The TreeSet also drops ids the comparator treats as equal.
                        sortedSeries.add(series);
                    }
                }
                
                List ver = new ArrayList(sortedSeries.size());
                for (Iterator i = sortedSeries.iterator(); i.hasNext(); ) {
                    ver.add(((MultilevelSeries)i.next()).getValue());
                }
                return ver;
            } catch (Exception e) {
                if (!(e instanceof VersionControlException)) {
                    e = new VersionControlException(e);
                }
                throw (VersionControlException)e;
            }
        }
    }
    
    /**
     * Self-joins ControlBranch. The first alias is pinned to the given branch ids. The second
     * alias must have the same master and the same view, or no view on both sides. Distinct
     * selection yields each version id once.
     */
    private QuerySpec getExistingRevisionIdsInSameViewQuerySpec(WTCollection versions)
        throws VersionControlException
    {
        QuerySpec qs = null;
        try {
            qs = new QuerySpec();
            int masterIndex = qs.appendClassList(ControlBranch.class, false);
            int iterIndex = qs.appendClassList(ControlBranch.class, false);
            
            qs.setDistinct(true);

            //SELECT iter.versionId
            qs.appendSelect(new ClassAttribute(ControlBranch.class, "versionId"), 
                    new int[] { iterIndex }, false);

            // Sized to the collection, so the persistable iterator must yield exactly size()
            // elements.
            long targetIterationBranchIDs[] = new long[versions.size()];
            int branchIdIndex = 0;
            for (Iterator ite = versions.persistableIterator(); ite.hasNext(); ) {
                Versioned target = (Versioned)ite.next();
                targetIterationBranchIDs[branchIdIndex++] = target.getBranchIdentifier();
            }

            //WHERE master.theObjectIdentifier.id IN (target Iteration branch ids)
            SearchCondition sc = new SearchCondition(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id", targetIterationBranchIDs);
            qs.appendWhere(sc, new int[] { masterIndex });
            
            qs.appendAnd();
            
            //WHERE master.masterReference = iter.masterReference
            sc = new SearchCondition(ControlBranch.class, "masterReference.key.id", ControlBranch.class, "masterReference.key.id");
            qs.appendWhere(sc, new int[] { masterIndex, iterIndex });
            
            qs.appendAnd();
            qs.appendOpenParen();
            
            //WHERE master.viewId = iter.viewId OR(
            sc = new SearchCondition(ControlBranch.class, "viewId", ControlBranch.class, "viewId");
            qs.appendWhere(sc, new int[] {masterIndex, iterIndex});
            
            qs.appendOr();
            qs.appendOpenParen();

            //master.viewId IS NULL AND iter.viewId IS NULL
            sc = new SearchCondition(ControlBranch.class, "viewId", true);
            qs.appendWhere(sc, new int[] {masterIndex});
            qs.appendAnd();
            sc = new SearchCondition(ControlBranch.class, "viewId", true);
            qs.appendWhere(sc, new int[] {iterIndex});

            qs.appendCloseParen();
            qs.appendCloseParen();
            
            return qs;        
        } catch (Exception e) {
            throw new VersionControlException(e);
        }
    }

    /**
     * Clones the version identifier series of the given Versioned and moves the clone
     * down to the lowest value of the series.
     *
     * @param versioned  Object to get series from
     * @return the cloned MultilevelSeries
     * @throws VersionControlException
     */

    private MultilevelSeries getSeriesClone(Versioned versioned)
        throws VersionControlException
    {
        try {
            MultilevelSeries series = (MultilevelSeries)VersionControlHelper.getVersionIdentifierSeries(versioned).clone();
            series.setValueWithValidation(versioned.getVersionIdentifier().getValue(), versioned.getVersionIdentifier().getSeries().getLevel());
            try {
                // Decrementing past the lowest value throws, which is the only exit of this loop.
                while (true) {
                    series.decrement();
                }
            } catch (SeriesIncrementOutOfBoundsException e) {
                //means we're done
            }
            return series;
        } catch (CloneNotSupportedException e) {
            throw new VersionControlException(e);
        } catch (SeriesException e) {
            throw new VersionControlException(e);
        } catch (WTPropertyVetoException e) {
            throw new VersionControlException(e);
        }
    }

    /**
     * Clones the version identifier series from the given target Versioned, and sets the result to be
     * the given next string.
     *
     * @param versioned  Object to get series from
     * @param next       Valid next string
     * @return Validated clone MultilevelSeries with version being the given next string
     * @throws VersionControlException
     */

    private MultilevelSeries getValidatedSeriesClone(Versioned versioned, String next) 
        throws VersionControlException
    {
        // Sets the clone to the given value at the versioned's level. The result is then checked
        // against the versioned through validateSeries, so an invalid next value fails as a
        // VersionControlException.
        try {
            MultilevelSeries series = getSeriesClone(versioned);
            series.setValueWithValidation(next, versioned.getVersionIdentifier().getSeries().getLevel());
            VersionIdentifier nextID = VersionIdentifier.newVersionIdentifier(series);
            VersionControlHelper.validateSeries(versioned, nextID, false);
            return series;
        } catch (WTException e) {
            throw new VersionControlException(e);
        } catch (WTPropertyVetoException e) {
            throw new VersionControlException(e);
        }
    }

    /**
     * Returns a query to get the version labels from existing versions in a design line. Callers of this
     * method may have to append more conditions than what are listed here (view, application).
     *
     * @param master ObjectReference to the master for the design line
     * @param view Optional ViewReference to the view for the design line (use null if not specified)
     * @return QuerySpec a query to get the version ids of the already existing versions of the design line
     * @throws VersionControlException
     */

    private QuerySpec getAvailableLabelsQuerySpec(ObjectReference master, ViewReference view)
        throws VersionControlException
    {
        // The iteration class comes from the master's "iteration" role, so the master must define
        // that role.
        try {
            Class iteratedClass = WTIntrospector.getClassInfo(master.getReferencedClass()).getOtherSideRole("iteration").getValidClass();

            QuerySpec qs = new QuerySpec();
            int[] index = new int[] {qs.appendClassList(iteratedClass, false)};
            qs.setDistinct(true);
            qs.appendSelect(new ClassAttribute(iteratedClass, "versionInfo.identifier.versionId"), index, false);
            
            SearchCondition sc = new SearchCondition(iteratedClass, "masterReference.key.id", new long[] { ((ObjectIdentifier)master.getKey()).getId() });
            qs.appendWhere(sc, index);

            // View filtering applies only to ViewManageable classes. Without a view, only versions
            // with no view match.
            if (view != null && ViewManageable.class.isAssignableFrom(iteratedClass)) {
                qs.appendAnd();
                long vo = ((ObjectIdentifier)view.getKey()).getId();
                qs.appendWhere(new SearchCondition(iteratedClass, "view.key.id", new long[] {vo }), index);
            } else if (ViewManageable.class.isAssignableFrom(iteratedClass)) {
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(iteratedClass, "view", "IS NULL"), index);
            }

            qs.appendAnd();
            qs.appendWhere(VersionControlHelper.getSearchCondition(iteratedClass, true), index);
            
            qs.appendAnd();
            // Only rows with no one-off version id qualify, so one-off versions never supply a
            // label.
            qs.appendWhere(new SearchCondition(iteratedClass, "oneOffVersionInfo.identifier." +
                                 "oneOffVersionId", true), index);

            return qs;
        } catch (Exception e) {
            if (!(e instanceof VersionControlException)) {
                e = new VersionControlException(e);
            }
            throw (VersionControlException)e;
        }
    }


    /**
     * This method allows subclasses to provide vetoable versions of events
     *
     * @param event, the string identifier of the event
     * @param inputs, A Vector of parameters to the event
     * @param target, the target of the event, usually a destination persistable, or array of persistables, etc.
     *
     */
    protected void dispatchVetoableEvent( String event, Vector inputs, Object target )
                    throws WTException, WTPropertyVetoException
    {
            // The event is vetoable, so a listener's veto reaches the caller as an exception.
            VersionControlServiceEvent eventImpl =
                            new VersionControlServiceEvent( event, inputs, target );
            getManagerService().dispatchVetoableEvent( eventImpl, eventImpl.getEventKey() );
    }

    /**
     * Puts the master references of the given iterations into the transaction global map
     * under the given key.
     *
     * @param key Key under which the masters are stored in the transaction global map.
     * @param collection Collection of iterations whose masters are put into the transaction map.
     */

    private void addMastersToTransactionMap(Object key, WTCollection collection) throws WTException
    {
        // The set holds each master once, even when several iterations share it. The put replaces
        // any earlier set stored under the same key.
        WTSet masters = new WTHashSet(WTHashSet.getInitialCapacity(collection.size()));
        for (Iterator ite = collection.persistableIterator(); ite.hasNext(); ) {
            Iterated iterated = (Iterated)ite.next();
            masters.add(iterated.getMasterReference());
        }
        wt.pom.Transaction.getGlobalMap().put(key, masters);
    }


    /**
     * When the undo-checkout key is in the transaction map, iterations of the masters it lists are
     * deleted with access enforcement off. All others are still deleted under normal access. Empty
     * groups cause no delete call.
     */
    private void doRemoveIterations(WTSet iterations) throws WTException
    {
        WTSet toDelete, toDeleteIgnored;
        if (wt.pom.Transaction.getGlobalMap().get(SB_UNDO_CHECKOUT_IGNORE_ACCESS) != null) {
            // iterations of these masters are deleted without access enforcement
            WTSet ignoredMasters = (WTSet) wt.pom.Transaction.getGlobalMap().get(SB_UNDO_CHECKOUT_IGNORE_ACCESS);
            toDeleteIgnored = new WTHashSet(WTHashSet.getInitialCapacity(iterations.size()));
            toDelete = new WTHashSet(WTHashSet.getInitialCapacity(iterations.size()));
            for (Iterator ite = iterations.persistableIterator(); ite.hasNext(); ) {
                Iterated iterated = (Iterated) ite.next();
                if (ignoredMasters.contains(iterated.getMasterReference())) {
                    toDeleteIgnored.add(iterated);
                } else {
                    toDelete.add(iterated);
                }
            }
            if (toDeleteIgnored.size() > 0) {
                // The previous enforcement flag is restored even when the delete fails.
                boolean currentFlag = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    PersistenceHelper.manager.delete(toDeleteIgnored);
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(currentFlag);
                }
            }
            if (toDelete.size() > 0) {
                PersistenceHelper.manager.delete(toDelete);
            }
        } else {
            PersistenceHelper.manager.delete(iterations);
        }
    }

    /**
     * Return the label filter delegate registered for Versioned.
     *
     * @return label filter delegate.
     * @throws wt.util.WTException
     */
    protected static VersionLabelFilterDelegate getLabelFilterDelegate() throws WTException {
        return (VersionLabelFilterDelegate) DefaultServices.getService(Versioned.class, VersionLabelFilterDelegate.class, null);
    }
}
