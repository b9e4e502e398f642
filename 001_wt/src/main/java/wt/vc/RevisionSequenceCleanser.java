/*
 * Finds masters whose revisions are out of sequence and can optionally relink them. Candidates are
 * masters with more than one distinct version id in the control branch table. For each candidate
 * with versioned iterations, the scan reads every revision's control branch and its first and
 * latest iteration, files the revision into a per-view set sorted by revision series, and marks
 * the master dirty when ordering or predecessor rules fail. For each dirty master, getUpdates
 * turns those sorted sets into a chain of update records. In update mode, fixDirtyMasters writes
 * the records as SQL updates, commits once per master and writes the reversing statements to the
 * undo writer.
 */
package wt.vc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.identity.IdentityFactory;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.WTConnection;
import wt.sandbox.IOPState;
import wt.sandbox.Interoperable;
import wt.sandbox.SandboxHelper;
import wt.series.MultilevelSeries;
import wt.series.Series;
import wt.util.WTException;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewReference;
import wt.vc.views.ViewVariations;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Runs as a cleanser through localMain; cleanse is the entry point, and the remaining private
 * methods and nested types support its two phases of scanning and fixing.
 */
public class RevisionSequenceCleanser extends VersionControlCleanser {
	
	
	/**
	 * Static cache of view sort ids keyed by view reference, filled lazily by
	 * AscendingViewSort.getSortId and never cleared, so a view's sort id is read from its View
	 * object once and then reused by every later comparison.
	 */
	private static Map<ViewReference, Integer> viewSortIdCache = new HashMap<ViewReference, Integer>();
	
