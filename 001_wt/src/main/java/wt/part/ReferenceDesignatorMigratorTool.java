/*
 * Scans the occurrences in one container whose names contain the configured range or separator
 * characters and splits each name into single reference designators. For example, "R1-R3,R5"
 * becomes R1, R2, R3 and R5. It either reports the result or, in update mode, writes the result
 * back as one named occurrence per designator. main reads the arguments and calls runMigration
 * through the method server. runMigration creates an instance and calls migrateData, which pages
 * through query rows that newQuerySpec sorts by assembly, then by usage link, and passes each row
 * to processOccurrence. Per-assembly state (remaining link quantities, designators already
 * assigned and the occurrence cache) is kept in instance fields and cleared each time the assembly
 * changes, so the code depends on that sort order.
 */
package wt.part;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PagingQueryResult;
import wt.fc.PagingSessionHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContainer;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.occurrence.OccurrenceDelegateFactory;
import wt.occurrence.OccurrenceHelper;
import wt.pom.Transaction;
import wt.query.BasicPageableQuerySpec;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.OrderBy;
import wt.query.PageableQuerySpec;
import wt.query.PagingSessionSpec;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;

/**
 * The ReferenceDesignatorMigratorTool converts the range "R1-R3,R5" into "R1", "R2", "R3" and "R5".
 * It provides the identity of the part, what assembly the occurrence is in, what the original reference designator 
 * was, and what the  designator was updated to during migration.  It takes valid references with embedded separators
 * and will create separate references.
 */
public class ReferenceDesignatorMigratorTool implements RemoteAccess {  

	private static final String CLASSNAME = ReferenceDesignatorMigratorTool.class.getName();

	/**
	 * Both property keys are the class name plus a suffix, and the static block reads them from
	 * the local properties, falling back to "-" for range and "," for separator.
	 */
	private static final String RD_RANGE_PROPERTY = ReferenceDesignatorMigratorTool.class.getName() + ".RD_RANGE";

	private static final String RD_SEPARATOR_PROPERTY =ReferenceDesignatorMigratorTool.class.getName() + ".RD_SEPARATOR";

	/**
	 * These values serve as StringTokenizer delimiter sets, where each character splits on its
	 * own, and as the body of the LIKE patterns in the occurrence query.
	 */
	private static String RD_RANGE = "-";
	private static String RD_SEPARATOR = ",";
	/**
	 * One shared delegate factory supplies the approval and name-validation delegates for every
	 * occurrence that is created or renamed.
	 */
	private static OccurrenceDelegateFactory factory = new OccurrenceDelegateFactory();


	static {
		// A failure to read the properties is rethrown as ExceptionInInitializerError, so the
		// class cannot be loaded at all rather than running with partly read settings.
		try {
			WTProperties pc = WTProperties.getLocalProperties();
			RD_RANGE = pc.getProperty(RD_RANGE_PROPERTY, "-");
			RD_SEPARATOR = pc.getProperty(RD_SEPARATOR_PROPERTY, ",");
		} catch (Throwable t) {
			t.printStackTrace();
			throw new ExceptionInInitializerError(t);
		}
	}

	/**
	 * Holds the string form of the current row's assembly reference. It starts empty so that the
	 * first row always counts as a new assembly and triggers resetState.
	 */
	private String assemblyObjectReference = "";


	/**
	 * Maps the string form of a usage link reference to the Double quantity that is still
	 * unassigned on that link within the current assembly. It is seeded from the link quantity on
	 * first sight and reduced after each convertible occurrence.
	 */
	private Map assemblyLinks = new HashMap();

	/**
	 * Maps a usage link's ObjectIdentifier to the set of its occurrences. The set is filled lazily
	 * by getOccurrences and grows through updateCachedOccurrence.
	 */
	private Map assemblyOccurrenceCache = new HashMap();

	/**
	 * Holds every designator already accepted in the current assembly, so that a later occurrence
	 * that reuses one of them is counted as a duplicate instead of converted.
	 */
	private List assemblyReferenceDesignators = new ArrayList();

	/**
	 * A single buffer is reused for each log line and cleared with setLength(0) before each
	 * message is built.
	 */
	private StringBuilder messages = new StringBuilder();

	private boolean update = false;
	private boolean latestOnly = false;

	private int examinedCount = 0;
	private int duplicateCount = 0;
	private int unconvertibleCount  = 0;
	private int partiallyConvertibleCount = 0;
	private int missingPrefixCount= 0;
	private int tooManyCount = 0;
	private int convertibleCount = 0;
	private int nonLatestCount = 0;
	private int failedUpdateCount = 0;
	/**
	 * Counts every row handed to processOccurrence, skipped non-latest ones included, and only
	 * numbers the log lines. examinedCount, by contrast, excludes the skipped rows.
	 */
	private int occurrenceNum = 0;
	/**
	 * Serves as the page size for both the initial query and each follow-up page, and as the
	 * interval for the running-count log line.
	 */
	private static final int PAGE_SIZE = 1000;
	public ReferenceDesignatorMigratorTool() {
	}

