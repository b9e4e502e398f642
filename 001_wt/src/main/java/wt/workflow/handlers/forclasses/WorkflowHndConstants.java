/*
 * Defines the string constants for workflow data: labels, tag names, and a comma and a colon
 * delimiter. As interface fields they are implicitly public, static and final compile-time
 * constants. Java copies each value into every class that uses it, so changing a value means
 * recompiling those classes. Several constants share one value, so code that receives such a
 * string cannot tell which constant produced it.
 */
package wt.workflow.handlers.forclasses;

public interface WorkflowHndConstants {
	/**
	 * Values are case-sensitive and mix styles, so compare with equals against the exact constant.
	 * For example, NAME is "name" while WF_NAME is "WfName", and neither matches the other.
	 */
	public static final String ACTIVITY_KEY = "ActivityKey";
	public static final String ACTIVITY_NAME = "ActivityName";
	public static final String COMPLETED_BY = "CompletedBy";
	public static final String COMPLETED_BY_REF = "CompletedByPrincipal";
	public static final String CONTROL_BRANCH_UFID = "ControlBranchUfid";
	public static final String DEADLINE = "deadline";
	public static final String DESCRIPTION = "description";
	public static final String END_TIME = "EndTime";
	public static final String INSTRUCTION = "Instruction";
	public static final String NAME = "name";
	public static final String PBO_DETAILS = "PBODetails";
	public static final String PRIMARY_BUSINESS_OBJ_REFERENCE = "PrimaryBusinessObjReference";
	public static final String PROCESS_CREATOR = "ProcessCreator";
	public static final String PROCESS_KEY = "ProcessKey";
	public static final String PROCESS_STATE = "ProcessState";
	public static final String START_TIME = "StartTime";
	public static final String STATUS = "status";
	public static final String ASSIGNEE_USER_INFO = "AssigneeUserInfo";
	public static final String USER_REF = "UserRef";
	public static final String WF_NAME = "WfName";
	public static final String USER_COMMENTS = "usercomments";
	public static final String EVENT_LIST = "eventlist";
	public static final String ROLE = "role";
	public static final String REQUIRED_FLAG = "requiredflag";
	public static final String SIGNED = "signed";
	public static final String WORKITEM_INFO = "WorkItemInfo";
	public static final String ACTION_PERFORMED = "ActionPerformed";
	public static final String NEW_ASSIGNEE = "NewAssignee";
	public static final String OLD_ASSIGNEE = "OldAssignee";
	public static final String REASSIGN_COMMENT = "ReassignComment";
	public static final String PERFORMED_BY = "PerformedBy";
	public static final String TIMESTAMP = "timeStamp";
	/**
	 * Has the same value as WFPROCESSTEMPLATE_MASTER_ROOT_TAG further down; changing only one of
	 * them makes them diverge.
	 */
	public static final String WORKFLOW_TEMPLATE_MASTER = "WfProcessTemplateMaster";
	public static final String ENABLED = "enabled";
	public static final String ROUTINGEVENTS = "routingEvents";
	public static final String AUTOROUTINGEXPRESSION = "autoRoutingExpression";
	public static final String FOLDERLOCATION = "folderLocation";
	/**
	 * TEMPLATE_INSTRUCTION is "instructions", lowercase and plural, while INSTRUCTION is
	 * "Instruction", so the two never match each other.
	 */
	public static final String TEMPLATE_INSTRUCTION = "instructions";
	public static final String EVENT_CONFIGURATION = "eventConfiguration";
	public static final String ADDITIONAL_IMPORT_PRIORITY = "additionalImportPriority";
	public static final String CONTENTID = "contentID";
	public static final String CONTENTLOCALE = "contentLocale";
	public static final String FILE_NAME = "fileName";
	public static final String RESET = "reset";
	public static final String IS_PRINCIPAL = "isPrincipal";
	public static final String TEAM_TEMPLATE_NAME = "teamTemplateName";
	/**
	 * IS_REQUIRED ("required") and REQUIRED_FLAG ("requiredflag") are different strings, so one
	 * cannot stand in for the other.
	 */
	public static final String IS_REQUIRED = "required";
	/**
	 * The value ends in Type, not Name, so a string built from the constant's name would not
	 * match; use the constant itself.
	 */
	public static final String COMPLETION_POLICY_NAME = "completionPolicyType";
	public static final String COMPLETION_POLICY_VALUE = "completionPolicyValue";
	/**
	 * Has the same value as WFPRINCIPAL_ASSIGNEE_INFO below, so either constant matches the same
	 * string.
	 */
	public static final String WFPRINCIPALASSIGNEEINFO = "WfPrincipalAssigneeInfo";
	public static final String VIEW_PERMISSION = "viewPermission";
	public static final String ADD_PERMISSION = "addPermission";
	public static final String REMOVE_PERMISSION = "removePermission";
	public static final String RESOURCE_POOL_TYPE = "resourcePoolType";
	public static final String RESOURCE_POOL_NAME = "resourcePoolName";
	public static final String RENDERER = "renderer";
	public static final String TASKFORMTEMPLATE_NAME = "taskFormTemplateName";
	/**
	 * ROLEA_OBJECT and ROLE_A_TEMPLATE share "RoleATemplate", and ROLEB_OBJECT and ROLE_B_TEMPLATE
	 * share "RoleBTemplate"; changing one member of a pair alone splits them apart.
	 */
	public static final String ROLEA_OBJECT = "RoleATemplate";
	public static final String ROLEB_OBJECT = "RoleBTemplate";
	public static final String INPUT_VARIABLE_MAP = "inputVariableMap";
	public static final String OUTPUT_VARIABLE_MAP = "outputVariableMap";
	public static final String ROLE_A_TEMPLATE = "RoleATemplate";
	public static final String ROLE_B_TEMPLATE = "RoleBTemplate";
	public static final String BACKLOOP = "backloop";
	public static final String EVENT_ACTION_MAP = "eventActionMap";
	public static final String LINK_TYPE = "linkType";
	public static final String WFEVENT_ACTION_PAIR = "WfEventActionPair";
	/**
	 * Each delimiter is a single character that has no special meaning in a regular expression, so
	 * passing either to String.split splits on the literal character.
	 */
	public static final String COMMA_DELIMITER = ",";
	public static final String COLON_DELIMETER = ":";
	/**
	 * These two equal XML_ATTR_NodeTemplateLink and XML_ATTR_PROCESS_STEP_LINK at the end of the
	 * interface.
	 */
	public static final String NODE_TEMPLATE_ROOT_TAG = "NodeTemplateLink";
	public static final String PROCESS_STEP_TEMPLATE_ROOT_TAG = "ProcessStepTemplateLink";
	public static final String PARENT_LOCAL_ID = "parentLocalId";
	public static final String WFEXPRESSION_ROOT_TAG = "WfExpressionInfo";
	public static final String WFEXPRESSION = "WfExpression";
	public static final String WFPROCESSTEMPLATE_MASTER_ROOT_TAG = "WfProcessTemplateMaster";

