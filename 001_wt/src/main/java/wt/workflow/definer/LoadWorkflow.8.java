package wt.workflow.definer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.clients.workflow.definer.WfConnectorTemplateEditor;
import wt.clients.workflow.definer.WfContainerTemplateEditor;
import wt.clients.workflow.definer.WfInternalMethodTemplateEditor;
import wt.clients.workflow.definer.WfTemplateObjectEditor;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.PersistenceHelper;
import wt.lifecycle.State;
import wt.load.LoadServerHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipalReference;
import wt.project.ActorRole;
import wt.project.Role;
import wt.query.DateHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfAssigneeNotification;
import wt.workflow.engine.WfConnectorAction;
import wt.workflow.engine.WfConnectorEvent;
import wt.workflow.engine.WfDueDate;
import wt.workflow.engine.WfDuration;
import wt.workflow.engine.WfEmailAttachmentType;
import wt.workflow.engine.WfEmailAttachments;
import wt.workflow.engine.WfExternalRecipientList;
import wt.workflow.engine.WfInstruction;
import wt.workflow.engine.WfTransition;
import wt.workflow.work.WfActorRoleAssignee;
import wt.workflow.work.WfAssignee;

@SuppressWarnings({"unused", "unchecked", "cast", "rawtypes"})
public class LoadWorkflow
{

    // When true, failure messages also print the full input record.
    private static boolean VERBOSE = false;

    private static final Logger logger = Logger.getLogger( LoadWorkflow.class.getName() );

    private static String name;
    // While true, the load methods below do nothing and still return true. Being static, it
    // applies to every load in this JVM.
    private static boolean IS_CHECKED_OUT_CHG_WF = false;

    private static PermissionSet getPermissionSet(String value, Hashtable record, Hashtable reference, int row) {
        //retrieve initial permissions set - if not set just use default permission set
        long longPSet = getLong(value, record, reference, row);
        // A stored value of 0 means no permissions were given, so the default set is used.
        PermissionSet pSet = new PermissionSet();
        if (longPSet != 0) {
            pSet = new PermissionSet(longPSet);
        }
        return pSet;
    }


    /**
     * Create a WfExpression object for the specified expression of a
     * router template. If the specified expression is null,
     * then null is returned.  Before creating the
     * WfExpression, each occurrence of @ is replaced with a line break,
     * and each occurrence of # is replaced with a comma.
     *
     * @param exprBody an expression sufficient to determine the next
     * activity or activities
     *
     * @param template the template for which this expression is being created
     */
    private static WfExpression createExpression(String exprBody, WfNodeTemplate template) throws WTException {
        if (exprBody == null) {
            return null;
        } else {
            // Every router expression is created under the fixed name "_ROUTER_EXPRESSION_".
            WfExpression expression = WfExpression.newWfExpression(template, "_ROUTER_EXPRESSION_");
            expression.setExprBody(replaceSpecialCharacters(exprBody));
            return expression;
        }
    }


