/*
 * SQL Server form of the native baseline member query, built as a recursive common table
 * expression followed by a member select, with placeholders swapped for table and column names
 * before it runs on the method context's connection.
 */
package wt.vc.baseline;

import java.sql.ResultSet;
import java.util.Iterator;

import wt.fc.PersistenceHelper;
import wt.method.MethodContext;
import wt.pom.WTConnection;

public class SQLServerNativeSQLSupport extends NativeSQLSupport {

	@Override
	public ResultSet getBaselineMembers(IteratedPartialBaseline baseline) throws Exception {
		String oid = String.valueOf(PersistenceHelper.getObjectIdentifier(baseline).getId());
		Iterator iter = getBaselineBaselineAndBaselineMemberTables(baseline.getClass(), false).iterator();
		BaselineAndBaselineMemberTable tables = (BaselineAndBaselineMemberTable) iter.next();
		StringBuffer sql = new StringBuffer();

		// recursive CTE walking the baseline and its ancestor chain
		String sqlString = "WITH IPBRecurse(#IDA2A2#, #IDA3C2ITERATIONINFO#) AS " +
				"( " +
				"SELECT #IDA2A2#, #IDA3C2ITERATIONINFO# FROM #BASELINE# WHERE #IDA2A2# = #BASELINEOID# " +
				"UNION ALL " +
				"SELECT ipb.#IDA2A2#, ipb.#IDA3C2ITERATIONINFO# FROM #BASELINE# ipb " +
				"INNER JOIN IPBRecurse ipbr " +
				"ON ipbr.#IDA3C2ITERATIONINFO# = ipb.#IDA2A2# " +
				")";

		// Only this part needs the object id, because the select below reads its baselines from
		// IPBRecurse.
		sql.append(sqlString.replaceAll("#BASELINE#", tables.BASELINE).replaceAll("#IDA2A2#", IDA2A2)
				.replaceAll("#IDA3C2ITERATIONINFO#", IDA3C2ITERATIONINFO).replaceAll("#BASELINEOID#", oid) );

		// Keeps members of any baseline in the chain unless their id appears in
		// BaselineRemoveMember against a baseline of the same chain.
		sqlString  = "SELECT #IDA2A2# FROM #BASELINEMEMBER# " +
				"WHERE #IDA3A5# IN (SELECT #IDA2A2# FROM IPBRecurse) " +
				"AND NOT #IDA2A2# IN (SELECT #IDA3B5# FROM BaselineRemoveMember WHERE #IDA3A5# IN " +
				"(SELECT #IDA2A2# FROM IPBRecurse))";

		sql.append(sqlString.replaceAll("#BASELINE#", tables.BASELINE).replaceAll("#BASELINEMEMBER#", tables.BASELINEMEMBER)
				.replaceAll("#IDA2A2#", IDA2A2).replaceAll("#IDA3A5#", IDA3A5)
				.replaceAll("#IDA3B5#", IDA3B5).replaceAll("#IDA3C2ITERATIONINFO#", IDA3C2ITERATIONINFO));
		// Caps the recursion at 1000 levels; a longer ancestor chain makes SQL Server stop the
		// query with an error.
		sql.append(" OPTION (MAXRECURSION 1000)");

		return ((WTConnection)MethodContext.getContext().getConnection()).getConnection().createStatement().executeQuery(sql.toString());
	}
}
