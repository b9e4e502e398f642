/*
 * Holds the shared, all-static state for one externalization run of workflow expressions: the
 * output folders, built from wt.home and a package name, plus the current template, flags, status
 * messages and several maps keyed by template or expression node ID that collect generated names,
 * bodies and variable data. Every caller sees the same copy, because no field is per instance.
 * Most map setters keep the first value stored for a key and ignore later ones, while the
 * expression node ID map and the message maps accept more. initializeOutputFolders must run before
 * the directory getters return anything but null, and clearAllData empties the collections between
 * runs.
 */
package wt.workflow.externalize;

import java.io.File;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTProperties;
import wt.workflow.definer.WfProcessTemplate;

/**
 * Class to house all properties required for Externalization
 */

public class WFExternProperties {
    //log4j initialization
    private static final Logger logger=LogR.getLogger("wt.workflow.externalize");

    /**
     * Root Directory of WINDCHILL Installation
     */
    private static String INSTALL_DIR = null;
    /**
     * Output directory for the externalized Java code of the current package
     */
    private static String OUTPUT_DIR = null;
    /**
     * Base Directory for Externalisation code
     */
    private static String BASE_DIR_FOR_EXT_CODE = null;
    /**
     * Current Workflow Template
     */
    protected static WfProcessTemplate workflowTemplate;
    /**
     * Current packagename for the workflow Template
     */
    protected static String extPackageName="";
    /**
     * latestIteration starts as true and checkOutFlag as false; they are private, change only
     * through their setters below, and clearAllData leaves both untouched.
     */
    private static boolean latestIteration=true;
    private static boolean checkOutFlag=false;
    /**
     * Flag to check whether all iterations are to be externalized or not.
     */
    protected static boolean externAllIterations=false;

    /**
     * Functions used for UI to inform user about the current status of process.
     */
    private static HashMap<String,String> Message = new HashMap<>();
    /**
     * Both message maps are read through getters that return an empty string for a key never set;
     * clearAllData empties extStatusMessage but not Message, so Message entries carry over from
     * one run to the next.
     */
    private static HashMap<String,String> extStatusMessage = new HashMap<>();
    
    /**
     * Loads the local WTProperties when the class is first initialized; any Throwable is wrapped
     * in ExceptionInInitializerError, so the class fails to initialize and later uses of it throw
     * NoClassDefFoundError.
     */
    static
    {
      try
      {
        WTProperties.getLocalProperties();
      }
      catch(Throwable e)
      {
        throw new ExceptionInInitializerError(e);
      }
    }

    /**
     * Returns null until initializeOutputFolders has run; after that it is the base folder plus
     * one sub folder per package-name token.
     */
    public static String getOutputJavaDirectory() {
        return OUTPUT_DIR;
        }

    /**
     * Also null before initializeOutputFolders; once set it is wt.home/codebase/ext, whatever
     * package name was given.
     */
    public static String getOutputBaseDirectory() {
        return BASE_DIR_FOR_EXT_CODE;
        }

    public WFExternProperties() {
        }

    public static WfProcessTemplate getWorkflowTemplate() {
        return workflowTemplate;
        }

    public static void setWorkflowTemplate(WfProcessTemplate p_template) {
        workflowTemplate = p_template;
        }

    public static boolean isLatestIteration() {
        return latestIteration;
        }

    public static void setLatestIteration(boolean is_latestIteration) {
        latestIteration=is_latestIteration;
        }

    public static boolean getCheckOutFlag() {
        return checkOutFlag;
        }

    public static void setCheckOutFlag(boolean IsCheckedOut) {
        checkOutFlag=IsCheckedOut;
        }

    public static String getExtPackageName() {
        return extPackageName;
        }

    public static void setExtPackageName(String p_packageName) {
        extPackageName=p_packageName;
        }

    public static boolean isExternAllIterations() {
        return externAllIterations;
        }

    public static void setExternAllIterations(boolean is_externAllIterations) {
        externAllIterations=is_externAllIterations;
        }

    /**
     * put overwrites any earlier text under the same key, unlike most setters here, which keep the
     * first value.
     */
    public static void setMessage(String key, String message){
        Message.put(key, message);
        }

