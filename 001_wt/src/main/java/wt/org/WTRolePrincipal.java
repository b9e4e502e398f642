/*
 * Represents a role as a principal and builds the text shown for it in the UI, masking whatever
 * the session user may not read. getUniqueDisplayIdentifier combines getDisplayName with a
 * role-type label and a context name taken from the principal's administrative domain and that
 * domain's container. getDisplayName picks one of three sources: the owning organization's name
 * for names ending in _ORG, a localized teamMembers label, or the role's own localized display.
 * getOrgRoleDisplayName recovers the organization from the numeric prefix of the name. Each failed
 * read check substitutes the localized secured-information message for the hidden text.
 */
package wt.org;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.Serialization;

import java.util.HashMap;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.ObjectIdentifier;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.team.teamResource;
import wt.project.Role;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsPersistable(
        superClass = WTPrincipal.class,
        serializable = Serialization.EXTERNALIZABLE_BASIC,
        properties = {
                @GeneratedProperty(
                        name = "role",
                        type = Role.class,
                        javaDoc = "The role associated to the role principal."
                )
        }
)
public class WTRolePrincipal extends _WTRolePrincipal {

    /**
     * @serial
     */
    static final long serialVersionUID = 1;

    private static final Logger logger = Logger.getLogger(WTRolePrincipal.class);

    public static WTRolePrincipal newWTRolePrincipal() throws
            WTException {

        WTRolePrincipal rolePrin = new WTRolePrincipal();
        // initialize() runs on the new instance before it is handed back; creating role principals
        // through this factory keeps that step from being skipped.
        rolePrin.initialize();

        return rolePrin;

    }

    public HashMap getAttributeMap(String keyValue) throws WTException {
        // Always null, so callers must cope with a null map for role principals; getFieldValueMap
        // and getAdditionalAttributesKey below behave the same way.
        return null;
    }

    public HashMap getFieldValueMap() throws WTException {
        return null;
    }

    public void mapAttributes(HashMap attributes) throws WTException, WTPropertyVetoException {
    }

    protected void copyAttributes(WTPrincipal fromPrincipal) throws WTException, WTPropertyVetoException {
    }

    protected String getAdditionalAttributesKey() throws WTException {
        return null;
    }

    /**
     * Returns a String identifier for the <code>WTRolePrincipal</code>
     * that can be rendered in the UI. Format is:
     * Display Name (Role Type - Context Name), where the role type is
     * either the organization role or the context team role label.
     * Without read access, the secured information message is used instead.
     *
     * @return String - Formatted String.
     */
    public String getUniqueDisplayIdentifier()
            throws WTException {

        String contName = null;
        WTContainer container = null;
        WTContainerRef conRef = null;
        AdminDomainRef domainRef = null;

        // The isDebugEnabled guard keeps the concatenation, which calls toString and so reads
        // persistence info and the domain, from running when debug logging is off.
        if (logger.isDebugEnabled())
            logger.debug("getUniqueDisplayIdentifier: generating identifier for <" + this + ">");

        String returnString = null;

        // Without read access to the principal itself, the whole identifier is the secured
        // message, with no role type or context part.
        if (!AccessControlHelper.manager.hasAccess(this, AccessPermission.READ)) {
            if (logger.isDebugEnabled())
                logger.debug("getUniqueDisplayIdentifier - no access to principal. Returning Secured Information message");
            returnString = getSecuredInformationMessageInSessionLocale();
        } else {
            // readAccess stays false when the domain is null or unreadable and is reset to false
            // when the container is unreadable. In each of those cases the context name becomes
            // the secured message.
            boolean readAccess = false;
            domainRef = getDomainRef();
            if (logger.isDebugEnabled())
                logger.debug("getUniqueDisplayIdentifier: domainRef is <" + domainRef + ">");
            if (domainRef != null) {
                // check for access on the domain
                if (AccessControlHelper.manager.hasAccess(domainRef, AccessPermission.READ)) {
                    readAccess = true;

                    // check for access on the container
                    conRef = ((AdministrativeDomain) domainRef.getObject()).getContainerReference();
                    if (logger.isDebugEnabled())
                        logger.debug("getUniqueDisplayIdentifier: conRef is <" + conRef + ">");
                    // A readable domain with no container reference leaves readAccess true but
                    // contName null. The result then has no " - context" part, for example
                    // "Reviewer (<role type>)".
                    if (conRef != null) {
                        if (AccessControlHelper.manager.hasAccess(conRef, AccessPermission.READ)) {
                            container = ((WTContainer) conRef.getObject());
                            if (logger.isDebugEnabled())
                                logger.debug("getUniqueDisplayIdentifier: container is <" + container + ">");
                            if (container != null) {
                                // An exchange container is shown with the localized site label
                                // rather than its own name.
                                if (container instanceof ExchangeContainer) {
                                    contName = getSiteLabelInSessionLocale();
                                } else {
                                    contName = ((WTContainer) container).getName();
                                }
                            }
                        } else {
                            readAccess = false;
                        }
                    }
                }
            }
            if (!readAccess) {
                contName = getSecuredInformationMessageInSessionLocale();
            }

            ResourceBundle resourceBundle = ResourceBundle.getBundle("wt.org.orgResource", SessionHelper.getLocale());
            String organizationRoleString = resourceBundle.getString("ORGANIZATION_ROLE");
            String contextTeamRoleString = resourceBundle.getString("CONTEXT_TEAM_ROLE");
            String roleType = contextTeamRoleString;
            // The _ORG suffix marks an organization role, the same test getDisplayName uses to
            // route to getOrgRoleDisplayName.
            if (this.getName().endsWith("_ORG")) {
                roleType = organizationRoleString;
            }
            // Example: display name "Reviewer", no _ORG suffix, container named "ProjA" gives
            // "Reviewer (<context team role label> - ProjA)".
            returnString = getDisplayName() + " " + '(' + roleType + (contName != null ? (" - " + contName) : "") + ')';

        }

        if (logger.isDebugEnabled())
            logger.debug("getUniqueDisplayIdentifier: returning <" + returnString + ">");

        return returnString;
    }

