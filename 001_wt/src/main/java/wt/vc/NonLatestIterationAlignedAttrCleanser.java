/*
 * Finds, and optionally repairs, rows in iterated, foldered object tables where a non-latest
 * iteration's cabinet, domain or owner columns differ from those of the latest iteration on the
 * same branch. For each valid subclass of IteratedFoldered, it builds SQL against that class's
 * base table. The domain column is added only for DomainAdministered classes, and the owner
 * columns only for Ownable ones. cleanse always runs a counting pass first, then runs the
 * database-specific update pass only when mismatches were found and update mode is on. Both passes
 * share one JDBC connection taken from the current method context.
 */
package wt.vc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import wt.admin.DomainAdministered;
import wt.folder.IteratedFoldered;
import wt.introspection.ClassInfo;
import wt.method.MethodContext;
import wt.ownership.Ownable;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.WTConnection;

public class NonLatestIterationAlignedAttrCleanser extends VersionControlCleanser {
    /**
     * When set, main returns normally instead of calling System.exit, on success and on failure
     * alike.
     */
    protected static boolean test = false; // for test harness to set so System.exit is not invoked

    public static void main(String args[]) {
        try {
            // A true result from localMain is treated as failure and ends the process with status
            // 1. With test set, control falls through to the end of main instead.
            if (new NonLatestIterationAlignedAttrCleanser().localMain(args) && !test) {
                System.exit(1);
            }
        } catch (Throwable t) {
            // Any throwable, errors included, is reduced to its localized message here; no stack
            // trace is printed on this path.
            System.out.println(t.getLocalizedMessage());
            if (!test) {
                System.exit(1);
            }
        }

        // Reached on success, or in test mode after a failure; status 0 marks success.
        if (!test) {
            System.exit(0);
        }
    }

    protected boolean getUndoValid() {
        return false;
    }

    protected boolean getOrgValid() {
        return false;
    }

    @Override
    protected void printCleanserSpecificDescription() {
        printlnNoLog("Find Iterateds having non-latest iterations whose ownership, cabinet, and domain ");
        printlnNoLog("fields are different than that of the latest iteration.\n");
    }

