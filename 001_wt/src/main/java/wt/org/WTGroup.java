/*
 * Represents a group principal whose name, distinguished name (dn) and attributes live in a
 * directory service, and whose membership is managed through OrganizationServicesHelper.manager.
 * The newWTGroup factories pick the service and dn, then fill the fields through initialize.
 * Getters and setters for description, dn and repository load the directory state lazily through
 * _inflate. mapAttributes copies raw directory values into fields, using per-service name maps
 * that getAttributeMap builds and caches in the static serviceMaps table. The identifier methods
 * build names such as "group/org" or "Group (qualifier)" from the owning container.
 */
package wt.org;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.access.NotAuthorizedException;
import wt.admin.AdministrativeDomain;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.log4j.LogR;
import wt.session.SessionHelper;
import wt.type.ConstraintFilterable;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

@GenAsPersistable(superClass = WTPrincipal.class, interfaces = { AdHocControlled.class, WTContained.class,
		ConstraintFilterable.class }, versions = { 8929811468740089592L, 1254554970577068071L }, properties = {
				@GeneratedProperty(name = "description", type = String.class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE), constraints = @PropertyConstraints(upperLimit = 4000)),
				@GeneratedProperty(name = "replicate", type = boolean.class, initialValue = "false") }, iconProperties = @IconProperties(standardIcon = "netmarkets/images/group.gif", openIcon = "netmarkets/images/group.gif"))
public class WTGroup extends _WTGroup {
	static final long serialVersionUID = 1;
	private static final Logger logger = LogR.getLogger(WTGroup.CLASSNAME);
	private static final String INTROSPECTION_RESOURCE = "wt.introspection.introspectionResource";
	protected static final long VERSION_50_UID = 1982862555841947010l;
	public static final String DESCRIPTION = "description";
	// ATTRIBUTE_NAMES, DIR_ATTRIBUTE_KEYS and DEFAULT_DIR_ATTRIBUTE_NAMES are parallel arrays:
	// index i of each describes the same field, and getAttributeMap relies on their lengths
	// matching.
	private static final String[] ATTRIBUTE_NAMES = { DESCRIPTION };
	private static final String[] DIR_ATTRIBUTE_KEYS = { "group.description" };
	private static final String[] DEFAULT_DIR_ATTRIBUTE_NAMES = { DESCRIPTION };
	public static final String ADDITIONAL_ATTRIBUTES = "additionalAttributes";
	// Service used whenever a caller passes no service, or the provider has no primary one; read
	// once in the static block below.
	private static String defaultAdapter;
	// Cache from service name to its attribute map, filled on first use by getAttributeMap and
	// shared by all instances.
	private static Hashtable serviceMaps = new Hashtable(2);
	private static boolean VERBOSE;
	// Field names handled explicitly; getFieldValueMap copies only holder attributes outside this
	// set in its second pass.
	private static HashSet attributeSet = new HashSet(ATTRIBUTE_NAMES.length);
	private static final String GROUP_ADDITIONAL_ATTRIBUTES = "group.attributes";
	static {
		for (int i = 0; i < ATTRIBUTE_NAMES.length; i++) {
			attributeSet.add(ATTRIBUTE_NAMES[i]);
		}
		// A failure here becomes ExceptionInInitializerError, so the class cannot load at all
		// without readable local properties.
		try {
			WTProperties prop = WTProperties.getLocalProperties();
			defaultAdapter = prop.getProperty("wt.federation.org.defaultAdapter");
			VERBOSE = prop.getProperty("wt.org.verbose", false);
		} catch (Throwable ex) {
			logger.error("", ex);
			throw new ExceptionInInitializerError(ex);
		}
	}

	// Reads streams written by older class versions, including the 5.0 layout
	@Override
	boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
			throws IOException, ClassNotFoundException {
		boolean success = true;

		// This literal equals VERSION_50_UID; that layout holds the superclass state followed only
		// by the description.
		if (readSerialVersionUID == 1982862555841947010l) {
			super_readExternal_WTGroup(input);
			description = (String) input.readObject();
		} else {
			// When the superclass part has already been consumed, an unknown UID cannot be
			// recovered here, so the stream is rejected.
			if (superDone) {
				throw new InvalidClassException(CLASSNAME,
						"Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID
								+ " local class externalizationVersionUID=" + 8929811468740089592L);
			}

			success = super_readVersion_WTGroup(this, input, readSerialVersionUID, false, false);

			// A stream that is not at the current version carries another version UID next; it is
			// read recursively with superDone true so the superclass part is not read twice.
			if (success && !passThrough && readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
				long nextVersionUID = input.readLong();
				readVersion(this, input, nextVersionUID, false, true);
			}
		}

		return success;
	}

