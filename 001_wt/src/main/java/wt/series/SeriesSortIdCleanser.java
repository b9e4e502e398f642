package wt.series;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.identity.IdentityFactory;
import wt.introspection.ClassInfo;
import wt.pds.DatabaseInfoUtilities;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.VersionControlCleanser;
import wt.vc.Versioned;

/**
 * Utility for detecting corrupt series sort ids in the database. This utility
 * will detect 3 distinct types of corruption: 1) values in the
 * SeriesSortValue table that are incorrect with respect to the series
 * definition, 2) iterations in the database that use the incorrect sort ids
 * detected in step 1 and 3) iterations in the database that have sort ids
 * inconsistent with the value in the SeriesSortValue table. If any of these
 * corruptions are detected please contact Windchill R&D as this tool does not
 * currently support fixing the bad data. Please note that this means the
 * '-update' option is currently unsupported.
 */
public class SeriesSortIdCleanser extends VersionControlCleanser {

	private static final long serialVersionUID = 1L;

	/* Max number of rows to inflate at once */
	private static final int CHUNK_SIZE = 500;

	/* Use for getting object reference strings */
	private final ReferenceFactory REFERENCE_FACTORY = new ReferenceFactory();

	/* Maps Versioned classes to their Mastered class */
	private final Map<Class<?>, Class<?>> versionedToMasteredMap;
	
	/**
	 * Building the class map here means every later query loop works from the same set of
	 * Versioned classes. Any failure becomes an ExceptionInInitializerError, which main's
	 * Throwable handler reports with exit status 1.
	 */
	public SeriesSortIdCleanser(){
		super();
		// initialize Versioned to Mastered map;
		try {
			versionedToMasteredMap = buildVersionedToMasteredMap();
		} catch (Throwable t) {
			throw new ExceptionInInitializerError(t);
		} 
	}
	