    protected void cleanse() {
        try {
            // Unwraps the raw JDBC connection of the current method context so that plain SQL can
            // be prepared; detection and repair both reuse this connection.
            Connection conn = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();
            boolean found = detectNonLatestsWithBadDomains(conn);
            // The update runs only when the count found at least one mismatch and the update
            // option is on, so a consistent database is never written to.
            if (found && getUpdate()) {
                repairNonLatestsWithBadDomains(conn);
            }
        } catch (Throwable e) {
            println(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /** Update all Iterateds having non-latest iterations whose ownership, cabinet, and domain
     *  fields are different from the latest iteration.
     */
    protected void repairNonLatestsWithBadDomains(Connection conn) {
        try {
            println("\nBegin updating non-latest iterations with ownership, cabinet, and domain", true);
            println("\nfields different than those of the latest iteration.\n", true);

            int numUpdated = 0;
            // On a database that is neither Oracle nor SQL Server, no update runs and the reported
            // count stays 0.
            if (isOracle()) {
                numUpdated = updateNonLatestsWithBadDomains_Oracle(conn);
            } else if (isSQLServer()) {
                numUpdated = updateNonLatestsWithBadDomains_SQLServer(conn);
            }

            println("\nUpdated the  ownership, cabinet, and domain fields of " + numUpdated + " Iterated(s).", true);
        } catch (Exception e) {
            println("\nAn exception occurred while updating Iterateds.  Printing stack trace.");
            println(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private int updateNonLatestsWithBadDomains_Oracle(Connection conn) throws Exception {
        // Each class in this collection maps to its own base table, so one UPDATE is issued per
        // table.
        Collection foldClassInfos = DatabaseInfoUtilities.getValidSubClassInfos(IteratedFoldered.class);
        int numUpdated = 0;

        for (Iterator i = foldClassInfos.iterator(); i.hasNext();) {
            ClassInfo classInfo = (ClassInfo) i.next();
            Class clazz = classInfo.getBusinessClass();
            String tableName = DatabaseInfoUtilities.getBaseTableName(classInfo);
            // These flags pick the compared columns: the cabinet always, the domain only for
            // DomainAdministered classes, and owner class plus owner id only for Ownable ones.
            boolean isDomain = DomainAdministered.class.isAssignableFrom(clazz);
            boolean isOwnable = Ownable.class.isAssignableFrom(clazz);

            // Uses Oracle row-value assignment: the tuple of target columns is set from a
            // correlated subquery that picks the row on the same branch whose latest-iteration
            // flag is 1. The WHERE clause limits the update to non-latest rows whose tuple differs
            // from that row. COALESCE turns a null into -1, or '-1' for the string owner class, so
            // a null on one side and a value on the other counts as different, while two nulls
            // count as equal. For a class that is neither Ownable nor DomainAdministered, only
            // (cabinet) is compared and set.
            String updateStatement = "update " + tableName + " nonLatest "
                    + "set (nonLatest." + FOLDERED_CABINET_ID
                    + (isDomain ? ", nonLatest." + DOMAINADMINISTERED_DOMAIN_ID : "")
                    + (isOwnable ? ", nonLatest." + OWNABLE_OWNER_CLASS + ", nonLatest." + OWNABLE_OWNER_ID : "")
                    + ") = "
                    + "    (select latest." + FOLDERED_CABINET_ID
                    + (isDomain ? ", latest." + DOMAINADMINISTERED_DOMAIN_ID : "")
                    + (isOwnable ? ", latest." + OWNABLE_OWNER_CLASS + ", latest." + OWNABLE_OWNER_ID : "")
                    + "    from " + tableName + " latest"
                    + "    where nonLatest." + ITERATED_BRANCH_ID + " = latest." + ITERATED_BRANCH_ID
                    + " and latest." + ITERATED_LATEST_ITERATION + " = 1) "
                    + "where nonlatest." + ITERATED_LATEST_ITERATION + " = 0 "
                    + "and (COALESCE(nonlatest." + FOLDERED_CABINET_ID + ", -1)"
                    + (isDomain ? ", COALESCE(nonLatest." + DOMAINADMINISTERED_DOMAIN_ID + ", -1)" : "")
                    + (isOwnable ? ", COALESCE(nonLatest." + OWNABLE_OWNER_CLASS + ", '-1'), COALESCE(nonLatest." + OWNABLE_OWNER_ID + ", -1)" : "")
                    + ") != "
                    + "    (select COALESCE(latest." + FOLDERED_CABINET_ID + ", -1)"
                    + (isDomain ? ", COALESCE(latest." + DOMAINADMINISTERED_DOMAIN_ID + ", -1)" : "")
                    + (isOwnable ? ", COALESCE(latest." + OWNABLE_OWNER_CLASS + ", '-1'), COALESCE(latest." + OWNABLE_OWNER_ID + ", -1) " : "")
                    + "    from " + tableName + " latest"
                    + "   where nonLatest." + ITERATED_BRANCH_ID + " = latest." + ITERATED_BRANCH_ID
                    + " and latest." + ITERATED_LATEST_ITERATION + " = 1)";
            // With verbose on, the full generated SQL is logged before it runs, showing which
            // optional columns were included.
            if (getVerbose()) {
                println("\n" + updateStatement, true);
            }

            // The statement text is built entirely by concatenation, so the prepared statement
            // carries no bind parameters.
            PreparedStatement updateRs = conn.prepareStatement(updateStatement.toString());
            int numRowsUpdated = updateRs.executeUpdate();
            numUpdated += numRowsUpdated;

            if (getVerbose()) {
                println("Updated " + numRowsUpdated + " rows for " + tableName + ".", true);
            }
        }
        // A single commit is issued after every table's update has run.
        conn.commit();

        return numUpdated;
    }

    private int updateNonLatestsWithBadDomains_SQLServer(Connection conn) throws Exception {
        Collection foldClassInfos = DatabaseInfoUtilities.getValidSubClassInfos(IteratedFoldered.class);
        int numUpdated = 0;

        for (Iterator i = foldClassInfos.iterator(); i.hasNext();) {
            ClassInfo classInfo = (ClassInfo) i.next();
            Class clazz = classInfo.getBusinessClass();
            String tableName = DatabaseInfoUtilities.getBaseTableName(classInfo);
            boolean isDomain = DomainAdministered.class.isAssignableFrom(clazz);
            boolean isOwnable = Ownable.class.isAssignableFrom(clazz);

            // Uses the SQL Server UPDATE ... FROM form. A derived table aliased latest holds rows
            // whose latest-iteration flag is 1, and the outer WHERE joins each non-latest row of
            // the target table to it by branch id. A row is chosen when any compared column
            // differs once COALESCE has mapped nulls to -1 or '-1'. Every chosen column is then
            // copied from latest, including those that already matched.
            String updateStatement = "update " + tableName + " "
                    + "set " + FOLDERED_CABINET_ID + " = latest." + FOLDERED_CABINET_ID
                    + (isDomain ? ", " + DOMAINADMINISTERED_DOMAIN_ID + " = latest." + DOMAINADMINISTERED_DOMAIN_ID : "")
                    + (isOwnable ? ", " + OWNABLE_OWNER_CLASS + " = latest." + OWNABLE_OWNER_CLASS : "")
                    + (isOwnable ? ", " + OWNABLE_OWNER_ID + " = latest." + OWNABLE_OWNER_ID : "")
                    + " from (select " + FOLDERED_CABINET_ID + ", "
                    + (isDomain ? DOMAINADMINISTERED_DOMAIN_ID + "," : "")
                    + (isOwnable ? OWNABLE_OWNER_CLASS + ", " + OWNABLE_OWNER_ID + "," : "")
                    + ITERATED_BRANCH_ID + ", " + ITERATED_LATEST_ITERATION
                    + "        from " + tableName + " lt where " + ITERATED_BRANCH_ID + " = lt." + ITERATED_BRANCH_ID
                    + " and lt." + ITERATED_LATEST_ITERATION + " = 1) latest "
                    + "where " + tableName + "." + ITERATED_LATEST_ITERATION + "=0 "
                    + "and latest." + ITERATED_LATEST_ITERATION + " = 1 "
                    + "and " + tableName + "." + ITERATED_BRANCH_ID + " = latest." + ITERATED_BRANCH_ID + " "
                    + "and (COALESCE(" + tableName + "." + FOLDERED_CABINET_ID + ", -1) != COALESCE(latest." + FOLDERED_CABINET_ID + ", -1) "
                    + (isDomain ? ("    or COALESCE(" + tableName + "." + DOMAINADMINISTERED_DOMAIN_ID + ", -1) != " + "COALESCE(latest." + DOMAINADMINISTERED_DOMAIN_ID + ", -1) ") : "")
                    + (isOwnable ? ("    or COALESCE(" + tableName + "." + OWNABLE_OWNER_CLASS + ", '-1') != " + "COALESCE(latest." + OWNABLE_OWNER_CLASS + ", '-1') ") : "")
                    + (isOwnable ? ("    or COALESCE(" + tableName + "." + OWNABLE_OWNER_ID + ", -1) != " + "COALESCE(latest." + OWNABLE_OWNER_ID + ", -1)") : "")
                    + ")";
            if (getVerbose()) {
                println("\n" + updateStatement, true);
            }

            PreparedStatement updateRs = conn.prepareStatement(updateStatement.toString());
            int numRowsUpdated = updateRs.executeUpdate();
            numUpdated += numRowsUpdated;

            if (getVerbose()) {
                println("Updated " + numRowsUpdated + " rows for " + tableName + ".", true);
            }
        }
        conn.commit();

        return numUpdated;
    }

    /** Return true if non-latest iterations with ownership, cabinet, and domain
     *  fields are different from the latest iteration.
     */
    private boolean detectNonLatestsWithBadDomains(Connection conn) throws Exception {
        println("\nBegin detecting non-latest iterations with ownership, cabinet, and domain", true);
        println("\nfields different than those of the latest iteration.\n", true);

        // The count is summed over all IteratedFoldered subclass tables.
        int numFound = countNonLatestsWithBadDomains(conn);
        // The silent argument is true only when nothing was found.
        println("\n" + numFound + " Non-latest(s) with mismatched ownership, cabinet, and domain fields found.", numFound == 0);

        // Any mismatch in any table is enough for the caller to attempt a repair.
        return numFound > 0;
    }

    private int countNonLatestsWithBadDomains(Connection conn) throws Exception {
        Collection foldClassInfos = DatabaseInfoUtilities.getValidSubClassInfos(IteratedFoldered.class);
        int numFound = 0;

        for (Iterator i = foldClassInfos.iterator(); i.hasNext();) {
            ClassInfo classInfo = (ClassInfo) i.next();
            Class clazz = classInfo.getBusinessClass();
            String tableName = DatabaseInfoUtilities.getBaseTableName(classInfo);
            boolean isDomain = DomainAdministered.class.isAssignableFrom(clazz);
            boolean isOwnable = Ownable.class.isAssignableFrom(clazz);

            // A self-join of the table with itself pairs each non-latest row with the latest row
            // of its branch. It counts the pairs where any compared column differs, using the same
            // COALESCE null handling and the same optional column set as the update statements.
            String selectStatement = "select count(*) from " + tableName + " nonLatest, " + tableName + " latest "
                    + "where nonLatest." + ITERATED_LATEST_ITERATION + " = 0 "
                    + "and latest." + ITERATED_LATEST_ITERATION + " = 1 "
                    + "and nonLatest." + ITERATED_BRANCH_ID + " = latest." + ITERATED_BRANCH_ID + " "
                    + "and (COALESCE(nonLatest." + FOLDERED_CABINET_ID + ", -1) != COALESCE(latest." + FOLDERED_CABINET_ID + ", -1) "
                    + (isDomain ? ("    or COALESCE(nonLatest." + DOMAINADMINISTERED_DOMAIN_ID + ", -1) != " + "COALESCE(latest." + DOMAINADMINISTERED_DOMAIN_ID + ", -1) ") : "")
                    + (isOwnable ? ("    or COALESCE(nonLatest." + OWNABLE_OWNER_CLASS + ", '-1') != " + "COALESCE(latest." + OWNABLE_OWNER_CLASS + ", '-1') ") : "")
                    + (isOwnable ? ("    or COALESCE(nonLatest." + OWNABLE_OWNER_ID + ", -1) != " + "COALESCE(latest." + OWNABLE_OWNER_ID + ", -1)") : "")
                    + ")";
            if (getVerbose()) {
                println("\n" + selectStatement.toString());
            }

            PreparedStatement selectRs = conn.prepareStatement(selectStatement.toString());
            ResultSet countRs = selectRs.executeQuery();
            // count(*) returns exactly one row, so the cursor is advanced without checking the
            // result of next.
            countRs.next();
            int numRowsFound = countRs.getInt(1);

            if (getVerbose()) {
                println("\nFound " + numRowsFound + " row(s) in " + tableName + " with mismatched ownership, cabinet, or domain fields.", true);
            }
            // Per-table counts are added into a single total, which is reported once by the
            // detection step.
            numFound += numRowsFound;
        }

        return numFound;
    }

    /**
     * The silent flag is ignored here: every message goes to the one-argument println, whatever
     * value callers pass.
     */
    protected void println(String msg, boolean silent) {
        println(msg);
    }
}
