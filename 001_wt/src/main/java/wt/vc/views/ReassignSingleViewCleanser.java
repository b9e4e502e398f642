/*
 * Finds masters whose iterations sit in a source view, or have no view, and, when update mode is
 * on, rewrites the view columns of their iteration rows and control branch rows directly in SQL.
 * The command-line flags are parsed into source and target views. Then cleanse gathers per-master
 * update data through findSourceViewMasters, and assignViewToMasters applies it. Each master is
 * committed on its own on the method context's connection. For each committed master, statements
 * that restore the old column values go to the undo writer when one is set. Masters whose
 * iterations carry more than one view are reported and left unchanged.
 */
package wt.vc.views;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.identity.IdentityFactory;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.WTConnection;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.Mastered;
import wt.vc.VersionControlCleanser;
import wt.vc.VersionControlHelper;

public class ReassignSingleViewCleanser extends VersionControlCleanser {
    
    /**
     * Physical column names for the ViewManageable view reference, looked up from the persistence
     * mapping so the hand-written SQL below matches the schema; being static final, they must all
     * resolve during class initialization.
     */
    private static final String VIEWMANAGEABLE_VIEW_IS_NULL;
    private static final String VIEWMANAGEABLE_VIEW_CLASS;
    private static final String VIEWMANAGEABLE_VIEW_ID;

    static {
        try {
            VIEWMANAGEABLE_VIEW_IS_NULL = DatabaseInfoUtilities.getPersistableColumnName(ViewManageable.class,"view");
            VIEWMANAGEABLE_VIEW_CLASS = DatabaseInfoUtilities.getPersistableColumnName(ViewManageable.class,"view.key.classname");
            VIEWMANAGEABLE_VIEW_ID = DatabaseInfoUtilities.getPersistableColumnName(ViewManageable.class,"view.key.id");
        } catch (Throwable t) {
            System.out.println("Error: Failed to initialize database constants.");
            throw new ExceptionInInitializerError(t);
        }
    }
    
    /**
     * Names default to the literal text "NULL" so messages read naturally when a flag is omitted
     * and so parseArgs can compare them; a null View means no view, which the query and update
     * code treat as a null or zero view id.
     */
    private String sourceViewName = "NULL";
    private View sourceView = null;
    private String targetViewName = "NULL";
    private View targetView = null;
    
    /**
     * Placeholder tokens spliced into the templates with replaceFirst; they are matched as regular
     * expressions, and the '#'-delimited text contains no metacharacters, so each one matches
     * literally.
     */
    private static final String TABLE_NAME = "#TN#";
    private static final String VIEW_IS_NULL_VALUE = "#VINV#";
    private static final String VIEW_CLASS_VALUE = "#VCV#";
    private static final String VIEW_ID_VALUE = "#VIV#";
    private static final String ID_VALUE = "#IV#";
    
    /**
     * Control branch rows carry only a view id column, so this template sets that alone, e.g.
     * UPDATE ... SET <view id column> = 123 WHERE <id column> = 456 once filled.
     */
    private static final String UPDATE_CONTROLBRANCH_VIEW_TEMPLATE = "UPDATE "+ CONTROLBRANCH +
                                                                      " SET "+ CONTROLBRANCH_VIEW_ID + " = "+ VIEW_ID_VALUE +
                                                                      " WHERE "+ PERSISTABLE_OBJECT_ID + " = "+ ID_VALUE;

    /**
     * Sets all three view columns of one iteration row; TABLE_NAME is filled per master because
     * each master's iterations live in the table of that master's iteration class.
     */
    private static final String UPDATE_VIEWMANAGEABLE_VIEW_TEMPLATE = "UPDATE "+ TABLE_NAME +
                                                                      " SET "+ VIEWMANAGEABLE_VIEW_IS_NULL + " = "+ VIEW_IS_NULL_VALUE +
                                                                      ", "+ VIEWMANAGEABLE_VIEW_CLASS + " = "+ VIEW_CLASS_VALUE +
                                                                      ", "+ VIEWMANAGEABLE_VIEW_ID + " = "+ VIEW_ID_VALUE +
                                                                      " WHERE "+ PERSISTABLE_OBJECT_ID + " = "+ ID_VALUE;


