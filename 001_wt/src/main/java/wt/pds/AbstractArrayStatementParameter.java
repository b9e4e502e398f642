/*
 * Holds a statement parameter's type name, its value and its resolved datastore type, and writes
 * its own serialized form. The name and value are written as objects. The datastore type field is
 * transient, so only its class name is written, and readExternal looks the class up again through
 * WTIntrospector.
 */
package wt.pds;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.introspection.ClassInfo;
import wt.util.WTPropertyVetoException;

/**
 * Base of the statement parameters whose value is a datastore array: the parameter has the
 * name of the array type and the value (the array object or its elements).
 */
public abstract class AbstractArrayStatementParameter implements DatastoreTypeStatementParameter, Externalizable {

    private static final long serialVersionUID = 1L;

    private String name;
    private Object value;
    /**
     * This field is transient, so it is rebuilt from the class name that writeExternal sends.
     */
    private transient ClassInfo datastoreType;

    /**
     * Subclasses rely on this constructor for the no-argument constructor that Externalizable
     * needs to create an instance before readExternal fills it.
     */
    protected AbstractArrayStatementParameter() {
    }

    protected AbstractArrayStatementParameter(String name, Object value) throws WTPropertyVetoException {
        this.name = name;
        // The value goes through setValue rather than into the field directly, so a subclass
        // override of setValue also applies at construction.
        setValue(value);
    }

    /** @return the name of the datastore type */
    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) throws WTPropertyVetoException {
        this.value = value;
    }

    public ClassInfo getDatastoreType() {
        return datastoreType;
    }

    public void setDatastoreType(ClassInfo datastoreType) throws WTPropertyVetoException {
        this.datastoreType = datastoreType;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(name);
        output.writeObject(value);
        // A null type is written as null, and readExternal then leaves the field null.
        output.writeObject(datastoreType == null ? null : datastoreType.getClassname());
    }

    /**
     * The fields have to be read back in the order writeExternal wrote them: name, value, type
     * name.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        name = (String) input.readObject();
        value = input.readObject();
        String typeName = (String) input.readObject();
        if (typeName != null) {
            try {
                datastoreType = wt.introspection.WTIntrospector.getClassInfo(typeName);
            } catch (wt.introspection.WTIntrospectionException e) {
                // A failed lookup is wrapped in an IOException, because readExternal may throw
                // only IOException or ClassNotFoundException.
                throw new IOException(e);
            }
        }
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
