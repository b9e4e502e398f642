/*
 * Links a path occurrence context, a path occurrence, a master and a WTDocument through object
 * references, together with version-control iteration data, and stores this state either as a Java
 * Externalizable stream or through the PDS store by named fields. Each reference setter runs its
 * validator before assigning, so a rejected value throws WTPropertyVetoException and leaves the
 * old value in place. The typed getters resolve the stored reference with getObject. The stream
 * writer and stream reader must keep the same field order and the same version UID, and only
 * non-PDS streams carry controlBranch.
 */
package wt.occurrence;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.doc.WTDocument;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.ControlBranch;
import wt.vc.IterationIdentifier;
import wt.vc.IterationInfo;
import wt.vc.Mastered;

/**
 * A documentation occurrence is used to provide a link
 * from an actual used occurrence to it's associated WTDocument.
 * 
 **/
abstract public class _PathOccurrenceDocumentation implements DocumentationOccurrenceData, PathOccurrenceData, Externalizable {

	/**
	 * Java serialization checks this value in the class descriptor, while the layout of the
	 * externalized fields is versioned separately by EXTERNALIZATION_VERSION_UID.
	 */
	static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.occurrence.occurrenceResource";
    /**
     * Holds the name of the concrete subclass PathOccurrenceDocumentation rather than this
     * abstract base, so veto messages, toString and introspection lookups all report the subclass
     * name.
     */
    static final String CLASSNAME = PathOccurrenceDocumentation.class.getName();

	/**
	 * the associated WTDocument
	 **/
	ObjectReference docReference;

	/**
	 * the associated WTDocument
	 **/
	public WTDocument getDoc() {
		// A null reference yields null here instead of an exception, and the cast assumes the
		// validator admitted only WTDocument references.
		return (docReference!=null) ? (WTDocument)docReference.getObject() : null;
	}

	/**
	 * the associated WTDocument
	 **/
	public ObjectReference getDocReference() {
		return docReference;
	}

	/**
	 * the associated WTDocument
	 **/
	public void setDoc(WTDocument theDoc)
		throws wt.util.WTPropertyVetoException, wt.util.WTException {
		// A null document passes a null reference on, which docReferenceValidate rejects, so this
		// setter can replace the document but cannot clear it.
		setDocReference( (theDoc==null)?(null):(ObjectReference.newObjectReference( theDoc )) );

	}

	/**
	 * the associated WTDocument
	 **/
	public void setDocReference(ObjectReference theDoc)
		throws wt.util.WTPropertyVetoException {
		// Validation comes first, so on a veto docReference keeps its previous value.
		docReferenceValidate(theDoc);
		docReference = theDoc;

	}

	void docReferenceValidate(ObjectReference theDoc)
		throws wt.util.WTPropertyVetoException {
		// The first check requires a reference that names a class, so a null reference or a
		// reference with no class fails here.
		boolean isValid0 = ((theDoc != null) && (theDoc.getReferencedClass() != null));
		if (!isValid0) {
			PropertyDisplayName s0 = new PropertyDisplayName(CLASSNAME, "docReference");
			String s2 = "22";
			PropertyDisplayName s3 = s0;
			Object o[] = {s3};
			// Both the old and new values of the event are the current field value, not the
			// rejected candidate.
			WTPropertyVetoException ex = new WTPropertyVetoException("wt.introspection.introspectionResource", s2, o, new PropertyChangeEvent(this, "docReference", docReference, docReference));
			throw ex;
		}

		boolean isValid1 = true;
		// The second check requires WTDocument or a subtype; for example, a reference to a
		// PathOccurrence passes the first check but fails here. The repeated null test keeps
		// isAssignableFrom from ever receiving null.
		isValid1 = ((theDoc != null) && (theDoc.getReferencedClass() != null)) && WTDocument.class.isAssignableFrom(theDoc.getReferencedClass());
		if (!isValid1) {
			PropertyDisplayName s0 = new PropertyDisplayName(CLASSNAME, "docReference");
			String s2 = "wt.introspection.introspectionResource", s3 = "35";
			Object o[] = {s0, "ObjectReference"};
			WTPropertyVetoException ex = new WTPropertyVetoException(s2, s3, o, new PropertyChangeEvent(this, "docReference", docReference, docReference));
			throw ex;
		}
	}

	/**
	 * Created with the object so that getPersistInfo returns a value for a new instance, although
	 * setPersistInfo can still replace it with null.
	 */
	PersistInfo thePersistInfo = new PersistInfo();

	ObjectReference contextReference;

