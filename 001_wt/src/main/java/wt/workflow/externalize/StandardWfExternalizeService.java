/*
 * Exports a workflow process template by reading the template, its blocks and their expressions
 * from the database into the static WFExternProperties store, then generating classes from that
 * data and writing replacement code back into the stored expression bodies. executeExtern records
 * the template and options in the store and starts a transaction. It then calls captureData and
 * then process, and commits. Order matters: the process and block capture steps fill the
 * template-id map that every expression query turns into its SQL IN list.
 * validatePreconditionsForExtern is a separate check that the process and its blocks carry
 * expression code maps keyed "WFExtExp_" plus their id, for the given iteration or for every
 * iteration.
 */
package wt.workflow.externalize;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.StatementSpec;
import wt.pds.WTResultSet;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.VersionControlHelper;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.WfAdHocActivityTemplate;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfExpression;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfSynchRobotTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.robots.WfSynchType;

/**
 * Each instance comes from newStandardWfExternalizeService, but all the capture and rewrite
 * helpers are static. They pass data to one another only through WFExternProperties and the
 * method-context connection, not through instance fields.
 */
public class StandardWfExternalizeService extends StandardManager implements wt.workflow.externalize.WfExternalizeService {

	private static final long serialVersionUID = 987654321L;

	/**
	 * Every log call in this class is at debug level, so nothing reaches this logger unless debug
	 * is enabled for wt.workflow.externalize.
	 */
	static private final Logger logger = LogR.getLogger("wt.workflow.externalize");

	/**
	 *  Creates and initializes a new instance of this service.
	 *  @exception wt.util.WTException
	 */
	public static StandardWfExternalizeService newStandardWfExternalizeService()
			throws WTException {
		// The factory runs initialize() before returning, so a caller always receives an instance
		// whose StandardManager setup has already run.
		StandardWfExternalizeService instance = new StandardWfExternalizeService();
		instance.initialize();
		return instance;
	}

	/**
	 *  Loads the local WTProperties.
	 */
	static {
		// The local properties are read when the class loads. Any failure becomes an
		// ExceptionInInitializerError, so the class cannot be used at all in that JVM and later
		// references fail with NoClassDefFoundError.
		try {
			WTProperties.getLocalProperties();
		} catch (Throwable t) {

			logger.debug("==>StandardWfExternalizeService  Error initializing " + StandardWfExternalizeService.class.getName());
			throw new ExceptionInInitializerError(t);
		}
	}

	/**
	 * Capture and generation errors thrown inside the try block are not passed to the caller. They
	 * are logged, recorded as FAILURE under "WFExtExp_" plus the template id, and the transaction
	 * is rolled back. The caller learns the outcome only from the returned status map.
	 */
	public HashMap<String, String> executeExtern(WfProcessTemplate pt, boolean extLatest, boolean extAllIters, String packageName) throws WTException {
			HashMap<String, String> resultSet = null;
			logger.debug("Debug enabled = " + logger.isDebugEnabled());
			logger.debug("Trace enabled = " + logger.isTraceEnabled());
			logger.debug("====> StandardWfExternalizeService executeExtern : Begin");
			WfProcessTemplate defaultTemplate =  pt;
			boolean exportLatest = extLatest;
			boolean exportAllIterations = extAllIters;

			String packName = packageName;
			// The template id is needed only to build the status key used on the failure path.
			Long templateId = new Long(pt.getPersistInfo().getObjectIdentifier().getId());
			String templateIdString = templateId.toString();

			WTConnection con = null;

			// The transaction covers the capture queries and the expression updates made by
			// process(). Setting conTrx to null after commit is what stops the finally block from
			// rolling back work that was already committed.
			Transaction conTrx = new Transaction();
			
			try{
				//-------------------------------------
				// Databse connection initialization
				// ------------------------------------
				WFExternProperties.clearAllData();
				// The raw JDBC connection underneath this WTConnection is the one captureData uses
				// for every capture query.
				con = (WTConnection) MethodContext.getContext().getConnection();
				//    set main template to properties
				WFExternProperties.setWorkflowTemplate(defaultTemplate);

				//    set exportLatest to properties
				WFExternProperties.setLatestIteration(exportLatest);

				//  set exportAllIterations to properties
				WFExternProperties.setExternAllIterations(exportAllIterations);

				// The package name is stored before initializeOutputFolders is called with the
				// same value, so later generation steps can read it from the store.
				WFExternProperties.setExtPackageName(packName);
				/*Initialize the required directories*/
				WFExternProperties.initializeOutputFolders(packName);

				// The transaction starts only after the store is prepared, so the setup calls
				// above are not part of it.
				conTrx.start();
				
				
				// A false result from captureData, for example when no process template matched
				// the query, is turned into an exception so it takes the same FAILURE path as a
				// thrown error.
				if (!captureData (con.getConnection()))
					throw new Exception("Workflow template data could not be captured");
				// process() must run after captureData, because class generation and expression
				// rewriting read the maps that capture filled.
				process ();
				
				conTrx.commit();
				conTrx = null;
				logger.debug("====> StandardWfExternalizeService executeExtern : Exit");
			}
			catch(Exception e){
				logger.debug("Exception occured in  StandardWfExternalizeService executeExtern", e);
				// The status is keyed by the id of the template passed in. For example, template
				// 4711 gets key "WFExtExp_4711" with value "FAILURE".
				WFExternProperties.setExtStatusMessage("WFExtExp_"+templateIdString, "FAILURE");
				e.printStackTrace();
			}
			finally{
				if (conTrx!= null)
					conTrx.rollback();
			}
			// The map is read even after a failure, so it holds FAILURE together with any statuses
			// WFExternProperties recorded before the error.
			resultSet = WFExternProperties.getExtStatusMessage();
			return resultSet;
		}

	/**
	 * The check is chosen by extAllIterations. packageName is passed on to both checks, but
	 * neither of them reads it.
	 */
	public boolean validatePreconditionsForExtern(WfProcessTemplate pt, String packageName, boolean extAllIterations) throws WTException {
		int choice = 0;
		boolean valid = false;
		if (extAllIterations) {
			valid = validatePreconditionsForExternAllIterations(pt, packageName);
		} else {
			valid = validatePreconditionsForExternLatestIteration(pt, packageName);
		}
		return valid;
	}
	//call for compilation
	private static void process() throws Exception{
		logger.debug("===>StandardWfExternalizeService process begin");
		try {
			WFExternClassGenerator classGenObj = new WFExternClassGenerator();
			HashMap retGenClasses = classGenObj.print();
			Set <String> keys = retGenClasses.keySet();

			for (String key : keys) { 
				Boolean chkFlg = (Boolean)retGenClasses.get(key);
				if(chkFlg.booleanValue()){
					convertExpressionToCall(key);
				}  	  	
			}  
		}catch(Exception e) {
			throw e;
		}
		logger.debug("===>StandardWfExternalizeService process Exit");
	}	

