package wt.part;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import wt.build.BuildReference;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectReference;
import wt.introspection.PropertyDisplayName;
import wt.occurrence.PathOccurrence;
import wt.occurrence.UsesOccurrenceContext;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

/**
 * Base class of PartUsesOccurrence, a uses occurrence of a part
 * carrying a positioning transform, a build status and a quantity.
 * @see wt.part.PartUsesOccurrence
 */
public abstract class _PartUsesOccurrence implements wt.occurrence.UsesOccurrence, wt.build.BuildableOccurrence, wt.esi.Releasable, wt.option.ChoiceMappable, wt.option.ExpressionAssignable, wt.option.IndependentExpressionAssignable, Externalizable
{
  static final long serialVersionUID = 1;
/**
 * Resource bundle name for this class
 */
static final String RESOURCE = "wt.part.partResource";
/**
 * Fully qualified class name
 */
static final String CLASSNAME = wt.part.PartUsesOccurrence.class.getName();
/**
 * @serial Describes the positioning transform attribute.
 */
public static final String ROTATION1 = "rotation1";
/**
 * The datastore path stores exactly three components of each rotation row and of the translation.
 * A null array is stored as zeros, and a longer array has its extra entries dropped.
 */
double[] rotation1;
/**
 * @serial Describes the positioning transform attribute.
 */
public static final String ROTATION2 = "rotation2";
double[] rotation2;
/**
 * @serial Describes the positioning transform attribute.
 */
public static final String ROTATION3 = "rotation3";
double[] rotation3;
/**
 * @serial Describes the positioning transform attribute.
 */
public static final String TRANSLATION = "translation";
double[] translation;
/**
 * Identifies whether this occurrence has a positioning transform
 * attribute.
 * @serial Identifies whether this occurrence has a positioning transform.
 */
public static final String HAS_TRANSFORM = "hasTransform";
/**
 * Kept apart from the arrays. The arrays are stored and streamed whether or not this flag is set.
 */
boolean hasTransform;
/**
 * The build status of this occurrence.
 * @serial The build status of this occurrence.
 */
public static final String BUILD_STATUS = "buildStatus";
BuildStatus buildStatus;
/**
 * An optional identifier for the actual component referred to
 * by this occurrence.
 * @serial An optional identifier for the actual component referred to
 * by this occurrence.
 */
public static final String COMPONENT_ID = "componentID";
Integer componentID;
/**
 * The quantity of the data used by this use descriptor.
 * @serial  The quantity of the data used by this use
 *          occurrence descriptor.
 */
public static final String QUANTITY = "quantity";
Quantity quantity;
/**
 * Identifiers of this UsesOccurrence and of its data.
 */
long usesOccurrenceDataIdentifier;
long usesOccurrenceIdentifier;
/**
 * The Global Identifier used by objects implementing
 * the UsesOccurrence interface.
 */
static int USES_OCCURRENCE_GLOBAL_ID_UPPER_LIMIT = -1;
String usesOccurrenceGlobalId;
/**
 * The path occurrence that defines this uses occurrence.
 * @serial Path specification.
 */
PathOccurrence pathOccurrence;
/**
 * The occurrenceable link mapped by this use occurrence.
 */
ObjectReference linkReference;
/**
 * The occurrence context where the occurrence was first derived.
 */
ObjectReference contextReference;
/**
 * The name of this UsesOccurrence object.
 */
public static final String NAME = "name";
static int NAME_UPPER_LIMIT = -1;
String name;
/**
 * This is the data pertinent to this particular UsesOccurrence.
 * @serial This is the data pertinent to just this UsesOccurrence.
 */
Vector occurrenceDataVector;
/**
 * Each instance starts with its own PersistInfo. Both readers replace it with the value they read.
 */
wt.fc.PersistInfo thePersistInfo = new wt.fc.PersistInfo();
/**
 * The source identification of this UsesOccurrence's data.
 */
BuildReference sourceIdentification;
/**
 * The FederatableInfo associated with this object.
 */
FederatableInfo federatableInfo;
/**
 * An expression associated with this occurrence.
 */
static int EXPRESSION_DATA_UPPER_LIMIT = -1;
String expressionData;
/**
 * Provided and used by the Externalizable interface.
 * Allows for preservation of serialized state across versions.
 */
public static final long EXTERNALIZATION_VERSION_UID = 7247659288419028612L;
public boolean isHasTransform()
{
  return hasTransform;
}
public void setHasTransform(boolean hasTransform) throws wt.util.WTPropertyVetoException
{
  // Validation runs before the assignment, so a vetoed value leaves the previous one in place. The
  // same order holds in every validated setter here.
  hasTransformValidate(hasTransform);
  this.hasTransform = hasTransform;
}
void hasTransformValidate(boolean hasTransform) throws wt.util.WTPropertyVetoException
{
}
public BuildStatus getBuildStatus()
{
  return buildStatus;
}
public void setBuildStatus(BuildStatus buildStatus) throws wt.util.WTPropertyVetoException
{
  buildStatusValidate(buildStatus);
  this.buildStatus = buildStatus;
}
void buildStatusValidate(BuildStatus buildStatus) throws wt.util.WTPropertyVetoException
{
}
public Integer getComponentID()
{
  return componentID;
}
public void setComponentID(Integer componentID) throws wt.util.WTPropertyVetoException
{
  componentIDValidate(componentID);
  this.componentID = componentID;
}
void componentIDValidate(Integer componentID) throws wt.util.WTPropertyVetoException
{
}
/**
 * Returns the quantity of this occurrence.
 * @return the quantity of this occurrence.
 * @see wt.part.Quantity
 */
public Quantity getQuantity()
{
	return quantity;
}
/**
 * Sets the quantity of this occurrence.
 * @param newQuantity the new quantity
 * @see wt.part.Quantity
 */
public void setQuantity(Quantity newQuantity) 
{
	quantity = newQuantity;
}
public long getUsesOccurrenceDataIdentifier()
{
  return usesOccurrenceDataIdentifier;
}
public void setUsesOccurrenceDataIdentifier(long usesOccurrenceDataIdentifier) throws wt.util.WTPropertyVetoException
{
  usesOccurrenceDataIdentifierValidate(usesOccurrenceDataIdentifier);
  this.usesOccurrenceDataIdentifier = usesOccurrenceDataIdentifier;
}
void usesOccurrenceDataIdentifierValidate(long usesOccurrenceDataIdentifier) throws wt.util.WTPropertyVetoException
{
}
public long getUsesOccurrenceIdentifier()
{
  return usesOccurrenceIdentifier;
}
public void setUsesOccurrenceIdentifier(long usesOccurrenceIdentifier) throws wt.util.WTPropertyVetoException
{
  usesOccurrenceIdentifierValidate(usesOccurrenceIdentifier);
  this.usesOccurrenceIdentifier = usesOccurrenceIdentifier;
}
void usesOccurrenceIdentifierValidate(long usesOccurrenceIdentifier) throws wt.util.WTPropertyVetoException
{
}
public String getUsesOccurrenceGlobalId()
{
  return usesOccurrenceGlobalId;
}
public void setUsesOccurrenceGlobalId(String usesOccurrenceGlobalId) throws wt.util.WTPropertyVetoException
{
  usesOccurrenceGlobalIdValidate(usesOccurrenceGlobalId);
  this.usesOccurrenceGlobalId = usesOccurrenceGlobalId;
}
void usesOccurrenceGlobalIdValidate(String usesOccurrenceGlobalId) throws wt.util.WTPropertyVetoException
{
	// The limit is looked up once and cached in a static. Any value below 1, including the initial
	// -1, triggers the lookup again.
	if (USES_OCCURRENCE_GLOBAL_ID_UPPER_LIMIT < 1)
	{
		try
		{
			USES_OCCURRENCE_GLOBAL_ID_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(_PartUsesOccurrence.CLASSNAME).getPropertyDescriptor("usesOccurrenceGlobalId").getValue("UpperLimit")).intValue();
		}
		catch (wt.introspection.WTIntrospectionException e)
		{
			// When no introspection metadata is available, the limit falls back to 200 characters.
			USES_OCCURRENCE_GLOBAL_ID_UPPER_LIMIT = 200;
		}
	}
	// Null passes unchecked. Only a non-null value is measured against the limit.
	if (usesOccurrenceGlobalId != null && (!wt.fc.PersistenceHelper.checkStoredLength(usesOccurrenceGlobalId.toString(), USES_OCCURRENCE_GLOBAL_ID_UPPER_LIMIT, true)))
	{
		// The message reports the smaller of the limit and the per-column character capacity. With
		// a limit of 200 and a capacity of 100, it reports 100.
		throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20" ,new Object[] { new wt.introspection.PropertyDisplayName(_PartUsesOccurrence.CLASSNAME, "usesOccurrenceGlobalId"), String.valueOf(Math.min(USES_OCCURRENCE_GLOBAL_ID_UPPER_LIMIT,wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))} , new java.beans.PropertyChangeEvent(this, "usesOccurrenceGlobalId", this.usesOccurrenceGlobalId, usesOccurrenceGlobalId));
	}
}
public PathOccurrence getPathOccurrence()
{
  return pathOccurrence;
}
public void setPathOccurrence(PathOccurrence pathOccurrence)
{
  this.pathOccurrence = pathOccurrence;
}
public String getUsesName()
{
  try
  {
    // Any NullPointerException raised by getName, which subclasses may override, is turned into a
    // null result.
    return getName();
  }
  catch (NullPointerException e)
  {
    return null;
  }
}
public void setUsesName(String usesName) throws wt.util.WTPropertyVetoException
{
  // The uses name is the same field as name, so it goes through the same length check.
  setName(usesName);
}
/**
 * Get the OccurrenceableLink mapped by this UsesOccurrence.
 * @return OccurrenceableLink
 */