    /**
     * A key that was never set yields an empty string instead of null, so callers can concatenate
     * the result directly.
     */
    public static String getMessage(String key){
        String message = "";
        if (Message.containsKey(key))
            message = (Message.get(key)).toString();
        return message;
        }

    /**
     * Status of Workflow Expressions whether they are externalized and compiled correctly or not
     */
    public static String getExtStatusMessage(String key) {
        String retVal = "";
        if (extStatusMessage.containsKey(key))
            retVal = (extStatusMessage.get(key)).toString();
        return retVal;
    }

    /**
     * Overwrites the earlier status for the key, so only the latest message per key is kept until
     * clearAllData.
     */
    public static void setExtStatusMessage(String key, String msg) {
        extStatusMessage.put(key, msg);
        }

    /**
     * ExpressionNodeID to ExpressionCode holder
     */
    private static HashMap replaceExprCode = new HashMap();

    /**
     * The first code stored for a node ID wins; later calls with the same ID are ignored until
     * clearAllData clears the map, and the getter below returns an empty string for unknown IDs.
     */
    public static void setReplaceExprCode(String expressionNodeID, String expressionCode) {
        if (!replaceExprCode.containsKey(expressionNodeID)) {
            replaceExprCode.put(expressionNodeID, expressionCode);
        }
    }

    public static String getReplaceExprCode(String expressionNodeID) {
        String retVal = "";
        if (replaceExprCode.containsKey(expressionNodeID)) {
            retVal = replaceExprCode.get(expressionNodeID).toString();
        }
        return retVal;
    }

    /**
     * VariableBlock and ProcessVariableBlock hold the variable data
     * of Variables and Process Variables used in Templates;
     * key is Expression Node ID
     */

    private static HashMap VariableBlock = new HashMap();
    private static HashMap ProcessVariableBlock = new HashMap();

    /**
     * The flag picks one of two maps; the keys map is stored by reference, and only the first map
     * given for a node ID is kept in each block.
     */
    public static void setVariableData(String expressionNodeID, HashMap keys, boolean isProcessVariable) {
        if (isProcessVariable) {
            if (!ProcessVariableBlock.containsKey(expressionNodeID)) {
                   ProcessVariableBlock.put(expressionNodeID, keys);
            }
        } else {
            if (!VariableBlock.containsKey(expressionNodeID)) {
                VariableBlock.put(expressionNodeID, keys);
            }
        }
        }

    /**
     * An absent node ID yields a fresh empty map, so the caller never gets null and changes to it
     * are not stored; a present ID yields the stored map itself, so changes to it show up in later
     * lookups.
     */
    public static HashMap getVariableData(String expressionNodeID, boolean isProcessVariable) {
        HashMap retVal = new HashMap();
        if (isProcessVariable) {
            if (ProcessVariableBlock.containsKey(expressionNodeID)) {
                retVal = (HashMap)ProcessVariableBlock.get(expressionNodeID);
            }
        } else {
            if (VariableBlock.containsKey(expressionNodeID)) {
                retVal = (HashMap)VariableBlock.get(expressionNodeID);
            }
        }
        return retVal;
        }

    /**
     * Selector codes for getHash, getHashData and setHashData; any other integer makes getHash and
     * getHashData return null and makes setHashData do nothing.
     */
    protected static final int TEMPLATE_JAVA_NAME     = 1;
    protected static final int TEMPLATE_EXPR_NODE     = 2;
    protected static final int TEMPLATE_NODE_NAME     = 3;
    protected static final int TEMPLATE_EXPR_BODY     = 4;
    protected static final int TEMPLATE_ROUTING_TRANSITION_NAME_CACHE=5;

