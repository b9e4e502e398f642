/*
 * Finds, with Oracle hierarchical SQL, the id of the latest iteration of the version that best
 * represents an object in a given view. The query walks the object's branch up through its
 * predecessors, then walks down from each predecessor to branches in that view. It ranks the
 * matches so the closest predecessor and the deepest descendant come first, and returns the first
 * matching row or null.
 */
package wt.vc.views;

import java.sql.ResultSet;

import oracle.jdbc.OraclePreparedStatement;

import wt.fc.PersistenceHelper;
import wt.method.MethodContext;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.WTConnection;

public class OracleNativeSQLSupport extends NativeSQLSupport {

    /**
     * Named bind parameters, used both as placeholders in the SQL and with setLongAtName.
     */
    final static String vBRANCHID="vbranchId";
    final static String vMASTERID="vmasterID";
    final static String vVIEWID="vviewId";

    @Override
    public Long getRealVersion(ViewManageable obj,View view) throws Exception {

        // preds numbers the chain from the object's branch (lev 1) upward through IDA3A5 links;
        // succs holds the master's branches in the view that are not one-off, have no session
        // owner and have a normalized WIP state of 1. Ranking by lev ascending and level
        // descending puts the nearest predecessor's deepest match at rank 1, and the outer query
        // keeps only the latest iteration on that branch.
        String selectSQLString =
                "select " + IDA2A2 +" " +
                "from " + DatabaseInfoUtilities.getBaseTableName(obj.getClass()) +" " +
                "where (" + BRANCHIDITERATIONINFO + ", 1) in (" +
                "select succs." + IDA2A2 + " " +
                IDA2A2 +", " +
                "rank() over(order by preds.lev asc, level desc) rank " +
                "from " +
                "(" +
                "select level lev, "+ IDA2A2 +" "+
                "from " + CONTROLBRANCH + " "+
                "start with " + IDA2A2 +" = :" + vBRANCHID + " " +
                "connect by prior " + IDA3A5 +" = " + IDA2A2 +
                ") preds, " +
                "(" +
                "select " + IDA2A2 +", " +
                IDA3A5 +", " +
                VIEWID + ", " +
                ONEOFFVERSIONID +", " +
                SESSIONOWNER +", " +
                WIPSTATE + " " +
                "from " + CONTROLBRANCH  + " " +
                "where " + IDA3B5 +" = :" + vMASTERID +
                ") succs " +
                "where succs." + VIEWID + " = :" + vVIEWID + " " +
                "and succs." + ONEOFFVERSIONID +" is null " +
                "and succs." + SESSIONOWNER +" = 0 " +
                "and WipPK.getNormalizedWipState(succs." + WIPSTATE + ") = 1 " +
                "start with succs." + IDA2A2 +" = preds." + IDA2A2 +" " +
                "connect by prior succs." + IDA2A2 +" = succs." + IDA3A5 +" and lev = lev" +
                ") " +
                "and " + LATESTITERATIONINFO + " = 1";

        WTConnection connection = (WTConnection)MethodContext
                .getContext().getConnection();
        // Cast to the Oracle statement type because only it offers binding by name.
        OraclePreparedStatement ps= (OraclePreparedStatement) connection. getConnection().prepareStatement(selectSQLString);
        ps.setLongAtName(vBRANCHID, obj.getBranchIdentifier());
        ps.setLongAtName(vMASTERID, PersistenceHelper.getObjectIdentifier(obj.getMaster()).getId());
        ps.setLongAtName(vVIEWID, PersistenceHelper.getObjectIdentifier(view).getId());

        ResultSet result = null;
        try {
            result = ps.executeQuery();
            // Only the first row is used; when several branches tie at rank 1, the one returned is
            // the one Oracle yields first.
            if (result.next()) {
                return Long.valueOf(result.getLong(1));
            }
            // Closes the statement on the no-row path and clears the result so the finally block
            // does not close it again; on an early return the finally block closes it.
            result.getStatement().close();
            result = null;
        } finally {
            if (result != null) {
                result.getStatement().close();
            }
        }
        return null;
    }

}
