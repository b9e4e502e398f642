/*
 * Persistent, managed baseline identified by an upper-case number and a name, with an optional
 * description and a link to a top object. New instances come from newManagedBaseline, which runs
 * the inherited initialize, and getIdentificationObject wraps the baseline in a
 * ManagedBaselineIdentity holding its number and name. Most of the code restores older
 * externalized forms: readOldVersion checks the stream's version UID against two legacy constants
 * and reads their shorter field lists, or else hands off to the generated reader chain, while the
 * two readVersion_ methods read the layouts in the annotation's versions array.
 */
package wt.vc.baseline;

import com.ptc.windchill.annotations.metadata.Changeable;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.StringCase;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.IdentityAccessControlled;
import wt.enterprise.Managed;
import wt.facade.persistedcollection.PersistedCollectable;
import wt.fc.IdentificationObject;
import wt.fc.ObjectReference;
import wt.iba.value.AttributeContainer;
import wt.inf.container.WTContainerRef;
import wt.locks.Lock;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.projmgmt.deliverable.SubjectOfDeliverable;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;

@GenAsPersistable(
	superClass=Managed.class,
	interfaces={
		Baseline.class,
		Federatable.class,
		IdentityAccessControlled.class,
		ManagedBaselineTypeInterface.class,
		PersistedCollectable.class,
		AbstractBaseline.class,
		SubjectOfDeliverable.class
	},
	extendable=true,
	properties={
		@GeneratedProperty(
			name="number",
			type=String.class,
			javaDoc="Unique identifier.",
			columnProperties=@ColumnProperties(index=true, columnName="BaselineNumber"),
			constraints=@PropertyConstraints(
				changeable= Changeable.VIA_OTHER_MEANS,
				stringCase= StringCase.UPPER_CASE
			),
			supportedAPI=SupportedAPI.PUBLIC
		),
		@GeneratedProperty(
			name="name",
			type=String.class,
			javaDoc="Descriptive name.",
			columnProperties=@ColumnProperties(persistent=true),
			constraints=@PropertyConstraints(
				changeable= Changeable.VIA_OTHER_MEANS
				),
			supportedAPI=SupportedAPI.PUBLIC
		),
		@GeneratedProperty(
			name="description",
			type=String.class,
			javaDoc="Description of the purpose or use of this Baseline.",
			constraints=@PropertyConstraints(upperLimit=4000),
			supportedAPI=SupportedAPI.PUBLIC
		)
	},
	foreignKeys={
		@GeneratedForeignKey(
			name="BaselineTopObjLink",
			myRole=@MyRole(name="topForBaseline"),
			foreignKeyRole=@ForeignKeyRole(
				name="topObject",
				type=wt.vc.baseline.Baselineable.class,
				supportedAPI=SupportedAPI.PUBLIC
			),
			myRoleIsRoleA=false
		)
	},
	iconProperties=@IconProperties(
		standardIcon="netmarkets/images/baseline.gif",
		openIcon="netmarkets/images/baseline.gif"
	),
	tableProperties=@TableProperties(
		compositeIndex1="+upper(name)"
	),
	versions={-3932827367806281375L, -6799293740538619438L}
)
public class ManagedBaseline extends _ManagedBaseline {

	static final long serialVersionUID =  1;

	protected final static long R50_EXTERNALIZATION_VERSION_UID   =    -4970018944528438976L;
	protected final static long R70_EXTERNALIZATION_VERSION_UID   =    -526715811338149274L;


	private transient ManagedBaselineIdentity idObject=null;
	private static final Logger logger = LogR.getLogger(ManagedBaseline.CLASSNAME);


