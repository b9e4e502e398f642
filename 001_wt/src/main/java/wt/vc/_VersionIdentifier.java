/*
 * Holds a version's id, level, sort id and series, and moves them between memory, Java object
 * streams and the persistent store. In a stream, the version long comes first, then versionId,
 * versionLevel and versionSortId; series is written only when the output is not a PDSObjectOutput.
 * The reader applies the matching PDSObjectInput test, so both sides agree on whether series is
 * there. The store form has only the three scalar columns, so series never goes to the store.
 * readExternal reads the long, and readVersion sends matching versions to the field reader and all
 * others to readOldVersion, which throws.
 */
package wt.vc;

import java.io.Externalizable;

import wt.fc.ObjectMappable;
import wt.series.MultilevelSeries;

public abstract class _VersionIdentifier implements   ObjectMappable, Externalizable {

	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.vc.vcResource";
    static final String CLASSNAME = VersionIdentifier.class.getName();

	// versionId
	
    
    static int VERSION_ID_UPPER_LIMIT  = -1;

	public static final String VERSION_ID = "versionId";
	String versionId;
	
	
   	
	// versionLevel
	
	
	public static final String VERSION_LEVEL = "versionLevel";
	/**
	 * Starts as Integer 0 rather than null, but stream and store reads replace it with whatever
	 * they return.
	 */
	Integer versionLevel = new Integer(0);


	
	// versionSortId
	
    
    static int VERSION_SORT_ID_UPPER_LIMIT  = -1;

	public static final String VERSION_SORT_ID = "versionSortId";
	String versionSortId;
	
	
   	



	
	// series
	
	
	public static final String SERIES = "series";
	/**
	 * Carried only in plain object streams. Store reads leave it unchanged, and PDS stream reads
	 * skip it, keeping the previous value.
	 */
	MultilevelSeries series;
	
	
   	




	public String toString()
	{
		return getConceptualClassname();
	}

	public String getConceptualClassname()
	{
		return CLASSNAME ;

	}

	public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException
	{
       return wt.introspection.WTIntrospector.getClassInfo( getConceptualClassname() ) ;
	}

  // ----- Begin Externalizable


    public static final long EXTERNALIZATION_VERSION_UID = -4288274760220598776L;
	
	
	public void writeExternal( java.io.ObjectOutput output ) throws java.io.IOException {
	
		output.writeLong( EXTERNALIZATION_VERSION_UID ) ;

        
		output.writeObject( versionId ) ;
			
        
		output.writeObject( versionLevel ) ;
			
        
		output.writeObject( versionSortId ) ;
			
		// Leaves out series for PDSObjectOutput. For example, a plain ObjectOutputStream receives
		// four objects after the long, but a PDS stream receives three.
		if ( ! ( output instanceof wt.pds.PDSObjectOutput ) ) {

        
			output.writeObject( series ) ;
			
		}
	}
	
	
	public void readExternal( java.io.ObjectInput input ) throws java.io.IOException, ClassNotFoundException
	{
	
		long version = input.readLong() ;
		// The cast assumes the runtime object is a VersionIdentifier. thin is false here, and it
		// becomes the strict argument further down.
		boolean externalizationVersionsMatch = readVersion( ( VersionIdentifier ) this , input, version,false,false);

		
	}
	
	
	public void writeExternal( wt.pds.PersistentStoreIfc input ) throws java.sql.SQLException, wt.pom.DatastoreException
	{
	

		input.setString( VERSION_ID, versionId ) ;

			
		// The level goes to the store as an Integer object, matching getIntObject on the reading
		// side.
		input.setIntObject( VERSION_LEVEL, versionLevel ) ;

			
		input.setString( VERSION_SORT_ID, versionSortId ) ;

		
			
	}
	
	
	
	public void readExternal( wt.pds.PersistentRetrieveIfc input ) throws java.sql.SQLException, wt.pom.DatastoreException
	{
	

		versionId  = input.getString( VERSION_ID ) ;
		
	
		// Replaces the default 0 with the stored Integer object.
		versionLevel  = input.getIntObject( VERSION_LEVEL ) ;
		
	
		versionSortId  = input.getString( VERSION_SORT_ID ) ;
		
	
	}


		

	
	/**
	 * Reads the three values in the order writeExternal wrote them; any cast fails with
	 * ClassCastException if the stream holds another type at that position.
	 */
	boolean readVersion_4288274760220598776L(  java.io.ObjectInput input, long version,boolean strict) throws java.io.IOException, ClassNotFoundException
	{

	    
		versionId = ( String )input.readObject() ;
	    

	    
		versionLevel = ( Integer )input.readObject() ;
	    

	    
		versionSortId = ( String )input.readObject() ;
	    
		// Must mirror the test in writeExternal: reading series from a PDS stream would consume
		// data that belongs to whatever was written next.
		if ( ! ( input instanceof wt.pds.PDSObjectInput ) ) {

	    
			series = ( MultilevelSeries )input.readObject() ;
	       }

	

		return true;
	}
	
	


  	// ----- End Externalizable

	// ----- Begin custom backward compatibility code

  /* Reads the instance data for the given externalization version;
   * unknown versions are handed to readOldVersion.
   */
  protected boolean readVersion(VersionIdentifier obj,
       java.io.ObjectInput input, long version,boolean strict, boolean thin)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    boolean externalizationVersionsMatch = true;

    if(version == EXTERNALIZATION_VERSION_UID){
    	// A matching version goes to the current-layout reader, and thin is passed as its strict
    	// argument, which that reader does not use.
    	return readVersion_4288274760220598776L(  input, version,thin) ;
    }
	if (version ==   EXTERNALIZATION_VERSION_UID  ) {

		return ((VersionIdentifier) this).readVersion_4288274760220598776L(  input, version,thin) ;
	}
	else {

		// Any other version goes to readOldVersion, which throws here, so the rewrite request
		// below is reached only through an override in the package that returns.
		externalizationVersionsMatch = readOldVersion( input, version, strict, thin);
		if ( input instanceof wt.pds.PDSObjectInput  ) {

			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
    }

    return externalizationVersionsMatch;
    }

  boolean readOldVersion( java.io.ObjectInput input, long version, boolean strict, boolean thin) throws java.io.IOException, ClassNotFoundException
  {
      // The message shows the stream's version next to the local EXTERNALIZATION_VERSION_UID so
      // the two can be compared.
      throw new java.io.InvalidClassException
        ( CLASSNAME,
          "Local class not compatible: " +
          "stream classdesc externalizationVersionUID=" +
          version +
          " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }



 // ----- End custom backward compatibility code

}