	/**
	 * For one parent node, takes the expression ids captured under it, replaces each stored body
	 * with decoded replacement code, and recompiles the expression. A single prepared statement is
	 * reused for all of the ids.
	 */
	private static void convertExpressionToCall(String parentNodeId) throws Exception{

		logger.debug("===>StandardWfExternalizeService convertExpressionToCall Begin::"+parentNodeId);

		int updateNT = 0;

		PreparedStatement pstmt=null;
		try{
			Connection con = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();
			// Each update targets one WfExpression row by its idA2A2, which is the expression id
			// captured by setCaptureDataInHash.
			String updateSqlTemplate = "Update WfExpression set exprBody=? where idA2A2=?";
			pstmt = con.prepareStatement(updateSqlTemplate);
			// Map 2 holds, for each parent node id, a Vector of the expression ids that
			// setCaptureDataInHash stored under it.
			HashMap exprHash  = WFExternProperties.getHash(2);
			if(!exprHash.isEmpty()){
				if(exprHash.containsKey(parentNodeId)){
					Vector exprColl = (Vector)exprHash.get(parentNodeId);
					String replaceCode, ID_A2A2;
					if(exprColl != null)	{
						for (int i=0; i<exprColl.size(); i++){
							ID_A2A2 = exprColl.elementAt(i).toString();
							replaceCode = WFExternProperties.getReplaceExprCode(ID_A2A2);
							// An expression with no replacement code keeps its stored body and is
							// not recompiled.
							if (replaceCode != null && replaceCode.length()>0){
								// Decoding happens before binding, so the database receives plain
								// code with real newlines, quotes and commas.
								replaceCode = convertCodeProper(replaceCode);
								logger.debug("===>StandardWfExternalizeService convertExpressionToCall ExpressionID"+ID_A2A2+"ReplaceCall"+replaceCode);
								pstmt.setString(1, replaceCode);
								pstmt.setString(2, ID_A2A2);

								int nrows = pstmt.executeUpdate();
								// updateNT tracks only the last update and only chooses the debug
								// message below.
								if (nrows == 0){
									updateNT = 0;
								}
								else{
									updateNT = 1;

									// The expression is reloaded through its object reference
									// string only when the update touched a row. It is marked
									// uncompiled before compile() is called, so compile() does not
									// skip it as already compiled.
									WfExpression wfe = (WfExpression) new ReferenceFactory().getReference("OR:wt.workflow.definer.WfExpression:" + ID_A2A2).getObject();

								    wfe.setCompiled(false);
									wfe.compile();
									logger.debug("COMPILE DONE");

								}
							}
						}
					}
				}	
			}
			// The updates are committed by the Transaction started in executeExtern.
			if(updateNT != 0){
				logger.debug("====> StandardWfExternalizeService convertExpressionToCall updates left to the enclosing transaction");
			}else{
				logger.debug("====> StandardWfExternalizeService convertExpressionToCall Not commiting ");
			}
			logger.debug("====> StandardWfExternalizeService convertExpressionToCall: Exit");
		}
		catch(Exception e){
			logger.debug("====>exception occured in  StandardWfExternalizeService convertExpressionToCall", e);
			// The statement is closed here and then set to null, so the finally block does not
			// close it a second time before the exception is rethrown.
			if (pstmt != null)
				pstmt.close();
			pstmt = null;
			throw e;
		}
		finally{
			if (pstmt != null)
				pstmt.close();
		}
	}
	/**
	 * Undoes the encoding used in stored replacement code: "@" becomes a newline, "&quot;" a
	 * double quote and "#" a comma, so "a(x#y)@" becomes "a(x,y)" followed by a newline.
	 */
	private static String convertCodeProper(String str) throws Exception{

		logger.debug("====> StandardWfExternalizeService convertCodeProper: Begin");
		String code = null;
		// Input that is null, blank, or the literal word null in any case throws an exception.
		// That exception aborts the rewrite for the whole parent node and, through process(), the
		// whole export.
		if(str!= null && str.trim().length()!=0 && !str.equalsIgnoreCase("null")){
			code = str.replaceAll("@", "\n");
			code = code.replaceAll("&quot;", "\"");
			// A character replace is used here. The two calls above use replaceAll, which treats
			// its pattern as a regex, but "@" and "&quot;" contain no regex metacharacters and so
			// match literally.
			code = code.replace('#',',');
		}
		else{

			throw new Exception("Cannot process empty code");
		}     	

		logger.debug("====> StandardWfExternalizeService convertCodeProper: Exit");
		return code;
	}


	/**
	 * Loads one template object by database id. The type name is matched case-insensitively
	 * against five template classes. An unrecognised type name, or an id with no row, yields null.
	 */
	public static WfTemplateObject getNodeTemplateObject(Long templateObjID, String templateType)throws Exception{
		logger.debug("====> StandardWfExternalizeService getNodeTemplateObject: Begin");
		Object[] rs;
		WfTemplateObject returnObj = null;
		logger.debug("====> StandardWfExternalizeService getNodeTemplateObject:"+ templateType );
		QuerySpec qs = new QuerySpec();
		int theIdx = 0;
		SearchCondition theSearchCond = null;
		if(templateType.equalsIgnoreCase("WfAssignedActivityTemplate"))	{
			theIdx = qs.addClassList(WfAssignedActivityTemplate.class, true);
			theSearchCond = new SearchCondition(wt.workflow.definer.WfAssignedActivityTemplate.class, "thePersistInfo.theObjectIdentifier.id", "=", templateObjID);
		}else if(templateType.equalsIgnoreCase("WfAdHocActivityTemplate")){
			theIdx = qs.addClassList(WfAdHocActivityTemplate.class, true);
			theSearchCond = new SearchCondition(wt.workflow.definer.WfAdHocActivityTemplate.class, "thePersistInfo.theObjectIdentifier.id", "=", templateObjID);	
		}
		else if(templateType.equalsIgnoreCase("WfSynchRobotTemplate")){
			theIdx = qs.addClassList(WfSynchRobotTemplate.class, true);
			theSearchCond = new SearchCondition(wt.workflow.definer.WfSynchRobotTemplate.class, "thePersistInfo.theObjectIdentifier.id", "=", templateObjID);
		}
		else if(templateType.equalsIgnoreCase("WfProcessTemplate")){
			theIdx = qs.addClassList(WfProcessTemplate.class, true);
			theSearchCond = new SearchCondition(wt.workflow.definer.WfProcessTemplate.class, "thePersistInfo.theObjectIdentifier.id", "=", templateObjID);
		}
		else if(templateType.equalsIgnoreCase("WfBlockTemplate")){
			theIdx = qs.addClassList(WfBlockTemplate.class, true);
			theSearchCond = new SearchCondition(wt.workflow.definer.WfBlockTemplate.class, "thePersistInfo.theObjectIdentifier.id", "=", templateObjID);
		}

		if(theSearchCond != null){

			// The condition is bound to the index of the single class added above, so the query
			// reads only that class's table.
			qs.appendWhere(theSearchCond, new int[] {theIdx});
			@SuppressWarnings("unchecked")
			Enumeration<Object> enu = PersistenceServerHelper.manager.query(qs);
			if (enu != null) {
				while (enu.hasMoreElements()) {
					rs = (Object[]) enu.nextElement();
					if (rs != null) {
						// Each result row is an array with one element per selected class. Only
						// one class is selected, so element 0 is the template, and the first
						// non-null row is returned.
						returnObj = (WfTemplateObject) rs[0];
						break;
					}    	      
				}
			}
		}
		logger.debug("====> StandardWfExternalizeService getNodeTemplateObject: Exit :returnObj "+ returnObj);
		return returnObj;
	}


