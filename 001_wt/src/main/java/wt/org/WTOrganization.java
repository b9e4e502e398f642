package wt.org;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.PersistenceHelper;
import wt.federation.FederationUtilities;
import wt.iba.value.IBAReferenceable;
import wt.inf.container.OrgContainer;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * Objects of this class represent an organizational entity, such as a company, department,
 * and so forth, within the scope of the PTC Windchill application.
 * <P>
 *
 */
@GenAsPersistable(superClass = WTGroup.class, interfaces = { DirectoryContextProvider.class,IBAReferenceable.class }, versions = -1015692433866462680L, properties = {
  @GeneratedProperty(name = "administrator", type = WTPrincipalReference.class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}), columnProperties = @ColumnProperties(persistent = false)),
  @GeneratedProperty(name = "classification", type = String.class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}), columnProperties = @ColumnProperties(persistent = false)),
  @GeneratedProperty(name = "conferencingIdentifier", type = String.class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}), columnProperties = @ColumnProperties(persistent = false)),
  @GeneratedProperty(name = "conferencingURL", type = java.net.URL.class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}), columnProperties = @ColumnProperties(persistent = false)),
  @GeneratedProperty(name = "internetDomain", type = String.class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}), columnProperties = @ColumnProperties(persistent = false)),
  @GeneratedProperty(name = "location", type = String.class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}), columnProperties = @ColumnProperties(persistent = false)),
  @GeneratedProperty(name = "supportingServices", type = String[].class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}), columnProperties = @ColumnProperties(persistent = false)),
  @GeneratedProperty(name = "webSite", type = java.net.URL.class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}), columnProperties = @ColumnProperties(persistent = false)),
  @GeneratedProperty(name = "organizationIdentifier", type = WTOrganizationIdentifier.class, columnProperties = @ColumnProperties(persistent = false)) }, tableProperties = @TableProperties(compositeUnique1 = "+name"), iconProperties = @IconProperties(standardIcon = "netmarkets/images/organization_context.gif", openIcon = "netmarkets/images/organization_context.gif"))
public class WTOrganization extends _WTOrganization {

    static final long serialVersionUID = 1L;

    private static final Logger logger = LogR.getLogger(CLASSNAME);

    private static final String INTROSPECTION_RESOURCE = "wt.introspection.introspectionResource";

    private static String defaultAdapter;

    static {
        // Reading the default adapter property at class load; a failure makes the class unusable,
        // so it is logged and rethrown as an initializer error.
        try {
            defaultAdapter = WTProperties.getLocalProperties().
                                 getProperty("wt.federation.org.defaultAdapter");
        }
        catch (java.lang.Throwable t) {
            logger.error("", t);
            throw new java.lang.ExceptionInInitializerError(t);
        }
    }

    private ArrayList subordinates = null;
    private WTOrganization superior = null;
    private java.util.Hashtable creationBases = new java.util.Hashtable(2);
    private java.util.Hashtable searchBases = new java.util.Hashtable(2);
    private java.util.Hashtable searchCriteria = new java.util.Hashtable(2);
    private java.util.Hashtable searchScopes = new java.util.Hashtable(2);
    private java.util.Hashtable sizeLimits = new java.util.Hashtable(2);

    // Name of the administrator attribute
    public static final String ADMINISTRATOR = "administrator";

    // Name of the conferencing identifier attribute
    public static final String CONFERENCING_ID = "conferencingIdentifier";

    // Name of the conferencing URL attribute
    public static final String CONFERENCING_URL = "conferencingURL";

    // Name of the classification attribute
    public static final String CLASSIFICATION = "classification";

    // Name of the internet domain attribute
    public static final String INTERNET_DOMAIN = "internetDomain";

    // Name of the location attribute
    public static final String LOCATION = "location";

    // Name of the supporting services attribute
    public static final String SUPPORTING_SERVICES = "supportingServices";

    // Name of the web site attribute
    public static final String WEB_SITE = "webSite";

    private static final String[] ATTRIBUTE_NAMES = { ADMINISTRATOR,
                                                      CLASSIFICATION,
                                                      CONFERENCING_ID,
                                                      CONFERENCING_URL,
                                                      "description",
                                                      INTERNET_DOMAIN,
                                                      LOCATION,
                                                      "organizationIdentifier",
                                                      SUPPORTING_SERVICES,
                                                      WEB_SITE };

    private static final String[] DIR_ATTRIBUTE_KEYS = { "org.manager",
                                                         "org.businessCategory",
                                                         "org.ptcConferencingIdentifier",
                                                         "org.ptcConferencingURI",
                                                         "org.description",
                                                         "org.associatedDomain",
                                                         "org.postalAddress",
                                                         "org.ptcUniqueOrganizationIdentifier",
                                                         "org.ptcSupportingAdapter",
                                                         "org.labeledURI" };

    private static final String[] DEFAULT_DIR_ATTRIBUTE_NAMES =
      {  "manager",
         "businessCategory",
         "ptcConferencingIdentifier",
         "ptcConferencingURI",
         "description",
         "associatedDomain",
         "postalAddress",
         "ptcUniqueOrganizationIdentifier",
         "ptcSupportingAdapter",
         "labeledURI" };

    private static Hashtable serviceMaps = new Hashtable(2);

