/*
 * Adds three pieces of state on top of the workflow template object: an incoming connector
 * reference, an execution configuration and a project category. It carries that state through two
 * persistence paths. Java externalization writes a version UID, then the parent's data, then
 * configuration, connector and category in that order. readExternal reads the UID back and
 * readVersion sends the rest to the reader for that version, which must consume the fields in the
 * same order. The PDS path stores the same three fields by column name, keeping the configuration
 * as a long and the category as a string.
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
 * Abstract base whose persistence code casts this to MilestoneTemplate, so a concrete instance
 * must be a MilestoneTemplate or readExternal fails with a ClassCastException.
 */
public abstract class _MilestoneTemplate
    extends wt.workflow.definer.WfTemplateObject
    implements ProjectNodeTemplate, Externalizable
{
    /**
     * The externalized body is checked against EXTERNALIZATION_VERSION_UID in readVersion, not
     * against this value.
     */
    static final long serialVersionUID = 1 ;
    static final String RESOURCE = "wt.projmgmt.definer.definerResource" ;
    /**
     * Names the concrete MilestoneTemplate class, so introspection, getType and the
     * incompatibility message all refer to the subclass rather than this base.
     */
    static final String CLASSNAME =
        wt.projmgmt.definer.MilestoneTemplate.class.getName() ;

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
       * May return null if null was set; both writers turn a null category into a null string.
       */
      public wt.projmgmt.admin.ProjectCategory getProjectCategory()
      {
          return projectCategory;
    }
      /**
       * Accepts null without checks; after a PDS round trip a null column leaves the field at
       * whatever the reading instance already holds, which for a new instance is the default
       * category.
       */
      public void setProjectCategory( wt.projmgmt.admin.ProjectCategory  projectCategory )
      {
          this.projectCategory = projectCategory;
      }

    /**
     * writeExternal puts this value at the front of the stream and readVersion compares against
     * it; a stream carrying any other value is routed to readOldVersion, so changing it makes
     * earlier streams unreadable here.
     */
    public final static long EXTERNALIZATION_VERSION_UID = -6806421199640590162L ;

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
        // The lookup is keyed by the conceptual class name, so the metadata returned is that of
        // MilestoneTemplate.
        return WTIntrospector.getClassInfo( getConceptualClassname() );
    }

    public  String  getType( )
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch ( WTIntrospectionException e )
        {
            // When introspection fails, the display name falls back to the trailing segment of the
            // class name, for example MilestoneTemplate from
            // wt.projmgmt.definer.MilestoneTemplate.
            return WTStringUtilities.tail( getConceptualClassname(), '.' );
        }
    }

    //
    // Externalization
    //

    public void writeExternal( ObjectOutput output )
        throws IOException
    {
        // The version goes first so readExternal can choose a reader before any parent or field
        // data is consumed.
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        // Parent data precedes this class's fields; readVersion_6806421199640590162L reads it back
        // at the same point unless skipSuper is set.
        super.writeExternal( output );
        output.writeObject( configuration );
        output.writeObject( inConnectorRef );
        // The category is written as its string value rather than as the object, and a null
        // category stays null; the reader rebuilds the enumerated value from that string.
        output.writeObject( projectCategory  == null ? null : projectCategory.getStringValue() );
    }

    /**
     * Lets a subclass write only the parent's data, without this class's version UID or fields.
     */
    protected void super_writeExternal_MilestoneTemplate( ObjectOutput output ) throws IOException
    {
         super.writeExternal( output );
    }

    public void readExternal ( ObjectInput input
                             )
        throws IOException,
               ClassNotFoundException
    {
        long clv = input.readLong();
        // Both flags are false, so the parent's data is read as part of this version; the boolean
        // result is dropped and a failure surfaces only as an exception.
        readVersion( ( MilestoneTemplate )this, input, clv, false, false );
    }

    protected void super_readExternal_MilestoneTemplate( ObjectInput input
                             )
        throws IOException,
               ClassNotFoundException

    {
         // Lets a subclass read only the parent's data, bypassing the version check and this
         // class's fields.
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
        // A null configuration is stored as 0; the reader always builds an ExecutionConfiguration
        // from the column, so null comes back as a configuration built from 0.
        stream.setLong("configuration" , configuration == null ? 0 : configuration.longValue() );
        stream.writeObject ( "inConnectorRef", inConnectorRef, wt.workflow.definer.WfNodeTemplateReference.class, false );
        // The category is stored through toString, while Java externalization uses getStringValue;
        // readExternal resolves whatever string this column holds.
        stream.setString("projectCategory", projectCategory == null ? null : projectCategory.toString());
    }

    public void readExternal ( PersistentRetrieveIfc stream )
        throws SQLException, DatastoreException
    {
        super.readExternal( stream );
        // A fresh ExecutionConfiguration is built on every read, so after a PDS load this field is
        // never null.
        configuration = new wt.projmgmt.execution.ExecutionConfiguration( stream.getLong("configuration") );
        inConnectorRef = (wt.workflow.definer.WfNodeTemplateReference) stream.readObject("inConnectorRef", inConnectorRef, wt.workflow.definer.WfNodeTemplateReference.class, false );
        String instring;
        // A null column skips the block and keeps the current category instead of assigning null.
        if ((instring = stream.getString("projectCategory")) != null) {
            this.projectCategory =
                (wt.projmgmt.admin.ProjectCategory)ClassInfo.getConstrainedEnum(getClass(),"projectCategory",instring);
             // When no constrained enum matches the stored string for this class's projectCategory
             // attribute, the string is resolved through ProjectCategory.toProjectCategory
             // instead.
             if (this.projectCategory == null) {
                 this.projectCategory = wt.projmgmt.admin.ProjectCategory.toProjectCategory(instring);
             }
        }

    }

    /**
     * This method performs the reading functionality for version -6806421199640590162L
     */
    boolean  readVersion_6806421199640590162L( ObjectInput input, long readSerialVersionUID, boolean skipSuper)
        throws IOException,
               		            ClassNotFoundException
    {
        // skipSuper is true when the caller has already consumed the parent's data, so reading it
        // again would shift every field that follows.
        if( ! skipSuper )
        {
            super.readExternal( input );
        }

        // These reads must follow the write order of configuration, then inConnectorRef, then
        // category, or the casts receive the wrong objects.
        configuration  =  ( ( wt.projmgmt.execution.ExecutionConfiguration  )
                                    input.readObject() );
        inConnectorRef  =  ( ( wt.workflow.definer.WfNodeTemplateReference  ) input.readObject() );
        // The category arrives as a string; it is resolved first through EnumeratedTypeUtil and,
        // if that rejects it with WTInvalidParameterException, through
        // ProjectCategory.toProjectCategory.
        Object projectCategory1 =input.readObject();
        try {
             this.projectCategory = (wt.projmgmt.admin.ProjectCategory)
                        EnumeratedTypeUtil.toEnumeratedType( (String) projectCategory1 );
        } catch ( wt.util.WTInvalidParameterException e ) {
            this.projectCategory =
                          wt.projmgmt.admin.ProjectCategory.toProjectCategory( (String) projectCategory1 );
        }
        // Always reports success; any failure is thrown rather than returned.
        return true;
    }

    /**
     * Reads in the named version of this persistable.
     */
    protected boolean readVersion ( MilestoneTemplate thisObj, ObjectInput input,
                                    long readSerialVersionUID, boolean readSuper, boolean skipSuper )
        throws IOException, ClassNotFoundException
    {
        boolean succeeded = true;

        // A stream written with the current UID is read by the current-version reader; thisObj and
        // readSuper play no part in that path.
        if ( readSerialVersionUID == EXTERNALIZATION_VERSION_UID )
        {
            succeeded = readVersion_6806421199640590162L( input, readSerialVersionUID, skipSuper );

        } else if( readSerialVersionUID == EXTERNALIZATION_VERSION_UID  )
        {
            succeeded =( ( MilestoneTemplate) this).readVersion_6806421199640590162L( input, readSerialVersionUID, skipSuper );


        }else
        {
            // Any other UID goes to readOldVersion, whose version in this class throws
            // InvalidClassException.
            succeeded = readOldVersion( input, readSerialVersionUID, readSuper, skipSuper );
            

            // For PDS input, a normal return from readOldVersion is followed by a call to
            // EvolvableHelper.requestRewriteOfEvolvedBlobbedObject.
            if( input instanceof PDSObjectInput )
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }

       

        return succeeded;
    }

   

    /**
     * Exposes the parent's readVersion so a subclass can read the parent's versioned data
     * directly.
     */
    protected boolean super_readVersion_MilestoneTemplate( _MilestoneTemplate thisObj, ObjectInput input,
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
        // The message carries both the stream's UID and the local one, so a mismatch can be
        // diagnosed from the exception alone.
        throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }


}
