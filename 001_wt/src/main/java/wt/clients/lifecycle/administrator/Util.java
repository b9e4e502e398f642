package wt.clients.lifecycle.administrator;

import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Administration checks and folders used when administering life cycle and workflow templates.
 */
public class Util {

	/**
	 * Name of the group of workflow administrators, from wt.admin.workflowAdministratorGroup.
	 */
	private static final String WF_ADMIN_GROUP;

	/**
	 * Path of the system folder of a container, from wt.admin.systemFolder.
	 */
	private static final String SYSTEM_FOLDER;

	static {
		// Read once when the class loads; the defaults apply when a property is unset. Any failure
		// becomes ExceptionInInitializerError, after which the class cannot be used at all.
		try {
			WTProperties properties = WTProperties.getLocalProperties();
			WF_ADMIN_GROUP = properties.getProperty("wt.admin.workflowAdministratorGroup", "WorkflowAdministrators");
			SYSTEM_FOLDER = properties.getProperty("wt.admin.systemFolder", "/System");
		} catch (Throwable t) {
			throw new ExceptionInInitializerError(t);
		}
	}

	/**
	 * Whether the session principal is a member of the workflow administrators group or an
	 * administrator of the exchange container.
	 */
	public static boolean isMemberOfWfAdminGrp() throws WTException {
		WTPrincipal principal = SessionHelper.manager.getPrincipal();
		WTGroup group = OrganizationServicesHelper.manager.getGroup(WF_ADMIN_GROUP);
		// A missing group does not deny access: administrators of the exchange container still
		// qualify.
		return (group != null && group.isMember(principal))
				|| WTContainerHelper.service.isAdministrator(WTContainerHelper.service.getExchangeRef(), principal);
	}

	/**
	 * Whether the principal administers the container of its organization.
	 */
	public static boolean isOrgAdmin(WTPrincipal principal) throws WTException {
		// Only users have an organization; groups, and users without an organization, are never
		// organization administrators.
		if (!(principal instanceof WTUser) || ((WTUser) principal).getOrganization() == null) {
			return false;
		}
		WTContainerRef orgRef = WTContainerHelper.service.getOrgContainerRef(((WTUser) principal).getOrganization());
		return orgRef != null && WTContainerHelper.service.isAdministrator(orgRef, principal);
	}

	public static Folder getUserSystemFolder(WTContainerRef containerRef) throws WTException {
		// The same folder path is looked up in whatever container is given.
		return FolderHelper.service.getFolder(SYSTEM_FOLDER, containerRef);
	}
}
