/*
 * Holds an incoming connector reference, an execution configuration and a project category for an
 * assigned activity template, on top of its parent's state. writeExternal sends a version UID,
 * then the parent's data, then the three fields. readExternal reads the UID, and readVersion hands
 * the remainder to the reader for that UID, which must read fields in write order. The PDS methods
 * persist the same fields by column name: the configuration as a long and the category as a string
 * that is resolved back to an enumerated value on load.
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
 * Abstract base whose readExternal casts this to ProjectActivityTemplate, so only instances of
 * that type can be read back.
 */
public abstract class _ProjectActivityTemplate
    extends wt.workflow.definer.WfAssignedActivityTemplate
    implements ProjectNodeTemplate, Externalizable
{
	/**
	 * The version check for the externalized body uses EXTERNALIZATION_VERSION_UID in readVersion,
	 * not this value.
	 */
	static final long serialVersionUID = 1 ;
	static final String RESOURCE = "wt.projmgmt.definer.definerResource" ;
	/**
	 * Names the concrete ProjectActivityTemplate class, used for introspection, the getType
	 * fallback and the incompatibility message.
	 */
	static final String CLASSNAME =
		wt.projmgmt.definer.ProjectActivityTemplate.class.getName() ;

	public wt.workflow.definer.WfNodeTemplateReference getInConnectorRef()
	{
		return inConnectorRef;
	}

	public void setInConnectorRef( wt.workflow.definer.WfNodeTemplateReference inConnectorRef )
	{
		this.inConnectorRef = inConnectorRef;
	}

	public wt.projmgmt.execution.ExecutionConfiguration getConfiguration()
	{
		return configuration;
	}

	public void setConfiguration( wt.projmgmt.execution.ExecutionConfiguration configuration )
	{
		this.configuration = configuration;
	}


	/**
	 * Reference to the incoming connector node template.
	 */
  
      wt.workflow.definer.WfNodeTemplateReference inConnectorRef;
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
	   * May return null if null was set; both writers map a null category to a null string.
	   */
	  public wt.projmgmt.admin.ProjectCategory getProjectCategory()
          {
              return projectCategory;
          }
	  /**
	   * Accepts null without checks; a null category stored through PDS is not restored as null
	   * but leaves the reading instance's current value, initially the default.
	   */
	  public void setProjectCategory( wt.projmgmt.admin.ProjectCategory  projectCategory )
          {
		  this.projectCategory = projectCategory;
          }

/**
 * Written first by writeExternal and compared in readVersion; streams with any other value go to
 * readOldVersion, so changing this value breaks reading of earlier streams.
 */
public final static long EXTERNALIZATION_VERSION_UID = -5676054838271144960L ;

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
			// Display name comes from introspection metadata for the concrete class name.
			return getClassInfo().getDisplayName();
		}
		catch ( WTIntrospectionException e )
		{
			// If introspection fails, the trailing segment of the class name is used, for example
			// ProjectActivityTemplate.
			return WTStringUtilities.tail( getConceptualClassname(), '.' );
		}
	}

	//
	// Externalization
	//

	public void writeExternal( ObjectOutput output )
		throws IOException
	{
		// The version must precede everything else so the reader can choose a format before
		// touching parent data.
		output.writeLong( EXTERNALIZATION_VERSION_UID );
		// Parent data comes before this class's fields, matching the read order in
		// readVersion_5676054838271144960L.
		super.writeExternal( output );
		output.writeObject( configuration );
		output.writeObject( inConnectorRef );
          // The category travels as its string value, and null stays null.
          output.writeObject( projectCategory  == null ? null : projectCategory.getStringValue() );
	}

	/**
	 * Writes only the parent's data, without this class's version UID or fields.
	 */
	protected void super_writeExternal_ProjectActivityTemplate( ObjectOutput output ) throws IOException
	{
		 super.writeExternal( output );
	}

	public void readExternal ( ObjectInput input
							 )
		throws IOException,
			   ClassNotFoundException
	{
		long clv = input.readLong();
		// Both flags are false, so the parent's data is read as part of this version; the result
		// is ignored and failures arrive as exceptions.
		readVersion( ( ProjectActivityTemplate )this, input, clv, false, false );
	}

	protected void super_readExternal_ProjectActivityTemplate( ObjectInput input
							 )
		throws IOException,
			   ClassNotFoundException

	{
		 // Reads only the parent's data, skipping this class's version check and fields.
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
		// A null configuration becomes 0, and the reader turns 0 back into a configuration object
		// rather than null.
		stream.setLong("configuration" , configuration == null ? 0 : configuration.longValue() );
		stream.writeObject ( "inConnectorRef", inConnectorRef, wt.workflow.definer.WfNodeTemplateReference.class, false );
            // The category is stored through toString, unlike the getStringValue form used for
            // Java externalization.
            stream.setString("projectCategory", projectCategory == null ? null : projectCategory.toString());
	}

	public void readExternal ( PersistentRetrieveIfc stream )
		throws SQLException, DatastoreException
	{
		super.readExternal( stream );
		// A fresh ExecutionConfiguration is built on every load, so after a PDS read this field is
		// never null.
		configuration = new wt.projmgmt.execution.ExecutionConfiguration( stream.getLong("configuration") );
		inConnectorRef = (wt.workflow.definer.WfNodeTemplateReference) stream.readObject("inConnectorRef", inConnectorRef, wt.workflow.definer.WfNodeTemplateReference.class, false );
                String instring;
                     // A null column leaves the category unchanged instead of clearing it.
                     if ((instring = stream.getString("projectCategory")) != null) {
                        this.projectCategory =
                            (wt.projmgmt.admin.ProjectCategory)ClassInfo.getConstrainedEnum(getClass(),"projectCategory",instring);
                         // When no constrained enum for this class's projectCategory attribute
                         // matches, the string is resolved through
                         // ProjectCategory.toProjectCategory.
                         if (this.projectCategory == null) {
                             this.projectCategory = wt.projmgmt.admin.ProjectCategory.toProjectCategory(instring);
                         }
                    }

	}

	/**
	 * This method performs the reading functionality for version -5676054838271144960L
	 */
	boolean  readVersion_5676054838271144960L( ObjectInput input, long readSerialVersionUID, boolean skipSuper)
		throws IOException,
					            ClassNotFoundException
	{
		// Set skipSuper only when the parent's data has already been consumed, or every following
		// read will be misaligned.
		if( ! skipSuper )
		{
			super.readExternal( input );
		}

		// Reads configuration, then inConnectorRef, then category, the exact order writeExternal
		// uses.
		configuration  =  ( ( wt.projmgmt.execution.ExecutionConfiguration  )
									input.readObject() );
		inConnectorRef  =  ( ( wt.workflow.definer.WfNodeTemplateReference  ) input.readObject() );
                // The category string goes first to EnumeratedTypeUtil.toEnumeratedType, and on
                // WTInvalidParameterException to ProjectCategory.toProjectCategory.
                Object projectCategory1 =input.readObject();
                try {
                  this.projectCategory = (wt.projmgmt.admin.ProjectCategory)
                            EnumeratedTypeUtil.toEnumeratedType( (String) projectCategory1 );
                } catch ( wt.util.WTInvalidParameterException e ) {
                    this.projectCategory =
                  wt.projmgmt.admin.ProjectCategory.toProjectCategory( (String) projectCategory1 );
                }
		// Always returns true; problems are reported by exceptions.
		return true;
	}

	/**
	 * Reads in the named version of this persistable.
	 */
	protected boolean readVersion ( ProjectActivityTemplate thisObj, ObjectInput input,
									long readSerialVersionUID, boolean readSuper, boolean skipSuper )
		throws IOException, ClassNotFoundException
	{
		boolean succeeded = true;

		// The current UID selects the current reader; thisObj and readSuper are not used on that
		// path.
		if ( readSerialVersionUID == EXTERNALIZATION_VERSION_UID )
		{
			succeeded = readVersion_5676054838271144960L( input, readSerialVersionUID, skipSuper );

		} else if( readSerialVersionUID == EXTERNALIZATION_VERSION_UID  )
		{
														succeeded =( ( ProjectActivityTemplate) this).readVersion_5676054838271144960L( input, readSerialVersionUID, skipSuper );


		}else
		{
			// Any other UID is passed to readOldVersion, which in this class throws
			// InvalidClassException.
			succeeded = readOldVersion( input, readSerialVersionUID, readSuper, skipSuper );
						

			// For PDS input, a normal return from readOldVersion is followed by
			// EvolvableHelper.requestRewriteOfEvolvedBlobbedObject.
			if( input instanceof PDSObjectInput )
			{
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}

	   

		return succeeded;
	}

   

	/**
	 * Gives a subclass access to the parent's readVersion.
	 */
	protected boolean super_readVersion_ProjectActivityTemplate( _ProjectActivityTemplate thisObj, ObjectInput input,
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
		// Reports the stream's UID next to the local one.
		throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	}


}