    /**
     * Return an Object that represents the value of type "Class" as
     * it was before it had been persisted.
     *
     * @param stringValue the String representation of the value
     *
     * @param strClass the name of the fully qualified persistent Class of the resulting value
     *
     * @return Object that is of type "Class" whose value is represented by the String
     */
	public static Object deriveDefaultVariableValue (String stringValue, String strClass) throws WTException
		{
			Object res = null;
			try
			{
				// A null strClass fails here and, like every other exception in this method, is
				// rethrown as a WTException after message 1007 is printed.
				if(strClass.equals("Vector") || strClass.equals("java.util.Vector"))
				{
					// stringValue is ignored; the default is always an empty Vector.
					res = new Vector();
				}
				else if(strClass.equals("boolean") || strClass.equals("java.lang.Boolean"))
				{
					// Only the exact text "true" gives true; any other text, including "TRUE",
					// gives false. A null stringValue fails here.
					if (stringValue.equals("true"))
						res = new Boolean(true);
					else
						res = new Boolean(false);
				}
				else if(strClass.equals("byte") || strClass.equals("java.lang.Byte"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new Byte(stringValue);
				}
				else if(strClass.equals("char") || strClass.equals("java.lang.Character"))
				{
					// Only the first character is kept, so an empty string fails and "abc" gives
					// 'a'.
					if (stringValue == null)
						res = null;
					else
						res = new Character(stringValue.charAt(0));
				}
				else if(strClass.equals("double") || strClass.equals("java.lang.Double"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new Double(stringValue);
				}
				else if(strClass.equals("float") || strClass.equals("java.lang.Float"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new Float(stringValue);
				}
				else if(strClass.equals("int") || strClass.equals("java.lang.Integer"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new Integer(stringValue);
				}
				else if(strClass.equals("long") || strClass.equals("java.lang.Long"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new Long(stringValue);
				}
				else if(strClass.equals("short") || strClass.equals("java.lang.Short"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new Short(stringValue);
				}
				else if(strClass.equals("java.lang.String"))
				{
					res = replaceSpecialCharacters(stringValue);
				}
				else if(strClass.equals("java.net.URL"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new URL(replaceSpecialCharacters(stringValue));
				}
				else if(strClass.equals("Date"))
				{
					res = new DateHelper(stringValue).getDate();
				}
				else if(strClass.equals("java.util.Date"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new Date(stringValue);
				}
				else if(strClass.equals("wt.lifecycle.State"))
				{
					if (stringValue == null)
						res = null;
					else
						res = State.toState(stringValue);
				}
				else if(strClass.equals("wt.project.Role"))
				{
					if (stringValue == null)
						res = null;
					else
						res = Role.toRole(stringValue);
				}
				else if(strClass.equals("wt.org.WTPrincipalReference"))
				{
					if (stringValue == null)
						res = null;
					else
						res = WTPrincipalReference.newWTPrincipalReference(OrganizationServicesHelper.manager.getPrincipal(stringValue));
				}
				else if(strClass.equals("wt.project.ActorRole"))
				{
					if (stringValue == null)
						res = null;
					else
						res = ActorRole.toActorRole(stringValue);
				}
				else if(strClass.equals("wt.workflow.engine.WfDueDate"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new WfDueDate(replaceSpecialCharacters(stringValue));
				}
				else if(strClass.equals("wt.workflow.engine.WfDuration"))
				{
					if (stringValue == null)
						res = null;
					else
					       res = new WfDuration(stringValue);
				}
				else if(strClass.equals("wt.workflow.engine.WfAssigneeNotification"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new WfAssigneeNotification(replaceSpecialCharacters(stringValue));
				}
				else if (strClass.equals("wt.workflow.engine.WfInstruction")) {
					if (stringValue == null)
						res = null;
					else
						res = new WfInstruction(replaceSpecialCharacters(stringValue));
				}				
				//external email recipients, given as [a,b,...]
				else if (strClass.equals("wt.workflow.engine.WfExternalRecipientList")) {
					if (stringValue == null) {
						res = null;
					} else {
						String[] recipientList = null;
						String processedValue = replaceSpecialCharacters(stringValue);
						// Only the text between the first '[' and the first ']' is used. '#' has
						// already become ',', so "[x#y]" yields the recipients "x" and "y",
						// untrimmed. Without brackets, a null list is passed on.
						if (processedValue != null && processedValue.contains("[") && processedValue.contains("]")) {
							processedValue = processedValue.substring(processedValue.indexOf("[") + 1, processedValue.indexOf("]"));
							StringTokenizer stringTokenizer = new StringTokenizer(processedValue, ",");
						    int tokenCount = stringTokenizer.countTokens();
						    recipientList = new String[tokenCount];
							for (int i=0; i < tokenCount; i++) {
								recipientList[i] = stringTokenizer.nextToken();
							}
						} 
						res = new WfExternalRecipientList(recipientList);	
					}
				}
				else if(strClass.equals("wt.workflow.engine.WfEmailAttachments")){
					// A null or empty value leaves an empty attachments object rather than null.
					res = new WfEmailAttachments();
					String processedValue = replaceSpecialCharacters(stringValue);
					if (processedValue != null && processedValue.length() > 0) {
						 res = parseString((WfEmailAttachments)res, processedValue);
					}
								
				}
				else
				{
					// Any other class must be loadable and is treated as an enumerated type. Blank
					// or unloadable names are rejected, and the rejection ends up wrapped in a
					// WTException by the catch below.
					if(strClass.trim().equals(""))
					{
						throw new IllegalArgumentException();
					}
					else
					{
						Class c = loadClass (strClass);
						if (c != null)
							res = EnumeratedTypeUtil.toEnumeratedType(strClass, stringValue);
						else if (c == null)
							throw new IllegalArgumentException();
					}
				}
			}
			catch(Exception throwable)
			{
                String msg = WTMessage.getLocalizedMessage ( "wt.workflow.definer.definerResource", "1007", null );
                LoadServerHelper.printMessage ( msg );
                logger.error("",throwable);
				throw new WTException(throwable);
			}
			return res;
		}

    /**
     * This method replaces special characters in the specified property string
     * value: @ becomes a line break and # becomes a comma, unless escaped
     * with a backslash.
     *
     * @param orig_str the property value to be processed
     */
    public static String replaceSpecialCharacters(String orig_str) {
        String processed_str = orig_str;
        if (processed_str != null) {
            // '@' is handled before '#'. Each pass only looks for its own character, so an escaped
            // "\#" survives the first pass and is resolved in the second.
            processed_str = unmangleCharacters(processed_str, '@', '\n');
            processed_str = unmangleCharacters(processed_str, '#', ',');
        }
        return processed_str;
    }

    // Rewrites every mcharacter in input as rcharacter, except one preceded by a backslash, where
    // the backslash is dropped and the character kept. For example, with '@' to '\n', "a@b\@c"
    // becomes "a\nb@c".
    private static String unmangleCharacters(String input, char mcharacter, char rcharacter) {
        String str1 = "";
        while (input.indexOf(mcharacter) > -1) {
            int pos = input.indexOf(mcharacter);
            if (pos > 0) {
                if (input.charAt(pos - 1) == '\\') { //Escaped: drop the backslash, keep the character
                    str1 = str1.concat(input.substring(0, pos - 1) + input.charAt(pos));
                } else { //Otherwise replace
                    str1 = str1.concat(input.substring(0, pos) + rcharacter);
                }
            } else {
                // A match at position 0 has nothing before it to escape it, so it is always
                // replaced.
                str1 = str1.concat(String.valueOf(rcharacter));
            }
            // pos comes from indexOf, so it is always below input.length(). The scan therefore
            // always resumes just past the match, and the loop ends once no unescaped or escaped
            // mcharacter is left.
            if (pos != input.length()) {
                input = input.substring(pos + 1, input.length());
            } else {
                input = "";
            }
        }
        return str1.concat(input);
    }


    /** Returns the hash map containing localized names of an object */
    private static HashMap constructDisplayNameMap(String disp_name) {
        if ((disp_name == null) || (disp_name.equals(""))) {
            return null;
        }

		String prms = disp_name;
		// Entries are separated by ";;;qqq", and each must have the form "key:name". An entry
		// without ':' has no pairs[1] and throws. A repeated key keeps its last name.
		String[] localizedNameTable = prms.split(";;;qqq");
        HashMap map = new HashMap(localizedNameTable.length);

		for (int i = 0; i < localizedNameTable.length; i++) {
            // The limit of 2 lets the name itself contain ':'. For example, "en:a:b" maps "en" to
            // "a:b".
            String[] pairs = localizedNameTable[i].split(":",2);
            map.put(pairs[0], replaceSpecialCharacters(pairs[1]));
        }
        return map;
    }

    /**
     * Grab the current object from the given Queue from the cache
     */
    private static Object getNextInQueue(String queueName) throws WTException {
    	// Reads the top without removing it, so repeated calls return the same element. An empty
    	// queue is reported with message 1009 and thrown.
    	Queue queue = (Queue) LoadServerHelper.getCacheValue(queueName);
        if (queue.size() == 0) {	// throw exception
           String message = WTMessage.getLocalizedMessage ( "wt.workflow.definer.definerResource", "1009", null );
           LoadServerHelper.printMessage(message);
           throw new WTException(message);
    	}
        return queue.getTop();
    }


    /**
     * Stack-like queue kept in the load cache; the top is element 0.
     */
    private static class Queue extends Vector {
        public Queue(int size) {
            super(size);
        }
        public Object getTop() {
            return elementAt(0);
        }
        /**
         * Insertion at index 0 makes getTop() return the most recently pushed element.
         */
        public void push(Object object) {
            insertElementAt(object, 0);
        }
        public void pop() {
            removeElementAt(0);
        }
    }

    private static String deriveConnectorSubType(String connectorType) {
    	String subtype;
        // A missing type defaults to OR; an unrecognised one yields null.
        if (connectorType == null) {
             subtype = WfConnectorTemplateEditor.OR;
        } else if (connectorType.equals("AND")) {
             subtype = WfConnectorTemplateEditor.AND;
        } else if (connectorType.equals("OR")) {
             subtype = WfConnectorTemplateEditor.OR;
        } else if (connectorType.equals("START")) {
             subtype = WfConnectorTemplateEditor.START;
        } else if (connectorType.equals("END")) {
             subtype = WfConnectorTemplateEditor.END;
        } else if (connectorType.equals("GROUND")) {
             subtype = WfConnectorTemplateEditor.GROUND;
        } else if (connectorType.equals("THRESHOLD")) {
             subtype = WfConnectorTemplateEditor.THRESHOLD;
        } else if (connectorType.equals("CONDITIONAL")) {
                subtype = "Conditional Router";
        } else {
        	 subtype = null;
        }
		return subtype;
    }

    private static File createTempDir(String temp_dirname) throws IOException
	{
		File file = new File(temp_dirname);
		// The result of mkdirs is not checked, so the returned File may not exist.
		if (!file.exists())
			file.mkdirs();
		return file;
	}

 /**
     * Take the event/action strings and return the corresponding
     * event action pair. This method will determine
     * the type of source and destination nodes, then return the event/action pair
     * that is of the correct type. If either the source event or the
     * destination action is not compatible with both source and
     * destination nodes, then a WTException is thrown.
     *
     * @param event The name of a WfConnectorEvent or WfTransition object;
     * as a String
     *
     * @param action The name of a WfConnectorAction or WfTransition object;
     * as a String
     *
     * @param source The source node of the transition
     *
     * @param destination The destination node of the transition
     */
        private static Object[] deriveEventActionPair(String event, String action,
                WfNodeTemplate source, WfNodeTemplate destination) throws WTException {

    		Object source_event = null, destination_action = null; // Entry Level template

            Object rtn_event_action_pair[] = new Object[2];
            boolean event_exists = false;
            boolean action_exists = false;

    		// An unrecognised source event is kept as its raw string, so node-specific event names
    		// can still match below. An unrecognised destination action, by contrast, is printed
    		// and rethrown.
    		if(source instanceof WfTemplateObject) {
    			//entry level template
    			try {
    				source_event = WfTransition.toWfTransition (event);
    			}
    			catch (WTInvalidParameterException wip) {
    				source_event = event;
    			}
    		}
    		else {
    			try {
    				source_event = WfConnectorEvent.toWfConnectorEvent (event);
    			}
    			catch (WTInvalidParameterException wip) {
    				source_event = event;
    			}
    		}
    		if(destination instanceof WfTemplateObject) {
    			//entry level template
    			try {
    				destination_action = WfTransition.toWfTransition (action);
    			}
    			catch (WTInvalidParameterException wip) {
    				//Invalid action for this node.
    				LoadServerHelper.printMessage(wip.getLocalizedMessage());
                    throw (WTInvalidParameterException) wip.fillInStackTrace();
    			}
    		}
    		else {
    			try {
    				destination_action = WfConnectorAction.toWfConnectorAction (action);
    			}
    			catch (WTInvalidParameterException wip) {
    				//Invalid action for this node.
    				LoadServerHelper.printMessage(wip.getLocalizedMessage());
                    throw (WTInvalidParameterException) wip.fillInStackTrace();
    			}
    		}
            // Events and actions are matched by toString() against what the nodes offer. Both must
            // match, or message 1008 is printed and a WTException is thrown.
            Enumeration e = source.getSourceEvents();
            while(e.hasMoreElements()){
                  Object event1 = e.nextElement();
                  if(source_event.toString ().equals(event1.toString ())){
                       event_exists = true;
                       break;
                    }
              }

            e = destination.getDestinationActions();
            while(e.hasMoreElements()){
                  Object action1 = e.nextElement();
                  if(((Object)destination_action).toString ().equals(action1.toString ())){
                       action_exists = true;
                       break;
                }
            }

    		if (!event_exists || !action_exists) {
    			String message = WTMessage.getLocalizedMessage ( "wt.workflow.definer.definerResource", "1008", new Object[]{event, action} );
    			LoadServerHelper.printMessage(message);
    			throw new WTException (message);
    		}
    		else {
    	        rtn_event_action_pair[0] = source_event;
    	        rtn_event_action_pair[1] = destination_action;
    			return rtn_event_action_pair;
    		}
        }


    /**
     * Method that starts a Notification in the cache. A sendNotification
     * internal method template is created in the current container and
     * cached as the current notification activity and under its name.
     *
     */
    public static boolean createNotification(Hashtable record,Hashtable reference,Vector errors) throws WTException
    {
    	// row is always 1 here, while defaultRoleSetup uses 0.
    	if(!IS_CHECKED_OUT_CHG_WF){
			try{
				int row = 1;
				String nBody = getString("body",record,reference,row);
		        String nSubject = getString("subject",record,reference,row);
				int xcoord = getInteger("xCoordinate",record,reference,row);
				int ycoord = getInteger("yCoordinate",record, reference, row);
				//get the template edit values off the queue
		        WfContainerTemplateEditor cEditor = (WfContainerTemplateEditor) getNextInQueue("Container Queue");

				// The new method is created in the container at the top of "Container Queue"; that
				// container stays on the queue.
				WfInternalMethodTemplateEditor mEditor = new WfInternalMethodTemplateEditor();
				mEditor.setBatchContainer( cEditor.getBatchContainer());
				//set the sub-type
				mEditor.setSubtype( "sendNotification");
				//create the method
		        mEditor.newWfTemplate(cEditor);
		        WfInternalMethodTemplate mCurrentMethod =
			                 (WfInternalMethodTemplate) mEditor.getWfTemplate();

		        if (nSubject != null) {
					mEditor.setName(nSubject);
					mCurrentMethod.setName(nSubject);
				}
		        WfVariableInfo varInfo = mCurrentMethod.getContextSignature().getVariableInfo("message");
		        if (varInfo != null) {
					varInfo.setDefaultValue(nBody);
				}
				// A rejected coordinate is only logged, so the notification is still created.
				try {
					mCurrentMethod.setXCoord(xcoord);
					mCurrentMethod.setYCoord(ycoord);
				}
				catch (WTPropertyVetoException ex) {
		         	logger.error("",ex);
		        }
				// The editor is cached under a fixed key and under the template name, so a later
				// template with the same name replaces this entry. The created template is then
				// appended to errors, which is what the caller receives back.
				LoadServerHelper.setCacheValue("Current Notification Activity", mEditor);
				// Also cache the editor under the notification's name
				LoadServerHelper.setCacheValue(mCurrentMethod.getName(), mEditor);

		        //store in vector that we send back up
		        errors.addElement(mCurrentMethod);

			}catch (Exception e) {
					printFailureMessage ( "csvWfNotificationBegin", "WfInternalMethodTemplate",
										  "", null, getContainerNameFromQ ( ), record );
				throw new WTException (e);
			}
		} else {
			logger.debug("createTimerTemplate : exiting without doing anything");
		}
		return true;
    }

    /**
     * Method that ends a Notification. This method removes the current
     * Notification from the cache.
     *
     */
    public static boolean saveNotification(Hashtable record,Hashtable reference,Vector errors) throws WTException    {
    	if(!IS_CHECKED_OUT_CHG_WF){
			//remove the current notification from the cache
			LoadServerHelper.removeCacheValue("Current Notification Activity");
		} else {
			logger.debug("createTimerTemplate : exiting without doing anything");
		}
		return true;
    }

    /**
     * Method that stores the "value" flag of the record in the cache
     * under "roleSetup".
     *
     */
    public static boolean defaultRoleSetup(Hashtable record,Hashtable reference,Vector errors) throws WTException
    {
    	if(!IS_CHECKED_OUT_CHG_WF){
			int row = 0;
		    // A missing "value" field counts as false.
		    LoadServerHelper.setCacheValue("roleSetup", getBoolean("value", record, reference, row, false));
		} else {
			logger.debug("createTimerTemplate : exiting without doing anything");
		}
		return true;
    }



    /**
     * Method that loads the class for the given String but doesn't throw an error if it isn't found
     */
    private static Class loadClass (String strClass) throws WTException
    {
    	try {
    		// Returns null instead of throwing, so the caller decides how to report an unknown
    		// class.
    		return Class.forName (strClass);
		} catch(ClassNotFoundException cfne) {
			return null;
		}
    }


	protected static void printFailureMessage ( String methodName, String className,
												String subtypeStr, String templateName,
												String containerName, Hashtable record ) {
		// print message
		String message;
		// Message 1015 includes the template name; 1016 is used when there is none.
		if ( templateName != null ) {
			String[] args = new String[] { className, subtypeStr, templateName, containerName };
			message = wt.util.WTMessage.getLocalizedMessage
				( "wt.workflow.definer.definerResource", "1015", args);
		}
		else {
			String[] args = new String[] { className, subtypeStr, containerName };
			message = wt.util.WTMessage.getLocalizedMessage
				( "wt.workflow.definer.definerResource", "1016", args);
		}
		message = "LoadWorkflow:" + methodName + ". " + message;
        LoadServerHelper.printMessage(message);
		// print verbose message
		if ( VERBOSE && (record != null) ) {
			String[] args2 = new String[] { methodName, record.toString() };
			String message2 = wt.util.WTMessage.getLocalizedMessage
								( "wt.workflow.definer.definerResource", "1017", args2);
			message2 = "LoadWorkflow:" + methodName + ". " + message2;
            LoadServerHelper.printMessage(message2);
		}
	}

	/**
	* Gets the names of the containers in the container queue, separated by "$".
	*
	* @return String
	*/
		private static String getContainerNameFromQ (){
			String names = null;
			String separator = "$";
			try {
				StringBuffer theNameBuffer = new StringBuffer();

				Queue aBatchQ = (Queue) LoadServerHelper.getCacheValue( "Container Queue" );
				if (aBatchQ != null) {
					int x = aBatchQ.size ();
					for ( int i =0; i < x; i++ ) {
						Object name = ((WfContainerTemplateEditor) aBatchQ.elementAt(i)).getWfTemplate();
						String theName = ((WfTemplateObject)name).getName();
						if(theName != null){
							theNameBuffer.append(theName);
							// The separator is skipped only after the last position, not after the
							// last non-null name. For example, names A, B, null give "A$B$". Names
							// are listed from the top of the queue down; a missing queue gives
							// null.
							if(i != (x - 1)){
								theNameBuffer.append(separator);
							}
						}
					}
					names = theNameBuffer.toString();
				}
			} catch (WTException ex ){
				names = null;
			}
			return names;
		}

	/**
	* Gets the name of the current nodeTemplate in the Queue of the given name.
	*
	* @return String
	*/
		private static String getNodeNameFromQ (String qName){
			String theName = null;
			try {
					Object name = ((WfTemplateObjectEditor) getNextInQueue(qName)).getWfTemplate();
					theName = ((WfTemplateObject)  name).getName();
			} catch (WTException ex ){
				theName = null;
			}
			return theName;
		}

	/**
	* Gets the names of the templates of the given editors, joined with " & ".
	*
	* @return String
	*/
		private static String getConcatedNamesFromEditors (WfTemplateObjectEditor[] wfteArray){
			WfTemplateObjectEditor wfte;
			String theName = null;
			WfTemplateObject wfto;
			String tempName;
			int x = wfteArray.length;
			StringBuffer theNameBuffer = new StringBuffer();
			for ( int i =0; i < x; i++ ) {
				wfte = wfteArray[i];
				if(wfte != null){
					wfto = (WfTemplateObject) wfte.getWfTemplate();
					tempName = wfto.getName();
					if(tempName != null){
						theNameBuffer.append(tempName);
						// As with the container names, editors that are null or have no name are
						// skipped. A trailing " & " can remain when the last one is skipped.
						if(i != (x - 1)){
							theNameBuffer.append(" & ");
						}
					}
				}
			}
			theName = theNameBuffer.toString();
			return theName;
		}


	private static void doDefaultRoleSetup (WfProcessTemplate procTemplate) throws WTException
    {
        Vector assignedActs = procTemplate.getAssignedActivities();
        Vector procRoles = procTemplate.getRoles();
        // For each assigned activity, every principal, role and actor-role assignee gets default
        // permissions, then every process role is added as a resource pool. The activity is saved
        // only after both steps.
        for (int i = 0; i < assignedActs.size(); i++) //loop through its activities
        {
            //set default permissions
            WfAssignedActivityTemplate assignedActTemplate = (WfAssignedActivityTemplate) assignedActs.get(i);
            Enumeration princAssignEnum = assignedActTemplate.getPrincipalAssignees();
            while (princAssignEnum.hasMoreElements()) {
                WfAssignee assignee = (WfAssignee) princAssignEnum.nextElement();
                assignDefaultPermissions(assignedActTemplate, assignee, procRoles);
            }
            Enumeration roleAssignEnum = assignedActTemplate.getRoleAssignees();
            while (roleAssignEnum.hasMoreElements()) {
                WfAssignee assignee = (WfAssignee) roleAssignEnum.nextElement();
                assignDefaultPermissions(assignedActTemplate, assignee, procRoles);
            }
            Enumeration actorRoleAssignEnum = assignedActTemplate.getActorRoleAssignees();
            while (actorRoleAssignEnum.hasMoreElements()) {
                WfAssignee assignee = (WfAssignee) actorRoleAssignEnum.nextElement();
                assignDefaultPermissions(assignedActTemplate, assignee, procRoles);
            }
            //set default resource pool
            assignDefaultResourcePool(assignedActTemplate, procRoles);
            PersistenceHelper.manager.save(assignedActTemplate);
        }
    }



    private static void assignDefaultPermissions(WfAssignedActivityTemplate assignedActTemplate, WfAssignee assignee, Vector procRoles) throws WTException
    {
        HashMap permMap = null;
        for (int i = 0; i < procRoles.size(); i++)
        {
            // A new array is built for each role, so changing one role's permissions does not
            // affect another's.
            Role role = (Role) procRoles.get(i);
            //first two permissions granted by default, third not
            Boolean[] permissions = {true, true, false};
            if (assignee instanceof WfActorRoleAssignee)
            {
                  //this is a role assignment to an actor role
                Object actorRole = ((WfActorRoleAssignee) assignee).getActorRole();
                // Compared by identity against the CREATOR constant.
                if (actorRole == ActorRole.CREATOR)
                {
                    //the creator also gets the third permission
                    permissions[2] = true;
                }
            }
            if (permMap == null)
            {
                  permMap = new HashMap();
            }
            permMap.put(role, permissions);
        }
        // With no process roles, no map is built and the assignee's permissions are left
        // unchanged.
        if (permMap != null)
        {
            assignedActTemplate.setPermissionMap(assignee, permMap);
        }
    }


    private static void assignDefaultResourcePool(WfAssignedActivityTemplate assignedActTemplate, Vector procRoles)
    {
        for (int i = 0; i < procRoles.size(); i++)
        {
            // Every process role is added to the "Context Team" pool.
            assignedActTemplate.addResourcePool("Context Team", (Role) procRoles.get(i));
        }
    }

    /**
     *Parse entries of the form {name=[type,...]} into the given attachments
     */
	private static WfEmailAttachments parseString(WfEmailAttachments attachments, String value){
		// Reads "{name=[t1,t2]}" blocks. The whole remaining value must start with '{' and end
		// with '}' for its first block to count. Blocks must follow each other directly: for
		// "{a=[x]},{b=[y]}" the remainder ",{b=[y]}" does not start with '{', so b is dropped.
		String name;
		String typeString;
		HashSet s;
		if(value.startsWith("{") 
				&& value.endsWith("}")){
			// Only the text up to the first '}' belongs to this block. An entry with '=' but no
			// "[...]" adds nothing.
			String entry = value.substring(value.indexOf("{")+1, value.indexOf("}"));
			if(entry.contains("=")){
				name = entry.substring(0, entry.indexOf("="));
				typeString = "";				
				if(entry.contains("[")
						&& entry.contains("]")){
					String types = entry.substring(entry.indexOf("[") + 1, entry.indexOf("]"));
					StringTokenizer stringTokenizer = new StringTokenizer(types, ",");
					s = new HashSet();
					while(stringTokenizer.hasMoreElements()){
						// Type names are trimmed; the attachment name before '=' is kept as
						// written.
						typeString = ((String)stringTokenizer.nextElement()).trim();
						s.add(WfEmailAttachmentType.toWfEmailAttachmentType(typeString));
					}								
					attachments.addAttachment(name, s);
				}
			}
		}
		// Recurses on the text after the first '}'. For example, "{a=[x,y]}{b=[z]}" adds a with
		// {x,y}, then b with {z}.
		if(value.indexOf("}") > -1 && value.substring(value.indexOf("}") + 1).length() > 0){
			attachments = parseString(attachments, value.substring(value.indexOf("}") + 1));
		}
		return attachments;
	}		

	
}
