/*
 * Holds the persisted fields of a discussion posting: its message, subject, references to a
 * subject object and a subject version, and references to the owning discussion topic and a parent
 * posting, plus transient content-holder state. Each setter runs a matching validate method first
 * and stores the value only if no WTPropertyVetoException is thrown. Text limits come from the
 * introspection metadata of DiscussionPosting and are cached in static fields. Two paths save and
 * restore the fields, stream externalization and the persistent store, and each must read fields
 * back in the order they were written.
 */
package wt.workflow.forum;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.Vector;

/**
 * Abstract base whose fields are package-private, so DiscussionPosting and other classes in this
 * package can read and assign them without going through the setters.
 */
public abstract class _DiscussionPosting extends Discussion
		implements wt.content.ContentHolder, wt.type.TypeManaged, Externalizable {

	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.workflow.forum.forumResource";
	/**
	 * Names the concrete DiscussionPosting class rather than this abstract one, so introspection
	 * lookups, display names and getConceptualClassname all refer to the subclass.
	 */
	static final String CLASSNAME = wt.workflow.forum.DiscussionPosting.class.getName();
	
	public static final String MESSAGE = "message";
	/**
	 * Cached maximum stored length for message; -1 means not yet looked up, and because it is
	 * static one successful lookup serves every instance.
	 */
	static int MESSAGE_UPPER_LIMIT = -1;

	String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) throws wt.util.WTPropertyVetoException {
		// Validation runs before assignment, so a rejected value leaves the current message
		// unchanged.
		messageValidate(message);
		this.message = message;
	}

	/**
	 * Checks a new message against the cached upper limit and loads that limit on first use; a
	 * null message is accepted without any length check.
	 */
	void messageValidate(String message) throws wt.util.WTPropertyVetoException {
		// get UpperLimit from the introspection property descriptor
		if (MESSAGE_UPPER_LIMIT < 1) {
			// The lookup only happens while the limit is below 1, so a descriptor that yields a
			// value below 1 would be looked up again on every call.
			try {
				wt.introspection.ClassInfo ci = wt.introspection.WTIntrospector.getClassInfo(CLASSNAME);
				MESSAGE_UPPER_LIMIT = ((Integer) ci.getPropertyDescriptor(MESSAGE).getValue("UpperLimit"));
			} catch (wt.introspection.WTIntrospectionException wte) {
				// Without introspection metadata the limit falls back to 4000.
				MESSAGE_UPPER_LIMIT = 4000;
			}
		}
		if (message != null) {
			// Rejects the value when PersistenceHelper.checkStoredLength reports it does not fit
			// within the limit; the third argument is passed as true.
			if (!wt.fc.PersistenceHelper.checkStoredLength(message.toString(), MESSAGE_UPPER_LIMIT, true)) {
				// The reported maximum is the smaller of the cached limit and
				// DB_MAX_SQL_STRING_SIZE divided by DB_MAX_BYTES_PER_CHAR; for example a limit of
				// 4000 against a quotient of 1333 would be reported as 1333. The event carries the
				// current and the rejected value.
				throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
						new wt.introspection.PropertyDisplayName(CLASSNAME, MESSAGE), String.valueOf(Math.min(
								MESSAGE_UPPER_LIMIT,
								wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
						new java.beans.PropertyChangeEvent(this, MESSAGE, this.message, message));
			}
		}
	}

	/**
	 * Cached maximum length for subject, loaded lazily in the same way as MESSAGE_UPPER_LIMIT.
	 */
	static int SUBJECT_UPPER_LIMIT = -1;
	public static final String SUBJECT = "subject";
	String subject;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) throws wt.util.WTPropertyVetoException {
		subjectValidate(subject);
		this.subject = subject;
	}

	/**
	 * Same lazy limit lookup and length check as messageValidate, but for subject, with a fallback
	 * limit of 200.
	 */
	void subjectValidate(String subject) throws wt.util.WTPropertyVetoException {
		// get UpperLimit from the introspection property descriptor
		if (SUBJECT_UPPER_LIMIT < 1) {
			try {
				wt.introspection.ClassInfo ci = wt.introspection.WTIntrospector.getClassInfo(CLASSNAME);
				SUBJECT_UPPER_LIMIT = ((Integer) ci.getPropertyDescriptor(SUBJECT).getValue("UpperLimit"));
			} catch (wt.introspection.WTIntrospectionException wte) {
				SUBJECT_UPPER_LIMIT = 200;
			}
		}
		if (subject != null) {
			if (!wt.fc.PersistenceHelper.checkStoredLength(subject.toString(), SUBJECT_UPPER_LIMIT, true)) {
				throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
						new wt.introspection.PropertyDisplayName(CLASSNAME, SUBJECT), String.valueOf(Math.min(
								SUBJECT_UPPER_LIMIT,
								wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
						new java.beans.PropertyChangeEvent(this, SUBJECT, this.subject, subject));
			}
		}
	}

	public static final String SUBJECT_OBJECT_REFERENCE = "subjectObjectReference";
	/**
	 * Reference to the object being discussed; it is persisted but never checked, so any value,
	 * including null, is accepted.
	 */
	wt.fc.ObjectReference subjectObjectReference;

	public wt.fc.ObjectReference getSubjectObjectReference() {
		return subjectObjectReference;
	}

	public void setSubjectObjectReference(wt.fc.ObjectReference subjectObjectReference) throws wt.util.WTPropertyVetoException {
		subjectObjectReferenceValidate(subjectObjectReference);
		this.subjectObjectReference = subjectObjectReference;
	}

	/**
	 * Empty, so setSubjectObjectReference accepts every value.
	 */
	void subjectObjectReferenceValidate(wt.fc.ObjectReference subjectObjectReference) throws wt.util.WTPropertyVetoException {
	}

	public static final String SUBJECT_VERSION_REFERENCE = "subjectVersionReference";
	wt.vc.VersionReference subjectVersionReference;

	public wt.vc.VersionReference getSubjectVersionReference() {
		return subjectVersionReference;
	}

	public void setSubjectVersionReference(wt.vc.VersionReference subjectVersionReference) throws wt.util.WTPropertyVetoException {
		subjectVersionReferenceValidate(subjectVersionReference);
		this.subjectVersionReference = subjectVersionReference;
	}

	void subjectVersionReferenceValidate(wt.vc.VersionReference subjectVersionReference) throws wt.util.WTPropertyVetoException {
	}

	public static final String DISCUSSION_TOPIC = "theDiscussionTopic";
	public static final String DISCUSSION_TOPIC_REFERENCE = "theDiscussionTopicReference";
	/**
	 * Required reference to the owning topic; theDiscussionTopicReferenceValidate rejects null.
	 */
	wt.fc.ObjectReference theDiscussionTopicReference;

	public wt.workflow.forum.DiscussionTopic getDiscussionTopic() {
		// Resolves the reference through ObjectReference.getObject and casts the result, returning
		// null only when no reference is set.
		return (wt.workflow.forum.DiscussionTopic) (theDiscussionTopicReference != null ? theDiscussionTopicReference.getObject() : null);
	}

	public wt.fc.ObjectReference getDiscussionTopicReference() {
		return theDiscussionTopicReference;
	}

	public void setDiscussionTopic(wt.workflow.forum.DiscussionTopic theDiscussionTopic) throws wt.util.WTPropertyVetoException, wt.util.WTException {
		// Wraps a non-null topic in a new ObjectReference; a null topic becomes a null reference,
		// which the validator then rejects with a veto.
		setDiscussionTopicReference((theDiscussionTopic == null) ? null : wt.fc.ObjectReference.newObjectReference(theDiscussionTopic));
	}

	public void setDiscussionTopicReference(wt.fc.ObjectReference theDiscussionTopicReference) throws wt.util.WTPropertyVetoException {
		theDiscussionTopicReferenceValidate(theDiscussionTopicReference);
		this.theDiscussionTopicReference = theDiscussionTopicReference;
	}

	/**
	 * Enforces two rules: the reference and its referenced class must be present (resource entry
	 * 22), and that class must be DiscussionTopic or a subtype (resource entry 35).
	 */
	void theDiscussionTopicReferenceValidate(wt.fc.ObjectReference theDiscussionTopicReference) throws wt.util.WTPropertyVetoException {
		if ((theDiscussionTopicReference == null) || (theDiscussionTopicReference.getReferencedClass() == null))
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] {
					new wt.introspection.PropertyDisplayName(CLASSNAME, DISCUSSION_TOPIC_REFERENCE) }, new java.beans.PropertyChangeEvent(this, DISCUSSION_TOPIC_REFERENCE,
					this.theDiscussionTopicReference, theDiscussionTopicReference));
		if ((theDiscussionTopicReference != null) && (theDiscussionTopicReference.getReferencedClass() != null)
				&& (!wt.workflow.forum.DiscussionTopic.class.isAssignableFrom(theDiscussionTopicReference.getReferencedClass()))) {
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "35",
					new Object[] {
							new wt.introspection.PropertyDisplayName(CLASSNAME, DISCUSSION_TOPIC_REFERENCE),
							"ObjectReference" }, new java.beans.PropertyChangeEvent(this, DISCUSSION_TOPIC_REFERENCE, this.theDiscussionTopicReference,
							theDiscussionTopicReference));
		}
	}

	public static final String PARENT_POSTING = "parentPosting";
	public static final String PARENT_POSTING_REFERENCE = "parentPostingReference";
	/**
	 * Reference to the posting this one answers; the validator rejects null, so every posting
	 * handled through these setters must name a parent posting.
	 */
	wt.fc.ObjectReference parentPostingReference;

	public wt.workflow.forum.DiscussionPosting getParentPosting() {
		return (wt.workflow.forum.DiscussionPosting) (parentPostingReference != null ? parentPostingReference.getObject() : null);
	}

	public wt.fc.ObjectReference getParentPostingReference() {
		return parentPostingReference;
	}

	public void setParentPosting(wt.workflow.forum.DiscussionPosting parentPosting) throws wt.util.WTPropertyVetoException, wt.util.WTException {
		// A null parent becomes a null reference and is vetoed by parentPostingReferenceValidate.
		setParentPostingReference((parentPosting == null) ? null : wt.fc.ObjectReference.newObjectReference(parentPosting));
	}

	public void setParentPostingReference(wt.fc.ObjectReference parentPostingReference) throws wt.util.WTPropertyVetoException {
		parentPostingReferenceValidate(parentPostingReference);
		this.parentPostingReference = parentPostingReference;
	}

	/**
	 * Requires a present reference whose referenced class is DiscussionPosting or a subtype, using
	 * the same resource entries as the topic check.
	 */
	void parentPostingReferenceValidate(wt.fc.ObjectReference parentPostingReference) throws wt.util.WTPropertyVetoException {
		if ((parentPostingReference == null) || (parentPostingReference.getReferencedClass() == null))
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] {
					new wt.introspection.PropertyDisplayName(CLASSNAME, PARENT_POSTING_REFERENCE) }, new java.beans.PropertyChangeEvent(this, PARENT_POSTING_REFERENCE,
					this.parentPostingReference, parentPostingReference));
		if ((parentPostingReference != null) && (parentPostingReference.getReferencedClass() != null)
				&& (!wt.workflow.forum.DiscussionPosting.class.isAssignableFrom(parentPostingReference.getReferencedClass()))) {
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "35",
					new Object[] {
							new wt.introspection.PropertyDisplayName(CLASSNAME, PARENT_POSTING_REFERENCE),
							"ObjectReference" }, new java.beans.PropertyChangeEvent(this, PARENT_POSTING_REFERENCE, this.parentPostingReference, parentPostingReference));
		}
	}

	/**
	 * Content-holder state; along with hasContents, httpVector and operation it is written only to
	 * streams that are not PDSObjectOutput and is never saved to the persistent store.
	 */
	Vector contentVector;

	public Vector getContentVector() {
		return contentVector;
	}

	public void setContentVector(Vector contentVector) throws wt.util.WTPropertyVetoException {
		contentVectorValidate(contentVector);
		this.contentVector = contentVector;
	}

	void contentVectorValidate(Vector contentVector) throws wt.util.WTPropertyVetoException {
	}

	boolean hasContents;

	public boolean isHasContents() {
		return hasContents;
	}

	public void setHasContents(boolean hasContents) throws wt.util.WTPropertyVetoException {
		hasContentsValidate(hasContents);
		this.hasContents = hasContents;
	}

	void hasContentsValidate(boolean hasContents) throws wt.util.WTPropertyVetoException {
	}

	wt.content.HttpContentOperation operation;

	public wt.content.HttpContentOperation getOperation() {
		return operation;
	}

	public void setOperation(wt.content.HttpContentOperation operation) throws wt.util.WTPropertyVetoException {
		operationValidate(operation);
		this.operation = operation;
	}

	void operationValidate(wt.content.HttpContentOperation operation) throws wt.util.WTPropertyVetoException {
	}

	Vector httpVector;

	public Vector getHttpVector() {
		return httpVector;
	}

	public void setHttpVector(Vector httpVector) throws wt.util.WTPropertyVetoException {
		httpVectorValidate(httpVector);
		this.httpVector = httpVector;
	}

	void httpVectorValidate(Vector httpVector) throws wt.util.WTPropertyVetoException {
	}

	/**
	 * Returns the DiscussionPosting class name regardless of the runtime subclass.
	 */
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
		return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Prefers the introspected display name; if introspection fails it falls back to
	 * WTStringUtilities.tail of the class name with '.' as the separator.
	 */
	public String getType() {
		try {
			return (getClassInfo()).getDisplayName();
		} catch (wt.introspection.WTIntrospectionException wte) {
			return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	/**
	 * Written first to every externalized stream; readVersion compares it against the incoming
	 * value to accept or reject the data.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -5508537756189924320L;

	/**
	 * Writes the version, then the superclass state, then six fields in a fixed order;
	 * readVersion_5508537756189924320L reads them back in exactly this order, so any change here
	 * must be mirrored there.
	 */
	public void writeExternal(java.io.ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(this.message);
		output.writeObject(this.parentPostingReference);
		output.writeObject(this.subject);
		output.writeObject(this.subjectObjectReference);
		output.writeObject(this.subjectVersionReference);
		output.writeObject(this.theDiscussionTopicReference);
		// The four content fields are added only for non-PDS streams, and the reader applies the
		// same test to its input, so both sides agree on the stream layout.
		if (!(output instanceof wt.pds.PDSObjectOutput)) {
			output.writeObject(this.contentVector);
			output.writeBoolean(this.hasContents);
			output.writeObject(this.httpVector);
			output.writeObject(this.operation);
		}
	}

	/**
	 * Gives subclasses a way to call the Discussion implementation directly, bypassing this
	 * class's writeExternal.
	 */
	protected void super_writeExternal_DiscussionPosting(java.io.ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	/**
	 * Consumes the leading version number before any field data and passes false for both
	 * superAlreadyRead and localOnly.
	 */
	public void readExternal(java.io.ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((wt.workflow.forum.DiscussionPosting) this, input, version, false, false);
	}

	protected void super_readExternal_DiscussionPosting(java.io.ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	/**
	 * Saves through named store entries rather than stream order, calling the superclass first;
	 * the content-holder fields are not saved on this path.
	 */
	public void writeExternal(wt.pds.PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {

		super.writeExternal(store);

		store.setString(MESSAGE, this.message);

		store.writeObject(PARENT_POSTING_REFERENCE, this.parentPostingReference, wt.fc.ObjectReference.class, true);

		store.setString(SUBJECT, this.subject);

		store.writeObject(SUBJECT_OBJECT_REFERENCE, this.subjectObjectReference, wt.fc.ObjectReference.class, true);

		store.writeObject(SUBJECT_VERSION_REFERENCE, this.subjectVersionReference, wt.vc.VersionReference.class, true);

		store.writeObject(DISCUSSION_TOPIC_REFERENCE, this.theDiscussionTopicReference, wt.fc.ObjectReference.class, true);

	}

	/**
	 * Restores the same six named entries that writeExternal(PersistentStoreIfc) saves, after the
	 * superclass has restored its own state.
	 */
	public void readExternal(wt.pds.PersistentRetrieveIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {

		super.readExternal(store);
		this.message = (String) store.getString(MESSAGE);

		this.parentPostingReference = (wt.fc.ObjectReference) store.readObject(PARENT_POSTING_REFERENCE, this.parentPostingReference, wt.fc.ObjectReference.class, true);

		this.subject = (String) store.getString(SUBJECT);

		this.subjectObjectReference = (wt.fc.ObjectReference) store.readObject(SUBJECT_OBJECT_REFERENCE, this.subjectObjectReference, wt.fc.ObjectReference.class, true);

		this.subjectVersionReference = (wt.vc.VersionReference) store.readObject(SUBJECT_VERSION_REFERENCE, this.subjectVersionReference, wt.vc.VersionReference.class, true);

		this.theDiscussionTopicReference = (wt.fc.ObjectReference) store.readObject(DISCUSSION_TOPIC_REFERENCE, this.theDiscussionTopicReference, wt.fc.ObjectReference.class, true);

	}

	/**
	 * Reads fields in the order writeExternal(ObjectOutput) wrote them and always returns true; a
	 * ClassCastException follows if the stream layout differs.
	 */
	boolean readVersion_5508537756189924320L(java.io.ObjectInput input, long version, boolean superAlreadyRead) throws java.io.IOException, ClassNotFoundException {
		// Skips the superclass read when the caller has already consumed the superclass state.
		if (!superAlreadyRead)
			super.readExternal(input);
		this.message = (String) input.readObject();
		this.parentPostingReference = (wt.fc.ObjectReference) input.readObject();
		this.subject = (String) input.readObject();
		this.subjectObjectReference = (wt.fc.ObjectReference) input.readObject();
		this.subjectVersionReference = (wt.vc.VersionReference) input.readObject();
		this.theDiscussionTopicReference = (wt.fc.ObjectReference) input.readObject();
		// Mirrors the writer: the content fields are present only when the input is not a
		// PDSObjectInput.
		if (!(input instanceof wt.pds.PDSObjectInput)) {
			this.contentVector = (Vector) input.readObject();
			this.hasContents = input.readBoolean();
			this.httpVector = (Vector) input.readObject();
			this.operation = (wt.content.HttpContentOperation) input.readObject();
		}
		return true;
	}

	/**
	 * Dispatches on the stream version; the matching version is read in place, and the localOnly
	 * flag is passed on as superAlreadyRead, so the false from readExternal makes the superclass
	 * state be read first.
	 */
	protected boolean readVersion(wt.workflow.forum.DiscussionPosting thisObj, java.io.ObjectInput input, long version, boolean superAlreadyRead, boolean localOnly) throws IOException, ClassNotFoundException {

		if (version == EXTERNALIZATION_VERSION_UID) {
			return readVersion_5508537756189924320L(input, version, localOnly);
		} else if (version == EXTERNALIZATION_VERSION_UID) {
			return ((wt.workflow.forum.DiscussionPosting) this).readVersion_5508537756189924320L(input, version, localOnly);
		} else {
			// Different version
			boolean r = readOldVersion(input, version, superAlreadyRead, localOnly);
			// The request to rewrite an evolved blob is reached only if readOldVersion returns
			// normally instead of throwing.
			if (input instanceof wt.pds.PDSObjectInput) {
				wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
			return r;
		}
	}

	/**
	 * Lets subclasses reach the Discussion implementation of readVersion directly.
	 */
	protected boolean super_readVersion_DiscussionPosting(wt.workflow.forum._DiscussionPosting thisObj, java.io.ObjectInput input, long version, boolean superAlreadyRead, boolean localOnly)
			throws IOException, ClassNotFoundException {
		return super.readVersion(thisObj, input, version, superAlreadyRead, localOnly);
	}

	/**
	 * Accepts no earlier version: any version other than EXTERNALIZATION_VERSION_UID ends in an
	 * InvalidClassException that reports both the stream's number and the local one.
	 */
	boolean readOldVersion(java.io.ObjectInput input, long version, boolean superAlreadyRead, boolean localOnly) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
				+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