public wt.occurrence.OccurrenceableLink getLink()
{
  // A null reference yields null. Otherwise the reference is resolved and cast to
  // OccurrenceableLink.
  return linkReference != null ? (wt.occurrence.OccurrenceableLink)linkReference.getObject() : null;
}
/**
 * Get the link reference of the OccurrenceableLink mapped by
 * this UseOcurrence.
 * @return ObjectReference
 */
public ObjectReference getLinkReference()
{
  return linkReference;
}
/**
 * Set the OccurrenceableLink mapped by this UsesOccurrence.
 * @param link a valid OccurrenceableLink
 * @exception WTException
 * @exception WTPropertyVetoException
 */
public void setLink(wt.occurrence.OccurrenceableLink link) throws wt.util.WTPropertyVetoException, WTException
{
  // A null link becomes a null reference, which linkReferenceValidate rejects, so this call ends
  // in a veto.
  setLinkReference(link == null ? null : wt.fc.ObjectReference.newObjectReference(link));
}
/**
 * Set the OccurrenceableLink reference of the OccurrenceableLink mapped
 * by this UsesOccurrence.
 * @param linkReference a valid OccurrenceableLink reference
 * @exception WTPropertyVetoException
 */
public void setLinkReference(ObjectReference linkReference) throws wt.util.WTPropertyVetoException
{
  linkReferenceValidate(linkReference);
  this.linkReference = linkReference;
}
void linkReferenceValidate(ObjectReference linkReference) throws wt.util.WTPropertyVetoException
{
		// A null reference, or one with no referenced class, is vetoed with key "22".
		if (linkReference == null || linkReference.getReferencedClass() == null)
		{
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "linkReference") }, new PropertyChangeEvent(this, "linkReference", this.linkReference, this.linkReference));
		}
		else if (linkReference != null && linkReference.getReferencedClass() != null)
		{
			// The referenced class must be OccurrenceableLink or a subtype, else the value is
			// vetoed with key "35".
			if(!wt.occurrence.OccurrenceableLink.class.isAssignableFrom(linkReference.getReferencedClass()))
				throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "linkReference"), "ObjectReference" },  new PropertyChangeEvent(this, "linkReference", this.linkReference, this.linkReference));
		}
}
/**
 * Get the UsesOccurrenceContext where this occurrence was first derived.
 * @return UsesOccurrenceContext
 */
