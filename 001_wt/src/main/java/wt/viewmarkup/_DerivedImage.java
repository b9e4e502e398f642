/*
 * Defines the abstract base state of a derived image, which is a Representation that points at a
 * required Representable and an optional RepresentationContributor. It carries naming, CAD,
 * bounding-box, content, access and ownership attributes, and moves them through two persistence
 * paths. Each validating setter calls a package-private Validate method before it assigns, and the
 * string-like properties share one pattern: a static upper limit that is looked up lazily from
 * WTIntrospector, falls back to a hardcoded value, and is checked through
 * PersistenceHelper.checkStoredLength. Java stream externalization writes a version long, then the
 * WTObject state, then the fields in a fixed order that readVersion_7679020214036882306L mirrors,
 * and a PDS stream stops after theRepresentableReference. Database persistence goes through
 * PersistentStoreIfc and PersistentRetrieveIfc by column name, and readVersion routes streams with
 * other version numbers to DerivedImage methods or rejects them.
 */
package wt.viewmarkup;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.access.PolicyAccessControlled;
import wt.access.SecurityLabeled;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.content.ContentItem;
import wt.content.DataFormatReference;
import wt.content.HttpContentOperation;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.fc.adminlock.AdministrativeLock;
import wt.fc.archive.Archiveable;
import wt.filter.NavigationCriteriaOwner;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.representation.Representable;
import wt.representation.Representation;
import wt.representation.RepresentationContributor;
import wt.representation.RepresentationType;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * readExternal and readVersion cast this to DerivedImage, so reading an instance from a stream
 * fails with ClassCastException unless the instance is a DerivedImage.
 */