	/**
	 * Records the template's context-signature variables as a map from variable name to type name
	 * under templateObjId. isProcessLevel is true for process and block templates and false for
	 * activities. Because the map is keyed by name, a repeated name keeps the type of its last
	 * occurrence.
	 */
	private static boolean collectVariableData(WfTemplateObject template_obj, String templateObjId, boolean isProcessLevel)throws Exception{
		logger.debug("====> StandardWfExternalizeService collectVariableData: Begin");
		boolean ret = false;
		logger.debug(	"====> StandardWfExternalizeService Node_ID: "+templateObjId+" : isProcessLevel:"+isProcessLevel);
		try{
			WfVariableInfo[] variables = template_obj.getContextSignature().getVariableList();

			HashMap <String, String> processLevelVariableSet = new HashMap<String, String>() ;

			for(int variableCount =0; variableCount<variables.length; variableCount++){
				logger.debug("====> StandardWfExternalizeService collectVariableData: Variable_Name (Type): "+variables[variableCount].getName()+"("+variables[variableCount].getTypeName()+")");
				processLevelVariableSet.put(variables[variableCount].getName(), variables[variableCount].getTypeName());
			}
				WFExternProperties.setVariableData(templateObjId, processLevelVariableSet, isProcessLevel);	
		
		logger.debug("====> StandardWfExternalizeService collectVariableData Exit");
		}
		catch(Throwable e){
		}

		return ret;
	}

	/**
	 * Builds the SQL IN list from the keys of map 1. For example, keys 101 and 205 give "(101,
	 * 205)". An empty map gives null, which every capture method treats as "no templates found".
	 * Key order follows HashMap iteration.
	 */
	private static String constructTemplateList() throws Exception{

		logger.debug("====> StandardWfExternalizeService constructTemplateList Begin");
		String templateList =null;
		HashMap hmTemplateList = WFExternProperties.getHash(1);
		if(!hmTemplateList.isEmpty()){
			String theListStr = "(";
			// The flag is false only for the first key, so a comma is placed before every key
			// except the first.
			boolean first = false;
			Set <String> theKeys = hmTemplateList.keySet();
			for (String eachKey : theKeys) { 
				if(first){
					theListStr += ", " + eachKey;
				}else{
					theListStr += eachKey;
					first = true;
				}
				templateList = theListStr + ")" ;
			}
		}
		logger.debug("====> StandardWfExternalizeService constructTemplateList Exit");
		return templateList;
	}

