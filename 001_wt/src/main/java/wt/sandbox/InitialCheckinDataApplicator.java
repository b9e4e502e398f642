package wt.sandbox;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.enterprise.EnterpriseHelper;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentHelper;
import wt.epm.EPMDocumentMaster;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.facade.rema.RemaFacade;
import wt.fc.EvolvableHelper;
import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.IdentityHelper;
import wt.fc.NetFactor;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.CabinetReference;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.WTIntrospectionException;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.log4j.LogR;
import wt.org.OrganizationOwnedMaster;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.session.SessionServerHelper;
import wt.team.TeamManaged;
import wt.team.TeamTemplateReference;
import wt.util.Evolvable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.views.ViewManageable;

/**
 * This class applies the given InitialCheckinData to each of the specified
 * objects.  This includes, but is not limited to, foldering, setting the team
 * template and life cycle template (if supported) and numbering/re-numbering
 * (if auto-numbered and the&nbsp;<code>enforceNumberingRule</code> or
 * <code>renumberIfRequired</code> flags are set to&nbsp;<code>true</code>).
 */
public class InitialCheckinDataApplicator implements Evolvable, Externalizable
{
    private static final String RESOURCE = 
        "wt.sandbox.sandboxResource"; //$NON-NLS-1$

    private static final String CLASSNAME = InitialCheckinDataApplicator.class.getName();


    // When true (the default), auto-numbered objects get their number from
    // the auto-numberer instead of the number in the InitialCheckinData.
    // When false, this only happens if the InitialCheckinData asks for
    // renumbering.
    private boolean enforceNumberingRule = true;



    /**
     * @serial
     */
    static final long serialVersionUID = 1;


    /**
     * externalizationVersionUID
     */
    public static final long EXTERNALIZATION_VERSION_UID = 94094285196266968L;
    protected static final long OLD_FORMAT_VERSION_UID = 5636067986760788737L;


    /**
     * This shared instance enforces the numbering rule, as the no-argument constructor does.
     */
    private static final InitialCheckinDataApplicator DEFAULT_INSTANCE =
	new InitialCheckinDataApplicator();


    private static final String FOLDERED_FOLDER_ATTR_NAME =
    	"folderingInfo.folder"; //$NON-NLS-1$

    private static final Logger logger = LogR.getLogger(CLASSNAME);


    //////////////////////////////////////////////////
    ///          Externalizable methods            ///
    //////////////////////////////////////////////////


    /**
     * This method implements java.io.Externalizable.
     *
     * @param output ObjectOutput stream to write to
     * @see java.io.Externalizable
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        // Wire format is one long version id followed by one boolean. readExternal reads them in
        // the same order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeBoolean(enforceNumberingRule);
    }


    /**
     * This method implements java.io.Externalizable.
     *
     * @param input ObjectInput stream to read from
     * @see java.io.Externalizable
     */
    public void readExternal(ObjectInput input) throws IOException,
						       ClassNotFoundException {
        long ver = input.readLong();
        readVersion(this, input, ver, false, false);
    }


    /**
     * Read version of externalized form.
     *
     * @param obj the object to read into
     * @param input form stream to read
     * @param externalizationVersion the serialized external version id
     * @param lenientRead true if super-classes use current version, if their version id is not supported
     * @param forceRead true if global leniency true and caller tried external version id locally using (<code>lenientRead</code> = false)
     * @return true if version was supported
     */
    protected boolean readVersion(InitialCheckinDataApplicator obj,
				  ObjectInput input,
				  long externalizationVersion,
				  boolean lenientRead,
				  boolean forceRead)
	    throws IOException, ClassNotFoundException {

	// Only the current id and OLD_FORMAT_VERSION_UID are accepted. Any other id ends in
	// InvalidClassException from readOldVersion.
	if (externalizationVersion == EXTERNALIZATION_VERSION_UID) {
	    // defer reads for this version to next method ...
	    return readVersion94094285196266968L(input, externalizationVersion, forceRead);
	} else {
	    // older format
	    boolean ret = readOldVersion(input, externalizationVersion, lenientRead, forceRead);
	    // if we read versioned object off PDSObjectInput, request rewrite of object
	    // in expanded format
	    if (input instanceof PDSObjectInput) {
		// An object read in the old format from a PDS stream asks to be rewritten, so that it is
		// stored with the current version id next time.
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	    }
	    return ret;
	}
    }