public wt.occurrence.UsesOccurrenceContext getContext()
{
  return contextReference != null ? (wt.occurrence.UsesOccurrenceContext)contextReference.getObject() : null;
}
/**
 * Get the context reference of the UsesOccurrenceContext where this
 * occurrence was first derived.
 * @return ObjectReference
 */
public ObjectReference getContextReference()
{
  return contextReference;
}
/**
 * Set the UsesOccurrenceContext where this occurrence was first derived.
 * @param context a valid UsesOccurrenceContext
 * @exception WTPropertyVetoException
 * @exception WTException
 */
public void setContext(wt.occurrence.UsesOccurrenceContext context) throws wt.util.WTPropertyVetoException, WTException
{
  // A null context becomes a null reference and is vetoed by contextReferenceValidate.
  setContextReference(context == null ? null : ObjectReference.newObjectReference(context));
}
/**
 * Set the UsesOccurrenceContext reference of the UsesOccurrence
 * context where this occurrence first was derived.
 * @param contextReference a valid UsesOccurrenceContext reference
 * @exception WTPropertyVetoException
 */
public void setContextReference(ObjectReference contextReference) throws wt.util.WTPropertyVetoException
{
  contextReferenceValidate(contextReference);
  this.contextReference = contextReference;
}
void contextReferenceValidate(ObjectReference contextReference) throws wt.util.WTPropertyVetoException
{
		// The same rules as for the link reference apply, here requiring a UsesOccurrenceContext.
		if (contextReference == null || contextReference.getReferencedClass() == null)
		{
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "contextReference") }, new PropertyChangeEvent(this, "contextReference", this.contextReference, this.contextReference));
		}
		else if (contextReference != null && contextReference.getReferencedClass() != null)
		{
			if(!UsesOccurrenceContext.class.isAssignableFrom(contextReference.getReferencedClass()))
				throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "contextReference"), "ObjectReference" },  new PropertyChangeEvent(this, "contextReference", this.contextReference, this.contextReference));
		}
}
public String getName()
{
  return name;
}
public void setName(String name) throws wt.util.WTPropertyVetoException
{
  nameValidate(name);
  this.name = name;
}
void nameValidate(String name) throws wt.util.WTPropertyVetoException
{
	if (NAME_UPPER_LIMIT < 1)
	{
		try
		{
			NAME_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(_PartUsesOccurrence.CLASSNAME).getPropertyDescriptor("name").getValue("UpperLimit")).intValue();
		}
		catch (wt.introspection.WTIntrospectionException e)
		{
			NAME_UPPER_LIMIT = 200;
		}
	}
	// Null names pass, and non-null ones are checked against the cached limit.
	if (name != null && (!wt.fc.PersistenceHelper.checkStoredLength(name.toString(), NAME_UPPER_LIMIT, true)))
	{
		throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20" ,new Object[] { new wt.introspection.PropertyDisplayName(_PartUsesOccurrence.CLASSNAME, "name"), String.valueOf(Math.min(NAME_UPPER_LIMIT,wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))} , new java.beans.PropertyChangeEvent(this, "name", this.name, name));
	}
}
public Vector getOccurrenceDataVector()
{
  return occurrenceDataVector;
}
public void setOccurrenceDataVector(Vector occurrenceDataVector) throws wt.util.WTPropertyVetoException
{
  occurrenceDataVectorValidate(occurrenceDataVector);
  // The vector is kept by reference, so later changes by the caller show through the getter.
  this.occurrenceDataVector = occurrenceDataVector;
}
void occurrenceDataVectorValidate(Vector occurrenceDataVector) throws wt.util.WTPropertyVetoException
{
}
public wt.fc.PersistInfo getPersistInfo()
{
  return thePersistInfo;
}
public void setPersistInfo(wt.fc.PersistInfo thePersistInfo)
{
  this.thePersistInfo = thePersistInfo;
}
public BuildReference getSourceIdentification()
{
  return sourceIdentification;
}
public void setSourceIdentification(BuildReference sourceIdentification) throws wt.util.WTPropertyVetoException
{
  sourceIdentificationValidate(sourceIdentification);
  this.sourceIdentification = sourceIdentification;
}
void sourceIdentificationValidate(BuildReference sourceIdentification) throws wt.util.WTPropertyVetoException
{
}
public FederatableInfo getFederatableInfo()
{
  return federatableInfo;
}
public void setFederatableInfo(FederatableInfo federatableInfo) throws wt.util.WTPropertyVetoException
{
  federatableInfoValidate(federatableInfo);
  this.federatableInfo = federatableInfo;
}
void federatableInfoValidate(FederatableInfo federatableInfo) throws wt.util.WTPropertyVetoException
{
		// Null is always vetoed, so this field cannot be cleared through the setter.
		if (federatableInfo == null)
		{
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "federatableInfo") }, new PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, federatableInfo));
		}
}
public String getExpressionData()
{
  return expressionData;
}
public void setExpressionData(String expressionData) throws wt.util.WTPropertyVetoException
{
  expressionDataValidate(expressionData);
  this.expressionData = expressionData;
}
void expressionDataValidate(String expressionData) throws wt.util.WTPropertyVetoException
{
}
public String toString()
{
  // Returns only the class name, so every instance prints the same.
  return getConceptualClassname();
}
/**
 * @return String the fully qualified name of the conceptual class.
 */
