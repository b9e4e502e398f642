/*
 * Holds the persistent state of a path occurrence data object that also carries an attribute
 * container: references to its context, occurrence and master, a version-control branch and
 * iteration info. Each reference can be set from the object, which is wrapped in a new
 * ObjectReference, or from a reference directly. Both routes pass through a validator that vetoes
 * the change before the field is touched. Creator, modifier, note, identifier and branch data are
 * read through the iteration info and fall back to null, 0 or false when it is missing. State is
 * externalized to a stream headed by a version stamp, or by named fields to a persistent store,
 * and a PDSObjectOutput leaves out the branch and the attribute container.
 */
package wt.occurrence;

import java.beans.PropertyChangeEvent;

import wt.introspection.PropertyDisplayName;

/**
 * Abstract; readExternal casts this to PathOccurrenceUserIBAs, so stream reading needs that
 * subclass. Every field is package-private, so same-package code can bypass the validating
 * setters.
 */
public abstract class _PathOccurrenceUserIBAs implements wt.occurrence.UserIBAOccurrenceData, wt.occurrence.PathOccurrenceData, java.io.Externalizable
{
    /**
     * Fixed stream serial version; changes to the field layout are tracked instead by
     * EXTERNALIZATION_VERSION_UID, which is written ahead of the fields.
     */
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.occurrence.occurrenceResource";
    /**
     * Name of the concrete subclass. It serves as the conceptual class name, as the key for
     * introspection lookups, in veto messages and in the incompatible-version error.
     */
    static final String CLASSNAME = wt.occurrence.PathOccurrenceUserIBAs.class.getName();


    /**************************************
    *  Attributes
    *************************************/
    //--------------------------------------
    // Attribute Container
    //--------------------------------------
    wt.iba.value.AttributeContainer theAttributeContainer;

    //------------------------------------------
    // The PathOccurrenceContext object used to determine the context.
    //------------------------------------------
    wt.fc.ObjectReference contextReference;

    //------------------------------------------
    // The occurrence object.
    //------------------------------------------
    wt.fc.ObjectReference occReference;

    //------------------------------------------
    // The master of this object.
    //------------------------------------------
    wt.fc.ObjectReference masterReference;

    //------------------------------------------
    // The control branch used for version control.
    //------------------------------------------
    wt.vc.ControlBranch controlBranch;

    //------------------------------------------
    // The iteration information.
    //------------------------------------------
    wt.vc.IterationInfo iterationInfo;


    /**************************************
    *  attribute accessors
    *************************************/
    //--------------------------------------
    // Attribute Container
    //--------------------------------------
    @Override
    public wt.iba.value.AttributeContainer getAttributeContainer() {
        return theAttributeContainer;
    }

    @Override
    public void setAttributeContainer( wt.iba.value.AttributeContainer _theAttributeContainer ) {
        // No validator runs here, so any container, null included, is stored as given.
        theAttributeContainer = _theAttributeContainer;
    }

    //------------------------------------------
    // The PathOccurrenceContext object used to determine the context.
    //------------------------------------------
    @Override
    public wt.occurrence.PathOccurrenceContext getContext() {
        // Each call resolves the reference through ObjectReference.getObject; when no reference is
        // stored it returns null instead of resolving.
        return contextReference != null ? (wt.occurrence.PathOccurrenceContext)contextReference.getObject() : null;
    }

    @Override
    public wt.fc.ObjectReference getContextReference() {
        return contextReference;
    }

    @Override
    public void setContext( wt.occurrence.PathOccurrenceContext _context )
        throws wt.util.WTPropertyVetoException, wt.util.WTException {
        // Wraps a non-null context in a new reference. A null context is passed on as a null
        // reference, which contextReferenceValidate rejects, so this setter cannot clear the
        // field.
        setContextReference( (_context == null) ? null : wt.fc.ObjectReference.newObjectReference( _context ) );
    }

    @Override
    public void setContextReference( wt.fc.ObjectReference _contextReference )
        throws wt.util.WTPropertyVetoException {
        // Validation runs before assignment, so a veto leaves the previous reference in place.
        contextReferenceValidate( _contextReference );
        contextReference = _contextReference;
    }