    /**
     * Reads the older externalized format.
     */
    private boolean readOldVersion(ObjectInput input,
			      long externalizationVersion,
			      boolean lenientRead,
			      boolean forceRead)
	    throws IOException, ClassNotFoundException {

	boolean ret = true;

        // The old format holds the same single boolean as the current one. Only the leading
        // version id differs.
        if (externalizationVersion == OLD_FORMAT_VERSION_UID) {
	    enforceNumberingRule = input.readBoolean();
        } else {
            throw new InvalidClassException(CLASSNAME,
	        "Local class not compatible:" +
 		" stream classdesc externalizationVersionUID=" +
		externalizationVersion +
		" local class externalizationVersionUID=" +
		EXTERNALIZATION_VERSION_UID);
        }
        return ret;
    }


    //////////////////////////////////////////////////


    public static InitialCheckinDataApplicator getDefaultInstance() {
	return DEFAULT_INSTANCE;
    }


    /**
     * Constructor: create an instance that will respect the numbering
     * rules in effect for the objects that it will process (i.e. numbers
     * supplied in the InitialCheckinData instance are replaced by values
     * generated by the auto-numberer for auto-numbered objects).
     */
    public InitialCheckinDataApplicator()
    {
    	this.enforceNumberingRule = true;
    }

    /**
     * Constructor: the caller can specify whether or not numbering rules
     * are enforced.
     *
     * @param enforceNumberingRule if <code>true</code>, number values
     *           supplied in the InitialCheckinData objects are replaced by
     *           numbers acquired from the auto-numberer (if the object-type
     *           is auto-numbered); if <code>false</code>, the supplied number
     *           is used unless the InitialCheckinData requests renumbering.
     */
    public InitialCheckinDataApplicator(final boolean enforceNumberingRule)
    {
        this.enforceNumberingRule = enforceNumberingRule;
    }


