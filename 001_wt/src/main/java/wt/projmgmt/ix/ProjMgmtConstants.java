/*
 * Collects, as string constants, the XML element names, inner keys and context keys that the
 * project-management import and export handlers use to write and read their documents. Because
 * both directions draw on the same constants, what one side writes the other can find. The
 * activity handler, for example, writes its root as Activity, nests node data under activityInfo
 * and writes one resourceAssignee per assignment, and its import code looks up those same values.
 * Many constants share a value, so either constant of such a group matches the same tag.
 * FROM_INDICES is the only member that is not a String.
 */
package wt.projmgmt.ix;

public class ProjMgmtConstants {
    /**
     * Two-entry index table holding 0 then 1, in that order.
     */
    public static final int[] FROM_INDICES =
        {0, 1} ;

    public static final String ACTIVITY_DRIVEN = "activityDriven";
    public static final String ACTIVE = "active";
    public static final String ACTIVITY_ID = "activityID";
    /**
     * Child element that wraps an activity's project-node attributes; the activity handler writes
     * it through this constant on export and looks up the same text, activityInfo, as a literal on
     * import.
     */
    public static final String ACTIVITY_INFO = "activityInfo";

    public static final String ARCHIVE_MODE = "DO_DATES";

    /**
     * BASE_INFO and BASE_PROJECT_DATA both hold BaseProjectData, so either one names the same
     * element.
     */
    public static final String BASE_INFO = "BaseProjectData";
    public static final String BASE_PROJECT_DATA = "BaseProjectData";
    public static final String BUSINESS_UNIT = "businessUnit";
    /**
     * CAT_KEY and CATEGORY_KEY share the value category, and CATEGORY shares projectCategory with
     * PROJECT_CATEGORY further down; constants with equal values always match the same tag.
     */
    public static final String CAT_KEY = "category";
    public static final String CATEGORY = "projectCategory";
    public static final String CATEGORY_KEY = "category";
    public static final String COMPLETION_STATUS = "completionStatus";
    public static final String CONTAINER_CLASS_NAME = "containerClassName";
    public static final String CONTAINMENT_LINK = "containmentLink";
    public static final String CONTAINER_TEMPLATE = "ContainerTemplate";
    public static final String CONTENT_ID = "contentId";
    public static final String CONTENT_ITEM     = "contentItem";
    public static final String COPY_INTO = "copyInto";
    public static final String COST_PER_USE = "costPerUse";
    public static final String CREATE_FROM_RULE = "createFromRule";
    public static final String CREATOR = "creator";
    public static final String CURRENCY_LOCALE ="currencyLocale";
    public static final String CURRENT_WORK_COST = "currentWorkCost";
    /**
     * Lower-case time-unit words: day here, with hour, minute, second and millisecond placed
     * alphabetically further down.
     */
    public static final String DAY = "day";
    public static final String DEADLINE = "deadline";
    public static final String DELIVERABLE = "Deliverable";
    public static final String DEPENDENCY_LINK = "dependencyLink";
    public static final String DESCRIPTION = "description";
    public static final String DOC_TEMPLATE = "DocumentTemplate";
    public static final String DURATION = "duration";
    public static final String ENABLED = "enabled";
    public static final String ENGINE_BASE = "EngineRule";
    /**
     * Upper-case values such as EQUIPMENT, FACILITY, INFORMATION, MATERIAL, PERSON and ROLE stand
     * apart from the mixed-case tags; String comparison is case-sensitive, so ROLE_KEY (ROLE) and
     * ROLE (Role) never equal each other.
     */
    public static final String EQUIPMENT_KEY = "EQUIPMENT";
    public static final String ESTIMATED_FINISH = "estimatedFinish";
    /**
     * EXEC_INFO and EXECUTION_INFO both hold executionInfo.
     */
    public static final String EXEC_INFO = "executionInfo";
    public static final String EXECUTION_DESCRIPTION = "executionDescription";
    public static final String EXECUTION_INFO = "executionInfo";
    public static final String EXPORTED_ROLE_MEMBER_MAP = "ExportedRoleMemberMap";
    public static final String EXPORTED_GUEST_MEMBERS = "ExportedGuestMembers";
    public static final String EXPORTED_TEMPLATE_FILTERING = "ExportedTemplateFiltering"; 
    public static final String FACILITY_KEY = "FACILITY";
    public static final String FINISH_DATE = "finishDate";
    public static final String FORUM_SPEC = "ForumSpec";
    public static final String FORUM_TEMPLATE = "DiscussionForumTemplate";
    public static final String HEALTH_STATUS = "healthStatus";
    /**
     * The _KEY constants hold a short inner key that differs from the outer name: HEALTH_STATUS is
     * healthStatus, while its key is just status.
     */
    public static final String HEALTH_STATUS_KEY = "status";
    public static final String HOUR = "hour";
    public static final String IGORE_CONFIG = "IGNORE_626_CONFIG";
    public static final String INFORMATION_KEY = "INFORMATION";
    public static final String INHERITED_DEADLINE = "inheritedDeadline";
    public static final String INITIALIZE_FROM = "initializeFrom";
    public static final String INSTANCE_BASED_RULE = "InstanceBasedRule";
    public static final String IS_ORPHAN = "orphan";
    public static final String LABEL = "label";
    public static final String LINK_TYPE = "linkType";
    public static final String LOAD_PATH = "loadPath";
    public static final String LOCAL_ID = "localId";

