package wt.workflow.definer;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.clients.workflow.definer.WfContainerTemplateEditor;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.FolderNotFoundException;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LoadLifeCycle;
import wt.load.LoadServerHelper;
import wt.project.ActorRole;
import wt.project.Role;
import wt.team.Team;
import wt.team.TeamException;
import wt.team.TeamHelper;
import wt.team.TeamReference;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfConnectorFunction;
import wt.workflow.engine.WfConnectorType;
import wt.workflow.engine.WfEmailAttachments;
import wt.workflow.engine.WfEventAuditType;
import wt.workflow.engine.WfExceptionActionType;
import wt.workflow.engine.WfExternalRecipientList;
import wt.workflow.engine.WfOverdueActionType;
import wt.workflow.engine.WfRouterType;
import wt.workflow.engine.WfTransition;
import wt.workflow.robots.WfSynchType;
import wt.workflow.work.WfAssignee;
import wt.workflow.work.WfCompletionPolicy;
import wt.workflow.work.WfCompletionType;

/**
 * Reads workflow attributes through LoadServerHelper and applies them to templates. The static
 * fields below carry one set of values from the readers to the set*Attributes methods, which read
 * them directly.
 */
public class LoadWorkflow {

    private static final String FOLDER_SEPARATOR;
    private static String WORKFLOW_FOLDER;
    private static final Logger logger;
    private static String name;
    private static String description;
    private static WfTemplateCategory category;
    private static String instructions;
    private static String iconName;
    private static long duration;
    private static long processDuration;
    private static long startDelay;
    private static long startProcessDelay;
    private static boolean notifyBeforeDeadline;
    private static long timeToDeadline;
    private static boolean notifyAfterDeadline;
    private static long timePastDeadline;
    private static Role responsibleRole;
    private static String task;
    private static boolean sendNotification;
    private static TeamTemplateReference localTeam;
    private static String variableTeam;
    private static boolean completionRequired;
    private static WfCompletionType completionPolicyType;
    private static int completionPolicyValue;
    private static boolean signingRequired;
    private static String host;
    private static String serviceName;
    private static String methodName;
    private static String methodReturn;

