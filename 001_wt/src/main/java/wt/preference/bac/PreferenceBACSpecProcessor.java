/*
 * Turns the preference section of a BAC spec into one collection spec and one raw collection spec
 * that carry the same containers, attributes and filter flag. Containers are gathered into one set
 * from the global container criteria, the exchange container, organization containers and
 * application containers, in that order. Name, category, client, user and exclude-instance
 * criteria become entries in a string-keyed attribute map. Both specs are appended to the caller's
 * lists, which are not cleared first.
 */
package wt.preference.bac;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.BACCollectionSvrHelper;
import com.ptc.windchill.bac.BACExportContext;
import com.ptc.windchill.bac.BACRawCollectionSpec;
import com.ptc.windchill.bac.CollectionCategory;
import com.ptc.windchill.bac.delegates.BACSpecProcessor;
import com.ptc.windchill.bac.specfile.jaxb.BACSpec;
import com.ptc.windchill.bac.specfile.jaxb.ExcludeInstance;
import com.ptc.windchill.bac.specfile.jaxb.Preference;
import com.ptc.windchill.bac.specfile.jaxb.WTUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.util.WTException;

public class PreferenceBACSpecProcessor implements BACSpecProcessor {

	private static Logger logger = LogR.getLogger(PreferenceBACSpecProcessor.class.getName());

	/**
	 * Creates the collection specs and raw collection specs from BAC spec for preferences.
	 * 
	 * @throws WTException
	 */
	@Override
	public void process(BACSpec spec, ArrayList<BACCollectionSpec> collectionSpecs,
			ArrayList<BACRawCollectionSpec> rawCollectionSpecs) throws WTException {
		logger.debug("Process Preferences Spec");
		// A container named by more than one source is held only once. The set is created as a
		// WTHashSet so the casts made when filling the specs hold.
		WTSet containers = new WTHashSet();
		Map<String, Object> collAttributes = new HashMap();

		Preference preference = spec.getPreference();
		// Add the containers from the GlobalContainer criteria
		WTHashSet globalContainers = BACExportContext.instance().getGlobalContainers();
		if (globalContainers != null) {
			containers.addAll(globalContainers);
			logger.debug(
					"Following Containers are added to the Preference specification from GlobalContainer criteria"
							+ containers);
		}
		// Each list criterion is stored only when non-empty, so an empty or null list leaves no
		// key in the map.
		List<String> names = preference.getName();
		if (names != null && !names.isEmpty()) {
			collAttributes.put("name", names);
		}
		List<String> categories = preference.getCategoryName();
		if (categories != null && !categories.isEmpty()) {
			collAttributes.put("categoryName", categories);
		}
		List<String> clients = preference.getClientName();
		if (clients != null && !clients.isEmpty()) {
			collAttributes.put("clientName", clients);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Preference Attributes " + collAttributes);
		}

		// Add the Exchange Container for Preferences
		if (preference.getExchangeContainer() != null) {
			// The presence of the exchange element alone adds the exchange container, and none of
			// its content is read.
			containers.add(WTContainerHelper.getExchangeRef());
			logger.debug("Exchange container being added in spec");
		}

		// Add organization container
		WTHashSet orgContainers = BACCollectionSvrHelper.getWCOrgContainers(preference.getOrganization());
		// Null or empty helper results add no containers.
		if (orgContainers != null && !orgContainers.isEmpty()) {
			containers.addAll(orgContainers);
		}

		// Add application containers
		WTHashSet appContainers = BACCollectionSvrHelper.getWCAppContainers(preference.getAppContainer());
		if (appContainers != null && !appContainers.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Following containers are added to the Preference spec." + containers);
			}
			containers.addAll(appContainers);
		}
		List<WTUser> specUser = preference.getUser();
		if (specUser != null && !specUser.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("User is being added to Spec");
			}
			// User criteria are stored twice: the persistable users under the name of the spec's
			// jaxb WTUser class, and the raw spec entries under SpecUsers.
			WTCollection userObjects = PreferenceCollectionHelper.getPersistableUsers(specUser);
			collAttributes.put(WTUser.class.getName(), userObjects);
			collAttributes.put("SpecUsers", specUser);
		}

		ExcludeInstance excludeInstances = preference.getExcludeInstances();
		if (excludeInstances != null) {
			logger.debug("Adding the Exclude Instance filter for collection");
			List<String> instanceTypeList = excludeInstances.getInstanceType();
			List<String> visibilityList = excludeInstances.getVisibility();
			// The flag is set whenever the element exists, even when both lists are null. Null
			// lists are stored as they are, which a HashMap allows.
			collAttributes.put("ExcludeInstances", Boolean.TRUE);
			collAttributes.put("ExcludeInstancesType", instanceTypeList);
			if (logger.isDebugEnabled() && instanceTypeList != null) {
				logger.debug("Excluding instances for Instancetypes:" + instanceTypeList);
			}
			collAttributes.put("ExcludeInstancesVisibility", visibilityList);
			if (logger.isDebugEnabled() && visibilityList != null) {
				logger.debug("Excluding instances for visibilities:" + visibilityList);
			}
		}

		boolean isFilterProvided = false;

		// Only name, category, client and user criteria count as a filter; containers and exclude
		// settings do not. Example: a spec giving only an organization and exclude rules yields
		// false, and one naming a single category yields true.
		if (!preference.getCategoryName().isEmpty() || !preference.getName().isEmpty()
				|| !preference.getClientName().isEmpty() || !preference.getUser().isEmpty()) {
			isFilterProvided = true;
		}

		// The raw spec below gets the same container set and attribute entries, so the two specs
		// differ only in their type.
		BACCollectionSpec sp = new BACCollectionSpec(CollectionCategory.PREFERENCE);
		sp.setContainers((WTHashSet) containers);
		sp.getAttributes().putAll(collAttributes);
		sp.setIsFilterProvided(isFilterProvided);

		BACRawCollectionSpec rawSpec = new BACRawCollectionSpec(CollectionCategory.PREFERENCE);
		rawSpec.setContainers((WTHashSet) containers);
		rawSpec.getAttributes().putAll(collAttributes);
		rawSpec.setIsFilterProvided(isFilterProvided);

		collectionSpecs.add(sp);
		rawCollectionSpecs.add(rawSpec);
	}
}
