package wt.part;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;

/**
 * This Class supports extensions.
 */
public abstract class _WTPartAlternateHistory
    extends wt.fc.ObjectToObjectLink
    implements java.io.Externalizable {

    /**
     * Java serialization sees a fixed serialVersionUID of 1. Layout compatibility is checked
     * instead by EXTERNALIZATION_VERSION_UID, which is written ahead of every externalized form.
     */
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
    static final String CLASSNAME = WTPartAlternateHistory.class.getName();

    public static final String EVENT_TYPE = "eventType";
    /**
     * A value below 1 means the limit has not been looked up yet. The first validation loads it
     * and later calls reuse it.
     */
    static int EVENT_TYPE_UPPER_LIMIT = -1;
    String eventType;
    public String getEventType() {
        return eventType;
    }

    /**
     * Validation runs before assignment, so a vetoed value leaves the previous eventType in place.
     */
    public void setEventType(String value ) throws wt.util.WTPropertyVetoException {
        eventTypeValidate(value);
        eventType = value;
    }

    void eventTypeValidate( String value )
    throws wt.util.WTPropertyVetoException {
        // The limit comes from the "UpperLimit" value in introspection metadata. If introspection
        // fails, 200 is used and kept, so the lookup is not retried.
        if (EVENT_TYPE_UPPER_LIMIT < 1) {
          try {
            EVENT_TYPE_UPPER_LIMIT = ((Integer)
                (wt.introspection.WTIntrospector.
                    getClassInfo(CLASSNAME)).
                        getPropertyDescriptor("eventType").
                        getValue("UpperLimit")).intValue();
          }
          catch (wt.introspection.WTIntrospectionException e) {
              EVENT_TYPE_UPPER_LIMIT = 200;
          }
        }
        // Null always passes. The message reports the smaller of the limit and
        // DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR; with a limit of 200 and a quotient of
        // 1000, it names 200.
        if( value != null && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(), EVENT_TYPE_UPPER_LIMIT, true) ) {
            // The event carries both the current value and the rejected value.
            throw new wt.util.WTPropertyVetoException(
                "wt.introspection.introspectionResource", "20", new Object [] {
                    new wt.introspection.PropertyDisplayName(
                        CLASSNAME, "eventType"),
                    String.valueOf(
                        Math.min(
                            EVENT_TYPE_UPPER_LIMIT,
                            wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                                / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                new java.beans.PropertyChangeEvent(
                    this, "eventType", this.eventType, value));
        }
    }

    public static final String PRINCIPAL = "principal";
    long principal;
    public long getPrincipal() {
        return principal;
    }

    public void setPrincipal(long value ) throws wt.util.WTPropertyVetoException {
        principalValidate(value);
        principal = value;
    }

    /**
     * Every value is accepted, but the setter still follows the validate-then-assign order.
     */
    void principalValidate( long value )
    throws wt.util.WTPropertyVetoException {
    }

    public static final String REPLACEMENT_TYPE_BEFORE = "replacementTypeBefore";
    wt.part.AlternatesReplacementType replacementTypeBefore;
    public wt.part.AlternatesReplacementType getReplacementTypeBefore() {
        return replacementTypeBefore;
    }

    public void setReplacementTypeBefore(wt.part.AlternatesReplacementType value ) throws wt.util.WTPropertyVetoException {
        replacementTypeBeforeValidate(value);
        replacementTypeBefore = value;
    }

    /**
     * Every value, null included, is accepted.
     */
    void replacementTypeBeforeValidate( wt.part.AlternatesReplacementType value )
    throws wt.util.WTPropertyVetoException {
    }

    public static final String REPLACEMENT_TYPE_AFTER = "replacementTypeAfter";
    wt.part.AlternatesReplacementType replacementTypeAfter;
    public wt.part.AlternatesReplacementType getReplacementTypeAfter() {
        return replacementTypeAfter;
    }

    public void setReplacementTypeAfter(wt.part.AlternatesReplacementType value ) throws wt.util.WTPropertyVetoException {
        replacementTypeAfterValidate(value);
        replacementTypeAfter = value;
    }

    void replacementTypeAfterValidate( wt.part.AlternatesReplacementType value )
    throws wt.util.WTPropertyVetoException {
    }

    /**
     * readVersion accepts only this exact value. Changing it makes every stream written under the
     * old value fail in readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 4002610567267435216L;

    /**
     * @return String
     */
    public String getConceptualClassname() {
        // Returns the name of the concrete WTPartAlternateHistory class, not of this abstract
        // base, so introspection resolves the concrete type.
        return CLASSNAME;
    }

    /**
     * @return ClassInfo
     */
    public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(
            getConceptualClassname());
    }

    /**
     * @return String
     */
    public String getType() {
        // Without introspection data, the type falls back to a name derived from the class name
        // instead of failing.
        try {
            return getClassInfo().getDisplayName();
        }
        catch(wt.introspection.WTIntrospectionException e) {
            return wt.util.WTStringUtilities.tail(
                getConceptualClassname(), '.');
        }
    }

    /**
     * Writes the externalization version, calls
     * <CODE>super.writeExternal( output )</CODE> and writes all
     * noninherited fields of this class to the specified output.
     * @param output An ObjectOutput which receives the fields of this
     * object.
     * @throws IOException This exception should not be thrown be client
     * code.  It is part of the Externalizable interface.
     */
    public void writeExternal ( java.io.ObjectOutput output ) throws java.io.IOException {
        // The version goes first and the fields follow in a fixed order, with replacementTypeAfter
        // before replacementTypeBefore. readVersion4002610567267435216L must read them in exactly
        // this order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal( output );
        output.writeObject( eventType );
        output.writeLong( principal );
        // Enumerated values travel as their string value, and null stays null.
        output.writeObject( replacementTypeAfter==null ? null : replacementTypeAfter.getStringValue() );
        output.writeObject( replacementTypeBefore==null ? null : replacementTypeBefore.getStringValue() );
        return;
    }

    /**
     * Calls <CODE>super.writeExternal( output )</CODE> only; the
     * noninherited fields of this class are not written.
     * @param output An ObjectOutput which receives the fields of this
     * object.
     * @throws IOException This exception should not be thrown be client
     * code.  It is part of the Externalizable interface.
     */
    protected void super_writeExternal_WTPartAlternateHistory (
            java.io.ObjectOutput output ) throws java.io.IOException {
        // Writes neither the version marker nor this class's fields.
        super.writeExternal( output );
    }

    /**
     * Reads the externalization version from the specified input and
     * then the fields of this object for that version.
     * @param input An ObjectInput which sends the fields of this
     * object.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void readExternal ( java.io.ObjectInput input )
            throws java.io.IOException, java.lang.ClassNotFoundException {
        // The version is read before the superclass fields because writeExternal writes it before
        // calling super.
        long version = input.readLong();
        // With forceRead false, the versioned reader receives reset false, so it consumes the
        // superclass fields first.
        readVersion((WTPartAlternateHistory) this, input, version, false, false);
        return;
    }

    protected void super_readExternal_WTPartAlternateHistory (
            java.io.ObjectInput  input )
            throws java.io.IOException, java.lang.ClassNotFoundException {
        super.readExternal( input );
    }

    /**
     * Calls the <CODE>writeExternal( PersitentStoreIfc )</CODE> of
     * <CODE>super</CODE>.  Writes all noninherited fields of this class to
     * the specified stream.
     * @param storeStream A PersistentStoreIfc which receives the fields
     * of this object.
     * @throws SQLException Subclasses throw this when errors occur.
     * @throws DatastoreException Subclassed throw this when persistence
     * errors occur.
     */
    public void writeExternal ( wt.pds.PersistentStoreIfc storeStream ) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.writeExternal(storeStream);
        // Column names here must match those read back in readExternal(PersistentRetrieveIfc).
        storeStream.setString("eventType", eventType);
        storeStream.setLong("principal", principal);
        // The column holds toString(), while the object stream holds getStringValue().
        // readExternal parses the column through getConstrainedEnum and then
        // toAlternatesReplacementType.
        storeStream.setString("replacementTypeAfter", replacementTypeAfter==null ? null : replacementTypeAfter.toString());
        storeStream.setString("replacementTypeBefore", replacementTypeBefore==null ? null : replacementTypeBefore.toString());
    }

    /**
     * Calls <CODE>super.readExternal( stream )</CODE>, then reads all
     * noninherited fields of this class from the specified stream.
     * @param retrieveStream A PersistentRetrieveIfc which provides the
     * information for this object.
     * @throws SQLException Subclasses throw this when errors occur.
     * @throws DatastoreException Subclassed throw this when persistence
     * errors occur.
     */
    public void readExternal ( wt.pds.PersistentRetrieveIfc retrieveStream )
            throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(retrieveStream);
        eventType = (String)retrieveStream.getString("eventType");
        principal = (long)retrieveStream.getLong("principal");
        String replacementTypeAfter_tempVal = (String)retrieveStream.getString("replacementTypeAfter");
        // A null column leaves the field's current value untouched rather than clearing it.
        if( replacementTypeAfter_tempVal != null){
            // A constrained enum registered for this runtime class and property takes precedence
            // over the plain lookup.
            replacementTypeAfter = (wt.part.AlternatesReplacementType)wt.introspection.ClassInfo.getConstrainedEnum(
                this.getClass(),
                "replacementTypeAfter",
                replacementTypeAfter_tempVal);
            if ( replacementTypeAfter == null ) {
                // fall back to the plain enumerated type lookup
                replacementTypeAfter = wt.part.AlternatesReplacementType.toAlternatesReplacementType(replacementTypeAfter_tempVal);
            }
        }
        String replacementTypeBefore_tempVal = (String)retrieveStream.getString("replacementTypeBefore");
        if( replacementTypeBefore_tempVal != null){
            replacementTypeBefore = (wt.part.AlternatesReplacementType)wt.introspection.ClassInfo.getConstrainedEnum(
                this.getClass(),
                "replacementTypeBefore",
                replacementTypeBefore_tempVal);
            if ( replacementTypeBefore == null ) {
                // fall back to the plain enumerated type lookup
                replacementTypeBefore = wt.part.AlternatesReplacementType.toAlternatesReplacementType(replacementTypeBefore_tempVal);
            }
        }
    }

    /**
     * @throws IOException
     * @throws ClassNotFoundException
     */
    boolean readVersion4002610567267435216L (
            java.io.ObjectInput  input, long vers, boolean reset )
            throws java.io.IOException, java.lang.ClassNotFoundException {
        // With reset true, only this class's fields are read, so the superclass fields must not be
        // next in the stream.
        if (!reset) super.readExternal( input );
        eventType = (java.lang.String) input.readObject();
        principal = (long) input.readLong();
        java.lang.String replaTypAftInitVal = ( java.lang.String ) input.readObject();
        try {
            // If toEnumeratedType rejects the string with WTInvalidParameterException, the catch
            // parses it with toAlternatesReplacementType instead.
            replacementTypeAfter = (wt.part.AlternatesReplacementType) wt.fc.EnumeratedTypeUtil.toEnumeratedType( replaTypAftInitVal );
            if (false) throw(new wt.util.WTInvalidParameterException(null, null, null));
        }
        catch (wt.util.WTInvalidParameterException wtipe) {
            replacementTypeAfter = wt.part.AlternatesReplacementType.toAlternatesReplacementType( replaTypAftInitVal );
        }
        java.lang.String replaTypBefInitVal = ( java.lang.String ) input.readObject();
        try {
            replacementTypeBefore = (wt.part.AlternatesReplacementType) wt.fc.EnumeratedTypeUtil.toEnumeratedType( replaTypBefInitVal );
            if (false) throw(new wt.util.WTInvalidParameterException(null, null, null));
        }
        catch (wt.util.WTInvalidParameterException wtipe) {
            replacementTypeBefore = wt.part.AlternatesReplacementType.toAlternatesReplacementType( replaTypBefInitVal );
        }
        return true;

    }

    protected boolean readVersion ( WTPartAlternateHistory instance,
            java.io.ObjectInput  input, long vers, boolean reset,
            boolean forceRead ) throws java.io.IOException,
            java.lang.ClassNotFoundException {
          int unchangedValue = 1;
        // Only an exact version match is read directly. readOldVersion here throws
        // InvalidClassException naming both versions, so the rewrite request runs only if an
        // override returns.
        if (vers == EXTERNALIZATION_VERSION_UID) {
            return readVersion4002610567267435216L( input, vers, forceRead );
        }
        // an old stream version is read and the object flagged for rewrite
        boolean ret = readOldVersion(input, vers, reset, forceRead);
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return ret;
    }

    /**
     * Gives subclasses access to the superclass readVersion, which the override above hides.
     */
    protected boolean super_readVersion_WTPartAlternateHistory ( _WTPartAlternateHistory instance,
                java.io.ObjectInput  input, long vers, boolean reset,
                boolean forceRead ) throws java.io.IOException,
                java.lang.ClassNotFoundException {
        return super.readVersion(  instance, input, vers, reset, forceRead );
    }

    boolean readOldVersion (
            java.io.ObjectInput  input, long vers, boolean reset,
            boolean forceRead ) throws java.io.IOException,
            java.lang.ClassNotFoundException {
        throw (new java.io.InvalidClassException(CLASSNAME,
            "Local class not compatible: stream classdesc externalizationVersionUID="
                + vers + " local class externalizationVersionUID="
                + EXTERNALIZATION_VERSION_UID));
    }

}