    public WTOrganizationIdentifier getOrganizationIdentifier() {
        // Inflates when the identifier or either of its parts is missing; an already inflated
        // object is returned as it is, even when the parts are null.
        if (organizationIdentifier == null || organizationIdentifier.getUniqueIdentifier() == null || organizationIdentifier.getCodingSystem() == null) {
            if (!isInflated()) {
                _inflate();
            }
        }

        return organizationIdentifier;
    }

    /**
     * Creates a new organization with the specified name.
     * @param name the name of the organization.
     * @exception wt.org.OrganizationServicesException
     * @return an object representing an organization.
     */
    static public WTOrganization newWTOrganization(String name)
      throws WTException {

        WTOrganization organization = new WTOrganization();
        organization.initialize(name);

        return organization;
    }

    protected void initialize(String name)
      throws WTException {

        initialize(name, null, null);
    }

    /**
     * Creates a new organization with the specified name, distinguished name, and
     * directory service adapter.
     * @param name the name of the organization.
     * @param dn the distinguished name of the organization.
     * @param service the name of a directory service adapter.
     * @exception wt.org.OrganizationServicesException
     * @return an object representing an organization.
     */
    static public WTOrganization newWTOrganization(String name,
                                                   String dn,
                                                   String service)
      throws WTException {

        WTOrganization organization = new WTOrganization();
        organization.initialize(name, dn, service);

        return organization;
    }


    protected void initialize(String name,
                              String dn,
                              String service)
      throws WTException {

        super.initialize(name, dn, service);
    }

    /**
     * Creates a new organization with the specified name and directory context.
     * @param name the name of the organization.
     * @param provider the directory context.
     * @exception wt.org.OrganizationServicesException
     * @return an object representing an organization.
     */
    static public WTOrganization newWTOrganization(String name,
                                                   DirectoryContextProvider provider)
      throws WTException {

        WTOrganization organization = new WTOrganization();
        organization.initialize(name, provider);
        return organization;
    }

    /**
     * @exception wt.org.OrganizationServicesException
     */
    protected void initialize(String name,
                            DirectoryContextProvider provider)
      throws WTException {

        // A null name is rejected before any directory lookup takes place.
        if (name == null) {
            throw new OrganizationServicesException(null,
                                                    INTROSPECTION_RESOURCE,
                                                    "22",
                                                    new Object[] {"name"});
        }

        // Get the primary service
        String service = provider.getPrimaryService();
        if (service == null) {
            service = defaultAdapter;
        }

        // Get the unique identifier attribute name
        String uidAttributeName = OrganizationServicesHelper.manager.
                                      translateAttributeNames(
                                              service,
                                              new String[] {"org.uniqueIdAttribute"},
                                              new String[] {"o"})[0];

        // Call real initialization
        initialize(name,
                   uidAttributeName + '=' +
                   FederationUtilities.escapeDn(name) + ',' +
                   provider.getCreationBase(service),
                   service);
    }

    /**
     * Gets the administrator of the organization.
     * @return the administrator of the organization.
     */
    public WTPrincipalReference getAdministrator()
      throws WTException {

        // A null administrator on a persistent organization is filled from its org container's
        // administrators reference. The result is kept, so the container is consulted only until a
        // reference is found.
        if (administrator == null) {
            if (!isInflated()) {
                _inflate();
            }
            if (PersistenceHelper.isPersistent(this)) {
                OrgContainer container = WTContainerHelper.service.
                                             getOrgContainer(this);
                if (container != null) {
                    administrator = container.getAdministratorsReference();
                }
                return administrator;
            }
            // Not persistent, so there is no container to consult
            return administrator;
        }
        return administrator;
    }

    /**
     * Sets the administrator of the organization.
     * @param administrator the administrator of the organization.
     */
    public void setAdministrator(WTPrincipalReference administrator) {

        // Setters on a persistent, uninflated object inflate first, so a later inflation cannot
        // overwrite the value set here. The same pattern appears in the other setters.
        if (!isInflated() && PersistenceHelper.isPersistent(this))
          _inflate();

        this.administrator = administrator;
    }

    public HashMap getAttributeMap(String service)
      throws WTException {

        // Maps are built once per service and kept in a static table shared by all organizations.
        // The directory names come back in the same order as DIR_ATTRIBUTE_KEYS, so they are
        // paired with ATTRIBUTE_NAMES by index; the three arrays must stay the same length and
        // order.
        HashMap map = (HashMap)serviceMaps.get(service);
        if (map == null) {
            String[] uidAttrNameValue = OrganizationServicesHelper.manager.
                                           translateAttributeNames(
                                             service,
                                             new String[] {"org.uniqueIdAttribute"},
                                             new String[] {"o"});
            // Get service specific names
            String[] attrNames =
            OrganizationServicesHelper.manager.translateAttributeNames(service,
                                                                       DIR_ATTRIBUTE_KEYS,
                                                                       DEFAULT_DIR_ATTRIBUTE_NAMES);
            // Create the new map
            map = new HashMap(ATTRIBUTE_NAMES.length);
            for (int i = 0; i < ATTRIBUTE_NAMES.length; i++) {
                map.put(ATTRIBUTE_NAMES[i], attrNames[i]);
            }
            // "name" maps to the service's unique-id attribute, and falls back to "o" when the
            // service does not define one.
            map.put("name", uidAttrNameValue[0]);

            // Finally, store the map
            serviceMaps.put(service, map);
        }
        return map;
    }