	public static WTGroup newWTGroup(String name) throws WTException {
		WTGroup group = new WTGroup();
		group.initialize(name);
		return group;
	}

	@Override
	protected void initialize(String name) throws WTException {
		// Passes null dn and service so both are derived from the name and the default adapter.
		initialize(name, null, null);
	}

	public static WTGroup newWTGroup(String name, String dn, String service) throws WTException {
		WTGroup group = new WTGroup();
		group.initialize(name, dn, service);
		return group;
	}

	protected void initialize(String name, String dn, String service) throws WTException {
		try {
			// Resolution order: a missing service falls back to defaultAdapter; a missing dn is
			// derived from the name, which is then required; a given dn may override the service
			// with the one that owns it. Example: name "eng", dn null gives the dn returned by
			// getDnForName for this class and service.
			if (service == null) {
				service = defaultAdapter;
			}

			if (dn == null) {
				if (name == null) {
					throw new OrganizationServicesException(null, INTROSPECTION_RESOURCE, "22",
							new Object[] { "name" });
				}

				dn = OrganizationServicesHelper.manager.getDnForName(name, getClass(), service);
			} else {
				String dnService = OrganizationServicesHelper.manager.getDirectoryServiceOfDn(dn);

				if (dnService != null) {
					service = dnService;
				}
			}

			// The superclass is initialized with the final service before the setters run. The
			// object is not yet persistent, so setDn and setRepository skip their inflate step.
			super.initialize(service);

			if (name != null) {
				setName(name);
			}

			setDn(dn);
			setRepository(service);
			setAttributes(OrganizationServicesHelper.manager.createAttributeHolder());
		} catch (Exception ex) {
			// Checked failures other than WTException, such as directory errors, are wrapped so
			// callers see a single exception type.
			if (ex instanceof WTException) {
				throw (WTException) ex;
			}

			throw new WTException(ex);
		}
	}

	public static WTGroup newWTGroup(String name, DirectoryContextProvider provider)
			throws WTException {
		WTGroup group = new WTGroup();
		group.initialize(name, provider);
		return group;
	}

	protected void initialize(String name, DirectoryContextProvider provider)
			throws WTException {
		// The name is required here because it forms the dn's first component.
		if (name == null) {
			throw new OrganizationServicesException(null, INTROSPECTION_RESOURCE, "22", new Object[] { "name" });
		}

		String service = provider.getPrimaryService();

		if (service == null) {
			service = defaultAdapter;
		}

		// The unique-id attribute name comes from the service's configuration, with "cn" as the
		// default.
		String[] keyNames = { "group.uniqueIdAttribute" };
		String[] attributeNames = { "cn" };
		attributeNames = OrganizationServicesHelper.manager.translateAttributeNames(service, keyNames,
				attributeNames);

		// Example: with the default "cn", name "Eng" and creation base "ou=groups,o=x", the dn
		// becomes "cn=Eng,ou=groups,o=x"; special characters in the name are escaped first.
		String dn = attributeNames[0] + '=' + FederationUtilities.escapeDn(name) + ','
				+ provider.getCreationBase(service);

		// Because the dn is now set, the three-argument initialize takes its dn branch and may
		// replace the service with the dn's own directory service.
		initialize(name, dn, service);
	}

	@Override
	public String getBusinessType() {
		// Example: "wt.org.WTGroup" gives "WTGroup". With no dot, lastIndexOf returns -1, so the
		// whole name is returned.
		String className = getConceptualClassname();
		return className.substring(className.lastIndexOf(".") + 1);
	}

	public String getDescription() throws WTException {
		// Loads from the directory only when the description is unset and the group is not yet
		// inflated. A null description on an inflated group is returned as is.
		if ((this.description == null) && (!isInflated()))
			_inflate();
		return this.description;
	}

