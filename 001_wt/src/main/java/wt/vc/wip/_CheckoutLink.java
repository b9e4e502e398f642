/*
 * Describes a link between an original copy (role A) and its working copy (role B), both Workable,
 * together with a work-in-progress state for the link. It is an ObjectToObjectLink, so role
 * storage and the link's own fields come from that superclass. This class adds the wipState field
 * and the typed role accessors. setWipState checks the value for null and against a stored-length
 * limit that is looked up once and shared. Every write path calls the superclass first and then
 * adds wipState, and the readers consume fields in the same order. The super_* helpers let
 * subclasses reach the ObjectToObjectLink serialization methods even when they override these.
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
import wt.fc.ObjectToObjectLink;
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
import wt.util.WTStringUtilities;

public abstract class _CheckoutLink extends ObjectToObjectLink implements Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.wip.wipResource";
    /**
     * Resolves to CheckoutLink, so introspection lookups, error messages and type names refer to
     * the concrete subclass.
     */
    static final String CLASSNAME = wt.vc.wip.CheckoutLink.class.getName();

    /**
    * This property is the WorkInProgressState of the object.
    * @see wt.vc.wip.WorkInProgressState
    * @see wt.vc.wip._CheckoutInfo.STATE
    */
    public static final String WIP_STATE = "wipState";

    /**
    * @see #WIP_STATE
    */
    static int WIP_STATE_UPPER_LIMIT = -1;

    /**
    * This property is the WorkInProgressState of the object.
    * @see #WIP_STATE
    * @serial
    */
    WorkInProgressState wipState;

    public WorkInProgressState getWipState() {
        return wipState;
    }

    /**
     * Package-private, so code outside wt.vc.wip cannot change the state through this setter.
     * Validation runs before the assignment, so a rejected value leaves the field unchanged.
     */
    void setWipState(WorkInProgressState wipState)
        throws WTPropertyVetoException {
        wipStateValidate(wipState);
        this.wipState = wipState;

    }

    void wipStateValidate(WorkInProgressState wipState)
        throws WTPropertyVetoException {
        // A null state is rejected with message 22 from wt.fc.fcResource.
        if (wipState == null) {
            throw new WTPropertyVetoException( "wt.fc.fcResource", "22",
                new Object[] { new PropertyDisplayName(CLASSNAME, "wipState") },
                new PropertyChangeEvent(this, "wipState", this.wipState, wipState));
        }
        if (WIP_STATE_UPPER_LIMIT < 1)
        {
            try
            {
                ClassInfo cii = WTIntrospector.getClassInfo( CLASSNAME );
                PropertyDescriptor pdi = cii.getPropertyDescriptor("wipState");
                // The limit is read from the "UpperLimit" value of the introspected "wipState"
                // property descriptor.
                WIP_STATE_UPPER_LIMIT = ((Integer)pdi.getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException wte)
            {
                // If introspection fails, 30 is used; because 30 is at least 1, the lookup is not
                // tried again.
                WIP_STATE_UPPER_LIMIT = 30;
            }
        }
        // The message shows the smaller of the property limit and
        // DB_MAX_SQL_STRING_SIZE/DB_MAX_BYTES_PER_CHAR: a limit of 30 with a larger quotient
        // prints 30.
        if (wipState != null && !PersistenceHelper.checkStoredLength(wipState.toString(), WIP_STATE_UPPER_LIMIT, true)) {
                throw new WTPropertyVetoException( "wt.introspection.introspectionResource",
                            "20",
                            new Object[]
                            {
                                new PropertyDisplayName(CLASSNAME,
                                    "wipState"),
                                String.valueOf(Math.min(WIP_STATE_UPPER_LIMIT,
                                                        PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                            },
                    new PropertyChangeEvent(this, "wipState", this.wipState, wipState));
        }
    }

    /**
    * The Role String constants for this class.
    */
    public static final String ORIGINAL_COPY_ROLE = "originalCopy";
    public static final String WORKING_COPY_ROLE = "workingCopy";

    /**
    * Get the role object for role A in this link object.
    * @see #ORIGINAL_COPY_ROLE
    */
    public Workable getOriginalCopy()
    {
        // Role A holds the original copy; the cast throws ClassCastException if the stored role
        // object is not Workable.
        return (Workable)getRoleAObject();
    }
    /**
    * Set role object for role A in this link object.
    * @see #ORIGINAL_COPY_ROLE
    */
    public void setOriginalCopy(Workable originalCopy)
        throws WTPropertyVetoException
    {
        // Role setters are handed straight to ObjectToObjectLink and add no Workable check of
        // their own.
        setRoleAObject(originalCopy);
    }

    /**
    * Get the role object for role B in this link object.
    * @see #WORKING_COPY_ROLE
    */
    public Workable getWorkingCopy()
    {
        // Role B holds the working copy, with the same cast rule as role A.
        return (Workable)getRoleBObject();
    }

    /**
    * Set role object for role B in this link object.
    * @see #WORKING_COPY_ROLE
    */
    public void setWorkingCopy(Workable workingCopy)
        throws WTPropertyVetoException
    {
        setRoleBObject(workingCopy);
    }
    public String getConceptualClassname() {
        return CLASSNAME;
    }
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo( getConceptualClassname() );
    }
    public String getType() {
        try {
            // The display name comes from introspection; if that fails, the result is the text
            // WTStringUtilities.tail derives from the class name with '.'.
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException prodex) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    public final static long EXTERNALIZATION_VERSION_UID = -6878646805243224224L;

    /**
     * IF YOU MODIFY THE SERIALIZED FORM OF THIS CLASS, CHANGE
     * THE EXTERNALIZATION VERSION UNIQUE ID TO A NEW, RANDOMLY
     * CHOSEN VALUE; OTHERWISE, THE NEW AND OLD VERSION WILL NOT
     * INTEROPERATE.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        // The version ID goes first, and the superclass fields go before wipState;
        // readVersion_6878646805243224224L reads them back in this same order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // The stream stores getStringValue, and null is written as a null object.
        output.writeObject( wipState == null ? null : wipState.getStringValue() );
    }

    /**
     * Lets a subclass that overrides writeExternal still write only the ObjectToObjectLink fields.
     */
    protected void super_writeExternal_CheckoutLink(ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long externalizationVersionUID = input.readLong();
        // pdsCompatibility is false here, so the current-version reader also reads the superclass
        // fields.
        readVersion((CheckoutLink)this, input, externalizationVersionUID, false,
            false);
    }

    /**
     * Lets a subclass reach the ObjectToObjectLink reader directly.
     */
    protected void super_readExternal_CheckoutLink(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
    {
        // The superclass columns are written first, then the state under the column "wipState" in
        // its toString form.
        super.writeExternal(output);
        output.setString("wipState", wipState == null ? null : wipState.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
    {
        super.readExternal(input);
        String stringValue = input.getString("wipState");
        // A null column leaves wipState as it was, which is null on a fresh link.
        if ( stringValue != null ) {
            // The constrained enum is tried first, and toWorkInProgressState is used only when
            // that lookup gives null.
            wipState = (WorkInProgressState)ClassInfo.getConstrainedEnum( this.getClass(), "wipState", stringValue);
            if ( wipState == null ) {
                wipState = WorkInProgressState.toWorkInProgressState(stringValue);
            }
        }
    }

    boolean readVersion_6878646805243224224L(ObjectInput input, long externalizationVersionUID, boolean pdsCompatibility)
            throws IOException, ClassNotFoundException {
        // With pdsCompatibility true the superclass fields are not read here, so the caller must
        // already have consumed them.
        if (!pdsCompatibility) {
            super.readExternal(input);
        }
        String stringValue = (String) input.readObject();
        try {
            // If EnumeratedTypeUtil rejects the text, the catch decodes it through
            // WorkInProgressState instead.
            wipState = (WorkInProgressState) EnumeratedTypeUtil.toEnumeratedType(stringValue);
        } catch (WTInvalidParameterException e) {
            wipState = WorkInProgressState.toWorkInProgressState(stringValue);
        }
        return true;
    }

    protected boolean readVersion( CheckoutLink thisObject,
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
            return readVersion_6878646805243224224L(input, externalizationVersionUID, pdsCompatibility);
        }
        else if (externalizationVersionUID==2538346186404157511L)
        {
            // Streams written with this other ID are read by a reader on CheckoutLink.
            return ((CheckoutLink) this).readVersion2538346186404157511L(input, externalizationVersionUID, pdsCompatibility);
        }
        // Unknown IDs reach readOldVersion, which throws InvalidClassException in this class.
        boolean returnValue = readOldVersion( input,
                                              externalizationVersionUID,
                                              calledByDaughter,
                                              pdsCompatibility);
        // After an old layout is read from a PDSObjectInput, the blob is flagged to be rewritten
        // in the current form.
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return returnValue;
    }

    protected boolean super_readVersion_CheckoutLink(_CheckoutLink thisObject,
                                                     ObjectInput input,
                                                     long externalizationVersionUID,
                                                     boolean calledByDaughter,
                                                     boolean pdsCompatibility)
        throws IOException, ClassNotFoundException
    {
        // Gives subclasses the ObjectToObjectLink version dispatch, bypassing the override above.
        return super.readVersion(thisObject, input, externalizationVersionUID, calledByDaughter, pdsCompatibility);
    }

    boolean readOldVersion( ObjectInput input,
                            long externalizationVersionUID,
                            boolean calledByDaughter,
                            boolean pdsCompatibility)
        throws IOException, ClassNotFoundException
    {
        // The message gives both the stream's ID and the local ID.
        throw new InvalidClassException( CLASSNAME,
                                         "Local class not compatible: "
                                         + "stream classdesc externalizationVersionUID="
                                         + externalizationVersionUID
                                         + " local class externalizationVersionUID="
                                         + EXTERNALIZATION_VERSION_UID);
    }
}
