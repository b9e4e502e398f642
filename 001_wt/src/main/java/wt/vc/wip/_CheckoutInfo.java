/*
 * Holds the work-in-progress state of a checkout record and moves it between an in-memory object,
 * a Java serialization stream and database columns. setState checks a new value for null and for
 * stored length, and looks up the length limit only once for all instances. On the stream,
 * writeExternal writes a version ID and then the state's string value. readExternal reads the ID
 * back and readVersion uses it to choose a reader. The PersistentStoreIfc/PersistentRetrieveIfc
 * pair stores the state under the column "state".
 */
package wt.vc.wip;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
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
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public abstract class _CheckoutInfo implements ObjectMappable, Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.wip.wipResource";
    /**
     * Resolves to CheckoutInfo, not this abstract class, so introspection lookups, error messages
     * and getConceptualClassname all name the concrete subclass.
     */
    static final String CLASSNAME = wt.vc.wip.CheckoutInfo.class.getName();

    /**
     * This property is the WorkInProgressState of the object.
     * ("state")
     *
     * @see wt.vc.wip.WorkInProgressState
     */
    public static final String STATE = "state";

    /**
     * A value below 1 means the limit has not been loaded yet; stateValidate fills it on first use
     * and all instances then share it.
     */
    static int STATE_UPPER_LIMIT = -1;

    /**
     * This property is the WorkInProgressState of the object.
     * @see #STATE
     * @serial
     */
    WorkInProgressState state = WorkInProgressState.CHECKED_IN;

    public WorkInProgressState getState() {
        return state;
    }

    public void setState(WorkInProgressState state)
        throws WTPropertyVetoException {
        // Validation runs before the assignment, so a rejected value leaves the current state
        // unchanged.
        stateValidate(state);
        this.state = state;

    }

    void stateValidate(WorkInProgressState state)
        throws WTPropertyVetoException {
        // A null state is rejected with message 22 from wt.fc.fcResource; the event carries both
        // the current and the proposed value.
        if (state == null) {
            throw new WTPropertyVetoException( "wt.fc.fcResource", "22",
                new Object[] { new PropertyDisplayName(CLASSNAME, "state") },
                new PropertyChangeEvent(this, "state", this.state, state));
        }
        if (STATE_UPPER_LIMIT < 1)
        {
            try
            {
                ClassInfo cii = WTIntrospector.getClassInfo( CLASSNAME );
                PropertyDescriptor pdi = cii.getPropertyDescriptor("state");
                // The limit comes from the "UpperLimit" value on the introspected "state" property
                // descriptor.
                STATE_UPPER_LIMIT = ((Integer)pdi.getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException wte)
            {
                // The fallback of 30 is at least 1, so a failed lookup is not retried on later
                // calls.
                STATE_UPPER_LIMIT = 30;
            }
        }
        // The message shows the smaller of the property limit and
        // DB_MAX_SQL_STRING_SIZE/DB_MAX_BYTES_PER_CHAR: with a limit of 30 and a larger quotient,
        // it reports 30.
        if (state != null && !PersistenceHelper.checkStoredLength(state.toString(), STATE_UPPER_LIMIT, true)) {
                throw new WTPropertyVetoException( "wt.introspection.introspectionResource",
                            "20",
                            new Object[]
                            {
                                new PropertyDisplayName(CLASSNAME,
                                    "state"),
                                String.valueOf(Math.min(STATE_UPPER_LIMIT,
                                                        PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                            },
                    new PropertyChangeEvent(this, "state", this.state, state));
        }
    }

    public String toString() {
        // Returns the class name, not the state value.
        return getConceptualClassname();
    }
    public String getConceptualClassname() {
        return CLASSNAME;
    }
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo( getConceptualClassname() );
    }

    public final static long EXTERNALIZATION_VERSION_UID = 5461363158545103727L;

    /**
     * IF YOU MODIFY THE SERIALIZED FORM OF THIS CLASS, CHANGE
     * THE EXTERNALIZATION VERSION UNIQUE ID TO A NEW, RANDOMLY
     * CHOSEN VALUE; OTHERWISE, THE NEW AND OLD VERSION WILL NOT
     * INTEROPERATE.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        // The version ID must come first, because readExternal reads it before any field to choose
        // the matching reader.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // The stream form uses getStringValue, and its readers decode it with EnumeratedTypeUtil
        // first.
        output.writeObject( state == null ? null : state.getStringValue() );
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long externalizationVersionUID = input.readLong();
        // Both flags are false, so this path is a plain read and not a call on behalf of a
        // subclass.
        readVersion((CheckoutInfo)this, input, externalizationVersionUID, false,
            false);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
    {
        // The database form uses toString rather than getStringValue;
        // readExternal(PersistentRetrieveIfc) decodes that text.
        output.setString("state", state == null ? null : state.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
    {
        String stringValue = input.getString("state");
        // A null column leaves the field at its CHECKED_IN default.
        if ( stringValue != null ) {
            // The class's constrained enum is tried first, and toWorkInProgressState is used only
            // when that lookup returns null.
            state = (WorkInProgressState)ClassInfo.getConstrainedEnum( this.getClass(), "state", stringValue);
            if ( state == null ) {
                state = WorkInProgressState.toWorkInProgressState(stringValue);
            }
        }
    }

    boolean readVersion5461363158545103727L(ObjectInput input, long externalizationVersionUID, boolean pdsCompatibility)
            throws IOException, ClassNotFoundException {
        // Reads exactly the one object that writeExternal(ObjectOutput) writes after the version
        // ID.
        String stringValue = (String) input.readObject();
        try {
            state = (WorkInProgressState) EnumeratedTypeUtil.toEnumeratedType(stringValue);
        } catch (WTInvalidParameterException e) {
            // Text that EnumeratedTypeUtil rejects is decoded through WorkInProgressState instead.
            state = WorkInProgressState.toWorkInProgressState(stringValue);
        }
        return true;
    }

    protected boolean readVersion( CheckoutInfo thisObject,
                                   ObjectInput input,
                                   long externalizationVersionUID,
                                   boolean calledByDaughter,
                                   boolean pdsCompatibility)
        throws IOException, ClassNotFoundException
    {
        // do not call super.readExternal() here!
        if (externalizationVersionUID==EXTERNALIZATION_VERSION_UID)
        {
            // An ID equal to EXTERNALIZATION_VERSION_UID means the stream has the current layout.
            return readVersion5461363158545103727L(input, externalizationVersionUID, pdsCompatibility);
        }
        else if (externalizationVersionUID==5461363158545103727L)
        {
            return ((CheckoutInfo) this).readVersion5461363158545103727L(input, externalizationVersionUID, pdsCompatibility);
        }
        else if (externalizationVersionUID==-3199455699568802618L)
        {
            // Streams with this older ID are read by a reader on CheckoutInfo.
            return ((CheckoutInfo) this).readVersion_3199455699568802618L(input, externalizationVersionUID, pdsCompatibility);
        }
        // Any other ID goes to readOldVersion, which in this class throws InvalidClassException.
        boolean returnValue = readOldVersion( input,
                                              externalizationVersionUID,
                                              calledByDaughter,
                                              pdsCompatibility);
        // After an old layout is read from a PDSObjectInput, the stored blob is marked for
        // rewriting in the current form.
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return returnValue;
    }
    boolean readOldVersion( ObjectInput input,
                            long externalizationVersionUID,
                            boolean calledByDaughter,
                            boolean pdsCompatibility)
        throws IOException, ClassNotFoundException
    {
        // The message gives both the stream's ID and the local ID, to make the mismatch easy to
        // trace.
        throw new InvalidClassException( CLASSNAME,
                                         "Local class not compatible: "
                                         + "stream classdesc externalizationVersionUID="
                                         + externalizationVersionUID
                                         + " local class externalizationVersionUID="
                                         + EXTERNALIZATION_VERSION_UID);
    }
}