	/**
	 *         PROCESSING MODEL:
	 *         1) Find assembly with at least 1 occurrance that has a range and/or separator in it
	 *         2) Now processes all the occurrances
	 *         3) When completed processing the assembly, goto the next
	 *         
	 */
	private boolean migrateData(Boolean update, Boolean latestOnly, String container) throws Exception {

		// The Boolean arguments are unboxed here, so a null argument raises NullPointerException
		// before any logging happens.
		this.update = update;
		this.latestOnly = latestOnly;
		try {   
			logMessage("\nupdate=" + this.update + ", " + "latestOnly=" + this.latestOnly);
			logMessage("\n");
			logMessage("****************************************************************************************************************");
			logMessage("The following is a report of all invalid reference designators that contained");
			logMessage("range characters (" + RD_RANGE + ") and/or separator characters (" + RD_SEPARATOR + ") that were looked at:");
			logMessage("\n");

			// A value of 0 means no paging session was opened, and the finally block uses that to
			// decide whether to close one.
			long sessionId = 0;

			try {

				int offset = 0;
				int total = 0;
				PagingQueryResult result = null;
				boolean go_on = true;
				while (go_on) {

					// The first pass runs the full query, which opens a server-side paging session
					// and returns the first PAGE_SIZE rows along with the total row count. Later
					// passes fetch pages from that session by offset.
					if (result == null) {

						PageableQuerySpec qs = newQuerySpec(container, this.latestOnly);

						logMessage("Querying for occurrences....");

						logMessage(qs.toString());

						// Start session
						result = (PagingQueryResult) PersistenceServerHelper.manager.query(qs);
						sessionId = result.getSessionId();

						// We use the query result's methods to figure out what range to use
						// for subsequent calls
						total = result.getTotalSize();
						logMessage("Total occurrences to process = " + total);

						// No matching occurrences means nothing to page through. The finally block
						// still closes the session if one was opened.
						if (total <= 0) {
							break;
						}
					} else {

						// Fetches the next window of up to PAGE_SIZE rows from the open session,
						// starting at the running offset. For example, offset 2000 with a total of
						// 2500 returns the last 500 rows.
						PageableQuerySpec psqs = new PagingSessionSpec(sessionId);
						psqs.setOffset(offset);
						psqs.setRange(PAGE_SIZE);
						result = (PagingQueryResult) PersistenceServerHelper.manager.query(psqs);
					}

					// pull out our results
					while (go_on && result.hasMoreElements()) {

						try {
							// Each row is an Object[] in the select order of newQuerySpec: the
							// assembly WTPart, then the PartUsesOccurrence, then the
							// WTPartUsageLink. The unselected container class adds no column.
							Object[] obj = (Object[]) result.nextElement();
							WTPart assy = (WTPart) obj[0];
							PartUsesOccurrence occurrence = (PartUsesOccurrence) obj[1];
							WTPartUsageLink link = (WTPartUsageLink) obj[2];

							String assyReference = ObjectReference.newObjectReference(assy).toString();

							// Rows arrive sorted by assembly id, so a change of reference means
							// every row of the previous assembly has been seen, and its
							// per-assembly state can be dropped.
							if (!assemblyObjectReference.equals(assyReference)) {
								assemblyObjectReference = assyReference;
								resetState();
							}

							occurrenceNum++;
							processOccurrence(occurrence, link, assy);

							// Report the running counts periodically
							if (examinedCount % PAGE_SIZE == 0) {
								logMessage("Partial count of reference designators were examined:  " + examinedCount + " (non-latest=" + nonLatestCount + 
										" (unconvertible=" + unconvertibleCount + ", partially convertible=" + partiallyConvertibleCount + ", missing prefix=" + missingPrefixCount
										+ ", too many RDs=" + tooManyCount  + ", duplicate=" + duplicateCount  + ", convertible="  + convertibleCount + 
										", update failed=" + failedUpdateCount + ")");
							}

						} catch (Exception ex) {
							// Any exception escaping processOccurrence, other than a failed update
							// that it handles itself, ends the whole run. go_on is set to false so
							// the outer paging loop stops as well.
							System.out.println("An unexpected error occurred.  Reference designators migrator terminated early.\n[" 
									+ ex.getMessage() + "]");
							ex.printStackTrace();
							go_on = false;
							break;
						}

					}
					// Advances by the number of rows actually returned. Once the offset reaches
					// the total from the first query, there are no more pages to request.
					offset += result.size();
					if (offset >= total) {
						break;
					}
				}
			} finally {
				// The paging session is closed in finally so that it is released even when a row
				// fails or the total is zero. The summary counts are logged in either case.
				if (sessionId > 0) {
					PagingSessionHelper.closePagingSession(sessionId);
				}
				logMessage("Total count of reference designators examined:  " + examinedCount + " (non-latest=" + nonLatestCount + 
						" (unconvertible=" + unconvertibleCount + ", partially convertible=" + partiallyConvertibleCount + ", missing prefix=" + missingPrefixCount
						+ ", too many RDs=" + tooManyCount  + ", duplicate=" + duplicateCount  + ", convertible="  + convertibleCount + 
						", update failed=" + failedUpdateCount + ")");
			}
		} finally {

			logMessage("****************************************************************************************************************");
			logMessage("\n");
		}

		return true;
	}

	/**
	 * All three maps and lists are scoped to one assembly. Leaving them in place would carry link
	 * quantities, accepted designators and cached occurrences into the next assembly.
	 */
	private void resetState() {
		assemblyReferenceDesignators = new ArrayList();

		assemblyLinks = new HashMap();

		assemblyOccurrenceCache = new HashMap();

	}


