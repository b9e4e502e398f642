/*
 * Models one placed use of a part usage link: the link, a context object, a name, a build status
 * and a transform kept as three rotation rows plus a translation, each a three-element array. Each
 * static factory creates an instance and calls the matching initialize overload, which sets link
 * and context and then copies, clears or sets the transform. setTransform always raises
 * hasTransform and clearTransform always lowers it; isPlaceholder reads that flag together with
 * the name, so the order of these calls decides placeholder status. Two readVersion methods
 * restore older stream layouts, and the global id is filled in lazily.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Vector;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import wt.build.BuildReference;
import wt.build.BuildableOccurrence;
import wt.esi.Releasable;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.InvalidAttributeException;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.occurrence.OccurrenceHelper;
import wt.occurrence.OccurrenceableLink;
import wt.occurrence.PathOccurrence;
import wt.occurrence.UsesOccurrence;
import wt.option.ChoiceMappable;
import wt.option.ExpressionAssignable;
import wt.option.IndependentExpressionAssignable;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * These properties back the rotation1, rotation2, rotation3 and translation fields this class
 * reads directly; their getters are private, so outside code sees the transform only through
 * toMatrix4d. Each array is constrained to length 3, and quantity is required and stored in column
 * C. The versions list matches the two readVersion methods below.
 */
@GenAsPersistable(
		interfaces = {UsesOccurrence.class, BuildableOccurrence.class, Releasable.class, ChoiceMappable.class, ExpressionAssignable.class, IndependentExpressionAssignable.class},
		properties = {
				@GeneratedProperty(name="rotation1", type=double[].class, supportedAPI=SupportedAPI.PUBLIC, 
						accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE), 
						constraints=@PropertyConstraints(fixedArrayLength=3)),	
				@GeneratedProperty(name="rotation2", type=double[].class, supportedAPI=SupportedAPI.PUBLIC, 
						accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE), 
		                constraints=@PropertyConstraints(fixedArrayLength=3)),
				@GeneratedProperty(name="rotation3", type=double[].class, supportedAPI=SupportedAPI.PUBLIC, 
						accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE), 
		                constraints=@PropertyConstraints(fixedArrayLength=3)),
				@GeneratedProperty(name="translation", type=double[].class, supportedAPI=SupportedAPI.PUBLIC, 
						accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE), 
		                constraints=@PropertyConstraints(fixedArrayLength=3)),
				@GeneratedProperty(name="hasTransform", type=boolean.class),
				@GeneratedProperty(name="buildStatus", type=BuildStatus.class, supportedAPI=SupportedAPI.PUBLIC),
				@GeneratedProperty(name="componentID", type=Integer.class, supportedAPI=SupportedAPI.PUBLIC, javaDoc="The integer identifier specifying the owner CAD Document's component id."),
				@GeneratedProperty(name = "quantity", type = Quantity.class, 
	    				supportedAPI=SupportedAPI.PUBLIC, 
	    				accessors = @PropertyAccessors(setExceptions = {}),
	    				constraints = @PropertyConstraints(required = true),
	    				columnProperties = @ColumnProperties(columnName="C") )

		},
		versions = {761838992108053978L, 6792485249319614263L}, depthLock=5)

public final class PartUsesOccurrence extends _PartUsesOccurrence {
	
	static final long serialVersionUID = 1;

	
	// Yields text shaped like <oid=..., identifier=..., name=...>; an object that is not yet
	// persistent has no object identifier, so its canonical class name fills the oid slot.
	@Override
	public String toString() {
		StringBuilder output = new StringBuilder();
		output.append("<oid=");
		if (PersistenceHelper.isPersistent(this)) {
			output.append(PersistenceHelper.getObjectIdentifier(this).toString());
		}
		else {
			output.append(this.getClass().getCanonicalName());
		}
		output.append(", identifier="+getUsesOccurrenceIdentifier());
		output.append(", name="+getName());
		output.append(">");
		
		return output.toString();
	}


	
	// Rotation rows become the upper-left 3x3 block and translation the fourth column, with scale
	// 1.0 and bottom row 0, 0, 0, 1. All four arrays must be non-null; after clearTransform they
	// hold zeros, so the block is all zero, not the identity.
	public Matrix4d toMatrix4d() {
		
		Matrix3d m1 = new Matrix3d(
				rotation1[0], rotation1[1], rotation1[2], 
				rotation2[0], rotation2[1], rotation2[2], 
				rotation3[0], rotation3[1], rotation3[2]);
		Vector3d v1 = new Vector3d(translation[0], translation[1], translation[2]);
		
		Matrix4d result = new Matrix4d(m1, v1, 1.0);
				
		return result;
	}
	