	// Returns whether the nested version path was taken; both legacy branches return true without
	// reading a nested UID, and the fallback returns whatever the parent reader reports.
	@Override
	boolean readOldVersion(ObjectInput input, long EVUID, boolean isLocallyDefined, boolean isLocallyIdentical)
			throws IOException, ClassNotFoundException {
		boolean wasNestedEVUIDUsed = true;

		if(EVUID == R70_EXTERNALIZATION_VERSION_UID) {
			// Unless the local layout matches the stream's, the parent class fields come first in
			// the stream and must be consumed before this class's own fields.
			if(!isLocallyIdentical) {
				super_readExternal_ManagedBaseline(input);
			}

			// Reads must follow the R70 write order exactly: container, description, lock, name,
			// number; any other order assigns values to the wrong fields or fails a cast.
			containerReference = (WTContainerRef)input.readObject();
			description= (String)input.readObject();
			lock=(Lock)input.readObject();
			name= (String)input.readObject();
			number= (String)input.readObject();

			// Streams read through PDSObjectInput carry no federation info, so it is read only
			// from other inputs.
			if(!(input instanceof wt.pds.PDSObjectInput)) {
				federatableInfo = (FederatableInfo)input.readObject();
			}

            // Fields missing from this layout keep their default values, and the warning names
            // them so the partly restored object can be recognised.
            logger.setLevel(Level.WARN);
            logger.warn("Reading an old version of the object with uid " + R70_EXTERNALIZATION_VERSION_UID + ". " +
                    "The following fields that do not exist in this object will be in an uninitialized state: " +
                    "dirty, strict, topObjectReference, typeDefinitionReference.");

		} else if(EVUID == R50_EXTERNALIZATION_VERSION_UID) {
			if(!isLocallyIdentical) {
				super_readExternal_ManagedBaseline(input);
			}

			description= (String)input.readObject();
			lock=(Lock)input.readObject();
			name= (String)input.readObject();
			number= (String)input.readObject();

            logger.setLevel(Level.WARN);
            logger.warn("Reading an old version of the object with uid " + R50_EXTERNALIZATION_VERSION_UID + ". " +
                    "The following fields that do not exist in this object will be in an uninitialized state: " +
					"containerReference, dirty, strict, topObjectReference, typeDefinitionReference.");

		} else if(isLocallyIdentical){
			// A UID that matches neither legacy constant cannot be read while the local class is
			// identical, so deserialization stops here with InvalidClassException.
			throw new InvalidClassException (CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + EVUID +
					" local class externalizationVersionUID=" + -6840598184985539703L);
		} else {
			// Any other UID goes to the generated parent reader, called as neither locally defined
			// nor identical.
			wasNestedEVUIDUsed = super_readVersion_ManagedBaseline(this, input, EVUID, false, false);

			// If that reader used the nested path, this class is not locally defined and the UID
			// is not the current one, another version UID is read from the stream and dispatched
			// again through readVersion.
			if(wasNestedEVUIDUsed && !isLocallyDefined && EVUID != EXTERNALIZATION_VERSION_UID) {
				//CHECKSTYLE:OFF
				readVersion(this, input, input.readLong(), false, true);
				//CHECKSTYLE:ON
			}
		}

		return wasNestedEVUIDUsed;
	}

	@Override
	protected void initialize() throws WTException {
		super.initialize();
	}

	@Override
	public String getIdentity(){
		// Builds "name - number"; for example name Pump and number 0000123 give "Pump - 0000123",
		// a null number returns the name alone, and a null name with that number gives "null -
		// 0000123".
		String nameNum=name;
		if(number!=null) {
			nameNum+=" - " + number;
		}
		return nameNum;
	}

	public static ManagedBaseline newManagedBaseline() throws WTException{
		ManagedBaseline instance = new ManagedBaseline();
		instance.initialize();
		return instance;
	}

	@Override
	public IdentificationObject getIdentificationObject() throws WTException {
		// Builds a new identity on each call, holding a copy of the current number and name rather
		// than a live view of this baseline.
		return ManagedBaselineIdentity.newManagedBaselineIdentity(this);
	}

	@Override
	public TypeDefinitionInfo getTypeDefinitionInfo() {
		// Returns null, as do getValue and getFlexTypeIdPath below, and setValue ignores its
		// arguments, so these methods expose no type info, value or flex path.
		return null;
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public void setValue(String attributePath, String value) {
	}

	@Override
	public String getFlexTypeIdPath() {
		return null;
	}

	// Reads the fullest layout, including the type definition reference, plus federation info and
	// the attribute container for non-PDS streams; parent fields come first unless the class is
	// locally defined.
	boolean readVersion_3932827367806281375L(ObjectInput aStream, long EVUID, boolean isLocallyDefined) throws IOException, ClassNotFoundException {
		if(!isLocallyDefined){
			super_readExternal_ManagedBaseline(aStream);
		}
		containerReference = (WTContainerRef)aStream.readObject();
		description = ((String) aStream.readObject());
		dirty = aStream.readBoolean();
		lock = ((Lock) aStream.readObject());
		name = ((String) aStream.readObject());
		number = ((String) aStream.readObject());
		strict = aStream.readBoolean();
		topObjectReference = ((ObjectReference) aStream.readObject());
		typeDefinitionReference = ((TypeDefinitionReference) aStream.readObject());
		if(!(aStream instanceof wt.pds.PDSObjectInput)) {
			federatableInfo = ((FederatableInfo) aStream.readObject());
			theAttributeContainer = ((AttributeContainer) aStream.readObject());
		}
		return true;
	}

	// Same leading fields in the same order as the reader above, but this layout has no type
	// definition reference and no attribute container, so both keep their defaults.
	boolean readVersion_6799293740538619438L(ObjectInput aStream, long EVUID, boolean isLocallyDefined) throws IOException, ClassNotFoundException {
		if(!isLocallyDefined){
			super_readExternal_ManagedBaseline(aStream);
		}
		containerReference = (WTContainerRef)aStream.readObject();
		description = ((String) aStream.readObject());
		dirty = aStream.readBoolean();
		lock = ((Lock) aStream.readObject());
		name = ((String) aStream.readObject());
		number = ((String) aStream.readObject());
		strict = aStream.readBoolean();
		topObjectReference = ((ObjectReference) aStream.readObject());
		if(!(aStream instanceof wt.pds.PDSObjectInput)) {
			federatableInfo = ((FederatableInfo) aStream.readObject());
		}

        logger.setLevel(Level.WARN);
        logger.warn("Reading an old version of the object with uid " + -6799293740538619438L  + ". " +
                "The following fields that do not exist in this object will be in an uninitialized state: " +
                "typeDefinitionReference.");

		return true;
	}
}
