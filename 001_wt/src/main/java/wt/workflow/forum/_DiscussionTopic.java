/*
 * Holds the persistent state of a discussion topic: a description, a name that may not be blank,
 * references to a parent topic and to a forum that may not be null, a type definition reference
 * that may not be null, and an attribute container kept only in memory and in plain streams. Each
 * setter runs its validator first and stores the value only if no WTPropertyVetoException is
 * thrown. The text limits are looked up once through introspection and cached in static fields.
 * The same fields travel two ways: as a versioned object stream through the
 * ObjectOutput/ObjectInput overloads, and as named columns through the
 * PersistentStoreIfc/PersistentRetrieveIfc overloads. Stream reads go through readVersion, which
 * picks a reader from the leading version number.
 */
package wt.workflow.forum;

import java.io.Externalizable;
import java.io.IOException;

import wt.fc.ObjectReference;
import wt.iba.value.AttributeContainer;
import wt.type.TypeDefinitionReference;

/**
 * Den Hoeher stufen Diskusionsgruppen untergeordnate Struktur der
 * Diskusionsthemen, die eigentliche Diskusion zu den einzelnen Themen wird in
 * den hier verknuepften DiscussionForums abgewickelt
 * 
 */
public abstract class _DiscussionTopic extends wt.workflow.forum.Discussion implements wt.type.Typed, Externalizable { 
    /**
     * The stream layout of the fields is checked against EXTERNALIZATION_VERSION_UID, which
     * writeExternal puts at the head of each stream; this constant is only the Java serialization
     * class version.
     */
    static final long serialVersionUID = 1;

    // A resource bundle base name...
    static final String RESOURCE = "wt.workflow.forum.forumResource";

    // The conceptual classname: the fully qualified name of the concrete
    // subclass
    static final String CLASSNAME = DiscussionTopic.class.getName();

    // Persistent property "description" of type java.lang.String
    public static final String DESCRIPTION = "description";

    /**
     * Holds -1 until the first descriptionValidate call replaces it with the introspected
     * UpperLimit, or with 200 if introspection throws; being static, one lookup serves every
     * instance.
     */
    static int DESCRIPTION_UPPER_LIMIT = -1;

    String description;

    public String getDescription() {
        return this.description;
    }

    /**
     * Validation runs before the assignment, so a vetoed value leaves the old description in
     * place; null passes because descriptionValidate only measures non-null strings.
     */
    public void setDescription(String p_description)
            throws wt.util.WTPropertyVetoException {
        descriptionValidate(p_description);
        this.description = p_description;
    }