	/**
	 * Stores one captured expression across several maps keyed by the expression id NodeID: map 2
	 * maps the parent to its expression ids, map 5 holds the raw transition, map 3 holds a
	 * generated name, and map 4 holds the expression body. nodeId is the id of the template that
	 * owns the expression, and tempType is that template's simple class name.
	 */
	private static void setCaptureDataInHash(String parentNodeId, String NodeID, String nodeId,  String tempType, String nodeTransition, String nodeCallBody)throws Exception{
		logger.debug("====> StandardWfExternalizeService setCaptureDataInHash");
		boolean objEvent = false;
		//stores map data for parent id as key and expression ids as value
		WFExternProperties.setHashData(2, parentNodeId, NodeID);

		// The comparison ignores case, so "WfAdhocActivityTemplate" also matches the
		// WfAdHocActivityTemplate owner type produced by the capture queries.
		if(tempType.equalsIgnoreCase("WfAssignedActivityTemplate") || tempType.equalsIgnoreCase("WfSynchRobotTemplate") || tempType.equalsIgnoreCase("WfAdhocActivityTemplate")){
			WfTemplateObject templateObject = getNodeTemplateObject(Long.valueOf(nodeId), tempType); 
			if(templateObject!= null){
				if(tempType.equalsIgnoreCase("WfAssignedActivityTemplate") || tempType.equalsIgnoreCase("WfAdhocActivityTemplate") ){
					// Activity variables are recorded under the expression id, not the activity
					// id, with isProcessLevel false.
					collectVariableData(templateObject, NodeID, false);
				}else if(tempType.equalsIgnoreCase("WfSynchRobotTemplate")){

				    // An object-event synch robot adds the suffix "Object" to the generated name
				    // below.
				    if (((WfSynchRobotTemplate)templateObject).getSynchType() == WfSynchType.OBJECT_EVENT)
				    {
				    	objEvent = true;
				    }

				}
			}
		}

		//stores map data for expression id as key and transition as value
		WFExternProperties.setHashData(5, NodeID,nodeTransition);
		// The transition is stored in map 5 before this point, so map 5 keeps the original even
		// when the generated name replaces it. The replacement happens when convert2Java returns
		// null or changes the text. For example, if "COMPLETE" converts to itself, activity 4711
		// yields the name "WfAssignedActivityTemplate_4711_COMPLETE". Otherwise the expression id
		// takes the transition's place in the name.
		String javaTransition = WFExternCodeGenerator.convert2Java(nodeTransition);
		if(javaTransition== null || !javaTransition.equals(nodeTransition)){
			nodeTransition = NodeID;
		}
		if (objEvent)
		{
         WFExternProperties.setHashData(3, NodeID,tempType + "_" + nodeId + "_" + nodeTransition + "Object");
		}
		else
		{
		WFExternProperties.setHashData(3, NodeID,tempType + "_" + nodeId + "_" + nodeTransition);
		}
		WFExternProperties.setHashData(4, NodeID,nodeCallBody);

		logger.debug("====> StandardWfExternalizeService setCaptureDataInHash: Exit");
	}
	/**
	 * Captures expressions owned by expression robots whose parent template is in the captured
	 * list. It returns false only when the list is empty. Query errors are rethrown after the
	 * statement is closed.
	 */
	private static boolean captureExprRobotExpr(Connection con)throws Exception{

		logger.debug("====> StandardWfExternalizeService captureExprRobotExpr:Begin");
		String exprBody, classnameKey, parentNodeId, tempType, nodeId,nodeTransition, exprBodyId;
		boolean ret = false;
		ResultSet rs = null;
		Statement stmt = null;
		try{
			String sqlAllNodesInProcess;
			Object rs1 =null;
			stmt = con.createStatement();
			String templateList = constructTemplateList();
			if(templateList == null){
				logger.debug("====> StandardWfExternalizeService captureExprRobotExpr: No process templates found!");
				return false;
			}
			else{
				// "distinct" keeps a robot expression from being captured twice when the same row
				// would otherwise repeat.
				sqlAllNodesInProcess = "select distinct WfExprRobotTemplate.idA3parentTemplate, WfExpression.exprBody, WfExpression.classnamekeyA4, WfExpression.idA3A4, WfExpression.idA2A2, WfExpression.transition" +
				" from WfExpression, WfExprRobotTemplate " +
				" where WfExpression.idA3A4=WfExprRobotTemplate.idA2A2 and WfExprRobotTemplate.idA3parentTemplate IN " + templateList ;

				logger.debug("====> StandardWfExternalizeService captureExprRobotExpr "


						 + "\n sqlAllNodesInProcess :"+sqlAllNodesInProcess);	

				rs = stmt.executeQuery(sqlAllNodesInProcess);
				while(rs.next()){					
					parentNodeId= rs.getString(1);
					exprBody = rs.getString(2);
					classnameKey = rs.getString(3);
					// The owner's class key gives the simple type name. For example,
					// wt.workflow.definer.WfExprRobotTemplate gives WfExprRobotTemplate. A key
					// without a dot is kept whole, because lastIndexOf returns -1.
					tempType = classnameKey.substring(classnameKey.lastIndexOf(".")+1);
					nodeId= rs.getString(4);
					exprBodyId= rs.getString(5);
					nodeTransition = rs.getString(6);
					setCaptureDataInHash(parentNodeId,exprBodyId, nodeId, tempType, nodeTransition, exprBody);
				}
			}			
			logger.debug("====> StandardWfExternalizeService captureExprRobotExpr: Exit");
			ret = true;
		}
		catch(Exception e){
			if (stmt != null)
				stmt.close();
			e.printStackTrace();
			// Under JDBC, closing a statement also closes its result set, so both are set to null
			// to stop the finally block from closing them again.
			rs = null;
			stmt = null;
			throw e;
		}
		finally{
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		} 
		return ret;	
	}

	/**
	 * Same capture as the robot version, joined to WfAssignedActivityTemplate instead. For these
	 * owners, setCaptureDataInHash also records the activity's variables.
	 */
	private static boolean captureAssignedActivityExpr(Connection con)throws Exception{
		logger.debug("====> StandardWfExternalizeService captureAssignedActivityExpr Begin");
		String exprBody, classnameKey, parentNodeId, tempType, nodeId,nodeTransition, exprBodyId;
		boolean ret = false;
		ResultSet rs = null;
		Statement stmt = null;
		try{
			String sqlAllNodesInProcess;
			Object rs1 =null;
			stmt = con.createStatement();
			String templateList = constructTemplateList();
			if(templateList == null){
				logger.debug("====> StandardWfExternalizeService =>captureAssignedActivityExpr: No process templates found!");
				return false;
			}
			else{
				// Only activities whose parent template id is in the captured list are matched.
				// That list includes both the process iterations and their blocks.
				sqlAllNodesInProcess = "select distinct WfAssignedActivityTemplate.idA3parentTemplate, WfExpression.exprBody, WfExpression.classnamekeyA4, WfExpression.idA3A4, WfExpression.idA2A2, WfExpression.transition" +
				" from WfExpression, WfAssignedActivityTemplate " +
				" where WfExpression.idA3A4=WfAssignedActivityTemplate.idA2A2 and WfAssignedActivityTemplate.idA3parentTemplate IN " + templateList ;

				logger.debug("====> StandardWfExternalizeService =>captureAssignedActivityTemplates: "
						 + "\n sqlAllNodesInProcess :"+sqlAllNodesInProcess);	

				rs = stmt.executeQuery(sqlAllNodesInProcess);
				while(rs.next()){					
					parentNodeId= rs.getString(1);
					exprBody = rs.getString(2);
					classnameKey = rs.getString(3);
					tempType = classnameKey.substring(classnameKey.lastIndexOf(".")+1);
					nodeId= rs.getString(4);
					exprBodyId= rs.getString(5);
					nodeTransition = rs.getString(6);
					setCaptureDataInHash(parentNodeId,exprBodyId, nodeId, tempType, nodeTransition, exprBody);
				}
			}			
			logger.debug("====> StandardWfExternalizeService captureAssignedActivityExpr: Exit");
			ret = true;
		}
		catch(Exception e){
			logger.debug("====> Exception occured in StandardWfExternalizeService captureAssignedActivityExpr", e);
			if (stmt != null)
				stmt.close();
			e.printStackTrace();
			rs = null;
			stmt = null;
			throw e;
		}
		finally{
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		} 
		return ret;	
	}

