/*
 * Holds a persistent, iterated definition of a workflow process. Its name and enabled flag live on
 * a separate WfProcessTemplateMaster reached through getMaster, so those accessors delegate there
 * and throw WTRuntimeException when no master is set. initialize(containerRef) records the session
 * principal as creator and attaches a fresh, enabled master, and both copy methods build a new
 * template this way before calling copyAttributes. Role discovery follows the "step" links and
 * dispatches each step by type in getAllRolesFromTemplates, descending into blocks through
 * parentTemplate queries and into the target template of each proxy. A lazily built role
 * reference-count map is then kept current by updateRolesInCurrentTemplate, which also collects
 * roles whose count drops to zero.
 */
package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.DataFormatReference;
import wt.content.FormatContentHolder;
import wt.content.HttpContentOperation;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.CabinetBased;
import wt.folder.CabinetReference;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.folder.FolderingInfo;
import wt.folder.IteratedFoldered;
import wt.folder.folderResource;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.locks.Lock;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pom.ObjectNotPersistentException;
import wt.project.Role;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.ControlBranch;
import wt.vc.IterationInfo;
import wt.vc.Mastered;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.CheckoutInfo;
import wt.vc.wip.Workable;
import wt.workflow.WfException;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfRequesterActivity;
import wt.workflow.work.WfRoleAssignee;

/**
 * The implementation of a template for a process.  A process template is 
 * used to store the definition of a process.
 *
 */
@GenAsPersistable(superClass=WfContainerTemplate.class,
    interfaces={ Ownable.class, WfProcessDefinition.class, IteratedFoldered.class, Workable.class, ContentHolder.class, FormatContentHolder.class},
    properties={
        @GeneratedProperty(name="overviewIndex",
            type=java.util.Hashtable.class,
            javaDoc="Contains (locale, index) to the Content index vector of WfProcessTemplate.",
            columnProperties=@ColumnProperties(columnType=ColumnType.INLINE_BLOB),
            accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE)
        ),
        @GeneratedProperty(name="overviewAction",
            type=java.util.Hashtable.class,
            javaDoc="Non-persistent table to allow action for each individual locale in the overviewIndex.",
            columnProperties=@ColumnProperties(persistent=false),
            accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE)
        ),
        @GeneratedProperty(name="creator",
            type=WTPrincipalReference.class,
            columnProperties=@ColumnProperties(columnName="B"),
            constraints=@PropertyConstraints(required=true)
        ),
        @GeneratedProperty(name="description",
            type=java.lang.String.class,
            constraints=@PropertyConstraints(upperLimit=4000)
        )
    },
    foreignKeys={
        @GeneratedForeignKey(
            foreignKeyRole=
            @ForeignKeyRole(
                name="master",
                type=wt.workflow.definer.WfProcessTemplateMaster.class,
                constraints=@PropertyConstraints(required=true),
                referenceType=wt.workflow.definer.WfProcessTemplateMasterReference.class,
                cascade=false
            ),
            myRole=
            @MyRole(
                name="iteration",
                cascade=false,
                accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE, setAccess=SetAccess.PROTECTED
                )
            )
        )
    },
    derivedProperties={
        @DerivedProperty(name="name",
            derivedFrom="master>name",
            setBody=
          "//Pass-thru...\n      super.setName(name);",
            accessors=
            @PropertyAccessors(
                setExceptions={}
            )
        ),
        @DerivedProperty(name="enabled",
            derivedFrom="master>enabled",
            accessors=
            @PropertyAccessors(
                setExceptions={}
            )
        )
    },
    iconProperties=
    @IconProperties(
        standardIcon="wt/clients/images/proctemp.gif",
        openIcon="wt/clients/images/proctemp.gif"
    ),
    versions=5875006597370921870L
)
public class WfProcessTemplate extends _WfProcessTemplate {
	static final long serialVersionUID = 1;

	// Maps each role to the number of times it occurs across the template's steps, with duplicates
	// counted. It stays null until getRolesInCurrentTemplate or updateRolesInCurrentTemplate
	// builds it. isRoleInCurrentTemplate reads it directly, so one of those two calls must come
	// first.
	private HashMap<Role, Integer> rolesInCurrentTemplate;

	// Roles whose count fell to zero in updateRolesInCurrentTemplate; adding such a role again
	// takes it back out. Stays null until the first such removal, and getDeletedRoles returns it
	// as is, null included.
	private Vector<Role> deletedRoles = null;

	private static final boolean VERBOSE;
	private static final Logger logger = LogR.getLogger(WfProcessTemplate.CLASSNAME);

	static {
		try {
			// Reads the local property wt.workflow.definer.verbose, which defaults to true when
			// absent; when it is true the class logger is forced to DEBUG unless debug is already
			// enabled.
			VERBOSE = WTProperties.getLocalProperties()
					.getProperty("wt.workflow.definer.verbose", true);
			if (VERBOSE && !logger.isDebugEnabled()) {
				logger.setLevel(Level.DEBUG);
			}
		} catch (Throwable initError) {
			logger.error("Error initializing " + WfProcessTemplate.class.getName(), initError);
			// Any failure while reading properties becomes ExceptionInInitializerError, so the
			// class cannot load at all.
			throw new ExceptionInInitializerError(initError);
		}
	}