    void descriptionValidate(String p_description)
            throws wt.util.WTPropertyVetoException {

        // Any value below 1 counts as not yet loaded, so the lookup repeats on every call while
        // the field is -1, and also if the introspected limit itself is 0 or negative.
        if (DESCRIPTION_UPPER_LIMIT < 1) {
            try {
                // Only WTIntrospectionException falls back to 200; the cast expects the UpperLimit
                // value to be an Integer.
                DESCRIPTION_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector
                        .getClassInfo(CLASSNAME).getPropertyDescriptor(
                                DESCRIPTION).getValue("UpperLimit")).intValue();
            } catch (wt.introspection.WTIntrospectionException e) {
                DESCRIPTION_UPPER_LIMIT = 200;
            }
        }
        if (p_description != null) {
            // The string is tested against the cached limit; on failure the message arguments are
            // the property's display name and the smaller of the limit and DB_MAX_SQL_STRING_SIZE
            // / DB_MAX_BYTES_PER_CHAR, e.g. a limit of 200 and a quotient of 1000 report 200.
            if (!wt.fc.PersistenceHelper.checkStoredLength(p_description
                    .toString(), DESCRIPTION_UPPER_LIMIT, true)) {
                // The PropertyChangeEvent carries the current and the rejected description, so
                // whoever handles the veto sees both values.
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource",
                        "20",
                        new Object[] {
                                new wt.introspection.PropertyDisplayName(
                                        CLASSNAME, DESCRIPTION),
                                String
                                        .valueOf(Math
                                                .min(
                                                        DESCRIPTION_UPPER_LIMIT,
                                                        wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                                                                / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                        new java.beans.PropertyChangeEvent(this, DESCRIPTION,
                                this.description, p_description));
            }
        }
    }

    // Persistent property "name" of type java.lang.String (attribute)
    public static final String NAME = "name";

    /**
     * Cached lazily and shared the same way as DESCRIPTION_UPPER_LIMIT, with the same fallback of
     * 200.
     */
    static int NAME_UPPER_LIMIT = -1;

    String name;

    public java.lang.String getName() {
        return this.name;
    }

    /**
     * The name changes only after nameValidate passes, so a rejected name keeps the previous one.
     */
    public void setName(java.lang.String p_name)
            throws wt.util.WTPropertyVetoException {
        nameValidate(p_name);
        this.name = p_name;
    }

    void nameValidate(java.lang.String p_name)
            throws wt.util.WTPropertyVetoException {

        // A name needs at least one non-whitespace character: null, "" and "   " (trimmed to
        // length 0) all raise message 22 before the length limit is even loaded.
        if ((p_name == null) || (p_name.trim().length() == 0)) {
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                    "22", new Object[] {
                    new wt.introspection.PropertyDisplayName(CLASSNAME, NAME) },
                    new java.beans.PropertyChangeEvent(this, NAME, this.name,
                            p_name));
        }

        // Reached only with a non-blank name, so the limit lookup never happens for a blank one.
        if (NAME_UPPER_LIMIT < 1) {
            try {
                NAME_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector
                        .getClassInfo(CLASSNAME).getPropertyDescriptor(NAME)
                        .getValue("UpperLimit")).intValue();
            } catch (wt.introspection.WTIntrospectionException e) {
                NAME_UPPER_LIMIT = 200;
            }
        }
        if (p_name != null) {
            // Same length rule as for the description: the cached limit is checked and the
            // reported maximum is capped by the database string size per character.
            if (!wt.fc.PersistenceHelper.checkStoredLength(p_name.toString(),
                    NAME_UPPER_LIMIT, true)) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource",
                        "20",
                        new Object[] {
                                new wt.introspection.PropertyDisplayName(
                                        CLASSNAME, NAME),
                                String
                                        .valueOf(Math
                                                .min(
                                                        NAME_UPPER_LIMIT,
                                                        wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                                                                / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                        new java.beans.PropertyChangeEvent(this, NAME,
                                this.name, p_name));
            }
        }
    }

    // Persistent property "parentTopic" of type
    // wt.workflow.forum.DiscussionTopic (many-to-one link)
    public static final String PARENT_TOPIC = "parentTopic";

    /**
     * This key, not PARENT_TOPIC, names the stored column in the datastore overloads and the
     * property in veto messages.
     */
    public static final String PARENT_TOPIC_REFERENCE = "parentTopicReference";

    /**
     * Only the reference is kept; getParentTopic resolves it to the object on each call.
     */
    ObjectReference parentTopicReference;

    /**
     * Resolves through getObject and casts to DiscussionTopic; null comes back only when no
     * reference is held.
     */
    public DiscussionTopic getParentTopic() {
        return ((this.parentTopicReference != null) ? ((DiscussionTopic) this.parentTopicReference
                .getObject())
                : null);
    }

    public ObjectReference getParentTopicReference() {
        return this.parentTopicReference;
    }

    /**
     * Wraps the topic in a new ObjectReference; a null topic is passed on as a null reference,
     * which parentTopicReferenceValidate vetoes.
     */
    public void setParentTopic(DiscussionTopic p_parentTopic)
            throws wt.util.WTPropertyVetoException, wt.util.WTException {
        setParentTopicReference((p_parentTopic == null) ? null
                : ObjectReference.newObjectReference(p_parentTopic));
    }

    public void setParentTopicReference(ObjectReference p_parentTopicReference)
            throws wt.util.WTPropertyVetoException {
        parentTopicReferenceValidate(p_parentTopicReference);
        this.parentTopicReference = p_parentTopicReference;
    }