	public void setDescription(String description) throws WTException, WTPropertyVetoException {
		// Stored state is loaded before the assignment, so the new value is the last write and is
		// not overwritten by a later lazy load.
		if ((!isInflated()) && (PersistenceHelper.isPersistent(this))) {
			_inflate();
		}
		this.description = description;
	}

	@Override
	protected String getAdditionalAttributesKey() throws WTException {
		// Same key as GROUP_ADDITIONAL_ATTRIBUTES; it names the directory mapping for extra group
		// attributes.
		return "group.attributes";
	}

	@Override
	public void setDisabled(boolean disabled) throws WTException, WTPropertyVetoException {
		// Setting the current value again is a no-op and never reaches the superclass.
		if (disabled == isDisabled())
			return;
		super.setDisabled(disabled);
	}

	// Membership operations hold no local state; each call delegates to the organization services
	// manager with this group as the container.
	public boolean addMember(WTPrincipal principal) throws WTException {
		return OrganizationServicesHelper.manager.addMember(this, principal);
	}

	public WTPrincipal[] addMembers(WTPrincipal[] principals) throws WTException {
		return OrganizationServicesHelper.manager.addMembers(this, principals);
	}

	public boolean removeMember(WTPrincipal principal) throws WTException {
		return OrganizationServicesHelper.manager.removeMember(this, principal);
	}

	public boolean isMember(WTPrincipal principal) throws WTException {
		return OrganizationServicesHelper.manager.isMember(this, principal);
	}

	public Enumeration members() throws WTException {
		return OrganizationServicesHelper.manager.members(this);
	}

	public Enumeration parentGroups() throws WTException {
		return OrganizationServicesHelper.manager.parentGroups(this);
	}

	public Enumeration parentGroups(boolean deep) throws WTException {
		return OrganizationServicesHelper.manager.parentGroups(this, deep);
	}

	@Override
	public HashMap getAttributeMap(String service) throws WTException {
		// Returns the cached map for the service if present. Otherwise it builds a map from field
		// names ("name", "description", and "additionalAttributes" when configured) to that
		// service's directory attribute names.
		HashMap attributeMap = (HashMap) serviceMaps.get(service);

		if (attributeMap == null) {
			String[] keyNames = { "group.uniqueIdAttribute" };
			String[] nameAttributes = { "cn" };
			nameAttributes = OrganizationServicesHelper.manager.translateAttributeNames(service, keyNames,
					nameAttributes);

			// Each key in DIR_ATTRIBUTE_KEYS is translated for the service, falling back to the
			// default name at the same index.
			String[] dirAttributes = OrganizationServicesHelper.manager.translateAttributeNames(service,
					DIR_ATTRIBUTE_KEYS, DEFAULT_DIR_ATTRIBUTE_NAMES);

			attributeMap = new HashMap(ATTRIBUTE_NAMES.length);

			for (int i = 0; i < ATTRIBUTE_NAMES.length; i++) {
				attributeMap.put(ATTRIBUTE_NAMES[i], dirAttributes[i]);
			}

			attributeMap.put("name", nameAttributes[0]);

			try {
				// If this lookup throws, the map is still cached without "additionalAttributes",
				// and it is not looked up again for this service.
				String mapping = DirContext.getMapping(service, "group.attributes", null);

				if (mapping != null) {
					attributeMap.put("additionalAttributes", mapping);
				}
			} catch (Exception ex) {
				if (logger.isInfoEnabled()) {
					ex.printStackTrace();
				}
			}

			serviceMaps.put(service, attributeMap);
		}

		return attributeMap;
	}

