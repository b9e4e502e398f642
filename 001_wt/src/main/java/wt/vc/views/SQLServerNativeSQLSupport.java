/*
 * Finds, with one SQL Server recursive query, the latest iteration in a given view for a
 * view-managed object's branch. The query is built from a text template whose placeholders are
 * swapped for column and table names, branch and view ids, and optional filters chosen by the
 * object's interfaces. The result is the id of the top-ranked row, or null when no row matches.
 */
package wt.vc.views;

import java.sql.ResultSet;
import java.sql.Statement;

import wt.dataservice.DSProperties;
import wt.fc.PersistenceHelper;
import wt.method.MethodContext;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.WTConnection;
import wt.vc.OneOffVersioned;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.wip.Workable;

public class SQLServerNativeSQLSupport extends NativeSQLSupport {

   /**
    * getRealVersion
    *
    * Uses a recursive query over the control branches to find the latest iteration in the given view,
    * walking back through the predecessor branches and forward through their descendants.
    * Returns the id of the first matching row, or null if none is found.
    */
   @Override
   public Long getRealVersion(ViewManageable vm, View view) throws Exception {

       Long viewID = new Long(PersistenceHelper.getObjectIdentifier(view).getId());
       Long branchID = vm.getBranchIdentifier();
       // Ranking example: for branch B whose IDA3A5 row points to A, the first recursion yields
       // (1,B) and (2,A). The second recursion starts from each of them and adds their
       // descendants, so a match reached from B outranks any match reached from A, because backLev
       // sorts ascending. Among matches with the same backLev, the deepest forwardLevel wins,
       // because that sort is descending. MAXRECURSION 1000 stops SQL Server once the recursion
       // passes that many levels.
       String rawstmt = "with ControlBranchRecurse AS ("
               + "select 1 backLev, #IDA2A2#, #IDA3A5# from #CONTROLBRANCH# where #IDA2A2# = #BRANCHID# "
               + "union all "
               + "select cbr.backLev + 1 backLev, cb.#IDA2A2#, cb.#IDA3A5# from #CONTROLBRANCH# cb join ControlBranchRecurse cbr on cbr.#IDA3A5# = cb.#IDA2A2# "
               + "),"
               + "ReverseRecurse as ("
               + "select cb.#IDA2A2#, cb.#IDA3A5#, 1 forwardLevel, cbr.backLev from #CONTROLBRANCH# cb, ControlBranchRecurse cbr where cb.#IDA2A2# = cbr.#IDA2A2# "
               + "union all "
               + "select cb.#IDA2A2#, cb.#IDA3A5#, ReverseRecurse.forwardLevel + 1 forwardLevel, ReverseRecurse.backLev from #CONTROLBRANCH# cb join ReverseRecurse on cb.#IDA3A5# = ReverseRecurse.#IDA2A2#"
               + ")"
               + "select top(1) vm.#IDA2A2# from #VERSION# vm "
               + "join ReverseRecurse on vm.branchIditerationInfo = ReverseRecurse.#IDA2A2# "
               + "where vm.#LATESTITERATIONINFO# = 1 and vm.#IDA3VIEW# = #VIEWID# "
               + "#ONEOFFVERSIONEDCONDITION# #WORKABLECONDITION# #SESSIONEDITEDITERATIONCONDITION# "
               + "order by backLev, forwardLevel desc "
               + "OPTION (MAXRECURSION 1000)";

   	// Each filter is empty unless vm implements the matching interface, so its placeholder then
   	// drops out of the query. The Workable filter calls a schema function on the checkout state
   	// and keeps only rows where that function returns 1.
   	String oneOffVersionedPredicate = (vm instanceof OneOffVersioned) ? "and vm." + ONEOFFVERSIONIDA2ONEOFFVERSI + " is null " : "";
   	String sessionEditedIterationPredicate = (vm instanceof SessionEditedIteration) ? "and vm." + IDA3SESSIONOWNER + " is null " : "";
   	String workablePredicate = (vm instanceof Workable) ? "and " + DSProperties.DB_SCHEMA_USER + ".WipPK_getNormalizedWipState(vm." + STATECHECKOUTINFO + ") = 1 " : "";

       // The vm's own class picks the base table, and the branch and view ids go in as decimal
       // text. The filters are inserted last and hold no placeholders, so the order of these
       // replacements does not change the result.
       String stmt = rawstmt.replaceAll("#IDA2A2#", IDA2A2)
           .replaceAll("#CONTROLBRANCH#", CONTROLBRANCH)
           .replaceAll("#VERSION#", DatabaseInfoUtilities.getBaseTableName(vm.getClass()))
           .replaceAll("#LATESTITERATIONINFO#", LATESTITERATIONINFO)
           .replaceAll("#BRANCHID#", String.valueOf(branchID))
           .replaceAll("#IDA3VIEW#", IDA3VIEW)
           .replaceAll("#VIEWID#", String.valueOf(viewID))
           .replaceAll("#IDA3A5#", IDA3A5)
           .replaceAll("#ONEOFFVERSIONEDCONDITION#", oneOffVersionedPredicate)
           .replaceAll("#WORKABLECONDITION#", workablePredicate)
           .replaceAll("#SESSIONEDITEDITERATIONCONDITION#", sessionEditedIterationPredicate);

       ResultSet rs = null;
       Long result = null;
       try {
      
           Statement s = ((WTConnection) MethodContext.getContext().getConnection()).getConnection().createStatement();
           rs = s.executeQuery(stmt);
          
           // Only the first row is read, and "top(1)" returns at most one row anyway. Without a
           // row the method returns null.
           if (rs.next()) {
               result = new Long(rs.getLong(1));
           }

           // close statement resources
           rs.getStatement().close();
           // Clearing rs after the close on the normal path keeps the finally block from closing
           // the statement a second time. If next or getLong throws, rs is still set, so the
           // finally block closes the statement.
           rs = null;
       } finally {
           if (rs != null) {
               rs.getStatement().close();
           }
       }

       return result;
   }

}