	/**
	 * Same capture, joined to WfAdHocActivityTemplate. setCaptureDataInHash matches that owner
	 * type case-insensitively, so ad hoc activities also get their variables recorded.
	 */
	private static boolean captureAdhocAssignedActivityExpr(Connection con)throws Exception{
		logger.debug("====> StandardWfExternalizeService captureAssignedActivityExpr: Begin");
		String exprBody, classnameKey, parentNodeId, tempType, nodeId,nodeTransition, exprBodyId;
		boolean ret = false;
		Statement stmt = null;
		ResultSet rs = null;
		try{
			String sqlAllNodesInProcess;
			Object rs1 =null;
			stmt = con.createStatement();
			String templateList = constructTemplateList();
			if(templateList == null){
				logger.debug("====> StandardWfExternalizeService captureAdhocActivityExpr: No process templates found!");
				return false;
			}
			else{
				sqlAllNodesInProcess = "select distinct WfAdHocActivityTemplate.idA3parentTemplate, WfExpression.exprBody, WfExpression.classnamekeyA4, WfExpression.idA3A4, WfExpression.idA2A2, WfExpression.transition" +
				" from WfExpression, WfAdHocActivityTemplate " +
				" where WfExpression.idA3A4=WfAdHocActivityTemplate.idA2A2 and WfAdHocActivityTemplate.idA3parentTemplate IN " + templateList ;

				logger.debug("====> StandardWfExternalizeService captureWfAdhocActivityTemplates: "
						 + "\n sqlAllNodesInProcess :"+sqlAllNodesInProcess);	

				rs = stmt.executeQuery(sqlAllNodesInProcess);
				while(rs.next()){					
					parentNodeId= rs.getString(1);
					exprBody = rs.getString(2);
					classnameKey = rs.getString(3);
					tempType = classnameKey.substring(classnameKey.lastIndexOf(".")+1);
					nodeId= rs.getString(4);
					exprBodyId= rs.getString(5);
					nodeTransition = rs.getString(6);

					setCaptureDataInHash(parentNodeId,exprBodyId, nodeId, tempType, nodeTransition, exprBody);
				}
			}			
			logger.debug(	"====> StandardWfExternalizeService captureWfAdhocActivityExpr: Exit");
			ret = true;
		}
		catch(Exception e){
			logger.debug("====>Exception occured in  StandardWfExternalizeService captureWfAdhocActivityExpr", e);			
			if (stmt != null)
				stmt.close();
			e.printStackTrace();
			rs = null;
			stmt = null;
			throw e;
		}
		finally{
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		} 
		return ret;	
	}

	/**
	 * Same capture, joined to WfSynchRobotTemplate. setCaptureDataInHash loads each robot to check
	 * whether its synch type is OBJECT_EVENT.
	 */
	private static boolean captureSyncRobotExpr(Connection con)throws Exception{
		logger.debug("====> StandardWfExternalizeService captureSyncRobotExpr: Begin");
		String exprBody, classnameKey, parentNodeId, tempType, nodeId,nodeTransition, exprBodyId;
		boolean ret = false;
		ResultSet rs = null;
		Statement stmt = null;
		try{
			String sqlAllNodesInProcess;
			Object rs1 =null;
			stmt = con.createStatement();
			String templateList = constructTemplateList();
			if(templateList == null){
				logger.debug("====> StandardWfExternalizeService  captureSyncRobotExpr: No process templates found!");
				return false;
			}
			else{

				sqlAllNodesInProcess = "select distinct WfSynchRobotTemplate.idA3parentTemplate, WfExpression.exprBody, WfExpression.classnamekeyA4, WfExpression.idA3A4, WfExpression.idA2A2, WfExpression.transition" +
				" from WfExpression, WfSynchRobotTemplate " +
				" where WfExpression.idA3A4=WfSynchRobotTemplate.idA2A2 and WfSynchRobotTemplate.idA3parentTemplate IN " + templateList ;

				logger.debug(	"====> StandardWfExternalizeService captureSyncRobotExpr: "
						 + "\n sqlAllNodesInProcess :"+sqlAllNodesInProcess);	

				rs = stmt.executeQuery(sqlAllNodesInProcess);
				while(rs.next()){					
					parentNodeId= rs.getString(1);
					exprBody = rs.getString(2);
					classnameKey = rs.getString(3);
					tempType = classnameKey.substring(classnameKey.lastIndexOf(".")+1);
					nodeId= rs.getString(4);
					exprBodyId= rs.getString(5);
					nodeTransition = rs.getString(6);
					setCaptureDataInHash(parentNodeId,exprBodyId, nodeId, tempType, nodeTransition, exprBody);
				}
			}			
			logger.debug("====> StandardWfExternalizeService captureSyncRobotExpr: Exit");
			ret = true;
		}
		catch(Exception e){
			logger.debug("====>Exception occured in  StandardWfExternalizeService captureSyncRobotExpr", e);				
			if (stmt != null)
				stmt.close();
			e.printStackTrace();
			rs = null;
			stmt = null;
			throw e;
		}
		finally{
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		} 
		return ret;	
	}

	/**
	 * Same capture, joined to WfConnectorTemplate. Connectors match none of setCaptureDataInHash's
	 * type checks, so no template object is loaded for them.
	 */
	private static boolean captureConnectorExpr(Connection con)throws Exception{
		logger.debug("====> StandardWfExternalizeService  captureConnectorExpr Begin");
		String exprBody, classnameKey, parentNodeId, tempType, nodeId,nodeTransition, exprBodyId;
		boolean ret = false;
		ResultSet rs = null;
		Statement stmt = null;
		try{
			String sqlAllNodesInProcess;
			Object rs1 =null;
			stmt = con.createStatement();
			String templateList = constructTemplateList();
			if(templateList == null){
				logger.debug(	"====> StandardWfExternalizeService =>captureConnectorExpr: No process templates found!");
				return false;
			}
			else{
				sqlAllNodesInProcess = "select distinct WfConnectorTemplate.idA3parentTemplate, WfExpression.exprBody, WfExpression.classnamekeyA4, WfExpression.idA3A4, WfExpression.idA2A2, WfExpression.transition" +
				" from WfExpression, WfConnectorTemplate " +
				" where WfExpression.idA3A4=WfConnectorTemplate.idA2A2 and WfConnectorTemplate.idA3parentTemplate IN " + templateList ;

				logger.debug("====> StandardWfExternalizeService captureConnectorExpr: "
						 + "\n sqlAllNodesInProcess :"+sqlAllNodesInProcess);	

				rs = stmt.executeQuery(sqlAllNodesInProcess);
				while(rs.next()){					
					parentNodeId= rs.getString(1);
					exprBody = rs.getString(2);
					classnameKey = rs.getString(3);
					tempType = classnameKey.substring(classnameKey.lastIndexOf(".")+1);
					nodeId= rs.getString(4);
					exprBodyId= rs.getString(5);
					nodeTransition = rs.getString(6);
					setCaptureDataInHash(parentNodeId,exprBodyId, nodeId, tempType, nodeTransition, exprBody);
				}
			}			
			logger.debug("====> StandardWfExternalizeService captureConnectorExpr: Exit");
			ret = true;
		}
		catch(Exception e){
			logger.debug("====>Exception occured in StandardWfExternalizeService captureConnectorExpr", e);				
			if (stmt != null)
				stmt.close();
			e.printStackTrace();
			rs = null;
			stmt = null;
			throw e;
		}
		finally{
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		} 
		return ret;	
	}

