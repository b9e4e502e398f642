/*
 * Loads team templates, teams and their role mappings from load-file rows. Each public method
 * handles one row type and returns true on success, or false after printing a message. The Begin
 * methods build and save a TeamTemplate or Team and keep it in the LoadServerHelper cache under a
 * fixed key. The role-holder methods read the current object from that cache and add role,
 * actor-role or principal mappings to it, and the End methods take it out of the cache. Rows must
 * therefore arrive as Begin, mapping rows, End; a mapping row with nothing cached fails. Values
 * come from the Attributes and HashedValues tables through the private getters at the end.
 */
package wt.team;

import java.beans.PropertyVetoException;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministeredHelper;
import wt.fc.PersistenceHelper;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleException;
import wt.lifecycle.LoadLifeCycle;
import wt.lifecycle.PhaseTemplate;
import wt.load.LoadServerHelper;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.project.ActorRole;
import wt.project.Role;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class LoadTeam {

    /**
     * Read from wt.server.verboseServer with a default of false; when true, the static block
     * raises the logger to DEBUG.
     */
    private static final boolean VERBOSE;

	/**
	 * Bundle for RESOURCE in the context locale; it supplies the messages "72", "73", "74" and
	 * "173" printed when the expected object is not cached.
	 */
	private static final ResourceBundle rb;

	/**
	 * Name of the system domain from wt.admin.systemDomain, default "System"; prefixed with
	 * FOLDER_SEPARATOR it gives the fallback path used by getFolder and getDomain, for example
	 * "/System" when the property is unset.
	 */
	private static final String SYSTEM_CABINET;

	private static final String FOLDER_SEPARATOR;

	// resource bundle for localized messages
	private static final String RESOURCE = "wt.lifecycle.lifecycleResource";

	private static WTContainerRef containerContext = null;

	private static final Logger logger = LogR.getLogger(LoadTeam.class.getName());

	// cache key fields
	private static String CACHE_CURRENTTEAM = "Cache Team";
	/**
	 * Cache keys shared by all row methods. Each key holds the current object from a Begin row
	 * until its End row clears it, and the role-holder methods check them in the order phase
	 * template, team template, team.
	 */
	private static String CACHE_CURRENTTEAMTEMPLATE = "Cache TeamTemplate";
	/**
	 * Only read in this class, by the role-holder methods, which try it before the team template
	 * and team keys.
	 */
	private static String CACHE_CURRENTPT = "Cache CurrentPhaseTemplate";

	static {
		// Any failure while reading properties or loading the bundle becomes an
		// ExceptionInInitializerError, so the class fails to initialize and later uses of it fail
		// too.
		try {
			WTProperties wtProperties = WTProperties.getLocalProperties();

			VERBOSE = wtProperties.getProperty("wt.server.verboseServer", false);

			// initialize static fields
			SYSTEM_CABINET = wtProperties.getProperty("wt.admin.systemDomain", "System");
			FOLDER_SEPARATOR = String.valueOf('/');
			WTContext wtContext = WTContext.getContext();

			rb = ResourceBundle.getBundle(RESOURCE, wtContext.getLocale());

            if (VERBOSE) {
            	// The level is set only when debug is not already enabled, so a finer level that
            	// is already configured is kept.
            	if (!logger.isDebugEnabled()) {
            		logger.setLevel(Level.DEBUG);
            	}
            }

		}
		catch (Throwable ex)  {
			logger.error("Error initializing " + LoadLifeCycle.class.getName(), ex);
			throw new ExceptionInInitializerError(ex);
		}
	}
	/**
	 * Row entry point without a container: it passes null, so the container is resolved from the
	 * row's "container" value.
	 */
	public static boolean createTeamTemplateBegin(Hashtable Attributes, Hashtable HashedValues, Vector HeldElements) {

		logger.debug("\n+++Beginning createTeamTemplateBegin");

		return createTeamTemplateBegin(Attributes, HashedValues, HeldElements, null);
	}

    /**
     * Builds, saves and caches a TeamTemplate. Name and description are optional, and enabled
     * defaults to true. folderLocation is read as required, but an absent value falls back to the
     * system path, and a folder that cannot be resolved ends the row with false.
     */
    public static boolean createTeamTemplateBegin(Hashtable Attributes, Hashtable HashedValues,
												  Vector HeldElements, WTContainerRef containerContext)  {

		logger.debug("\n+++Beginning createTeamTemplateBegin");

		TeamTemplate template = null;

		try {
			// A container supplied by the caller is used as given; only a null one is resolved
			// from the row.
			WTContainerRef container = containerContext;

			//  attempt to resolve the target container for the object
			if (container == null) {
				container = LoadServerHelper.getTargetContainer(HashedValues, "container");
			}

			// get the identity of the team template (0 = required, 1 = optional)
			String name = getString("name", Attributes, HashedValues, 1);

			String description = getString("description", Attributes, HashedValues, 1);

			Folder folder = getFolder("folderLocation", Attributes, HashedValues, 0, container);
			if (folder == null) {
				return false;
			}

			boolean enabled = getBoolean("enabled", Attributes, HashedValues, 1, true);

			// create the TeamTemplate object
			template = TeamTemplate.newTeamTemplate();

			template.setTeamTemplateIdentity(name);
			logger.debug("   ~~~Setting the teamTemplate name to: " + name);

			template.setDescription(description);
			if (logger.isDebugEnabled()) {
				logger.debug("   ~~~Setting the teamTemplate description to: " + description);
			}

			// assign the folder location for the object
			FolderHelper.assignLocation(template, folder);
			if (logger.isDebugEnabled()) {
				logger.debug("   ~~~Setting the teamTemplate folder to: " + FolderHelper.getLocation(folder));
			}

			// set enabled attribute
			template.setEnabled(enabled);
			if (logger.isDebugEnabled()) {
				logger.debug("   ~~~Setting the teamTemplate enabled to: " + enabled);
			}

			// assign a container reference
			template.setContainerReference(container);
			if (logger.isDebugEnabled()) {
				logger.debug("   ~~~Setting the teamTemplate containerRef to: " + container);
			}

			// persist the object
			template = (TeamTemplate) PersistenceHelper.manager.save(template);
			logger.debug("   ~~~Persisting the built TeamTemplate object.");

			// place the object in a cache register
			LoadServerHelper.setCacheValue(CACHE_CURRENTTEAMTEMPLATE, template);
			logger.debug("   ~~~Storing persisted TeamTemplate to CACHE_CURRENTTEAMTEMPLATE cache.");

		}
		catch (LifeCycleException lce)  {
			printException("createTeamTemplateBegin", lce);
			return false;
		}
		catch (WTException wte)  {
			printException("createTeamTemplateBegin", wte);
			return false;
		}
		catch (PropertyVetoException pve)  {
			printException("createTeamTemplateBegin", pve);
			return false;
		}

		return true;

	}


    /**
     * Closes a team template: it saves the cached template again, after any role rows have changed
     * it, and then clears the cache key.
     */
    public static boolean createTeamTemplateEnd(Hashtable Attributes, Hashtable HashedValues,
												Vector HeldElements) {

		logger.debug("\n+++Beginning createTeamTemplateEnd");

		TeamTemplate template = null;

		try {
			template = (TeamTemplate) LoadServerHelper.getCacheValue(CACHE_CURRENTTEAMTEMPLATE);
			if (template == null) {
				// An empty cache means no Begin row ran or it failed, so the row fails without
				// saving anything.
				LoadServerHelper.printMessage(rb.getString("173"));
				return false;
			}

			// persist the object
			template = (TeamTemplate) PersistenceHelper.manager.save(template);
			logger.debug("   ~~~Repersisting the cached TeamTemplate object.");

			// remove any record from the cache
			LoadServerHelper.removeCacheValue(CACHE_CURRENTTEAMTEMPLATE);
			logger.debug("   ~~~Finished building TeamTemplate.  Clearing cache value.");

		}
		catch (WTException wte)  {
			printException("createTeamTemplateEnd", wte);
			return false;
		}

		return true;

	}


	public static boolean createTeamBegin(Hashtable Attributes, Hashtable HashedValues, Vector HeldElements)  {

		logger.debug("\n+++Beginning createTeamBegin");

		return createTeamBegin(Attributes, HashedValues, HeldElements, null);
	}

	/**
	 * Same flow as createTeamTemplateBegin, but for a Team, which is placed in an administrative
	 * domain instead of a folder.
	 */
	public static boolean createTeamBegin(Hashtable Attributes, Hashtable HashedValues,
										  Vector HeldElements, WTContainerRef container) {

		logger.debug("\n+++Beginning createTeamBegin");

		Team team = null;
		WTContainerRef containerContext = container;

		try {

			//  attempt to resolve the target container for the object
			if (containerContext == null) {
				containerContext = LoadServerHelper.getTargetContainer(HashedValues, "container");
			}

			// get the identity of the team (0 = required, 1 = optional)
			String name = getString("name", Attributes, HashedValues, 1);

			String description = getString("description", Attributes, HashedValues, 1);

			// getDomain logs and returns null when the lookup fails, and the row then ends with
			// false.
			AdministrativeDomain domain = getDomain("administrativeDomain", Attributes, HashedValues, 0, containerContext);
			if (domain == null) {
				return false;
			}

			boolean enabled = getBoolean("enabled", Attributes, HashedValues, 1, true);

			// create the Team object
			team = Team.newTeam();

			//set the name
			team.setTeamIdentity(name);

			if (logger.isDebugEnabled()) {
				logger.debug("   ~~~Setting the team name to: " + name);
			}

			team.setDescription(description);
			if (logger.isDebugEnabled()) {
				logger.debug("   ~~~Setting the team description to: " + description);
			}

			// assign a administrative domain for the object
			DomainAdministeredHelper.setAdminDomain(team, domain);
			if (logger.isDebugEnabled()) {
				logger.debug("   ~~~Setting the team domain to: " + domain.getName());
			}

			// set enabled attribute
			team.setEnabled(enabled);
			if (logger.isDebugEnabled()) {
				logger.debug("   ~~~Setting the team enabled to: " + enabled);
			}
			// persist the object
			team = (Team) PersistenceHelper.manager.save(team);
			logger.debug("   ~~~Persisting the built Team object.");

			// place the object in a cache register
			LoadServerHelper.setCacheValue(CACHE_CURRENTTEAM, team);
			logger.debug("   ~~~Storing persisted Team to CACHE_CURRENTTEAM cache.");
		}
		catch (LifeCycleException lce)  {
			printException("createTeamBegin", lce);
			return false;
		}
		catch (WTException wte)  {
			printException("createTeamBegin", wte);
			return false;
		}
		catch (PropertyVetoException pve)  {
			printException("createTeamBegin", pve);
			return false;
		}

		return true;

	}


    /**
     * Only removes the cached Team; unlike createTeamTemplateEnd, it makes no second save.
     */
    public static boolean createTeamEnd(Hashtable Attributes, Hashtable HashedValues, Vector HeldElements) {

		logger.debug("\n+++Beginning createTeamEnd");

		Team team = null;

		try {
			team = (Team) LoadServerHelper.getCacheValue(CACHE_CURRENTTEAM);
			if (team == null) {
				LoadServerHelper.printMessage(rb.getString("173"));
				return false;
			}

			// remove any record from the cache
			LoadServerHelper.removeCacheValue(CACHE_CURRENTTEAM);
			logger.debug("   ~~~Finished building Team.  Clearing cache value.");

		}
		catch (WTException wte)  {
			printException("createTeamEnd", wte);
			return false;
		}

		return true;

	}

	/**
	 * Adds a role-to-role mapping to the cached phase template only; unlike the other holder
	 * methods, it has no fallback to a team template or team.
	 */
	public static boolean createIndirectRoleHolder(Hashtable Attributes, Hashtable HashedValues, Vector HeldElements)  {

		logger.debug("\n+++Beginning createIndirectRoleHolder");

		try {
			PhaseTemplate pt = (PhaseTemplate) LoadServerHelper.getCacheValue(CACHE_CURRENTPT);
			if (pt == null) {
				LoadServerHelper.printMessage(rb.getString("72"));
				LoadServerHelper.printMessage(rb.getString("74"));
				return false;
			}
			logger.debug("   ~~~PhaseTemplate found in cache.");

			// get the key value
			Role rolename = LoadLifeCycle.getRoleValue(Attributes, HashedValues, "roleToAssign", false, false);


			// get the target value
			Role assigned = LoadLifeCycle.getRoleValue(Attributes, HashedValues, "assignedRole", true, true);

			//set the IndirectRoleHolder in the phase template
			pt.addRole(rolename, assigned);
			// assigned may be null, which is why the log output has two branches.
			if (logger.isDebugEnabled()) {
				logger.debug("   ~~~Adding the role to role mapping to the cached PhaseTemplate.");
				if (assigned != null) {
					logger.debug("   ~~~key value: " + rolename.toString() + ", target value: " + assigned.toString());
				}
				else {
					logger.debug("   ~~~key value: " + rolename.toString() + ", target value is null");
				}
			}

		}
		catch (WTException wte)  {
			printException("createIndirectRoleHolder", wte);
			return false;
		}

		return true;

	}


	/**
	 * Adds a role-to-actor-role mapping to the cached phase template, or to the cached team
	 * template when no phase template is cached. Either object is cast to ActorRoleHolder2, so a
	 * cached object of another type raises ClassCastException.
	 */
	public static boolean createActorRoleHolder(Hashtable Attributes, Hashtable HashedValues,
												Vector HeldElements) {

		logger.debug("\n+++Beginning createActorRoleHolder");

		try {
			ActorRoleHolder2 actorRoleHolder = (ActorRoleHolder2) LoadServerHelper.getCacheValue(CACHE_CURRENTPT);
			if (actorRoleHolder == null) {
				logger.info("   ~~~No current PhaseTemplate.  Checking for TeamTemplate.");
				//  if a phase template is not found, try to pull a team template
				actorRoleHolder = (ActorRoleHolder2) LoadServerHelper.getCacheValue(CACHE_CURRENTTEAMTEMPLATE);
			}
			if (actorRoleHolder == null) {
				LoadServerHelper.printMessage(rb.getString("72"));
				LoadServerHelper.printMessage(rb.getString("73"));
				return false;
			}
			logger.debug("   ~~~TeamTemplate found in cache.");

			// get the key value
			Role rolename = LoadLifeCycle.getRoleValue(Attributes, HashedValues, "roleToAssign", false, false);

			// get the target value
			String assigned = LoadLifeCycle.getStringValue(Attributes, HashedValues, "assignedActorRole", false);

			ActorRole actorRole = null;
			try {
				// The assignedActorRole text is converted here; a value that toActorRole rejects
				// prints its localized message and is rethrown as a LifeCycleException.
				actorRole = ActorRole.toActorRole(assigned);
			}
			catch (WTInvalidParameterException ex)  {
				LoadServerHelper.printMessage(ex.getLocalizedMessage());
				throw new LifeCycleException(ex);
			}

			//set the role to actor role mapping in the holder
			actorRoleHolder.addActorRole(rolename, actorRole);
			if (logger.isDebugEnabled()) {
				logger.debug("   ~~~Adding the role to actor role mapping to the cached PhaseTemplate.");
				if (actorRole != null) {
					logger.debug("   ~~~key value: " + rolename.toString() + ", target value: " + actorRole.toString());
				}
				else {
					logger.debug("   ~~~key value: " + rolename.toString() + ", target value is null");
				}

			}

		}
		catch (WTException wte)  {
			printException("createActorRoleHolder", wte);
			return false;
		}

		return true;

	}

    /**
     * Adds a principal for a role to the first cached holder found: phase template, then team
     * template, then team. Each is cast to RoleHolder2.
     */
    public static boolean createRoleHolder(Hashtable Attributes, Hashtable HashedValues, Vector HeldElements) {

		logger.debug("\n+++Beginning createRoleHolder");

		try {
			RoleHolder2 roleHolder = (RoleHolder2) LoadServerHelper.getCacheValue(CACHE_CURRENTPT);
			if (roleHolder == null) {
				logger.info("   ~~~No current PhaseTemplate.  Checking for TeamTemplate.");
				//  if a phase template is not found, try to pull a team template
				roleHolder = (RoleHolder2) LoadServerHelper.getCacheValue(CACHE_CURRENTTEAMTEMPLATE);
			}
			if (roleHolder == null) {
				//  if a team template is not found, try to pull a team
				logger.info("   ~~~No current TeamTemplate.  Checking for Team.");
				roleHolder = (RoleHolder2) LoadServerHelper.getCacheValue(CACHE_CURRENTTEAM);
			}
			else {
				logger.debug("   ~~~TeamTemplate found in cache.");
			}
			// All three keys are empty, so messages "72" and "73" are printed and the row fails.
			if (roleHolder == null) {
				LoadServerHelper.printMessage(rb.getString("72"));
				LoadServerHelper.printMessage(rb.getString("73"));
				return false;
			}
			logger.debug("   ~~~Team found in cache.");

			// get the key value
			Role role = LoadLifeCycle.getRoleValue(Attributes, HashedValues, "roleToAssign", false, false);

			// A missing role ends the row with false, and nothing is printed here.
			if (role == null) {
				return false;
			}

			// get the target value
			String assignedPrincipal = LoadLifeCycle.getStringValue(Attributes, HashedValues, "assignedPrincipal",
					true);

			// get the principal
			WTPrincipal principal = null;

			// An empty assignedPrincipal maps the role to a null principal instead of failing; for
			// example, "" leads to addPrincipal(role, null). A non-empty name that cannot be
			// resolved prints message "76" with that name and fails the row.
			if (assignedPrincipal.length() == 0) {
				principal = null;
			}
			else {
				principal = OrganizationServicesHelper.manager.getPrincipal(assignedPrincipal);

				if (principal == null)  {
					String[] args = { assignedPrincipal };

					LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "76", args));
					return false;
				}
			}

			//add the principal for the role in the roleHolder
			roleHolder.addPrincipal(role, principal);
		}
		catch (WTException wte)  {
			printException("createRoleHolder", wte);
			return false;
		}

		return true;

	}


	/**
	 *Gets the string value for the given key from the provided hashtables
	 **/
	private static String getString(String name, Hashtable attrs, Hashtable values, int mandatory)
        throws IllegalArgumentException {
		String string = LoadServerHelper.getValue(name, attrs, values, mandatory);

		// With mandatory 0, a null value becomes an IllegalArgumentException with no message; with
		// 1, null is returned so the caller can apply its own default.
		if ((string == null) && (mandatory == 0))
			throw new IllegalArgumentException();

		return string;

	}


	/**
	 * Resolves an administrative domain path within the given container. An absent value falls
	 * back to FOLDER_SEPARATOR plus SYSTEM_CABINET, and a lookup failure is logged and returns
	 * null.
	 */
	private static AdministrativeDomain getDomain(String name, Hashtable attrs, Hashtable values, int mandatory, WTContainerRef container)
	throws IllegalArgumentException {

		AdministrativeDomain adminDomain = null;

		String adminPath = LoadServerHelper.getValue(name, attrs, values, mandatory);

		if (adminPath == null)  {
			LoadServerHelper.printMessage("Warning:  No folder location was specified.  Defaulting to the System folder...");

			adminPath = FOLDER_SEPARATOR + SYSTEM_CABINET;
		}

		try  {
			adminDomain = AdministrativeDomainHelper.manager.getDomain(adminPath, container);
		}
		catch (WTException e) {
			logger.error("", e);
		}

		return adminDomain;

	}

	/**
	 * Same fallback and null-on-error behaviour as getDomain, but the path is resolved to a folder
	 * through FolderHelper.
	 */
	private static Folder getFolder(String name, Hashtable attrs, Hashtable values, int mandatory, WTContainerRef container)
        throws IllegalArgumentException {

		Folder folder = null;

		String folderPath = LoadServerHelper.getValue(name, attrs, values, mandatory);

		if (folderPath == null)  {
			LoadServerHelper.printMessage("Warning:  No folder location was specified.  Defaulting to the System folder...");

			folderPath = FOLDER_SEPARATOR + SYSTEM_CABINET;
		}

		try  {
			folder = FolderHelper.service.getFolder(folderPath, container);
		}
		catch (WTException e) {
			logger.error("", e);
		}

		return folder;

	}


	/**
	 * Gets the boolean value for the specified <code>name</code> from the provided hashtables.
	 *
	 * @param name the name of the boolean property to retrieve
	 * @param attrs the hashtable of attributes for the object
	 * @param values the hashtable of extra values for the object
	 * @param mandatory the mandatory status of the property
	 * @param defaultVal the default value of the property
	 * @return the boolean value for the <code>name</code> property
	 */
    private static boolean getBoolean(String name, Hashtable attrs, Hashtable values, int mandatory, boolean defaultVal)
        throws IllegalArgumentException {

		// An absent value keeps defaultVal. Otherwise new Boolean is true only for "true" in any
		// letter case, so "TRUE" gives true while "yes" or "1" gives false.
		boolean value = defaultVal;

		String string = getString(name, attrs, values, mandatory);

		if (string != null)  {
			value = (new Boolean(string)).booleanValue();
		}

		return value;

	}

    /**
     * Prints localized message "71", filled with the method name, to the load output, and writes
     * the exception's stack trace to the log.
     */
    protected static void printException(String method, Exception e)  {

		String[] args = { method };
		String message = WTMessage.getLocalizedMessage(RESOURCE, "71", args);

		LoadServerHelper.printMessage(message);

		logger.error("", e);

	}
}
