/*
 * Holds a reference to a principal, found either by object identifier or by dn and repository, and
 * fills in its display fields (name, full name, e-mail, disabled flag, dn, repository) only when
 * they are needed. Most getters check the inflated flag or a null field and then call inflate().
 * inflate() looks the principal up by dn first and then by key, and
 * populateReferenceValuesFromObject() copies the fields, stores the object and sets inflated. The
 * OWNER and ALL constants are tested first in many methods through equals(), which matches them by
 * key. Whether the principal is visible is cached per instance in accessible and accessVerified,
 * and the read methods accept both the current and older stream layouts.
 */
package wt.org;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.util.ResourceBundle;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.ReferenceUtils;
import wt.federation.ProxyGroup;
import wt.federation.ProxyUser;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.pds.PDSObjectInput;
import wt.pds.PersistenceCloner;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/**
 * 
 * A reference to a {@link WTPrincipal}. The referenced principal can be identified either by its object
 * identifier or by its dn and repository; display attributes are filled in lazily by inflating the reference.
 * 
 * WTPrincipalReference has two static pseudo-role references: OWNER and ALL, whose equivalent WTPrincipal
 * counterpart is either WTUser('OWNER') or WTUser('ALL'); OWNER_ID and ALL_ID are the ids used for
 * their object identifiers.
 * 
 */

@GenAsObjectMappable(superClass = ObjectReference.class, versions = 6273535935738757412L, properties = {
	@GeneratedProperty(
		name="EMail",
		type=String.class,
		javaDoc="Non-persistent attribute that is filled in by the inflate in the query results thru the cached object.",
		accessors={@PropertyAccessors(setAccess=SetAccess.PRIVATE)},
		columnProperties={@ColumnProperties(persistent=false)}
	),

	@GeneratedProperty(
		name="name",
		type=String.class,
		javaDoc="Non-persistent attribute that is filled in by the inflate in the query results thru the cached object.",
		accessors={@PropertyAccessors(setAccess=SetAccess.PRIVATE)},
		columnProperties={@ColumnProperties(persistent=false)}
	),

	@GeneratedProperty(
		name="fullName",
		type=String.class,
		javaDoc="Non-persistent attribute that is filled in by the inflate in the query results thru the cached object.",
		accessors={@PropertyAccessors(setAccess=SetAccess.PRIVATE)},
		columnProperties={@ColumnProperties(persistent=false)}
	),

	@GeneratedProperty(
		name="disabled",
		type=boolean.class,
		initialValue="false",
		accessors={@PropertyAccessors(setAccess=SetAccess.PRIVATE)},
		columnProperties={@ColumnProperties(persistent=false)}
	),

	@GeneratedProperty(
		name="dn",
		type=String.class,
		accessors={@PropertyAccessors(setAccess=SetAccess.PRIVATE)},
		columnProperties={@ColumnProperties(persistent=false)}
	),

	@GeneratedProperty(
		name="repository",
		type=String.class,
		accessors={@PropertyAccessors(setAccess=SetAccess.PRIVATE)},
		columnProperties={@ColumnProperties(persistent=false)}
	),

	@GeneratedProperty(
		name="object",
		type=WTPrincipal.class,
		concrete=false,
		accessors={@PropertyAccessors(getAccess=GetAccess.PRIVATE, setExceptions={})},
		constraints={@PropertyConstraints(required=false)},
		columnProperties={@ColumnProperties(persistent=false)}
	)
})

public class WTPrincipalReference extends _WTPrincipalReference {
    // Built in the static block from the identifier with id -1. References made from a pseudo-role
    // OWNER user share that identifier, so equals() matches them to this constant.
    public final static WTPrincipalReference OWNER;

    // Built in the same way from the identifier with id -2, and matched by key just like OWNER.
    public final static WTPrincipalReference ALL;

    static final long serialVersionUID = 1;

    // Set to debug level in the static block when the wt.org.verbose property is true.
    private static final Logger logger = LogR.getLogger(CLASSNAME + ".verbose");

    // Receives the message about a null key in inflate(), and is set to debug level when
    // wt.org.verboseInflation is true.
    private static final Logger inflationLogger = LogR.getLogger(CLASSNAME + ".inflation");

    // Result of the last completed isAccessible() check; it only means something once
    // accessVerified is true.
    private boolean accessible = false;

    // Set after the first completed isAccessible() check; outside the method server the cached
    // result is then reused instead of asking the organization service again.
    private boolean accessVerified = false;

    // True once display fields have been copied from a principal; refresh() clears it, and a
    // failed or empty inflation leaves it false so the next getter tries again.
    private boolean inflated = false;

    private static boolean VERBOSE = false;

    private static boolean VERBOSE_INFLATION = false;