	/**
	 * Captures expressions owned directly by the captured process and block templates. The owner
	 * id is therefore passed as both the parent id and the node id.
	 */
	private static boolean captureProcessExpr(Connection con)throws Exception{
		logger.debug("====> StandardWfExternalizeService =>captureProcessExpr:Begin");
		String exprBody, classnameKey, tempType, nodeId,nodeTransition, exprBodyId;
		boolean ret = false;
		ResultSet rs = null;
		Statement stmt = null;

		try{
			String sqlAllNodesInProcess;
			Object rs1 =null;
			stmt = con.createStatement();
			String templateList = constructTemplateList();

			if(templateList == null){				
					logger.debug("====> StandardWfExternalizeService =>captureProcessExpr No process templates found!");
					return false;
			}
			else{
				// There is no join here: the owner id itself must be in the list, and the list
				// holds the ids that captureProcessTemplates and captureBlockTemplates stored in
				// map 1.
				sqlAllNodesInProcess = "select distinct WfExpression.exprBody, WfExpression.classnamekeyA4, WfExpression.idA3A4, WfExpression.idA2A2, WfExpression.transition" +
				" from WfExpression" +
				" where WfExpression.idA3A4 IN " + templateList ;

				logger.debug("====>StandardWfExternalizeService =>captureProcessExpr: "
						 + "\n sqlAllNodesInProcess :"+sqlAllNodesInProcess);	

				rs = stmt.executeQuery(sqlAllNodesInProcess);
				while(rs.next()){					
					exprBody = rs.getString(1);
					classnameKey = rs.getString(2);
					tempType = classnameKey.substring(classnameKey.lastIndexOf(".")+1);
					nodeId= rs.getString(3);
					exprBodyId= rs.getString(4);
					nodeTransition = rs.getString(5);
					setCaptureDataInHash(nodeId,exprBodyId, nodeId, tempType, nodeTransition, exprBody);
				}
			}			
			logger.debug("====>StandardWfExternalizeService =>captureProcessExpr: Exit");
			ret = true;
		}
		catch(Exception e){
			logger.debug("====>Exception occured in StandardWfExternalizeService =>captureProcessExpr",e);
			if (stmt != null)
				stmt.close();
			e.printStackTrace();
			rs = null;
			stmt = null;
			throw e;
		}
		finally{
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		} 
		return ret;
	}
	/**
	 * Fills map 1 and the template-type map with process template ids, and collects each
	 * template's variables. It returns true only if at least one id loaded as a WfProcessTemplate,
	 * and captureData stops when it returns false.
	 */
	private static boolean captureProcessTemplates(Connection con)throws Exception{
		logger.debug("====>StandardWfExternalizeService =>captureProcessTemplates Begin");
		String templateId;
		WfTemplateObject template_obj;
		boolean templateDataFound = false;
		ResultSet rs = null;
		Statement stmt = null;
		try{
			String sqlAllNodesInProcess;
			Object rs1 =null;
			stmt = con.createStatement();
			// In latest mode, only the given template matches, and only when its latest-iteration
			// flag is set and its checkout state is 'wrk' or 'c/i'. Otherwise every iteration
			// sharing the template's master is taken.
			if(WFExternProperties.isLatestIteration()){

				sqlAllNodesInProcess = "select distinct WfProcessTemplate.idA2A2, WfProcessTemplate.latestiterationInfo, WfProcessTemplate.statecheckoutInfo" +
				" from WfProcessTemplate,WfProcessTemplateMaster" +
				" where WfProcessTemplate.latestiterationInfo=1 and WfProcessTemplate.idA2A2 like '" + WFExternProperties.getWorkflowTemplate().getPersistInfo().getObjectIdentifier().getId() + "'" +
				" and WfProcessTemplate.idA3masterReference=WfProcessTemplateMaster.idA2A2 and (statecheckoutInfo = 'wrk' or statecheckoutInfo = 'c/i')" ;

				logger.debug("====>StandardWfExternalizeService =>captureProcessTemplates: "
						 + "\n sqlAllNodesInLatestProcess :"+sqlAllNodesInProcess);	

				rs = stmt.executeQuery(sqlAllNodesInProcess);
			}else{
				sqlAllNodesInProcess = "select distinct WfProcessTemplate.idA2A2" +
				" from WfProcessTemplate, WfProcessTemplateMaster" +
				" where WfProcessTemplate.idA3masterReference= " + WFExternProperties.getWorkflowTemplate().getMaster().getPersistInfo().getObjectIdentifier().getId();

				logger.debug("====>StandardWfExternalizeService =>captureProcessTemplates: "
						 + "\n sqlAllNodesInNonLatestProcess :"+sqlAllNodesInProcess);	

				rs = stmt.executeQuery(sqlAllNodesInProcess);
			}

			while(rs.next()){					
				templateId = rs.getString(1);

				// Each id is loaded again as an object, so only rows that can be read as a
				// WfProcessTemplate are added to map 1.
				template_obj = getNodeTemplateObject(Long.valueOf(templateId), "WfProcessTemplate");
				if(template_obj!= null){ 
					templateDataFound = true;
					// Id → id entries in map 1 are what constructTemplateList turns into the IN
					// list for every later expression query.
					WFExternProperties.setHashData(1, templateId, templateId);
					WFExternProperties.setHashDataForTemplateType(templateId, "WfProcessTemplate");
					collectVariableData(template_obj, templateId, true);
				}
			}				
			logger.debug("====>StandardWfExternalizeService =>captureProcessTemplates: Exit");
		}
		catch(Exception e){
			logger.debug( "====>Exception occured in StandardWfExternalizeService captureProcessTemplates", e);
			if (stmt != null)
				stmt.close();
			e.printStackTrace();
			rs = null;
			stmt = null;
			throw e;
		}
		finally{
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		} 
		return templateDataFound;
	}