    /**
     * Obtains the organization's classification as defined by the directory service.
     * @return the organization's classification.
     */
    public String getClassification()
      throws WTException {

        if (classification == null && !isInflated()) _inflate();
        return classification;
    }

    /**
     * Sets the organization's classification as defined by the directory service.
     * @param classification the organization's classification.
     */
    public void setClassification(String classification) {

        if (!isInflated() && PersistenceHelper.isPersistent(this))
          _inflate();

        this.classification = classification;
    }

    /**
     * Obtains the code of the system used to classify the organization.
     * @return the code of the system used to classify the organization
     */
    public String getCodingSystem() {

        WTOrganizationIdentifier oid = getOrganizationIdentifier();
        if (oid == null) {
            return null;
        }
        else {
            return oid.getCodingSystem();
        }
    }

    /**
     * Obtains the conferencing identifier.
     * @return the conferencing identifier.
     */
    public String getConferencingIdentifier()
      throws WTException {

        if (conferencingIdentifier == null && !isInflated()) _inflate();
        return conferencingIdentifier;
    }

    /**
     * Sets the conferencing identifier for the organization.
     * @param conferencingIdentifier the conferencing identifier.
     */
    public void setConferencingIdentifier(String conferencingIdentifier)
      throws WTException {

        if (!isInflated() && PersistenceHelper.isPersistent(this))
          _inflate();

        this.conferencingIdentifier = conferencingIdentifier;
    }

    /**
     * Obtains the conferencing URL.
     * @return the conferencing URL.
     */
    public java.net.URL getConferencingURL()
      throws WTException {

        if (conferencingURL == null && !isInflated()) _inflate();
        return conferencingURL;
    }

    /**
     * Sets the conferencing URL for the organization.
     * @param conferencingURL the conferencing URL.
     */
    public void setConferencingURL(java.net.URL conferencingURL)
      throws WTException {

        if (!isInflated() && PersistenceHelper.isPersistent(this))
          _inflate();

        this.conferencingURL = conferencingURL;
    }

    /**
     * Obtains the internet domain for the organization.
     * @return the internet domain for the organization.
     */
    public String getInternetDomain()
      throws WTException {

        if (internetDomain == null && !isInflated()) _inflate();
        return internetDomain;
    }

    /**
     * Sets the internet domain for the organization.
     * @param internetDomain the internet domain.
     */
    public void setInternetDomain(String internetDomain)
      throws WTException {

        if (!isInflated() && PersistenceHelper.isPersistent(this))
          _inflate();

        // Domains containing '_' are rejected before the field changes.
        validatePrincipalDomainForUnderscore(internetDomain);
        this.internetDomain = internetDomain;
    }

    /**
     * Obtains the organization's location (i.e., street location).
     * @return the organization's location.
     */
    public String getLocation()
      throws WTException {

        if (location == null && !isInflated()) _inflate();
        return location;
    }

    /**
     * Sets the organization's location (i.e., street location).
     * @param location the organization's location.
     */
    public void setLocation(String location) {

        if (!isInflated() && PersistenceHelper.isPersistent(this))
          _inflate();

        this.location = location;
    }

    /**
     * Obtains the subordinate organizations (i.e., partitions) for this organization.
     * @return an enumeration of subordinate organizations.
     */
    public Enumeration getSubordinates()
      throws WTException {

        // The subordinates are fetched once and cached; later calls enumerate the cached list, so
        // changes in the directory are not seen by this instance.
        if (subordinates == null) {
            Enumeration subOrgs =
            OrganizationServicesHelper.manager.getSubordinates(this);
            ArrayList adminList = new ArrayList(4);
            while (subOrgs.hasMoreElements()) {
                adminList.add(subOrgs.nextElement());
            }
            subordinates = adminList;
        }
        return Collections.enumeration(subordinates);
    }

    /**
     * Obtains the superior organization that contains this organization.
     * @return the superior organization that contains this organization.
     */
    public WTOrganization getSuperior()
      throws WTException {

        // Cached after the first lookup; a null result is looked up again on every call.
        if (superior == null) {
            superior = OrganizationServicesHelper.manager.getSuperior(this);
        }
        return superior;
    }

    /**
     * Sets the supporting services for the organization.
     * @param services an array containing the service names.
     */
    public void setSupportingServices(java.lang.String [] services) {

        if (!isInflated() && PersistenceHelper.isPersistent(this))
          _inflate();

        supportingServices = services;
    }

    /**
     * Obtains the unique identifier for the organization.
     * @return the unique identifier for the organization.
     */
    public String getUniqueIdentifier() {

        WTOrganizationIdentifier oid = getOrganizationIdentifier();
        if (oid == null) {
            return null;
        }
        else {
            return oid.getUniqueIdentifier();
        }
    }

    /**
     * Obtains the organization's URL.
     * @return the organization's URL.
     */
    public java.net.URL getWebSite()
      throws WTException {

        if (webSite == null && !isInflated()) _inflate();
        return webSite;
    }

