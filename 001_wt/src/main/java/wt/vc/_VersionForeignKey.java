/*
 * Holds a branch id and a class name as a query key and carries them between memory, Java object
 * streams and the persistent store. Both setters store values without checks; branchId starts at 0
 * and classname at null. The stream form is the version long followed by branchId and then
 * classname, and readVersion checks the long before readVersion_9176409318452492579L reads the
 * fields back in that order. The store form writes and reads two named columns without any version
 * number.
 */
package wt.vc;

import java.io.Externalizable;

import wt.fc.QueryKey;
import wt.util.Evolvable;

public abstract class _VersionForeignKey implements QueryKey ,  Evolvable, Externalizable {

	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.vc.vcResource";
    static final String CLASSNAME = VersionForeignKey.class.getName();

	// branchId
	
	public static final String BRANCH_ID = "branchId";
	/**
	 * A new instance holds 0 here until setBranchId or a reader changes it, and writes 0 if stored
	 * in that state.
	 */
	long branchId = 0;
	
	public long getBranchId() 
	 {
	
		
		return branchId ;
	
	}

	/**
	 * No range check, so 0 and negative ids are accepted as they are.
	 */
	public void setBranchId(long value )  
    {

        
        this.branchId  = value ;
			   
	}
		


	
	// classname
	
    
    static int CLASSNAME_UPPER_LIMIT  = -1;

	String classname;
	
	public String getClassname() 
	 {
	
		
		return classname ;
	
	}

	/**
	 * Accepts null and any length; nothing in this class enforces a size limit.
	 */
	public void setClassname( String value )  
    {
		this.classname  = value ;
		}
	

   	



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


    public static final long EXTERNALIZATION_VERSION_UID = -9176409318452492579L;
	
	
	public void writeExternal( java.io.ObjectOutput output ) throws java.io.IOException {
	
		// The version long must come first, because readExternal reads it before any field to
		// choose the reader.
		output.writeLong( EXTERNALIZATION_VERSION_UID ) ;

        
		// Written as a primitive long, so the reader must use readLong at this position, not
		// readObject.
		output.writeLong( branchId ) ;
		
        
		output.writeObject( classname ) ;
			
	}
	
	
	public void readExternal( java.io.ObjectInput input ) throws java.io.IOException, ClassNotFoundException
	{
	
		long version = input.readLong() ;
		boolean externalizationVersionsMatch = readVersion( ( VersionForeignKey ) this , input, version,false,false);

		
	}
	
	
	public void writeExternal( wt.pds.PersistentStoreIfc input ) throws java.sql.SQLException, wt.pom.DatastoreException
	{
	

		input.setLong( BRANCH_ID, branchId ) ;

			
		// The column name is the literal "classname" rather than a constant; readExternal uses the
		// same literal, and the two must stay identical.
		input.setString( "classname", classname ) ;

			
	}
	
	
	
	public void readExternal( wt.pds.PersistentRetrieveIfc input ) throws java.sql.SQLException, wt.pom.DatastoreException
	{
	

		// Reads the columns by the same names writeExternal used; the order of the calls does not
		// matter here, unlike the stream form.
		branchId  = input.getLong( BRANCH_ID ) ;
		
	
		classname  = input.getString( "classname" ) ;
		
	
	}


		

	
	/**
	 * Mirrors writeExternal: a primitive long first, then an object. If the stream holds something
	 * other than a String in the second position, the cast throws ClassCastException. The strict
	 * flag is ignored and the result is always true.
	 */
	boolean readVersion_9176409318452492579L(  java.io.ObjectInput input, long version,boolean strict) throws java.io.IOException, ClassNotFoundException
	{

	    

	    
		branchId = ( long )input.readLong() ;
	    

	    
		classname = ( String )input.readObject() ;
	    

	

		return true;
	}
	
	


  	// ----- End Externalizable

	// ----- Begin custom backward compatibility code

  /* Reads the instance data for the given externalization version;
   * unknown versions are handed to readOldVersion.
   */
  protected boolean readVersion(VersionForeignKey obj,
       java.io.ObjectInput input, long version,boolean strict, boolean thin)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    boolean externalizationVersionsMatch = true;

    if(version == EXTERNALIZATION_VERSION_UID){
    	// A matching version goes to the current-layout reader, and thin is passed as its strict
    	// argument.
    	return readVersion_9176409318452492579L(  input, version,thin) ;
    }
	if (version ==   EXTERNALIZATION_VERSION_UID  ) {

		return ((VersionForeignKey) this).readVersion_9176409318452492579L(  input, version,thin) ;
	}
	else {

		// Any other version goes to readOldVersion, which throws here, so the rewrite request
		// below runs only when an override in the package returns.
		externalizationVersionsMatch = readOldVersion( input, version, strict, thin);
		if ( input instanceof wt.pds.PDSObjectInput  ) {

			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
    }

    return externalizationVersionsMatch;
    }

  boolean readOldVersion( java.io.ObjectInput input, long version, boolean strict, boolean thin) throws java.io.IOException, ClassNotFoundException
  {
      // The message reports both the stream's version and the local one so a mismatch can be
      // diagnosed.
      throw new java.io.InvalidClassException
        ( CLASSNAME,
          "Local class not compatible: " +
          "stream classdesc externalizationVersionUID=" +
          version +
          " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }



 // ----- End custom backward compatibility code

}
