package wt.org;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.access.accessResource;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.BusinessInformation;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.Item;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.WTContainerHelper;
import wt.inf.team.ContainerTeamHelper;
import wt.log4j.LogR;
import wt.meta.LocalizedValues;
import wt.pds.PDSObjectInput;
import wt.recent.RecentlyVisited;
import wt.session.SessionHelper;
import wt.type.TypeManaged;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.resource.ResourceBundleFactory;

@GenAsPersistable
(superClass=Item.class,
    interfaces={BusinessInformation.class,Federatable.class,Principal.class,RecentlyVisited.class,TypeManaged.class},
    versions={6390037358360073537L,1644197448890091130L,-969545486651487794L},
    properties={
      @GeneratedProperty(
         name="name",
         type=String.class,
         constraints=@PropertyConstraints(required=true),
         accessors=@PropertyAccessors(setExceptions={UserNotFoundException.class,WTPropertyVetoException.class}),
         javaDoc="Name of the principal (user, group, or organization).  This is a required attribute."
      ),
      @GeneratedProperty(
         name="disabled",
         type=boolean.class,
         initialValue="false",
         accessors=@PropertyAccessors(setExceptions={WTException.class,WTPropertyVetoException.class})
      ),
      @GeneratedProperty(
         name="dn",
         type=String.class,
         accessors=@PropertyAccessors(setExceptions={}),
         columnProperties=@ColumnProperties(persistent=false)
      ),
      @GeneratedProperty(
         name="repository",
         type=String.class,
         accessors=@PropertyAccessors(setExceptions={}),
         columnProperties=@ColumnProperties(persistent=false)
      ),
      @GeneratedProperty(
         name="repairNeeded",
         type=boolean.class,
         initialValue="false",
         accessors=@PropertyAccessors(setExceptions={})
      ),
      @GeneratedProperty(
         name="inflated",
         type=boolean.class,
         initialValue="false",
         accessors=@PropertyAccessors(getAccess=GetAccess.PROTECTED,setExceptions={}),
         columnProperties=@ColumnProperties(persistent=false)
      ),
      @GeneratedProperty(
         name="additionalAttributes",
         type=HashMap.class,
         accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE,setExceptions={}),
         columnProperties=@ColumnProperties(persistent=false),
         javaDoc="The attribute holds a map of all additional attributes (not known previously to Windchill and its values."
      ),
      @GeneratedProperty(
         name="attributes",
         type=AttributeHolder.class,
         accessors=@PropertyAccessors(setExceptions={}),
         columnProperties=@ColumnProperties(persistent=false)
      ),
      @GeneratedProperty(
         name="internal",
         type=boolean.class,
         initialValue="false"
      ),
      @GeneratedProperty(
         name="status",
         type=PrincipalStatus.class,
         javaDoc="The attribute holds the status of a principal object"
      )
    }
)
public abstract class WTPrincipal extends _WTPrincipal {

    public static final String OWNER = "OWNER";
    public static final String ALL = "ALL";

    private static final String ORG_ADMIN = "ORG ADMIN";



    /** 
     * Don't change the serialVersionUID, or previous serialized applications
     * will break on deserialization.
     */
    static final long serialVersionUID = 1;


    // Cached hashCode. 0 means it has not been computed yet.
    private int hash = 0;

    private static final String BLANK_STRING = "";

    private static final Logger logger = LogR.getLogger(WTPrincipal.CLASSNAME);