	ObjectReference occReference;

	ObjectReference masterReference;

	/**
	 * Held in memory and in plain Java streams only, because both PDS paths leave it out.
	 */
	ControlBranch controlBranch;

	IterationInfo iterationInfo;

	public PersistInfo getPersistInfo() {
		return thePersistInfo;
	}

	public void setPersistInfo(PersistInfo persistInfo) {
		thePersistInfo = persistInfo;
	}

	public  PathOccurrenceContext getContext() {
		return (contextReference!=null) ? (PathOccurrenceContext)contextReference.getObject() : null;
	}

	public  ObjectReference getContextReference() {
		return contextReference;
	}

	public  void setContext(PathOccurrenceContext theContext)
		throws wt.util.WTPropertyVetoException, wt.util.WTException {
		// Follows the same pattern as setDoc: a null context becomes a null reference, and the
		// validator rejects it.
		setContextReference( (theContext==null)?(null):(ObjectReference.newObjectReference( theContext )) );

	}

	public  void setContextReference(ObjectReference theContext)
		throws wt.util.WTPropertyVetoException {
		// A veto here leaves contextReference unchanged.
		contextReferenceValidate(theContext);
		contextReference = theContext;

	}

	void contextReferenceValidate(ObjectReference theContext)
		throws wt.util.WTPropertyVetoException {
		boolean isValid0 = ((theContext != null) && (theContext.getReferencedClass() != null));
		if (!isValid0) {
			PropertyDisplayName s0 = new PropertyDisplayName(CLASSNAME, "contextReference");
			String s2 = "22";
			PropertyDisplayName s3 = s0;
			Object o[] = {s3};
			WTPropertyVetoException ex = new WTPropertyVetoException("wt.introspection.introspectionResource", s2, o, new PropertyChangeEvent(this, "contextReference", contextReference, contextReference));
			throw ex;
		}

		boolean isValid1 = true;
		// The referenced class must be PathOccurrenceContext or a subtype.
		isValid1 = ((theContext != null) && (theContext.getReferencedClass() != null)) && PathOccurrenceContext.class.isAssignableFrom(theContext.getReferencedClass());
		if (!isValid1) {
			PropertyDisplayName s0 = new PropertyDisplayName(CLASSNAME, "contextReference");
			String s2 = "wt.introspection.introspectionResource", s3 = "35";
			Object o[] = {s0, "ObjectReference"};
			WTPropertyVetoException ex = new WTPropertyVetoException(s2, s3, o, new PropertyChangeEvent(this, "contextReference", contextReference, contextReference));
			throw ex;
		}
	}

	public  PathOccurrence getOcc() {
		return (occReference!=null) ? (PathOccurrence)occReference.getObject() : null;
	}

	public  ObjectReference getOccReference() {
		return occReference;
	}

	public  void setOcc(PathOccurrence theOcc)
		throws wt.util.WTPropertyVetoException, wt.util.WTException {
		// A null occurrence leads to a veto, as in setDoc.
		setOccReference( (theOcc==null)?(null):(ObjectReference.newObjectReference( theOcc )) );

	}

	public  void setOccReference(ObjectReference theOcc)
		throws wt.util.WTPropertyVetoException {
		occReferenceValidate(theOcc);
		occReference = theOcc;

	}

	void occReferenceValidate(ObjectReference theOcc)
		throws wt.util.WTPropertyVetoException {
		boolean isValid0 = ((theOcc != null) && (theOcc.getReferencedClass() != null));
		if (!isValid0) {
			PropertyDisplayName s0 = new PropertyDisplayName(CLASSNAME, "occReference");
			String s2 = "22";
			PropertyDisplayName s3 = s0;
			Object o[] = {s3};
			WTPropertyVetoException ex = new WTPropertyVetoException("wt.introspection.introspectionResource", s2, o, new PropertyChangeEvent(this, "occReference", occReference, occReference));
			throw ex;
		}

		boolean isValid1 = true;
		// The referenced class must be PathOccurrence or a subtype.
		isValid1 = ((theOcc != null) && (theOcc.getReferencedClass() != null)) && PathOccurrence.class.isAssignableFrom(theOcc.getReferencedClass());
		if (!isValid1) {
			PropertyDisplayName s0 = new PropertyDisplayName(CLASSNAME, "occReference");
			String s2 = "wt.introspection.introspectionResource", s3 = "35";
			Object o[] = {s0, "ObjectReference"};
			WTPropertyVetoException ex = new WTPropertyVetoException(s2, s3, o, new PropertyChangeEvent(this, "occReference", occReference, occReference));
			throw ex;
		}
	}

