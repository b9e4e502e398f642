/*
 * Holds a project's persistent state and moves it between memory, object streams and the
 * datastore. That state is the name, description, enabled and template flags, event set,
 * foldering, ownership, ACL entries, administrative lock and domain. The setters for name and
 * description run a check before assigning, and those checks cache their length limits from
 * introspection in static fields on first use. A stream write puts a version long first, then the
 * superclass state, then the fields in a fixed order. readExternal reads that long, and
 * readVersion picks a reader that must consume the fields in the same order. The
 * PersistentStoreIfc pair writes and reads the same fields as named columns.
 */
package wt.project;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.access.PolicyAccessControlled;
import wt.admin.AdminDomainRef;
import wt.fc.BusinessInformation;
import wt.fc.EvolvableHelper;
import wt.fc.Identified;
import wt.fc.PersistenceHelper;
import wt.fc.WTStringSet;
import wt.fc.adminlock.AdministrativeLock;
import wt.folder.CabinetReference;
import wt.folder.Foldered;
import wt.folder.FolderingInfo;
import wt.folder.SubFolderReference;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.notify.Notifiable;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/** 
        This type represents a Project.
    
 **/

public abstract class _Project extends WTActorRoleHolder implements Notifiable, BusinessInformation, Foldered, Ownable, Identified, AdHocControlled, PolicyAccessControlled, Externalizable
{



    /**
     * A serial version number for Serializable classes...
    **/
    static final long serialVersionUID = 1;

    /**
     * Query the applications resource...
    **/
    static final String RESOURCE = "wt.project.projectResource";

    /**
     * Query this classes name...
    **/
    static final String CLASSNAME = Project.class.getName();
        
    /**
     * Query this attibutes name...
    **/
    public static final String NAME = "name";

    /**
     * Cached maximum stored length for name. The start value of -1 means it is not loaded yet:
     * nameValidate reloads it whenever it is below 1.
     */
    static int NAME_UPPER_LIMIT = -1;

    String name;
        
    /**
     * Query this attibutes name...
    **/
    public static final String DESCRIPTION = "description";

    String description;
        
    /**
     * Query this attibutes name...
    **/
    public static final String ENABLED = "enabled";

    /**
     * New instances start enabled and as templates until a setter, a stream read or a datastore
     * read overwrites these defaults.
     */
    boolean enabled = true;
        
    /**
     * Query this attibutes name...
    **/
    public static final String TEMPLATE = "template";

    boolean template = true;

    static int EVENT_SET_UPPER_LIMIT = -1;

    WTStringSet eventSet;

    /**
     * These fields back the folder, ownership, access and domain accessors. Among their setters,
     * only administrativeLock and inheritedDomain go through a validate method, and both of those
     * methods are empty.
     */
    FolderingInfo folderingInfo;
    Ownership ownership;
    AclEntrySet entrySet;
    AdministrativeLock administrativeLock;
    boolean inheritedDomain;
    AdminDomainRef domainRef;

    /**
     * Get this objects name...
    **/
    @Override
    public String getName (){

        return (name);
    }

    /**
     * Set this objects name...
    **/
    protected void setName (String name)
    throws WTPropertyVetoException {
        // Stream and datastore reads assign name directly and so skip this validation.
        nameValidate(name);
        this.name = name;
    }