 	/**
     * Applies the given InitialCheckinData to each of the objects in the map.
     * (This includes, but is not limited to, foldering, setting the team template
     * and life cycle template (if supported) and numbering/re-numbering
     * (if auto-numbered and the <code>enforceNumberingRule</code>
     * or <code>renumberIfRequired</code> is set to <code>true</code>).
     * @param objectMap This does <b>NOT</b> have to be an InitialCheckinDataMap!
     *    However, the key must be a wt.fc.WTReference and the value
     *    must be something that implements
     *    wt.sandbox.InitialCheckinData.
     */
    public void apply(final WTKeyedMap objectMap)
	throws WTException, WTPropertyVetoException
	{
		// An empty map performs no service calls at all.
		if (objectMap.isEmpty()) {
		    return;
		}

		// Folders are collected so that all locations are assigned in one FolderHelper call after
		// the loop.
		final WTValuedMap folderLocationMap = new WTValuedHashMap(objectMap.size(), objectMap.getKeyMask(), CollectionsHelper.OBJECT_IDENTIFIER);
		final WTKeyedMap cadNameMap = new WTKeyedHashMap(objectMap.size());

		for (final Iterator iEntries = objectMap.entrySet().iterator(); iEntries.hasNext();) {
		    final Map.Entry entry = (Map.Entry) iEntries.next();
		    final WTReference objRef = (WTReference) entry.getKey();
		    final InitialCheckinData cardData = (InitialCheckinData) entry.getValue();
		    final Persistable persistable = objRef.getObject();

		    if (persistable instanceof WTContained) {
				((WTContained) persistable).setContainerReference(cardData.getTargetContainerRef());
			}
		    if (persistable instanceof DomainAdministered) {
				final DomainAdministered domainObj = (DomainAdministered) persistable;
				domainObj.setDomainRef(getDomain(cardData));
				// The domain is set explicitly but still marked inherited.
				domainObj.setInheritedDomain(true);
			}
		    if (persistable instanceof TeamManaged) {
				final TeamTemplateReference tTRef = cardData.getTeamTemplateRef();
				((TeamManaged) persistable).setTeamTemplateId(tTRef);
				((TeamManaged) persistable).setTeamId(null);
			}
		    if (persistable instanceof LifeCycleManaged) {
		        final LifeCycleTemplateReference lctRef = cardData.getLifeCycleTemplateRef();
		        // A null life cycle template leaves the current life cycle of the object
		        // untouched.
		        if (lctRef != null) {
		            LifeCycleHelper.setLifeCycle((LifeCycleManaged) persistable, lctRef);
		        }
		    }
		    if (persistable instanceof ViewManageable) {
				((ViewManageable) persistable).setView(cardData.getView());
				((ViewManageable) persistable).getControlBranch().setUntrustedBusinessFields((ViewManageable)persistable);
			}
		    //NOTE: Folder location will be handled by calling FolderHelper.assignLocations().
		    if (persistable instanceof Foldered) {
				final Folder folder = getFolder(cardData);
				// One object in a personal cabinet aborts the whole call before any folder, CAD
				// name or identity change is submitted. Objects handled earlier in the loop have
				// already had their container, domain, team and view set in memory.
				validateInitialCheckinFolder(persistable, folder);
		        folderLocationMap.put(objRef, folder);
			}
			if (persistable instanceof EPMDocument) {
				// only change the CAD name if a different one was supplied
				final String cn = cardData.getCadName();
				// A null CAD name, or one equal to the current CAD name, leaves the master
				// unchanged.
				if (cn != null) {
					final EPMDocument epmdoc = (EPMDocument) persistable;
					final EPMDocumentMaster epmdm = (EPMDocumentMaster) epmdoc.getMaster();
					final String cadName = epmdm.getCADName();
					if (!cn.equals(cadName)) {
						// The map is keyed by master, so when two iterations of the same master
						// are in the input, only the last supplied CAD name remains.
						cadNameMap.put(epmdm, cn);
					}
				}
			}
		}


  		// assign the folder locations of all objects in a single call
		if (!folderLocationMap.isEmpty()) {
			FolderHelper.service.assignLocations(folderLocationMap);
		}

		if (!cadNameMap.isEmpty()) {
			EPMDocumentHelper.service.changeCADName(cadNameMap);
		}

		// Do the common stuff for all the objects in a single pass.
		applyIdentityAttributes(objectMap);
    }