	public  Mastered getMaster() {
		return (masterReference!=null) ? (Mastered)masterReference.getObject() : null;
	}

	public  ObjectReference getMasterReference() {
		return masterReference;
	}

	public  void setMaster(Mastered theMaster)
		throws wt.util.WTPropertyVetoException, wt.util.WTException {
		// The argument is cast to PathOccurrenceDataMaster before it is wrapped, so a Mastered of
		// another type throws ClassCastException here, while setMasterReference only requires a
		// reference to a Mastered class.
		setMasterReference( (theMaster==null)?(null):(ObjectReference.newObjectReference( (PathOccurrenceDataMaster)theMaster )) );

	}

	public  void setMasterReference(ObjectReference theMaster)
		throws wt.util.WTPropertyVetoException {
		masterReferenceValidate(theMaster);
		masterReference = theMaster;

	}

	void masterReferenceValidate(ObjectReference theMaster)
		throws wt.util.WTPropertyVetoException {
		boolean isValid0 = ((theMaster != null) && (theMaster.getReferencedClass() != null));
		if (!isValid0) {
			PropertyDisplayName s0 = new PropertyDisplayName(CLASSNAME, "masterReference");
			String s2 = "22";
			PropertyDisplayName s3 = s0;
			Object o[] = {s3};
			WTPropertyVetoException ex = new WTPropertyVetoException("wt.introspection.introspectionResource", s2, o, new PropertyChangeEvent(this, "masterReference", masterReference, masterReference));
			throw ex;
		}

		boolean isValid1 = true;
		// The referenced class must be Mastered or a subtype.
		isValid1 = ((theMaster != null) && (theMaster.getReferencedClass() != null)) && Mastered.class.isAssignableFrom(theMaster.getReferencedClass());
		if (!isValid1) {
			PropertyDisplayName s0 = new PropertyDisplayName(CLASSNAME, "masterReference");
			String s2 = "wt.introspection.introspectionResource", s3 = "35";
			Object o[] = {s0, "ObjectReference"};
			WTPropertyVetoException ex = new WTPropertyVetoException(s2, s3, o, new PropertyChangeEvent(this, "masterReference", masterReference, masterReference));
			throw ex;
		}
	}

	public  ControlBranch getControlBranch() {
		return controlBranch;
	}

	public  void setControlBranch(ControlBranch theControlBranch)
		throws wt.util.WTPropertyVetoException {
		controlBranchValidate(theControlBranch);
		controlBranch = theControlBranch;

	}

	/**
	 * The validator has an empty body, so setControlBranch accepts any value, including null.
	 */
	void controlBranchValidate(ControlBranch theControlBranch)
		throws wt.util.WTPropertyVetoException {
	}

	public  IterationInfo getIterationInfo() {
		return iterationInfo;
	}

	public  void setIterationInfo(IterationInfo theIterationInfo)
		throws wt.util.WTPropertyVetoException {
		iterationInfoValidate(theIterationInfo);
		iterationInfo = theIterationInfo;

	}

	void iterationInfoValidate(IterationInfo theIterationInfo)
		throws wt.util.WTPropertyVetoException {
		// Only null is rejected, and no class check applies. The message key is looked up in the
		// fc resource bundle, and the event carries the candidate as its new value.
		if (theIterationInfo == null) {
			PropertyDisplayName s0 = new PropertyDisplayName(CLASSNAME, "iterationInfo");
			String s2 = "22";
			PropertyDisplayName s3 = s0;
			Object o[] = {s3};
			WTPropertyVetoException ex = new WTPropertyVetoException("wt.fc.fcResource", s2, o, new PropertyChangeEvent(this, "iterationInfo", iterationInfo, theIterationInfo));
			throw ex;

		}
	}

	/**
	 * When iterationInfo is null, the NullPointerException is caught and null is returned.
	 */
	public String getIterationNote(){
		try {
			return getIterationInfo().getNote();
		} catch(NullPointerException npe) { return null;}
	}


    public String getCreatorEMail() {
		try {
			// Returns null when either iterationInfo or its creator is missing, because getCreator
			// already turns a missing iterationInfo into null.
			return getCreator().getEMail();
		} catch(NullPointerException npe) { return null;}
    }

    public String getCreatorName() {
		try {
			return getCreator().getName();
		} catch(NullPointerException npe) { return null;}
    }

    public String getCreatorFullName() {
		try {
			return getCreator().getFullName();
		} catch(NullPointerException npe) { return null;}
    }