	/**
	 * Reads a WfProcessTemplate object from an externalized stream stored in 
	 * an old version of this object.
	 *
	 * @param input stream from which the WfProcessTemplate object is read
	 * @param externalizationVersionUID externalization version of the old stored object
	 * @param ignoreSuper whether to ignore the superclass when reading
	 * @param performRefresh whether a refresh should be performed of the object
	 * @return boolean to indicate whether the object should be refreshed
	 *
	 * @exception java.io.IOException I/O related exception
	 * @exception java.lang.ClassNotFoundException Standard Java exception
	 */
	@Override
	boolean readOldVersion(ObjectInput input, long externalizationVersionUID,
			boolean ignoreSuper, boolean performRefresh)
			throws IOException, ClassNotFoundException {
		// Two older stream versions are accepted. For the first, one leading object is read and
		// discarded, then only foldering info and ownership are read, and the result asks for a
		// refresh. For the second, reading is allowed only when no refresh is requested: the
		// superclass part is read first, then readExternal reads the rest. Any other version, or a
		// refresh request on the second, throws InvalidClassException.
		boolean refresh = true;
		if (externalizationVersionUID == 2694250396312273159L) {
			input.readObject();
			this.folderingInfo = ((FolderingInfo) input.readObject());
			this.ownership = ((Ownership) input.readObject());
		} else {
			if ((performRefresh)
					|| (externalizationVersionUID != -6376031090230390108L)) {
				throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + externalizationVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
			}

			refresh = super_readVersion_WfProcessTemplate(this, input, externalizationVersionUID,
					true, false);
			readExternal(input);
		}

		return refresh;
	}

	/**
	 * Retrieve name of the template which is held by WfProcessTemplateMaster (master)
	 *
	 * @return the name of the template
	 */
	@Override
	public String getName() {
		// The name is derived from the master (master>name), so the template keeps no name of its
		// own to return.
		WfProcessTemplateMaster processMaster = (WfProcessTemplateMaster) getMaster();
		if (processMaster == null) {
			throw new WTRuntimeException("No master template");
		}

		return processMaster.getName();
	}

	/**
	 * Sets the name of the template and updates the master's name.
	 *
	 * @param name the new name for the template
	 */
	@Override
	public void setName(String name) {
		// super.setName runs before the master check, so the local value is already changed when a
		// missing master makes this throw. A veto from the master is rethrown unchecked, because
		// the overridden signature declares no checked exceptions.
		super.setName(name);
		WfProcessTemplateMaster processMaster = (WfProcessTemplateMaster) getMaster();
		if (processMaster == null) {
			throw new WTRuntimeException("No master template");
		}

		try {
			processMaster.setName(name);
		} catch (WTPropertyVetoException vetoException) {
			throw new WTRuntimeException(vetoException);
		}
	}

	/**
	 * Returns the template's description, falling back to the master's description.
	 *
	 * @return the description for the process
	 */
	@Override
	public String getDescription() {
		// Resolves in order: this object's own non-empty description, then the master's non-null
		// description, then "". A master value is stored into this.description, so later calls
		// return the stored value without going to the master again. A master description of "" is
		// also stored, and the next call then falls back to the master again because the stored
		// value is empty.
		if ((this.description != null) && (!this.description.isEmpty())) {
			return this.description;
		}

		WfProcessTemplateMaster processMaster = (WfProcessTemplateMaster) getMaster();
		if (logger.isDebugEnabled()) {
			if (processMaster == null) {
				logger.debug("processMaster = " + processMaster);
			} else {
				logger.debug("processMaster = " + processMaster + "processMaster.getDescription()=" + processMaster.getDescription());
			}
		}
		if ((processMaster != null) && (processMaster.getDescription() != null)) {
			this.description = processMaster.getDescription();
			return this.description;
		}

		return "";
	}

	/**
	 * Sets the description for the process associated with this template.
	 *
	 * @param description the description for the process
	 */
	@Override
	public void setDescription(String description) {
		// Only the local field is written. A null or empty value makes getDescription fall back to
		// the master's description.
		this.description = description;
	}

	/**
	 * Returns a boolean to indicate whether the template is enabled.
	 *
	 * @return true if the template is enabled
	 */
	@Override
	public boolean isEnabled() {
		// Enabled is derived from master>enabled, so the value is always read from the master.
		WfProcessTemplateMaster processMaster = (WfProcessTemplateMaster) getMaster();

		if (processMaster == null) {
			throw new WTRuntimeException("No master template");
		}
		return processMaster.isEnabled();
	}

	/**
	 * This method is called to set whether a Process Template is enabled.
	 *
	 * @param enabled whether the object is enabled
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Only the master's flag changes; this object holds no copy of it.
		WfProcessTemplateMaster processMaster = (WfProcessTemplateMaster) getMaster();
		if (processMaster == null) {
			throw new WTRuntimeException("No master template");
		}
		processMaster.setEnabled(enabled);
	}

	/**
	 * Set mastered object's master 
	 *
	 * @param master the master for the WfProcessTemplate
	 *
	 * @exception wt.util.WTPropertyVetoException
	 * @exception wt.util.WTException
	 */
	@Override
	public void setMaster(Mastered master) throws WTPropertyVetoException, WTException {
		// A null master clears the reference. Any non-null argument is cast to
		// WfProcessTemplateMaster, so other Mastered types throw ClassCastException.
		setMasterReference(master == null ? null
				: WfProcessTemplateMasterReference.newWfProcessTemplateMasterReference((WfProcessTemplateMaster) master));
	}

	/**
	 * Returns string representation of a WfProcessTemplate.
	 *
	 * @return string displaying WfProcessTemplate attributes 
	 */
	@Override
	public String toString() {
		return "PROCESS TEMPLATE:\n" + super.toString();
	}

	/**
	 * Copies a process template into the same container.
	 *
	 * @return the copied template
	 *
	 * @exception wt.util.WTException
	 */
	@Override
	public WfTemplateObject copy() throws WTException {
		// The new template comes from newWfProcessTemplate, so it already has its own creator and
		// fresh enabled master before copyAttributes fills in the rest.
		WfProcessTemplate newTemp = newWfProcessTemplate(getContainerReference());

		copyAttributes(newTemp);
		return newTemp;
	}