    // Class names that replaceProxy() compares against an identifier's class name.
    private static final String PROXY_USER = ProxyUser.class.getName();

    private static final String PROXY_GROUP = ProxyGroup.class.getName();

    public final static int OWNER_ID = -1;

    public final static int ALL_ID = -2;

    // Shared identifiers that newWTPrincipalReference(WTPrincipal) and equals() use to recognise
    // the pseudo-roles.
    private static ObjectIdentifier allObjectId;

    private static ObjectIdentifier ownerObjectId;

    static {
	// The identifiers are built before OWNER and ALL because the factories initialize from them.
	// Any failure is logged and rethrown as ExceptionInInitializerError, so the class does not
	// load.
	try {
	    WTProperties wtproperties = WTProperties.getLocalProperties();
	    VERBOSE = wtproperties.getProperty("wt.org.verbose", false);
	    VERBOSE_INFLATION = wtproperties.getProperty("wt.org.verboseInflation", false);
	    ownerObjectId = new ObjectIdentifier(WTPrincipalReference.class, -1);
	    OWNER = newWTPrincipalReference(ownerObjectId);
	    allObjectId = new ObjectIdentifier(WTPrincipalReference.class, -2);
	    ALL = newWTPrincipalReference(allObjectId);
	    // The level is only raised when the property asks for it and debug is not already enabled.
	    if (VERBOSE && !logger.isDebugEnabled()) {
		logger.setLevel(Level.DEBUG);
	    }
	    if (VERBOSE_INFLATION && !inflationLogger.isDebugEnabled()) {
		inflationLogger.setLevel(Level.DEBUG);
	    }
	}
	catch (Exception exception) {
	    logger.error("", exception);
	    throw new ExceptionInInitializerError((Throwable) exception);
	}
    }