    /**
     * Returns the Role display name for the
     * <code>WTRolePrincipal</code>.
     *
     * @return String - Role display name.
     */
    public String getDisplayName() throws WTException {

        if (logger.isDebugEnabled())
            logger.debug("getDisplayName: role principal is <" + this + ">");

        String dispName = null;

        if (!AccessControlHelper.manager.hasAccess(this, AccessPermission.READ)) {
            dispName = getSecuredInformationMessageInSessionLocale();
        } else {
            if (this.getName().endsWith("_ORG")) {
                dispName = getOrgRoleDisplayName();
            } else {
                // The role's unlocalized display is compared case-insensitively with
                // "teamMembers". A match takes its label from the teamResource bundle instead of
                // the role's own localized display.
                if (this.getRole().getDisplay().equalsIgnoreCase("teamMembers")) {
                    ResourceBundle tRB = ResourceBundle.getBundle(teamResource.class.getName(), SessionHelper.getLocale());
                    dispName = tRB.getString("teamMembers");
                } else {
                    dispName = getRole().getDisplay(SessionHelper.getLocale());
                }
            }
        }

        if (logger.isDebugEnabled())
            logger.debug("getDisplayName: result is <" + dispName + ">");

        return dispName;
    }

    /**
     * Returns organization name for organization roles (org roles display the organization name)
     *
     * @return String - The Role display name.
     * @throws WTException If the host organization can not be retrieved.
     */
    private String getOrgRoleDisplayName() throws WTException {
        String dispName = "";
        String roleName = getName();
        WTOrganization org = null;
        ObjectIdentifier objID = null;

        if (logger.isDebugEnabled())
            logger.debug("getOrgRoleDisplayName(): roleName is <" + roleName + ">");

        // this is an org role, get the org name
        AccessControlServerHelper.disableNotAuthorizedAudit();
        try {
            // The name minus its four-character _ORG suffix must be a decimal object id. For
            // example, "12345_ORG" yields 12345 as the WTOrganization id. A non-numeric prefix
            // throws NumberFormatException out of this method.
            long objIDLong = Long.parseLong(roleName.substring(0, roleName.length() - "_ORG".length()));
            objID = ObjectIdentifier.newObjectIdentifier(WTOrganization.class, objIDLong);
            org = (WTOrganization) OrganizationServicesHelper.manager.getPrincipal(objID);
        } catch (NotAuthorizedException authEx) {
            // The principal stays null here, so the org check below also falls to the secured
            // message.
            dispName = this.getSecuredInformationMessageInSessionLocale();
        } finally {
            AccessControlServerHelper.reenableNotAuthorizedAudit();
        }
        // A null result from getPrincipal, as well as a denied lookup, is shown as the secured
        // message.
        if (org != null) {
            dispName = org.getName();
        } else {
            dispName = getSecuredInformationMessageInSessionLocale();
        }

        if (logger.isDebugEnabled())
            logger.debug("getOrgRoleDisplayName(): result is <" + dispName + ">");

        return dispName;
    }

    public String toString() {
        // Produces a multi-line block with name, object id, role and domain reference; the debug
        // messages above embed it.
        StringBuffer buffer = new StringBuffer();

        buffer.append("Role Principal [\n");
        buffer.append("\tname = " + getName() + "\n");
        buffer.append("\tOID = " + getPersistInfo().getObjectIdentifier() + "\n");
        buffer.append("\trole = " + getRole() + "\n");
        buffer.append("\tdomainRef = " + getDomainRef() + "\n");
        buffer.append("]\n");

        return buffer.toString();
    }

}