	@Override
	public HashMap getFieldValueMap() throws WTException {
		// Every value is a String array. Name and description come from the getters, which may
		// trigger a lazy load, so they take precedence over holder values for the same keys.
		HashMap fieldValues = new HashMap(16);
		AttributeHolder holder = getAttributes();

		fieldValues.put("name", new String[] { getName() });
		fieldValues.put("description", new String[] { getDescription() });

		for (int i = 0; i < ATTRIBUTE_NAMES.length; i++) {
			String attrName = ATTRIBUTE_NAMES[i];
			Enumeration values = holder.getValues(attrName);

			if (!fieldValues.containsKey(attrName)) {
				// An attribute with no values is stored as a one-element array holding null, not
				// as an empty array.
				if (!values.hasMoreElements()) {
					fieldValues.put(attrName, new String[] { null });
				} else {
					ArrayList list = new ArrayList(1);

					while (values.hasMoreElements()) {
						list.add(values.nextElement());
					}

					fieldValues.put(attrName, list.toArray(new String[list.size()]));
				}
			}
		}

		Enumeration attrNames = holder.getAttrNames();

		while (attrNames.hasMoreElements()) {
			String attrName = (String) attrNames.nextElement();

			// Holder attributes outside attributeSet are copied with all their values, in
			// enumeration order.
			if (!attributeSet.contains(attrName)) {
				Enumeration values = holder.getValues(attrName);
				ArrayList list = new ArrayList(1);

				while (values.hasMoreElements()) {
					list.add(values.nextElement());
				}

				fieldValues.put(attrName, list.toArray(new String[list.size()]));
			}
		}

		return fieldValues;
	}

	@Override
	public void mapAttributes(HashMap directoryValues) throws WTException, WTPropertyVetoException {
		String repository = getRepository(false);
		HashMap attributeMap = getAttributeMap(repository);
		String originalKey;

		if (this.attributes == null) {
			this.attributes = OrganizationServicesHelper.manager.createAttributeHolder();
		}

		// keyNames maps each lowercased directory key back to its original spelling;
		// lowerCaseValues allows lookups without regard to case. Keys that differ only in case
		// collapse into one entry.
		HashMap keyNames = new HashMap(16);
		HashMap lowerCaseValues = new HashMap(directoryValues.size());
		Iterator iterator = directoryValues.keySet().iterator();

		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			String lowerKey = key.toLowerCase();

			lowerCaseValues.put(key.toLowerCase(), directoryValues.get(key));
			keyNames.put(lowerKey, key);
		}

		String nameAttribute = (String) attributeMap.get("name");
		Object[] values;

		// The directory attribute that holds the name for this service, matched without regard to
		// case.
		values = (Object[]) lowerCaseValues.get(nameAttribute.toLowerCase());
		Object dnName;
		String dn;
		int equalsIndex;
		int commaIndex;
		String currentName;

		if ((values != null) && (values.length > 0)) {
			currentName = getName();

			// An existing name is never overwritten; only a group with no name takes one from the
			// directory.
			if (currentName == null) {
				dn = getDn(false);
				// use the name in the dn attribute if available
				if (dn == null) {
					setName((String) values[0]);
				} else {
					dnName = (String) values[0];
					// With several name values, the value is taken from the dn's first component
					// when its attribute matches. Example: dn "cn=Eng,ou=g" with values
					// {"Engineering","Eng"} gives equalsIndex 2 and commaIndex 6, so the name is
					// "Eng".
					if (values.length > 1) { // multiple values
						equalsIndex = dn.indexOf('=');
						if (equalsIndex != -1 && dn.substring(0, equalsIndex).equalsIgnoreCase(nameAttribute)) {
							commaIndex = dn.indexOf(',', equalsIndex);
							dnName = (commaIndex == -1) ? dn.substring(equalsIndex + 1).trim()
									: dn.substring(equalsIndex + 1, commaIndex).trim();
						}
					}
					setName((String) dnName);
				}
			}
		}

		// Only the first description value is used; extra values are dropped here but still reach
		// the holder below.
		values = (Object[]) lowerCaseValues.get(((String) attributeMap.get("description")).toLowerCase());

		if ((values != null) && (values.length > 0)) {
			setDescription((String) values[0]);
		}

		mapAdditionalAttributes(attributeMap, keyNames, lowerCaseValues);

		// Each directory key with at least one value, except "object" in any case, replaces its
		// holder entry under the original spelling, so name and description are also kept in the
		// holder.
		iterator = keyNames.values().iterator();

		while (iterator.hasNext()) {
			originalKey = (String) iterator.next();
			Object[] originalValues = (Object[]) directoryValues.get(originalKey);

			if (originalKey.equalsIgnoreCase("object"))
				continue;
			if ((originalValues == null) || (originalValues.length <= 0))
				continue;
			this.attributes.removeAttribute(originalKey);
			_updateAttributeHolder(originalKey, originalValues);
		}

