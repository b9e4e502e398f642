package wt.org;

import com.infoengine.au.DirectoryProperties;
import com.infoengine.au.NamingService;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.admin.AdministrativeDomainHelper;
import wt.content.ContentItem;
import wt.content.DataFormatReference;
import wt.content.FormatContentHolder;
import wt.content.HttpContentOperation;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.WTStringSet;
import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.filter.NavigationCriteriaOwner;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.pds.PDSObjectInput;
import wt.preference.PreferenceHelper;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.notebook.SubjectOfNotebook;

@GenAsPersistable(superClass = WTPrincipal.class,
        interfaces = {Notifiable.class, AdHocControlled.class, SubjectOfNotebook.class, FormatContentHolder.class, NavigationCriteriaOwner.class},
        versions = {3143044821044483682L, 5550417080890240025L, -173851363435840950L, 6298442528846068450L, -1247246268716803664L, 5506730872833963351L
        },

        properties = {
        @GeneratedProperty(name = "authenticationName", type = String.class,
                accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}),
                columnProperties = @ColumnProperties(persistent = false)
        ),
        @GeneratedProperty(name = "certificates", type = Certificate[].class,
                accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}),
                columnProperties = @ColumnProperties(persistent = false)
        ),
        @GeneratedProperty(name = "faxNumber", type = String.class,
                accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}),
                columnProperties = @ColumnProperties(persistent = false)
        ),
        @GeneratedProperty(name = "locale", type = Locale.class,
                accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}),
                columnProperties = @ColumnProperties(persistent = false)
        ),
        @GeneratedProperty(name = "mobilePhoneNumber", type = String.class,
                accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}),
                columnProperties = @ColumnProperties(persistent = false)
        ),
        @GeneratedProperty(name = "organizationName", type = String.class,
                accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}),
                columnProperties = @ColumnProperties(persistent = false)
        ),
        @GeneratedProperty(name = "postalAddress", type = String.class,
                accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}),
                columnProperties = @ColumnProperties(persistent = false)
        ),
        @GeneratedProperty(name = "telephoneNumber", type = String.class,
                accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}),
                columnProperties = @ColumnProperties(persistent = false)
        ),
        @GeneratedProperty(name = "webSite", type = URL.class,
                accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}),
                columnProperties = @ColumnProperties(persistent = false)
        ),
        @GeneratedProperty(name = "last", type = String.class,
                javaDoc="The attribute holds the last name value of a user object."),
        @GeneratedProperty(name = "allowLDAPSynchronization", type = boolean.class,
                javaDoc= "This attribute specifies if the manual changes made for the fullname or surname in LDAP should be synchronized with the user details in the database upon the next user login.",
                initialValue = "true"
        ),
        @GeneratedProperty(name = "lastSyncTime", type = Date.class,
                javaDoc = "This attribute is used to set the synchronization time between changes made to full name and surname in LDAP with the database."
        ),
        @GeneratedProperty(name = "fullName", type = String.class,
                javaDoc = "The attribute holds the full name of a user object",
                constraints = @PropertyConstraints(upperLimit = 660),
                accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {})
        ),
        @GeneratedProperty(name = "eMail", type = String.class,
                javaDoc = "The attribute holds the email of a user object",
                constraints = @PropertyConstraints(upperLimit = 256),
                accessors = @PropertyAccessors(setExceptions = {WTException.class, WTPropertyVetoException.class}, getExceptions = {WTException.class})
        )
        },

        tableProperties = @TableProperties(
                compositeUnique1 = "+name",
                oracleTableSize = OracleTableSize.MEDIUM
        ),

        iconProperties = @IconProperties(
                standardIcon = "netmarkets/images/user.gif",
                openIcon = "netmarkets/images/user.gif"
        )
)

/** The <code>User</code> class represents a user within the
 * federated organization.  A <code>User</code> represents an individual
 * identity with access rights to the enterprise.
 */
public class WTUser extends _WTUser {

    static final long serialVersionUID = 1;

    /**
     * The method logger.
     */
    private static final Logger logger = LogR.getLogger(WTUser.CLASSNAME);
    /**
     * Resource bundle name defined for infoEngine resource handling.
     */
    private static final String INTROSPECTION_RESOURCE = "wt.introspection.introspectionResource";

    protected static final long VERSION_30_UID = 1712297047917388099L;

    protected static final long VERSION_40_UID = 5932035261296728272L;

    protected static final long VERSION_50_UID = 7474654776684639587L;

    //Default Adapter to be used for WTUser Creation
    private static String defaultAdapter;

    /** String constant. **/
    public static final String FIRST = "first";
    public static final String MIDDLE = "middle";
    public static final String PREFIX = "prefix";
    public static final String SUFFIX = "suffix";
    public static final String AUTHENTICATION_NAME = "authenticationName";
    public static final String CERTIFICATE = "userCertificate";
    public static final String EMAIL = "eMail";  // see _WTUser
    public static final String E_MAIL = "eMail"; // see _WTUser
    public static final String FAX_NUMBER = "faxNumber";

    /** String constant. **/
    public static final String FULL_NAME = "fullName"; // see _WTUser
    public static final String LOCALE = "locale";
    public static final String MOBILE_PHONE_NUMBER = "mobilePhoneNumber";

    /** String constant. **/
    public static final String ORGANIZATION = "organizationName"; // see _WTUser
    public static final String ORGANIZATION_NAME = "organizationName"; // see _WTUser
    public static final String POSTAL_ADDRESS = "postalAddress";
    public static final String SURNAME = "sn";
    public static final String TELEPHONE_NUMBER = "telephoneNumber";
    public static final String WEB_SITE = "webSite";
    public static final String ADDITIONAL_ATTRIBUTES = "additionalAttributes";

    public static final String PASSWORD_FIELD = "userPassword";

    public static final String[] ATTRIBUTE_NAMES = {
            AUTHENTICATION_NAME,
            EMAIL,
            FAX_NUMBER,
            FULL_NAME,
            LOCALE,
            MOBILE_PHONE_NUMBER,
            ORGANIZATION,
            POSTAL_ADDRESS,
            SURNAME,
            TELEPHONE_NUMBER,
            WEB_SITE,
            CERTIFICATE};

    // Directory property keys, in the same order as ATTRIBUTE_NAMES.
    private static final String[] DIR_ATTRIBUTE_KEYS =
            {
                    "user.uid",
                    "user.mail",
                    "user.facsimileTelephoneNumber",
                    "user.cn",
                    "user.preferredLanguage",
                    "user.mobile",
                    "user.o",
                    "user.postalAddress",
                    "user.sn",
                    "user.telephoneNumber",
                    "user.labeledURI",
                    "user.userCertificate",
            };

    private static final String[] DEFAULT_DIR_ATTRIBUTE_NAMES =
            {
                    "uid",
                    "mail",
                    "facsimileTelephoneNumber",
                    "cn",
                    "preferredLanguage",
                    "mobile",
                    "o",
                    "postalAddress",
                    "sn",
                    "telephoneNumber",
                    "labeledURI",
                    "userCertificate",
            };

    private static HashSet<String> attributeSet =
            new HashSet<String>(ATTRIBUTE_NAMES.length);
    private static Hashtable<String, HashMap<String, String>> serviceMaps =
            new Hashtable<String, HashMap<String, String>>(2);

    /** String constant. **/
    private static final String USER_ADDITIONAL_ATTRIBUTES = "user.attributes";

    static {
        int i;

        for (i = 0; i < ATTRIBUTE_NAMES.length; i++)
            attributeSet.add(ATTRIBUTE_NAMES[i]);

        try {
            // A failure to read the default adapter property aborts class loading.
            defaultAdapter = WTProperties.getLocalProperties().getProperty("wt.federation.org.defaultAdapter");
        } catch (Throwable e) {
            logger.error("", e);
            throw new ExceptionInInitializerError(e);
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        boolean success = true;

        // Serialized form for this externalization UID (the VERSION_30_UID value): only the
        // attribute holder, authentication name and full name follow each other in the stream,
        // with no superclass fields before them.
        if (readSerialVersionUID == VERSION_30_UID) {

            this.attributes = (AttributeHolder) input.readObject();
            try {
                setAuthenticationName((String) input.readObject());
                setFullName((String) input.readObject());
            } catch (WTException e) {
                throw new IOException(e.getLocalizedMessage());
            }
        } else if (readSerialVersionUID == VERSION_40_UID) {


            // For this UID (the VERSION_40_UID value) the superclass fields come first. The
            // holder, authentication name and full name must then be read in exactly this order.
            super_readExternal_WTUser(input); // Read fields from wt.org.WTUser


            this.attributes = (AttributeHolder) input.readObject();
            try {
                setAuthenticationName((String) input.readObject());
                setFullName((String) input.readObject());
            } catch (WTException e) {
                throw new IOException(e.getLocalizedMessage());
            }
        } else if (readSerialVersionUID == VERSION_50_UID) {


            // For this UID (the VERSION_50_UID value) the event set sits between the
            // authentication name and the full name. Moving a read misaligns every later field.
            super_readExternal_WTUser(input); // Read fields from wt.org.WTUser


            this.attributes = (AttributeHolder) input.readObject();
            try {
                setAuthenticationName((String) input.readObject());
                this.eventSet = (WTStringSet) input.readObject();
                setFullName((String) input.readObject());
            } catch (WTException e) {
                throw new IOException(e.getLocalizedMessage());
            }
        } else {
            // If the superclass has already consumed its part of the stream, an unknown UID cannot
            // be delegated. Reporting it as incompatible stops a misaligned read.
            if (superDone) {
                throw new InvalidClassException(CLASSNAME,
                        "Local class not compatible: stream classdesc externalizationVersionUID=" +
                                readSerialVersionUID + " local class externalizationVersionUID=" + 3143044821044483682L);
            }
            // Unknown UIDs are handed to the generated version reader. When it succeeds and this
            // is not a pass-through read, a stream written at an older UID carries a further long.
            // That long names the UID to read next.
            success = super_readVersion_WTUser(this, input, readSerialVersionUID, false, false);
            if (success && (!passThrough)) {
                if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
                    readVersion(this, input, input.readLong(), false, true);
                }
            }
        }
        return success;
    }