	 /**
     * <b>PROTECTED FOR OVERRIDE</b>
     * Applies the InitialCheckinData's number, name, organization and container
     * reference to the master of each of the objects in the specified map.
     * @param objectMap This does <b>NOT</b> have to be an InitialCheckinDataMap.
     *    The key must be a wt.fc.WTReference to a wt.vc.Iterated, and the
     *    value must be a wt.sandbox.InitialCheckinData.
     * @see #apply(WTKeyedMap)
     */
	protected void applyIdentityAttributes(final WTKeyedMap objectMap)
		throws WTException, WTPropertyVetoException
		{
			final WTKeyedMap identityMap = new WTKeyedHashMap(objectMap.size());

			for (final Iterator iEntries = objectMap.entrySet().iterator(); iEntries.hasNext();) {
				final Map.Entry entry = (Map.Entry) iEntries.next();
				final InitialCheckinData cardData = (InitialCheckinData) entry.getValue();
				final Iterated iterated = (Iterated) ((WTReference) entry.getKey()).getObject();

				// A null number or name from the InitialCheckinData means that attribute is left
				// as it is.
				String newNumber = cardData.getNumber();
				final String newName = cardData.getName();

				final WTContainerRef containerRef = cardData.getTargetContainerRef();
				final ObjectReference masterRef = iterated.getMasterReference();
				final Mastered master = (Mastered) masterRef.getObject();

				final WTPrincipalReference orgRef = getOrganizationReference(cardData);


				// Auto-numbered objects (other than family tables) get a generated
				// number when numbering rules are enforced or renumbering is requested.
				if (!(iterated instanceof EPMSepFamilyTable) &&
					(EnterpriseHelper.isAutoNumber(iterated, containerRef))) {
					// The supplied number is replaced when the numbering rule is enforced, or when
					// this entry asks for renumbering even though enforcement is off.
					if (this.enforceNumberingRule ||
						cardData.isRenumberIfRequired()) {
						final String generatedNumber
							= EnterpriseHelper.getNumber(iterated, containerRef);
						// If the auto-numberer returns null, the supplied number is kept, and it
						// may itself be null, which leaves the number unchanged.
						if (generatedNumber != null) {
							newNumber = generatedNumber;
						} else {
							logger.debug(
									"[InitialCheckinDataApplicator] WARNING: Auto-numberer returned null!");
						}
					}
				}

				final boolean isOrgDiff = !Utilities.hasOrgOf(master, orgRef);
				final boolean isContainerDiff = !Utilities.hasContainerOf(master, containerRef);

				// if there's absolutely no change, then skip it
				if (newNumber == null &&
					newName == null &&
					!isOrgDiff &&
					!isContainerDiff
				) {
					continue;
				}

				// The number and name values should be applied to the ids of the
				// master object, if it's identified, rather than the master
				// itself... take care of that now:
				final boolean isMasterIdentified = master instanceof Identified;
				final Identified ididentified =
					isMasterIdentified ? (Identified) master : null;

				final IdentificationObject id =
					ididentified != null ? ididentified.getIdentificationObject() : null;
				// For an identified master, changes are staged on its IdentificationObject, not on
				// the master, so that changeIdentities can apply them as an identity change.
				final NetFactor targetObj =
					(NetFactor) (isMasterIdentified ? id : master);

				if (newNumber != null) {
					apply(targetObj, "number", newNumber); //$NON-NLS-1$
				}

				if (newName != null) {
					// Rema objects take the name on the object itself
					if (RemaFacade.getInstance().isRemaObject(iterated)) {
						// Rema objects get the name set on the iteration itself. That change does
						// not go through the IdentificationObject, so changeIdentities does not
						// carry it.
						apply(iterated, "name", newName); //$NON-NLS-1$
					}	else {
						apply(targetObj, "name", newName); //$NON-NLS-1$
					}
				}
				if (isOrgDiff) {
					apply(targetObj, "organizationReference", orgRef); //$NON-NLS-1$
				}
				if (isContainerDiff) {
					apply(targetObj, "containerReference", containerRef); //$NON-NLS-1$
				}

				// Only identified masters are committed through changeIdentities. For other
				// masters the number, name, org and container are set directly on the master
				// object and nothing here persists them.
				if (isMasterIdentified == true) {
					identityMap.put(masterRef, id);
				}
			}

			// All identity changes are sent in one batch call after every entry has been staged.
			if (!identityMap.isEmpty()) {
				IdentityHelper.service.changeIdentities(identityMap);
			}
		}


	   /**
     * Apply/set the attribute value, no recording.
     *
     * @param target target object
     * @param attrName attribute name
     * @param value value
     */
    protected void apply(final NetFactor target,
	    final String attrName,
	    final Object value)
    throws WTException, WTPropertyVetoException {

	    applyNetFactorProperty(target, attrName, value);
    }


    private boolean readVersion94094285196266968L(ObjectInput input,
						  long externalizationVersion,
						  boolean forceRead)
	    throws IOException, ClassNotFoundException {

	enforceNumberingRule = input.readBoolean();
	return true;
    }


    protected AdminDomainRef getDomain(final InitialCheckinData cardData)
        throws WTException {

	return Utilities.getDomain(cardData.getTargetContainerRef(),
				   cardData.getFolder());
    }


