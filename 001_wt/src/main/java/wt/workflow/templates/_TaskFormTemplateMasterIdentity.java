/*
 * Holds the identity values of a task form template master: a name, a container class name and a
 * locale, each an optional string with a length limit. Each setter validates before it assigns, so
 * a vetoed value leaves the field unchanged. The limits are static per class and are filled lazily
 * from introspection metadata for the concrete TaskFormTemplateMasterIdentity class, falling back
 * to 200. Serialization writes a version id, then the superclass state, then the three fields in
 * alphabetical order. readExternal routes through readVersion to a reader that consumes them in
 * that same order.
 */
package wt.workflow.templates;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;

public abstract class _TaskFormTemplateMasterIdentity extends wt.fc.IdentificationObject
    implements java.io.Externalizable {

    static final long serialVersionUID = 1L;

    static final String RESOURCE = "wt.workflow.templates.templatesResource";

    /**
     * Names the concrete subclass, so introspection lookups and veto messages use
     * TaskFormTemplateMasterIdentity's metadata.
     */
    static final String CLASSNAME = TaskFormTemplateMasterIdentity.class.getName();

    /**
     * name property
     **/
    public static final String NAME = "name";
    /**
     * Shared by all instances; -1 means unresolved until nameValidate first runs.
     */
    static int NAME_UPPER_LIMIT = -1;
    String name;

    // Setter
    public void setName(String name) throws wt.util.WTPropertyVetoException {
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
        // Unlike the master's name, this name has no null or blank check, and null skips the
        // length test. The limit is looked up once and defaults to 200 if introspection throws.
        if (NAME_UPPER_LIMIT < 1) {
            try {
                NAME_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();
            } catch(wt.introspection.WTIntrospectionException e) {
                NAME_UPPER_LIMIT = 200;
            }
        }
        if ((value != null) && !PersistenceHelper.checkStoredLength(value.toString(), NAME_UPPER_LIMIT, true))
        {
            // Reports the smaller of the limit and DB_MAX_SQL_STRING_SIZE divided by
            // DB_MAX_BYTES_PER_CHAR; for example, a limit of 200 with a quotient of 1333 reports
            // 200.
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, NAME), String.valueOf(Math.min(NAME_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, new java.beans.PropertyChangeEvent(this, NAME, this.name, value));
        }
    }

    /**
     * containerClassName property
     *
     **/
    public static final String CONTAINER_CLASS_NAME = "containerClassName";
    static int CONTAINER_CLASS_NAME_UPPER_LIMIT = -1;
    String containerClassName;

    // Setter
    public void setContainerClassName(String containerClassName) throws wt.util.WTPropertyVetoException {
        containerClassNameValidate(containerClassName);
        this.containerClassName = containerClassName;
    }

    // Getter
    public String getContainerClassName() {
        return this.containerClassName;
    }

    /** Validate value against the property's constraints.
    * @param value The new value for the field.
    */
    void containerClassNameValidate(String value) throws wt.util.WTPropertyVetoException {
        // Uses the same lazy lookup as the name limit, with a fallback of 200; the lookup repeats
        // while the cached value is below 1.
        if (CONTAINER_CLASS_NAME_UPPER_LIMIT < 1) {
            try {
                CONTAINER_CLASS_NAME_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(CONTAINER_CLASS_NAME).getValue("UpperLimit")).intValue();
            } catch(wt.introspection.WTIntrospectionException e) {
                CONTAINER_CLASS_NAME_UPPER_LIMIT = 200;
            }
        }
        // Null passes without a length test, so the container class name is optional.
        if ((value != null) && !PersistenceHelper.checkStoredLength(value.toString(), CONTAINER_CLASS_NAME_UPPER_LIMIT, true))
        {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, CONTAINER_CLASS_NAME), String.valueOf(Math.min(CONTAINER_CLASS_NAME_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, new java.beans.PropertyChangeEvent(this, CONTAINER_CLASS_NAME, this.containerClassName, value));
        }
    }

    /**
     * locale property
     **/
    public static final String LOCALE = "locale";
    static int LOCALE_UPPER_LIMIT = -1;
    String locale;

    // Setter
    public void setLocale(String locale) throws wt.util.WTPropertyVetoException {
        localeValidate(locale);
        this.locale = locale;
    }

    // Getter
    public String getLocale() {
        return this.locale;
    }

    /** Validate value against the property's constraints.
    * @param value The new value for the field.
    */
    void localeValidate(String value) throws wt.util.WTPropertyVetoException {
        // Resolved the same way, with a fallback of 200 when introspection fails.
        if (LOCALE_UPPER_LIMIT < 1) {
            try {
                LOCALE_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(LOCALE).getValue("UpperLimit")).intValue();
            } catch(wt.introspection.WTIntrospectionException e) {
                LOCALE_UPPER_LIMIT = 200;
            }
        }
        // Only the stored length is checked; the value is not tested against any locale format.
        if ((value != null) && !PersistenceHelper.checkStoredLength(value.toString(), LOCALE_UPPER_LIMIT, true))
        {
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, LOCALE), String.valueOf(Math.min(LOCALE_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, new java.beans.PropertyChangeEvent(this, LOCALE, this.locale, value));
        }
    }

     /**
      * Returns the concrete subclass name, which getClassInfo uses for its metadata lookup.
      */
     public String getConceptualClassname() {
        return CLASSNAME;
    }

     public wt.introspection.ClassInfo getClassInfo()
        throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /************************************************************************
     ***** Serialization methods
     ************************************************************************/

        public static final long EXTERNALIZATION_VERSION_UID = -8483116850082037968L;

        public void writeExternal(java.io.ObjectOutput output)
            throws java.io.IOException
        {
       
            // The version goes first so the reader can select a layout before it consumes the
            // fields.
            output.writeLong(EXTERNALIZATION_VERSION_UID);

            super.writeExternal(output);

            // These three writes must stay in the same order and types as the reads in
            // readVersion_8483116850082037968L, or the stream misaligns.
            output.writeObject(containerClassName);
            output.writeObject(locale);
            output.writeObject(name);

        }

        /**
         * Lets subclasses call the superclass writer without writing this class's fields.
         */
        protected void super_writeExternal_TaskFormTemplateMasterIdentity(java.io.ObjectOutput output)
            throws java.io.IOException
        {
            super.writeExternal(output);
        }

        public void readExternal(java.io.ObjectInput input)
            throws java.io.IOException , ClassNotFoundException
        {

            // Reads the version, then delegates with superRead and superDone false, so the
            // superclass state is read inside the version reader.
            long version = input.readLong();
            readVersion((TaskFormTemplateMasterIdentity) this, input, version, false, false);
        }

        protected void super_readExternal_TaskFormTemplateMasterIdentity(java.io.ObjectInput input)
            throws java.io.IOException , ClassNotFoundException
        {
            super.readExternal(input);
        }
        
        
    
        // Version specific procedural code on restoration
        boolean readVersion_8483116850082037968L(java.io.ObjectInput input, long version, boolean superDone)
            throws java.io.IOException , ClassNotFoundException {

            // Skips the superclass read when the caller has already consumed that part of the
            // stream.
            if (!superDone) {
                super.readExternal(input);
            }
            containerClassName = (String) input.readObject();
            locale = (String) input.readObject();
            name = (String) input.readObject();

            // Returning true tells readVersion that the superclass state has been handled.
            return true;

        }


        // Restores the fields according to the version read from the stream
        protected boolean readVersion(TaskFormTemplateMasterIdentity instance, java.io.ObjectInput input, long version, boolean superRead, boolean superDone)
            throws java.io.IOException , ClassNotFoundException {

            boolean readSuper = false;
            // Only the current version id is read with this layout; any other value goes to
            // readOldVersion.
            if (version == EXTERNALIZATION_VERSION_UID) {
                readSuper = readVersion_8483116850082037968L(input, version, superDone);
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
         * Exposes the superclass version reader to subclasses.
         */
        protected boolean super_readVersion_TaskFormTemplateMasterIdentity(_TaskFormTemplateMasterIdentity instance, java.io.ObjectInput input, long version, boolean superRead, boolean superDone)
            throws java.io.IOException , ClassNotFoundException {
            return super.readVersion(instance, input, version, superRead, superDone);
        }
    
        boolean readOldVersion(java.io.ObjectInput input, long version, boolean superRead, boolean superDone)
            throws java.io.IOException , ClassNotFoundException {
             
            // As written in this class it always throws InvalidClassException with both version
            // ids, so streams of any other version cannot be loaded.
            throw new java.io.InvalidClassException(CLASSNAME ,
                                               "Local class not compatible:" +
                                               " stream classdesc externalizationVersionUID=" + version +
                                               " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }

}