public String getConceptualClassname()
{
  return CLASSNAME;
}
/**
 * Return ClassInfo metadata for the class represented by this object.
 */
public wt.introspection.ClassInfo getClassInfo()
throws wt.introspection.WTIntrospectionException
{
    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
}
/**
 * Get the type of this class: its display name, or the unqualified
 * class name when no metadata is available.
 * @return String the type of the class.
 * @see wt.introspection.ClassInfo
 **/
public String getType()
{
    try {
        return this.getClassInfo().getDisplayName();
    } catch (wt.introspection.WTIntrospectionException e) {
        // Falls back to the text after the last dot, e.g. "wt.part.PartUsesOccurrence" gives
        // "PartUsesOccurrence".
        return wt.util.WTStringUtilities.tail(this.getConceptualClassname(), '.');
    }
}
public boolean equals(Object obj)
{
  // Equality and hashCode both delegate to PersistenceHelper and must stay paired.
  return wt.fc.PersistenceHelper.equals(this, obj);
}
public int hashCode()
{
  return wt.fc.PersistenceHelper.hashCode(this);
}
/**
 * If the argument is a PDSObjectOutput then only the persisted fields of this
 * PartUsesOccurrence are written. Otherwise federatableInfo, occurrenceDataVector
 * and pathOccurrence are written as well.
 */
