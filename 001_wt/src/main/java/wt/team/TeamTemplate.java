/*
 * Defines a team template: a named, foldered business object scoped to a container, whose identity
 * is its name. newTeamTemplate builds and initializes an instance, and setters then configure it.
 * setTeamTemplateLocation either assigns a folder before the first save or moves a saved template.
 * The folder, location and cabinet getters delegate to FolderHelper and rethrow checked
 * WTException as WTRuntimeException with a resource key. readVersion_… restores the persisted
 * fields from a stream in a fixed order.
 */
package wt.team;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.access.PolicyAccessControlled;
import wt.admin.AdminDomainRef;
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
import wt.inf.container.WTContained;
import wt.inf.container.WTContainedFilterable;
import wt.inf.container.WTContainerRef;
import wt.notify.Notifiable;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * The composite unique key on container id plus name makes a name unique within one container. The
 * name is required, is limited to 128 characters and can only be set with protected access. The
 * description is limited to 1000 characters.
 */
@GenAsPersistable(superClass = WTActorRoleHolder2.class, interfaces = {
    Notifiable.class, Ownable.class,
    Foldered.class, BusinessInformation.class, Identified.class,
    AdHocControlled.class, WTContained.class,
    WTContainedFilterable.class,
    PolicyAccessControlled.class
    }, versions = { -6352120117428788397L }, properties = {
    @GeneratedProperty(name = "name", type = String.class,
    		javaDoc="The name of the TeamTemplate",
        constraints = @PropertyConstraints(upperLimit = 128, required = true),
        accessors = {@PropertyAccessors(setAccess = SetAccess.PROTECTED)},
        columnProperties = @ColumnProperties(persistent = true)),
    @GeneratedProperty(name = "description", type = String.class,
    		javaDoc="A free text description of the TeamTemplate",
        constraints = @PropertyConstraints(upperLimit = 1000)),
    @GeneratedProperty(name = "enabled", type = boolean.class,
    		javaDoc = "A boolean that notates whether the Team is enabled or disabled") }, tableProperties = @TableProperties(compositeUnique1 = "containerReference.key.id+name"), iconProperties = @IconProperties(standardIcon = "wt/clients/images/team16.gif", openIcon = "wt/clients/images/team16.gif"))
public class TeamTemplate extends _TeamTemplate {

    static final long serialVersionUID = 1L;
    public static final String SEPARATOR = ".";

    public static final String LEFTPAREN = " (";

    public static final String RIGHTPAREN = ")";

    public static final long R60_EXTERNALIZATION_VERSION_UID = 6100873756512942351L;


    @Override
	public void setDescription(String description)
    throws WTPropertyVetoException {
        // Validation runs before assignment, so a rejected value throws WTPropertyVetoException
        // and leaves the old description in place.
        descriptionValidate(description);
        this.description = description;
    }


	// Renames through IdentityHelper with a TeamTemplateIdentity built from the new name, instead
	// of writing the name field directly.
	public void setTeamTemplateIdentity(String identity)
    throws WTException {
        IdentityHelper.setIdentity(this, TeamTemplateIdentity
        .newTeamTemplateIdentity(identity));
    }


	public TeamTemplate setTeamTemplateLocation(String location)
    throws WTException {
        // The location string is resolved to a Folder inside this template's container, so the
        // container reference must already be set.
        Folder localFolder = FolderHelper.service.getFolder(location,
        getContainerReference());
        TeamTemplate localTeamTemplate = this;
        // A saved template is moved with changeFolder, whose result is returned. An unsaved
        // template only gets the folder assigned in memory and is returned itself, so callers
        // should keep the returned value.
        if (PersistenceHelper.isPersistent(this))
            localTeamTemplate = (TeamTemplate)FolderHelper.service
            .changeFolder(this, localFolder);
        else
            FolderHelper.assignLocation(this, localFolder);
        return localTeamTemplate;
    }


    public static TeamTemplate newTeamTemplate()
    throws WTException {
        TeamTemplate localTeamTemplate = new TeamTemplate();
        // initialize runs the superclass setup and then marks the access domain as inherited.
        localTeamTemplate.initialize();
        return localTeamTemplate;
    }


	public String getFolderPath() {
        try {
            // Folder lookup failures surface as unchecked WTRuntimeException, so callers of this
            // getter see no checked exception.
            return FolderHelper.getFolderPath((CabinetBased) this);
        } catch (WTException localWTException) {
            throw new WTRuntimeException(localWTException,
                       "wt.team.teamResource", "1", null);
        }
    }
 
    @Override
	public String getLocation() {
        try {
            return FolderHelper.getLocation((CabinetBased) this);
        } catch (WTException localWTException) {
            throw new WTRuntimeException(localWTException,
                       "wt.team.teamResource", "2", null);
        }
    }

    @Override
	public CabinetReference getCabinetReference()
    {
        try
        {
            return FolderHelper.getCabinetReference((FolderEntry) this);
        }
        catch (WTException localWTException)
        {
            throw new WTRuntimeException(localWTException, folderResource.class.getName(), "41", null);
        }
    }

    @Override
	public String getIdentity()
    {
        // Identity is the plain name, with no container or path, so templates in different
        // containers can share the same identity.
        return getKey();
    }

	public String getBusinessType()
    {
        String str = getConceptualClassname();
        // Keeps the text after the last dot. For example, "wt.team.TeamTemplate" gives
        // "TeamTemplate". With no dot, lastIndexOf returns -1, so the whole name is returned.
        return str.substring(str.lastIndexOf(".") + 1);
    }

    @Override
	public IdentificationObject getIdentificationObject()
    throws WTException
    {
        // Built from the current name with the same factory that setTeamTemplateIdentity uses for
        // a new name.
        return TeamTemplateIdentity.newTeamTemplateIdentity(getName());
    }

    // ------------------------------------------- Externalization Methods - //
    boolean readVersion_6352120117428788397L(ObjectInput objectinput, long l, boolean flag)
    throws IOException, ClassNotFoundException
  {
  	// Fields are read in a fixed order that must match the order they were written in. When flag
  	// is false, the superclass state is read first. The method always returns true.
  	if (!flag)
          super_readExternal_TeamTemplate(objectinput);
      containerReference = (WTContainerRef)objectinput.readObject();
      description = (String)objectinput.readObject();
      domainRef = (AdminDomainRef)objectinput.readObject();
      enabled = objectinput.readBoolean();
      entrySet = (AclEntrySet)objectinput.readObject();
      eventSet = (WTStringSet)objectinput.readObject();
      folderingInfo = (FolderingInfo)objectinput.readObject();
      inheritedDomain = objectinput.readBoolean();
      name = (String)objectinput.readObject();
      ownership = (Ownership)objectinput.readObject();
      return true;
  }

    protected void initialize()
    throws WTException
    {
        super.initialize();
        try
        {
            // New templates inherit their access domain by default. The setter's veto is rewrapped
            // because initialize only declares WTException.
            setInheritedDomain(true);
        }
        catch (WTPropertyVetoException wtpropertyvetoexception)
        {
            throw new WTException(wtpropertyvetoexception);
        }
    }
    
    /**
     * Returns the name, which serves as this template's identity.
     */
    protected String getKey() {
        return name;
    }
}