	/**
	 * create a WfNode for a process template 
	 *
	 * @return wt.workflow.engine.WfNode
	 *
	 * @exception wt.util.WTException
	 */
	@Override
	public WfNode createWfNode(WfContainer container) throws WTException {
		// The engine service builds a nested-process node for this template inside the given
		// container.
		return WfEngineHelper.service.createNestedProcess(this, container);
	}

	/**
	 * copy attributes of this template to the newly created template 
	 *
	 * @param target the template receiving the attributes
	 */
	@Override
	protected void copyAttributes(WfTemplateObject target) {
		// The superclass attributes are copied first. The target must be a WfProcessTemplate, or
		// the casts below throw ClassCastException. Overview actions go through setOverviewAction,
		// which copies each per-locale table, and overview indexes are copied one entry at a time.
		// For example, {"en":"3","fr":"5"} becomes two setOverviewIndex calls, so the target gets
		// its own table and never shares this one.
		super.copyAttributes(target);
		((WfProcessTemplate) target).setEventConfiguration(getEventConfiguration());
		((WfProcessTemplate) target).setOverviewAction(this.overviewAction);
		Hashtable indexTable = getOverviewIndex();
		String locale;
		String index;
		if ((indexTable != null) && (indexTable.size() > 0)) {
			for (Enumeration keys = indexTable.keys(); keys.hasMoreElements();) {
				locale = keys.nextElement().toString();
				index = (String) indexTable.get(locale);
				((WfProcessTemplate) target).setOverviewIndex(locale, index);
			}
		}
	}

	/**
	 * Returns the identity of the object.
	 * @return the identity as a String
	 */
	@Override
	public String getIdentity() {
		// Builds "<name> <iteration id>", for example "Review 3". It uses "0" when no iteration
		// identifier exists, and the plain name when the version-control lookup throws.
		String result = "";
		try {
			result = "0";
			if (VersionControlHelper.getIterationIdentifier(this) != null) {
				result = VersionControlHelper.getIterationIdentifier(this).getValue();
			}
			return getName() + " " + result;
		}
		catch (VersionControlException e) {
			return getName();
		}
	}

	/**
	 * Returns WfRequesterActivity class associated with this template.  This provides
	 * the transition from a template to an instance object of the correct class
	 * type.
	 * @return Class to be used.
	 */
	@Override
	public Class getExecObjClass() {
		// Executing this template produces a WfRequesterActivity, not a process object directly.
		return WfRequesterActivity.class;
	}

	/**
	 * Create a WfProcessTemplate in a default container.
	 *
	 * @return a newly created WfProcessTemplate
	 * @throws WTException
	 */
	public static WfProcessTemplate newWfProcessTemplate()
			throws WTException {
		// The no-argument initialize places the template in the exchange container.
		WfProcessTemplate template = new WfProcessTemplate();
		template.initialize();
		return template;
	}

	/**
	 * Create a WfProcessTemplate.
	 *
	 * @return a newly created WfProcessTemplate
	 * @throws WTException
	 */
	public static WfProcessTemplate newWfProcessTemplate(WTContainerRef containerRef)
			throws WTException {
		// Full setup happens in initialize(containerRef): the superclass, the creator from the
		// current session, and a new master.
		WfProcessTemplate template = new WfProcessTemplate();
		template.initialize(containerRef);
		return template;
	}

	/**
	 * Copy a WfProcessTemplate into the given container.
	 *
	 * @return wt.workflow.definer.WfTemplateObject
	 * @throws WTException
	 */
	@Override
	public WfTemplateObject copy(WTContainerRef containerRef)
			throws WTException {
		// Same as copy(), but the new template is placed in the given container rather than this
		// template's own.
		WfProcessTemplate newTemp = newWfProcessTemplate(containerRef);
		copyAttributes(newTemp);
		return newTemp;
	}

	/**
	 * Get the overview index hash table.
	 *
	 * @return a <code>Hashtable</code> containg overviewIndex information
	 */
	public Hashtable getOverviewIndex() {
		// Returns the live table, not a copy, and it may be null before any index is set; changes
		// a caller makes affect this template.
		return this.overviewIndex;
	}

	/**
	 * Set locale override index for overview.
	 *
	 * @param locale the locale identifier
	 * @param index the content index for the locale
	 *
	 */
	public void setOverviewIndex(String locale, String index) {
		// The table is created lazily. An existing entry for the same locale is replaced.
		// Hashtable throws NullPointerException for a null locale or index.
		if (this.overviewIndex == null) {
			this.overviewIndex = new Hashtable();
		}
		this.overviewIndex.put(locale, index);
	}

	/**
	 * Delete overview index with _locale_ as key.
	 *
	 * @param locale a <code>String</code> representing locale identifier
	 */
	public void deleteOverviewIndex(String locale) {
		// Does nothing when no table exists yet, so deleting before any set is harmless.
		if (this.overviewIndex == null) {
			return;
		}
		this.overviewIndex.remove(locale);
	}

	/**
	 * Get the overview action hash table.
	 *
	 * @return a <code>Hashtable</code> containg overviewAction information
	 */
	public Hashtable getOverviewAction() {
		// The live table, which may be null. It is declared non-persistent, yet
		// readVersion5875006597370921870L still fills it from non-PDS streams.
		return this.overviewAction;
	}

	/**
	 * Set locale override action for overview.
	 *
	 * @param actions a <code>Hashtable</code> representing locale-override-action
	 */
	public void setOverviewAction(Hashtable actions) {
		// Merges rather than replaces. Each locale in actions gets a fresh shallow copy of its
		// inner table, overwriting that locale's old entry, and other locales are kept. A null or
		// empty argument clears the whole table. Example: the existing {en, fr} with actions {de}
		// gives {en, fr, de}. Every value must be a non-null Hashtable, or the cast or putAll
		// throws.
		if (this.overviewAction == null) {
			this.overviewAction = new Hashtable();
		}
		if (actions != null) {
			if (actions.size() > 0) {
				for (Enumeration keys = actions.keys(); keys.hasMoreElements();) {
					Hashtable localeActions = new Hashtable();
					String locale = keys.nextElement().toString();
					localeActions.putAll((Hashtable) actions.get(locale));
					this.overviewAction.put(locale, localeActions);
				}
			} else {
				this.overviewAction.clear();
			}
		} else {
			this.overviewAction.clear();
		}
	}