    void parentTopicReferenceValidate(ObjectReference p_parentTopicReference)
            throws wt.util.WTPropertyVetoException {
        // First check: a missing reference, or one whose referenced class is unknown, raises
        // message 22 naming parentTopicReference.
        if (p_parentTopicReference == null
                || p_parentTopicReference.getReferencedClass() == null) {
            throw new wt.util.WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    "22",
                    new Object[] { new wt.introspection.PropertyDisplayName(
                            CLASSNAME, PARENT_TOPIC_REFERENCE) },
                    new java.beans.PropertyChangeEvent(this,
                            PARENT_TOPIC_REFERENCE, this.parentTopicReference,
                            this.parentTopicReference));
        }

        if ((p_parentTopicReference != null)
                && (p_parentTopicReference.getReferencedClass() != null)) {
            // Second check: the referenced class must be DiscussionTopic or a subclass of it; a
            // reference to any class outside that hierarchy raises message 35.
            if (!DiscussionTopic.class.isAssignableFrom(p_parentTopicReference
                    .getReferencedClass())) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource",
                        "35",
                        new Object[] {
                                new wt.introspection.PropertyDisplayName(
                                        CLASSNAME, PARENT_TOPIC_REFERENCE),
                                "ObjectReference" },
                        new java.beans.PropertyChangeEvent(this,
                                PARENT_TOPIC_REFERENCE, this.parentTopicReference,
                                this.parentTopicReference));
            }
        }
    }

    // Persistent property "forum" of type wt.workflow.forum.DiscussionForum
    // (many-to-one link)
    public static final String FORUM = "forum";

    public static final String FORUM_REFERENCE = "forumReference";

    /**
     * Stored as a reference and resolved in getForum, like parentTopicReference.
     */
    ObjectReference forumReference;

    public DiscussionForum getForum() {
        return ((this.forumReference != null) ? ((DiscussionForum) this.forumReference
                .getObject())
                : null);
    }

    public ObjectReference getForumReference() {
        return this.forumReference;
    }

    /**
     * A null forum becomes a null reference, which forumReferenceValidate vetoes.
     */
    public void setForum(DiscussionForum p_forum)
            throws wt.util.WTPropertyVetoException, wt.util.WTException {
        setForumReference((p_forum == null) ? null : ObjectReference
                .newObjectReference(p_forum));
    }

    public void setForumReference(ObjectReference p_forumReference)
            throws wt.util.WTPropertyVetoException {
        forumReferenceValidate(p_forumReference);
        this.forumReference = p_forumReference;
    }

    void forumReferenceValidate(ObjectReference p_forumReference)
            throws wt.util.WTPropertyVetoException {
        // Same two checks as for the parent topic: message 22 for a missing reference or unknown
        // class, then message 35 unless the class is DiscussionForum or a subclass.
        if (p_forumReference == null
                || p_forumReference.getReferencedClass() == null) {
            throw new wt.util.WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    "22",
                    new Object[] { new wt.introspection.PropertyDisplayName(
                            CLASSNAME, FORUM_REFERENCE) },
                    new java.beans.PropertyChangeEvent(this, FORUM_REFERENCE,
                            this.forumReference, this.forumReference));
        }

        if ((p_forumReference != null)
                && (p_forumReference.getReferencedClass() != null)) {
            if (!DiscussionForum.class.isAssignableFrom(p_forumReference
                    .getReferencedClass())) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource",
                        "35",
                        new Object[] {
                                new wt.introspection.PropertyDisplayName(
                                        CLASSNAME, FORUM_REFERENCE),
                                "ObjectReference" },
                        new java.beans.PropertyChangeEvent(this,
                                FORUM_REFERENCE, this.forumReference,
                                this.forumReference));
            }
        }
    }

    // Persistent property "typeDefinitionReference" of type
    // wt.type.TypeDefinitionReference (many-to-one link)
    TypeDefinitionReference typeDefinitionReference;

    public wt.type.TypeDefinitionReference getTypeDefinitionReference() {
        return this.typeDefinitionReference;
    }

    /**
     * @exception wt.util.WTPropertyVetoException
     */

    public void setTypeDefinitionReference(
            wt.type.TypeDefinitionReference typeDefinitionReference)
            throws wt.util.WTPropertyVetoException {
        // Validates first, so a null reference never replaces a set one.
        typeDefinitionReferenceValidate(typeDefinitionReference);
        this.typeDefinitionReference = typeDefinitionReference;
    }

    void typeDefinitionReferenceValidate(
            wt.type.TypeDefinitionReference typeDefinitionReference)
            throws wt.util.WTPropertyVetoException {
        // Only null is rejected here; unlike the other references, the class of the value is not
        // checked.
        if (typeDefinitionReference == null) {
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                    "22", new Object[] { new wt.introspection.PropertyDisplayName(
                    CLASSNAME, "typeDefinitionReference") },
                    new java.beans.PropertyChangeEvent(this,
                            "typeDefinitionReference", this.typeDefinitionReference,
                            typeDefinitionReference));
        }
    }

    // Property "theAttributeContainer" of type
    // wt.iba.value.AttributeContainer; not written to the datastore
    AttributeContainer theAttributeContainer;

    public AttributeContainer getAttributeContainer() {
        return theAttributeContainer;
    }

    /**
     * No validation: any container, null included, is accepted and stored as is.
     */
    public void setAttributeContainer(AttributeContainer container) {
        theAttributeContainer = container;
    }

    /**
     * Returns the concrete DiscussionTopic class name rather than this abstract class's, so
     * introspection lookups and veto messages use the concrete class.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo()
            throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector
                .getClassInfo(getConceptualClassname());
    }

    /**
     * Falls back to a string cut from the conceptual class name at '.', so a type string is still
     * returned when introspection fails.
     */
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (wt.introspection.WTIntrospectionException e) {
            return wt.util.WTStringUtilities.tail(getConceptualClassname(),
                    '.');
        }
    }

    /**
     * Written at the head of every stream; readVersion compares the stream's first long against it
     * to pick a reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -4169493820828382449L;

    public void writeExternal(java.io.ObjectOutput output) throws IOException {

        // The version goes first so readExternal can choose a reader before anything else is
        // consumed.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // This order (description, forum, name, parent topic, type definition) must match
        // readVersion_4169493820828382449L field for field, or the stream is read into the wrong
        // fields.
        output.writeObject(description);
        output.writeObject(forumReference);
        output.writeObject(name);
        output.writeObject(parentTopicReference);
        output.writeObject(typeDefinitionReference);
        // The container is left out of PDSObjectOutput streams; the reader mirrors this with its
        // PDSObjectInput check, and the two checks must stay paired.
        if (!(output instanceof wt.pds.PDSObjectOutput)) {
            output.writeObject(theAttributeContainer);
        }

    }

    /**
     * Lets code call the superclass writer directly, writing the inherited state without the
     * version number or this class's fields.
     */
    protected void super_writeExternal_DiscussionTopic(
            java.io.ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(java.io.ObjectInput input) throws IOException,
            ClassNotFoundException {
        long readObjectVersion = input.readLong();
        // Starts a fresh read with obtainedSemaphore and skipSuper both false, so the chosen
        // reader also reads the superclass state.
        readVersion((DiscussionTopic) this, input, readObjectVersion,
                false, false);
    }

    protected void super_readExternal_DiscussionTopic(
            java.io.ObjectInput input) throws IOException,
            ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(wt.pds.PersistentStoreIfc store)
            throws java.sql.SQLException,
            wt.pom.DatastoreException {

        // Superclass columns are written first; the retrieve overload follows the same order.
        super.writeExternal(store);

        // Column names are the property-name constants; the type definition reference uses the
        // literal name instead.
        store.setString(DESCRIPTION, description);

        store.writeObject(FORUM_REFERENCE, forumReference,
                wt.fc.ObjectReference.class, true);

        store.setString(NAME, name);

        store.writeObject(PARENT_TOPIC_REFERENCE, parentTopicReference,
                wt.fc.ObjectReference.class, true);

        store.writeObject("typeDefinitionReference",
                typeDefinitionReference, wt.type.TypeDefinitionReference.class,
                true);

    }

    public void readExternal(wt.pds.PersistentRetrieveIfc retrieve)
            throws java.sql.SQLException,
            wt.pom.DatastoreException {

        // Mirrors the store overload column by column; the attribute container is not restored
        // here because it is never stored.
        super.readExternal(retrieve);

        description = retrieve.getString(DESCRIPTION);

        forumReference = (wt.fc.ObjectReference) retrieve.readObject(
                FORUM_REFERENCE, forumReference, wt.fc.ObjectReference.class,
                true);

        name = retrieve.getString(NAME);

        parentTopicReference = (wt.fc.ObjectReference) retrieve.readObject(
                PARENT_TOPIC_REFERENCE, parentTopicReference,
                wt.fc.ObjectReference.class, true);

        typeDefinitionReference = (wt.type.TypeDefinitionReference) retrieve
                .readObject("typeDefinitionReference",
                        typeDefinitionReference,
                        wt.type.TypeDefinitionReference.class, true);

    }

    /**
     * Reader for the current stream layout; skipSuper lets a caller that has already consumed the
     * superclass state skip it.
     */
    boolean readVersion_4169493820828382449L(java.io.ObjectInput input,
            long readObjectVersion, boolean skipSuper) throws IOException,
            ClassNotFoundException {
        if (!skipSuper) {
            super.readExternal(input);
        }
        // Reads in exactly the order writeExternal writes them.
        description = (String) input.readObject();
        forumReference = (wt.fc.ObjectReference) input.readObject();
        name = (java.lang.String) input.readObject();
        parentTopicReference = (wt.fc.ObjectReference) input.readObject();
        typeDefinitionReference = (wt.type.TypeDefinitionReference) input
                .readObject();
        // Reads the container only from non-PDS streams, matching the write side.
        if (!(input instanceof wt.pds.PDSObjectInput)) {
            theAttributeContainer = (wt.iba.value.AttributeContainer) input
                    .readObject();
        }
        return true;
    }

    // Picks the reader matching the stream's externalization version
    protected boolean readVersion(DiscussionTopic theObject,
            java.io.ObjectInput input, long readObjectVersion,
            boolean obtainedSemaphore, boolean skipSuper) throws IOException,
            ClassNotFoundException {

        boolean result = false;

        // The current version and one other known value have readers; every other value goes to
        // readOldVersion.
        if (readObjectVersion == EXTERNALIZATION_VERSION_UID) {
            result = readVersion_4169493820828382449L(input, readObjectVersion,
                    skipSuper);
        } else if (readObjectVersion == -1786950736534187579L) {
            // That other version is read by a method declared on the concrete DiscussionTopic
            // class.
            result = ((DiscussionTopic) this).readVersion_1786950736534187579L(input,
                    readObjectVersion, skipSuper);
        } else {
            // As written in this class, readOldVersion throws, so the rewrite request below runs
            // only if readOldVersion returns normally.
            result = readOldVersion(input, readObjectVersion,
                    obtainedSemaphore, skipSuper);

            if (input instanceof wt.pds.PDSObjectInput) {
                // Asks for an evolved object read from the datastore stream to be written back in
                // the current layout.
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return result;

    }

    /**
     * Exposes the superclass's version dispatch so callers can read the inherited state through
     * it.
     */
    protected boolean super_readVersion_DiscussionTopic(
            _DiscussionTopic theObject, java.io.ObjectInput input,
            long readObjectVersion, boolean obtainedSemaphore, boolean skipSuper)
            throws IOException, ClassNotFoundException {
        return super.readVersion(theObject, input, readObjectVersion,
                obtainedSemaphore, skipSuper);
    }

    boolean readOldVersion(java.io.ObjectInput input, long readObjectVersion,
            boolean obtainedSemaphore, boolean skipSuper) throws IOException,
            ClassNotFoundException {

        // The message carries both the stream's and this class's version numbers, so a mismatch
        // can be traced to its source.
        throw new java.io.InvalidClassException(
                CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID="
                        + readObjectVersion
                        + " local class externalizationVersionUID="
                        + EXTERNALIZATION_VERSION_UID);
    }
}