	/**
	 * WFVARIABLE_ROOT_TAG and WFVARIABLE differ only by the Info suffix, as do
	 * WFEXPRESSION_ROOT_TAG and WFEXPRESSION above. A prefix match on the shorter value would also
	 * accept the longer one.
	 */
	public static final String WFVARIABLE_ROOT_TAG = "WfVariableInfo";
	public static final String WFVARIABLE = "WfVariable";
	public static final String INITALIZE_FROM = "initializeFrom";
	public static final String COPY_INTO = "copyInto";
	public static final String WFENVIORNMENT = "WfEnvironment";
	/**
	 * Has the same value as XML_ATTR_WFAPPL_ROBOT_TEMPLATE.
	 */
	public static final String WFAPPROBOTTEMPLATE_ROOT_TAG = "WfApplRobotTemplate";

	public static final String WFOVERDUE_NOTIFICATION_ROLE_ASSIGNEE = "WfOverdueNotificationRoleAssignee";
	public static final String WFASSIGNEDACTIVITYTEMPLATE_ROOT_TAG = "WfAssignedActivityTemplate";
	public static final String WFPRINCIPAL_ASSIGNEE_INFO = "WfPrincipalAssigneeInfo";
	public static final String WFPRINCIPAL_ASSIGNEE = "WfPrincipalAssignee";
	public static final String WFROLE_ASSIGNEE_INFO = "WfRoleAssigneeInfo";
	public static final String WFROLE_ASSIGNEE = "WfRoleAssignee";
	public static final String WFACTOR_ASSIGNEE_INFO = "WfActorRoleAssigneeInfo";
	public static final String WFACTOR_ASSIGNEE = "WfActorRoleAssignee";
	public static final String WFTEAM_ASSIGNEE_INFO = "WfTeamAssigneeInfo";
	public static final String WFTEAM_ASSIGNEE = "WfTeamAssignee";
	public static final String WFVARAIBLE_ASSIGNEE_INFO = "WfVariableAssigneeInfo";
	public static final String WFVARAIBLE_ASSIGNEE = "WfVariableAssignee";
	public static final String WFRESOURCEPOOL_INFO = "WfResourcePoolInfo";
	public static final String WFRESOURCEPOOL = "WfResourcePool";
	public static final String WFROLESETUP = "WfRoleSetup";
	/**
	 * Each *_ROOT_TAG in this run has the same value as the matching XML_ATTR_ constant below. For
	 * example, BLOCK_TEMPLATE_ROOT_TAG and XML_ATTR_WfBlockTemplate are both "WfBlockTemplate".
	 */
	public static final String BLOCK_TEMPLATE_ROOT_TAG = "WfBlockTemplate";
	public static final String WFCONNECTOR_TEMPLATE_ROOT_TAG = "WfConnectorTemplate";
	public static final String EXPRESSION_ROBOT_TEMPLATE_ROOT_TAG = "WfExprRobotTemplate";
	public static final String SYNCH_ROBOT_TEMPLATE_ROOT_TAG = "WfSynchRobotTemplate";
	public static final String TIMER_ROBOT_TEMPLATE_ROOT_TAG = "WfTimerTemplate";
	public static final String URL_ROBOT_TEMPLATE_ROOT_TAG = "WfURLRobotTemplate";
	public static final String EXTERNAL_METHOD_TEMPLATE_ROOT_TAG = "WfExternalMethodTemplate";
	public static final String INTERNAL_METHOD_TEMPLATE_ROOT_TAG = "WfInternalMethodTemplate";
        public static final String PROCESS_OVERVIEW = "ProcessTemplateOverview";
	public static final String PROCESS_TEMPLATE = "WfProcessTemplate";
        public static final String ROLE_RESET_MAP = "WfRoleResetMap";
		public static final String PARENT_TEMPLATE = "parentTemplate";
		public static final String WFSIGNATURE = "wfSignature";

