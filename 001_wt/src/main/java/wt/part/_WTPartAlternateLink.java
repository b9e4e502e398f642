package wt.part;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;

/**
 * This Class supports extensions.
 */
public abstract class _WTPartAlternateLink
    extends wt.fc.ObjectToObjectLink
    implements wt.access.SecurityLabeled, wt.access.PolicyAccessControlled, wt.type.TypeManaged, wt.iba.value.IBAHolder, WTPartAlternateLinkTypeInterface, java.io.Externalizable {

    /**
     * The same scheme applies here: serialVersionUID stays 1 and stream compatibility rests on
     * EXTERNALIZATION_VERSION_UID.
     */
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
    static final String CLASSNAME = WTPartAlternateLink.class.getName();

    public static final String REPLACEMENT_TYPE = "replacementType";
    wt.part.AlternatesReplacementType replacementType;
    public wt.part.AlternatesReplacementType getReplacementType() {
        return replacementType;
    }

    public void setReplacementType(wt.part.AlternatesReplacementType value ) throws wt.util.WTPropertyVetoException {
        replacementTypeValidate(value);
        replacementType = value;
    }

    void replacementTypeValidate( wt.part.AlternatesReplacementType value )
    throws wt.util.WTPropertyVetoException {
    }

    public static final String ALTERNATE_FOR_ROLE = "alternateFor";
    /**
     * @return WTPartMaster
     */
    public WTPartMaster getAlternateFor() {
        // alternateFor maps to role A and alternates to role B. The getters cast, so a role
        // holding anything other than a WTPartMaster fails with ClassCastException.
        return (WTPartMaster) getRoleAObject();
    }

    /**
     * @param newValue
     * @exception wt.util.WTPropertyVetoException
     */
    public void setAlternateFor( WTPartMaster newValue ) throws wt.util.WTPropertyVetoException {
        setRoleAObject(newValue);
    }

    public static final String ALTERNATES_ROLE = "alternates";
    /**
     * @return WTPartMaster
     */
    public WTPartMaster getAlternates() {
        return (WTPartMaster) getRoleBObject();
    }

    /**
     * @param newValue
     * @exception wt.util.WTPropertyVetoException
     */
    public void setAlternates( WTPartMaster newValue ) throws wt.util.WTPropertyVetoException {
        setRoleBObject(newValue);
    }

    wt.access.SecurityLabels securityLabels;
    /**
     * @return SecurityLabels
     */
    public wt.access.SecurityLabels getSecurityLabels() {
        return securityLabels;
    }

    /**
     * @param value
     */
    public void setSecurityLabels(wt.access.SecurityLabels value ) {
        // Unlike the validated setters, securityLabels, domainRef and the attribute container are
        // assigned directly and can never be vetoed.
        securityLabels = value;
    }

    boolean inheritedDomain;

    /**
     * Return value of ATTRIBUTE 'inheritedDomain'.
     * @return boolean
     */
    public boolean isInheritedDomain() {
        return inheritedDomain;
    }

    /**
     * Sets the value of the attribute 'inheritedDomain'.
     * @exception wt.util.WTPropertyVetoException
     */
    public void setInheritedDomain(boolean value ) throws wt.util.WTPropertyVetoException {
        inheritedDomainValidate(value);
        inheritedDomain = value;
    }

    void inheritedDomainValidate( boolean value )
    throws wt.util.WTPropertyVetoException {
    }

    wt.admin.AdminDomainRef domainRef;

    /**
     * Return value of REFERENCE 'domainRef'.
     * @return  AdminDomainRef
     */
    public wt.admin.AdminDomainRef getDomainRef() {
        return domainRef;
    }

    /**
     * Sets the value of the reference 'domainRef'.
     * @param value is an instance of wt.admin.AdminDomainRef
     */
    public void setDomainRef(wt.admin.AdminDomainRef value )  {
        domainRef = value;
    }

    wt.fc.adminlock.AdministrativeLock administrativeLock;
    /**
     * @return AdministrativeLock
     */
    public wt.fc.adminlock.AdministrativeLock getAdministrativeLock() {
        return administrativeLock;
    }

    /**
     * @param value
     * @exception wt.util.WTPropertyVetoException
     */
    public void setAdministrativeLock( wt.fc.adminlock.AdministrativeLock value ) throws wt.util.WTPropertyVetoException {
        administrativeLockValidate(value);
        administrativeLock = value;
    }

    void administrativeLockValidate( wt.fc.adminlock.AdministrativeLock value )
    throws wt.util.WTPropertyVetoException {
    }

    wt.iba.value.AttributeContainer theAttributeContainer;
    /**
     * @return AttributeContainer
     */
    public wt.iba.value.AttributeContainer getAttributeContainer() {
        return theAttributeContainer;
    }

    /**
     * @param value
     */
    public void setAttributeContainer(wt.iba.value.AttributeContainer value ) {
        theAttributeContainer = value;
    }

    /**
     * Starts as a fresh instance, so the getter returns non-null until null is set or read in.
     */
    wt.part.WTPartAlternateLinkTypeInfo typeInfoWTPartAlternateLink =
        new wt.part.WTPartAlternateLinkTypeInfo();
    /**
     * Besides this current value, readVersion accepts four earlier stream versions.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -5143717988279931070L;
    /**
     * @return WTPartAlternateLinkTypeInfo
     */
    public wt.part.WTPartAlternateLinkTypeInfo getTypeInfoWTPartAlternateLink() {
        return (wt.part.WTPartAlternateLinkTypeInfo) typeInfoWTPartAlternateLink;
    }

    /**
     * @param value
     */
    public void setTypeInfoWTPartAlternateLink( wt.part.WTPartAlternateLinkTypeInfo value )  {
        typeInfoWTPartAlternateLink = value;
    }

    /**
     * @return String
     */
    public String getConceptualClassname() {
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
        // Field order after the version and superclass data is fixed and must match
        // readVersion_5143717988279931070L exactly.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal( output );
        output.writeObject(administrativeLock);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
        output.writeObject( replacementType==null ? null : replacementType.getStringValue() );
        output.writeObject(securityLabels);
        output.writeObject(typeInfoWTPartAlternateLink);
        // Reading applies the same PDSObjectInput test at the end of the stream, so both sides
        // agree on whether the container is present. It is also never stored in persistent
        // columns.
        if( !(output instanceof wt.pds.PDSObjectOutput) ){ // the attribute container is not written to persistence streams
            output.writeObject(theAttributeContainer);
        }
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
    protected void super_writeExternal_WTPartAlternateLink (
            java.io.ObjectOutput output ) throws java.io.IOException {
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
        long version = input.readLong();
        readVersion((WTPartAlternateLink) this, input, version, false, false);
        return;
    }

    protected void super_readExternal_WTPartAlternateLink (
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
        // Each writeObject flag here must match the flag of the corresponding readObject in
        // readExternal(PersistentRetrieveIfc).
        storeStream.writeObject("administrativeLock", administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false);
        storeStream.writeObject("domainRef", domainRef, wt.admin.AdminDomainRef.class, true);
        storeStream.setBoolean("inheritedDomain", inheritedDomain);
        // Stored as toString(), unlike the getStringValue() used in the object stream.
        storeStream.setString("replacementType", replacementType==null ? null : replacementType.toString());
        storeStream.writeObject("securityLabels", securityLabels, wt.access.SecurityLabels.class, true);
        storeStream.writeObject("typeInfoWTPartAlternateLink", typeInfoWTPartAlternateLink, wt.part.WTPartAlternateLinkTypeInfo.class, true);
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
        administrativeLock = (wt.fc.adminlock.AdministrativeLock)retrieveStream.readObject("administrativeLock",  administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false);
        domainRef = (wt.admin.AdminDomainRef)retrieveStream.readObject("domainRef",  domainRef, wt.admin.AdminDomainRef.class, true);
        inheritedDomain = (boolean)retrieveStream.getBoolean("inheritedDomain");
        String replacementType_tempVal = (String)retrieveStream.getString("replacementType");
        // A null column keeps whatever replacementType already held.
        if( replacementType_tempVal != null){
            replacementType = (wt.part.AlternatesReplacementType)wt.introspection.ClassInfo.getConstrainedEnum(
                this.getClass(),
                "replacementType",
                replacementType_tempVal);
            if ( replacementType == null ) {
                // fall back to the plain enumerated type lookup
                replacementType = wt.part.AlternatesReplacementType.toAlternatesReplacementType(replacementType_tempVal);
            }
        }
        securityLabels = (wt.access.SecurityLabels)retrieveStream.readObject("securityLabels",  securityLabels, wt.access.SecurityLabels.class, true);
        typeInfoWTPartAlternateLink = (wt.part.WTPartAlternateLinkTypeInfo)retrieveStream.readObject("typeInfoWTPartAlternateLink",  typeInfoWTPartAlternateLink, wt.part.WTPartAlternateLinkTypeInfo.class, true);
    }

    /**
     * @throws IOException
     * @throws ClassNotFoundException
     */
    boolean readVersion_5143717988279931070L (
            java.io.ObjectInput  input, long vers, boolean reset )
            throws java.io.IOException, java.lang.ClassNotFoundException {
        // With reset true, the superclass fields are skipped and only this class's fields are
        // consumed.
        if (!reset) super.readExternal( input );
        administrativeLock = (wt.fc.adminlock.AdministrativeLock) input.readObject();
        domainRef = (wt.admin.AdminDomainRef) input.readObject();
        inheritedDomain = (boolean) input.readBoolean();
        java.lang.String replaTypInitVal = ( java.lang.String ) input.readObject();
        try {
            // If toEnumeratedType rejects the string with WTInvalidParameterException,
            // toAlternatesReplacementType parses it instead.
            replacementType = (wt.part.AlternatesReplacementType) wt.fc.EnumeratedTypeUtil.toEnumeratedType( replaTypInitVal );
            if (false) throw(new wt.util.WTInvalidParameterException(null, null, null));
        }
        catch (wt.util.WTInvalidParameterException wtipe) {
            replacementType = wt.part.AlternatesReplacementType.toAlternatesReplacementType( replaTypInitVal );
        }
        securityLabels = (wt.access.SecurityLabels) input.readObject();
        typeInfoWTPartAlternateLink = (wt.part.WTPartAlternateLinkTypeInfo) input.readObject();
        // This mirrors the write side. Only non-persistence streams carry the attribute container,
        // so reading a persisted blob leaves it as it was.
        if( !(input instanceof wt.pds.PDSObjectInput) ){
            theAttributeContainer = (wt.iba.value.AttributeContainer) input.readObject();
        }
        return true;

    }

    protected boolean readVersion ( WTPartAlternateLink instance,
            java.io.ObjectInput  input, long vers, boolean reset,
            boolean forceRead ) throws java.io.IOException,
            java.lang.ClassNotFoundException {
          int unchangedValue = 1;
         // Four older versions are dispatched to readers on WTPartAlternateLink, and every reader
         // receives forceRead as its reset flag. Any other value ends in readOldVersion, which
         // here throws InvalidClassException.
         if (vers == EXTERNALIZATION_VERSION_UID) {
          return readVersion_5143717988279931070L( input, vers, forceRead );
         } else if (vers == -2507122210649487553L) {
             return ((WTPartAlternateLink) this).readVersion_2507122210649487553L( input, vers, forceRead );
         } else if (vers == -4454219559842479213L) {
             return ((WTPartAlternateLink) this).readVersion_4454219559842479213L( input, vers, forceRead );
         } else if (vers == 4360721350996506322L) {
             return ((WTPartAlternateLink) this).readVersion4360721350996506322L( input, vers, forceRead );
         } else if (vers == 1299047649239798031L) {
             return ((WTPartAlternateLink) this).readVersion1299047649239798031L( input, vers, forceRead );
         }
        // an unknown stream version is read and the object flagged for rewrite
        boolean ret = readOldVersion(input, vers, reset, forceRead);
        // Reached only if an override of readOldVersion returns, and the request is made only for
        // PDSObjectInput.
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return ret;
    }

    /**
     * Reaches the superclass readVersion past the override above.
     */
    protected boolean super_readVersion_WTPartAlternateLink ( _WTPartAlternateLink instance,
                java.io.ObjectInput  input, long vers, boolean reset,
                boolean forceRead ) throws java.io.IOException,
                java.lang.ClassNotFoundException {
        return super.readVersion(  instance, input, vers, reset, forceRead );
    }

    boolean readOldVersion (
            java.io.ObjectInput  input, long vers, boolean reset,
            boolean forceRead ) throws java.io.IOException,
            java.lang.ClassNotFoundException {
        // The message names both versions, so a mismatch can be traced to the class layout that
        // wrote the stream.
        throw (new java.io.InvalidClassException(CLASSNAME,
            "Local class not compatible: stream classdesc externalizationVersionUID="
                + vers + " local class externalizationVersionUID="
                + EXTERNALIZATION_VERSION_UID));
    }

}
