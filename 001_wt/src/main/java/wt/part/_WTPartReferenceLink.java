/*
 * Holds a persistable link whose role A is a WTPart and role B a WTDocumentMaster, along with a
 * type definition reference, a type-info object and an attribute container. The role accessors
 * cast the inherited role objects. State travels two ways. The stream path writes a version
 * number, then the parent state, then this class's fields in a fixed order, and readVersion picks
 * the reader that matches the number. The datastore path stores named columns. The attribute
 * container goes only into non-PDS streams and has no datastore column here.
 */
package wt.part;

import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstrainable;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.doc.WTDocumentMaster;
import wt.esi.Releasable;
import wt.fc.EvolvableHelper;
import wt.fc.archive.Archiveable;
import wt.iba.value.AttributeContainer;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.struct.IteratedReferenceLink;

/** A reference link between a {@link WTPart} and a {@link WTDocumentMaster}.
 *
 */
@SuppressWarnings("serial")
public abstract class _WTPartReferenceLink extends IteratedReferenceLink
    implements AssociationConstrainable, Releasable, Archiveable, WTPartDocumentLink, Typed, WTPartReferenceLinkTypeInterface, Externalizable
{

	static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
	/**
	 * Names the concrete WTPartReferenceLink rather than this abstract class; it is used for
	 * persistence, introspection lookups and error messages.
	 */
	static final String CLASSNAME = WTPartReferenceLink.class.getName();

    /**
     * @see wt.part.WTPart
     * @see #setReferencedBy ( WTPart referencedBy ) throws WTPropertyVetoException
     **/
    public WTPart getReferencedBy()
    {
        // Throws ClassCastException if role A holds something other than a WTPart; a null role
        // yields null.
        return (WTPart)getRoleAObject();
    }

    /**
     * @see #getReferencedBy()
     **/
    public void setReferencedBy( WTPart referencedBy ) throws WTPropertyVetoException
    {
        setRoleAObject(referencedBy);
    }

    /**
     * @see wt.doc.WTDocumentMaster
     * @see #setReferences ( WTDocumentMaster references ) throws WTPropertyVetoException
     **/
    public WTDocumentMaster getReferences()
    {
        // Throws ClassCastException if role B holds something other than a WTDocumentMaster.
        return (WTDocumentMaster)getRoleBObject();
    }

    /**
     * @see #getReferences()
     **/
    public void setReferences( WTDocumentMaster references )throws WTPropertyVetoException
    {
        setRoleBObject(references);
    }

    public TypeDefinitionReference getTypeDefinitionReference()
    {
        return this.typeDefinitionReference;
    }

    public void setTypeDefinitionReference( TypeDefinitionReference typeDefinitionReference ) throws WTPropertyVetoException
    {
        // Validation runs before assignment, so a vetoed value leaves the previous reference in
        // place.
        typeDefinitionReferenceValidate(typeDefinitionReference);
        this.typeDefinitionReference = typeDefinitionReference;
    }

    void typeDefinitionReferenceValidate( TypeDefinitionReference typeDefinitionReference ) throws WTPropertyVetoException
    {
		if(typeDefinitionReference == null) {
			// A null reference is vetoed; the event carries the current value as old and null as
			// new.
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "typeDefinitionReference") }, new PropertyChangeEvent(this, "typeDefinitionReference", this.typeDefinitionReference, typeDefinitionReference));
		}
    }

    /** 
     * Gets the AttributeContainer value for the object.
     * @return the AttributeContainer
     */    
    public AttributeContainer getAttributeContainer()
    {
        return this.theAttributeContainer;
    }

    /** 
     * Sets the AttributeContainer value for the object.
     * @param theAttributeContainer the value to set the AttributeContainer to
     */    
    public void setAttributeContainer( AttributeContainer theAttributeContainer )
    {
        // No validation, so null is accepted and stored.
        this.theAttributeContainer = theAttributeContainer;
    }

    TypeDefinitionReference typeDefinitionReference;
    AttributeContainer theAttributeContainer;


    /**
     *  Gets the TypeInfo value for the object.
     *  @return the TypeInfoWTPartReferenceLink
     */
    @Override
    public WTPartReferenceLinkTypeInfo getTypeInfoWTPartReferenceLink() {
        return typeInfoWTPartReferenceLink;
    }

    /**
     *  Sets the TypeInfo value for the object.
     *  @param typeInfoWTPartReferenceLink the value to set the TypeInfoWTPartReferenceLink to
     */
    @Override
    public void setTypeInfoWTPartReferenceLink(WTPartReferenceLinkTypeInfo typeInfoWTPartReferenceLink) {
        this.typeInfoWTPartReferenceLink = typeInfoWTPartReferenceLink;
    }

    /**
     * Starts as a fresh instance, so the getter returns non-null until a setter call or a read
     * replaces it.
     */
    WTPartReferenceLinkTypeInfo typeInfoWTPartReferenceLink =  new WTPartReferenceLinkTypeInfo();

    /** @exclude
     *  @return the class name for persistence.
     */
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /** @exclude
     * Gets related <code>ClassInfo</code>.
     * @return ClassInfo
     * @exception WTIntrospectionException if an error occurs.
     */
    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
    	// Looks up metadata by the conceptual class name, so an override of getConceptualClassname
    	// changes which ClassInfo is found.
    	return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /** @exclude
     *  @return the display name of this class.
     */
    @Override
    public String getType()
    {
        try {
            ClassInfo classInfo = getClassInfo();
            return(classInfo.getDisplayName());
        }        catch ( WTIntrospectionException e ) {
        	// If introspection fails, the class name cut with WTStringUtilities.tail at '.' is
        	// returned instead of propagating the error.
        	return WTStringUtilities.tail(getConceptualClassname(), '.');}
    }

    /**
     * Written first in every stream; readVersion maps this exact number back to
     * readVersion_2299446824921520985L, so the two must stay in step.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -2299446824921520985L;

    /** @exclude
     */
    @Override
    public void writeExternal(ObjectOutput output) throws java.io.IOException {
        // The version must precede everything else because readExternal reads it first to choose a
        // reader.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        super.writeExternal(output);

        output.writeObject(typeDefinitionReference);
        output.writeObject(typeInfoWTPartReferenceLink);
        // The container is left out of PDS streams; readVersion_2299446824921520985L applies the
        // same test on input, so writer and reader stay aligned field for field.
        if (!(output instanceof PDSObjectOutput)) {
            output.writeObject(theAttributeContainer);
        } 
    }

    /** @exclude
     */
    protected void super_writeExternal_WTPartReferenceLink(ObjectOutput output) throws java.io.IOException {
        // Lets a subclass run the parent's stream write without this class's version header and
        // fields.
        super.writeExternal(output);
    }

    /** @exclude
     */
    @Override
    public void readExternal(ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
        long vuid = input.readLong();
        // Both flags are false, so the chosen reader also reads the parent's state before this
        // class's fields.
        readVersion((WTPartReferenceLink) this, input, vuid, false, false);
    }

    /** @exclude
     */
    protected void super_readExternal_WTPartReferenceLink(ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
        // Lets a subclass run the parent's stream read without this class's version dispatch.
        super.readExternal(input);
    }

    /** @exclude
     */
    @Override
    public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
        // Parent columns go first, then the two fields by name; the attribute container has no
        // column on this path.
        super.writeExternal(output);

        output.writeObject("typeDefinitionReference", this.typeDefinitionReference, wt.type.TypeDefinitionReference.class, true);
        output.writeObject("typeInfoWTPartReferenceLink", this.typeInfoWTPartReferenceLink, wt.part.WTPartReferenceLinkTypeInfo.class, true);
    }

    /** @exclude
     */
    @Override
    public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(input);

        // Each read passes the column name, the current value, the expected type and the same flag
        // used in writeExternal.
        this.typeDefinitionReference = (wt.type.TypeDefinitionReference)input.readObject("typeDefinitionReference", this.typeDefinitionReference, wt.type.TypeDefinitionReference.class, true);
        this.typeInfoWTPartReferenceLink = (wt.part.WTPartReferenceLinkTypeInfo)input.readObject("typeInfoWTPartReferenceLink", this.typeInfoWTPartReferenceLink, wt.part.WTPartReferenceLinkTypeInfo.class, true);
    }

    boolean readVersion_2299446824921520985L(ObjectInput input, long vuid, boolean passThrough)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // When passThrough is true, the caller has already consumed the parent's part of the
        // stream, so only this class's fields are read.
        if ( !passThrough )
        super.readExternal(input);

        // The order mirrors writeExternal: type definition reference, type info, then the
        // container for non-PDS input only.
        this.typeDefinitionReference = (wt.type.TypeDefinitionReference)input.readObject();
        this.typeInfoWTPartReferenceLink = (wt.part.WTPartReferenceLinkTypeInfo)input.readObject();
        if (!(input instanceof PDSObjectInput)) {
            this.theAttributeContainer = (wt.iba.value.AttributeContainer)input.readObject();
        } 
        return true;
    }

    /** @exclude
     */
    protected boolean readVersion(WTPartReferenceLink localObj, ObjectInput input, long vuid, boolean passThrough, boolean skip)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // The skip argument is handed on as passThrough. Example: a stream starting with
        // -2299446824921520985L takes this branch, and from readExternal skip is false, so the
        // parent is read too.
        if (vuid == -2299446824921520985L)
            return readVersion_2299446824921520985L( input, vuid, skip ) ;

        // The two other recognised versions are read by methods on WTPartReferenceLink itself.
        if (vuid == 641663925406538991L)
            return ((WTPartReferenceLink) this).readVersion641663925406538991L( input, vuid, skip ) ;

        if (vuid == 7065395693091961025L)
            return ((WTPartReferenceLink) this).readVersion7065395693091961025L( input, vuid, skip) ;

        // Any other version goes to readOldVersion, which here throws InvalidClassException; the
        // rewrite request below runs only if it returns.
        boolean okSoFar = readOldVersion(input, vuid, passThrough, skip);
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return okSoFar ;
    }

    /** @exclude
     */
    protected boolean super_readVersion_WTPartReferenceLink(_WTPartReferenceLink localObj, ObjectInput input, long vuid, boolean passThrough, boolean skip)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Exposes the parent's version dispatch to subclasses.
        return super.readVersion( localObj, input, vuid, passThrough, skip);
    }

    /**
     * Rejects a stream version this class does not know.
     * @throws InvalidClassException always
     */
    boolean readOldVersion( ObjectInput input, long vuid, boolean passThrough, boolean skip)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // The message shows both numbers, for example stream 5 against local -2299446824921520985.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: " +
                    "stream classdesc externalizationVersionUID=" + vuid +
                    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
