/*
 * Defines a persistent project that groups principals under roles and sits in a folder and an
 * administrative domain. Its identity string joins the name with the domain path, while a separate
 * ProjectIdentity object carries the name alone and is used to set or report identity. Folder,
 * location and cabinet lookups go through FolderHelper, and because those getters declare no
 * checked exceptions, a WTException is rethrown as a WTRuntimeException with a resource key.
 * newProject runs initialize, which marks the domain as inherited. Externalized state is read back
 * field by field by a reader for the current layout, and a second path handles one older layout.
 */
package wt.project;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.access.PolicyAccessControlled;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministered;
import wt.fc.BusinessInformation;
import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.IdentityHelper;
import wt.fc.PersistenceHelper;
import wt.fc.WTStringSet;
import wt.folder.CabinetBased;
import wt.folder.CabinetReference;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.folder.FolderingInfo;
import wt.folder.folderResource;
import wt.notify.Notifiable;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * A Project is used to provide users with an entry point into the system. It also provides a collection point for
 * objects that are associated with a project.
 */
@GenAsPersistable(
    superClass = WTActorRoleHolder.class,
    interfaces = { Notifiable.class, BusinessInformation.class, Foldered.class,
                   Ownable.class, Identified.class, AdHocControlled.class,
                   PolicyAccessControlled.class },
    properties = { 
        @GeneratedProperty(name = "name", type = String.class,
            javaDoc = "The name of the project",
            accessors = @PropertyAccessors(setAccess = SetAccess.PROTECTED),
            constraints = @PropertyConstraints(upperLimit = 128, required = true),
            columnProperties =  @ColumnProperties(persistent = true)),
        @GeneratedProperty(name = "description", type = String.class,
            javaDoc = "A free text description of the project"),
        @GeneratedProperty(name = "enabled", type = boolean.class,
            initialValue = "true",
            javaDoc = "A boolean that notates whether the Project is enabled or disabled"),
        @GeneratedProperty(name = "template", type = boolean.class,
            initialValue = "true",
            supportedAPI = SupportedAPI.PRIVATE)
},
    tableProperties = @TableProperties( compositeIndex1 = "domainRef.key.id",
                                        compositeUnique1 = "domainRef.key.id+name"),
    iconProperties = @IconProperties(standardIcon = "wt/clients/images/project16.gif",
                                     openIcon = "wt/clients/images/project16.gif"),
    versions = { 8502130877297722930L })
public class Project extends _Project {
    // getKey wraps the domain path with this and RIGHTPAREN, so a project named Alpha whose domain
    // path is P gets the key "Alpha (P)".
    public static final String LEFTPAREN = " (";
    public static final String RIGHTPAREN = ")";
    // Stream compatibility is checked against the externalization version numbers in
    // readOldVersion, not against this value.
    static final long serialVersionUID = 1;

    /** The members of the project: the principals (references) that play one of its roles. */
    public java.util.Vector getMembers() throws wt.util.WTException {
        // Each principal is kept once: one playing two roles is added when its first role is met
        // and skipped after that. The contains check scans the whole Vector, so cost grows with
        // the square of the member count.
        java.util.Vector members = new java.util.Vector();
        for (java.util.Enumeration roles = getRoles(); roles.hasMoreElements();) {
            for (java.util.Enumeration players = getPrincipals((Role) roles.nextElement()); players.hasMoreElements();) {
                Object player = players.nextElement();
                if (!members.contains(player))
                    members.addElement(player);
            }
        }
        return members;
    }

    // Reads streams whose version differs from the current one. Any other version, when
    // passUpChain is set, fails with an InvalidClassException that names both version numbers.
    // Otherwise the superclass reader runs first; then, for a non-superclass read of an outdated
    // version, a trailing long is read and dispatched again through readVersion.
    @Override
    boolean readOldVersion(ObjectInput input, long storedVersion, boolean isSuper, boolean passUpChain)
            throws IOException, ClassNotFoundException {
        boolean success = true;
        // The stream is positional, so these five fields must be read in exactly this order.
        // Fields this layout lacks, such as enabled, template and the ACL entry set, keep the
        // values they had before reading.
        if (storedVersion == 231275458667331670L) {
            description = (String) input.readObject();
            domainRef = (AdminDomainRef) input.readObject();
            folderingInfo = (FolderingInfo) input.readObject();
            name = (String) input.readObject();
            ownership = (Ownership) input.readObject();
        } else if (passUpChain) {
            throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(storedVersion).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
        } else {
            success = super_readVersion_Project(this, input, storedVersion, false, false);
            if (success && !isSuper && storedVersion != EXTERNALIZATION_VERSION_UID) {
                long localVersion = input.readLong();
                readVersion(this, input, localVersion, false, true);
            }
        }
        return success;
    }

