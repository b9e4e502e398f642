/*
 * Holds the four settings shared by method-invoking robot templates and carries them through
 * copying and both persistence paths. copyAttributes, the object-stream pair and the datastore
 * pair each call the superclass first. Each then handles serviceName, methodName, methodReturn and
 * signature in that same order, so a change to one field must be made in all three places. The
 * string constants name the datastore columns the fields go to.
 */
package wt.workflow.definer;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * The template of a robot that invokes a method: an internal method of the system or an external
 * (Java expression) method. The service names the class the method belongs to, the signature the
 * process variables passed as its arguments, and the method return the variable its result is
 * stored in.
 */
public abstract class WfInvokedMethodTemplate extends WfRobotActivityTemplate {
    static final long serialVersionUID = 1;

    public static final String SERVICE_NAME = "serviceName";
    String serviceName;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public static final String METHOD_NAME = "methodName";
    String methodName;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public static final String METHOD_RETURN = "methodReturn";
    String methodReturn;

    public String getMethodReturn() {
        return methodReturn;
    }

    public void setMethodReturn(String methodReturn) {
        this.methodReturn = methodReturn;
    }

    public static final String SIGNATURE = "signature";
    /**
     * The argument list; in the datastore it is kept as its toString text and rebuilt through the
     * SignatureVector string constructor.
     */
    SignatureVector signature;

    public SignatureVector getSignature() {
        return signature;
    }

    public void setSignature(SignatureVector signature) {
        this.signature = signature;
    }

    /**
     * Copies the method settings along with the template attributes; the copy gets its own
     * signature list.
     */
    protected void copyAttributes(WfTemplateObject newObject) {
        super.copyAttributes(newObject);
        WfInvokedMethodTemplate copy = (WfInvokedMethodTemplate) newObject;
        copy.serviceName = serviceName;
        copy.methodName = methodName;
        copy.methodReturn = methodReturn;
        // A null list stays null instead of being passed to the SignatureVector constructor.
        copy.signature = (signature == null) ? null : new SignatureVector(signature);
    }

    public static final long EXTERNALIZATION_VERSION_UID = 2752713902920244L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // Stream layout: this class's version number, then the superclass data, then the four
        // fields in the order readExternal expects. A subclass such as WfExternalMethodTemplate
        // writes its own number before all of it.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(serviceName);
        output.writeObject(methodName);
        output.writeObject(methodReturn);
        output.writeObject(signature);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // A mismatched version aborts the read with InvalidClassException before any field is
        // consumed.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        // The reads must mirror the writes one for one; reordering either side shifts every later
        // field.
        serviceName = (String) input.readObject();
        methodName = (String) input.readObject();
        methodReturn = (String) input.readObject();
        signature = (SignatureVector) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(SERVICE_NAME, serviceName);
        output.setString(METHOD_NAME, methodName);
        output.setString(METHOD_RETURN, methodReturn);
        // The signature is flattened to text, and a null signature is stored as null.
        output.setString(SIGNATURE, signature == null ? null : signature.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        serviceName = input.getString(SERVICE_NAME);
        methodName = input.getString(METHOD_NAME);
        methodReturn = input.getString(METHOD_RETURN);
        // The argument list is rebuilt from the stored text.
        signature = new SignatureVector(input.getString(SIGNATURE));
    }
}