		// Marks the group as loaded, so the lazy getters stop calling _inflate.
		setInflated(true);
	}

	@Override
	protected void copyAttributes(WTPrincipal principal) throws WTException, WTPropertyVetoException {
		// The target shares this group's holder object rather than receiving a copy. The target
		// must be a WTGroup, or the casts below fail.
		principal.setInflated(isInflated());
		((WTGroup) principal).description = this.description;
		((WTGroup) principal).attributes = this.attributes;
	}

	@Override
	boolean readVersion8929811468740089592L(ObjectInput input, long readSerialVersionUID, boolean superDone)
			throws IOException, ClassNotFoundException {
		// Field read order must match the order in which this version was written; the superclass
		// part comes first unless a caller has already read it.
		if (!superDone)
			super_readExternal_WTGroup(input);
		this.containerReference = ((WTContainerRef) input.readObject());
		this.description = ((String) input.readObject());
		this.entrySet = ((AclEntrySet) input.readObject());
		this.replicate = input.readBoolean();

		return true;
	}

	// Same as the previous layout, but with the internal flag read before replicate.
	boolean readVersion1254554970577068071L(ObjectInput input, long readSerialVersionUID, boolean superDone)
			throws IOException, ClassNotFoundException {
		if (!superDone)
			super_readExternal_WTGroup(input);
		this.containerReference = ((WTContainerRef) input.readObject());
		this.description = ((String) input.readObject());
		this.entrySet = ((AclEntrySet) input.readObject());
		this.internal = input.readBoolean();
		this.replicate = input.readBoolean();

		return true;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hashing are both left to the superclass, so the two stay consistent with
		// each other.
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	public Enumeration validParticipantsInOrganization() throws WTException {
		// Collects the members of member groups whose domain container is team-managed and not
		// marked for deletion. Direct members that are not groups are not added, and duplicates
		// are dropped by a linear contains check.
		ObjectVector participants = new ObjectVector();
		Enumeration memberEnum = OrganizationServicesHelper.manager.members(this, false);

		while (memberEnum.hasMoreElements()) {
			WTPrincipal member = (WTPrincipal) memberEnum.nextElement();

			if (member instanceof WTGroup) {
				// A member group's container is found through its administrative domain, not its
				// container reference.
				WTContainer container = ((AdministrativeDomain) member.getDomainRef().getObject())
						.getContainer();

				if ((container instanceof ContainerTeamManaged)
						&& (container.getPersistInfo().getMarkForDelete() == 0L)) {
					Enumeration groupMembers = OrganizationServicesHelper.manager
							.members((WTGroup) member);

					while (groupMembers.hasMoreElements()) {
						WTPrincipal groupMember = (WTPrincipal) groupMembers.nextElement();

						if (!participants.contains(groupMember))
							participants.addElement(groupMember);
					}
				}
			}
		}
		return participants.elements();
	}

	@Override
	public String toString() {
		// Stored details are printed only for inflated groups, so building the string never
		// triggers a directory load. Any failure cuts the detail lines short without an error.
		StringBuffer buffer = new StringBuffer();
		buffer.append("Group\n");
		buffer.append("\tname = " + getName() + "\n");
		buffer.append("\tinflated = " + isInflated() + "\n");

		if (isInflated()) {
			try {
				buffer.append("\tdisabled = " + isDisabled() + "\n");
				buffer.append("\trepository = " + getRepository() + "\n");
				buffer.append("\tdescription = " + getDescription() + "\n");
				buffer.append("\tinternal = " + isInternal() + "\n");

				// An identifier is shown only for internal groups that have one; any other group
				// prints null.
				if ((!isInternal()) || (getPersistInfo().getObjectIdentifier() == null)) {
					buffer.append("\tidentifier = null \n");
				} else {
					buffer.append("\tidentifier = " + getPersistInfo().getObjectIdentifier().toString()
							+ "\n");
				}
			} catch (Exception ex) {
			}
		}
		buffer.append("\trepairNeeded = " + (isRepairNeeded() ? "true\n" : "false\n"));

		return buffer.toString();
	}

	@Override
	public String getDn() {
		// Internal groups report no dn even if one is stored. Other groups load only when the dn
		// is missing and they are not yet inflated.
		if (isInternal())
			return null;
		if ((getDn(false) == null) && (!isInflated())) {
			_inflate();
		}
		return super.getDn();
	}

	@Override
	public void setDn(String dn) {
		if ((!isInflated()) && (PersistenceHelper.isPersistent(this))) {
			_inflate();
		}
		super.setDn(dn);
	}

	@Override
	public String getRepository() {
		// Same rule as getDn: internal groups have no repository.
		if (isInternal())
			return null;
		if ((getRepository(false) == null) && (!isInflated())) {
			_inflate();
		}
		return super.getRepository();
	}

	@Override
	public void setRepository(String repository) {
		if ((!isInflated()) && (PersistenceHelper.isPersistent(this))) {
			_inflate();
		}
		super.setRepository(repository);
	}

	// Wraps failures in an unchecked exception because getters such as getDn and getRepository
	// declare no checked exceptions.
	private void _inflate() {
		try {
			WTGroup inflated = (WTGroup) super.inflate();

			if (inflated != null);
		} catch (Exception ex) {
			if (ex instanceof WTRuntimeException) {
				throw ((WTRuntimeException) ex);
			}

			throw new WTRuntimeException(ex);
		}
	}

	@Override
	public WTPrincipal cloneNonPersistableLDAP(WTPrincipal source, WTPrincipal target)
			throws WTException {
		// The superclass performs the copy; the given target is returned as a WTGroup.
		super.cloneNonPersistableLDAP(source, target);
		WTGroup sourceGroup = (WTGroup) source;
		WTGroup targetGroup = (WTGroup) target;
		if (sourceGroup.isInflated()) {
		}
		return targetGroup;
	}

	@Override
	public void setAllOtherPersistInfo(WTPrincipal principal) {
		// Does nothing for null or non-group principals. The access entry set is taken from the
		// other group only when this one has none.
		if ((principal == null) || (!(principal instanceof WTGroup)))
			return;
		super.setAllOtherPersistInfo(principal);
		if (entrySet == null) {
			entrySet = ((WTGroup) principal).entrySet;
		}

		if (new Boolean(internal) == null) {
			internal = ((WTGroup) principal).internal;
		}

		if (new Boolean(replicate) == null) {
			replicate = ((WTGroup) principal).replicate;
		}
	}

	public String getContainerPath() throws WTException {
		// Turns the container reference into a path string; getPrincipalIdentifier appends it for
		// team-managed groups.
		return WTContainerHelper.getPath(this.containerReference);
	}

	@Override
	public String getPrincipalIdentifier() throws WTException {
		// Organizations use the superclass identifier rather than the container-based form.
		if (this instanceof WTOrganization) {
			return super.getPrincipalIdentifier();
		}

		String identifier = null;

		// Internal groups are named by their container: "name/Site" for the exchange container,
		// "name/<org name>" for an organization, and "name/<team>/<container path>" for
		// team-managed containers. Any other container type leaves the result null. Other groups
		// use their dn.
		if (internal) {
			WTContainer container = null;
			container = (WTContainer) getContainerReference().getObject();

			if (container instanceof ExchangeContainer) {
				identifier = getName() + "/" + "Site";
			} else if (container instanceof OrgContainer) {
				String orgName = ((OrgContainer) container).getOrganizationName();
				identifier = getName() + "/" + orgName;
			} else if (container instanceof ContainerTeamManaged) {
				String teamName = ContainerTeamHelper.service
						.getContainerTeam((ContainerTeamManaged) container).getName();
				identifier = getName() + "/" + teamName + "/" + getContainerPath();
			}
		} else {
			identifier = getDn();
		}

		return identifier;
	}

	@Override
	public String getUniqueDisplayIdentifier() throws WTException {

		String identifier = null;

		if (logger.isDebugEnabled()) {
			logger.debug("getUniqueDisplayIdentifier: for principal <" + this + ">");
		}
		// A caller who cannot read the group gets only the secured-information message, with no
		// display name.
		if (!AccessControlHelper.manager.hasAccess(this, AccessPermission.READ)) {
			identifier = getSecuredInformationMessageInSessionLocale();
		} else {
			String qualifier = null;
			WTContainer container = null;
			int secured = 0;
			WTContainerRef containerRef = getContainerReference();
			if (logger.isDebugEnabled()) {
				logger.debug("getUniqueDisplayIdentifier: conRef is <" + containerRef + ">");
			}
			// With no container reference, container stays null and the qualifier is chosen by the
			// branches below. Without read access to the container, the qualifier becomes the
			// secured message and secured is set.
			if (containerRef != null) {
				if (AccessControlHelper.manager.hasAccess(containerRef, AccessPermission.READ)) {
					container = (WTContainer) getContainerReference().getObject();
					if (logger.isDebugEnabled()) {
						logger.debug("getUniqueDisplayIdentifier: container is <" + container + ">");
					}
				} else {
					qualifier = getSecuredInformationMessageInSessionLocale();
					secured = 1;
				}
			}

			String displayName = ContainerTeamHelper.getDisplayName(this, SessionHelper.getLocale());

			if (logger.isDebugEnabled()) {
				logger.debug("getUniqueDisplayIdentifier: internal is <" + this.internal + ">");
			}
			// Internal groups are qualified by container type: the site label, the shared team's
			// identity (or the org name when there is no shared team), or the team or container
			// name.
			if (this.internal) {
				if (container != null)
					if ((container instanceof ExchangeContainer)) {
						qualifier = getSiteLabelInSessionLocale();
					} else if ((container instanceof OrgContainer)) {
						ContainerTeam team = ContainerTeamHelper.service
								.findSharedContainerTeamForGroup(this, (OrgContainer) container);

						if (logger.isDebugEnabled()) {
							logger.debug("getUniqueDisplayIdentifier: team is <" + team + ">");
						}
						if (team != null) {
							if (AccessControlHelper.manager.hasAccess(team, AccessPermission.READ)) {
								qualifier = team.getIdentity();
							} else {
								qualifier = getSecuredInformationMessageInSessionLocale();
								secured = 1;
							}
						} else {
							qualifier = ((OrgContainer) container).getOrganizationName();
						}
					} else if ((container instanceof ContainerTeamManaged)) {
						// Audit of access denials is suspended only around the team lookup. The
						// finally block always re-enables it, so the two calls must stay paired.
						AccessControlServerHelper.disableNotAuthorizedAudit();
						try {
							ContainerTeam team = ContainerTeamHelper.service
									.getContainerTeam((ContainerTeamManaged) container);

							if (logger.isDebugEnabled()) {
								logger.debug("getUniqueDisplayIdentifier: team is <" + team + ">");
							}
							if (team != null) {
								qualifier = team.getName();
							} else {
								qualifier = ((ContainerTeamManaged) container).getContainerName();
								if (logger.isDebugEnabled()) {
									logger.debug("getUniqueDisplayIdentifier: using container name <" + qualifier
											+ "> instead of Team name");
								}
							}
						} catch (WTRuntimeException e) {
							// Only a nested NotAuthorizedException switches to the secured
							// message; other runtime failures leave the qualifier as it was.
							if ((e.getNestedThrowable() instanceof NotAuthorizedException)) {
								qualifier = getSecuredInformationMessageInSessionLocale();
								secured = 1;
							}
						} finally {
							AccessControlServerHelper.reenableNotAuthorizedAudit();
						}
					}
			} else if (container != null) {
				if ((container instanceof OrgContainer)) {
					qualifier = ((OrgContainer) container).getOrganizationName();
				} else {
					qualifier = getSiteLabelInSessionLocale();
				}
			} else if (secured == 0) {
				AccessControlServerHelper.disableNotAuthorizedAudit();
				try {
					WTOrganization organization = OrganizationServicesHelper.manager
							.getOrganization(this);

					if (organization == null)
						qualifier = getSiteLabelInSessionLocale();
					else {
						qualifier = organization.getName();
					}
				} catch (WTRuntimeException e) {
					if ((e.getNestedThrowable() instanceof NotAuthorizedException)) {
						qualifier = getSecuredInformationMessageInSessionLocale();
						secured = 1;
					}
				} finally {
					AccessControlServerHelper.reenableNotAuthorizedAudit();
				}
			}
			// A secured qualifier is appended after a space; otherwise it goes in parentheses.
			// Example: "Engineers (Site)".
			if (secured != 0)
				identifier = displayName + " " + qualifier;
			else {
				identifier = displayName + " (" + qualifier + ")";
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("getUniqueDisplayIdentifier: returning <" + identifier + ">");
		}
		return identifier;
	}
}