    protected Folder getFolder(final InitialCheckinData cardData)
        throws WTException {
        final Folder initialCheckinDataFolder = cardData.getFolder();
        // When no folder is supplied, the default folder of the target container is used.
        return initialCheckinDataFolder != null
             ? initialCheckinDataFolder
             : Utilities.getDefaultFolder(cardData.getTargetContainerRef());
    }


    protected WTPrincipalReference getOrganizationReference(final InitialCheckinData cardData)
        throws WTException {

	return getOrganizationReference(cardData.getTargetContainerRef());
    }


    protected WTPrincipalReference getOrganizationReference(final Mastered master)
	throws WTException {
	WTPrincipalReference organizationRef = null;
	final Class masterClass = master.getClass();

	// Masters that are not OrganizationOwnedMaster yield a null organization reference.
	if (OrganizationOwnedMaster.class.isAssignableFrom(masterClass)) {
	    organizationRef = ((OrganizationOwnedMaster) master).getOrganizationReference();
	}

	return organizationRef;
    }



    private static void validateInitialCheckinFolder(final Object persistable,
						     final Folder folder)
        throws WTPropertyVetoException {

	final CabinetReference cabRef = folder.getCabinetReference();

	// personal cabinets are not allowed as initial check-in location
	if (cabRef != null && cabRef.isPersonalCabinet()) {
	    final PropertyChangeEvent event =
		new PropertyChangeEvent(persistable, FOLDERED_FOLDER_ATTR_NAME,
					null, folder);
	    throw new WTPropertyVetoException(
		    RESOURCE, "16", new Object[] {persistable}, event);
	}
    }




    private static void applyNetFactorProperty(final NetFactor target,
						final String propName,
						final Object propValue)
	throws WTException, WTPropertyVetoException {

	try {
	    Method w = null;
	    PropertyDescriptor pd = null;

	    try {
		pd = target.getClassInfo().getPropertyDescriptor(propName);
		// Unknown attribute names are skipped silently, so a misspelled name in a caller simply
		// sets nothing.
		if (pd == null) {
		    //no such property (we can ignore it)
		    return;
		}
		w = pd.getWriteMethod();
	    } catch (final WTIntrospectionException wie) {
		// no introspection info for the property
		w = null;
	    }
	    // Properties with no write method, or with no introspection info, are also skipped without
	    // error.
	    if (w == null) {
		// property is not writable, nothing to set
		return;
	    }
	    // A veto or other exception thrown by the setter arrives wrapped in
	    // InvocationTargetException, so callers see it as a WTException, never as a
	    // WTPropertyVetoException.
	    w.invoke(target, new Object[] { propValue });
	} catch (final IllegalAccessException ae) {
	    throw new WTException(ae);
	} catch (final InvocationTargetException ite) {
	    throw new WTException(ite);
	}
    }


    private static WTPrincipalReference getOrganizationReference(
	final WTContainerRef containerRef)
	throws WTException
    {
        WTPrincipalReference organizationRef = null;
	if (containerRef != null) {
	    final WTContainer organizationContainer =
		Utilities.getContainer(containerRef, true);
	    OrgContainer orgContainer = null;

	    if (organizationContainer instanceof OrgContainer) {
		orgContainer = (OrgContainer) organizationContainer;
	    } else {
		// The organization container is looked up with access control bypassed, so the caller's
		// own rights on it do not decide whether an organization is found.
		orgContainer = getOrgContainer(organizationContainer, true);
	    }
	    organizationRef = orgContainer.getOrganizationReference();
	}
	return organizationRef;
    }


    private static OrgContainer getOrgContainer(final WTContainer container, final boolean bypassAccessCntrl)
        throws WTException
    {
        OrgContainer retMe = null;
        if (!bypassAccessCntrl) {
            retMe = WTContainerHelper.service.getOrgContainer(container);
        } else {
            // Enforcement is turned off only around this one lookup, and the previous setting is
            // restored in finally so that a failure cannot leave the session with access checks
            // disabled.
            boolean oldValue = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                retMe = WTContainerHelper.service.getOrgContainer(container);
            } finally {
                SessionServerHelper.manager.setAccessEnforced(oldValue);
            }
        }
        return retMe;
    }



}