    /**
     * Constructs a WTUser object with the specified name
     *
     * @param name the user's name.
     */
    public static WTUser newWTUser(String name) throws WTException {
        WTUser user = new WTUser();
        user.initialize(name);
        return user;
    }

    /**
     * Initializer
     *
     * @param name The user's name. The objects name is its globally unique
     *             identifier within a namespace (e.g. a repository).
     **/
    protected void initialize(String name) throws WTException {
        this.initialize(name, null, null);
    }

    /**
     * Constructs a WTUser with the specified name and DN.
     *
     * @param name the user's name.
     * @param dn   the user's distinguished name.
     */
    public static WTUser newWTUser(String name, String dn) throws WTException {
        WTUser user = new WTUser();
        user.initialize(name, dn);
        return user;
    }


    /**
     * Initializer
     *
     * @param name The user's name. The objects name is its globally unique
     *             identifier within a namespace (Organization in this case).
     * @param dn   The user's distinguished name.
     **/
    protected void initialize(String name, String dn)
            throws WTException {

        this.initialize(name, dn, null);
    }


    public static WTUser newWTUser(String name, String dn, String adapter) throws WTException {
        WTUser user = new WTUser();
        user.initialize(name, dn, adapter);
        return user;
    }

    /**
     * Creates a WTUser with the specified name.
     *
     * @param name     the user's name.
     * @param internal whether the user is an internal user.
     */
    public static WTUser newWTUser(String name, boolean internal)
            throws WTException {
        WTUser user = new WTUser();
        user.initialize(name, internal);
        return user;
    }

    public void initialize(String name, boolean internal)
            throws WTException {
        if (internal) {
            try {
                if (name != null)
                    setName(name);
                setInternal(true);
                setAttributes(OrganizationServicesHelper.manager.createAttributeHolder());
            } catch (Exception e) {
                if (e instanceof WTException)
                    throw (WTException) e;
                throw new WTException(e);
            }
        } else {
            this.initialize(name, null, null);
        }
    }

    /**
     * Initializer
     *
     * @param adapter   The name of the credentials service to be used. If this
     *                  parameter is null then the default service will be used.
     * @param dn        The user's distinguished name.
     * @param name      The user's name. The objects name is its globally unique
     *                  identifier within a namespace (Organization in this case).
     **/
    protected void initialize(String name, String dn, String adapter)
            throws WTException {
        try {
            if (adapter == null)
                adapter = defaultAdapter;
            if (dn == null) {
                // Without a DN the name is required, because it is used to look up the DN under
                // the adapter.
                if (name == null)
                    throw new OrganizationServicesException(null,
                            INTROSPECTION_RESOURCE,
                            "22",
                            new Object[]{"name"});
                dn = OrganizationServicesHelper.manager.getDnForName(name,
                        this.getClass(), adapter);
            } else {
                String dnSvc =
                        OrganizationServicesHelper.manager.getDirectoryServiceOfDn(dn);
                // When a DN is given, the service that owns it overrides the adapter that was
                // passed in.
                if (dnSvc != null)
                    adapter = dnSvc;
            }
            super.initialize(adapter);
            if (name != null)
                setName(name);
            setDn(dn);
            setRepository(adapter);
            setAttributes(OrganizationServicesHelper.manager.createAttributeHolder());
        } catch (Exception e) {
            if (e instanceof WTException)
                throw (WTException) e;
            throw new WTException(e);
        }
    }

    public static WTUser newWTUser(String name, DirectoryContextProvider contextProvider)
            throws WTException {
        WTUser user = new WTUser();
        user.initialize(name, contextProvider);
        return user;
    }


    /**
     * Initializer
     *
     * @param name            The user's name. The objects name is its globally unique
     *                        identifier within a namespace (Organization in this case).
     * @param contextProvider Provides the primary service and the creation base
     *                        used to build the user's distinguished name.
     **/
    protected void initialize(String name, DirectoryContextProvider contextProvider)
            throws WTException {
        // Intial assertions
        if (name == null)
            throw new OrganizationServicesException(null,
                    INTROSPECTION_RESOURCE,
                    "22",
                    new Object[]{"name"});

        String adapter = contextProvider.getPrimaryService();
        if (adapter == null)
            adapter = defaultAdapter;

        String[] uid =
                OrganizationServicesHelper.manager.translateAttributeNames(adapter,
                        new String[]{"user.uniqueIdAttribute"},
                        new String[]{"uid"});
        // Builds "<uidAttr>=<escaped name>,<creation base>". For example "uid=jdoe,ou=people,o=x".
        String distinguishedName =
                uid[0] + '=' + FederationUtilities.escapeDn(name) + ',' +
                        contextProvider.getCreationBase(adapter);
        initialize(name, distinguishedName, adapter);
    }


    /**
     * Gets the principal's user authentication name.  It may differ
     * from the user name (i.e the external user name). For example in Microsoft
     * Windows security the user account name contained in the Login Name
     * attribute is the authentication name and the Principal Name is the
     * external user name.
     *
     * @return the user's authentication name.
     */
    public String getAuthenticationName() {
        try {
            // a disabled user's name is stored mangled
            if (isDisabled())
                return _unmangleName();
            else if (authenticationName == null) {
                authenticationName = (String) getAttributes().
                        getSingleValue(AUTHENTICATION_NAME);
                // A null result is not cached, so later calls query the attribute holder again
                // before falling back to the user name.
                if (authenticationName == null)
                    // assume that authenticatin name defaults to external name
                    return getName();
            }
            return authenticationName;
        } catch (Exception e) {
            throw new WTRuntimeException(e);
        }
    }

    /**
     * Sets the user authentication name.
     *
     * @param authenticationName the user's authentication name.
     */
    public void setAuthenticationName(String authenticationName)
            throws WTException {
        _setAttribute(AUTHENTICATION_NAME, authenticationName);
        this.authenticationName = authenticationName;
    }

    /**
     * Gets the user's all certificates.
     *
     * @return the user's certificates enumeration.
     */
    public Enumeration getAllCertificates() {
        Vector certVector;
        try {
            getCertificates();
            certVector = new Vector(1);
            // getCertificates() sets the cached field, and the loop reads that field directly.
            for (int i = 0; i < certificates.length; i++)
                certVector.addElement(certificates[i]);
            return certVector.elements();
        } catch (Exception e) {
            throw new WTRuntimeException(e);
        }
    }

    /**
     * Gets the principal's business type.
     *
     *
     * @return the user's business type.
     */
    public String getBusinessType() {
        String conClassname = getConceptualClassname();
        // Returns the simple class name. For example "wt.org.WTUser" gives "WTUser".
        return conClassname.substring(conClassname.lastIndexOf(".") + 1);
    }


    /**
     * Gets the first user certificate.
     *
     * @return the user Certificate.
     */
    public Certificate getCertificate() {
        try {
            if (certificates == null)
                getAllCertificates();
            if (certificates == null || certificates.length <= 0) {
                return null;
            }
            return certificates[0];
        } catch (Exception e) {
            throw new WTRuntimeException(e);
        }
    }

    /**
     * Enables/disables the user account for the principal
     */
    public void setDisabled(boolean disable)
            throws WTException, WTPropertyVetoException {

        // Setting the current state again returns early. This keeps an already disabled name from
        // being mangled twice.
        if (disable == this.isDisabled())
            return;

        super.setDisabled(disable);

        if (disable) {
            // The mangle runs after the superclass change, so isDisabled() is already true.
            // getAuthenticationName() then returns the unmangled name, and the new prefix is added
            // only once.
            _mangleAuthName();
        }
    }

    /**
     * Gets the user's email address.
     *
     * @return the user's e-mail address.
     */
    public String getEMail() throws WTException {
        if (eMail == null)
            eMail = (String) getAttributes().getSingleValue(EMAIL);
        return eMail;
    }

    /**
     * Sets the user's email address.
     *
     * @param eMail the user's e-mail address.
     */
    public void setEMail(String eMail)
            throws WTException, WTPropertyVetoException {
        _setAttribute(EMAIL, eMail);
        this.eMail = eMail;
    }

    /**
     * Gets the user's fax number.
     *
     * @return the user's fax number.
     */
    public String getFaxNumber() throws WTException {
        if (faxNumber == null)
            faxNumber = (String) getAttributes().getSingleValue(FAX_NUMBER);
        return faxNumber;
    }

    /**
     * Sets the user's fax number.
     *
     * @param faxNumber the user's fax number.
     */
    public void setFaxNumber(String faxNumber)
            throws WTException, WTPropertyVetoException {
        _setAttribute(FAX_NUMBER, faxNumber);
        this.faxNumber = faxNumber;
    }

    /**
     * Gets the user's full name.  Falls back to the user's name when no
     * full name is set.
     *
     * @return the user's full name.
     */
    public String getFullName() {
        if (logger.isDebugEnabled()) {
            logger.debug(" Full Name: " + this.fullName);
            logger.debug(" Last Name: " + this.last);
        }

        try {
            // A blank cached full name counts as unset. It is reloaded from the holder, and if it
            // is still blank the user name is returned without being cached.
            if (fullName == null || fullName.trim().isEmpty()) {
                    fullName = (String) getAttributes().getSingleValue(FULL_NAME);
                if (logger.isDebugEnabled()){
                    logger.debug("Full Name: " + fullName);
                }
                if (fullName == null || fullName.trim().isEmpty())
                    return getName();
            }
            return fullName;
        } catch (Exception e) {
            throw new WTRuntimeException(e);
        }
    }

    /**
     * Sets the user's full name.
     *
     * @param fullName the user's full name.
     */
    public void setFullName(String fullName) throws WTException {
        _setAttribute(FULL_NAME, fullName);
        this.fullName = fullName;
    }