    // Kept per thread so that concurrent inflations on different threads do not count against each
    // other.
    private static final ThreadLocal<Integer> INFLATE_LOOP_DETECTOR = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        };
    };
    private static int MAX_INFLATE_LOOP_COUNTER = 3;


    /**
     * Handles stream versions that are not read by one of the readVersion methods.
     */
    @Override
    boolean readOldVersion(ObjectInput input, long streamVersion, boolean superDeserialized, boolean localDeserialized)
            throws IOException, ClassNotFoundException {

        boolean isObjectResolved = true;

        // This stream version carries nothing but the name.
        if (streamVersion == 9089701436157317064L){
            // legacy stream version that only carries the name
            name = (String) input.readObject();
        }
        else {

            // An unknown version that this class itself is expected to read cannot be handled, so
            // it is rejected.
            if  (localDeserialized) {
                throw new InvalidClassException(CLASSNAME,new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=").append(streamVersion).append(" local class externalizationVersionUID=").append(6390037358360073537L).toString());
            }

            isObjectResolved = super_readVersion_WTPrincipal(this, input, streamVersion, false, false );

            // When the super reader resolved the stream but did not deserialize this class, and
            // this is not the current version, the next long in the stream names the version to
            // read.
            if (isObjectResolved && !superDeserialized && streamVersion != EXTERNALIZATION_VERSION_UID){
                readVersion(this,input, input.readLong() , false, true );
            }

        }
        return isObjectResolved;
    }


    /**
     * Get the principal's name.
     * 
     * This returns the user's id, the group's name or the organization name.
     *
     * @return    The principal's name.
     */
    @Override
    public String getName() {
        // A disabled principal stores its name behind an identifier prefix (see _mangleName).
        // Callers always get the plain name, so a stored "{ID}jdoe" comes back as "jdoe".
        if (!isDisabled())
            return name;
        else
            return _unmangleName();
    }


    /**
     * Set the name.
     *
     * @param    name    The new name.
     */
    @Override
    public void setName(String name) throws UserNotFoundException, WTPropertyVetoException {
        if (isDisabled()) {
            if (name == this.getName()) {
                throw new UserNotFoundException(name);
            }
        }
        nameValidate(name);
        this.name = name;
    }

    /**
     * Expert method to re/disable this principal. Prevents others
     * from retrieving this principal back until it is re-enabled.
     * @param disabled
     *            <code>true</code> if this principal is to be disabled;
     *            <code>false</code>, otherwise.
     */
    @Override
    public void setDisabled(boolean disabled) throws WTException, WTPropertyVetoException {
        // Setting the current value again is a no-op, so the manager is not asked to disable an
        // already disabled principal.
        if (disabled == this.disabled)
            return;
        // Only a persisted principal goes through the manager, and the name it returns replaces
        // this one. A new principal only gets the flag. The flag is changed after setName, so
        // setName still sees the old state.
        if (PersistenceHelper.isPersistent(this)) {
            if (disabled)
                setName(OrganizationServicesHelper.manager.disablePrincipal(this).getName());
            else
                setName(OrganizationServicesHelper.manager.enablePrincipal(this).getName());
        }
        this.disabled = disabled;
    }

    /**
     * Gets external disabled status, if object is disabled.
     * @return the external name of the disabled status, if this principal is disabled; <code>null</code>;
     *         otherwise.
     */
    public String getDisabledDisplayStatus() throws WTException {
        // Null for an enabled principal.
        return isDisabled() ? WTMessage.getLocalizedMessage("wt.org.orgResource", "21",
                new Object[] { BLANK_STRING }, SessionHelper.getLocale()) : null;
    }
    
    /**
     * Miscellaneous field.
     * Sometimes used to store a case-sensitive version of the principal's
     * ID. Mostly for LDAP queries.
     */
    @Override
    public  String getDn() {
        return getDn(true);
    }
    
    
    @Override
    public  void setDn(String dn) {
        setDn(dn,true);
    }


    /**
     * Miscellaneous field.
     * Specifies the repository this principal came from. Repository can be
     * a directory service (LDAP), or 'DEFAULT_REPOSITORY', or null for
     * older principal objects or for principal
     * objects built into the database that were 'retrieved' by default
     * repository (admin, pvadmin, etc.)
     */
    @Override
    public String getRepository() {
        return getRepository(true);
    }

    /**
     * Miscellaneous field.
     * Sets the repository this principal came from. Repository can be
     * a directory service (LDAP), or 'DEFAULT_REPOSITORY', or null for
     * older principal objects or for principal
     * objects built into the database that were 'retrieved' by default
     * repository (admin, pvadmin, etc.)
     */
    @Override
    public void setRepository(String repository) {
        setRepository(repository, true);
    }


    /**
     * Return a hashcode for this object.
     *
     * @return    A hashcode.
     */
    @Override
    public int hashCode() {

        // The hash is computed once from getName() and then cached. Later name changes do not
        // refresh it, and a null name keeps it at 0.
        if (hash == 0) {
            String n = getName();
            if (name != null) {
                hash = n.hashCode();
            }
        }
        return hash;
    }


    /**
     * This is how the WTPrincipal is uniquely identified within a
     * Windchill deployment. If a WTPrincipal has a ObjectIdentifier,
     * then we need to ignore the name changes, as they might be
     * temporary changes for removing an object from search results.
     */
    @Override
    public boolean equals(Object obj) {

        // Checks run in a fixed order. Identifiers decide when both objects have them, so renames
        // such as disabling do not break equality. After that come the disabled rule, the cached
        // hash shortcut, dn plus repository, and finally the name.
        if (obj == null || !(obj instanceof WTPrincipal)) {
            return false;
        }

        ObjectIdentifier myOid = PersistenceHelper.getObjectIdentifier(this);
        WTPrincipal principal2 = (WTPrincipal) obj;
        ObjectIdentifier oid2 = PersistenceHelper.getObjectIdentifier(principal2);

        // Check object identifier if both are persistable
        if (myOid != null && oid2 != null) {
            return myOid.equals(oid2);
        } else if (disabled) {
            // a disabled principal is equal to another disable principal if both have null object ids
            return principal2.isDisabled() && myOid == null && oid2 == null;
        }
        // Save time and return obvious differences
        else if (hash != 0 && principal2.hash != 0 && hash != principal2.hash) {
            return false;
        }

        // getDn() and getRepository() may inflate either object, so comparing can trigger a
        // directory or database lookup. Dn and repository are compared ignoring case. If only one
        // side has a dn, the principals are never equal.
        String d1 = getDn();
        String repo1 = getRepository();
        if (d1 != null && repo1 != null)
            return d1.equalsIgnoreCase(principal2.getDn()) && repo1.equalsIgnoreCase(principal2.getRepository());
        else if (d1 == null && principal2.getDn() == null && repo1 == null && principal2.getRepository() == null) {
            // Compare name if neither has dn, repo
            String myName = name;
            String principal2Name = principal2.getName();
            return myName != null ? myName.equals(principal2Name) : (principal2Name == null);

        } else if (d1 == null && principal2.getDn() == null && repo1 != null && principal2.getRepository() != null) {
            // or if both have a repository but no dn
            String myName = name;
            String principal2Name = principal2.getName();
            return myName != null ? repo1.equalsIgnoreCase(principal2.getRepository()) && myName.equals(principal2Name)
                    : repo1.equalsIgnoreCase(principal2.getRepository()) && principal2 == null;
        }

        return false;
    }
    
    
    /**
     * Get the name.
     *
     * @return    The name.
     */
    @Override
    @Deprecated
    public String getIdentity() {
        return getName();
    }


    /** Return the organization of this principal
     * @throws WTException 
     */
    public WTOrganization getOrganization() throws WTException {
        return OrganizationServicesHelper.manager.getOrganization(this);
    }
    
    public abstract HashMap getAttributeMap(String repositoryName) throws WTException;

    public abstract HashMap getFieldValueMap() throws WTException;

    /**
     * Return a boolean indicating if this principal is in the default
     * domain.
     */
    public boolean isDefaultDomain() throws WTException {
        // Any principal that is neither a user nor an organization is treated as a group. With no
        // default given, an unmapped attribute gives null.
        String windchillDomainAttribute = "";
        if (this instanceof WTUser ) {
            windchillDomainAttribute = "user.windchillDomain";
        } else if (this instanceof WTOrganization) {
            windchillDomainAttribute = "org.windchillDomain";
        } else {
            windchillDomainAttribute = "group.windchillDomain";
        }
        String domain =
        OrganizationServicesHelper.manager.translateAttributeNames(getRepository(),
        new String[] { windchillDomainAttribute }, new String[1])[0];

        // A principal with a mapped domain attribute is not in the default domain
        if (domain != null)
        return (false);

        // A principal with no domain reference, or one in the global user domain, counts as
        // default.
        AdminDomainRef globalDomainRef = AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.USER_DOMAIN);
        AdminDomainRef myDomainRef = getDomainRef();
        return myDomainRef == null || globalDomainRef.equals(myDomainRef);
    }

    /**
     * Modify principal attributes
     * @param attrMap
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    public abstract void mapAttributes(HashMap attrMap) throws WTException, WTPropertyVetoException;

    /**
     * Helper method.
     *
     **/
    protected abstract void copyAttributes(WTPrincipal au) throws WTException, WTPropertyVetoException;

    /**
     * Create an instance of this object (should be a persistence-capable
     * object)
     *
     **/
    public WTPrincipal cloneAsInflated() throws WTException {
        // The copy is marked inflated so that using it never triggers another lookup.
        WTPrincipal au = (WTPrincipal) this.duplicate();
        au.setInflated(true);
        return au;

    }

    /**
     * Allows everybody attributes, which are mapped in the property <DirectoryServiceName>.<principalType>.additionalAttributes
     * to be accessed through the method getAdditionalAttributes
     * Attention: They are read-only and accessible through this method after retrieve objects from PDS
     *
     * @return HashMap with attribute names as keys
     */
    public HashMap getAdditionalAttributes() throws WTException {

        // The base class returns no key, so without a subclass override this returns null. The map
        // is built once. If reading fails, the exception is swallowed and whatever entries were
        // already read stay in place.
        if (getAdditionalAttributesKey() != null ) {
            try {
                if (additionalAttributes == null) {
                    additionalAttributes = new HashMap();
                    // Passing false avoids inflating just to read the repository. getAttributes()
                    // below may still inflate.
                    String attrsToGet = DirContext.getMapping(getRepository(false), getAdditionalAttributesKey());

                    if (attrsToGet != null) {
                        // The mapping is split on spaces and commas, so "mail, title" gives the
                        // two names "mail" and "title". Names with no single value are left out.
                        StringTokenizer st = new StringTokenizer(attrsToGet, " ,");
                        String attrName;
                        String attrValue;
                        while (st.hasMoreTokens()) {
                            attrName = st.nextToken();
                            attrValue = (String) getAttributes().getSingleValue(attrName);
                            if (attrValue != null)
                                additionalAttributes.put(attrName, attrValue);
                        }
                    }
                }
            } catch (Exception e) {
                if (logger.isInfoEnabled())
                    e.printStackTrace();
            }
        }
        return additionalAttributes;
    }
    
    
    
    /**
     * Sets the additional attributes and writes each of them into the attribute holder.
     *
     * @param additionalAttributes HashMap with attribute names as keys
     */
    public void setAdditionalAttributes(HashMap additionalAttributes) throws WTException {
        // Each entry goes into the attribute holder before the map is stored. The map must not be
        // null.
        Iterator<String> iter = additionalAttributes.keySet().iterator();
        String key;
        while (iter.hasNext()) {
            key = iter.next();
            _setAttribute(key, additionalAttributes.get(key));
        }
        this.additionalAttributes = additionalAttributes;
    }    
    
    protected String getAdditionalAttributesKey() throws WTException {
        return null;
    }
    
    @Override
    public  AttributeHolder getAttributes() {
        // Loaded lazily. An uninflated principal takes the holder of its inflated copy, which is
        // the same object and not a copy. Otherwise, or if inflation found nothing, an empty
        // holder is created. If that throws, the exception is only printed and null can be
        // returned.
        if (attributes == null) {
            try {
                if (!isInflated()) {
                    WTPrincipal principal = inflate();
                    attributes = (principal == null) ? null : principal.attributes;
                }
                if (attributes == null) {
                    attributes = OrganizationServicesHelper.manager.createAttributeHolder();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return attributes;
    }
    
    
    @Override
    public  void setAttributes(AttributeHolder attributes) {
        this.attributes = attributes;
    }

    protected void _setAttribute(String key, Object value) throws WTException {
        AttributeHolder attrHolder = getAttributes();
        String repo = getRepository(false);
        // When the repository maps this key to another attribute name, that name is removed first
        // so the value is not held under both names.
        if (repo != null) {
            HashMap attrMap = getAttributeMap(repo);
            String attrName = (String) attrMap.get(key); // check for mapping
            if (attrName != null) {
                attrHolder.removeAttribute(attrName);
            }
        }
        attrHolder.setValue(key, value);
    }
    
    /**
     * Maps and sets HashMap of attribute values, derived from property <DirectoryServiceName>.<principalType>.additionalAttributes
     * @param properties
     * @param unmapped
     * @param valueMap
     * @throws WTException
     */
    protected void mapAdditionalAttributes(HashMap<String, String> properties, HashMap<String, String> unmapped, HashMap valueMap) throws WTException {

        HashMap additionalAttributes;
        String attrsToGet = properties.get("additionalAttributes");

        if (attrsToGet != null) {
            additionalAttributes = new HashMap();
            StringTokenizer st = new StringTokenizer(attrsToGet, " ,");
            String attrName;
            String attrNameLower;
            Object[] attrValues;
            while (st.hasMoreTokens()) {
                attrName = st.nextToken();
                if (!attrName.equals(BLANK_STRING)) {
                    attrNameLower = attrName.toLowerCase();
                    // valueMap is keyed in lower case, but results are stored under the name as
                    // configured. Only the first value goes into the map, while all values go into
                    // the holder. Consumed names are removed from unmapped so the caller can see
                    // what is left.
                    attrValues = (Object[]) valueMap.get(attrNameLower);
                    if (attrValues != null && attrValues.length > 0){
                        additionalAttributes.put(attrName, attrValues[0]);
                        _updateAttributeHolder(attrName, attrValues);
                        unmapped.remove(attrNameLower);
                    }
                }
            }

            // When no configured attribute had a value, the existing additional attributes stay
            // untouched.
            if (additionalAttributes.size() > 0)
                setAdditionalAttributes(additionalAttributes);
        }
    }
    
    /**
     * Updates the attribute holder
     * @param attrName
     * @param newValues
     * @throws WTException 
     */
    protected void _updateAttributeHolder(String attrName, Object[] newValues) throws WTException {
        int i = 0;
        for (i = 0; i < newValues.length; i++) {
            _addValue(attrName, newValues[i]);
        }
    }
    
    // Uses the attributes field directly, so the holder must already exist. A null value removes
    // every value of the attribute. A value already present (by equals) is not added twice.
    private void  _addValue(String attrName, Object newValue) throws WTException {
        if (newValue == null) {
            attributes.removeAttribute(attrName);
        } else {
            // Check to see if the value already exists
            Enumeration e = attributes.getValues(attrName);
            while (e.hasMoreElements()) {
                if ((e.nextElement()).equals(newValue)) {
                    return;
                }
            }
            attributes.addValue(attrName, newValue);
        }
    }

    public String getDn(boolean hydrate) {
        // Inflates only when dn is still null, the principal is not yet inflated and hydration was
        // requested. Since inflate always sets inflated, this happens at most once.
        if (dn == null && inflated == false && hydrate) {
            inflate();
        }
        return dn;
    }
    
    
    protected String getRepository(boolean hydrate) {

        if (repository == null && inflated == false && hydrate) {
            inflate();
        }
        return repository;
    }    
    

    public String getUniqueDisplayIdentifier() throws WTException {
        // Subclasses must override this method
        return null;
    }

    /**
     * Returns the display value for this principal.
     *
     * @return String
     * @throws WTException
     */
    public final String getPrincipalDisplayIdentifier() throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("getPrincipalDisplayIdentifier: for principal <" + this + ">");
        }

        String displayIdentity = null;

        if (this instanceof WTUser) {
            WTUser user = (WTUser) this;
            // For pseudo roles the name is used as the resource key.
            if (user.isPseudoRole()) {
                displayIdentity =
                        WTMessage.getLocalizedMessage(orgResource.class.getName(), getName(), null,
                                SessionHelper.getLocale());
            } else {
                displayIdentity = user.getFullName();
            }
        } else if (this instanceof WTGroup) {
            WTGroup wtGroup = (WTGroup) this;
            boolean isOrgAdministrators = false;
            boolean isInternal = wtGroup.isInternal();

            // The organization-administrator check is only made for non-internal groups with this
            // exact name.
            if (!isInternal && wtGroup.getName().equals(ORG_ADMIN)) {
                isOrgAdministrators = WTContainerHelper.service.isOrgAdministrator(wtGroup);
            }

            if (isInternal || isOrgAdministrators) {

                String label = null;
                Locale locale = null;

                // If the session locale cannot be read, the raw group name is shown.
                try {
                    locale = SessionHelper.getLocale();
                } catch (WTException wtse) {
                    locale = null;
                    label = wtGroup.getName();
                }

                if (locale != null) {
                    label = ContainerTeamHelper.getDisplayName(wtGroup, locale);
                }
                displayIdentity = label;
            } else {
                displayIdentity = getName();
            }

        } else if (this instanceof WTRolePrincipal) {
            WTRolePrincipal group = (WTRolePrincipal) this;
            displayIdentity = group.getDisplayName();
        } else if (this instanceof WTOrganization) {
            displayIdentity = getName();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("getPrincipalDisplayIdentifier: returning <" + displayIdentity + ">");
        }

        // Principal types not handled above yield null.
        return displayIdentity;
    }

    @Deprecated
    public String getBusinessType() {
        return null;
    }

    @Override
    boolean readVersion6390037358360073537L(ObjectInput input, long streamVersion, boolean superDeserialized)
            throws IOException, ClassNotFoundException {
        // The read order must match the order the fields were written in. Status is absent from
        // older versions, so those streams leave it unset.
        if (!superDeserialized) {
            super_readExternal_WTPrincipal(input);
        }
        disabled = input.readBoolean();
        internal = input.readBoolean();
        name = (String) input.readObject();
        repairNeeded = input.readBoolean();
        // status is stored as a string
        String pstatus = (String) input.readObject();
        try {
            // The status is stored as a string. If the generic enumerated-type lookup rejects it,
            // PrincipalStatus's own conversion is tried.
            status = (PrincipalStatus) EnumeratedTypeUtil.toEnumeratedType(pstatus);
        } catch (WTInvalidParameterException x) {
            status = PrincipalStatus.toPrincipalStatus(pstatus);
        }

        // PDS inherits all properties from the WTPrincipal table,
        // reading from the stream results in an EOF
        if (!(input instanceof PDSObjectInput)) {
            additionalAttributes = (HashMap) input.readObject();
            attributes = (AttributeHolder) input.readObject();
            dn = (String) input.readObject();
            federatableInfo = (FederatableInfo) input.readObject();
            inflated = input.readBoolean();
            repository = (String) input.readObject();
        }
        return true;
    }


    // This version has no status field.
    boolean readVersion1644197448890091130L(ObjectInput input, long streamVersion, boolean superDeserialized)
            throws IOException, ClassNotFoundException {
        if (!superDeserialized) {
            super_readExternal_WTPrincipal(input);
        }
        disabled = input.readBoolean();
        internal = input.readBoolean();
        name = (String) input.readObject();
        repairNeeded = input.readBoolean();

        // PDS inherits all properties from the WTPrincipal table,
        // reading from the stream results in an EOF
        if (!(input instanceof PDSObjectInput)) {
            additionalAttributes = (HashMap) input.readObject();
            attributes = (AttributeHolder) input.readObject();
            dn = (String) input.readObject();
            federatableInfo = (FederatableInfo) input.readObject();
            inflated = input.readBoolean();
            repository = (String) input.readObject();
        }

        return true;
    }

    // Reads stream version -969545486651487794L, which has neither the internal flag nor the
    // status.
    boolean readVersion_969545486651487794L(ObjectInput input, long streamVersion, boolean superDeserialized)
            throws IOException, ClassNotFoundException {
        if (!superDeserialized) {
            super_readExternal_WTPrincipal(input);
        }
        disabled = input.readBoolean();
        name = (String) input.readObject();
        repairNeeded = input.readBoolean();

        // PDS inherits all properties from the WTPrincipal table,
        // reading from the stream results in an EOF
        if (!(input instanceof PDSObjectInput)) {
            additionalAttributes = (HashMap) input.readObject();
            attributes = (AttributeHolder) input.readObject();
            dn = (String) input.readObject();
            federatableInfo = (FederatableInfo) input.readObject();
            inflated = input.readBoolean();
            repository = (String) input.readObject();
        }

        return true;
    }




    /**
     * Shared code for the constructors.
     */
    @Override
    protected void initialize() throws WTException {

        super.initialize();

        // initialize link to domain object
        AdminDomainRef domainRef = AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.USER_DOMAIN);

        setDomainRef(domainRef);
    }


    /**
     * Shared code for the constructors.
     */
    protected void initialize(String repository) throws WTException {

        super.initialize();

        String domainIdAttributeName = BLANK_STRING;
        if (this instanceof WTUser ) {
            domainIdAttributeName = "user.windchillDomain";
        } else if (this instanceof WTOrganization) {
            domainIdAttributeName = "org.windchillDomain";
        } else {
            domainIdAttributeName = "group.windchillDomain";
        }

        // USER_DOMAIN is the fallback when the repository does not map the domain attribute.
        String domainId =
                OrganizationServicesHelper.manager.translateAttributeNames(repository,
                        new String[] { domainIdAttributeName },
                        new String[] { AdministrativeDomainHelper.USER_DOMAIN })[0];

        // initialize link to mandatory domain object
        AdminDomainRef domainRef = AdministrativeDomainHelper.getGlobalDomainRef(domainId);

        setDomainRef(domainRef);
    }

    protected void _setDisabled(boolean dis) {
        disabled = dis;
    }

    // Adds the "{" + object identifier + "}" prefix at most once, so calling it again leaves the
    // name unchanged. It needs a persisted object and a non-null name.
    protected String _mangleName() throws WTException, WTPropertyVetoException {
        String prefix = "{" + getPersistInfo().getObjectIdentifier() + "}";
        if (name.startsWith(prefix))
            return name;
        else
            return prefix + name;
    }


    // Strips only a prefix that matches this object's own identifier. Any other braces are left in
    // the name.
    protected String _unmangleName() {
        if (name == null)
            return null;
        String prefix = "{" + getPersistInfo().getObjectIdentifier() + "}";
        if (name.startsWith(prefix))
            return name.substring(prefix.length(), name.length());
        else
            return name;
    }


    // Looks up the directory or database copy of this principal and takes its dn, repository and
    // attributes. It tries, in order, the object identifier when persisted, then the dn, then the
    // name within the repository (or in every repository when the repository is null). It returns
    // that copy, or null when disabled or nothing was found. Either way the principal is then
    // marked inflated, so a failed lookup is not retried.
    protected WTPrincipal inflate() {

        try {

            // guard against endless recursive inflation
            if (INFLATE_LOOP_DETECTOR.get() > MAX_INFLATE_LOOP_COUNTER) {
                logger.error("\n" + "The principal <" + PersistenceHelper.getObjectIdentifier(this)
                        + "> has invalid UFID data that prevents it from being inflated properly.", new Exception(
                        "Stack trace"));
                inflated = true;
                return this;
            }

            // Nested inflations on the same thread raise the counter. Starting from 0, four levels
            // get through; the fifth sees 4 > 3 and returns this, marked inflated, without a
            // lookup.
            INFLATE_LOOP_DETECTOR.set(INFLATE_LOOP_DETECTOR.get() + 1);

            WTPrincipal tempPrincipal = null;
            if (!disabled)
            {
                if (PersistenceHelper.isPersistent(this))
                    tempPrincipal =
                            OrganizationServicesHelper.manager.getPrincipal(PersistenceHelper.getObjectIdentifier(this));
                else if (dn != null)
                    tempPrincipal = OrganizationServicesHelper.manager.getPrincipalByDN(dn);
                else if (name != null) {
                    String[] repositories = null;
                    if (repository != null) {
                        repositories = new String[1];
                        repositories[0] = repository;
                    }
                    DirectoryContextProvider context =
                            OrganizationServicesHelper.manager.newDirectoryContextProvider(repositories, null);
                    tempPrincipal =
                            OrganizationServicesHelper.manager.getPrincipal(name, this.getClass(), context);
                }
                if (tempPrincipal != null)
                {
                    // The looked-up copy must itself be inflated before its dn, repository and
                    // attributes are read, or they may still be empty.
                    if (!tempPrincipal.isInflated()) {
                        tempPrincipal =
                                OrganizationServicesHelper.manager.inflate(tempPrincipal);
                    }
                    dn = tempPrincipal.dn;
                    repository = tempPrincipal.repository;
                    tempPrincipal.copyAttributes(this);
                }
            }
            inflated = true;
            return tempPrincipal;
        } catch (WTRuntimeException e) {
            // Checked exceptions are wrapped so that plain getters such as getDn() and
            // getRepository() can call inflate.
            throw e;
        } catch (Exception e) {
            throw new WTRuntimeException(e);
        } finally {
            // Resets to 0 instead of decrementing, so the count restarts as soon as any level
            // exits. This finally block also runs on the early return above.
            INFLATE_LOOP_DETECTOR.set(0);
        }

    }
    
    
    /**
     * Miscellaneous field.
     * Sometimes used to store a case-sensitive version of the principal's
     * ID. Mostly for LDAP queries.
     */
    public void setDn(String dn, boolean hydrate) {
        // Inflating first matters because inflate overwrites dn and repository. Without it, a
        // later lazy inflate would replace the value set here.
        if (hydrate && PersistenceHelper.isPersistent(this))
            if (!inflated)
                inflate();
        this.dn = dn;
    }
    
    
    /**
     * Miscellaneous field.
     * Specifies the repository this principal came from. Repository can be
     * a directory service (LDAP), or 'DEFAULT_REPOSITORY', or null for
     * older principal objects or for principal
     * objects built into the database that were 'retrieved' by default
     * repository (admin, pvadmin, etc.)
     */
    public void setRepository(String repository, boolean hydrate) {
        // Same ordering as setDn: inflate first so the new repository is not overwritten
        // afterwards.
        if (hydrate && PersistenceHelper.isPersistent(this))
            if (!inflated)
                inflate();
        this.repository = repository;
    }
    
    
    public WTPrincipal cloneNonPersistableLDAP(WTPrincipal orig, WTPrincipal target) throws WTException {

        // Can't guarantee that the objects coming in are inflated
        if (orig.isInflated()) {
            target.dn = orig.dn;
            target.repository = orig.repository;
            AttributeHolder holder = new DefaultAttributeHolder();
            Enumeration attrNames = orig.getAttributes().getAttrNames();
            String attrName;
            while (attrNames.hasMoreElements()) {
                attrName = (String) attrNames.nextElement();
                Enumeration values = orig.getAttributes().getValues(attrName);
                while (values.hasMoreElements())
                    holder.addValue(attrName, values.nextElement());
            }
            target.attributes = holder;
            target.additionalAttributes = orig.additionalAttributes;
            if (orig.getFederatableInfo() == null) {
                target.federatableInfo = orig.getFederatableInfo();
            } else {
                FederatableInfo ufidInfo = new FederatableInfo();
                try {
                    ufidInfo.setUfid(orig.getFederatableInfo().getUfid());
                } catch (WTPropertyVetoException wtve) {
                    throw new WTException(wtve.getMessage());
                }
                target.federatableInfo = ufidInfo;
            }
        }
        // Copied even when the original is not inflated, so the target inflates on its own later.
        target.inflated = orig.inflated;

        return (WTPrincipal) null;
    }
    
    
    /**
     * Copies the disabled and repairNeeded flags from the given principal.
     */
    public void setAllOtherPersistInfo(WTPrincipal orig) {
        // A null original leaves both flags as they are.
        if (orig != null) {
            disabled = orig.disabled;
            repairNeeded = orig.repairNeeded;
        }
    }
    
    
    public String getPrincipalIdentifier() throws WTException {
        String id = null;
        if (this instanceof WTGroup)
            id = ((WTGroup)this).getPrincipalIdentifier();
        else
            id = getDn();
        return id;
    }
    
    protected static String getSecuredInformationMessageInSessionLocale() throws WTException {
        return WTMessage.getLocalizedMessage(
                accessResource.class.getName(),
                "18",
                null,
                SessionHelper.getLocale());
    }
    
    protected static String getSiteLabelInSessionLocale() throws WTException {
        return ((LocalizedValues) ResourceBundleFactory.getBundle(
                "MetadataResource",
                "wt.inf.container.containerModelRB",
                SessionHelper.getLocale()).getObject("ExchangeContainer.display")).getDisplay();
    }

}
