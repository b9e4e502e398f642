package wt.vc.config;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectSetVector;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.filter.NavCriteriaContext;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.pom.PersistenceException;
import wt.query.ClassTableExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;

/**
 * Standard implementation of <CODE>ConfigService</CODE>.
 *
 * @see	ConfigService
 **/
public class StandardConfigService extends StandardManager implements ConfigService, ApplicationContextChild, Serializable {

    private static final String     RESOURCE  = "wt.vc.config.configResource";
    private static final String     CLASSNAME = StandardConfigService.class.getName();
    private ApplicationContext applicationContext = null; 

    private static final Logger logger = LogR.getLogger(CLASSNAME);

	static boolean GO_RELATIONAL;
    static boolean GO_RELATIONAL_IN_QUERY_ITERATIONS;
    static boolean INSTRUMENT;
	
    static {
		try {
			GO_RELATIONAL = WTProperties.getLocalProperties().getProperty(
				"wt.vc.config.relationalizeConfigSpecs", false);
			WTProperties.getLocalProperties().addLocalPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					// Property names are compared by reference with ==, so only an identical
					// String instance matches. A null name means the whole property set was
					// replaced, and the value is then read again from the new WTProperties.
					if (e.getPropertyName() == "wt.vc.config.relationalizeConfigSpecs") {
						GO_RELATIONAL = new Boolean((String) e.getNewValue()).booleanValue();
					} else if (e.getPropertyName() == null) {
						GO_RELATIONAL = ((WTProperties) e.getNewValue()).getProperty(
							"wt.vc.config.relationalizeConfigSpecs", false);
					}
				}
			});
		
			GO_RELATIONAL_IN_QUERY_ITERATIONS = WTProperties.getLocalProperties().getProperty(
				"wt.vc.config.relationalizeQueryIterations", false);
			WTProperties.getLocalProperties().addLocalPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					if (e.getPropertyName() == "wt.vc.config.relationalizeQueryIterations") {
						GO_RELATIONAL_IN_QUERY_ITERATIONS = new Boolean((String) e.getNewValue()).booleanValue();
					} else if (e.getPropertyName() == null) {
						GO_RELATIONAL_IN_QUERY_ITERATIONS = ((WTProperties) e.getNewValue()).getProperty(
							"wt.vc.config.relationalizeQueryIterations", false);
					}
				}
			});

			INSTRUMENT = WTProperties.getLocalProperties().getProperty(
				"wt.vc.config.timeFilteredIterationsOfQuery", false);
			WTProperties.getLocalProperties().addLocalPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					if (e.getPropertyName() == "wt.vc.config.timeFilteredIterationsOfQuery") {
						INSTRUMENT = new Boolean((String) e.getNewValue()).booleanValue();
					} else if (e.getPropertyName() == null) {
						INSTRUMENT = ((WTProperties) e.getNewValue()).getProperty(
							"wt.vc.config.timeFilteredIterationsOfQuery", false);
					}
				}
			});
		} catch (Throwable t) {
			System.err.println("ConfigService: Error reading wt.vc.config.* properties");
			t.printStackTrace(System.err);
			// A failure reading the properties makes the class unloadable instead of running with
			// partly set flags.
			throw new ExceptionInInitializerError(t);
		}
	}
	

    /**
     * Returns the conceptual class name, as a <code>String</code>.
     *
     * @return The name of the class that defines the concept this class
     * implements.
     **/ 
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }


    static
    public StandardConfigService newStandardConfigService() throws WTException
    {
        StandardConfigService fileService = new StandardConfigService();
        fileService.initialize();

        return fileService;
    }


    /**
     * Returns a <CODE>QueryResult</CODE> of all recognized iterations of the specified
     * <CODE>Mastered</CODE> that match the configuration specification.  Each element
     * of the result will be an <CODE>Iterated</CODE> and should be cast appropriately.
     *
     * @param master The <CODE>Mastered</CODE> for which to return the iterations.
     * @param spec The configuration specification.  The result will satisfy the specification.
     * @return a <CODE>QueryResult</CODE> containing all recognized iterations of the master.
     * @see ConfigSpec
     * @see StandardConfigService#filteredIterationsOf(QueryResult, ConfigSpec)
     * @exception WTException
     * @exception PersistenceException
     **/
    public QueryResult filteredIterationsOf(Mastered master, ConfigSpec spec)
    throws WTException, PersistenceException
    {
		ObjectVector ov = new ObjectVector();
		ov.addElement(master);
		
        return filteredIterationsOf(new QueryResult(ov), spec);
    }


    /**
     * Returns a <CODE>QueryResult</CODE> of all recognized iterations of the specified
     * <CODE>Mastered</CODE>s that match the configuration specification.  Each element
     * of the result will be an <CODE>Iterated</CODE> and should be cast appropriately.
     *
     * @param masters The <CODE>Mastered</CODE>s for which to return the iterations.
     * @param spec The configuration specification.  The result will satisfy the specification.
     * @return a <CODE>QueryResult</CODE> containing all recognized iterations of the masters.
     * @see ConfigSpec
     * @see StandardConfigService#filteredIterationsOf(QueryResult, ConfigSpec)
     * @exception WTException
     * @exception PersistenceException
     **/
    public QueryResult filteredIterationsOf(QueryResult masters, ConfigSpec spec)
    throws WTException, PersistenceException
    {
		// A null or empty input gives a new, empty result without running any query.
		if (masters == null || masters.size() == 0) {
			return new QueryResult();
		}

		Class iterationClass = null;
		// The relational form is used only when relationalizeConfigSpecs is on and a spec is
		// given. Otherwise relSpec is null and the spec is applied by appendSearchCriteria and
		// process.
		Object relSpec = GO_RELATIONAL && spec != null ? spec.getRelationalConfigSpec() : null;
		Iterator it;
		Map.Entry me;

		// Masters may be of mixed classes; group them by class.

		HashMap hmap = new HashMap();
		QueryResult rslt = new QueryResult();
		Object obj;
		
		for (; masters.hasMoreElements(); ) {
			obj = masters.nextElement();
			
			// Every element must be a Mastered. Any other element aborts the whole call with
			// ConfigException "1", even if earlier masters were fine.
			if (!(obj instanceof Mastered)) {

				Object[] args = new Object[]{"masters", Mastered.class.getName()};
				throw new ConfigException(RESOURCE, "1", args);
			}

			Class objClass = obj.getClass();
			if (!hmap.containsKey(objClass)) {
				hmap.put(objClass, new WTArrayList());
			}
			((WTArrayList) hmap.get(objClass)).add(obj);
		}

		// The grouping loop above used up the caller's enumeration, so it is rewound here for the
		// caller.
		masters.reset();

		for (it = hmap.entrySet().iterator(); it.hasNext(); ) {
			me = (Map.Entry) it.next();
			Class masterClass = (Class) me.getKey();
			long masterIdArray[] = ((WTArrayList) me.getValue()).toIdArray();

			ClassInfo masterClassInfo = WTIntrospector.getClassInfo(masterClass);

			// The iteration class comes from the master's "iteration" role. The query itself is
			// built per concrete, table-backed class gathered below.
			iterationClass = masterClassInfo.getOtherSideRole("iteration").getValidClass();

			ClassInfo iterationClassInfo = WTIntrospector.getClassInfo(iterationClass);

			HashSet classSet = new HashSet();
			
			if (iterationClassInfo.isConcrete() && iterationClassInfo.getDatabaseInfo() != null
					&& iterationClassInfo.getDatabaseInfo().getBaseTableInfo() != null) {
				classSet.add(iterationClass);
			}

			ClassInfo infos[] = WTIntrospector.getClassInfo(iterationClass).getDescendentInfos();
				
			for (int i = 0; i < infos.length; i++) {
				ClassInfo descInfo = infos[i];
					
				// A descendant iteration class is included only if its "master" role points to
				// exactly this master class, not to a subclass or superclass of it.
				if (descInfo.getOtherSideRole("master").getValidClass().equals(masterClass)) {
					if (descInfo.isConcrete() && descInfo.getDatabaseInfo() != null
							&& descInfo.getDatabaseInfo().getBaseTableInfo() != null) {
						classSet.add(descInfo.getBusinessClass());
					}
				}
			}

			for (Iterator itit = classSet.iterator(); itit.hasNext(); ) {
				
				QuerySpec qs = new QuerySpec((Class) itit.next());
			
				// No need to query descendants, since the collection of classes will cover it.
				
				try {
					// Descendants are already listed one by one in classSet. Letting the query
					// include them as well would return their rows twice.
					qs.setDescendantQuery(false);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}

				if (relSpec instanceof RelationalConfigSpec) {
					qs.setAdvancedQueryEnabled(true);
					QuerySpec relQs = ConfigHelper.relationalizeQuerySpec(qs, 0, (RelationalConfigSpec) relSpec, true);

					// An AND is inserted only when the relationalized query already has conditions
					// and its WHERE text ends with ')'. Otherwise the master-id condition would be
					// joined to them without a connective.
					if (relQs.getConditionCount() > 0 && relQs.getWhere().endsWith(String.valueOf(')'))) {
						relQs.appendAnd();
					}
					relQs.appendSearchCondition(new SearchCondition(iterationClass, "masterReference.key.id", masterIdArray));
				} else {
					qs.appendOpenParen();
					qs.appendSearchCondition(new SearchCondition(iterationClass, "masterReference.key.id", masterIdArray));
					qs.appendCloseParen();
					if (spec != null) {
						if (relSpec != null) {
							qs = ((ConfigSpec) relSpec).appendSearchCriteria(qs);
						} else {
							qs = spec.appendSearchCriteria(qs);
						}
					}
				}

				QueryResult qr = _find(qs, "filteredIterationsOf", spec, relSpec);

				rslt.append(qr.getObjectVectorIfc());
			}

			// process runs on the accumulated result after each master class. This means results
			// from earlier classes are processed again on every later pass.
			if (spec != null && relSpec == null) {
				rslt = spec.process(rslt);
			}
		}

        return rslt;
    }
	
	/**
	 * Returns a version of QueryResult given by filteredIterationsOf and sorted by the given
	 * ordering of ConfigSpecs. It differs from filteredIterationsOf for a list of specs in that
	 * it does not use specs till earlier ones are exhausted. Iteration status filters should be applied to
	 * use this effectively.
	 *
	 * @param master The <CODE>Mastered</CODE> for which to return the iterations.
	 * @param orderedSpecs A List of ConfigSpecs (ArrayList or LinkedList). Top most index applies first.
	 * @return a <CODE>QueryResult</CODE> containing all recognized iterations of the master sorted according to
	 *      the various ConfigSpecs.
	 * @see ConfigSpec
	 * @see StandardConfigService#filteredIterationsOf(QueryResult, ConfigSpec)
	 * @exception WTException
	 * @exception PersistenceException
	 */
	public <T extends ConfigSpec> QueryResult filteredIterationsOf(Mastered master, List<T> orderedSpecs)
		throws WTException, PersistenceException {
		ObjectVector ov = new ObjectVector();
		ov.addElement(master);
		
		return filteredIterationsOf(new QueryResult(ov), orderedSpecs);
	}
	
	/**
	 * Returns a version of QueryResult given by filteredIterationsOf and sorted by the given
	 * ordering of ConfigSpecs. It differs from filteredIterationsOf for a list of specs in that
	 * it does not use specs till earlier ones are exhausted. Iteration status filters should be applied to
	 * use this effectively. Each element
	 * of the result will be an <CODE>Iterated</CODE> and should be cast appropriately.
	 *
	 * @param masters The <CODE>Mastered</CODE>s for which to return the iterations.
	 * @param orderedSpecs A List of ConfigSpecs (ArrayList or LinkedList). Top most index applies first.
	 * @return a <CODE>QueryResult</CODE> containing all recognized iterations of the masters sorted according to
	 *      the various ConfigSpecs.
	 * @see ConfigSpec
	 * @see StandardConfigService#filteredIterationsOf(QueryResult, ConfigSpec)
	 * @exception WTException
	 * @exception PersistenceException
	 */
	public <T extends ConfigSpec> QueryResult filteredIterationsOf(QueryResult masters, List<T> orderedSpecs)
		throws WTException, PersistenceException {
		
		// The vector from the caller's QueryResult is shrunk in place by removeAll below. Take a
		// copy first if the caller's result must stay intact.
		Vector origMastersVec = masters.getObjectVectorIfc().getVector();
		
		// This vector will store the iterations in their final order.
		ObjectVectorIfc finalIterations = new ObjectVector();
		
		// For each of the specs, filter the masters and add the iterations to the vector.
		int i = 0;
		// Each pass queries only masters not yet matched, so a later spec never adds iterations
		// for a master an earlier spec already produced. An empty spec list returns an empty
		// result.
		while(!origMastersVec.isEmpty() && i < orderedSpecs.size()){
			
			// Each pass builds a new QueryResult over a copy of the remaining masters. This keeps
			// the single-spec call from rewinding or sharing origMastersVec.
			QueryResult filteredIterations = filteredIterationsOf(new QueryResult(new ObjectVector(origMastersVec)), orderedSpecs.get(i));
			finalIterations.append(filteredIterations.getObjectVectorIfc());
			// Early exit when the filtered count equals the remaining master count, treating that
			// as one iteration per master. If a spec returns several iterations for some masters
			// and none for others, the sizes can still match, and the unmatched masters are never
			// tried against later specs.
			if(filteredIterations.size() == origMastersVec.size())
				return new QueryResult(finalIterations);
			
			// getMasters consumes the result's enumeration. This is fine only because the
			// iterations were already copied into finalIterations above.
			Collection foundMasters = getMasters(filteredIterations);
			// removeAll drops every equal entry, so a master listed twice in the input is dropped
			// in one step once any of its iterations is found.
			origMastersVec.removeAll(foundMasters);
			i++;
		}
		
		return new QueryResult(finalIterations);
	}

	/**
     * Applies the given configuration specification to the given query.
     *
     * <DL>
     *   <DT><B>Behavior Notes:</B>
     *   <DD>Each element of the result will be of type
     *   <CODE>wt.vc.Iterated</CODE> and should be cast appropriately.
     *   The first select expression of the query must return
     *   <CODE>wt.vc.Iterated</CODE>s.  If the first table expression
     *   includes descendants, each concrete descendant class is queried
     *   separately as well.
     *   <BR><BR>
     *   A <CODE>null</CODE> query, or one whose first class is not a
     *   <CODE>wt.vc.Iterated</CODE>, is rejected.
     * </DL>
     *
	 * @param query A <CODE>QuerySpec</CODE> query to execute.
     * @param spec The configuration specification the query results
     *	must satisfy.
     * @return a <CODE>QueryResult</CODE> containing the
	 * 		iterations in the first select expression of the query, acceptable
     *      according to the configuration specification.
     * @see ConfigSpec
     * @exception WTException
     * @exception PersistenceException
     **/
    public QueryResult queryIterations(QuerySpec query, ConfigSpec spec)
    throws WTException, PersistenceException
    {
		return queryIterations(query, spec, (QueryIterationsCallback) null);
	}

	public QueryResult queryIterations(QuerySpec query, ConfigSpec spec, QueryIterationsCallback qic)
		throws WTException, PersistenceException {
		
		// The first class of the query must be an Iterated. A null query is rejected with error
		// "9" before any other work.
		if (query == null || !Iterated.class.isAssignableFrom(query.getClassAt(0))) {
			throw new WTInvalidParameterException(RESOURCE, "9", null);
		}

		// A callback also turns on the relational path. This gives qic a relationalized query to
		// add its criteria to.
		Object relSpec = (GO_RELATIONAL_IN_QUERY_ITERATIONS || qic != null) && spec != null ?
			spec.getRelationalConfigSpec() : null;	
		QueryResult rslt = new QueryResult();

		ClassInfo iterationClassInfo = WTIntrospector.getClassInfo(query.getClassAt(0));

		// When the first table does not include descendants, the array is empty and only the
		// query's own class is run.
		ClassInfo descendentInfos[] = query.getFromClause().
			getTableExpressionAt(0).isDescendantsIncluded() ?
			iterationClassInfo.getDescendentInfos() : new ClassInfo[0];
   
		// Run requested original query and each subclass query

		for (int i = 0; i <= descendentInfos.length; i++) {
			ClassInfo info = i < descendentInfos.length ? descendentInfos[i] : iterationClassInfo;

			if (info.isConcrete() && info.getDatabaseInfo() != null
					&& info.getDatabaseInfo().getBaseTableInfo() != null) {
				// Each class runs on a clone, so the caller's query is never changed by the table
				// swap or by the criteria.
				QuerySpec qs = (QuerySpec) query.clone();
				qs.getFromClause().setTableExpressionAt(new ClassTableExpression(info.getConcreteClass()), 0);
				qs.setSelect(0, true);

				// No need to query descendants, since the collection of classes will cover it.
				try {
					// A veto here is ignored, so the query runs without this setting.
					qs.setDescendantQuery(false);
				} catch(WTPropertyVetoException e) {
					// Ignored; each concrete class is queried on its own.
				}

				// Query that receives the callback's criteria
				QuerySpec criteriaQs = qs;

				if (relSpec instanceof RelationalConfigSpec) {
					qs.setAdvancedQueryEnabled(true);
					// The callback's criteria go into the relationalized query, but the query that
					// runs is qs. This holds only as long as relationalizeQuerySpec builds onto
					// qs.
					criteriaQs = ConfigHelper.relationalizeQuerySpec(qs, 0, (RelationalConfigSpec) relSpec, true);
				} else if (spec != null) {
					// Standard config spec filters or relational spec passed in as object to be filtered
					if (relSpec != null) {
						qs = ((ConfigSpec) relSpec).appendSearchCriteria(qs);
					} else {
						qs = spec.appendSearchCriteria(qs);
					}
					criteriaQs = qs;
				}
				
				// Append search criteria, if any
				if (qic != null)
					qic.appendTo(criteriaQs);

				QueryResult qr = _find(qs, "queryIterations", spec, relSpec);
			
				// process is applied to each class's result on its own, not across classes.
				rslt.append(spec != null && relSpec == null ? 
							spec.process(qr).getObjectVectorIfc() : qr.getObjectVectorIfc());
			}
		}

        return rslt;
	}
	
    /**
     * Returns the ordered List of ConfigSpecs for the passed context, as supplied by the
     * <CODE>GetConfigSpecForDelegate</CODE> registered for the context's applicable type
     * and application name.
     * <br><b>Supported APIs:</b><br>
     *      Internal
     *
     * @param context Parameters to use when finding the config specs to return.
     * @return an order List of ConfigSpecs.
     **/	 
    public List<ConfigSpec> getConfigSpecFor(NavCriteriaContext context) 
			throws WTException {

		context.calculateDerivedParameters();

		if (logger.isDebugEnabled()) {
			logger.debug("getConfigSpecFor context is " + context);
		}
		
		///////////////////////////////////////////////////////////////////////
		// Find the GetConfigSpec delegate for the applicable type of this context
		///////////////////////////////////////////////////////////////////////

		String selector;
        
        Collection<String> selectors = new ArrayList<String>();
		for (Enumeration e = ((ApplicationContextServices) getApplicationContext())
            .getServiceSelectors(this, GetConfigSpecForDelegate.class.getName(), context.getApplicableTypeOrDefault());
             e.hasMoreElements(); ) {
			selectors.add((String) e.nextElement());
		}
	
        if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			for (String _selector : selectors) {
				sb.append(_selector).append(",");
			}
			// Remove trailing comma
			if (sb.length() > 0) {
				sb.setLength(sb.length() - 1);
			}
			logger.debug("Requestor is " + context.getApplicableTypeOrDefault() + " " +
				"and considering the following selectors: " + sb);
        }

		selector = null;
        
        // A delegate registered without a selector is listed as "null"
        for (String _selector : selectors) {
			
            // The first selector equal to the application name wins. The "null" selector wins when
            // there is no application name. Otherwise the "null" selector is kept as a fallback
            // while the search goes on for an exact match.
            if (context.getApplicationName() != null &&
                context.getApplicationName().equals(_selector)) {
				
                selector = _selector;
                break;
            }
            else if (context.getApplicationName() == null &&
                     String.valueOf((Object) null).equals(_selector)) {
				
                selector = _selector;
                break;
            }
            else if (context.getApplicationName() != null &&
                     String.valueOf((Object) null).equals(_selector)) {
				
				selector = _selector;
            }

        }
		
		if (logger.isDebugEnabled()) {
			logger.debug("Chose selector " + selector);
		}

		Object delegateObj = null;
		// When no selector matched, DefaultGetConfigSpecForDelegate is used.
		if (selector == null) {
			delegateObj = new DefaultGetConfigSpecForDelegate();
		} else if (selector.equals(String.valueOf((Object) null))) {
			delegateObj = ((ApplicationContextServices) getApplicationContext())
            .getService(this, context.getApplicableTypeOrDefault(), GetConfigSpecForDelegate.class.getName(), null);
		} else {
			delegateObj = ((ApplicationContextServices) getApplicationContext())
            .getService(this, context.getApplicableTypeOrDefault(), GetConfigSpecForDelegate.class.getName(), selector);
		}
		
		
		if (!(delegateObj instanceof GetConfigSpecForDelegate) &&
			 !(delegateObj instanceof GetConfigSpecForDelegate2)) {
			// If the service lookup returned null, this line throws a NullPointerException when
			// building the message, instead of the ClassCastException.
			throw new ClassCastException("Expected " + GetConfigSpecForDelegate.class + " or " +
										 GetConfigSpecForDelegate2.class + " but actual " +
										 delegateObj.getClass());
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Using delegate " + delegateObj.getClass().getName());
		}

		List<ConfigSpec> specs = null;

		if (delegateObj instanceof GetConfigSpecForDelegate2) {

			// A project container takes precedence over the plain container in every branch below.
			if (context.getProjectContainerRef() != null)
				specs = ((GetConfigSpecForDelegate2) delegateObj).getSandboxConfigSpecFor(context);
			else
				specs = ((GetConfigSpecForDelegate2) delegateObj).getConfigSpecFor(context);

		} else {
			if (context.getSeeds().size() > 0) {
				
				// Only the first seed is used, even when the context has several.
				Iterated it = (Iterated) context.getSeeds().persistableIterator().next();
				
				if (context.getProjectContainerRef() != null)	
					specs = Arrays.asList(new ConfigSpec[] {
						((GetConfigSpecForDelegate) delegateObj).getConfigSpecFor(it, context.getProjectContainerRef())});
				else if (context.getContainerRef() != null)
					specs = Arrays.asList(new ConfigSpec[] {
						((GetConfigSpecForDelegate) delegateObj).getConfigSpecFor(it, context.getContainerRef())});
				else
					specs = Arrays.asList(new ConfigSpec[] { 
						((GetConfigSpecForDelegate) delegateObj).getConfigSpecFor(it)});
			} else {
				if (context.getProjectContainerRef() != null)
					specs = Arrays.asList(new ConfigSpec[] {
						((GetConfigSpecForDelegate) delegateObj).getDefaultConfigSpecFor(context.getApplicableTypeOrDefault(), context.getProjectContainerRef())});
				else if (context.getContainerRef() != null)
					specs = Arrays.asList(new ConfigSpec[] {
						((GetConfigSpecForDelegate) delegateObj).getDefaultConfigSpecFor(context.getApplicableTypeOrDefault(), context.getContainerRef())});
				else
					specs = Arrays.asList(new ConfigSpec[] {
						((GetConfigSpecForDelegate) delegateObj).getDefaultConfigSpecFor(context.getApplicableTypeOrDefault())});
			}
		}
		
		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			if (specs == null) {
				sb.append("null");
			} else {
				sb.append('{');
				for (Object spec : specs) {
					sb.append(spec).append(',');
				}
				if (sb.length() > 1) {
					sb.setLength(sb.length() - 1);
				}
				sb.append('}');
			}
			
			logger.debug("getConfigSpecFor() returning " + sb);
		}
			
		return specs;
    }

	/**
     * Returns the <CODE>ConfigSpec</CODE> in effect for the specified
     * <CODE>Iterated</CODE> in the current context.
     *
     * @param iterated The <CODE>Iterated</CODE> for which to return the <CODE>ConfigSpec</CODE>.
     * @return the <CODE>ConfigSpec</CODE> in effect for the specified <CODE>Iterated</CODE>.
     * @exception WTException
     **/
	 public ConfigSpec getConfigSpecFor(Iterated iterated) throws WTException {
		if (iterated == null) {
			throw new WTException(new IllegalArgumentException("Invalid iteration: must not be null."));
		}
	 	NavCriteriaContext ctx = new NavCriteriaContext();
        ctx.setSeeds(CollectionsHelper.singletonWTList(iterated));
		
		List<ConfigSpec> specs = getConfigSpecFor(ctx);

		// An empty list gives null. This assumes the delegate never returns a null list, since a
		// null list would throw here.
		if (specs.size() == 0) {
			return null;
		}
		
		return specs.get(0);
	}


    /**
     * Returns the default <CODE>ConfigSpec</CODE> in effect for the specified
     * type in the current context.
     *
     * @param cls The class for which to return the <CODE>ConfigSpec</CODE>.
     * @return the default <CODE>ConfigSpec</CODE> in effect for the specified class name.
     * @exception WTException
     **/
	 public ConfigSpec getDefaultConfigSpecFor(Class cls) throws WTException {
		NavCriteriaContext ctx = new NavCriteriaContext();
		ctx.setApplicableType(cls);
		
		List<ConfigSpec> specs = getConfigSpecFor(ctx);

		if (specs.size() == 0) {
			return null;
		}
		
		return specs.get(0);
	 }


     /**
      * Returns the <CODE>ConfigSpec</CODE> in effect for the specified
      * <CODE>Iterated</CODE> in the current context or in the given <CODE>WTContainer</CODE>.
      *
      * @param iterated The <CODE>Iterated</CODE> for which to return the <CODE>ConfigSpec</CODE>.
      * @param c The current <CODE>WTContainerRef</CODE>.
      * @return the <CODE>ConfigSpec</CODE> in effect for the specified <CODE>Iterated</CODE>.
      * @exception WTException
      **/
	  public ConfigSpec getConfigSpecFor(Iterated iterated, WTContainerRef c) throws WTException {
		if (iterated == null) {
			throw new WTException(new IllegalArgumentException("Invalid iteration: must not be null."));
		}

		NavCriteriaContext ctx = new NavCriteriaContext();
        ctx.setSeeds(CollectionsHelper.singletonWTList(iterated));
		ctx.setContainerRef(c);
		
		List<ConfigSpec> specs = getConfigSpecFor(ctx);

		if (specs.size() == 0) {
			return null;
		}
		
		return specs.get(0);
	  }


     /**
      * Returns the <CODE>ConfigSpec</CODE> in effect the specified class
      * in the current context or in the given <CODE>WTContainer</CODE>.
      *
      * @param cls The class for which to return the <CODE>ConfigSpec</CODE>.
      * @param c The current <CODE>WTContainerRef</CODE>.
      * @return the <CODE>ConfigSpec</CODE> in effect for the specified class name.
      * @exception WTException
      **/
	  public ConfigSpec getDefaultConfigSpecFor(Class cls, WTContainerRef c) throws WTException {
		NavCriteriaContext ctx = new NavCriteriaContext();
		ctx.setApplicableType(cls);
		ctx.setContainerRef(c);
		
		List<ConfigSpec> specs = getConfigSpecFor(ctx);

		if (specs.size() == 0) {
			return null;
		}
		
		return specs.get(0);
	  }


    
    /**
     * Returns application context for ConfigService.
     *
     * @return application context.
     **/
    public ApplicationContext getApplicationContext()
    {
        // The default context services are filled in lazily on first use, unless
        // setApplicationContext ran before.
        if ( applicationContext == null )
        {
            applicationContext =  ApplicationContextFactory.getDefaultApplicationContextServices();
        }

        return applicationContext;
    }

    /**
     * Sets application context for ConfigService.
     *
     * @param context - application context.
     * @exception wt.util.WTPropertyVetoException
     **/
    public void setApplicationContext(ApplicationContext context) throws WTPropertyVetoException
    {
        applicationContext = context;
    }												    

	QueryResult _find(StatementSpec stmt, String methodName, ConfigSpec spec, Object relSpec) 
		throws WTException {

		if (logger.isTraceEnabled()) {
			logger.trace("StatementSpec - " + stmt.toString());
		}

 		QueryResult qr;
		float time;
		// Timing is read only when INSTRUMENT is set. Otherwise begin stays 0 and is not used.
		long begin = INSTRUMENT ? System.currentTimeMillis() : 0L;

		// The access-filter branch runs only when relational mode is on, a RelationalConfigSpec is
		// in use and access is enforced. Iterations that are not readable are filtered out here,
		// rather than by the spec's own processing.
		if (GO_RELATIONAL && relSpec instanceof RelationalConfigSpec && SessionServerHelper.manager.isAccessEnforced()) {
			
			QueryResult unfiltered = PersistenceServerHelper.manager.query(stmt);
			QueryResult qr2;
			
			if (logger.isTraceEnabled()) {
				logger.trace("_unfiltered_qr.size() = " + unfiltered.size());
			}
			
			// A query can return rows of several objects, given here as an ObjectSetVector. In
			// that case only the first column, the iterations, is kept.
			qr2 = unfiltered.getObjectVectorIfc() instanceof ObjectSetVector ?
				ConfigHelper.iterationsOf(unfiltered, 0) : unfiltered;

			qr = AccessControlHelper.manager.filterObjects(qr2, AccessPermission.READ);

			if (logger.isTraceEnabled()) {
				logger.trace("Access control filtered results size = " + qr.size());
			}

			// The sizes differ only when access control removed some iterations. Those masters may
			// still have a readable iteration that the relational query skipped, so they are
			// queried again below.
			if (qr2.size() != qr.size()) {
				// Second round trip: re-query the masters of the iterations removed by access control
				// with the non-relational form of the spec, and add those results.

				long time2 = INSTRUMENT ? System.currentTimeMillis() : 0L;

				WTCollection rslt_diff = new WTHashSet(qr2);

				rslt_diff.removeAll(new WTHashSet(qr));

				ObjectVector missingMasters = new ObjectVector();

				for (Iterator i = rslt_diff.persistableIterator(); i.hasNext(); ) {
					missingMasters.addElement( ((Iterated) i.next()).getMaster() );
				}

				// The anonymous spec returns a null relational spec, which forces the nested
				// filteredIterationsOf down the non-relational path. Without that the call would
				// loop back into this branch. It cannot be serialized; both external methods
				// throw.
				qr.append(filteredIterationsOf(new QueryResult(missingMasters), new ConfigSpec() {
						
						public Object getRelationalConfigSpec() {
							return null;
						}

						public QuerySpec appendSearchCriteria (QuerySpec qs)
							throws QueryException, WTException
						{
							return spec.appendSearchCriteria(qs);
						}
						
						public QueryResult process (QueryResult qres)
							throws WTException
						{
							return spec.process(qres);
						}

						public void readExternal (ObjectInput input) 
							throws IOException, ClassNotFoundException {
							throw new UnsupportedOperationException();
						}

						public void writeExternal (ObjectOutput output)
							throws IOException {
							throw new UnsupportedOperationException();
						}
					}).getObjectVector());

				// Elapsed milliseconds are shown as seconds. For example, 2500 ms prints as 2.5.
				// This second-trip time is also counted in the overall time below.
				time = INSTRUMENT ? ((System.currentTimeMillis() - time2) / 1000.0f) : 0.0f;

				if (INSTRUMENT) {
					System.out.println("StandardConfigService." + methodName +
									   ":  Second trip took " + time + " seconds.  " +
									   "This time will be included in overall time.");
				}
				
			}
		} else {
			QueryResult unfiltered = PersistenceHelper.manager.find(stmt);

			qr = unfiltered.getObjectVectorIfc() instanceof ObjectSetVector ? 
				ConfigHelper.iterationsOf(unfiltered, 0) : unfiltered;
		}

		time = INSTRUMENT ? ((System.currentTimeMillis() - begin) / 1000.0f) : 0.0f;
			
		if (INSTRUMENT) {
			System.out.println("StandardConfigService." + methodName +
							   ":  " + (GO_RELATIONAL ? "Relational" : "Standard") +
							   " find took " + time + " seconds & returned " +
							   qr.size() + " objects");
		}

		return qr;
	}

	private Collection<?> getMasters(QueryResult qr) {
		Collection masters = new ArrayList(qr.size());
		// This consumes the result's enumeration and does not rewind it. Every element must be an
		// Iterated.
		for (; qr.hasMoreElements(); ) {
			masters.add(((Iterated) qr.nextElement()).getMaster());
		}
		return masters;
	}
}
