/*
 * Generated base of a record describing one supersede change: a number, a name, an object
 * reference and a SupersedeChangeEvent value. Each setter runs a validator before assigning, so a
 * vetoed value leaves the old one in place. The two string validators check stored length against
 * an upper limit read lazily from introspection metadata. The record is externalized in two forms:
 * a versioned stream of four objects, and four named columns for the persistent store. Each reader
 * must mirror its writer's order and names, and streams whose version long differs from
 * EXTERNALIZATION_VERSION_UID are rejected.
 */
package wt.supersede;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.Evolvable;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public abstract class _SupersedeChangeRecord implements ObjectMappable, Evolvable
{
    static final long serialVersionUID = 1L;
    
    static final String RESOURCE = "wt.supersede.supersedeResource";
    static final String CLASSNAME = SupersedeChangeRecord.class.getName();
    
    public static final String SUPERSEDE_NUMBER = "supersedeNumber";

    String supersedeNumber;

    /**
     * A value below 1 means the limit has not been loaded yet, and the first validation replaces
     * it. Being static, the loaded limit is shared by every instance.
     */
    static int SUPERSEDE_NUMBER_UPPER_LIMIT = -1;
    public static final String SUPERSEDE_NAME = "supersedeName";
    String supersedeName;

    static int SUPERSEDE_NAME_UPPER_LIMIT = -1;
    public static final String SUPERSEDE_REF = "supersedeRef";
    ObjectReference supersedeRef;

    public static final String SUPERSEDE_CHANGE_EVENT = "supersedeChangeEvent";
    SupersedeChangeEvent supersedeChangeEvent;

    public String getSupersedeNumber()
    {
        return supersedeNumber;
    }

    public void setSupersedeNumber(String supersedeNumber) throws WTPropertyVetoException
    {
        supersedeNumberValidate(supersedeNumber);
        this.supersedeNumber = supersedeNumber;
    }

    /**
     * Loads the limit from the UpperLimit value of the supersedeNumber property descriptor, or
     * uses 200 when introspection fails. Null always passes. A value that is too long raises a
     * veto whose reported maximum is the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
     * DB_MAX_BYTES_PER_CHAR. For example, with the fallback of 200 the message shows 200 unless
     * that quotient is smaller.
     */
    void supersedeNumberValidate(String value) throws WTPropertyVetoException
    {
        if(SUPERSEDE_NUMBER_UPPER_LIMIT < 1)
            try
            {
                SUPERSEDE_NUMBER_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("supersedeNumber").getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException introspectionexception)
            {
                SUPERSEDE_NUMBER_UPPER_LIMIT = 200;
            }
        // The PropertyChangeEvent carries the current field value as the old value and the
        // rejected one as the new value, so the veto reports both.
        if(value != null && !PersistenceHelper.checkStoredLength(value.toString(), SUPERSEDE_NUMBER_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
                new PropertyDisplayName(CLASSNAME, "supersedeNumber"), String.valueOf(Math.min(SUPERSEDE_NUMBER_UPPER_LIMIT,PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, "supersedeNumber", supersedeNumber, value));
        else
            return;
    }

    public String getSupersedeName()
    {
        return supersedeName;
    }

    public void setSupersedeName(String supersedeName) throws WTPropertyVetoException
    {
        supersedeNameValidate(supersedeName);
        this.supersedeName = supersedeName;
    }

    /**
     * Follows the same rule as supersedeNumberValidate, with its own cached limit and the same
     * fallback of 200.
     */
    void supersedeNameValidate(String value) throws WTPropertyVetoException
    {
        if(SUPERSEDE_NAME_UPPER_LIMIT < 1)
            try
            {
                SUPERSEDE_NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("supersedeName").getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException introspectionexception)
            {
                SUPERSEDE_NAME_UPPER_LIMIT = 200;
            }
        if(value != null && !PersistenceHelper.checkStoredLength(value.toString(), SUPERSEDE_NAME_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
                new PropertyDisplayName(CLASSNAME, "supersedeName"), String.valueOf(Math.min(SUPERSEDE_NAME_UPPER_LIMIT,PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, "supersedeName", supersedeName, value));
        else
            return;
    }

    public ObjectReference getSupersedeRef()
    {
        return supersedeRef;
    }

    public void setSupersedeRef(ObjectReference supersedeRef) throws WTPropertyVetoException
    {
        supersedeRefValidate(supersedeRef);
        this.supersedeRef = supersedeRef;
    }

    /**
     * Accepts any reference, null included; the setter still keeps the validate-then-assign order
     * shared by the other properties.
     */
    void supersedeRefValidate(ObjectReference value) throws WTPropertyVetoException { }

    public SupersedeChangeEvent getSupersedeChangeEvent()
    {
        return supersedeChangeEvent;
    }

    public void setSupersedeChangeEvent(SupersedeChangeEvent supersedeChangeEvent) throws WTPropertyVetoException
    {
        supersedeChangeEventValidate(supersedeChangeEvent);
        this.supersedeChangeEvent = supersedeChangeEvent;
    }

    /**
     * Accepts any event value, null included.
     */
    void supersedeChangeEventValidate(SupersedeChangeEvent value) throws WTPropertyVetoException { }

    /**
     * Returns only the conceptual class name, not the field values.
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
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = 3914518148612701156L;

    /**
     * Writes the version long, then the event as its string value or null, then the name, number
     * and reference. readVersion3914518148612701156L reads them back in exactly this order, so
     * reordering would break every stream already written.
     */
    public void writeExternal(ObjectOutput output) throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(supersedeChangeEvent == null ? null : supersedeChangeEvent.getStringValue());
        output.writeObject(supersedeName);
        output.writeObject(supersedeNumber);
        output.writeObject(supersedeRef);
    }

    /**
     * Consumes the version long before readVersion decides how to read the rest; both flags are
     * false.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long serialVersionID = input.readLong();
        readVersion((SupersedeChangeRecord)this, input, serialVersionID, false, false);
    }

    /**
     * Stores each property under a column named after it. The event is written through toString,
     * and a null event is stored as null.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
    {
        output.setString("supersedeChangeEvent", supersedeChangeEvent == null ? null : supersedeChangeEvent.toString());
        output.setString("supersedeName", supersedeName);
        output.setString("supersedeNumber", supersedeNumber);
        output.writeObject("supersedeRef", supersedeRef, ObjectReference.class, true);
    }

    /**
     * Resolves the event string first through the class's constrained enum for the
     * supersedeChangeEvent property, then through toSupersedeChangeEvent if that yields null. A
     * null column skips both and leaves the field as it was.
     */
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
    {
        String wrapped = null;
        wrapped = input.getString("supersedeChangeEvent");
        if(wrapped != null)
        {
            supersedeChangeEvent = (SupersedeChangeEvent)ClassInfo.getConstrainedEnum(getClass(), "supersedeChangeEvent", wrapped);
            if(supersedeChangeEvent == null)
                supersedeChangeEvent = SupersedeChangeEvent.toSupersedeChangeEvent(wrapped);
        }
        supersedeName = input.getString("supersedeName");
        supersedeNumber = input.getString("supersedeNumber");
        supersedeRef = (ObjectReference)input.readObject("supersedeRef", supersedeRef, ObjectReference.class, true);
    }

    /**
     * Reads the four objects in write order. The event string is first resolved through
     * EnumeratedTypeUtil; if that rejects it with WTInvalidParameterException, the class's own
     * lookup by external name is tried.
     */
    boolean readVersion3914518148612701156L(ObjectInput input, long serialVersionID, boolean thin) throws IOException, ClassNotFoundException
    {
        String wrapped = null;
        wrapped = (String)input.readObject();
        try
        {
            supersedeChangeEvent = (SupersedeChangeEvent)EnumeratedTypeUtil.toEnumeratedType(wrapped);
        }
        catch(WTInvalidParameterException er)
        {
            supersedeChangeEvent = SupersedeChangeEvent.toSupersedeChangeEvent(wrapped);
        }
        supersedeName = (String)input.readObject();
        supersedeNumber = (String)input.readObject();
        supersedeRef = (ObjectReference)input.readObject();
        return true;
    }

    /**
     * Only a version equal to EXTERNALIZATION_VERSION_UID is read here; any other version goes to
     * readOldVersion.
     */
    protected boolean readVersion(SupersedeChangeRecord thisObject, ObjectInput input, long serialVersionID, boolean oldBL, boolean thin)
        throws IOException, ClassNotFoundException
    {
        if(serialVersionID == EXTERNALIZATION_VERSION_UID)
            return readVersion3914518148612701156L(input, serialVersionID, thin);
        if(serialVersionID == EXTERNALIZATION_VERSION_UID)
            return ((SupersedeChangeRecord)this).readVersion3914518148612701156L(input, serialVersionID, thin);
        boolean rewriteFlag = readOldVersion(input, serialVersionID, oldBL, thin);
        // Input from the persistence layer asks for its stored blob to be rewritten after an older
        // version is read.
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return rewriteFlag;
    }

    /**
     * For example, a stream stamped 7 yields a message naming 7 and the local 3914518148612701156.
     */
    boolean readOldVersion(ObjectInput input, long serialVersionID, boolean oldBL, boolean thin)
        throws IOException, ClassNotFoundException
    {
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(serialVersionID).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }
}