    /**
     * Sets the organization's URL.
     * @param webSite the organization's URL.
     */
    public void setWebSite(java.net.URL webSite) {

        if (!isInflated() && PersistenceHelper.isPersistent(this))
          _inflate();

        this.webSite = webSite;
    }

    /**
     * Obtains a hash table containing the values for an object's fields.
     * @return the hash table of values.
     */
    public HashMap getFieldValueMap()
      throws WTException {

        HashMap table = new HashMap(10);
        table.put("name", new String[] { getName() });
        table.put("description", new String[] { getDescription() });
        table.put("classification", new String[] { getClassification() });
        table.put("conferencingIdentifier",
                  new String[] { getConferencingIdentifier() });
        table.put(INTERNET_DOMAIN, new String[] { getInternetDomain() });
        WTPrincipalReference adminRef = getAdministrator();
        if (adminRef != null) {
            WTPrincipal admin = adminRef.getPrincipal();
            table.put(ADMINISTRATOR, new String[] { admin.getDn() });
        }
        else {
            table.put(ADMINISTRATOR, new String[] { null });
        }
        String locTxt = getLocation();
        if (locTxt != null) {
            // Newlines are stored as '$' in the directory value; mapAttributes turns them back
            // into newlines when reading.
            table.put(LOCATION, new String[] { locTxt.replace('\n','$') });
        }
        else {
            table.put(LOCATION, new String[] { null });
        }
        WTOrganizationIdentifier oid = getOrganizationIdentifier();
        if (oid != null) {
            String codingSystem = oid.getCodingSystem();
            String uniqueIdentifier = oid.getUniqueIdentifier();
            if (codingSystem == null) {
                table.put("organizationIdentifier",
                          new String[] { uniqueIdentifier });
            }
            else {
                // Encoded as "codingSystem$uniqueIdentifier", the form that
                // setOrganizationIdentifier(String) splits apart again.
                table.put("organizationIdentifier",
                          new String[] { codingSystem + '$' + uniqueIdentifier });
            }
        }
        else {
            table.put("organizationIdentifier", new String[] { null });
        }
        // Each registered service name is turned into its directory service DN, and names with no
        // DN are dropped. If none remain, no supporting-services entry is put at all, which
        // differs from the null entry written when no services are registered.
        String [] services = getRegisteredSupportingServices();
        if (services != null) {
            ArrayList serviceList = new ArrayList(2);
            String tmp;
            for (int i = 0; i < services.length; i++) {
                if (services[i] != null) {
                    tmp = OrganizationServicesHelper.manager.
                              getDirectoryServiceDn(services[i]);
                    if (tmp != null) {
                        serviceList.add(tmp);
                    }
                }
            }
            if (serviceList.size() > 0) {
                table.put(SUPPORTING_SERVICES,
                          serviceList.toArray(new String [serviceList.size()]));
            }
        }
        else {
            table.put(SUPPORTING_SERVICES, new String[] { null });
        }
        Object value = getWebSite();
        if (value != null) {
            table.put(WEB_SITE, new String[] { value.toString() });
        }
        else {
            table.put(WEB_SITE, new String[] { null });
        }
        value = getConferencingURL();
        if (value != null) {
            table.put(CONFERENCING_URL, new String[] { value.toString() });
        }
        else {
          table.put(CONFERENCING_URL, new String[] { null });
        }
        return table;
    }