    /**
     * Shared names and code fragments for generating and storing externalized code; within this
     * class only CODEBASE and EXT_FOLDER are read, by initializeOutputFolders.
     */
    protected static final String JAVAFILEPREFIX = "WFExtExp";
    protected static final String JAVA_EXTENSION = ".java";
    protected static final String PACKAGE_NAME = "Package";
    protected static final String CODEGEN_RESULT_VARNAME = "wfAutoExternResult";
    protected static final String CODEGEN_EXCEPTION_VARNAME = "wfAutoExternException";
    protected static final String CODEGEN_UI_COMMENT_START = "/* Start externalized code. WARNING: Do NOT modify this code */";
    protected static final String CODEGEN_UI_COMMENT_END = "/* End externalized code */";
    protected static final String CODEGEN_METHOD_LEVEL_COMMENT = "// Externalized code for  - ";
    protected static final String CODEGEN_RETURN_STMT_COMMENT = "// Auto Generated - Do not modify after this point";
    protected static final String CODEGEN_IMPORTS = "java.util.*,java.io.*,wt.workflow.work.*,wt.fc.*,wt.epm.*,wt.vc.baseline.*,wt.doc.*,wt.part.*,java.sql.*";
    protected static final String CODEBASE = "codebase";
    protected static final String EXT_FOLDER = "ext";
    protected static final String VARCHAR_ATTR = "contextSignature";
    protected static final String BLOB_ATTR = "blob$contextSignature";
    protected static final String EXT_CODE_VAR_NAME = "externalizedExpressions";
    protected static final String EXT_CODE_VAR_TYPE = "java.lang.String";
    protected static final String EXT_LOG_FILE_NAME = "WfExternalization.log";

    /**
     * Template collections, keyed per template or node; each value is a Vector:
     * templateJavaName            - generated Java file name
     * templateExpressionNodeID    - expression node IDs
     * templateExpressionNodeName  - expression node names
     * templateExpressionBody      - generated expression body
     * templateRoutingTransitionMap - routing transition strings
     */

    private static HashMap templateJavaName     = new HashMap();
    private static HashMap templateExpressionNodeID        = new HashMap();
    private static HashMap templateExpressionNodeName      = new HashMap();
    private static HashMap templateExpressionBody= new HashMap();
    private static HashMap<String,Vector> templateRoutingTransitionMap = new HashMap();
    /**
     * Returns the live map, not a copy, so a caller that changes it changes the shared collection
     * that getHashData, setHashData and clearAllData work on.
     */
    public static HashMap getHash(int collectionType) {
        if (collectionType == TEMPLATE_JAVA_NAME)
            return templateJavaName;
        else if (collectionType == TEMPLATE_EXPR_NODE)
            return templateExpressionNodeID;
        else if(collectionType == TEMPLATE_NODE_NAME)
            return templateExpressionNodeName;
        else if(collectionType == TEMPLATE_EXPR_BODY)
            return templateExpressionBody;
        else if(collectionType == TEMPLATE_ROUTING_TRANSITION_NAME_CACHE)
           return templateRoutingTransitionMap;
        else
            return null;
    }


    /**
     * Returns the stored Vector itself, or null when the key is absent or the code is unknown; the
     * routing case calls get directly, which also gives null for a missing key.
     */
    public static Vector getHashData(int collectionType, String key) {
        Vector values=null;
        if (collectionType == TEMPLATE_JAVA_NAME) {
            if (templateJavaName.containsKey(key)){
                values=(Vector)templateJavaName.get(key);
            }
        } else if (collectionType == TEMPLATE_EXPR_NODE) {
            if (templateExpressionNodeID.containsKey(key)){
                 values=(Vector)templateExpressionNodeID.get(key);
            }
        } else if(collectionType == TEMPLATE_NODE_NAME) {
            if (templateExpressionNodeName.containsKey(key)){
                values=(Vector)templateExpressionNodeName.get(key);
            }
        } else if(collectionType == TEMPLATE_EXPR_BODY) {
             if (templateExpressionBody.containsKey(key)){
                values=(Vector)templateExpressionBody.get(key);
            }
        } else if(collectionType == TEMPLATE_ROUTING_TRANSITION_NAME_CACHE) {
             values= templateRoutingTransitionMap.get(key);
        }
        return values;
    }