	/**
	 * Collects blocks directly under the collected process templates and follows each block's
	 * nested blocks at every level; it returns true even when no block exists, so a process without
	 * blocks does not stop the capture.
	 */
	private static boolean captureBlockTemplates(Connection con)throws Exception{
		logger.debug("====>StandardWfExternalizeService =>captureBlockTemplates : Begin");
		String blockId,nestedBlockId;
		boolean templateDataFound = true;
		ResultSet rs = null;
		Statement stmt = null;
		try{
			String sqlAllNodesInProcess;

			stmt = con.createStatement();
			Object rs1 =null;
			// In latest mode, the top-level blocks are those whose parent is the given template.
			// Otherwise they are the blocks whose parent is any iteration of the same master.
			if(WFExternProperties.isLatestIteration()){
				sqlAllNodesInProcess = "select distinct WfBlockTemplate.idA2A2" +
				" from WfBlockTemplate" +
				" where WfBlockTemplate.classnamekeyparentTemplate like 'wt.workflow.definer.WfProcessTemplate' and WfBlockTemplate.idA3parentTemplate='"+WFExternProperties.getWorkflowTemplate().getPersistInfo().getObjectIdentifier().getId()+"'"; 


				logger.debug("====>StandardWfExternalizeService =>captureBlockTemplates: "
						 + "\n sqlAllNodesInLatestProcess :"+sqlAllNodesInProcess);	

				rs = stmt.executeQuery(sqlAllNodesInProcess);
			}
			else{
				sqlAllNodesInProcess = "select distinct WfBlockTemplate.idA2A2" +				
				" from WfBlockTemplate, WfProcessTemplate" +
				" where WfBlockTemplate.classnamekeyparentTemplate like 'wt.workflow.definer.WfProcessTemplate' and WfBlockTemplate.idA3parentTemplate=WfProcessTemplate.idA2A2 and WfProcessTemplate.idA3masterReference="+ WFExternProperties.getWorkflowTemplate().getMaster().getPersistInfo().getObjectIdentifier().getId();

				logger.debug("====>StandardWfExternalizeService =>captureBlockTemplates: "
						 + "\n sqlAllNodesInNonLatestProcess :"+sqlAllNodesInProcess);	

				rs = stmt.executeQuery(sqlAllNodesInProcess);
			}
			while(rs.next()){					
				blockId = rs.getString(1);
				// The array holds at most 100 ids; more than 99 blocks nested under one block throw
				// ArrayIndexOutOfBoundsException.
				String[] nestedBlockIDs =new String[100];
				nestedBlockIDs[0]= blockId;
				int count = 1;
				Vector<String> pendingBlocks = new Vector<String>();
				// blockId becomes "" once no nested block is left to visit
				while(blockId!=""){
					WfTemplateObject template_obj = getNodeTemplateObject(Long.valueOf(blockId),"WfBlockTemplate");
					if(template_obj!= null){ 
						templateDataFound = true;
						// Each block, at any depth, goes into map 1 like a process template, so
						// expressions owned by the block are picked up by captureProcessExpr.
						WFExternProperties.setHashData(1, blockId, blockId);
						WFExternProperties.setHashDataForTemplateType(blockId, "WfBlockTemplate");
						collectVariableData(template_obj, blockId, true);
					}
					pendingBlocks.addAll(getNestedBlocks(con,blockId));
					nestedBlockId = pendingBlocks.isEmpty() ? "" : pendingBlocks.remove(0);
					blockId = nestedBlockId;
					nestedBlockIDs[count] = nestedBlockId;
					count  = count+1;
				}
				System.out.println("nestedBlockIDs = "+ nestedBlockIDs);
			}				
			logger.debug("====>StandardWfExternalizeService =>captureBlockTemplates: Exit");
		}
		catch(Exception e){
			logger.debug("====>Exception occured in StandardWfExternalizeService captureBlockTemplates", e);
			if (stmt != null)
				stmt.close();
			e.printStackTrace();
			rs = null;
			stmt = null;
			throw e;
		}
		finally{
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		} 
		return templateDataFound;
	}

	/**
	 * Returns the ids of all blocks whose parent is blockId, or an empty list when none exists.
	 */
	private static Vector<String> getNestedBlocks(Connection con,String blockId)throws SQLException{
		ResultSet nestedBlockrs;

		Object rs1 =null;
		Statement stmt= con.createStatement();
		Vector<String> nestedBlocks = new Vector<String>();
		// Child blocks are matched on the parent id alone, so nested blocks at every depth are
		// found one level per call.
		nestedBlockrs = stmt.executeQuery("select idA2A2 from WfBlockTemplate where idA3parentTemplate=" + blockId);
		while (nestedBlockrs.next())
		{
			nestedBlocks.add(nestedBlockrs.getString(1));
		}
		if (stmt != null)
			stmt.close();
		if(nestedBlockrs != null)
			nestedBlockrs.close();

		return nestedBlocks;
	}
	
