package wt.objecttag;

import wt.filter.NavigationFilter2;

/** 
 * This NavigationFilter is used to manipulate a collection of ObjectTagFilterItem
 * and act as a filter for editor forms operating within a navigation context
 * associated with this filter.
 * ObjectTagFilter is a Navigation Filter for object tags.
 */
 public  abstract  class  _ObjectTagFilter
				extends  NavigationFilter2
				implements java.io.Externalizable {
				

	static final long serialVersionUID = 1;

	static final String RESOURCE   = "wt.objecttag.objecttagResource";
	static final String CLASSNAME  = wt.objecttag.ObjectTagFilter.class.getName();

	/**
	 * Persisted reference to a List of ObjectTagFilterItems that is used by 
	 * the ObjectTagFilter. Implementation  of the ObjectTagFilter will
	 * maintain the List via the constructs provided by the List interface.
	 */
	public static final String OBJECT_TAG_FILTER_ITEM_LIST = "objectTagFilterItemList";

	java.util.List<ObjectTagFilterItem>  objectTagFilterItemList;

	/**
	 * Returns a List of ObjectTagFilterItems that is used by the 
	 * ObjectTagFilter.
	 */
	public java.util.List<ObjectTagFilterItem> getObjectTagFilterItemList () {
		return objectTagFilterItemList;
	}

	/**
	 * Sets a List of ObjectTagFilterItems that is used to construct a filter.
	 * @param _objectTagFilterItemList the filter items
	 * @exception WTPropertyVetoException thrown if there is a problem with the value for
	 * parameter objectTagFilterItemList
	 */
	public void setObjectTagFilterItemList (java.util.List<ObjectTagFilterItem> _objectTagFilterItemList) throws wt.util.WTPropertyVetoException {
		objectTagFilterItemListValidate(_objectTagFilterItemList);
		// The reference passed in is stored as is, so later changes to that list show through this
		// filter.
		this.objectTagFilterItemList = _objectTagFilterItemList;
	}

	/**
	 * Validation hook; here it accepts any value, including null.
	 */
	void objectTagFilterItemListValidate (java.util.List<ObjectTagFilterItem> _objectTagFilterItemList) throws wt.util.WTPropertyVetoException {
	}

	public String getConceptualClassname () { return CLASSNAME; }

	public wt.introspection.ClassInfo getClassInfo ()
             throws wt.introspection.WTIntrospectionException {
		return wt.introspection.WTIntrospector.getClassInfo (getConceptualClassname());
	}

	public String getType () {
		try {
			return this.getClassInfo().getDisplayName();
		}	catch (wt.introspection.WTIntrospectionException e) {
			// If introspection fails, a name derived from the conceptual class name is returned
			// instead of the display name.
			return wt.util.WTStringUtilities.tail (getConceptualClassname(), '.');
		}
	}
	
	
	/**
	 * writeExternal writes this value first and readVersion checks it. If it changes, streams
	 * written with the old value reach readOldVersion, which always throws InvalidClassException.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 8773010222184545139L;
	
	
	/**
	 * Write order is version, superclass state, then the list. readVersion8773010222184545139L
	 * reads back in the same order, so both must change together.
	 */
	public void writeExternal(java.io.ObjectOutput output)
 		throws java.io.IOException {
		output.writeLong (EXTERNALIZATION_VERSION_UID);
		super.writeExternal (output );
		
		output.writeObject 						(this.objectTagFilterItemList);
	}
	
	protected void super_writeExternal_ObjectTagFilter (java.io.ObjectOutput output)
 		throws java.io.IOException {
		super.writeExternal (output);
	}

	public void readExternal(java.io.ObjectInput input)
 		throws java.io.IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion( (wt.objecttag.ObjectTagFilter) this, input, version, false, false);
	}

	protected void super_readExternal_ObjectTagFilter (java.io.ObjectInput input)
 		throws java.io.IOException, ClassNotFoundException {
		super.readExternal( input );
	}
	
	public void writeExternal(
	 wt.pds.PersistentStoreIfc store)
	 throws java.sql.SQLException, wt.pom.DatastoreException {
		super.writeExternal	(store);

		// Stored under OBJECT_TAG_FILTER_ITEM_LIST; readExternal(retrieve) reads the same key.
		store.setObject 			(OBJECT_TAG_FILTER_ITEM_LIST, objectTagFilterItemList);

	}

	public void readExternal(
	 wt.pds.PersistentRetrieveIfc retrieve)
	 throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal		(retrieve);

		this.objectTagFilterItemList = (java.util.List<ObjectTagFilterItem>)retrieve.getObject (OBJECT_TAG_FILTER_ITEM_LIST);

	}

	boolean readVersion8773010222184545139L (java.io.ObjectInput input, long version, boolean skipSuper)
 		throws java.io.IOException, ClassNotFoundException {
		// skipSuper lets a caller that has already read the superclass state skip it.
		if (!skipSuper)
			super.readExternal(input);
		this.objectTagFilterItemList = (java.util.List<ObjectTagFilterItem>)input.readObject();

		return true;
	}

	protected boolean readVersion (
		wt.objecttag.ObjectTagFilter pom_nullobj,
		java.io.ObjectInput input, long version, boolean localOnly, boolean skipSuper)
 		throws java.io.IOException, ClassNotFoundException {
		final int ext_debug = 1;
		boolean ret = false;

		// A matching version reads the current layout. Any other goes to readOldVersion, and when
		// the input is a PDSObjectInput, a rewrite of the stored blob is requested.
		if (version == EXTERNALIZATION_VERSION_UID)
			ret = readVersion8773010222184545139L (input, version, skipSuper);
		else {
			ret = readOldVersion (input, version, localOnly, skipSuper);
			if (input instanceof wt.pds.PDSObjectInput)
				wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return ret;
	}
	
	protected boolean super_readVersion_ObjectTagFilter (
		wt.objecttag._ObjectTagFilter pom_nullobj,
		java.io.ObjectInput input, long version, boolean localOnly, boolean skipSuper)
 		throws java.io.IOException, ClassNotFoundException {
		return super.readVersion( pom_nullobj, input, version, localOnly, skipSuper );

	}

	boolean readOldVersion (java.io.ObjectInput input, long version, boolean localOnly, boolean skipSuper)
	                throws java.io.IOException, ClassNotFoundException {
		throw new java.io.InvalidClassException (CLASSNAME,
			"Local class not compatible: " + "stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

}
