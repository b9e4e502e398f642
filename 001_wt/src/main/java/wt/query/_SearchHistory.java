/*
 * Records one search: a name, the XML criteria, a creator and an optional reference to the
 * SavedQuery it came from. Each setter validates before assigning. Only the name has a length
 * limit, fetched once from introspection into a static cache. The saved-query reference must point
 * at a SavedQuery type whenever its class is known. Serialization writes a version number, the
 * superclass state and the four fields in a fixed order that readVersion reads back in the same
 * order, while the PersistentStoreIfc pair maps them to named columns.
 */
package wt.query;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.xml.XMLLob;

/**
 * SearchHistory holds XML search criteria and an optional reference to a SavedQuery.
 */
@SuppressWarnings("serial")
public abstract class _SearchHistory extends WTObject  implements TypeManaged,Externalizable {

	static final long serialVersionUID = 1L;

	static final String RESOURCE = "wt.query.queryResource";
	/**
	 * Concrete SearchHistory class name, the key for this class's introspection lookups and veto
	 * messages.
	 */
	static final String CLASSNAME = SearchHistory.class.getName();

	public static final String NAME = "name";
	/**
	 * Own static cache, separate from SavedQuery's name limit; -1 means not yet loaded.
	 */
	static int NAME_UPPER_LIMIT = -1;

