/*
 * Holds the persistent state of a task form template master: a required name and type format, an
 * optional description, task type and PBO class string, an enabled flag that defaults to true, a
 * required self reference and a required container reference. Each validating setter runs its
 * property's validator before assigning, so a vetoed value leaves the field unchanged. The length
 * validators share per-class static limits, which are resolved lazily from introspection metadata
 * for the concrete TaskFormTemplateMaster class and fall back to hard-coded values. The object
 * travels two ways: as a versioned positional stream through writeExternal, readExternal and
 * readVersion, and as named columns through the PersistentStoreIfc and PersistentRetrieveIfc pair.
 * Each writer must keep the same order or column names as its reader.
 */
package wt.workflow.templates;

import java.io.Externalizable;

import wt.enterprise.Master;
import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainedFilterable;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public abstract class _TaskFormTemplateMaster extends Master implements TaskFormDefinition, WTContained, WTContainedFilterable, Externalizable {

    static final long serialVersionUID = 1L;

    static final String RESOURCE = "wt.workflow.templates.templatesResource";

    /**
     * Names the concrete subclass rather than this abstract class, so every introspection lookup
     * and veto message below uses TaskFormTemplateMaster's metadata.
     */
    static final String CLASSNAME = TaskFormTemplateMaster.class.getName();

    /**
     * name property
     *
     **/
    public static final String NAME = "name";
    /**
     * Shared by all instances; -1 means not yet resolved, and nameValidate fills it on first use.
     */
    static int NAME_UPPER_LIMIT = -1;
    String name;

    // Setter
    public void setName(String name) throws wt.util.WTPropertyVetoException {
        // Validation runs before assignment, so a rejected name throws and the previous value
        // stays in place.
        nameValidate(name);
        this.name = name;
    }

    // Getter
    public String getName() {
        return this.name;
    }

    /** Validate value against the property's constraints.
    * @param value The new value for the field.
    */
    void nameValidate(String value) throws wt.util.WTPropertyVetoException {
        // Null, empty and whitespace-only names are rejected before any length check; for example
        // "   " trims to length 0 and throws here.
        if ((value == null) || (value.trim().length() == 0)) {
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, NAME)}, new java.beans.PropertyChangeEvent(this, NAME, this.name, value));
        }
        // Reads UpperLimit from the property descriptor and caches it. If introspection throws, 50
        // is used instead. While the cached value stays below 1, the lookup repeats on every call.
        if (NAME_UPPER_LIMIT < 1) {
            try {
                NAME_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();
            } catch(wt.introspection.WTIntrospectionException e) {
                NAME_UPPER_LIMIT = 50;
            }
        }
        // The veto message reports the smaller of the limit and DB_MAX_SQL_STRING_SIZE divided by
        // DB_MAX_BYTES_PER_CHAR; for example, a limit of 50 with a quotient of 1333 reports 50.
        if ((value != null) && !PersistenceHelper.checkStoredLength(value.toString(), NAME_UPPER_LIMIT, true))
        {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, NAME), String.valueOf(Math.min(NAME_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, new java.beans.PropertyChangeEvent(this, NAME, this.name, value));
        }
    }

    /**
     * enabled property
     **/
    public static final String ENABLED = "enabled";
    /**
     * New instances start enabled; both readExternal forms overwrite this from the stream or
     * store.
     */
    boolean enabled = true;

    // Setter
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Getter
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * description property
     **/
    public static final String DESCRIPTION = "description";
    /**
     * Uses the same lazy cache as NAME_UPPER_LIMIT, with a fallback of 4000 when introspection
     * fails.
     */
    static int DESCRIPTION_UPPER_LIMIT = -1;
    String description;

    // Setter
    public void setDescription(String description) throws wt.util.WTPropertyVetoException {
        descriptionValidate(description);
        this.description = description;
    }

    // Getter
    public String getDescription() {
        return this.description;
    }

    /** Validate value against the property's constraints.
    * @param value The new value for the field.
    */
    void descriptionValidate(String value) throws wt.util.WTPropertyVetoException {
        // Unlike name, description has no blank check: null skips the length test entirely, and an
        // empty string is subject only to checkStoredLength.
        if (DESCRIPTION_UPPER_LIMIT < 1) {
            try {
                DESCRIPTION_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(DESCRIPTION).getValue("UpperLimit")).intValue();
            } catch(wt.introspection.WTIntrospectionException e) {
                DESCRIPTION_UPPER_LIMIT = 4000;
            }
        }
        if ((value != null) && !PersistenceHelper.checkStoredLength(value.toString(), DESCRIPTION_UPPER_LIMIT, true))
        {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, DESCRIPTION), String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, new java.beans.PropertyChangeEvent(this, DESCRIPTION, this.description, value));
        }
    }

    /**
     * taskType property
     **/
    public static final String TASK_TYPE = "taskType";
    static int TASK_TYPE_UPPER_LIMIT = -1;
    String taskType;

    // Setter
    public void setTaskType(String taskType) throws wt.util.WTPropertyVetoException {
        taskTypeValidate(taskType);
        this.taskType = taskType;
    }

    // Getter
    public String getTaskType() {
        return this.taskType;
    }

    /** Validate value against the property's constraints.
    * @param value The new value for the field.
    */
    void taskTypeValidate(String value) throws wt.util.WTPropertyVetoException {
        // Optional like description; only the length is checked, with a fallback limit of 50.
        if (TASK_TYPE_UPPER_LIMIT < 1) {
            try {
                TASK_TYPE_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(TASK_TYPE).getValue("UpperLimit")).intValue();
            } catch(wt.introspection.WTIntrospectionException e) {
                TASK_TYPE_UPPER_LIMIT = 50;
            }
        }
        if ((value != null) && !PersistenceHelper.checkStoredLength(value.toString(), TASK_TYPE_UPPER_LIMIT, true))
        {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, TASK_TYPE), String.valueOf(Math.min(TASK_TYPE_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, new java.beans.PropertyChangeEvent(this, TASK_TYPE, this.taskType, value));
        }
    }

    /**
     * typeFormat property
     **/
    public static final String TYPE_FORMAT = "typeFormat";
    static int TYPE_FORMAT_UPPER_LIMIT = -1;
    String typeFormat;

    // Setter
    public void setTypeFormat(String typeFormat) throws wt.util.WTPropertyVetoException {
        typeFormatValidate(typeFormat);
        this.typeFormat = typeFormat;
    }

    // Getter
    public String getTypeFormat() {
        return this.typeFormat;
    }

    /** Validate value against the property's constraints.
    * @param value The new value for the field.
    */
    void typeFormatValidate(String value) throws wt.util.WTPropertyVetoException {
        // Required like name: null or blank is vetoed before the limit is resolved, and the
        // fallback limit is 25.
        if ((value == null) || (value.trim().length() == 0)) {
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, TYPE_FORMAT)}, new java.beans.PropertyChangeEvent(this, TYPE_FORMAT, this.typeFormat, value));
        }
        if (TYPE_FORMAT_UPPER_LIMIT < 1) {
            try {
                TYPE_FORMAT_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(TYPE_FORMAT).getValue("UpperLimit")).intValue();
            } catch(wt.introspection.WTIntrospectionException e) {
                TYPE_FORMAT_UPPER_LIMIT = 25;
            }
        }
        if ((value != null) && !PersistenceHelper.checkStoredLength(value.toString(), TYPE_FORMAT_UPPER_LIMIT, true))
        {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, TYPE_FORMAT), String.valueOf(Math.min(TYPE_FORMAT_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, new java.beans.PropertyChangeEvent(this, TYPE_FORMAT, this.typeFormat, value));
        }
    }

    /**
     * pboClass property
     **/
    public static final String PBO_CLASS = "pboClass";
    static int PBO_CLASS_UPPER_LIMIT = -1;
    String pboClass;

    // Setter
    public void setPboClass(String pboClass) throws wt.util.WTPropertyVetoException {
        pboClassValidate(pboClass);
        this.pboClass = pboClass;
    }

    // Getter
    public String getPboClass() {
        return this.pboClass;
    }

    /** Validate value against the property's constraints.
    * @param value The new value for the field.
    */
    void pboClassValidate(String value) throws wt.util.WTPropertyVetoException {
        // Optional; null passes without a length test, and the fallback limit is 200 when
        // introspection fails.
        if (PBO_CLASS_UPPER_LIMIT < 1) {
            try {
                PBO_CLASS_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(PBO_CLASS).getValue("UpperLimit")).intValue();
            } catch(wt.introspection.WTIntrospectionException e) {
                PBO_CLASS_UPPER_LIMIT = 200;
            }
        }
        if ((value != null) && !PersistenceHelper.checkStoredLength(value.toString(), PBO_CLASS_UPPER_LIMIT, true))
        {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, PBO_CLASS), String.valueOf(Math.min(PBO_CLASS_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, new java.beans.PropertyChangeEvent(this, PBO_CLASS, this.pboClass, value));
        }
    }

    /**
     * taskFormTemplateMasterReference property
     *
     **/
    public static final String TASK_FORM_TEMPLATE_MASTER_REFERENCE = "theTaskFormTemplateMasterReference";
    /**
     * Has no default, so it stays null until the setter or the stream reader supplies it.
     */
    TaskFormTemplateMasterReference theTaskFormTemplateMasterReference;

    // Setter
    public void setTaskFormTemplateMasterReference(TaskFormTemplateMasterReference value)
        throws wt.util.WTPropertyVetoException  {
        theTaskFormTemplateMasterReferenceValidate(value);
        this.theTaskFormTemplateMasterReference = value;
    }

    // Getter
    public TaskFormTemplateMasterReference getTaskFormTemplateMasterReference()  {
        return theTaskFormTemplateMasterReference;
    }

    /** Validate value against the property's constraints.
    * @param value The new value for the field.
    */
    void theTaskFormTemplateMasterReferenceValidate(TaskFormTemplateMasterReference value)
        throws wt.util.WTPropertyVetoException {
        // Only null is rejected; no length or class constraint applies to this reference.
        if ( value == null ) {
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME,  TASK_FORM_TEMPLATE_MASTER_REFERENCE)}, new java.beans.PropertyChangeEvent(this,  TASK_FORM_TEMPLATE_MASTER_REFERENCE, this.theTaskFormTemplateMasterReference, value));
        }
    }

    /**
     * container property
     * @see wt.inf.container.WTContained
     **/
    WTContainerRef containerReference;

    /**
     * Returns null when no container reference is set, because the NullPointerException from
     * calling getName on a null reference is caught.
     */
    public String getContainerName() {
        try {
            return getContainerReference().getName();
        } catch(NullPointerException e) {
            return null;
        }
    }

    public WTContainer getContainer() {
        // Resolves the referenced object on every call and yields null when the reference is
        // unset.
        return (containerReference == null) ? null : (WTContainer) containerReference.getObject();
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainer(WTContainer container) throws wt.util.WTPropertyVetoException, WTException {
        // A null container becomes a null reference, which containerReferenceValidate then vetoes,
        // so this setter cannot clear the container.
        setContainerReference((container == null) ? null : WTContainerRef.newWTContainerRef(container));
    }

    public void setContainerReference(WTContainerRef containerReference) throws wt.util.WTPropertyVetoException {
        containerReferenceValidate(containerReference);
        this.containerReference = containerReference;
    }

    /** Validate value against the property's constraints.
    * @param value The new value for the field.
    */
    void containerReferenceValidate(WTContainerRef value) throws wt.util.WTPropertyVetoException {
        // Rejects a null reference or one with no referenced class first; the next test rejects a
        // referenced class that is not assignable to WTContainer.
        if ((value == null) || (value.getReferencedClass() == null)) {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference")}, new java.beans.PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
        }
        if ((value != null) && (value.getReferencedClass() != null) && !WTContainer.class.isAssignableFrom(value.getReferencedClass())) {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef"}, new java.beans.PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
        }
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo()
        throws wt.introspection.WTIntrospectionException {
        // Metadata is looked up under CLASSNAME, the concrete subclass name.
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType() {
        try {
            // Prefers the introspected display name; if introspection fails, the exception is
            // swallowed and the fallback below is returned.
            return getClassInfo().getDisplayName();
        } catch(wt.introspection.WTIntrospectionException e) {
        }
        // Falls back to WTStringUtilities.tail applied to the conceptual class name with '.'.
        return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
    }

    /************************************************************************
     ***** Serialization methods
     ************************************************************************/

        public static final long EXTERNALIZATION_VERSION_UID = -2232718125165037890L;

        public void writeExternal(java.io.ObjectOutput output)
            throws java.io.IOException
        {
           
            // The version goes first so readExternal can choose a reader before it consumes
            // anything else.
            output.writeLong(EXTERNALIZATION_VERSION_UID);

            // Superclass state sits between the version and this class's fields, matching the
            // order that readVersion_2232718125165037890L expects.
            super.writeExternal(output);

            // Fields are written in alphabetical order; the version reader must read them in
            // exactly this order and with matching types, or every later value misaligns.
            output.writeObject(containerReference);
            output.writeObject(description);
            output.writeBoolean(enabled);
            output.writeObject(name);
            output.writeObject(pboClass);
            output.writeObject(taskType);
            output.writeObject(typeFormat);

            // The self reference is written only for non-PDS streams; the reader applies the same
            // test to PDSObjectInput, so both sides stay in step.
            if (!(output instanceof wt.pds.PDSObjectOutput)) {
                output.writeObject(theTaskFormTemplateMasterReference);
            }

        }

        /**
         * Lets subclasses reach the superclass writer directly, without writing this class's
         * fields.
         */
        protected void super_writeExternal_TaskFormTemplateMaster(java.io.ObjectOutput output)
            throws java.io.IOException
        {
            super.writeExternal(output);
        }

        public void readExternal(java.io.ObjectInput input)
            throws java.io.IOException , ClassNotFoundException
        {

            // Reads the leading version, then delegates to readVersion, which also reads the
            // superclass state.
            long version = input.readLong();
            // superRead and superDone start false, so the superclass state is read inside the
            // version-specific reader.
            readVersion((TaskFormTemplateMaster) this, input, version, false, false);
        }

        protected void super_readExternal_TaskFormTemplateMaster(java.io.ObjectInput input)
            throws java.io.IOException , ClassNotFoundException
        {
            super.readExternal(input);
        }
        
        
    
        public void writeExternal(wt.pds.PersistentStoreIfc store) 
            throws java.sql.SQLException, wt.pom.DatastoreException {

            // In the column-store form, fields are keyed by name rather than position, so order
            // does not matter; the self reference is not written here.
            super.writeExternal(store);
            ((wt.pds.PersistentStoreIfc) store).writeObject("containerReference", containerReference, wt.inf.container.WTContainerRef.class, true);
            ((wt.pds.PersistentStoreIfc) store).setString("description", description);
            ((wt.pds.PersistentStoreIfc) store).setBoolean("enabled", enabled);
            ((wt.pds.PersistentStoreIfc) store).setString("name", name);
            ((wt.pds.PersistentStoreIfc) store).setString("pboClass", pboClass);
            ((wt.pds.PersistentStoreIfc) store).setString("taskType", taskType);
            ((wt.pds.PersistentStoreIfc) store).setString("typeFormat", typeFormat);

        }

        public void readExternal(wt.pds.PersistentRetrieveIfc store) 
            throws java.sql.SQLException, wt.pom.DatastoreException {
        
            super.readExternal(store);
            // Each column is read under the same name the store writer uses; renaming it on only
            // one side breaks the round trip.
            this.containerReference = (wt.inf.container.WTContainerRef) store.readObject("containerReference", this.containerReference, wt.inf.container.WTContainerRef.class,true);
            this.description = store.getString("description");
            this.enabled = store.getBoolean("enabled");
            this.name = store.getString("name");
            this.pboClass = store.getString("pboClass");
            this.taskType = store.getString("taskType");
            this.typeFormat = store.getString("typeFormat");

        }


        // Version specific procedural code on restoration
        boolean readVersion_2232718125165037890L(java.io.ObjectInput input, long version, boolean superDone)
            throws java.io.IOException , ClassNotFoundException {

            // A caller that has already consumed the superclass state passes superDone as true to
            // skip it here.
            if (!superDone) {
                super.readExternal(input);
            }
            containerReference = (WTContainerRef) input.readObject();
            description = (String) input.readObject();
            enabled = input.readBoolean();
            name = (String) input.readObject();
            pboClass = (String) input.readObject();
            taskType = (String) input.readObject();
            typeFormat = (String) input.readObject();
            // Mirrors the writer: the self reference is present only in non-PDS streams.
            if (!(input instanceof wt.pds.PDSObjectInput)) {
                theTaskFormTemplateMasterReference = (TaskFormTemplateMasterReference) input.readObject();
            }

            // Returning true tells readVersion that the superclass state has been handled.
            return true;

        }


        // Restores the fields according to the version read from the stream
        protected boolean readVersion(TaskFormTemplateMaster instance, java.io.ObjectInput input, long version, boolean superRead, boolean superDone)
            throws java.io.IOException , ClassNotFoundException {

            boolean readSuper = false;
            // Only an exact match with EXTERNALIZATION_VERSION_UID is read with the current
            // layout; any other value goes to readOldVersion.
            if (version == EXTERNALIZATION_VERSION_UID) {
                readSuper = readVersion_2232718125165037890L(input, version, superDone);
            } else {
                readSuper = readOldVersion(input, version, superRead, superDone);
                
                // For PDS input, a stream of another version asks EvolvableHelper to rewrite the
                // stored blob.
                if( input instanceof wt.pds.PDSObjectInput )
                   EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return readSuper;

        }

        /**
         * Gives subclasses access to the superclass version reader.
         */
        protected boolean super_readVersion_TaskFormTemplateMaster(_TaskFormTemplateMaster instance, java.io.ObjectInput input, long version, boolean superRead, boolean superDone)
            throws java.io.IOException , ClassNotFoundException {
            return super.readVersion(instance, input, version, superRead, superDone);
        }
    

        boolean readOldVersion(java.io.ObjectInput input, long version, boolean superRead, boolean superDone)
            throws java.io.IOException , ClassNotFoundException {
             
            // As written in this class it always throws, naming both version ids, so a stream of
            // any other version fails to load.
            throw new java.io.InvalidClassException(CLASSNAME ,
                                               "Local class not compatible:" +
                                               " stream classdesc externalizationVersionUID=" + version +
                                               " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }

}
