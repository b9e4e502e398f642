package wt.org.electronicIdentity;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.util.Vector;

import wt.content.ContentItem;
import wt.content.DataFormatReference;
import wt.content.HttpContentOperation;
import wt.fc.EvolvableHelper;

/**
 * Holds the state of ElectronicSignature: the active flag, name and format, plus content fields
 * that go only to non-PDS streams. The stream carries a version id.
 */
public abstract class _ElectronicSignature extends wt.fc.WTObject implements ElectronicIdentification, Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.org.electronicIdentity.electronicIdentityResource";
    static final String CLASSNAME = ElectronicSignature.class.getName();
    boolean active;

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) throws wt.util.WTPropertyVetoException {
        activeValidate(active);
        this.active = active;
    }

    /**
     * Empty validators accept any value. A subclass may override them to add checks.
     */
    void activeValidate(boolean active) throws wt.util.WTPropertyVetoException {
    }

    /**
     * -1 means not yet loaded. The static value is filled on the first name validation and then
     * shared by all instances.
     */
    static int NAME_UPPER_LIMIT = -1;
    String name;

    // DATA MODEL FIELDS
    ContentItem primary;
    DataFormatReference format;
    Vector contentVector;
    boolean hasContents;
    HttpContentOperation operation;
    Vector httpVector;
    public static final long EXTERNALIZATION_VERSION_UID = 3451480207694437620L;

    /**
     * The name of this entity.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * The name of this entity.
     * 
     */
    @Override
    public void setName(String name) throws wt.util.WTPropertyVetoException {
        nameValidate(name);
        this.name = name;
    }

    void nameValidate(String name) throws wt.util.WTPropertyVetoException {
        // Null and whitespace-only names are rejected before any length check.
        if ((name == null) || (name.trim().length() == 0))
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22",
                    new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "name") },
                    new java.beans.PropertyChangeEvent(this, "name", this.name, name));

        if (NAME_UPPER_LIMIT < 1) {
            try {
                // Read from the introspection UpperLimit of "name". If introspection fails, 200 is
                // used.
                NAME_UPPER_LIMIT = ((Integer) (wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("name").getValue("UpperLimit"))).intValue();
            } catch (wt.introspection.WTIntrospectionException e) {
                // If we can't get the upper limit from the
                // introspection facility, then use this default.
                NAME_UPPER_LIMIT = 200;
            }
        }
        // The message shows the smaller of the limit and the database string size in characters.
        // For example, if DB_MAX_SQL_STRING_SIZE were 4000 and DB_MAX_BYTES_PER_CHAR 4, that is
        // min(200, 1000) = 200.
        if ((name != null
                && !wt.fc.PersistenceHelper.checkStoredLength((name).toString(), NAME_UPPER_LIMIT, true)))
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                    new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "name"),
                            (String.valueOf(Math.min(NAME_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))) },
                    new java.beans.PropertyChangeEvent(this, "name", this.name, name));
    }

    // OTHER INDIVIDUAL ACCESSOR METHODS
    /**
     * Binary content primary.
     */
    public ContentItem getPrimary() {
        return primary;
    }

    /**
     * Binary content primary.
     * 
     */
    public void setPrimary(ContentItem primary) throws wt.util.WTPropertyVetoException {
        primaryValidate(primary);
        this.primary = primary;
    }

    void primaryValidate(ContentItem primary) throws wt.util.WTPropertyVetoException {
    }

    /**
     * Content Format.
     */
    public DataFormatReference getFormat() {
        return format;
    }

    /**
     * Content Format.
     * 
     */
    public void setFormat(DataFormatReference format) throws wt.util.WTPropertyVetoException {
        formatValidate(format);
        this.format = format;
    }

    void formatValidate(DataFormatReference format) throws wt.util.WTPropertyVetoException {
        // Format is mandatory, unlike the content fields.
        if (format == null)
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22",
                    new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "format") },
                    new java.beans.PropertyChangeEvent(this, "format", this.format, format));
    }

    @Override
    public String getFormatName() {
        // Any NullPointerException, including one from a missing format, yields null.
        try {
            DataFormatReference dfr = getFormat();
            return dfr.getFormatName();
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Content Vector.
     */
    public Vector getContentVector() {
        return contentVector;
    }

    /**
     * Content Vector.
     * 
     */
    public void setContentVector(Vector contentVector) throws wt.util.WTPropertyVetoException {
        contentVectorValidate(contentVector);
        this.contentVector = contentVector;
    }

    void contentVectorValidate(Vector contentVector) throws wt.util.WTPropertyVetoException {
    }

    /**
     * Indicates if Content is initialized.
     */
    public boolean isHasContents() {
        return hasContents;
    }

    /**
     * Indicates if Content is initialized.
     * 
     */
    public void setHasContents(boolean hasContents) throws wt.util.WTPropertyVetoException {
        hasContentsValidate(hasContents);
        this.hasContents = hasContents;
    }

    void hasContentsValidate(boolean hasContents) throws wt.util.WTPropertyVetoException {
    }

    /**
     * Operation.
     */
    public HttpContentOperation getOperation() {
        return operation;
    }

    /**
     * Operation.
     * 
     */
    public void setOperation(HttpContentOperation operation) throws wt.util.WTPropertyVetoException {
        operationValidate(operation);
        this.operation = operation;
    }

    void operationValidate(HttpContentOperation operation) throws wt.util.WTPropertyVetoException {
    }

    /**
     * Http Vector.
     */
    public Vector getHttpVector() {
        return httpVector;
    }

    /**
     * Http Vector.
     * 
     */
    public void setHttpVector(Vector httpVector) throws wt.util.WTPropertyVetoException {
        httpVectorValidate(httpVector);
        this.httpVector = httpVector;
    }

    void httpVectorValidate(Vector httpVector) throws wt.util.WTPropertyVetoException {
    }

    // INTROSPECTION METHODS
    /**
     * Gets the class name.
     */
    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Gets the introspection class info.
     */
    @Override
    public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Get the user-presentable type name of this class. The type name is taken
     * from the conceptual class info metadata. If no type name is available in
     * the metadata, or if the metadata cannot be found, the root class name
     * (without package) is returned.
     * 
     * @return user-presentable descriptive type name of this class.
     */
    @Override
    public String getType() {
        // get the conceptual class info from the metadata registry
        try {
            // If the metadata is unavailable, the fallback is the text after the last dot. For
            // example, "wt.org.electronicIdentity.ElectronicSignature" gives
            // "ElectronicSignature".
            wt.introspection.ClassInfo ci = getClassInfo();
            return ci.getDisplayName();
        }
        // if not available, create the type from generic class name
        catch (wt.introspection.WTIntrospectionException wte) {
        }

        // the default type name will be the tail of the qualified name
        String className = getConceptualClassname();
        String type = wt.util.WTStringUtilities.tail(className, '.');
        return type;

    }

    /**
     * Save this instance into the given ObjectOutput.
     * <p>
     * Java uses this method with instances of this class to implement
     * externalization. Java does not invoke this method independently.
     * 
     * @param output
     *            The <code>ObjectOutput</code> used by Java externalization.
     * @throws IOException
     *             Thrown by the underlying OutputStream.
     * @see #readExternal(ObjectInput)
     */

    @Override
    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        // Order: version id, superclass state, active, format, name, then the content fields only
        // for non-PDS streams. readVersion3451480207694437620L must read in the same order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        super.writeExternal(output);
        output.writeBoolean(active);
        output.writeObject(format);
        // Begin persistable attributes
        output.writeObject(name);
        if (!(output instanceof wt.pds.PDSObjectOutput)) {
            output.writeObject(contentVector);
            output.writeBoolean(hasContents);
            output.writeObject(httpVector);
            output.writeObject(operation);
            output.writeObject(primary);
        }
    }

    /**
     * Lets subclasses reach the WTObject serialization directly, skipping this class's fields.
     */
    protected void super_writeExternal_ElectronicSignature(java.io.ObjectOutput output) throws java.io.IOException {
        super.writeExternal(output);
    }

    /**
     * Create an instance of this class using the given ObjectInput.
     * <p>
     * Java uses this method with instances of this class to implement
     * externalization. Java does not invoke this method independently.
     * 
     * @param input
     *            The data from which to restore this.
     * @exception IOException
     *                Thrown by <code>ObjectInput.read(int)</code>, typically an
     *                EOFException.
     */
    @Override
    public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
        // The version id is consumed here. superDone is false, so the version reader also reads
        // the superclass state.
        long vuid = input.readLong();
        // Dispatch on the stream's version id
        readVersion((ElectronicSignature) this, input, vuid, false, false);
    } // end readExternal()

    protected void super_readExternal_ElectronicSignature(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * Save this instance into the given PersistentStoreIfc.
     * <p>
     * Java uses this method with instances of this class to implement
     * externalization. Java does not invoke this method independently.
     * 
     * @param output
     *            The <code>PersistentStoreIfc</code> to write to.
     * @throws SQLException
     *             thrown on database I/O error
     * @throws DatastoreException
     *             thrown on database I/O error
     * @see #readExternal(PersistentRetrieveIfc input)
     * @see #writeExternal(ObjectOutput output)
     */
    @Override
    public void writeExternal(wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.writeExternal(output);

        // Only active, format and name are stored in the database. The content fields are not.
        output.setBoolean("active", active);
        output.writeObject("format", format, DataFormatReference.class, true);
        output.setString("name", name);
    }

    /**
     * Create an instance of this class using the given
     * PersistentRetrieveIfc.
     * <p>
     * Java uses this method with instances of this class to implement
     * externalization. Java does not invoke this method independently.
     * 
     * @param input
     *            The data from which to restore this.
     * @throws SQLException
     *             thrown on database I/O error
     * @throws DatastoreException
     *             thrown on database I/O error
     * @see #writeExternal(PersistentStoreIfc output)
     */
    @Override
    public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(input);

        active = input.getBoolean("active");
        format = (DataFormatReference) input.readObject("format", format, DataFormatReference.class, true);
        name = input.getString("name");
    }

    boolean readVersion3451480207694437620L(ObjectInput input, long vuid, boolean superCalled) throws java.io.IOException, java.lang.ClassNotFoundException {
        // superCalled true means the caller already read the superclass state, and reading it
        // again would misalign the stream.
        if (!superCalled)
            super.readExternal(input);

        active = input.readBoolean();

        format = (DataFormatReference) input.readObject();

        // Begin persistable attributes
        name = (String) input.readObject();

        // Must mirror the PDS check in writeExternal, or the stream misaligns.
        if (!(input instanceof wt.pds.PDSObjectInput)) {
            contentVector = (Vector) input.readObject();
            hasContents = input.readBoolean();
            httpVector = (Vector) input.readObject();
            operation = (HttpContentOperation) input.readObject();
            primary = (ContentItem) input.readObject();
        }
        return true;
    }

    protected boolean readVersion(ElectronicSignature _sd_this, java.io.ObjectInput input, long vuid, boolean passThrough, boolean superDone) throws java.io.IOException, java.lang.ClassNotFoundException {
        boolean complete = false;
        if (vuid == EXTERNALIZATION_VERSION_UID) {
            complete = readVersion3451480207694437620L(input, vuid, superDone);
            return complete;
        }
        if (vuid == EXTERNALIZATION_VERSION_UID) {
            complete = ((ElectronicSignature) this).readVersion3451480207694437620L(input, vuid, superDone);
            return complete;
        }

        // Any other version id goes here. As shown, readOldVersion always throws, so the rewrite
        // request runs only if an override returns.
        complete = readOldVersion(input, vuid, passThrough, superDone);
        if (input instanceof wt.pds.PDSObjectInput) {
            // For PDS input, this asks for the stored blob to be rewritten in the current layout.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return complete;

    }

    protected boolean super_readVersion_ElectronicSignature(_ElectronicSignature _sd_this, java.io.ObjectInput input, long vuid, boolean superCalled, boolean skipMyVuid) throws java.io.IOException, java.lang.ClassNotFoundException {
        return super.readVersion(_sd_this, input, vuid, superCalled, skipMyVuid);
    }

    /**
     * No older stream version is recognized, so any unknown id is rejected.
     */
    boolean readOldVersion(ObjectInput input, long vuid, boolean passThrough, boolean superDone) throws java.io.IOException, java.lang.ClassNotFoundException {
        // No older version is recognized, so throw the InvalidClassException.
        throw new java.io.InvalidClassException(CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID=" + vuid + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