    public static final String LOCALE = "locale";
    public static final String MANAGED_PROJECT = "managedProject";
    public static final String MANAGER = "manager";
    public static final String MANAGER_INFO = "managerInfo";
    public static final String MANAGER_SUBSCRIBE_POLICY = "ManagerSubscriptionPolicy";
    public static final String MATERIAL_KEY = "MATERIAL";

    /**
     * The activity exporter writes a time resource's maximum utilization under
     * maxPercentAvailable, and the importer reads the same key back, using 100 when it is absent;
     * MAX_PERCENT_UTILIZATION is a different string and does not match it.
     */
    public static final String MAX_PERCENT_AVAILABLE = "maxPercentAvailable";
    public static final String MAX_PERCENT_UTILIZATION = "maxPercentUtilization";
    public static final String MAX_UNITS = "maxUnits";
    public static final String MEMBER_USER_ID = "memberUserId";
    public static final String MILE_STONE = "Milestone";
    public static final String MILE_STONE_ID = "mileStoneId";
    public static final String MILLISECOND = "millisecond";
    public static final String MINUTE = "minute";
    public static final String NAME = "name";
    public static final String NM_LOADER = "NmLoader";
    public static final String NODE_ID = "nodeID";
    public static final String NODE_LINK_TYPE = "nodeLinkType";
    /**
     * NODE_NUM and NODE_NUMBER both hold nodeNumber.
     */
    public static final String NODE_NUM = "nodeNumber";
    public static final String NODE_NUMBER  = "nodeNumber";
    public static final String NOTEBOOK_SPEC = "NotebookSpec";
    public static final String NOTEBOOK_TEMPLATE = "NotebookTemplate";
    /**
     * ObjectID, with an upper-case ID, is the element from which the activity importer reads
     * localId; OID below holds objectId, which is a different string and never matches this tag.
     */
    public static final String OBJECT_ID = "ObjectID";
    public static final String OBJECT_REFERENCE = "ObjectReference";
    public static final String OID = "objectId";
    public static final String ON_COMPLETION = "onCompletion";
    public static final String ORG_STRUCTURE = "OrgStructure";

    public static final String OVERTIME_RATE = "overtimeRate";
    public static final String OWNER = "owner";
    public static final String OWNER_INFO = "ownerInfo";
    public static final String OWNER_SUBSCRIBE_POLICY = "OwnerSubscriptionPolicy";
    public static final String PERCENT_COMPLETE = "percentComplete";
    public static final String PERFORMED_WORK = "performedWork";

    /**
     * PERFORMED_WORK_KEY, TIME_PAST_DEADLINE_KEY, TIME_TO_DEADLINE_KEY, TIME_TO_START_KEY,
     * TOTAL_WORK_KEY and UNIT all hold unit, so code that reads a unit key can use any of them.
     */
    public static final String PERFORMED_WORK_KEY = "unit";

    public static final String PERSON_KEY = "PERSON";
    /**
     * PHASE_KEY and PROJECT_PHASE_KEY both hold phase.
     */
    public static final String PHASE_KEY = "phase";
    public static final String PLAN_MODE = "planMode";

