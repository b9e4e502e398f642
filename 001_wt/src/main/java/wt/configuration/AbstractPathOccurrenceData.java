/*
 * Holds, as object references, the context, path occurrence and master that a piece of path
 * occurrence data belongs to, plus its iteration info, control branch and persistence info. Object
 * setters wrap their argument in a reference, or clear it on null, and object getters resolve the
 * reference back, so callers may work with either form. The iteration questions (identifier,
 * branch, latest, creator, modifier, note) are all answered from the iteration info, with null,
 * zero or false when it is missing. Two serialized forms exist: a stream form, written and read in
 * a fixed order that subclasses extend at the end, and a named-value form for the persistent
 * store.
 */
package wt.configuration;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.occurrence.PathOccurrence;
import wt.occurrence.PathOccurrenceContext;
import wt.occurrence.PathOccurrenceData;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.ControlBranch;
import wt.vc.IterationIdentifier;
import wt.vc.IterationInfo;
import wt.vc.Mastered;

/**
 * The data a configuration or a serial numbered instance (the context) keeps for one path
 * occurrence of its structure; an iteration of its own master, following the context's
 * iterations. Subclasses add what the data is.
 */
public abstract class AbstractPathOccurrenceData implements PathOccurrenceData, java.io.Externalizable {
    static final long serialVersionUID = 1;

    /**
     * Each of the three references is null until set, and its get method then returns null rather
     * than resolving anything.
     */
    ObjectReference contextReference;
    ObjectReference occReference;
    ObjectReference masterReference;
    ControlBranch controlBranch;
    IterationInfo iterationInfo;
    /**
     * Starts as an empty PersistInfo, so a new instance has one before anything is stored;
     * setPersistInfo replaces it with whatever it is given.
     */
    PersistInfo thePersistInfo = new PersistInfo();

    public PathOccurrenceContext getContext() {
        return contextReference != null ? (PathOccurrenceContext) contextReference.getObject() : null;
    }

    public ObjectReference getContextReference() {
        return contextReference;
    }

    public void setContext(PathOccurrenceContext context) throws WTPropertyVetoException, WTException {
        // A null context clears the reference; otherwise a new ObjectReference is built, and that
        // step can throw WTException.
        setContextReference(context == null ? null : ObjectReference.newObjectReference(context));
    }

    public void setContextReference(ObjectReference reference) throws WTPropertyVetoException {
        contextReference = reference;
    }

    public PathOccurrence getOcc() {
        return occReference != null ? (PathOccurrence) occReference.getObject() : null;
    }

    public ObjectReference getOccReference() {
        return occReference;
    }

    public void setOcc(PathOccurrence occ) throws WTPropertyVetoException, WTException {
        setOccReference(occ == null ? null : ObjectReference.newObjectReference(occ));
    }

    public void setOccReference(ObjectReference reference) throws WTPropertyVetoException {
        occReference = reference;
    }

    public Mastered getMaster() {
        return masterReference != null ? (Mastered) masterReference.getObject() : null;
    }

    public ObjectReference getMasterReference() {
        return masterReference;
    }

    public void setMaster(Mastered master) throws WTPropertyVetoException, WTException {
        setMasterReference(master == null ? null : ObjectReference.newObjectReference(master));
    }

    public void setMasterReference(ObjectReference reference) throws WTPropertyVetoException {
        masterReference = reference;
    }

    public ControlBranch getControlBranch() {
        return controlBranch;
    }

    public void setControlBranch(ControlBranch controlBranch) throws WTPropertyVetoException {
        this.controlBranch = controlBranch;
    }

    public IterationInfo getIterationInfo() {
        return iterationInfo;
    }

    public void setIterationInfo(IterationInfo iterationInfo) throws WTPropertyVetoException {
        this.iterationInfo = iterationInfo;
    }

    public IterationIdentifier getIterationIdentifier() {
        return iterationInfo == null ? null : iterationInfo.getIdentifier();
    }

    public long getBranchIdentifier() {
        // Returns 0, not an exception, when no iteration info is set.
        return iterationInfo == null ? 0 : iterationInfo.getBranchId();
    }

    public boolean isLatestIteration() {
        // False when no iteration info is set.
        return iterationInfo != null && iterationInfo.isLatest();
    }

    public WTPrincipalReference getCreator() {
        return iterationInfo == null ? null : iterationInfo.getCreator();
    }

    public WTPrincipalReference getModifier() {
        return iterationInfo == null ? null : iterationInfo.getModifier();
    }

    public String getIterationNote() {
        return iterationInfo == null ? null : iterationInfo.getNote();
    }

    public PersistInfo getPersistInfo() {
        return thePersistInfo;
    }

    public void setPersistInfo(PersistInfo persistInfo) {
        thePersistInfo = persistInfo;
    }

    public String getConceptualClassname() {
        return getClass().getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType() {
        // Keeps the text after the last dot of the class name, e.g.
        // wt.configuration.BaselineConfigurationPathOverride gives
        // BaselineConfigurationPathOverride; a name with no dot gives -1 + 1 = 0 and so the whole
        // name.
        return getConceptualClassname().substring(getConceptualClassname().lastIndexOf('.') + 1);
    }

    public String toString() {
        return getConceptualClassname();
    }

    public boolean equals(Object object) {
        // Equality and hash code are both delegated to PersistenceHelper, so the two stay paired;
        // changing one without the other would break hash-based collections.
        return PersistenceHelper.equals(this, object);
    }

    public int hashCode() {
        return PersistenceHelper.hashCode(this);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // The field order here must match readExternal exactly; subclasses write their own fields
        // after calling this method, so inserting a field here shifts theirs as well.
        output.writeObject(contextReference);
        output.writeObject(iterationInfo);
        output.writeObject(masterReference);
        output.writeObject(occReference);
        output.writeObject(thePersistInfo);
        // controlBranch is written only when the stream is not a PDS object stream; readExternal
        // makes the same test, so data must be read back through the same kind of stream it was
        // written to.
        if (!(output instanceof wt.pds.PDSObjectOutput))
            output.writeObject(controlBranch);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Reads in the order writeExternal wrote: context, iteration info, master, occurrence,
        // persist info, then controlBranch for non-PDS streams.
        contextReference = (ObjectReference) input.readObject();
        iterationInfo = (IterationInfo) input.readObject();
        masterReference = (ObjectReference) input.readObject();
        occReference = (ObjectReference) input.readObject();
        thePersistInfo = (PersistInfo) input.readObject();
        if (!(input instanceof wt.pds.PDSObjectInput))
            controlBranch = (ControlBranch) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        // Writes five named values; the names must match those read in
        // readExternal(PersistentRetrieveIfc), and controlBranch is not among them.
        output.writeObject("contextReference", contextReference, ObjectReference.class, true);
        output.writeObject("iterationInfo", iterationInfo, IterationInfo.class, true);
        output.writeObject("masterReference", masterReference, ObjectReference.class, true);
        output.writeObject("occReference", occReference, ObjectReference.class, true);
        output.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        // Each value is looked up by the name that writeExternal(PersistentStoreIfc) used, and the
        // result replaces the field.
        contextReference = (ObjectReference) input.readObject("contextReference", contextReference, ObjectReference.class, true);
        iterationInfo = (IterationInfo) input.readObject("iterationInfo", iterationInfo, IterationInfo.class, true);
        masterReference = (ObjectReference) input.readObject("masterReference", masterReference, ObjectReference.class, true);
        occReference = (ObjectReference) input.readObject("occReference", occReference, ObjectReference.class, true);
        thePersistInfo = (PersistInfo) input.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }
}