    /**
     * Sets the value for the corresponding HashMap.
     * For templateExpressionNodeID, key may be repetative,
     * in that case, there will be a vector of objects.
     */
    public static void setHashData(int collectionType, String key,String value) {
        // For Java names, node names, bodies and routing transitions, only the first value per key
        // is kept, in a one-element Vector; for TEMPLATE_EXPR_NODE values pile up, so setting
        // "T1"→"n1" and then "T1"→"n2" leaves ["n1", "n2"] under "T1".
        if (collectionType == TEMPLATE_JAVA_NAME) {
            if (!templateJavaName.containsKey(key)) {
                   Vector vector=new Vector();
                   vector.add(value);
                   templateJavaName.put(key, vector);
            }
        } else if (collectionType == TEMPLATE_EXPR_NODE) {
            if (templateExpressionNodeID.containsKey(key)) {
                  // getHashData hands back the Vector already held in the map, so add updates the
                  // stored entry, and the put stores that same reference again.
                  Vector vector=getHashData(collectionType,key);
                  vector.add(value);
                  templateExpressionNodeID.put(key,vector);
            } else {
                   Vector vector=new Vector();
                   vector.add(value);
                   templateExpressionNodeID.put(key,vector);
            }
        } else if(collectionType == TEMPLATE_NODE_NAME) {
            if (!templateExpressionNodeName.containsKey(key)) {
                Vector vector=new Vector();
                vector.add(value);
                templateExpressionNodeName.put(key,vector);
            }
        } else if(collectionType == TEMPLATE_EXPR_BODY) {
            if (!templateExpressionBody.containsKey(key)) {
                Vector vector=new Vector();
                vector.add(value);
                templateExpressionBody.put(key,vector);
            }
        } else if(collectionType == TEMPLATE_ROUTING_TRANSITION_NAME_CACHE) {

            if(templateRoutingTransitionMap==null)
                templateRoutingTransitionMap = new HashMap();

            if (!templateRoutingTransitionMap.containsKey(key)) {
                Vector vector=new Vector();
                vector.add(value);
                templateRoutingTransitionMap.put(key,vector);
            }
        }
    }

    /**
     * Maps a template name to its type; the first type given for a name is kept, and the getter
     * below returns an empty string when none is stored.
     */
    private static HashMap templateType = new HashMap();
    public static void setHashDataForTemplateType(String templateName, String type) {
         if (!templateType.containsKey(templateName)) {
             templateType.put(templateName, type);
         }
    }
    public static String getHashDataForTemplateType(String templateName) {
        String type="";
        if (templateType.containsKey(templateName)) {
            type=(String)templateType.get(templateName);
        }
        return type;
    }

    /**
     * The getter returns the live map and the setter swaps in the caller's map, so later reads,
     * and the emptying in clearAllData, act on whichever map was set last.
     */
    private static HashMap<String,String> wfExpCodeHashMap= new HashMap();
    public static HashMap<String, String> getWfExpCodeHashMap() {
        return wfExpCodeHashMap;
    }

    public static void setWfExpCodeHashMap(HashMap<String, String> aWfExpCodeHashMap) {
        wfExpCodeHashMap = aWfExpCodeHashMap;
    }

    /**
     * clean all collections
     */