    /**
     * Gets the user's locale
     *
     * @return the user's locale.
     */
    public Locale getLocale() throws WTException {
        if (locale == null) {
            String localeStr = (String)
                    getAttributes().getSingleValue(LOCALE);
            if (localeStr != null)
                locale = _translateLanguage(localeStr);
        }
        return locale;
    }

    /**
     * Sets the user's locale
     *
     * @param locale the user's locale.
     */
    public void setLocale(Locale locale) throws WTException {
        if (locale != null)
            _setAttribute(LOCALE, locale.toString().replace('_','-'));
        this.locale = locale;
    }

    /**
     * Gets the user's mobile phone number.
     *
     * @return the user's mobile phone number.
     */
    public String getMobilePhoneNumber() throws WTException {
        if (mobilePhoneNumber == null)
            mobilePhoneNumber = (String)
                    getAttributes().getSingleValue(MOBILE_PHONE_NUMBER);
        return mobilePhoneNumber;
    }

    /**
     * Sets the user's mobile phone number.
     *
     * @param mobilePhoneNumber the user's mobile phone number.
     */
    public void setMobilePhoneNumber(String mobilePhoneNumber)
            throws WTException, WTPropertyVetoException {
        _setAttribute(MOBILE_PHONE_NUMBER, mobilePhoneNumber);
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    /**
     * Gets the user's organization name.
     *
     * @return the user's organization name.
     */
    public String getOrganizationName() throws WTException {
        if (organizationName == null) {
            // The organization adapter for the repository takes precedence over the stored
            // organization attribute.
            if (getRepository() != null)
                organizationName = OrganizationServicesHelper.getOrgAdaptorForService(getRepository());
            if (organizationName == null)
                organizationName = (String) getAttributes().getSingleValue(ORGANIZATION_NAME);
        }
        return organizationName;
    }

    /**
     * Sets the user's organization name.
     *
     * @param organizationName the user's organization name.
     */
    public void setOrganizationName(String organizationName)
            throws WTException, WTPropertyVetoException {
        _setAttribute(ORGANIZATION_NAME, organizationName);
        this.organizationName = organizationName;
    }

    /**
     * Gets the user's postal address.
     *
     * @return the user's postal address.
     */
    public String getPostalAddress() throws WTException {
        if (postalAddress == null)
            postalAddress = (String)
                    getAttributes().getSingleValue(POSTAL_ADDRESS);
        return postalAddress;
    }

    /**
     * Sets the user's postal address.
     *
     * @param postalAddress the user's postal address.
     */
    public void setPostalAddress(String postalAddress)
            throws WTException, WTPropertyVetoException {
        _setAttribute(POSTAL_ADDRESS, postalAddress);
        this.postalAddress = postalAddress;
    }

    /**
     * Gets the user's telephone number.
     *
     * @return the user's telephone number.
     */
    public String getTelephoneNumber() throws WTException {
        if (telephoneNumber == null)
            telephoneNumber = (String)
                    getAttributes().getSingleValue(TELEPHONE_NUMBER);
        return telephoneNumber;
    }

    /**
     * Sets the user's telephone number.
     *
     * @param telephoneNumber the user's telephone number.
     */
    public void setTelephoneNumber(String telephoneNumber)
            throws WTException, WTPropertyVetoException {
        _setAttribute(TELEPHONE_NUMBER, telephoneNumber);
        this.telephoneNumber = telephoneNumber;
    }

    /**
     * Gets the user's web site home page specified by a URL.
     *
     * @return the user's web site URL.
     */
    public URL getWebSite() throws WTException {
        if (webSite == null) {
            String webSiteString = (String)
                    getAttributes().getSingleValue(WEB_SITE);
            if (webSiteString != null) {
                int whiteSpace = webSiteString.indexOf(' ');
                if (whiteSpace != -1) {
                    webSiteString = webSiteString.substring(0,whiteSpace);
                }
                try {
                    webSite = new URL(webSiteString);
                } catch (MalformedURLException e) {
                    throw new OrganizationServicesException(null,
                            "wt.org.orgResource",
                            "34",
                            new Object[]{webSiteString});
                } catch (Exception e) {
                    throw new WTException(e);
                }
            }
        }
        return webSite;
    }

    /**
     * Sets the user's web site home page specified by a URL.
     *
     * @param webSite the user's web site URL.
     */
    public void setWebSite(URL webSite)
            throws WTException, WTPropertyVetoException {
        if (webSite != null)
            _setAttribute(WEB_SITE, webSite.toString());
        else
            _setAttribute(WEB_SITE, null);
        this.webSite = webSite;
    }

    // End of attributes
    // Fixed/Well-Defined attributes only
    // ------------------------------------------------------------------------

    /**
     * Gets the key into the properties file containing the attribute mapping
     * for the additional user attributes
     *
     * @return the additional attributes key.
     * @throws WTException when an error occurs.
     */
    protected String getAdditionalAttributesKey() throws WTException {
        return USER_ADDITIONAL_ATTRIBUTES;
    }

    //--------------------------------------------------------------------------
    // Grouping specific methods
    //--------------------------------------------------------------------------

    /**
     * Returns an enumeration of this user's parent groups
     *
     * @return an <code>Enumeration</code> of the parent groups.
     */
    public Enumeration parentGroups(boolean includeDisabled)
            throws WTException {
        return OrganizationServicesHelper.manager.parentGroups(this, includeDisabled);
    }

    /**
     * Returns an enumeration of this user's parent groups
     *
     * @return an <code>Enumeration</code> of the parent groups.
     */
    public Enumeration parentGroups() throws WTException {
        return OrganizationServicesHelper.manager.parentGroups(this);
    }

    /**
     * Returns an enumeration of this user's parent group names
     *
     * @return an <code>Enumeration</code> of the parent group names.
     */
    public Enumeration parentGroupNames() throws WTException {
        Enumeration e = OrganizationServicesHelper.manager.parentGroups(this);
        ArrayList names = new ArrayList(8);
        while (e.hasMoreElements())
            names.add(((WTPrincipalReference) e.nextElement()).getName());
        return Collections.enumeration(names);
    }

    /**
     * Returns an enumeration of this user's parent group objects.
     *
     * @return an <code>Enumeration</code> of the parent group objects.
     */
    public Enumeration parentGroupObjects() throws WTException {
        ArrayList groups = new ArrayList(8);
        Enumeration e = OrganizationServicesHelper.manager.parentGroups(this);
        while (e.hasMoreElements())
            groups.add(((WTPrincipalReference) e.nextElement()).getObject());
        return Collections.enumeration(groups);
    }


    //--------------------------------------------------------------------------
    // Diagnostic methods
    //--------------------------------------------------------------------------

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("User\n");
        buf.append("\tname = " + getName() + "\n");
        if (isInflated()) {
            try {
                buf.append("\tinflated = true\n");
                buf.append("\trepository = " + getRepository() + "\n");
                buf.append("\tdn = " + getDn() + "\n");
                buf.append("\tfullName = " + getFullName() + "\n");
                buf.append("\tlast = " + getLast() + "\n");
                buf.append("\tauthenticationName = " + getAuthenticationName() + "\n");
                buf.append("\teMail = " + getEMail() + "\n");
            } catch (Exception e) {
                // Ignore errors during toString().
            }
        } else {
            buf.append("\tinflated = false\n");
            buf.append("\tfullName = " + fullName + "\n");
            buf.append("\tlast = " + last + "\n");
            buf.append("\teMail = " + eMail + "\n");
        }
        buf.append("\tinternal = " + (isInternal() ? "true\n" : "false\n"));
        if (isInternal())
            buf.append("\tstatus = " + getStatus() + "\n");
        buf.append("\tdisabled = " + (isDisabled() ? "true\n" : "false\n"));
        buf.append("\trepairNeeded = " + (isRepairNeeded() ? "true\n" : "false\n"));
        buf.append("\tattributes = " +
                (attributes != null ? attributes.toString() + '\n' : "null\n"));
        buf.append("\tadditional attributes = " +
                (additionalAttributes != null ?
                        additionalAttributes.toString() + '\n' : "null\n"));
        return buf.toString();
    }

    //--------------------------------------------------------------------------
    // Helper methods
    //--------------------------------------------------------------------------

    /**
     * Returns the attribute map for this object.  The key is the WTObject
     * concept and the value is the service concept.
     *
     * @param svc the name of the service who's mapping is to be used.
     * @return the attribute map.
     */
    public HashMap getAttributeMap(String svc) throws WTException {
        // The map for each service is built once and then cached for every user. serviceMaps is a
        // Hashtable, so concurrent builds may overwrite each other with equal maps.
        HashMap hm = serviceMaps.get(svc);
        if (hm == null) {
            String[] uidName =
                    OrganizationServicesHelper.manager.translateAttributeNames(svc,
                            new String[]{"user.uniqueIdAttribute"},
                            new String[]{"uid"});
            String[] attrs =
                    OrganizationServicesHelper.manager.translateAttributeNames(svc,
                            DIR_ATTRIBUTE_KEYS,
                            DEFAULT_DIR_ATTRIBUTE_NAMES);
            hm = new HashMap(ATTRIBUTE_NAMES.length);
            // This relies on DIR_ATTRIBUTE_KEYS, the defaults and ATTRIBUTE_NAMES all being in the
            // same order. For example index 3 maps fullName to the "cn" default.
            for (int i = 0; i < ATTRIBUTE_NAMES.length; i++)
                hm.put(ATTRIBUTE_NAMES[i], attrs[i]);
            hm.put("name", uidName[0]);
            try {
                String value = DirContext.getMapping(svc,
                        USER_ADDITIONAL_ATTRIBUTES,
                        null);
                if (value != null)
                    hm.put(ADDITIONAL_ATTRIBUTES,
                            value);
            } catch (Exception e) {
                if(logger.isInfoEnabled())
                    e.printStackTrace();
            }

            // Cache the completed map for this service.
            serviceMaps.put(svc, hm);
        }
        return hm;
    }

