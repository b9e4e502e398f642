/*
 * Holds two enumerated fields, state (CHECKED_IN by default) and iopState (IOP_N_A by default),
 * checks each value before storing it, and moves them in and out of two forms. Object streams get
 * a version id followed by the two string values. Persistent store columns named iopState and
 * state hold the same values. Both writers emit iopState before state, and the stream reader reads
 * them in that order. The stored-length limits are static, so all instances share them once they
 * are computed.
 */
package wt.sandbox;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

/**
 * Holds the interop state and the IOP state, with their validation and externalization.
 */
 
public abstract class _InteropInfo implements ObjectMappable,Externalizable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.sandbox.sandboxResource";
	static final String CLASSNAME = InteropInfo.class.getName();

	public static final String STATE = "state";

	public InteropState getState()
	{
		return this.state;
	}
	/**
	 * Validation runs before the assignment, so a rejected value leaves the current state
	 * unchanged.
	 */
	public void setState( InteropState state ) throws WTPropertyVetoException
	{
		stateValidate(state);
		this.state = state;
	}

	/**
	 * Rejects null, then checks the stored length of the value's string against STATE_UPPER_LIMIT.
	 * While the limit is below 1, it is read from the introspected UpperLimit of the state
	 * property, falling back to 30 if introspection fails.
	 */
	void stateValidate( InteropState state ) throws WTPropertyVetoException
	{
		if(state == null)
		{
			throw new WTPropertyVetoException("wt.fc.fcResource", "22",
			new Object[] { new PropertyDisplayName(CLASSNAME, STATE) }, new PropertyChangeEvent(this, STATE, this.state, state));
		}
		if( STATE_UPPER_LIMIT < 1 )
		{
			try
			{
				STATE_UPPER_LIMIT = (( Integer)
				WTIntrospector.getClassInfo( CLASSNAME ).getPropertyDescriptor( STATE ).getValue( "UpperLimit" ) ).intValue();
			} catch (WTIntrospectionException wtie )
			{
				STATE_UPPER_LIMIT = 30;
			}
		}

		// The veto message reports the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
		// DB_MAX_BYTES_PER_CHAR as the allowed length.
		if( state != null && !PersistenceHelper.checkStoredLength(state.toString(), STATE_UPPER_LIMIT, true) )
		{
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
			new Object[] { new PropertyDisplayName( CLASSNAME, STATE ), String.valueOf( Math.min(STATE_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR ) ) ) },
			new PropertyChangeEvent(this, STATE, this.state, state) );
		}
	}

	/**
	 * -1 marks the limit as not yet computed, and the first validation fills it in.
	 */
	static int STATE_UPPER_LIMIT = -1;
	InteropState state = InteropState.CHECKED_IN;

    	public static final String IOP_STATE = "iopState";

   	public IOPState getIopState()
    {
        return this.iopState;
    }
    public void setIopState( IOPState iopState ) throws WTPropertyVetoException
    {
        iopStateValidate(iopState);
        this.iopState = iopState;
    }

    /**
     * Unlike stateValidate, null is allowed here: the length check runs only for a non-null value.
     * The limit is resolved lazily in the same way, with the same fallback of 30.
     */
    void iopStateValidate( IOPState iopState ) throws WTPropertyVetoException
    {
        if( IOP_STATE_UPPER_LIMIT < 1 )
        {
            try
            {
                IOP_STATE_UPPER_LIMIT = (( Integer)
                WTIntrospector.getClassInfo( CLASSNAME ).getPropertyDescriptor( IOP_STATE ).getValue( "UpperLimit" ) ).intValue();
            } catch (WTIntrospectionException wtie )
            {
                IOP_STATE_UPPER_LIMIT = 30;
            }
        }

        if( iopState != null && !PersistenceHelper.checkStoredLength(iopState.toString(), IOP_STATE_UPPER_LIMIT, true) )
        {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
            new Object[] { new PropertyDisplayName( CLASSNAME, IOP_STATE ), String.valueOf( Math.min(IOP_STATE_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR ) ) ) },
            new PropertyChangeEvent(this, IOP_STATE, this.iopState, iopState) );
        }
    }

    static int IOP_STATE_UPPER_LIMIT = -1;
    IOPState iopState = IOPState.IOP_N_A;	
	
	/**
	 * Returns the class name, not the field values.
	 */
	public String toString()
    {
        return getConceptualClassname();
    }
	
	public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo( getConceptualClassname() );
    }

    /**
     * Written first by writeExternal(ObjectOutput) and compared in readVersion to choose the
     * reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 4360277102262352499L;
	
	public void writeExternal(ObjectOutput output) throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // Each enum is written by its string value, and a null field is written as a null object.
        output.writeObject(iopState == null ? null : iopState.getStringValue());
        output.writeObject(state == null ? null : state.getStringValue());
    }
	
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long version = input.readLong();
        // The cast needs the runtime object to be an InteropInfo, which readVersion takes as its
        // parameter type.
        readVersion((InteropInfo) this, input, version, false, false);
    }
	
	 public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
    {
        // The column names must match the ones readExternal(PersistentRetrieveIfc) reads.
        output.setString("iopState", iopState == null ? null : iopState.toString());
        output.setString("state", state == null ? null : state.toString());
    }

    /**
     * Reads this object's non prime state from the given input stream. This is the non inline version of readExternal.
     *
     * @param input The input stream from which this object is to be read.
     * @exception SQLException If a data access error occurs.
     * @exception DatastoreException A general exception that can be thrown for a wide variety of reasons.
     **/
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
    {
        // A null column leaves the field at its current value. Otherwise the class's constrained
        // enum is tried first, and IOPState.toIOPState is used when that gives null.
        String org = input.getString("iopState");
        if(org != null)
        {
            iopState = (IOPState) ClassInfo.getConstrainedEnum(this.getClass(), "iopState", org);
            if(iopState == null)
                iopState = IOPState.toIOPState(org);
        }
        org = input.getString("state");
        if(org != null)
        {
            state = (InteropState) ClassInfo.getConstrainedEnum(this.getClass(), "state", org);
            if(state == null)
                state = InteropState.toInteropState(org);
        }
    }

    /**
     * Reads the two strings in the order writeExternal wrote them. When EnumeratedTypeUtil rejects
     * a string, the enum class's own lookup is tried next.
     */
    boolean readVersion4360277102262352499L(ObjectInput input, long version, boolean readAnyArray) throws IOException, ClassNotFoundException
    {
	   
        String org = (String) input.readObject();
        try
        {
            iopState = (IOPState)EnumeratedTypeUtil.toEnumeratedType(org);
        }
        catch(WTInvalidParameterException tempObj)
        {
            iopState = IOPState.toIOPState(org);
        }
        org = (String) input.readObject();
        try
        {
            this.state = (InteropState)EnumeratedTypeUtil.toEnumeratedType(org);
        }
        catch(WTInvalidParameterException tempObj)
        {
            this.state = InteropState.toInteropState(org);
        }
        return true;
    }
	
	/**
	 * A matching version goes straight to the current reader. Any other version goes to
	 * readOldVersion, and if that returns while reading from a PDSObjectInput, a rewrite of the
	 * stored blob is requested.
	 */
	protected boolean readVersion(InteropInfo interopInfo, ObjectInput input,
			long version, boolean isExtendedClass, boolean readAnyArray) throws IOException, ClassNotFoundException {		
        if(version == EXTERNALIZATION_VERSION_UID)
            return readVersion4360277102262352499L(input, version, readAnyArray);
		boolean isOldVersionSupported = readOldVersion(input, version, isExtendedClass, readAnyArray);
        if(input instanceof PDSObjectInput) {   	
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return isOldVersionSupported;
    }

    boolean readOldVersion(ObjectInput input, long version, boolean isExtendedClass, boolean readAnyArray) throws IOException, ClassNotFoundException {
        // The exception text includes both the stream's version id and the local one.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(version).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }
}