    /**
     * Exit status is 1 when localMain reports an error or throws, and 0 otherwise.
     */
    public static void main(String... args) {
        try {
            if (new ReassignSingleViewCleanser().localMain(args)) {
                System.exit(1);
            }
        } catch (Throwable t) {
            System.out.println(t.getLocalizedMessage());
            System.exit(1);
        }

        System.exit(0);
    }
    
    @Override
    protected boolean localMain(String... args) throws Throwable {
        return super.localMain(args);
    }

    @Override
    protected void printCleanserSpecificDescription() {
        printlnNoLog("\nUtility for finding masters with all iterations in a given source view and");
        printlnNoLog("optionally assigning them to a target view if directed. This is a blunt tool,");
        printlnNoLog("meaning it will change the view of all masters with all iterations in the");
        printlnNoLog("source view. It is not selective. Any ViewManageable types (e.g. WTPart,");
        printlnNoLog("WTProductConfiguration), subtypes and softtypes will be considered.");
        printlnNoLog("This tool runs on the method server.\n");
        printlnNoLog("It is recommended that this tool be run with the -verbose flag first.  Any");
        printlnNoLog("objects listed in the output should then be investigated to make sure they");
        printlnNoLog("are the correct objects you intend to change and then run the tool again");
        printlnNoLog("with the -update flag to perform the updates.\n");
    }

    @Override
    protected void printCleanserSpecificCommandLine() {
        printlnNoLog("                                             [-sourceview <source view name>]");
        printlnNoLog("                                             [-targetview <target view name>]\n");
    }

    @Override
    protected void printCleanserSpecificFlags() {
        printlnNoLog("       -sourceview   : Specify the name of the view of the objects to update.");
        printlnNoLog("                       If not given only objects with 'null' view will be");
        printlnNoLog("                       considered.\n");
        printlnNoLog("       -targetview   : Specify the name of the view to update the objects to.");
        printlnNoLog("                       If not given and -update is specified the objects will");
        printlnNoLog("                       have their views assigned to 'null'.\n");

    }