public void writeExternal(ObjectOutput output) throws IOException
{
  // The version goes first, so readExternal can choose a reader before touching any field.
  output.writeLong(EXTERNALIZATION_VERSION_UID);
  // The enum is streamed as its string value, and a null status is written as null.
  output.writeObject( buildStatus == null ? null : buildStatus.getStringValue() );
  // This order must match readVersion7247659288419028612L field by field. Any change misaligns
  // every later read.
  output.writeObject(componentID);
  output.writeObject(contextReference);
  output.writeObject(expressionData);
  output.writeBoolean(hasTransform);
  output.writeObject(linkReference);
  output.writeObject(name);
  output.writeObject(quantity);
  output.writeObject(rotation1);
  output.writeObject(rotation2);
  output.writeObject(rotation3);
  output.writeObject(sourceIdentification);
  output.writeObject(thePersistInfo);
  output.writeObject(translation);
  output.writeLong(usesOccurrenceDataIdentifier);
  output.writeObject(usesOccurrenceGlobalId);
  output.writeLong(usesOccurrenceIdentifier);

	// These three fields travel only on non-PDS streams. The reader makes the same check on
	// PDSObjectInput, and both sides must agree.
	if (!(output instanceof wt.pds.PDSObjectOutput))
	{
		output.writeObject(federatableInfo);
		output.writeObject(occurrenceDataVector);
		output.writeObject(pathOccurrence);
	}
}
public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
{
  long input_serialVersionUID = input.readLong();
  // The cast requires this object to be a PartUsesOccurrence. Any other subclass fails with
  // ClassCastException.
  readVersion((PartUsesOccurrence) this, input, input_serialVersionUID, false, false);
}
public void writeExternal(wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException
{
  // The store path writes toString, while the stream path writes getStringValue. The reader tries
  // the constrained enum first.
  output.setString("buildStatus", buildStatus==null?null:buildStatus.toString());
  output.setIntObject("componentID", componentID);
  output.writeObject("contextReference", contextReference, wt.fc.ObjectReference.class, true);
  output.setInlineObject("expressionData", "blob$expressionData", expressionData);
  output.setBoolean("hasTransform", hasTransform);
  output.writeObject("linkReference", linkReference, wt.fc.ObjectReference.class, true);
  output.setString("name", name);
  output.writeObject("quantity", quantity, Quantity.class, true );
  // Storing replaces a null array on this object with zeros, so the object is changed as a side
  // effect.
  if (rotation1 == null) rotation1 = new double[3];
  // Each array must have at least three elements, or storing fails with an index exception.
  output.setDouble("rotation1[0]",rotation1[0]);
  output.setDouble("rotation1[1]",rotation1[1]);
  output.setDouble("rotation1[2]",rotation1[2]);
  if (rotation2 == null) rotation2 = new double[3];
  output.setDouble("rotation2[0]",rotation2[0]);
  output.setDouble("rotation2[1]",rotation2[1]);
  output.setDouble("rotation2[2]",rotation2[2]);
  if (rotation3 == null) rotation3 = new double[3];
  output.setDouble("rotation3[0]",rotation3[0]);
  output.setDouble("rotation3[1]",rotation3[1]);
  output.setDouble("rotation3[2]",rotation3[2]);
  output.writeObject("sourceIdentification", sourceIdentification, BuildReference.class, false);
  output.writeObject("thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true);
  if (translation == null) translation = new double[3];
  output.setDouble("translation[0]",translation[0]);
  output.setDouble("translation[1]",translation[1]);
  output.setDouble("translation[2]",translation[2]);
  output.setLong("usesOccurrenceDataIdentifier", usesOccurrenceDataIdentifier);
  output.setString("usesOccurrenceGlobalId", usesOccurrenceGlobalId);
  output.setLong("usesOccurrenceIdentifier", usesOccurrenceIdentifier);
}
public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException
{
  String buildStatus_string = input.getString("buildStatus");
  // A null column leaves buildStatus with whatever value it held before.
  if (buildStatus_string !=null)
  {
    // The constrained-enum lookup may return null. In that case the plain BuildStatus conversion
    // is used.
    this.buildStatus = (BuildStatus)(wt.introspection.ClassInfo.getConstrainedEnum(this.getClass(), "buildStatus", buildStatus_string));
    if (this.buildStatus == null)
    {
      this.buildStatus = BuildStatus.toBuildStatus(buildStatus_string);
    }
  }
  componentID = input.getIntObject("componentID");
  contextReference = (ObjectReference) input.readObject("contextReference", contextReference, wt.fc.ObjectReference.class, true);
  expressionData = (String) input.getInlineObject("expressionData","blob$expressionData");
  hasTransform = input.getBoolean("hasTransform");
  linkReference = (ObjectReference) input.readObject("linkReference", linkReference, wt.fc.ObjectReference.class, true);
  name = input.getString("name");
  quantity = (Quantity) input.readObject("quantity", quantity, Quantity.class, true );
  // Fresh three-element arrays are made on every read, so an array stored as zeros comes back as
  // zeros, not null.
  rotation1 = new double[3];
  rotation1[0] = input.getDouble("rotation1[0]");
  rotation1[1] = input.getDouble("rotation1[1]");
  rotation1[2] = input.getDouble("rotation1[2]");
  rotation2 = new double[3];
  rotation2[0] = input.getDouble("rotation2[0]");
  rotation2[1] = input.getDouble("rotation2[1]");
  rotation2[2] = input.getDouble("rotation2[2]");
  rotation3 = new double[3];
  rotation3[0] = input.getDouble("rotation3[0]");
  rotation3[1] = input.getDouble("rotation3[1]");
  rotation3[2] = input.getDouble("rotation3[2]");
  sourceIdentification = (BuildReference) input.readObject("sourceIdentification", sourceIdentification, BuildReference.class, false);
  thePersistInfo = (wt.fc.PersistInfo) input.readObject("thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true);
  translation = new double[3];
  translation[0] = input.getDouble("translation[0]");
  translation[1] = input.getDouble("translation[1]");
  translation[2] = input.getDouble("translation[2]");
  usesOccurrenceDataIdentifier = input.getLong("usesOccurrenceDataIdentifier");
  usesOccurrenceGlobalId = input.getString("usesOccurrenceGlobalId");
  // federatableInfo, occurrenceDataVector and pathOccurrence are not read from the store and keep
  // their prior values.
  usesOccurrenceIdentifier = input.getLong("usesOccurrenceIdentifier");
}
boolean readVersion7247659288419028612L(ObjectInput input, long input_serialVersionUID, boolean passThru) throws IOException, ClassNotFoundException
{
  // The fields are read in exactly the order writeExternal(ObjectOutput) writes them.
  String buildStatus_string = (String) input.readObject();
  try
  {
    // If the string is not a registered enumerated type, conversion falls back to
    // BuildStatus.toBuildStatus.
    this.buildStatus = (BuildStatus)(EnumeratedTypeUtil.toEnumeratedType(buildStatus_string));
  }
  catch (WTInvalidParameterException e)
  {
    this.buildStatus = BuildStatus.toBuildStatus(buildStatus_string);
  }
  componentID = (Integer) input.readObject();
  contextReference = (ObjectReference) input.readObject();
  expressionData = (String) input.readObject();
  hasTransform = input.readBoolean();
  linkReference = (ObjectReference) input.readObject();
  name = (String) input.readObject();
  quantity = (Quantity) input.readObject();
  rotation1 = (double[]) input.readObject();
  rotation2 = (double[]) input.readObject();
  rotation3 = (double[]) input.readObject();
  sourceIdentification = (BuildReference) input.readObject();
  thePersistInfo = (wt.fc.PersistInfo) input.readObject();
  translation = (double[]) input.readObject();
  usesOccurrenceDataIdentifier = input.readLong();
  usesOccurrenceGlobalId = (String) input.readObject();
  usesOccurrenceIdentifier = input.readLong();

	// Mirrors the writer: the extra fields are present only on non-PDS streams.
	if (!(input instanceof wt.pds.PDSObjectInput))
	{
		federatableInfo = (wt.ufid.FederatableInfo) input.readObject();
		occurrenceDataVector = (java.util.Vector) input.readObject();
		pathOccurrence = (wt.occurrence.PathOccurrence) input.readObject();
	}
	return true;
}
/**
 Reads the stream according to its externalization version; unknown
 versions are handed to readOldVersion.
 */
protected boolean readVersion(PartUsesOccurrence occurrence, ObjectInput input, long input_serialVersionUID, boolean passThru, boolean pathUnlocated) throws IOException, ClassNotFoundException
{
     int intTempValue;
  // The current version is read here. The two older known versions are handled by
  // PartUsesOccurrence.
  if( input_serialVersionUID == 7247659288419028612L ) 
    return readVersion7247659288419028612L(input,input_serialVersionUID, pathUnlocated );

  if( input_serialVersionUID == 761838992108053978L )
	return (( wt.part.PartUsesOccurrence)this).readVersion761838992108053978L( input, input_serialVersionUID, pathUnlocated );

  if( input_serialVersionUID == 6792485249319614263L )
	return (( wt.part.PartUsesOccurrence)this).readVersion6792485249319614263L( input, input_serialVersionUID, pathUnlocated );

	// Any other version goes to readOldVersion, which subclasses may override to accept more
	// formats.
	boolean result = readOldVersion ( input, input_serialVersionUID, passThru, pathUnlocated );
	// A blob read from the datastore in an older format is flagged so it is rewritten in the
	// current one.
	if ( input instanceof wt.pds.PDSObjectInput )
	{
		wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	}
	return result;
    }
    boolean readOldVersion ( ObjectInput input, long uid, boolean passThru, boolean pathUnlocated ) throws IOException, ClassNotFoundException
    {
        // By default an unknown version is rejected, and the message carries both the stream UID
        // and the local UID.
        throw new InvalidClassException(CLASSNAME , "Local class not compatible: stream classdesc externalizationVersionUID=" + uid + " local class externalizationVersionUID="  + EXTERNALIZATION_VERSION_UID );
    }
}