	/**
	 * Splits the occurrence name on the separator characters and expands each range token into
	 * numbered designators, checking each against the current link's remaining quantity and
	 * against earlier designators of the same name. It then logs exactly one outcome:
	 * unconvertible, partially convertible, too many, duplicate in assembly, or convertible. Only
	 * the convertible case updates the database (in update mode) and reduces the link's remaining
	 * quantity.
	 */
	private void processOccurrence(PartUsesOccurrence occ, WTPartUsageLink link, WTPart assembly) throws WTException {	
		WTPartMaster partMaster = (WTPartMaster) link.getRoleBObject();
		String originalName = occ.getName().trim();

		messages.setLength(0);

		messages.append("Processing occurrence " + occurrenceNum + " with name='" + originalName + "'");
		messages.append(" for part # ");
		messages.append(partMaster.getIdentity());
		messages.append(" used in assembly ");
		messages.append(assembly.getIdentity());
		messages.append(" : ");
		messages.append(VersionControlHelper.getIterationIdentifier(assembly).getValue());
		
		
		logMessage(messages.toString());

		// A skipped occurrence returns before examinedCount is increased, so it appears only in
		// nonLatestCount.
		if (this.latestOnly && !assembly.getIterationInfo().isLatest()) {
			nonLatestCount++;
			logMessage("Occurrence skipped because it is not the latest");
			return;
		}

		String linkObjectReference = ObjectReference.newObjectReference(link).toString();

		double quantity = 0;
		// The link's quantity is read only the first time the link appears in this assembly. Later
		// occurrences on the same link see what earlier conversions left. For example, a quantity
		// of 4 minus the 4 designators from "R1-R3,R5" leaves 0.
		if (assemblyLinks.get(linkObjectReference) == null) {
			quantity = link.getQuantity().getAmount();
			assemblyLinks.put(linkObjectReference, new Double(quantity));
		} else {
			quantity = ((Double) assemblyLinks.get(linkObjectReference)).doubleValue();
		}

		boolean duplicateFound = false;
		boolean exceedsQuantity = false;
		boolean invalidRange = false;
		StringBuilder unhandled = null;
		ReferenceDesignator refDesignator = null;


		//      Convert range


		ReferenceDesignatorList refDesignatorList = new ReferenceDesignatorList();

		// StringTokenizer drops empty tokens, so "R1,,R2" yields just "R1" and "R2", and a name
		// consisting only of separators yields no tokens at all.
		StringTokenizer commaSepTokenizer = new StringTokenizer(originalName, RD_SEPARATOR);
		while (commaSepTokenizer.hasMoreTokens()) {
			String commaSepToken = commaSepTokenizer.nextToken().trim();

			if (!commaSepToken.contains(RD_RANGE)) {
				refDesignator = new ReferenceDesignator(commaSepToken);
				// Membership in the list uses ReferenceDesignator.equals, which compares numbers
				// when the prefixes match. So "R01" counts as a duplicate of "R1".
				if (refDesignatorList.contains(refDesignator)) {
					duplicateFound = true;
					unhandled = addToUnhandled(unhandled, refDesignator.getRefDesignatorStr());
				} else {
					refDesignatorList.add(refDesignator);
				}
				continue;
			}


			ReferenceDesignatorRange refDesignatorRange = new ReferenceDesignatorRange(commaSepToken);

			// A bad range stops the scan, so the tokens after it are neither converted nor
			// reported as unhandled. For example, "R5-R3,R7" leaves R7 untouched.
			if (!refDesignatorRange.isValidRange()) {
				invalidRange = true;
				unhandled = addToUnhandled(unhandled, commaSepToken);
				break;
			}


			// The range length alone is compared with the link's remaining quantity; designators
			// gathered earlier in the same name are not added in. For example, "R1-R3" against a
			// quantity of 2 fails because 3 > 2.
			if (refDesignatorRange.getRangeLength() > quantity) {
				exceedsQuantity = true;
				unhandled = addToUnhandled(unhandled, commaSepToken);
				break;	
			}

			List list = refDesignatorRange.explode();
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				ReferenceDesignator designatorRef = (ReferenceDesignator) iter.next();
				if (refDesignatorList.contains(designatorRef)) {
					duplicateFound = true;
					unhandled = addToUnhandled(unhandled, designatorRef.getRefDesignatorStr());
				} else {
					refDesignatorList.add(designatorRef);
				}
			}
		}

		messages.setLength(0);
		messages.append("The reference designator in container '");
		messages.append(assembly.getContainerName());
		messages.append("' for part # ");
		messages.append(partMaster.getIdentity());
		messages.append(" used in assembly ");
		messages.append(assembly.getIdentity());
		messages.append(" : ");
		messages.append(VersionControlHelper.getIterationIdentifier(assembly).getValue());
		messages.append(" latest=" + assembly.getIterationInfo().isLatest());
		messages.append(" with quantity ");
		messages.append(link.getQuantity().getAmount());
		messages.append(" and name ");
		messages.append(originalName);

