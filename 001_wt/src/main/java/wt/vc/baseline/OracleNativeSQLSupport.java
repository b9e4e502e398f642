/*
 * Oracle form of the native baseline member query: it fills placeholders in one SQL string and
 * runs it on the current method context's connection, returning the open ResultSet of member ids.
 */
package wt.vc.baseline;

import java.sql.ResultSet;
import java.util.Iterator;

import wt.fc.PersistenceHelper;
import wt.method.MethodContext;
import wt.pom.WTConnection;

public class OracleNativeSQLSupport extends NativeSQLSupport {


    /**
     * CONNECT BY PRIOR walks from the given baseline to the row whose id equals the previous row's
     * iteration column; for example baseline 300 pointing to 200, which points to 100, yields
     * members of all three, minus any listed in BaselineRemoveMember against one of them.
     */
    @Override
    public ResultSet getBaselineMembers(IteratedPartialBaseline baseline) throws Exception {
        // members of the baseline and its ancestor chain, minus those removed anywhere in that chain
        String RECURSIVE_SQL =
                "select bm." + IDA2A2 + " " +
                        "from #BASELINEMEMBER# bm " +
                        "where bm." + IDA3A5 + " in " +
                        "(" +
                        "select " + IDA2A2 + " " +
                        "from #BASELINE# " +
                        "start with " + IDA2A2 + " = #BASELINEOID# " +
                        "connect by prior " +  IDA3C2ITERATIONINFO + " = " +IDA2A2 + ") " +
                        "and not exists " +
                        "(" +
                        "select " + IDA3B5 + " " +
                        "from BaselineRemoveMember brm " +
                        "where brm." + IDA3B5 + " = bm." + IDA2A2 + " " +
                        "and " + IDA3A5 + " in " +
                        "(" +
                        "select " + IDA2A2 + " " +
                        "from #BASELINE# " +
                        "start with " + IDA2A2 + " = #BASELINEOID# " +
                        "connect by prior " +  IDA3C2ITERATIONINFO + " = " +IDA2A2 + ")" +
                        ") ";

        String oid = String.valueOf(PersistenceHelper.getObjectIdentifier(baseline).getId());

        Iterator iter = getBaselineBaselineAndBaselineMemberTables(baseline.getClass(), false).iterator();
        // Only the first table pair is used; an empty collection would make next throw
        // NoSuchElementException.
        BaselineAndBaselineMemberTable tables = (BaselineAndBaselineMemberTable)iter.next();

        StringBuffer sqlBuff = new StringBuffer();

        // The object id fills both #BASELINEOID# spots, since replaceAll substitutes every match.
        sqlBuff.append(RECURSIVE_SQL.replaceAll("#BASELINE#", tables.BASELINE).replaceAll("#BASELINEMEMBER#", tables.BASELINEMEMBER).replaceAll("#BASELINEOID#", oid));

        return ((WTConnection)MethodContext.getContext().getConnection()).getConnection().createStatement().executeQuery(sqlBuff.toString());
    }
}
