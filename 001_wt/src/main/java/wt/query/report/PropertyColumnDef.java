/*
 * Defines a report column that reads a bean property from each row object through the property's
 * read method. The descriptor itself is transient. What gets stored is the declaring class name,
 * the property name and the read method name, which setPropertyDescriptor takes from the
 * descriptor. After deserialization, readVersion rebuilds a descriptor from those names. Its
 * superDone flag lets a caller that has already read the ColumnDef part skip it.
 */
package wt.query.report;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A report column whose value is a bean property of the object that it reads.
 */
public abstract class PropertyColumnDef extends ColumnDef implements Externalizable {

    static final long serialVersionUID = 1L;
    public static final long EXTERNALIZATION_VERSION_UID = 4304777245594976696L;

    /**
     * Not serialized; readVersion rebuilds it from the three name fields below.
     */
    private transient PropertyDescriptor propertyDescriptor;
    private String propertyClass;
    private String propertyName;
    private String readMethod;

    public PropertyColumnDef() {
    }

    public PropertyColumnDef(PropertyDescriptor aPropertyDescriptor, String aName, Locale aLocale)
            throws WTPropertyVetoException {
        setName(aName);
        setLocale(aLocale);
        // The descriptor is set last, and a null or unreadable descriptor vetoes construction.
        setPropertyDescriptor(aPropertyDescriptor);
    }

    public PropertyDescriptor getPropertyDescriptor() {
        return propertyDescriptor;
    }

    public void setPropertyDescriptor(PropertyDescriptor descriptor) throws WTPropertyVetoException {
        // A property without a read method cannot supply values, so it is rejected, and the
        // current descriptor and names are kept.
        if (descriptor == null || descriptor.getReadMethod() == null) {
            throw new WTPropertyVetoException("No readable property", new java.beans.PropertyChangeEvent(this, "propertyDescriptor", propertyDescriptor, descriptor));
        }
        propertyDescriptor = descriptor;
        // The read method's declaring class is recorded, because readVersion looks the method up
        // on that class by name, with no parameters.
        propertyClass = descriptor.getReadMethod().getDeclaringClass().getName();
        propertyName = descriptor.getName();
        readMethod = descriptor.getReadMethod().getName();
    }

    public Class getType() throws WTException {
        return propertyDescriptor.getPropertyType();
    }

    /** The property's value on the object. */
    protected Object getPropertyObject(Object object) throws WTException {
        try {
            // Invokes the getter with no arguments.
            return propertyDescriptor.getReadMethod().invoke(object);
        }
        catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            // An exception thrown by the getter is unwrapped: a WTException is rethrown as it is,
            // and anything else is wrapped in a new WTException.
            throw (t instanceof WTException) ? (WTException) t : new WTException(t);
        }
        catch (IllegalAccessException e) {
            throw new WTException(e);
        }
    }

    protected Object getObject(Object row) throws WTException {
        // A null row gives a null value instead of invoking the getter.
        return (row == null) ? null : getPropertyObject(row);
    }

    public String getQualifiedHeading() {
        return getHeading();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // The order of these writes must match the order of the reads in readVersion.
        output.writeObject(propertyClass);
        output.writeObject(propertyName);
        output.writeObject(readMethod);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(PropertyColumnDef thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(PropertyColumnDef.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        // With superDone true, the ColumnDef part is taken as already read and is skipped.
        if (!superDone) {
            super.readExternal(input);
        }
        propertyClass = (String) input.readObject();
        propertyName = (String) input.readObject();
        readMethod = (String) input.readObject();
        try {
            // Looks up a public no-argument method of that name on the recorded class. A missing
            // class surfaces as ClassNotFoundException. A missing method or a failed descriptor
            // becomes InvalidClassException.
            Method read = Class.forName(propertyClass).getMethod(readMethod);
            // With no write method, the rebuilt descriptor is read-only.
            propertyDescriptor = new PropertyDescriptor(propertyName, read, null);
        }
        catch (NoSuchMethodException | IntrospectionException e) {
            throw new InvalidClassException(PropertyColumnDef.class.getName(), e.toString());
        }
        return true;
    }
}
