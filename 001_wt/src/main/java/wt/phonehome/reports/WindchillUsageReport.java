package wt.phonehome.reports;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.audit.LicenseUsageInfo;
import wt.audit.StandardAuditService;
import wt.facade.esi.ESIFacade;
import wt.facade.mpmlink.MPMLinkFacade;
import wt.log4j.LogR;
import wt.org.LicenseGroupHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.phonehome.PhoneHomePreferences;
import wt.phonehome.reports.elements.LicenseGroup;
import wt.phonehome.reports.elements.LicenseGroupUsage;
import wt.phonehome.reports.elements.LicenseGroups;
import wt.phonehome.reports.elements.MESLicense;
import wt.phonehome.reports.elements.PLMConnectorServerLicense;
import wt.phonehome.reports.elements.ProficyLicense;
import wt.phonehome.reports.elements.Usage;
import wt.phonehome.reports.elements.WindchillUsage;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceHelper;
import wt.util.WTException;
import wt.util.WTProperties;

@SuppressWarnings("unused")
public class WindchillUsageReport {

	private static final Logger logger = LogR.getLogger(WindchillUsageReport.class
			.getName());
	private static final long DAY_IN_MILLIS = 86400000;
	private static final String ALL_GROUP_NAME = "All";

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// Variables