    /**
     * Returns the fieldname/value mappings for this objects data mater fields.
     *
     * @return the map.
     */
    public HashMap getFieldValueMap() throws WTException {
        HashMap valueMap = new HashMap(16);
        AttributeHolder attHolder = getAttributes();
        valueMap.put("name", new String[]{getName()});
        valueMap.put(FULL_NAME, new String[]{getFullName()});
        valueMap.put(AUTHENTICATION_NAME, new String[]{getAuthenticationName()});

        // For ADS directories line breaks in postalAddress are written as '$'.
        boolean isADSDS = isAdapterADS();

        // Every fixed attribute except certificates gets an entry. An attribute with no value is
        // given a single null element, not left out.
        for (int i = 0; i < ATTRIBUTE_NAMES.length; i++) {

            String attribName = ATTRIBUTE_NAMES[i];
            if (!(attribName.equalsIgnoreCase(WTUser.CERTIFICATE))) {
                Enumeration attribs = attHolder.getValues(attribName);
                if (!attribs.hasMoreElements())
                    valueMap.put(attribName, new String[]{null});
                else {
                    ArrayList list = new ArrayList(1);
                    if (attribName.equalsIgnoreCase(WTUser.POSTAL_ADDRESS)) {
                        while (attribs.hasMoreElements())
                            list.add(isADSDS
                                    ? ((String) attribs.nextElement()).replace('\n', '$')
                                    : (String) attribs.nextElement());

                    } else {
                        while (attribs.hasMoreElements())
                            list.add(attribs.nextElement());
                    }
                    valueMap.put(attribName, list.toArray(new String[list.size()]));
                }
            }
        }
        Enumeration attribNames = attHolder.getAttrNames();

        while (attribNames.hasMoreElements()) {
            String attrName = (String) attribNames.nextElement();
            // Full name, last and the LDAP sync flag are skipped here because they are not
            // directory extras.
            if (attrName.equalsIgnoreCase(FULL_NAME)
                    || attrName.equalsIgnoreCase("last")
                    ||
                    attrName.equalsIgnoreCase("allowLDAPSynchronization"))
                continue;
            if (!attributeSet.contains(attrName)) {
                Enumeration attribs = attHolder.getValues(attrName);
                ArrayList list = new ArrayList(1);
                while (attribs.hasMoreElements())
                    list.add(attribs.nextElement());
                valueMap.put(attrName, list.toArray(new String[list.size()]));
            }
        }
        return valueMap;
    }

    /**
     * Maps attributes onto this class and updates unchanged
     * attributes.  HashMap contains service concept keys (e.g. ldap attribute
     * name) and value pairs.
     *
     * @param attributeValues the attribute HashMap.
     */
    public void mapAttributes(HashMap attributeValues)
            throws WTException, WTPropertyVetoException {
        HashMap attributeMap = getAttributeMap(getRepository(false));

        // Create attribute holder, if necessary, to preserve external
        // changes for attributes that map to non-data master attributes.
        if (attributes == null)
            attributes = OrganizationServicesHelper.manager.createAttributeHolder();

        // Create a map of the updated values with lower case attribute names.
        HashMap<String, String> fixedCaseAttrNameMap = new HashMap<String, String>(16);
        // Keys are lower-cased so lookups ignore case. fixedCaseAttrNameMap keeps the original
        // spelling for writing back, and each mapX removes the names it has used.
        HashMap valueMap = new HashMap(attributeValues.size());
        for (String attribName : (Set<String>) attributeValues.keySet()) {
            String lcAttribName = attribName.toLowerCase();
            valueMap.put(lcAttribName, attributeValues.get(attribName));
            fixedCaseAttrNameMap.put(lcAttribName, attribName);
        }

        // mapUserName must run first because it needs attributes to exist and may set the name
        // from the directory's unique id.
        mapUserName(attributeMap, fixedCaseAttrNameMap, valueMap);
        mapAuthenticationName(attributeMap, fixedCaseAttrNameMap, valueMap);
        mapEmail(attributeMap, fixedCaseAttrNameMap, valueMap);
        mapFaxNumber(attributeMap, fixedCaseAttrNameMap, valueMap);
        mapFullName(attributeMap, fixedCaseAttrNameMap, valueMap);
        mapLastAttribute(attributeMap, valueMap);
        mapLdapSynchronization(valueMap);
        mapLocale(attributeMap, fixedCaseAttrNameMap, valueMap);
        mapMobilePhoneNumber(attributeMap, fixedCaseAttrNameMap, valueMap);
        mapPostalAddress(attributeMap, fixedCaseAttrNameMap, valueMap);
        mapUserOrganization(attributeMap, fixedCaseAttrNameMap, valueMap);
        mapSurName(attributeMap, fixedCaseAttrNameMap, valueMap);
        mapTelephoneNumber(attributeMap, fixedCaseAttrNameMap, valueMap);
        mapWebSite(attributeMap, fixedCaseAttrNameMap, valueMap);
        mapCertificate(attributeMap, fixedCaseAttrNameMap, valueMap);

        // Additional attributes is a generic list of any attributes that map
        // to this object that are not defined in the above list. (User Mapping)
        mapAdditionalAttributes(attributeMap, fixedCaseAttrNameMap, valueMap);

        // Preserve and update values that cannot be mapped to data master
        // fields.
        for (String attrName : fixedCaseAttrNameMap.values()) {
            // Any directory value not consumed by a mapX call above is copied into the holder,
            // except "object" and empty values.
            Object[] vals = (Object[]) attributeValues.get(attrName);
            // An empty or null value array leaves the existing holder value unchanged.
            if (!attrName.equalsIgnoreCase("object") && vals != null && vals.length > 0) {
                attributes.removeAttribute(attrName);
                _updateAttributeHolder(attrName, vals);
            }
        }
        // Marks this object as inflated from the external directory.
        this.setInflated(true);
    }

    //--------------------------------------------------------------------------
    // Externalization methods
    //--------------------------------------------------------------------------

    /**
     * This method is used to copy a user's attributes from LDAP
     * after it has been fetched from LDAP
     */

    protected void copyAttributes(WTPrincipal user) throws WTException {
        // The attribute holder is shared with the target, not copied.
        user.setInflated(this.isInflated());
        ((WTUser) user).attributes = this.attributes;
    }

    boolean readVersion3143044821044483682L(ObjectInput input, long readSerialVersionUID, boolean superDone)
            throws IOException, ClassNotFoundException {
        if (!superDone)
            super_readExternal_WTUser(input); // Read fields from wt.org.WTUser
        this.allowLDAPSynchronization = input.readBoolean(); // boolean
        this.eMail = (String) input.readObject(); // String
        this.entrySet = (AclEntrySet) input.readObject(); // AclEntrySet
        this.eventSet = (WTStringSet) input.readObject(); // WTStringSet
        this.format = (DataFormatReference) input.readObject(); // DataFormatReference
        this.fullName = (String) input.readObject(); // String
        this.last = (String) input.readObject(); // String
        this.lastSyncTime = (Date) input.readObject();// Date

/*
It the input is an object that was produced from PDS then we need to skip over these variable during impObj read.
 */
        if (!((input) instanceof PDSObjectInput)) {
            this.authenticationName = (String) input.readObject(); // String
            this.certificates = (Certificate[]) input.readObject(); // Certificate[]
            this.contentVector = (Vector) input.readObject(); // Vector
            this.faxNumber = (String) input.readObject(); // String
            this.hasContents = input.readBoolean(); // boolean
            this.httpVector = (Vector) input.readObject(); // Vector
            this.locale = (Locale) input.readObject(); // Locale
            this.mobilePhoneNumber = (String) input.readObject(); // String
            this.operation = (HttpContentOperation) input.readObject(); // HttpContentOperation
            this.organizationName = (String) input.readObject(); // String
            this.postalAddress = (String) input.readObject(); // String
            this.primary = (ContentItem) input.readObject(); // ContentItem
            this.telephoneNumber = (String) input.readObject(); // String
            this.webSite = (URL) input.readObject(); // URL

        }
        return true;
    }

    boolean readVersion5550417080890240025L(ObjectInput input, long readSerialVersionUID, boolean superDone)
            throws IOException, ClassNotFoundException {
        if (!superDone)
            super_readExternal_WTUser(input); // Read fields from wt.org.WTUser
        this.allowLDAPSynchronization = input.readBoolean(); // boolean
        this.eMail = (String) input.readObject(); // String
        this.entrySet = (AclEntrySet) input.readObject(); // AclEntrySet
        this.eventSet = (WTStringSet) input.readObject(); // WTStringSet
        this.format = (DataFormatReference) input.readObject(); // DataFormatReference
        this.fullName = (String) input.readObject(); // String
        this.last = (String) input.readObject(); // String
        this.lastSyncTime = (Date) input.readObject();// Date
        // Status is stored as a string. It is resolved first as an enumerated type, and falls back
        // to PrincipalStatus.toPrincipalStatus when that rejects the value.
        String myStatus = (String) input.readObject(); // PrincipalStatus
        try {
            this.status = ((PrincipalStatus)
                    EnumeratedTypeUtil.toEnumeratedType(myStatus));
        } catch (WTInvalidParameterException e) {
            this.status = PrincipalStatus.toPrincipalStatus(myStatus);
        }

/*
It the input is an object that was produced from PDS then we need to skip over these variable during impObj read.
 */
        if (!((input) instanceof PDSObjectInput)) {
            this.authenticationName = (String) input.readObject(); // String
            this.certificates = (Certificate[]) input.readObject(); // Certificate[]
            this.contentVector = (Vector) input.readObject(); // Vector
            this.faxNumber = (String) input.readObject(); // String
            this.hasContents = input.readBoolean(); // boolean
            this.httpVector = (Vector) input.readObject(); // Vector
            this.locale = (Locale) input.readObject(); // Locale
            this.mobilePhoneNumber = (String) input.readObject(); // String
            this.operation = (HttpContentOperation) input.readObject(); // HttpContentOperation
            this.organizationName = (String) input.readObject(); // String
            this.postalAddress = (String) input.readObject(); // String
            this.primary = (ContentItem) input.readObject(); // ContentItem
            this.telephoneNumber = (String) input.readObject(); // String
            this.webSite = (URL) input.readObject(); // URL


        }
        return true;
    }

