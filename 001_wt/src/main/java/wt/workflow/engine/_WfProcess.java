/*
 * Holds the persisted attributes of a workflow process (project, creator, business object
 * reference, work queues, team and team template, role-principal table, ownership and content
 * data) and converts them to and from a Java object stream and a persistent store keyed by column
 * name. Most setters pass the value through a package-private validation hook, which is empty
 * here, so a subclass in the package can veto a value before it is assigned. A stream write starts
 * with a version number, and readExternal reads that number first and dispatches through
 * readVersion, which accepts only the current version and otherwise throws. The four content
 * fields travel only in non-PDS streams and are not handled by the persistent-store methods here.
 */
package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.RoleHolder;
import wt.project.RolePrincipalTable;
import wt.team.TeamManaged;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.workflow.forum.SubjectOfForum;
import wt.workflow.notebook.SubjectOfNotebook;

public abstract class _WfProcess
    extends WfContainer
    implements RoleHolder, Ownable, ContentHolder, SubjectOfForum,
               SubjectOfNotebook, TeamManaged, LWWfProcessIfc, Externalizable
{
    static final long serialVersionUID = 1L;

    static final String RESOURCE =
        "wt.workflow.engine.engineResource";
    /**
     * Resolves to the concrete WfProcess name rather than this abstract class, so
     * getConceptualClassname and the introspection lookups below use WfProcess's class info.
     */
    static final String CLASSNAME = WfProcess.class.getName() ;

    /**
     * Name constants like this one are the column keys used by writeExternal(PersistentStoreIfc)
     * and readExternal(PersistentRetrieveIfc), so renaming one changes which stored column is read
     * and written.
     */
    public static final String PROJECT_REF = "projectRef";
    ObjectReference projectRef;


    public ObjectReference getProjectRef()
    {
        return projectRef;
    }

    /**
     * The validation hook runs before the assignment, so if an override throws
     * WTPropertyVetoException the field keeps its old reference.
     */
    public void setProjectRef( ObjectReference _projectRef )
                               throws   WTPropertyVetoException
    {
        projectRefValidate( _projectRef );
        this.projectRef= _projectRef;
    }

    /**
     * Empty here, so every value, null included, is accepted; the other ...Validate hooks in this
     * class follow the same pattern.
     */
    void projectRefValidate( ObjectReference _projectRef )
                             throws   WTPropertyVetoException
    {
    }

    public static final String CREATOR = "creator";
    WTPrincipalReference creator;


    public WTPrincipalReference getCreator()
    {
        return creator;
    }

    public void setCreator( WTPrincipalReference _creator )
                            throws   WTPropertyVetoException
    {
        creatorValidate( _creator );
        this.creator= _creator;
    }

    void creatorValidate( WTPrincipalReference _creator )
                          throws   WTPropertyVetoException
    {
    }

    static int BUSINESS_OBJ_REFERENCE_UPPER_LIMIT = -1;
    public static final String BUSINESS_OBJ_REFERENCE = "businessObjReference";
    String businessObjReference;

    public String getBusinessObjReference()
    {
        return businessObjReference;
    }

    /**
     * No validation hook runs here, unlike the vetoable setters, so the value is stored exactly as
     * given.
     */
    public void setBusinessObjReference( String _businessObjReference )
    {
        this.businessObjReference= _businessObjReference;
    }

    public static final String USER_WORK_QUEUE_REFERENCE = "userWorkQueueReference";
    ObjectReference userWorkQueueReference;

    /**
     * The queue references are only reachable through protected accessors, yet both are still
     * written to streams and to the persistent store.
     */
    protected ObjectReference getUserWorkQueueReference()
    {
        return userWorkQueueReference;
    }

    protected void setUserWorkQueueReference( ObjectReference
                                              _userWorkQueueReference )
    {
        this.userWorkQueueReference= _userWorkQueueReference;
    }

    public static final String PROPAGATION_QUEUE_REFERENCE =
        "propagationQueueReference";
    ObjectReference propagationQueueReference;

    protected ObjectReference getPropagationQueueReference()
    {
        return propagationQueueReference;
    }

    protected void setPropagationQueueReference( ObjectReference
                                                 _propagationQueueReference )
    {
        this.propagationQueueReference= _propagationQueueReference;
    }

    public static final String TEAM_ID = "teamId";
    TeamReference teamId;


    public TeamReference getTeamId()
    {
        return teamId;
    }

    public void setTeamId( TeamReference _teamId )
                           throws   WTPropertyVetoException
    {
        teamIdValidate( _teamId );
        this.teamId= _teamId;
    }

    void teamIdValidate( TeamReference _teamId )
                         throws   WTPropertyVetoException
    {
    }

    /**
     * Has no name constant; the store methods use the literal "rolePrincipalMap" with
     * setObject/getObject instead of writeObject/readObject.
     */
    RolePrincipalTable rolePrincipalMap;


    public RolePrincipalTable getRolePrincipalMap()
    {
        return rolePrincipalMap;
    }

    public void setRolePrincipalMap( RolePrincipalTable _rolePrincipalMap )
                                     throws   WTPropertyVetoException
    {
        rolePrincipalMapValidate( _rolePrincipalMap );
        this.rolePrincipalMap= _rolePrincipalMap;
    }

    void rolePrincipalMapValidate( RolePrincipalTable _rolePrincipalMap )
                                   throws   WTPropertyVetoException
    {
    }

    Ownership ownership;


    public Ownership getOwnership()
    {
        return ownership;
    }

    public void setOwnership( Ownership _ownership )
    {
        this.ownership= _ownership;
    }

    /**
     * contentVector, hasContents, operation and httpVector are streamed only for non-PDS streams
     * and are not set by the persistent-store read here, so after such a read they keep whatever
     * values the instance already held.
     */
    Vector contentVector;


    public Vector getContentVector()
    {
        return contentVector;
    }

    public void setContentVector( Vector _contentVector )
                                  throws   WTPropertyVetoException
    {
        contentVectorValidate( _contentVector );
        this.contentVector= _contentVector;
    }

    void contentVectorValidate( Vector _contentVector )
                                throws   WTPropertyVetoException
    {
    }

    boolean hasContents;


    public boolean isHasContents()
    {
        return hasContents;
    }

    public void setHasContents( boolean _hasContents )
                                throws   WTPropertyVetoException
    {
        hasContentsValidate( _hasContents );
        this.hasContents= _hasContents;
    }

    void hasContentsValidate( boolean _hasContents )
                              throws   WTPropertyVetoException
    {
    }

    HttpContentOperation operation;


    public HttpContentOperation getOperation()
    {
        return operation;
    }

    public void setOperation( HttpContentOperation _operation )
                              throws   WTPropertyVetoException
    {
        operationValidate( _operation );
        this.operation= _operation;
    }

    void operationValidate( HttpContentOperation _operation )
                            throws   WTPropertyVetoException
    {
    }

    Vector httpVector;


    public Vector getHttpVector()
    {
        return httpVector;
    }

    public void setHttpVector( Vector _httpVector )
                               throws   WTPropertyVetoException
    {
        httpVectorValidate( _httpVector );
        this.httpVector= _httpVector;
    }

    void httpVectorValidate( Vector _httpVector )
                             throws   WTPropertyVetoException
    {
    }

    TeamTemplateReference teamTemplateId;


    public TeamTemplateReference getTeamTemplateId()
    {
        return teamTemplateId;
    }

    public void setTeamTemplateId( TeamTemplateReference _teamTemplateId )
                                   throws   WTPropertyVetoException
    {
        teamTemplateIdValidate( _teamTemplateId );
        this.teamTemplateId= _teamTemplateId;
    }

    void teamTemplateIdValidate( TeamTemplateReference _teamTemplateId )
                                 throws   WTPropertyVetoException
    {
    }

    /**
     * A null teamId makes the call throw NullPointerException, which is caught, so the result is
     * null; a NullPointerException raised inside getName also yields null.
     */
    public String getTeamName()
    {
        try
        {
            return getTeamId().getName();
        }
        catch (NullPointerException npe)
        {
            return null;
        }
    }


    public String getTeamIdentity()
    {
        try
        {
            return getTeamId().getIdentity();
        }
        catch (NullPointerException npe)
        {
            return null;
        }
    }


    /**
     * Same null-tolerant pattern as getTeamName, applied to the team template reference.
     */
    public String getTeamTemplateName()
    {
        try
        {
            return getTeamTemplateId().getName();
        }
        catch (NullPointerException npe)
        {
            return null;
        }
    }


    public String getTeamTemplateIdentity()
    {
        try
        {
            return getTeamTemplateId().getIdentity();
        }
        catch (NullPointerException npe)
        {
            return null;
        }
    }



    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
    throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }


    /**
     * Prefers the introspected display name; if introspection throws, it falls back to
     * WTStringUtilities.tail of the conceptual class name with '.' as the separator.
     */
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch ( WTIntrospectionException e )
        {
            return WTStringUtilities.tail(getConceptualClassname(),'.');
        }
    }

    /**
     * Written first by writeExternal(ObjectOutput) and compared by readVersion; a change to the
     * stream layout that keeps this value would let readVersion accept streams written in the old
     * layout.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 4095058676939613564L;

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // The version precedes the superclass data because readExternal consumes it with readLong
        // before anything else.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // The stream carries no field names, so this order must match
        // readVersion4095058676939613564L exactly.
        output.writeObject(businessObjReference);
        output.writeObject(creator);
        output.writeObject(ownership);
        output.writeObject(projectRef);
        output.writeObject(propagationQueueReference);
        output.writeObject(rolePrincipalMap);
        output.writeObject(teamId);
        output.writeObject(teamTemplateId);
        output.writeObject(userWorkQueueReference);
        // The reader makes the same test against PDSObjectInput, so the four content fields are
        // either written and read together or skipped on both sides.
        if(!(output instanceof PDSObjectOutput))
        {
            output.writeObject(contentVector);
            output.writeBoolean(hasContents);
            output.writeObject(httpVector);
            output.writeObject(operation);
        }
    }

    /**
     * Lets a subclass that overrides writeExternal still write the inherited WfContainer data.
     */
    protected void super_writeExternal_WfProcess(java.io.ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        final long readVersionUID = input.readLong();
        // Passing false for both flags makes the version reader also read the superclass portion
        // of the stream.
        readVersion((WfProcess)this, input, readVersionUID, false, false);
    }

    protected void super_readExternal_WfProcess(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    /**
     * Superclass columns go first, then each attribute under its named column;
     * readExternal(PersistentRetrieveIfc) must use the same names, classes and flags to read them
     * back.
     */
    public void writeExternal(PersistentStoreIfc pstore)
        throws SQLException,  DatastoreException
    {
        super.writeExternal(pstore);
        pstore.setString(BUSINESS_OBJ_REFERENCE, businessObjReference);
        pstore.writeObject(CREATOR, creator, WTPrincipalReference.class, false);
        pstore.writeObject("ownership", ownership, Ownership.class, true);
        pstore.writeObject(PROJECT_REF, projectRef, ObjectReference.class, true);
        pstore.writeObject(PROPAGATION_QUEUE_REFERENCE, propagationQueueReference, ObjectReference.class, true);
        // rolePrincipalMap is stored with setObject rather than writeObject, and the reader uses
        // getObject to match.
        pstore.setObject("rolePrincipalMap", rolePrincipalMap);
        pstore.writeObject(TEAM_ID, teamId, TeamReference.class, false);
        pstore.writeObject("teamTemplateId", teamTemplateId, TeamTemplateReference.class, false);
        pstore.writeObject(USER_WORK_QUEUE_REFERENCE, userWorkQueueReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc pstore)
        throws SQLException,  DatastoreException
    {
        // Superclass columns are read first, mirroring the write order.
        super.readExternal(pstore);
        businessObjReference= pstore.getString(BUSINESS_OBJ_REFERENCE);
        // The current field value is handed to readObject together with the column name and class,
        // and the result replaces the field.
        creator = (WTPrincipalReference)pstore.readObject(CREATOR, creator, WTPrincipalReference.class, false);
        ownership = (Ownership)pstore.readObject("ownership", ownership, Ownership.class, true);
        projectRef = (ObjectReference)pstore.readObject(PROJECT_REF, projectRef, ObjectReference.class, true);
        propagationQueueReference = (ObjectReference)pstore.readObject(PROPAGATION_QUEUE_REFERENCE, propagationQueueReference, ObjectReference.class, true);
        rolePrincipalMap = (RolePrincipalTable)pstore.getObject("rolePrincipalMap");
        teamId = (TeamReference)pstore.readObject(TEAM_ID, teamId, TeamReference.class, false);
        teamTemplateId = (TeamTemplateReference)pstore.readObject("teamTemplateId", teamTemplateId, TeamTemplateReference.class, false);
        userWorkQueueReference = (ObjectReference)pstore.readObject(USER_WORK_QUEUE_REFERENCE, userWorkQueueReference, ObjectReference.class, true);
    }

    /**
     * Reads the current stream layout; localOnly true means the superclass data is already read,
     * so only this class's fields are consumed. It always returns true.
     */
    boolean readVersion4095058676939613564L(ObjectInput input, long readVersionUID, boolean localOnly)
        throws IOException, ClassNotFoundException
    {
        if(!localOnly)
            super.readExternal(input);
        businessObjReference = (String)input.readObject();
        creator = (WTPrincipalReference)input.readObject();
        ownership = (Ownership)input.readObject();
        projectRef = (ObjectReference)input.readObject();
        propagationQueueReference = (ObjectReference)input.readObject();
        rolePrincipalMap = (RolePrincipalTable)input.readObject();
        teamId = (TeamReference)input.readObject();
        teamTemplateId = (TeamTemplateReference)input.readObject();
        userWorkQueueReference = (ObjectReference)input.readObject();
        // For a PDS stream the four content fields are not read and keep their prior values,
        // matching the writer's skip.
        if(!(input instanceof PDSObjectInput))
        {
            contentVector = (Vector)input.readObject();
            hasContents = input.readBoolean();
            httpVector = (Vector)input.readObject();
            operation = (HttpContentOperation)input.readObject();
        }
        return true;
    }

    /**
     * A matching UID goes to the current reader with superDone passed as its localOnly flag; any
     * other UID goes to readOldVersion, after which a rewrite of the evolved stored object is
     * requested when the input is a PDS stream.
     */
    protected boolean readVersion(WfProcess instance, ObjectInput input, long readVersionUID, boolean localOnly, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        if(readVersionUID == EXTERNALIZATION_VERSION_UID)
            return readVersion4095058676939613564L(input, readVersionUID, superDone);
        if(readVersionUID == EXTERNALIZATION_VERSION_UID)
            return ((WfProcess)this).readVersion4095058676939613564L(input, readVersionUID, superDone);

        boolean needsRewrite = readOldVersion(input, readVersionUID, localOnly, superDone);
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject() ;
        }
        // readOldVersion as defined here always throws, so this return is reached only if a
        // subclass in the package overrides it.
        return needsRewrite;
    }

    /**
     * Lets subclasses call WfContainer's readVersion directly, bypassing this class's dispatch.
     */
    protected boolean super_readVersion_WfProcess(wt.workflow.engine._WfProcess instance, java.io.ObjectInput input, long readVersionUID, boolean localOnly, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        return super.readVersion(instance, input, readVersionUID, localOnly, superDone);
    }

  /**
   * Every UID that reaches this method is rejected with InvalidClassException naming both
   * versions; for example, a stream tagged 7 gives the message "stream classdesc
   * externalizationVersionUID=7 local class externalizationVersionUID=" followed by the local UID.
   */
  boolean readOldVersion(ObjectInput input, long readVersionUID, boolean localOnly, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        throw new InvalidClassException( CLASSNAME,
          "Local class not compatible: " +
          "stream classdesc externalizationVersionUID=" + readVersionUID +
          " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }
}