    /**
     * Sets the object's fields from the values supplied by the directory service.
     * @param attributes the attribute names and values from the directory service.
     * @exception wt.util.WTPropertyVetoException
     */
    public void mapAttributes(HashMap attributes)
      throws WTException,
             WTPropertyVetoException {

        // Builds a map from logical attribute names to the directory attribute names for this
        // object's repository, and copies the incoming keys in lower case so that lookups ignore
        // case.
        HashMap attrs = getAttributeMap(getRepository(false));
        HashMap table = new HashMap(attributes.size());

        String key;
        Iterator iterator = attributes.keySet().iterator();
        while (iterator.hasNext()) {
            key = (String)iterator.next();
            table.put(key.toLowerCase(), attributes.get(key));
        }

        key = (String)attrs.get("name");
        Object [] value = (Object [])table.get(key.toLowerCase());

        if (value != null && value.length > 0) {
            // The name is only set when it is still null, so mapping never renames an existing
            // organization.
            if (getName() == null) {
                String userDn = getDn(false);
                if (userDn == null) {
                    setName((String)value[0]);
                }
                else {
                    String name = (String)value[0];
                    // When the naming attribute has several values, the value in this object's own
                    // DN is preferred, e.g. DN "o=Acme,dc=x" gives "Acme", provided the DN's first
                    // attribute matches the naming attribute.
                    if (value.length > 1) {
                        int index = userDn.indexOf('=');
                        if (index != -1) {
                            String tmpAttrName = userDn.substring(0, index);
                            if (tmpAttrName.equalsIgnoreCase(key)) {
                                // The search starts at the '=' so the first ',' after it ends the
                                // value; without a ',' the rest of the DN is used.
                                int index1 = userDn.indexOf(',', index);
                                if (index1 == -1) {
                                    name = userDn.substring(index + 1).trim();
                                }
                                else {
                                    name = userDn.substring(index + 1, index1).trim();
                                }
                            }
                        }
                    }
                    setName(name);
                }
            }
        }

        value = (Object [])table.get(((String)attrs.get(ADMINISTRATOR)).toLowerCase());
        if (value != null && value.length > 0) {
            setAdministrator((String)value[0]);
        }

        value = (Object [])table.get(((String)attrs.get(CLASSIFICATION)).toLowerCase());
        if (value != null && value.length > 0) {
            setClassification((String)value[0]);
        }

        value = (Object [])table.get(((String)attrs.get(CONFERENCING_ID)).toLowerCase());
        if (value != null && value.length > 0) {
            setConferencingIdentifier((String)value[0]);
        }

        value = (Object [])table.get(((String)attrs.get(CONFERENCING_URL)).toLowerCase());
        if (value != null && value.length > 0) {
            setConferencingURL((String)value[0]);
        }

        value = (Object [])table.get(((String)attrs.get("description")).toLowerCase());
        if (value != null && value.length > 0) {
            setDescription((String)value[0]);
        }

        value = (Object [])table.get(((String)attrs.get(INTERNET_DOMAIN)).toLowerCase());
        if (value != null && value.length > 0) {
            setInternetDomain((String)value[0]);
        }

        value = (Object [])table.get(((String)attrs.get(LOCATION)).toLowerCase());
        if (value != null && value.length > 0) {
            String locTxt = (String)value[0];
            if (locTxt != null) {
                // Undoes the '$' encoding from getFieldValueMap, so "Main St$Springfield" becomes
                // two lines.
                locTxt = locTxt.replace('$','\n');
            }
            setLocation(locTxt);
        }

        value = (Object [])table.get(((String)attrs.get("organizationIdentifier")).toLowerCase());
        if (value != null && value.length > 0) {
            setOrganizationIdentifier((String)value[0]);
        }

        value = (Object [])table.get(((String)attrs.get(SUPPORTING_SERVICES)).toLowerCase());
        if (value != null && value.length > 0) {
            String dn = null;
            ArrayList serviceList = new ArrayList(2);
            for (int i = 0; i < value.length; i++) {
                dn = (String)value[i];
                if (dn != null) {
                    String tmp = OrganizationServicesHelper.manager.
                                     getDirectoryServiceNameByDn(dn);
                    if (tmp != null) {
                        serviceList.add(tmp);
                    }
                }
            }
            if (serviceList.size() > 0) {
                setSupportingServices((String[])serviceList.toArray(new String[serviceList.size()]));
            }
        }

        value = (Object [])table.get(((String)attrs.get(WEB_SITE)).toLowerCase());
        if (value != null && value.length > 0) {
            setWebSite((String)value[0]);
        }

        // All directory fields are now set, so later getters must not inflate again and overwrite
        // them.
        setInflated(true);
    }

    protected void copyAttributes(WTPrincipal principal)
      throws WTException,
             WTPropertyVetoException {

        // Copies the non-persistent directory fields onto the target by reference.
        super.copyAttributes(principal);
        WTOrganization org = (WTOrganization)principal;

        org.administrator = administrator;
        org.classification = classification;
        org.conferencingIdentifier = conferencingIdentifier;
        org.conferencingURL = conferencingURL;
        org.internetDomain = internetDomain;
        org.location = location;
        org.organizationIdentifier = organizationIdentifier;
        org.supportingServices = supportingServices;
        org.webSite = webSite;
    }

    /**
     * Obtains the creation base for a directory service entry for the object.
     * @param service the name of a directory service adapter.
     * @return the creation base for a directory service entry for the object.
     */
    public String getCreationBase(String service)
      throws WTException {

        // Bases are cached per service, whether they were set explicitly or derived. For the
        // primary repository the organization's own DN is the base; for any other service the base
        // is the part of the service's DN for this name after the first ',', or "" when there is
        // none.
        String base = (String)creationBases.get(service);

        if (base != null) return base;

        if (getRepository().equalsIgnoreCase(service)) {
            base = getDn();
        }
        else {

            // Get the primary DN and extract the base
            String dn = OrganizationServicesHelper.manager.
                            getDnForName(getName(),
                                         this.getClass(),
                                         service);
            int index = dn.indexOf(',');
            if (index == -1) {
                base = "";
            }
            else {
                base = dn.substring(index + 1).trim();
            }
        }

        // Caches derived bases too, so later changes to the DN are not reflected here.
        creationBases.put(service, base);
        return base;
    }

    /**
     * Sets the creation base for a directory service entry for the object.
     * @param service the name of a directory service adapter.
     * @param base the creation base.
     */
    public void setCreationBase(String service, String base)
    throws WTPropertyVetoException {

        creationBases.put(service, base);
        return;
    }

    public String getPrimaryService()
      throws WTException {

        return getRepository();
    }

    /**
     * Gets the base entry for searching the directory service for principals
     * matching this object.
     * @param service the name of a directory service adapter.
     * @return the search base.
     */
    public String getSearchBase(String service)
      throws WTException {

        // Unlike the creation base, a derived search base is not cached, so it is worked out again
        // on each call.
        String base = (String)searchBases.get(service);

        if (base != null) {
            return base;
        }
        else if (getRepository().equalsIgnoreCase(service)) {
            return getDn();
        }
        else {

            // Get the primary DN and extract the base
            String dn = OrganizationServicesHelper.manager.
                            getDnForName(getName(),
                                         this.getClass(),
                                         service);
            int index = dn.indexOf(',');
            if (index == -1) {
                return "";
            }
            else {
                return dn.substring(index + 1).trim();
            }
        }
    }