	/**
	 * Returns this WfProcessTemplate.  
	 *
	 * @return the WfProcessTemplate object.
	 *
	 * @exception wt.util.WTException
	 */
	@Override
	public WfProcessTemplate getProcessTemplate() throws WTException {
		// A process template is its own process template, which is what WfProcessDefinition
		// callers expect.
		return this;
	}

	/**
	 * Returns the reference of this WfProcessTemplate.
	 *
	 * @return the reference of this WfProcessTemplate object.
	 *
	 * @exception wt.util.WTException
	 */
	@Override
	public ObjectReference getProcessTemplateReference() throws WTException {
		// A new ObjectReference is built on every call.
		return ObjectReference.newObjectReference(this);
	}

	// The checked WTException from the folder lookup is rethrown unchecked, so callers of this
	// getter see no checked exception.
	public String getFolderPath() {
		try {
			return FolderHelper.getFolderPath((CabinetBased) this);
		} catch (WTException e) {
			throw new WTRuntimeException(e);
		}
	}

	@Override
	public String getLocation() {
		try {
			// Same unchecked wrapping as getFolderPath, here for the location string.
			return FolderHelper.getLocation((CabinetBased) this);
		} catch (WTException e) {
			throw new WTRuntimeException(e);
		}
	}

	@Override
	public CabinetReference getCabinetReference() {
		try {
			// The wrapped exception carries a message key from folderResource so that it can be
			// localized.
			return FolderHelper.getCabinetReference((FolderEntry) this);
		} catch (WTException e) {
			throw new WTRuntimeException(e, folderResource.class.getName(), "41", null);
		}
	}

	/**
	 * Reads the current externalization version of this object.
	 */
	@Override
	boolean readVersion5875006597370921870L(ObjectInput input, long externalizationVersionUID,
			boolean superDone)
			throws IOException, ClassNotFoundException {
		// Reads the current stream format. The read order must match the writer exactly, field by
		// field. The superclass part is read first unless the caller has already read it. Content,
		// control-branch, HTTP and overview-action fields are present only in streams that are not
		// PDSObjectInput.
		if (!superDone) {
			super_readExternal_WfProcessTemplate(input);
		}

		this.checkoutInfo = ((CheckoutInfo) input.readObject());
		this.creator = ((WTPrincipalReference) input.readObject());
		this.folderingInfo = ((FolderingInfo) input.readObject());
		this.format = ((DataFormatReference) input.readObject());
		this.iterationInfo = ((IterationInfo) input.readObject());
		this.lock = ((Lock) input.readObject());
		this.masterReference = ((WfProcessTemplateMasterReference) input.readObject());
		this.overviewIndex = ((Hashtable) input.readObject());
		this.ownership = ((Ownership) input.readObject());
		if (!(input instanceof PDSObjectInput)) {
			this.contentVector = ((Vector) input.readObject());
			this.controlBranch = ((ControlBranch) input.readObject());
			this.hasContents = input.readBoolean();
			this.httpVector = ((Vector) input.readObject());
			this.operation = ((HttpContentOperation) input.readObject());
			this.overviewAction = ((Hashtable) input.readObject());
			this.primary = ((ContentItem) input.readObject());
		}

		// Always true, so an object read in the current format always asks the caller for a
		// refresh.
		return true;
	}

	/**
	 * Initializes a new WfProcessTemplate.
	 *
	 * @throws wt.util.WTException Standard Windchill exception
	 */
	@Override
	protected void initialize() throws WTException {
		// get the exchange container
		System.out.println("In WfProcessTemplate.initialize for getExchangeRef");
		// The default container is the exchange container from WTContainerHelper.
		initialize(WTContainerHelper.service.getExchangeRef());
	}

	/**
	 * Initializes a new WfProcessTemplate with the specified container.
	 *
	 * @param wtcontainerref container in which to write the WfProcessTemplate
	 *
	 * @throws wt.util.WTException Standard Windchill exception
	 */
	@Override
	protected void initialize(WTContainerRef wtcontainerref) throws WTException {
		// The superclass must be initialized first. Then the creator becomes the current session
		// principal, which satisfies the required creator property. A brand-new master is attached
		// and enabled, and the domain is marked as inherited. A veto from any setter is rethrown
		// as a checked WTException.
		super.initialize(wtcontainerref);
		this.creator = WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal());

