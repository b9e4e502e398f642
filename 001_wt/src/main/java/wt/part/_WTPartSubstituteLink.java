/*
 * Holds the persisted attributes of a link whose role A is a WTPartUsageLink and whose role B is a
 * WTPartMaster, with setters that run a per-attribute validate hook before assigning. Two
 * serialization paths cover the same fields. The ObjectOutput/ObjectInput pair writes a version
 * long, then the superclass data, then each field in a fixed order. The
 * PersistentStoreIfc/PersistentRetrieveIfc pair maps each field to a named column. Stream reads
 * dispatch on the stored version through readVersion. The attribute container is carried only on
 * streams that are not PDS streams.
 */
package wt.part;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.access.PolicyAccessControlled;
import wt.access.SecurityLabeled;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectToObjectLink;
import wt.fc.PersistenceHelper;
import wt.fc.adminlock.AdministrativeLock;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeManaged;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _WTPartSubstituteLink extends ObjectToObjectLink implements SecurityLabeled, PolicyAccessControlled, TypeManaged, IBAHolder, WTPartSubstituteLinkTypeInterface, Externalizable
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.part.partResource";
    /**
     * Resolves to the concrete subclass WTPartSubstituteLink rather than this abstract class, so
     * introspection lookups, veto messages and getType all use the subclass metadata.
     */
    static final String CLASSNAME = WTPartSubstituteLink.class.getName();
    /**
     * The <code>public final attribute replacementType</code>.
     */
    public static final String REPLACEMENT_TYPE = "replacementType";
    /**
     * The stream path stores this as its string value and the store path stores it through
     * toString(), so a null here is written as a null string.
     */
    SubstitutesReplacementType replacementType;

    public SubstitutesReplacementType getReplacementType()
    {
        return replacementType;
    }

    public void setReplacementType(SubstitutesReplacementType value) throws  wt.util.WTPropertyVetoException
    {
        // Validation runs before assignment, so a veto leaves the old value in place; the hook is
        // empty here, so every value, including null, is accepted.
        replacementTypeValidate(value);
        replacementType = value;
    }

    void replacementTypeValidate(SubstitutesReplacementType value) throws  wt.util.WTPropertyVetoException
    {
    }
    /**
     * The <code>public final attribute referenceDesignator</code>.
     */
    public static final String REFERENCE_DESIGNATOR = "referenceDesignator";
    /**
     * The value -1 means the limit is not loaded yet. It is static, so the first validation on any
     * instance loads it for all instances.
     */
    static int REFERENCE_DESIGNATOR_UPPER_LIMIT = -1;
    String referenceDesignator;

    public String getReferenceDesignator()
    {
        return referenceDesignator;
    }

    public void setReferenceDesignator(String value) throws  wt.util.WTPropertyVetoException
    {
        referenceDesignatorValidate(value);
        referenceDesignator = value;
    }

    void referenceDesignatorValidate(String value) throws  wt.util.WTPropertyVetoException
    {
        // The lookup repeats on every call while the cached limit is below 1, so it is skipped
        // only once a positive limit has been stored.
        if(REFERENCE_DESIGNATOR_UPPER_LIMIT < 1)
        {
            try
            {
                ClassInfo classinfo = WTIntrospector.getClassInfo(CLASSNAME);
                REFERENCE_DESIGNATOR_UPPER_LIMIT = ((Integer)classinfo.getPropertyDescriptor("referenceDesignator").getValue("UpperLimit")).intValue();
            } catch(WTIntrospectionException wtintrospectionexception)
            {
                // When introspection fails, the limit falls back to 400 characters, and later
                // calls reuse it instead of retrying.
                REFERENCE_DESIGNATOR_UPPER_LIMIT = 400;
            }
        }
        // A null designator skips the length check, so clearing the field can never be vetoed.
        if(value != null)
        {
            boolean flag = PersistenceHelper.checkStoredLength(value.toString(), REFERENCE_DESIGNATOR_UPPER_LIMIT, true);
            // The message reports the smaller of the configured limit and
            // DB_MAX_SQL_STRING_SIZE/DB_MAX_BYTES_PER_CHAR. For example, with a limit of 400 and a
            // quotient of 1000 it reports 400. The event carries both old and new values, and the
            // field is still unchanged when it is thrown.
            if(!flag)
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
                    new PropertyDisplayName(CLASSNAME, "referenceDesignator"), String.valueOf(Math.min(REFERENCE_DESIGNATOR_UPPER_LIMIT,  PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                }, new PropertyChangeEvent(this, "referenceDesignator", referenceDesignator, value));
        }
    }
    /**
     * The <code>public final attribute quantity</code>.
     */
    public static final String QUANTITY = "quantity";
    SubstituteQuantity quantity;

    public SubstituteQuantity getQuantity()
    {
        return quantity;
    }

    /**
     * Unlike the other setters, this one has no validate hook and declares no veto, so any value
     * is stored as given.
     */
    public void setQuantity(SubstituteQuantity value)
    {
        quantity = value;
    }
    /**
     * The <code>public role rolea_substituteFor</code>.
     */
    public static final String SUBSTITUTE_FOR_ROLE = "substituteFor";
    /**
     * Return Value of RoleA
     */

    public WTPartUsageLink getSubstituteFor()
    {
        // The cast throws ClassCastException if role A holds an object that is not a
        // WTPartUsageLink.
        return (WTPartUsageLink)getRoleAObject();
    }
    /**
     * Sets value of RoleA
     */

    public void setSubstituteFor(WTPartUsageLink value) throws  wt.util.WTPropertyVetoException
    {
        // Role A is stored by the superclass, and any veto comes from setRoleAObject.
        setRoleAObject(value);
    }
    /**
     * The <code>public role roleb_substitutes</code>.
     */
    public static final String SUBSTITUTES_ROLE = "substitutes";
    /**
     * Return Value of RoleB
     */

    public WTPartMaster getSubstitutes()
    {
        // The cast throws ClassCastException if role B holds an object that is not a WTPartMaster.
        return (WTPartMaster)getRoleBObject();
    }
    /**
     * Sets value of RoleB
     */

    public void setSubstitutes(WTPartMaster value) throws  wt.util.WTPropertyVetoException
    {
        // Role B is stored by the superclass, and any veto comes from setRoleBObject.
        setRoleBObject(value);
    }
    SecurityLabels securityLabels;

    public SecurityLabels getSecurityLabels()
    {
        return securityLabels;
    }

    public void setSecurityLabels(SecurityLabels value)
    {
        securityLabels = value;
    }
    boolean inheritedDomain;

    public boolean isInheritedDomain()
    {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean value) throws  wt.util.WTPropertyVetoException
    {
        // The hook is empty, so every boolean value is accepted.
        inheritedDomainValidate(value);
        inheritedDomain = value;
    }

    void inheritedDomainValidate(boolean value) throws  wt.util.WTPropertyVetoException
    {
    }
    AdminDomainRef domainRef;

    public AdminDomainRef getDomainRef()
    {
        return domainRef;
    }

    public void setDomainRef(AdminDomainRef value)
    {
        domainRef = value;
    }
    AdministrativeLock administrativeLock;

    public AdministrativeLock getAdministrativeLock()
    {
        return administrativeLock;
    }

    public void setAdministrativeLock(AdministrativeLock value) throws  wt.util.WTPropertyVetoException
    {
        // The hook is empty, so any lock, including null, is accepted.
        administrativeLockValidate(value);
        administrativeLock = value;
    }

    void administrativeLockValidate(AdministrativeLock value) throws  wt.util.WTPropertyVetoException
    {
    }
    /**
     * This field is serialized only on non-PDS streams and is never written by the store path.
     */
    AttributeContainer theAttributeContainer;

    public AttributeContainer getAttributeContainer()
    {
        return theAttributeContainer;
    }

    public void setAttributeContainer(AttributeContainer value)
    {
        theAttributeContainer = value;
    }
    WTPartSubstituteLinkTypeInfo typeInfoWTPartSubstituteLink;

    public WTPartSubstituteLinkTypeInfo getTypeInfoWTPartSubstituteLink()
    {
        return typeInfoWTPartSubstituteLink;
    }

    public void setTypeInfoWTPartSubstituteLink(WTPartSubstituteLinkTypeInfo value)
    {
        typeInfoWTPartSubstituteLink = value;
    }

    public _WTPartSubstituteLink()
    {
        // Every new instance starts with a non-null type info; a later read replaces it with
        // whatever the stream or store holds.
        typeInfoWTPartSubstituteLink = new WTPartSubstituteLinkTypeInfo();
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
     * Uses the introspected display name and, if introspection fails, falls back to a string taken
     * from the class name by WTStringUtilities.tail, so it never throws.
     */
    public String getType()
    {
        String s;
        try
        {
            s = getClassInfo().getDisplayName();
        }
        catch(WTIntrospectionException wtintrospectionexception)
        {
            s = WTStringUtilities.tail(getConceptualClassname(), '.');
        }
        return s;
    }
    /**
     * Written first on the stream; readVersion compares the incoming long against this same
     * literal to choose the reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 7927978984074683532L;

    public void writeExternal(ObjectOutput output) throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // The order here must match readVersion7927978984074683532L exactly, field for field,
        // because the stream has no field names.
        super.writeExternal(output);
        output.writeObject(administrativeLock);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
        output.writeObject(quantity);
        output.writeObject(referenceDesignator);
        // Writes the string value rather than the enum object; the reader turns it back into an
        // enum.
        output.writeObject(replacementType==null?null:replacementType.getStringValue());
        output.writeObject(securityLabels);
        output.writeObject(typeInfoWTPartSubstituteLink);
        // Leaving the container out for PDS output is mirrored by the PDSObjectInput check on the
        // read side; if only one side changed, the fields would be misaligned.
        if(!(output instanceof PDSObjectOutput))
            output.writeObject(theAttributeContainer);
    }

    /**
     * Lets subclass code invoke ObjectToObjectLink.writeExternal directly, without this class's
     * field writes.
     */
    protected void super_writeExternal_WTPartSubstituteLink(ObjectOutput output) throws IOException
    {
               super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long version = input.readLong();
        // passThrough and superDone are both false, so the selected reader also reads the
        // superclass data.
        readVersion((WTPartSubstituteLink)this, input, version, false, false);
    }

    protected void super_readExternal_WTPartSubstituteLink(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    /**
     * Columns are addressed by name, so their order does not matter here. No version long and no
     * attribute container are written on this path.
     */
    public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException
    {
               super.writeExternal(store);
               store.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
               store.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
               store.setBoolean("inheritedDomain", inheritedDomain);
               store.writeObject("quantity", quantity, SubstituteQuantity.class, false);
               store.setString("referenceDesignator", referenceDesignator);
               store.setString("replacementType", replacementType==null?null:replacementType.toString());
               store.writeObject("securityLabels", securityLabels, SecurityLabels.class, true);
               store.writeObject("typeInfoWTPartSubstituteLink", typeInfoWTPartSubstituteLink, WTPartSubstituteLinkTypeInfo.class, true);
    }

    public void readExternal(PersistentRetrieveIfc store) throws SQLException, DatastoreException
    {
               super.readExternal(store);
               administrativeLock = (AdministrativeLock)store.readObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
               domainRef = (AdminDomainRef)store.readObject("domainRef", domainRef, AdminDomainRef.class, true);
               inheritedDomain = store.getBoolean("inheritedDomain");
               quantity = (SubstituteQuantity)store.readObject("quantity", quantity, SubstituteQuantity.class, false);
               referenceDesignator = store.getString("referenceDesignator");
               // A null column leaves replacementType at its current value instead of resetting it
               // to null.
               String s = store.getString("replacementType");
               if(s != null)
               {
                   // The constrained enum registered for this runtime class is tried first, and
                   // the generic conversion is used only when that returns null.
                   replacementType = (SubstitutesReplacementType)ClassInfo.getConstrainedEnum(this.getClass(), "replacementType", s);
                   if(replacementType == null)
                       replacementType = SubstitutesReplacementType.toSubstitutesReplacementType(s);
               }
               securityLabels = (SecurityLabels)store.readObject("securityLabels", securityLabels, SecurityLabels.class, true);
               typeInfoWTPartSubstituteLink = (WTPartSubstituteLinkTypeInfo)store.readObject("typeInfoWTPartSubstituteLink", typeInfoWTPartSubstituteLink, WTPartSubstituteLinkTypeInfo.class, true);
    }

    boolean readVersion7927978984074683532L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException
    {
        // When the caller has already consumed the superclass data, superDone is true, and reading
        // it again would shift every following field.
        if(!superDone)
            super.readExternal(input);
        administrativeLock = (AdministrativeLock)input.readObject();
        domainRef = (AdminDomainRef)input.readObject();
        inheritedDomain = input.readBoolean();
        quantity = (SubstituteQuantity)input.readObject();
        referenceDesignator = (String)input.readObject();
        String s = (String)input.readObject();
        try
        {
            // If EnumeratedTypeUtil rejects the string with WTInvalidParameterException, the
            // type's own converter is used instead.
            replacementType = (SubstitutesReplacementType)EnumeratedTypeUtil.toEnumeratedType(s);
        }
        catch(WTInvalidParameterException wtinvalidparameterexception)
        {
            replacementType = SubstitutesReplacementType.toSubstitutesReplacementType(s);
        }
        securityLabels = (SecurityLabels)input.readObject();
        typeInfoWTPartSubstituteLink = (WTPartSubstituteLinkTypeInfo)input.readObject();
        if(!(input instanceof PDSObjectInput))
            theAttributeContainer = (AttributeContainer)input.readObject();
        return true;
    }

    /**
     * The current version is read by this class. Four other known versions are handed to readers
     * on WTPartSubstituteLink. Any other value goes to readOldVersion.
     */
    protected boolean readVersion(WTPartSubstituteLink link, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException
    {
        if(version == 7927978984074683532L)
            return readVersion7927978984074683532L(input, version, superDone);
        if(version == 8811592689584263434L)
            return ((WTPartSubstituteLink)this).readVersion8811592689584263434L(input, version, superDone);
        if(version == 4967505487459867763L)
            return ((WTPartSubstituteLink)this).readVersion4967505487459867763L(input, version, superDone);
        if(version == 4360721350996506322L)
            return ((WTPartSubstituteLink)this).readVersion4360721350996506322L(input, version, superDone);
        if(version == 1299047649239798031L)
            return ((WTPartSubstituteLink)this).readVersion1299047649239798031L(input, version, superDone);
        boolean result = readOldVersion(input, version, passThrough, superDone);
        // This is reached only when readOldVersion returns normally. It then asks for the blob
        // read from a PDS stream to be rewritten.
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return result;
    }

    boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException
    {
        // The message carries both the stream's version and the local version, so a mismatch can
        // be traced from the exception alone.
        throw new InvalidClassException(CLASSNAME,(new StringBuilder("Local class not compatible: stream classdesc ")).append("externalizationVersionUID=").append(version).append(" local class ").append("externalizationVersionUID=").append(7927978984074683532L).toString());
    }

    /**
     * Gives subclasses access to ObjectToObjectLink's version dispatch, bypassing the override in
     * this class.
     */
    protected boolean super_readVersion_WTPartSubstituteLink(_WTPartSubstituteLink link, ObjectInput input, long version, boolean passThrough, boolean superDone)
          throws IOException, ClassNotFoundException
    {
        return super.readVersion(link, input, version, passThrough, superDone);
    }

}