    /**
     * Enforces two rules: the reference and its referenced class must both be non-null, and that
     * class must be PathOccurrenceContext or a subtype. For example, a reference whose referenced
     * class is PathOccurrence passes the first test and fails the second.
     */
    void contextReferenceValidate( wt.fc.ObjectReference _contextReference )
        throws wt.util.WTPropertyVetoException {
        if( _contextReference == null || _contextReference.getReferencedClass() == null ) {
            // Veto for a missing reference or a missing referenced class; the message argument
            // identifies the property through PropertyDisplayName under CLASSNAME.
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource",  "22", new Object[] { new PropertyDisplayName( CLASSNAME, "contextReference" ) }, new PropertyChangeEvent( this, "contextReference", contextReference, contextReference ) );
        }
        //check constrained class
        if( _contextReference != null && _contextReference.getReferencedClass() != null && !wt.occurrence.PathOccurrenceContext.class.isAssignableFrom(_contextReference.getReferencedClass()) ) {
            // Veto for a wrong referenced type; the extra message argument gives the property's
            // type as ObjectReference.
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource",  "35", new Object[] { new PropertyDisplayName( CLASSNAME, "contextReference" ), "ObjectReference" }, new PropertyChangeEvent( this, "contextReference", contextReference, contextReference ) );
        }
        return;
    }


    //------------------------------------------
    // The occurrence object.
    //------------------------------------------
    @Override
    public wt.occurrence.PathOccurrence getOcc() {
        // Resolved the same way as getContext, but cast to PathOccurrence.
        return occReference != null ? (wt.occurrence.PathOccurrence)occReference.getObject() : null;
    }

    @Override
    public wt.fc.ObjectReference getOccReference() {
        return occReference;
    }

    @Override
    public void setOcc( wt.occurrence.PathOccurrence _occ )
        throws wt.util.WTPropertyVetoException, wt.util.WTException {
        // As with setContext, a null occurrence is forwarded as a null reference and then vetoed
        // by occReferenceValidate.
        setOccReference( (_occ == null) ? null : wt.fc.ObjectReference.newObjectReference( _occ ) );
    }

    @Override
    public void setOccReference( wt.fc.ObjectReference _occReference )
        throws wt.util.WTPropertyVetoException {
        occReferenceValidate( _occReference );
        occReference = _occReference;
    }

    /**
     * Same two checks as contextReferenceValidate, but the referenced class must be PathOccurrence
     * or a subtype.
     */
    void occReferenceValidate( wt.fc.ObjectReference _occReference )
        throws wt.util.WTPropertyVetoException {
        if( _occReference == null || _occReference.getReferencedClass() == null ) {
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource",  "22", new Object[] { new PropertyDisplayName( CLASSNAME, "occReference" ) }, new PropertyChangeEvent( this, "occReference", occReference, occReference ) );
        }
        //check constrained class
        if( _occReference != null && _occReference.getReferencedClass() != null && !wt.occurrence.PathOccurrence.class.isAssignableFrom(_occReference.getReferencedClass()) ) {
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource",  "35", new Object[] { new PropertyDisplayName( CLASSNAME, "occReference" ), "ObjectReference" }, new PropertyChangeEvent( this, "occReference", occReference, occReference ) );
        }
        return;
    }


    //------------------------------------------
    // The master of this object.
    //------------------------------------------
    @Override
    public wt.vc.Mastered getMaster() {
        // Resolved and cast to Mastered; null when no master reference is stored.
        return masterReference != null ? (wt.vc.Mastered)masterReference.getObject() : null;
    }

    @Override
    public wt.fc.ObjectReference getMasterReference() {
        return masterReference;
    }

    @Override
    public void setMaster( wt.vc.Mastered _master )
        throws wt.util.WTPropertyVetoException, wt.util.WTException {
        // Casts the master to PathOccurrenceDataMaster before wrapping it, so any other Mastered
        // ends in a ClassCastException here. masterReferenceValidate itself only requires
        // Mastered, so setMasterReference accepts that broader set of references.
        setMasterReference( (_master == null) ? null : wt.fc.ObjectReference.newObjectReference( (wt.occurrence.PathOccurrenceDataMaster)_master ) );
    }

    @Override
    public void setMasterReference( wt.fc.ObjectReference _masterReference )
        throws wt.util.WTPropertyVetoException {
        masterReferenceValidate( _masterReference );
        masterReference = _masterReference;
    }

    /**
     * Requires a non-null reference whose referenced class is non-null and assignable to Mastered.
     */
    void masterReferenceValidate( wt.fc.ObjectReference _masterReference )
        throws wt.util.WTPropertyVetoException {
        if( _masterReference == null || _masterReference.getReferencedClass() == null ) {
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource",  "22", new Object[] { new PropertyDisplayName( CLASSNAME, "masterReference" ) }, new PropertyChangeEvent( this, "masterReference", masterReference, masterReference ) );
        }
        //check constrained class
        if( _masterReference != null && _masterReference.getReferencedClass() != null && !wt.vc.Mastered.class.isAssignableFrom(_masterReference.getReferencedClass()) ) {
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource",  "35", new Object[] { new PropertyDisplayName( CLASSNAME, "masterReference" ), "ObjectReference" }, new PropertyChangeEvent( this, "masterReference", masterReference, masterReference ) );
        }
        return;
    }


