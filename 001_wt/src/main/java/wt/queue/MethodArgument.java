/*
 * Wraps one method argument value together with its declared class and carries both across Java
 * externalization. writeExternal writes a version number, then the value, then the class.
 * readExternal accepts that number or an older format number, reading both in the same order, and
 * rejects any other number with InvalidClassException. A failure while reading the value or the
 * class is recorded rather than thrown, so callers check argumentExceptionOccured and
 * getArguementException after deserialization.
 */
package wt.queue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;

import wt.util.Evolvable;

public class MethodArgument
        implements Evolvable,
        Externalizable {
    private static final String CLASSNAME = MethodArgument.class.getName();
    private Class argType;
    private Object arg;
    static final long serialVersionUID = 1L;
    public static final long EXTERNALIZATION_VERSION_UID = 2361806887795762376L;
    protected static final long OLD_FORMAT_VERSION_UID = 5087796893670111833L;
    /**
     * Set together with exception when reading the argument failed. Both keep their defaults for
     * objects built by the constructors.
     */
    boolean argumentException = false;
    Throwable exception = null;

    public void writeExternal(java.io.ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // The value is written before the class, and both readers depend on this order.
        output.writeObject(this.arg);
        output.writeObject(this.argType);
    }

    public void readExternal(java.io.ObjectInput input) throws IOException, ClassNotFoundException {
        long version_UID = input.readLong();
        readVersion(this, input, version_UID, false, false);
    }

    protected boolean readVersion(MethodArgument _this, java.io.ObjectInput input, long version_UID,
            boolean skipSuper, boolean passThrough) throws IOException, ClassNotFoundException {
        boolean result = true;

        if (version_UID == EXTERNALIZATION_VERSION_UID) {
            try {
                this.arg = input.readObject();
                this.argType = ((Class) input.readObject());
            } catch (Exception | LinkageError e) {
                this.argumentException = true;
                this.exception = e;
            }
        } else {
            result = readOldVersion(input, version_UID, skipSuper, passThrough);
        }

        return result;
    }

    private boolean readOldVersion(java.io.ObjectInput input, long version_UID, boolean skipSuper, boolean passThrough)
            throws IOException, ClassNotFoundException {
        boolean result = true;

        // The old format has the same field layout, so it is read in the same way. Any other
        // number throws InvalidClassException.
        if (version_UID == OLD_FORMAT_VERSION_UID) {
            try {
                this.arg = input.readObject();
                this.argType = ((Class) input.readObject());
            } catch (Exception | LinkageError e) {
                this.argumentException = true;
                this.exception = e;
            }
        } else
            throw new InvalidClassException(CLASSNAME,
                    "Local class not compatible: stream classdesc externalizationVersionUID=" + version_UID
                            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);

        return result;
    }

    public Class getArgType() {
        return this.argType;
    }

    public void setArgType(Class newArgType) {
        this.argType = newArgType;
    }

    public Object getArg() {
        return this.arg;
    }

    public void setArg(Object newArg) {
        this.arg = newArg;
    }

    public MethodArgument(Class paramClass, Object arg) {
        setArgType(paramClass);
        setArg(arg);
    }

    /**
     * Externalization needs this public no-argument constructor to create the instance before
     * readExternal fills it in.
     */
    public MethodArgument() {
    }

    /**
     * Returns the same value as getArg.
     */
    public Object getObject() {
        return this.arg;
    }

    public String toString() {
        return "object: " + this.arg + ", type = " + this.argType;
    }

    private boolean readVersion2361806887795762376L(java.io.ObjectInput input, long version_UID,
            boolean passThrough) throws IOException, ClassNotFoundException {
        this.arg = input.readObject();
        this.argType = ((Class) input.readObject());

        return true;
    }

    public boolean argumentExceptionOccured() {
        return this.argumentException;
    }

    public Throwable getArguementException() {
        return this.exception;
    }
}
