/*
 * Holds the state of a record that links a document to a combined path occurrence within a path
 * occurrence context, together with a master reference, iteration information and a control
 * branch. Setters run a validate method before assigning, so a vetoed value leaves the previous
 * field untouched. Getters derived from iteration data catch NullPointerException and return null,
 * 0 or false. State travels two ways: a Java object stream, which writes a version number first
 * and is read back through readVersion, and a named-column persistent store, which never carries
 * the control branch.
 */
package wt.occurrence;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.InvalidClassException;
import java.sql.SQLException;

import wt.doc.WTDocument;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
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
 * Abstract base whose readExternal casts this to CombinedPathOccurrenceDocumentation, so an
 * instance read from a Java stream must be of that subclass or the cast fails before any field is
 * read.
 */
public abstract class _CombinedPathOccurrenceDocumentation implements wt.occurrence.DocumentationOccurrenceData, wt.occurrence.CombinedPathOccurrenceData, Externalizable {
    
    static final long serialVersionUID = 1;
    
    /**
    * The resource bundle for localized messages.
    */
    static final String RESOURCE = "wt.occurrence.occurrenceResource";
    /** The class name. */
    static final String CLASSNAME = wt.occurrence.CombinedPathOccurrenceDocumentation.class.getName();

    /** The field representing a reference to an object of the WTDocument class. */
    ObjectReference docReference;


    //////////////////////////////////////////////////////
    //////////////////// GET METHODS /////////////////////
    //////////////////////////////////////////////////////
    @Override
    public WTDocument getDoc() {
        // Resolves the referenced object through getObject and casts it to WTDocument. It yields
        // null only when no reference has been set, because readExternal assigns fields directly
        // and bypasses the type check in docReferenceValidate.
        return (docReference != null) ? (WTDocument)docReference.getObject() : null;
    }

    @Override
    public ObjectReference getDocReference() {
        return docReference;
    }
    //////////////////////////////////////////////////////
    //////////////////// SET METHODS /////////////////////
    //////////////////////////////////////////////////////
    @Override
    public void setDoc(WTDocument doc) throws WTPropertyVetoException,WTException {
        // A null document is passed on as a null reference, which docReferenceValidate vetoes, so
        // this setter cannot clear the field.
        setDocReference(doc == null ? null : ObjectReference.newObjectReference(doc));
    }

    @Override
    public void setDocReference(ObjectReference docReference) throws WTPropertyVetoException {
        // Validation runs before assignment, so a rejected reference leaves the old docReference
        // in place and the exception reaches the caller.
        docReferenceValidate(docReference);
        this.docReference = docReference;
    }