public abstract class _DerivedImage extends WTObject
implements Viewable, Ownable, Representation, Archiveable, SecurityLabeled, PolicyAccessControlled, AdHocControlled, NavigationCriteriaOwner, Externalizable
{
	static final long serialVersionUID = 1;
	static final java.lang.String RESOURCE = "wt.viewmarkup.viewmarkupResource";
	/**
	 * Holds the name of DerivedImage, not of this abstract class, so introspection lookups, veto
	 * message display names and getConceptualClassname all resolve against DerivedImage metadata.
	 */
	static final java.lang.String CLASSNAME = wt.viewmarkup.DerivedImage.class.getName();

  	public static final java.lang.String DESCRIPTION = "description";
  	/**
  	 * Static cache shared by all instances, where -1 means not yet looked up. Any value below 1
  	 * makes the next validation query WTIntrospector again.
  	 */
  	static int DESCRIPTION_UPPER_LIMIT = -1;
  	java.lang.String description;

  	public java.lang.String getDescription() {
  		return this.description;
  	}
  	public void setDescription( java.lang.String description)
  		throws wt.util.WTPropertyVetoException
  	{
  		 descriptionValidate(description);
  		 this.description = description;
  	}
  	/**
  	 * A null description is accepted. Otherwise the stored length is checked against the cached
  	 * limit, which comes from the "UpperLimit" value of the property descriptor, or is 2000 when
  	 * introspection throws WTIntrospectionException.
  	 */
  	void descriptionValidate( java.lang.String inValue)
 		throws wt.util.WTPropertyVetoException {
 		if ( DESCRIPTION_UPPER_LIMIT <1 ) {
 			try {
 				// The descriptor value is cast to Integer, and only WTIntrospectionException is
 				// caught here, so any other exception from this lookup propagates out of the
 				// setter.
 				DESCRIPTION_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(DESCRIPTION).getValue( "UpperLimit")).intValue();
 			} catch ( WTIntrospectionException wie) { DESCRIPTION_UPPER_LIMIT = 2000;}
 		}
 		// The limit that the veto message reports is capped at DB_MAX_SQL_STRING_SIZE /
 		// DB_MAX_BYTES_PER_CHAR. With a limit of 2000, the message shows 2000 unless that quotient
 		// is smaller.
 		if ( inValue != null && !PersistenceHelper.checkStoredLength((inValue.toString()), DESCRIPTION_UPPER_LIMIT, true))
 			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new java.lang.Object[] {
				new PropertyDisplayName( CLASSNAME, DESCRIPTION),
				String.valueOf(	Math.min(DESCRIPTION_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)),
			},
				new PropertyChangeEvent(this, DESCRIPTION, description, inValue));
 	}

  	/**
  	 * Lazily filled limit for additionalInfo, with the same -1 sentinel as the other limits and a
  	 * fallback of 2000. The property is named by the literal "additionalInfo" because no constant
  	 * exists for it.
  	 */
  	static int ADDITIONAL_INFO_UPPER_LIMIT = -1;
  	java.lang.String additionalInfo;

  	public static final java.lang.String NAME = "name";
  	public java.lang.String getAdditionalInfo() {
  		return this.additionalInfo;
  	}
  	public void setAdditionalInfo( java.lang.String additionalInfo)
  		throws wt.util.WTPropertyVetoException
  	{
  		 additionalInfoValidate(additionalInfo);
  		 this.additionalInfo = additionalInfo;
  	}
  	/**
  	 * Validates additionalInfo in the same way as description: null passes, and any other value is
  	 * vetoed when checkStoredLength rejects it against the cached limit.
  	 */
  	void additionalInfoValidate( java.lang.String inValue)
 		throws wt.util.WTPropertyVetoException {
 		if ( ADDITIONAL_INFO_UPPER_LIMIT <1 ) {
 			try {
 				ADDITIONAL_INFO_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("additionalInfo").getValue( "UpperLimit")).intValue();
 			} catch ( WTIntrospectionException wie) { ADDITIONAL_INFO_UPPER_LIMIT = 2000;}
 		}
 		if ( inValue != null && !PersistenceHelper.checkStoredLength((inValue.toString()), ADDITIONAL_INFO_UPPER_LIMIT, true))
 			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new java.lang.Object[] {
				new PropertyDisplayName( CLASSNAME, "additionalInfo"),
				String.valueOf(	Math.min(ADDITIONAL_INFO_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)),
			},
				new PropertyChangeEvent(this, "additionalInfo", additionalInfo, inValue));
 	}

  	/**
  	 * Lazily filled limit for name. The fallback is 60, much lower than the 2000 used for the
  	 * description fields.
  	 */
  	static int NAME_UPPER_LIMIT = -1;
  	java.lang.String name;

  	public static final java.lang.String CADFORM_NAME = "CADFormName";

  	public java.lang.String getName() {
  		return this.name;
  	}
  	public void setName( java.lang.String name)
  		throws wt.util.WTPropertyVetoException
  	{
  		 nameValidate(name);
  		 this.name = name;
  	}
  	/**
  	 * Name is required, so the blank check runs before the length check.
  	 */
  	void nameValidate( java.lang.String inValue)
 		throws wt.util.WTPropertyVetoException {
 		// Null, "" and "   " are all vetoed with fcResource message 22, because trim() reduces
 		// whitespace-only input to length 0. As a result, the null test in the later length check
 		// always passes here.
 		if ( inValue == null || (inValue.trim().length() == 0)) {
 			throw new WTPropertyVetoException( "wt.fc.fcResource",
 					"22",
					new java.lang.Object[] {
						new PropertyDisplayName(CLASSNAME, NAME)
			},
			new PropertyChangeEvent(this, NAME, name, inValue));
 		}

 		// The limit is resolved only after the blank check, so a blank name is rejected without
 		// any introspection lookup.
 		if ( NAME_UPPER_LIMIT <1 ) {
 			try {
 				NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NAME).getValue( "UpperLimit")).intValue();
 			} catch ( WTIntrospectionException wie) { NAME_UPPER_LIMIT = 60;}
 		}
 		if ( inValue != null && !PersistenceHelper.checkStoredLength((inValue.toString()), NAME_UPPER_LIMIT, true))
 			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new java.lang.Object[] {
				new PropertyDisplayName( CLASSNAME, NAME),
				String.valueOf(	Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)),
			},
				new PropertyChangeEvent(this, NAME, name, inValue));
 	}

  	/**
  	 * Lazily filled limit for CADFormName, with a fallback of 200 when introspection fails.
  	 */
  	static int CADFORM_NAME_UPPER_LIMIT = -1;
  	java.lang.String CADFormName;
  	public static final java.lang.String CADPART_NAME = "CADPartName";
  	public java.lang.String getCADFormName() {
  		return this.CADFormName;
  	}
  	public void setCADFormName( java.lang.String CADFormName)
  		throws wt.util.WTPropertyVetoException
  	{
  		 CADFormNameValidate(CADFormName);
  		 this.CADFormName = CADFormName;
  	}
  	/**
  	 * CADFormName is optional: null passes, and any other value is only length-checked.
  	 */
  	void CADFormNameValidate( java.lang.String inValue)
 		throws wt.util.WTPropertyVetoException {
 		if ( CADFORM_NAME_UPPER_LIMIT <1 ) {
 			try {
 				CADFORM_NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(CADFORM_NAME).getValue( "UpperLimit")).intValue();
 			} catch ( WTIntrospectionException wie) { CADFORM_NAME_UPPER_LIMIT = 200;}
 		}
 		if ( inValue != null && !PersistenceHelper.checkStoredLength((inValue.toString()), CADFORM_NAME_UPPER_LIMIT, true))
 			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new java.lang.Object[] {
				new PropertyDisplayName( CLASSNAME, CADFORM_NAME),
				String.valueOf(	Math.min(CADFORM_NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)),
			},
				new PropertyChangeEvent(this, CADFORM_NAME, CADFormName, inValue));
 	}

  	/**
  	 * Lazily filled limit for CADPartName, with a fallback of 200.
  	 */
  	static int CADPART_NAME_UPPER_LIMIT = -1;
  	java.lang.String CADPartName;
  	public static final java.lang.String DERIVATION_TYPE = "derivationType";
  	/**
  	 * Required value that the database path stores as its toString form and the stream path stores
  	 * as its getStringValue form.
  	 */
  	DerivationType derivationType;
  	public static final java.lang.String ASSEMBLY_FEATURE_BITMASK = "assemblyFeatureBitmask";
  	public java.lang.String getCADPartName() {
  		return this.CADPartName;
  	}
  	public void setCADPartName( java.lang.String CADPartName)
  		throws wt.util.WTPropertyVetoException
  	{
  		 CADPartNameValidate(CADPartName);
  		 this.CADPartName = CADPartName;
  	}
  	/**
  	 * CADPartName is optional: null passes, and any other value is vetoed only when
  	 * checkStoredLength rejects it.
  	 */
  	void CADPartNameValidate( java.lang.String inValue)
 		throws wt.util.WTPropertyVetoException {
 		if ( CADPART_NAME_UPPER_LIMIT <1 ) {
 			try {
 				CADPART_NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(CADPART_NAME).getValue( "UpperLimit")).intValue();
 			} catch ( WTIntrospectionException wie) { CADPART_NAME_UPPER_LIMIT = 200;}
 		}
 		if ( inValue != null && !PersistenceHelper.checkStoredLength((inValue.toString()), CADPART_NAME_UPPER_LIMIT, true))
 			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new java.lang.Object[] {
				new PropertyDisplayName( CLASSNAME, CADPART_NAME),
				String.valueOf(	Math.min(CADPART_NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)),
			},
				new PropertyChangeEvent(this, CADPART_NAME, CADPartName, inValue));
 	}

  	public DerivationType getDerivationType() {
  		return this.derivationType;
  	}
  	public void setDerivationType( DerivationType derivationType)
  		throws wt.util.WTPropertyVetoException
  	{
  		 derivationTypeValidate(derivationType);
  		 this.derivationType = derivationType;
  	}
  	/**
  	 * Only null is vetoed. No length limit is applied to derivation types.
  	 */
  	void derivationTypeValidate( DerivationType inValue)
 		throws wt.util.WTPropertyVetoException {

 			if ( inValue == null) {
 				throw new WTPropertyVetoException( "wt.fc.fcResource",
 					"22",
					new java.lang.Object[] {
						new PropertyDisplayName(CLASSNAME, DERIVATION_TYPE)
			},
			new PropertyChangeEvent(this, DERIVATION_TYPE, derivationType, inValue));
 			}

 	}

  	/**
  	 * Starts as a new instance, so a freshly built object never holds null here, but the setter
  	 * accepts null.
  	 */
  	AssemblyFeatureBitmask assemblyFeatureBitmask = new AssemblyFeatureBitmask();
  	public AssemblyFeatureBitmask getAssemblyFeatureBitmask() {
  		return this.assemblyFeatureBitmask;
  	}
  	public void setAssemblyFeatureBitmask( AssemblyFeatureBitmask assemblyFeatureBitmask)
  		throws wt.util.WTPropertyVetoException
  	{
  		 assemblyFeatureBitmaskValidate(assemblyFeatureBitmask);
  		 this.assemblyFeatureBitmask = assemblyFeatureBitmask;
  	}
  	/**
  	 * The empty body means setAssemblyFeatureBitmask accepts any value, including null.
  	 */
  	void assemblyFeatureBitmaskValidate( AssemblyFeatureBitmask inValue)
 		throws wt.util.WTPropertyVetoException {
 	}

   	public static final java.lang.String DERIVED_FROM = "derivedFrom";
	public static final java.lang.String DERIVED_FROM_REFERENCE = "derivedFromReference";
  	/**
  	 * Optional link to the object this image was derived from. Null is a legal value, unlike
  	 * theRepresentableReference.
  	 */
  	ObjectReference derivedFromReference;

  	/**
  	 * Resolves the referenced object through getObject on each call and casts it. An unset
  	 * reference yields null.
  	 */
  	public RepresentationContributor getDerivedFrom() {
  		return this.derivedFromReference != null ? (RepresentationContributor) this.derivedFromReference.getObject() : null;
  	}
	public ObjectReference getDerivedFromReference() {
		return this.derivedFromReference;
	}
  	/**
  	 * Wraps the contributor in a new ObjectReference and routes it through
  	 * setDerivedFromReference, so both setters share one validation. Passing null clears the link.
  	 */
  	public void setDerivedFrom(RepresentationContributor derivedFrom)
  		throws wt.util.WTPropertyVetoException, WTException
  	{
  		 setDerivedFromReference( derivedFrom == null ? null : ObjectReference.newObjectReference(derivedFrom));
  	}
	public void setDerivedFromReference( ObjectReference derivedFromReference)
  		throws wt.util.WTPropertyVetoException
  	{
  		derivedFromReferenceValidate(derivedFromReference);
  		this.derivedFromReference = derivedFromReference;
  	}
  	/**
  	 * Null is accepted, and so is a reference whose referenced class is unknown. Only a known
  	 * class that does not implement RepresentationContributor is vetoed, with introspection
  	 * message 35.
  	 */
  	void derivedFromReferenceValidate( ObjectReference inValue)
 		throws wt.util.WTPropertyVetoException {
 			if (inValue != null && inValue.getReferencedClass() != null &&
 					!RepresentationContributor.class.isAssignableFrom(inValue.getReferencedClass()))
 					throw new WTPropertyVetoException("wt.introspection.introspectionResource",
 						"35",
 						new Object[] {
	 						new PropertyDisplayName( CLASSNAME, "derivedFromReference"),
	 						"ObjectReference"
 						},
 			new PropertyChangeEvent(this, "derivedFromReference", derivedFromReference, derivedFromReference));
  	}
  	/**
  	 * Set without any validation hook, so setOwnership never throws a veto.
  	 */
  	Ownership ownership;

  	public Ownership getOwnership() {
  		return this.ownership;
  	}
  	public void setOwnership( Ownership ownership)
  	{
  		 this.ownership = ownership;
  	}
  	/**
  	 * A plain flag. Its validation hook is empty, so both values are accepted.
  	 */
  	boolean defaultRepresentation = false;

  	public boolean isDefaultRepresentation() {
  		return this.defaultRepresentation;
  	}
  	public void setDefaultRepresentation( boolean defaultRepresentation)
  		throws wt.util.WTPropertyVetoException
  	{
  		 defaultRepresentationValidate(defaultRepresentation);
  		 this.defaultRepresentation = defaultRepresentation;
  	}
  	void defaultRepresentationValidate( boolean inValue)
 		throws wt.util.WTPropertyVetoException {
 	}
  	boolean outOfDate = false;

  	public boolean isOutOfDate() {
  		return this.outOfDate;
  	}
  	public void setOutOfDate( boolean outOfDate)
  		throws wt.util.WTPropertyVetoException
  	{
  		 outOfDateValidate(outOfDate);
  		 this.outOfDate = outOfDate;
  	}
  	void outOfDateValidate( boolean inValue)
 		throws wt.util.WTPropertyVetoException {
 	}
  	/**
  	 * The setter does not check the array length, but writeExternal(PersistentStoreIfc) reads
  	 * indices 0 to 5. A non-null array therefore needs at least six elements before a database
  	 * write, and only those six are stored.
  	 */
  	float[] boundingBox;

  	public float[] getBoundingBox() {
  		return this.boundingBox;
  	}
  	public void setBoundingBox( float[] boundingBox)
  		throws wt.util.WTPropertyVetoException
  	{
  		 boundingBoxValidate(boundingBox);
  		 this.boundingBox = boundingBox;
  	}
  	void boundingBoxValidate( float[] inValue)
 		throws wt.util.WTPropertyVetoException {
 	}
  	/**
  	 * Stored as a separate column and stream value. Nothing in this class keeps it in step with
  	 * boundingBox.
  	 */
  	boolean hasBoundingBox = false;

  	public boolean isHasBoundingBox() {
  		return this.hasBoundingBox;
  	}
  	public void setHasBoundingBox( boolean hasBoundingBox)
  		throws wt.util.WTPropertyVetoException
  	{
  		 hasBoundingBoxValidate(hasBoundingBox);
  		 this.hasBoundingBox = hasBoundingBox;
  	}
  	void hasBoundingBoxValidate( boolean inValue)
 		throws wt.util.WTPropertyVetoException {
 	}
  	boolean hasOctree = false;

  	public boolean isHasOctree() {
  		return this.hasOctree;
  	}
  	public void setHasOctree( boolean hasOctree)
  		throws wt.util.WTPropertyVetoException
  	{
  		 hasOctreeValidate(hasOctree);
  		 this.hasOctree = hasOctree;
  	}
  	void hasOctreeValidate( boolean inValue)
 		throws wt.util.WTPropertyVetoException {
 	}
  	/**
  	 * Lazily filled limit for representationType, with a fallback of 20 when introspection fails.
  	 */
  	static int REPRESENTATION_TYPE_UPPER_LIMIT = -1;
  	RepresentationType representationType;

  	public RepresentationType getRepresentationType() {
  		return this.representationType;
  	}
  	public void setRepresentationType( RepresentationType representationType)
  		throws wt.util.WTPropertyVetoException
  	{
  		 representationTypeValidate(representationType);
  		 this.representationType = representationType;
  	}
  	/**
  	 * Null is vetoed first with fcResource message 22. After that, the toString form of the type
  	 * is length-checked against the cached limit.
  	 */
  	void representationTypeValidate( RepresentationType inValue)
 		throws wt.util.WTPropertyVetoException {

 			if ( inValue == null) {
 				throw new WTPropertyVetoException( "wt.fc.fcResource",
 					"22",
					new java.lang.Object[] {
						new PropertyDisplayName(CLASSNAME, "representationType")
			},
			new PropertyChangeEvent(this, "representationType", representationType, inValue));
 			}

 		if ( REPRESENTATION_TYPE_UPPER_LIMIT <1 ) {
 			try {
 				REPRESENTATION_TYPE_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("representationType").getValue( "UpperLimit")).intValue();
 			} catch ( WTIntrospectionException wie) { REPRESENTATION_TYPE_UPPER_LIMIT = 20;}
 		}
 		if ( inValue != null && !PersistenceHelper.checkStoredLength((inValue.toString()), REPRESENTATION_TYPE_UPPER_LIMIT, true))
 			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new java.lang.Object[] {
				new PropertyDisplayName( CLASSNAME, "representationType"),
				String.valueOf(	Math.min(REPRESENTATION_TYPE_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)),
			},
				new PropertyChangeEvent(this, "representationType", representationType, inValue));
 	}
	/**
	 * Required reference to the Representable that this image represents.
	 */
	ObjectReference theRepresentableReference;

  	public Representable getRepresentable() {
  		return this.theRepresentableReference != null ? (Representable) this.theRepresentableReference.getObject() : null;
  	}
	public ObjectReference getRepresentableReference() {
		return this.theRepresentableReference;
	}
  	/**
  	 * Passing null produces a null reference, which theRepresentableReferenceValidate rejects, so
  	 * this link can be replaced but never cleared.
  	 */
  	public void setRepresentable(Representable representable)
  		throws wt.util.WTPropertyVetoException, WTException
  	{
  		 setRepresentableReference( representable == null ? null : ObjectReference.newObjectReference(representable));
  	}
	public void setRepresentableReference( ObjectReference representableReference)
  		throws wt.util.WTPropertyVetoException
  	{
  		theRepresentableReferenceValidate(representableReference);
  		this.theRepresentableReference = representableReference;
  	}
  	/**
  	 * Two checks run in sequence. The first rejects both a null reference and one whose referenced
  	 * class is unknown, with introspection message 22. The second rejects a known class that is
  	 * not Representable, with message 35.
  	 */
  	void theRepresentableReferenceValidate( ObjectReference inValue)
 		throws wt.util.WTPropertyVetoException {

 			if ( inValue == null || inValue.getReferencedClass() == null) {
 				throw new WTPropertyVetoException( "wt.introspection.introspectionResource",
 					"22",
					new java.lang.Object[] {
						new PropertyDisplayName(CLASSNAME, "theRepresentableReference")
			},
			new PropertyChangeEvent(this, "theRepresentableReference", theRepresentableReference, theRepresentableReference));
 			}

 			// Once the first check has passed, both null tests here are always true, so only the
 			// assignability test decides.
 			if (inValue != null && inValue.getReferencedClass() != null &&
 					!Representable.class.isAssignableFrom(inValue.getReferencedClass()))
 					throw new WTPropertyVetoException("wt.introspection.introspectionResource",
 						"35",
 						new Object[] {
	 						new PropertyDisplayName( CLASSNAME, "theRepresentableReference"),
	 						"ObjectReference"
 						},
 			new PropertyChangeEvent(this, "theRepresentableReference", theRepresentableReference, theRepresentableReference));
  	}
    /**
     * This field, contentVector, hasContents, operation, httpVector and federatableInfo are not
     * written by the database path. They travel only in plain Java streams, after the PDS cut-off
     * in writeExternal.
     */
    ContentItem primary;

  	public ContentItem getPrimary() {
  		return this.primary;
  	}
  	public void setPrimary( ContentItem primary)
  		throws wt.util.WTPropertyVetoException
  	{
  		 primaryValidate(primary);
  		 this.primary = primary;
  	}
  	void primaryValidate( ContentItem inValue)
 		throws wt.util.WTPropertyVetoException {
 	}
  	/**
  	 * Required format reference, which the database path writes through writeObject under the
  	 * "format" column.
  	 */
  	DataFormatReference format;
  	public DataFormatReference getFormat() {
  		return this.format;
  	}
  	public void setFormat( DataFormatReference format)
  		throws wt.util.WTPropertyVetoException
  	{
  		 formatValidate(format);
  		 this.format = format;
  	}
  	/**
  	 * Only a null format is vetoed. Any non-null DataFormatReference is accepted.
  	 */
  	void formatValidate( DataFormatReference inValue)
 		throws wt.util.WTPropertyVetoException {

 			if ( inValue == null) {
 				throw new WTPropertyVetoException( "wt.fc.fcResource",
 					"22",
					new java.lang.Object[] {
						new PropertyDisplayName(CLASSNAME, "format")
			},
			new PropertyChangeEvent(this, "format", format, inValue));
 			}

 	}
	/**
	 * Returns null when format is null, because the NullPointerException is caught. A
	 * NullPointerException raised inside getFormatName itself is also turned into null.
	 */
	public java.lang.String getFormatName() {
		try {
			return this.getFormat().getFormatName();
		} catch ( NullPointerException npe) {
			return null;
		}
	}

    /**
     * Held as a raw Vector. The setter's validation hook is empty, so null and any element types
     * are accepted.
     */
    Vector contentVector;
  	public Vector getContentVector() {
  		return this.contentVector;
  	}
  	public void setContentVector( Vector contentVector)
  		throws wt.util.WTPropertyVetoException
  	{
  		 contentVectorValidate(contentVector);
  		 this.contentVector = contentVector;
  	}
  	void contentVectorValidate( Vector inValue)
 		throws wt.util.WTPropertyVetoException {
 	}
  	boolean hasContents;
  	public boolean isHasContents() {
  		return this.hasContents;
  	}
  	public void setHasContents( boolean hasContents)
  		throws wt.util.WTPropertyVetoException
  	{
  		 hasContentsValidate(hasContents);
  		 this.hasContents = hasContents;
  	}
  	void hasContentsValidate( boolean inValue)
 		throws wt.util.WTPropertyVetoException {
 	}
  	HttpContentOperation operation;
  	public HttpContentOperation getOperation() {
  		return this.operation;
  	}
  	public void setOperation( HttpContentOperation operation)
  		throws wt.util.WTPropertyVetoException
  	{
  		 operationValidate(operation);
  		 this.operation = operation;
  	}
  	void operationValidate( HttpContentOperation inValue)
 		throws wt.util.WTPropertyVetoException {
 	}
    Vector httpVector;
  	public Vector getHttpVector() {
  		return this.httpVector;
  	}
  	public void setHttpVector( Vector httpVector)
  		throws wt.util.WTPropertyVetoException
  	{
  		 httpVectorValidate(httpVector);
  		 this.httpVector = httpVector;
  	}
  	void httpVectorValidate( Vector inValue)
 		throws wt.util.WTPropertyVetoException {
 	}
  	/**
  	 * Domain inheritance flag. It is persisted in both paths, and its validation hook accepts both
  	 * values.
  	 */
  	boolean inheritedDomain;

	public boolean isInheritedDomain() {
  		return this.inheritedDomain;
  	}

  	public void setInheritedDomain(boolean inheritedDomain)
  		throws wt.util.WTPropertyVetoException
  	{
  		 inheritedDomainValidate(inheritedDomain);
  		 this.inheritedDomain = inheritedDomain;
  	}
  	void inheritedDomainValidate( boolean inValue)
 		throws wt.util.WTPropertyVetoException {
 	}
  	/**
  	 * Set without a validation hook, so setDomainRef never throws a veto.
  	 */
  	AdminDomainRef domainRef;

  	public AdminDomainRef getDomainRef() {
  		return this.domainRef;
  	}
	public void setDomainRef(AdminDomainRef domainRef)
  	{
  		 this.domainRef = domainRef;
  	}
    /**
     * The validator rejects null, yet the database path neither writes nor reads this field, so
     * after a database retrieve it keeps whatever value the instance already held.
     */
    FederatableInfo federatableInfo;

	public FederatableInfo getFederatableInfo() {
  		return this.federatableInfo;
  	}

	public void setFederatableInfo(FederatableInfo federatableInfo)
  		throws wt.util.WTPropertyVetoException
  	{
  		 federatableInfoValidate(federatableInfo);
  		 this.federatableInfo = federatableInfo;
  	}
  	/**
  	 * Only null is vetoed, with fcResource message 22.
  	 */
  	void federatableInfoValidate( FederatableInfo inValue)
 		throws wt.util.WTPropertyVetoException {

 			if ( inValue == null) {
 				throw new WTPropertyVetoException( "wt.fc.fcResource",
 					"22",
					new java.lang.Object[] {
						new PropertyDisplayName(CLASSNAME, "federatableInfo")
			},
			new PropertyChangeEvent(this, "federatableInfo", federatableInfo, inValue));
 			}

 	}
	/**
	 * Set without a validation hook, so setSecurityLabels never throws a veto.
	 */
	SecurityLabels securityLabels;
	public SecurityLabels getSecurityLabels() {
          return securityLabels;
    }
	public void setSecurityLabels(SecurityLabels securityLabels)
    {
          this.securityLabels = securityLabels;
    }
    /**
     * Written to the database with false as the last writeObject argument, unlike most references
     * here, which pass true.
     */
    AdministrativeLock administrativeLock;

	public AdministrativeLock getAdministrativeLock() {
		return this.administrativeLock;
	}

	/**
	 * The validation hook has an empty body, so any lock, including null, is accepted.
	 */
	public void setAdministrativeLock(AdministrativeLock administrativeLock) throws WTPropertyVetoException {
		administrativeLockValidate(administrativeLock);
		this.administrativeLock = administrativeLock;
	}

	void administrativeLockValidate( AdministrativeLock inValue)
		throws WTPropertyVetoException {
	}
    /**
     * Persisted to the database as an inline object under the "entrySet" and "blob$entrySet"
     * column names, rather than through writeObject.
     */
    AclEntrySet entrySet;
  	public AclEntrySet getEntrySet() {
  		return this.entrySet;
  	}
  	public void setEntrySet(AclEntrySet entrySet)
    {
          this.entrySet = entrySet;
    }

  	/**
  	 * Returns CLASSNAME even when called on a subclass, so introspection and display names always
  	 * resolve against DerivedImage.
  	 */
  	public java.lang.String getConceptualClassname() {
  		return CLASSNAME;
  	}
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}
	/**
	 * Uses the introspected display name. If introspection fails, it falls back to
	 * WTStringUtilities.tail of the conceptual class name, split on '.'.
	 */
	public java.lang.String getType() {
		try {
			return this.getClassInfo().getDisplayName();
		} catch ( WTIntrospectionException wie) {
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	/**
	 * Written as the first long of every stream. readVersion compares the incoming long against
	 * this value to pick the matching reader.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -7679020214036882306L;
	/**
	 * Lets a subclass that overrides writeExternal still invoke WTObject's stream writer directly.
	 */
	protected void super_writeExternal_DerivedImage( ObjectOutput output)
		throws IOException {
		super.writeExternal( output);
	}

	/**
	 * The fields after the superclass state must stay in exactly this order and with these write
	 * methods, because readVersion_7679020214036882306L reads them back positionally.
	 */
	public void writeExternal( ObjectOutput output)
		throws IOException {
	       // The version is written before the superclass state, so readExternal can read it and
	       // dispatch before any other data is consumed.
	       output.writeLong(EXTERNALIZATION_VERSION_UID);
			super.writeExternal(output);
			output.writeObject( CADFormName);
			output.writeObject( CADPartName);
			output.writeObject( additionalInfo);
			output.writeObject( administrativeLock);
			output.writeObject( assemblyFeatureBitmask);
			output.writeObject( boundingBox);
			output.writeBoolean( defaultRepresentation);
			// The enum is written as its string value, and null is written as null. The reader
			// converts the string back through EnumeratedTypeUtil.
			output.writeObject( derivationType == null ? null:derivationType.getStringValue());
			output.writeObject( derivedFromReference);
			output.writeObject( description);
			output.writeObject( domainRef);
			output.writeObject( entrySet);
			output.writeObject( format);
			output.writeBoolean( hasBoundingBox);
			output.writeBoolean( hasOctree);
			output.writeBoolean( inheritedDomain);
			output.writeObject( name);
			output.writeBoolean( outOfDate);
			output.writeObject( ownership);
			output.writeObject( representationType == null ? null:representationType.getStringValue());
			output.writeObject( securityLabels);
			output.writeObject( theRepresentableReference);
			// A PDS stream ends here. The fields below are written only to other ObjectOutput
			// streams, and the reader checks PDSObjectInput at the same point.
			if ((output instanceof PDSObjectOutput)) return;
			output.writeObject( contentVector);
			output.writeObject( federatableInfo);
			output.writeBoolean( hasContents);
			output.writeObject( httpVector);
			output.writeObject( operation);
			output.writeObject( primary);
	}
	/**
	 * Lets a subclass reach WTObject's stream reader without going through this class's
	 * readExternal.
	 */
	protected void super_readExternal_DerivedImage( ObjectInput input)
		throws IOException, ClassNotFoundException {
		super.readExternal( input);
	}

	/**
	 * Passes false for superAlreadyRead, so the WTObject state that follows the version long is
	 * read inside readVersion_7679020214036882306L.
	 */
	public void readExternal( ObjectInput input)
		throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion ((DerivedImage)this, input, version, false, false);
	}
	/**
	 * Writes columns by name, so order does not matter here, unlike the stream path. Superclass
	 * columns are written first.
	 */
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);

		output.setString( "CADFormName", CADFormName);
		output.setString( "CADPartName", CADPartName);
		output.setString( "additionalInfo", additionalInfo);
		output.writeObject( "administrativeLock", administrativeLock, AdministrativeLock.class, false);
		// A null bitmask is stored as 0. The reader always builds a new AssemblyFeatureBitmask
		// from the column, so null comes back as a non-null bitmask.
		output.setInt( "assemblyFeatureBitmask", assemblyFeatureBitmask == null ? 0: assemblyFeatureBitmask.intValue());
		// This replaces the field itself, so after a database write a previously null boundingBox
		// holds a six-element array of zeros.
		if ( boundingBox == null) { boundingBox = new float[6];}
		output.setFloat( "boundingBox[0]", boundingBox[0]);
		output.setFloat( "boundingBox[1]", boundingBox[1]);
		output.setFloat( "boundingBox[2]", boundingBox[2]);
		output.setFloat( "boundingBox[3]", boundingBox[3]);
		output.setFloat( "boundingBox[4]", boundingBox[4]);
		output.setFloat( "boundingBox[5]", boundingBox[5]);
		output.setBoolean( "defaultRepresentation", defaultRepresentation);
		// The database column holds the toString form of the enum, while the stream path uses
		// getStringValue.
		output.setString( "derivationType", derivationType == null ? null:derivationType.toString());
		output.writeObject( "derivedFromReference", derivedFromReference, ObjectReference.class, true);
		output.setString( "description", description);
		output.writeObject( "domainRef", domainRef, AdminDomainRef.class, true);
		output.setInlineObject( "entrySet", "blob$entrySet", entrySet);
		output.writeObject( "format", format, DataFormatReference.class, true);
		output.setBoolean( "hasBoundingBox", hasBoundingBox);
		output.setBoolean( "hasOctree", hasOctree);
		output.setBoolean( "inheritedDomain", inheritedDomain);
		output.setString( "name", name);
		output.setBoolean( "outOfDate", outOfDate);
		output.writeObject( "ownership", ownership, Ownership.class, true);
		output.setString( "representationType", representationType == null ? null:representationType.toString());
		output.writeObject( "securityLabels", securityLabels, SecurityLabels.class, true);
		output.writeObject( "theRepresentableReference", theRepresentableReference, ObjectReference.class, true);
	}
	/**
	 * Reads the same columns that writeExternal(PersistentStoreIfc) writes. The stream-only
	 * fields, such as primary and federatableInfo, are left untouched.
	 */
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);

		CADFormName = input.getString( "CADFormName");
		CADPartName = input.getString( "CADPartName");
		additionalInfo = input.getString( "additionalInfo");
		administrativeLock = (AdministrativeLock) input.readObject( "administrativeLock", administrativeLock, AdministrativeLock.class, false);
		assemblyFeatureBitmask = new AssemblyFeatureBitmask( input.getInt( "assemblyFeatureBitmask"));
		// A fresh six-element array is always allocated, so the result never aliases an earlier
		// array and never comes back null.
		boundingBox = new float[6];
		boundingBox[0] = input.getFloat( "boundingBox[0]");
		boundingBox[1] = input.getFloat( "boundingBox[1]");
		boundingBox[2] = input.getFloat( "boundingBox[2]");
		boundingBox[3] = input.getFloat( "boundingBox[3]");
		boundingBox[4] = input.getFloat( "boundingBox[4]");
		boundingBox[5] = input.getFloat( "boundingBox[5]");
		defaultRepresentation = input.getBoolean( "defaultRepresentation");
		// When the column is null, derivationType is not assigned and keeps its previous value.
		java.lang.String localString = null;
		localString = input.getString( "derivationType");
		if (localString != null) {
			// First tries the constrained enum registered for this class's derivationType
			// property. Only if that yields null does it fall back to
			// DerivationType.toDerivationType.
			derivationType = (DerivationType) ClassInfo.getConstrainedEnum(this.getClass(),  "derivationType", localString);
			if (derivationType == null) {
				derivationType = DerivationType.toDerivationType(localString);
			}
		}
		derivedFromReference = (ObjectReference) input.readObject( "derivedFromReference", derivedFromReference, ObjectReference.class, true);
		description = input.getString( "description");
		domainRef = (AdminDomainRef) input.readObject( "domainRef", domainRef, AdminDomainRef.class, true);
		entrySet = (AclEntrySet) input.getInlineObject( "entrySet", "blob$entrySet");
		format = (DataFormatReference) input.readObject( "format", format, DataFormatReference.class, true);
		hasBoundingBox = input.getBoolean( "hasBoundingBox");
		hasOctree = input.getBoolean( "hasOctree");
		inheritedDomain = input.getBoolean( "inheritedDomain");
		name = input.getString( "name");
		outOfDate = input.getBoolean( "outOfDate");
		ownership = (Ownership) input.readObject( "ownership", ownership, Ownership.class, true);
		// representationType follows the same pattern: a null column leaves the field unchanged,
		// and a non-null one goes through the constrained-enum lookup before the type's own
		// converter.
		localString = null;
		localString = input.getString( "representationType");
		if (localString != null) {
			representationType = (RepresentationType) ClassInfo.getConstrainedEnum(this.getClass(),  "representationType", localString);
			if (representationType == null) {
				representationType = RepresentationType.toRepresentationType(localString);
			}
		}
		securityLabels = (SecurityLabels) input.readObject( "securityLabels", securityLabels, SecurityLabels.class, true);
		theRepresentableReference = (ObjectReference) input.readObject( "theRepresentableReference", theRepresentableReference, ObjectReference.class, true);
	}
	/**
	 * Reader for the current stream version, which must consume values in the exact order
	 * writeExternal produced them. A caller that has already consumed the WTObject state passes
	 * superAlreadyRead as true to skip it.
	 */
	boolean readVersion_7679020214036882306L(ObjectInput input, long version, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
		 if (!superAlreadyRead) super.readExternal( input);
			CADFormName = (java.lang.String) input.readObject();
			CADPartName = (java.lang.String) input.readObject();
			additionalInfo = (java.lang.String) input.readObject();
			administrativeLock = (AdministrativeLock) input.readObject();
			assemblyFeatureBitmask = (AssemblyFeatureBitmask) input.readObject();
			boundingBox = ( float[]) input.readObject();
			defaultRepresentation = input.readBoolean();
			java.lang.String tempString = (java.lang.String) input.readObject();
			// Converts the stored string with EnumeratedTypeUtil. If that throws
			// WTInvalidParameterException, DerivationType.toDerivationType is used instead.
			try {  derivationType = (DerivationType) EnumeratedTypeUtil.toEnumeratedType(tempString); }
			catch ( WTInvalidParameterException wtipe) { derivationType = DerivationType.toDerivationType(tempString); }
			derivedFromReference = (ObjectReference) input.readObject();
			description = (java.lang.String) input.readObject();
			domainRef = (AdminDomainRef) input.readObject();
			entrySet = (AclEntrySet) input.readObject();
			format = (DataFormatReference) input.readObject();
			hasBoundingBox = input.readBoolean();
			hasOctree = input.readBoolean();
			inheritedDomain = input.readBoolean();
			name = (java.lang.String) input.readObject();
			outOfDate = input.readBoolean();
			ownership = (Ownership) input.readObject();
			tempString = (java.lang.String) input.readObject();
			// representationType is converted in the same way, with
			// RepresentationType.toRepresentationType as the fallback.
			try {  representationType = (RepresentationType) EnumeratedTypeUtil.toEnumeratedType(tempString); }
			catch ( WTInvalidParameterException wtipe) { representationType = RepresentationType.toRepresentationType(tempString); }
			securityLabels = (SecurityLabels) input.readObject();
			theRepresentableReference = (ObjectReference) input.readObject();
			// Matches the PDS cut-off in writeExternal. The method returns true whether or not the
			// stream-only fields were read.
			if ((input instanceof PDSObjectInput)) return true;
			contentVector = (java.util.Vector) input.readObject();
			federatableInfo = (FederatableInfo) input.readObject();
			hasContents = input.readBoolean();
			httpVector = (java.util.Vector) input.readObject();
			operation = (HttpContentOperation) input.readObject();
			primary = (ContentItem) input.readObject();
		return true;
	}
	/**
	 * Exposes WTObject's readVersion to subclasses, passing all arguments through unchanged.
	 */
	protected boolean super_readVersion_DerivedImage(_DerivedImage _localThis, ObjectInput input, long version, boolean roleBOnly ,boolean superAlreadyRead)
		throws IOException, ClassNotFoundException {
		return super.readVersion( _localThis, input, version,  roleBOnly, superAlreadyRead);
	}

	/**
	 * Dispatches on the version long that readExternal has already read. The current version is
	 * handled here, and three specific older values go to DerivedImage reader methods.
	 */
	protected boolean readVersion( DerivedImage _localThis, ObjectInput input, long version, boolean roleBOnly, boolean superAlreadyRead)
		throws IOException, ClassNotFoundException {
	    // older stream versions are read by the subclass
	    if (version == EXTERNALIZATION_VERSION_UID) {
	       return readVersion_7679020214036882306L(input, version, superAlreadyRead);
	    }
	    if (version == 7924940275544300149L) {
		   return ((DerivedImage) this).readVersion7924940275544300149L(input, version, superAlreadyRead);
	    }
	    if (version == 3247142390060603962L) {
	       return ((DerivedImage) this).readVersion3247142390060603962L(input, version, superAlreadyRead);
	    }
	    if (version == -202597091072236724L) {
	       return ((DerivedImage) this).readVersion_202597091072236724L(input, version, superAlreadyRead);
	    }
	    // Any other version goes to readOldVersion.
	    boolean result = readOldVersion(input, version, roleBOnly,  superAlreadyRead);
	    // Reached only when readOldVersion returns normally, which the implementation in this
	    // class never does. It then asks EvolvableHelper to rewrite the blobbed object for PDS
	    // input.
	    if((input instanceof PDSObjectInput)) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	    return result;
    }
	/**
	 * Always throws InvalidClassException, with a message naming both the stream version and
	 * EXTERNALIZATION_VERSION_UID, so an unrecognised version stops deserialization.
	 */
	boolean readOldVersion( ObjectInput input, long version, boolean roleBOnly, boolean superAlreadyRead)
		throws IOException, ClassNotFoundException {
		throw new InvalidClassException( CLASSNAME,
		"Local class not compatible: stream classdesc externalizationVersionUID=" + version
		+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

}