	private int licenseGroupIDIndex = 1;
	private final Map<String, String> licenseGroupIDMap = new HashMap<String, String>();
	private Long startDate;
	private Long endDate;
	
	
	// /////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	/**
	 * WindchillUsageReport - constructor that does nothing
	 */
	public WindchillUsageReport() {

	}

	
	// /////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	/**
	 * Allows a start and end date to be specified for the usage report.
	 * 
	 * @param startDate
	 * @param endDate
	 */
	public WindchillUsageReport(long startDate,
			long endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	
	// /////////////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	/**
	 * This method will create the WindchillUsage root element and its children elements.
	 * 
	 * @return WindchillUsage - the usage element containing all of the children elements
	 */
	public WindchillUsage createReport() {
		WindchillUsage usage = new WindchillUsage();
		// The registered user count is sent to createLicenseGroupElements, which does not use it.
		int totalRegisteredUsers = setNumberOfUsersAttributes(usage);
		usage.setLicenseGroups(new LicenseGroups(
				createLicenseGroupElements(totalRegisteredUsers)));
		List<LicenseGroupUsage> licenseGroupUsageList = new ArrayList<LicenseGroupUsage>();
		licenseGroupUsageList.add(createUsageElementsForAllGroup());
		usage.setLicenseGroupUsages(licenseGroupUsageList);
		usage.setPlmConnectorServerLicense(createPlmConnectorServerLicense());

		// Proficy and MES licenses are reported only when both facades are installed; otherwise
		// they stay unset.
		if (MPMLinkFacade.isInstalled() && ESIFacade.isInstalled()) {

				// The casts match the names: each name gives its own license type, and any other
				// name returns null.
				usage.setProficyLicense((ProficyLicense) createProficyOrMesLicense("com.ptc.windchill.esi.WindchillProficyIntegration"));
				usage.setMesLicense((MESLicense)createProficyOrMesLicense("com.ptc.windchill.esi.WindchillMESIntegration"));
		}

		return usage;
	}

	
	// /////////////////////////////////////////////////////////////////////////////////////////////
	// Private Methods
	/**
	 * Return the total number of registered users and set the attribute values in the usage element.
	 * 
	 * @param usage - element being used to report
	 * @return totalRegisteredUsers - int of the number of total registered users
	 */
	private int setNumberOfUsersAttributes(WindchillUsage usage) {
		FindNumberOfUsers numUsers = new FindNumberOfUsers();
		numUsers.lookupUsers();
		int totalRegisteredUsers = numUsers.getRegisteredUsers();

		usage.setRegisteredUserCount(numUsers.getRegisteredUsers());

		usage.setDeactiveatedUserCount(numUsers.getDisabledUsers());
		if (logger.isDebugEnabled()) {
			logger.debug("Number of registered users found: "
					+ totalRegisteredUsers);
			logger.debug("Number of deactivated users found: "
					+ numUsers.getDisabledUsers());
		}
		return totalRegisteredUsers;
	}

	
	/**
	 * find the usage stats for the all group.
	 * 
	 * @return
	 */
	private LicenseGroupUsage createUsageElementsForAllGroup() {
		LicenseGroupUsage allUsage = new LicenseGroupUsage();
		// This lookup depends on createLicenseGroupElements having run first; only names added by
		// createGroup are in the map, otherwise the ID ref is null.
		allUsage.setLicenseGroupIdRef(licenseGroupIDMap.get(ALL_GROUP_NAME));

		StandardAuditService auditService = null;
		Vector auditRecords = null;

		// while for most cases the period will be the same as the phone home
		// period
		// on the preference, if startDate and endDate are specified,
		// We have to compute it

		PhoneHomePreferences phoneHomePrefs = new PhoneHomePreferences();
		int period;

		if (startDate != null && endDate != null) {
			// Whole days between the two dates; the division truncates, so a range of 1.5 days
			// gives a period of 1.
			period = (int) ((endDate - startDate) / DAY_IN_MILLIS);
		} else {
			// Without both dates, the period comes from the phone home frequency preference.
			period = phoneHomePrefs.getFrequencyNumberOfDays();
		}

		allUsage.setPeriod(period);

		// Midnight local time is computed by clearing both hour fields and AM_PM, so a 12-hour
		// field left set cannot shift the result.
		Calendar currentDate = new GregorianCalendar();
		currentDate.setTime(new Date());
		currentDate.set(Calendar.HOUR_OF_DAY, 0);
		currentDate.set(Calendar.HOUR, 0);
		currentDate.set(Calendar.AM_PM, 0);
		currentDate.set(Calendar.MINUTE, 0);
		currentDate.set(Calendar.SECOND, 0);
		currentDate.set(Calendar.MILLISECOND, 0);

		// Moving to the next midnight makes the window end after today, so today's usage is
		// included. For example, a period of 7 gives the last seven full days through today.
		currentDate.set(Calendar.DAY_OF_YEAR,
				currentDate.get(Calendar.DAY_OF_YEAR) + 1);

		// The multiplication is done in long because DAY_IN_MILLIS is long, so large periods do
		// not overflow int.
		Timestamp startTime = new Timestamp(currentDate.getTimeInMillis()
				- (period * DAY_IN_MILLIS));
		Timestamp endTime = new Timestamp(currentDate.getTimeInMillis());
		if (startDate != null && endDate != null) {
			startTime = new Timestamp(startDate);
			endTime = new Timestamp(endDate);
		}

		try {
			auditService = StandardAuditService.newStandardAuditService();
		} catch (WTException e) {
			logger.error("Could not find the audit usage information",e);
		}

		// If the audit service or the query fails, no usages are set and the All group still
		// reports its ID and period.
		if (auditService != null) {
			try {
				// the first argument selects the kind of usage to report
				auditRecords = auditService.getOrganizationOrLicenseUsage(
						3, startTime, endTime,
						null, false);

			} catch (WTException e) {
				logger.error("Could not find the audit usage information",e);
			}
		}

		if (auditRecords != null) {
			// we need to convert them to our values
			// then add to the license group usage list

			List<Usage> usageList = new ArrayList<Usage>();

			Iterator<LicenseUsageInfo> it = auditRecords.iterator();

			while (it.hasNext()) {

				LicenseUsageInfo luInfo = (LicenseUsageInfo) it.next();

				Usage u = new Usage();
				u.setDate(luInfo.getTimeframe());
				u.setUserCount(luInfo.getUsers());
				usageList.add(u);

			}

			allUsage.setUsages(usageList);

		}

		return allUsage;
	}

	
	
	/**
	 * This method does a "lookup" that will return a list of actual windchill license groups,
	 * followed by the license groups listed by LicenseGroupLookup.
	 * 
	 * A running index is kept on the license groups.  Each license group has a complex attribute
	 * of license group ID.
	 * 
	 * @param totalRegisteredUsers
	 * @return List<LicenseGroup> - list of license group elements for reporting
	 */
	private List<LicenseGroup> createLicenseGroupElements(
			int totalRegisteredUsers) {

		List<LicenseGroup> licenseGroupElemList = new ArrayList<LicenseGroup>();
		LicenseGroup group;
		String licenseGroupName = null;

		// first do the real one from Windchill

		try {
			Map ld = LicenseGroupHelper.getAllLicenseGroupMemberCounts();

			// The key set is raw because the helper returns an untyped Map; keys are cast to
			// wt.org.LicenseGroups and values to Integer.
			Set<wt.org.LicenseGroups> keys = ld.keySet();
			Iterator it = keys.iterator();

			while (it.hasNext()) {

				wt.org.LicenseGroups key = (wt.org.LicenseGroups) it.next();

				group = createGroup(key.name, ((Integer) ld.get(key))
						.intValue());
				licenseGroupElemList.add(group);
			}

		} catch (WTException e) {

			// When the group counts cannot be read, the real groups are left out and only the
			// listed ones are reported.
			e.printStackTrace();
		}

		// now do the hard coded ones
		Iterator<String> it = LicenseGroupLookup.getListOfLicenseGroups().iterator();
		while (it.hasNext()) {
			licenseGroupName = (String) it.next();
			group = createLicenseGroup(licenseGroupName);
			licenseGroupElemList.add(group);
		}

		return licenseGroupElemList;
	}

	
	/**
	 * This creates a license group element to report.
	 * 
	 * @param licenseGroupName
	 * @param licenseGroupCount
	 * @return LicenseGroup - license group element to report
	 */
	private LicenseGroup createGroup(String licenseGroupName,
			int licenseGroupCount) {
		LicenseGroup group = new LicenseGroup();
		group.setName(licenseGroupName);
		group.setUserCount(licenseGroupCount);
		// IDs run LG1, LG2, and so on, in creation order, shared with createLicenseGroup, so every
		// group in one report gets a distinct ID.
		group.setId("LG" + licenseGroupIDIndex++);
		// A repeated name replaces the earlier mapping, so the map keeps only the last ID for that
		// name.
		licenseGroupIDMap.put(licenseGroupName, group.getId());
		return group;
	}

	
	/**
	 * This method will return a PLM Connector license element from the local properties.
	 * 
	 * @return PLMConnectorServerLicense plmConnectorLicense
	 */
	private PLMConnectorServerLicense createPlmConnectorServerLicense() {
		PLMConnectorServerLicense plmConnectorLicense = new PLMConnectorServerLicense();
		String plmConnectorLicenseName = "com.ptc.windchill.PLMConnectorServerImportablePackage";
		String propValue = null;
		try {
			propValue = (String) WTProperties.getLocalProperties().get(
					plmConnectorLicenseName);
			// A property that is not set is reported as "false", the same as a read failure.
			if (propValue == null) {
				propValue = "false";
			}
			plmConnectorLicense.addProperty(plmConnectorLicenseName, propValue);
		} catch (IOException e) {
			// Should never get here but just in case.
			logger.warn("Could not find the " + plmConnectorLicenseName
					+ " setting");
			if (logger.isTraceEnabled()) {
				logger.trace(e.getLocalizedMessage(), e);
			}
			plmConnectorLicense.addProperty(plmConnectorLicenseName, "false");
		}

		return plmConnectorLicense;
	}

	
	/**
	 * This method will return a custom license group which is different than a group in the group manager.
	 * A running group index is kept as well.
	 * 
	 * @param licenseGroupName - name of the license group
	 * @return LicenseGroup - license group element for reporting
	 */
	private LicenseGroup createLicenseGroup(String licenseGroupName) {
		LicenseGroup licenseGroupElem = new LicenseGroup();
		licenseGroupElem.setName(licenseGroupName);
		// Groups made here take an ID but are not put in licenseGroupIDMap, so no usage entry can
		// refer to them.
		licenseGroupElem.setId("LG" + licenseGroupIDIndex++);
		try {
			WTGroup group = WTGroup.newWTGroup(licenseGroupName);

			Enumeration users = OrganizationServicesHelper.manager
					.members(group);
			int userCount = 0;
			while (users.hasMoreElements()) {
				users.nextElement();
				userCount++;
			}
			licenseGroupElem.setUserCount(userCount);

		} catch (WTException e) {
			logger
					.error("Could not find the number of users in the group "
							+ licenseGroupName
							+ ".  Setting user count to -1");
			// Should never get here but just in case.
			if (logger.isDebugEnabled()) {
				logger
						.debug(e.getLocalizedMessage(), e);
			}
			// A count of -1 marks a group whose members could not be read, unlike a real zero.
			licenseGroupElem.setUserCount(-1);
		}
		return licenseGroupElem;
	}

	private Object createProficyOrMesLicense(String licenseName) {
		String propValue = "false";
		Set<PreferenceDefinition> buildPrefs = new HashSet<PreferenceDefinition>();
		BuildPreferenceElements buildElements = null;
		PreferenceDefinition pd = null;

		if ("com.ptc.windchill.esi.WindchillProficyIntegration".equals(licenseName)) {
			
			ProficyLicense proficyLicense = new ProficyLicense();

		try {
			buildElements = new BuildPreferenceElements();
			buildPrefs = buildElements.getPreferenceDefinitions();
			Iterator<PreferenceDefinition> it = buildPrefs.iterator();
			while (it.hasNext()) {
				pd = (PreferenceDefinition) it.next();
				// The value is read at the "WINDCHILL" level and stays "false" when no definition
				// has the name. If several match, the last one wins.
				if (licenseName.equals(pd.getName())) {
					propValue = PreferenceHelper.service.getValue(pd.getName(), "WINDCHILL").toString();
				}
			}
			proficyLicense.addProperty(licenseName,propValue);
		}catch (WTException e) {
			// Should never get here but just in case.
			logger.warn("Could not find the "
					+ licenseName);
			if (logger.isTraceEnabled()) {
				logger.trace(e.getLocalizedMessage(), e);
			}
			proficyLicense.addProperty(licenseName, "false");
		}
		
		return proficyLicense;
		}
		if ("com.ptc.windchill.esi.WindchillMESIntegration".equals(licenseName)) {
			
			MESLicense mesLicense = new MESLicense();

		try {
			buildElements = new BuildPreferenceElements();
			buildPrefs = buildElements.getPreferenceDefinitions();
			Iterator<PreferenceDefinition> it = buildPrefs.iterator();
			while (it.hasNext()) {
				pd = (PreferenceDefinition) it.next();
				if (licenseName.equals(pd.getName())) {
					propValue = PreferenceHelper.service.getValue(pd.getName(), "WINDCHILL").toString();
				}
			}
			mesLicense.addProperty(licenseName,propValue);
		}catch (WTException e) {
			// Should never get here but just in case.
			logger.warn("Could not find the "
					+ licenseName);
			if (logger.isTraceEnabled()) {
				logger.trace(e.getLocalizedMessage(), e);
			}
			mesLicense.addProperty(licenseName, "false");
		}
		
		return mesLicense;
		}
		
		return null;
	}
}