	String name;

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		nameValidate(name);
		this.name = name;
	}

	void nameValidate(String name) throws WTPropertyVetoException {

		// Any value below 1 counts as unloaded, so the lookup repeats until a positive limit is
		// found or introspection fails.
		if (NAME_UPPER_LIMIT<1)
		{		
			try {
				NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo( _SearchHistory.CLASSNAME ).getPropertyDescriptor( _SearchHistory.NAME ).getValue( "UpperLimit" )).intValue();
			} catch(wt.introspection.WTIntrospectionException e){
				// Fallback limit on introspection failure; being positive, it stays cached and no
				// further lookup happens.
				NAME_UPPER_LIMIT = 200;
			}
		}
	
		// Null is allowed; a non-null name is vetoed when checkStoredLength rejects it against the
		// limit.
		if( (name != null)
		    && (!PersistenceHelper.checkStoredLength( name.toString(), NAME_UPPER_LIMIT, true ))
		  ){
					// The reported limit is the smaller of the cached limit and
					// DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR, for example 200 when the
					// limit is 200 and that quotient is larger.
					throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "20",
									new Object [] { new PropertyDisplayName( CLASSNAME, NAME ), String.valueOf( Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR ) ) },
										new PropertyChangeEvent( this, NAME, this.name, name ) );
		}
	}

	public static final String XML_CRITERIA = "xmlCriteria";

	XMLLob xmlCriteria;

	public XMLLob getXmlCriteria() {
		return xmlCriteria;
	}

	public void setXmlCriteria(XMLLob xmlCriteria) throws WTPropertyVetoException {
		xmlCriteriaValidate(xmlCriteria);
		this.xmlCriteria = xmlCriteria;
	}

	/**
	 * Accepts any value, null included.
	 */
	void xmlCriteriaValidate(XMLLob xmlCriteria) throws WTPropertyVetoException {
	}

	public static final String CREATOR = "creator";

	WTPrincipalReference creator;

	public WTPrincipalReference getCreator() {
		return creator;
	}

	public void setCreator(WTPrincipalReference creator) throws WTPropertyVetoException {
		creatorValidate(creator);
		this.creator = creator;
	}

	/**
	 * Unlike SavedQuery, a null creator is accepted here.
	 */
	void creatorValidate(WTPrincipalReference creator) throws WTPropertyVetoException {
	}

	public static final String SAVED_QUERY = "savedQuery";
	/**
	 * SAVED_QUERY names the resolved object property, SAVED_QUERY_REFERENCE the stored reference
	 * field.
	 */
	public static final String SAVED_QUERY_REFERENCE = "savedQueryReference";

	ObjectReference savedQueryReference;

	public SavedQuery getSavedQuery()  {
		// Resolves the stored reference on each call; with no reference the result is null rather
		// than an error.
		return savedQueryReference != null ? (SavedQuery)savedQueryReference.getObject() : null;
	}
	public ObjectReference getSavedQueryReference() {
		return savedQueryReference;
	}

	public void setSavedQuery(SavedQuery savedQuery) throws WTPropertyVetoException, WTException {
		// Wraps a SavedQuery in a new ObjectReference, or clears the reference when given null;
		// either way the value still goes through savedQueryReferenceValidate.
		setSavedQueryReference(savedQuery == null ? null : ObjectReference.newObjectReference(savedQuery));
	}
	public void setSavedQueryReference(ObjectReference savedQueryReference) throws WTPropertyVetoException {
		savedQueryReferenceValidate(savedQueryReference);
		this.savedQueryReference = savedQueryReference;
	}

	void savedQueryReferenceValidate(ObjectReference savedQueryReference) throws WTPropertyVetoException {
		// Null references and references whose class is unknown pass. Otherwise the referenced
		// class must be SavedQuery or a subclass of it, so a reference to any other type is
		// vetoed.
		if( (savedQueryReference != null) &&
                   (savedQueryReference.getReferencedClass() != null) &&
                   (!SavedQuery.class.isAssignableFrom(savedQueryReference.getReferencedClass()) ) ){
					throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "35",
									new Object [] { new PropertyDisplayName( CLASSNAME, SAVED_QUERY_REFERENCE ), "ObjectReference" },
										new PropertyChangeEvent( this, SAVED_QUERY_REFERENCE, this.savedQueryReference, savedQueryReference ) );
		}
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
		return (ClassInfo)wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Provides a type's display name.
	 * @return the type's display name.
	**/
	public String getType() {
		try {
			// Display name from introspection; on failure, the tail fallback below.
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException wte) {
		}
		return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
	}

	public static final long EXTERNALIZATION_VERSION_UID = 3128498456212109922L;

	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		// Version first, because readExternal reads it before anything else to choose the layout.
		output.writeLong( EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		// This order must match readVersion3128498456212109922L field for field.
		output.writeObject(creator);
		output.writeObject(name);
		output.writeObject(savedQueryReference);
		output.writeObject(xmlCriteria);
	}

	protected void super_writeExternal_SearchHistory(java.io.ObjectOutput output) throws java.io.IOException{
		super.writeExternal(output);
	}

	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		readVersion ((SearchHistory) this , input, readSerialVersionUID, false, false);	
	}

	protected void super_readExternal_SearchHistory(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException{
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.writeExternal(output);
		// savedQueryReference uses flag true on both write and read, the other object fields use
		// false; each write and read pair must keep the same flag.
		output.writeObject("creator", creator, WTPrincipalReference.class, false);
		output.setString("name", name);
		output.writeObject("savedQueryReference", savedQueryReference, ObjectReference.class, true);
		output.writeObject("xmlCriteria", xmlCriteria, XMLLob.class, false);
	}

	public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal(input);
		creator = (WTPrincipalReference)input.readObject("creator", creator, WTPrincipalReference.class, false);
		name = input.getString("name");
		savedQueryReference = (ObjectReference)input.readObject("savedQueryReference", savedQueryReference, ObjectReference.class, true);
		xmlCriteria = (XMLLob)input.readObject("xmlCriteria", xmlCriteria, XMLLob.class, false);
	}

	boolean readVersion3128498456212109922L(java.io.ObjectInput input, long readSerialVersionUID, boolean superAlreadyRead) throws java.io.IOException, java.lang.ClassNotFoundException{
		// Skips the superclass read when the caller has already consumed it; otherwise creator
		// would be read from superclass bytes.
		if(superAlreadyRead ) {
		} else {
			super.readExternal(input);
		}
		creator = (WTPrincipalReference)input.readObject();
		name = (String)input.readObject();
		savedQueryReference = (ObjectReference)input.readObject();
		xmlCriteria = (XMLLob)input.readObject();
		return true;
	}

	/**
	 * The current version reads the present layout and returns true; anything else goes to
	 * readOldVersion, which throws here.
	 */
	protected boolean readVersion(SearchHistory thisObject, java.io.ObjectInput input, long readSerialVersionUID, boolean readVersionHasBeenCalledByExternalizableRead, boolean superAlreadyRead) throws java.io.IOException, java.lang.ClassNotFoundException{

		if(readSerialVersionUID ==  3128498456212109922L)
		  return readVersion3128498456212109922L(input, readSerialVersionUID, superAlreadyRead);

		boolean result = readOldVersion(input, readSerialVersionUID, readVersionHasBeenCalledByExternalizableRead, superAlreadyRead);
		if ( input instanceof PDSObjectInput)
		{
		  // Requests a rewrite of the stored blob when reading came through a PDSObjectInput after
		  // an older layout.
		  EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}

		return result;
	}

	protected boolean super_readVersion_SearchHistory(_SearchHistory thisObject, java.io.ObjectInput input, long readSerialVersionUID, boolean readVersionHasBeenCalledByExternalizableRead, boolean superAlreadyRead) throws java.io.IOException, java.lang.ClassNotFoundException{
		return super.readVersion(thisObject, input, readSerialVersionUID, readVersionHasBeenCalledByExternalizableRead, superAlreadyRead);
	}

	boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean readVersionHasBeenCalledByExternalizableRead, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
          // Only the current layout is supported; the message carries both version numbers.
          throw new InvalidClassException (CLASSNAME,
		"Local class not compatible: " + "stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

}