	/**
	 * Sets the transform values from the indicated <code>Matrix4d</code>.
	 * @param transform the <code>Matrix4d</code> object with the new value.
	 */
	public void setTransform(Matrix4d transform) {
		Matrix3d m3 = new Matrix3d();
		// getRotationScale copies the 3x3 block including any scale, and toMatrix4d rebuilds with
		// scale 1.0, so a round trip keeps the upper three rows of the matrix unchanged.
		transform.getRotationScale(m3);
		
		rotation1 = new double[3];
		m3.getRow(0, rotation1);
		rotation2 = new double[3];
		m3.getRow(1, rotation2);
		rotation3 = new double[3];
		m3.getRow(2, rotation3);
		
		Vector3d v1 = new Vector3d();
		transform.get(v1);
		translation = new double[3];
		translation[0] = v1.x;
		translation[1] = v1.y;
		translation[2] = v1.z;
		
		// Set for any matrix, even the identity, so after this call isPlaceholder returns false.
		hasTransform = true;
		
	}

	/**
	 * Clears the transform.
	 * @exception wt.util.WTPropertyVetoException
	 */
	public void clearTransform() throws WTPropertyVetoException{
		
		// Arrays are replaced with zero-filled ones rather than null, so toMatrix4d still works
		// after a clear.
		rotation1 = new double[3];
		rotation2 = new double[3];
		rotation3 = new double[3];
		
		translation = new double[3];
		
		hasTransform = false;
	}

	public static PartUsesOccurrence newPartUsesOccurrence(PartUsesOccurrence occurrence) throws WTException, WTPropertyVetoException {
		PartUsesOccurrence newbie = new PartUsesOccurrence();
		newbie.initialize(occurrence);
		return newbie;
	}

	
	// Copies name, link, context, transform and build status from the source; identifiers,
	// quantity and componentID are not set by this method. A null source throws the unchecked
	// WTRuntimeException.
	protected void initialize(PartUsesOccurrence occurrence) throws WTException, WTPropertyVetoException {
		if (occurrence == null) {
			throw new WTRuntimeException("A " + CLASSNAME + " object cannot be initialized from a null PartUsesOccurrence");
		}

		// The hasTransform flag is copied after setTransform, which sets it, so a copy of a
		// placeholder stays a placeholder.
		setName(occurrence.getName());
		setLink(occurrence.getLink());
		setContext(occurrence.getContext());
		// Going through toMatrix4d and setTransform gives the copy newly allocated arrays rather
		// than the source's.
		setTransform(occurrence.toMatrix4d());
		setHasTransform(occurrence.isHasTransform());
		// A source with no build status yields NOT_BUILT, so the copy never has a null status.
		if (occurrence.getBuildStatus() == null) {
			setBuildStatus(BuildStatus.NOT_BUILT);
		}
		else {
			setBuildStatus(occurrence.getBuildStatus());
		}
		
	}

	public static PartUsesOccurrence newPartUsesOccurrence(OccurrenceableLink occurrenceableLink) throws WTException, WTPropertyVetoException {
		PartUsesOccurrence newbie = new PartUsesOccurrence();
		newbie.initialize(occurrenceableLink);
		return newbie;
	}


	// The link is cast to WTPartUsageLink, so other OccurrenceableLink types fail with
	// ClassCastException; its getUsedBy value becomes the context. No name is set and the
	// transform is cleared, so the result is a placeholder until a name or transform is given.
	protected void initialize(OccurrenceableLink occurrenceableLink) throws WTException, WTPropertyVetoException {
		if (occurrenceableLink == null) {
			throw new WTRuntimeException("A " + CLASSNAME + " object cannot be initialized with a null OccurrenceableLink");
		}
		
		setLink(occurrenceableLink);
		setContext(((WTPartUsageLink) occurrenceableLink).getUsedBy());

		clearTransform();
		setBuildStatus(BuildStatus.NOT_BUILT);
	}

	public static PartUsesOccurrence newPartUsesOccurrence(OccurrenceableLink occurrenceableLink, Matrix4d transform) throws WTException, WTPropertyVetoException {
		PartUsesOccurrence newbie = new PartUsesOccurrence();
		newbie.initialize(occurrenceableLink, transform);
		return newbie;
	}

	
	// Same as the one-argument form but stores the given matrix, which raises hasTransform, so the
	// result is not a placeholder right after creation. Both arguments are checked before any
	// field is set.
	protected void initialize(OccurrenceableLink occurrenceableLink, Matrix4d transform) throws WTException, WTPropertyVetoException {
		if (occurrenceableLink == null) {
			throw new WTRuntimeException("A " + CLASSNAME + " object cannot be initialized with a null OccurrenceableLink");
		}
		if (transform == null) {
			throw new WTRuntimeException("A " + CLASSNAME + " object cannot be initialized with a null Matrix4d");
		}

		setLink(occurrenceableLink);
		setContext(((WTPartUsageLink) occurrenceableLink).getUsedBy());
		setTransform(transform);
		setBuildStatus(BuildStatus.NOT_BUILT);
	}


