package wt.part;

import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.configuration.BaselineConfigurationConfigSpec;
import wt.configuration.BaselineConfigurationOverride;
import wt.configuration.ConfigurationHelper;
import wt.configuration.SerialNumberMapping;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectSetVector;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.filter.NavigationCriteria;
import wt.iba.constraint.IBAConstraintException;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.IBAValueHelper;
import wt.inf.container.WTContainerRef;
import wt.navigation.DTRequest;
import wt.navigation.DependencyHelper;
import wt.navigation.NavigationUnit;
import wt.navigation.PartRequest;
import wt.occurrence.OccurrenceHelper;
import wt.org.WTUser;
import wt.preference.PreferenceHelper;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ExistsExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.TableExpression;
import wt.services.StandardManager;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.struct.StructHelper;
import wt.vc.views.View;
import wt.vc.views.ViewException;
import wt.vc.views.ViewHelper;

/**
 * Standard implementation of <CODE>WTPartService</CODE>.
 *
 * @see wt.part.WTPartService
 **/
public class StandardWTPartService extends StandardManager
    implements WTPartService, ApplicationContextChild, Serializable {


    public View getDefaultConfigSpecViewPref( )
        throws WTException
    {

        String viewName =
            (String) PreferenceHelper.service.getValue(
                (WTUser)SessionHelper.getPrincipal(),
                "/wt/part/DefaultConfigSpecView",
                "WINDCHILL");
        // A missing preference or an empty string, which the setter stores for a null view, means
        // no default view and returns null.
        if (viewName != null && !viewName.equals("")){
            View view = null;
            try
            {
                view = ViewHelper.service.getView(viewName);
            }
            catch (ViewException vex)
            {
                // A name that no longer resolves to a view is treated the same as having no
                // preference.
                return null;
            }
            return view;
        }
        else
        {
            return null;
        }
    }

    public void setDefaultConfigSpecViewPref( View defaultView )
        throws WTException
    {
        String viewName;
        if (defaultView != null){
            viewName = defaultView.getName();
        }
        else{
            // A null view is stored as an empty string, which both getters read back as null.
            viewName = "";
        }
        PreferenceHelper.service.setValue("/wt/part/DefaultConfigSpecView", viewName, (WTUser) SessionHelper.getPrincipal());
    }
    
    public wt.part.WTPartMaster publish(wt.part.WTPart partOrig) throws WTException{
		boolean olda = true;
		// Access enforcement is switched off so that every version of the master can be listed
		// regardless of read rights. The previous setting is kept in olda and restored in the
		// finally block.
		olda = SessionServerHelper.manager.setAccessEnforced( false );

		try {

			//if user doesnt have modify permission for the part, refuse to operate
			QueryResult qr = VersionControlHelper.service.allVersionsOf(((WTPart)partOrig).getMaster());
			// Enforcement is turned back on before the loop so that checkAccess tests the session
			// user's real MODIFY right on each version.
			SessionServerHelper.manager.setAccessEnforced( true );
			// Every version must grant MODIFY. A single refusal rejects the whole publish, and
			// nothing on the master has been changed at that point.
			while(qr.hasMoreElements()){
				try {
					AccessControlHelper.manager.checkAccess(
						(WTObject) qr.nextElement(),
						AccessPermission.MODIFY);
				}catch(NotAuthorizedException ne){
					 Object[] args = { ((WTObject)partOrig).getDisplayIdentity() };
				     throw new WTException("wt.part.partResource", "24",  args );
				}
			}
		}finally{
			// Restores the caller's setting even when the check throws. The attribute work below
			// therefore runs under that setting, not with enforcement off.
			SessionServerHelper.manager.setAccessEnforced(olda);
		}
		try{
			wt.part.WTPartMaster mastertoPub = null;
			DefaultAttributeContainer theWTPartMasterAttrContainer = null;
			DefaultAttributeContainer theWTPartAttrContainer = null;
			IBAHolder obIBAHolder = null;
			IBAHolder holderIBAHolder = null;
			// The master's container is loaded under the same constraint parameter that is set
			// again before the update at 168.
			obIBAHolder = ((IBAHolder)IBAValueHelper.service.refreshAttributeContainer((wt.part.WTPartMaster)(partOrig.getMaster()), "CSMRankingConstraint", null, null));
			theWTPartMasterAttrContainer = (DefaultAttributeContainer)obIBAHolder.getAttributeContainer();
			AbstractValueView[] partMasterAtturesBeforUpdate = theWTPartMasterAttrContainer.getAttributeValues();
			// Clears every value the master currently holds. A value whose deletion the constraint
			// rejects is left in place and the loop moves on, so the master may keep some old
			// values.
			for (int i = 0; partMasterAtturesBeforUpdate != null && i < partMasterAtturesBeforUpdate.length; i++)
               {
               	try
               	{
               		theWTPartMasterAttrContainer.deleteAttributeValue(partMasterAtturesBeforUpdate[i]);
               	}catch(IBAConstraintException ice) {}
               }
			// The part's own values are read from a separate holder. Changes go only into the
			// master's container.
			holderIBAHolder = ((IBAHolder)IBAValueHelper.service.refreshAttributeContainer((wt.part.WTPart)partOrig, null, null, null));
			theWTPartAttrContainer = (DefaultAttributeContainer)holderIBAHolder.getAttributeContainer();
			AbstractValueView[] pAttrValArray = theWTPartAttrContainer.getAttributeValues();
			for (int i = 0; pAttrValArray != null && i < pAttrValArray.length; i++){
			// Each value is cloned and its state changed before it is added, so the part's
			// container is left as loaded. A value the constraint rejects is skipped, so the
			// master can end up with a subset of the part's values.
			AbstractValueView  clonedValue = (AbstractValueView)pAttrValArray[i].clone();
			clonedValue.setState( 3 );
			try{
				theWTPartMasterAttrContainer.addAttributeValue(clonedValue);
			}catch(IBAConstraintException ice) {}
			}
			((DefaultAttributeContainer) theWTPartMasterAttrContainer).setConstraintParameter("CSMRankingConstraint");
			// The update goes through obIBAHolder because that holder owns the container that was
			// just modified. The returned master is the persisted result.
			mastertoPub = (wt.part.WTPartMaster)IBAValueHelper.service.updateIBAHolder((IBAHolder)obIBAHolder,null,null,null);
			return mastertoPub;
		}catch  (RemoteException re) {
			throw new WTException(re);
		}catch (WTPropertyVetoException we) {
            throw new WTException(we);
        }
	}
	
	
	
	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTParts(wt.part.WTPart, wt.configspec.ConfigSpec)
	 */
	public QueryResult getUsesWTParts(final WTPart part, final ConfigSpec spec)
			throws WTException {
		final NavigationCriteria criteria = new NavigationCriteria();
		final List configSpecs = Arrays.asList(new ConfigSpec[] { spec });
		criteria.setConfigSpecs(configSpecs);
		return getUsesWTParts(part, criteria);
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTParts(wt.part.WTPart, wt.filter.NavigationCriteria)
	 */
	public QueryResult getUsesWTParts(final WTPart part,
			final NavigationCriteria navigationCriteria) throws WTException {
		
		// Convert to batch API and convert result back to QueryResult. Results
		// for single-WTPart and WTArrayList inputs have the same end result
		final WTList wtPartList = new WTArrayList(Arrays.asList(new WTPart[]{part}));
		final Persistable[][][] persistableArrays = getUsesWTParts(wtPartList, navigationCriteria);
		// Only one part was passed, so only row 0 exists. A null row, meaning no navigation units,
		// produces an empty QueryResult.
		final Persistable[][] persistables = persistableArrays[0];
		final Vector pairs = new Vector();
		if (persistables != null) {
			for (int i = 0; i < persistables.length; i++) {
				pairs.add(persistables[i]);
			}
		}
		// Each element of the returned QueryResult is a Persistable[] pair, as built at 273.
		return new QueryResult(new ObjectSetVector(pairs));
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTParts(wt.fc.WTList, wt.configspec.ConfigSpec)
	 */
	public Persistable[][][] getUsesWTParts(final WTList list, final ConfigSpec spec)
			throws WTException {
		final NavigationCriteria criteria = new NavigationCriteria();
		final List configSpecs = Arrays.asList(new ConfigSpec[] { spec });
		criteria.setConfigSpecs(configSpecs);
		return getUsesWTParts(list, criteria);
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTParts(wt.fc.WTList, wt.filter.NavigationCriteria)
	 */
	public Persistable[][][] getUsesWTParts(final WTList list,
			final NavigationCriteria navigationCriteria)
			throws WTException {
		// A null list or null criteria is rejected up front. A null ConfigSpec wrapped by the
		// overloads above is not checked here.
		if (list == null || navigationCriteria == null) {
			throw new NullPointerException();
		}
		// An empty input gives a zero-length result and issues no navigation request.
		if (list.size() == 0) {
			return new Persistable[0][0][0];
		}
		
		// Perform single-level direct uses
		final PartRequest request = new PartRequest(list, navigationCriteria,
				DTRequest.Scope.PDMLINK, 1, DTRequest.DependencyTracing.ALL);
		
		// Set additional flags for request
		request.setChildrenCheckEnabled(false);
		// With unresolved masters enabled, a navigation unit's end node may be a WTPartMaster
		// instead of a WTPart. This is why the end node is tested at 264.
		request.setUnresolvedMasterEnabled(true);
		request.setRetrieveLinks(true);

		// Issue request and get navigation units
		final DependencyHelper helper = new DependencyHelper(request);
		// Slot i belongs to list element i. A slot stays null, not empty, when the part has no
		// navigation units. Callers must check for null before reading a slot.
		final Persistable[][][] persistableArrays = new Persistable[list.size()][][];
		for (int i = 0; i < list.size(); i++) {
			
			// Find relevant uses links and usesWTPart records from navigation units
			final WTPart parent = (WTPart) list.getPersistable(i);
			final NavigationUnit[] navigationUnits = helper.getNavigationUnits(parent);
			
			if (navigationUnits != null && navigationUnits.length > 0) {
				final ArrayList pairs = new ArrayList();
				for (int j = 0; j < navigationUnits.length; j++) {
					// A part that has navigation units but no usage links yields a zero-length
					// row, not null.
					final Set linkSet = navigationUnits[j].getElements(WTPartUsageLink.class, true);

					for (final Iterator iterator = linkSet.iterator(); iterator.hasNext();) {
						final WTPartUsageLink link = (WTPartUsageLink) iterator.next();

						// Get appropriate uses
						final WTPart sourcePart = (WTPart) navigationUnits[j].getStartNode();
						final Persistable targetNode = navigationUnits[j].getEndNode();
						WTPartMaster target;
						if (targetNode instanceof WTPart) {
							target = ((WTPart) targetNode).getMaster();
						} else {
							target = (WTPartMaster) targetNode;
						}

						// Make sure link has roles set
						link.setRoleAObject(sourcePart);
						link.setRoleBObject(target);
						// Each pair is {usage link, end node}. The second element is the resolved
						// WTPart, or the WTPartMaster when no version resolved.
						pairs.add(new Persistable[] {link, targetNode});
					}

				}
				persistableArrays[i] = (Persistable[][]) pairs.toArray(new Persistable[0][0]);
			}
		}

		return persistableArrays;
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.part.WTPart, wt.configspec.ConfigSpec)
	 */
	public QueryResult getUsesWTPartsWithOccurrences(final WTPart part, final ConfigSpec spec)
			throws WTException {
		final NavigationCriteria criteria = new NavigationCriteria();
		final List configSpecs = Arrays.asList(new ConfigSpec[] { spec });
		criteria.setConfigSpecs(configSpecs);
		return getUsesWTPartsWithOccurrences(part, criteria);
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.part.WTPart, wt.filter.NavigationCriteria)
	 */
	public QueryResult getUsesWTPartsWithOccurrences(final WTPart part,
			final NavigationCriteria navigationCriteria) throws WTException {
		if (part == null || navigationCriteria == null) {
			throw new NullPointerException();
		}

		// Convert to batch API and convert result back to QueryResult. Results
		// for single-WTPart and WTArrayList inputs have the same end result
		final List pathOccurrences = new ArrayList(1);
		// A single null entry keeps pathOccurrences the same size as the one-element part list,
		// which the size check at 427 requires.
		pathOccurrences.add(null);
		final WTList wtPartList = new WTArrayList(Arrays.asList(new WTPart[]{part}));
		final Persistable[][][] persistableArrays = getUsesWTPartsWithOccurrences(wtPartList,
				pathOccurrences, navigationCriteria);
		final Persistable[][] persistables = persistableArrays[0];
		final Vector pairs = new Vector();
		if (persistables != null) {
			for (int i = 0; i < persistables.length; i++) {
				pairs.add(persistables[i]);
			}
		}
		return new QueryResult(new ObjectVector(pairs));
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.part.WTPart, wt.configspec.ConfigSpec, wt.part.PartPathOccurrence)
	 */
	public QueryResult getUsesWTPartsWithOccurrences(final WTPart part, final ConfigSpec spec,
			final PartPathOccurrence occurrence) throws WTException {
		// Convert to batch API and convert result back to QueryResult. Results
		// for single-WTPart and WTArrayList inputs have the same end result
		final WTList wtPartList = new WTArrayList(Arrays.asList(new WTPart[]{part}));
		final List pathOccurrences = Arrays.asList(new PartPathOccurrence[]{occurrence});
		final Persistable[][][] persistableArrays = getUsesWTPartsWithOccurrences(wtPartList,
				pathOccurrences, spec);
		final Persistable[][] persistables = persistableArrays[0];
		final Vector pairs = new Vector();
		if (persistables != null) {
			for (int i = 0; i < persistables.length; i++) {
				pairs.add(persistables[i]);
			}
		}
		return new QueryResult(new ObjectVector(pairs));
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.part.WTPart, wt.filter.NavigationCriteria, wt.part.PartPathOccurrence)
	 */
	public QueryResult getUsesWTPartsWithOccurrences(final WTPart part,
			final NavigationCriteria navigationCriteria,
			final PartPathOccurrence occurrence) throws WTException {
		// Convert to batch API and convert result back to QueryResult. Results
		// for single-WTPart and WTArrayList inputs have the same end result
		final WTList wtPartList = new WTArrayList(Arrays.asList(new WTPart[]{part}));
		final List pathOccurrences = Arrays.asList(new PartPathOccurrence[]{occurrence});
		final Persistable[][][] persistableArrays = getUsesWTPartsWithOccurrences(wtPartList,
				pathOccurrences, navigationCriteria);
		final Persistable[][] persistables = persistableArrays[0];
		final Vector pairs = new Vector();
		if (persistables != null) {
			for (int i = 0; i < persistables.length; i++) {
				pairs.add(persistables[i]);
			}
		}
		return new QueryResult(new ObjectVector(pairs));
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.part.WTPart, wt.configuration.WTProductConfiguration, wt.part.PartPathOccurrence)
	 */
	public QueryResult getUsesWTPartsWithOccurrences(final WTPart part,
			final WTProductConfiguration configuration,
			final PartPathOccurrence occurrence) throws WTException {
		// Convert to batch API and convert result back to QueryResult. Results
		// for single-WTPart and WTArrayList inputs have the same end result
		final WTList wtPartList = new WTArrayList(Arrays.asList(new WTPart[]{part}));
		final List pathOccurrences = Arrays.asList(new PartPathOccurrence[]{occurrence});
		final Persistable[][][] persistableArrays = getUsesWTPartsWithOccurrences(wtPartList,
				pathOccurrences, configuration);
		final Persistable[][] persistables = persistableArrays[0];
		final Vector pairs = new Vector();
		if (persistables != null) {
			for (int i = 0; i < persistables.length; i++) {
				pairs.add(persistables[i]);
			}
		}
		return new QueryResult(new ObjectVector(pairs));
	}
	
	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.part.WTPart, wt.part.WTProductInstance2, wt.part.PartPathOccurrence)
	 */
	public QueryResult getUsesWTPartsWithOccurrences(final WTPart part,
			final WTProductInstance2 instance,
			final PartPathOccurrence occurrence) throws WTException {
		// Convert to batch API and convert result back to QueryResult. Results
		// for single-WTPart and WTArrayList inputs have the same end result
		final WTList wtPartList = new WTArrayList(Arrays.asList(new WTPart[]{part}));
		final List pathOccurrences = Arrays.asList(new PartPathOccurrence[]{occurrence});
		final Persistable[][][] persistableArrays = getUsesWTPartsWithOccurrences(wtPartList,
				pathOccurrences, instance);
		final Persistable[][] persistables = persistableArrays[0];
		final Vector pairs = new Vector();
		if (persistables != null) {
			for (int i = 0; i < persistables.length; i++) {
				pairs.add(persistables[i]);
			}
		}
		return new QueryResult(new ObjectVector(pairs));
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.fc.WTList, java.util.List, wt.configspec.ConfigSpec)
	 */
	public Persistable[][][] getUsesWTPartsWithOccurrences(final WTList list, final List pathOccurrences,
			final ConfigSpec spec) throws WTException {
		final NavigationCriteria criteria = new NavigationCriteria();
		final List configSpecs = Arrays.asList(new ConfigSpec[] { spec });
		criteria.setConfigSpecs(configSpecs);
		return getUsesWTPartsWithOccurrences(list, pathOccurrences, criteria);
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.fc.WTList, java.util.List, wt.filter.NavigationCriteria)
	 */
	public Persistable[][][] getUsesWTPartsWithOccurrences(final WTList list, final List pathOccurrences,
			final NavigationCriteria navigationCriteria) throws WTException {
		if (list == null || pathOccurrences == null || navigationCriteria == null) {
			throw new NullPointerException();
		}
		// pathOccurrences is matched to list by index, one entry per part, so the two sizes must
		// be equal.
		if (list.size() != pathOccurrences.size()) {
			throw new IndexOutOfBoundsException();
		}

		// Get uses
		final Persistable[][][] persistableArrays =
			getUsesWTParts(list, navigationCriteria);

		// Populate usages with path occurrences
		OccurrenceHelper.service.getPathOccurrencePopulatedUsages(persistableArrays, pathOccurrences);
		
		return persistableArrays;
	}
	
	/* (non-Javadoc)
	 * @see wt.part.WTPartService#createUsesOccurrences(wt.part.WTPart, wt.filter.NavigationCriteria)
	 */
	public CreateUsesOccurrencesResult createUsesOccurrences(final WTPart topLevelPart, final NavigationCriteria navigationCriteria) throws WTException {
		// A new creator is made for each call, so no state is shared between calls.
		final UsesOccurrencesCreator creator = new UsesOccurrencesCreator();
		CreateUsesOccurrencesResult result = creator.createUsesOccurrences(topLevelPart, navigationCriteria);
		return result;
	}
	
	/* (non-Javadoc)
	 * @see wt.part.WTPartService#createUsesOccurrences(wt.fc.collections.WTCollection)
	 */
	public CreateUsesOccurrencesResult createUsesOccurrences(final WTCollection usageOccurrenceParamsSet) throws WTException {
		final UsesOccurrencesCreator creator = new UsesOccurrencesCreator();
		CreateUsesOccurrencesResult result = creator.createUsesOccurrences(usageOccurrenceParamsSet);
		return result;
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.fc.WTList, java.util.List, wt.configuration.WTProductConfiguration)
	 */
	public Persistable[][][] getUsesWTPartsWithOccurrences(
			final WTList list,
			final List pathOccurrences, final WTProductConfiguration configuration)
			throws WTException {
		try {
			final NavigationCriteria criteria = new NavigationCriteria();
			final List configSpecs = Arrays.asList(
					new BaselineConfigurationConfigSpec[] { 
							ConfigurationHelper.getConfigSpecForConfiguration(configuration)});
			criteria.setConfigSpecs(configSpecs);

			final Persistable[][][] persistableArrays =
				getUsesWTPartsWithOccurrences(list, pathOccurrences, criteria);

			// Baseline overrides are applied only after the uses and path occurrences are fully
			// populated.
			OccurrenceHelper.service.getPathOccurrenceDataPopulatedUsages(persistableArrays, configuration,
					BaselineConfigurationOverride.class);

			return persistableArrays;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithOccurrences(wt.fc.WTList, java.util.List, wt.part.WTProductInstance2)
	 */
	public Persistable[][][] getUsesWTPartsWithOccurrences(
			final WTList list,
			final List pathOccurrences, final WTProductInstance2 instance)
			throws WTException {
		try {
			final NavigationCriteria criteria = new NavigationCriteria();
			final List configSpecs = Arrays.asList(
					new BaselineConfigurationConfigSpec[] { 
							ConfigurationHelper.getConfigSpecForConfiguration(
									(WTProductConfiguration) instance.getConfiguration())
					});
			criteria.setConfigSpecs(configSpecs);
			
			final Persistable[][][] persistableArrays =
				getUsesWTPartsWithOccurrences(list, pathOccurrences, criteria);

			// Populate usages with overrides that were applied in configuration
			OccurrenceHelper.service.getPathOccurrenceDataPopulatedUsages(persistableArrays,
					(WTProductConfiguration) instance.getConfiguration(),
					BaselineConfigurationOverride.class);

			// Populate usages with data that was applied in product instance
			OccurrenceHelper.service.getPathOccurrenceDataPopulatedUsages(persistableArrays, instance,
					InstanceReplacementRecord.class);
			OccurrenceHelper.service.getPathOccurrenceDataPopulatedUsages(persistableArrays, instance,
					SerialNumberMapping.class);

			return persistableArrays;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithAllOccurrences(wt.part.WTPart, wt.configspec.ConfigSpec)
	 */
	public QueryResult getUsesWTPartsWithAllOccurrences(
			final WTPart part, final ConfigSpec spec) throws WTException {
		
		// Get raw uses
		final QueryResult results = getUsesWTPartsWithOccurrences(part, spec);
		
		// Look for multi-occurrence usages
		return WTPartHelper.fullyPopulateOccurrences(results,
				null /* no path occurrence */);
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithAllOccurrences(wt.part.WTPart, wt.filter.NavigationCriteria)
	 */
	public QueryResult getUsesWTPartsWithAllOccurrences(
			final WTPart part, final NavigationCriteria navigationCriteria) throws WTException {
		
		// Get raw uses
		final QueryResult results = getUsesWTPartsWithOccurrences(part, navigationCriteria);
		
		// Look for multi-occurrence usages
		return WTPartHelper.fullyPopulateOccurrences(results,
				null /* no path occurrence */);
	}
	
	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithAllOccurrences(wt.part.WTPart, wt.configspec.ConfigSpec, wt.part.PartPathOccurrence)
	 */
	public QueryResult getUsesWTPartsWithAllOccurrences(
			final WTPart part, final ConfigSpec spec, final PartPathOccurrence occurrence)
			throws WTException {
		
		// Get raw uses
		final QueryResult results = getUsesWTPartsWithOccurrences(part, spec, occurrence);
		
		// Look for multi-occurrence usages
		return WTPartHelper.fullyPopulateOccurrences(results, occurrence);
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithAllOccurrences(wt.part.WTPart, wt.filter.NavigationCriteria, wt.part.PartPathOccurrence)
	 */
	public QueryResult getUsesWTPartsWithAllOccurrences(
			final WTPart part, final NavigationCriteria navigationCriteria,
			final PartPathOccurrence occurrence) throws WTException {
		
		// Get raw uses
		final QueryResult results = getUsesWTPartsWithOccurrences(part, navigationCriteria, occurrence);
		
		// Look for multi-occurrence usages
		return WTPartHelper.fullyPopulateOccurrences(results, occurrence);
	}

	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithAllOccurrences(wt.part.WTPart, wt.configuration.WTProductConfiguration, wt.part.PartPathOccurrence)
	 */
	public QueryResult getUsesWTPartsWithAllOccurrences(
			final WTPart part, final WTProductConfiguration configuration,
			final PartPathOccurrence occurrence) throws WTException {
		
		// Get raw uses
		final QueryResult results = getUsesWTPartsWithOccurrences(part, configuration, occurrence);
		
		// Look for multi-occurrence usages
		return WTPartHelper.fullyPopulateOccurrences(results, occurrence);
	}
	
	/* (non-Javadoc)
	 * @see wt.part.WTPartService#getUsesWTPartsWithAllOccurrences(wt.part.WTPart, wt.part.WTProductInstance2, wt.part.PartPathOccurrence)
	 */
	public QueryResult getUsesWTPartsWithAllOccurrences(
			final WTPart part, final WTProductInstance2 instance,
			final PartPathOccurrence occurrence) throws WTException {
		
		// Get raw uses
		final QueryResult results = getUsesWTPartsWithOccurrences(part, instance, occurrence);
		
		// Look for multi-occurrence usages
		return WTPartHelper.fullyPopulateOccurrences(results, occurrence);
	}

    public View getDefaultConfigSpecViewPref( WTContainerRef organizationRef )
        throws WTException
    {

        String viewName =
            (String) PreferenceHelper.service.getValue(
                organizationRef,
                "/wt/part/DefaultConfigSpecView",
                "WINDCHILL",
                (WTUser)SessionHelper.getPrincipal());
        // This is the organization-scoped variant. It follows the same rules as 88 and 96: empty
        // or unknown names give null.
        if (viewName != null && !viewName.equals("")){
            View view = null;
            try
            {
                view = ViewHelper.service.getView(viewName);
            }
            catch (ViewException vex)
            {
                return null;
            }
            return view;
        }
        else
        {
            return null;
        }
    }
    
	public QueryResult getUsesWTPartMasters(final WTPart part)
			throws WTException {
		return StructHelper.service.navigateUses(part, WTPartUsageLink.class, false);
	}

	/**
	 * Filters the input Collection<WTPart>, returning those WTPart's which have children.
	 *
	 * @exception WTException
	 **/
	public WTSet filterPartsWithChildren( WTCollection wtparts ) throws WTException {

		try {
			Map m = new HashMap();
			List ids = new ArrayList(wtparts.size());

			for( Iterator iter = wtparts.persistableIterator(); iter.hasNext(); ) {
				WTPart part = (WTPart)iter.next();
				// Parts are keyed by object id so that query rows, which return only ids, can be
				// mapped back to the caller's own part objects. Two entries with the same id
				// collapse to one map entry.
				Long lid = new Long(part.getPersistInfo().getObjectIdentifier().getId());
				ids.add(lid);
				m.put(lid, part);
			}

			// An empty input returns the shared empty set and never builds a query with an empty
			// IN list.
			if( ids.size() == 0 )
				return CollectionsHelper.EMPTY_SET;

			Long[] lids = (Long[])ids.toArray(new Long[ids.size()]);

			// asssemble the part portion of the query
			QuerySpec qs = new QuerySpec();
			// The outer query and the EXISTS subquery get different alias prefixes, A and B, so
			// their table aliases cannot clash once the subquery is nested.
			qs.getFromClause().setAliasPrefix("A");
			qs.setAdvancedQueryEnabled(true);
			int partIdx = qs.appendClassList(WTPart.class, false);
			ClassAttribute cattPersId = new ClassAttribute(WTPart.class, "thePersistInfo.theObjectIdentifier.id");
			qs.appendSelect(cattPersId, new int[]{partIdx} , false);
			ArrayExpression selectedParts = new ArrayExpression(lids);
			SearchCondition sc = new SearchCondition(cattPersId, "IN", selectedParts);
			qs.appendWhere(sc);

			// assemble the wtpartusagelink the portion of the query
			QuerySpec link_spec = new QuerySpec();
			link_spec.setAdvancedQueryEnabled(true);
			link_spec.getFromClause().setAliasPrefix("B");
			int linkIdx = link_spec.appendClassList(WTPartUsageLink.class, false);

			// The column selected inside EXISTS does not affect the result. Only whether a row
			// exists matters.
			link_spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id",linkIdx,true);

			TableExpression[] te = new TableExpression[2];
			te[0] = qs.getFromClause().getTableExpressionAt(partIdx);
			te[1] = link_spec.getFromClause().getTableExpressionAt(linkIdx);
			String[] aliases = new String[2];
			aliases[0] = qs.getFromClause().getAliasAt(partIdx);
			aliases[1] = link_spec.getFromClause().getAliasAt(linkIdx);
			// This correlates the subquery with the outer query. A usage link counts when its role
			// A, the parent, is the outer part. That is why the table expressions and aliases of
			// both queries are passed at 689.
			SearchCondition join_sc =
			    new SearchCondition(WTPart.class, "thePersistInfo.theObjectIdentifier.id",WTPartUsageLink.class, "roleAObjectRef.key.id");

			link_spec.appendWhere(join_sc, te, aliases);

			qs.appendAnd();
			ExistsExpression ee = new ExistsExpression(link_spec);
	    	qs.appendWhere(ee);

	    	QueryResult qr_out = PersistenceServerHelper.manager.query(qs);
			// The returned set holds the caller's own part instances from the map, not freshly
			// fetched copies.
			WTHashSet s = new WTHashSet(qr_out.size());
			while( qr_out.hasMoreElements() ) {
				Object[] o = (Object[])qr_out.nextElement();
				// The id column comes back as BigDecimal. It must be converted to Long because a
				// BigDecimal key would never equal the Long keys stored at 653.
				BigDecimal lid = (BigDecimal)o[0];
				s.add((WTPart)m.get(new Long(lid.longValue())));
			}
	    	return s;
		}
		catch( WTPropertyVetoException wtpve ) {
            throw new WTException(wtpve);
		}
	}

	/**
	 * Filters the input Collection<WTPart>, returning those WTPart's which have alternates.
	 *
	 * @exception WTException
	 **/
	public WTSet filterPartsWithAlternates( WTCollection wtparts ) throws WTException {
		// Unlike filterPartsWithChildren, a null input here fails immediately with
		// NullPointerException.
		if( wtparts == null )
			throw new NullPointerException();

		if( wtparts.size() == 0 )
			return CollectionsHelper.EMPTY_SET;

		long[] ids = new long[wtparts.size()];
		Map p = new HashMap();
		int idx = 0;
		// Only query keys are read, so the parts are not inflated. The result holds
		// ObjectIdentifiers, not WTPart objects.
		for( Iterator iter = wtparts.queryKeyIterator(); iter.hasNext(); ) {
			ObjectIdentifier oid = (ObjectIdentifier)iter.next();
			ids[idx] = oid.getId();
			// The long id is autoboxed to a Long key. The lookup at 742 must also box a long so
			// the keys match.
			p.put(ids[idx], oid);
			++idx;
		}
		QuerySpec qs = new QuerySpec();
		// assemble the link portion of the query
		int wtlinkIdx = qs.appendClassList(WTPartAlternateLink.class, false);
		qs.appendSelect(new ClassAttribute(WTPartAlternateLink.class, "roleAObjectRef.key.id"), new int[]{wtlinkIdx}, false);
		// Role A of an alternate link is the part that has the alternate, so each matching row
		// names one input part.
		qs.appendWhere( new SearchCondition(WTPartAlternateLink.class, "roleAObjectRef.key.id", ids), new int[] { wtlinkIdx});

		QueryResult qr_out = PersistenceHelper.manager.find(qs);
		WTSet s = new WTHashSet(qr_out.size());
		while( qr_out.hasMoreElements() ) {
			Object[] o = (Object[])qr_out.nextElement();
			// The id is read through Number so that it works whatever numeric type the query
			// returns. It is then narrowed to long so it boxes to the same key type as 727.
			long lid = ((Number)o[0]).longValue();

			ObjectIdentifier oid = (ObjectIdentifier)p.get(lid);
			// A part with several alternate links appears in several rows. It ends up in the
			// result only once.
			if( !s.contains(oid) )
				s.add(oid);
		}
		return s;
	}

}
