/*
 * Provides static helpers for principals and organizations. The static initializer looks up the
 * organization and LDAP service managers once and reads site properties into static fields that
 * later calls read: internal organization ids, name and password character rules, organization
 * coding-system labels and the full-name format. Display helpers branch on an object's type and
 * read preferences to find an organization identifier, name or localized label for a business
 * object. Directory helpers normalize, split and hash distinguished names. Session helpers work
 * out the effective user and the administrators, switching access enforcement off and restoring it
 * in a finally block. Transaction listeners pushed during a method context are run
 * last-in-first-out on commit or rollback.
 */
package wt.org;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.admin.AdministrativeDomainHelper;
import wt.change2.ChangeItemIfc;
import wt.change2.WTChangeActivity2Master;
import wt.change2.WTChangeIssueMaster;
import wt.change2.WTChangeOrder2Master;
import wt.change2.WTChangeRequest2Master;
import wt.change2.WTVarianceMaster;
import wt.facade.suma.SumaFacade;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.httpgw.GatewayServletHelper;
import wt.httpgw.URLFactory;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.maturity.PromotionNotice;
import wt.method.MethodContext;
import wt.method.MethodLocal;
import wt.part.WTPartMaster;
import wt.part.WTProductConfiguration;
import wt.part.WTProductConfigurationMaster;
import wt.part.WTProductInstance2;
import wt.part.WTProductInstanceMaster;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.preference.PreferenceHelper;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionMgr;
import wt.session.SessionServerHelper;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/**
 * Holds only static members; the managers and property-driven settings are fixed once the class
 * has loaded.
 */
public class OrganizationServicesHelper {

	private static final String RESOURCE = "wt.org.orgResource";

	private static final String ACCESS_RESOURCE = "wt.access.accessResource";

	/**
	 * Fully qualified name of this class.
	 */
	private static final String CLASSNAME = OrganizationServicesHelper.class
			.getName();

	/**
	 * The OrganizationServicesManager service.
	 */
	public static OrganizationServicesManager manager;

	/**
	 * The LdapServicesManager service.
	 */
	public static LdapServicesManager ldapManager;

	/**
	 * Private identity key under which push stores a single PrincipalRollbackListener in the
	 * current MethodContext; as a bare Object, only this same reference can match it.
	 */
	private static final Object PRINCIPAL_ROLLBACK_LISTENER_KEY = new Object();
	/**
	 * A bare Object compares by identity only, so any lookup keyed by it, like
	 * IXB_CONTAINER_REFERENCE, DELETE_USER and PRINCIPALS_UPDATED_FOR_ADHOCS below, must use this
	 * same reference.
	 */
	public static final Object OLD_ORGANIZATION_OF_USER = new Object();

	public static final String BASE_SCOPE = "base", ONE_LEVEL_SCOPE = "onelevel",
			SUBTREE_SCOPE = "subtree";

	private static final Logger logger = LogR.getLogger(CLASSNAME);

	/**
	 * Separate verbose logger used by the session user and administrator lookups.
	 */
	private static final Logger sosmLogger = LogR
			.getLogger("wt.org.StandardOrganizationServicesManager.verbose");

	/**
	 * Client name passed with every preference read in this class.
	 */
	private static final String CLIENT_NAME = "WINDCHILL";

	/**
	 * Preference keys read by the display and label helpers below; label values are turned into
	 * resource keys through getLabel.
	 */
	private static final String DISPLAY_ORGID = "Display_OrgID";

	private static final String MANUFACTURE_LABEL = "MfgID_Resource_Constant";

	private static final String VENDOR_LABEL = "VendorID_Resource_Constant";

	private static final String CHANGE_MGMT_LABEL = "Display_Change_Mgmt_Objects_OrgID";

	private static final String ORGID_RESOURCE = "OrgID_Resource_Constant";

	private static final String DEFAULT_ORGID = "Default_OrgID";

	/**
	 * Prefix that getLocalizedNewOrgLabel puts before the organization-label preference value to
	 * form a resource key.
	 */
	private static final String NEW = "NEW_";
	/**
	 * Name of the JNDI adapter whose DNs hashCode shortens instead of hashing; it is assigned once
	 * in the static initializer and is empty when the property is absent.
	 */
	public static final String PJL_GROUP_SERVICE;
	/**
	 * Holds "codingSystem$uniqueIdentifier" strings, the same form isInternalOrganization builds,
	 * filled from a comma- or space-separated property.
	 */
	private static HashSet<String> internalOrgIdSet;

	public static final Object IXB_CONTAINER_REFERENCE = new Object();
	public static final Object DELETE_USER = new Object();

	/**
	 * Optional property override that getSessionUser uses as the administrator name when access is
	 * not enforced; it is null when the property is absent.
	 */
	private static String DEFAULT_ADMIN_DIRECTORY_USER;

	/**
	 * Optional property used by getSessionUser as a last resort when there is no session principal
	 * and no method-context user name; it can be null.
	 */
	private static String DEFAULT_ANON_DIRECTORY_USER;

	/**
	 * While this is false, validateUserPasswordCharSet returns without checking anything; the
	 * static initializer sets it from a property.
	 */
	public static boolean USER_PASSWORD_RESTRICT_CHAR_SET = false;

	// Flag to bypass check on illegal characters in principal names
	protected static boolean PRINCIPAL_NAME_ILLEGAL_CHAR_CHECK_BYPASS = false;

	/**
	 * Characters that make isPrincipalNameValid reject a name; PRINCIPAL_NAME_INVALID_CHARS_MSGSTR
	 * is shown in the error messages, so it has to list the same characters.
	 */
	public static final char[] PRINCIPAL_NAME_INVALID_CHARS = { '#', '/', '<',
			'\\', '>' };
	public static final String PRINCIPAL_NAME_INVALID_CHARS_MSGSTR = "#, /, <, \\ or >";

	/**
	 * Raw comma-separated "codingSystem/label" list from a property, with a built-in default;
	 * parseCodingSystem turns it into ORG_TYPES.
	 */
	private static String ORG_TYPES_STRING;

	private static Map<String, String> ORG_TYPES;

	/**
	 * Template containing the placeholders LAST, FIRST, MIDDLE and SUFFIX for formulateFullName;
	 * when it is empty, the fixed "last, first middle suffix" layout is used instead.
	 */
	private static String USER_FULL_NAME_FORMAT;

	public static boolean POPULATE_USER_FULLNAME_FIELDS = false;

