/*
 * Holds the data for one combined path occurrence: an attribute container, object references to an
 * occurrence, a context and a master, plus a control branch and iteration info. Each object-typed
 * setter wraps its argument in an ObjectReference and hands it to the matching reference setter,
 * which validates before assigning. The creator, modifier and iteration getters all read through
 * getIterationInfo() and turn a missing link into null, 0 or false. Two serialization paths share
 * one field order: Java streams write a version UID and then the fields, and the persistent-store
 * path writes named fields. Reading dispatches on that UID.
 */
package wt.occurrence;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.iba.value.AttributeContainer;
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

public abstract class _CombinedPathOccurrenceUserIBAs
implements UserIBAOccurrenceData, CombinedPathOccurrenceData, Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.occurrence.occurrenceResource";
    /**
     * Names the concrete subclass, so toString, getConceptualClassname, introspection lookups and
     * every veto message report CombinedPathOccurrenceUserIBAs, not this abstract base.
     */
    static final String CLASSNAME = CombinedPathOccurrenceUserIBAs.class.getName();

    /**
     * No validation, so null is accepted; the container is written only on non-PDS Java streams,
     * never by the persistent-store writeExternal.
     */
    public void setAttributeContainer( AttributeContainer newAttributeContainer )
    {
        this.theAttributeContainer = newAttributeContainer;
    }

    public AttributeContainer getAttributeContainer()
    {
        return this.theAttributeContainer;
    }

    

    AttributeContainer theAttributeContainer;
    /**
     * The three references are stored as ObjectReference and resolved to objects only when the
     * matching object getter is called.
     */
    ObjectReference occReference;
    ObjectReference contextReference;
    ObjectReference masterReference;
    ControlBranch controlBranch;
    IterationInfo iterationInfo;

    public CombinedPathOccurrence getOcc()
    {
        // Resolves the reference on every call through getObject(), and returns null when no
        // reference has been set.
        return (occReference != null) ? (CombinedPathOccurrence)occReference.getObject() : null;

    }

    public ObjectReference getOccReference()
    {
        return occReference;
    }

    public void setOcc(CombinedPathOccurrence _occ)
    throws WTPropertyVetoException, WTException
    {
        // A null argument becomes a null reference, which occReferenceValidate vetoes, so passing
        // null ends in WTPropertyVetoException; creating the reference can also throw WTException.
        setOccReference(_occ == null ? null : ObjectReference.newObjectReference(_occ));

    }

    public void setOccReference(ObjectReference _occReference)
    throws WTPropertyVetoException
    {
        // Validation runs before assignment, so a vetoed value leaves the previous reference in
        // place.
        occReferenceValidate(_occReference);
        occReference = _occReference;
    }

    /**
     * Two checks in order: a null reference, or one whose referenced class is null, is vetoed
     * first; otherwise the class must be CombinedPathOccurrence or a subtype, so a reference to a
     * PathOccurrenceContext fails the second check.
     */
    void occReferenceValidate(ObjectReference newValue)
    throws WTPropertyVetoException
    {
        if ((newValue == null) || (newValue.getReferencedClass() == null))
        {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] {
                new PropertyDisplayName(
                    CLASSNAME, "occReference") }, 
                    new PropertyChangeEvent(this, 
                    "occReference", occReference, occReference));
        }
        // Only reached with a non-null referenced class, because the first branch has already
        // thrown for the null cases.
        if ((newValue != null) && (newValue.getReferencedClass() != null) && (!CombinedPathOccurrence.class.isAssignableFrom(newValue.getReferencedClass())))
        {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] {
                new PropertyDisplayName(
                    CLASSNAME, "occReference"), "ObjectReference" }, 
                    new PropertyChangeEvent(this, 
                    "occReference", occReference, 
                    occReference));
        }
    }


    public PathOccurrenceContext getContext()
    {
        // Same lazy resolution as getOcc, cast to PathOccurrenceContext.
        return (contextReference != null) ? (PathOccurrenceContext)contextReference.getObject() : null;

    }

    public ObjectReference getContextReference()
    {
        return contextReference;
    }

    public void setContext(PathOccurrenceContext _context)
    throws WTPropertyVetoException, WTException
    {
        setContextReference(_context == null ? null : ObjectReference.newObjectReference(_context));

    }

    public void setContextReference(ObjectReference _contextReference)
    throws WTPropertyVetoException
    {
        contextReferenceValidate(_contextReference);
        contextReference = _contextReference;
    }

    /**
     * Same two-step check as occReferenceValidate, except that the referenced class must be
     * assignable to PathOccurrenceContext.
     */
    void contextReferenceValidate(ObjectReference newValue)
    throws WTPropertyVetoException
    {
        if ((newValue == null) || (newValue.getReferencedClass() == null))
        {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] {
                new PropertyDisplayName(
                    CLASSNAME, "contextReference") }, 
                    new PropertyChangeEvent(this, 
                    "contextReference", contextReference, contextReference));
        }
        if ((newValue != null) && (newValue.getReferencedClass() != null) && (!PathOccurrenceContext.class.isAssignableFrom(newValue.getReferencedClass())))
        {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] {
                new PropertyDisplayName(
                    CLASSNAME, "contextReference"), "ObjectReference" }, 
                    new PropertyChangeEvent(this, 
                    "contextReference", contextReference, 
                    contextReference));
        }
    }


    public Mastered getMaster()
    {
        return (masterReference != null) ? (Mastered)masterReference.getObject() : null;

    }

    public ObjectReference getMasterReference()
    {
        return masterReference;
    }

    public void setMaster(Mastered _master)
    throws WTPropertyVetoException, WTException
    {
        // The cast runs before validation, so a Mastered that is not a
        // CombinedPathOccurrenceDataMaster throws ClassCastException here, even though
        // masterReferenceValidate itself only requires Mastered.
        setMasterReference(_master == null ? null : ObjectReference.newObjectReference(
            (CombinedPathOccurrenceDataMaster)_master));

    }

    public void setMasterReference(ObjectReference _masterReference)
    throws WTPropertyVetoException
    {
        masterReferenceValidate(_masterReference);
        masterReference = _masterReference;
    }

    void masterReferenceValidate(ObjectReference newValue)
    throws WTPropertyVetoException
    {
        // Same two-step check as the other reference validators, with Mastered as the required
        // type.
        if ((newValue == null) || (newValue.getReferencedClass() == null))
        {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] {
                new PropertyDisplayName(
                    CLASSNAME, "masterReference") }, 
                    new PropertyChangeEvent(this, 
                    "masterReference", masterReference, masterReference));
        }
        if ((newValue != null) && (newValue.getReferencedClass() != null) && (!Mastered.class.isAssignableFrom(newValue.getReferencedClass())))
        {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] {
                new PropertyDisplayName(
                    CLASSNAME, "masterReference"), "ObjectReference" }, 
                    new PropertyChangeEvent(this, 
                    "masterReference", masterReference, 
                    masterReference));
        }
    }


    public ControlBranch getControlBranch()
    {
        return controlBranch;
    }

    public void setControlBranch(ControlBranch iControlBranch)
    throws WTPropertyVetoException
    {
        // controlBranchValidate has an empty body, so any value, null included, is stored.
        controlBranchValidate(iControlBranch);
        controlBranch = iControlBranch;
    }

    void controlBranchValidate(ControlBranch iControlBranch)
    throws WTPropertyVetoException
    {
    }

    public IterationInfo getIterationInfo()
    {
        return iterationInfo;
    }

    public void setIterationInfo(IterationInfo iterationInfo)
    throws WTPropertyVetoException
    {
        iterationInfoValidate(iterationInfo);
        this.iterationInfo = iterationInfo;
    }

    void iterationInfoValidate(IterationInfo newValue)
    throws WTPropertyVetoException
    {
        // Only null is vetoed here, using the wt.fc resource bundle rather than the introspection
        // bundle; the event carries the current value as old and the rejected null as new.
        if (newValue == null)
        {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] {
                new PropertyDisplayName(
                    CLASSNAME, "iterationInfo") }, 
                    new PropertyChangeEvent(this, 
                    "iterationInfo", iterationInfo, newValue));
        }
    }


    
    public String getIterationNote()
    {
        try
        {
            // Every iteration-derived getter follows this pattern: a NullPointerException from
            // absent iteration info, or from a null link further down, is caught and the fallback
            // after the try is returned.
            return getIterationInfo().getNote();
        }
        catch(NullPointerException nullpointerexception)
        {
        }
        return null;
    }

    
    public String getCreatorEMail()
    {
        try
        {
            // getCreator() already turns absent iteration info into null, so the exception caught
            // here comes from calling getEMail on that null.
            return getCreator().getEMail();
        }
        catch(NullPointerException nullpointerexception)
        {
        }
        return null;
    }

    
    public String getCreatorName()
    {
        try
        {
            return getCreator().getName();
        }
        catch(NullPointerException nullpointerexception)
        {
        }
        return null;
    }

    
    public String getCreatorFullName()
    {
        try
        {
            return getCreator().getFullName();
        }
        catch(NullPointerException nullpointerexception)
        {
        }
        return null;
    }

    
    public WTPrincipalReference getModifier()
    {
        try
        {
            return getIterationInfo().getModifier();
        }
        catch(NullPointerException nullpointerexception)
        {
        }
        return null;
    }

    
    public String getModifierEMail()
    {
        try
        {
            // Null when the iteration info is absent or it has no modifier.
            return getIterationInfo().getModifier().getEMail();
        }
        catch(NullPointerException nullpointerexception)
        {
        }
        return null;
    }

    
    public String getModifierName()
    {
        try
        {
            return getIterationInfo().getModifier().getName();
        }
        catch(NullPointerException nullpointerexception)
        {
        }
        return null;
    }

    
    public String getModifierFullName()
    {
        try
        {
            return getIterationInfo().getModifier().getFullName();
        }
        catch(NullPointerException nullpointerexception)
        {
        }
        return null;
    }

    
    public IterationIdentifier getIterationIdentifier()
    {
        try
        {
            return getIterationInfo().getIdentifier();
        }
        catch(NullPointerException nullpointerexception)
        {
        }
        return null;
    }

    
    public long getBranchIdentifier()
    {
        try
        {
            // Returns 0L when iteration info is absent, the same value a branch id of zero would
            // give.
            return getIterationInfo().getBranchId();
        }
        catch(NullPointerException nullpointerexception)
        {
        }
        return 0L;
    }

    
    public boolean isLatestIteration()
    {
        try
        {
            // False when iteration info is absent, so an object without iteration info never
            // counts as the latest iteration.
            return getIterationInfo().isLatest();
        }
        catch(NullPointerException nullpointerexception)
        {
        }
        return false;
    }

    
    public WTPrincipalReference getCreator()
    {
        try
        {
            // Shared by getCreatorEMail, getCreatorName and getCreatorFullName, which each
            // dereference its result.
            return getIterationInfo().getCreator();
        }
        catch(NullPointerException nullpointerexception)
        {
        }
        return null;
    }


    /**
     * Created with the object, so getPersistInfo() returns non-null until setPersistInfo(null) is
     * called.
     */
    PersistInfo thePersistInfo = new PersistInfo();

    public PersistInfo getPersistInfo()
    {
        return thePersistInfo;
    }

    public void setPersistInfo(PersistInfo _thePersistInfo)
    {
        thePersistInfo = _thePersistInfo;
    }

    public String toString()
    {
        // Returns the class name only, the same string for every instance.
        return getConceptualClassname();
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
    throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType()
    {
        try
        {
            // Uses the introspected display name; if introspection throws, it falls back to the
            // tail of the conceptual class name taken at '.'.
            return getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException e)
        {
        }
        return WTStringUtilities.tail(getConceptualClassname(), '.');
    }



    public boolean equals(Object _other)
    {
        // equals and hashCode both delegate to PersistenceHelper and must change together to keep
        // the equals/hashCode contract.
        return PersistenceHelper.equals(this, _other);
    }

    public int hashCode()
    {
        return PersistenceHelper.hashCode(this);
    }

    /**
     * Written as the first long of every Java-stream form; readVersion compares the value it reads
     * against this.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -6373089249245826664L;

    public void writeExternal(ObjectOutput output)
    throws IOException
    {
        // The UID goes first so readExternal can choose a layout before it reads any field.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // This order (context, iteration info, master, occurrence, persist info) must match
        // readVersion_6373089249245826664L exactly, because the stream holds no field names.
        output.writeObject(contextReference);
        output.writeObject(iterationInfo);
        output.writeObject(masterReference);
        output.writeObject(occReference);
        output.writeObject(thePersistInfo);
        
        
        // On PDS output these two fields are left out, and the reader skips them under the
        // matching PDSObjectInput check.
        if ( ! ( output instanceof PDSObjectOutput ) ) 
        {
            output.writeObject(controlBranch);
            output.writeObject(theAttributeContainer);
        }
    }

    public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
    {
        // The leading long is consumed here, so readVersion sees the stream positioned at the
        // first field.
        long serialVersionID = input.readLong();
        // Both flags start false because this is the outermost call.
        readVersion(
                    (CombinedPathOccurrenceUserIBAs)this, input, serialVersionID, false, false);
    }
    
    public void writeExternal(PersistentStoreIfc output)
    throws SQLException, DatastoreException 
    {
        // Writes the same five fields under their own names; controlBranch and
        // theAttributeContainer are not part of this form.
        output.writeObject("contextReference", contextReference, ObjectReference.class, true);
        output.writeObject("iterationInfo", iterationInfo, IterationInfo.class, true);
        output.writeObject("masterReference", masterReference, ObjectReference.class, true);
        output.writeObject("occReference", occReference, ObjectReference.class, true);
        output.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }
    
    public void readExternal(PersistentRetrieveIfc input)
    throws SQLException, DatastoreException 
    {
        // Reads back the names written above, passing each current field value to readObject along
        // with its name and class.
        contextReference = (ObjectReference) input.readObject("contextReference", contextReference, ObjectReference.class, true);
        iterationInfo = (IterationInfo) input.readObject("iterationInfo", iterationInfo, IterationInfo.class, true);
        masterReference = (ObjectReference) input.readObject("masterReference", masterReference, ObjectReference.class, true);
        occReference = (ObjectReference) input.readObject("occReference", occReference, ObjectReference.class, true);
        thePersistInfo = (PersistInfo) input.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }

    boolean readVersion_6373089249245826664L(ObjectInput input, long serialVersionID, boolean overRide)
    throws IOException, ClassNotFoundException
    {
        // Reads in the order writeExternal(ObjectOutput) wrote; a change to either method without
        // the other misaligns every later field.
        contextReference = (ObjectReference)input.readObject();
        iterationInfo = (IterationInfo)input.readObject();
        masterReference = (ObjectReference)input.readObject();
        occReference = (ObjectReference)input.readObject();
        thePersistInfo = (PersistInfo)input.readObject();
        
        
        // Mirrors the PDSObjectOutput check on the write side, so these two fields are read only
        // from plain Java streams.
        if ( ! ( input instanceof PDSObjectInput ) ) 
        {
            controlBranch = (ControlBranch)input.readObject();
            theAttributeContainer = (AttributeContainer)input.readObject();
        }
        return true;
    }

    /**
     * A UID equal to the one written by writeExternal reads the current layout; any other value
     * goes to readOldVersion.
     */
    protected boolean readVersion(CombinedPathOccurrenceUserIBAs myInstance, ObjectInput input,
                                  long serialVersionID, boolean superCalled, boolean overRide)
    throws IOException, ClassNotFoundException
    {
        if (serialVersionID == -6373089249245826664L) 
        {
            return this.readVersion_6373089249245826664L(input, serialVersionID, overRide);
        }
        else if (serialVersionID == -6373089249245826664L) 
        {
            return this.readVersion_6373089249245826664L(input, serialVersionID, overRide);
        }
        else
        {
            
            
            
            
            // Unmatched UIDs land here, and readOldVersion in this class throws, so the code below
            // runs only if an override returns normally.
            boolean flag = readOldVersion(input, serialVersionID, superCalled, overRide);
            if ( input instanceof PDSObjectInput)
            {
                // When a PDS blob was read through an older layout, EvolvableHelper is asked to
                // rewrite it in the current form.
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return flag;
        }
    }

    /**
     * Package-private, so a class in this package can override it to read older layouts; here it
     * throws InvalidClassException naming both the stream UID and EXTERNALIZATION_VERSION_UID.
     */
    boolean readOldVersion(ObjectInput input, long serialVersionID, boolean superCalled, boolean overRide)
    throws IOException, ClassNotFoundException
    {
        throw new InvalidClassException(CLASSNAME, 
                        "Local class not compatible: stream classdesc externalizationVersionUID=" + serialVersionID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