        public static final String PROXY_TEMPLATE_DEFINITION = "subTemplateInfo";
	public static final String PARENT_TEMPLATE_INFO = "parentTemplateInfo";
	public static final String WFPRINCIPAL_VAR_INFO  = "wfPrincipalVarInfo";
	public static final String WFVARAIBLES_VAR_INFO = "wfVariablesVarInfo";
	public static final String WFACTOR_VAR_INFO = "wfActorVarInfo";
	public static final String WFTEAMTEMPLATE_VAR_INFO = "wfTeamtemplateVarInfo";
	public static final String MSG_TEMPLATE = "msgTemplateName";
	/**
	 * The two attachment values also differ only by the Info suffix, "wfAttachmentsVarInfo"
	 * against "wfAttachmentsVar", so matching must use equals rather than startsWith.
	 */
	public static final String WFATTACHEMENT_INFO = "wfAttachmentsVarInfo";
	public static final String WFATTACHEMENT = "wfAttachmentsVar";
	public static final String WFROLE_VAR_INFO = "wfRolesVarInfo";
	public static final String WFEMAIL_ADDRESS_INFO = "wfEmailAddrsVarInfo";
	public static final String WFEMAIL_ADDRESS = "emailId";
	/**
	 * KEY and VALUE are the bare lowercase words, distinct from ACTIVITY_KEY ("ActivityKey") and
	 * PROCESS_KEY ("ProcessKey").
	 */
	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String WFCREATOR = "wfCreator";

	/**
	 * Unlike most of this group, XML_ATTR_WFADHOC_ACTIVITY_TEMPLATE and XML_ATTR_WfProxyTemplate
	 * have no twin value elsewhere in this interface.
	 */
	public static final String XML_ATTR_WFADHOC_ACTIVITY_TEMPLATE = "WfAdHocActivityTemplate";
	public static final String XML_ATTR_WFAPPL_ROBOT_TEMPLATE = "WfApplRobotTemplate";
	public static final String XML_ATTR_WfAssignedActivityTemplate = "WfAssignedActivityTemplate";
	public static final String XML_ATTR_WfBlockTemplate = "WfBlockTemplate";
	public static final String XML_ATTR_WfConnectorTemplate = "WfConnectorTemplate";
	public static final String XML_ATTR_WfExprRobotTemplate = "WfExprRobotTemplate";
	public static final String XML_ATTR_WfExternalMethodTemplate = "WfExternalMethodTemplate";
	public static final String XML_ATTR_WfInternalMethodTemplate = "WfInternalMethodTemplate";
	public static final String XML_ATTR_WfProxyTemplate = "WfProxyTemplate";
	public static final String XML_ATTR_WfSynchRobotTemplate = "WfSynchRobotTemplate";
	public static final String XML_ATTR_WfTimerTemplate = "WfTimerTemplate";
	public static final String XML_ATTR_WfURLRobotTemplate = "WfURLRobotTemplate";
	public static final String XML_ATTR_NodeTemplateLink = "NodeTemplateLink";
	public static final String XML_ATTR_PROCESS_STEP_LINK = "ProcessStepTemplateLink";

	/**
	 * These two values are also unique within the interface.
	 */
	public static final String XML_ATTR_WF_TEMPLATE_INFO = "WfTemplateObjectInfo";
	public static final String XML_ATTR_NODE_TEMPLATE_INFO = "WfNodeTemplateInfo";

	/**
	 * This value differs from both PARENT_TEMPLATE_INFO ("parentTemplateInfo") and PARENT_TEMPLATE
	 * ("parentTemplate"), so the three cannot be swapped for one another.
	 */
	public static final String PARENT_WORKFLOW_TEMPLATE_INFO = "parentWorkflowTemplateInfo";

}