	// True only when hasTransform is false and the name is null or empty. Example: cleared
	// transform and name "" gives true; cleared transform and name "A1" gives false. The name is
	// not trimmed, so a name of one space counts as a real name.
	@Override
	public boolean isPlaceholder() {
		if (isHasTransform()) {
			return false;
		}
		if ( (getName() != null) && (! (new String("")).equals(getName()))) {
			return false;
		}
		return true;
	}
	
	
	// The name serves as identity and may be null on an occurrence built from a link.
	@Override
	public String getIdentity() { return getName(); }

	@Override
	public String getType() { return null; }

	public void checkAttributes() throws InvalidAttributeException { }

	// Fields are read in a fixed order that must match the writer; a change in order would
	// misassign every later field. buildStatus arrives as a string, resolved first through
	// EnumeratedTypeUtil and, if that throws WTInvalidParameterException, through
	// BuildStatus.toBuildStatus.
	boolean readVersion761838992108053978L(ObjectInput input, long version,	boolean isFaulting) throws IOException, ClassNotFoundException {
		String temp = (String) input.readObject();
		try {
			this.buildStatus = (BuildStatus) EnumeratedTypeUtil.toEnumeratedType(temp);
		} catch (WTInvalidParameterException e) {
			this.buildStatus = BuildStatus.toBuildStatus(temp);
		}
		this.componentID = (Integer) input.readObject();
		this.contextReference = (ObjectReference) input.readObject();
		this.hasTransform = input.readBoolean();
		this.linkReference = (ObjectReference) input.readObject();
		this.name = (String) input.readObject();
		this.quantity = (Quantity) input.readObject();
		this.rotation1 = (double []) input.readObject();
		this.rotation2 = (double []) input.readObject();
		this.rotation3 = (double []) input.readObject();
		this.sourceIdentification = (BuildReference) input.readObject();
		this.thePersistInfo = (PersistInfo) input.readObject();
		this.translation = (double []) input.readObject();
		this.usesOccurrenceDataIdentifier = input.readLong();
		this.usesOccurrenceIdentifier = input.readLong();
		// With a PDSObjectInput these two fields are not read and keep their current values.
		if (!(input instanceof PDSObjectInput)) {
			this.occurrenceDataVector = (Vector) input.readObject();
			this.pathOccurrence = (PathOccurrence) input.readObject();
		}

		return true;
	}

	// This layout has no buildStatus, componentID or quantity, so those fields keep whatever
	// values the instance already holds; the other fields follow the same order as the first
	// reader.
	boolean readVersion6792485249319614263L(ObjectInput input, long version,	boolean isFaulting) throws IOException, ClassNotFoundException {
		
		this.contextReference = (ObjectReference) input.readObject();
		this.hasTransform = input.readBoolean();
		this.linkReference = (ObjectReference) input.readObject();
		this.name = (String) input.readObject();
		this.rotation1 = (double []) input.readObject();
		this.rotation2 = (double []) input.readObject();
		this.rotation3 = (double []) input.readObject();
		this.sourceIdentification = (BuildReference) input.readObject();
		this.thePersistInfo = (PersistInfo) input.readObject();
		this.translation = (double []) input.readObject();
		this.usesOccurrenceDataIdentifier = input.readLong();
		this.usesOccurrenceIdentifier = input.readLong();
		if (!(input instanceof PDSObjectInput)) {
			this.occurrenceDataVector = (Vector) input.readObject();
			this.pathOccurrence = (PathOccurrence) input.readObject();
		}

		return true;
	    
	}

	/**
	 * Gets the Global Occurrence ID of this UsesOccurrence.
	 * @return the globally unique identifier for this UsesOccurrence.
	 */
	@Override
	public String getUsesOccurrenceGlobalId() throws WTRuntimeException {
		// A null or whitespace-only id triggers computeAndSetGlobalOccurrenceId, and the field is
		// returned after that call, so the result is whatever the service left in it.
		if ((this.usesOccurrenceGlobalId == null) || (this.usesOccurrenceGlobalId.trim().length()==0)) {
			OccurrenceHelper.service.computeAndSetGlobalOccurrenceId(this);
		}
		return usesOccurrenceGlobalId;
	}
	
}
