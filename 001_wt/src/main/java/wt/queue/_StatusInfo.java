package wt.queue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

/**
 * This abstract class is for implementing <code>StatusInfo</code>.
 * Do not customize this class.  Make all customizations in the
 * concrete subclass.
**/
public abstract class _StatusInfo
    implements ObjectMappable, Externalizable
{
    static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.queue.queueResource";
	static final String CLASSNAME = StatusInfo.class.getName() ;



    public static final String CODE = "code";
    String code;

    
    /**
     * The status code.
     * 
     * @serial
    **/
    public String getCode() {
		return code;
	}


    /**
     * The status code.
     * 
     * @serial
    **/
    public void setCode(String theCode) {

		// No validation is done and no veto is possible, so any value, including null, is stored.
		code = theCode;
	}


    static int CODE_UPPER_LIMIT = -1;
    
    public static final String MESSAGE = "message";
    String message;

    
    /**
     * A message associated with the status.
     * 
     * @serial
     */
    public String getMessage() {
		return message;
	}


    /**
     * A message associated with the status.
     * 
     * @serial
     */
    public void setMessage(String theMessage
	) {

		// Like setCode, this accepts any value, including null.
		message = theMessage;
	}


    static int MESSAGE_UPPER_LIMIT = -1;
    
    public static final String RESCHEDULE_TIME = "rescheduleTime";
    Timestamp rescheduleTime;

    
    /**
     * The rescheduleTime associated with the status.
     * 
     * @serial
    **/
    public Timestamp getRescheduleTime() {
		return rescheduleTime;
	}


    /**
     * The rescheduleTime associated with the status.
     * 
     * @serial
    **/
    public void setRescheduleTime(Timestamp rescheduleTime)
			    throws wt.util.WTPropertyVetoException {
	// This declares a veto, but the validator is empty, so every value, including null, is
	// accepted.
	rescheduleTimeValidate(rescheduleTime);
	this.rescheduleTime = rescheduleTime;
    }

    void rescheduleTimeValidate(Timestamp rescheduleTime)
    		throws wt.util.WTPropertyVetoException {
    }


    // Method Behavior
    /**
     *This method is defined on all instances of ObjectMappable.
     *Use of this method is optional.
     *
     *@return the String representation of this ObjectMappable.
    **/
    public String toString() {
        // The result is the class name, not the code or the message, so it cannot tell two
        // instances apart.
        return getConceptualClassname();
    }


    /**
     * This method is defined on all instances of ObjectMappable.
     * 
     * @return the conceptual classname of the class that this ObjectMappable models.
    **/
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * This method is defined on all persistable classes.
     * 
     * @return the ClassInfo of this object.
    **/
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = 8536382387610551220L;

    public void writeExternal(ObjectOutput output)
	    throws IOException  {
	// There is no base class to write. After the version id the layout is code, message,
	// rescheduleTime, mirrored by readVersion8536382387610551220L.
	output.writeLong(EXTERNALIZATION_VERSION_UID);

	output.writeObject(code);
	output.writeObject(message);
	output.writeObject(rescheduleTime);
    }

    public void readExternal(ObjectInput input)
	    throws IOException, ClassNotFoundException {
	long externalizationVersionUID = input.readLong();
	// omitBaseClassVariables has no effect here, since no superclass fields are serialized.
	readVersion((StatusInfo)this, input, externalizationVersionUID, false, false);
    }

    public void writeExternal(PersistentStoreIfc output)
	    throws SQLException, DatastoreException {
	// The column names must match those read in readExternal(PersistentRetrieveIfc).
	output.setString("code", code);
	output.setString("message", message);
	output.setTimestamp("rescheduleTime", rescheduleTime);
    }

    public void readExternal(PersistentRetrieveIfc input)
	    throws SQLException, DatastoreException {
	code = input.getString("code");
	message = input.getString("message");
	rescheduleTime = input.getTimestamp("rescheduleTime");
    }

    /**
     * omitBaseClassVariables is unused because this class has no serialized base-class data.
     */
    boolean readVersion8536382387610551220L(
	ObjectInput input,
	long externalizationVersionUID,
	boolean omitBaseClassVariables)
	throws IOException, ClassNotFoundException {

	// The casts throw ClassCastException if the stream holds other types. Null values are kept as
	// null.
	code = (String)input.readObject();
	message = (String)input.readObject();
	rescheduleTime = (Timestamp)input.readObject();
	return true;
    }

    protected boolean readVersion(StatusInfo _this,
	 					     ObjectInput input,
	 					     long externalizationVersionUID,
	 					     boolean goodVersion,
	 					     boolean omitBaseClassVariables)
    throws IOException, ClassNotFoundException {
	boolean returnVal = goodVersion;
	// Only an exact id match is read directly. Other ids go to readOldVersion, which always throws
	// here.
	if (externalizationVersionUID == EXTERNALIZATION_VERSION_UID) {
	    returnVal = readVersion8536382387610551220L(input, externalizationVersionUID, omitBaseClassVariables);
	}
	else if (externalizationVersionUID == EXTERNALIZATION_VERSION_UID) {
	    returnVal = ((StatusInfo)this).readVersion8536382387610551220L(input, externalizationVersionUID, omitBaseClassVariables);
	}
	else {
            returnVal = readOldVersion(
		input, externalizationVersionUID, goodVersion, omitBaseClassVariables);
	    // This is reached only if readOldVersion returns. Input from PDSObjectInput then triggers
	    // a rewrite request for the stored blob.
	    if (input instanceof PDSObjectInput) {
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	    }
	}
	return returnVal;
    }

 	/**
 	 * This always throws InvalidClassException with both ids in the message.
 	 */
 	boolean readOldVersion(
	    ObjectInput input,
	    long externalizationVersionUID,
	    boolean goodVersion,
	    boolean omitBaseClassVariables)
	    throws IOException, ClassNotFoundException {
        throw new InvalidClassException(
	    CLASSNAME,
	    "Local class not compatible: " +
	    "stream classdesc externalizationVersionUID=" + externalizationVersionUID +
	    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