    @Override
    protected boolean parseArgs(String[] args) {
        boolean error = false;
        List<String> others = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i].toLowerCase();
            if (arg.equals("-sourceview")) {
                // Cleared before reading the value so that a flag given as the last argument
                // leaves the name null and is reported as missing.
                sourceViewName = null;
                i++;
                if (i < args.length) {
                    sourceViewName = args[i].trim();
                }
                
                if (sourceViewName == null) {
                    error = true;
                    printlnNoLog("Error: source view name must be given after -sourceview.");
                    return error;
                }
                try {
                    sourceView = ViewHelper.service.getView(sourceViewName);
                } catch(Exception e) {
                    error = true;
                    printlnNoLog("Error: could not find source view '"+ sourceViewName +"'.");
                    printlnNoLog(e.getLocalizedMessage());
                    return error;
                    
                }
            } else if (arg.equals("-targetview")) {
                targetViewName = null;
                i++;
                if (i < args.length) {
                    targetViewName = args[i].trim();
                }
                
                if (targetViewName == null) {
                    error = true;
                    printlnNoLog("Error: target view name must be given after -targetview.");
                    return error;
                }
                try {
                    targetView = ViewHelper.service.getView(targetViewName);
                } catch(Exception e) {
                    error = true;
                    printlnNoLog("Error: could not find target view '"+ targetViewName +"'.");
                    printlnNoLog(e.getLocalizedMessage());
                    return error;
                    
                }
            } else {
                others.add(args[i]);
            }
        }
        if (others.size() > 0) {
            error = true;
            printlnNoLog("Error: unknown argument " + others.get(0));
            return error;
        }
        // Names are compared as text, with "NULL" standing for an omitted flag: for example,
        // update mode with neither flag compares "NULL" to "NULL" and is refused, as is
        // -sourceview Design -targetview Design.
        if (getUpdate() && sourceViewName.equals(targetViewName)) {
            error = true;
            printlnNoLog("Error: the source and target view are the same.");
            return error;
        }
        return error;
    }

    @Override
    protected void cleanse() {

        try {
            Map<Mastered,ViewUpdateData> mastersToUpdate = findSourceViewMasters();
            println(Integer.toString(mastersToUpdate.size()) + " case(s) of masters with all iterations in '"+ sourceViewName +"' view found.");
            
            // Nothing is written unless masters were found and update mode is on; otherwise the
            // run only lists the candidates.
            if (mastersToUpdate.size() > 0 && getUpdate()) {
               int count = assignViewToMasters(mastersToUpdate);
               println(count + " case(s) of masters with view updated to '"+ targetViewName +"'.");
            }
            
        } catch (Throwable t) {
            println(t.getLocalizedMessage());
            t.printStackTrace();
        }
    }

    /**
     * Builds a map from master to the rows that must change. For each master returned by the view
     * query, it applies the organization-container filter, loads the master, and checks that every
     * iteration carries the same view. Because the candidate query guarantees at least one
     * iteration is in the source view, passing the check means all of them are. Row values are
     * snapshotted here so the update step can build both new and undo statements.
     */
    private Map<Mastered,ViewUpdateData> findSourceViewMasters() throws Exception {
        println("");
        Map<Mastered,ViewUpdateData> mastersToUpdate = new HashMap<>();
        
        for(ObjectReference masterReference : getMasterReferences()) {
            if (getOrgContainerRef() != null && ! masterInOrgContainer(masterReference)) {
                continue;
            }
            Mastered master = (Mastered)masterReference.getObject();
            // The master is held in its own variable and then in the map, so the reference no
            // longer needs to keep the loaded object.
            masterReference.deflate();
            if (getVerbose()) println("Found iterations with '"+ sourceViewName +"' view for master "+ IdentityFactory.getDisplayIdentifier(master) +".");

            if (validateIterationsInSameView(master)) {
                // The table comes from the class on the other side of the master's "iteration"
                // role, so iterations stored in a subtype's own table are read and written in the
                // right place.
                String viewManageableTable = DatabaseInfoUtilities.getBaseTableName(WTIntrospector.getClassInfo(master.getClass()).getOtherSideRole("iteration").getValidClass());
                Collection<ViewManageableUpdateData> viewManageablesToUpdate = getViewManageablesToUpdate(viewManageableTable,getId(master));
                // Control branches are looked up by the same master id, since their view column
                // must change in step with the iterations.
                Collection<ControlBranchUpdateData> controlBranchesToUpdate = getControlBranchesToUpdate(getId(master));
                mastersToUpdate.put(master, new ViewUpdateData(viewManageableTable,viewManageablesToUpdate,controlBranchesToUpdate));
            } else {
                println("Error: Found multiple views assigned to iterations of master "+ IdentityFactory.getDisplayIdentifier(master) +". This master will not be updated.");
            }

        }
        if (getVerbose()) println("");
        return mastersToUpdate;
    }
    
    /**
     * Get a collection of references to all masters with
     * iterations in the source view.
     * 
     * @return         a collection of references to all masters with
     *                 iterations in the source view
     * 
     * @throws Exception   on any error
     */
    private Collection<ObjectReference> getMasterReferences() throws Exception {
        QuerySpec qs = new QuerySpec();
        // Distinct selection returns each master once, even when several of its iterations match.
        qs.setDistinct(true);
        
        // appendWhere takes an array of class indexes, so the single ViewManageable index is
        // wrapped in a one-element array.
        int[] vm = new int[1];
        vm[0] = qs.appendClassList(ViewManageable.class, false);
        qs.appendSelectAttribute("masterReference.key.classname", vm[0], false);
        qs.appendSelectAttribute("masterReference.key.id", vm[0], false);
        
        // With no source view, rows whose view id is either null or 0 both count as having no
        // view, joined with OR.
        if (sourceView == null) {
            qs.appendWhere(new SearchCondition(ViewManageable.class,"view.key.id",true),vm);
            qs.appendOr();
            qs.appendWhere(new SearchCondition(ViewManageable.class,"view.key.id","=",0L),vm);
        } else {
            qs.appendWhere(new SearchCondition(ViewManageable.class,"view.key.id","=",getId(sourceView)),vm);
        }

        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        Collection<ObjectReference> refs = new ArrayList<>();
        Object[] ref;
        String className;
        long masterId;
        while (qr.hasMoreElements()) {
            ref = (Object[]) qr.nextElement();
            className = (String)ref[0];
            // The id may arrive as any Number subtype, so it is widened through longValue before
            // the reference is rebuilt from the stored class name.
            masterId = ((Number)ref[1]).longValue();
            
            refs.add(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(Class.forName(className), masterId)));
        }

        return refs;
    }

    /**
     * For every iteration row of the master in the given table, reads the row id and the three
     * current view column values as text, so they can be pasted back into undo statements. It uses
     * the method context's connection, the same one on which the updates later commit.
     */
    private Collection<ViewManageableUpdateData> getViewManageablesToUpdate(String viewManageableTable, long masterId) throws Exception {

        String sql = "SELECT "+ PERSISTABLE_OBJECT_ID +", "+ VIEWMANAGEABLE_VIEW_IS_NULL +", "+ VIEWMANAGEABLE_VIEW_CLASS +", "+ VIEWMANAGEABLE_VIEW_ID + 
                     " FROM "+ viewManageableTable + 
                     " WHERE "+ ITERATED_MASTER_ID +" = "+ masterId; 
        
        Connection connection = ((WTConnection)MethodContext.getContext().getConnection()).getConnection();
        PreparedStatement statement = connection.prepareStatement(sql);
        ResultSet result = statement.executeQuery();
        Collection<ViewManageableUpdateData> viewManageableUpdateData = new ArrayList<>();
        String viewManageableId;
        String viewManageableIsNull;
        String viewManageableClass;
        String viewManageableView;
        
        while (result.next()) {
            // Numeric columns are read as BigDecimal and the class column as a string;
            // getStringValueOfDBResult turns each into the text placed into the SQL.
            viewManageableId = getStringValueOfDBResult(result.getBigDecimal(1));
            viewManageableIsNull = getStringValueOfDBResult(result.getBigDecimal(2));
            viewManageableClass = getStringValueOfDBResult(result.getString(3));
            viewManageableView = getStringValueOfDBResult(result.getBigDecimal(4));
            viewManageableUpdateData.add(new ViewManageableUpdateData(viewManageableId,viewManageableIsNull,viewManageableClass,viewManageableView));
        }
        statement.close();
        result.close();
        return viewManageableUpdateData;
    }

    /**
     * Same pattern for the master's control branch rows, keeping only the row id and current view
     * id.
     */
    private Collection<ControlBranchUpdateData> getControlBranchesToUpdate(long masterId) throws Exception {

        String sql = "SELECT "+ PERSISTABLE_OBJECT_ID +", "+ CONTROLBRANCH_VIEW_ID + 
                     " FROM ControlBranch" +
                     " WHERE "+ CONTROLBRANCH_MASTER_ID +" = "+ masterId; 
        
        Connection connection = ((WTConnection)MethodContext.getContext().getConnection()).getConnection();
        PreparedStatement statement = connection.prepareStatement(sql);
        ResultSet result = statement.executeQuery();
        Collection<ControlBranchUpdateData> controlBranchUpdateData = new ArrayList<>();
        String controlBranchId;
        String controlBranchView;
        
        while (result.next()) {
            controlBranchId = getStringValueOfDBResult(result.getBigDecimal(1));
            controlBranchView = getStringValueOfDBResult(result.getBigDecimal(2));
            controlBranchUpdateData.add(new ControlBranchUpdateData(controlBranchId,controlBranchView));
        }
        statement.close();
        result.close();
        return controlBranchUpdateData;
    }

    /**
     * Applies the snapshot collected by findSourceViewMasters and returns how many masters were
     * committed. Each master is its own unit: its iteration rows and control branch rows are
     * updated and then committed together. A failure rolls back only that master and moves on to
     * the next.
     */
    private int assignViewToMasters(Map<Mastered,ViewUpdateData> mastersToUpdate) throws Exception {
        // A null target writes SQL NULL into both the marker and id columns; a real target gets
        // marker 0 and its numeric id, for example "0" and "123".
        String targetViewIsNull = (targetView == null ? "NULL" : "0");
        String targetViewId = (targetView == null ? "NULL" : Long.toString(getId(targetView)));
        String targetViewClass = getClassname(targetView);
        Connection connection = ((WTConnection)MethodContext.getContext().getConnection()).getConnection();
        PreparedStatement statement;
        int count = 0;
        
        for(Map.Entry<Mastered,ViewUpdateData> masterToUpdateEntry : mastersToUpdate.entrySet()) {
            Mastered master = masterToUpdateEntry.getKey();
            ViewUpdateData viewUpdateData = masterToUpdateEntry.getValue();
            String sql;
            Collection<String> undoSQL = new ArrayList<>();
            
            if (getVerbose()) println("\nUpdating view for master "+ IdentityFactory.getDisplayIdentifier(master) +".\n");
            // Each master's undo block starts with a SQL comment naming it, so the undo output can
            // be read master by master.
            String undoSQLHeader = "-- "+ IdentityFactory.getDisplayIdentifier(master) +" --";

            undoSQL.add(undoSQLHeader);
            try {
                /*-------------- ViewManageable --------------*/
                for (ViewManageableUpdateData vmu : viewUpdateData.viewManageablesToUpdate) {
                    // The table and row id are filled first and kept in sq, so one partly filled
                    // statement yields both the forward update with target values and the undo
                    // update with the old values. For example, row 456 gets SET ... = 0, ... =
                    // <class>, ... = 123 WHERE ... = 456 forward, and its previous three values in
                    // the undo.
                    String sq = UPDATE_VIEWMANAGEABLE_VIEW_TEMPLATE.replaceFirst(TABLE_NAME,viewUpdateData.viewManageableTable);
                    sq = sq.replaceFirst(ID_VALUE,vmu.viewManageableId);
                    sql = sq.replaceFirst(VIEW_IS_NULL_VALUE,targetViewIsNull);
                    sql = sql.replaceFirst(VIEW_CLASS_VALUE,targetViewClass);
                    sql = sql.replaceFirst(VIEW_ID_VALUE,targetViewId);
                    String undoSQLString =  sq.replaceFirst(VIEW_IS_NULL_VALUE,vmu.oldViewIsNull);
                    undoSQLString = undoSQLString.replaceFirst(VIEW_CLASS_VALUE,vmu.oldViewClass);
                    undoSQLString = undoSQLString.replaceFirst(VIEW_ID_VALUE,vmu.oldViewId);
                    
                    statement = connection.prepareStatement(sql);
                    if (getVerbose()) println(sql);
                    statement.executeUpdate();
                    statement.close();
                    // The undo line is recorded only after its forward update ran without error.
                    undoSQL.add(undoSQLString);
                }

                /*-------------- ControlBranch --------------*/
                for (ControlBranchUpdateData cbu : viewUpdateData.controlBranchesToUpdate) {
                    String sq = UPDATE_CONTROLBRANCH_VIEW_TEMPLATE.replaceFirst(ID_VALUE,cbu.controlBranchId);
                    sql = sq.replaceFirst(VIEW_ID_VALUE,targetViewId);
                    String undoSQLString =  sq.replaceFirst(VIEW_ID_VALUE,cbu.oldViewId);
                    
                    statement = connection.prepareStatement(sql);
                    if (getVerbose()) println(sql);
                    statement.executeUpdate();
                    statement.close();
                    undoSQL.add(undoSQLString);
                }

                // Committing only after both loops makes a master's iterations and control
                // branches change together.
                connection.commit();
                undoSQL.add("COMMIT");
                count++;
                if (getVerbose()) println("");
                // Undo statements, closed by COMMIT, are written only after the commit succeeds,
                // so a rolled-back master leaves nothing in the undo output.
                if (getUndoWriter() != null) {
                    for (String sq : undoSQL) {
                        getUndoWriter().println(sq);
                    }
                }

            } catch(Exception e) {
                if (getVerbose()) {
                    if (e.getLocalizedMessage() != null) {
                        println(e.getLocalizedMessage());
                    } else {
                        println(e.toString());
                    }
                    println("        from " + CLASS_NAME + ".assignViewToMasters()");
                }
                try {
                    connection.rollback();
                } catch(Throwable t) {
                }
            }
        }
        println("");
    
        return count;
    }
    
    /**
     * Collects the view reference of every iteration into a set and returns false once more than
     * one distinct reference is present, as decided by ViewReference equality. A master with no
     * iterations passes, and a null view counts as a single entry, so iterations that all lack a
     * view also pass.
     */
    protected boolean validateIterationsInSameView(Mastered master) throws WTException {
        boolean oneView = true;
        QueryResult result = VersionControlHelper.service.allIterationsOf(master);
        
        Set<ViewReference> views = new HashSet<>();
        while (result.hasMoreElements()) {
            views.add(((ViewManageable)result.nextElement()).getView());
        }
        if (views.size() > 1) {
            oneView = false;
        }
        
        return oneView;
    }

    /**
     * Everything needed to rewrite one master: the table holding its iterations, plus the snapshot
     * of those rows and of its control branch rows.
     */
    private static class ViewUpdateData {
        final String viewManageableTable;
        final Collection<ViewManageableUpdateData> viewManageablesToUpdate;
        final Collection<ControlBranchUpdateData> controlBranchesToUpdate;
        
        ViewUpdateData(String viewManageableTable, Collection<ViewManageableUpdateData> viewManageablesToUpdate, Collection<ControlBranchUpdateData> controlBranchesToUpdate) {
            this.viewManageableTable = viewManageableTable;
            this.viewManageablesToUpdate = viewManageablesToUpdate;
            this.controlBranchesToUpdate = controlBranchesToUpdate;
        }
    }
    
    /**
     * One iteration row: its id and the view column values it had before the update, all held as
     * SQL-ready text for the undo statement.
     */
    private static class ViewManageableUpdateData {
        final String viewManageableId;
        final String oldViewIsNull;
        final String oldViewClass;
        final String oldViewId;
        
        ViewManageableUpdateData(String viewManageableId, String oldViewIsNull, String oldViewClass, String oldViewId) {
            this.viewManageableId = viewManageableId;
            this.oldViewIsNull = oldViewIsNull;;
            this.oldViewClass = oldViewClass;
            this.oldViewId = oldViewId;
        }
    }

    /**
     * One control branch row: its id and previous view id, used the same way for the forward and
     * undo statements.
     */
    private static class ControlBranchUpdateData {
        final String controlBranchId;
        final String oldViewId;
        
        ControlBranchUpdateData(String controlBranchId, String oldViewId) {
            this.controlBranchId = controlBranchId;
            this.oldViewId = oldViewId;
        }
    }
}
