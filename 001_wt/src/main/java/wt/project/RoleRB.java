/*
 * Lists the nine roles a holder can give to its players. Each role has three entries, keyed by its
 * value text plus a suffix: .value holds the internal value, .display the label shown to users and
 * .order the sort position. In every group the key prefix equals the value entry, so a role
 * renamed here must have all three keys changed together. No entry has a .defaultValue key, unlike
 * the other value bundles, so none of these roles is marked as the default.
 */
package wt.project;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of Role: for each, its internal value, display and order.
 */
@RBUUID("wt.project.RoleRB")
public class RoleRB extends WTListResourceBundle {

    /**
     * Orders run from 10 for this first role to 90 for the last, in steps of 10 that follow the
     * declaration order. The gaps let a role sort between two others; for example, 15 would place
     * it between APPROVER and ASSIGNEE.
     */
    @RBEntry("APPROVER")
    public static final String APPROVER_VALUE = "APPROVER.value";

    @RBEntry("Approver")
    public static final String APPROVER_DISPLAY = "APPROVER.display";

    @RBEntry("10")
    public static final String APPROVER_ORDER = "APPROVER.order";

    @RBEntry("ASSIGNEE")
    public static final String ASSIGNEE_VALUE = "ASSIGNEE.value";

    @RBEntry("Assignee")
    public static final String ASSIGNEE_DISPLAY = "ASSIGNEE.display";

    @RBEntry("20")
    public static final String ASSIGNEE_ORDER = "ASSIGNEE.order";

    @RBEntry("GUEST")
    public static final String GUEST_VALUE = "GUEST.value";

    @RBEntry("Guest")
    public static final String GUEST_DISPLAY = "GUEST.display";

    @RBEntry("30")
    public static final String GUEST_ORDER = "GUEST.order";

    /**
     * This value and its keys contain a space, as do QMS MANAGER, PRODUCT MANAGER and ORG ADMIN.
     * teamMembers is the only role whose value is in mixed case.
     */
    @RBEntry("PROGRAM MANAGER")
    public static final String PROGRAM_MANAGER_VALUE = "PROGRAM MANAGER.value";

    @RBEntry("Program Manager")
    public static final String PROGRAM_MANAGER_DISPLAY = "PROGRAM MANAGER.display";

    @RBEntry("40")
    public static final String PROGRAM_MANAGER_ORDER = "PROGRAM MANAGER.order";

    @RBEntry("QMS MANAGER")
    public static final String QMS_MANAGER_VALUE = "QMS MANAGER.value";

    @RBEntry("QMS Manager")
    public static final String QMS_MANAGER_DISPLAY = "QMS MANAGER.display";

    @RBEntry("50")
    public static final String QMS_MANAGER_ORDER = "QMS MANAGER.order";

    @RBEntry("SUBSCRIBER")
    public static final String SUBSCRIBER_VALUE = "SUBSCRIBER.value";

    @RBEntry("Subscriber")
    public static final String SUBSCRIBER_DISPLAY = "SUBSCRIBER.display";

    @RBEntry("60")
    public static final String SUBSCRIBER_ORDER = "SUBSCRIBER.order";

    @RBEntry("teamMembers")
    public static final String TEAMMEMBERS_VALUE = "teamMembers.value";

    @RBEntry("Team Members")
    public static final String TEAMMEMBERS_DISPLAY = "teamMembers.display";

    @RBEntry("70")
    public static final String TEAMMEMBERS_ORDER = "teamMembers.order";

    @RBEntry("PRODUCT MANAGER")
    public static final String PRODUCT_MANAGER_VALUE = "PRODUCT MANAGER.value";

    @RBEntry("Product Manager")
    public static final String PRODUCT_MANAGER_DISPLAY = "PRODUCT MANAGER.display";

    @RBEntry("80")
    public static final String PRODUCT_MANAGER_ORDER = "PRODUCT MANAGER.order";

    @RBEntry("ORG ADMIN")
    public static final String ORG_ADMIN_VALUE = "ORG ADMIN.value";

    @RBEntry("Organization Administrator")
    public static final String ORG_ADMIN_DISPLAY = "ORG ADMIN.display";

    @RBEntry("90")
    public static final String ORG_ADMIN_ORDER = "ORG ADMIN.order";
}