    boolean readVersion_173851363435840950L(ObjectInput input, long readSerialVersionUID, boolean superDone)
            throws IOException, ClassNotFoundException {
        if (!superDone)
            super_readExternal_WTUser(input); // Read fields from wt.org.WTUser
        this.allowLDAPSynchronization = input.readBoolean(); // boolean
        this.eMail = (String) input.readObject(); // String
        this.entrySet = (AclEntrySet) input.readObject(); // AclEntrySet
        this.eventSet = (WTStringSet) input.readObject(); // WTStringSet
        // Versions from this one onward still carry first, middle, prefix and suffix in the
        // stream. They must be read to stay aligned, but they are kept only to rebuild the full
        // name.
        String first = (String) input.readObject(); // String
        this.format = (DataFormatReference) input.readObject(); // DataFormatReference
        this.last = (String) input.readObject(); // String
        this.lastSyncTime = (Date) input.readObject();// Date
        String middle = (String) input.readObject(); // String
        String prefix = (String) input.readObject(); // String
        String myStatus = (String) input.readObject(); // PrincipalStatus
        try {
            this.status = ((PrincipalStatus)
                    EnumeratedTypeUtil.toEnumeratedType(myStatus));
        } catch (WTInvalidParameterException e) {
            this.status = PrincipalStatus.toPrincipalStatus(myStatus);
        }
        String suffix = (String) input.readObject(); // String
/*
It the input is an object that was produced from PDS then we need to skip over these variable during impObj read.
 */
        if (!((input) instanceof PDSObjectInput)) {
            this.authenticationName = (String) input.readObject(); // String
            this.certificates = (Certificate[]) input.readObject(); // Certificate[]
            this.contentVector = (Vector) input.readObject(); // Vector
            this.faxNumber = (String) input.readObject(); // String
            this.fullName = (String) input.readObject(); // String
            this.hasContents = input.readBoolean(); // boolean
            this.httpVector = (Vector) input.readObject(); // Vector
            this.locale = (Locale) input.readObject(); // Locale
            this.mobilePhoneNumber = (String) input.readObject(); // String
            this.operation = (HttpContentOperation) input.readObject(); // HttpContentOperation
            this.organizationName = (String) input.readObject(); // String
            this.postalAddress = (String) input.readObject(); // String
            this.primary = (ContentItem) input.readObject(); // ContentItem
            this.telephoneNumber = (String) input.readObject(); // String
            this.webSite = (URL) input.readObject(); // URL


        } else {


            // A PDS stream holds no fullName field, so the full name is rebuilt from last, first,
            // middle and suffix. Prefix is read but not used.
            this.fullName = OrganizationServicesHelper.formulateFullName
                    (this.last, first, middle, suffix);
        }
        return true;
    }

    boolean readVersion6298442528846068450L(ObjectInput input, long readSerialVersionUID, boolean superDone)
            throws IOException, ClassNotFoundException {
        if (!superDone)
            super_readExternal_WTUser(input); // Read fields from wt.org.WTUser
        this.allowLDAPSynchronization = input.readBoolean(); // boolean

        this.entrySet = (AclEntrySet) input.readObject(); // AclEntrySet
        this.eventSet = (WTStringSet) input.readObject(); // WTStringSet
        String first = (String) input.readObject(); // String
        this.format = (DataFormatReference) input.readObject(); // DataFormatReference
        this.last = (String) input.readObject(); // String
        this.lastSyncTime = (Date) input.readObject();// Date
        String middle = (String) input.readObject(); // String

        String prefix = (String) input.readObject(); // String

        String suffix = (String) input.readObject(); // String
/*
It the input is an object that was produced from PDS then we need to skip over these variable during impObj read.
 */
        if (!((input) instanceof PDSObjectInput)) {
            this.authenticationName = (String) input.readObject(); // String
            this.certificates = (Certificate[]) input.readObject(); // Certificate[]
            this.contentVector = (Vector) input.readObject(); // Vector
            this.eMail = (String) input.readObject(); // String
            this.faxNumber = (String) input.readObject(); // String
            this.fullName = (String) input.readObject(); // String
            this.hasContents = input.readBoolean(); // boolean
            this.httpVector = (Vector) input.readObject(); // Vector
            this.locale = (Locale) input.readObject(); // Locale
            this.mobilePhoneNumber = (String) input.readObject(); // String
            this.operation = (HttpContentOperation) input.readObject(); // HttpContentOperation
            this.organizationName = (String) input.readObject(); // String
            this.postalAddress = (String) input.readObject(); // String
            this.primary = (ContentItem) input.readObject(); // ContentItem
            this.telephoneNumber = (String) input.readObject(); // String
            this.webSite = (URL) input.readObject(); // URL


        } else {

            this.fullName = OrganizationServicesHelper.formulateFullName
                    (this.last, first, middle, suffix);
        }
        return true;
    }

    boolean readVersion_1247246268716803664L(ObjectInput input, long readSerialVersionUID, boolean superDone)
            throws IOException, ClassNotFoundException {
        if (!superDone)
            super_readExternal_WTUser(input); // Read fields from wt.org.WTUser
        this.allowLDAPSynchronization = input.readBoolean(); // boolean

        this.entrySet = (AclEntrySet) input.readObject(); // AclEntrySet
        this.eventSet = (WTStringSet) input.readObject(); // WTStringSet
        String first = (String) input.readObject(); // String

        this.last = (String) input.readObject(); // String
        this.lastSyncTime = (Date) input.readObject();// Date
        String middle = (String) input.readObject(); // String

        String prefix = (String) input.readObject(); // String

        String suffix = (String) input.readObject(); // String
/*
It the input is an object that was produced from PDS then we need to skip over these variable during impObj read.
 */
        if (!((input) instanceof PDSObjectInput)) {
            this.authenticationName = (String) input.readObject(); // String
            this.certificates = (Certificate[]) input.readObject(); // Certificate[]

            this.eMail = (String) input.readObject(); // String
            this.faxNumber = (String) input.readObject(); // String
            this.fullName = (String) input.readObject(); // String

            this.locale = (Locale) input.readObject(); // Locale
            this.mobilePhoneNumber = (String) input.readObject(); // String

            this.organizationName = (String) input.readObject(); // String
            this.postalAddress = (String) input.readObject(); // String

            this.telephoneNumber = (String) input.readObject(); // String
            this.webSite = (URL) input.readObject(); // URL


        } else {

            this.fullName = OrganizationServicesHelper.formulateFullName
                    (this.last, first, middle, suffix);
        }
        return true;
    }

    boolean readVersion5506730872833963351L(ObjectInput input, long readSerialVersionUID, boolean superDone)
            throws IOException, ClassNotFoundException {
        if (!superDone)
            super_readExternal_WTUser(input); // Read fields from wt.org.WTUser

        // The newest layout has only the ACL and event sets as stream fields after the superclass.
        // Everything else is either non-persistent or absent on PDS input.
        this.entrySet = (AclEntrySet) input.readObject(); // AclEntrySet
        this.eventSet = (WTStringSet) input.readObject(); // WTStringSet

/*
It the input is an object that was produced from PDS then we need to skip over these variable during impObj read.
 */
        if (!((input) instanceof PDSObjectInput)) {
            this.authenticationName = (String) input.readObject(); // String
            this.certificates = (Certificate[]) input.readObject(); // Certificate[]

            this.eMail = (String) input.readObject(); // String
            this.faxNumber = (String) input.readObject(); // String
            this.fullName = (String) input.readObject(); // String

            this.locale = (Locale) input.readObject(); // Locale
            this.mobilePhoneNumber = (String) input.readObject(); // String

            this.organizationName = (String) input.readObject(); // String
            this.postalAddress = (String) input.readObject(); // String

            this.telephoneNumber = (String) input.readObject(); // String
            this.webSite = (URL) input.readObject(); // URL


        }
        return true;
    }


    /**
     * Method that calls the equals of parent object.
     */
    public boolean equals(Object obj) {
        return super.equals(obj);
    }


    /**
     * Method that calls the hash code of the parent
     */
    public int hashCode() {
        return super.hashCode();
    }

    //
    // Helper methods
    //--------------------------------------------------------------------------

    protected void initialize() throws WTException {
        super.initialize();
        this.attributes = null;
    }

    /**
     * Loads the user's certificates from the attribute holder.
     */
    private Certificate[] getCertificates() throws WTException {
        // Certificates are decoded once and cached, using the repository's configured certificate
        // type, which defaults to X.509. A set that is empty but not null stays cached.
        if (certificates == null) {
            Enumeration vals = (Enumeration)
                    getAttributes().getValues(CERTIFICATE);
            String[] certType =
                    OrganizationServicesHelper.manager.translateAttributeNames(getRepository(false),
                            new String[]{"user.certificateType"},
                            new String[]{"X.509"});
            ArrayList list = new ArrayList(1);
            // Add all of the certificates to the Certificate array.
            while (vals.hasMoreElements()) {
                Certificate cert = _translateCertificate
                        (vals.nextElement(),
                                certType[0]);
                if (cert != null)
                    list.add(cert);
            }
            certificates = (Certificate[]) list.toArray(new Certificate[list.size()]);

        }
        return certificates;
    }

    /**
     * Method that overrides the DN method
     */
    public String getDn() {
        if (isInternal())
            return null;
        // An uninflated user with no DN is inflated first. Internal users have no DN or repository
        // and always return null.
        if (getDn(false) == null && (!isInflated()))
            getAttributes();
        return super.getDn();
    }

    /**
     * Method that override the setDn method
     */
    public void setDn(String dn) {
        // Before the DN or repository is changed, a persisted user that is not inflated is loaded
        // from the directory. Otherwise a later inflation would overwrite the new value.
        if (!isInflated() && PersistenceHelper.isPersistent(this))
            getAttributes();
        super.setDn(dn);
    }

