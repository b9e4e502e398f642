package wt.part;

import java.beans.PropertyChangeEvent;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTPropertyVetoException;

/**
 * Externalizable holder of a single long value. setValue accepts only values of 0 or more.
 */
public abstract class _LineNumber
    implements ObjectMappable, java.io.Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
    static final String CLASSNAME = wt.part.LineNumber.class.getName();

    public static final String VALUE = "value";

    /**
     * Constructs an empty LineNumber
     **/
    public _LineNumber() {
        super();
    }

    /**
     * gets the value of the value attribute.
     * @return long
     * @see #setValue 
     **/
    public long getValue() {
        return value;
    }
    /**
     * Sets the value of the value attribute.
     * @param long value
     * @see #getValue
     * @exception wt.util.WTPropertyVetoException
     *     thrown if parameter <tt>value</tt> fails
     *     the constraint test in <tt>valueValidate</tt>
     **/
   public void setValue(long value)
        throws WTPropertyVetoException
    {
        // Validation runs before assignment, so a rejected value leaves the old one in place.
        valueValidate(value);
        this.value = value;
    }

    /**
     * Validates a proposed value of the value attribute.<BR>
     * This method enforces the following validation constraints:<BR>
     * <UL>
     * <LI>not less than 0</LI>
     * </UL><BR>
     * @param long value
     * @exception wt.util.WTPropertyVetoException
     *     thrown if parameter <tt>value</tt> fails
     *     a constraint test
     **/
    void valueValidate(long value)
        throws WTPropertyVetoException
    {
         // Negative values are vetoed with message "21" and bound "0". For example, -1 is rejected
         // and 0 is accepted. The event reports the current value as old and the proposed value as
         // new.
         if (!(value >= 0)) {
            throw new WTPropertyVetoException(
              "wt.introspection.introspectionResource",
              "21",
              new Object[] { new PropertyDisplayName(
                  CLASSNAME,
                  "value"), "0" },
              new PropertyChangeEvent(
                  this,
                  "value",
                  Long.valueOf(this.value),
                  Long.valueOf(value) ));
         }
         // here is where additional constraint testing
         // can be added.
    }
    /**
     * The default of 0 meets the constraint. Stream and database reads assign this field without
     * validation.
     */
    long value;

    public String toString() {
        return getConceptualClassname();
    }
    /**
     * Returns the fully qualified name of the conceptual class that this class
     * represents.
     **/
    public String getConceptualClassname() {
        return CLASSNAME;
    }
    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }
    public static final long EXTERNALIZATION_VERSION_UID = -6976509366736379379L;

    /**
     * Externalization support.
     **/
    public void writeExternal(java.io.ObjectOutput output)
        throws java.io.IOException
    {
        // The stream layout is the version long followed by the value long.
        // readVersion_6976509366736379379L reads the same two in this order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeLong(value);
        return;
    }
    /**
     * Externalization support.
     **/
    public void readExternal(java.io.ObjectInput input)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        long ver = input.readLong();
        readVersion((wt.part.LineNumber)this, input, ver, false, false);
    }
    /**
     * Write persistent state.
     **/
    public void writeExternal(wt.pds.PersistentStoreIfc output)
        throws java.sql.SQLException, wt.pom.DatastoreException
    {
        // Stored in the column "value". readExternal(PersistentRetrieveIfc) reads that same name
        // back.
        output.setLong("value", value);
        return;
    }
    /**
     * Read persistent state.
     **/
    public void readExternal(wt.pds.PersistentRetrieveIfc input)
        throws java.sql.SQLException, wt.pom.DatastoreException
    {
        value =
            (long)
            input.getLong("value");
        return;
    }
    boolean readVersion_6976509366736379379L(java.io.ObjectInput input, long dbversion, boolean overRides)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        value = (long)input.readLong();

        return true;
    }
    boolean readOldVersion(java.io.ObjectInput input, long dbversion, boolean overRides, boolean obviateOneChild)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        throw new java.io.InvalidClassException(
            wt.part._LineNumber.CLASSNAME,
            "Local class not compatible: stream classdesc " +
                "externalizationVersionUID=" + dbversion +
                " local class externalizationVersionUID=" +
                wt.part._LineNumber.EXTERNALIZATION_VERSION_UID);
    }
    /**
     * The current EXTERNALIZATION_VERSION_UID equals the literal in the first test, so the current
     * layout is read there. Every other version throws in readOldVersion.
     */
    protected boolean readVersion(wt.part.LineNumber instance,
        java.io.ObjectInput input, long dbversion, boolean localOnly, boolean innerOnly)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        int objectsRead = 1;

        // Version-specific method.
        if (dbversion == -6976509366736379379L)
          return readVersion_6976509366736379379L(input, dbversion, innerOnly);

        else if (dbversion == EXTERNALIZATION_VERSION_UID)
            return ((wt.part.LineNumber)this).readVersion_6976509366736379379L(input, dbversion, innerOnly);
        else {
            boolean retval = readOldVersion(input, dbversion, localOnly, innerOnly);

            if (input instanceof wt.pds.PDSObjectInput) {
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return retval;
                        
        }
    }
}