    /**
     * Sets the base entry for searching the directory service for principals
     * matching this object.
     * @param service the name of a directory service adapter.
     * @param base the search base.
     */
    public void setSearchBase(String service, String base)
    throws WTPropertyVetoException {

        searchBases.put(service, base);
        return;
    }

    /**
     * Gets the criteria on which to base a search of the directory.
     * @param service the name of a directory service adapter.
     * @param keyClass the key class.
     * @return the search criteria.
     */
    public String getSearchCriteria(String service, Class keyClass) {

        Hashtable table = (Hashtable)searchCriteria.get(service);
        if (table == null) {
            return null;
        }
        else {
            return (String)table.get(keyClass);
        }
    }

    /**
     * Gets the criteria classes for searching the directory.
     * @param service the name of a directory service adapter.
     * @return the criteria classes as an enumeration.
     */
    public Enumeration getSearchCriteriaClasses(String service) {

        Hashtable table = (Hashtable)searchCriteria.get(service);
        if (table == null) {
            return Collections.enumeration(Collections.EMPTY_LIST);
        }
        else {
            return table.keys();
        }
    }

    /**
     * Sets the criteria on which to base a search of the directory.
     * @param service the name of a directory service adapter.
     * @param keyClass the key class.
     * @param criteria the search criteria.
     */
    public void setSearchCriteria(String service, Class keyClass,
                                  String criteria)
    throws WTPropertyVetoException {

        // Criteria are kept per service, then per key class; the inner table is created when it is
        // first needed.
        Hashtable table = (Hashtable)searchCriteria.get(service);
        if (table == null) {
            table = new Hashtable(3);
            searchCriteria.put(service, table);
        }
        table.put(keyClass, criteria);
        return;
    }

    /**
     * Gets the scope of the search to use when searching the directory.
     * @param service the name of a directory service adapter.
     * @return the search scope.
     */
    public String getSearchScope(String service)
      throws WTException {

        String scope = (String)searchScopes.get(service);
        if (scope != null) {
            return scope;
        }
        else {
            // Default to a subtree search
            return "subtree";
        }
    }

    /**
     * Sets the scope of the search to use when searching the directory.
     * @param service the name of a directory service adapter.
     * @param scope the search scope.
     */
    public void setSearchScope(String service, String scope)
    throws WTPropertyVetoException {

        searchScopes.put(service, scope);
        return;
    }

    /**
     * Gets the maximum number of entries to return from a search of the directory.
     * @param service the name of the directory service adapter.
     * @return the maximum number of entries to return.
     */
    public int getSizeLimit(String service) {

        Integer size = (Integer)sizeLimits.get(service);

        if (size != null){
            return size.intValue();
        }
        else {
            // 0 is returned when no limit is set for the service.
            return 0;
        }
    }

    /**
     * Sets the maximum number of entries to return from a search of the directory.
     * @param service the name of the directory service adapter.
     * @param limit the maximum number of entries to return.
     */
    public void setSizeLimit(String service, int limit)
    throws WTPropertyVetoException {

        sizeLimits.put(service, new Integer(limit));
        return;
    }

    public String[] getSupportingServices()
      throws WTException {

        // Also stores the registered value in the field; when none is registered, the primary
        // repository is reported as the only service.
        if ((supportingServices = getRegisteredSupportingServices()) == null) {
            // If supporting services are not set, then the primary service
            // is the only service.
            return new String[] { getRepository() };
        }
        else {
            return supportingServices;
        }
    }

    public void setInternalGroupsSearchCriteria(PrincipalSpec criteria)
    throws WTException {

        // intentional no-op
    }

    public PrincipalSpec getInternalGroupsSearchCriteria()
    throws WTException {

        return null;
    }


    public String getIBAReferenceableDisplayString() {
        return getName();
    }

    public String getReferenceID() {
       // Only a persisted organization has an object id to report; otherwise null is returned.
       if(PersistenceHelper.isPersistent(this))
            return String.valueOf(getPersistInfo().getObjectIdentifier().getId());
        else
            return null;
    }

    boolean readVersion_1015692433866462680L(ObjectInput jv$in,
                                             long jv$version,
                                             boolean jv$super)
      throws IOException,
             ClassNotFoundException {

        // The superclass state is read first only when this call was not itself made from the
        // superclass chain.
        if (!jv$super) {
            super.super_readExternal_WTOrganization(jv$in);
        }

        organizationIdentifier = (wt.org.WTOrganizationIdentifier)jv$in.readObject();

        // Non-persistent attributes are only serialized outside of PDS streams
        if (!(jv$in instanceof PDSObjectInput)) {
            administrator = (wt.org.WTPrincipalReference)jv$in.readObject();
            classification = (java.lang.String)jv$in.readObject();
            conferencingIdentifier = (java.lang.String)jv$in.readObject();
            conferencingURL = (java.net.URL)jv$in.readObject();
            internetDomain = (java.lang.String)jv$in.readObject();
            location = (java.lang.String)jv$in.readObject();
            supportingServices = (java.lang.String [])jv$in.readObject();
            webSite = (java.net.URL)jv$in.readObject();
        }

        return true;
    }