	public WTPrincipalReference getModifier(){
		try {
			// Returns null when iterationInfo is missing.
			return getIterationInfo().getModifier();
		} catch(NullPointerException npe) { return null;}
	}

    public String getModifierEMail() {
		try {
			// Returns null when iterationInfo or its modifier is missing.
			return getIterationInfo().getModifier().getEMail();
		} catch(NullPointerException npe) { return null;}
    }

    public String getModifierName() {
		try {
			return getIterationInfo().getModifier().getName();
		} catch(NullPointerException npe) { return null;}
    }

    public String getModifierFullName() {
		try {
			return getIterationInfo().getModifier().getFullName();
		} catch(NullPointerException npe) { return null;}
    }


    public IterationIdentifier getIterationIdentifier(){
		try {
			// Returns null when iterationInfo is missing.
			return getIterationInfo().getIdentifier();
		} catch(NullPointerException npe) { return null;}
	}


    public long getBranchIdentifier(){
	try {
	    // Returns 0 when iterationInfo is missing, so callers cannot tell that case apart from a
	    // branch id of 0.
	    return getIterationInfo().getBranchId();
	} catch(NullPointerException npe) { return 0;}
    }

    public boolean isLatestIteration(){
		try {
			// Returns false when iterationInfo is missing.
			return getIterationInfo().isLatest();
		} catch(NullPointerException npe) { return false;}
	}


    public WTPrincipalReference getCreator(){
		try {
			// The creator comes from the iteration data, not from a field of its own.
			return getIterationInfo().getCreator();
		} catch(NullPointerException npe) { return null;}
	}

	public String toString() {
		// Gives the same class name for every instance, with no per-object data.
		return getConceptualClassname();
	}

    public String getConceptualClassname() {
        return this.CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        // Looks up introspection metadata by the subclass name held in CLASSNAME.
        return WTIntrospector.getClassInfo(this.getConceptualClassname());
	}

    public String getType() {
	try {
	    return this.getClassInfo().getDisplayName();
	} catch(WTIntrospectionException e) {
	    // If introspection fails, the method falls back to a tail of the conceptual class name
	    // split at '.', instead of propagating the exception.
	    return WTStringUtilities.tail(this.getConceptualClassname(), '.');
	}
    }


	public boolean equals(Object that){
		// Equality and hashing both delegate to PersistenceHelper, which keeps the two consistent.
		// Overriding only one of them would break hashed collections.
		return PersistenceHelper.equals(this, that);
	}

	public int hashCode(){
		return PersistenceHelper.hashCode(this);
	}

	/**
	 * Externalization version UID that is written out with the
	 * Externalizable object. The value is used to detect changes
	 * between the external format and the class definition.
	 * Note: This field is also a piece of the external format.
	 */
	public static final long EXTERNALIZATION_VERSION_UID =
	    7710189687167482193L;