    /**
     * Deserialize WTPrincipalReference from streams written by older versions.
     * @param input input
     * @param versionUID - version from serialized stream
     * @param superRead whether the superclass fields were already read
     * @param isLocal boolean
     * @return boolean valid or not
     **/
    @Override
    boolean readOldVersion(ObjectInput input, long versionUID, boolean superRead, boolean isLocal) throws IOException, ClassNotFoundException {
	boolean validSerialization = true;
	// Oldest layout handled here: three strings, read in the order e-mail, full name, name. The
	// disabled flag, dn and repository are left as they are.
	if (versionUID == 7953961268910736368L) { 
	    this.EMail = (String) input.readObject();
	    this.fullName = (String) input.readObject();
	    this.name = (String) input.readObject();
	} else if (versionUID == 474185184433863156L) { 
	    // On the non-local path a long is skipped and the superclass fields are read before this
	    // class's own fields.
	    if(!isLocal){
		input.readLong();
		super_readExternal_WTPrincipalReference(input);
	    }
	    // Persistence-layer inputs carry no display fields, so these are read only from other
	    // streams. This layout has no dn or repository.
	    if (!(input instanceof PDSObjectInput)) {
		this.EMail = (String) input.readObject();
		this.disabled = input.readBoolean();
		this.fullName = (String) input.readObject();
		this.name = (String) input.readObject();
	    }
	} else {
    	// Any other version id is rejected on the local path. Otherwise the superclass gets to
    	// read the stream for that version.
    	if (isLocal) {
    	    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + versionUID + " local class externalizationVersionUID=" + 6273535935738757412L);
    	}	 
    	validSerialization = super_readVersion_WTPrincipalReference(this, input, versionUID, false, false);
	    if (validSerialization){
			// If the superclass accepted the stream and has not read it already, one long is
			// skipped and the next long is passed as the version id to a recursive readVersion
			// call.
			if (!superRead && versionUID != EXTERNALIZATION_VERSION_UID) {
			    input.readLong();
			    readVersion(this, input, input.readLong(), false, true);
			}
	    }
	}  
	return validSerialization;
    }
    
    @Override
    public String getEMail() {
	// A runtime exception from inflation is rethrown as it is, and any other exception is wrapped
	// in a WTRuntimeException. If inflate() finds no principal, the flag stays false and EMail
	// stays null.
	if (!this.inflated)
	    try {
		inflate();
	    }
	    catch (Exception exception) {
		if (exception instanceof WTRuntimeException) {
		    throw (WTRuntimeException) exception;
		}
		throw new WTRuntimeException(exception);
	    }

	return this.EMail;
    }
    
    /**
     * Get the name.
     */
    @Override
    public String getName() {
	// Pseudo-role constants return fixed names without any lookup.
	if (equals(OWNER))
	    return "OWNER";
	else if (equals(ALL))
	    return "ALL";
	// A cached name skips the lookup. Otherwise getPrincipal() is tried first, which may fill the
	// fields itself, and inflate() is called directly only when it returns null.
	if (name == null)
	    try {
		WTPrincipal wtprincipal = getPrincipal();
		if (wtprincipal != null) {
		    this.name = wtprincipal.getName();
		    this.disabled = wtprincipal.isDisabled();
		} else if (!this.inflated) {
		    inflate();
		}
	    }
	    catch (Exception exception) {
		if (exception instanceof WTRuntimeException) {
		    throw (WTRuntimeException) exception;
		}
		throw new WTRuntimeException(exception);
	    }

	return this.name;
    }

    @Override
    public String getFullName() {
	// Unlike getName(), this tests the inflated flag rather than a null field, so a reference
	// holding only a name still inflates.
	if (!this.inflated)
	    try {
		inflate();
	    }
	    catch (Exception exception) {
		if (exception instanceof WTRuntimeException) {
		    throw (WTRuntimeException) exception;
		}
		throw new WTRuntimeException(exception);
	    }

	return this.fullName;
    }

    /**
     * Get the status of a principal.
     */
    @Override
    public boolean isDisabled() {
	// A null name serves as the sign that the disabled flag has not been loaded, because the two
	// are always set together in this class.
	if (equals(OWNER))
	    return false;
	else if (equals(ALL))
	    return false;
	if (name == null)
	    try {
		WTPrincipal wtprincipal = getPrincipal();
		if (wtprincipal != null) {
		    this.name = wtprincipal.getName();
		    this.disabled = wtprincipal.isDisabled();
		} else if (!this.inflated) {
		    inflate();
		}
	    }
	    catch (Exception exception) {
		if (exception instanceof WTRuntimeException) {
		    throw (WTRuntimeException) exception;
		}
		throw new WTRuntimeException(exception);
	    }
	return this.disabled;
    }
    
    /**
     * Get the dn of a principal.
     */
    @Override
    public String getDn() {
	// A dn given at construction is returned without inflating. Only a reference that has neither
	// a dn nor a completed inflation looks the principal up.
	if((this.dn == null) && !this.inflated) 
	    try {
		inflate();
	    }
	    catch (Exception exception) {
		if (exception instanceof WTRuntimeException) {
		    throw (WTRuntimeException) exception;
		}
		throw new WTRuntimeException(exception);
	    }
	return this.dn;
    }

    /**
     * Get the repository of a principal.
     **/
    @Override
    public String getRepository() {
	// Follows the same rule as getDn(): a stored repository, even one without a dn, prevents
	// inflation.
	if((this.repository == null) && !this.inflated) 
	    try {
		inflate();
	    }
	    catch (Exception exception) {
		if (exception instanceof WTRuntimeException) {
		    throw (WTRuntimeException) exception;
		}
		throw new WTRuntimeException(exception);
	    }
	return this.repository;
    }

    /**
     * Create an empty WTPrincipalReference.
     * 
     */
    public static WTPrincipalReference newWTPrincipalReference() throws WTException {
	WTPrincipalReference wtprincipalreference = new WTPrincipalReference();
	wtprincipalreference.initialize();
	return wtprincipalreference;
    }

    /**
     * Create WTPrincipalReference from WTPrincipal class.
     */
    public static WTPrincipalReference newWTPrincipalReference(WTPrincipal wtprincipal) throws WTException {
	// A null principal gives a reference that is never initialized. A pseudo-role user maps to the
	// shared ALL or OWNER identifier instead of its own key, so equals() and isPseudoRole()
	// recognise it.
	WTPrincipalReference wtprincipalreference = new WTPrincipalReference();
	if (wtprincipal != null)
	    if ((wtprincipal instanceof wt.org.WTUser) && ((WTUser) wtprincipal).isPseudoRole()) {
		if (((WTUser) wtprincipal).isPseudoRoleALL())
		    wtprincipalreference.initialize(allObjectId);
		else
		    wtprincipalreference.initialize(ownerObjectId);
	    } else {
		wtprincipalreference.initialize(wtprincipal);
	    }
	return wtprincipalreference;
    }

    /**
     * Initialize WTPrincipalReference from a WTPrincipal, copying its display attributes if it is inflated.
     **/
    protected void initialize(WTPrincipal wtprincipal) throws WTException {
	// Display fields are copied only from an already inflated principal; otherwise they are loaded
	// later. Full name and e-mail exist only for users.
	super.initialize(wtprincipal);
	if(wtprincipal.isInflated()) {
	    this.name = wtprincipal.getName();
	    this.disabled = wtprincipal.isDisabled();
	    this.dn = wtprincipal.getDn();
	    this.repository = wtprincipal.getRepository();
	    if (wtprincipal instanceof WTUser) {
	    	WTUser wtuser = (WTUser)wtprincipal;
		this.fullName = wtuser.getFullName();
		this.EMail = wtuser.getEMail();
	    }
	    this.inflated = true;
	}
    }

	/**
	 * Copy from another instance of <class>WTPrincipalReference</class>.
	 */
	public static WTPrincipalReference newWTPrincipalReference(
		WTPrincipalReference source)
	throws WTException {
	    // The copy takes the source's key through the superclass, and takes the display fields
	    // only when the source is inflated.
	    WTPrincipalReference copy 
		= new WTPrincipalReference();
	    copy.initialize(source);
	    return copy;
	}

    /**
     * Initialize WTPrincipalReference from WTPrincipalReference class.
     */
    protected void initialize(WTPrincipalReference wtprincipalreference) throws WTException {
	super.initialize(wtprincipalreference);
	// Reads the source through its public getters, which return its stored fields because the
	// source is inflated.
	if((wtprincipalreference.isInflated())){
		this.EMail = wtprincipalreference.getEMail();
		this.name = wtprincipalreference.getName();
		this.fullName = wtprincipalreference.getFullName();
		this.disabled = wtprincipalreference.isDisabled();
		this.dn = wtprincipalreference.getDn();
		this.repository = wtprincipalreference.getRepository();
		this.inflated = true;
	}
    }

    /**
     * Generate a WTPrincipalReference given the ObjectIdentifier for a WTUser or WTGroup.
     * 
     */
    public static WTPrincipalReference newWTPrincipalReference(ObjectIdentifier objectidentifier) throws WTException {
	WTPrincipalReference wtprincipalreference = new WTPrincipalReference();
	wtprincipalreference.initialize(objectidentifier);
	return wtprincipalreference;
    }

    /**
     * Initialize WTPrincipalReference from ObjectIdentifier class.
     */
    @Override
    protected void initialize(ObjectIdentifier objectidentifier) throws WTException {
	// Only the superclass key is set here; display fields come later from inflate() or
	// getPrincipal().
	super.initialize(objectidentifier);
    }

    /**
     * Generate a WTPrincipalReference given a dn.
     */
    public static WTPrincipalReference newWTPrincipalReference(String dn, String repository) throws WTException {
	// No key is set, so inflate() finds the principal through the dn. Until then equals() compares
	// dn and repository without regard to case.
	WTPrincipalReference wtprincipalreference = new WTPrincipalReference();
	wtprincipalreference.initialize(dn, repository);
	return wtprincipalreference;
    }

    /**
     * Initialize WTPrincipalReference from dn and repository.
     */
    protected void initialize(String dn, String repository) throws WTException {
	this.dn = dn;
	this.repository = repository;
    }

    /**
     * Returns the localized name for pseudo-roles, otherwise the full name of a user, the display name of a
     * role principal or the name, or the secured information message if the principal is not accessible.
     * 
     * @throws WTException
     */
    public String getDisplayName() throws WTException {
	// The pseudo-role's fixed name, "OWNER" or "ALL", is the lookup key in the organization
	// resource bundle for the session locale.
	if (this.equals(OWNER) || this.equals(ALL)) {
	    ResourceBundle resourcebundle = ResourceBundle.getBundle(
		    orgResource.class.getName(), SessionHelper.getLocale());
	    return resourcebundle.getString(this.getName());
	}
	// A visible principal is named by its type: a user by full name, a role principal by its own
	// display name, and any other principal by name.
	if (isAccessible()) {
	    WTPrincipal wtprincipal = getPrincipal();
	    if (wtprincipal instanceof WTUser) {
		return getFullName();
	    }
	    if (wtprincipal instanceof WTRolePrincipal) {
		return ((WTRolePrincipal) wtprincipal).getDisplayName();
	    }
	    return getName();
	}
	// Shown when isAccessible() is false, so a hidden principal's name is never returned.
	return WTPrincipal.getSecuredInformationMessageInSessionLocale();
    }
    
    // Resolves the principal in stages. OWNER and ALL get a new pseudo-role user on each call.
    // Next, if the superclass holds no current object, the principal is looked up by key, which
    // also fills the display fields. Failing that, the object held by the superclass is used, and
    // inflate() runs as a last resort, since it can also work from the dn.
    public WTPrincipal getPrincipal() throws WTException {
	if (equals(OWNER))
	    return WTUser.newWTUser("OWNER");
	if (equals(ALL))
	    return WTUser.newWTUser("ALL");
	WTPrincipal wtprincipal = null;
	if (super.getCurrentEffectiveObject() == null) {
	     ObjectIdentifier objectIdentifier = (ObjectIdentifier) super.getKey();
	    if (objectIdentifier != null) {
		wtprincipal = OrganizationServicesHelper.manager.getPrincipal(objectIdentifier);
		if (wtprincipal != null) {
		    populateReferenceValuesFromObject(wtprincipal);
		}
	    }
	}
	// Also reached when the lookup by key returned null or there was no key, for example on a
	// reference built only from a dn.
	if(wtprincipal == null){
		wtprincipal = (WTPrincipal) super.getObject();
	    if (wtprincipal == null) {
		try {
		    this.inflate();
		    wtprincipal = (WTPrincipal) super.getObject();
		}
		catch (Exception e) {
		    if (e instanceof WTRuntimeException) {
			throw (WTRuntimeException) e;
		    }
		    throw new WTRuntimeException(e);
		}
	    }
	}
	return wtprincipal;
    }

    // Returns the same as getName(), so pseudo-roles give "OWNER" or "ALL".
    public String getIdentity() {
	return getName();
    }

    @Override
    public void refresh() throws WTException {
	// Pseudo-role constants skip the superclass refresh. Every reference then drops its display
	// fields and inflated flag so that the next getter loads them again.
	if (!equals(OWNER) && !equals(ALL)) {
	    super.refresh();
	}
	this.name = null;
	this.fullName = null;
	this.EMail = null;
	this.disabled = false;
	// The dn and repository are cleared as well, so a reference built only from a dn is left with
	// neither a dn nor a key. accessVerified is not reset.
	this.dn = null;
	this.repository = null;
	this.inflated = false;
    }

    public String toString() {
	// Pseudo-roles print their fixed names; all other references use the superclass form.
	if (this.equals(OWNER)) {
	    return "OWNER";
	} else if (this.equals(ALL)) {
	    return "ALL";
	} else{
		return super.toString();
	}
    }

    public String getUniqueDisplayIdentifier() throws WTException {
    	
	String displayIdentifier = null;
	// Pseudo-roles get the localized role name followed by the localized pseudo-role label in
	// parentheses.
	if (this.equals(ALL) || this.equals(OWNER)){
	    displayIdentifier = WTMessage.getLocalizedMessage(
		    orgResource.class.getName(), this.getName(), null,
		    SessionHelper.getLocale())
		    + " ("
		    + WTMessage.getLocalizedMessage(orgResource.class.getName(),
			    "PSEUDO_ROLE", null, SessionHelper.getLocale())
		    + ")";
	} else {
	    WTPrincipal wtprincipal = null;
	    // The principal is fetched with access enforcement turned off, and the earlier setting is
	    // restored in finally. The READ check below then decides what is shown.
	    boolean accessEnforced = SessionServerHelper.manager
		    .setAccessEnforced(false);
	    try {
		if (getCurrentEffectiveObject() != null)
		    wtprincipal = (WTPrincipal) getPrincipal();
		// With no current object held, or when getPrincipal() gave null, a copy of this reference
		// does the lookup, so the lookup changes only the copy's fields.
		if (wtprincipal == null) {
		    WTPrincipalReference wtprincipalreference = newWTPrincipalReference(this);
		    wtprincipal = wtprincipalreference.getPrincipal();
		}
	    } finally {
		SessionServerHelper.manager.setAccessEnforced(accessEnforced);
	    }

	    // Without READ permission, the secured-information message takes the place of the
	    // identifier.
	    if (!AccessControlHelper.manager.hasAccess(wtprincipal,
		    AccessPermission.READ)) {
		displayIdentifier = WTPrincipal
			.getSecuredInformationMessageInSessionLocale();

	    } else {
		displayIdentifier = wtprincipal.getUniqueDisplayIdentifier();
	    }
	}
	return displayIdentifier;
    }
    
    /**
     * readExternal
     */
    @Override
    boolean readVersion6273535935738757412L(ObjectInput objectinput, long previousSerialVersionUID, boolean superRead) throws IOException, ClassNotFoundException {
	// Superclass fields come first unless a caller already read them. The field order (e-mail,
	// disabled, dn, full name, name, repository) must match the order the stream was written in.
	if (!superRead) {
	    super_readExternal_WTPrincipalReference(objectinput);
	}
	// Persistence-layer inputs skip the display fields; these are then loaded by inflation.
	if (!(objectinput instanceof PDSObjectInput)) {
	    this.EMail = (String) objectinput.readObject();
	    this.disabled = objectinput.readBoolean();
	    this.dn = (String) objectinput.readObject();
	    this.fullName = (String) objectinput.readObject();
	    this.name = (String) objectinput.readObject();
	    this.repository = (String) objectinput.readObject();
	}
	return true;
    }

    /**
     * Access tests to see if the current user can "see" the WTUser | WTRolePrincipal
     * 
     **/
    public boolean isAccessible() throws WTException {
	// Pseudo-roles always count as visible.
	if (equals(OWNER) || equals(ALL)) 
		return true;

	// Outside the method server a verified result is reused. On the server the check runs again on
	// every call.
	if (accessVerified && !RemoteMethodServer.ServerFlag)
	    return accessible;
	try {
	    // A non-null reference from the organization service means the principal is visible. If
	    // that reference is not inflated, its object is read to fill this reference's fields, and
	    // a null object counts as not visible.
	    WTPrincipalReference wtprincipalreference = OrganizationServicesHelper.manager.isReferenceAccessible(this);
	    if (wtprincipalreference != null) {
		if (wtprincipalreference.isInflated()) {
		    accessible = true;
		} 
		else {
		    WTPrincipal wtprincipal = (WTPrincipal) wtprincipalreference.getReadOnlyObject();
		    if (wtprincipal != null) {
		    	populateReferenceValuesFromObject(wtprincipal);
		    	accessible = true;
		    }
		    else
		    	accessible = false;
		}
	    }
	    else
	      	accessible = false;
	}
	catch (NotAuthorizedException notauthorizedexception) {
	    accessible = false;
	}
	catch (WTRuntimeException wtruntimeexception) {
	    // Other nested WTExceptions are unwrapped and rethrown, and any other runtime exception is
	    // rethrown as it is. In both cases accessVerified stays unset, so the check runs again
	    // next time.
	    Throwable throwable = wtruntimeexception.getNestedThrowable();
	    if (throwable instanceof NotAuthorizedException)
		accessible = false;
	    else if (throwable instanceof WTException) {
		throw (WTException) throwable;
	    } else {
		throw wtruntimeexception;
	    }
	}
	accessVerified = true;
	return accessible;
    }

    /**
     * Returns the referenced object. If caching is enabled, the read-only object is returned; otherwise a
     * clone of the principal is returned.
     */
    public Persistable getObject() throws WTRuntimeException {

    	try {
    		// With the inflator cache enabled, the principal from getPrincipal() is returned
    		// without cloning.
    		if (ReferenceUtils.getInflator().isCacheEnabled()) {
    			return getReadOnlyObject();
    		}

    		WTPrincipal wtPrincipal = getPrincipal();
    		if (wtPrincipal == null)
    			return null;
    		// Otherwise a copy is made with PersistenceCloner, and null is returned when no
    		// principal resolves.
    		WTPrincipal clone = (WTPrincipal) new PersistenceCloner(wtPrincipal).getClone();
    		// Principals other than role principals are passed along with the clone to
    		// cloneNonPersistableLDAP(), and its result is returned instead of the plain clone.
    		if (!(clone instanceof WTRolePrincipal)) {
    			return wtPrincipal.cloneNonPersistableLDAP(wtPrincipal, clone);
    		}
    		return clone;
    	}
    	catch (Exception exception) {
    		if (exception instanceof WTRuntimeException) {
    			throw (WTRuntimeException) exception;
    		}
    		throw new WTRuntimeException(exception);
    	}
    }

    /**
     * Returns the referenced principal without cloning it.
     */
    public Persistable getReadOnlyObject() throws WTRuntimeException {
	// Checked exceptions from getPrincipal() are wrapped because this method declares only
	// WTRuntimeException.
	try {
	    return getPrincipal();
	}
	catch (Exception exception) {
	    if (exception instanceof WTRuntimeException) {
		throw (WTRuntimeException) exception;
	    }
	    throw new WTRuntimeException(exception);
	}
    }    

    public QueryKey getKey() {
	// A reference built from a dn has no key until inflate() finds the principal and stores it
	// with setObject(); the superclass key is then read again.
	QueryKey qykey = super.getKey();
	if (qykey == null && !this.inflated) {
	    try {
		inflate();
		qykey = super.getKey();
	    } catch (Exception exception) {
		if (exception instanceof WTRuntimeException)
		    throw (WTRuntimeException) exception;
		throw new WTRuntimeException(exception);
	    }
	}
	return qykey;
    }

    /**
     * Override generated method for GenAsObjectMappable for calculation of hash based on identifying key.
     */
    @Override
    public int hashCode() {
	// getKey() is called first so that a reference holding only a dn is inflated before the
	// superclass computes the hash from the key.
	getKey();
	return super.hashCode();
    }
    
    public boolean equals(Object obj) {
	if (obj == null || !(obj instanceof WTPrincipalReference))
	    return false;
	WTPrincipalReference ref = (WTPrincipalReference)obj;
	// This side's key is read from the superclass without inflating, while the other side's public
	// getKey() may inflate it.
	ObjectIdentifier oid = (ObjectIdentifier)super.getKey();
	ObjectIdentifier refId = (ObjectIdentifier)ref.getKey();
	// When both sides have keys, only the identifiers are compared.
	if ((oid != null) && (refId != null))
	    return (oid.equals(refId));
	// Reading the other reference's dn and repository can inflate it.
	String refDn = ref.getDn();
	String refRepository = ref.getRepository();
	// When only this side has a key, a pseudo-role key is never equal to a keyless reference.
	// Otherwise a missing dn or repository is loaded from this reference's principal; a failed
	// load is logged, and the comparison goes on with what is known.
	if (oid != null) {
	    if (oid.equals(ownerObjectId) || oid.equals(allObjectId))
		return false;
	    if (!inflated && ((this.dn == null) || (this.repository == null))) {
		try {
		    WTPrincipal wtprincipal = getPrincipal();
		    this.dn = wtprincipal.getDn();
		    this.repository = wtprincipal.getRepository();
		} catch (Exception e) {
		    logger.error("", e);
		}
	    }
	}
	else if (refId != null) {
	    // This is the mirror case for the other reference. Its principal is looked up with access
	    // enforcement turned off, and the setting is restored in finally.
	    if (refId.equals(ownerObjectId) || refId.equals(allObjectId))
		return false;
	    if (!ref.isInflated() && ((refDn == null) || (refRepository == null))) {
		boolean isEnforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
		    WTPrincipal wtprincipal = ref.getPrincipal();
		    refDn = wtprincipal.getDn();
		    refRepository = wtprincipal.getRepository();
		} catch (Exception e) {
		    logger.error("", e);
		} finally {
		    SessionServerHelper.manager.setAccessEnforced(isEnforce);
		}
	    }
	}
	// The dn and repository are compared without regard to case; for example "CN=a,O=x" equals
	// "cn=a,o=x". Two null repositories also match.
	if (this.dn != null) {
	    if (!this.dn.equalsIgnoreCase(refDn))
		return false;
	    if (this.repository == null)
		return (refRepository == null);
	    return (this.repository.equalsIgnoreCase(refRepository));
	}
	// When neither side knows a dn, the repositories alone decide, so two references with no key
	// and no dn are equal when both repositories are null or they match.
	if (refDn == null) {
	    if (this.repository == null)
		return (refRepository == null);
	    return (this.repository.equalsIgnoreCase(refRepository));
	}
	// Reached when this side lacks a dn but the other side has one.
	return false;
    }

    /**
     * The inflate method attempts to repair a WTPrincipalReference missing its Object or Reference.
     * 
     **/
    public void inflate() throws WTException {
	WTPrincipal wtprincipal = null;

	// Pseudo-roles have no principal behind them, so nothing is loaded and inflated stays false.
	if (equals(OWNER) || equals(ALL)) {
	    return; 
	} 

	// The dn is tried first, so a reference created from a dn resolves without a key. The
	// repository is not passed to this lookup.
	if (this.dn != null) {
	    wtprincipal = OrganizationServicesHelper.manager.getPrincipalByDN(this.dn);
	    if (logger.isDebugEnabled()) {
		if (wtprincipal == null) {
		    logger.debug("WTPrincipalReference no such principal: " + this.dn);
		} else {
		    logger.debug("WTPrincipalReference inflated principal: " + this.dn);
		}
	    }
	}
	if (wtprincipal == null) {
	    // If the dn is absent or finds nothing, the key held by the superclass is tried next.
	    ObjectIdentifier objectIdentifier = (ObjectIdentifier) super.getKey();
	    if (objectIdentifier == null) {
	    	// Neither the dn nor the key can identify the principal; leave the reference as it is.
	    	inflationLogger.debug("WTPrincipalReference unable to inflate principal reference due to null OID");
	    	return;
	    }
	    try {
	    	wtprincipal = OrganizationServicesHelper.manager.getPrincipal(objectIdentifier);
	    	if (wtprincipal == null) {
	    		if (logger.isDebugEnabled()) {
	    	    	logger.debug("WTPrincipalReference no such principal: " + objectIdentifier);
	    		}
	    		// A principal that does not exist is not an error: the fields stay unset and
	    		// inflated stays false.
	    		return;
	    	}
	    	if (logger.isDebugEnabled()) {
	    		logger.debug("WTPrincipalReference inflated principal: [" + objectIdentifier + "] " + wtprincipal.getDn());
	    	}
	    }
	    catch (WTException we) {
	    	// When the lookup by key throws, an identifier whose class is ProxyUser or ProxyGroup
	    	// is retried as a WTUser or WTGroup with the same id. If the identifier is not a
	    	// proxy, or the retry finds nothing, the original exception is rethrown.
	    	ObjectIdentifier oid2 = replaceProxy(objectIdentifier);
	    	if (oid2 == null)
	    		throw we;
	    	wtprincipal = OrganizationServicesHelper.manager.getPrincipal(oid2);
	    	if (wtprincipal == null) {
	    		if (logger.isDebugEnabled()) {
	    			logger.debug("unable to inflate principal reference because "
	    					+ oid2 + " not found");
	    		}
	    		throw we;
	    	}
	    	
	    	if (logger.isInfoEnabled()) {
	    		logger.info("inflate principal " + objectIdentifier + 
	    				" caught an exception. But inflating by principal " + oid2 + 
	    				" inflated correctly. This is most likely due to a migration error. " +
	    				"Stack trace is supplied to better track the problem.");
		    }
	    	// Success through the substitute identifier is logged at info level, and a stack trace
	    	// is also printed to standard error.
	    	Thread.dumpStack();
	    }
	}
	// Reached whenever a principal has been found, whether by dn, by key or by the substitute
	// identifier.
	populateReferenceValuesFromObject(wtprincipal);
    }

    /**
     * isInflated should return 'true' when the referenced object has been inflated. If inflated, all display
     * attributes of the obect should be available locally even if the object is not accessed.
     * 
     **/
    public boolean isInflated() {
	return inflated;
    }

    /**
     * A PseudoRole object is a static instance of WTPrincipalReference, referencing a WTUser of the same name
     * as the pseudo-role (either ALL or OWNER), which have specific meanings in Access Control Policies.
     **/
    public boolean isPseudoRole() {
	// Matches by key, so any reference holding the -1 or -2 identifier counts, including those
	// made from pseudo-role WTUsers.
	return (equals(ALL) || equals(OWNER));
    }

    /**
     * Checks whether this reference points to the given object, inflating by dn first if the key is missing.
     * 
     * @param persistable the object contained by the reference, or which may be contained by a weak reference
     * @return True if the reference wraps the object.
     * 
     **/
    public boolean references(Persistable persistable) {
    	QueryKey qykey = super.getKey();
    	// Fast path: the stored key equals the identifier of the persistent object.
    	if (qykey != null && PersistenceHelper.isPersistent(persistable)
    		&& qykey.equals(PersistenceHelper.getObjectIdentifier(persistable))) {
    		return true;
    	}
    	// A reference holding only a dn is inflated first so that the superclass can compare using
    	// the key it now holds. An inflation error is logged and the answer is false.
    	if (!this.inflated && qykey == null && this.dn != null) {
    		try {
    			inflate();
    		} catch (WTException wtexception) {
    			logger.error("", wtexception);
    			return false;
    		}
    	}
    	return super.references(persistable);
    }
    
    /**
     * If the identifier is a ProxyUser, change the identifier as a WTUser with the same key value.
     * Or if the identifier is a ProxyGroup, change the identifier as a WTGroup.
     * Otherwise return null.     
     *
     * @param oidParam  Candidates for the identifier.
     * @return New ObjectIdentifier for WTUser or WTGroup, else null.
     **/
    private ObjectIdentifier replaceProxy(ObjectIdentifier oidParam) throws WTException {
	ObjectIdentifier ret = null;
	// Matching uses the exact class name string. For example, a ProxyUser identifier with id 42
	// becomes a WTUser identifier with id 42, and any other class name gives null.
	String typeId = oidParam.getClassname();
	if (typeId.equals(PROXY_USER)) {
	    ret = ObjectIdentifier.newObjectIdentifier(WTUser.class, oidParam.getId());
	}
	else if (typeId.equals(PROXY_GROUP)) {
	    ret = ObjectIdentifier.newObjectIdentifier(WTGroup.class, oidParam.getId());
	}
	return ret;
    }
    
    /**
	 * Sets the WTPrincipal reference values based on the WTPrincipal object  
	 */
	private void populateReferenceValuesFromObject(WTPrincipal cachedWTPrincipal) throws WTException {
		// E-mail and full name are copied only from users, so for other principals they keep their
		// earlier values.
		if (cachedWTPrincipal instanceof WTUser) {
		    this.EMail = ((WTUser) cachedWTPrincipal).getEMail();
		    this.fullName = ((WTUser) cachedWTPrincipal).getFullName();
		}
		this.name = cachedWTPrincipal.getName();
		this.disabled = cachedWTPrincipal.isDisabled();
		// The dn and repository are read through the overloads that take false.
		this.dn = cachedWTPrincipal.getDn(false);
		this.repository = cachedWTPrincipal.getRepository(false);
		// The principal is stored as the referenced object before inflated is set, so getKey(),
		// getPrincipal() and the getters can use it afterwards.
		setObject(cachedWTPrincipal);
		inflated = true;
	}

}
