/*
 * Holds a notebook's stored state: a description capped at an introspected length, a closed flag,
 * a reference to the CollaborationTemplate it was made from, and a set of event strings. The
 * description and definition-reference setters validate before they assign, while the event-set
 * setter assigns directly. The Externalizable stream writes a version UID, superclass data, then
 * closed, definitionReference, description and eventSet, and readVersion reads them back in that
 * order. The PersistentStoreIfc path stores the same four values as named columns, with the event
 * set kept as its string form.
 */
package wt.workflow.notebook;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTStringSet;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.workflow.collaboration.CollaborationTemplate;

public abstract class _Notebook extends NotebookComponent implements NotebookIfc, Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.notebook.notebookResource";
    static final String CLASSNAME = Notebook.class.getName();
    /**
     * Relationship name for description
     */
    public static final String DESCRIPTION = "description";

    String description;

    /**
     * Relationship name for closed
     */
    public static final String CLOSED = "closed";

    /**
     * Has no setter here; in this class it is assigned only when stream or datastore data is read.
     */
    boolean closed;

    /**
     * reference to the CollaborationTemplate used to create this Notebook.
     */
    ObjectReference definitionReference;

    protected _Notebook() {
    }

    /**
     * user-supplied description
     * @return a description
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.descriptionValidate(description);
        this.description = description;
    }

    /**
     * Cached limit shared by all instances; -1 marks it as not yet loaded, and descriptionValidate
     * fills it on first use.
     */
    static int DESCRIPTION_UPPER_LIMIT = -1;

    void descriptionValidate(String aDescription) throws WTPropertyVetoException {
        // Any value below 1 triggers a lookup, so a lookup that yields 0 is repeated on every
        // call.
        if (DESCRIPTION_UPPER_LIMIT < 1) {
            try {
                // Takes the "UpperLimit" value from the introspected descriptor of the description
                // property.
                DESCRIPTION_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME)
                        .getPropertyDescriptor(DESCRIPTION).getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException wie) {
                // When introspection fails, 200 is cached, so later calls skip the lookup.
                DESCRIPTION_UPPER_LIMIT = 200;
            }
        }
        // A null description skips the length check; a non-null one is measured by
        // PersistenceHelper.checkStoredLength against the cached limit.
        if (aDescription != null && !(PersistenceHelper.checkStoredLength(aDescription.toString(),
                DESCRIPTION_UPPER_LIMIT, true))) {
            // The veto carries resource key "20", the property's display name and the reported
            // maximum, which is the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
            // DB_MAX_BYTES_PER_CHAR; with a limit of 200 the message shows 200 unless that
            // quotient is smaller. Because it throws before the assignment, the stored description
            // stays unchanged.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
                    new PropertyDisplayName(CLASSNAME, "description"),
                    String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT,
                            (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))) },
                    new PropertyChangeEvent(this, "description", this.description, aDescription));
        }
    }

    /**
     * definition of Notebook
     * @return the NotebookTemplate, if set.
     * @see CollaborationTemplate
     */
    public CollaborationTemplate getDefinition() {
        // A null reference gives null; otherwise the referenced object is resolved through
        // getObject and cast.
        return definitionReference != null ? (CollaborationTemplate) definitionReference.getObject() : null;
    }

    public ObjectReference getDefinitionReference() {
        return definitionReference;
    }

    public void setDefinition(CollaborationTemplate aDefinition) throws WTPropertyVetoException, WTException {
        // A non-null template is cast to NotebookTemplate, so another CollaborationTemplate type
        // throws ClassCastException; null becomes a null reference, which validation rejects, so
        // setDefinition(null) ends in WTPropertyVetoException.
        this.setDefinitionReference(aDefinition == null ? null : ObjectReference
                .newObjectReference((NotebookTemplate) aDefinition));
    }

    public void setDefinitionReference(ObjectReference definitionReference) throws WTPropertyVetoException {
        this.definitionReferenceValidate(definitionReference);
        this.definitionReference = definitionReference;
    }

    void definitionReferenceValidate(ObjectReference aDefinitionreference) throws WTPropertyVetoException {
        // A null reference, or one whose referenced class is null, is vetoed with key "22".
        if (aDefinitionreference == null || aDefinitionreference.getReferencedClass() == null) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] {
                    new PropertyDisplayName(CLASSNAME, "definitionReference") }, new PropertyChangeEvent(this,
                    "definitionReference", this.definitionReference, aDefinitionreference));
        }
        // Past the first check, the referenced class must be CollaborationTemplate or a subtype,
        // or the veto uses key "35".
        if (aDefinitionreference == null || aDefinitionreference.getReferencedClass() == null) {
        } else if (!(CollaborationTemplate.class.isAssignableFrom(aDefinitionreference.getReferencedClass()))) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] {
                    new PropertyDisplayName(CLASSNAME, "definitionReference"), "ObjectReference" },
                    new PropertyChangeEvent(this, "definitionReference", this.definitionReference, aDefinitionreference));
        }
    }

    static int EVENT_SET_UPPER_LIMIT = -1;

    /**
     * Accepted as given, null included; no limit check is applied to it.
     */
    WTStringSet eventSet;

    public WTStringSet getEventSet() {
        return eventSet;
    }

    public void setEventSet(WTStringSet extraData) {
        // No validate hook and no veto; the value is stored directly.
        this.eventSet = extraData;
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    @Override
    public String getType() {
        try {
            return this.getClassInfo().getDisplayName();
        } catch (WTIntrospectionException wte) {
        }
        return WTStringUtilities.tail(this.getConceptualClassname(), '.');
    }

    public static final long EXTERNALIZATION_VERSION_UID = -4358607121103546068L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The UID is written before the superclass data so that readExternal can pick the layout
        // before reading anything else.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // Order is closed, definitionReference, description, eventSet;
        // readVersion_4358607121103546068L reads in the same order, and any change must be made on
        // both sides.
        output.writeBoolean(this.closed);
        output.writeObject(this.definitionReference);
        output.writeObject(this.description);
        output.writeObject(this.eventSet);
    }

    /**
     * Calls the superclass writeExternal directly.
     */
    protected void super_writeExternal_Notebook(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long inputVersionUID = input.readLong();
        // Both flags false: the UID is checked, and superclass state is read before this class's
        // fields.
        readVersion(((Notebook) this), input, inputVersionUID, false, false);
    }

    /**
     * Calls the superclass readExternal directly.
     */
    protected void super_readExternal_Notebook(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    @Override
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setBoolean(CLOSED, this.closed);
        output.writeObject("definitionReference", this.definitionReference, ObjectReference.class, true);
        output.setString(DESCRIPTION, this.description);
        // The set is stored as its toString text, or as null when no set is held.
        output.setString("eventSet", this.eventSet == null ? null : this.eventSet.toString());
    }

    @Override
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        this.closed = input.getBoolean(CLOSED);
        this.definitionReference = (ObjectReference) input.readObject("definitionReference", this.definitionReference,
                ObjectReference.class, true);
        this.description = input.getString(DESCRIPTION);
        // A new WTStringSet is always built from the column text, so after a load the field is
        // never null, even when null was stored.
        this.eventSet = new WTStringSet(input.getString("eventSet"));
    }

    /**
     * Version -4358607121103546068 readVersion method.
     * @return boolean
     * @param inputVersionUID equals long (-4358607121103546068)
     * @param skipSuper boolean to skip calling super classes readVersion() method
     * @param input is the ObjectStream associated with the object
     * @exception IOException
     */
    boolean readVersion_4358607121103546068L(ObjectInput input, long inputVersionUID, boolean skipSuper)
            throws IOException, ClassNotFoundException {
        // skipSuper true means the caller has already read the superclass data; reading it again
        // would misalign the stream.
        if (!skipSuper) {
            super.readExternal(input);
        }
        this.closed = input.readBoolean();
        this.definitionReference = (ObjectReference) input.readObject();
        this.description = (String) input.readObject();
        this.eventSet = (WTStringSet) input.readObject();
        return (true);
    }

    protected boolean readVersion(Notebook targetObject, ObjectInput input, long inputVersionUID,
            boolean ignoreExternalizationUID, boolean skipSuper) throws IOException, ClassNotFoundException {
        boolean doRewriteOfEvolvedBlobbedObject = true;
        // A matching UID reads the current layout; any other value goes on to readOldVersion.
        if (inputVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion_4358607121103546068L(input, inputVersionUID, skipSuper);
        } else {
            if (inputVersionUID == -4358607121103546068L) {
                return ((Notebook) this).readVersion_4358607121103546068L(input, inputVersionUID, skipSuper);
            } else {
                boolean isValidOld = false;
                // readOldVersion throws for every UID, so an unknown version ends the read with
                // InvalidClassException.
                isValidOld = this.readOldVersion(input, inputVersionUID, ignoreExternalizationUID, skipSuper);
                if (input instanceof PDSObjectInput) {
                    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
                }
                return isValidOld;
            }
        }
    }

    /**
     * Calls the superclass readVersion directly.
     */
    protected boolean super_readVersion_Notebook(_Notebook targetObject, ObjectInput input, long inputVersionUID,
            boolean ignoreExternalizationUID, boolean skipSuper) throws IOException, ClassNotFoundException {
        // Delegates to NotebookComponent's readVersion with the same target, UID and flags.
        return super.readVersion((NotebookComponent) targetObject, input, inputVersionUID, ignoreExternalizationUID,
                skipSuper);
    }

    /**
     * @exception IOException
     */
    boolean readOldVersion(ObjectInput input, long inputVersionUID, boolean ignoreExternalizationUID, boolean skipSuper)
            throws IOException, ClassNotFoundException {
        // The message reports the stream's UID next to the local EXTERNALIZATION_VERSION_UID.
        throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID=" + inputVersionUID
                        + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
