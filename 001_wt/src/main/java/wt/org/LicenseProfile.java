/*
 * Models a license-type profile that is always enabled. It builds a display identifier naming the
 * profile and, when readable, either its owning organization or a fixed context label. The
 * identifier falls back to access-denied text whenever the caller cannot read the profile or its
 * container.
 */
package wt.org;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.IconProperties;

import java.util.Locale;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeamHelper;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;

@GenAsPersistable(superClass = Profile.class, iconProperties = @IconProperties(standardIcon = "netmarkets/images/license_profile.png", openIcon = "netmarkets/images/license_profile.png"))
public final class LicenseProfile extends _LicenseProfile {

    static final long serialVersionUID = 1;

    // For messages
    private static final String accessRESOURCE = "wt.access.accessResource";

    /**
     * Factory: constructs the instance, then runs initialize with the profile key before returning
     * it.
     */
    public static LicenseProfile newLicenseProfile(String profileKey) throws WTException {
        LicenseProfile instance = new LicenseProfile();
        instance.initialize(profileKey);
        return instance;
    }

    @Override
    public void initialize(String profileKey) throws WTException {
        super.initialize(profileKey);
    }

    @Override
    public boolean isProfileEnabled() {
        return true;
    }

    @Override
    public Type getProfileType() {
        return Type.LICENSE;
    }

    /**
     * Returns the access message alone when the profile is unreadable, and the display name plus
     * the access message in parentheses when the container is unreadable. For an organization
     * container it returns the display name plus the organization name, and for other containers
     * the display name plus a fixed org-resource label. When no container resolves, it returns the
     * bare display name.
     */
    @Override
    public String getUniqueDisplayIdentifier() throws WTException {
    	
    	//if unable to read the profile
    	WTContainer container = null;
        if (!AccessControlHelper.manager.hasAccess(this,
                AccessPermission.READ)) {

        	WTMessage[] messages = WTMessage.getMessages( accessRESOURCE, "18", new Object[0]);
        	return messages[0].getLocalizedMessage();
        }
    	
        String uid = null;
        String siteName = null;

        Locale locale = null;
        // A WTException from the session falls back to the JVM default locale instead of failing.
        try {
            locale = SessionHelper.getLocale();
        } catch (WTException e) {
            locale = Locale.getDefault();
        }

        // Falls back to the plain name only if the session yields a null locale.
        if (locale != null)
            uid = ContainerTeamHelper.getDisplayName(this, locale);
        else
            uid = getName();
        siteName = uid;

        
        //if unable to read the container 
        WTContainerRef containerRef = getContainerReference();
        if (!AccessControlHelper.manager.hasAccess(containerRef,
                AccessPermission.READ)) {
             
        	WTMessage[] messages = WTMessage.getMessages( accessRESOURCE, "18", new Object[0]);
        	return uid + " (" +messages[0].getLocalizedMessage()+")";
        	
        }
        


        if (containerRef != null) {
        	container = (WTContainer)getContainerReference().getObject();
        }
        
        if (container != null) {
            if (container instanceof OrgContainer) {
                OrgContainer orgContainer = (OrgContainer) container;
                siteName = orgContainer.getOrganizationName();
                // For example, a display name Viewers in organization Org1 yields Viewers (Org1).
                siteName = uid + " (" + siteName + ")";
            }
            else {
                WTMessage[] messages = WTMessage.getMessages("wt.org.orgResource", "44", new Object[0]);
                siteName = uid + " (" + messages[0].getLocalizedMessage() + ")";
            }
        }

        return (siteName);
    }

}