    /**
     * PLAN_MODE_KEY holds only mode, the short key that goes with PLAN_MODE's planMode.
     */
    public static final String PLAN_MODE_KEY = "mode";
    public static final String PREDECESSOR_ID = "predecessorID";

    public static final String PRIORITY = "priority";
    public static final String PRODUCT_STRUCTURE = "ProductStructure";
    public static final String PRODUCTPLAN_CONFIG = "PlanConfig";

    public static final String PROFILE_NAME = "defaultValuesRule";

    /**
     * Root tag for an activity document: exportObject creates its root with the literal Activity,
     * and createObject checks incoming elements against this constant, which holds the same text.
     */
    public static final String PROJECT_ACTIVITY = "Activity";
    public static final String PROJECT_BASE_INFO = "projectBaseInfo";
    public static final String PROJECT_CATEGORY =  "projectCategory";
    public static final String PROJECT_CONFIG = "ProjectConfig";
    public static final String PROJECT_CONFIGURATION = "projectConfiguration";
    public static final String PROJECT_ENUM_TYPE = "ProjectEnumType";
    public static final String PROJECT_EVENT_SUBSCRIBE = "subscribe";
    public static final String PROJECT_EVENT_SUBSCRIPTION = "EventSubscription";
    public static final String PROJECT_EVENT_SUBSCRIPTION_TYPE = "event";
    public static final String PROJECT_ID = "projectId";

    public static final String PROJECT_MEMBER = "projectMember";
    public static final String PROJECT_PHASE = "projectPhase";

    public static final String PROJECT_PHASE_KEY = "phase";
    /**
     * Element under which the activity exporter writes the local id of the activity's plan.
     */
    public static final String PROJECT_PLAN =  "projectPlan";
    public static final String PROJECT_PLAN_ID = "projectPlanId";

    public static final String PROJECT_REF = "projectRef";

    public static final String PROJECT_SCOPE = "projectScope";
    /**
     * PROJECT_SOPONSOR and PROJECT_SPONSOR hold the same value, projectSponsor.
     */
    public static final String PROJECT_SOPONSOR = "projectSponsor";
    public static final String PROJECT_SPONSOR = "projectSponsor";
    public static final String PROJECT_STATE = "projectState";
    public static final String PROJECT_TEMPLATE = "ProjectTemplate";


    public static final String PROJECT_VARIABLE = "projectVariable";
    public static final String RESOURCE = "Resource";
    /**
     * Repeated element, one per resource assignment of an activity; the importer walks every
     * occurrence and skips any whose resource does not resolve.
     */
    public static final String RESOURCE_ASSIGNEE = "resourceAssignee";

    public static final String RESOURCE_CATEGORY = "resourceCategory";
    public static final String RESOURCE_HOLDER_ID = "resourceHolderID";
    public static final String RESOURCE_ID = "resourceID";
    public static final String RESOURCE_INFO = "resourceInfo";
    public static final String RESOURCE_LINK = "resourceLink";

    public static final String RESOURCE_REFERENCE = "resourceReference";
    public static final String RESOURCE_TYPE = "resourceType";
    public static final String RESPONSIBLE_ROLE = "responsibleRole";
    public static final String RISK_DESCRIPTION = "riskDescription";

    /**
     * RISK_KEY holds the bare key value, whereas RISK_VALUE holds the element name riskValue.
     */
    public static final String RISK_KEY = "value";
    public static final String RISK_VALUE = "riskValue";
    public static final String ROLE = "Role";
    public static final String ROLE_KEY = "ROLE";
    public static final String ROLE_TYPE = "roleType";
    public static final String SECOND = "second";


    public static final String SEED_OBJECT = "SeedObject";
    public static final String SEED_OBJECT_RULE = "SeedObjectRuleSet";

    public static final String SHARED_TEAM_DEF = "SharedTeamDef";
    public static final String SHARED_TEAM_REF = "sharedTeamRef";
    /**
     * SHARED_TEAM_ENABLED holds enabled, the same value as ENABLED above.
     */
    public static final String SHARED_TEAM_ENABLED = "enabled";
    public static final String SHARED_TEAM_EXTENDABLE = "extendable";
    public static final String SHARED_TEAM_USE_DOMAIN = "useDomain";
    public static final String SHARED_TEAM_NAME = "sharedTeamName";
    public static final String SHARED_TEAM_DUMMY_DOMAIN_NAME = "SharedTeamDummyDomain";
    public static final String SHARED_TEAM_DESCRIPTION = "sharedTeamDescription";
    public static final String SHARED_TEAM_INVITATION = "sharedTeamInvitation";
    public static final String SHARED_TEAM_OWNER = "sharedTeamOwner";
    public static final String SITE = "site";

