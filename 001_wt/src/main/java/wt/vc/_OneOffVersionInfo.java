/*
 * Holds one one-off version identifier and carries it between memory, Java object streams and the
 * persistent store. setIdentifier rejects null before storing it, but the readers assign whatever
 * the stream or store supplies. In a stream, EXTERNALIZATION_VERSION_UID comes first and the
 * identifier follows it. readExternal reads that long, and readVersion uses it either to pick the
 * current-layout reader or to hand off to readOldVersion, which throws. In the store, the
 * identifier sits under the IDENTIFIER name with no version number.
 */
package wt.vc;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;

import wt.fc.ObjectMappable;
import wt.util.WTPropertyVetoException;

public abstract class _OneOffVersionInfo implements   ObjectMappable, Externalizable {

	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.vc.vcResource";
    static final String CLASSNAME = OneOffVersionInfo.class.getName();

	// identifier

	
	public static final String IDENTIFIER = "identifier";
	/**
	 * The only instance state; it stays null until it is set or read in.
	 */
	OneOffVersionIdentifier identifier;
	
	public OneOffVersionIdentifier getIdentifier()  
	 {
	
		
		return identifier ;
	
	}

	/**
	 * Validation runs before the assignment, so a rejected value leaves the previous identifier in
	 * place.
	 */
	protected void setIdentifier(OneOffVersionIdentifier value )  throws WTPropertyVetoException {
		
		identifierValidate(  value ) ;
		
		identifier = value ;

	}

	/**
	 * Only null is vetoed. The event carries the current identifier as the old value and the
	 * rejected one as the new value. The message comes from a key in wt.fc.fcResource, with the
	 * property's display name as its argument.
	 */
	void identifierValidate( OneOffVersionIdentifier value ) throws WTPropertyVetoException {

        
        if ( value == null )
        {
      	  throw new WTPropertyVetoException(  "wt.fc.fcResource","22", new Object [] { new wt.introspection.PropertyDisplayName(  CLASSNAME, IDENTIFIER ) },new PropertyChangeEvent( this, IDENTIFIER, this.identifier, value ) ) ;
        }
		

	}
   	



	/**
	 * Prints the conceptual class name, not the identifier, so instances with different
	 * identifiers print the same text.
	 */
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


    public static final long EXTERNALIZATION_VERSION_UID = -8891001430976495203L;
	
	public void writeExternal( java.io.ObjectOutput output ) throws java.io.IOException {
	
		// The version long must come first, because readExternal reads it before any field to
		// choose the reader.
		output.writeLong( EXTERNALIZATION_VERSION_UID ) ;

        
		output.writeObject( identifier ) ;
			
	}
	
	
	public void readExternal( java.io.ObjectInput input ) throws java.io.IOException, ClassNotFoundException
	{
	
		long version = input.readLong() ;
		// The cast assumes the runtime object is a OneOffVersionInfo. Both strict and thin are
		// false on this path.
		boolean externalizationVersionsMatch = readVersion( ( OneOffVersionInfo ) this , input, version,false,false);

		
	}
	
	
	public void writeExternal( wt.pds.PersistentStoreIfc input ) throws java.sql.SQLException, wt.pom.DatastoreException
	{
	

		input.writeObject( IDENTIFIER, identifier,wt.vc.OneOffVersionIdentifier.class,true)  ;

			
	}
	
	
	
	public void readExternal( wt.pds.PersistentRetrieveIfc input ) throws java.sql.SQLException, wt.pom.DatastoreException
	{
	

		// Assigns the field directly instead of calling setIdentifier, so identifierValidate does
		// not run on read.
		identifier = (  OneOffVersionIdentifier )  input.readObject( IDENTIFIER, identifier,wt.vc.OneOffVersionIdentifier.class,true)  ;
		
	
	}


		

	
	/**
	 * Reads the identifier from the position writeExternal wrote it to, right after the version
	 * long; strict is ignored.
	 */
	boolean readVersion_8891001430976495203L(  java.io.ObjectInput input, long version,boolean strict) throws java.io.IOException, ClassNotFoundException
	{

	    
		identifier = ( OneOffVersionIdentifier )input.readObject() ;
	    

	

		return true;
	}
	
	


  	// ----- End Externalizable

	// ----- Begin custom backward compatibility code

  /* Reads the instance data for the given externalization version;
   * unknown versions are handed to readOldVersion.
   */
  protected boolean readVersion(OneOffVersionInfo obj,
       java.io.ObjectInput input, long version,boolean strict, boolean thin)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    boolean externalizationVersionsMatch = true;

    // A matching version goes to the current-layout reader, with thin passed as its strict
    // argument.
    if(version == EXTERNALIZATION_VERSION_UID){
    	return readVersion_8891001430976495203L(  input, version,thin) ;
    }
	if (version ==   EXTERNALIZATION_VERSION_UID  ) {

		return ((OneOffVersionInfo) this).readVersion_8891001430976495203L(  input, version,thin) ;
	}
	else {

		// Any other version goes to readOldVersion, which here throws InvalidClassException. The
		// lines after it run only when an override in the package returns.
		externalizationVersionsMatch = readOldVersion( input, version, strict, thin);
		if ( input instanceof wt.pds.PDSObjectInput  ) {

			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
    }

    return externalizationVersionsMatch;
    }

  boolean readOldVersion( java.io.ObjectInput input, long version, boolean strict, boolean thin) throws java.io.IOException, ClassNotFoundException
  {
      // The message shows both numbers. For example, a stream version of 5 gives "stream classdesc
      // externalizationVersionUID=5 local class externalizationVersionUID=" followed by the local
      // value.
      throw new java.io.InvalidClassException
        ( CLASSNAME,
          "Local class not compatible: " +
          "stream classdesc externalizationVersionUID=" +
          version +
          " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }



 // ----- End custom backward compatibility code

}