	/** Entry point for the Series Sort Id Cleanser. */
	public static void main(String... args){
		try {
			// A true result from localMain exits with status 1. Otherwise the process falls
			// through to status 0 below.
			if(new SeriesSortIdCleanser().localMain(args)){
				System.exit(1);
			}
		} catch (Throwable t) {
			System.out.println(t.getLocalizedMessage());
			t.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

    /**
     * Detects corrupt series sort id data. 
     */
	@Override
	protected void cleanse() {
		// Every Throwable is caught and printed here, so a failing step skips the remaining steps
		// without propagating out of cleanse.
		try {
			// Detect all corrupt sort ids in the db
			List<String> undefinedSeries = findUndefinedSortIdSeries();
			if (!undefinedSeries.isEmpty()) {
				this.println("\n" + undefinedSeries.size()
						+ " case(s) of sort id series that are not defined"
						+ " in the system.\n", undefinedSeries.isEmpty());
			}
			// Undefined series are passed in so they are skipped, since their values cannot be
			// built into a MultilevelSeries for comparison.
			List<Object[]> corruptSortIds = findInvalidSortIds(undefinedSeries);
			this.println("\n" + corruptSortIds.size()
					+ " case(s) of series values with invalid sort ids.\n",
					corruptSortIds.isEmpty());
			// Masters with a null series never match a SeriesSortValue name in the later joins, so
			// their iterations are not checked by either iteration step.
			int mastersWithNullSeries = findMastersWithNullSeries();
			if(mastersWithNullSeries>0){
				this.println("\n"
							+ mastersWithNullSeries
							+ " case(s) of masters with null series."
							+ " We cannot validate the sort ids for these masters."
							+ " Please use wt.vc.MasteredSeriesCleanser to fix"
							+ " these first and try again.\n", false);
			}
			// Detect iterations that are affected by the corrupt sort ids
			int iterationsWithInvalidSortIds = findIterationsWithInvalidSortIds(corruptSortIds);
			this.println("\n" + iterationsWithInvalidSortIds
					+ " case(s) of iterations with invalid sort ids.\n",
					0 == iterationsWithInvalidSortIds);

			// Detect iterations with inconsistent sort ids
			int iterationsWithInconsistentSortIds = findIterationsWithInconsistentSortIds();
			this.println("\n" + iterationsWithInconsistentSortIds
					+ " case(s) of iterations with inconsistent sort ids.\n",
					0 == iterationsWithInconsistentSortIds);

			// Correcting corrupt sort ids is not supported, only report it
			if (((undefinedSeries.size()
					+ corruptSortIds.size() + iterationsWithInvalidSortIds + iterationsWithInconsistentSortIds) > 0) && this.getUpdate()) {
				this.println("\n Detected the '-update' option. This option is currently"
						+ " unsupported."
						+ " Contact Windchill R&D for a fix.");
			}
		} catch (Throwable t) {
			this.println(t.getLocalizedMessage());
			t.printStackTrace();
		} 
	}


	/**
	 * Method to find series that are NOT defined in the system but have an
	 * associated series value.
	 * 
	 * @return All undefined series
	 * @throws WTException
	 */
	protected List<String> findUndefinedSortIdSeries() throws WTException {
		// Search for each unique series that has associated values
		if (this.getVerbose()) {
			this.println("\nDetecting undefined sort id seriess ...\n", true);
		}
		QuerySpec qs = new QuerySpec();
		int[] indices = { qs.appendClassList(SeriesSortValue.class, false) };
		try {
			// Distinct makes each series name come back once, so each is constructed and reported
			// at most once.
			qs.setDistinct(true);
		} catch (WTPropertyVetoException e) {
			// Should never happen.
			throw new WTException(e);
		}
		qs.appendSelect(
				new ClassAttribute(SeriesSortValue.class,
						SeriesSortValue.SERIES_NAME_JOIN_COLUMN), false);
		qs.appendOrderBy(
				new OrderBy(new ClassAttribute(SeriesSortValue.class,
						SeriesSortValue.SERIES_NAME_JOIN_COLUMN), false),
				indices);
		QueryResult squ = PersistenceServerHelper.manager.query(qs);
		// Check each unique series to confirm it's valid. If it is not a valid
		// series
		// Then the DB has bad sort id data.
		List<String> undefinedSeries = new ArrayList<String>();
		while (squ.hasMoreElements()) {
			Object[] oa = (Object[]) squ.nextElement();
			String series = (String) oa[0];
			try {
				// The constructed series is discarded; only whether construction throws
				// SeriesConstructionException matters.
				MultilevelSeries.newMultilevelSeries(series);
			} catch (SeriesConstructionException e) {
				// series is NOT defined in the system
				this.println("Found sort id with series '" + series + "' "
						+ "which is no longer defined in the system.", false);
				undefinedSeries.add(series);
			}
		}
		return undefinedSeries;
	}
	
	/**
	 * Method to find sort ids that are NOT correct with respect to the series
	 * definition.
	 * 
	 * @return Arrays including the unique series name, the incorrect sort id
	 *         ,and the series value.
	 * @throws WTException
	 */
	protected List<Object[]> findInvalidSortIds(List<String> undefinedSeries)
					throws WTException {
		// Validate all sort ids
		if (this.getVerbose()) {
			this.println("\nDetecting invalid sort ids ...\n", true);
		}
		QuerySpec qs = new QuerySpec();
		int[] indices = { qs.appendClassList(SeriesSortValue.class, false) };
		qs.appendSelect(
				new ClassAttribute(SeriesSortValue.class,
						SeriesSortValue.SERIES_NAME_JOIN_COLUMN), false);
		qs.appendSelect(
				new ClassAttribute(SeriesSortValue.class,
						SeriesSortValue.SERIES_SORT_COLUMN), false);
		qs.appendSelect(
				new ClassAttribute(SeriesSortValue.class,
						SeriesSortValue.SERIES_VALUE_JOIN_COLUMN), false);
		// Ordering by series name and then by sort id keeps each series' rows together in sort id
		// order, which the adjacent-row comparison below depends on. Sort ids are ordered as
		// strings by the database.
		qs.appendOrderBy(
				new OrderBy(new ClassAttribute(SeriesSortValue.class,
						SeriesSortValue.SERIES_NAME_JOIN_COLUMN), false),
				indices);
		qs.appendOrderBy(
				new OrderBy(new ClassAttribute(SeriesSortValue.class,
						SeriesSortValue.SERIES_SORT_COLUMN), false),
				indices);
		QueryResult squ = PersistenceServerHelper.manager.query(qs);
		// Check each unique series to each other
		List<Object[]> corruptSortIds = new ArrayList<Object[]>();
		// These hold the last row that passed, not simply the previous row, so one bad row does
		// not become the reference for the next.
		String previousSeries = null;
		String previousSort = null;
		MultilevelSeries mlSeries = null;
		while (squ.hasMoreElements()) {
			Object[] oa = (Object[]) squ.nextElement();
			String series = (String) oa[0];
			if (undefinedSeries.contains(series)) {
				// ignore corruption from undefined series
				continue;
			}
			String sort = (String) oa[1];
			MultilevelSeries nextSeries = MultilevelSeries
					.newMultilevelSeries(series, (String) oa[2]);
			// Within the same series, a value ordered by sort id must be greater
			// than the previous valid value and must not repeat its sort id.
			if ((previousSeries != null)
					&& previousSeries.equals(series)
					&& ((!nextSeries.greaterThan(mlSeries)) || sort
							.equals(previousSort))) {
				// Element order is series, sort id, value; findIterationsWithInvalidSortIds reads
				// them as oa[0], oa[1] and oa[2].
				corruptSortIds.add(new Object[] { series, sort,
						nextSeries.getValue() });
				if (this.getVerbose()) {
					this.println("Invalid sort id found, series: " + series
							+ ", value: " + nextSeries.getValue()
							+ ", sortId: " + sort, false);
				}
			} else {
				previousSeries = series;
				previousSort = sort;
				mlSeries = nextSeries;
			}
		}
		return corruptSortIds;
	}

	/**
	 * Method to find masters that have a null series.
	 * 
	 * @return Count of all masters with null series
	 * @throws WTException
	 *             If there is an problem accessing the DB.
	 */
	protected int findMastersWithNullSeries()
					throws WTException {
		// Count masters with a null series for each mastered class
		int nullCount = 0;
		for (Map.Entry<?, ?> entry : versionedToMasteredMap.entrySet()) {
			Class<?> mastered = (Class<?>) entry.getValue();
			QuerySpec qs = new QuerySpec();
			int mIdx = qs.appendClassList(mastered, false);
			try {
				// Subclasses are excluded so that rows of a subclass, which has its own map entry,
				// are not counted again under its parent.
				qs.setDescendantQuery(false);
			} catch (WTPropertyVetoException e) {
				// Should never happen.
				throw new WTException(e);
			}
			// Only the master id is selected; printMasters reads it as oa[0] and expects no sort
			// columns here.
			qs.appendSelect(
					new ClassAttribute(mastered,
							"thePersistInfo.theObjectIdentifier.id"), false);
			// The true argument makes this an IS NULL test on the master's series.
			qs.appendWhere(new SearchCondition(mastered,
					"series", true), new int[] { mIdx });
			QueryResult result = PersistenceServerHelper.manager.query(qs);
			nullCount += result.size();
			if (this.getVerbose() && result.size() > 0) {
				this.println(
						"Found " + result.size() + " row(s) of '"
								+ mastered.getSimpleName()
								+ "' with null series.", false);
				printMasters(result, mastered, false);
			}
		}
		return nullCount;
	}

	/**
	 * Method to find versioned iterations that are affected by said corrupt
	 * data.
	 * 
	 * @param corruptSortIds
	 *            An array including the unique series name, the incorrect sort
	 *            id ,and the series value.
	 * @return Count of all versioned iterations affected by corrupt sort ids.
	 * @throws WTException
	 *             If there is an problem accessing the DB.
	 */
	protected int findIterationsWithInvalidSortIds(List<Object[]> corruptSortIds)
					throws WTException {
		// Detect versioneds with corrupt sort id under the correct revision
		if (this.getVerbose()) {
			this.println(
					"\nDetecting iterations using invalid sort ids ...\n", true);
		}
		int invalidSortCount = 0;
		for (Map.Entry<?, ?> entry : versionedToMasteredMap.entrySet()) {
			Class<?> versioned = (Class<?>) entry.getKey();
			Class<?> mastered = (Class<?>) entry.getValue();
			QuerySpec qs = new QuerySpec();
			int vIdx = qs.appendClassList(versioned, false);
			int mIdx = qs.appendClassList(mastered, false);
			try {
				qs.setDescendantQuery(false);
			} catch (WTPropertyVetoException e) {
				// Should never happen.
				throw new WTException(e);
			}
			qs.appendSelect(
					new ClassAttribute(mastered,
							"thePersistInfo.theObjectIdentifier.id"), false);
			// This join and the trailing AND form the base shared by every corrupt entry below.
			qs.appendWhere(
					new SearchCondition(versioned,
							"masterReference.key.id", mastered,
							"thePersistInfo.theObjectIdentifier.id"), new int[] {
							vIdx, mIdx });
			qs.appendAnd();
			for (Object[] oa : corruptSortIds) {
				// Find versioned masters that are primarily tied to the
				// incorrect series
				// iteration and sort id and revision
				String series = (String) oa[0];
				String sort = (String) oa[1];
				// The series value in oa[2] is matched against the iteration's versionId.
				String revision = (String) oa[2];
				// Each corrupt entry works on a clone, so its series, sort id and revision
				// conditions do not pile up on the shared base. With no corrupt entries, no query
				// runs and the count stays 0.
				QuerySpec qu = (QuerySpec) qs.clone();
				qu.appendWhere(new SearchCondition(mastered,
						"series", "=", series),
						new int[] { mIdx });
				qu.appendAnd();
				qu.appendWhere(new SearchCondition(versioned,
						"versionInfo.identifier.versionSortId", "=", sort),
						new int[] { vIdx });
				qu.appendAnd();
				qu.appendWhere(new SearchCondition(versioned,
						"versionInfo.identifier.versionId", "=", revision),
						new int[] { vIdx });
				QueryResult result = PersistenceServerHelper.manager.query(qu);
				// Each row is an iteration, but only the master id is selected. printMasters keys
				// by master, so several iterations of one master print as one line.
				invalidSortCount += result.size();
				if (this.getVerbose() && result.size() > 0) {
					this.println("Found " + result.size() + " iteration(s) of '"
							+ versioned.getSimpleName()
							+ "' with invalid sort id '" + sort
							+ "' for revision '" + revision + "'", false);
					printMasters(result, mastered, false);
				}
			}
		}
		return invalidSortCount;
	}

	/**
	 * Method to find versioned iterations whose sort id is inconsistent with
	 * the value in the SeriesSortValue table.
	 * 
	 * @return Count of all versioned iterations with inconsistent sort ids.
	 * @throws WTException
	 *             If there is an problem accessing the DB.
	 */
	protected int findIterationsWithInconsistentSortIds()
			throws WTException {
		// Detect versioneds with inconsistent sort ids
		if (this.getVerbose()) {
			this.println("\nDetecting iterations with inconsistent sort ids ...\n",
					true);
		}
		int invalidSortCount = 0;
		for (Map.Entry<?, ?> entry : versionedToMasteredMap.entrySet()) {
			Class<?> versioned = (Class<?>) entry.getKey();
			Class<?> mastered = (Class<?>) entry.getValue();
			QuerySpec qs = new QuerySpec();
			int vIdx = qs.appendClassList(versioned, false);
			int mIdx = qs.appendClassList(mastered, false);
			int sIdx = qs.appendClassList(SeriesSortValue.class, false);
			try {
				qs.setDescendantQuery(false);
			} catch (WTPropertyVetoException e) {
				// Should never happen.
				throw new WTException(e);
			}
			qs.appendSelect(
					new ClassAttribute(mastered,
							"thePersistInfo.theObjectIdentifier.id"), false);
			qs.appendSelect(
					new ClassAttribute(SeriesSortValue.class,
							SeriesSortValue.SERIES_VALUE_JOIN_COLUMN), false);
			qs.appendSelect(
					new ClassAttribute(versioned,
							"versionInfo.identifier.versionSortId"), false);
			qs.appendWhere(
					new SearchCondition(versioned,
							"masterReference.key.id", mastered,
							"thePersistInfo.theObjectIdentifier.id"), new int[] {
							vIdx, mIdx });
			qs.appendAnd();
			// Joining the master's series to the table's series name, and the iteration's
			// versionId to the table's value, pairs each iteration with the sort id its revision
			// should have.
			qs.appendWhere(
					new SearchCondition(mastered,
							"series",
							SeriesSortValue.class,
							SeriesSortValue.SERIES_NAME_JOIN_COLUMN),
					new int[] { mIdx, sIdx });
			qs.appendAnd();
			qs.appendWhere(
					new SearchCondition(versioned,
							"versionInfo.identifier.versionId",
							SeriesSortValue.class,
							SeriesSortValue.SERIES_VALUE_JOIN_COLUMN),
					new int[] { vIdx, sIdx });
			qs.appendAnd();
			// NULL_VALUE substitutes a space for null on both sides. Without it, a null on either
			// side makes <> unknown and the row drops out. With it, null against a real sort id is
			// reported, and null against null counts as equal.
			qs.appendWhere(
					new SearchCondition(
							SQLFunction.newSQLFunction("NULL_VALUE",
									new ClassAttribute(versioned,
											"versionInfo.identifier.versionSortId"),
									new ConstantExpression(Character
											.valueOf(' '))), "<>",
							SQLFunction.newSQLFunction("NULL_VALUE",
									new ClassAttribute(
											SeriesSortValue.class,
											SeriesSortValue.SERIES_SORT_COLUMN),
									new ConstantExpression(Character
											.valueOf(' ')))), new int[] {
							vIdx, sIdx });
			QueryResult result = PersistenceServerHelper.manager.query(qs);
			invalidSortCount += result.size();
			if (this.getVerbose() && result.size() > 0) {
				this.println("Found " + result.size() + " iteration(s) of '"
						+ versioned.getSimpleName()
						+ "' with inconsistent sort ids", false);
				// Columns 2 and 3 are the table value and the iteration's own versionSortId,
				// printed as revision and sortId.
				printMasters(result, mastered, true);
			}
		}
		return invalidSortCount;
	}

	@Override
	protected void printCleanserSpecificDescription() {
		printlnNoLog("\nUtility for detecting corrupt series sort ids in the database. This utility");
		printlnNoLog("will detect 3 distinct types of corruption:");
		printlnNoLog("1. Values in the SeriesSortValue table that are incorrect with respect to the");
		printlnNoLog("   series definition.");
		printlnNoLog("2. Iterations in the database that use the incorrect sort ids detected in");
		printlnNoLog("   step 1.");
		printlnNoLog("3. Iterations in the database that have sort ids inconsistent with the value");
		printlnNoLog("   in the SeriesSortValue table.\n");
		printlnNoLog("If any of these corruptions are detected please contact Windchill R&D for a fix");
		printlnNoLog("as this tool does not currently support fixing the bad data. Please note that");
		printlnNoLog("this means the '-update' option is currently unsupported.\n");
	}

    /**
     * @return False, undo is not valid for this cleanser.
     */
	@Override
	protected boolean getUndoValid() {
		return false;
	}
	
	/**
     * @return False, the org option is not valid for this cleanser.
     */
	@Override
	protected boolean getOrgValid() {
		return false;
	}

	/**
	 * Utility method to print the identifier and sort data (optional) to the
	 * console.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void printMasters(QueryResult squ, Class<?> mastered, boolean sort)
					throws WTException {
		// Rows are inflated at most CHUNK_SIZE at a time to bound memory. Example: 1200 rows give
		// chunks of 500, 500 and 200.
		int chunkSize = (squ.size() < CHUNK_SIZE) ? squ.size() : CHUNK_SIZE;
		while (squ.hasMoreElements()) {
			WTKeyedMap masters = new WTKeyedHashMap(
					WTKeyedHashMap.getInitialCapacity(chunkSize));
			for (int i = 0; i < chunkSize && squ.hasMoreElements(); i++) {
				Object[] oa = (Object[]) squ.nextElement();
				// The id column is read through Number because the database may return any numeric
				// type for it.
				long identifier = ((Number) oa[0]).longValue();
				String[] sort_info = null;
				if (sort) {
					sort_info = new String[] { (String) oa[1], (String) oa[2] };
				}
				ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(
						mastered, identifier);
				// A repeated master id replaces the earlier entry, so the last row's sort data is
				// kept.
				masters.put(oid, sort_info);
			}
			// The chunk's keys are inflated together so that getKeyAsPersistable below returns
			// loaded objects.
			masters.wtKeySet().inflate();
			Set<WTKeyedMap.WTEntry> entrySet = (Set<WTKeyedMap.WTEntry>) (Set) masters
					.entrySet();
			for (WTKeyedMap.WTEntry entry : entrySet) {
				Mastered master = (Mastered) entry.getKeyAsPersistable();
				// This is null when sort is false; it is only dereferenced under the same flag.
				String[] data = (String[]) entry.getValue();
				StringBuilder sb = new StringBuilder();
				sb.append("   ").append(REFERENCE_FACTORY.getReferenceString(master))
						.append(":  ").append(IdentityFactory.getDisplayIdentifier(master));
				if (sort) {
					sb.append(",  revision:  ").append(data[0]).append(", sortId:  ")
							.append(data[1]);
				}
				this.println(sb.toString(),false);
			}
		}
	}

    /**
     * Utility method to return all classes which implement
     * {@link wt.vc.Versioned} and their corresponding {@link wt.vc.Mastered}
     * class.
     */
    Map<Class<?>, Class<?>> buildVersionedToMasteredMap() throws Throwable {
		// Each valid Versioned subclass is keyed to the valid class of its "master" role. HashMap
		// order means classes are reported in no fixed order.
		Map<Class<?>, Class<?>> versionedMasteredMap = new HashMap<Class<?>, Class<?>>();
		Collection<ClassInfo> versionedInfos = new ArrayList<ClassInfo>(
				DatabaseInfoUtilities.getValidSubClassInfos(Versioned.class));
		for (ClassInfo versionedInfo : versionedInfos) {
			Class<?> versioned = versionedInfo.getBusinessClass();
			Class<?> mastered = versionedInfo.getOtherSideRole("master")
					.getValidClass();
			versionedMasteredMap.put(versioned, mastered);
		}
		return versionedMasteredMap;
	}
	
    /**
     * Override of VersionControlCleanser's method, removing info level messages.
     */
	@Override
	protected void println(String text, boolean info) {
		// The info flag is ignored, so every message goes through the plain println.
		this.println(text);
	}

}
