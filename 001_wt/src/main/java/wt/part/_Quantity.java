/*
 * Holds a numeric amount, 1.0 by default, together with a QuantityUnit, EA by default, and moves
 * that pair to and from two forms: a Java externalization stream and a column store addressed by
 * the AMOUNT and UNIT names. On the stream, writeExternal writes a version long, then the amount,
 * then the unit's string value. readExternal reads the version back, and readVersion picks the
 * matching reader or hands any other version to readOldVersion. In each form the writer and reader
 * must keep the same field order.
 */
package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;

public abstract class _Quantity implements ObjectMappable, Externalizable
{
    static final long serialVersionUID = 1L;

    static final String RESOURCE = "wt.part.partResource";

    /**
     * Taken from the concrete Quantity class; getConceptualClassname returns it, so toString and
     * the introspection lookup in getClassInfo both key on this name.
     */
    static final String CLASSNAME = Quantity.class.getName();

    /**
     * The amount of something.
     */
    public static final String AMOUNT = "amount";

    /**
     * The quantity. Defaults to 1.0.
     */
    double amount = 1.0;

    public double getAmount()
    {
        return amount;
    }

    /**
     * There is no range check, so negative, zero or NaN amounts are stored as given.
     */
    public void setAmount(double value)
    {
        amount = value;
    }

    /**
     * The unit of measure for the amount. Defaults to EA (each).
     */
    public static final String UNIT = "unit";

    static int UNIT_UPPER_LIMIT = -1;

    QuantityUnit unit = QuantityUnit.EA;

    public QuantityUnit getUnit()
    {
        return unit;
    }

    /**
     * Null is accepted, and both writers turn a null unit into a null string.
     */
    public void setUnit(QuantityUnit value)
    {
        unit = value;
    }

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
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Written first on every stream; a reader compares the stored value against it, so changing it
     * sends existing streams to readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -7293939132854124688L;

    public void writeExternal(ObjectOutput output) throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeDouble(amount);
        // Only the unit's string value goes on the stream; the reader rebuilds the QuantityUnit
        // from it by lookup.
        output.writeObject(unit == null ? null : unit.getStringValue());
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long version = input.readLong();
        readVersion((Quantity) this, input, version, false, false);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
    {
        output.setDouble(AMOUNT, amount);
        output.setString(UNIT, unit == null ? null : unit.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
    {
        this.amount = input.getDouble(AMOUNT);
        String unitString = input.getString(UNIT);
        // A null column leaves unit at its current value, which is EA for a fresh object.
        // Otherwise the class-level constrained enum lookup runs first, and the QuantityUnit value
        // set is consulted only when that lookup returns null.
        if (unitString != null)
        {
            unit = (QuantityUnit) (Object) ClassInfo.getConstrainedEnum(getClass(), UNIT, unitString);
            if (unit == null)
            {
                unit = QuantityUnit.toQuantityUnit(unitString);
            }
        }
    }

    boolean readVersion_7293939132854124688L(ObjectInput input, long version, boolean skipIt) throws IOException, ClassNotFoundException
    {
        this.amount = input.readDouble();
        String sv = (String) input.readObject();
        try
        {
            // Resolved through EnumeratedTypeUtil first; if that throws
            // WTInvalidParameterException, the string is looked up in QuantityUnit's own set
            // instead.
            unit = (QuantityUnit) EnumeratedTypeUtil.toEnumeratedType(sv);
        }
        catch (WTInvalidParameterException e)
        {
            unit = QuantityUnit.toQuantityUnit(sv);
        }
        return true;
    }

    /**
     * Reads and sets this object's state from the input stream.
     */
    protected boolean readVersion(Quantity obj, ObjectInput input, long version, boolean forceReadObject, boolean forceJustReadIt) throws IOException,
            ClassNotFoundException
    {
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion_7293939132854124688L(input, EXTERNALIZATION_VERSION_UID, forceJustReadIt);

        if (version == -7293939132854124688L)
        {
            return ((Quantity) this).readVersion_7293939132854124688L(input, -7293939132854124688L, forceJustReadIt);
        }

        // As written, readOldVersion always throws, so the rewrite request below runs only if a
        // subclass in this package overrides it and returns.
        boolean read;
        read = readOldVersion(input, version, forceReadObject, forceJustReadIt);
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return read;
    }

    boolean readOldVersion(ObjectInput input, long version, boolean forceReadObject, boolean forceJustReadIt) throws IOException, ClassNotFoundException
    {
        // For example, a stream tagged 42 yields a message ending with stream classdesc
        // externalizationVersionUID=42 local class externalizationVersionUID=-7293939132854124688.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID="
                + EXTERNALIZATION_VERSION_UID);
    }
}
