/*
 * Records a workflow state change as an audit event, holding the old and new WfState and a user
 * event list in addition to the data WfEventAudit keeps. Both states are stored as strings rather
 * than objects and turned back into WfState values on read, first by a general lookup and then by
 * WfState's own parser. A stream write begins with a version number, and readVersion accepts only
 * that version, throwing otherwise. The persistent-store methods map each field to a single string
 * column.
 */
package wt.workflow.engine;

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
import wt.util.WTInvalidParameterException;
import wt.util.WTStringUtilities;
import wt.workflow.definer.UserEventVector;

public abstract class _WfStateEventAudit
    extends WfEventAudit
    implements Externalizable
{
    static final long serialVersionUID = 1L;

    static final String RESOURCE =
        "wt.workflow.engine.engineResource";
    static final String CLASSNAME = WfStateEventAudit.class.getName() ;

    public static final String OLD_STATE = "oldState";
    WfState oldState;


    public WfState getOldState()
    {
        return oldState;
    }

    public void setOldState( WfState _oldState )
    {
        this.oldState= _oldState;
    }

    public static final String NEW_STATE = "newState";
    WfState newState;


    public WfState getNewState()
    {
        return newState;
    }

    public void setNewState( WfState _newState )
    {
        this.newState= _newState;
    }

    static int USER_EVENT_LIST_UPPER_LIMIT = -1;
    public static final String USER_EVENT_LIST = "userEventList";
    UserEventVector userEventList;


    public UserEventVector getUserEventList()
    {
        return userEventList;
    }

    public void setUserEventList( UserEventVector _userEventList )
    {
        this.userEventList= _userEventList;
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
     * Must be the first long in the stream, since readVersion compares it before any field is
     * read.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1672605710203972435L;

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // Only the string value is streamed, with null written for a missing state; newState
        // precedes oldState and the reader keeps that order.
        output.writeObject(newState == null ? null : newState.getStringValue());
        output.writeObject(oldState == null ? null : oldState.getStringValue());
        output.writeObject(userEventList);
    }

    protected void super_writeExternal_WfStateEventAudit(java.io.ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        final long readVersionUID = input.readLong();
        readVersion((WfStateEventAudit)this, input, readVersionUID, false, false);
    }

    protected void super_readExternal_WfStateEventAudit(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc pstore)
        throws SQLException,  DatastoreException
    {
        super.writeExternal(pstore);
        // The store columns take toString(), while the stream takes getStringValue(); the store
        // reader parses whatever toString() produced.
        pstore.setString("newState", newState == null ? null : newState.toString());
        pstore.setString("oldState", oldState == null ? null : oldState.toString());
        // The whole user event list is kept in one string column and rebuilt from it by the
        // UserEventVector constructor on read.
        pstore.setString("userEventList", userEventList == null ? null : userEventList.toString());
    }

    public void readExternal(PersistentRetrieveIfc pstore)
        throws SQLException,  DatastoreException
    {
        super.readExternal(pstore);
        String temp = null;
        temp = pstore.getString("newState");
        // A null column leaves the field at its current value instead of clearing it.
        if(temp != null)
        {
            // getConstrainedEnum is tried first with this class and the attribute name;
            // WfState.toWfState parses the string only when that returns null.
            newState = (WfState)ClassInfo.getConstrainedEnum(getClass(), "newState", temp);
            if(newState == null)
                newState = WfState.toWfState(temp);
        }
        temp = pstore.getString("oldState");
        if(temp != null)
        {
            oldState = (WfState)ClassInfo.getConstrainedEnum(getClass(), "oldState", temp);
            if(oldState == null)
                oldState = WfState.toWfState(temp);
        }
        // Runs even when the column is null, in which case null goes to the UserEventVector
        // constructor.
        userEventList = new UserEventVector(pstore.getString("userEventList"));
    }

    boolean readVersion1672605710203972435L(ObjectInput input, long readVersionUID, boolean localOnly)
        throws IOException, ClassNotFoundException
    {
        // When the caller has already read the superclass data, localOnly is true and only this
        // class's three fields are consumed.
        if(!localOnly)
            super.readExternal(input);
        String newStateString = null;
        newStateString = (String)input.readObject();
        try{
        // EnumeratedTypeUtil.toEnumeratedType resolves the string generically; if it rejects it
        // with WTInvalidParameterException, WfState.toWfState is tried with the same string.
        newState = (WfState)EnumeratedTypeUtil.toEnumeratedType(newStateString);
        }
        catch(WTInvalidParameterException e){
            newState= WfState.toWfState(newStateString);
        
        }

        String oldStateString = null;
        oldStateString = (String)input.readObject();
        try{
        oldState = (WfState)EnumeratedTypeUtil.toEnumeratedType(oldStateString);
        }
        catch(WTInvalidParameterException e){
            oldState= WfState.toWfState(oldStateString);
        
        }

        // Read last, matching writeExternal, which writes it after both states.
        userEventList = (UserEventVector)input.readObject();
        return true;
    }

    protected boolean readVersion(WfStateEventAudit instance, ObjectInput input, long readVersionUID, boolean localOnly, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        // A matching UID goes to the current reader with superDone passed as localOnly; any other
        // UID goes to readOldVersion, and for a PDS stream a rewrite of the evolved stored object
        // is then requested.
        if(readVersionUID == EXTERNALIZATION_VERSION_UID)
            return readVersion1672605710203972435L(input, readVersionUID, superDone);
        if(readVersionUID == EXTERNALIZATION_VERSION_UID)
            return ((WfStateEventAudit)this).readVersion1672605710203972435L(input, readVersionUID, superDone);

        boolean needsRewrite = readOldVersion(input, readVersionUID, localOnly, superDone);
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject() ;
        }
        return needsRewrite;
    }

    /**
     * Lets subclasses reach WfEventAudit's readVersion without this class's version dispatch.
     */
    protected boolean super_readVersion_WfStateEventAudit(wt.workflow.engine._WfStateEventAudit instance, java.io.ObjectInput input, long readVersionUID, boolean localOnly, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        return super.readVersion(instance, input, readVersionUID, localOnly, superDone);
    }

  /**
   * Rejects every UID it receives with InvalidClassException naming both versions; for example, a
   * stream tagged 5 produces "stream classdesc externalizationVersionUID=5" followed by the local
   * UID.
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