    /** Sets the Project Identity for a Persistable.
     * @param projectName A string representing the project name
     * @throws WTException The exception is thrown from Errors on the server.
     *  */
    public void setProjectIdentity(String projectName) throws WTException {
        // The name is not set directly here. A new identity object built from projectName is
        // handed to IdentityHelper to apply.
        IdentityHelper.setIdentity(this, ProjectIdentity.newProjectIdentity(projectName));
    }

    /** Convenience method which sets the location of a Project.
     * @param locationStr A valid folder path
     * @throws WTException The exception is thrown from Errors on the server.
     *  */
    public Project setProjectLocation(String locationStr) throws WTException {
        // For a project that is already saved, the service moves it and returns the project
        // object, which may be a different instance, so callers should use the return value. For
        // an unsaved project, only the location is assigned and this is returned.
        Project pl = null;
        Folder folder = FolderHelper.service.getFolder(locationStr);
        pl = this;
        if (PersistenceHelper.isPersistent(this)) {
            pl = (Project)FolderHelper.service.changeFolder(this, folder);
        } else {
            FolderHelper.assignLocation(this, folder);
        }
        return pl;
    }

    /** 
     * Instantiates a new project.
     * 
     * @return the newly created project
     * @throws WTException the WTException
     */
    public static Project newProject() throws WTException {
        // Use this factory rather than the plain constructor, since only initialize sets the
        // inherited-domain flag.
        Project project = new Project();
        project.initialize();
        return project;
    }

    @Override
    public String getIdentity() {
        // Two projects with the same name in different domains get different identity strings,
        // which matches the unique index on domain plus name.
        return getKey();
    }

    /** method to retrieve the "type" of this object for presentation purposes.
     *  */
    public String getBusinessType() {
        // For "wt.project.Project", lastIndexOf gives 10, the pre-increment makes it 11, and the
        // result is "Project". With no dot, -1 becomes 0 and the whole name is returned.
        String business_type = getConceptualClassname();
        int index = business_type.lastIndexOf(".");
        return business_type.substring(++index);
    }

    public String getFolderPath() {
        String folderPath = null;
        try {
            // A lookup failure becomes an unchecked WTRuntimeException with resource key "1".
            // getLocation below does the same with key "2".
            folderPath = FolderHelper.getFolderPath((CabinetBased) this);
        } catch(WTException wte) {
            throw new WTRuntimeException(wte, "wt.project.projectResource", "1", null);
        }
        return folderPath;
    }

    /** get the container where this project lives.
     *  */
    @Override
    public String getLocation() {
        String location = null;
        try {
            location = FolderHelper.getLocation((CabinetBased) this);
        } catch(WTException wte) {
            throw new WTRuntimeException(wte, "wt.project.projectResource", "2", null);
        }
        return location;
    }

    /** get the reference to the cabinet holding this project.
     *  */
    @Override
    public CabinetReference getCabinetReference() {
        try {
            // Failures use key "41" from the folder resource bundle rather than the project
            // bundle.
            return FolderHelper.getCabinetReference((FolderEntry) this);
        } catch(WTException wte) {
            throw new WTRuntimeException(wte, folderResource.class.getName(), "41", null);
        }
    }

    /** get the IdentificationObject for this object.
     * @throws WTException
     *  */
    @Override
    public IdentificationObject getIdentificationObject() throws WTException {
        // Built from the current name only, unlike getIdentity, which also appends the domain
        // path.
        return ProjectIdentity.newProjectIdentity(getName());
    }

    // Reads the current layout. The superclass state comes first unless this is a superclass read,
    // then the ten fields in the fixed order the writer used. Booleans are read as primitives and
    // the rest as objects.
    boolean readVersion8502130877297722930L(ObjectInput input, long localVersion, boolean isSuper) throws IOException, ClassNotFoundException {
        if (!isSuper)
            super_readExternal_Project(input);
        description = (String) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        enabled = input.readBoolean();
        entrySet = (AclEntrySet) input.readObject();
        eventSet = (WTStringSet) input.readObject();
        folderingInfo = (FolderingInfo) input.readObject();
        inheritedDomain = input.readBoolean();
        name = (String) input.readObject();
        ownership = (Ownership) input.readObject();
        template = input.readBoolean();
        return true;
    }

    @Override
    protected void initialize() throws WTException {
        // The superclass must initialize first. A veto on the inherited-domain flag is rethrown as
        // a checked WTException, which is the type newProject declares.
        super.initialize();
        try {
            setInheritedDomain(true);
        } catch(WTPropertyVetoException wpve) {
            throw new WTException(wpve);
        }
    }

    /**
     * Method to return the key used for HashTables
     * @return the unique identity key
     */
    protected String getKey() {
        // If the domain path lookup fails, the stack trace is printed and pathedDomain stays null.
        // The key is still built, with null between the parentheses.
        String pathedDomain = null;
        try {
            pathedDomain = AdministrativeDomainHelper.manager.getDomainPath(((DomainAdministered)this).getDomainRef());
        } catch(WTException wte) { wte.printStackTrace(); }

        return name + LEFTPAREN + pathedDomain + RIGHTPAREN;
    }
}