		WfProcessTemplateMaster processMaster = WfProcessTemplateMaster.newWfProcessTemplateMaster();
		try {
			setMasterReference(WfProcessTemplateMasterReference.newWfProcessTemplateMasterReference(processMaster));
			processMaster.setEnabled(true);
			setInheritedDomain(true);
		} catch (WTPropertyVetoException vetoException) {
			throw new WTException(vetoException);
		}
	}

	/**
	 * query out all roles associated with the process templates and the sub templates
	 *
	 * @return Vector of role in a process template
	 *
	 * @exception wt.util.WTException
	 * @exception wt.workflow.WfException
	 */
	public Vector getRoles()
			throws WTException, WfException {
		// Collects distinct roles (countDuplicates false) from every step, including roles nested
		// in blocks, in proxy target templates and in the default "roles" variable of
		// internal-method steps. A query failure is logged and rethrown as WfException.
		Enumeration steps = null;

		Object unused1 = null;
		Object unused2 = null;
		Object unused3 = null;
		Object unused4 = null;
		Object unused5 = null;

		Object unused6 = null;
		Object unused7 = null;

		if (logger.isDebugEnabled()) {
			logger.debug("=> WPT.getRoles: for: " + getName());
		}
		Vector roles = new Vector();

		Vector roleList = new Vector();
		try {
			steps = PersistenceHelper.manager.navigate(this,
					"step", ProcessStepTemplateLink.class);
			roles = getAllRolesFromTemplates(steps, roleList, false);
		} catch (QueryException queryException) {
			logger.error("", queryException);
			throw new WfException(queryException, null);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("   WPT.getRoles: FOUND " + roles.size());
		}

		return roles;
	}

	// Unlike getRoles, this looks only at direct steps that are WfAssignedActivityTemplate; blocks
	// and proxies are not entered. It keeps, without duplicates, the roles whose assignee entry is
	// marked required.
	public Vector getRequiredRoles()
			throws WTException, WfException {
		Enumeration steps = null;

		Object unused1 = null;
		Object unused2 = null;
		Object unused3 = null;
		Object unused4 = null;
		Object unused5 = null;

		Object unused6 = null;
		Object unused7 = null;

		if (logger.isDebugEnabled()) {
			logger.debug("=> WPT.getRoles: for: " + getName());
		}
		Vector unusedRoles = new Vector();

		Vector requiredRoles = new Vector();
		try {
			steps = PersistenceHelper.manager.navigate(this, "step",
					ProcessStepTemplateLink.class);
			while (steps.hasMoreElements()) {
				Object step = steps.nextElement();
				if ((step instanceof WfAssignedActivityTemplate)) {
					Enumeration assignees = ((WfAssignedActivityTemplate) step).getRoleList().elements();
					while (assignees.hasMoreElements()) {
						WfRoleAssignee assignee = (WfRoleAssignee) assignees.nextElement();
						if (assignee.isRequired()) {
							addElementNoDup(requiredRoles, assignee.getRole());
						}
					}
				}

			}
		} catch (QueryException queryException) {
			logger.error("", queryException);
			throw new WfException(queryException, null);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("   WPT.getRoles: FOUND " + requiredRoles.size());
		}

		return requiredRoles;
	}

	// Builds the map on first use and returns a copy, so callers cannot change the cache. When the
	// template is not persistent the map is left empty but non-null, so it is not rebuilt later
	// even after the template is saved.
	public HashMap<Role, Integer> getRolesInCurrentTemplate()
			throws WTException {
		if (this.rolesInCurrentTemplate == null) {
			initializeRolesInCurrentTemplate();
		}
		return copyOfRolesInCurrentTemplate();
	}

	// A shallow copy: Role keys and Integer counts are shared, and Integers are immutable.
	private HashMap<Role, Integer> copyOfRolesInCurrentTemplate() {
		HashMap copy = new HashMap();
		Iterator iterator = this.rolesInCurrentTemplate.keySet().iterator();
		while (iterator.hasNext()) {
			Role role = (Role) iterator.next();
			Object count = this.rolesInCurrentTemplate.get(role);
			copy.put(role, count);
		}
		return copy;
	}

	// Needs rolesInCurrentTemplate to be already built, through getRolesInCurrentTemplate or
	// updateRolesInCurrentTemplate.
	public boolean isRoleInCurrentTemplate(Role role) {
		if (this.rolesInCurrentTemplate.containsKey(role)) {
			return true;
		}
		return false;
	}

	// Additions are applied before removals. Example: starting from {A:2}, added [A,B] gives {A:3,
	// B:1}, and then removed [A,A,A] drops A to 0. A is deleted from the map and appended to
	// deletedRoles. Removing a role that is not in the map is ignored. Adding a role that is in
	// deletedRoles takes out its first occurrence there.
	public void updateRolesInCurrentTemplate(Vector<Role> addedRoles, Vector<Role> removedRoles)
			throws WTException {
		// The info flag is checked once for the loops. The entry message is logged without the
		// check, and log4j filters it by level anyway.
		boolean info = logger.isInfoEnabled();
		logger.info("Into updateRolesInCurrentTemplate");
		if (this.rolesInCurrentTemplate == null) {
			initializeRolesInCurrentTemplate();
		}
		if (addedRoles != null) {
			Iterator<Role> iterator = addedRoles.iterator();
			while (iterator.hasNext()) {
				Role role = iterator.next();
				if (info) {
					logger.info("Adding Role :" + role);
				}
				// A missing count means the role is new to this template, so a pending deletion
				// for it is cancelled before it starts at 1.
				Integer refCount = (Integer) this.rolesInCurrentTemplate.get(role);
				if (refCount == null) {
					int deletedIndex = -1;
					if (this.deletedRoles != null) {
						deletedIndex = this.deletedRoles.indexOf(role);
						if (deletedIndex != -1) {
							this.deletedRoles.remove(deletedIndex);
						}
					}
					this.rolesInCurrentTemplate.put(role, new Integer(1));
				} else {
					int count = refCount.intValue();

					count++;
					this.rolesInCurrentTemplate.put(role, new Integer(count));
				}
				if (info) {
					logger.info("RefCount is " + this.rolesInCurrentTemplate.get(role));
				}
			}
		}
		if (removedRoles != null) {
			if (info) {
				logger.info("Removing roles :" + removedRoles.size());
			}
			Iterator<Role> iterator = removedRoles.iterator();
			while (iterator.hasNext()) {
				Role role = iterator.next();
				if (info) {
					logger.info("Removing role :" + role);
				}
				Integer refCount = (Integer) this.rolesInCurrentTemplate.get(role);
				if (refCount != null) {
					int count = refCount.intValue();

					count--;
					if (logger.isInfoEnabled()) {
						logger.info("Ref count is :" + count);
					}
					// At zero or below the role leaves the map entirely. Later removals then find
					// null and cannot add it to deletedRoles a second time.
					if (count <= 0) {
						this.rolesInCurrentTemplate.remove(role);
						if (this.deletedRoles == null) {
							this.deletedRoles = new Vector();
						}
						this.deletedRoles.add(role);
					} else {
						this.rolesInCurrentTemplate.put(role, new Integer(count));
					}
				}
			}
		}
	}

	// Returns the live vector or null, and it is never cleared in this class.
	public Vector<Role> getDeletedRoles() {
		return this.deletedRoles;
	}

	// For each locale key in the overview index, this asks the definer service for that locale's
	// overview content and maps locale to the result. With no index table it returns an empty map.
	public HashMap getAllProcessOverviews()
			throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("WfProcessTemplate : getAllProcessOverviews :: IN ...");
		}

		HashMap appDataMap = new HashMap();

		Hashtable indexTable = getOverviewIndex();

		ApplicationData appData = null;

		if (indexTable != null) {
			for (Enumeration keys = indexTable.keys(); keys.hasMoreElements();) {
				String locale = (String) keys.nextElement();

				appData = WfDefinerHelper.service.getProcessOverview(this, locale);

				if (logger.isDebugEnabled()) {
					logger.debug("Adding key as locale - " + locale + " and value as appData - " + appData + " to the appDataMap.");
				}

				appDataMap.put(locale, appData);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("WfProcessTemplate : getAllProcessOverviews :: OUT ..." + appDataMap.size());
		}
		return appDataMap;
	}

	// Returns assigned-activity steps found directly, plus everything that
	// getAllInnerBlocksActivities gathers for each block step. Proxy and internal-method steps at
	// the top level are skipped, and proxy targets are not followed.
	public Vector getAssignedActivities()
			throws WTException {
		Vector activities = new Vector();

		Enumeration steps = PersistenceHelper.manager.navigate(this, "step",
				ProcessStepTemplateLink.class);
		while (steps.hasMoreElements()) {
			Object step = steps.nextElement();
			if ((step instanceof WfAssignedActivityTemplate)) {
				activities.add(step);
			} else if ((step instanceof WfBlockTemplate)) {
				Vector blockActivities = getAllInnerBlocksActivities((WfBlockTemplate) step);
				activities.addAll(blockActivities);
			}
		}

		return activities;
	}

	// The map is assigned first, so every early return still leaves an empty, non-null map. Roles
	// are gathered with duplicates counted (true) and turned into counts. For example, role A used
	// by two activities ends as A:2. A non-persistent template, whether detected up front or
	// signalled by ObjectNotPersistentException, yields the empty map instead of an error.
	private void initializeRolesInCurrentTemplate()
			throws WTException {
		this.rolesInCurrentTemplate = new HashMap();

		Enumeration steps = null;

		Object unused1 = null;
		Object unused2 = null;
		Object unused3 = null;
		Object unused4 = null;
		Object unused5 = null;

		Object unused6 = null;
		Object unused7 = null;

		if (logger.isDebugEnabled()) {
			logger.debug("=> WPT.getRoles: for: " + getName());
		}
		Object roleList = new Vector();

		Vector roles = new Vector();
		try {
			if (!PersistenceHelper.isPersistent(this))
				return;
			steps = PersistenceHelper.manager.navigate(this,
					"step", ProcessStepTemplateLink.class);
			roles = getAllRolesFromTemplates(steps, (Vector) roleList, true);
		} catch (QueryException queryException) {
			logger.error("", queryException);
			throw new WfException(queryException, null);
		} catch (ObjectNotPersistentException notPersistentException) {
			return;
		} catch (WTException wtException) {
			if ((wtException instanceof ObjectNotPersistentException)) {
				return;
			}
			throw wtException;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("   WPT.getRoles: FOUND " + roles.size());
		}

		Iterator iterator = roles.iterator();
		while (iterator.hasNext()) {
			Role role = (Role) iterator.next();
			Integer refCount = (Integer) this.rolesInCurrentTemplate.get(role);
			if (refCount == null) {
				this.rolesInCurrentTemplate.put(role, new Integer(1));
			} else {
				int count = refCount.intValue();
				count++;
				this.rolesInCurrentTemplate.put(role, new Integer(count));
			}
		}
	}

	/**
	 * add elements in an Enumeration to the vector if not exist
	 *
	 */
	private void addElementsNoDup(Vector vector, Enumeration elements) {
		while (elements.hasMoreElements()) {
			addElementNoDup(vector, elements.nextElement());
		}
	}

	/**
	 * add an element if not exist 
	 * @param vector
	 * @param element
	 */
	private void addElementNoDup(Vector vector, Object element) {
		// Membership uses Vector.indexOf, so duplicates are judged by equals, and each add scans
		// the whole vector.
		if (vector.indexOf(element) < 0) {
			vector.addElement(element);
		}
	}

	/*
	 * return a vector of roles in a subprocess template
	 */
	private Vector getAllSubProcessActRoles(WfProxyTemplate proxyTemplate, Vector roles, boolean countDuplicates)
			throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> getAllSubProcessActRoles" + proxyTemplate.getName());
		}

		// Roles of a proxy come from the step links of its target template, run through the same
		// dispatcher, so proxies inside that target are followed as well.
		WfProcessTemplate targetTemplate = proxyTemplate.getTargetTemplate();
		Enumeration steps = PersistenceHelper.manager.navigate(targetTemplate,
				"step", ProcessStepTemplateLink.class);
		roles = getAllRolesFromTemplates(steps, roles, countDuplicates);

		return roles;
	}

	private Vector getAllInnerBlocksRoles(WfBlockTemplate blockTemplate, Vector roles, boolean countDuplicates)
			throws WfException, WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> getAllInnerBlocksRoles" + blockTemplate.getName());
		}

		try {
			// Child blocks are found by matching their parentTemplate.key against this block's
			// object identifier.
			QuerySpec querySpec = new QuerySpec(WfBlockTemplate.class);
			ObjectIdentifier objectIdentifier = PersistenceHelper.getObjectIdentifier(blockTemplate);
			querySpec.appendWhere(new SearchCondition(WfBlockTemplate.class,
					"parentTemplate.key", "=", objectIdentifier), 0);
			QueryResult innerBlocks = PersistenceHelper.manager.find(querySpec);
			QueryResult actInBlock = getActInBlock(blockTemplate);

			Object unused = null;
			// The first child block found is followed at this level only when duplicates are not
			// counted. Child blocks are always reached because getActInBlock also returns them, and
			// those are handled by getAllRolesFromTemplates.
			if (!countDuplicates && innerBlocks.hasMoreElements()) {
				WfBlockTemplate innerBlock = (WfBlockTemplate) innerBlocks.nextElement();
				roles = getAllInnerBlocksRoles(innerBlock, roles, countDuplicates);
			}
			return getAllRolesFromTemplates(actInBlock, roles, countDuplicates);
		} catch (QueryException queryException) {
			logger.error("", queryException);
			throw new WfException(queryException, null);
		}
	}

	private Vector getAllInnerBlocksActivities(WfBlockTemplate blockTemplate)
			throws WTException {
		Vector activities = new Vector();

		// Depth-first: the activities of each child block are gathered before this block's own
		// contents. getActInBlock returns proxies, blocks and internal methods as well as assigned
		// activities, so those objects appear in the result too.
		QuerySpec querySpec = new QuerySpec(WfBlockTemplate.class);
		ObjectIdentifier objectIdentifier = PersistenceHelper.getObjectIdentifier(blockTemplate);
		querySpec.appendWhere(new SearchCondition(WfBlockTemplate.class,
				"parentTemplate.key", "=", objectIdentifier), 0);
		QueryResult innerBlocks = PersistenceHelper.manager.find(querySpec);

		Object unused = null;
		while (innerBlocks.hasMoreElements()) {
			WfBlockTemplate innerBlock = (WfBlockTemplate) innerBlocks.nextElement();
			activities.addAll(getAllInnerBlocksActivities(innerBlock));
		}

		Enumeration actInBlock = getActInBlock(blockTemplate);
		while (actInBlock.hasMoreElements()) {
			Object activity = actInBlock.nextElement();
			activities.add(activity);
		}

		return activities;
	}

	/* get all subActivities located in a block */
	private QueryResult getActInBlock(WfContainerTemplate containerTemplate)
			throws WfException, WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=> getActInBlock()" + containerTemplate.getName());
		}
		// Concatenates four queries in a fixed order: assigned activities, proxies, blocks, then
		// internal methods. Each query matches objects whose parent template id equals this
		// container's id.
		QueryResult result = new QueryResult();
		result.append(getActTempInBlock(containerTemplate).getObjectVectorIfc());
		result.append(getWfProxyTemplateInBlock(containerTemplate).getObjectVectorIfc());
		result.append(getWfBlockTemplateInBlock(containerTemplate).getObjectVectorIfc());
		result.append(getWfInternalMethodTemplateInBlock(containerTemplate).getObjectVectorIfc());

		return result;
	}

	/* get all assignedActivities located in a block */
	private QueryResult getActTempInBlock(WfContainerTemplate containerTemplate)
			throws WfException, WTException {
		// Finds the assigned-activity templates whose parentTemplate id equals the container's id.
		if (logger.isDebugEnabled()) {
			logger.debug("=> getActTempInBlock()" + containerTemplate.getName());
		}
		QueryResult unusedResult = null;
		try {
			ObjectIdentifier objectIdentifier = PersistenceHelper.getObjectIdentifier(containerTemplate);

			QuerySpec querySpec = new QuerySpec(WfAssignedActivityTemplate.class);
			querySpec.appendWhere(new SearchCondition(WfAssignedActivityTemplate.class,
					"parentTemplate.key.id", "=", objectIdentifier.getId()),
					0);
			try {
				// Descendant query makes the search include subclasses of the queried class as
				// well.
				querySpec.setDescendantQuery(true);
			} catch (WTPropertyVetoException vetoException) {
				vetoException.printStackTrace();
				throw new WTException(vetoException);
			}
			return PersistenceHelper.manager.find(querySpec);
		} catch (QueryException queryException) {
			logger.error("", queryException);
			throw new WfException(queryException, null);
		}
	}

	/* get all wfProxyTemplate located in a block */
	private QueryResult getWfProxyTemplateInBlock(WfContainerTemplate containerTemplate)
			throws WfException, WTException {
		// Same parent-id match as getActTempInBlock, for proxy (subprocess) templates.
		if (logger.isDebugEnabled()) {
			logger.debug("=> getWfProxyTemplateInBlock()" + containerTemplate.getName());
		}
		QueryResult unusedResult = null;
		try {
			ObjectIdentifier objectIdentifier = PersistenceHelper.getObjectIdentifier(containerTemplate);

			QuerySpec querySpec = new QuerySpec(WfProxyTemplate.class);
			querySpec.appendWhere(new SearchCondition(WfProxyTemplate.class,
					"parentTemplate.key.id", "=", objectIdentifier.getId()),
					0);
			try {
				querySpec.setDescendantQuery(true);
			} catch (WTPropertyVetoException vetoException) {
				vetoException.printStackTrace();
				throw new WTException(vetoException);
			}
			return PersistenceHelper.manager.find(querySpec);
		} catch (QueryException queryException) {
			logger.error("", queryException);
			throw new WfException(queryException, null);
		}
	}

	/* get all wfBlockTemplate located in a block */
	private QueryResult getWfBlockTemplateInBlock(WfContainerTemplate containerTemplate)
			throws WfException, WTException {
		// Same parent-id match, for block templates, so a block's direct child blocks are
		// returned.
		if (logger.isDebugEnabled()) {
			logger.debug("=> getWfBlockTemplateInBlock()" + containerTemplate.getName());
		}
		QueryResult unusedResult = null;
		try {
			ObjectIdentifier objectIdentifier = PersistenceHelper.getObjectIdentifier(containerTemplate);

			QuerySpec querySpec = new QuerySpec(WfBlockTemplate.class);
			querySpec.appendWhere(new SearchCondition(WfBlockTemplate.class,
					"parentTemplate.key.id", "=", objectIdentifier.getId()),
					0);
			try {
				querySpec.setDescendantQuery(true);
			} catch (WTPropertyVetoException vetoException) {
				vetoException.printStackTrace();
				throw new WTException(vetoException);
			}
			return PersistenceHelper.manager.find(querySpec);
		} catch (QueryException queryException) {
			logger.error("", queryException);
			throw new WfException(queryException, null);
		}
	}

	/* get all wfInternalMethodTemplate located in a block */
	private QueryResult getWfInternalMethodTemplateInBlock(WfContainerTemplate containerTemplate)
			throws WfException, WTException {
		// Same parent-id match, for internal-method templates.
		if (logger.isDebugEnabled()) {
			logger.debug("=> getWfInternalMethodTemplateInBlock()" + containerTemplate.getName());
		}
		QueryResult unusedResult = null;
		try {
			ObjectIdentifier objectIdentifier = PersistenceHelper.getObjectIdentifier(containerTemplate);

			QuerySpec querySpec = new QuerySpec(WfInternalMethodTemplate.class);

			querySpec.appendWhere(new SearchCondition(WfInternalMethodTemplate.class,
					"parentTemplate.key.id", "=", objectIdentifier.getId()),
					0);
			try {
				querySpec.setDescendantQuery(true);
			} catch (WTPropertyVetoException vetoException) {
				vetoException.printStackTrace();
				throw new WTException(vetoException);
			}
			return PersistenceHelper.manager.find(querySpec);
		} catch (QueryException queryException) {
			logger.error("", queryException);
			throw new WfException(queryException, null);
		}
	}

	// Only used when the method signature mentions "roles". The roles are then the default value
	// of that context variable, if it is a Vector. Each element is cast to Role. Example: a
	// default [A, A] with countDuplicates true adds A twice; with false it adds A only if it is
	// not already present.
	private Vector getRobotActivityRoles(WfInternalMethodTemplate methodTemplate, Vector roles, boolean countDuplicates)
			throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("=>getRobotActivityRoles()" + methodTemplate.getName());
		}

		ProcessDataInfo contextSignature = methodTemplate.getContextSignature();
		if (methodTemplate.getSignature().contains("roles")) {
			Object defaultValue = contextSignature.getVariableInfo("roles").getDefaultValue();

			if ((defaultValue instanceof Vector)) {
				Vector defaultRoles = (Vector) defaultValue;

				for (int i = 0; i < defaultRoles.size(); ++i) {
					Role role = (Role) defaultRoles.elementAt(i);
					if (countDuplicates)
						roles.addElement(role);
					else if (!roles.contains(role))
						roles.addElement(role);
				}
			}
		}
		return roles;
	}

	/**
	 * query out all roles in an assignedActivityTemplate 
	 *
	 * @return Vector of roles collected so far
	 *
	 * @exception wt.util.WTException
	 */
	private Vector getAssignedActivityRoles(WfAssignedActivityTemplate activityTemplate, Vector roles, boolean countDuplicates)
			throws WTException {
		// Adds each role of the activity, either every occurrence (countDuplicates true, used for
		// reference counts) or only new ones.
		Enumeration activityRoles = null;
		Role role;
		Object unused;
		if (logger.isDebugEnabled()) {
			logger.debug("=>getAssignedActivityRoles()" + activityTemplate.getName());
		}
		for (activityRoles = activityTemplate.getRoles();
			 activityRoles.hasMoreElements();) {
			unused = null;
			role = (Role) activityRoles.nextElement();
			if (!countDuplicates)
				addElementNoDup(roles, role);
			else {
				roles.addElement(role);
			}
		}

		return roles;
	}

	// Dispatches each template by type to the matching collector, and any other type is ignored.
	// The same roles vector is filled in place and passed down through the recursion. The order of
	// the instanceof checks decides which collector handles a class that matches more than one
	// type.
	private Vector getAllRolesFromTemplates(Enumeration templates, Vector roles, boolean countDuplicates)
			throws WTException, WfException {
		Object template;
		if (logger.isDebugEnabled()) {
			logger.debug("->getAllRolesFromTemplates IN: role_vector.size:" + roles.size());
		}

		while (templates.hasMoreElements()) {
			template = templates.nextElement();
			if ((template instanceof WfAssignedActivityTemplate)) {
				roles = getAssignedActivityRoles((WfAssignedActivityTemplate) template,
						roles, countDuplicates);
			}
			else if ((template instanceof WfProxyTemplate)) {
				roles = getAllSubProcessActRoles((WfProxyTemplate) template,
						roles, countDuplicates);
			} else if ((template instanceof WfBlockTemplate)) {
				roles = getAllInnerBlocksRoles((WfBlockTemplate) template,
						roles, countDuplicates);
			} else if ((template instanceof WfInternalMethodTemplate)) {
				roles = getRobotActivityRoles((WfInternalMethodTemplate) template,
						roles, countDuplicates);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("getAllRolesFromTemplates OUT : role_vector.size:" + roles.size());
		}

		return roles;
	}

	// A new map is created when the context signature has none. The map is always written back,
	// which is what stores a newly created map. The boolean is autoboxed as the value for the
	// role.
	public void addRoleResetMap(Role role, boolean reset) {
		HashMap roleResetMap = getContextSignature().getRoleResetMap();
		if (roleResetMap == null) {
			roleResetMap = new HashMap();
		}
		roleResetMap.put(role, reset);
		getContextSignature().setRoleResetMap(roleResetMap);
	}
}
