package wt.part.build;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.sql.SQLException;

import wt.build.BuildReference;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * 
 * This class stored objects that have been deleted from a state that is pending to be built and restores them or holds
 * them as references if they will be replaced or deleted at a later date. Included attributes are the source
 * identification, the child part master, the parent assembly and the uses occurrence identifier. These parent
 * assemblies holds the uses link and either uses occurrence not supplied by the CAD document, or the uses link and uses
 * occurrence(s) that were not updated via the CAD document.
 **/
public abstract class _DeletedBuildReference implements Persistable, Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.part.build.buildResource";
	static final String CLASSNAME = DeletedBuildReference.class.getName();

	/**
	 *  The reference to the class holding the uses link and/or its uses occurrences.
	 * At the source level, this is the identified CAD document that this underlying part associates to.
	 * 
	 *     1:Many relationship
	 * @see DeletedBuildReference
	**/    
	public static final String SOURCE_IDENTIFICATION = "sourceIdentification";
	/**
	 * No constraint applies. The validator below is empty, so null or any BuildReference is
	 * accepted.
	 */
	wt.build.BuildReference sourceIdentification;

	/**
	 * Source CAD document, if any, used to build the WTPart from.
	 * 
	 *
	**/
	public wt.build.BuildReference getSourceIdentification()
	{
		return sourceIdentification;
	}

	/**
	 * Source CAD document, if any, used to build the WTPart from.
	 * 
	 *
	**/
	public void setSourceIdentification(wt.build.BuildReference sourceIdentification)
		throws wt.util.WTPropertyVetoException
	{
		sourceIdentificationValidate(sourceIdentification);
		this.sourceIdentification = sourceIdentification;
	}

	void sourceIdentificationValidate(wt.build.BuildReference inSourceIdentification)
		throws wt.util.WTPropertyVetoException
	{
	}

	/**
	 * CAD synchronization state, after process was performed.
	 * 
	 *
	**/
	static int CAD_SYNCHRONIZED_UPPER_LIMIT = -1;
	public static final String CAD_SYNCHRONIZED = "cadSynchronized";
	/**
	 * Starts at the enumeration default rather than null. A null column on datastore retrieve
	 * leaves whatever value is already here.
	 */
	DBRCADSynchronized cadSynchronized = DBRCADSynchronized.getDBRCADSynchronizedDefault();

	/**
	 * CAD synchronization state, after process was performed.
	 * 
	 *
	**/
	public DBRCADSynchronized getCadSynchronized()
	{
		return cadSynchronized;
	}

	/**
	 * CAD synchronization state, after process was performed.
	 * 
	 *
	**/
	public void setCadSynchronized(DBRCADSynchronized cadSynchronized)
	{
		// Unlike the other setters, this runs no veto check. Null is accepted and is written as
		// null in both the stream and the datastore.
		this.cadSynchronized = cadSynchronized;
	}

	/**
	 *  The usesOccurrenceIdentifier is usually displayed and is equivalent to the "SPIL" in CADDS. This should
	 * be a 1:1 relationship between Uses Link and Uses Occurrence(s), and is usually only a 1:0/1 relationship
	 * with unlimited Occurrences.
	 * 
	 *     1:Many relationship
	 * @see DeletedBuildReference
	**/    
	public static final String USES_OCCURRENCE_IDENTIFIER = "usesOccurrenceIdentifier";
	/**
	 * Defaults to 0 until set.
	 */
	long usesOccurrenceIdentifier;

	/**
	 * 
	 *  The usesOccurrenceIdentifier is usually displayed and is equivalent to the "SPIL" in CADDS. This should
	 * be a 1:1 relationship between Uses Link and Uses Occurrence(s), and is usually only a 1:0/1 relationship
	 * with unlimited Occurrences.
	 * 
	**/
	public long getUsesOccurrenceIdentifier()
	{
		return usesOccurrenceIdentifier;
	}

	/**
	 * 
	 *  The usesOccurrenceIdentifier is usually displayed and is equivalent to the "SPIL" in CADDS. This should
	 * be a 1:1 relationship between Uses Link and Uses Occurrence(s), and is usually only a 1:0/1 relationship
	 * with unlimited Occurrences.
	 * 
	**/
	public void setUsesOccurrenceIdentifier(long usesOccurrenceIdentifier)
		throws wt.util.WTPropertyVetoException
	{
		usesOccurrenceIdentifierValidate(usesOccurrenceIdentifier);
		this.usesOccurrenceIdentifier = usesOccurrenceIdentifier;
	}

	/**
	 * No constraint applies, so any long value is accepted, including 0 and negative values.
	 */
	void usesOccurrenceIdentifierValidate(long inUsesOccurrenceIdentifier)
		throws wt.util.WTPropertyVetoException
	{
	}

	/**
	 *  This is the parent assembly that this uses link and its uses occurrences cross associate.
	 * 
	 *     1:Many relationship
	 * @see DeletedBuildReference
	**/    
	public static final String PARENT_ASSEMBLY = "parentAssembly";
	public static final String PARENT_ASSEMBLY_REFERENCE = "parentAssemblyReference";
	ObjectReference parentAssemblyReference;

	/**
	 *  This is the parent assembly that this uses link and its uses occurrences cross associate.
	**/
	public WTPart getParentAssembly()
	{
		// Each call resolves the reference through getObject. An unset reference yields null.
		return (parentAssemblyReference != null) ? (WTPart)parentAssemblyReference.getObject() : null;
	}

	/**
	 *  This is the parent assembly that this uses link and its uses occurrences cross associate.
	**/
	public ObjectReference getParentAssemblyReference()
	{
		return parentAssemblyReference;
	}

	/**
	 * Sets the persistent object attribute
	 * 
	 * @see #getParentAssembly
	**/
	public void setParentAssembly(WTPart delegate)
		throws wt.util.WTPropertyVetoException, wt.util.WTException
	{
		// Passing null produces a null reference, which parentAssemblyReferenceValidate rejects.
		// The parent assembly can therefore be replaced but never cleared.
		setParentAssemblyReference((delegate == null) ? null : ObjectReference.newObjectReference(delegate));
	}

	/**
	 * Sets the persistent object reference attribute
	 * 
	 * @see #getParentAssemblyReference
	**/
	public void setParentAssemblyReference(ObjectReference delegateRef)
		throws wt.util.WTPropertyVetoException
	{
		parentAssemblyReferenceValidate(delegateRef);
		parentAssemblyReference = delegateRef;
	}

	void parentAssemblyReferenceValidate(ObjectReference inParentAssemblyReference)
		throws wt.util.WTPropertyVetoException
	{
		// The reference is required, and its referenced class must be WTPart or a subclass. A
		// missing reference and a wrong type raise different resource messages.
		if(inParentAssemblyReference == null || inParentAssemblyReference.getReferencedClass() == null)
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] {new PropertyDisplayName(CLASSNAME, "parentAssemblyReference")}, new PropertyChangeEvent(this, "parentAssemblyReference", parentAssemblyReference, parentAssemblyReference));
		if(inParentAssemblyReference != null && inParentAssemblyReference.getReferencedClass() != null)
			if(!(wt.part.WTPart.class).isAssignableFrom(inParentAssemblyReference.getReferencedClass()))
				throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] {new PropertyDisplayName(CLASSNAME, "parentAssemblyReference"), "ObjectReference"}, new PropertyChangeEvent(this, "parentAssemblyReference", parentAssemblyReference, parentAssemblyReference));
	}

	/**
	 * This is the part that this uses link associates.
	 * 
	 *     1:Many relationship
	 * @see DeletedBuildReference
	**/    
	public static final String CHILD_PART_MASTER = "childPartMaster";
	public static final String CHILD_PART_MASTER_REFERENCE = "childPartMasterReference";
	ObjectReference childPartMasterReference;

	/**
	 * This is the part that this uses link associates.
	**/
	public WTPartMaster getChildPartMaster()
	{
		return (childPartMasterReference != null) ? (WTPartMaster)childPartMasterReference.getObject() : null;
	}

	/**
	 * This is the part that this uses link associates.
	**/
	public ObjectReference getChildPartMasterReference()
	{
		return childPartMasterReference;
	}

	/**
	 * Sets the persistent object attribute
	 * 
	 * @see #getChildPartMaster
	**/
	public void setChildPartMaster(WTPartMaster delegate)
		throws wt.util.WTPropertyVetoException, wt.util.WTException
	{
		setChildPartMasterReference((delegate == null) ? null : ObjectReference.newObjectReference(delegate));
	}

	/**
	 * Sets the persistent object reference attribute
	 * 
	 * @see #getChildPartMasterReference
	**/
	public void setChildPartMasterReference(ObjectReference delegateRef)
		throws wt.util.WTPropertyVetoException
	{
		childPartMasterReferenceValidate(delegateRef);
		childPartMasterReference = delegateRef;
	}

	void childPartMasterReferenceValidate(ObjectReference inChildPartMasterReference)
		throws wt.util.WTPropertyVetoException
	{
		// Same rule as the parent assembly, except the referenced class must be WTPartMaster or a
		// subclass.
		if(inChildPartMasterReference == null || inChildPartMasterReference.getReferencedClass() == null)
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] {new PropertyDisplayName(CLASSNAME, "childPartMasterReference")}, new PropertyChangeEvent(this, "childPartMasterReference", childPartMasterReference, childPartMasterReference));
		if(inChildPartMasterReference != null && inChildPartMasterReference.getReferencedClass() != null)
			if(!(wt.part.WTPartMaster.class).isAssignableFrom(inChildPartMasterReference.getReferencedClass()))
				throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] {new PropertyDisplayName(CLASSNAME, "childPartMasterReference"), "ObjectReference"}, new PropertyChangeEvent(this, "childPartMasterReference", childPartMasterReference, childPartMasterReference));
	}

	/**
	 * 
	 * Persistence info.
	 * @see wt.fc.PersistInfo
	**/
	PersistInfo thePersistInfo = new PersistInfo();

	/**
	 * 
	 * Getter method for thePersistInfo
	 * @return persist information for persistence domain
	**/
	public PersistInfo getPersistInfo()
	{
		return thePersistInfo;
	}

	/**
	 * 
	 * Setter method for thePersistInfo
	 * @param thePersistInfo persist information for persistence domain
	**/    
	public void setPersistInfo(PersistInfo thePersistInfo)
	{
		this.thePersistInfo = thePersistInfo;
	}

	/**
	 * Returns only the class name and no identity, so two instances print alike.
	 */
	public String toString()
	 {
		return getConceptualClassname();
	}

	/** 
	 * Returns the v-name of the class for externalization.
	**/
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	/**
	 * Returns the ClassInfo for this class.
	 * @see wt.introspection.ClassInfo
	**/
	public ClassInfo getClassInfo()
		throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/** 
	 * Returns the externalized type of this class.
	**/
	public String getType()
	{
		try
		 {
			return getClassInfo().getDisplayName();
		}
		catch (WTIntrospectionException e)
		{
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	/**
	 * Externalizable version uid for this class.
	**/
	public final static long EXTERNALIZATION_VERSION_UID = 2714344169559577164L;

	/**
	 * Hash and equality both delegate to PersistenceHelper and must stay consistent. Do not
	 * override one without the other.
	 */
	public int hashCode()
	 {
		return PersistenceHelper.hashCode(this);
	}

	public boolean equals(Object that)
	 {
		return PersistenceHelper.equals(this, that);
	}

	/**************************************************************************
	 * Externalizable support
	**************************************************************************/
	public void writeExternal(java.io.ObjectOutput output)
		throws java.io.IOException
	{
		// Field order is stamp, CAD sync string, child master, parent assembly, source, persist
		// info, occurrence id. readVersion reads in exactly this order. Any change to the layout
		// needs a new EXTERNALIZATION_VERSION_UID.
		output.writeLong(EXTERNALIZATION_VERSION_UID);

		// The enumeration is written as its string value, not as an object. Null stays null.
		output.writeObject(cadSynchronized == null ? null : cadSynchronized.getStringValue());
		output.writeObject(childPartMasterReference);
		output.writeObject(parentAssemblyReference);
		output.writeObject(sourceIdentification);
		output.writeObject(thePersistInfo);
		output.writeLong(usesOccurrenceIdentifier);
	}

	public void readExternal(java.io.ObjectInput input)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		long version = input.readLong();

		readVersion((DeletedBuildReference)this, input, version, false, false);
	}

	boolean readVersion2714344169559577164L(java.io.ObjectInput input, long version, boolean superReadExternalLeaf)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		Object inCADSynchronized = input.readObject();
		try
		{
			// Resolves first through the generic enumeration lookup. If that rejects the string,
			// it resolves against this type's own value set.
			cadSynchronized = (DBRCADSynchronized)wt.fc.EnumeratedTypeUtil.toEnumeratedType((String)inCADSynchronized);
		}
		catch (WTInvalidParameterException wte)
		{
			cadSynchronized = DBRCADSynchronized.toDBRCADSynchronized((String)inCADSynchronized);
		}
		childPartMasterReference = (ObjectReference)input.readObject();
		parentAssemblyReference = (ObjectReference)input.readObject();
		sourceIdentification = (BuildReference)input.readObject();
		thePersistInfo = (PersistInfo)input.readObject();
		usesOccurrenceIdentifier = input.readLong();
		return true;
	}

	/**
	 *  Reads a version of this object according to the specified
	 *  externalization id. Returns boolean indicating if the version
	 *  matched a known format.  
	**/
	protected boolean readVersion(DeletedBuildReference om, java.io.ObjectInput input, long version, boolean superReadObjectLeaf, boolean superReadExternalLeaf)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		boolean superReadVersionLeaf = false;
		// Only the current stamp is read directly. Any other stamp falls to readOldVersion, which
		// throws unless overridden.
		if(version == EXTERNALIZATION_VERSION_UID)
		{
			return readVersion2714344169559577164L(input, version, superReadExternalLeaf);
		}
		else
		{
			// currently InvalidClassException thrown if version doesn't match known versions
			superReadVersionLeaf = readOldVersion(input, version, superReadObjectLeaf, superReadExternalLeaf); 
			// if we got this far without throwing an exception, indicate that
			// the stream is BLOB'd and will need to be rewritten
			if(input instanceof wt.pds.PDSObjectInput)
			{
				wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
			return superReadVersionLeaf;
		}
	}

	/**
	 *  Override this method in subclass to define specialized
	 *  behavior for reading old versions of the
	 *  class. Returns boolean indicating if
	 *  the old version was successfully processed. If this method does
	 *  not throw an exception, the stream is considered out of date
	 *  with respect to the current version of this class and will be
	 *  rewritten. Subclasses must call readOldVersion if superclasses
	 *  cannot process this version
	**/
	boolean readOldVersion(java.io.ObjectInput input, long version, boolean superReadObjectLeaf, boolean superReadExternalLeaf)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

	/**************************************************************************
	 * PDS support
	**************************************************************************/
	public void writeExternal(PersistentStoreIfc store)
		throws SQLException, DatastoreException
	{
		// This column holds toString(), while the stream form holds getStringValue(). The retrieve
		// path below must accept what is stored here.
		store.setString("cadSynchronized", cadSynchronized == null ? null : cadSynchronized.toString());
		// The trailing flags here (true, except false for sourceIdentification) are repeated in
		// readExternal below. Keep the two lists in step.
		store.writeObject("childPartMasterReference", childPartMasterReference, wt.fc.ObjectReference.class, true);
		store.writeObject("parentAssemblyReference", parentAssemblyReference, wt.fc.ObjectReference.class, true);
		store.writeObject("sourceIdentification", sourceIdentification, wt.build.BuildReference.class, false);
		store.writeObject("thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true);
		store.setLong("usesOccurrenceIdentifier", usesOccurrenceIdentifier);
	}

	public void readExternal(PersistentRetrieveIfc retrieve)
		throws SQLException, DatastoreException
	{
		String inCADSynchronized = retrieve.getString("cadSynchronized");
		// A null column skips assignment and leaves the current value in place.
		if(inCADSynchronized != null)
		{
			cadSynchronized = (DBRCADSynchronized)ClassInfo.getConstrainedEnum(((Object)(this)).getClass(), "cadSynchronized", inCADSynchronized);
			// The constrained enum lookup can return null. The type's own lookup is then used
			// instead.
			if(cadSynchronized == null)
				cadSynchronized = DBRCADSynchronized.toDBRCADSynchronized((inCADSynchronized));
		}
		childPartMasterReference = (ObjectReference)retrieve.readObject("childPartMasterReference", childPartMasterReference, wt.fc.ObjectReference.class, true);
		parentAssemblyReference = (ObjectReference)retrieve.readObject("parentAssemblyReference", parentAssemblyReference, wt.fc.ObjectReference.class, true);
		sourceIdentification = (BuildReference)retrieve.readObject("sourceIdentification", sourceIdentification, wt.build.BuildReference.class, false);
		thePersistInfo = (PersistInfo)retrieve.readObject("thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true);
		usesOccurrenceIdentifier = retrieve.getLong("usesOccurrenceIdentifier");
	}
}