	// Placeholders replaced in the SQL update templates
	private static final String TABLE_NAME = "#TN#";
	/**
	 * Each placeholder occurs at most once in each template, so a single replaceFirst call is
	 * enough to fill it.
	 */
	private static final String PREDECESSOR_CLASS_VALUE = "#PCV#";
	private static final String PREDECESSOR_ID_VALUE = "#PIV#";
	private static final String DERIVED_FROM_CLASS_VALUE = "#DFCV#";
	private static final String DERIVED_FROM_ID_VALUE = "#DFIV#";
	private static final String BRANCH_POINT_CLASS_VALUE = "#BPCV#";
	private static final String BRANCH_POINT_ID_VALUE = "#BPIV#";
	private static final String ID_VALUE = "#IV#";
	
	
	/**
	 * Exits with status 1 when localMain returns true or throws, and with 0 otherwise; a thrown
	 * message is printed to standard output.
	 */
	public static void main(String... args) {
		try {
			if (new RevisionSequenceCleanser().localMain(args))
				System.exit(1);
		} catch (Throwable e) {
			System.out.println(e.getLocalizedMessage());
			System.exit(1);
		}
		
		System.exit(0);
	}

	
	@Override
	protected void printCleanserSpecificDescription() {
		printlnNoLog("\nUtility for finding and optionally fixing objects with out of sequence");
		printlnNoLog("revision ids in the database. One-off versions and multi-level revision");
		printlnNoLog("label view versions are ignored.");
		printlnNoLog("This tool runs on the methodserver.\n");
		printlnNoLog("It is recommended that this tool be run with the -verbose flag first.  Any");
		printlnNoLog("objects listed in the output should then be investigated to make sure they");
		printlnNoLog("are the correct objects you intend to fix and then run the tool again");
		printlnNoLog("with the -update flag to perform the updates.\n");
	}
	
	
	@Override
	public void cleanse() {
		try {
			Map dirtyMasters = this.findDirtyMasters();
			this.println(Integer.toString(dirtyMasters.size()) + " case(s) of masters with out of sequence revisions found.", dirtyMasters.size() == 0);
			if (dirtyMasters.size() > 0 && this.getUpdate()) {
				// Passing true lets masters whose transaction failed be retried in later rounds.
				int numFixed = this.fixDirtyMasters(dirtyMasters, true);
				this.println(numFixed + " case(s) of masters with out of sequence revisions fixed.", false);
			}
		} catch (Throwable t) {
			this.println(t.getLocalizedMessage(), false);
			t.printStackTrace(this.getLogWriter());
		}
	}
	
	
	/**
	 * Returns each dirty master mapped to the update records built from all its revisions. A
	 * candidate is skipped when its iteration class is not Versioned, when an org container is set
	 * and the master is outside it, or when any branch hits one of the error checks, each of which
	 * prints a message and stops that master's branch loop.
	 */
	private Map<Mastered, List<RevisionPredecessorUpdateData>> findDirtyMasters() throws Exception {
		
		this.println("", true);
		final Map dirtyMasters = new HashMap();
		final List<ObjectReference> masterRefs = this.getMasterReferences();
		
		for (final ObjectReference masterRef : masterRefs) {
			// Looks up the class at the other end of the master's "iteration" role to decide
			// whether its iterations are versioned.
			final ClassInfo versionedClassInfo = WTIntrospector.getClassInfo(masterRef.getReferencedClass());
			final Class iterationClass = versionedClassInfo.getOtherSideRole("iteration").getValidClass();
			
			if (Versioned.class.isAssignableFrom(iterationClass)) {
				// The container filter applies only when an org container was supplied.
				if (this.getOrgContainerRef() != null) {
					if (!this.masterInOrgContainer(masterRef))
						continue;
				}
				
				final Mastered master = (Mastered) masterRef.getObject();
				masterRef.deflate();
				final QueryResult qr = VersionControlHelper.service.allIterationsOf(master);
				
				if (qr != null && qr.size() != 0) {
					// Only the first class from the collection's class iterator is kept;
					// getUpdates uses it for the table name and class names in every update for
					// this master.
					final WTCollection iterations = new WTHashSet(qr.getObjectVectorIfc().getVector());
					final Class iterationsRootClass = (Class) iterations.classIterator().next();
					
					// Inflates the control branch of every iteration in one call before the loop
					// below reads them.
					VersionControlServerHelper.inflateControlBranchesOf(iterations);
					
					// <ControlBranch, first iteration> and <ControlBranch, latest iteration> maps
					final Map firstIterationsMap = new HashMap();
					final Map latestIterationsMap = new HashMap();	
					final WTCollection priorRefs = new WTHashSet();
					final WTCollection branchPointRefs = new WTHashSet();
					
					// A single pass fills both branch maps and the two reference sets. If more
					// than one iteration of a branch qualifies as first or latest, the last one
					// visited replaces the earlier entry.
					Iterator versionedIter = iterations.persistableIterator();
					while (versionedIter.hasNext()) {
						Iterated iteration = (Iterated)versionedIter.next();
						ControlBranch controlBranch = iteration.getControlBranch();
						// Add prior ref to collection to refresh
						if (controlBranch.getPredecessorReference().getKey() != null) {
							priorRefs.add(controlBranch.getPredecessorReference());
						}
						// Add branch point ref to collection to refresh
						if (controlBranch.getBranchPoint().getKey() != null) {
							branchPointRefs.add(controlBranch.getBranchPoint());
						}
						// Add first iteration to map
						if (VersionControlHelper.service.isFirstIteration(iteration)) {
							firstIterationsMap.put(controlBranch, iteration);
						}
						// Add latest iteration to map
						if (VersionControlHelper.isLatestIteration(iteration)) {
							latestIterationsMap.put(controlBranch, iteration);
						}
					}
					

					// Refreshes all predecessor and branch point references in two batched calls
					// before the branch loop reads them through getObject.
					final RefreshSpec refreshSpec = new RefreshSpec();
					refreshSpec.setDeleteAction(2);
					CollectionsHelper.manager.refresh(priorRefs, refreshSpec);
					CollectionsHelper.manager.refresh(branchPointRefs, refreshSpec);
					
					// Once this is true, the check before the dirty tests makes later branches
					// skip them, so the flag stays set while their revision data is still
					// collected.
					boolean dirtyMaster = false;
					// <ViewVariations, number of versions with same viewVariations>
					final Map viewVariationsCountMap = new HashMap();
					// <ViewVariations, RevisionData for predecessor to first iteration>
					// Used to store predecessor info to first iteration so we can update
					// first iteration if its predecessor is hidden or in a different view
					final Map firstPredecessorRevisionsMap = new HashMap();
					// <ViewVariations, <ascending sorted revision data>>
					final TreeMap revisionSequencesMap = new TreeMap(new AscendingViewSort());
					
					// Holds, for each view of a predecessor iteration, the predecessor version ids
					// already seen, so two branches that grow from the same revision can be
					// detected.
					final Map<ViewVariations, Set<String>> viewVariationsPredecessorIdMap = new HashMap<ViewVariations, Set<String>>();
					
					// Branches are visited in hash order; the sorted sets filled below make the
					// resulting sequence independent of that order.
					for (Iterator iter = firstIterationsMap.entrySet().iterator(); iter.hasNext(); ) {
						
						Map.Entry entry = (Map.Entry) iter.next();
						ControlBranch controlBranch = (ControlBranch) entry.getKey();
						Versioned firstIteration = (Versioned) entry.getValue();
						Versioned latestIteration = (Versioned) latestIterationsMap.get(controlBranch);
						
						// A branch with a first but no latest iteration stops the whole master
						// with the flag cleared, so nothing is repaired for it even if an earlier
						// branch had flagged it.
						if (latestIteration == null) {
							dirtyMaster = false;
							this.printMessageForMaster("Error: found revision of master #MASTER# with no latest iteration. Skipping master.", master);
							break;
						}
						
						// Working copies and one-off versions are skipped completely: they are
						// neither added to a sequence nor counted.
						if ( (latestIteration instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable) latestIteration)) ||
                             (latestIteration instanceof OneOffVersioned && VersionControlHelper.isAOneOff((OneOffVersioned) latestIteration)) ) {
                            continue;
                        }
                        
                        final VersionIdentifier latestVI = VersionControlHelper.getVersionIdentifier(latestIteration);
                        final MultilevelSeries latestVersionNumber = latestVI.getSeries();
                        // Only single-level revision series are handled; a series of level 2 or
                        // more is skipped, just like one-offs.
                        if (latestVersionNumber.getLevel().intValue() > 1) {
                        	continue;
                        }
                        
                        // A branch whose version id differs from its latest iteration's version id
                        // makes the label data unusable here, so the master is abandoned.
                        if (!controlBranch.getVersionId().equals(VersionControlHelper.getVersionIdentifier(latestIteration).getVersionId())) {
                        	dirtyMaster = false;
							this.printMessageForMaster("Error: found revision of master #MASTER# with latest iteration version id different than the control branch version id. First run wt.vc.RevisionLabelCleanser to fix this issue and rerun. Skipping master.", master);
							break;
                        }
                        
						final ControlBranch predecessorControlBranch = controlBranch.getPredecessor();
						final Versioned predecessorIteration = (Versioned) VersionControlHelper.service.predecessorOf(firstIteration);
						final Versioned derivedFrom = (Versioned) VersionControlHelper.service.derivedFrom(firstIteration);
						// This reads the branch point reference that was refreshed above.
						final Versioned branchPoint = (Versioned) controlBranch.getBranchPoint().getObject();
						
						// The revision order can only be checked when all of these objects are present
						final boolean nullPointerIteration = predecessorControlBranch == null || predecessorIteration == null || derivedFrom == null || branchPoint == null;
						
						// A predecessor iteration that is hidden in a sandbox needs the first iteration's
						// predecessor info to be updated
						final boolean predecessorIterationHiddenOrTerminated = nullPointerIteration ? false : this.isTerminal(predecessorIteration);
						
						// If the view variations of the predecessor are different than the view variations 
						// of the first iteration, then the first iteration's predecessor info needs to be updated
						final ViewVariations firstIterationViewVariations = ViewHelper.getViewVariations(latestIteration);
						final ViewVariations predecessorIterationViewVariations = ViewHelper.getViewVariations(predecessorIteration);
						// The view test is made only when all four related objects exist;
						// otherwise it stays false.
						final boolean nonMatchingPredecessorIterationViewVariations = nullPointerIteration ? false : !firstIterationViewVariations.equals(predecessorIterationViewVariations);
						
						if (predecessorIterationHiddenOrTerminated || nonMatchingPredecessorIterationViewVariations) {
							// A predecessor that is hidden or sits in another view becomes the
							// start point of this view's chain, so getUpdates links the lowest
							// revision of the view to it instead of to NULL and 0. If several
							// branches in one view qualify, the last one stored wins.
							firstPredecessorRevisionsMap.put(firstIterationViewVariations, this.getFirstPredRevData(predecessorIteration, predecessorControlBranch));
						}
						
						// add revision data to revision sequence
						final RevisionData rd = new RevisionData(
																 latestVersionNumber,
																 String.valueOf(this.getId(controlBranch)),
																 this.getClassname(predecessorControlBranch),
																 String.valueOf(this.getId(predecessorControlBranch)),
																 this.getClassname(branchPoint),
																 String.valueOf(this.getId(branchPoint)),
																 String.valueOf(this.getId(firstIteration)), 
															     this.getClassname(predecessorIteration),
															     String.valueOf(this.getId(predecessorIteration)),
															     this.getClassname(derivedFrom),
															     String.valueOf(this.getId(derivedFrom)),
																 String.valueOf(this.getId(latestIteration))
																 );
						// Every checked branch enters its view's sequence before the dirty tests,
						// so a fix rewrites the pointers of all revisions in that view, not only
						// those in the wrong order.
						this.addToRevisionSequence(revisionSequencesMap, firstIterationViewVariations, rd);
						
						if (dirtyMaster) {
							continue;
						}
						
						// Such a branch counts as a chain start in its view. One start per view is
						// allowed; a second one, for example two branches in the same view that
						// both lack a predecessor, brings the count to 2 and marks the master
						// dirty.
						if (nullPointerIteration || predecessorIterationHiddenOrTerminated || nonMatchingPredecessorIterationViewVariations) {
							// If this master has more than one such branch in the same view, then flag the master as dirty.
							if (!viewVariationsCountMap.containsKey(firstIterationViewVariations)) {
								viewVariationsCountMap.put(firstIterationViewVariations, 0);
							}
							Integer count = ((Integer) viewVariationsCountMap.get(firstIterationViewVariations)).intValue() + 1;
							viewVariationsCountMap.put(firstIterationViewVariations, count);
							dirtyMaster = count.intValue() > 1;
							continue;
						}
						
						// Builds the predecessor branch's label in the same series as this
						// revision by cloning the series and setting the predecessor branch's
						// version id without validation, so lessThan can compare the two.
						final Series predecessorVersionNumber = (Series) latestVersionNumber.clone();
						predecessorVersionNumber.setValueWithoutValidating(predecessorControlBranch.getVersionId());

						final VersionIdentifier predIterVI = VersionControlHelper.getVersionIdentifier(predecessorIteration);
						final Series predecessorIterationVersionNumber = predIterVI.getSeries();
						
						// Any null version value abandons the master.
						if (latestVersionNumber.getValue() == null || predecessorVersionNumber.getValue() == null || predecessorIterationVersionNumber.getValue() == null) {
							this.printMessageForMaster("Error: found revision of master #MASTER# with null version id. First run wt.vc.RevisionLabelCleanser to fix this issue and rerun. Skipping master.", master);
							break;
						}
						
						// A revision with the same version id as its predecessor revision cannot be fixed here
						if (predecessorIteration instanceof OneOffVersioned && !VersionControlHelper.isAOneOff((OneOffVersioned)predecessorIteration)) {
							final ViewVariations controlBranchViewVariations = VersionControlServerHelper.getViewVariations(controlBranch);
							final ViewVariations predecessorControlBranchViewVariations = VersionControlServerHelper.getViewVariations(predecessorControlBranch);
							
							// For example, a revision B whose predecessor branch is also B in the
							// same view, or whose predecessor iteration carries the label B,
							// abandons the master.
							if ((latestVersionNumber.equals(predecessorVersionNumber) &&  controlBranchViewVariations.equals(predecessorControlBranchViewVariations)) ||
								(latestVersionNumber.equals(predecessorIterationVersionNumber))
								) {
								this.printMessageForMaster("Error: found revision of master #MASTER# with version id equal to the version id of the predecessor revision. Skipping master.", master);
								break;
							}
						}
						
						// The master is dirty when this revision's label sorts below its
						// predecessor branch's or its predecessor iteration's, for example
						// revision A with predecessor B.
						dirtyMaster = latestVersionNumber.lessThan(predecessorVersionNumber) || latestVersionNumber.lessThan(predecessorIterationVersionNumber);
						
                        // If multiple branches in the same view have the same predecessor revision, mark the master as dirty
                        if (isMultipleVersionsWithSamePredecessor(viewVariationsPredecessorIdMap, predecessorIterationViewVariations, predecessorVersionNumber)) {
                            dirtyMaster = true;
                        }
					}
					// The update list covers every view of the master, including views whose order
					// was already correct.
					if (dirtyMaster) {
						if (this.getVerbose()) {
							this.printMessageForMaster("Found out of order revision sequence for master #MASTER#", master);
						}
						dirtyMasters.put(master, this.getUpdates(revisionSequencesMap, iterationsRootClass, firstPredecessorRevisionsMap));
					}
				} else {
					// A master without iterations is only reported.
					this.printMessageForMaster("Error: found master #MASTER# with no iterations. Skipping master.", master);
				}
			}
			
		}
		if (this.getVerbose()) {
			this.println("", true);
		}
		
		return dirtyMasters;
	}
    
    /**
     * Records the predecessor version id under the predecessor iteration's view and returns true
     * when that id was already recorded there. For example, branches C and D that both follow B in
     * one view: the call for C stores B and returns false, and the call for D finds B and returns
     * true. The first call for a view creates its set.
     */
    private boolean isMultipleVersionsWithSamePredecessor(Map<ViewVariations, Set<String>> viewVariationsPredecessorIdMap,
                                                          ViewVariations predecessorIterationViewVariations, Series predecessorVersionNumber) throws WTException{
        final Set<String> predIds = viewVariationsPredecessorIdMap.get(predecessorIterationViewVariations);
        if(predIds == null) {
            final Set<String> predIdSet = new HashSet<String>();
            predIdSet.add(predecessorVersionNumber.getValue());
            viewVariationsPredecessorIdMap.put(predecessorIterationViewVariations, predIdSet);
        }
        else if(predIds.contains(predecessorVersionNumber.getValue())) {
            return true;
        }
        else {
            predIds.add(predecessorVersionNumber.getValue());
        }
        return false;
    }
	
	
	/**
	 * Replaces the first #MASTER# with "(display identity : reference string)". quoteReplacement
	 * stops a $ or backslash in the identity from being read as a group reference.
	 */
	private void printMessageForMaster(String message, final Mastered master) throws Exception {
		final ObjectReference masterRef = ObjectReference.newObjectReference(master);
		final Object identity = IdentityFactory.getDisplayIdentifier(master);
		message = message.replaceFirst("#MASTER#", Matcher.quoteReplacement("(" + identity.toString() + " : " + masterRef.toString() + ")"));
		this.println(message, false);
	}
	
	
	/*
	 * The predecessor and branch point info for a control branch is stored as the class name
	 * and the id column of each object reference.
	 */
	private static final String UPDATE_CONTROLBRANCH_PREDECESSOR_TEMPLATE =
		"UPDATE " +
			CONTROLBRANCH +
		" SET " +
			CONTROLBRANCH_PREDECESSOR_CLASS +
		" = " +
			PREDECESSOR_CLASS_VALUE +
		", " +
			CONTROLBRANCH_PREDECESSOR_ID +
		" = " +
		    PREDECESSOR_ID_VALUE +
		", " +
			CONTROLBRANCH_BRANCH_POINT_CLASS +
		" = " +
			BRANCH_POINT_CLASS_VALUE +
		", " +
			CONTROLBRANCH_BRANCH_POINT_ID +
		" = " +
		    BRANCH_POINT_ID_VALUE +
		" WHERE " +
			PERSISTABLE_OBJECT_ID +
		" = " +
		    ID_VALUE;
	
	/*
	 * The predecessor and derived from info for a versioned iteration is stored as the class name
	 * and the id column of each object reference.
	 */
	private static final String UPDATE_VERSIONED_PREDECESSOR_TEMPLATE =
		"UPDATE " +
			TABLE_NAME +
		" SET " +
			ITERATED_PREDECESSOR_CLASS +
		" = " +
			PREDECESSOR_CLASS_VALUE +
		", " +
			ITERATED_PREDECESSOR_ID +
		" = " +
			PREDECESSOR_ID_VALUE +
		", " +
			ITERATED_DERIVED_FROM_CLASS +
		" = " +
			DERIVED_FROM_CLASS_VALUE +
		", " +
			ITERATED_DERIVED_FROM_ID +
		" = " +
			DERIVED_FROM_ID_VALUE +
		" WHERE " +
			PERSISTABLE_OBJECT_ID +
		" = " +
		    ID_VALUE;
	
	
	/**
	 * Works in rounds. Each round tries every master in resetMap, running all of a master's update
	 * records in one transaction that is committed on success or rolled back on failure, and
	 * failed masters move to the next round. Rounds repeat only while updatePreviousFailures is
	 * true, failures remain and the previous round committed at least one master. For example,
	 * with three masters where round 1 commits two and round 2 fails the last again, the loop
	 * stops and 2 is returned.
	 */
	private int fixDirtyMasters(final Map<Mastered, List<RevisionPredecessorUpdateData>> dirtyMasters, final boolean updatePreviousFailures) throws Exception {
		// Commit and rollback are issued on this JDBC connection directly, so each master's
		// statements form their own transaction.
		final Connection conn = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();
		
		boolean foundAtLeastOneUpdatePerIteration = true;
		int foundAtLeastOneCount = 0;
		
		Map resetMap = dirtyMasters;
		
		while (resetMap.size() > 0 && foundAtLeastOneUpdatePerIteration) {
			
			// Reset at the start of each round; any commit in the round sets it again, which
			// allows another pass.
			foundAtLeastOneUpdatePerIteration = false;
			final Map recoverMap = new HashMap();
			
			for (Iterator set = resetMap.entrySet().iterator(); set.hasNext(); ) {
				boolean error = false;
				
				Map.Entry entry = (Map.Entry) set.next();
				Mastered master = (Mastered) entry.getKey();
				List updateDataList = (List) entry.getValue();
				
				final Collection undoCmds = new ArrayList();
				
				try {
					if (this.getVerbose()) {
						this.printMessageForMaster("\nFixing revision sequence for master #MASTER# \n", master);
					}
					
					// The undo block for a master starts with an SQL comment line naming it.
					undoCmds.add("-- " + IdentityFactory.getDisplayIdentifier(master) + " --");
					
					for (Iterator iter = updateDataList.iterator(); iter.hasNext(); ) {
						RevisionPredecessorUpdateData updateData = (RevisionPredecessorUpdateData) iter.next();
						
						// The row id is filled first so this shared prefix can produce both the
						// new-value statement and the undo statement.
						String controlBranchUpdateSQL = UPDATE_CONTROLBRANCH_PREDECESSOR_TEMPLATE.replaceFirst(ID_VALUE, updateData.controlBranchId);
											
						String controlBranchSQL = controlBranchUpdateSQL.replaceFirst(PREDECESSOR_CLASS_VALUE, updateData.controlBranchPredecessorClass);
						controlBranchSQL = controlBranchSQL.replaceFirst(PREDECESSOR_ID_VALUE, updateData.controlBranchPredecessorId);
						controlBranchSQL = controlBranchSQL.replaceFirst(BRANCH_POINT_CLASS_VALUE, updateData.controlBranchBranchPointClass);
						controlBranchSQL = controlBranchSQL.replaceFirst(BRANCH_POINT_ID_VALUE, updateData.controlBranchBranchPointId);
						
						// The undo statement writes back the predecessor and branch point values
						// captured during the scan.
						String oldControlBranchSQL = controlBranchUpdateSQL.replaceFirst(PREDECESSOR_CLASS_VALUE, updateData.oldControlBranchPredecessorClass);
						oldControlBranchSQL = oldControlBranchSQL.replaceFirst(PREDECESSOR_ID_VALUE, updateData.oldControlBranchPredecessorId);	
						oldControlBranchSQL = oldControlBranchSQL.replaceFirst(BRANCH_POINT_CLASS_VALUE, updateData.oldControlBranchBranchPointClass);
						oldControlBranchSQL = oldControlBranchSQL.replaceFirst(BRANCH_POINT_ID_VALUE, updateData.oldControlBranchBranchPointId);
						
						// The iteration update targets the base table of the master's root
						// iteration class.
						String versionedUpdateSQL = UPDATE_VERSIONED_PREDECESSOR_TEMPLATE.replaceFirst(TABLE_NAME, updateData.versionedTable);
						versionedUpdateSQL = versionedUpdateSQL.replaceFirst(ID_VALUE, updateData.firstIterationId);
						
						String versionedSQL = versionedUpdateSQL.replaceFirst(PREDECESSOR_CLASS_VALUE, updateData.firstIterationPredecessorClass);
						versionedSQL = versionedSQL.replaceFirst(PREDECESSOR_ID_VALUE, updateData.firstIterationPredecessorId);
						versionedSQL = versionedSQL.replaceFirst(DERIVED_FROM_CLASS_VALUE, updateData.firstIterationDerivedFromClass);
						versionedSQL = versionedSQL.replaceFirst(DERIVED_FROM_ID_VALUE, updateData.firstIterationDerivedFromId);
						
						String oldVersionSQL = versionedUpdateSQL.replaceFirst(PREDECESSOR_CLASS_VALUE, updateData.oldFirstIterationPredecessorClass);
						oldVersionSQL = oldVersionSQL.replaceFirst(PREDECESSOR_ID_VALUE, updateData.oldFirstIterationPredecessorId);	
						oldVersionSQL = oldVersionSQL.replaceFirst(DERIVED_FROM_CLASS_VALUE, updateData.oldFirstIterationDerivedFromClass);
						oldVersionSQL = oldVersionSQL.replaceFirst(DERIVED_FROM_ID_VALUE, updateData.oldFirstIterationDerivedFromId);
						
						// An exception at any step jumps to the catch block, where this master's
						// uncommitted statements are rolled back.
						PreparedStatement cbPstmt = conn.prepareStatement(controlBranchSQL);
						PreparedStatement vPstmt =  conn.prepareStatement(versionedSQL);
						
						if (this.getVerbose()) {
							this.println(controlBranchSQL, true);
							this.println(versionedSQL, true);
						}
						
						cbPstmt.executeUpdate();
						cbPstmt.close();
				
						vPstmt.executeUpdate();
						vPstmt.close();
				
						// Undo statements are queued only after both updates of the record ran.
						undoCmds.add(oldControlBranchSQL);
						undoCmds.add(oldVersionSQL);
					}
					// A single commit covers all update records of this master.
					conn.commit();
					undoCmds.add("COMMIT");
					
					foundAtLeastOneUpdatePerIteration = true;
					foundAtLeastOneCount++;
					
					if (this.getVerbose()) {
						this.println("", true);
					}
					
					// Undo lines are written only after the commit, in execution order and ending
					// with COMMIT, so the undo output lists only committed changes.
					if (this.getUndoWriter() != null) {
						for (Iterator undoIter = undoCmds.iterator(); undoIter.hasNext(); ) {
							this.getUndoWriter().println((String) undoIter.next());
						}
					}
					
				} catch (Exception e) {
					// The failed master keeps its unchanged update list for the next round.
					recoverMap.put(master, updateDataList);
					error = true;
					
					if (this.getVerbose()) {
						if (e.getLocalizedMessage() != null) {
							this.println(e.getLocalizedMessage(), false);
						} else {
							this.println(e.toString(), false);
						}
						this.println("        from " + CLASS_NAME + ".fixDirtyMasters()", false);
					}
				}
				
				// Errors raised by the rollback itself are ignored.
				if (error) {
					try {
						conn.rollback();
					} catch (Throwable t) {}
				}
				
			}
			// The next round sees only the masters that failed in this round.
			resetMap = recoverMap;
			if (!updatePreviousFailures) {
				break;
			}
		}
		this.println("", true);
		return foundAtLeastOneCount;
	}
	
	
	/**
	 * Returns one reference per master whose control branches carry more than one distinct version
	 * id, since a master with a single revision cannot be out of sequence. The stored class name
	 * is resolved with Class.forName, so an unknown class name throws out of the scan.
	 */
	private List<ObjectReference> getMasterReferences() throws Exception {
		final String dbQuery =
			"SELECT " +
				CONTROLBRANCH_MASTER_CLASS +
			", " +
				CONTROLBRANCH_MASTER_ID +
			" FROM " +
			    CONTROLBRANCH +
			" GROUP BY " +
			    CONTROLBRANCH_MASTER_CLASS + 
			", " +
			    CONTROLBRANCH_MASTER_ID +
			" HAVING COUNT(DISTINCT(" +
			    CONTROLBRANCH_VERSION_ID +
			")) > 1";
	
		final Connection conn = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();
		final PreparedStatement pstmt = conn.prepareStatement(dbQuery);
		final ResultSet rs = pstmt.executeQuery();
		
		List<ObjectReference> refs = new ArrayList<ObjectReference>();
		
		while (rs.next()) {
			String cName = rs.getString(1);
			long cId = rs.getLong(2);
			ObjectReference ref = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(Class.forName(cName), cId));
			refs.add(ref);
		}
		
		pstmt.close();
		rs.close();
		
		return refs;
	}
	
	
	/**
	 * Walks views in ascending sort id and each view's revisions in ascending series, making one
	 * record per revision. The first revision is linked to the view's recorded start, or to NULL
	 * and 0. Each later one is linked to the previous revision: its branch predecessor is the
	 * previous control branch, while its iteration predecessor, derived-from and branch point are
	 * the previous revision's latest iteration. For example, with A, B and C in one view: A gets
	 * NULL/0, B gets branch A and A's latest iteration, and C gets branch B and B's latest
	 * iteration.
	 */
	private List<RevisionPredecessorUpdateData> getUpdates(final SortedMap<ViewVariations, SortedSet<RevisionData>> sortedRevisionsByViewVariations, final Class iterationRootClass, final Map<ViewVariations, RevisionData> firstPredecessorRevisionsMap) throws Exception {
		// The capacity equals the total number of revisions across all views.
		final List<RevisionPredecessorUpdateData> updateData = new ArrayList<RevisionPredecessorUpdateData>(this.getSize(sortedRevisionsByViewVariations));
		for (Iterator iter = sortedRevisionsByViewVariations.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry entry = (Map.Entry)iter.next();
			SortedSet<RevisionData> sortedRevisions = (SortedSet<RevisionData>)entry.getValue();
			RevisionData firstPredData = firstPredecessorRevisionsMap.get(entry.getKey());
			
			// A view without a recorded start links its lowest revision to NULL and 0.
			if (firstPredData == null) {
				firstPredData = this.getFirstPredRevData(null, null);
			}
			
			String previousControlBranchClass = firstPredData.controlBranchPredecessorClass;
			String previousControlBranchId = firstPredData.controlBranchPredecessorId;
			String previousIterationClass = firstPredData.firstIterationPredecessorClass;
			String previousIterationId = firstPredData.firstIterationPredecessorId;
			
			// For the first revision, derived-from and branch point take the same values as its
			// iteration predecessor.
			String derivedFromClass = firstPredData.firstIterationPredecessorClass;
			String derivedFromId = firstPredData.firstIterationPredecessorId;
			
			String branchPointClass = firstPredData.firstIterationPredecessorClass;
			String branchPointId = firstPredData.firstIterationPredecessorId;
			
			for (Iterator iterRevisions = sortedRevisions.iterator(); iterRevisions.hasNext(); ) {
				RevisionData rd = (RevisionData)iterRevisions.next();
				
				RevisionPredecessorUpdateData vpud = new RevisionPredecessorUpdateData(
												     	   rd.controlBranchId,
												     	   previousControlBranchClass,
												     	   previousControlBranchId,
												     	   rd.controlBranchPredecessorClass,
												     	   rd.controlBranchPredecessorId,
														   branchPointClass,
														   branchPointId,
														   rd.controlBranchBranchPointClass,
														   rd.controlBranchBranchPointId,
												     	   DatabaseInfoUtilities.getBaseTableName(iterationRootClass),
												     	   rd.firstIterationId,
												     	   previousIterationClass,
												     	   previousIterationId,
												     	   rd.firstIterationPredecessorClass,
												     	   rd.firstIterationPredecessorId,
														   derivedFromClass,
														   derivedFromId,
														   rd.firstIterationDerivedFromClass,
														   rd.firstIterationDerivedFromId
												     	   );
				
				// Class names are wrapped by singleQuote because they go into the SQL as literals;
				// ids are inserted unquoted.
				previousControlBranchClass = this.singleQuote(ControlBranch.class.getName());
				previousControlBranchId = rd.controlBranchId;
				previousIterationClass = this.singleQuote(iterationRootClass.getName());
				previousIterationId = rd.latestIterationId;
				
				derivedFromClass = this.singleQuote(iterationRootClass.getName());
				derivedFromId = rd.latestIterationId;
				
				// set the branch point for the next revision to the latest iteration of this revision
				branchPointClass = this.singleQuote(iterationRootClass.getName());
				branchPointId = rd.latestIterationId;
				
				updateData.add(vpud);
			}
		}
		return updateData;
	}
	
	
	/**
	 * Returns true only for an Interoperable iteration whose IOP state, found by sorting it
	 * through SandboxHelper, counts as hidden; every other iteration gives false.
	 */
	private boolean isTerminal(Versioned iteration) throws WTException {
		boolean isHidden = false;
		if (iteration instanceof Interoperable) {
			final Map iopStates = new HashMap(1);
			SandboxHelper.sortObjectsByIOPStates(CollectionsHelper.singletonWTList(iteration), iopStates, null);
			final IOPState iopState = (IOPState)iopStates.get(ObjectReference.newObjectReference(iteration));
			isHidden = SandboxHelper.isStateHidden(iopState);
		}
		return isHidden;
	}
	
	
	/**
	 * A null argument produces the NULL class and 0 id pair, which is how getUpdates builds the
	 * default start of a chain.
	 */
	private RevisionData getFirstPredRevData(final Versioned firstPredecessorIteration, final ControlBranch firstPredecessorControlBranch) throws Exception {
		return RevisionData.newFirstPredecessorRevisionData(
										   firstPredecessorControlBranch == null ? RevisionData.NULL_VALUE : this.getClassname(firstPredecessorControlBranch),
										   firstPredecessorControlBranch == null ? RevisionData.ZERO_ID_VALUE : String.valueOf(this.getId(firstPredecessorControlBranch)),
										   firstPredecessorIteration == null ? RevisionData.NULL_VALUE : this.getClassname(firstPredecessorIteration),
										   firstPredecessorIteration == null ? RevisionData.ZERO_ID_VALUE : String.valueOf(this.getId(firstPredecessorIteration))
										   );
	}
	
	
	/**
	 * Creates the view's set on first use, ordered by AscendingRevisionSort, so the revisions of a
	 * view are always kept sorted by series.
	 */
	private void addToRevisionSequence(final Map<ViewVariations, SortedSet<RevisionData>> sequences, final ViewVariations viewVariations, final RevisionData revisionData) {
		SortedSet<RevisionData> revisions = sequences.get(viewVariations);
		if (revisions == null) {
			revisions = new TreeSet<RevisionData>(new AscendingRevisionSort());
			sequences.put(viewVariations, revisions);
		}
		revisions.add(revisionData);
	}
	
	
	/**
	 * Adds up the revision counts of all views, which getUpdates uses as its list capacity.
	 */
	private int getSize(final Map<ViewVariations, SortedSet<RevisionData>> sequences) {
		int size = 0;
		for (Iterator iter = sequences.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry entry = (Map.Entry)iter.next();
			size += ((SortedSet<RevisionData>)entry.getValue()).size();
		}
		return size;
	}
	
	
	/**
	 * Captures one revision's current pointers as strings ready to be placed into SQL, plus its
	 * series, which is used for sorting. These values become the old values in the undo
	 * statements.
	 */
	private static class RevisionData {
		final Series series;
		
		final String controlBranchId;
		final String controlBranchPredecessorClass;
		final String controlBranchPredecessorId;
		final String controlBranchBranchPointClass;
		final String controlBranchBranchPointId;
		
		final String firstIterationId;
		final String firstIterationPredecessorClass;
		final String firstIterationPredecessorId;
		final String firstIterationDerivedFromClass;
		final String firstIterationDerivedFromId;
		
		final String latestIterationId;
		
		RevisionData(
					 final Series series,
		  
				     final String controlBranchId, 
				     final String controlBranchPredecessorClass,
				     final String controlBranchPredecessorId,
					 final String controlBranchBranchPointClass, 
					 final String controlBranchBranchPointId,
				     final String firstIterationId,
				     final String firstIterationPredecessorClass,
				     final String firstIterationPredecessorId,
					 final String firstIterationDerivedFromClass,
					 final String firstIterationDerivedFromId,
					 final String latestIterationId
					 ) {
			
			this.series = series;
			
			this.controlBranchId = controlBranchId;
			this.controlBranchPredecessorClass = controlBranchPredecessorClass;
			this.controlBranchPredecessorId = controlBranchPredecessorId;
			this.controlBranchBranchPointClass = controlBranchBranchPointClass;
			this.controlBranchBranchPointId = controlBranchBranchPointId;
			
			this.firstIterationId = firstIterationId;
			this.firstIterationPredecessorClass = firstIterationPredecessorClass;
			this.firstIterationPredecessorId = firstIterationPredecessorId;
			this.firstIterationDerivedFromClass = firstIterationDerivedFromClass;
			this.firstIterationDerivedFromId = firstIterationDerivedFromId;
			this.latestIterationId = latestIterationId;
		}
		
		/**
		 * Sets only the four predecessor fields and leaves all others null; getUpdates reads only
		 * those four from such an object.
		 */
		static RevisionData newFirstPredecessorRevisionData(
										   final String controlBranchPredecessorClass, 
										   final String controlBranchPredecessorId3,
										   final String firstIterationPredecessorClass, 
										   final String firstIterationPredecessorId
										   ) {
			
			return new RevisionData(
									null,
									                     
									null, 
						                controlBranchPredecessorClass, 
						                controlBranchPredecessorId3,
						                null,
						                null,
						                
							            null, 
							            firstIterationPredecessorClass, 
							            firstIterationPredecessorId,
							            null,
							            null,
							            
							            null
										);
		}
		
		/**
		 * NULL_VALUE is inserted unquoted, so the class column becomes SQL NULL, while the id
		 * column gets ZERO_ID_VALUE.
		 */
		static final String NULL_VALUE = "NULL";
		static final String ZERO_ID_VALUE = "0";
	}
	
	
	/**
	 * Pairs the new values used in the update statements with the old values used in the undo
	 * statements, for one control branch row and its first iteration row.
	 */
	private static class RevisionPredecessorUpdateData {		
		final String controlBranchId;
		final String controlBranchPredecessorClass;
		final String controlBranchPredecessorId;
		final String oldControlBranchPredecessorClass;
		final String oldControlBranchPredecessorId;
		final String controlBranchBranchPointClass;
		final String controlBranchBranchPointId;
		final String oldControlBranchBranchPointClass;
		final String oldControlBranchBranchPointId;
		
		final String versionedTable;
		final String firstIterationId;
		final String firstIterationPredecessorClass;
		final String firstIterationPredecessorId;
		final String oldFirstIterationPredecessorClass;
		final String oldFirstIterationPredecessorId;
		final String firstIterationDerivedFromClass;
		final String firstIterationDerivedFromId;
		final String oldFirstIterationDerivedFromClass;
		final String oldFirstIterationDerivedFromId;

		RevisionPredecessorUpdateData(
									  
									  final String controlBranchId,
									  
									  final String controlBranchPredecessorClass, 
									  final String controlBranchPredecessorId,
									  final String oldControlBranchPredecessorClass,
									  final String oldControlBranchPredecessorId,
									  
									  final String controlBranchBranchPointClass,
									  final String controlBranchBranchPointId,
									  final String oldControlBranchBranchPointClass,
									  final String oldControlBranchBranchPointId,
									  
									  final String versionedTable,
									  final String firstIterationId,
								      final String firstIterationPredecessorClass,
								      final String firstIterationPredecessorId,
								      final String oldFirstIterationPredecessorClass,
								      final String oldFirstIterationPredecessorId,
								      
								      final String firstIterationDerivedFromClass,
									  final String firstIterationDerivedFromId,
								      final String oldFirstIterationDerivedFromClass,
								      final String oldFirstIterationDerivedFromId
								      ) {
			
			this.controlBranchId = controlBranchId;
			
			this.controlBranchPredecessorClass = controlBranchPredecessorClass;
			this.controlBranchPredecessorId = controlBranchPredecessorId;
			this.oldControlBranchPredecessorClass = oldControlBranchPredecessorClass;
			this.oldControlBranchPredecessorId = oldControlBranchPredecessorId;
			
			this.controlBranchBranchPointClass = controlBranchBranchPointClass;
			this.controlBranchBranchPointId = controlBranchBranchPointId;
			this.oldControlBranchBranchPointClass = oldControlBranchBranchPointClass;
			this.oldControlBranchBranchPointId = oldControlBranchBranchPointId;
			
			this.versionedTable = versionedTable;
			this.firstIterationId = firstIterationId; 
			
			this.firstIterationPredecessorClass = firstIterationPredecessorClass;
			this.firstIterationPredecessorId = firstIterationPredecessorId;
			this.oldFirstIterationPredecessorClass = oldFirstIterationPredecessorClass;
			this.oldFirstIterationPredecessorId = oldFirstIterationPredecessorId;
			
			this.firstIterationDerivedFromClass = firstIterationDerivedFromClass;
			this.firstIterationDerivedFromId = firstIterationDerivedFromId;
			this.oldFirstIterationDerivedFromClass = oldFirstIterationDerivedFromClass;
			this.oldFirstIterationDerivedFromId = oldFirstIterationDerivedFromId;
		}
	}
	
	
	/**
	 * Returns -1 when o1's series is lower and 1 otherwise, so it never returns 0 for two
	 * revisions; an equal series places o1 after o2, and a TreeSet using this comparator keeps
	 * both.
	 */
	private static class AscendingRevisionSort implements Comparator<RevisionData> {
		
		@Override
		public int compare(RevisionData o1, RevisionData o2) {
			int returnVal = 0;
			// This test fails only for null arguments, which give 0.
			if (o1 instanceof RevisionData && o2 instanceof RevisionData) {
				RevisionData v1 = o1;
				RevisionData v2 = o2;
				returnVal = v1.series.lessThan(v2.series) ? -1 : 1;
			}
			return returnVal;
		}
	}
	
	
	/**
	 * Orders views by the sort id of their View object, with no view or NULL_VIEW_REF counted as
	 * 0; two views with equal sort ids compare as the same key.
	 */
	private static class AscendingViewSort implements Comparator<ViewVariations> {
		
		@Override
		public int compare(ViewVariations o1, ViewVariations o2) {
			int returnVal = 0;
			if (o1 instanceof ViewVariations && o2 instanceof ViewVariations) {
				final ViewVariations v1 = o1;
				final ViewVariations v2 = o2;
				final ViewReference vr1 = v1.getViewReference();
				final ViewReference vr2 = v2.getViewReference();
				returnVal = this.getSortId(vr1).compareTo(this.getSortId(vr2));
			}
			return returnVal;
		}
		
		/**
		 * Looks in the shared cache first, so each view's object is loaded only on its first
		 * lookup.
		 */
		private Integer getSortId(final ViewReference vr) {
			Integer sortId = viewSortIdCache.get(vr);
			if (sortId == null) {
				if (vr == null || vr.equals(ViewHelper.NULL_VIEW_REF)) {
					sortId = 0;
				} else {
					sortId = ((View)vr.getObject()).getSortId();
				}
				viewSortIdCache.put(vr, sortId);
			}
			return sortId;
		}
	}
	
	
}