		// The branches are checked in order. Any unhandled token rules out full conversion, and
		// the first three cases leave the quantity and the accepted designators unchanged.
		if (unhandled != null && invalidRange) {
			messages.append(" and we could not convert it because the range '");
			messages.append(unhandled);
			messages.append("' is not valid.");
			messages.append("\n");
			unconvertibleCount++;
		} else if (unhandled != null && exceedsQuantity) {
			messages.append(" and we could not convert it because there are more reference designators specified than the quantity.");
			messages.append("\n");
			unconvertibleCount++;
		} else if (unhandled != null && refDesignatorList.size() == 0) {
			messages.append(" and we could not convert it.");
			messages.append("\n");
			unconvertibleCount++;
		} else if (unhandled != null && refDesignatorList.size() > 0) {
			messages.append(" and could be changed to ");
			messages.append(refDesignatorList.toString());
			if (duplicateFound) {
				messages.append(" except that we could not handle '");
				messages.append(unhandled);
				messages.append("', which contains duplicates.");
				messages.append("\n");    
			} else {
				messages.append(" except that we could not handle '");
				messages.append(unhandled);
				messages.append("'.");
				messages.append("\n");    
			}
			partiallyConvertibleCount++;
		} else if ( refDesignatorList.size() > 0 && quantity < refDesignatorList.size()) {
			messages.append(" but has more referenence designators than quantity in ");
			messages.append(refDesignatorList.toString());
			messages.append(".");
			messages.append("\n");
			tooManyCount++;
		} else if (hasDuplicates(assemblyReferenceDesignators, refDesignatorList.getAsList())) {
			messages.append(" but has duplicate referenence designators in the assembly.");
			messages.append("\n");
			duplicateCount++;
		} else if (refDesignatorList.size() > 0) {
			if (update) {
				try {
					updateReferenceDesignators(assembly, link, occ, refDesignatorList);
					messages.append(" and was changed to ");
					messages.append(refDesignatorList.toString());
					messages.append(".");
					messages.append("\n");
					convertibleCount++;
				} catch (WTException ex) {    
					failedUpdateCount++;
					messages.append(" and couldn't be changed to ");
					messages.append(refDesignatorList.toString());
					messages.append(" because of the following exception:");
					messages.append("\n");

					// Walks the cause chain and appends each throwable's class, message and stack
					// frames, putting "Caused By:" before every throwable after the first.
					Throwable t = ex;
					int onCausedBy = 0;
					while (t != null) {
						if (onCausedBy++>0)
							messages.append("Caused By:").append("\n");
						messages.append(t.getClass().getName()).append(": ").append(t.getMessage()).append("\n");
						StackTraceElement[] stacktrace = t.getStackTrace();
						for (int i=0; i < stacktrace.length; i++) {
							messages.append("\t")
							.append(stacktrace[i].toString())
							.append("\n");
						}
						t = t.getCause();
					}
				}
			} else {
				messages.append(" and could be changed to ");
				messages.append(refDesignatorList.toString());
				messages.append(".");
				messages.append("\n");
				convertibleCount++;
			}
			// The link's remaining quantity and the assembly's accepted designators are updated
			// even when the database update failed, so later occurrences are judged as if this one
			// had been converted.
			double rem_quantity = quantity - refDesignatorList.size();
			assemblyLinks.put(linkObjectReference, new Double(rem_quantity));
			assemblyReferenceDesignators.addAll(refDesignatorList.getAsList());
		}

