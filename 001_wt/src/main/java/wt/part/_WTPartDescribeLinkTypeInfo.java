/*
 * Provides a type-info companion for the describe link that holds no state of its own. Java
 * externalization writes only its version ID, and reading accepts that ID and consumes nothing
 * more. The persistent-store read and write methods do nothing, so it adds no columns.
 * readExternal reads the ID and passes it to readVersion, which accepts only the current ID and
 * sends any other to readOldVersion.
 */
package wt.part;

import wt.fc.EvolvableHelper;

abstract public class _WTPartDescribeLinkTypeInfo 			
	implements 
		wt.fc.ObjectMappable, 
		java.io.Externalizable 
{
	
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.part.partResource";
	static final String CLASSNAME = WTPartDescribeLinkTypeInfo.class.getName();

	public String toString() {
		return getConceptualClassname();
	}
	
	/**
	 * @return String this object's conceptual classname.
	**/
	public String getConceptualClassname() { return CLASSNAME; }
	
	/**
	 * @return wt.introspection.ClassInfo this object's class info.
	 * @exception wt.introspection.WTIntrospectionException If class is not visible.
	**/
	public wt.introspection.ClassInfo getClassInfo()
	    throws wt.introspection.WTIntrospectionException {
	    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname() );
	}

	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

	/** 
	* java.io.Externalizable interface method
	**/
	public void writeExternal( java.io.ObjectOutput output ) throws java.io.IOException {
		// Only the version ID is written, so the current reader must read nothing more from the
		// stream.
		output.writeLong( EXTERNALIZATION_VERSION_UID );
		
	}
	/** 
	* java.io.Externalizable interface method
	**/
	public void readExternal( java.io.ObjectInput input ) throws java.io.IOException, ClassNotFoundException {
		long suid = input.readLong();
		readVersion( (WTPartDescribeLinkTypeInfo) this, input, suid, false, false);
	}
	/** 
	* Persistent store externalization method
	**/
	public void writeExternal( wt.pds.PersistentStoreIfc input )
	throws java.sql.SQLException, wt.pom.DatastoreException {
		
	}
	/** 
	* Persistent store externalization method
	**/
	public void readExternal( wt.pds.PersistentRetrieveIfc output )
	throws java.sql.SQLException, wt.pom.DatastoreException {
		
	}
	boolean readVersion957977401221134810L( java.io.ObjectInput input, long suid, boolean useStreamValues)
	throws java.io.IOException, ClassNotFoundException {
		// No fields follow the version ID, so this returns success without reading.
		return true;
	}
	
	protected boolean readVersion( WTPartDescribeLinkTypeInfo obj, java.io.ObjectInput input, long suid, boolean disableOptimisticCheck, boolean useStreamValues)
	throws java.io.IOException, ClassNotFoundException {
		// Current version
		if ( suid == EXTERNALIZATION_VERSION_UID ) {
			return readVersion957977401221134810L( input, suid, useStreamValues);
		}
		
		// Unmatched IDs reach readOldVersion, which as written throws InvalidClassException naming
		// both IDs; only if it returns does a PDS read request a rewrite of the evolved blob.
		boolean result = readOldVersion ( input,suid, disableOptimisticCheck, useStreamValues );			

		if (input instanceof wt.pds.PDSObjectInput )
		{
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		
		return result;
	}
	
	boolean readOldVersion( java.io.ObjectInput input, long suid, boolean disableOptimisticCheck, boolean useStreamValues)
	throws java.io.IOException, ClassNotFoundException {
		throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible:" +
		" stream classdesc externalizationVersionUID=" + suid +
		" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	}
}