    /**
     * Method that overrides the getRepository
     */
    public String getRepository() {
        if (isInternal())
            return null;
        if (getRepository(false) == null && (!isInflated()))
            getAttributes();
        return super.getRepository();
    }

    /**
     * Method that overrides the setRepository method
     */
    public void setRepository(String repository) {
        if (!isInflated() && PersistenceHelper.isPersistent(this))
            getAttributes();
        super.setRepository(repository);
    }

    /**
     * Translate a webservice language tag into a java locale.
     */
    private Locale _translateLanguage(String tag) {
        // Splits on '-' or '_' and uses at most three parts. For example "en-US" gives
        // Locale("en","US"), and "fr" gives Locale("fr",""). An empty tag returns null.
        Locale result = null;
        String[] parts = new String[3];
        int i = 0;
        StringTokenizer st = new StringTokenizer(tag, "-_");
        while (st.hasMoreTokens() && i < 3)
            parts[i++] = st.nextToken();
        if (i > 0) {
            if (i < 2)
                result = new Locale(parts[0], "");
            else if (i < 3)
                result = new Locale(parts[0], parts[1]);
            else
                result = new Locale(parts[0], parts[1], parts[2]);
        }
        return result;
    }

    protected String getSurname() throws WTException {
        if (logger.isDebugEnabled()){
            logger.debug("WTUser.getSurname() - Last Name: " + this.last);
        }
        if ( !isDisabled() && this.last == null) {
            this.last = (String) getAttributes().getSingleValue(SURNAME);
        }
        return this.last;
    }

    protected void setSurname(String surname)
            throws WTException {
        // Only the holder is updated. The cached last field is left unchanged, and attributes must
        // already exist.
        attributes.setValue(SURNAME, surname);
    }

    /**
     * Sets the user's web site home page specified as a String URL.
     *
     * @param webSite the user's web site URL.
     */
    public void setWebSite(String webSite) throws WTException {
        try {
            setWebSite(constructURL(webSite));
        } catch (Exception e) {
            throw new WTException(e);
        }
    }

    private URL constructURL(String webSite) throws WTException {
        URL webSiteURL = null;
        try {
            // A null or empty string yields a null URL, which setWebSite stores as a cleared
            // attribute.
            if ((webSite != null) && (!webSite.equals(""))) {
                int whiteSpace = webSite.indexOf(' ');
                if (whiteSpace != -1) {
                    webSite = webSite.substring(0, whiteSpace);
                }
                webSiteURL = new URL(webSite);
            }
            if (logger.isDebugEnabled()){
                logger.debug(" user URL: " + webSiteURL);
        }
        } catch (MalformedURLException e) {
            if (webSite.indexOf("://") == -1) {
                webSite = "http://" + webSite;
                return this.constructURL(webSite);
            }

            throw new WTException(e);
        } catch (Exception e) {
            throw new WTException(e);
        }
        return webSiteURL;
    }

    /**
     * Returns a {@link Certificate Certificate} from an object based on the
     * mapping of certificate type to object class.
     *
     * @param object the object containing the Certificate.
     * @param type   the Certificate type.
     * @return the Certificate.
     */
    protected Certificate _translateCertificate(Object object, String type)
            throws WTException {
        // Only DER-style byte arrays are decoded. Any other value type is skipped, and
        // getCertificates leaves it out of the array.
        if (!(object instanceof byte[]))
            return null;
        try {
            CertificateFactory factory = CertificateFactory.getInstance(type);
            try (ByteArrayInputStream bStream = new ByteArrayInputStream((byte[]) object)) {
                return factory.generateCertificate(bStream);
            }
        } catch (Exception e) {
            throw new WTException(e);
        }
    }

    /**
     * Mangles Authentication name by prepending infokey to it.
     *
     */
    protected void _mangleAuthName() throws WTException {
        // Produces "{" + object identifier + "}" + the current name. This needs persist info, so
        // only a persisted user can be disabled here.
        ObjectIdentifier id = getPersistInfo().getObjectIdentifier();
        setAuthenticationName("{" + id + '}' + getAuthenticationName());
    }

    /**
     * Set the principal's user Certificates.
     *
     * @param certificates the user's Certificates.
     */
    public void setCertificates(Certificate[] certificates)
            throws WTException, WTPropertyVetoException {
        _setAttribute(CERTIFICATE, certificates);
        this.certificates = certificates;
    }

    /**
     * @deprecated Given that principal models no longer apply structure to
     * their content, this method returns <code>null</code>.
     * @return null
     */
    @Deprecated
    public String getFirst() {
        return null;
    }

    /**
     * @deprecated Given that principal models no longer apply structure to
     * their content, this method returns <code>null</code>.
     * @return null
     */
    @Deprecated
    public String getMiddle() {
        return null;
    }

    /**
     * @deprecated Given that principal models no longer apply structure to
     * their content, this method returns <code>null</code>.
     * @return null
     */
    @Deprecated
    public String getPrefix() {
        return null;
    }

    /**
     * @deprecated Given that principal models no longer apply structure to
     * their content, this method returns <code>null</code>.
     * @return null
     */
    @Deprecated
    public String getSuffix() {
        return null;
    }

    /**
     * @deprecated Given that principal models no longer apply structure to
     * their content, this method does nothing.
     * @param first the user's first name.
     */
    @Deprecated
    public void setFirst(String first)
            throws WTPropertyVetoException {
    }

    /**
     * @deprecated Given that principal models no longer apply structure to
     * their content, this method does nothing.
     * @param middle the user's middle name.
     */
    @Deprecated
    public void setMiddle(String middle)
            throws WTPropertyVetoException {
    }

    /**
     * @deprecated Given that principal models no longer apply structure to
     * their content, this method does nothing.
     * @param prefix the user's name prefix.
     */
    @Deprecated
    public void setPrefix(String prefix)
            throws WTPropertyVetoException {
    }

    /**
     * @deprecated Given that principal models no longer apply structure to
     * their content, this method does nothing.
     * @param suffix the user's name suffix.
     */
    @Deprecated
    public void setSuffix(String suffix)
            throws WTPropertyVetoException {
    }

    /**
     * Returns the cloned WTPrincipal with all non persistable attributes
     *
     * @param user  the source user
     * @param clone the clone
     * @return the clone object.
     */
    public WTPrincipal cloneNonPersistableLDAP(WTPrincipal user, WTPrincipal clone) throws WTException {
        WTUser userClone = null;
        WTUser userOrg = null;

        super.cloneNonPersistableLDAP(user, clone);
        userOrg = (WTUser) user;
        userClone = (WTUser) clone;
        // Directory fields are copied only from an inflated source. The certificate array is
        // copied element by element into a new array.
        if (userOrg.isInflated()) {
            userClone.authenticationName = userOrg.authenticationName;

            if (userOrg.certificates != null) {
                int size = userOrg.certificates.length;
                userClone.certificates = new Certificate[size];
                for (int i = 0; i < size; i++)
                    userClone.certificates[i] = userOrg.certificates[i];
            }
            userClone.eMail = userOrg.eMail;
            userClone.faxNumber = userOrg.faxNumber;
            userClone.fullName = userOrg.fullName;
            userClone.locale = userOrg.locale;
            userClone.mobilePhoneNumber = userOrg.mobilePhoneNumber;
            userClone.organizationName = userOrg.organizationName;
            userClone.postalAddress = userOrg.postalAddress;
            userClone.telephoneNumber = userOrg.telephoneNumber;
            userClone.webSite = userOrg.webSite;
        }
        return (userClone);
    }

    /**
     * This is method used to set values for attributes in the WTPrincipal class from another passed object.
     *
     * @param principal the object that has the values to be set in this object.
     */
    public void setAllOtherPersistInfo(WTPrincipal principal) {

        // Only WTUser sources are taken. Any other principal, or null, leaves this object
        // unchanged.
        if (principal != null && principal instanceof WTUser) {
            super.setAllOtherPersistInfo(principal);

            entrySet = ((WTUser) principal).entrySet;
            eventSet = ((WTUser) principal).eventSet;
        }
    }

    /**
     * This is method used to get a unique display identifier for this principal. This identifer can be used
     * to differentiate a User object from another that has same name but exists in a different Organization.
     *
     * @return String uniqueIdentifier
     */
    public String getUniqueDisplayIdentifier() throws WTException {
        return getUniqueDisplayIdentifier(null);
    }


