/*
 * Abstract base of ReservableTestObject, a WTObject marked Reservable that reports its subclass's
 * name to introspection and versions its Java serialization. writeExternal puts
 * EXTERNALIZATION_VERSION_UID ahead of the superclass state. readExternal reads that long first
 * and hands it to readVersion, which reads the superclass state when the stamp matches and
 * otherwise calls readOldVersion, which always throws. The datastore read and write paths carry no
 * stamp and delegate straight to the superclass.
 */
package wt.reservation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

public abstract class _ReservableTestObject extends WTObject implements Reservable, Externalizable {

	static final long serialVersionUID = 1L;

	static final String RESOURCE = "wt.reservation.reservationResource";
 
	/**
	 * Names the concrete subclass, so getConceptualClassname and getClassInfo describe
	 * ReservableTestObject rather than this abstract class.
	 */
	static final String CLASSNAME = ReservableTestObject.class.getName();

	public String getConceptualClassname() {
		return (CLASSNAME);
	}

	/**
	 * Retrieves a ClassInfo object describing the type and attributes
	 * of this class.
	 * @return the ClassInfo object describing this class.
	 */
	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		return (WTIntrospector.getClassInfo(getConceptualClassname()));
	}

	/**
	 * Retrieves a string describing the display type of this class.
	 * @return the display type of this class.
	 */
	public String getType() {
		String type;
		try
		{
			type = getClassInfo().getDisplayName();
		}
		catch (WTIntrospectionException wte)
		{
			// When introspection fails, the type falls back to WTStringUtilities.tail applied to
			// the class name, so getType does not throw.
			type = WTStringUtilities.tail(getConceptualClassname(), '.');
		}
		return (type);
	}


	public void writeExternal( ObjectOutput output )        
			throws IOException
	{
		// The stamp must precede the superclass state, because readExternal reads it before
		// anything else.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	/**
	 * Lets the subclass call the superclass serialization directly, without the version stamp
	 * written above.
	 */
	protected void super_writeExternal_ReservableTestObject( ObjectOutput output )
			throws IOException
	{
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input )
			throws IOException, ClassNotFoundException{
		long external_uid = input.readLong();
		// Both flags are false here, so the matching-version branch goes on to read the superclass
		// state.
		readVersion((ReservableTestObject) this, input, external_uid, false, false);
	}

	protected void super_readExternal_ReservableTestObject( ObjectInput input )
			throws IOException, ClassNotFoundException{
		super.readExternal(input);
	}

    /**
     * Datastore writes carry no version stamp; only the ObjectOutput path adds one.
     */
    public void writeExternal( PersistentStoreIfc output )        
		throws SQLException, DatastoreException
    {
	super.writeExternal(output);
    }

    public void readExternal(PersistentRetrieveIfc input )
		throws SQLException, DatastoreException
    {
	super.readExternal(input);
    }

    boolean readVersion_8339894258264628013L( ObjectInput input,
				       long local_uid, boolean _skipSuperCall )
		throws IOException, ClassNotFoundException
    {
    boolean result = true;
    	
	if (!_skipSuperCall)
	    super.readExternal(input);
	return result;
    }

    protected boolean readVersion(ReservableTestObject thisObj, ObjectInput input, long external_uid, boolean _skipSuperCall, boolean resolving)
		throws IOException, ClassNotFoundException
    {
	boolean next = true;
	if (external_uid == EXTERNALIZATION_VERSION_UID)
	    {
	    	// The current-format branch reads the superclass state unless the flag passed in is
	    	// true, and always reports true.
	    	return readVersion_8339894258264628013L(input, external_uid, resolving);
	    }
	next = readOldVersion(input, external_uid, _skipSuperCall, resolving);
	if (input instanceof PDSObjectInput)
	    {
	    	EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	    }
	return next;
    }

    protected boolean super_readVersion_ReservableTestObject(_ReservableTestObject thisObj, ObjectInput input, long external_uid, boolean _skipSuperCall, boolean resolving)
		throws IOException, ClassNotFoundException
    {
	return(super.readVersion( thisObj, input, external_uid, _skipSuperCall, resolving ));
    }

    boolean readOldVersion( ObjectInput input, long local_uid,
			    boolean _skipSuperCall, boolean resolving )
	throws IOException, ClassNotFoundException
    {
    // Any other stamp is rejected; a stream stamped 5, for example, yields an
    // InvalidClassException quoting 5 and the local value -8339894258264628013.
    throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+local_uid+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
    }

    public static final long EXTERNALIZATION_VERSION_UID = -8339894258264628013L;

}
