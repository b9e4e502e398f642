/*
 * Namespace delegate that ties an identity namespace to the owning organization of an identified
 * object and decides whether that organization becomes part of a semantic key. initialize copies
 * the organization from the object into the namespace, and changeIdentity copies it back.
 * setAdditionalKeyAttributes keeps the organization in the key only when org-level uniqueness is
 * enforced or the organization differs from its container's. The externalized state is just a
 * version number, which is checked on read against the current format and one older format.
 */
package wt.org;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.IdentificationObject;
import wt.fc.IdentificationObjectNamespaceDelegate;
import wt.fc.Identified;
import wt.fc.SemanticKey;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerNamespace;
import wt.pds.PDSObjectInput;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class OrganizationOwnedIdentificationObjectNamespaceDelegate implements IdentificationObjectNamespaceDelegate, Externalizable {
    private static final String RESOURCE = "wt.org.orgResource";
    private static final String CLASSNAME = OrganizationOwnedIdentificationObjectNamespaceDelegate.class.getName();

    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    protected static final long OLD_FORMAT_VERSION_UID = -1482589795619566152L;
    /**
     * Read once at class load from wt.org.EnforceOrgLevelUniqueness, defaulting to false; a
     * failure to read properties prints the trace and aborts class loading.
     */
    private static boolean ENFORCE_ORG_LEVEL_NUMBER_UNIQUENESS;
    
    static {
    	try {
	            ENFORCE_ORG_LEVEL_NUMBER_UNIQUENESS = 
	               WTProperties.getLocalProperties().getProperty("wt.org.EnforceOrgLevelUniqueness", false);
	        } catch (Exception e) {
	            e.printStackTrace(System.err);
	            throw new ExceptionInInitializerError(e);
	            
	        }
    		
    }

    public OrganizationOwnedIdentificationObjectNamespaceDelegate() {
        super();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Only the version UID is written, because the delegate carries no other state.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long objectVersionUID = input.readLong();
        readVersion(this, input, objectVersionUID, false, false);
    }

    protected boolean readVersion(OrganizationOwnedIdentificationObjectNamespaceDelegate theObject, ObjectInput input, long objectVersionUID,
            boolean theInflatePersistentReferenceFlag, boolean restoreObjectIdentifier) throws IOException, ClassNotFoundException {

        boolean readVersionUIDObject = true;
        // The current version needs no further reads. Any other UID goes through readOldVersion,
        // which accepts only OLD_FORMAT_VERSION_UID and throws InvalidClassException for anything
        // else.
        if (objectVersionUID == EXTERNALIZATION_VERSION_UID) {
            readVersionUIDObject = readVersion957977401221134810L(input, objectVersionUID, restoreObjectIdentifier);
        } else {
            readVersionUIDObject = readOldVersion(input, objectVersionUID, theInflatePersistentReferenceFlag, restoreObjectIdentifier);

            // An old-format object read from the persistence layer requests a rewrite, so it is
            // stored again in the current format.
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return readVersionUIDObject;
    }

    private boolean readOldVersion(ObjectInput input, long objectVersionUID, boolean theInflatePersistentReferenceFlag, boolean restoreObjectIdentifier)
            throws IOException, ClassNotFoundException {
        boolean readSuccessFlag = true;
        if (objectVersionUID == OLD_FORMAT_VERSION_UID) {
            readSuccessFlag = true;
        } else {
            throw new InvalidClassException(CLASSNAME,
                    new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=").append(objectVersionUID)
                            .append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
        }
        return readSuccessFlag;
    }

    /**
     * Copies the identified object's organization into the namespace; objects that are not
     * organization owned, or that have no organization, leave it untouched. obj must be an
     * OrganizationOwnedIdentificationObjectNamespace, since it is cast without a check.
     */
    public void initialize(IdentificationObject obj, Identified identifiedObject) throws WTException {
        if (identifiedObject instanceof OrganizationOwned) {
            OrganizationOwned ownedObject = (OrganizationOwned) identifiedObject;
            WTPrincipalReference orgRef = ownedObject.getOrganizationReference();
            if (orgRef == null)
                return;
            try {
                ((OrganizationOwnedIdentificationObjectNamespace) obj).setOrganizationReference(orgRef);
            } catch (WTPropertyVetoException pve) {
                throw new WTException(pve);
            }
        }
    }

 
    public void changeIdentity(IdentificationObject obj, Identified identifiedObject) throws WTException {
        if (identifiedObject instanceof OrganizationOwned) {
            OrganizationOwned ownedObject = (OrganizationOwned) identifiedObject;
            OrganizationOwnedIdentificationObjectNamespace role = (OrganizationOwnedIdentificationObjectNamespace) obj;
            WTPrincipalReference newOrg = role.getOrganizationReference();
            // Skipped only when both sides have no organization. For example, a namespace with no
            // organization applied to an object that has one clears the object's organization.
            if (newOrg != null || ownedObject.getOrganization() != null)
                try {
                    ownedObject.setOrganizationReference(newOrg);
                } catch (WTPropertyVetoException pve) {
                    throw new WTException(pve);
                }
        }
    }

    public void setAdditionalKeyAttributes(IdentificationObject obj, SemanticKey key) throws WTException {
        if (!(obj instanceof OrganizationOwnedIdentificationObjectNamespace)) {
            throw new WTException("SetAdditionalKeyAttribute: invalid delegate argument type");
        }
        try {
            OrganizationOwnedIdentificationObjectNamespace role = null;
            OrganizationOwnedIdentificationObjectNamespace roleKey = null;
            role = (OrganizationOwnedIdentificationObjectNamespace) obj;
            // key is cast without a check; it must also be this namespace type.
            roleKey = (OrganizationOwnedIdentificationObjectNamespace) key;
            // The short-circuit ensures isOrgSameAsContainerOrg runs only with a non-null
            // organization and enforcement off. For example, with enforcement off, organization O
            // on a container owned by O gives the key an empty reference, while organization P
            // keeps P in the key.
            if (role.getOrganizationReference() != null && (ENFORCE_ORG_LEVEL_NUMBER_UNIQUENESS || !isOrgSameAsContainerOrg(role)))  {
                roleKey.setOrganizationReference(role.getOrganizationReference());
            } else {
                // The key receives a newly built principal reference with no target instead of the
                // namespace's organization.
                roleKey.setOrganizationReference(WTPrincipalReference.newWTPrincipalReference());
            }
        } catch (WTPropertyVetoException pve) {
            throw new WTException(pve);
        }

    }

    private boolean readVersion957977401221134810L(ObjectInput input, long objectVersionUID, boolean restoreObjectIdentifier) throws IOException,
            ClassNotFoundException {
        return true;
    }
    
    /**
     * Access enforcement is switched off to read the container and restored in the finally block,
     * which also covers the early return for namespaces that are not container namespaces. The two
     * organization references are compared with equals.
     */
    private boolean isOrgSameAsContainerOrg(OrganizationOwnedIdentificationObjectNamespace ns) throws WTException {
    	
    	// Bypass security as we need to access container reference
		boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
	    	if (!(ns instanceof WTContainerNamespace)) {
	    		return false;
	    	}
    		WTContainer container = (WTContainer) ((WTContainerNamespace)ns).getContainerReference().getReadOnlyObject();
	    	if (ns.getOrganizationReference().equals(container.getOrganizationReference())) {
	    		// same
	    		return true;
	    	} else {
	    		return false;
	    	}
	    }
	    finally
	    {
	    	SessionServerHelper.manager.setAccessEnforced(accessEnforced);
	    }
    	
    }

}
