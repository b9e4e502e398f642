/*
 * Runs recursive SQL Server queries that walk PartPathOccurrence rows through their
 * idA3subPathReference links. The recursion results go to the inherited result builders.
 * getPathIDs and getOccurrencePaths run one query per entry of the OID string array, with each
 * entry split on commas into the IN list. getOccurrencePath instead starts from a top-level path
 * occurrence and walks downward. executeWithIds turns each id list into JDBC placeholders and
 * binds the ids in order.
 */
package wt.part;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.method.MethodContext;
import wt.pom.WTConnection;
import wt.util.WTException;

public class SQLServerNativeSQLSupport extends NativeSQLSupport {

	private static final String PATHOCCOIDS = "#PATHOCCOIDS#";
	private static final String OCCIDS = "#OCCIDS#";
	/**
	 * Seeds with the requested path occurrences, then repeatedly joins to the row each one's
	 * subPathReference points at, raising lev by one. PATH_END_ID keeps the starting id, so rows
	 * group per requested path, with the deepest step (highest lev) first.
	 */
	private static final String TOP_LEVEL_PATHOCCURRENCE_RECURSION_SQL = "WITH PathOccurrenceRecurse AS (    SELECT 1 lev, idA2A2 PATH_END_ID, idA2A2, idA3subPathReference, usesIdA3usesReference    FROM PartPathOccurrence WHERE idA2A2 in (#PATHOCCOIDS#)    UNION ALL    SELECT por.lev + 1 lev, por.PATH_END_ID, po.idA2A2, po.idA3subPathReference, po.usesIdA3usesReference    FROM PartPathOccurrence po    JOIN PathOccurrenceRecurse por ON por.idA3subPathReference = po.idA2A2 ) SELECT PATH_END_ID, idA2A2, usesIdA3usesReference FROM PathOccurrenceRecurse ORDER BY PATH_END_ID, lev DESC";
	/**
	 * Same upward walk, but without PATH_END_ID. DISTINCT drops rows reached from several starting
	 * occurrences that share a sub-path.
	 */
	private static final String END_TO_START_RECURSION_SQL = "WITH PathOccurrenceRecurse AS (SELECT 1 lev, idA2A2, idA3subPathReference, usesIdA3usesReference FROM PartPathOccurrence WHERE idA2A2 in (#PATHOCCOIDS#)  UNION ALL SELECT por.lev + 1 lev, po.idA2A2, po.idA3subPathReference, po.usesIdA3usesReference FROM PartPathOccurrence po JOIN PathOccurrenceRecurse por ON por.idA3subPathReference = po.idA2A2) SELECT DISTINCT idA2A2, idA3subPathReference, usesIdA3usesReference FROM PathOccurrenceRecurse";

	@Override
	public WTKeyedMap getPathIDs(WTCollection occurrences) throws WTException {
		String[] occurrenceOIDs = convertCollectionToOIDStringArray(occurrences);
		WTKeyedMap map = new WTKeyedHashMap();
		try {
			for (int i=0; i<occurrenceOIDs.length; i++) {
				ResultSet rs = executeWithIds(TOP_LEVEL_PATHOCCURRENCE_RECURSION_SQL, PATHOCCOIDS, occurrenceOIDs[i]);
				// The map built so far is passed back in, so the results of every query chunk
				// collect into one map.
				map = buildPathIdsMap( rs, map );
			}
		} catch( final Exception any ) {
			throw new WTException( any );
		}
		return map;
	}

	@Override
	public List<PathOccurrenceInfo> getOccurrencePaths(WTCollection occurrences) throws WTException {
		String[] occurrenceOIDs = convertCollectionToOIDStringArray(occurrences);
		List<PathOccurrenceInfo> list = new ArrayList<PathOccurrenceInfo>();
		try {
			for (int i=0; i<occurrenceOIDs.length; i++) {
				ResultSet rs = executeWithIds(END_TO_START_RECURSION_SQL, PATHOCCOIDS, occurrenceOIDs[i]);
				list = toPathOccurrenceInfos( rs, list );
			}
		} catch( final Exception any ) {
			throw new WTException( any );
		}
		return list;
	}

	@Override
	public List<PathOccurrenceInfo> getOccurrencePath(String[] occurrenceOIDs) throws WTException {
		String SUFFIX = ") SELECT idA2A2, idA3subPathReference, usesIdA3usesReference FROM PathOccurrenceRecurse ORDER BY lev ASC";
		// The anchor is the path occurrence with no sub-path (idA3subPathReference = 0) whose uses
		// reference equals the first bound parameter. Each step goes down to rows whose sub-path
		// is the current row, but only if their uses reference is in the spliced list.
		String BASE = "WITH PathOccurrenceRecurse AS (" +
		"SELECT 1 lev, idA2A2, idA3subPathReference, usesIdA3usesReference FROM PartPathOccurrence WHERE idA3subPathReference = 0 and usesIdA3usesReference = ? UNION ALL " +
		"SELECT por.lev + 1 lev, po.idA2A2, po.idA3subPathReference, po.usesIdA3usesReference " +
		"FROM PartPathOccurrence po " +
		"JOIN PathOccurrenceRecurse por ON po.idA3subPathReference = por.idA2A2 " +
		"WHERE po.usesIdA3usesReference IN (#OCCIDS#)";
		String AS_WELL = BASE + SUFFIX;
		String[] occurrenceOIDsComma = convertStringArrayToCommaSeparatedStringArray(occurrenceOIDs);
		List<PathOccurrenceInfo> list = new ArrayList<PathOccurrenceInfo>();
		try {
			for (int i=0; i<occurrenceOIDsComma.length; i++) {
				// For every chunk, the first input OID is bound as the leading parameter for the
				// anchor's uses reference. A non-numeric OID makes Long.valueOf throw, which
				// surfaces as a WTException.
				ResultSet rs = executeWithIds(AS_WELL, OCCIDS, occurrenceOIDsComma[i], Long.valueOf(occurrenceOIDs[0].trim()));
				list = toPathOccurrenceInfos( rs, list );
			}
		} catch( final Exception any ) {
			throw new WTException( any );
		}
		return list;
	}

	/**
	 * Leading ids are bound first, matching any "?" that comes before the marker in the SQL. After
	 * them comes each non-blank token in order: leading 3 with "5, 7," gives "?,?" and binds 3, 5,
	 * 7.
	 */
	private static ResultSet executeWithIds(String sql, String marker, String commaSeparatedIds, Long... leadingIds) throws Exception {
		List<Long> ids = new ArrayList<Long>(Arrays.asList(leadingIds));
		StringBuilder placeholders = new StringBuilder();
		for (String id : commaSeparatedIds.split(",")) {
			String trimmed = id.trim();
			if (trimmed.length() == 0) {
				continue;
			}
			if (placeholders.length() > 0) {
				placeholders.append(',');
			}
			placeholders.append('?');
			ids.add(Long.valueOf(trimmed));
		}
		PreparedStatement ps = ((WTConnection) MethodContext.getContext().getConnection()).getConnection().prepareStatement(sql.replace(marker, placeholders.toString()));
		try {
			for (int j = 0; j < ids.size(); j++) {
				ps.setLong(j + 1, ids.get(j));
			}
			return ps.executeQuery();
		} catch (Exception e) {
			// On success the statement stays open, since the returned ResultSet reads through it.
			// On failure it is closed before the exception is rethrown.
			ps.close();
			throw e;
		}
	}
}