    public String getUniqueDisplayIdentifier(WTContainer container) throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("getUniqueDisplayIdentifier: for principal <" + this + ">");
        }
        String uniqueIdentifier = null;
        String name = getName();

        if (isPseudoRole()) {
            uniqueIdentifier = WTMessage.getLocalizedMessage(orgResource.class.getName(), getName(),
                    null, SessionHelper.getLocale())
                    +
                    " (" + WTMessage.getLocalizedMessage(orgResource.class.getName(),
                    "PSEUDO_ROLE",
                    null, SessionHelper.getLocale()) + ")";
        } else {
            if (!AccessControlHelper.manager.hasAccess(this,
                    AccessPermission.READ)) {
                uniqueIdentifier = getSecuredInformationMessageInSessionLocale();
            } else {
                String propertyName = "USER_UNIQUE_DISPLAY_FORMAT";
                String scope = "WINDCHILL";
                String prefListValue = null;

                // Users that are currently being authenticated skip the preference lookup and fall
                // back to the plain full name.
                if (!OrganizationServicesHelper.USER_AUTHENTICATION_MONITOR.get().contains(name)) {


                    if (container == null) {

                        prefListValue = (String) PreferenceHelper.service.getValue(
                                propertyName, scope);

                    } else {

                        prefListValue = (String) PreferenceHelper.service.getValue(
                                WTContainerRef.newWTContainerRef(container), propertyName, scope,
                                (WTUser) SessionHelper.getPrincipal());

                    }

                }
                if ((prefListValue != null) && (!(isDisabled()))) {

                    // Preference "2" shows the e-mail address and falls back to name plus
                    // organization or the site label. "1" always shows name plus organization. Any
                    // other value, or a disabled user, shows only the full name.
                    if (prefListValue.equals("2")) {
                        if (getEMail() != null && getEMail().length() > 0) {
                            uniqueIdentifier = getFullName() + " (" + getEMail() + ")";
                        } else {
                            String orgName = getOrganizationName();
                            if (orgName != null) { // Issue full name (name: orgName)
                                uniqueIdentifier = getFullName() + " (" + getName() + ": " + orgName + ")";
                            } else {
                                uniqueIdentifier = getFullName() + " (" + getName() + ": " + getSiteLabelInSessionLocale() + ")";
                            }
                        }
                    } else if (prefListValue.equals("1")) {
                        String orgName = getOrganizationName();
                        if (orgName != null) { // Issue full name (name: orgName)
                            uniqueIdentifier = getFullName() + " (" + getName() + ": " + orgName + ")";
                        } else {
                            uniqueIdentifier = getFullName() + " (" + getName() + ": " + getSiteLabelInSessionLocale() + ")";
                        }
                    } else {
                        uniqueIdentifier = getFullName();
                    }
                } else {
                    uniqueIdentifier = getFullName();
                }


            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("getUniqueDisplayIdentifier: returning <" + uniqueIdentifier + ">");
        }
        return uniqueIdentifier;
    }

    /**
     * Gets the PrincipalIdentifier object identifying this user object.
     * It contains information necessary for proper handling of cloned LDAP
     * objects which need not necessarily exist in the same database.
     *
     * @return the PrincipalIdentifier of this user object.
     * @throws WTException when an error occurs.
     */
    public String getPrincipalIdentifier() throws WTException {
        return super.getPrincipalIdentifier();
    }


    protected void mapUserName(HashMap<String, String> hm,
                               HashMap<String, String> fixedCaseAttrNameMap,
                               HashMap valueMap)
            throws WTException, WTPropertyVetoException {
        // Preserve and update the user name.
        String attrName = hm.get("name");
        String lcAttrName = attrName.toLowerCase();
        final Object[] vals = (Object[]) valueMap.get(lcAttrName);
        if (vals != null && vals.length > 0) {

            attributes.removeAttribute("name");
            fixedCaseAttrNameMap.remove(lcAttrName);
            // The name is only ever filled in when it is missing, and an existing name is never
            // overwritten. All values are still stored in the holder.
            if (getName() == null) {
                String dn = getDn(false);
                if (null == dn) {
                    if (logger.isDebugEnabled()) logger.debug("DN is NULL");
                    setName((String) vals[0]);
                } else {
                    if (logger.isDebugEnabled()) logger.debug("DN is NOT NULL");
                    String curAttrVal = (String) vals[0];
                    // Prefer the administrator name if it is among the values.
                    if (1 < vals.length && !AdministrativeDomainHelper.ADMINISTRATOR_NAME.equalsIgnoreCase(curAttrVal)) {
                        for (int i = 1; i < vals.length; i++) {
                            String candidate = (String) vals[i];
                            if (AdministrativeDomainHelper.ADMINISTRATOR_NAME.equalsIgnoreCase(candidate)) {
                                curAttrVal = candidate;
                                break;
                            }
                        }
                    }

                    // read dn rdn of the name attribute. Check against names of the user
                    if (logger.isDebugEnabled()) {
                        logger.debug("Length of values: " + vals.length);
                    }
                    if ((1 < vals.length) && !AdministrativeDomainHelper.ADMINISTRATOR_NAME.equalsIgnoreCase(curAttrVal)) {
                        String unescapedDnValue = FederationUtilities.unescapeDn(dn);
                        String rdnvalue = null;

                        if (logger.isDebugEnabled()) {
                            logger.debug("unescapedDn:" + unescapedDnValue);
                        }
                        int index_ = unescapedDnValue.indexOf('=');
                        if (index_ != -1) {

                            //testAttr should be name of the attribute
                            String testAttr = unescapedDnValue.substring(0, index_);
                            if (testAttr.equalsIgnoreCase(attrName)) {
                                // parse the RDN value

                                int secondIndex_ = unescapedDnValue.indexOf(",ou=", index_);

                                // no OU is found
                                if (secondIndex_ == -1) {
                                    rdnvalue = unescapedDnValue.substring(index_ + 1).trim();
                                } else {

                                    rdnvalue = unescapedDnValue.substring(index_ + 1, secondIndex_).trim();

                                }

                            }
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("RDN is: " + rdnvalue);
                        }
                        // compare this value with the values from configured "name attribute"
                        for (int i = 1; i < vals.length; i++) {
                            String candidate = (String) vals[i];
                            if (candidate != null && candidate.equals(rdnvalue)) {
                                curAttrVal = candidate;
                                break;
                            }

                        }

                    }
                    //end of checking against rdn value

                    setName(curAttrVal);
                }
            }
            attributes.removeAttribute(attrName);
            // Putting the values in the attribute holder
            for (int i = 0; i < vals.length; i++) {
                if (vals[i] != null)
                    attributes.addValue(attrName, vals[i]);
            }
        }

    }

    protected void mapSurName(HashMap<String, String> attributeMap,
                              HashMap<String, String> fixedCaseAttrNameMap,
                              HashMap valueMap)
            throws WTException {
        // Preserve and update surname.
        String attrName = attributeMap.get(SURNAME);
        String lcAttrName = attrName.toLowerCase();
        final Object[] vals = (Object[]) valueMap.get(lcAttrName);
        if (vals != null && vals.length > 0) {
            // Set the surname string temporarily to handle users that don't
            // have a DN.
            setSurname((String) vals[0]);
            _updateAttributeHolder(attrName, vals);
            fixedCaseAttrNameMap.remove(lcAttrName);
        } else if (this.last != null && this.last.length() > 0) {
            setSurname(this.last.trim());
            _updateAttributeHolder(attrName, new String[]{this.last});
            fixedCaseAttrNameMap.remove(lcAttrName);
        }

    }

    protected void mapLdapSynchronization(HashMap valueMap)
            throws WTPropertyVetoException {
        // Update Allow LDAP Synchronization attribute
        final Object[] vals = (Object[]) valueMap.get("allowLDAPSynchronization".toLowerCase());
        if (vals != null && vals.length > 0) {
            this.setAllowLDAPSynchronization(Boolean.parseBoolean((String) vals[0]));

        }

    }

    protected void mapCertificate(HashMap<String, String> attributeMap,
                                  HashMap<String, String> fixedCaseAttrNameMap,
                                  HashMap valueMap)
            throws WTException {
        // Preserve and update the certificates.
        String lcAttrName = attributeMap.get(CERTIFICATE).
                toLowerCase();
        final Object[] vals = (Object[]) valueMap.get(lcAttrName);
        if (vals != null && vals.length > 0) {
            attributes.removeAttribute(CERTIFICATE);
            // Putting the values in the attribute holder
            for (int i = 0; i < vals.length; i++) {
                if (vals[i] != null)
                    attributes.addValue(CERTIFICATE, vals[i]);
            }
            fixedCaseAttrNameMap.remove(lcAttrName);
        }
    }

    protected boolean isAdapterADS() throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("Entered <- WTUser.isAdapterADS");
        }
        DirectoryProperties dsProps = null;
        String repositoryName = null;
        String adsPropertyName = null;
        String adsPropertyValue = null;
        boolean isADS = false;
        String nsPath = null;

        try {

            repositoryName = getRepository();

            String webAppName = WTProperties.getLocalProperties().
                    getProperty("wt.org.webAppName", "windchill");

            adsPropertyName = webAppName + ".config.directoryType";

            if (logger.isDebugEnabled()) {
                logger.debug("Adapter/Directory Service  is <" + adsPropertyName + ">");
            }
            if (repositoryName != null) {
                // The directory type is read from the repository's naming-service entry as
                // "<repo>.<webApp>.config.directoryType". Only "ADS", in any case, returns true,
                // and a missing value returns false.
                nsPath = NamingService.getDirectoryProvider() + DirContext.getDn(repositoryName);


                dsProps = new DirectoryProperties(nsPath);
                adsPropertyValue = dsProps.getProperty(repositoryName + '.' + adsPropertyName);


                if (logger.isDebugEnabled()) {
                    logger.debug("adsPropertyValue property value is <" + adsPropertyValue + ">");
                }
            }
        } catch (Exception e) {
            logger.info("Exception reading directoryType Property <"+ e.getStackTrace() + ">");
            throw new WTException(e);
        }


        if (adsPropertyValue != null) {

            if ("ADS".equalsIgnoreCase(adsPropertyValue)) {
                isADS = true;
            } else {
                isADS = false;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Returning result <" + isADS + ">");
            logger.debug("EXIT  <- WTUser.isAdapterADS");

        }
        return isADS;

    }

    protected void mapPostalAddress(HashMap<String, String> attributeMap,
                                    HashMap<String, String> fixedCaseAttrNameMap,
                                    HashMap valueMap)
            throws WTException, WTPropertyVetoException {
        // Preserve and update postal address.
        String attrName = attributeMap.get(POSTAL_ADDRESS);
        String lcAttrName = attrName.toLowerCase();
        final Object[] vals = (Object[]) valueMap.get(lcAttrName);
        // For ADS directories line breaks in postalAddress arrive as '$'.
        final boolean isADSDS = isAdapterADS();
        if (vals != null && vals.length > 0) {
            String friendlyPostalAddress = (String) vals[0];

            // Only the first value sets the postal address. Every value goes to the holder with
            // '$' turned back into a line break for ADS.
            setPostalAddress(friendlyPostalAddress != null && isADSDS ? friendlyPostalAddress.replace('$', '\n') : friendlyPostalAddress);
            // Putting the values in the attribute holder
            for (int i = 0; i < vals.length; i++) {
                friendlyPostalAddress = vals[i] != null && isADSDS ? ((String) vals[i]).replace('$', '\n') : (String) vals[i];
                _updateAttributeHolder(attrName, new String[]{friendlyPostalAddress});

            }
            fixedCaseAttrNameMap.remove(lcAttrName);
        }
    }

    protected void mapLocale(HashMap<String, String> attributeMap,
                             HashMap<String, String> fixedCaseAttrNameMap,
                             HashMap valueMap)
            throws WTException {
        // Preserve and update locale.  Only the first value is used as the
        // default locale; all values are kept in the attribute holder.
        String attrName = attributeMap.get(LOCALE);
        String lcAttrName = attrName.toLowerCase();
        final Object[] vals = (Object[]) valueMap.get(lcAttrName);
        if (vals != null && vals.length > 0) {
            String defaultLanguageTag = (String) vals[0];
            setLocale(_translateLanguage(defaultLanguageTag));
            // Putting the values in the attribute holder
            for (int i = 0; i < vals.length; i++) {
                // Holder values are stored as hyphenated tags, the same form setLocale writes.
                String defLangTag = vals[i] != null ? ((String) vals[i]).replace('_', '-') : (String) vals[i];
                _updateAttributeHolder(attrName, new String[]{defLangTag});

            }
            fixedCaseAttrNameMap.remove(lcAttrName);
        }
    }

    protected void mapFullName(HashMap<String, String> attributeMap,
                               HashMap<String, String> fixedCaseAttrNameMap,
                               HashMap valueMap)
            throws WTException {
        String attrName = attributeMap.get(FULL_NAME);
        String lcAttrName = attrName.toLowerCase();
        final Object[] vals = (Object[]) valueMap.get(lcAttrName);
        if (vals != null && vals.length > 0) {
            setFullName((String) vals[0]);
            _updateAttributeHolder(attrName, vals);
            fixedCaseAttrNameMap.remove(lcAttrName);
        } else {
            // This falls back to a key literally named "fullname" when the mapped attribute is
            // absent.
            final Object[] id = (Object[]) valueMap.get(FULL_NAME.toLowerCase());
            if (id != null && id.length > 0) {
                setFullName((String) id[0]);
                _updateAttributeHolder(attrName,
                        new String[]{fullName.toString()});
                fixedCaseAttrNameMap.remove(lcAttrName);
            }
        }
    }

    protected void mapLastAttribute(HashMap<String, String> hm, HashMap valueMap)
            throws WTPropertyVetoException {
        // Determine the surname
        final Object[] vals = (Object[]) valueMap.get(
                hm.get(SURNAME).toLowerCase());
        if (vals != null && vals.length > 0)
            setLast((String) vals[0]);
        else {
            final Object[] lastVals = (Object[]) valueMap.get("last");
            if (lastVals != null && lastVals.length > 0)
                setLast((String) lastVals[0]);
        }

    }

    protected void mapWebSite(HashMap<String, String> attributeMap,
                              HashMap<String, String> fixedCaseAttrNameMap,
                              HashMap valueMap)
            throws WTException {
        // Preserve and update web site attribute.
        String attrName = attributeMap.get(WEB_SITE);
        String lcAttrName = attrName.toLowerCase();
        final Object[] vals = (Object[]) valueMap.get(lcAttrName);
        if (vals != null && vals.length > 0) {
            setWebSite((String) vals[0]);
            // The holder stores the normalized URL text, with the label cut off and a scheme
            // added, not the raw value.
            if (null != vals[0])
                vals[0] = constructURL((String) vals[0]).toString();
            _updateAttributeHolder(attrName, vals);
            fixedCaseAttrNameMap.remove(lcAttrName);
        }

    }

    protected void clearPasswordFromAttributesMap() throws WTException {
        String mapPwd = null;
        if (this.getRepository(false) != null) {
            try {
                mapPwd = DirContext.getMapping(this.getRepository(false), "user.userPassword");
            } catch (Exception e) {
                //do nothing
            }
        }

        if (mapPwd == null) {
            mapPwd = PASSWORD_FIELD;
        }

        // The password attribute is removed under the repository's mapped name, or under
        // "userPassword" when no mapping can be read.
        attributes.removeAttribute(mapPwd);
    }

    protected void mapTelephoneNumber(HashMap<String, String> attributeMap,
                                      HashMap<String, String> fixedCaseAttrNameMap,
                                      HashMap valueMap)
            throws WTException, WTPropertyVetoException {
        // Preserve and update the telephone number.
        String attrName = attributeMap.get(TELEPHONE_NUMBER);
        String lcAttrName = attrName.toLowerCase();
        final Object[] vals = (Object[]) valueMap.get(lcAttrName);
        if (vals != null && vals.length > 0) {
            setTelephoneNumber((String) vals[0]);
            _updateAttributeHolder(attrName, vals);
            fixedCaseAttrNameMap.remove(lcAttrName);
        }

    }

    protected void mapUserOrganization(HashMap<String, String> attributeMap,
                                       HashMap<String, String> fixedCaseAttrNameMap,
                                       HashMap valueMap)
            throws WTException, WTPropertyVetoException {
        // Preserve and update the organization name.
        String attrName = attributeMap.get(ORGANIZATION);
        String lcAttrName = attrName.toLowerCase();
        final Object[] vals = (Object[]) valueMap.get(lcAttrName);
        if (vals != null && vals.length > 0) {
            setOrganizationName((String) vals[0]);
            _updateAttributeHolder(attrName, vals);
            fixedCaseAttrNameMap.remove(lcAttrName);
        }

    }

    protected void mapMobilePhoneNumber(HashMap<String, String> attributeMap,
                                        HashMap<String, String> fixedCaseAttrNameMap,
                                        HashMap valueMap)
            throws WTException, WTPropertyVetoException {
        // Preserve and update the mobile phone number.
        String attrName = attributeMap.get(MOBILE_PHONE_NUMBER);
        String lcAttrName = attrName.toLowerCase();
        final Object[] vals = (Object[]) valueMap.get(lcAttrName);
        if (vals != null && vals.length > 0) {
            setMobilePhoneNumber((String) vals[0]);
            _updateAttributeHolder(attrName, vals);
            fixedCaseAttrNameMap.remove(lcAttrName);
        }

    }

    protected void mapFaxNumber(HashMap<String, String> attributeMap,
                                HashMap<String, String> fixedCaseAttrNameMap,
                                HashMap valueMap)
            throws WTException, WTPropertyVetoException {
        // Preserve and update the fax number.
        String attrName = attributeMap.get(FAX_NUMBER);
        String lcAttrName = attrName.toLowerCase();
        final Object[] vals = (Object[]) valueMap.get(lcAttrName);
        // This mapper does not remove its name from fixedCaseAttrNameMap, so mapAttributes copies
        // the fax values into the holder a second time.
        if (vals != null && vals.length > 0) {
            setFaxNumber((String) vals[0]);
            _updateAttributeHolder(attrName, vals);
        }

    }

    protected void mapEmail(HashMap<String, String> attributeMap,
                            HashMap<String, String> fixedCaseAttrNameMap,
                            HashMap valueMap)
            throws WTException, WTPropertyVetoException {
        // Preserve and update the email address.
        String attrName = attributeMap.get(EMAIL);
        String lcAttrName = attrName.toLowerCase();
        final Object[] vals = (Object[]) valueMap.get(lcAttrName);
        if (vals != null && vals.length > 0) {
            setEMail((String) vals[0]);
            _updateAttributeHolder(attrName, vals);
            fixedCaseAttrNameMap.remove(lcAttrName);
        }

    }

    protected void mapAuthenticationName(HashMap<String, String> hm,
                                         HashMap<String, String> fixedCaseAttrNameMap,
                                         HashMap valueMap)
            throws WTException {
        String attrName = hm.get(AUTHENTICATION_NAME);
        String lcAttrName = attrName.toLowerCase();
        final Object[] vals = (Object[]) valueMap.get(lcAttrName);
        // and possibly the authentication name.
        if (vals != null && vals.length > 0) {
            setAuthenticationName((String) vals[0]);
            _updateAttributeHolder(attrName, vals);
            fixedCaseAttrNameMap.remove(lcAttrName);
        }

    }

    /**
     * This method is used to check whether the principal is in pending state.
     *
     * @return flag. If it returns false the principal is not pending state, else
     * the principal is in pending state
     */
    public boolean isPending() {
        PrincipalStatus stat = getStatus();
        if (stat != null && stat.equals(PrincipalStatus.PENDING))
            return true;
        return false;
    }

    /**
     * This is method is used to check whether the user object is replicated or not.
     *
     * @return flag = is true is part of replication not false otherwise.
     */

    public boolean isReplicated() {

        PrincipalStatus stat = getStatus();
        if (stat != null && stat.equals(PrincipalStatus.REPLICATED))
            return true;
        return false;

    }


    /**
     * Checks whether the principal is a pseudo-role.
     *
     * @return boolean flag. If it returns true the principal is a pseudo-role
     * else, the principal is not pseudo-role.
     */
    protected boolean isPseudoRole() {
        boolean result;

        if (logger.isDebugEnabled()) {
            logger.debug("isPseudoRole: checking principal <" + this + ">");
        }

        // This is a pseudo-role only when the name is ALL or OWNER and the object was never
        // persisted.
        result = (name != null && (name.equals("ALL") || name.equals("OWNER")) &&
                !PersistenceHelper.isPersistent(this));

        if (logger.isDebugEnabled()) {
            logger.debug("isPseudoRole: result is <" + result + ">");
        }

        return result;
    }

    /**
     * Checks whether the principal is pseudo-role "ALL".
     *
     * @return true if it is "ALL"., false otherwise...
     */
    protected boolean isPseudoRoleALL() {
        boolean result;

        if (logger.isDebugEnabled()) {
            logger.debug("isPseudoRoleALL: checking principal <" + this + ">");
        }

        result = (name != null && name.equals("ALL") && !PersistenceHelper.isPersistent(this));

        if (logger.isDebugEnabled()) {
            logger.debug("isPseudoRoleALL: result is <" + result + ">");
        }

        return result;
    }
}
