/*
 * Adds an execution configuration and a project category to a workflow block template; unlike the
 * activity and milestone templates, it has no connector reference. writeExternal emits a version
 * UID, the parent's data, the configuration and then the category string. readExternal reads the
 * UID, and readVersion dispatches the rest to the matching reader, which must follow that order.
 * The PDS methods store the configuration as a long and the category as a string, and resolve them
 * back to objects on load.
 */
package wt.projmgmt.definer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * Abstract base whose readExternal casts this to ProjectPlanTemplate.
 */
public abstract class _ProjectPlanTemplate
    extends wt.workflow.definer.WfBlockTemplate
    implements ProjMgmtTemplateObject, Externalizable
{
	/**
	 * The externalized body is version-checked against EXTERNALIZATION_VERSION_UID, not this
	 * value.
	 */
	static final long serialVersionUID = 1 ;
	static final String RESOURCE = "wt.projmgmt.definer.definerResource" ;
	/**
	 * Names the concrete ProjectPlanTemplate class, which introspection, getType and error
	 * messages refer to.
	 */
	static final String CLASSNAME =
		wt.projmgmt.definer.ProjectPlanTemplate.class.getName() ;

    
        public wt.projmgmt.execution.ExecutionConfiguration getConfiguration()
        {
            return configuration;
        }

        public void setConfiguration( wt.projmgmt.execution.ExecutionConfiguration configuration )
        {
            this.configuration = configuration;
        }


       /**
	 * Node configuration
	 * @see wt.projmgmt.execution.ExecutionConfiguration
	 */
  
      wt.projmgmt.execution.ExecutionConfiguration configuration;
	/**
	 * Project category; starts as the default category.
	 */
  
      wt.projmgmt.admin.ProjectCategory projectCategory = wt.projmgmt.admin.ProjectCategory.getProjectCategoryDefault();
          /**
           * May return null if null was set; the writers store that as a null string.
           */
          public wt.projmgmt.admin.ProjectCategory getProjectCategory()
          {
              return projectCategory;
          }
	  /**
	   * Accepts null without checks; a null category stored through PDS leaves the reading
	   * instance's current value on load.
	   */
	  public void setProjectCategory( wt.projmgmt.admin.ProjectCategory  projectCategory )
          {
		  this.projectCategory = projectCategory;
          }

/**
 * Written first and compared in readVersion; any other value is rejected, so changing it makes
 * earlier streams unreadable.
 */
public final static long EXTERNALIZATION_VERSION_UID = -8000439406630118919L ;

//
	// Methods
	//

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo()
		throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo( getConceptualClassname() );
	}

	public  String  getType( )
	{
		try
		{
			// The display name comes from introspection metadata for ProjectPlanTemplate.
			return getClassInfo().getDisplayName();
		}
		catch ( WTIntrospectionException e )
		{
			// On an introspection failure the trailing segment of the class name is used, for
			// example ProjectPlanTemplate.
			return WTStringUtilities.tail( getConceptualClassname(), '.' );
		}
	}

	//
	// Externalization
	//

	public void writeExternal( ObjectOutput output )
		throws IOException
	{
		// The version leads so the reader can pick a format before reading parent data.
		output.writeLong( EXTERNALIZATION_VERSION_UID );
		super.writeExternal( output );
		output.writeObject( configuration );
          // The category is written as its string value after the configuration; null stays null.
          output.writeObject( projectCategory  == null ? null : projectCategory.getStringValue() );
	}

	/**
	 * Writes only the parent's data, without the version UID or this class's fields.
	 */
	protected void super_writeExternal_ProjectPlanTemplate( ObjectOutput output ) throws IOException
	{
		 super.writeExternal( output );
	}

	public void readExternal ( ObjectInput input
							 )
		throws IOException,
			   ClassNotFoundException
	{
		long clv = input.readLong();
		// Flags false mean the parent's data is read within this version; the boolean result is
		// discarded.
		readVersion( ( ProjectPlanTemplate )this, input, clv, false, false );
	}

	protected void super_readExternal_ProjectPlanTemplate( ObjectInput input
							 )
		throws IOException,
			   ClassNotFoundException

	{
		 // Reads only the parent's data.
		 super.readExternal( input );

	}


	//
	//
	// Raw PDS persistence
	//
	//

	/**
	 * The workhorse for persistence
	 */
	public void writeExternal ( PersistentStoreIfc stream )
		throws SQLException, DatastoreException
	{
		super.writeExternal( stream );
		// A null configuration is stored as 0, and the reader rebuilds a configuration object from
		// it rather than null.
		stream.setLong("configuration" , configuration == null ? 0 : configuration.longValue() );
          // The category is stored via toString, not the getStringValue form used in Java
          // externalization.
          stream.setString("projectCategory", projectCategory == null ? null : projectCategory.toString());
	}

	public void readExternal ( PersistentRetrieveIfc stream )
		throws SQLException, DatastoreException
	{
		super.readExternal( stream );
		// A fresh ExecutionConfiguration is created on every load.
		configuration = new wt.projmgmt.execution.ExecutionConfiguration( stream.getLong("configuration") );
          String instring;
               // A null column keeps the existing category rather than clearing it.
               if ((instring = stream.getString("projectCategory")) != null) {
                  this.projectCategory =
                      (wt.projmgmt.admin.ProjectCategory)ClassInfo.getConstrainedEnum(getClass(),"projectCategory",instring);
                   // When no constrained enum for this class's projectCategory attribute matches,
                   // the string is resolved with ProjectCategory.toProjectCategory.
                   if (this.projectCategory == null) {
                       this.projectCategory = wt.projmgmt.admin.ProjectCategory.toProjectCategory(instring);
                   }
              }
	    }

	/**
	 * This method performs the reading functionality for version -8000439406630118919L
	 */
	boolean  readVersion_8000439406630118919L( ObjectInput input, long readSerialVersionUID, boolean skipSuper)
		throws IOException,
					            ClassNotFoundException
	{
		// skipSuper must be true only when the parent's data has already been read, otherwise the
		// configuration read gets the wrong object.
		if( ! skipSuper )
		{
			super.readExternal( input );
		}

		configuration  =  ( ( wt.projmgmt.execution.ExecutionConfiguration  )
									input.readObject() );
          // The category string is resolved by EnumeratedTypeUtil first and, on
          // WTInvalidParameterException, by ProjectCategory.toProjectCategory.
          Object projectCategory1 =input.readObject();
          try {
            this.projectCategory = (wt.projmgmt.admin.ProjectCategory)
                      EnumeratedTypeUtil.toEnumeratedType( (String) projectCategory1 );
          } catch ( wt.util.WTInvalidParameterException e ) {
             this.projectCategory =
             wt.projmgmt.admin.ProjectCategory.toProjectCategory( (String) projectCategory1 );
          }
        // Always returns true; failures are thrown.
        return true;
	}

	/**
	 * Reads in the named version of this persistable.
	 */
	protected boolean readVersion ( ProjectPlanTemplate thisObj, ObjectInput input,
									long readSerialVersionUID, boolean readSuper, boolean skipSuper )
		throws IOException, ClassNotFoundException
	{
		boolean succeeded = true;

		// A matching UID uses the current reader, ignoring thisObj and readSuper.
		if ( readSerialVersionUID == EXTERNALIZATION_VERSION_UID )
		{
			succeeded = readVersion_8000439406630118919L( input, readSerialVersionUID, skipSuper );

		} else if( readSerialVersionUID == EXTERNALIZATION_VERSION_UID  )
		{
														succeeded =( ( ProjectPlanTemplate) this).readVersion_8000439406630118919L( input, readSerialVersionUID, skipSuper );


		}else
		{
			// Other UIDs go to readOldVersion, which in this class throws InvalidClassException.
			succeeded = readOldVersion( input, readSerialVersionUID, readSuper, skipSuper );
						

			// For PDS input, a normal return from readOldVersion leads to
			// EvolvableHelper.requestRewriteOfEvolvedBlobbedObject.
			if( input instanceof PDSObjectInput )
			{
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}

	   

		return succeeded;
	}

   

	/**
	 * Exposes the parent's readVersion to subclasses.
	 */
	protected boolean super_readVersion_ProjectPlanTemplate( _ProjectPlanTemplate thisObj, ObjectInput input,
									long readSerialVersionUID, boolean readSuper, boolean skipSuper )
		throws IOException, ClassNotFoundException

	{
		return super.readVersion( thisObj, input, readSerialVersionUID, readSuper, skipSuper );
	}
	/**
	 * Rejects stream versions this class does not know.
	 */
	boolean readOldVersion ( ObjectInput input, long readSerialVersionUID, boolean readSuper,
									   boolean skipSuper )
		throws IOException, ClassNotFoundException
	{
		// The exception message names both the stream UID and the local one.
		throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	}


}