    public static void clearAllData() {

        // Each collection is emptied by iterating the key set of a clone while removing from the
        // original, which avoids the ConcurrentModificationException of removing from a map during
        // its own iteration; the outcome for each map is the same as clear().
        if (!templateJavaName.isEmpty()) {
            for (Object key : ((HashMap)templateJavaName.clone()).keySet()) {
                if (templateJavaName.containsKey(key)) {
                    templateJavaName.remove(key);
                }
            }
        }
        if (!templateExpressionNodeID.isEmpty()) {
            for (Object key : ((HashMap)templateExpressionNodeID.clone()).keySet()) {
                if (templateExpressionNodeID.containsKey(key)) {
                    templateExpressionNodeID.remove(key);
                }
            }
        }
        if (!templateExpressionNodeName.isEmpty()) {
            for (Object key : ((HashMap)templateExpressionNodeName.clone()).keySet()) {
                if (templateExpressionNodeName.containsKey(key)) {
                   templateExpressionNodeName.remove(key);
                }
            }
        }
        if (!templateExpressionBody.isEmpty()) {
            for (Object key : ((HashMap)templateExpressionBody.clone()).keySet()) {
                if (templateExpressionBody.containsKey(key)) {
                   templateExpressionBody.remove(key);
                }
            }
        }

        if (!VariableBlock.isEmpty()) {
            for (Object key : ((HashMap)VariableBlock.clone()).keySet()) {
                if (VariableBlock.containsKey(key)) {
                   VariableBlock.remove(key);
                }
            }
        }

        if (!ProcessVariableBlock.isEmpty()) {
            for (Object key : ((HashMap)ProcessVariableBlock.clone()).keySet()) {
                if (ProcessVariableBlock.containsKey(key)) {
                   ProcessVariableBlock.remove(key);
                }
            }
        }

        if (!templateType.isEmpty()) {
            for (Object key : ((HashMap)templateType.clone()).keySet()) {
                if (templateType.containsKey(key)) {
                   templateType.remove(key);
                }
            }
        }
                
        if (!wfExpCodeHashMap.isEmpty()) {
            for (String key : ((HashMap<String,String>)wfExpCodeHashMap.clone()).keySet()) {
                if (wfExpCodeHashMap.containsKey(key)) {
                   wfExpCodeHashMap.remove(key);
                }
            }
        }
        
        if (!extStatusMessage.isEmpty()) {
            for (String key : ((HashMap<String,String>)extStatusMessage.clone()).keySet()) {
                if (extStatusMessage.containsKey(key)) {
                   extStatusMessage.remove(key);
                }
            }
        }
        
        // replaceExprCode and the routing map are cleared directly; the Message map, the
        // directories, the template, the package name and the flags are not reset here and carry
        // into the next run.
        replaceExprCode.clear();

        if(templateRoutingTransitionMap!=null){
            templateRoutingTransitionMap.clear();
        }
    }

    /**
     * Sets the base directory (wt.home/codebase/ext) and the output directory,
     * which appends one sub directory per token of the dotted package name.
     */
    protected static void initializeOutputFolders(String packageName) throws Exception {
        // Reads wt.home, or an empty string if it is unset, and builds the base folder from it;
        // e.g. wt.home "/opt/wt" and package "com.example.wf" on Unix give base
        // "/opt/wt/codebase/ext" and output "/opt/wt/codebase/ext/com/example/wf". With wt.home
        // unset, the base starts at the separator: "/codebase/ext". No folder is created here.
        try {
            INSTALL_DIR = WTProperties.getLocalProperties().getProperty("wt.home", "");
            logger.debug("WFExternProperties=>static block : #INSTALL_DIR# "+INSTALL_DIR);
            StringTokenizer tokens = new StringTokenizer(packageName, ".");
            String tempDir = INSTALL_DIR + File.separator + CODEBASE + File.separator + EXT_FOLDER;
            BASE_DIR_FOR_EXT_CODE=tempDir;
            String directory = null;
            while (tokens.hasMoreElements()) {
                directory = tokens.nextToken().trim();
                // StringTokenizer skips empty tokens, so "a..b" still gives two folders, a and b;
                // a token of only spaces trims to an empty string and is skipped as well.
                if (directory != null && !directory.equals(""))
                    tempDir = tempDir + File.separator + directory;
                }

            logger.debug("WFExternProperties=>initializeOutputFolder: looking for :"+tempDir );

            OUTPUT_DIR = tempDir;

        } catch(Exception e) {
            logger.debug("Exception occured in WFExternProperties=>initializeOutputFolder",e);
            throw e;
        }
        }

    /**
     * Returns the live status map, so changes made through it are seen by
     * getExtStatusMessage(String) and are emptied by clearAllData.
     */
    public static HashMap<String, String> getExtStatusMessage() {
        return extStatusMessage;
    }
    
    /**
     * Live map from expression node ID to the keys map given to setVariableData for ordinary
     * variables.
     */
    public static HashMap getVariableBlock() {
        return VariableBlock;
    }
    
    /**
     * Live map from expression node ID to the keys map given to setVariableData for process
     * variables.
     */
    public static HashMap getProcessVariableBlock() {
        return ProcessVariableBlock;
    }
}
