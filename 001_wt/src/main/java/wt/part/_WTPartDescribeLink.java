/*
 * Models a link from a WTPart in role A to a WTDocument in role B, carrying a type definition
 * reference, a type-info object and an attribute container. The role accessors cast the inherited
 * generic role objects to the part and document types. There are two serialization paths: Java
 * externalization writes a version ID first and readExternal dispatches on it through readVersion,
 * while the persistent-store pair reads and writes named columns. The field order in writeExternal
 * and readVersion_2664484503330320675L must stay identical, and the attribute container travels
 * only on streams that are not PDS streams.
 */
package wt.part;

import wt.fc.EvolvableHelper;

public abstract class
		_WTPartDescribeLink
	    extends wt.vc.struct.IteratedDescribeLink
	    implements
		com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstrainable,
		wt.esi.Releasable,
		wt.fc.archive.Archiveable,
		wt.part.WTPartDocumentLink,
		wt.type.Typed,
		wt.part.WTPartDescribeLinkTypeInterface,
		java.io.Externalizable	
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.part.partResource";
	static final String CLASSNAME = WTPartDescribeLink.class.getName();
	
	public  WTPart getDescribes()
	{
		// Role A is the part side of the link; if role A holds anything other than a WTPart, the
		// cast throws ClassCastException.
		return (WTPart) getRoleAObject();
	}
		
	/** Setter for property Describes.
	*/
	public  void setDescribes( wt.part.WTPart describes ) throws wt.util.WTPropertyVetoException{
		setRoleAObject(describes);
	}
		
	public  wt.doc.WTDocument getDescribedBy()
	{
		// Role B is the document side; a role object that is not a WTDocument makes this cast
		// throw.
		return (wt.doc.WTDocument) getRoleBObject();
	}
		
	/** Setter for property DescribedBy.
	*/
	public  void setDescribedBy( wt.doc.WTDocument describedby ) throws wt.util.WTPropertyVetoException{
		setRoleBObject(describedby);
	}
	
	/**
	 * TypeDefinitionReference property of the WTPartDescribeLink.
	 * @see wt.type.TypeDefinitionReference
	**/
	wt.type.TypeDefinitionReference typeDefinitionReference;
	
        public wt.type.TypeDefinitionReference getTypeDefinitionReference() {
	    return typeDefinitionReference;
	}
	
        public void setTypeDefinitionReference( wt.type.TypeDefinitionReference typedefinitionreference ) throws wt.util.WTPropertyVetoException {
	    // Validation runs before the assignment, so a rejected value leaves the previous reference
	    // in place.
	    typeDefinitionReferenceValidate( typedefinitionreference );
	    this.typeDefinitionReference = typedefinitionreference;
	}


	/**
	 * Validate the property to confirm it is not null
	 * @param  typedefinitionreference the new value
	 * @see wt.type.TypeDefinitionReference 
	**/
	void  typeDefinitionReferenceValidate( wt.type.TypeDefinitionReference typedefinitionreference ) throws wt.util.WTPropertyVetoException {
	  // Null is the only value rejected; the veto carries key "22" from wt.fc.fcResource, the
	  // property display name and a change event holding the old and new values.
	  if (typedefinitionreference == null) 
		throw new  wt.util.WTPropertyVetoException("wt.fc.fcResource","22",
			new Object[] { new wt.introspection.PropertyDisplayName( CLASSNAME, "typeDefinitionReference") }, new java.beans.PropertyChangeEvent(this,
			  "typeDefinitionReference", this.typeDefinitionReference, typedefinitionreference));
		
	}	
	
	/**
	 * AttributeContainer property of the WTPartDescribeLink.
	 * @see wt.iba.value.AttributeContainer
	**/
	wt.iba.value.AttributeContainer theAttributeContainer;
		
	public  wt.iba.value.AttributeContainer getAttributeContainer() {
		return theAttributeContainer;
	}
	
	public  void setAttributeContainer( wt.iba.value.AttributeContainer attributecontainer ) {
		this.theAttributeContainer = attributecontainer;
	}
	/**
	 * TypeInfoWTPartDescribeLink property for the WTPartDescribeLink.
	**/
	WTPartDescribeLinkTypeInfo typeInfoWTPartDescribeLink = new WTPartDescribeLinkTypeInfo();
	
	public  WTPartDescribeLinkTypeInfo getTypeInfoWTPartDescribeLink() {
	    return typeInfoWTPartDescribeLink;
	}
	
	public  void setTypeInfoWTPartDescribeLink( WTPartDescribeLinkTypeInfo typeinfowtpartdescribelink ) {
		this.typeInfoWTPartDescribeLink = typeinfowtpartdescribelink;
	}	
	// *************************************************************
	// Interfaces
	// *************************************************************
	
	/**
	 * @return String this object's conceptual classname.
	**/
	public String getConceptualClassname() {
	    return CLASSNAME;
	}
	
	/**
	 * @return wt.introspection.ClassInfo this object's class info.
	 * @exception wt.introspection.WTIntrospectionException If class is not visible.
	**/
	public wt.introspection.ClassInfo getClassInfo()
	    throws wt.introspection.WTIntrospectionException {
	    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname() );
	}
	
	/**
	 * @return String this object's typename.
	**/
	public String getType() {
	    try {
		// Uses the introspected display name when it can; if class info lookup fails, it falls
		// back to a name derived from the conceptual classname and the '.' separator, so a string
		// is returned either way.
		return getClassInfo().getDisplayName();
	    } catch ( wt.introspection.WTIntrospectionException e ) {
		return wt.util.WTStringUtilities.tail(getConceptualClassname(),'.');
	    }
	}

	public static final long EXTERNALIZATION_VERSION_UID = -2664484503330320675L;

	/**
	 * java.io.Externalizable interface method
	 * @param  output java.io.ObjectOutput 
	 * @exception IOException
	**/
	public void writeExternal( java.io.ObjectOutput output ) throws java.io.IOException {       
	    // The version ID goes first so that readExternal can pick the matching reader before it
	    // reads any field.
	    output.writeLong( EXTERNALIZATION_VERSION_UID );
	    super.writeExternal( output );
	    output.writeObject( typeDefinitionReference );
	    output.writeObject( typeInfoWTPartDescribeLink );
	    // PDS output skips the attribute container, and readVersion_2664484503330320675L applies
	    // the same test to PDSObjectInput; the two checks must stay paired, or the reader would
	    // consume the wrong object.
	    if ( !( output instanceof wt.pds.PDSObjectOutput ) ) {
	      output.writeObject( theAttributeContainer );
	    }
	 }
	 
	 
	 /** 
	 * super writeExternal method.
	 * @param  output java.io.ObjectOutput 
	 * @exception IOException
	**/
	protected  void super_writeExternal_WTPartDescribeLink( java.io.ObjectOutput output ) throws java.io.IOException { 
	    super.writeExternal( output );
	}
	 
	 /** 
	 * java.io.Externalizable interface method
	 * @param  input java.io.ObjectInput 
	 * @exception IOException
	 * @exception ClassNotFoundException
	**/
	 public void readExternal( java.io.ObjectInput input ) throws java.io.IOException, ClassNotFoundException {
	      // Reads the leading version ID written by writeExternal, then passes the rest of the
	      // stream to readVersion with optimistic checking left on and stream values not used.
	      long suid = input.readLong();
	      readVersion( (WTPartDescribeLink) this, input, suid, false, false );
	 }
	 
	 
	 /** 
	 * super readExternal method.
	 * @param  input java.io.ObjectInput 
	 * @exception IOException
	 * @exception ClassNotFoundException
	**/
	 protected void super_readExternal_WTPartDescribeLink( java.io.ObjectInput input ) throws java.io.IOException, ClassNotFoundException {
	      super.readExternal( input );
	 }
	
	/** 
	 * Persistent store externalization method
	**/
	public  void writeExternal(wt.pds.PersistentStoreIfc input)
	throws java.sql.SQLException, wt.pom.DatastoreException {
	
	    // The persistent-store path stores the superclass state plus the two named fields; the
	    // attribute container is not written here.
	    super.writeExternal(input);
		input.writeObject("typeDefinitionReference",typeDefinitionReference,wt.type.TypeDefinitionReference.class,true);
		input.writeObject("typeInfoWTPartDescribeLink",typeInfoWTPartDescribeLink,wt.part.WTPartDescribeLinkTypeInfo.class,true);
	}//writeExternal
	/** 
	 * Persistent store externalization method
	**/
	public  void readExternal(wt.pds.PersistentRetrieveIfc output)
	throws java.sql.SQLException, wt.pom.DatastoreException {
	
	    super.readExternal(output);
		typeDefinitionReference = (wt.type.TypeDefinitionReference) output.readObject("typeDefinitionReference",typeDefinitionReference,wt.type.TypeDefinitionReference.class,true);
		typeInfoWTPartDescribeLink = (wt.part.WTPartDescribeLinkTypeInfo) output.readObject("typeInfoWTPartDescribeLink",typeInfoWTPartDescribeLink,wt.part.WTPartDescribeLinkTypeInfo.class,true);
	}//readExternal
	 /** 
	 * java.io.Externalizable readVersion method
	**/
	boolean readVersion_2664484503330320675L( java.io.ObjectInput input, long suid, boolean useStreamValues)
		throws java.io.IOException, ClassNotFoundException {
			// When useStreamValues is true, the superclass portion is not read here, so the stream
			// must already be positioned at this class's fields.
			if ( !useStreamValues) {
				super.readExternal( input );
			}
				// original fields in current order.
				typeDefinitionReference =  (wt.type.TypeDefinitionReference )input.readObject();
				// Reads in exactly the order writeExternal wrote: the type definition reference,
				// then the type info, then the attribute container when the input is not a PDS
				// stream.
				typeInfoWTPartDescribeLink =  (WTPartDescribeLinkTypeInfo )input.readObject();
				if ( !( input instanceof wt.pds.PDSObjectInput ) ) {
					theAttributeContainer =  (wt.iba.value.AttributeContainer )input.readObject();
				}
			
			
			return true;
	}
	
	 /** 
	 * java.io.Externalizable readVersion method
	**/
	 protected boolean readVersion( WTPartDescribeLink obj, java.io.ObjectInput input, long suid, boolean disableOptimisticCheck, boolean useStreamValues)
		throws java.io.IOException, ClassNotFoundException {
		// The current ID is read here; the two older IDs are passed to methods on
		// WTPartDescribeLink, and any other ID goes to readOldVersion.
		if ( suid == EXTERNALIZATION_VERSION_UID ) {
			return readVersion_2664484503330320675L( input, suid, useStreamValues);
		}
		// older versions are read by the concrete class
		if ( suid == 2584647776604274087L ) {
			return ((WTPartDescribeLink) this).readVersion2584647776604274087L( input, suid, useStreamValues);
		}
		if ( suid == 1320658297521602789L ) {
			return ((WTPartDescribeLink) this).readVersion1320658297521602789L( input, suid, useStreamValues);
		}
		
		// If readOldVersion returns rather than throwing, a read from a PDSObjectInput also asks
		// EvolvableHelper to request a rewrite of the evolved blobbed object.
		boolean result = readOldVersion ( input,suid, disableOptimisticCheck, useStreamValues );
		if (input instanceof wt.pds.PDSObjectInput )
		{
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}

		return result;
	}
	
	 /** 
	 * super readVersion method.
	**/
	 protected boolean super_readVersion_WTPartDescribeLink( _WTPartDescribeLink obj, java.io.ObjectInput input, long suid, boolean disableOptimisticCheck, boolean useStreamValues)
		throws java.io.IOException, ClassNotFoundException {
		return super.readVersion( obj, input, suid, disableOptimisticCheck, useStreamValues );
	 }
	
	boolean readOldVersion( java.io.ObjectInput input, long suid, boolean disableOptimisticCheck, boolean useStreamValues)
	throws java.io.IOException, ClassNotFoundException {
		// As written, any unrecognized version ID ends here in an InvalidClassException naming
		// both IDs; a stream ID of 5, for example, produces "stream classdesc
		// externalizationVersionUID=5 local class externalizationVersionUID=-2664484503330320675".
		throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible:" +
		" stream classdesc externalizationVersionUID=" + suid +
		" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	}
}