    //------------------------------------------
    // The control branch used for version control.
    //------------------------------------------
    @Override
    public wt.vc.ControlBranch getControlBranch() {
        return controlBranch;
    }

    @Override
    public void setControlBranch( wt.vc.ControlBranch _controlBranch )
        throws wt.util.WTPropertyVetoException {
        // controlBranchValidate has no checks, so any branch, null included, is accepted.
        controlBranchValidate( _controlBranch );
        controlBranch = _controlBranch;
    }

    void controlBranchValidate( wt.vc.ControlBranch _controlBranch )
        throws wt.util.WTPropertyVetoException {
    }


    //------------------------------------------
    // The iteration information.
    //------------------------------------------
    @Override
    public wt.vc.IterationInfo getIterationInfo() {
        return iterationInfo;
    }

    @Override
    public void setIterationInfo( wt.vc.IterationInfo _iterationInfo )
        throws wt.util.WTPropertyVetoException {
        iterationInfoValidate( _iterationInfo );
        iterationInfo = _iterationInfo;
    }

    void iterationInfoValidate( wt.vc.IterationInfo _iterationInfo )
        throws wt.util.WTPropertyVetoException {
        // The only rule is non-null. Unlike the reference validators, the event here carries the
        // current and the proposed value, and the message comes from the fc resource bundle.
        if( _iterationInfo == null ) {
            throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource",  "22", new Object[] { new PropertyDisplayName( CLASSNAME, "iterationInfo" ) }, new PropertyChangeEvent( this, "iterationInfo", iterationInfo, _iterationInfo ) );
        }
    }


    //------------------------------------------
    // Gets the note that specifies the purpose of this iteration.
    //------------------------------------------
    @Override
    public String getIterationNote() {
        // The getters from here down read through getIterationInfo and turn any
        // NullPointerException into a fallback. A missing iteration info, or a missing creator or
        // modifier further down the chain, yields null, 0 or false rather than an exception.
        try {
            return getIterationInfo().getNote();
        } catch( NullPointerException _e ) {
            return null;
        }
    }

    //------------------------------------------
    // Gets the e-mail address for the creator.
    //------------------------------------------
    @Override
    public String getCreatorEMail() {
        try {
            // Goes through getCreator, which already returns null without iteration info; calling
            // getEMail on that null is what reaches the catch.
            return getCreator().getEMail();
        } catch( NullPointerException _e ) {
            return null;
        }
    }

    //------------------------------------------
    // Gets the user name used by the creator to log in to the system.
    //------------------------------------------
    @Override
    public String getCreatorName() {
        try {
            return getCreator().getName();
        } catch( NullPointerException _e ) {
            return null;
        }
    }

    //------------------------------------------
    // Gets the full name for the creator.
    //------------------------------------------
    @Override
    public String getCreatorFullName() {
        try {
            return getCreator().getFullName();
        } catch( NullPointerException _e ) {
            return null;
        }
    }

    //------------------------------------------
    // Gets the principal who modified this iteration.
    //------------------------------------------
    @Override
    public wt.org.WTPrincipalReference getModifier() {
        try {
            // Null when no iteration info is stored.
            return getIterationInfo().getModifier();
        } catch( NullPointerException _e ) {
            return null;
        }
    }

    //------------------------------------------
    // Gets the e-mail address for the modifier. 
    //------------------------------------------
    @Override
    public String getModifierEMail() {
        try {
            // Either a null iteration info or a null modifier reference gives null.
            return getIterationInfo().getModifier().getEMail();
        } catch( NullPointerException _e ) {
            return null;
        }
    }

    //------------------------------------------
    // Gets the user name used by the modifier to log in to the system.
    //------------------------------------------
    @Override
    public String getModifierName() {
        try {
            return getIterationInfo().getModifier().getName();
        } catch( NullPointerException _e ) {
            return null;
        }
    }

    //------------------------------------------
    // Gets the full name for the modifier.
    //------------------------------------------
    @Override
    public String getModifierFullName() {
        try {
            return getIterationInfo().getModifier().getFullName();
        } catch( NullPointerException _e ) {
            return null;
        }
    }