	/**
	 * Lookup used by hashCode and indexed by the low byte of each character (c & 0xFF), so it must
	 * keep at least 256 entries; changing any entry changes the string hashCode returns for
	 * existing keys.
	 */
	private static int[] hashCodeTable = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
			12, 13, 14, 15, 24, 25, 26, 27, 28, 29, 30, 31, 176, 177, 178, 179,
			180, 181, 182, 183, 32, 33, 34, 35, 36, 37, 38, 39, 168, 169, 170,
			171, 172, 173, 174, 175, 40, 41, 42, 43, 44, 45, 46, 47, 160, 161,
			162, 163, 164, 165, 166, 167, 48, 49, 50, 51, 52, 53, 54, 55, 136,
			137, 138, 139, 140, 141, 142, 143, 56, 57, 58, 59, 60, 61, 62, 63,
			128, 129, 130, 131, 132, 133, 134, 135, 64, 65, 66, 67, 68, 69, 70,
			71, 152, 153, 154, 155, 156, 157, 158, 159, 72, 73, 74, 75, 76, 77,
			78, 79, 144, 145, 146, 147, 148, 149, 150, 151, 80, 81, 82, 83, 84,
			85, 86, 87, 216, 217, 218, 219, 220, 221, 222, 223, 88, 89, 90, 91,
			92, 93, 94, 95, 208, 209, 210, 211, 212, 213, 214, 215, 96, 97, 98,
			99, 100, 101, 102, 103, 232, 233, 234, 235, 236, 237, 238, 239, 104,
			105, 106, 107, 108, 109, 110, 111, 224, 225, 226, 227, 228, 229,
			230, 231, 112, 113, 114, 115, 116, 117, 118, 119, 200, 201, 202,
			203, 204, 205, 206, 207, 120, 121, 122, 123, 124, 125, 126, 127,
			192, 193, 194, 195, 196, 197, 198, 199, 16, 17, 18, 19, 20, 21, 22,
			23, 240, 241, 242, 243, 244, 245, 246, 247, 184, 185, 186, 187, 188,
			189, 190, 191, 248, 249, 250, 251, 252, 253, 254, 255

	};

	public static final Object PRINCIPALS_UPDATED_FOR_ADHOCS = new Object();

	/**
	 * Check that the specified principal can be disabled.
	 * 
	 * @param principal
	 *            the WTPrincipal in question
	 * @exception OrganizationServicesException
	 *                if the principal cannot be disabled
	 * @exception WTException
	 */
	protected static void checkDisable(WTPrincipal principal)
			throws OrganizationServicesException, wt.util.WTException {
		// Only three cases are refused, all by case-insensitive name: the administrator user, the
		// current session user and the administrators group. Organizations and any other
		// principals pass without a check.
		if (logger.isDebugEnabled())
			logger.debug("Checking disable principal: " + principal.getName());

		OrganizationServicesException ose = null;

		if (principal instanceof WTUser) {
			if (principal.getName().equalsIgnoreCase(
					AdministrativeDomainHelper.ADMINISTRATOR_NAME)) {
				// Each refusal throws the same resource key "2", with the refused name as its
				// single argument.
				ose = new OrganizationServicesException(
						null,
						"wt.org.orgResource",
						"2",
						new Object[] { principal
								.getName() });
				throw ose;
			}

			// Compares against the session principal's name, so a user can never disable their own
			// account.
			String currentName = SessionHelper.manager.getPrincipal().getName();
			if (currentName.equalsIgnoreCase(principal.getName())) {
				ose = new OrganizationServicesException(
						null,
						"wt.org.orgResource",
						"2",
						new Object[] { currentName });
				throw ose;
			}
		} else if (principal instanceof WTGroup) {
			if (principal.getName().equalsIgnoreCase(
					AdministrativeDomainHelper.ADMIN_GROUP_NAME)) {
				ose = new OrganizationServicesException(
						null,
						"wt.org.orgResource",
						"2",
						new Object[] { principal
								.getName() });
				throw ose;
			}
		}
	}

	/**
	 * Builds the same key as the static initializer's set: coding system "0141" with id "ABC12"
	 * gives "0141$ABC12". A null coding system becomes the text "null".
	 */
	public static boolean isInternalOrganization(WTOrganization organization) {
		return internalOrgIdSet.contains(organization
				.getCodingSystem() + '$' + organization.getUniqueIdentifier());
	}

	/**
	 * Turns a distinguished name into a short string key. First it strips leading whitespace from
	 * each comma-separated part. DNs served by the PJL_GROUP_SERVICE adapter then return their
	 * part before the adapter search base. All other DNs get a decimal string built by XOR over
	 * hashCodeTable. Any failure in the adapter lookup is logged and rethrown as
	 * WTRuntimeException.
	 */
	public static String hashCode(String key) {
		int size = key.length();
		int newHashCode = 0;
		Object ss = null;
		String name = key;
		int firstComma = key.indexOf(',');
		// Trace: "cn=a, ou=b " becomes "cn=a,ou=b". A space before a comma stays, because each
		// trimmed piece still ends with its comma. The loop stops at a comma at position 0 of the
		// remainder, so "a,,b" is left unchanged.
		if (firstComma >= 0) {
			String temp1, temp2;
			temp1 = key.substring(0, firstComma + 1).trim();
			temp2 = key.substring(firstComma + 1);
			firstComma = temp2.indexOf(',');
			while (firstComma > 0) {
				temp1 += temp2.substring(0, firstComma + 1).trim();
				temp2 = temp2.substring(firstComma + 1);
				firstComma = temp2.indexOf(',');
			}
			key = temp1 + temp2.trim();
			// The length is recomputed because the key has just shrunk.
			size = key.length();
		}
		String jndiAdapter = null;
		try {
			boolean isPduAdapter = false;
			jndiAdapter = DirContext.getJNDIAdapterForDN(key);

			if (jndiAdapter != null)
				isPduAdapter = jndiAdapter.equalsIgnoreCase(PJL_GROUP_SERVICE);

			// Cuts the DN just before the character that precedes the lowercased search base. Key
			// "cn=g1,ou=teams" with base "ou=teams" finds it at index 6 and returns "cn=g1". The
			// search is case-sensitive against the lowercased base, and the base must start after
			// index 0.
			if (isPduAdapter) {
				String searchBase = DirContext
						.getJNDIAdapterSearchBase(jndiAdapter);
				if (searchBase != null) {
					int firstIndex = key.indexOf(searchBase.toLowerCase());
					if (firstIndex > 0)
						return key.substring(0, (firstIndex - 1));
				}
			}
		} catch (Exception e) {
			logger.error("", e);
			throw new WTRuntimeException(e);
		}

		// Each character adds its table byte shifted left by (17*i)%25 bits, because * and % bind
		// tighter than <<. Positions 0, 1, 2 and 3 shift by 0, 17, 9 and 1. Only the low byte of a
		// char counts, so chars that differ only above 0xFF hash alike. Shifts reach 24, which can
		// set the sign bit and give a negative string.
		for (int i = 0; i < size; i++) {
			char c = key.charAt(i);
			newHashCode ^= (hashCodeTable[c & 0xFF] & 0xFF) << (17 * i) % 25;
		}
		return Integer.toString(newHashCode);
	}

	public static boolean isOrganizationDisplayEnabled() {
		// Site-wide setting from the service manager; the class-based overloads below add type
		// rules on top of it.
		return manager.isOrganizationDisplayEnabled();
	}

	@Deprecated
	public static boolean isOrganizationDisplayEnabled(Class c,
			WTContainerRef containerRef) throws WTException {
		// Applies the same type rules as the one-argument overload.
		return _isOrganizationDisplayEnabled(c);
	}

	public static boolean isOrganizationDisplayEnabled(Class theClass)
			throws WTException {
		return _isOrganizationDisplayEnabled(theClass);
	}

	private static boolean _isOrganizationDisplayEnabled(Class theClass)
			throws WTException {

		// The order of these tests matters. Supplier parts always display. Classes that are
		// neither organization-owned nor suppliers never display. Other non-change types follow
		// the site-wide setting. Change items, promotion notices and change masters also need the
		// change-management preference.
		if (SumaFacade.getInstance().isSupplierPart(theClass))
			return true;

		if (!OrganizationOwned.class.isAssignableFrom(theClass)
				&& !SumaFacade.getInstance().isSupplier(theClass))
			return false;

		if (!ChangeItemIfc.class.isAssignableFrom(theClass)
				&& !PromotionNotice.class.isAssignableFrom(theClass)
				&& !isChangeMaster(theClass))
			return isOrganizationDisplayEnabled();
		logger.debug("Change Object is " + theClass);
		// The session principal is cast to WTUser, and the preference is read in its
		// organization's container, or in the exchange container if there is none.
		WTUser currentUser = (WTUser) (SessionHelper.manager.getPrincipal());
		WTContainerRef organizationRef = getOrganizationDisplayEnabledContainerRef(currentUser);

		Boolean allowOrgDisplay = (Boolean) PreferenceHelper.service.getValue(
				organizationRef, CHANGE_MGMT_LABEL, CLIENT_NAME, currentUser);

		// An unset preference counts as false, so change objects then never display the
		// organization.
		if (allowOrgDisplay == null) {
			allowOrgDisplay = Boolean.valueOf(false);
		}

		// True only when both the change-management preference and the site-wide setting are true.
		Boolean allowOrgIdChange = (Boolean.TRUE.equals(allowOrgDisplay))
				&& (isOrganizationDisplayEnabled()) ? Boolean.TRUE
				: Boolean.FALSE;
		logger.debug("Returning " + allowOrgIdChange
				+ " for change object's org display after looking for Display"
				+ " and change pref value");
		return allowOrgIdChange.booleanValue();
	}

	public static WTContainerRef getOrganizationDisplayEnabledContainerRef(
			WTUser user) throws WTException {
		// Falls back to the exchange container when the user has no organization or no container
		// reference is found for it.
		WTContainerRef containerRef = null;
		WTOrganization organization = user.getOrganization();
		if (organization != null) {
			containerRef = WTContainerHelper.service
					.getOrgContainerRef(organization);
		}

		if (containerRef == null) {
			containerRef = WTContainerHelper.service.getExchangeRef();
		}
		return containerRef;
	}

	public static String getOrgDisplayIdentifier(Object theObject,
			WTContainerRef contRef) {
		String strOrg = null;
		// The result depends on the type. Organizations use their identifier's unique id, else
		// their name. Product instances use the part master's unique id with no name fallback.
		// Configurations and other organization-owned objects use the unique id, then the name.
		// Suppliers use the supplier organization's id or name. Any exception, including a failed
		// cast of an unsupported type, is logged and gives null.
		try {
			if (theObject instanceof WTOrganization) {
				WTOrganization org = (WTOrganization) theObject;
				WTOrganizationIdentifier orgIdObj = org
						.getOrganizationIdentifier();
				if (orgIdObj != null)
					strOrg = orgIdObj.getUniqueIdentifier();
				if (strOrg == null)
					strOrg = org.getName();
				return strOrg;
			} else if (theObject instanceof WTProductInstance2) {
				WTProductInstance2 instance2 = (WTProductInstance2) theObject;
				WTProductInstanceMaster instanceMaster = (WTProductInstanceMaster) instance2
						.getMaster();
				WTPartMaster partMaster = (WTPartMaster) instanceMaster
						.getInstanceOf();
				strOrg = (String) partMaster
						.getOrganizationUniqueIdentifier();
			} else if (theObject instanceof WTProductConfiguration) {
				WTProductConfiguration pConfig = (WTProductConfiguration) theObject;
				WTProductConfigurationMaster pcMaster = (WTProductConfigurationMaster) pConfig
						.getMasterReference().getObject();
				WTReference wtpmRef = pcMaster
						.getConfigurationForReference();
				WTPartMaster pMaster = (WTPartMaster) ((WTReference) wtpmRef)
						.getObject();
				strOrg = (String) pMaster
						.getOrganizationUniqueIdentifier();
				if (strOrg == null) {
					strOrg = (String) pMaster.getOrganizationName();
				}
			} else if (SumaFacade.getInstance().isSupplier((Persistable)theObject)) {
				ObjectReference objRef = ObjectReference.newObjectReference((Persistable)theObject);
				WTOrganization supplierOrg = (WTOrganization)SumaFacade.getInstance()
				                			.getSupplierOrganizationRef(objRef).getObject();
				WTOrganizationIdentifier supplierOrgIdentifier = supplierOrg.getOrganizationIdentifier();
                strOrg = supplierOrgIdentifier == null ? supplierOrg.getName() :
                         supplierOrgIdentifier.getUniqueIdentifier();
			} else {
				OrganizationOwned theOrg = (OrganizationOwned) theObject;
				strOrg = (String) theOrg
						.getOrganizationUniqueIdentifier();
				if (strOrg == null) {
					strOrg = (String) theOrg.getOrganizationName();
				}
			}
			return strOrg;
		} catch (Exception e) {
			logger.error("", e);
		}
		return null;
	}

	public static String getOrganizationDisplayNameFromObject(Object theObject)
			throws WTException {

		// Uses the same type dispatch as getOrgDisplayIdentifier but returns names only, and lets
		// every exception, including a ClassCastException for an unsupported type, reach the
		// caller.
		if (theObject instanceof WTProductInstance2) {
			WTProductInstance2 instance2 = (WTProductInstance2) theObject;
			WTProductInstanceMaster instanceMaster = (WTProductInstanceMaster) instance2
					.getMaster();
			WTPartMaster partMaster = (WTPartMaster) instanceMaster
					.getInstanceOf();

			return partMaster.getOrganizationName();
		} else if (theObject instanceof WTProductConfiguration) {

			WTProductConfiguration pConfig = (WTProductConfiguration) theObject;
			WTProductConfigurationMaster pcMaster = (WTProductConfigurationMaster) pConfig
					.getMasterReference().getObject();
			WTReference wtpmRef = pcMaster
					.getConfigurationForReference();
			WTPartMaster pMaster = (WTPartMaster) ((WTReference) wtpmRef)
					.getObject();
			return pMaster.getOrganizationName();
		} else if (SumaFacade.getInstance().isSupplier((Persistable)theObject)) {
             ObjectReference objRef = ObjectReference.newObjectReference((Persistable)theObject);
             WTOrganization supplierOrg =
            		 (WTOrganization)SumaFacade.getInstance().getSupplierOrganizationRef(objRef).getObject();
			 return supplierOrg.getName();
		}else {
			OrganizationOwned theOrg = (OrganizationOwned) theObject;
			return theOrg.getOrganizationName();
		}

	}

	public static String getWTOrganizationIdentifierDisplay(WTOrganization org) {
		String strOrg = null;
		// Prefixes the unique id with a label for its coding system. With the default property,
		// coding system "0141" maps to "CAGE_CODE", giving the localized label followed by ":
		// ABC12". Unknown coding systems get no prefix, and a missing unique id gives the plain
		// name.
		try {
			WTOrganizationIdentifier orgIdObj = org.getOrganizationIdentifier();
			if (orgIdObj != null)
				strOrg = orgIdObj.getUniqueIdentifier();
			
			if (strOrg == null)
				strOrg = org.getName();
			else {
				String codingSystem = orgIdObj.getCodingSystem();
				String typeLabel = ORG_TYPES.get(codingSystem);
				if (typeLabel != null) {
					String localizedTypeLabel = null;
					try {
						localizedTypeLabel = WTMessage.getLocalizedMessage(
								"wt.org.orgResource",
								typeLabel);
					} catch (MissingResourceException me) {
						// A missing resource entry keeps the raw label as the prefix, e.g.
						// "CAGE_CODE: ABC12".
						localizedTypeLabel = typeLabel;
					}
					strOrg = localizedTypeLabel + ": " + strOrg;
				}
			}

			return strOrg;
		} catch (Exception e) {
			logger.error("", e);
		}
		return null;
	}

	/**
	 * Checks the five change master types, so that _isOrganizationDisplayEnabled treats masters
	 * like change items.
	 */
	private static boolean isChangeMaster(Class<? extends Object> theClass) {
		boolean doesExtend = WTChangeIssueMaster.class
				.isAssignableFrom(theClass);
		if (doesExtend) {
			return true;
		}
		if (WTVarianceMaster.class.isAssignableFrom(theClass))
			return true;
		if (WTChangeRequest2Master.class.isAssignableFrom(theClass))
			return true;
		if (WTChangeOrder2Master.class.isAssignableFrom(theClass)) {
			return true;
		}
		if (WTChangeActivity2Master.class.isAssignableFrom(theClass)) {
			return true;
		}
		return false;
	}

	public static String getMfgDisplayIdentifier(Object theObject,
			WTContainerRef contRef) {
		String strMfg = null;
		// Product instances and their masters go through their manufacturer cage code reference,
		// and organizations through a reference to themselves; both then use the organization's
		// unique id, else its name. Any other object is cast to OrganizationOwned. A missing cage
		// code gives null, and errors are logged and also give null.
		try {
			WTReference theRef = null;
			if (theObject instanceof WTProductInstance2) {
				theRef = ((WTProductInstance2) theObject).getMfgCageCode();
			} else if (theObject instanceof WTProductInstanceMaster) {
				theRef = ((WTProductInstanceMaster) theObject).getMfgCageCode();
			} else if (theObject instanceof WTOrganization) {
				ReferenceFactory rf = new ReferenceFactory();
				theRef = rf.getReference((WTOrganization) theObject);
			} else {
				OrganizationOwned theOrg = (OrganizationOwned) theObject;
				strMfg = (String) theOrg.getOrganizationUniqueIdentifier();
				if (strMfg == null) {
					strMfg = (String) theOrg.getOrganizationName();
				}
			}
			if (theRef != null) {
				WTOrganization org = (WTOrganization) theRef.getObject();
				WTOrganizationIdentifier orgIdObj = org.getOrganizationIdentifier();
				if (orgIdObj != null)
					strMfg = orgIdObj.getUniqueIdentifier();
				else
					strMfg = org.getName();
				return strMfg;
			} else {
				return strMfg;
			}
		} catch (Exception e) {
			logger.error("", e);
		}
		return null;
	}

	@Deprecated
	public static WTOrganization getOrgDefault(WTContainerRef ref) {
		// A null reference throws NullPointerException before the try, so it is the only failure
		// that reaches the caller; every other failure is logged and gives null.
		if (ref == null)
			throw new NullPointerException();
		WTOrganization theOrg = null;
		Object hollywoodobj = null;

		try {
			WTUser currUser = (WTUser) (SessionHelper.manager.getPrincipal());

			WTContainer container = ref.getReferencedContainer();
			String strDefaultOrg = (String) PreferenceHelper.service.getValue(
					DEFAULT_ORGID, CLIENT_NAME, container, currUser);
			// "Default" means no explicit organization. Otherwise organizations whose identifier
			// matches are queried in the exchange context, and the last non-null result wins.
			if ((strDefaultOrg != null) && !"Default".equals(strDefaultOrg)) {
				String criteria = "organizationIdentifier=" + strDefaultOrg;
				DirectoryContextProvider contextMap = WTContainerHelper.service
						.getExchangeContainer().getContextProvider();
				Enumeration wtorg = manager.queryPrincipals(
						WTOrganization.class, criteria, contextMap);
				while (wtorg.hasMoreElements()) {
					Object o = wtorg.nextElement();
					if (o != null)
						theOrg = (WTOrganization) o;
				}
			}

			// Falls back to the parent container's organization; if the parent is not an
			// OrgContainer, the cast fails and the method returns null.
			if (theOrg == null) {
				WTContainerRef wtorgref = ref.getParentRef();
				theOrg = ((OrgContainer) wtorgref.getObject()).getOrganization();
			}

			return theOrg;

		} catch (Exception e) {
			logger.error("", e);
		}
		return null;
	}

	// Returns the organization label set in the preferences,
	// e.g. 'Company' or 'Organization'
	public static LocalizableMessage OrganizationLabel(Locale locale) {
		try {
			// Reads the site-level value without a container or user; getLabel turns null or
			// "Default" into its fallback key.
			String colValue = (String) PreferenceHelper.service.getValue(
					ORGID_RESOURCE, CLIENT_NAME);
			return getLabel(locale, colValue);
		} catch (Exception e) {
			logger.error("", e);
		}
		return null;
	}

	// Returns the assembly organization label set in the preferences
	public static LocalizableMessage AssemblyOrganizationLabel(Locale locale) {
		try {
			// Reads the same preference as OrganizationLabel, so both labels always resolve to the
			// same key.
			String colValue = (String) PreferenceHelper.service.getValue(
					ORGID_RESOURCE, CLIENT_NAME);
			return getLabel(locale, colValue);
		} catch (Exception e) {
			logger.error("", e);
		}
		return null;
	}

	// Returns the manufacturer label set in the preferences
	public static LocalizableMessage ManufacturerLabel(Locale locale) {
		try {

			// Follows the same pattern as OrganizationLabel, using the manufacturer label
			// preference.
			String colValue = (String) PreferenceHelper.service.getValue(
					MANUFACTURE_LABEL, CLIENT_NAME);
			return getLabel(locale, colValue);
		} catch (Exception e) {
			logger.error("", e);
		}
		return null;
	}

	/**
	 * Derives and returns the last name and first name from the user object.
	 */
	public static String getLastNameFirstName(WTUser pUser)
			throws WTException {

		String givenName;
		String surName;
		String lastFirstName = "";

		String lName = (String) pUser.getAttributes().getSingleValue("sn");
		String fullName = pUser.getFullName();

		int spaceCurrPos = -1;
		// With both a surname and a full name, the name is split just before the surname when the
		// surname occurs after the first space: "John Smith" with sn "Smith" gives "Smith, John".
		// If the surname is not found there, the split falls at the first space: "Mary Ann Lee"
		// with sn "Jones" gives "Ann Lee, Mary".
		if (lName != null && lName.trim().length() > 0 &&
				fullName != null && fullName.trim().length() > 0) {
			int i = fullName.indexOf(',');
			if (i != -1)
				return fullName; // if last name is already last, do not waste
									// time
			spaceCurrPos = fullName.indexOf(' ');
			// A full name with no space is returned unchanged.
			if (spaceCurrPos != -1) {
				i = (fullName.toLowerCase()).indexOf(lName.toLowerCase(),
						spaceCurrPos);
				if (i != -1) {
					surName = fullName.substring(0, i).trim();
					givenName = fullName.substring(i).trim();
				} else {
					surName = fullName.substring(0, spaceCurrPos).trim();
					givenName = fullName.substring(spaceCurrPos).trim();
				}
			} else {
				return fullName;
			}
			lastFirstName = givenName + ", " + surName;
		} else if (fullName != null) {
			// last name is not known, take the last word of the full name
			spaceCurrPos = fullName.lastIndexOf(' ');
			// Without a surname the last word moves to the front: "Mary Ann Lee" gives "Lee, Mary
			// Ann"; a single word is returned as it is.
			if (spaceCurrPos != -1) {
				surName = fullName.substring(0, spaceCurrPos).trim();
				givenName = fullName.substring(spaceCurrPos).trim();
				lastFirstName = givenName + ", " + surName;
			} else {
				return fullName;
			}
		} else if (pUser.getName() != null) {
			// With no full name the login name is returned; if that is also null, the result is
			// the empty string.
			return pUser.getName();
		}

		return lastFirstName;
	}

	/**
	 * Returns the full name of the user.
	 */
	public static String determineUserName(WTUser user) throws WTException {
		// Returns the stored full name as is; USER_FULL_NAME_FORMAT is not applied here.
		return user.getFullName();
	}

	public static String getLinkedOrg(String strValue) {
		try {

			// The input is used directly as the oid of the properties page. The authenticated URL
			// is wrapped in a javascript: launchWindow call for a 600x430 window. A WTException
			// while building it gives an empty string.
			String oid = strValue;
			String urlString = null;

			HashMap partParams = new HashMap();
			partParams.put("action", "ObjProps_NonDCA");
			partParams.put("oid", oid);
			java.net.URL tlUrl = GatewayServletHelper.buildAuthenticatedURL(
					new URLFactory(), "wt.enterprise.URLProcessor",
					"URLTemplateAction", partParams);
			urlString = tlUrl.toExternalForm();

			// Build the javascript link that opens the properties window
			StringBuffer fullUrl = new StringBuffer();
			fullUrl.append("javascript:launchWindow('");
			fullUrl.append(urlString);
			fullUrl.append("','','");
			fullUrl.append("width=600,height=430,directories=no,");
			fullUrl.append("location=no,menubar=no,scrollbars=yes,");
			fullUrl.append("status=yes,toolbar=no,resizable=yes");
			fullUrl.append("')");

			return fullUrl.toString();

		} catch (WTException wte) {
			logger.error("", wte);
		}
		return "";
	}

	/*
	 * Method to return the label which is set in preference metadata for
	 * Manufacturer and Vendor Organization
	 */
	public static LocalizableMessage getOrgIdLabel(Class theClass, Locale locale) {
		try {

			// For supplier part classes, the manufacturer and vendor part classes are loaded by
			// name. The manufacturer test runs first and passes when theClass is that class or a
			// supertype of it, so a type shared by both gets the manufacturer label. Other
			// supplier classes get null. A load failure is logged and gives null. Null and
			// non-supplier classes use OrganizationLabel.
			if ((theClass != null) && (SumaFacade.getInstance().isSupplierPart(theClass))) {
				Class<? extends Object> mfgPart = Class
						.forName(
								"com.ptc.windchill.suma.part.ManufacturerPart");
				Class<? extends Object> vendorPart = Class
						.forName(
								"com.ptc.windchill.suma.part.VendorPart");

				if (theClass.isAssignableFrom(mfgPart)) {
					String colValue = (String) PreferenceHelper.service
							.getValue(MANUFACTURE_LABEL, CLIENT_NAME);
					return getLabel(locale, colValue);
				} else if (theClass.isAssignableFrom(vendorPart)) {
					String colValue = (String) PreferenceHelper.service
							.getValue(VENDOR_LABEL, CLIENT_NAME);
					return getLabel(locale, colValue);
				} else {
					return null;
				}
				
			} else
				return OrganizationLabel(locale);

		} catch (Exception e) {
			logger.error("", e);
			return null;
		}

	}

	public static LocalizableMessage getLocalizedNewOrgLabel(Locale locale) {
		try {
			String orgID = (String) PreferenceHelper.service.getValue(
					ORGID_RESOURCE, CLIENT_NAME);
			if (logger.isDebugEnabled()) {
				logger.debug("The Organization set in preference system = "
						+ orgID);
			}
			// The key is "NEW_" plus the organization-label preference, so a preference "OrgID"
			// gives "NEW_OrgID"; unset falls back to "NEW_37". getLabel keeps such values
			// unchanged, since it only replaces the exact value "Default". Any error also falls
			// back to "NEW_37".
			String colValue = "NEW_37";
			if (orgID != null) {
				colValue = NEW + orgID;
			}
			return getLabel(locale, colValue);
		} catch (Exception e) {
			logger.error("", e);
		}

		return getLabel(locale, "NEW_37");
	}

	/*
	 * Method to return the localized label value
	 */
	private static LocalizableMessage getLabel(Locale locale, String colValue) {
		Object hollywoodobj = null;
		try {
			String localizedOrg;
			// Null or "Default" become resource key "37"; any other value is used as the key
			// itself in the organization resource.
			if (colValue != null && !colValue.equals("Default")) {
				localizedOrg = colValue;
			} else {
				localizedOrg = "37";
			}
			return new WTMessage("wt.org.orgResource",
					localizedOrg, null);
		} catch (Exception e) {
			logger.error("", e);
		}
		return null;
	}

	/**
	 * Cache of attribute maps, keyed by service name and then by principal
	 * class.
	 */
	private static Hashtable serviceAttributeMaps = new Hashtable(2);

	/**
	 * Returns the attribute mapping assocated with the specified class.
	 */
	public static HashMap getAttributeMap(String providerName, Class theClass)
			throws WTException {
		// The first call for a provider creates its inner table. The first call for a class
		// creates an instance through its no-argument constructor only to ask it for its map,
		// which is then cached for later calls.
		Hashtable serviceMaps = (Hashtable) serviceAttributeMaps
				.get(providerName);
		if (serviceMaps == null) {
			serviceMaps = new Hashtable(3);
			serviceAttributeMaps.put(providerName, serviceMaps);
		}
		HashMap map = (HashMap) serviceMaps.get(theClass);
		if (map == null) {
			try {
				WTPrincipal theObj = (WTPrincipal) theClass.newInstance();
				map = theObj.getAttributeMap(providerName);
				serviceMaps.put(theClass, map);
			} catch (InstantiationException ie) {
				// When the class is WTPrincipal itself or one of its supertypes and cannot be
				// instantiated, null is returned and nothing is cached; other failures are
				// rethrown, with WTExceptions passed on unchanged.
				if (!theClass.isAssignableFrom(WTPrincipal.class))
					throw new WTException(ie);
			} catch (Exception e) {
				if (e instanceof WTException) {
					throw (WTException) e;
				}
				throw new WTException(e);
			}
		}
		return map;
	}

	/**
	 * Returns the current session user. When security is not enforced, it is
	 * presumed that the current user is an administrator and the
	 * administrator's name is returned. If there is no principal in the session
	 * context, it is presumed that the user is a guest and the name of the
	 * anonymous user is returned.
	 */
	protected static String getSessionUser() throws WTException {
		if (!SessionServerHelper.manager.isAccessEnforced()) {
			String adminUser = null;
			// A configured directory admin user replaces the built-in administrator name.
			if (DEFAULT_ADMIN_DIRECTORY_USER == null)
				adminUser = AdministrativeDomainHelper.ADMINISTRATOR_NAME;
			else
				adminUser = DEFAULT_ADMIN_DIRECTORY_USER;

			if (sosmLogger.isDebugEnabled())
				sosmLogger.debug("Session user is " + adminUser);
			return adminUser;
		} else {
			WTPrincipal principal = (WTPrincipal) (SessionContext.getContext()
					.get("wt.session.principal"));

			if (principal == null) {
				String anonUser;
				// Without a session principal, the method context's user name is tried before the
				// configured anonymous user, which may itself be null.
				anonUser = MethodContext.getContext().getUserName();
				if (anonUser == null)
					anonUser = DEFAULT_ANON_DIRECTORY_USER;
				if (sosmLogger.isDebugEnabled())
					sosmLogger.debug("Session user is " + anonUser);
				return anonUser;
			} else {
				String userName;
				// Users are named by their authentication name, and other principals by their
				// name.
				if (principal instanceof WTUser)
					userName = ((WTUser) principal).getAuthenticationName();
				else
					userName = principal.getName();

				if (sosmLogger.isDebugEnabled())
					sosmLogger.debug("Session user is " + userName);

				// Members of the administrators group are reported under the administrator name.
				// Access enforcement is off only for the group lookup and is restored in finally,
				// even on error.
				if (!userName
						.equalsIgnoreCase(AdministrativeDomainHelper.ADMINISTRATOR_NAME)) {
					boolean enforced = SessionServerHelper.manager
							.setAccessEnforced(false);
					try {
						WTGroup adminGroup = getAdministrators();
						if (adminGroup != null) {
							if (manager.isMember(adminGroup, principal))
								userName = AdministrativeDomainHelper.ADMINISTRATOR_NAME;
						}
					} finally {
						SessionServerHelper.manager.setAccessEnforced(enforced);
					}
				}

				if (sosmLogger.isDebugEnabled()
						&& userName
								.equalsIgnoreCase(AdministrativeDomainHelper.ADMINISTRATOR_NAME))
					sosmLogger.debug("Session user is an administrator");

				return userName;
			}
		}
	}

	/**
	 * Returns the relative distinguished name (RDN) from the specified fully
	 * qualified distinguished name (DN). Spaces at the beginning and end of
	 * the RDN are trimmed.
	 */
	protected static String getRdnFromDn(String dn) {
		// Scans for the first comma that is not escaped; a backslash found before the next comma
		// skips two characters. "cn=Lee\, A,ou=x" stops at index 10 and keeps "cn=Lee\, A" before
		// unescaping. With no comma left, the whole string is kept.
		int start = 0, length = dn.length(), comma;
		while (start < length) {
			int escape;

			escape = dn.indexOf('\\', start);
			if (escape != -1) {
				comma = dn.indexOf(',', start);
				if (escape < comma) {
					start = escape + 2;
					// Skip the escaped character
					continue;
				}
			}

			comma = dn.indexOf(',', start);
			if (comma != -1) {
				start = comma;
				break;
			}
			start = length;
		}
		// A backslash as the last character leaves start one past the end, so it is clamped before
		// the substring.
		if (start > length)
			start = length;
		return FederationUtilities.unescapeDn((dn.substring(0, start)).trim());
	}

	/**
	 * A local cache of directory service names to JNDI adapter names for the
	 * users' organization name store.
	 */
	private static Hashtable<String, String> orgAdapterTable = null;

	/**
	 * Returns a mapping of directory service names to JNDI adapter names for
	 * the users' organization name store.
	 */
	private static Hashtable<String, String> getOrgAdapterTable() {
		String directoryServiceName[];
		String jndiAdapter;

		try {
			// Built on the first call and reused after that; services with a blank adapter name
			// get no entry. On error, this call returns an empty table instead.
			if (orgAdapterTable == null) {
				directoryServiceName = manager.getDirectoryServiceNames();
				orgAdapterTable = new Hashtable<String, String>(
						directoryServiceName.length);
				for (int i = 0; i < directoryServiceName.length; i++) {
					jndiAdapter = DirContext
							.getJNDIAdapterUsersOrganizationName(directoryServiceName[i]);
					if (jndiAdapter != null && jndiAdapter.trim().length() > 0) {
						orgAdapterTable.put(directoryServiceName[i],
								jndiAdapter);
					}
				}
			}
		} catch (Exception e) {
			sosmLogger.error("", e);
			return new Hashtable<String, String>(1);
		}
		return orgAdapterTable;
	}

	/**
	 * Returns the organization store JNDI adapter name for a given directory
	 * service.
	 */
	public static String getOrgAdaptorForService(String dirServiceName) {
		// Returns null for a service that has no adapter entry.
		return (String) getOrgAdapterTable().get(dirServiceName);
	}

	/**
	 * Finds and returns the site administrator.
	 */
	protected static WTUser getAdministrator() throws WTException {
		WTUser administrator = null;

		// Disable Access Control
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);

		try {
			administrator = manager.getUser(
					AdministrativeDomainHelper.ADMINISTRATOR_NAME,
					ldapManager
							.getDirectoryContextProvider((String[]) null));
		} catch (AmbiguousPrincipalException ape) {
			if (sosmLogger.isDebugEnabled())
				sosmLogger
						.debug(AdministrativeDomainHelper.ADMINISTRATOR_NAME
								+ " is an ambiguous user name");
		} finally {
			// Restore Access Control
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}

		if (administrator == null)
			sosmLogger.debug("WARNING: no Exchange-level administrator defined");

		return administrator;
	}

	/**
	 * Finds and returns the site administrators group.
	 */
	protected static WTGroup getAdministrators() throws WTException {
		WTGroup administrators = null;
		boolean enforce;
		WTContainerRef wtcRef;
		WTContainer wtContainer;

		// Disable Access Control
		enforce = SessionServerHelper.manager.setAccessEnforced(false);

		try {
			// Prefers the exchange container's administrators group. Otherwise it looks the group
			// up by name in the directory, where an ambiguous name also counts as none found.
			wtcRef = WTContainerHelper.getExchangeRef();
			if (wtcRef != null) {
				wtContainer = wtcRef.getContainer();
				administrators = wtContainer.getAdministrators();
			}
			if (administrators == null) {
				sosmLogger
						.debug("WARNING: the Exchange container does not exist or it does not have an administrators group"
								+ " (ok if installation)");
				try {
					administrators = manager
							.getGroup(
									AdministrativeDomainHelper.ADMIN_GROUP_NAME,
									ldapManager
											.getDirectoryContextProvider((String[]) null));
				} catch (AmbiguousPrincipalException ape) {
					if (sosmLogger.isDebugEnabled())
						sosmLogger
								.debug(AdministrativeDomainHelper.ADMIN_GROUP_NAME
										+ " is an ambiguous group name");
				}
			}
		} finally {
			// restore
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}

		if (administrators == null)
			sosmLogger
					.debug("WARNING: no Exchange-level administrators group defined");

		return administrators;
	}

	/**
	 * Returns true if the session principal is the site administrator or a
	 * member of the site administrators group; otherwise, returns false. If
	 * access security is not enforced, no checking is done and true is
	 * returned.
	 */
	protected static boolean isAdministrator() throws WTException {
		if (!SessionServerHelper.manager.isAccessEnforced())
			return true;
		WTPrincipal principal = (WTPrincipal) SessionContext.getContext().get(
				"wt.session.principal");
		// When access is enforced, a null session principal is never an administrator.
		return (principal != null && (principal.equals(getAdministrator()) || manager
				.isMember(getAdministrators(), principal)));
	}

	/**
	 * Checks the Access security privilege that grants adminstrator rights. If
	 * the permission is not granted, an exception is issued
	 */
	protected static void checkAdministrator() throws WTException {
		// The access-denied event goes out before the exception is thrown. It carries resource key
		// "46" and the exchange container name, which is null when there is no container.
		if (!isAdministrator()) {
			Object[] pars = new Object[1];
			WTContainer container = WTContainerHelper.service
					.getExchangeContainer();

			if (container != null)
				pars[0] = container.getName();

			WTMessage msg = new WTMessage("wt.org.orgResource", "46", pars);

			AccessControlHelper.manager.emitAccessEvent(
					"NOT_AUTHORIZED", container,
					AccessPermission.ADMINISTRATIVE, msg);
			throw new NotAuthorizedException(null,
					"wt.access.accessResource", "19", null);
		}
	}

	/**
	 * Transaction listener that forwards commit and rollback notifications to
	 * the pushed listeners, last pushed first.
	 */
	private static final class PrincipalRollbackListener implements
			TransactionListener {
		/**
		 * Listeners run last pushed first, and each is removed before it runs, so a second
		 * notification finds the stack empty.
		 */
		private final LinkedList<TransactionListener> stack = new LinkedList<TransactionListener>();

		public PrincipalRollbackListener() {
		}

		public void notifyCommit() {
			while (!stack.isEmpty())
				stack.removeLast().notifyCommit();
		}

		public void notifyRollback() {
			while (!stack.isEmpty())
				stack.removeLast().notifyRollback();
		}

		protected void push(TransactionListener listener) {
			stack.addLast(listener);
		}
	}

	protected static void push(TransactionListener listener)
			throws WTException {
		// The first push in a method context creates one PrincipalRollbackListener and registers
		// it with the transaction; later pushes in the same context only add to its stack.
		MethodContext mc = MethodContext.getContext();
		PrincipalRollbackListener prl = (PrincipalRollbackListener) mc
				.get(PRINCIPAL_ROLLBACK_LISTENER_KEY);
		if (prl == null) {
			prl = new PrincipalRollbackListener();
			mc.put(PRINCIPAL_ROLLBACK_LISTENER_KEY, prl);
			Transaction.addTransactionListener(prl);
		}
		prl.push(listener);
	}

	public static LocalizableMessage substituteOrganizationLabel(Locale locale) {
		try {
			// Uses the same preference and resolution as OrganizationLabel.
			String colValue = (String) PreferenceHelper.service.getValue(
					ORGID_RESOURCE, CLIENT_NAME);
			return getLabel(locale, colValue);
		} catch (Exception e) {
			logger.error("", e);
		}
		return null;
	}

	public static WTOrganization getOrganization(WTGroup parentgrp) {
		String parentName = parentgrp.getName();
		// Check if it is organization type
		WTOrganization wtsuborg = null;
		try {
			// A group named "<id>_ORG" maps back to its organization, e.g. "12345_ORG" loads the
			// organization with id 12345; other names give null. A non-numeric prefix throws
			// NumberFormatException, which the WTException handler does not catch.
			if (parentName.endsWith("_ORG")) {
				String id_str = parentName.substring(0, parentName.length() - 4);
				long id = Long.parseLong(id_str);
				ObjectIdentifier oi = ObjectIdentifier.newObjectIdentifier(
						WTOrganization.class, id);
				wtsuborg = (WTOrganization) OrganizationServicesHelper.manager
						.getPrincipal(oi);
			}
		} catch (WTException wte) {
			wte.printStackTrace();
		}
		return wtsuborg;
	}

	/*
	 * This utility method returns a normalized variant of distinguished name
	 * (DN), where spaces have been trimmed, redundant commas have been
	 * eliminated, and the names spelled in lowercase letters.
	 */
	public static String normalizeDn(final String dn) {
		if (dn == null)
			return null;
		int start = 0, end, length = dn.length();
		StringBuffer normalizedDn = new StringBuffer(length);
		// Splits at unescaped commas like getRdnFromDn, trims each part and drops empty parts: "
		// CN=Bob , ,OU=Eng " gives "cn=bob,ou=eng". Parts that contained a backslash go through
		// unescapeDn and then escapeDn before they are appended.
		while (start < length) {
			boolean specialChars = false;
			end = start;
			while (end < length) {
				int escape = dn.indexOf('\\', end);
				if (escape != -1) {
					int comma = dn.indexOf(',', end);
					if (escape < comma) {
						specialChars = true;
						end = escape + 2;
						// Skip the escaped character
						continue;
					}
				}

				escape = dn.indexOf(',', end);
				if (escape != -1) {
					end = escape;
					break;
				}
				end = length;
			}
			// Clamps end in the same way as getRdnFromDn does for a trailing backslash.
			if (end > length)
				end = length;
			String part = dn.substring(start, end).trim();
			if (part.length() > 0) {
				if (normalizedDn.length() > 0)
					normalizedDn.append(',');
				if (specialChars) {
					normalizedDn.append(FederationUtilities
							.escapeDn(FederationUtilities.unescapeDn(part)));
				} else {
					normalizedDn.append(part);
				}
			}
			start = end + 1;
		}
		// Lowercases the whole result, attribute values included.
		return normalizedDn.toString().toLowerCase();
	}

	public static String getDn(WTPrincipal principal) {
		return principal.getDn(false);
	}

	/**
	 * Validate Principal Name
	 * 
	 * This utility method checks if a Principal Name is valid or not based on
	 * the characters in PRINCIPAL_NAME_INVALID_CHARS. The check is skipped
	 * when PRINCIPAL_NAME_ILLEGAL_CHAR_CHECK_BYPASS is set; a null or empty
	 * name is always invalid.
	 * 
	 * @param pName
	 *            the principal name
	 * @throws WTException
	 * @return boolean
	 */
	public static boolean isPrincipalNameValid(String pName) throws WTException {
		String METHOD_NAME = "isPrincipalNameValid";
		logger.debug("Enter >" + METHOD_NAME);
		logger.debug("Validating principal name is <" + pName + ">");
		boolean isNameValid = true;

		// With the bypass flag set, any non-empty name passes; otherwise "a/b" fails, and null or
		// empty names fail in both cases.
		if ((pName != null) && (pName.length() > 0)) {
			if (!PRINCIPAL_NAME_ILLEGAL_CHAR_CHECK_BYPASS) {
				for (int i = 0; i < PRINCIPAL_NAME_INVALID_CHARS.length; i++) {
					if (pName.contains(Character
							.toString(PRINCIPAL_NAME_INVALID_CHARS[i]))) {
						isNameValid = false;
						break;
					}
				}
			}
		} else {
			isNameValid = false;
		}
		logger.debug("Validation result is <" + isNameValid + ">");
		logger.debug("Exit  <" + METHOD_NAME);
		return isNameValid;
	}

	/**
	 * This utility method checks if a list of Principal Names are valid or not
	 * based on the characters in PRINCIPAL_NAME_INVALID_CHARS.
	 * 
	 * @param arrayInputList
	 *            list containing Persistables whose name is to be validated
	 * @throws PrincipalNameException
	 *             one or more Principal Name is Invalid
	 * @throws WTException
	 */
	protected static void validatePrincipalNames(WTArrayList arrayInputList)
			throws PrincipalNameException, WTException {
		// A null list passes. The first invalid name throws, and that message lists the invalid
		// characters but not the name.
		if (arrayInputList != null) {
			Iterator itr = arrayInputList.persistableIterator();
			while (itr.hasNext()) {
				String pName = ((WTPrincipal) itr.next()).getName();
				boolean isNameValid = isPrincipalNameValid(pName);
				if (!isNameValid) {
					throw new PrincipalNameException(
							null,
							"wt.org.orgResource",
							"INVALID_PRINCIPAL_NAMES",
							new Object[] { PRINCIPAL_NAME_INVALID_CHARS_MSGSTR });
				}
			}
		}
	}

	/*
	 * This utility method is for validating the Principal Name.It will check
	 * whether the principal names given are avaling invalid characters.
	 */
	protected static void validatePrincipalName(String pName)
			throws PrincipalNameException, WTException {
		// Unlike the list form, this message includes the rejected name.
		boolean isNameValid = isPrincipalNameValid(pName);
		if (!isNameValid) {
			throw new PrincipalNameException(
					null,
					"wt.org.orgResource",
					"INVALID_PRINCIPAL_NAME",
					new Object[] { pName,
							PRINCIPAL_NAME_INVALID_CHARS_MSGSTR });
		}
	}

	/**
	 * Translates a search string with '*' wildcards into a regular expression,
	 * escaping the regular expression metacharacters. A null or empty string
	 * matches everything.
	 */
	protected static String translateToRegEx(String srcStr) {
		String translatedSrcStr = null;
		// Escapes regex metacharacters and turns each '*' into ".*", so "a.b*" becomes "a\.b.*".
		// Backslash goes first so that backslashes added later are not doubled, and '*' goes last
		// so the dot it adds is not escaped.
		if ((srcStr == null) || (srcStr.equals("")))
			translatedSrcStr = ".*";
		else {
			translatedSrcStr = srcStr.replaceAll("\\\\",
					"\\\\\\\\");
			translatedSrcStr = translatedSrcStr.replaceAll("\\|", "\\\\\\|");
			translatedSrcStr = translatedSrcStr.replaceAll("\\^", "\\\\\\^");
			translatedSrcStr = translatedSrcStr.replaceAll("\\$", "\\\\\\$");
			translatedSrcStr = translatedSrcStr.replaceAll("\\.", "\\\\\\.");
			translatedSrcStr = translatedSrcStr.replaceAll("\\+", "\\\\\\+");
			translatedSrcStr = translatedSrcStr.replaceAll("\\-", "\\\\\\-");
			translatedSrcStr = translatedSrcStr.replaceAll("\\?", "\\\\\\?");
			translatedSrcStr = translatedSrcStr.replaceAll("\\(", "\\\\\\(");
			translatedSrcStr = translatedSrcStr.replaceAll("\\)", "\\\\\\)");
			translatedSrcStr = translatedSrcStr.replaceAll("\\[", "\\\\\\[");
			translatedSrcStr = translatedSrcStr.replaceAll("\\]", "\\\\\\]");
			translatedSrcStr = translatedSrcStr.replaceAll("\\{", "\\\\\\{");
			translatedSrcStr = translatedSrcStr.replaceAll("\\}", "\\\\\\}");
			translatedSrcStr = translatedSrcStr.replaceAll("\\*", ".*");
		}
		return translatedSrcStr;
	}

	// Preference key and values for user automatic reconnect
	private static final String USER_AUTO_RECONNECT = "/wt/org/userAutoReconnect";

	public static final String AUTO_RECONNECT_ENABLE = "Enable";

	public static final String AUTO_RECONNECT_DISABLE = "Disable";

	public static final String AUTO_RECONNECT_IMMEDIATE = "Immediate";

	public static String getUserAutoReconnectPreference() throws WTException {
		Object hollywoodObj = null;

		// The session context is swapped for the administrator's so the preference is read at that
		// level, and the caller's context is restored in finally. An unset preference means
		// Enable.
		SessionContext saved = SessionContext.newContext();
		String autoReconnectPreference;
		try {
			SessionMgr.setPrincipal(AdministrativeDomainHelper.ADMINISTRATOR_NAME);
			// Note: Not specifying the container. Will have to override the
			// preference to get other values for different containers.
			autoReconnectPreference = (String) PreferenceHelper.service
					.getValue(USER_AUTO_RECONNECT, CLIENT_NAME);
			logger.debug("User Automatic Reconnect Preference set to "
					+ autoReconnectPreference);
			if (autoReconnectPreference == null)
				autoReconnectPreference = AUTO_RECONNECT_ENABLE;
		} finally {
			SessionContext.setContext(saved);
		}
		return autoReconnectPreference;
	}

	public static boolean isUserAutoReconnectPossible(WTUser user,
			String autoReconnectPreference) throws WTException {
		logger.debug(" User Automatic Preference is " + autoReconnectPreference);
		logger.debug(" Checkign for auto reconnect on User " + user);
		// The administrator can always reconnect. Disable refuses everyone else, Immediate refuses
		// only users that need repair, and Enable or any other value allows it.
		if (AdministrativeDomainHelper.ADMINISTRATOR_NAME.equals(user.getName()))
			return true; // User should always be enabled

		if (AUTO_RECONNECT_ENABLE.equals(autoReconnectPreference))
			return true;
		else if (AUTO_RECONNECT_DISABLE.equals(autoReconnectPreference)
				|| (AUTO_RECONNECT_IMMEDIATE.equals(autoReconnectPreference) && user
						.isRepairNeeded()))
			return false;

		return true;
	}

	/*
	 * This method is to validate the user photo based on maxsize of the photo
	 * and check for the extensions .jpg or .gif or .jpeg
	 */
	public static void validateUserPhoto(final String uploadFileName,
			final File photo) throws WTException {
		// The photo must be non-null and at most 100000 bytes, and the name must end in ".jpg",
		// ".gif" or ".jpeg". The extension test is case-sensitive, so "A.JPG" is rejected with key
		// "50".
		if (photo != null && photo.length() <= 100000
				&& uploadFileName != null
				&& (uploadFileName.endsWith(".jpg")
						|| uploadFileName.endsWith(".gif") || uploadFileName
						.endsWith(".jpeg"))) {
			return;
		} else {
			throw new WTException(null,
					"wt.org.orgResource", "50", null);
		}
	}

	/*
	 * Validate that the password only contains printable ASCII characters.
	 */
	static public void validateUserPasswordCharSet(String password)
			throws WTException {

		// If property not selected then don't validate the character set
		if (USER_PASSWORD_RESTRICT_CHAR_SET == false)
			return;

		// Only characters 0x20 through 0x7E pass, so a tab (0x09) throws. A null password passes
		// as length zero.
		int len = password != null ? password.length() : 0;
		for (int i = 0; i < len; i++) {
			char ch = password.charAt(i);
			if ((ch >= (char) 0x20) && (ch <= (char) 0x7E))
				continue;

			throw new WTException(null,
					"wt.org.orgResource",
					"USER_PASSWORD_RESTRICT_CHAR_SET_MSG", null);
		}
	}

	public static WTPrincipal getPrincipalByOidORDN(String oidORdn)
			throws WTException {
		boolean isOid = false;
		// The text before the first ':' decides. "wt.org.WTUser:123" is read as an object id, and
		// so are the group and organization class names. Anything else, including a DN that
		// contains ':', is looked up as a DN.
		int oidIndex = oidORdn.indexOf(":");
		if (oidIndex > -1) {
			String objt_type = oidORdn.substring(0, oidIndex);
			if (WTUser.class.getName().equals(objt_type)
					|| WTGroup.class.getName().equals(objt_type)
					|| WTOrganization.class.getName().equals(objt_type)) {
				isOid = true;
			}
		}
		Object ignoredObject = null;
		WTPrincipal principal;
		if (isOid) {// is ID
			ObjectIdentifier objectIdentifier = new ObjectIdentifier(
					oidORdn);
			principal = manager.getPrincipal(objectIdentifier);
		} else {// is DN
			principal = manager.getPrincipalByDN(oidORdn, null, true);
		}
		return principal;
	}

	private static String _escapeCriteria(String str) {

		StringBuffer b;
		// Delimiters come back as tokens, so each backslash or single quote gains a leading
		// backslash: "O'Brien" becomes "O\'Brien", which can then sit inside the single-quoted
		// criteria value.
		StringTokenizer st = new StringTokenizer(str, "\\'", true);

		int len = str.length();

		b = new StringBuffer(len);

		while (st.hasMoreTokens()) {
			String token = st.nextToken();

			if (token.equals("\\") || token.equals("'")) {
				b.append('\\');
			}
			b.append(token);
		}
		return b.toString();
	}

	public static WTOrganization getOrganizationByOrgId(
			WTOrganizationIdentifier orgId) throws WTException {

		logger.info("getOrganizationByOrgId() orgId = "
				+ (orgId != null ? orgId.toString() : "null"));

		WTOrganization org = null;

		if (orgId != null) {

			String codingSystem = orgId.getCodingSystem();
			String identifier = orgId.getUniqueIdentifier();

			if (codingSystem != null && identifier != null) {

				// Uses the same "codingSystem$identifier" form as isInternalOrganization. More
				// than one match throws AmbiguousPrincipalException with key "18". A single match
				// must then pass a READ access check, which throws otherwise.
				String orgIdStr = codingSystem + '$' + identifier;

				String value = "'" + _escapeCriteria(orgIdStr) + "'";

				DirectoryContextProvider directoryContextProvider = WTContainerHelper.service
						.getExchangeContainer().getContextProvider();

				Enumeration enm = manager.queryPrincipals(
						WTOrganization.class, "organizationIdentifier="
								+ value, directoryContextProvider);

				while (enm.hasMoreElements()) {

					WTOrganization o = (WTOrganization) enm.nextElement();

					if (org != null) {

						throw new AmbiguousPrincipalException(null,
								"wt.org.orgResource", "18", new Object[] { value });
					}
					org = o;
				}
			}
		}
		if (org != null) {
			logger.info("Found Org = " + org.getName());
			// throw access exception if can't read the organization
			AccessControlHelper.manager.checkAccess(org, AccessPermission.READ);
		}
		return org;
	}

	public static LinkedHashMap<String, String> parseCodingSystem() throws WTException {
		LinkedHashMap m = new LinkedHashMap<String, String>();

		// Splits at commas and then at the first '/', keeping property order; the default gives
		// 0141→CAGE_CODE, 0060→DUNS_NUMBER, 0026→ISO_6523. Entries without '/' or with an empty
		// side are skipped. A repeated coding system keeps its first position but takes the last
		// label.
		StringTokenizer st = new StringTokenizer(ORG_TYPES_STRING, ",");

		while (st.hasMoreTokens()) {
			String tmp = st.nextToken().trim();
			if (tmp.equals("") || !tmp.contains("/")) {
				continue;
			}
			int separatorPos = tmp.indexOf("/");
			if (separatorPos < 0) {
				continue;
			}
			String codingSystem = tmp.substring(0, separatorPos);
			String label = tmp.substring(separatorPos + 1);
			if (codingSystem.length() == 0 || label.length() == 0) {
				continue;
			}
			m.put(codingSystem, label);
		}

		return m;
	}

	public static String formulateFullName(String lastName, String firstName,
			String middleName, String title) {
		StringBuilder fullName = new StringBuilder();
		// Placeholders are replaced in the order LAST, FIRST, MIDDLE, SUFFIX, with missing parts
		// left blank, and then whitespace collapses: format "FIRST MIDDLE LAST" with Ann, no
		// middle and Lee gives "Ann Lee".
		if ((USER_FULL_NAME_FORMAT != null) && (USER_FULL_NAME_FORMAT.length() != 0)) {
			String fullNameStr = USER_FULL_NAME_FORMAT;

			if ((lastName != null) && (lastName.length() > 0))
				fullNameStr = fullNameStr.replace("LAST", lastName);
			else
				fullNameStr = fullNameStr.replace("LAST", "");

			if ((firstName != null) && (firstName.length() > 0))
				fullNameStr = fullNameStr.replace("FIRST", firstName);
			else
				fullNameStr = fullNameStr.replace("FIRST", "");

			if ((middleName != null) && (middleName.length() > 0))
				fullNameStr = fullNameStr.replace("MIDDLE", middleName);
			else
				fullNameStr = fullNameStr.replace("MIDDLE", "");

			if ((title != null) && (title.length() > 0))
				fullNameStr = fullNameStr.replace("SUFFIX", title);
			else {
				fullNameStr = fullNameStr.replace("SUFFIX", "");
			}

			fullNameStr = fullNameStr.trim().replaceAll("\\s+", " ");
			fullName = new StringBuilder(fullNameStr);
		} else {
			// Without a format the layout is "last, first middle suffix". Middle and suffix appear
			// only with a first name, and a null last name is appended as the text "null".
			fullName.append(lastName);
			if ((firstName != null) && (firstName.length() > 0)) {
				fullName.append(",");
				fullName.append(' ').append(firstName);
				if ((middleName != null) && (middleName.length() > 0))
					fullName.append(' ').append(middleName);
				if ((title != null) && (title.length() > 0)) {
					fullName.append(' ').append(title);
				}
			}
		}
		return fullName.toString();
	}

	static {

		try {

			// The order matters: the managers are looked up first, and ORG_TYPES_STRING is read
			// before parseCodingSystem uses it. Any failure becomes ExceptionInInitializerError,
			// which leaves the class unusable.
			manager = ((OrganizationServicesManager) ServiceFactory
					.getService(OrganizationServicesManager.class));
			ldapManager = ((LdapServicesManager) ServiceFactory
					.getService(LdapServicesManager.class));

			WTProperties wtproperties = WTProperties.getLocalProperties();
			DEFAULT_ADMIN_DIRECTORY_USER = wtproperties
					.getProperty("wt.federation.org.defaultAdminDirectoryUser");

			DEFAULT_ANON_DIRECTORY_USER = wtproperties
					.getProperty("wt.federation.org.defaultAnonDirectoryUser");

			PJL_GROUP_SERVICE = wtproperties.getProperty(
					"wt.projmgmt.admin.groupJNDIAdapter", "");

			// Splits on commas and spaces, so "0141$A, 0060$B" gives two entries.
			StringTokenizer internalOrgIds = new StringTokenizer(
					wtproperties.getProperty("wt.org.InternalOrganizations",
							""), ", ");
			internalOrgIdSet = new HashSet<String>(
					internalOrgIds.countTokens());
			while (internalOrgIds.hasMoreTokens())
				internalOrgIdSet.add(internalOrgIds.nextToken());

			// Flag to bypass the check for illegal characters in
			// principal names
			PRINCIPAL_NAME_ILLEGAL_CHAR_CHECK_BYPASS = wtproperties
					.getProperty("wt.org.principalNameIllegalCharCheckBypass",
							false);

			// Restrict character set check for User password
			USER_PASSWORD_RESTRICT_CHAR_SET = wtproperties.getProperty(
					"wt.org.userPasswordRestrictCharset", false);

			ORG_TYPES_STRING = wtproperties.getProperty("wt.org.organizationTypes",
					"0141/CAGE_CODE,0060/DUNS_NUMBER,0026/ISO_6523");
			ORG_TYPES = parseCodingSystem();

			USER_FULL_NAME_FORMAT = wtproperties.getProperty("wt.org.userFullNameFormat", "");

		} catch (Throwable ex) {
			logger.error("", ex);
			throw new ExceptionInInitializerError(ex);
		}
	}

	// Filter Clause to exclude disabled users from the query results
	public static final String DISABLED_USER_PATTERN = "{" + WTUser.class.getName()
			+ ":*}";

	public static final String LEGACY_PENDING_USERS_DN_PATTERN = "ou=pendingusers";

	// Marker value for blank query criteria
	public static final String QUERY_CRITERIA_BLANK_VALUE = "QUERY_CRITERIA_BLANK_VALUE";

	/**
	 * Each thread gets its own empty set on first use, and its entries stay for that thread until
	 * removed; UNIQUENESSEXCEPTION_LOG_MONITOR below works the same way.
	 */
	protected static final ThreadLocal<HashSet<String>> USER_AUTHENTICATION_MONITOR  = new ThreadLocal< HashSet<String>>() {
		protected HashSet<String> initialValue() {
	     return  new HashSet<String>();}};
	     protected static final ThreadLocal<HashSet<String>> UNIQUENESSEXCEPTION_LOG_MONITOR  = new ThreadLocal< HashSet<String>>() {
	    		protected HashSet<String> initialValue() {
	    	    return  new HashSet<String>();}};
	/** Per method context flag telling whether organization display is
	 * enabled for the session user.
	 */
	static final MethodLocal<Boolean>   ORG_ENABLED =  new MethodLocal<Boolean>() {
	    // Computed on the first read in each method context, from the DISPLAY_ORGID preference for
	    // the session user in their organization or exchange container; an unset value or any
	    // exception gives false.
	    protected Boolean initialValue() {
	    	try {
	            WTUser  currentUser= (WTUser)SessionHelper.manager.getPrincipal();
	            WTContainerRef organizationRef = OrganizationServicesHelper
	    				.getOrganizationDisplayEnabledContainerRef(currentUser);
			    Boolean allowOrgDisplay =
			        (Boolean)PreferenceHelper.service.getValue(organizationRef, DISPLAY_ORGID,
			                              CLIENT_NAME, currentUser);
			    return allowOrgDisplay != null ? allowOrgDisplay.booleanValue():false;
	    	}catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    	return false;
	     }
	};
}
