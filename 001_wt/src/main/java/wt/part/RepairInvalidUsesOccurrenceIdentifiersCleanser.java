package wt.part;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.fc.PagingQueryResult;
import wt.fc.PagingSessionHelper;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.method.MethodContext;
import wt.occurrence.OccurrenceHelper;
import wt.pom.WTConnection;
import wt.query.ArrayExpression;
import wt.query.BasicPageableQuerySpec;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ConstantExpression;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlCleanser;

/**
 * Finds the PartUsesOccurrences whose occurrence identifier and occurrence data identifier are both unset (zero)
 * and assigns them new ids. The occurrences are read together with their WTPartUsageLink, ordered by the link's
 * componentId. Whenever the componentId changes, the collected occurrences of the previous component are grouped
 * by reference designator, build reference id or transform matrix (in this order of preference) and every group
 * receives a new occurrence id and occurrence data id.
 */
public class RepairInvalidUsesOccurrenceIdentifiersCleanser extends VersionControlCleanser {
	private static final int PAGE_SIZE = 1000;
	
	public static void main(String... args) {
		try {
			// localMain returning true is treated as failure, so the process exits with status 1;
			// only a normal return with false reaches exit status 0.
			boolean exitStatus = new RepairInvalidUsesOccurrenceIdentifiersCleanser().localMain(args);
			if(exitStatus) {
				System.exit(1);
			}
		} catch(Throwable t) {
			System.out.println(t.getLocalizedMessage());
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * Holds only the current componentId's occurrences, keyed by usage link id; emptied by
	 * clearMaps after each component is assigned ids.
	 */
	private final Map<Long, List<Long>> usagelinksToOccurrenceMap = new HashMap<Long, List<Long>>();
	private final Map<Long, OccurenceAttributeHolder> occurrenceIda2a2ToAttrMap = new HashMap<Long, OccurenceAttributeHolder>();
	/**
	 * Keys are the placeholder strings built in assignOccurenceIds; every list becomes one group
	 * that shares a single new occurrence id and data id.
	 */
	private final Map<String, List<Long>> placeholderMap = new HashMap<String, List<Long>>();
	
	private int totalUpdated;
	private int totalNeedingUpdate;
	
	public void executeRepairTask() throws WTPropertyVetoException, WTException {
		correctOccurrences();
	}
	
	/**
	 * Returns a QuerySpec which queries for PartUsesOccurrences with both occurrence ids unset, together with the
	 * linked WTPartUsageLink of each PartUsesOccurrence, ordered by the link's componentId and id.
	 * 
	 * @return
	 * @throws WTException
	 */
	private QuerySpec getCorruptedOccurrencesQuerySpec() throws WTException {
		final QuerySpec spec = new QuerySpec();
        final int occurrenceClassIndex = spec.appendClassList(PartUsesOccurrence.class, true);
        final int linkClassIndex = spec.appendClassList(WTPartUsageLink.class, true);
        // Joins each occurrence to its usage link so the componentId of the link is available for
        // grouping.
        spec.appendWhere(new SearchCondition(new ClassAttribute(WTPartUsageLink.class, "thePersistInfo.theObjectIdentifier.id"), "=", new ClassAttribute(PartUsesOccurrence.class, "linkReference.key.id")), new int[] {linkClassIndex, occurrenceClassIndex});
        spec.appendAnd();
        spec.appendOpenParen();
        // Both ids must be zero; rows with only one zero id are counted by cleanse but never
        // selected here, so they are not repaired.
        spec.appendWhere(new SearchCondition(PartUsesOccurrence.class, "usesOccurrenceIdentifier", "=", 0L), new int[] {occurrenceClassIndex});
        spec.appendAnd();
        spec.appendWhere(new SearchCondition(PartUsesOccurrence.class, "usesOccurrenceDataIdentifier", "=", 0L), new int[] {occurrenceClassIndex});
        spec.appendCloseParen();
        // Ordering by componentId is what lets correctOccurrences detect a component boundary with
        // a single lastComponentId comparison; without it one component's occurrences would be
        // split across several groups with different ids.
        spec.appendOrderBy(new OrderBy(new ClassAttribute(WTPartUsageLink.class, "componentId"), false), new int[] {linkClassIndex});
        spec.appendOrderBy(new OrderBy(new ClassAttribute(WTPartUsageLink.class, "thePersistInfo.theObjectIdentifier.id"), false), new int[] {linkClassIndex});
		return spec;
	}

	/**
	 * Updates the occurrence id attributes of the given occurrences.
	 * @param occurrenceIds
	 * @param newId occurrence id
	 * @param newDataId occurrence data id
	 * @return the number of updated occurrences
	 * @throws WTPropertyVetoException
	 * @throws WTException
	 */
	private int updateOccurrenceIds(List<Long> occurrenceIds, long newId, long newDataId) throws WTPropertyVetoException, WTException {
		final UpdateBatchSpec spec = new UpdateBatchSpec();
		spec.setTarget(new ClassTableExpression(PartUsesOccurrence.class));
		final UpdateColumnExpression[] expressions = new UpdateColumnExpression[2];
		expressions[0] = new UpdateColumnExpression(new ClassAttribute(PartUsesOccurrence.class, "usesOccurrenceIdentifier"), new ConstantExpression(Long.valueOf(newId)));
		expressions[1] = new UpdateColumnExpression(new ClassAttribute(PartUsesOccurrence.class, "usesOccurrenceDataIdentifier"), new ConstantExpression(Long.valueOf(newDataId)));
		spec.setUpdateColumns(expressions);
		// One UPDATE per group, so every occurrence in occurrenceIds gets identical ids; the list
		// is expected to be non-empty, since placeholderMap only holds lists after an add.
		spec.setWhere(new SearchCondition(new ClassAttribute(PartUsesOccurrence.class, "thePersistInfo.theObjectIdentifier.id"), "IN", new ArrayExpression((Object[]) occurrenceIds.toArray(new Long[occurrenceIds.size()]))));
		return PersistenceServerHelper.manager.execute(spec);
	}
	
	/**
	 * Call updateOccurrenceIds(List<Long>, long, long) for each placeholder group.
	 * @throws WTException
	 * @throws WTPropertyVetoException
	 */
	private void updateOccurrenceIds() throws WTException, WTPropertyVetoException {
		int groups = placeholderMap.size();
		println("Generating " + groups + " new ids");
        // Both sequences are fetched with the same length, so the same index pairs an occurrence
        // id with a data id for each group. With three groups, index runs 0..2 over both arrays.
        long[] ida2a2Is = OccurrenceHelper.service.getNextIdSequence(groups);
        long[] ida3dataIds = OccurrenceHelper.service.getNextDataIdSequence(groups);
		int index = 0;
		int curBatch = 0;
		// Iteration order of the HashMap decides which group gets which id pair; nothing relies on
		// a particular order.
		for (List<Long> entry : placeholderMap.values()) {
			curBatch += updateOccurrenceIds(entry, ida2a2Is[index], ida3dataIds[index]);
			println("updateOccurrenceIds: Used ids " + ida2a2Is[index] + "," + ida3dataIds[index] + " to update occurrences with ida2a2s: " + entry);
			index++;
			// This condition has an empty body and changes nothing.
			if( (curBatch + totalUpdated) % 64 == 0 ) {
			}
		}
		println("Updated " + index + " placeholder groups with " + curBatch + " total occurrences");
		totalUpdated += curBatch;
		// Cleared so the next component starts with no groups; otherwise earlier groups would be
		// updated again with fresh ids.
		placeholderMap.clear();
	}

	/**
	 * Records the occurrence id under its WTPartUsageLink id in usagelinksToOccurrenceMap.
	 */
	private void populateUsagelinksToOccurrences(Long usageId, Long occ_id) {
		if (!usagelinksToOccurrenceMap.containsKey(usageId)) {
			usagelinksToOccurrenceMap.put(usageId, new ArrayList<Long>());
			println("Added new usage link id:" + usageId);
		}
		usagelinksToOccurrenceMap.get(usageId).add(occ_id);
		println("Added occurrence=" + occ_id + " to usage link=" + usageId);
	}

	/**
	 * Map an occurrence id to its occurrence attributes.
	 * 
	 * @param uo
	 */
	private void populateOccurrenceIdToAttrs(PartUsesOccurrence uo) {
		long ida2a2 = uo.getPersistInfo().getObjectIdentifier().getId();
		// Whether sourceIdentification is null is kept separately because a null unique id alone
		// cannot tell an absent source identification from one without a unique id.
		boolean sourceIdentificationIsNull = uo.getSourceIdentification() == null;
		String uniqueId =  sourceIdentificationIsNull ? null : uo.getSourceIdentification().getUniqueId();
		String name = uo.getName();
        boolean hasTransform = uo.isHasTransform();
        // The matrix text is the grouping key for occurrences that have a transform, so two
        // occurrences share a group only when their toString output is identical.
        String transformMatrix = uo.toMatrix4d().toString();
		println("populateOccurrenceIdToAttrs: uo.ida2a2=" + ida2a2);
		println("uo.uniqueIdsourceIdentification=" + uniqueId);
		println("uo.sourceIdentificationIsNull=" + sourceIdentificationIsNull);
		println("uo.name=" + name);
		println("uo.hasTransform=" + hasTransform);
		println("transformMatrix=" + transformMatrix);
		OccurenceAttributeHolder hold = new OccurenceAttributeHolder(name, uniqueId, hasTransform, transformMatrix, sourceIdentificationIsNull);
		occurrenceIda2a2ToAttrMap.put(ida2a2, hold);
	}	
	
	/**
	 * Clear the in-memory Maps before the occurrences of the next component are collected.
	 */
	private void clearMaps() {
		usagelinksToOccurrenceMap.clear();
		occurrenceIda2a2ToAttrMap.clear();
	}
	
	/**
	 * Groups the collected occurrences by a placeholder key built from the reference designator, the build reference id
	 * or the transform matrix (in this order of preference), assigns new ids to each group and clears the maps.
	 */
	private void assignOccurenceIds() throws WTPropertyVetoException, WTException {
		for (Map.Entry<Long, List<Long>> entry : usagelinksToOccurrenceMap.entrySet()) {
			Long usageId = entry.getKey();	// this is the usage link's ida2a2
			List<Long> uoIdsPerUsage = entry.getValue();
			for (Long occ_id: uoIdsPerUsage) {
				println("UL_IDA2A2=" + usageId + " & UO_IDA2A2=" + occ_id);
				// Every id in usagelinksToOccurrenceMap was also put into
				// occurrenceIda2a2ToAttrMap in the same step, so curAttr is not null here.
				OccurenceAttributeHolder curAttr = occurrenceIda2a2ToAttrMap.get(occ_id);
				String curPlaceholder;
				if (curAttr.referenceDesignator != null) {
					curPlaceholder="referenceDesignator==" + curAttr.referenceDesignator;
				} else if (!curAttr.sourceIdentificationIsNull) {
					curPlaceholder="BId==" + curAttr.buildReferenceId;
				} else if (curAttr.hasTransform) {
					curPlaceholder="transformMatrix==" + curAttr.transformMatrix;
				} else {
					// Occurrences with no reference designator, no source identification and no
					// transform all fall into one group per component and share one id pair.
					curPlaceholder="NTM-BId";
				}
				
				if (!placeholderMap.containsKey(curPlaceholder)) {
					placeholderMap.put(curPlaceholder, new ArrayList<Long>());
					println("Creating new placeholder key: " + curPlaceholder);
				}					
				placeholderMap.get(curPlaceholder).add(occ_id);
				println("Added occurrence id " + occ_id + " to placeholder group " + curPlaceholder);
			}
		}
		// Ids are assigned only after all occurrences of the component are grouped, so a group
		// spanning several usage links still receives one id pair.
		updateOccurrenceIds();
		clearMaps();
		println("------------------------- Returning assignOccurenceIds ----------------------");
	}
	
	
	/**
     * This method pages through the PartUsesOccurrences with unset occurrence ids and their related
     * WTPartUsageLinks. The occurrences are collected while the componentId of the related link stays the same;
     * when a different componentId is observed, new ids are assigned to the occurrences collected so far.
     * 
     * @throws WTException
     * @throws WTPropertyVetoException
     */
	private void correctOccurrences() throws WTException, WTPropertyVetoException {
        QuerySpec spec = getCorruptedOccurrencesQuerySpec();
        long sessionId = 0;
        int offset = 0;
        try {
        	BasicPageableQuerySpec querySpec = new BasicPageableQuerySpec();
    		querySpec.setPrimaryStatement(spec);
    		querySpec.setOffset(0);
    		querySpec.setRange(PAGE_SIZE);
    		// -1 passes no snapshot limit, so the paging session can cover every matching row.
    		querySpec.setPagingSnapshotQueryLimit(-1);
    		// Paging runs in the calling thread.
    		querySpec.setBackgroundThreadEnabled(false);

    		PagingQueryResult result = null;
    		
    		String lastComponentId = null;
	        do {
	        	if (null == result) {
	        		result = (PagingQueryResult)PersistenceHelper.manager.find( querySpec );
	        		sessionId = result.getSessionId();
	        		
	        		// The total is taken once from the first page; the do-while stops when the
	        		// rows read reach it.
	        		totalNeedingUpdate = result.getTotalSize();
					println("--------------------------------------------------------------------------------");
					println("Found " + totalNeedingUpdate + " part usage occurrences with unset occurrence identifiers");				
					println("--------------------------------------------------------------------------------");
	        	} else {
	        		// Later pages reuse the same paging session by offset, so the updates made in
	        		// between do not change which rows the session returns.
	        		result = PagingSessionHelper.fetchPagingSession(offset, PAGE_SIZE, sessionId);
	        	}

	            while (result.hasMoreElements()) {
	                Object[] objects = (Object[]) result.nextElement();

	                // objects[0] = PartUsesOccurrence
	                // objects[1] = WTPartUsageLink
	                PartUsesOccurrence occurrence = (PartUsesOccurrence)objects[0];
	                WTPartUsageLink usage = (WTPartUsageLink)objects[1];
	                String curComponentId = usage.getComponentId();
	                
                    // A change of componentId, compared ignoring case, flushes the previous
                    // component before the current row is recorded; the first row only sets
                    // lastComponentId.
                    if ( lastComponentId != null && !lastComponentId.equalsIgnoreCase(curComponentId) ) {
                    	println("Assign occurrence IDS for all WTPartUsageLinks with componentId=" + lastComponentId);
                        assignOccurenceIds();
                    }
	                populateUsagelinksToOccurrences(usage.getPersistInfo().getObjectIdentifier().getId(), occurrence.getPersistInfo().getObjectIdentifier().getId());
	                populateOccurrenceIdToAttrs(occurrence);
	                
	                lastComponentId = curComponentId;
	            }

	            // If a page returns no rows while offset is still below the total, the loop does
	            // not advance.
	            offset += result.size();
	        }
		    while (offset < totalNeedingUpdate);
		    
	        println("Assign occurrence IDS for all WTPartUsageLinks with componentId=" + lastComponentId);
	        // The last component has no following boundary, so it is flushed here; with no rows
	        // found this runs on empty maps and generates zero ids.
	        assignOccurenceIds();
		    println("------------------------- Updating Occurrences with new Ids ----------------------");
	        println("\tFixed total: " + totalUpdated + " part usage occurrences with unset occurrence identifiers");			
			println("--------------------------------------------------------------------------------");
        	clearMaps();
        } finally {
			// A session id of zero means no paging session was opened, so there is nothing to
			// close.
			if( sessionId > 0 ) {
				PagingSessionHelper.closePagingSession(sessionId);
			}
        }
    }
	
	/**
	 * The occurrence attribute values used to build the placeholder key of an occurrence.
	 * A reference designator of "null" (in any case) is treated as missing.
	 */
	private static class OccurenceAttributeHolder {
		private final String referenceDesignator;
		private final String buildReferenceId;
		private final boolean hasTransform;
		private final String transformMatrix;
		private final boolean sourceIdentificationIsNull;

		public OccurenceAttributeHolder(String referenceDesignator, String buildReferenceId, boolean hasTransform, String transformMatrix, boolean sourceIdentificationIsNull) {
			// The literal string "null", in any case, counts as no reference designator so such
			// occurrences fall through to the build reference id or transform key.
			this.referenceDesignator = referenceDesignator == null || referenceDesignator.equalsIgnoreCase("null") ? null : referenceDesignator;
			this.buildReferenceId = buildReferenceId;
			this.hasTransform = hasTransform;
			this.transformMatrix = transformMatrix;
			this.sourceIdentificationIsNull = sourceIdentificationIsNull;
		}
	}

	private int getCorruptedOccurrencesCount() throws Exception {
		int count = 0;
		WTConnection connection = (WTConnection) MethodContext.getContext().getConnection();
		// Counts the rows correctOccurrences can repair, with both ids zero.
		PreparedStatement ps = connection.getConnection().prepareStatement("SELECT count(*) " + ' ' + "FROM " + "PartUsesOccurrence" + ' ' + "WHERE usesOccurrenceIdentifier = 0 AND usesOccurrenceDataIdentifier = 0");
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			count = rs.getInt(1);
		}
		return count;
	}
	/**
	 * Counts rows with only the occurrence id zero; these are reported but never repaired.
	 */
	private int getOccurrencesOnlyOccIDCorrupted() throws Exception {
		int count = 0;
		WTConnection connection = (WTConnection) MethodContext.getContext().getConnection();
		PreparedStatement ps = connection.getConnection().prepareStatement("SELECT count(*) " + ' ' + "FROM " + "PartUsesOccurrence" + ' ' + "WHERE usesOccurrenceIdentifier = 0 AND usesOccurrenceDataIdentifier != 0");
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			count = rs.getInt(1);
		}
		return count;
	}
	/**
	 * Counts rows with only the data id zero; these are reported but never repaired.
	 */
	private int getOccurrencesOnlyOccDataIDCorrupted() throws Exception {
		int count = 0;
		WTConnection connection = (WTConnection) MethodContext.getContext().getConnection();
		PreparedStatement ps = connection.getConnection().prepareStatement("SELECT count(*) " + ' ' + "FROM " + "PartUsesOccurrence" + ' ' + "WHERE usesOccurrenceIdentifier != 0 AND usesOccurrenceDataIdentifier = 0");
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			count = rs.getInt(1);
		}
		return count;
	}
		
	@Override
	protected boolean getUndoValid() {
		return false;
	}

	@Override
	protected boolean getOrgValid() {
		return false;
	}

	@Override
	protected void println(String s, boolean debug) {
		println(s);
	}

	@Override
	/**
	 * Reports the counts of corrupted occurrences. By default, the cleanser tool only does reporting.
	 * To perform updates against the DB, include the -update flag.
	 */
	protected void cleanse() {
		try {
			int corruptedOccurrencesCount = getCorruptedOccurrencesCount();
			// The second argument is the debug flag, which this class's println override ignores,
			// so every count is printed.
			println(corruptedOccurrencesCount + " case(s) of PartUsesOccurrence with both corrupted occurrence ids and occurrence data ids found. " +
					"The utiltiy can repair these corruptions.", corruptedOccurrencesCount == 0);

			int occurrencesOnlyOccIDCorrupted = getOccurrencesOnlyOccIDCorrupted();
			println(occurrencesOnlyOccIDCorrupted + " case(s) of PartUsesOccurrence with only corrupted occurrence ids found. " +
					"The utiltiy can NOT repair these corruptions.", occurrencesOnlyOccIDCorrupted == 0);

			int occurrencesOnlyOccDataIDCorrupted = getOccurrencesOnlyOccDataIDCorrupted();
			println(occurrencesOnlyOccDataIDCorrupted + " case(s) of PartUsesOccurrence with only corrupted occurrence data ids found. " +
					"The utiltiy can NOT repair these corruptions.", occurrencesOnlyOccDataIDCorrupted == 0);

			// Updates run only when repairable rows exist and the update option is set; otherwise
			// the run only reports.
			if (corruptedOccurrencesCount > 0 && getUpdate()) {
				correctOccurrences();
			}
		} catch (Throwable t) {
			println(t.getLocalizedMessage());
			t.printStackTrace();
		}
	}

	@Override
	protected void printCleanserSpecificDescription() {
		printlnNoLog("\nUtility for finding and optionally fixing PartUsesOccurrences containing both corrupted (value of zero)");
		printlnNoLog("occurrence IDs and occurrence data IDs. If a PartUsesOccurrence only has a corrupted occurrence ID or");
		printlnNoLog("occurrence data ID but not both, then those PartUsesOccurrences will not be repaired.\n");
		printlnNoLog("It is recommended that this tool be run with the -verbose flag first. Then if any PartUsesOccurrences are");
		printlnNoLog("detected with both occurrence IDs and occurrence data IDs corrupted, they can be repaired with the ");
		printlnNoLog("-update flag to perform the updates.\n");
	}
}