    public static final String STANDARD_RATE = "standardRate";
    public static final String START_DATE = "startDate";
    public static final String STATE_KEY = "state";


    public static final String STATIC_PLAN = "staticPlan";


    public static final String STATUS_DESCRIPTION = "statusDescription";
    public static final String STATUS_RED = "statusRed";
    public static final String SUB_PROJECT = "SubProject";
    /**
     * SUBSCR_INFO, SUBSCR_POLICY, SUBSCRINFO and SUBSCRIPTION_POLICY all hold subscriptionPolicy;
     * the activity importer looks this element up through SUBSCRINFO and saves a second time only
     * when it is present.
     */
    public static final String SUBSCR_INFO = "subscriptionPolicy";
    public static final String SUBSCR_POLICY = "subscriptionPolicy";
    public static final String SUBSCRINFO = "subscriptionPolicy";
    public static final String SUBSCRIPTION_POLICY = "subscriptionPolicy";
    public static final String SUCESSOR_ID = "successorID";
    public static final String SUMMARY = "Summary";
    public static final String SUMMARY_ID = "summaryID";
    public static final String TARGET_CONFIG = "targetConfig";
    public static final String TARGET_REF = "targetReference";
    public static final String TASK_DRIVEN = "taskDriven";
    public static final String TEMPLATE_DOC = "TemplateDocument";
    public static final String TEMPLATE_REFERENCE = "templateReference";
    public static final String TIME_PAST_DEADLINE = "timePastDeadline";
    public static final String TIME_PAST_DEADLINE_KEY = "unit";
    public static final String TIME_TO_DEADLINE = "timeToDeadline";
    public static final String TIME_TO_DEADLINE_KEY = "unit";
    public static final String TIME_TO_START = "timeToStart";
    public static final String TIME_TO_START_KEY = "unit";

    public static final String TOTAL_RESOURCES = "totalResources";
    public static final String TOTAL_WORK = "totalWork";
    public static final String TOTAL_WORK_COST = "totalWorkCost";
    public static final String TOTAL_WORK_KEY = "unit";
    public static final String TYPE_BASED_RULE = "TypeBasedRule";
    public static final String UNIT = "unit";
    public static final String USER_EMAIL = "userEmail";
    public static final String USER_INFO = "userInfo";
    public static final String VARIABLE_TYPE = "variableType";

    public static final String VARIABLE_VALUE = "variableValue";
    public static final String WORKFLOW_CONFIGURATION = "workflowConfiguration";
    public static final String WTDOCUMENT = "WTDocument";
    public static final String XML_TEXT = "xmlText";
    public static final String ZIP_ENTRY = "zipEntry";
    
    
    public static final String EXPORTED_DOC_LIST     = "CopiedDocumentList";
    /**
     * A key into the importer's general context, not an XML tag: when a list is stored under
     * oldProjectNodeList, the activity importer appends each imported activity's old local id to
     * it.
     */
    public static final String EXPORTED_PROJECT_NODES_LIST     = "oldProjectNodeList";
    /**
     * PLANDELIVERABLE and PLANDELIVERABLES differ only by a trailing s, PlanDeliverable versus
     * PlanDeliverables.
     */
    public static final String PLANDELIVERABLE = "PlanDeliverable";
	public static final String LINENUMBER = "activitylineNumber";
	public static final String PLAN = "plan";
	public static final String MSPPLAN = "MSPPlan";
	public static final String PLANDELIVERABLES = "PlanDeliverables";
	/**
	 * These upper-case values match their constant names exactly, unlike most of the mixed-case
	 * tags above.
	 */
	public static final String LINK_DELIVERABLES_AND_ACTIVITIES = "LINK_DELIVERABLES_AND_ACTIVITIES";
	public static final String PROJECT_EXECUTION_CONTROL = "PROJECT_EXECUTION_CONTROL";
    public static final String SET_TEMPLATE_START_DATE = "setTemplateStartDate";
    public static final String PLANTEMPLATE = "PlanTemplate"; 
}