    public boolean equals(Object obj) {

        return super.equals(obj);
    }

    public int hashCode() {

        return super.hashCode();
    }

    protected String[] getRegisteredSupportingServices()
      throws WTException {

        if (supportingServices == null && !isInflated()) _inflate();
        return supportingServices;
    }

    private void setAdministrator(String administratorDn)
      throws WTException {

        WTPrincipalReference admin = null;
        // A DN that names no known principal clears the administrator instead of failing.
        if (administratorDn != null) {
            WTPrincipal principal = OrganizationServicesHelper.manager.
                                      getPrincipalByDN(administratorDn);
            if (principal != null) {
                admin = WTPrincipalReference.newWTPrincipalReference(principal);
            }
        }
        setAdministrator(admin);
    }

    private void setConferencingURL(String text)
    throws WTException {

        try {
            URL url = null;
            if (text != null) {
                int index = text.indexOf(' ');
                if (index != -1) {
                    text = text.substring(0, index);
                }
                url = new URL(text);
            }
            setConferencingURL(url);
        }
        catch (MalformedURLException e) {
            throw new OrganizationServicesException(null,
                                                    "wt.org.orgResource",
                                                    "34",
                                                    new Object[] { text });
        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }

    private void setOrganizationIdentifier(String value)
      throws WTPropertyVetoException {

        WTOrganizationIdentifier oid = null;
        if (value != null) {
            oid = new WTOrganizationIdentifier();
            // Splits "codingSystem$uniqueIdentifier" at the first '$', e.g. "DUNS$123" gives
            // coding system "DUNS" and identifier "123"; without a '$' the whole value is the
            // identifier and the coding system stays null. This is the reverse of the encoding in
            // getFieldValueMap.
            int index = value.indexOf('$');
            if (index != -1) {
                oid.setCodingSystem(value.substring(0, index));
                oid.setUniqueIdentifier(value.substring(index + 1));
            }
            else {
                oid.setUniqueIdentifier(value);
            }
        }
        setOrganizationIdentifier(oid);
    }

    private void setWebSite(String text)
      throws WTException {

        try {
            URL url = null;
            if (text != null) {
                // Same trimming as the conferencing URL: everything from the first space on is
                // dropped before parsing.
                int index = text.indexOf(' ');
                if (index != -1) {
                    text = text.substring(0, index);
                }
                url = new URL(text);
            }
            setWebSite(url);
        }
        catch (MalformedURLException e) {
            if (text.indexOf("://") != -1) {
                throw new OrganizationServicesException(null,
                                                        "wt.org.orgResource",
                                                        "34",
                                                        new Object[] { text });
            }

            // Prepend a protocol and retry
            setWebSite("http://" + text);
        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }

    public String toString() {

        StringBuffer result = new StringBuffer();
        result.append("Organization\n");
        result.append("\tname = " + getName() + "\n");
        // Only an inflated object prints its directory fields, so toString never triggers a
        // directory lookup; fields are read directly where a getter could inflate.
        if (isInflated()) {
            try {
                result.append("\tinflated = true\n");
                result.append("\trepository = " + getRepository() + "\n");
                result.append("\tdn = " + getDn() + "\n");
                result.append("\tdescription = " + getDescription() + "\n");
                result.append("\tinternetDomain = " + internetDomain + "\n");
                result.append("\tcodingSystem = " + getCodingSystem() + "\n");
                result.append("\tuniqueIdentifier = " + getUniqueIdentifier() + "\n"); 
                result.append("\tclassification = " + classification + "\n");
                result.append("\tlocation = " + location + "\n");
                result.append("\twebSite = " + webSite + "\n");
                result.append("\tconferencingURL = " + conferencingURL + "\n");
                result.append("\tconferencingIdentifier = " + conferencingIdentifier + "\n");
            }
            catch (Exception e) {
                // Ignore, only to provide safety for toString
            }
        }
        else {
            result.append("\tinflated = false\n");
        }
        result.append("\trepairNeeded = " + (isRepairNeeded()?"true\n":"false\n"));
        return result.toString();
    }


    public String getDn() {

        // Only an uninflated object with no DN is inflated, before the superclass value is read.
        if (getDn(false) == null && !isInflated()) {
            _inflate();
        }
        return super.getDn(); 
    }

    public void setDn(String dn) {

        if (!isInflated() && PersistenceHelper.isPersistent(this)) {
            _inflate();
        }
        super.setDn(dn);
    }

    public String getRepository()
    {
        // Like getDn, this inflates only when no repository is known yet.
        if (getRepository(false) == null && !isInflated())
        {
            _inflate();
        }
        return super.getRepository(); 
    }

    public void setRepository(String repository)
    {
        if (!isInflated() && PersistenceHelper.isPersistent(this))
        {
            _inflate();
        }
        super.setRepository(repository); 
    }
    
    public String getDescription() throws WTException
    {
    	// Read the description first. Inflate if it is missing on an object that was not
    	// inflated, or if reading it caused the object to become inflated.
    	boolean wasInflated = isInflated();
    	String description = super.getDescription();
    	// Inflate when the description is missing on an object that was not yet inflated, or when
    	// reading it flipped the inflated flag; in the second case the value read before inflation
    	// may be stale, so it is read again after _inflate.
    	if (description==null && !wasInflated || (!wasInflated && isInflated())) {
    		_inflate();
    		return super.getDescription();
    	}
    	return description;
    }
    
    public void setDescription(String description) throws WTException, WTPropertyVetoException
    {
        if (!isInflated() && PersistenceHelper.isPersistent(this))
        {
            _inflate();
        }
        super.setDescription(description); 
    }

    // Copies every directory-backed field from the inflated copy returned by super.inflate() into
    // this object; any checked failure is rethrown as WTRuntimeException so the getters and
    // setters that call it need not declare it.
    private void _inflate()
    {
        try
        {
            WTOrganization org = (WTOrganization) super.inflate();
            if (org != null)
            {
                // The copy is marked inflated before its description is read, so its own
                // getDescription returns the loaded value instead of inflating again.
                org.setInflated(true);
                // Goes through setDescription, which does not inflate again because it only does
                // so while this object is uninflated and persistent.
                setDescription(org.getDescription()); 
                administrator = org.administrator;
                classification = org.classification;
                conferencingIdentifier = org.conferencingIdentifier;
                conferencingURL = org.conferencingURL;
                internetDomain = org.internetDomain;
                location = org.location;
                organizationIdentifier = org.organizationIdentifier;
                supportingServices = org.supportingServices;
                webSite = org.webSite;
            }
        }
        catch (Exception e)
        {
            if (e instanceof WTRuntimeException)
                throw (WTRuntimeException) e;
            else
                throw new WTRuntimeException(e);
        }
    }

    public WTPrincipal cloneNonPersistableLDAP(WTPrincipal principal, WTPrincipal clonePrin)
            throws WTException
    {
        super.cloneNonPersistableLDAP(principal, clonePrin);

        WTOrganization org = (WTOrganization) principal;
        WTOrganization clone = (WTOrganization) clonePrin;

        // Directory fields are copied only from an inflated source; otherwise the clone keeps its
        // own values. The administrator gets a new reference object, while the other values are
        // shared.
        if (org.isInflated())
        {
            if (org.administrator != null)
                clone.administrator = WTPrincipalReference.newWTPrincipalReference(org.administrator);
            else
                clone.administrator = org.administrator;
            clone.classification = org.classification;
            clone.conferencingIdentifier = org.conferencingIdentifier;
            clone.conferencingURL = org.conferencingURL;
            clone.internetDomain = org.internetDomain;
            clone.location = org.location;
            clone.supportingServices = org.supportingServices;
            clone.webSite = org.webSite;
            clone.organizationIdentifier = org.organizationIdentifier;
        }

        return clone;
    }

    public void setAllOtherPersistInfo(WTPrincipal principal)
    {
        // Only another organization is passed on to the superclass; anything else is ignored.
        if (principal == null || !(principal instanceof WTOrganization))
        {
            return;
        }

        super.setAllOtherPersistInfo(principal);
    }

    public String getUniqueDisplayIdentifier() throws WTException
    {
        if (logger.isDebugEnabled())
            logger.debug("getUniqueDisplayIdentifier: for principal <" + this + ">");
        String displayIdentifier = null;
        // Without read access a secured-information message is shown instead of the name. An
        // organization without a unique identifier is labeled with the site label.
        if (!AccessControlHelper.manager.hasAccess(this, AccessPermission.READ))
            displayIdentifier = getSecuredInformationMessageInSessionLocale();
        else
        {
            String name = getName();
            String id = getUniqueIdentifier();
            if (id == null)
                displayIdentifier = name + " (" + getSiteLabelInSessionLocale() + ")";
            else
                displayIdentifier = name + " (" + id + ")";
        }
        if (logger.isDebugEnabled())
            logger.debug("getUniqueDisplayIdentifier: returning <" + displayIdentifier + ">");
        return displayIdentifier;
    }

    /**
     * This method is a string representation of fully qualified principal id
     * string. It is a back door convenience that outsources the functions
     * implementation to getDn();
     */
    public String getPrincipalIdentifier() throws WTException
    {
        return getDn();
    }

    /**
     * Validates that the domain name does not contain an underscore (_); throws
     * OrganizationServicesException in that case. A null domain is allowed.
     *
     * @param domain
     * @throws OrganizationServicesException
     */
    protected static void validatePrincipalDomainForUnderscore(String domain)
            throws OrganizationServicesException
    {
        // Null is accepted; any domain containing '_' fails with message 49.
        if (domain != null && domain.contains("_"))
            throw new OrganizationServicesException(null,
                    "wt.org.orgResource",
                    "49",
                    new Object[] { domain });
    }

    /**
     * Not supported for organizations; always returns null.
     * @return
     * @throws WTException
     */
	@Override
	public PrincipalSpec getUserDefinedPrincipalsSearchCriteria() throws WTException {
		return null;
	}

    /**
     * Not supported for organizations; does nothing.
     * @param spec
     * @throws WTException
     */
	@Override
	public void setUserDefinedPrincipalsSearchCriteria(PrincipalSpec spec) throws WTException {
		
	}

}