	/**
	 * Runs the capture steps in a fixed order and stops at the first one that returns false.
	 * Process and block templates must come first, because the expression steps build their IN
	 * list from the template ids those two steps store.
	 */
	private static boolean captureData(Connection con) throws Exception {
		logger.debug("====>StandardWfExternalizeService =>captureData:Begin");
		boolean ret = false; 
		try{
			if(!captureProcessTemplates(con)){
				return false;
			}else if(!captureBlockTemplates(con)){
				return false;
			}else if(!captureProcessExpr(con)){
				return false;
			}else if(!captureConnectorExpr(con)){
                return false;
			}else if(!captureSyncRobotExpr(con)){
                return false;
			}else if(!captureAssignedActivityExpr(con)){
				return false;
			}else if(!captureAdhocAssignedActivityExpr(con)){
                return false;
			}else if(!captureExprRobotExpr(con)){
                return false;
	        }
			logger.debug("====>StandardWfExternalizeService => captureData: Exit");
		}catch(Exception e) {
			logger.debug("====>Exception occured in StandardWfExternalizeService => captureData", e);
			e.printStackTrace();
			throw e;
		}
		ret = true;
		return ret; 
	}
	/**
	 * Valid only when the process's expression code map has an entry for its id without
	 * "NO_EXPRESSIONS", and every block has a non-empty expression code map, with an entry for the
	 * block's id; any exception leaves the result false.
	 */
	private boolean validatePreconditionsForExternLatestIteration(WfProcessTemplate pt, String packageName){
		logger.debug("====>StandardWfExternalizeService =>validatePreconditionsForExternLatestIteration:Begin");
		
		boolean validProcesses = false;
		boolean validBlocks = false;
		try
		{
			Long templateId = getId(pt);
			if(pt.getContextSignature() != null){

				// The expression code map can be held on the loaded context signature. When it is
				// absent there, it is read from the inline blob column.
				HashMap wfExpCode = pt.getContextSignature().getWfExpCode();
				if(wfExpCode == null)
				{
					//The WfProcessTemplate might have a contextSignature inline blob
					// We get it directly from the database- wfExpcode needs to be deserialized to get it                						

					wfExpCode = getWfExpCodeFromInlineBlob("WfProcessTemplate",templateId,"contextSignature", "blob$contextSignature");

				}

				logger.debug("====>StandardWfExternalizeService =>validatePreconditionsForExternLatestIteration: WfProcessTemplate ");
				if(wfExpCode != null && !wfExpCode.isEmpty())
				{                				
					if(wfExpCode.get("WFExtExp_"+templateId)!= null){
						// A process is valid only when its own entry does not contain
						// "NO_EXPRESSIONS". A missing entry or an empty map leaves it false.
						validProcesses  = ((String)wfExpCode.get("WFExtExp_"+templateId)).contains("NO_EXPRESSIONS")?false:true;

					}
				}
				else
					validProcesses = false;
			}
			// get all blocks within this process
			QueryResult qrBlocks = getWfTemplateBlocks(pt);
			if (qrBlocks.size() > 0)
			{
				while (qrBlocks.hasMoreElements())
				{
					WfBlockTemplate block = (WfBlockTemplate)qrBlocks.nextElement();						
					HashMap wfExpCode = block.getContextSignature().getWfExpCode(); 
					templateId = getId(block);
					if(wfExpCode == null)
					{
						//The WfBlock might have a contextSignature inline blob
						// We get it directly from the database- wfExpcode needs to be deserialized to get it                						

						wfExpCode = getWfExpCodeFromInlineBlob("WfBlockTemplate",templateId,"contextSignature", "blob$contextSignature");

					}
					logger.debug("====>StandardWfExternalizeService =>validatePreconditionsForExternLatestIteration: WfBlockTemplate  ");
					// A block with no expression code map, or an empty one, makes the blocks
					// invalid and ends the loop.
					if(wfExpCode ==null || wfExpCode.isEmpty())
					{
						validBlocks = false;
						break;
					}
					else
					{
						if(wfExpCode.get("WFExtExp_"+templateId)!= null)
							validBlocks = true;
					}
				}
			}
			else//no blocks exist
				validBlocks = true;
			
		

			logger.debug("====>StandardWfExternalizeService =>validatePreconditionsForExternLatestIteration:Exit");
		}
		catch(Exception e){

			logger.debug("====>Exception occured in StandardWfExternalizeService =>validatePreconditionsForExternLatestIteration:Exit",e);
			e.printStackTrace();
		}
		catch(Throwable e)
		{
		}
		// Both flags must be true. A process without a context signature, or any exception above,
		// leaves the result false.
		return validProcesses && validBlocks;
	}
	/**
	 * Reads one template row by id and deserializes its inline context signature to get the
	 * expression code map. It returns null when no row has that id. For example,
	 * WfProcessTemplate, 123, contextSignature and blob$contextSignature produce "Select
	 * idA2A2,classnameA2A2,contextSignature, blob$contextSignature From WfProcessTemplate where
	 * idA2A2= 123".
	 */
	private HashMap getWfExpCodeFromInlineBlob(String className, Long templateId, String internalName, String typeName)
	throws Throwable
	{
		Object obj = null;
		ResultSet rs = null;
		Statement stmt = null;
		String sqlQuery = null;
		Connection con = null;
		WTResultSet results = null;

		con = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();
		sqlQuery = "Select idA2A2,classnameA2A2," + internalName + ", " + typeName + " From " + className + " where idA2A2= " + templateId;

		stmt = con.createStatement();
		rs = stmt.executeQuery(sqlQuery);

		// The table maps the selected columns to their positions 1 to 4, so WTResultSet can locate
		// the inline object column and its type column by name.
		Hashtable ht = new Hashtable(1);
		ht.put("IDA2A2",new Integer(1));
		ht.put("CLASSNAME",new Integer(2));
		ht.put(internalName,new Integer(3));
		ht.put(typeName,new Integer(4));				
		results = new WTResultSet(rs,ht);


		if(results.next())
		{
			obj = results.getInlineObject(internalName, typeName);
			results.close();
			rs.close();
			stmt.close();

		}
		else
		{
			return null;
		}        

		// The inline object is cast to ProcessDataInfo, so a row whose column holds another type
		// throws ClassCastException, which the caller catches.
		return ((ProcessDataInfo)obj).getWfExpCode();
	}
	private QueryResult getWfTemplateBlocks(WfProcessTemplate pt)
	throws WTException
	{
		QuerySpec qs = new QuerySpec(WfBlockTemplate.class);
		// Blocks are matched by the parent template's object identifier, so only direct children
		// of this iteration are returned.
		SearchCondition sc = new SearchCondition(WfBlockTemplate.class,"parentTemplate.key","=",getOid(pt));

		qs.appendWhere(sc,new int[] {0});

		return PersistenceHelper.manager.find((StatementSpec)qs);                	
	}
	/**
	 * A reference yields its key and any other object is treated as a Persistable, so other types
	 * throw ClassCastException. Null yields null.
	 */
	private static ObjectIdentifier getOid(Object persistObj)
	{
		if (persistObj == null) return null;
		else if (persistObj instanceof ObjectReference)
		{
			return (ObjectIdentifier)((ObjectReference)persistObj).getKey();
		}
		else  return PersistenceHelper.getObjectIdentifier( (Persistable)persistObj) ;                            
	}	
	/**
	 * A null object gives 0 instead of an identifier. Otherwise the numeric id of the object's
	 * identifier is returned.
	 */
	private static long getId(Object obj)
	{
		if(obj == null) return 0;          
		return getOid(obj).getId();
	}
	/**
	 * Checks each iteration of the template's master with the single-iteration check, in the order
	 * allIterationsOf returns them, and stops at the first invalid one. A master with no
	 * iterations gives false.
	 */
	private boolean validatePreconditionsForExternAllIterations(WfProcessTemplate pt, String packageName)throws WTException{
		boolean retVal = false;		
		QueryResult qrNodes = VersionControlHelper.service.allIterationsOf(pt.getMaster());
		Enumeration enu = qrNodes.getEnumeration();

		while(enu.hasMoreElements())
		{
			// The parameter is reassigned on each pass, so the template passed in matters only
			// through its master.
			pt = (WfProcessTemplate)enu.nextElement();
			retVal = validatePreconditionsForExternLatestIteration(pt, packageName);
			if(!retVal) break;
		}
		return retVal;
	}
}