    //------------------------------------------
    // Gets the identifier of this iteration.
    //------------------------------------------
    @Override
    public wt.vc.IterationIdentifier getIterationIdentifier() {
        try {
            return getIterationInfo().getIdentifier();
        } catch( NullPointerException _e ) {
            return null;
        }
    }

    //------------------------------------------
    // Gets the branch identifier of this iteration.
    //------------------------------------------
    @Override
    public long getBranchIdentifier() {
        try {
            // Falls back to 0 when no iteration info is set.
            return getIterationInfo().getBranchId();
        } catch( NullPointerException _e ) {
            return 0l;
        }
    }

    //------------------------------------------
    // Indicates whether this is the latest iteration.
    //------------------------------------------
    @Override
    public boolean isLatestIteration() {
        try {
            // Without iteration info the object is reported as not the latest iteration.
            return getIterationInfo().isLatest();
        } catch( NullPointerException _e ) {
            return false;
        }
    }

    //------------------------------------------
    // Gets the principal who created this iteration.
    //------------------------------------------
    @Override
    public wt.org.WTPrincipalReference getCreator() {
        try {
            return getIterationInfo().getCreator();
        } catch( NullPointerException _e ) {
            return null;
        }
    }


    /**
     * Created when the object is constructed, so getPersistInfo returns a non-null value unless
     * setPersistInfo is given null.
     */
    wt.fc.PersistInfo thePersistInfo = new wt.fc.PersistInfo();

    @Override
    public wt.fc.PersistInfo getPersistInfo() {
        return thePersistInfo;
    }

    @Override
    public void setPersistInfo( wt.fc.PersistInfo thePersistInfo ) {
        this.thePersistInfo = thePersistInfo;
    }

    @Override
    public String toString() {
        // Returns only the class name, with no field values.
        return getConceptualClassname();
    }

    //------------------------------------------
    // Gets the class name for the conceptual class this object represents.
    //------------------------------------------
    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    //------------------------------------------
    // Gets the class information for this business object.
    //------------------------------------------
    @Override
    public wt.introspection.ClassInfo getClassInfo()
        throws wt.introspection.WTIntrospectionException {
        // Looked up by the conceptual class name, which is the concrete subclass name held in
        // CLASSNAME.
        return wt.introspection.WTIntrospector.getClassInfo( getConceptualClassname() );
    }

    //------------------------------------------
    // Gets the user friendly type name of this conceptual class.
    //------------------------------------------
    public String getType() {
        // When introspection fails, falls back to WTStringUtilities.tail of the conceptual class
        // name with '.' as the separator rather than propagating the exception.
        try {
            return getClassInfo().getDisplayName();
        } catch( wt.introspection.WTIntrospectionException _e ) {
            return wt.util.WTStringUtilities.tail( getConceptualClassname(), '.' );
        }
    }

    //------------------------------------------
    // Equality as defined by PersistenceHelper.
    //------------------------------------------
    @Override
    public boolean equals( Object theOther ) {
        // Delegates to PersistenceHelper and is paired with hashCode below. Both must stay on the
        // same helper so that equal objects hash alike in sets and maps.
        return wt.fc.PersistenceHelper.equals( this, theOther );
    }

    //------------------------------------------
    // Hash code as defined by PersistenceHelper.
    //------------------------------------------
    @Override
    public int hashCode() {
        return wt.fc.PersistenceHelper.hashCode( this );
    }


