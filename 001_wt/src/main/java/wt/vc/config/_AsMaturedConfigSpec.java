/*
 * Holds an as-matured timestamp and a string of life-cycle states for AsMaturedConfigSpec, and
 * moves them between objects, object streams and persistent store columns. Both setters run a
 * validator before assigning, so a veto leaves the field unchanged, and only the states string is
 * checked, against a stored-length limit. The stream form is a version UID followed by the date
 * and the states string, and reading dispatches on that UID. The store form maps each field to its
 * own column.
 */
package wt.vc.config;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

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
import wt.util.WTPropertyVetoException;

public abstract class _AsMaturedConfigSpec 
       implements ConfigSpec, ObjectMappable, Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.config.configResource";
    /**
     * Introspection, messages and toString all use the concrete AsMaturedConfigSpec class name
     * rather than this abstract one.
     */
    static final String CLASSNAME = AsMaturedConfigSpec.class.getName();


    /**
     * Property key for accessing value
     **/
    public static final String AS_MATURED_DATE = "asMaturedDate";


    /**
     *  Property storage
     **/
    Timestamp   asMaturedDate;


    public Timestamp  getAsMaturedDate()  {
        return  this.asMaturedDate;
    }

    public void setAsMaturedDate(Timestamp value)
        throws  WTPropertyVetoException {
        asMaturedDateValidate(value);
        this.asMaturedDate = value;
    }

    /**
     * As written here it accepts every date, so setAsMaturedDate never vetoes unless this is
     * overridden.
     */
    void asMaturedDateValidate(Timestamp  value)
        throws  WTPropertyVetoException {
        // No-op unless overridden in business logic class
    }

    /**
     * Property key for accessing value
     **/
    public static final String AS_MATURED_LIFE_CYCLE_STATES = "asMaturedLifeCycleStates";

    /**
     * A value below 1 means the limit has not been looked up yet. The first validation replaces
     * it, and because the field is static, every later instance uses the stored result.
     */
    static int AS_MATURED_LIFE_CYCLE_STATES_UPPER_LIMIT = -1;

    /**
     *  Property storage
     **/
    String   asMaturedLifeCycleStates;


    public String  getAsMaturedLifeCycleStates()  {
        return  this.asMaturedLifeCycleStates;
    }

    public void setAsMaturedLifeCycleStates(String value)
        throws  WTPropertyVetoException {
        asMaturedLifeCycleStatesValidate(value);
        this.asMaturedLifeCycleStates = value;
    }

    void asMaturedLifeCycleStatesValidate(String value)
        throws  WTPropertyVetoException {
        // The limit comes from the UpperLimit value on the property's introspection descriptor. If
        // introspection fails, 200 is used.
        if( AS_MATURED_LIFE_CYCLE_STATES_UPPER_LIMIT < 1 ) {
            try {
                ClassInfo ci = WTIntrospector.getClassInfo(CLASSNAME);
                AS_MATURED_LIFE_CYCLE_STATES_UPPER_LIMIT = (Integer) ci.getPropertyDescriptor(AS_MATURED_LIFE_CYCLE_STATES).getValue("UpperLimit");
            }
            catch(WTIntrospectionException wtie) {
                AS_MATURED_LIFE_CYCLE_STATES_UPPER_LIMIT = 200;
            }
        }
        // A null value skips the length check. On failure the message reports the smaller of the
        // limit and the database string size divided by bytes per character, and the event carries
        // the old and the proposed value.
        if((value != null) && !PersistenceHelper.checkStoredLength(
                value.toString(), AS_MATURED_LIFE_CYCLE_STATES_UPPER_LIMIT, true )) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", //$NON-NLS-1$ //$NON-NLS-2$
                new Object[] { new PropertyDisplayName(CLASSNAME, AS_MATURED_LIFE_CYCLE_STATES),
                String.valueOf(java.lang.Math.min(AS_MATURED_LIFE_CYCLE_STATES_UPPER_LIMIT, 
                    PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                new PropertyChangeEvent(this, AS_MATURED_LIFE_CYCLE_STATES, 
                    this.asMaturedLifeCycleStates,
                    value));
        }
    }

    public String  toString()  {
        return  this.getConceptualClassname();
    }

    /**
     * The class name of the interface class
     **/
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }


    /**
     * Externalizable version UID
     **/
    public static final long EXTERNALIZATION_VERSION_UID = -4757849550508354287L;

    /**
     * Externalizable implementation
     **/
    public void writeExternal(ObjectOutput output) throws IOException {
        // The UID goes first so readExternal can pick the matching read, and the two fields follow
        // in the order readVersion_4757849550508354287L reads them.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(this.asMaturedDate);
        output.writeObject(this.asMaturedLifeCycleStates);
    }

    /**
     * Externalizable implementation
     **/
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // The cast requires this object to be an AsMaturedConfigSpec, and any other subclass fails
        // here with ClassCastException.
        readVersion((AsMaturedConfigSpec) this, input, version, false, false);
    }

    public void writeExternal(PersistentStoreIfc output)
                   throws SQLException, DatastoreException {
        // Store columns are named by the property keys, and unlike the stream form, no version UID
        // is written.
        output.setTimestamp(AS_MATURED_DATE, this.asMaturedDate);
        output.setString(AS_MATURED_LIFE_CYCLE_STATES, this.asMaturedLifeCycleStates);
    }


    public void readExternal(PersistentRetrieveIfc input)
                   throws SQLException, DatastoreException {
        this.asMaturedDate = input.getTimestamp(AS_MATURED_DATE);
        this.asMaturedLifeCycleStates = input.getString(AS_MATURED_LIFE_CYCLE_STATES);
    }


    boolean readVersion_4757849550508354287L(ObjectInput input, long version, boolean skip)
                throws IOException, ClassNotFoundException {
        this.asMaturedDate = (Timestamp) input.readObject();
        this.asMaturedLifeCycleStates = (String) input.readObject();

        return true;
    }

    protected boolean readVersion(AsMaturedConfigSpec object, ObjectInput input, long version, boolean isP1, boolean skip)
                throws IOException, ClassNotFoundException {
        int outLevel = 1;

        // A matching UID reads the current layout. Any other UID goes to readOldVersion, which as
        // written here throws InvalidClassException naming both UIDs. The rewrite request for PDS
        // input is therefore reached only if a subclass overrides readOldVersion to succeed.
        if(version == EXTERNALIZATION_VERSION_UID) {
            return readVersion_4757849550508354287L(input, version, skip);
        }
        else {
            boolean success = readOldVersion(input, version,  isP1, skip);
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return success;
        }
    }

    boolean readOldVersion(ObjectInput input, long serialVersionId, boolean inheriting, boolean skip)
                throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID=" //$NON-NLS-1$
                + (serialVersionId)
                + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID); //$NON-NLS-1$
    }

}