		logMessage(messages.toString());
		examinedCount++;   
	}

	/**
	 * Returns the builder to keep using. The first token creates the builder, and later tokens are
	 * appended after a comma.
	 */
	private static StringBuilder addToUnhandled(StringBuilder unhandled, String token) {
		if (unhandled == null) {
			unhandled = new StringBuilder(token);
		} else {
			unhandled.append("," + token);
		}
		return unhandled;
	}

	/**
	 * Builds a join of container, part, usage link and occurrence. Only the part, occurrence and
	 * link are selected, in that order. The query matches occurrence names containing the range or
	 * separator text, links joined to their occurrences and to their parent part through roleA,
	 * parts in the container with the given name and, optionally, latest iterations only.
	 */
	private static PageableQuerySpec newQuerySpec(String container, boolean latestOnly) throws QueryException, WTPropertyVetoException {
		QuerySpec qs = new QuerySpec();
		int containerIndex = qs.appendClassList(WTContainer.class, false);
		int assemblyIndex = qs.appendClassList(WTPart.class, true);
		int occurrenceIndex = qs.appendClassList(PartUsesOccurrence.class, true);
		int linkIndex = qs.appendClassList(WTPartUsageLink.class, true);

		ConstantExpression exp1 = new ConstantExpression("%" + RD_RANGE + "%");

		if (RD_RANGE.equals("_")) {
			exp1.setUseEscape(true);
		}

		ConstantExpression exp2 = new ConstantExpression("%" + RD_RANGE + "%");

		if (RD_RANGE.equals("_")) {
			exp2.setUseEscape(true);
		}

		qs.appendOpenParen();

		// The two LIKE conditions are wrapped in parentheses so that the OR applies only between
		// them and not across the join conditions that follow with AND.
		SearchCondition sc11 = new SearchCondition(PartUsesOccurrence.class, PartUsesOccurrence.NAME, SearchCondition.LIKE, "%" + RD_RANGE + "%", false );
		qs.appendWhere(sc11, occurrenceIndex);

		qs.appendOr();

		SearchCondition sc12 = new SearchCondition(PartUsesOccurrence.class, PartUsesOccurrence.NAME, SearchCondition.LIKE, "%" + RD_SEPARATOR + "%", false );
		qs.appendWhere(sc12, occurrenceIndex);

		qs.appendCloseParen();

		qs.appendAnd();
		// The occurrence-to-link and link-to-part conditions tie each occurrence row to the usage
		// link it belongs to and to the assembly that uses the part.
		SearchCondition sc2 = new SearchCondition(PartUsesOccurrence.class, "linkReference.key.id", WTPartUsageLink.class, "thePersistInfo.theObjectIdentifier.id");
		qs.appendWhere(sc2, occurrenceIndex, linkIndex);

		qs.appendAnd();
		SearchCondition sc3 = new SearchCondition(WTPartUsageLink.class, "roleAObjectRef.key.id", WTPart.class, "thePersistInfo.theObjectIdentifier.id");
		qs.appendWhere(sc3, linkIndex, assemblyIndex);

		if (latestOnly) {
			qs.appendAnd();
			SearchCondition sc4 = new SearchCondition(WTPart.class, "iterationInfo.latest", SearchCondition.IS_TRUE);
			qs.appendWhere(sc4, assemblyIndex, containerIndex);
		}

		qs.appendAnd();
		SearchCondition sc5 = new SearchCondition(WTPart.class, "containerReference.key.id", WTContainer.class, "thePersistInfo.theObjectIdentifier.id");
		qs.appendWhere(sc5, assemblyIndex, containerIndex);

		qs.appendAnd();
		SearchCondition sc6 = new SearchCondition(WTContainer.class, "containerInfo.name", SearchCondition.EQUAL, container, true);
		qs.appendWhere(sc6, containerIndex);

		// Ordering by assembly id and then by link id keeps all rows of one assembly together,
		// which the reset logic in migrateData relies on. It also keeps the rows of each link
		// adjacent within that assembly.
		ClassAttribute attr1 = new ClassAttribute(WTPart.class, "thePersistInfo.theObjectIdentifier.id");
		attr1.setColumnAlias("sort0");
		qs.appendSelect(attr1, new int[] {assemblyIndex}, true);
		OrderBy orderBy1 = new OrderBy(attr1, true);
		qs.appendOrderBy(orderBy1, new int[] {assemblyIndex});	

		ClassAttribute attr2 = new ClassAttribute(WTPartUsageLink.class, "thePersistInfo.theObjectIdentifier.id");
		attr2.setColumnAlias("sort1");
		qs.appendSelect(attr2, new int[] {linkIndex}, true);
		OrderBy orderBy2 = new OrderBy(attr2, true);
		qs.appendOrderBy(orderBy2, new int[] {linkIndex});	


		// The statement is wrapped as a pageable spec that starts at offset 0 with PAGE_SIZE rows,
		// and the server opens the paging session that migrateData later resumes by session id.
		BasicPageableQuerySpec pqs = new BasicPageableQuerySpec();
		pqs.setPrimaryStatement(qs);
		pqs.setOffset(0);
		pqs.setRange(PAGE_SIZE);
		pqs.setBackgroundThreadEnabled(false);
		return pqs;
	}

	/**
	 * Checks every pair and returns true on the first pair whose compareTo is 0, so "R1" in one
	 * list matches "R01" in the other. An empty source list always gives false.
	 */
	private static boolean hasDuplicates(List targetList, List sourceList) {

		Iterator it2 = sourceList.iterator();
		while (it2.hasNext()) {

			ReferenceDesignator refDesignator2 = (ReferenceDesignator) it2.next();
			Iterator it1 = targetList.iterator();
			while (it1.hasNext()) {
				ReferenceDesignator refDesignator1 = (ReferenceDesignator) it1.next();
				if (refDesignator1.compareTo(refDesignator2) == 0) {
					return true;
				}      
			}
		}
		return false;
	}


	// Migrate source data:  FROM - PartUsesOccurrence names that contain RD_RANGE and/or RD_SEPARATOR;  TO - list of values that have been exploded with RD_RANGE and RD_SEPARATOR

	private void updateReferenceDesignators (WTPart containerWTPart, WTPartUsageLink usageLink, PartUsesOccurrence existingOccurrence, ReferenceDesignatorList desiredRefDesList) throws WTException {

		// Renames the existing occurrence to the first designator. Each further designator goes to
		// an unnamed occurrence of the same link if one remains, or otherwise to a newly created
		// occurrence. All changes run in one transaction.
		Transaction tx = null;
		// the new occurrences we're creating
		Iterator itr = desiredRefDesList.getAsList().iterator();


		try {
			tx = new Transaction();
			// The context key is set before the transaction starts and removed in finally, so it
			// is present only while these occurrence changes run.
			MethodContext.getContext().put("SkipOccurrenceValidationKey", "SkipOccurrenceValidationKey");
			tx.start();

			// do the first occurrence
			if (itr.hasNext()) {
				ReferenceDesignator newRefDes = (ReferenceDesignator) itr.next();
				updateReferenceDesignatorOnExistingOccurrence (existingOccurrence, newRefDes.toString());
			}

			// do remaining reference designators, creating and updating occurrences as necessary
			Iterator existingItr = getOccurrences(usageLink, existingOccurrence).iterator();
			while (itr.hasNext()) {

				ReferenceDesignator newRefDes = (ReferenceDesignator) itr.next();

				boolean created = false;

				// search for unset occurrence
				while (existingItr.hasNext()) {
					PartUsesOccurrence nextExistingOccurrence =(PartUsesOccurrence) existingItr.next();
					if (nextExistingOccurrence.getName() == null) {
						updateReferenceDesignatorOnExistingOccurrence(nextExistingOccurrence, newRefDes.toString());
						created = true;
						break;
					}
				}

				// create occurrence, if there isn't an unset one available
				if (!created) {
					insertNewOccurrenceWithReferenceDesignator(usageLink, newRefDes.toString());
				}

			}
			// Clearing tx after the commit tells the finally block that nothing needs rolling
			// back. Any exception leaves tx set, so every change made in this call is rolled back.
			tx.commit();
			tx = null;
		} catch (WTException wte) {
			// Both checked exception types are wrapped into a WTException that names the
			// designator list and the assembly number. processOccurrence catches that WTException
			// and counts it as a failed update.
			throw new WTException(wte,
					"Unable to persist occurrences '" + desiredRefDesList + "' for part " + containerWTPart.getNumber());
		} catch (WTPropertyVetoException wpve) {
			throw new WTException(wpve,
					"Unable to persist occurrences '" + desiredRefDesList + "' for part " + containerWTPart.getNumber());
		} finally {
			if (tx != null) {
				tx.rollback();
			}
			MethodContext.getContext().remove("SkipOccurrenceValidationKey");
		}
	}

	/**
	 * Creates the occurrence in memory, sets its name, runs the modification, creation-approval
	 * and name-validation delegates, and only then saves it through the occurrence service. A
	 * delegate that throws stops the save.
	 */
	private void insertNewOccurrenceWithReferenceDesignator(WTPartUsageLink wTPartUsageLink, String name) throws WTException,
	WTPropertyVetoException {

		PartUsesOccurrence nextOcc = PartUsesOccurrence.newPartUsesOccurrence(wTPartUsageLink);
		nextOcc.setName(name);

		factory.getOccurrenceModificationDelegate(nextOcc).approveModification(nextOcc, 1);

		factory.getUsesOccurrenceCreationApprovalDelegate(wTPartUsageLink).approveCreation(wTPartUsageLink);

		factory.getOccurrenceNameValidationDelegate(nextOcc).validateName(nextOcc);


		// The save service takes a keyed map of occurrences. This one holds the single new
		// occurrence, mapped to null.
		WTKeyedMap links = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(2));
		links.put(nextOcc, null);

		OccurrenceHelper.service.saveUsesOccurrenceAndData(links);

		// maintain cache
		updateCachedOccurrence(nextOcc);
	}

	/**
	 * The name is set before approval and validation so that the delegates see the new name. A
	 * direct persistence update then writes it.
	 */
	private void updateReferenceDesignatorOnExistingOccurrence(PartUsesOccurrence nextExistingOccurrence, String occurrenceRefDes) throws WTPropertyVetoException, WTException {
		nextExistingOccurrence.setName(occurrenceRefDes);

		// Approve modification
		factory.getOccurrenceModificationDelegate(nextExistingOccurrence).approveModification(nextExistingOccurrence, 2);

		// Validate name
		factory.getOccurrenceNameValidationDelegate(nextExistingOccurrence).validateName(nextExistingOccurrence);

		PersistenceServerHelper.manager.update(nextExistingOccurrence);

		// maintain cache
		updateCachedOccurrence(nextExistingOccurrence);
	}

	/**
	 * Returns null when this link's occurrences have not been loaded yet, and otherwise a
	 * read-only view of the cached set.
	 */
	private Set getCachedOccurrences(WTPartUsageLink link) {
		ObjectIdentifier key = link.getPersistInfo().getObjectIdentifier();
		Set set = (Set) assemblyOccurrenceCache.get(key);
		if (set == null) {
			return null;
		} else {
			return Collections.unmodifiableSet(set);
		}
	}

	/**
	 * The cache is keyed by the occurrence's link reference, which matches the link key used
	 * elsewhere. The add only happens when that link's set is already loaded, so an unloaded link
	 * stays unloaded.
	 */
	private void updateCachedOccurrence(PartUsesOccurrence occurrence) {
		ObjectIdentifier occurrenceId = ((ObjectIdentifier)occurrence.getLinkReference().getKey());
		Set set =(Set) assemblyOccurrenceCache.get(occurrenceId);
		if (set !=null) {
			set.add(occurrence);
		}
	}

	private void clearCachedOccurrences(WTPartUsageLink link) {
		ObjectIdentifier key = link.getPersistInfo().getObjectIdentifier();
		assemblyOccurrenceCache.remove(key);
	}

	/**
	 * Creates the set for a key on first use, so occurrences of several links can be added in any
	 * order.
	 */
	private void addToCachedOccurrences(ObjectIdentifier key, PartUsesOccurrence occurrence) {
		Set set = (Set) assemblyOccurrenceCache.get(key);
		if (set == null) {
			set = new HashSet();
			assemblyOccurrenceCache.put(key, set);
		}
		set.add(occurrence);
	}

	private void addToCachedOccurrencesUsingContextReference(final WTPartUsageLink link) throws WTException {
		addToCachedOccurrencesUsingReference(link, "contextReference");
	}

	private void addToCachedOccurrencesUsingLinkReference(final WTPartUsageLink link) throws WTException {
		addToCachedOccurrencesUsingReference(link, "linkReference");
	}

	// populate cache of occurrences, keyed by context ref or link ref
	private void addToCachedOccurrencesUsingReference(final WTPartUsageLink link, String reference) throws WTException {
		// Starts with the parent assembly id from roleA, which is what "contextReference" is
		// matched against. For "linkReference" it switches to the link's own id. With the context
		// reference, one query returns the occurrences of every link under that assembly, and each
		// one is filed under its own link key.
		long refId;

		// clear the link's cache before it is repopulated
		clearCachedOccurrences(link);

		// get id of reference by which this query is keying off of
		refId = ((ObjectIdentifier) link.getRoleAObjectId()).getId();
		if ("linkReference".equals(reference)) {
			refId = link.getPersistInfo().getObjectIdentifier().getId();
		}

		// query for occurrences with supplied link/context referencing supplied link, ordered by link reference id descending
		QuerySpec qs = new QuerySpec();
		int occurrenceIndex = qs.addClassList(PartUsesOccurrence.class, true);


		SearchCondition sc =   new SearchCondition(PartUsesOccurrence.class, reference + "." + "key.id", SearchCondition.EQUAL,  refId);
		qs.appendWhere(sc, new int[] { occurrenceIndex });

		{			
			OrderBy orderByOcc = new OrderBy(new ClassAttribute(PartUsesOccurrence.class, "linkReference.key.id"), false);
			qs.appendOrderBy(orderByOcc, new int[] { occurrenceIndex });
		}

		// Rows come back as Persistable[] with the occurrence at index 0, since it is the only
		// class in the select list.
		QueryResult result = PersistenceHelper.manager.find(qs);
		logMessage(qs.toString());
		while (result.hasMoreElements()) {
			Persistable[] objs = (Persistable[]) result.nextElement();

			// add the occurrence to the cache
			PartUsesOccurrence nextOcc = (PartUsesOccurrence) objs[0];
			addToCachedOccurrences((ObjectIdentifier)nextOcc.getLinkReference().getKey(), nextOcc);

		}
	}

	/**
	 * Loads the cache for the link's assembly the first time it is needed. It returns a new
	 * mutable copy of the link's occurrences with exceptionAmong removed, so the occurrence just
	 * renamed cannot be picked again as an unnamed slot.
	 */
	private Set getOccurrences(WTPartUsageLink link, PartUsesOccurrence exceptionAmong) throws WTException {
		// build the cache of occurrences on first use

		if (getCachedOccurrences(link) == null) {
			addToCachedOccurrencesUsingContextReference(link);
			getCachedOccurrences(link);
		}

		Set existingOccurrences = new HashSet(getCachedOccurrences(link));

		if (exceptionAmong != null) {
			existingOccurrences.remove(exceptionAmong);
		}

		return existingOccurrences;

	}


	/**
	 * Every log line goes to standard output, prefixed with the class name.
	 */
	private static void logMessage(String msg) {
		System.out.println(CLASSNAME + " : " + msg);
	}

	private static void logMessages(String[] msg) {
		for(int i=0; i < msg.length; i++) {
			System.out.println(CLASSNAME + " : " + msg[i]);
		}           
	}

	/**
	 * Parses a single "start-end" token. The token is valid only when it splits into exactly two
	 * parts that share a non-numeric prefix and have start ≤ end. For example, "R1-R3" is valid,
	 * while "R5-R3", "R1-C3" and "R1-R3-R5" are not.
	 */
	private static class ReferenceDesignatorRange {

		Boolean validRange = null;
		ReferenceDesignator refDesignator1;
		ReferenceDesignator refDesignator2;

		public ReferenceDesignatorRange(String rangeString) {

			// A token count other than 2 decides validity right away and leaves both designators
			// null. isValidRange then returns the cached FALSE without touching them.
			StringTokenizer tokenizer = new StringTokenizer(rangeString, RD_RANGE);
			if (tokenizer.countTokens() != 2) {
				this.validRange = Boolean.FALSE;
				return;
			}

			refDesignator1 = new ReferenceDesignator(tokenizer.nextToken().trim());
			refDesignator2 = new ReferenceDesignator(tokenizer.nextToken().trim());
		}

		/**
		 * The result is computed once and stored in validRange, so explode and getRangeLength can
		 * call this method repeatedly at no cost.
		 */
		public boolean isValidRange() {  
			if (this.validRange != null) {
				return this.validRange.booleanValue();
			}

			if (!refDesignator1.isPrefixPlusNumberFormat() || !refDesignator2.isPrefixPlusNumberFormat()) {
				this.validRange = Boolean.FALSE;
			} else if (!refDesignator1.getPrefixStr().equals(refDesignator2.getPrefixStr())) {
				this.validRange = Boolean.FALSE;
			} else if (refDesignator1.getNumber() > refDesignator2.getNumber()) {
				this.validRange = Boolean.FALSE;
			} else {
				this.validRange = Boolean.TRUE;
			}

			return this.validRange.booleanValue();
		}

		/**
		 * Rebuilds each name from the prefix and the plain integer, so leading zeros are lost. For
		 * example, "R01-R03" explodes to R1, R2, R3. An invalid range gives null.
		 */
		public List explode() {
			if (!isValidRange()) {
				return null;
			}

			int startingNumber = refDesignator1.getNumber();
			int endingNumber = refDesignator2.getNumber();
			String prefixStr = refDesignator1.getPrefixStr();

			List explodedList = new ArrayList();
			for (int i = startingNumber; i <= endingNumber; i++) {
				explodedList.add(new ReferenceDesignator(prefixStr + String.valueOf(i)));
			}

			return explodedList;
		}

		/**
		 * The range is inclusive, so "R3-R5" gives 5 - 3 + 1 = 3. An invalid range returns -1.
		 */
		public int getRangeLength() {

			if (isValidRange()) {
				return refDesignator2.getNumber()-refDesignator1.getNumber()+1;
			} else {
				return -1;
			}

		}

	}

	/**
	 * Splits a designator into a prefix and a trailing integer, and orders designators numerically
	 * within the same prefix.
	 */
	private static class ReferenceDesignator implements Comparable {      
		String refDesignatorStr;
		String prefixStr;
		String numberStr;
		int number;
		boolean prefixPlusNumberFormat = false;

		public ReferenceDesignator(String refDesignator) {

			this.refDesignatorStr = refDesignator;

			// The prefix is the shortest one whose remainder parses as an int. "R12" splits at
			// index 1 into "R" and 12. "R1A" never parses, and an empty string never enters the
			// loop, so both stay outside the prefix-plus-number format. Because of int overflow,
			// "R9999999999" falls through to prefix "R9" and number 999999999.
			for (int i = 0; i < refDesignator.length(); i++) {
				String numberMaybe = refDesignator.substring(i);
				String prefixMaybe = refDesignator.substring(0, i);
				try {
					int number = Integer.parseInt(numberMaybe);
					this.numberStr = numberMaybe;
					this.prefixStr = prefixMaybe;
					this.number = number;
					this.prefixPlusNumberFormat = true;
					break;

				} catch (NumberFormatException e) {                   
				}
			}
		}

		public boolean isPrefixPlusNumberFormat() {
			return this.prefixPlusNumberFormat;
		}    

		public String getRefDesignatorStr() {
			return this.refDesignatorStr;
		}

		public String getPrefixStr() {
			return this.prefixStr;
		}

		public String getNumberStr() {
			return this.numberStr;
		}

		public int getNumber() {
			return this.number;
		}

		@Override
		public int compareTo(Object obj) {

			ReferenceDesignator rd = (ReferenceDesignator) obj;

			// Numbers are compared only when both designators are in prefix-plus-number form with
			// the same prefix. Otherwise the raw strings are compared, so "C2" sorts before "R1".
			if (!this.prefixPlusNumberFormat || !rd.isPrefixPlusNumberFormat() || !rd.getPrefixStr().equals(this.getPrefixStr())) {
				return this.refDesignatorStr.compareTo(rd.getRefDesignatorStr());
			}      
			if (this.number < rd.getNumber()) {
				return -1;
			} else if (this.number == rd.getNumber()) {
				return 0;
			} else {
				return 1;
			}
		}  

		/**
		 * Equality follows compareTo, so "R01" equals "R1", and list contains and hasDuplicates
		 * treat them as the same designator.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			return compareTo(obj) == 0;
		}

		@Override
		public String toString() {
			if (this.refDesignatorStr != null) {
				return this.refDesignatorStr;
			} else {
				return super.toString();
			}      
		}
	}

	private static class ReferenceDesignatorList {

		ArrayList refDesignatorList = new ArrayList();
		/**
		 * Caches the joined string, which add resets to null.
		 */
		String refDesignatorListStr = null;

		public List getAsList() {
			return this.refDesignatorList;
		}

		public boolean add(ReferenceDesignator ref) {
			refDesignatorListStr = null;
			return this.refDesignatorList.add(ref);
		}

		public int size() {
			return refDesignatorList.size();
		}

		public boolean contains(ReferenceDesignator refDesignator) {
			return refDesignatorList.contains(refDesignator);
		}

		@Override
		public String toString() {
			if (refDesignatorListStr == null) {
				refDesignatorListStr = getNames();
			}    

			return refDesignatorListStr;
		}

		private String getNames() {
			StringBuffer nameBuffer = null;

			// Sorts the backing list in place before joining, so the list order itself changes the
			// first time toString runs.
			Collections.sort(refDesignatorList);
			Iterator iter = refDesignatorList.iterator();
			while (iter.hasNext()) {
				ReferenceDesignator refDesignator = (ReferenceDesignator) iter.next();
				String name = refDesignator.getRefDesignatorStr();
				if (nameBuffer == null) {
					nameBuffer = new StringBuffer(name);
				} else {
					nameBuffer.append(",");
					nameBuffer.append(name);
				}      
			}
			return nameBuffer == null ? "" : nameBuffer.toString();
		}  
	}

	/* Migration FROM: PartUsesOccurrence name values that have RD_RANGE and/or RD_SEPARATOR;  TO: PartUsesOccurrence name values that don't have values RD_RANGE/RD_SEPARATOR which have been exploded as reference designators list 

		Usage: wt.part.ReferenceDesignatorMigratorTool [update] [nonlatest] container=<name>
	 */
	public static boolean runMigration(Boolean update, Boolean nonLatestOnly, String container) throws Exception {

		// A true nonLatestOnly is passed to migrateData as latestOnly, which keeps only latest
		// iterations. The banner therefore prints its negation as "nonlatest".
		logMessages(new String[] {
				"\n",
				"As of Windchill 9.0 the concept of ranges was introduced for reference designators. ",
				"The dash (-) is now the new syntax used to communicate a range.  Consequently, ",
				"The comma (,) is now the new syntax used to separate reference designators.  Consequently, ",
				"Windchill instances prior to 9.0 that have reference disignators that contain dashes or separators",
				"now need to be changed. ",

				"\n",
				"The ReferenceDesignatorMigratorTool converts the range 'R1-R3,R5' into 'R1', 'R2', 'R3' and 'R5'.",
				"It provides the identity of the part, what assembly ",
				"the occurrance is in, what the original reference designator was, and what the  ",
				"designator was updated to during migration.  It takes valid references with embedded separators and creates separate references.",

				new StringBuilder("Currently the Range character is '" + RD_RANGE + "'").append(", but you can change it via the property '").append(RD_RANGE_PROPERTY).append("'.").toString(),

				new StringBuilder("Currently the Separator character is '" + RD_SEPARATOR + "'").append(", but you can change it via the property '").append(RD_SEPARATOR_PROPERTY).append("'.").toString(),

				"\n",
				"Container=" + container + "; update=" + update + "; nonlatest=" + !nonLatestOnly,
				"\n",
		});


		// migrateData returns true or throws, so in practice this method returns true or
		// propagates the exception.
		ReferenceDesignatorMigratorTool test = new ReferenceDesignatorMigratorTool();
		if (test.migrateData(update, nonLatestOnly, container)) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Arguments are matched without regard to case. "update" turns on writing, "nonlatest"
	 * includes non-latest iterations, and "container=" sets the name, which keeps its original
	 * case. Any other argument is ignored, and a missing container ends with an exception.
	 */
	public static void main(String[] args) {
		try {
			WTContext.init(new String[0]);
			RemoteMethodServer rm = RemoteMethodServer.getDefault();
			rm.setUserName("wcadmin");
			rm.setPassword("<password>");

			boolean update = false;
			boolean nonLatestOnly = true;
			String container = null;

			for(int i=0; i<args.length; i++){

				String s = args[i];

				if("update".equals(s.toLowerCase())){
					update = true;
				} else if("nonlatest".equals(s.toLowerCase())){
					nonLatestOnly = false;
				} else if(s.toUpperCase().startsWith("CONTAINER=")){
					container = s.substring("CONTAINER=".length());
				}
			}

			if(container==null){
				throw new WTException("Container name must be specified with \"container=<name>\"");
			}

			Class[] argTypes = new Class[]{Boolean.class, Boolean.class, String.class};
			Object[] argValues = new Object[]{update, nonLatestOnly, container};

			// Invokes the static runMigration on the method server by name, with a null target.
			// The Class array must match its Boolean, Boolean, String signature, which autoboxing
			// of the two flags provides.
			rm.invoke("runMigration", CLASSNAME, null, argTypes, argValues);


		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The finally block ends the JVM with status 0 in every case, after success or after a
			// printed exception.
			System.exit(0);
		}

	}
}
