/*
 * Holds a path occurrence data record that ties an occurrence, its context and a master to a
 * replacement WTPartMaster, along with iteration info and a control branch. Each of the four links
 * is kept as an ObjectReference. The object-typed getters resolve it with getObject. The
 * object-typed setters wrap their argument with ObjectReference.newObjectReference and route it
 * through the matching reference setter, whose validator vetoes the change before the field is
 * touched. Getters derived from iteration info read through iterationInfo and turn a
 * NullPointerException into null, 0 or false. State moves through Java externalization, marked by
 * a leading version long, or through the persistent store interfaces, which read and write named
 * columns.
 */
package wt.part;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;

import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.occurrence.PathOccurrence;
import wt.occurrence.PathOccurrenceContext;
import wt.occurrence.PathOccurrenceData;
import wt.occurrence.PathOccurrenceDataMaster;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.ControlBranch;
import wt.vc.IterationIdentifier;
import wt.vc.IterationInfo;
import wt.vc.Mastered;

/**
 * Path occurrence data recording the part master that replaces
 * an occurrence.
 */
public abstract class _InstanceReplacementRecord
    implements PathOccurrenceData, Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
    /**
     * Conceptual class name, taken from the concrete InstanceReplacementRecord subclass rather
     * than this abstract class; it feeds veto messages, toString, getType and the introspection
     * lookup.
     */
    static final String CLASSNAME = wt.part.InstanceReplacementRecord.class.getName();
    /**
     * Property name constants; REPLACEMENT_REFERENCE equals the property string the validator puts
     * in its veto events.
     */
    public static final String REPLACEMENT = "replacement";
    public static final String REPLACEMENT_REFERENCE = "replacementReference";

    /**
     * Constructs an empty InstanceReplacementRecord
     **/
    public _InstanceReplacementRecord() {
        super();
    }

    /**
     * Convenience method for looking up replacement.
     * @return WTPartMaster which replaces the occurence.
     */
    public WTPartMaster getReplacement() {
        // Yields null only when no reference is stored; otherwise the resolved object is cast to
        // WTPartMaster, the type the reference setter checks against the referenced class.
        return replacementReference != null ?
               (WTPartMaster) replacementReference.getObject() : null;
    }
    /**
     * gets underlying replacement part reference.
     */
    public ObjectReference getReplacementReference() {
        return replacementReference;
    }
    /**
     * Sets the replacement part reference.
     * @throws WTPropertyVetoException
     *         thrown if parameter "master" fails
     *         constraint test
     **/
    public void setReplacement(WTPartMaster master)
        throws WTPropertyVetoException, WTException
    {
        // A null master becomes a null reference, which replacementReferenceValidate rejects, so
        // this setter cannot clear the replacement; it throws WTPropertyVetoException instead.
        setReplacementReference(
            master == null ?
            null :
            ObjectReference.newObjectReference(master));
    }
    /**
     * sets the replacement reference.
     **/
    public void setReplacementReference(ObjectReference reference)
        throws WTPropertyVetoException
    {
        // Validation runs before assignment, so a vetoed reference leaves the previous value in
        // place.
        replacementReferenceValidate(reference);
        this.replacementReference = reference;
    }
    /**
     * validates replacement reference.
     * @param reference object reference to part master.
     * The reference must be non-null and refer to a WTPartMaster.
     **/
    void replacementReferenceValidate(ObjectReference reference)
        throws WTPropertyVetoException
    {
         // First check: a null reference, or one whose referenced class is null, is vetoed. The
         // PropertyChangeEvent carries the current field value as both its old and its new value.
         if (reference == null || reference.getReferencedClass() == null) {
            throw new WTPropertyVetoException(
              "wt.introspection.introspectionResource",
              "22",
              new Object[] { new PropertyDisplayName(
                  CLASSNAME,
                  "replacementReference") },
              new PropertyChangeEvent(
                  this,
                  "replacementReference",
                  replacementReference,
                  replacementReference ));
         }
         // Second check: the referenced class must be WTPartMaster or a subtype of it. The message
         // arguments add the type name "ObjectReference". The null tests repeat what the first
         // check already guarantees at this point.
         if ((reference != null &&
              (reference.getReferencedClass() != null) &&
              !WTPartMaster.class.isAssignableFrom(
               reference.getReferencedClass()) )) {
         throw new WTPropertyVetoException(
           "wt.introspection.introspectionResource",
           "35",
           new Object[] { new PropertyDisplayName(
              CLASSNAME,
              "replacementReference"),
              "ObjectReference"},
          new PropertyChangeEvent(
              this,
              "replacementReference",
              replacementReference,
              replacementReference)
          );
        }
        // here is where additional constraint testing
        // can be added.
    }
    /**
     * the path occurrence context
     **/
    public PathOccurrenceContext getContext() {
        // Same lookup as getReplacement; the resolved object is cast to PathOccurrenceContext.
        return contextReference != null ?
               (PathOccurrenceContext) contextReference.getObject() : null;
    }
    /**
     * The underlying object reference for the context object
     **/
    public ObjectReference getContextReference() {
        return contextReference;
    }
    /**
     * Sets the context reference
     **/
    public void setContext(PathOccurrenceContext context)
        throws WTPropertyVetoException, WTException
    {
        // Same pattern as setReplacement: a null context turns into a null reference, which the
        // validator vetoes.
        setContextReference(
            context == null ?
            null :
            ObjectReference.newObjectReference(context));
    }
    /**
     * Sets the context reference.
     * @throws WTPropertyVetoException
     *         thrown if parameter "reference" fails
     *         constraint test
     **/
    public void setContextReference(ObjectReference reference)
        throws WTPropertyVetoException
    {
        contextReferenceValidate(reference);
        this.contextReference = reference;
    }
    /**
     * Validates the context object reference.  this constraint requires
     * a NON_NULL object reference to a PathOccurrenceContext.
     * @param reference object reference to the context.
     **/
    void contextReferenceValidate(ObjectReference reference)
        throws WTPropertyVetoException
    {
         // Same two-step rule as the replacement validator, applied to PathOccurrenceContext:
         // first a non-null reference with a known referenced class is required.
         if (reference == null || reference.getReferencedClass() == null) {
            throw new WTPropertyVetoException(
              "wt.introspection.introspectionResource",
              "22",
              new Object[] { new PropertyDisplayName(
                  CLASSNAME,
                  "contextReference") },
              new PropertyChangeEvent(
                  this,
                  "contextReference",
                  contextReference,
                  contextReference ));
         }
         // Then the referenced class must be assignable to PathOccurrenceContext.
         if ((reference != null &&
              (reference.getReferencedClass() != null) &&
              !PathOccurrenceContext.class.isAssignableFrom(
               reference.getReferencedClass()) )) {
         throw new WTPropertyVetoException(
           "wt.introspection.introspectionResource",
           "35",
           new Object[] { new PropertyDisplayName(
              CLASSNAME,
              "contextReference"),
              "ObjectReference"},
          new PropertyChangeEvent(
              this,
              "contextReference",
              contextReference,
              contextReference)
          );
        }
        // here is where additional constraint testing
        // can be added.
    }
    /**
     * the occurence of this record.
     **/
    public PathOccurrence getOcc() {
        return occReference != null ?
               (PathOccurrence) occReference.getObject() : null;
    }
    /**
     * The underlying object reference for this object.
     **/
    public ObjectReference getOccReference() {
        return occReference;
    }
    /**
     * Sets the occurrence reference
     **/
    public void setOcc(PathOccurrence occ)
        throws WTPropertyVetoException, WTException
    {
        // A null occurrence is rejected by occReferenceValidate, just as in the other reference
        // setters.
        setOccReference(
            occ == null ?
            null :
            ObjectReference.newObjectReference(occ));
    }
    /**
     * Sets the occurrence object reference
     * @throws WTPropertyVetoException
     *         thrown if parameter "reference" fails
     *         constraint test
     **/
    public void setOccReference(ObjectReference reference)
        throws WTPropertyVetoException
    {
        occReferenceValidate(reference);
        this.occReference = reference;
    }
    /**
     * Validates the occurrence object reference.  this constraint requires
     * a NON_NULL object reference to a PathOccurrence.
     * @param reference object reference to the occurrence.
     **/
    void occReferenceValidate(ObjectReference reference)
        throws WTPropertyVetoException
    {
         // The occurrence reference follows the same rule: it must be non-null with a known
         // referenced class...
         if (reference == null || reference.getReferencedClass() == null) {
            throw new WTPropertyVetoException(
              "wt.introspection.introspectionResource",
              "22",
              new Object[] { new PropertyDisplayName(
                  CLASSNAME,
                  "occReference") },
              new PropertyChangeEvent(
                  this,
                  "occReference",
                  occReference,
                  occReference ));
         }
         // ...and that class must be PathOccurrence or a subtype.
         if ((reference != null &&
              (reference.getReferencedClass() != null) &&
              !PathOccurrence.class.isAssignableFrom(
               reference.getReferencedClass()) )) {
         throw new WTPropertyVetoException(
           "wt.introspection.introspectionResource",
           "35",
           new Object[] { new PropertyDisplayName(
              CLASSNAME,
              "occReference"),
              "ObjectReference"},
          new PropertyChangeEvent(
              this,
              "occReference",
              occReference,
              occReference)
          );
        }
        // here is where additional constraint testing
        // can be added.
    }
    /**
     * the master object.
     **/
    public Mastered getMaster() {
        return masterReference != null ?
               (Mastered) masterReference.getObject() : null;
    }
    /**
     * The underlying object reference for this object.
     **/
    public ObjectReference getMasterReference() {
        return masterReference;
    }
    /**
     * Sets the master reference
     **/
    public void setMaster(Mastered object)
        throws WTPropertyVetoException, WTException
    {
        // The argument is cast to PathOccurrenceDataMaster before it is wrapped, so a Mastered
        // object that is not one fails with ClassCastException before validation runs. The
        // validator itself only requires Mastered.
        setMasterReference(
            object == null ?
            null :
            ObjectReference.newObjectReference(
               (PathOccurrenceDataMaster) object));
    }
    /**
     * Sets the master object reference
     * @throws WTPropertyVetoException
     *         thrown if parameter "reference" fails
     *         constraint test
     **/
    public void setMasterReference(ObjectReference reference)
        throws WTPropertyVetoException
    {
        masterReferenceValidate(reference);
        this.masterReference = reference;
    }
    /**
     * Validates the master object reference.  this constraint requires
     * a NON_NULL object reference to a Mastered object.
     * @param reference object reference to the master.
     **/
    void masterReferenceValidate(ObjectReference reference)
        throws WTPropertyVetoException
    {
         if (reference == null || reference.getReferencedClass() == null) {
            throw new WTPropertyVetoException(
              "wt.introspection.introspectionResource",
              "22",
              new Object[] { new PropertyDisplayName(
                  CLASSNAME,
                  "masterReference") },
              new PropertyChangeEvent(
                  this,
                  "masterReference",
                  masterReference,
                  masterReference ));
         }
         // Only assignability to Mastered is checked here, which is looser than the cast in
         // setMaster.
         if ((reference != null &&
              (reference.getReferencedClass() != null) &&
              !Mastered.class.isAssignableFrom(
               reference.getReferencedClass()) )) {
         throw new WTPropertyVetoException(
           "wt.introspection.introspectionResource",
           "35",
           new Object[] { new PropertyDisplayName(
              CLASSNAME,
              "masterReference"),
              "ObjectReference"},
          new PropertyChangeEvent(
              this,
              "masterReference",
              masterReference,
              masterReference)
          );
        }
        // here is where additional constraint testing
        // can be added.
    }
    /**
     * Access the current control branch
     ***/
    public ControlBranch getControlBranch() {
        return controlBranch;
    }
    /**
     * Set the current ControlBranch
     ***/
    public void setControlBranch(ControlBranch value)
        throws WTPropertyVetoException
    {
        // controlBranchValidate has an empty body, so this setter accepts every value, null
        // included, and never vetoes.
        controlBranchValidate(value);
        this.controlBranch = value;
    }
    /**
     * validate the controlBranch argument; no constraints are applied.
     ***/
    void controlBranchValidate(ControlBranch value)
        throws WTPropertyVetoException
    {
    }

    /**
     * Access iteration info
     * @return IterationInfo iteration information
     ***/
    public IterationInfo getIterationInfo() {
        return iterationInfo;
    }
    /**
     * Set iteration info.
     ***/
    public void setIterationInfo(IterationInfo value)
        throws WTPropertyVetoException
    {
        iterationInfoValidate(value);
        this.iterationInfo = value;
    }
    /**
     * validate iteration info.
     ***/
     void iterationInfoValidate(IterationInfo value)
        throws WTPropertyVetoException
    {
        // Unlike the reference validators, this one rejects only null. It reports through the
        // wt.fc.fcResource bundle and puts the proposed value in the event as the new value.
        if (value == null) {
            throw new WTPropertyVetoException(
               "wt.fc.fcResource",
               "22",
                new Object[] { new PropertyDisplayName(CLASSNAME, "iterationInfo") },
                new PropertyChangeEvent(this, "iterationInfo", iterationInfo, value));
        }
    }
    public String getIterationNote(){
        try {
            // Without iteration info the call throws NullPointerException, which becomes a null
            // result. A NullPointerException raised inside getNote is mapped the same way.
            return getIterationInfo().getNote();
        }catch (NullPointerException e){
            return null;
        }
    }
    public String getCreatorEMail(){
        try {
            // getCreator returns null when iterationInfo is null, so the chained call throws and
            // the catch yields null. A null creator from the iteration info ends the same way.
            return getCreator().getEMail();
        }catch (NullPointerException e){
            return null;
        }
    }
    public String getCreatorName(){
        try {
            return getCreator().getName();
        }catch (NullPointerException e){
            return null;
        }
    }
    public String getCreatorFullName(){
        try {
            return getCreator().getFullName();
        }catch (NullPointerException e){
            return null;
        }
    }
    /**
     * Yields null when iterationInfo is null; otherwise whatever modifier the iteration info
     * holds.
     */
    public WTPrincipalReference getModifier() {
        try {
            return getIterationInfo().getModifier();
        }catch (NullPointerException e){
            return null;
        }
    }
    public String getModifierEMail(){
        try {
            // Either a missing iterationInfo or a null modifier ends in null through the caught
            // exception.
            return getIterationInfo().getModifier().getEMail();
        }catch (NullPointerException e){
            return null;
        }
    }
    public String getModifierName(){
        try {
            return getIterationInfo().getModifier().getName();
        }catch (NullPointerException e){
            return null;
        }
    }
    public String getModifierFullName(){
        try {
            return getIterationInfo().getModifier().getFullName();
        }catch (NullPointerException e){
            return null;
        }
    }

    /**
     * Yields null instead of an identifier when no iteration info is set.
     */
    public IterationIdentifier getIterationIdentifier(){
        try {
            return getIterationInfo().getIdentifier();
        }catch (NullPointerException e){
            return null;
        }
    }
    public long getBranchIdentifier(){
        try {
            // The primitive return type has no null, so missing iteration info reads as branch id
            // 0.
            return getIterationInfo().getBranchId();
        }catch (NullPointerException e){
            return 0;
        }
    }
    public boolean isLatestIteration(){
        try {
            // Missing iteration info reads as not the latest iteration.
            return getIterationInfo().isLatest();
        }catch (NullPointerException e){
            return false;
        }
    }
    public WTPrincipalReference getCreator(){
        try {
            return getIterationInfo().getCreator();
        }catch (NullPointerException e){
            return null;
        }
    }
    /**
     * The link fields are package-visible. The read methods below assign them directly, without
     * going through the validators.
     */
    ObjectReference replacementReference;

    ObjectReference contextReference;

    ObjectReference occReference;

    ObjectReference masterReference;

    /**
     * Stored only by Java externalization to non-PDS streams; the persistent-store methods do not
     * carry it.
     */
    ControlBranch controlBranch;

    IterationInfo iterationInfo;

     /**
      * Starts as a fresh PersistInfo, so getPersistInfo returns a non-null value until
      * setPersistInfo replaces it.
      */
     PersistInfo thePersistInfo = new PersistInfo();

    /**
     * Returns the persistence information of this object.
     **/
    public PersistInfo getPersistInfo() {
        return thePersistInfo;
    }
    /**
     * Sets the persistence information of this object.
     **/
    public void setPersistInfo(PersistInfo object) {
        thePersistInfo = object;
    }
    /**
     * Shows only the conceptual class name, not any field values.
     */
    public String toString() {
        return getConceptualClassname();
    }
    /**
     * Returns the fully qualified name of the conceptual class that this class
     * represents.
     **/
    public String getConceptualClassname() {
        return CLASSNAME;
    }
    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        // Metadata is looked up by the conceptual class name, so it describes
        // InstanceReplacementRecord.
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }
    /**
     * Returns a localized String describing the type of this object.
     * @return String
     **/
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException wte) {
            // When introspection fails, the display name falls back to the tail of the conceptual
            // class name after '.'.
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }
    public boolean equals(Object object) {
       // Equality and hashing both delegate to PersistenceHelper, which keeps the two consistent
       // with each other.
       return wt.fc.PersistenceHelper.equals(this, object);
    }
    public int hashCode(){
        return wt.fc.PersistenceHelper.hashCode(this);
    }
    /**
     * Written first by writeExternal and compared in readVersion. A stream that starts with any
     * other value goes to readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 5404846655271402709L;

    /**
     * Externalization support.
     **/
    public void writeExternal(java.io.ObjectOutput output)
        throws java.io.IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // This order fixes the stream layout and must match readVersion5404846655271402709L field
        // for field. Adding or reordering a field means changing both methods and the version
        // constant.
        output.writeObject(contextReference);
        output.writeObject(iterationInfo);
        output.writeObject(masterReference);
        output.writeObject(occReference);
        output.writeObject(replacementReference);
        output.writeObject(thePersistInfo);
        // Write out externalizable attributes.
        if (!(output instanceof wt.pds.PDSObjectOutput)) {
            // controlBranch is appended only when the output is not a PDSObjectOutput. The reader
            // applies the matching PDSObjectInput test, so both sides must agree on the kind of
            // stream.
            output.writeObject(controlBranch);
        }
        return;
    }
    /**
     * Externalization support.
     **/
    public void readExternal(java.io.ObjectInput input)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        long ver = input.readLong();
        // Both flags are false, so the current-version reader restores every field, including
        // controlBranch on non-PDS input.
        readVersion((wt.part.InstanceReplacementRecord)this, input, ver, false, false);
    }
    /**
     * Write persistent state.
     **/
    public void writeExternal(wt.pds.PersistentStoreIfc output)
        throws java.sql.SQLException, wt.pom.DatastoreException
    {
        // Writes named columns instead of a positional stream, so order does not matter here.
        // controlBranch is not in this column set.
        output.writeObject("contextReference", contextReference,
            wt.fc.ObjectReference.class, true);
        output.writeObject("iterationInfo", iterationInfo,
            wt.vc.IterationInfo.class, true);
        output.writeObject("masterReference", masterReference,
            wt.fc.ObjectReference.class, true);
        output.writeObject("occReference", occReference,
            wt.fc.ObjectReference.class, true);
        output.writeObject("replacementReference", replacementReference,
            wt.fc.ObjectReference.class, true);
        output.writeObject("thePersistInfo", thePersistInfo,
            wt.fc.PersistInfo.class, true);
        return;
    }
    /**
     * Read persistent state.
     **/
    public void readExternal(wt.pds.PersistentRetrieveIfc input)
        throws java.sql.SQLException, wt.pom.DatastoreException
    {
        // Each read passes the current field value along with the name and type, and the returned
        // value replaces the field.
        contextReference =
            (wt.fc.ObjectReference)
            input.readObject("contextReference",
                contextReference,
                wt.fc.ObjectReference.class, true);
        iterationInfo =
            (wt.vc.IterationInfo)
            input.readObject("iterationInfo",
                iterationInfo,
                wt.vc.IterationInfo.class, true);
        masterReference =
            (wt.fc.ObjectReference)
            input.readObject("masterReference",
                masterReference,
                wt.fc.ObjectReference.class, true);
        occReference =
            (wt.fc.ObjectReference)
            input.readObject("occReference",
                occReference,
                wt.fc.ObjectReference.class, true);
        replacementReference =
            (wt.fc.ObjectReference)
            input.readObject("replacementReference",
                replacementReference,
                wt.fc.ObjectReference.class, true);
        thePersistInfo =
            (wt.fc.PersistInfo)
            input.readObject("thePersistInfo",
                thePersistInfo,
                wt.fc.PersistInfo.class, true);
        return;
    }
    boolean readVersion5404846655271402709L(java.io.ObjectInput input, long dbversion, boolean overRides)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Reads the same positional sequence writeExternal wrote. Any mismatch in order would cast
        // the wrong object and throw ClassCastException.
        contextReference = (wt.fc.ObjectReference)input.readObject();
        iterationInfo = (wt.vc.IterationInfo)input.readObject();
        masterReference = (wt.fc.ObjectReference)input.readObject();
        occReference = (wt.fc.ObjectReference)input.readObject();
        replacementReference = (wt.fc.ObjectReference)input.readObject();
        thePersistInfo = (wt.fc.PersistInfo)input.readObject();

        // Read externalizable attributes.
        if (!(input instanceof wt.pds.PDSObjectInput)) {
            // Mirrors the PDSObjectOutput test in writeExternal, so controlBranch keeps its
            // current value when read from a PDS stream.
            controlBranch = (wt.vc.ControlBranch)input.readObject();
        }
        return true;
    }
    boolean readOldVersion(java.io.ObjectInput input, long dbversion, boolean overRides, boolean obviateOneChild)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Always throws InvalidClassException, naming both the stream's version and this class's
        // version, so a stream written with a different version is refused.
        throw new java.io.InvalidClassException(
            wt.part._InstanceReplacementRecord.CLASSNAME,
            "Local class not compatible: stream classdesc " +
                "externalizationVersionUID=" + dbversion +
                " local class externalizationVersionUID=" +
                wt.part._InstanceReplacementRecord.EXTERNALIZATION_VERSION_UID);
    }
    protected boolean readVersion(wt.part.InstanceReplacementRecord instance,
        java.io.ObjectInput input, long dbversion, boolean localOnly, boolean innerOnly)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        int objectsRead = 1;

        // Version-specific method.
        if (dbversion == EXTERNALIZATION_VERSION_UID)
            return readVersion5404846655271402709L(input, dbversion, innerOnly);
        else {
            // Any other version goes to readOldVersion. If that returns, a PDS input also asks
            // EvolvableHelper to request a rewrite of the evolved blobbed object.
            boolean retval = readOldVersion(input, dbversion, localOnly, innerOnly);

            if (input instanceof wt.pds.PDSObjectInput) {
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return retval;
                        
        }
    }
}