    /**
     * Stamp written first by writeExternal and compared by readVersion. Any stream carrying a
     * different value is routed to readOldVersion instead of the current reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -6373089249245826664L;

    @Override
    public void writeExternal( java.io.ObjectOutput output )
        throws java.io.IOException {
        // The stamp must precede the fields so that the reader can choose a layout before it reads
        // anything else.
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        // Field order here must match readVersion_6373089249245826664L exactly: context, iteration
        // info, master, occurrence, persist info.
        output.writeObject( contextReference );
        output.writeObject( iterationInfo );
        output.writeObject( masterReference );
        output.writeObject( occReference );
        output.writeObject( thePersistInfo );
        // For a PDSObjectOutput the last two fields are skipped. The reader applies the same test
        // to PDSObjectInput, so both sides must change together or the stream will be misread.
        if( !(output instanceof wt.pds.PDSObjectOutput ) ) {
            // controlBranch is not externalized to a blob.

            output.writeObject( controlBranch );
            // theAttributeContainer is not externalized to a blob.

            output.writeObject( theAttributeContainer );
        }
    }

    @Override
    public void readExternal( java.io.ObjectInput input )
        throws java.io.IOException, ClassNotFoundException {
        long version = input.readLong();
        // Casts this to PathOccurrenceUserIBAs and passes false for both returnArray and
        // passThrough.
        readVersion( (PathOccurrenceUserIBAs)this, input, version, false, false );
    };

    @Override
    public void writeExternal( wt.pds.PersistentStoreIfc output )
        throws java.sql.SQLException, wt.pom.DatastoreException {
        // The persistent-store form writes only the five named fields; controlBranch and
        // theAttributeContainer are not stored by this method.
        output.writeObject( "contextReference", contextReference, wt.fc.ObjectReference.class, true );
        output.writeObject( "iterationInfo", iterationInfo, wt.vc.IterationInfo.class, true );
        output.writeObject( "masterReference", masterReference, wt.fc.ObjectReference.class, true );
        output.writeObject( "occReference", occReference, wt.fc.ObjectReference.class, true );
        output.writeObject( "thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true );
    }

    @Override
    public void readExternal( wt.pds.PersistentRetrieveIfc input )
        throws java.sql.SQLException, wt.pom.DatastoreException {
        // Each read passes the field name, the current value and the expected type, and the field
        // is overwritten by whatever the store returns.
        contextReference = (wt.fc.ObjectReference)input.readObject( "contextReference", contextReference, wt.fc.ObjectReference.class, true );
        iterationInfo = (wt.vc.IterationInfo)input.readObject( "iterationInfo", iterationInfo, wt.vc.IterationInfo.class, true );
        masterReference = (wt.fc.ObjectReference)input.readObject( "masterReference", masterReference, wt.fc.ObjectReference.class, true );
        occReference = (wt.fc.ObjectReference)input.readObject( "occReference", occReference, wt.fc.ObjectReference.class, true );
        thePersistInfo = (wt.fc.PersistInfo)input.readObject( "thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true );
    }

    /**
     * Reads the current layout in write order and always returns true. Nothing is validated, so
     * values read here bypass the setters' rules.
     */
    boolean readVersion_6373089249245826664L( java.io.ObjectInput input,
                                             long version,
                                             boolean passThrough )
        throws java.io.IOException, ClassNotFoundException {
        contextReference = (wt.fc.ObjectReference)input.readObject();
        iterationInfo = (wt.vc.IterationInfo)input.readObject();
        masterReference = (wt.fc.ObjectReference)input.readObject();
        occReference = (wt.fc.ObjectReference)input.readObject();
        thePersistInfo = (wt.fc.PersistInfo)input.readObject();
        // Mirrors the write-side test: from a PDSObjectInput the branch and the container are not
        // read and keep their existing values.
        if( !(input instanceof wt.pds.PDSObjectInput) ) {
            // controlBranch is not externalized to a blob.

            controlBranch = (wt.vc.ControlBranch)input.readObject();
            // theAttributeContainer is not externalized to a blob.

            theAttributeContainer = (wt.iba.value.AttributeContainer)input.readObject();
        }
        return true;
    }

    /**
     * Dispatches on the stamp read from the stream. A match reads the current layout; any other
     * value goes to readOldVersion.
     */
    protected boolean readVersion( PathOccurrenceUserIBAs theInstance, java.io.ObjectInput input, long version, boolean returnArray, boolean passThrough )
        throws java.io.IOException, ClassNotFoundException {
        int versionCount = 1;
        if( version == EXTERNALIZATION_VERSION_UID )
            return readVersion_6373089249245826664L( input, version, passThrough );

        if( version == _PathOccurrenceUserIBAs.EXTERNALIZATION_VERSION_UID )
            return ((PathOccurrenceUserIBAs)this).readVersion_6373089249245826664L( input, version, passThrough );

        // readOldVersion is package-private, so a subclass in this package may override it to read
        // an older layout instead of throwing.
        boolean result = readOldVersion( input, version, returnArray, passThrough );
        // Reached only when readOldVersion returns normally. For a blob input an older layout was
        // then read, so a rewrite of the stored object is requested.
        if( input instanceof wt.pds.PDSObjectInput ) {
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    boolean readOldVersion( java.io.ObjectInput input, long version, boolean returnArray, boolean passThrough )
        throws java.io.IOException, ClassNotFoundException {
        // Thrown for every stamp other than the current one; the message carries both the stream's
        // value and the local value.
        throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible: " +
                                     "stream classdesc externalizationVersionUID=" + version + //$NON-NLS-1$
                                     " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID ); //$NON-NLS-1$ 
    }

}