    void docReferenceValidate(ObjectReference reference) throws WTPropertyVetoException {

        // A missing reference or a reference without a class is vetoed with message key 22. The
        // event carries the current field value as both old and new value, not the rejected
        // argument.
        if (reference == null || reference.getReferencedClass() == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new java.lang.Object[]{ new PropertyDisplayName(CLASSNAME, "docReference") }  , new PropertyChangeEvent(this, "docReference", docReference, docReference));
        // Because the first check has already excluded null values, this throws only when the
        // referenced class is neither WTDocument nor one of its subtypes, using message key 35.
        if (!((reference == null) || (reference.getReferencedClass() == null) || (wt.doc.WTDocument.class.isAssignableFrom(reference.getReferencedClass()))))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new java.lang.Object[]{ new PropertyDisplayName(CLASSNAME, "docReference"), "ObjectReference" }  , new PropertyChangeEvent(this, "docReference", docReference, docReference));

    }

    /**
     * Created eagerly, so getPersistInfo returns a non-null object on a new instance unless
     * setPersistInfo(null) is called later.
     */
    PersistInfo thePersistInfo = new PersistInfo();
    @Override
    public PersistInfo getPersistInfo()
      {
        return thePersistInfo;
      }
    @Override
    public void setPersistInfo(PersistInfo thePersistInfo)
      {
        this.thePersistInfo = thePersistInfo;
      }

    /** The field representing a reference to an object of the CombinedPathOccurrence class. */
    ObjectReference occReference;


    //////////////////////////////////////////////////////
    //////////////////// GET METHODS /////////////////////
    //////////////////////////////////////////////////////
    @Override
    public CombinedPathOccurrence getOcc() {
        return (occReference != null) ? (CombinedPathOccurrence)occReference.getObject() : null;
    }

    @Override
    public ObjectReference getOccReference() {
        return occReference;
    }
    //////////////////////////////////////////////////////
    //////////////////// SET METHODS /////////////////////
    //////////////////////////////////////////////////////
    @Override
    public void setOcc(CombinedPathOccurrence occ) throws WTPropertyVetoException,WTException {
        // Same pattern as setDoc: a null occurrence becomes a null reference and is vetoed, not
        // cleared.
        setOccReference(occ == null ? null : ObjectReference.newObjectReference(occ));
    }

    @Override
    public void setOccReference(ObjectReference occReference) throws WTPropertyVetoException {
        occReferenceValidate(occReference);
        this.occReference = occReference;
    }

    void occReferenceValidate(ObjectReference reference) throws WTPropertyVetoException {

        if (reference == null || reference.getReferencedClass() == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new java.lang.Object[]{ new PropertyDisplayName(CLASSNAME, "occReference") }  , new PropertyChangeEvent(this, "occReference", occReference, occReference));
        // After the null check, this rejects only references whose class is not assignable to
        // CombinedPathOccurrence.
        if (!((reference == null) || (reference.getReferencedClass() == null) || (wt.occurrence.CombinedPathOccurrence.class.isAssignableFrom(reference.getReferencedClass()))))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new java.lang.Object[]{ new PropertyDisplayName(CLASSNAME, "occReference"), "ObjectReference" }  , new PropertyChangeEvent(this, "occReference", occReference, occReference));

    }

    /** The field representing a reference to an object of the PathOccurrenceContext class. */
    ObjectReference contextReference;


    //////////////////////////////////////////////////////
    //////////////////// GET METHODS /////////////////////
    //////////////////////////////////////////////////////
    @Override
    public PathOccurrenceContext getContext() {
        return (contextReference != null) ? (PathOccurrenceContext)contextReference.getObject() : null;
    }

    @Override
    public ObjectReference getContextReference() {
        return contextReference;
    }
    //////////////////////////////////////////////////////
    //////////////////// SET METHODS /////////////////////
    //////////////////////////////////////////////////////
    @Override
    public void setContext(PathOccurrenceContext context) throws WTPropertyVetoException,WTException {
        // A null context is vetoed through contextReferenceValidate, so a context reference, once
        // set, cannot be removed through this setter.
        setContextReference(context == null ? null : ObjectReference.newObjectReference(context));
    }

    @Override
    public void setContextReference(ObjectReference contextReference) throws WTPropertyVetoException {
        contextReferenceValidate(contextReference);
        this.contextReference = contextReference;
    }

    void contextReferenceValidate(ObjectReference reference) throws WTPropertyVetoException {

        if (reference == null || reference.getReferencedClass() == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new java.lang.Object[]{ new PropertyDisplayName(CLASSNAME, "contextReference") }  , new PropertyChangeEvent(this, "contextReference", contextReference, contextReference));
        // Rejects any referenced class that is not a PathOccurrenceContext or one of its subtypes,
        // using key 35.
        if (!((reference == null) || (reference.getReferencedClass() == null) || (wt.occurrence.PathOccurrenceContext.class.isAssignableFrom(reference.getReferencedClass()))))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new java.lang.Object[]{ new PropertyDisplayName(CLASSNAME, "contextReference"), "ObjectReference" }  , new PropertyChangeEvent(this, "contextReference", contextReference, contextReference));

    }

    /** The field representing a reference to an object of the Mastered class. */
    ObjectReference masterReference;


    //////////////////////////////////////////////////////
    //////////////////// GET METHODS /////////////////////
    //////////////////////////////////////////////////////
    @Override
    public Mastered getMaster() {
        return (masterReference != null) ? (Mastered)masterReference.getObject() : null;
    }

    @Override
    public ObjectReference getMasterReference() {
        return masterReference;
    }
    //////////////////////////////////////////////////////
    //////////////////// SET METHODS /////////////////////
    //////////////////////////////////////////////////////
    @Override
    public void setMaster(Mastered master) throws WTPropertyVetoException,WTException {
        // The cast to CombinedPathOccurrenceDataMaster runs before validation, so a Mastered of
        // another type fails with ClassCastException here and never reaches
        // masterReferenceValidate.
        setMasterReference(master == null ? null : ObjectReference.newObjectReference((CombinedPathOccurrenceDataMaster)master));
    }

    @Override
    public void setMasterReference(ObjectReference masterReference) throws WTPropertyVetoException {
        masterReferenceValidate(masterReference);
        this.masterReference = masterReference;
    }

    void masterReferenceValidate(ObjectReference reference) throws WTPropertyVetoException {

        if (reference == null || reference.getReferencedClass() == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new java.lang.Object[]{ new PropertyDisplayName(CLASSNAME, "masterReference") }  , new PropertyChangeEvent(this, "masterReference", masterReference, masterReference));
        // Accepts any Mastered subtype, which is broader than the cast in setMaster. A reference
        // of another Mastered type can therefore be set only through setMasterReference.
        if (!((reference == null) || (reference.getReferencedClass() == null) || (wt.vc.Mastered.class.isAssignableFrom(reference.getReferencedClass()))))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new java.lang.Object[]{ new PropertyDisplayName(CLASSNAME, "masterReference"), "ObjectReference" }  , new PropertyChangeEvent(this, "masterReference", masterReference, masterReference));

    }

    /**
     * Written and read only through plain Java object streams. Both the persistent-store
     * writeExternal and PDS object streams leave it out, so after such a round trip it keeps
     * whatever value it already had.
     */
    ControlBranch controlBranch;


    @Override
    public ControlBranch getControlBranch() {
        return controlBranch;
    }
    ////////////////////////////////////////////////////
    //////////////////// SET METHODS ///////////////////
    ////////////////////////////////////////////////////
    @Override
    public void setControlBranch(ControlBranch controlBranch) throws WTPropertyVetoException {
        controlBranchValidate(controlBranch);
        this.controlBranch = controlBranch;
    }

    /**
     * Empty body, so any control branch, including null, is accepted.
     */
    void controlBranchValidate(ControlBranch controlBranch) throws WTPropertyVetoException {

    }

    /** The field representing a <B> wt.vc.IterationInfo </B> object. */
    IterationInfo iterationInfo;


    @Override
    public IterationInfo getIterationInfo() {
        return iterationInfo;
    }
    ////////////////////////////////////////////////////
    //////////////////// SET METHODS ///////////////////
    ////////////////////////////////////////////////////
    @Override
    public void setIterationInfo(IterationInfo iterationInfo) throws WTPropertyVetoException {
        iterationInfoValidate(iterationInfo);
        this.iterationInfo = iterationInfo;
    }

    void iterationInfoValidate(IterationInfo info) throws WTPropertyVetoException {

        // Null iteration info is vetoed with key 22 from the fc resource. Unlike the reference
        // validators, the event carries the rejected value as the new value.
        if (info == null)
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new java.lang.Object[]{ new PropertyDisplayName(CLASSNAME, "iterationInfo") }  , new PropertyChangeEvent(this, "iterationInfo", iterationInfo, info));

    }
    @Override
    public String getIterationNote() {
        // The catch maps a missing iterationInfo to null. It also swallows a NullPointerException
        // raised inside getNote.
        try {
          return  getIterationInfo().getNote();
        }
        catch ( java.lang.NullPointerException npe ) {
          return null;
        }
    }
    @Override
    public String getCreatorEMail() {
        try {
          // getCreator already returns null when iterationInfo is missing. Calling getEMail on
          // that null throws, and the catch turns it into null.
          return  getCreator().getEMail();
        }
        catch ( java.lang.NullPointerException npe ) {
          return null;
        }
    }
    @Override
    public String getCreatorName() {
        try {
          return  getCreator().getName();
        }
        catch ( java.lang.NullPointerException npe ) {
          return null;
        }
    }
    @Override
    public String getCreatorFullName() {
        try {
          return  getCreator().getFullName();
        }
        catch ( java.lang.NullPointerException npe ) {
          return null;
        }
    }
    @Override
    public WTPrincipalReference getModifier() {
        try {
          return  getIterationInfo().getModifier();
        }
        catch ( java.lang.NullPointerException npe ) {
          return null;
        }
    }
    @Override
    public String getModifierEMail() {
        try {
          // Two links can be null here, iterationInfo and its modifier. Either one ends in the
          // same null result.
          return  getIterationInfo().getModifier().getEMail();
        }
        catch ( java.lang.NullPointerException npe ) {
          return null;
        }
    }
    @Override
    public String getModifierName() {
        try {
          return  getIterationInfo().getModifier().getName();
        }
        catch ( java.lang.NullPointerException npe ) {
          return null;
        }
    }
    @Override
    public String getModifierFullName() {
        try {
          return  getIterationInfo().getModifier().getFullName();
        }
        catch ( java.lang.NullPointerException npe ) {
          return null;
        }
    }
    @Override
    public IterationIdentifier getIterationIdentifier() {
        try {
          // Returns null when there is no iteration info, so callers must null-check before using
          // the identifier.
          return  getIterationInfo().getIdentifier();
        }
        catch ( java.lang.NullPointerException npe ) {
          return null;
        }
    }
    @Override
    public long getBranchIdentifier() {
        try {
          return  getIterationInfo().getBranchId();
        }
        catch ( java.lang.NullPointerException npe ) {
          // A primitive result cannot be null, so a missing iterationInfo is reported as branch id
          // 0.
          return 0;
        }
    }
    @Override
    public boolean isLatestIteration() {
        try {
          return  getIterationInfo().isLatest();
        }
        catch ( java.lang.NullPointerException npe ) {
          // With no iteration info, the object is treated as not the latest iteration.
          return false;
        }
    }
    @Override
    public WTPrincipalReference getCreator() {
        try {
          // The creator is read from iterationInfo, not from a separate field, so it changes
          // whenever setIterationInfo replaces that object.
          return  getIterationInfo().getCreator();
        }
        catch ( java.lang.NullPointerException npe ) {
          return null;
        }
    }
    /** Returns the name of this object. Overrides the Object.toString() method.
      * @return String containing the conceptual class name.
      */
    @Override
    public String toString() {
        // Returns the concrete class name, not a value that identifies this instance, so two
        // different records print the same text.
        return getConceptualClassname();
    }
    /** Returns the name of this class.
      * @return the name of this class.
      */
    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /** Returns the ClassInfo object for this object.
      * @return the ClassInfo object for this object.
      */
    @Override
    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
        // Introspection is keyed by the conceptual class name, so it describes the subclass, not
        // this abstract base.
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /** Returns the display name from the ClassInfo of this object.
      * If introspection fails, it returns the class name minus the package name.
      * @return type of this class.
      */
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch(WTIntrospectionException e)
        {
            // Falls back to the text after the last dot when introspection fails, so getType still
            // returns a usable label.
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }
    /** Determines if a given object is the same as this object.
      * Overrides the Object.equals() method.
      * @param obj Object to compare.
      * @return the result of wt.fc.PersistenceHelper#equals for the two objects.
      * @see #hashCode
      * @see wt.fc.PersistenceHelper#hashCode
      * @see java.lang.Object#equals
      */
    @Override
    public boolean equals(Object obj)
    {
        // Equality comes from PersistenceHelper rather than from the fields. Any change here must
        // keep hashCode, which uses the same helper, consistent with it.
        return(wt.fc.PersistenceHelper.equals(this, obj));
    }
    /**
    * Returns the hash code value for this object. Overrides the
    * Object.hashCode() method.
    * @see #equals
    * @see wt.fc.PersistenceHelper#hashCode
    * @see java.lang.Object#hashCode
    */
    @Override
    public int hashCode()
    {
        return(wt.fc.PersistenceHelper.hashCode(this));
    }

    @Override
    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        
        // The version number is written before any field. readExternal reads it first and
        // readVersion uses it to choose a reader.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        // The order is context, doc, iterationInfo, master, occ, persistInfo, then controlBranch.
        // readVersion7710189687167482193L reads in exactly this order, and reordering either side
        // shifts every later field.
        output.writeObject(contextReference);
        output.writeObject(docReference);
        output.writeObject(iterationInfo);
        output.writeObject(masterReference);
        output.writeObject(occReference);
        output.writeObject(thePersistInfo);
        // Skipped for PDS output. The reader skips it only for PDS input, so a stream written as
        // PDS output must be read back as PDS input or the reads fall out of step.
        if (!(output instanceof wt.pds.PDSObjectOutput)) {
            output.writeObject(controlBranch);
        }
    }

    /**
     * Streams that carry any other number go to readOldVersion. For example, a stream written with
     * version 1 does not match and is rejected there.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 7710189687167482193L;

    @Override
    public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        // The long read here is the version written first by writeExternal. Both flags are passed
        // as false, and only the second is forwarded to the versioned reader.
        readVersion((CombinedPathOccurrenceDocumentation) this, input, input.readLong(), false, false);
    }

    @Override
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        // Each field is stored under its own name, in the same set as the stream writer except for
        // controlBranch, which has no column.
        output.writeObject("contextReference", contextReference, ObjectReference.class, true);
        output.writeObject("docReference", docReference, ObjectReference.class, true);
        output.writeObject("iterationInfo", iterationInfo, IterationInfo.class, true);
        output.writeObject("masterReference", masterReference, ObjectReference.class, true);
        output.writeObject("occReference", occReference, ObjectReference.class, true);
        output.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }

    @Override
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        // Each read is given the current field value and assigns the result directly, skipping the
        // validate methods, so a null or wrongly typed reference can arrive this way.
        contextReference = (ObjectReference) input.readObject("contextReference", contextReference, ObjectReference.class, true);
        docReference = (ObjectReference) input.readObject("docReference", docReference, ObjectReference.class, true);
        iterationInfo = (IterationInfo) input.readObject("iterationInfo", iterationInfo, IterationInfo.class, true);
        masterReference = (ObjectReference) input.readObject("masterReference", masterReference, ObjectReference.class, true);
        occReference = (ObjectReference) input.readObject("occReference", occReference, ObjectReference.class, true);
        thePersistInfo = (PersistInfo) input.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }

    /**
     * The reads mirror the writer's order exactly, including the PDS check for controlBranch, and
     * always report success.
     */
    boolean readVersion7710189687167482193L(java.io.ObjectInput input, long readExternalVersionUID, boolean superDone) throws java.io.IOException, java.lang.ClassNotFoundException {
        
        contextReference = (ObjectReference) input.readObject();
        docReference = (ObjectReference) input.readObject();
        iterationInfo = (IterationInfo) input.readObject();
        masterReference = (ObjectReference) input.readObject();
        occReference = (ObjectReference) input.readObject();
        thePersistInfo = (PersistInfo) input.readObject();
        if (!(input instanceof wt.pds.PDSObjectInput)) {
            controlBranch = (ControlBranch) input.readObject();
        }
        return true;
    }

    /** Reads the stream according to its externalization version; older versions go to readOldVersion. */
    protected boolean readVersion(CombinedPathOccurrenceDocumentation theObject, java.io.ObjectInput input, long passedVersionID, boolean is1, boolean is2) throws java.io.IOException, java.lang.ClassNotFoundException {
        boolean success = false;
        // The first branch matches streams written by this class's writer. The second compares
        // against the constant as seen through CombinedPathOccurrenceDocumentation and dispatches
        // on this cast to that type.
        if (passedVersionID == EXTERNALIZATION_VERSION_UID)
            return readVersion7710189687167482193L(input, passedVersionID, is2);
        else if (passedVersionID == CombinedPathOccurrenceDocumentation.EXTERNALIZATION_VERSION_UID )
                return ((CombinedPathOccurrenceDocumentation) this).readVersion7710189687167482193L(input, passedVersionID, is2);
        else {
            // Any other version goes to readOldVersion. The rewrite request that follows is
            // reached only if that call returns instead of throwing, and only for PDS input.
            success = readOldVersion(input, passedVersionID, is1, is2);
            if (input instanceof wt.pds.PDSObjectInput)
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return success;
    }

    boolean readOldVersion(java.io.ObjectInput input, long passedVersionID, boolean is1, boolean is2) throws java.io.IOException, java.lang.ClassNotFoundException {
        // Every unmatched version fails here. For example, version 1 produces a message naming
        // stream version 1 and local version 7710189687167482193.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + passedVersionID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
   
}