	/**
	 * Writes the externalization version followed by the class-data
	 * in a fixed order.
	 *
	 * @param output The stream to which the class must
	 *               write it's data.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		// The version UID comes first, then the six fields in alphabetical order.
		// readVersion7710189687167482193L reads them in exactly this order, so reordering either
		// side misassigns or fails the casts.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeObject(contextReference);
		output.writeObject(docReference);
		output.writeObject(iterationInfo);
		output.writeObject(masterReference);
		output.writeObject(occReference);
		output.writeObject(thePersistInfo);
  		/*
		 * Do not write the controlBranch to the database.
		 */
		if( !( output instanceof PDSObjectOutput ) ) {
			// Only non-PDS streams get controlBranch as a seventh object. The reader applies the
			// same PDS test, so both sides agree on how many objects follow.
			output.writeObject(controlBranch);
		}
	}

	/**
	 * Reads the stream version and passes it along with a reference
	 * to this object and the input stream to <B>readVersion</B>.
	 *
	 * @param input The stream from which the class must
	 *               read it's data.
	 */
	public void readExternal(ObjectInput input)
		throws IOException, ClassNotFoundException {
		// The version must be read before any field, because readVersion chooses the layout from
		// it.
		long streamVersion = input.readLong();
		// Both flags are false, since no superclass data has been read for this class.
		readVersion( (PathOccurrenceDocumentation) this, input, streamVersion, false, false );
	}

	/**
	 * This function is called by the PDS storage
	 * framework at write time.
	 *
	 * @param output The stream to which the class must
	 *               write it's data.
	 */
	public void writeExternal(PersistentStoreIfc output)
		throws SQLException, DatastoreException {
  	    // Fields are stored by name rather than by position, and controlBranch is not stored. The
  	    // names must match those in the PDS readExternal below.
  	    output.writeObject( "contextReference", contextReference, wt.fc.ObjectReference.class, true );
		output.writeObject( "docReference", docReference, wt.fc.ObjectReference.class, true );
		output.writeObject( "iterationInfo", iterationInfo, wt.vc.IterationInfo.class, true );
		output.writeObject( "masterReference", masterReference, wt.fc.ObjectReference.class, true );
		output.writeObject( "occReference", occReference, wt.fc.ObjectReference.class, true );
		output.writeObject( "thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true );
	}

	/**
	 * Like readExternal() , this function is called by the PDS storage
	 * framework at retrieve time. The data is read in the
	 * same sequence it was written out using the writeExternal() function.
	 *
	 * @param input The stream from which the class must
	 *               read it's data.
	 */
	public void readExternal(PersistentRetrieveIfc input)
		throws SQLException, DatastoreException {
		// Each read passes the name, the current field value and the type. The names mirror the
		// PDS writeExternal, so renaming a field on one side only loses data.
		contextReference = (ObjectReference)input.readObject( "contextReference", contextReference, wt.fc.ObjectReference.class, true );
		docReference = (ObjectReference)input.readObject( "docReference", docReference, wt.fc.ObjectReference.class, true );
		iterationInfo = (IterationInfo)input.readObject( "iterationInfo", iterationInfo, wt.vc.IterationInfo.class, true );
		masterReference = (ObjectReference)input.readObject( "masterReference", masterReference, wt.fc.ObjectReference.class, true );
		occReference = (ObjectReference)input.readObject( "occReference", occReference, wt.fc.ObjectReference.class, true );
		thePersistInfo = (PersistInfo)input.readObject( "thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true );
	}

	/**
	 * Dispatches reading of the stream data by its version. The current
	 * version is read directly; any other version is handed to
	 * <B>readOldVersion</B>, and for PDS input a rewrite of the evolved
	 * blobbed object is requested.
	 *
	 * @param that The externalizable object being read.
	 * @param input The stream from which the class must
	 *               read it's data.
	 * @param streamVersion The version of the data found in the
	 *                      input stream.
	 */
	protected boolean readVersion(
		PathOccurrenceDocumentation that, ObjectInput input,
		long streamVersion, boolean bSuperHasRead, boolean bMustRead )
		throws IOException, ClassNotFoundException {
		if( streamVersion == EXTERNALIZATION_VERSION_UID ) {
			// Data in the current format is read directly into this object.
			return readVersion7710189687167482193L( input, streamVersion, bMustRead );
		}
		if( streamVersion == EXTERNALIZATION_VERSION_UID ) {
			return ((PathOccurrenceDocumentation) this).readVersion7710189687167482193L( input, streamVersion, bMustRead );
		} else {
			// Any other version goes to readOldVersion, which as shown always throws
			// InvalidClassException, so the rewrite request below is reached only when
			// readOldVersion returns normally.
			boolean read = readOldVersion( input, streamVersion, bSuperHasRead, bMustRead );
			if( input instanceof PDSObjectInput ) {
 			    // After a PDS read in an older format, asks the framework to rewrite the stored
 			    // blob in the current format.
 			    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
			return read;
		}
	}

	boolean readVersion7710189687167482193L( ObjectInput input,
		long streamVersion, boolean bMustRead )
		throws IOException, ClassNotFoundException {
		// Reads follow the order of writeExternal(ObjectOutput) exactly, and each cast fails if a
		// stream from another layout is read.
		contextReference = (ObjectReference)input.readObject();
		docReference = (ObjectReference)input.readObject();
		iterationInfo = (IterationInfo)input.readObject();
		masterReference = (ObjectReference)input.readObject();
		occReference = (ObjectReference)input.readObject();
		thePersistInfo = (PersistInfo)input.readObject();
  		/*
		 * Do not read the controlBranch from the database.
		 */
		if( !( input instanceof PDSObjectInput ) ) {
			// Reading controlBranch from a PDS stream would consume an object that was never
			// written there.
			controlBranch = (ControlBranch)input.readObject();
		}
		return true;
	}

	boolean readOldVersion( ObjectInput input,
		long streamVersion, boolean bSuperHasRead, boolean bMustRead )
		throws IOException, ClassNotFoundException {
		// The message quotes both UIDs; for example, a stream holding version 1 reports 1 against
		// the local 7710189687167482193.
		throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+streamVersion+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID );
	}

}