    void nameValidate (String value)
    throws WTPropertyVetoException {
        /**
         * Mandatory...
        **/
        if (value == null || value.trim().length() == 0){
            // A null name is rejected, and so is one that is blank after trimming, such as "   ".
            // The veto event carries the current name as the old value and the rejected one as the
            // new value.
            throw new WTPropertyVetoException( "wt.fc.fcResource", 
            "22",
            new Object[] { new PropertyDisplayName( CLASSNAME, NAME ) },
            new PropertyChangeEvent(this,NAME,name,value));
        }
        // Loads the limit lazily. The first call sees -1, asks introspection for the UpperLimit of
        // the name property and stores it, so later calls reuse the stored number.
        if (NAME_UPPER_LIMIT < 1) {
            try {
                NAME_UPPER_LIMIT = ((Integer)(WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("name").getValue("UpperLimit"))).intValue();
            }
            catch (WTIntrospectionException wtie) {
                // When introspection cannot supply the limit, 128 is used and cached in the same
                // way.
                NAME_UPPER_LIMIT = 128;
            }
        }
        if (value!=null && !PersistenceHelper.checkStoredLength(value.toString(), NAME_UPPER_LIMIT, true)) {
            // The message reports the smaller of the cached limit and
            // DB_MAX_SQL_STRING_SIZE/DB_MAX_BYTES_PER_CHAR. For example, a limit of 128 against a
            // quotient of 1000 reports 128.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
            new Object[] { new PropertyDisplayName( CLASSNAME, NAME ),
            String.valueOf( Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR) ) },
            new PropertyChangeEvent(this,NAME,name,value));
        }
    }

    /**
     * Cached description limit. It is loaded the same way as NAME_UPPER_LIMIT but falls back to
     * 200 when introspection fails.
     */
    static int DESCRIPTION_UPPER_LIMIT = -1;

    /**
     * Get this objects description...
    **/
    public String getDescription (){

        return (description);
    }

    /**
     * Set this objects description...
    **/
    public void setDescription (String description)
    throws WTPropertyVetoException {
        descriptionValidate(description);
        this.description = description;
    }

    /**
     * Unlike name, description is optional. Null skips the length check and empty text is not
     * rejected, so only non-null text is measured against the limit.
     */
    void descriptionValidate (String value)
    throws WTPropertyVetoException {
        if (DESCRIPTION_UPPER_LIMIT < 1) {
            try {
                DESCRIPTION_UPPER_LIMIT = ((Integer)(WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("description").getValue("UpperLimit"))).intValue();
            }
            catch (WTIntrospectionException wtie) {
                DESCRIPTION_UPPER_LIMIT = 200;
            }
        }
        if (value!=null && !PersistenceHelper.checkStoredLength(value.toString(), DESCRIPTION_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
            new Object[] { new PropertyDisplayName( CLASSNAME, DESCRIPTION ),
            String.valueOf( Math.min(DESCRIPTION_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR) ) },
            new PropertyChangeEvent(this,DESCRIPTION,description,value));
        }
    }

    /**
     * Get this objects enabled...
    **/
    public boolean isEnabled (){

        return (enabled);
    }

    /**
     * Set this objects enabled...
    **/
    public void setEnabled (boolean enabled)
    throws WTPropertyVetoException {
        // enabledValidate has no checks, so either value is accepted and assigned.
        enabledValidate(enabled);
        this.enabled = enabled;
    }

    void enabledValidate (boolean value)
    throws WTPropertyVetoException {
    }

    /**
     * Get this objects template...
    **/
    public boolean isTemplate (){

        return (template);
    }

    /**
     * Set this objects template...
    **/
    public void setTemplate (boolean template)
    throws WTPropertyVetoException {
        templateValidate(template);
        this.template = template;
    }

    void templateValidate (boolean value)
    throws WTPropertyVetoException {
    }

    /**
     * Get this objects eventSet...
    **/
    @Override
    public WTStringSet getEventSet (){

        return (this.eventSet);
    }

    /**
     * Set this objects eventSet...
    **/
    public void setEventSet (WTStringSet eventSet){
        // Stores the given set as is, including null. The datastore write then stores a null
        // column for it.
        this.eventSet = eventSet;
    }

    /**
     * Get this objects folderingInfo...
    **/
    @Override
    public FolderingInfo getFolderingInfo (){

        return (folderingInfo);
    }

    /**
     * Set this objects folderingInfo...
    **/
    @Override
    public void setFolderingInfo (FolderingInfo folderingInfo){
        this.folderingInfo = folderingInfo;
    }

    /**
     * Returns null instead of throwing when the foldering info or its cabinet reference is null,
     * because the resulting NullPointerException is caught here. A NullPointerException raised
     * inside getName is caught the same way.
     */
    public String getCabinetName() {
        try{ 
            return getFolderingInfo().getCabinet().getName(); 
        } catch (NullPointerException npe){
            return null;
        }
    }

    /**
     * Same null-returning pattern: with no foldering info set, callers get null rather than an
     * exception.
     */
    public CabinetReference getCabinet() {
        try{ 
            return getFolderingInfo().getCabinet(); 
        } catch (NullPointerException npe){
            return null;
        }
    }

    /**
     * Returns null when no foldering info is set, through the same caught NullPointerException.
     */
    public SubFolderReference getParentFolder() {
        try{ 
            return getFolderingInfo().getParentFolder(); 
        } catch (NullPointerException npe){
            return null;
        }
    }

    /**
     * Get this objects ownership...
    **/
    @Override
    public Ownership getOwnership (){

        return (ownership);
    }

    /**
     * Set this objects ownership...
    **/
    @Override
    public void setOwnership (Ownership ownership){
        this.ownership = ownership;
    }

    /**
     * Get this objects entrySet...
    **/
    public AclEntrySet getEntrySet (){

        return (entrySet);
    }

    /**
     * Set this objects entrySet...
    **/
    public void setEntrySet (AclEntrySet newEntrySet){

        this.entrySet = newEntrySet;
    }

    /**
     * Get this objects administrativeLock...
    **/
    public AdministrativeLock getAdministrativeLock (){

        return (administrativeLock);
    }

    /**
     * Set this objects administrativeLock...
    **/
    public void setAdministrativeLock (AdministrativeLock administrativeLock)
    throws WTPropertyVetoException {
        // administrativeLockValidate is empty, so any lock, null included, is accepted.
        administrativeLockValidate(administrativeLock);
        this.administrativeLock = administrativeLock;
    }

    void administrativeLockValidate (AdministrativeLock value)
    throws WTPropertyVetoException {
    }

    /**
     * Get this objects inheritedDomain...
    **/
    @Override
    public boolean isInheritedDomain (){

        return (inheritedDomain);
    }

    /**
     * Set this objects inheritedDomain...
    **/
    @Override
    public void setInheritedDomain (boolean inheritedDomain)
    throws WTPropertyVetoException {
        inheritedDomainValidate(inheritedDomain);
        this.inheritedDomain = inheritedDomain;
    }

    void inheritedDomainValidate (boolean value)
    throws WTPropertyVetoException {
    }

    /**
     * Get this objects domainRef...
    **/
    @Override
    public AdminDomainRef getDomainRef (){

        return (domainRef);
    }

    /**
     * Set this objects domainRef...
    **/
    @Override
    public void setDomainRef (AdminDomainRef domainRef){
        this.domainRef = domainRef;
    }

    /**
     * Get this objects conceptual class name...
    **/
    @Override
    public String getConceptualClassname (){

        // Reports Project's class name unless a subclass overrides this method. getClassInfo and
        // getType therefore use Project's introspection data.
        return CLASSNAME;
    }

    /**
     * Get this objects introspection info...
    **/
    @Override
    public ClassInfo getClassInfo ()
    throws WTIntrospectionException {

        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Get this objects type...
    **/
    @Override
    public String getType (){

        String type;
        try {        
            // Uses the introspected display name. If introspection fails, the fallback is
            // WTStringUtilities.tail of the conceptual class name at '.'.
            type = getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException wtie) {
            type = WTStringUtilities.tail(getConceptualClassname(), '.');
        } // try/catch
        return type;
    }

    /**
     * Marks the current stream layout. writeExternal writes it first, and readVersion compares the
     * stream's value against it to choose a reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -1122400207003101997L;


    @Override
    public void writeExternal( ObjectOutput output ) throws IOException {
        // The order below is exactly what readVersion_1122400207003101997L reads back: the
        // version, the superclass state, then the fields alphabetically. Reordering either side
        // makes existing streams unreadable.
        long version = EXTERNALIZATION_VERSION_UID;
        output.writeLong(version);
        super.writeExternal(output);
        output.writeObject(administrativeLock);
        output.writeObject(description);
        output.writeObject(domainRef);
        output.writeBoolean(enabled);
        output.writeObject(entrySet);
        output.writeObject(eventSet);
        output.writeObject(folderingInfo);
        output.writeBoolean(inheritedDomain);
        output.writeObject(name);
        output.writeObject(ownership);
        output.writeBoolean(template);
    }
    /**
     * Lets subclasses write only the parent's stream state, without this class's version long and
     * fields.
     */
    protected void super_writeExternal_Project( ObjectOutput output ) throws IOException {
        super.writeExternal(output);
    }


    @Override
    public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException {
        long readVersion = input.readLong();
        // Both flags are passed as false, so the matching reader also reads the superclass state
        // before this class's fields.
        readVersion((Project) this, input, readVersion, false, false); // may be overriden
    }
    protected void super_readExternal_Project( ObjectInput input ) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }


    /*
    *  This is called by the persistence engine to store the object 
    */
    @Override
    public void writeExternal( PersistentStoreIfc store ) throws SQLException, DatastoreException
    {
        // Superclass columns are stored first, then each field under its own column name.
        // readExternal(PersistentRetrieveIfc) reads the same names, so renaming a column here
        // needs the same change there.
        super.writeExternal(store);
        store.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
        store.setString(DESCRIPTION, description); 
        store.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
        store.setBoolean(ENABLED, enabled); 
        // The ACL entries are stored as an inline object under the entrySet and blob$entrySet
        // names. They come back through getInlineObject with the same pair.
        store.setInlineObject("entrySet", "blob$entrySet", entrySet);
        // The event set is stored as its string form, or as a null column when it is unset.
        store.setString("eventSet", (eventSet == null ? null : eventSet.toString()));
        store.writeObject("folderingInfo", folderingInfo, FolderingInfo.class, true);
        store.setBoolean("inheritedDomain", inheritedDomain); 
        store.setString(NAME, name); 
        store.writeObject("ownership", ownership, Ownership.class, true);
        store.setBoolean(TEMPLATE, template); 
    }


    /*
    *  This is called by the persistence engine to retrieve the object 
    */
    @Override
    public void readExternal( PersistentRetrieveIfc retrieve ) throws SQLException, DatastoreException
    {
        super.readExternal(retrieve);
        administrativeLock = (AdministrativeLock)retrieve.readObject("administrativeLock",administrativeLock, AdministrativeLock.class, false);
        description = retrieve.getString(DESCRIPTION); 
        domainRef = (AdminDomainRef)retrieve.readObject("domainRef",domainRef, AdminDomainRef.class, true);
        enabled = retrieve.getBoolean(ENABLED); 
        entrySet = (AclEntrySet)retrieve.getInlineObject("entrySet", "blob$entrySet");
        // The event set is rebuilt from the stored string by the WTStringSet constructor, so each
        // read produces a new set object.
        eventSet = new WTStringSet(retrieve.getString("eventSet"));
        folderingInfo = (FolderingInfo)retrieve.readObject("folderingInfo",folderingInfo, FolderingInfo.class, true);
        inheritedDomain = retrieve.getBoolean("inheritedDomain"); 
        name = retrieve.getString(NAME); 
        ownership = (Ownership)retrieve.readObject("ownership",ownership, Ownership.class, true);
        template = retrieve.getBoolean(TEMPLATE); 
    }


    /**
     * Reads the layout written by writeExternal(ObjectOutput), field by field in the same order.
     * When overriden is true, the superclass state counts as already read and is skipped.
     */
    boolean readVersion_1122400207003101997L(ObjectInput input,long readVersion, boolean overriden) throws IOException, ClassNotFoundException
    {
        if (! overriden) super.readExternal(input);

        administrativeLock = (AdministrativeLock)input.readObject();
        description = (String)input.readObject();
        domainRef = (AdminDomainRef)input.readObject();
        enabled = input.readBoolean();
        entrySet = (AclEntrySet)input.readObject();
        eventSet = (WTStringSet)input.readObject();
        folderingInfo = (FolderingInfo)input.readObject();
        inheritedDomain = input.readBoolean();
        name = (String)input.readObject();
        ownership = (Ownership)input.readObject();
        template = input.readBoolean();
        return true;
    }


    /**
     * Dispatches on the version long from the stream. This class's own UID reads the current
     * layout, 8502130877297722930L goes to Project's reader of that name, and any other value goes
     * to readOldVersion. The consume argument is what the chosen reader receives as its overriden
     * flag.
     */
    protected boolean readVersion(Project thisObj, ObjectInput input, long readVersion, boolean overriden, boolean consume)throws IOException, ClassNotFoundException
    {
        if( readVersion == EXTERNALIZATION_VERSION_UID ) // Am I me ?
            return readVersion_1122400207003101997L(input, readVersion, consume);

        else if( readVersion ==8502130877297722930L)
            return ((Project)this).readVersion8502130877297722930L(input, readVersion, consume);
        
        
        else {
            boolean rslt = readOldVersion(input, readVersion, overriden, consume);

            // The rewrite request is reached only if readOldVersion returns, and the
            // readOldVersion in this class always throws.
            if (input instanceof PDSObjectInput)
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

            return rslt;
        }

    }
    /**
     * Gives subclasses access to the parent's version dispatch, bypassing this class's version
     * checks.
     */
    protected boolean super_readVersion_Project(_Project thisObj, ObjectInput input, long readVersion, boolean overriden, boolean consume)throws IOException, ClassNotFoundException
    {
        return super.readVersion(thisObj,input, readVersion, overriden, consume); 
    }


    // Rejects stream versions this class cannot read
    @Override
    boolean readOldVersion(ObjectInput input, long readVersion, boolean overriden, boolean consume)throws IOException, ClassNotFoundException
    {
        // Any version not matched by readVersion ends here as an InvalidClassException naming both
        // the stream's UID and the local UID.
        throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }


}