    /**
     * Copies the staged static fields onto a template. This method and the other set*Attributes
     * methods take no values as parameters, so the fields must already hold the values to apply
     * before the call.
     */
    private static WfTemplateObject setWfTemplateObjectAttributes(WfTemplateObject wfTO,
                                                                  WfContainerTemplateEditor editor)
            throws WTException {

        // Node-level attributes are applied first; the template-object fields below are then set
        // on the object it returns.
        WfTemplateObject template =
                (WfTemplateObject) setWfNodeTemplateAttributes(wfTO, editor);

        // Name and description are only replaced when given, but category is assigned even when
        // null.
        if (name != null) {
            template.setName(replaceSpecialCharacters(name));
        }
        if (description != null) {
            template.setDescription(replaceSpecialCharacters(description));
        }
        template.setCategory(category);
        // Proxy templates never receive instructions. Assigned activities store them directly.
        // Other templates keep them as the default value of their "instructions" context variable,
        // and are left unchanged when no such variable exists.
        if (instructions != null && !(template instanceof WfProxyTemplate)) {
            if (template instanceof WfAssignedActivityTemplate) {
                try {
                	((WfAssignedActivityTemplate) template).setInstructions(replaceSpecialCharacters(instructions));
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
            } 
            else {
                WfVariableInfo varInfo = template.getContextSignature().getVariableInfo("instructions");
                if (varInfo != null){
                	varInfo.setDefaultValue(replaceSpecialCharacters(instructions));
                }
            }
        }
        try {
        	// An icon name of exactly five spaces is treated as unset and leaves the template's
        	// icon alone; any other value, including an empty string, is applied.
        	if (iconName != null && !iconName.equals("     ")) {
        		template.setIconName(iconName);
        	}
        } catch (WTPropertyVetoException ept) {
        	throw new WTException(ept);
        }
        // All four times are applied on every call, with no check for missing values.
        template.setDuration(new TimeToElapse(duration));
        template.setProcessDuration(new TimeToElapse(processDuration));
        template.setStartDelay(new TimeToElapse(startDelay));
        template.setStartProcessDelay(new TimeToElapse(startProcessDelay));
        
        // Each notification flag lives on the event configuration, apart from the deadline time
        // set next; both flag and time are written on every call.
        template.getEventConfiguration().setNotifyOnApproachingDeadline(notifyBeforeDeadline);
        			
        try {
			template.setTimeToDeadline(new TimeToElapse(timeToDeadline));
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
        template.getEventConfiguration().setNotifyOnPastDeadline(notifyAfterDeadline);
        try {
			template.setTimePastDeadline(new TimeToElapse(timePastDeadline));
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
        template.setResponsibleRole(responsibleRole);

       
        return template;
    }

    private static WfAssignedActivityTemplate
    setWfAssignedActivityTemplateAttributes(WfAssignedActivityTemplate wfAAT,
                                            WfContainerTemplateEditor editor)
            throws WTException {
        // Setters chain from the most general level down: invoked method calls robot, robot calls
        // template object, which calls the node level. Each level then adds only its own fields.
        WfAssignedActivityTemplate template = (WfAssignedActivityTemplate)
                setWfTemplateObjectAttributes(wfAAT, editor);
        // Task name and notification flag are assigned even when empty or false. Team template and
        // team variable are only set when present, so a value already on the template survives for
        // those two.
        template.setTaskName(task);
        template.setSendNotification(sendNotification);
        try {
			if (localTeam != null) {
			    template.setTeamTemplateReference(localTeam);
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
        try {
			if (variableTeam != null) {
			    template.setTeamVariableName(variableTeam);
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		} 
        
        try {
			template.setSigningRequired(signingRequired);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}       
        return template;
    }

    private static WfRobotActivityTemplate
    setWfRobotActivityTemplateAttributes(WfRobotActivityTemplate wfRAT,
                                         WfContainerTemplateEditor editor)
            throws WTException {
        WfRobotActivityTemplate template = (WfRobotActivityTemplate)
                setWfTemplateObjectAttributes(wfRAT, editor);
       
        // Host is assigned even when null, as are the service name, method name and return below.
        template.setHost(host);
        return template;
    }

    private static WfInvokedMethodTemplate
    setWfInvokedMethodTemplateAttributes(WfInvokedMethodTemplate wfIMT,
                                         WfContainerTemplateEditor editor)
            throws WTException {
        WfInvokedMethodTemplate template = (WfInvokedMethodTemplate)
                setWfRobotActivityTemplateAttributes(wfIMT, editor);
       
        template.setServiceName(serviceName);
        template.setMethodName(methodName);
        template.setMethodReturn(methodReturn);
        return template;
    }

    private static WfAssignee setWfAssigneeAttributes(WfAssignee wfAssignee)
            throws WTException {
        // A new policy is built on each call, so each assignee gets its own policy object holding
        // the staged completion type and value.
        WfCompletionPolicy policy = new WfCompletionPolicy();
        
        try {
			wfAssignee.setRequired(completionRequired);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
        try {
			policy.setName(completionPolicyType);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
        try {
			policy.setValue(completionPolicyValue);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
        try {
			wfAssignee.setCompletionPolicy(policy);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
        return wfAssignee;
    }

/*****************************************************************************************
 * Return specified attribute value as a String, as resolved by LoadServerHelper.getValue().
 * Leading "&" characters of the attribute value are kept in front of the returned value,
 * and the literal "null" is returned as null.
 *
 *   If the value is missing and required is 0, an IllegalArgumentException is thrown,
 *   unless isAddResourcePool is set, in which case an empty string is returned.
 ****************************************************************************************/
   
 @SuppressWarnings("deprecation")
private static String getString(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required, boolean isAddResourcePool)
            throws IllegalArgumentException {
      if(logger.isDebugEnabled())
       {
     	  logger.debug("getString : IN...");
          logger.debug("name :: " + argname);
          logger.debug("attributes :: " + attributes);
     	   logger.debug("cmdLineArgs :: " + cmdLineArgs);
     	   logger.debug("required :: " + required);
     	   logger.debug("isAddResourcePool :: " + isAddResourcePool);
       }
        String prefix = "";
        String strValue = (String)attributes.get(argname);
        // Leading "&" characters are stripped and counted before LoadServerHelper.getValue() sees
        // the value, then put back afterwards. For "&&abc" the prefix is "&&", the table holds
        // "abc", and the method returns "&&abc".
        if (strValue != null && strValue.startsWith("&")) {
            while (strValue.startsWith("&")) {
                strValue = strValue.substring(1);
                prefix += "&";
            }
            // The stripped value is written back into the caller's attributes table. A later read
            // of the same key finds no leading "&" and returns the value without a prefix.
            attributes.put(argname, strValue);
        }
        
        strValue = LoadServerHelper.getValue(argname, attributes, cmdLineArgs, required);
        if(logger.isDebugEnabled())
        {
      	  logger.debug("LoadServerHelper.getValue() : returned strValue :: " + strValue);
        }
        if (!prefix.equals("") && strValue != null) {
            strValue = prefix.concat(strValue);
        }
        // This check runs after the prefix is restored, so "null" becomes null but "&null" is
        // returned as the text "&null".
        if (strValue != null && strValue.equals("null")) {
            strValue = null;
        }     
        
        // Only required 0 reaches either branch. For any other required value this method neither
        // throws nor substitutes, and a missing value is returned as null.
        if(strValue == null && required == 0 && isAddResourcePool){
        	strValue = "";
        } 
        else if (strValue == null && required == 0 && !isAddResourcePool) {
            throw new IllegalArgumentException();
        }
        if(logger.isDebugEnabled())
        {
      	  logger.debug("getString : OUT. : strValue :: " + strValue);
        }
        return strValue;
    }
   
   @SuppressWarnings({ "rawtypes", "deprecation" })
private static String getString(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       
       String prefix = "";
       String strValue = (String)attributes.get(argname);
       // Same "&" handling as the five-argument form, including the write-back into the caller's
       // table.
       if (strValue != null && strValue.startsWith("&")) {
           while (strValue.startsWith("&")) {
               strValue = strValue.substring(1);
               prefix += "&";
           }
           attributes.put(argname, strValue);
       }
       
       strValue = LoadServerHelper.getValue(argname, attributes, cmdLineArgs, required);
      
       if (!prefix.equals("") && strValue != null) {
           strValue = prefix.concat(strValue);
       }
       if (strValue != null && strValue.equals("null")) {
           strValue = null;
       }

       // Unlike the five-argument form there is no resource pool case: with required 0, a missing
       // or "null" value always throws.
       if (strValue == null && required == 0) {
           throw new IllegalArgumentException();
       }
       return strValue;
   }
     
     
/****************************************************************************************
 * Return specified attribute value as a long.  The same conventions apply as those
 * indicated for method getString().
 *
 * Remaining attribute value retrieval methods follow a similar pattern.
 ****************************************************************************************/

   @SuppressWarnings("rawtypes")
private static long getLong(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       long longValue = 0;
       if (strValue != null) {
           try {
               // A missing value with a non-zero required gives 0. Text that is not a number, such
               // as "12h", is rethrown as IllegalArgumentException carrying the parser's message.
               longValue = Long.parseLong(strValue);
           } catch (NumberFormatException nfe) {
               throw new IllegalArgumentException(nfe.getMessage());
           }
       }
       return longValue;
   }

   @SuppressWarnings("rawtypes")
private static int getInteger(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       int intValue = 0;
       if (strValue != null) {
           try {
               // Same rules as getLong(); values outside the int range, such as "3000000000", also
               // fail here.
               intValue = Integer.parseInt(strValue);
           } catch (NumberFormatException nfe) {
               throw new IllegalArgumentException(nfe.getMessage());
           }
       }
       return intValue;
   }

   @SuppressWarnings("rawtypes")
private static boolean getBoolean(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required, boolean defaultValue)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       // Boolean(String) is true only for "true" in any letter case; other text such as "yes" or
       // "1" gives false. The default applies only when the value is missing.
       return (strValue != null ? (new Boolean(strValue)).booleanValue()
                                : defaultValue);
   }

   @SuppressWarnings("rawtypes")
private static WfTemplateCategory getCategory(String argname, Hashtable attributes,
                                           Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       WfTemplateCategory category = WfTemplateCategory.DEFAULT;
       if (strValue != null) {
           try {
               // An unrecognized category name is printed and DEFAULT is kept, so a bad value does
               // not stop the load.
               category = WfTemplateCategory.toWfTemplateCategory(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return category;
   }

   /*****************************************************************************************
    * Get WfTransition value from specified argument name.  This method's signature
    * is similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings({ "rawtypes", "deprecation" })
private static WfTransition getTransition(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       WfTransition variable = null;
       if(strValue != null){
    	   try {
    		   // An unrecognized transition name is printed and null is returned.
    		   variable = WfTransition.toWfTransition(strValue);
    	   }catch(WTInvalidParameterException wtipe){
    		   LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
    	   }
       }
       return variable;
   }

   /*****************************************************************************************
    * Get defined Role value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings({ "rawtypes", "deprecation" })
private static Role getRole(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       boolean bool = false;
       // Only required 1 asks for a mandatory role; every other value, including 0, passes false
       // for both flags. A lookup failure is printed and null is returned.
       if(required == 1)
       {
    	bool = true;
       }
       Role role = null;
       try
       {
	       role = LoadLifeCycle.getRoleValue(attributes, cmdLineArgs, argname, bool, bool);
       }
       catch (WTException wte)
       {
    	   LoadServerHelper.printMessage(wte.getLocalizedMessage());
       }
       return role;
   }

   /*****************************************************************************************
    * Get ActorRole value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

    @SuppressWarnings({ "rawtypes", "deprecation" })
	private static ActorRole getActorRole(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       ActorRole variable = null;
       if (strValue != null) {
           try {
        	   // An unrecognized actor role name is printed and null is returned.
        	   variable = ActorRole.toActorRole(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return variable;
   }

   /*****************************************************************************************
    * Get Team value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/
   @SuppressWarnings({ "rawtypes" })
private static TeamReference getTeamReference(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException, WTException {
	   TeamReference teamref = null;
       Team variable = null;
       getString(argname, attributes, cmdLineArgs, required);
       
       try {
			if (variable != null) {
				teamref = TeamReference.newTeamReference(variable);
			}
       } catch (TeamException te) {
           throw new WTException(te);
       }
       return teamref;
   }

   /*****************************************************************************************
    * Get TeamTemplate value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings({ "rawtypes" })
   private static TeamTemplateReference getTeamTemplateReference(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException, WTException {
       TeamTemplate variable = null;
       TeamTemplateReference teamTempref = null;
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       // The target container comes from the "TARGET_CONTAINER_KEY" attribute when present,
       // otherwise from the "container" command line argument.
       WTContainerRef containerRef = (WTContainerRef) attributes.get( "TARGET_CONTAINER_KEY" );
       if ( containerRef == null )
           containerRef = LoadServerHelper.getTargetContainer( cmdLineArgs, "container");
       try {
    	   if ( strValue != null )
    	   {
               variable = TeamHelper.service.getTeamTemplate(containerRef, strValue);
           }
         if ( variable != null )
         {
         teamTempref = TeamTemplateReference.newTeamTemplateReference( variable );
         }
         
         if(strValue != null )
         {
          // A named team template that cannot be found is only logged as a warning; null is
          // returned and loading continues.
          if(variable==null || teamTempref==null)
          {
        	  logger.warn("WARNING: LoadWorkflow.getTeamTemplateReference : TeamTemplate "+strValue+" is not available");
          }
        }
        
       } catch (TeamException te) {
           throw new WTException(te);
       } 
       return teamTempref;
   }

   
   
   @SuppressWarnings({ "rawtypes" })
private static WfExternalRecipientList getEmailRecipients(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       WfExternalRecipientList list = null;
       if (strValue != null) {
           try {
           	if (strValue.length()<=0)
           	{
           		list = new WfExternalRecipientList();
           	}else{
           		// Entries are separated by "#". StringTokenizer skips empty tokens, so
           		// "first#second" and "first##second" both give two recipients. Empty text gives an
           		// empty list, and a missing value gives null.
           		StringTokenizer attachToken = new StringTokenizer( strValue, "#" );
                   
                   // The recipient list is built from a vector of the
                   // "#"-separated addresses given in strValue
                   Vector emails = new Vector();
                   while( attachToken.hasMoreElements() )
                   {
                       emails.addElement( (String)attachToken.nextElement() );
                   }
                   list = 	new WfExternalRecipientList(emails);
           	}
               
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return list;
   }
   
   @SuppressWarnings({ "rawtypes" })
	private static String getMsgTemplateName(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
	           throws IllegalArgumentException {
	       String strValue = getString(argname, attributes, cmdLineArgs, required);
	       String templateName = null;
	       if (strValue != null) {
	           try {
	               
	           	// Empty text selects the default message template name; a missing value stays
	           	// null.
	           	if (strValue.length()<=0)
	           	{
	           		//Use the default template name
	           		templateName = "NotificationRobot";
	           	}else{
	           		//Use the template name specified in the attribute
	           		templateName = strValue;
	                 	           	}
	           } catch (WTInvalidParameterException wtipe) {
	               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
	           }
	       }
	       return templateName;
	   }
   
   
   @SuppressWarnings({ "rawtypes" })
	private static String getEmailAttachments(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
	           throws IllegalArgumentException {
	       String strValue = getString(argname, attributes, cmdLineArgs, required);
	       WfEmailAttachments list = null;
	       if (strValue != null) {
	           try {
	               
	           	if (strValue.length()<=0)
	           	{
	           		list = new WfEmailAttachments();
	           	}else{
	                   list = null;
	           	}
	               
	           } catch (WTInvalidParameterException wtipe) {
	               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
	           }
	       }
	       return list.toString();
	   }
   
   @SuppressWarnings({ "rawtypes" })
private static WfCompletionType getCompletionType(String argname, Hashtable attributes,
                                              Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       WfCompletionType comp = null;
       if (strValue != null) {
           try {
               comp = WfCompletionType.toWfCompletionType(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       // A missing or unrecognized completion type falls back to ANY, so this method does not
       // return null.
       if (comp == null) {
           comp = WfCompletionType.ANY;
       }
       return comp;
   }

   /*****************************************************************************************
    * Get WfOverdueActionType value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings("rawtypes")
private static WfOverdueActionType getOverdueAction(String argname, Hashtable attributes,
                                                  Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       WfOverdueActionType act = null;
       if (strValue != null) {
           try {
               // An unrecognized name is printed and null is returned; the connector, exception,
               // audit and synch getters below follow the same rule.
               act = WfOverdueActionType.toWfOverdueActionType(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return act;
   }

   /*****************************************************************************************
    * Get WfConnectorType value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings("rawtypes")
private static WfConnectorType getConnectorType(String argname, Hashtable attributes,
                                               Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       WfConnectorType con = null;
       if (strValue != null) {
           try {
               con = WfConnectorType.toWfConnectorType(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return con;
   }

   /*****************************************************************************************
    * Get WfConnectorFunction value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings("rawtypes")
private static WfConnectorFunction getConnectorFunction(String argname, Hashtable attributes,
                                                      Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       WfConnectorFunction fun = null;
       if (strValue != null) {
           try {
               fun = WfConnectorFunction.toWfConnectorFunction(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return fun;
   }

   /*****************************************************************************************
    * Get WfExceptionActionType value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings("rawtypes")
private static WfExceptionActionType getExceptionAction(String argname, Hashtable attributes,
                                                      Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       WfExceptionActionType act = null;
       if (strValue != null) {
           try {
               act = WfExceptionActionType.toWfExceptionActionType(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return act;
   }

   /*****************************************************************************************
    * Get WfEventAuditType value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings("rawtypes")
private static WfEventAuditType getAuditAction(String argname, Hashtable attributes,
                                              Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       WfEventAuditType act = null;
       if (strValue != null) {
           try {
               act = WfEventAuditType.toWfEventAuditType(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return act;
   }

   /*****************************************************************************************
    * Get WfSynchType value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings("rawtypes")
private static WfSynchType getSynchType(String argname, Hashtable attributes,
                                      Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       WfSynchType synch = null;
       if (strValue != null) {
           try {
               synch = WfSynchType.toWfSynchType(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return synch;
   }

/**
 * Retrieves the folder named by the argument, defaulting to the workflow folder.
 * If it is not found, each folder along the path is looked up and created when missing.
 */
@SuppressWarnings("rawtypes")
private static Folder getFolder(String argname, Hashtable attributes,Hashtable cmdLineArgs, int required, WTContainerRef container) throws WTException {
	
	Folder workingFolder = null;
	
	// The raw value is read with LoadServerHelper.getValue() directly, so the "&" prefix and
	// "null" handling of getString() do not apply here. A missing value falls back to
	// WORKFLOW_FOLDER.
	String workingFolderName = LoadServerHelper.getValue(argname, attributes, cmdLineArgs, required);
	if ( workingFolderName == null ) 
	{
		  LoadServerHelper.printMessage("Warning:  No folder location was specified.  Defaulting to the System Workflow folder...");
		  workingFolderName = WORKFLOW_FOLDER;
	}
	WTContainer wtc = (WTContainer)container.getObject();
	try 
	{
      workingFolder = FolderHelper.service.getFolder(getFolderPath(wtc,workingFolderName), container);
      } 
    catch ( FolderNotFoundException fnfe )
        {
		if(logger.isDebugEnabled()) {
			logger.debug( "=> LoadWorkflow.getFolder: " + workingFolderName + " not found.  Creating ..." );
		}
		// On a miss the path is walked one level at a time, and each missing level is created in
		// the container's system domain. For "Design/Review" it checks "/Design", then
		// "/Design/Review", and returns the last level. Empty tokens are skipped, so "a//b" is
		// walked as "a/b".
		StringTokenizer stk = new StringTokenizer(workingFolderName, "/");
		String pathName = "";
		AdminDomainRef domain = wtc.getSystemDomainReference();
		while ( stk.hasMoreElements() )
		{
		    pathName += "/" + (String)stk.nextToken();
		    if(logger.isDebugEnabled()) {
		    	logger.debug( "=> LoadWorkflow.getFolder: checking " + pathName );
		    }
		    try 
			{ 
		     workingFolder = FolderHelper.service.getFolder( pathName, container );
		    } 
		    catch( FolderNotFoundException fce2 )
			{
					workingFolder = FolderHelper.service.createSubFolder(pathName, domain, container);
			}
		}
    }
	return workingFolder;
}
	/**
	 * This method builds the folder path based on the arguments passed in
	 */
	private static String getFolderPath(WTContainer container, String folderName) throws WTException
	{
		if (logger.isDebugEnabled()) 
			logger.debug("=> getFolderPath: " + container.getName() + ", folder name = " + folderName);
		
		// Only a separator at the very start is removed, and exactly one is then prepended. A name
		// with or without one leading separator therefore yields the same path.
		if ( folderName != null && folderName.indexOf( FOLDER_SEPARATOR) == 0) {
			folderName = folderName.substring(1);
		}
		StringBuffer path = new StringBuffer("");
		path.append(FOLDER_SEPARATOR);
		path.append(folderName);
		
		if (logger.isDebugEnabled())
			logger.debug("   getFolderPath - OUT: " + path);
		
		return path.toString();
	}

	/*****************************************************************************************
    * Parse extended attribute values to return vector representing WfProcess userEvents.  This
    * method's signature is similar to that specified for all scalar attribute retrieval
    * methods (get<scalar_attribute_name>()).  For a detailed description of the behavior for
    * each possible condition, see the description for getString().
    ****************************************************************************************/
   @SuppressWarnings({ "rawtypes" })
private static UserEventVector getUserEvents(String argname, Hashtable attributes, Hashtable cmdLineArgs,int required) throws IllegalArgumentException {

       // Read in the raw value using the same rules as getString(); a missing value
       // yields null.

       String strValue = getString(argname, attributes, cmdLineArgs, required);
       if (strValue == null) {
           return null;
       }

       // Events are separated by "/"; within an event, the sequence ":~:" stands
       // for a "/" character.

       strValue = replaceSpecialCharacters(strValue);
       UserEventVector userEvents = new UserEventVector();
       // Splitting happens before ":~:" is turned into "/", so the restored slashes stay inside
       // one event. "Approve/Hold:~:Review" gives two events, "Approve" and "Hold/Review".
       // StringTokenizer drops empty tokens, so "A//B" also gives two.
       StringTokenizer st = new StringTokenizer(strValue, "/");
       while (st.hasMoreTokens()) {
           String cur = st.nextToken().replaceAll(":~:", "/");
           userEvents.addElement(cur);
       }
       return userEvents;
   }

   @SuppressWarnings({ "rawtypes", "deprecation" })
	private static WfRouterType getRouterType(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required, UserEventVector events, String condition) {
               
		String strValue = getString(argname, attributes, cmdLineArgs, required);
		WfRouterType strVariable = null;
		if (strValue != null) {
		    try {
		        strVariable = WfRouterType.toWfRouterType(strValue);
		    } catch (WTInvalidParameterException wtipe) {
		    	   LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
		    }
		}   
		// An explicit router type wins. Without one, or if its name is not recognized, the type
		// follows from the other inputs: events and a condition give CONDITIONAL, events alone
		// give MANUAL, and no events give NONE whatever the condition.
		if(strVariable == null) {
			 if((events!=null) && (condition!=null))
			 {
			 strVariable = WfRouterType.CONDITIONAL;
			 }
			 else if((events  != null) && (condition==null))
			 {
			 strVariable = WfRouterType.MANUAL;
			 }
			else if (events==null)
			{
			 strVariable = WfRouterType.NONE;
			 
			}
		}
return strVariable;
}
   

}
