/*
 * Turns LDAP search results into principals and builds cached composite search filters for each
 * directory service. mapPrincipal gathers an element's attributes into a name-to-values map, calls
 * a static factory method with the entry's distinguished name and service name, lets the principal
 * map those attributes, and then requires that the principal has a name. The filter cache is a
 * static map built at most once by the synchronized initializer and read by
 * getCompositeJNDIAdapterFilterCriteria. Service names, object classes and attribute mappings all
 * come through the small delegating methods at the end.
 */
package wt.org;

import com.infoengine.object.factory.Att;
import com.infoengine.object.factory.Element;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

import wt.federation.PrincipalManager.DirContext;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTMessage;

public class LdapServicesServerHelper {

    private static final String CLASSNAME =  LdapServicesServerHelper.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME + ".verbose");

    private static final String RESOURCE = "wt.org.orgResource";

    /**
     * LDAP marks binary attributes with this suffix, for example "userCertificate;binary", and
     * mapPrincipal strips it so the map key is the plain name.
     */
    private static final String BINARY = ";binary"; 
    
	/**
	 * Null until the initializer stores a finished map. volatile makes that single assignment
	 * visible to threads that read the field without taking the lock.
	 */
	protected static volatile HashMap<String,String> allCompositeJNDIAdapterFilterCriteria = null;
	
	/**
     * Creates a principal through the given factory method and maps the LDAP element's attributes onto it.
     */
    static public WTPrincipal mapPrincipal(Method m, Element el, String dirName)
    throws WTException {
        if (logger.isDebugEnabled()) logger.debug("ENTER -> LdapServicesServerHelper.mapPrincipal");
        if (logger.isDebugEnabled()) logger.debug("Service is <" + dirName + ">");
        // The factory is invoked with a null target, so it must be static and accept three
        // arguments: an unused null, the distinguished name (filled in from the attributes) and
        // the service name.
        Object arglist[] = new Object[3];
        arglist[0] = null;
        arglist[2] = dirName;

        // Build a map of attributes to hand to the principal's mapAttributes method
        HashMap<String,Object> mapOfAttributes = new HashMap<String,Object>(8);
        Enumeration<Att> enAtts;
        enAtts = el.getAtts();
		String orgAttributeFromLdap = null;
		// If the "user.o" mapping cannot be read, the value stays null, so no attribute name
		// matches it and every attribute keeps its LDAP values.
		try {
			orgAttributeFromLdap = DirContext.getMapping(dirName, "user.o");
		} catch (Exception ignored) {}

        while (enAtts.hasMoreElements()) {
            Att thisAtt = (Att)enAtts.nextElement();
            String attributeName = thisAtt.getName();
            // Strip a trailing ";binary" from the attribute name
            int idx = attributeName.indexOf(BINARY);
            if (idx != -1) {
                attributeName = attributeName.substring(0, idx);
            }
            // The distinguished name comes from either the task-object attribute or "dn". If both
            // are present, whichever is enumerated last wins.
            if (attributeName.equals(LdapServices.TASK_OBJECT) || attributeName.equals("dn")) {
            	arglist[1] = (String)thisAtt.getRawValue();
            } 
            Object[] thisValues = new Object[thisAtt.getValueCount()];
            Enumeration<?> enValues = thisAtt.getValues();
            int ix = 0;
            // The org attribute gets the service's organization adaptor as its value when one exists
            if (attributeName.equals(orgAttributeFromLdap)) {
                // For the organization attribute, when the service has an organization adaptor,
                // that adaptor is stored in slot 0 in place of the directory values.
                if (OrganizationServicesHelper.getOrgAdaptorForService(dirName) != null){
                    thisValues[0] = OrganizationServicesHelper.getOrgAdaptorForService(dirName);
                }
                else {
                    while (enValues.hasMoreElements()) {
                        thisValues[ix++] = enValues.nextElement();
                    }
                }
            }
            else {
                while (enValues.hasMoreElements()) {
                    thisValues[ix++] = enValues.nextElement();
                }
            }
            if (logger.isDebugEnabled())
                logger.debug("Attribute value from LDAP: <"
                		+ ((thisAtt != null) ? thisAtt.getName() : "null")
                		+ ">:<"
                		+ ((thisValues!=null) ? Arrays.toString(thisValues) : "null") + ">");
            // Keys use the stripped name, so a binary and a plain form of the same attribute share
            // one key and the later one replaces the earlier.
            mapOfAttributes.put(attributeName, thisValues);
        }
        // This check runs before the try block, so this IllegalStateException reaches the caller
        // unwrapped, while the one thrown for a missing name below is wrapped in WTException.
        if (arglist[1] == null) {
            String errorMessage = "Distinguished name missing";
            throw new java.lang.IllegalStateException(errorMessage);
        }
        try {
            WTPrincipal iPrincipal =  (WTPrincipal)m.invoke(null, arglist);
            iPrincipal.mapAttributes(mapOfAttributes);
            if (logger.isDebugEnabled()) logger.debug("Principal after mapping is <" + iPrincipal.toString() + ">");
            // Make sure Principal has a name
            if (iPrincipal.getName() == null) {
                // Get the LDAP attribute names for the mapped names
                String uniqueAttrMappedName = null;
                String[] uniqueAttrNameFromLdap = null;
                // The unique-id attribute is looked up only to build the error text, with "o",
                // "cn" and "uid" passed as the defaults for organizations, groups and users.
                if (iPrincipal instanceof WTOrganization) {
                    uniqueAttrMappedName = "org.uniqueIdAttribute";
                    uniqueAttrNameFromLdap = OrganizationServicesHelper.manager.translateAttributeNames(dirName,
                    		new String[] {uniqueAttrMappedName}, new String[] {"o"});
                } else if (iPrincipal instanceof WTGroup) {
                    uniqueAttrMappedName = "group.uniqueIdAttribute";
                    uniqueAttrNameFromLdap = OrganizationServicesHelper.manager.translateAttributeNames(dirName,
                    		new String[] {uniqueAttrMappedName}, new String[] {"cn"});
                } else if (iPrincipal instanceof WTUser) {
                	uniqueAttrMappedName = "user.uniqueIdAttribute";
                    uniqueAttrNameFromLdap = OrganizationServicesHelper.manager.translateAttributeNames(dirName,
                    		new String[] {uniqueAttrMappedName}, new String[] {"uid"});
                }
                if (logger.isDebugEnabled()) logger.debug("<" + uniqueAttrMappedName + "> is mapped to LDAP attribute <" + ((uniqueAttrNameFromLdap!=null) ? Arrays.toString(uniqueAttrNameFromLdap) : "null") +">");

                String errorMessage = WTMessage.getLocalizedMessage(RESOURCE, "NAME_MISSING_IN_PRINCIPAL", new Object[] {arglist[1]});
                String errorResolution = WTMessage.getLocalizedMessage(RESOURCE, "RESOLUION_FOR_NAME_MISSING_IN_PRINCIPAL_ERROR", new Object[] {uniqueAttrMappedName + "=" + ((uniqueAttrNameFromLdap!=null) ? Arrays.toString(uniqueAttrNameFromLdap) : "null"), dirName});

                System.err.println(errorMessage);
                System.err.println(errorResolution);
                throw new java.lang.IllegalStateException(errorMessage);
            }
            if (logger.isDebugEnabled()) logger.debug("EXIT  <- LdapServicesServerHelper.mapPrincipal");
            return iPrincipal;
        } catch (Exception e) {
            // WTException is rethrown as is. Anything else, including reflection failures from
            // invoke, is wrapped in a new WTException.
            if (e instanceof WTException) {
                WTException we = (WTException)e;
                throw we;
            } else {
                throw new WTException(e);
            }
        }
    }

    /**
     * The null test is repeated under the lock, so callers that arrive together build the map only
     * once. Building into a local map and assigning it at the end means readers never see a
     * partial map. When no services exist, the field stays null and the next call tries again.
     */
    protected static synchronized void initCompositeJNDIAdapterFilterCriteria() throws WTException{
    	if (logger.isDebugEnabled()) logger.debug("In >initCompositeJNDIAdapterFilterCriteria");
    	try {
			if (allCompositeJNDIAdapterFilterCriteria == null){
				String[] serviceNames = getDirectoryServiceNames();
				if (logger.isDebugEnabled()) logger.debug("Number of services <" + ((serviceNames!=null)? serviceNames.length : "0") + ">");
				if (serviceNames == null || serviceNames.length < 1)
					return;
		    	HashMap<String,String> builtCriteria = new HashMap<String,String>(serviceNames.length);
		    	for (String serviceName : serviceNames){
		    		// Null or blank service names get no entry, so a lookup for them returns null.
		    		if (serviceName != null && (!serviceName.trim().isEmpty())){
		    			if (logger.isDebugEnabled()) logger.debug("Processing <" + serviceName + ">");
		    			String[] filterParts = translateAttributeNames(serviceName, 
		    	                new String[] {"user.filter", "group.filter", "org.filter"}, new String[] {null, null, null});
		    			if (filterParts == null || ((filterParts[0] == null || filterParts[0].trim().isEmpty()) &&
		    					(filterParts[1] == null || filterParts[1].trim().isEmpty()) &&
		    					(filterParts[2] == null || filterParts[2].trim().isEmpty()))){
		    				// Storing null records that the service was processed but has no user,
		    				// group or organization filter. The cache lookup then returns null for
		    				// it.
		    				builtCriteria.put(serviceName, null);	// if there are no filters at all, no need to continue
		    				if (logger.isDebugEnabled()) logger.debug("\t no filters are present. continuing...");
		    				continue;
		    			}else{
		    				// The LinkedHashMap keeps the user, group, organization order, so the
		    				// parts always appear in that order inside the composite.
		    				LinkedHashMap<Class,String> partsMap = new LinkedHashMap<Class,String>();
		    				partsMap.put(WTUser.class, filterParts[0]);
		    				partsMap.put(WTGroup.class, filterParts[1]);
		    				partsMap.put(WTOrganization.class, filterParts[2]);
		    				StringBuffer allFilters = new StringBuffer();
		    				for (Class c : partsMap.keySet()){
		    					String thisFilterPart = partsMap.get(c);
		    					String ldapObjectClassName = getLdapObjectClass(serviceName, c);
		        				if (logger.isDebugEnabled()) logger.debug("\t ldapClass is <" + ldapObjectClassName + "> and filter is <" + thisFilterPart + ">");
	    						StringBuffer thisFilter = new StringBuffer();
		    					// A class filter is used only when the service defines an LDAP
		    					// object class for it. Without one, that class adds nothing, even
		    					// if a filter is set.
		    					if (ldapObjectClassName != null && !ldapObjectClassName.trim().isEmpty()){
		    						thisFilter.append("(").append("objectClass=").append(ldapObjectClassName).append(")");
		    						if (thisFilterPart != null && !thisFilterPart.trim().isEmpty()){
	    								if (thisFilterPart.startsWith("("))
	    									thisFilter.append(thisFilterPart);
	    								else
	    									thisFilter.append("(").append(thisFilterPart).append(")");
	    								// Example: object class inetOrgPerson with filter "ou=eng"
	    								// gives "(&(objectClass=inetOrgPerson)(ou=eng))". A group
	    								// class groupOfNames with no filter gives just
	    								// "(objectClass=groupOfNames)".
	    								thisFilter.insert(0, "(&");		//this is an and'ing of the ldapObjectClass and the user's filter
	    								thisFilter.append(")");
		    						}
		    					}
		        				if (logger.isDebugEnabled()) logger.debug("\t thisFilter is <" + thisFilter.toString() + ">");
		    					if (thisFilter.length() > 0)
		    						allFilters.append(thisFilter);
		        				if (logger.isDebugEnabled()) logger.debug("\t allFilters under construction is <" + allFilters.toString() + ">");
		    				}
		    				// or the per-class filters together into the composite
		    				StringBuffer sb = allFilters.insert(0, "(|");
		    				sb.append(")");
		    				if (logger.isDebugEnabled()) logger.debug("\t Final allFilters is <" + sb.toString() + ">");
		    				builtCriteria.put(serviceName, sb.toString());
		    			}
		    		}
		    	}
		    	allCompositeJNDIAdapterFilterCriteria = builtCriteria;
			}
	    	if (logger.isDebugEnabled()) logger.debug("allCompositeJNDIAdapterFilterCriteria is <" + ((allCompositeJNDIAdapterFilterCriteria != null)? allCompositeJNDIAdapterFilterCriteria : "null"));
		} catch (Exception e) {
            throw new WTException(e);
        }
    	if (logger.isDebugEnabled()) logger.debug("Out <initCompositeJNDIAdapterFilterCriteria");
    }

    /**
     * Builds the cache lazily on first use. Returns null for a null or unknown service, for a
     * service with no filters, or when no services exist.
     */
    static protected String getCompositeJNDIAdapterFilterCriteria(String serviceName) throws WTException{
    	String filterToUse = null;
    	if (allCompositeJNDIAdapterFilterCriteria == null)
    		initCompositeJNDIAdapterFilterCriteria();
    	if (serviceName != null && allCompositeJNDIAdapterFilterCriteria != null)
    		filterToUse = allCompositeJNDIAdapterFilterCriteria.get(serviceName);
		if (logger.isDebugEnabled()) logger.debug("getCompositeJNDIAdapterFilterCriteria returning filter criteria <" + filterToUse + ">" + " for service <" + serviceName + ">");
    	return filterToUse;
    }

    /**
     * These delegates are the only route the initializer uses to reach the organization services,
     * so a subclass in this package can call them without going to the managers directly.
     */
    static protected String[] getDirectoryServiceNames() throws WTException{
		return OrganizationServicesHelper.manager.getDirectoryServiceNames();
    }
	

    static protected String getLdapObjectClass(String serviceName, Class c)
    		throws WTException{
    	return OrganizationServicesHelper.ldapManager.getLdapObjectClass(serviceName, c);
    }
    
    static protected String[] translateAttributeNames(String serviceName, String[] mappedAttributeNames, String[] defaultLdapNames)
    		throws WTException{
    	return OrganizationServicesHelper.manager.translateAttributeNames(serviceName, mappedAttributeNames, defaultLdapNames);
    }
 }
