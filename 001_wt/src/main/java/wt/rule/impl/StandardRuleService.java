/*
 * Finds, applies, merges, enables and disables the persisted rules that fill in attribute values
 * on new objects, and keeps rule caches informed of rule changes. Public calls pass to factories
 * chosen by target and rule type, and rule lookups are container-scoped queries. At startup the
 * service registers persistence listeners. Before a store, these validate rules and, when
 * automatic initialization is on, apply INIT rules to qualifying objects as one batch. After a
 * store or delete, and on an update, they run queued per-object tasks and notify the caches
 * registered for the rule's type.
 */
package wt.rule.impl;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.type.runtime.server.TypeModel;
import com.ptc.core.rule.server.delegate.init.RuleConfigurableTypeAttribute;
import com.ptc.core.rule.server.delegate.init.TypeBasedInitRuleApplier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

import wt.effectivity.ConfigurationItem;
import wt.events.KeyedEvent;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.iba.value.IBAHolder;
import wt.inf.container.LookupSpec;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.MethodServerException;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.rule.PersistentRule;
import wt.rule.Rule;
import wt.rule.RuleApplier;
import wt.rule.RuleCache;
import wt.rule.RuleException;
import wt.rule.RuleService;
import wt.rule.RuleServiceSvr;
import wt.rule.RuleType;
import wt.rule.TypeBasedRule;
import wt.rule.algorithm.UnaryFunction;
import wt.rule.init.AlgoValue;
import wt.rule.init.InitRuleElem;
import wt.rule.init.InitRuleHelper;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.applicationcontext.UnableToCreateServiceException;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.sessioniteration.SessionIterationHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class StandardRuleService extends StandardManager implements RuleService, RuleServiceSvr, RuleCache, Serializable {

    private static final String CLASSNAME = StandardRuleService.class.getName();
    private static final String RULE_RESOURCE = "wt.rule.ruleResource";

    /**
     * Each factory picks an implementation per target or rule type, so one service instance serves
     * every rule type through these four fields.
     */
    private final RuleSelectorFactory _selectorFactory = new RuleSelectorFactory();
    private final RuleApplierFactory _applierFactory = new RuleApplierFactory();
    private final RuleMergerFactory _mergerFactory = new RuleMergerFactory();
    private final RuleValidatorFactory _validatorFactory = new RuleValidatorFactory();
    /**
     * Weak keys let queued tasks disappear with their target if it is never stored; guarded by
     * this instance's monitor, shared by addPostStoreTask and the POST_STORE listener.
     */
    private final Map _postStoreWork =  new WeakHashMap();
    /**
     * Maps a RuleType to the list of caches registered for it; addCache guards writes with the
     * map's own monitor.
     */
    private final Map _managedCaches = new HashMap();

    /**
     * Given to the container lookup in findRules to compare candidate rules by name.
     */
    private final CompareByName NAME_COMPARATOR = new CompareByName();

    private static final boolean AUTO_INIT;

    static {
        try {
            // Read once per class load from the local properties, defaulting to false; the
            // PRE_STORE listener applies rules to ordinary objects only when this is true.
            AUTO_INIT = WTProperties.getLocalProperties().getProperty("wt.rule.autoInit", false);
        }
        catch (Throwable exception) {
            exception.printStackTrace(System.err);
            // Rethrowing as ExceptionInInitializerError stops the class from loading rather than
            // leaving the flag unset.
            throw new ExceptionInInitializerError(exception);
        }
    }


    private static final String ADMIN_RESOURCE = "wt.admin.adminResource";
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    /**
     * Prefix that updateRule adds to plain class names before resolving them to a type identifier.
     */
    private static final String WCTYPE = "WCTYPE|";

    public static final String ENCODING = "UTF-8";

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * The instance is returned only after initialize has run on it, so callers receive a ready
     * manager.
     */
    public static StandardRuleService newStandardRuleService()
            throws WTException
    {
        StandardRuleService instance = new StandardRuleService();
        instance.initialize();
        return instance;
    }

    /* (non-Javadoc)
     * @see wt.rule.RuleService#getRule(java.lang.Object, wt.rule.RuleType)
     */
    @Override
    public Rule getRule(Object targetObject, RuleType ruleType)
        throws WTException
    {
        // Defaults the container to the classic container reference.
        return getRule(targetObject, ruleType, WTContainerHelper.service.getClassicRef());
    }

    @Override
    public Rule getRule(Object targetObject, RuleType ruleType, WTContainerRef wtcRef)
        throws WTException
    {
        // The null check runs before selection, so a missing container fails with message 272 even
        // when target or type are also null.
        if (wtcRef == null)
        {
            //  No WTContainer specified.
            throw new WTException(RULE_RESOURCE, "272", null);
        }

        // The selector is chosen from the target and rule type, and that selector then resolves
        // the actual rule within the given container.
        return getSelectorFactory().getSelector(targetObject, ruleType).getRule(targetObject, ruleType, wtcRef);
    }

    @Override
    public Object applyRule(Object targetObject, Rule rule, WTContainerRef wtcRef)
        throws WTException, WTPropertyVetoException
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Apply rule to: " + targetObject);
            logger.debug("Specification: ------------------------------------");
            logger.debug((rule == null) ? "null" : rule.getContents());
            logger.debug("---------------------------------------------------");
        }
        // The container check comes before the target check, so a null container is reported as a
        // WTException even when the target is null too.
        if (wtcRef == null)
        {
            //  No WTContainer specified.
            throw new WTException(RULE_RESOURCE, "272", null);
        }
        if (targetObject == null)
            throw new NullPointerException();
        // A null rule is a no-op: the target comes back unchanged, without an applier being looked
        // up.
        if (rule == null)
        {
            if (logger.isDebugEnabled()) logger.error( "applying no-op rule");
            return targetObject;
        }

        // The applier is chosen by the target and the rule's own type, not by a caller-supplied
        // type.
        RuleApplier applier = getApplierFactory().getApplier(targetObject, rule.getRuleType());
        if (logger.isDebugEnabled()) logger.error( "Applier: " + applier);

        return applier.applyRule(targetObject, rule, wtcRef);
    }

    /* (non-Javadoc)
     * @see wt.rule.RuleService#applyRule(java.lang.Object, wt.rule.Rule)
     */
    @Override
    public Object applyRule(Object targetObject, Rule rule)
        throws WTException, WTPropertyVetoException
    {
        return applyRule(targetObject, rule, WTContainerHelper.service.getClassicRef());
    }

    /*
     * this method takes a ArrayList and initialize the persistable objects based on
     * the updating rule file.
     *
     * @input     an ArrayList contains the objects (e.g. WTParts) to be initialized
     * @output    N/A
     * @exception WTException
     * @return    N/A
     */
    public void applyRule(ArrayList<Persistable> multiObjs)
            throws WTException, WTPropertyVetoException {
        if (logger.isDebugEnabled()) {
            logger.debug("==> StandardRuleService.applyRule for multi objects --------------------");
        }

        // Null and empty lists are treated alike and nothing is applied; otherwise the whole list
        // goes to one type-based INIT applier, so rules are applied as a batch.
        if (multiObjs == null || multiObjs.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("applyRule: the tagert objects list is null or empty");
            }
        } else {
            TypeBasedInitRuleApplier init = new TypeBasedInitRuleApplier();
            init.applyRule(multiObjs);
        }

    }

    @Override
    public QueryResult findAllRules(WTContainerRef wtcRef)
        throws WTException
    {
        if (wtcRef == null) {
            // Message 610 is used here, unlike the 272 used by getRule and applyRule for a missing
            // container.
            throw new WTException(RULE_RESOURCE, "610", null);
        }

        //  Only INIT rules are looked up
        return findRules(null, RuleType.INIT, wtcRef, false);
    }

    @Override
    public QueryResult findRules(Class objectClass, RuleType ruleType, boolean enabledOnly)
        throws WTException
    {
        // Same query as the four-argument form, scoped to the classic container.
        return findRules(objectClass, ruleType, WTContainerHelper.service.getClassicRef(), enabledOnly);
    }

    @Override
    public QueryResult findRules(Class objectClass, RuleType ruleType, WTContainerRef wtcRef, boolean enabledOnly)
        throws WTException
    {
        QuerySpec qSpec = new QuerySpec(TypeBasedRule.class);
        // Each optional filter prepends an AND only when an earlier condition was appended, so any
        // subset of filters yields a valid where clause; with none, every TypeBasedRule matches.
        boolean needAnd = false;

        if (ruleType != null) {
            qSpec.appendWhere(new SearchCondition(Rule.class, "ruleType", "=", ruleType));
            needAnd = true;
        }

        if (enabledOnly) {
            if (needAnd)
                qSpec.appendAnd();
            qSpec.appendWhere(PersistentRule.getEnabledSearchCondition());
            needAnd = true;
        }

        if (objectClass != null) {
            if (needAnd)
                qSpec.appendAnd();
            // Matches the stored type by exact class name, so rules stored for a subclass are not
            // returned for its parent class.
            qSpec.appendWhere(new SearchCondition(TypeBasedRule.class, "objType", SearchCondition.EQUAL, objectClass.getName()));
            needAnd = true;
        }

        //  Exclude WTPart rules when Arbortext Content Manager is installed.
        if(InstalledProperties.isInstalled("Windchill.ArbortextContentManager")) {
            if (needAnd)
                qSpec.appendAnd();
            qSpec.appendWhere(new SearchCondition(TypeBasedRule.class, "objType", "NOT LIKE", "wt.part.WTPart%"));
            needAnd = true;
        }

        ClassAttribute classAtt = new ClassAttribute(Rule.class, "name");
        // Sorting on UPPER(name) keeps case differences from affecting the order; the OrderBy is
        // added at index 0.
        qSpec.appendOrderBy(new OrderBy(SQLFunction.newSQLFunction("UPPER", classAtt), false), 0);
        if (logger.isDebugEnabled()) {
            logger.debug( "RuleService.findRules: " + qSpec);
        }
        LookupSpec look = new LookupSpec(qSpec, wtcRef);
        try {
            // The lookup runs from the given container up to the exchange container. Overrides are
            // not filtered and all matches are kept, so a rule may appear once per container that
            // defines one with the same name.
            look.setEndPoint(WTContainerHelper.service.getExchangeRef());

            look.setFilterOverrides(false); //includeOverrides
            look.setFirstMatchOnly(false); //retrive all overrides
            look.setOverrideComparator(NAME_COMPARATOR);
        } catch (WTPropertyVetoException vx) {
            // The setters declare a veto exception; it is wrapped so callers see only WTException.
            throw new WTException(vx);
        }

        return WTContainerHelper.service.lookup(look);
    }

    @Override
    public Rule disableRule(Rule rule)
        throws WTException
    {
        Rule retval = rule;
        // Only an enabled persistent rule is changed; disabled rules and non-persistent rules are
        // returned unchanged without a save.
        if (rule.isEnabled() && (rule instanceof PersistentRule))
        {
            PersistentRule persistent = (PersistentRule) rule;
            Transaction trxn = new Transaction();
            try
            {
                trxn.start();
                // Disabling stores the next DisabledRuleSeq value as the enabled flag, while
                // enableRule stores 0.
                persistent.setEnabledFlag(Long.parseLong(PersistenceHelper.manager.getNextSequence(DisabledRuleSeq.class)));
                // The saved copy is returned, so callers must use the return value rather than the
                // argument.
                retval = (Rule) PersistenceHelper.manager.save(persistent);
                trxn.commit();
                // Clearing the reference marks success so the finally block rolls back only when
                // start, save or commit threw.
                trxn = null;
            }
            finally
            {
                if (trxn != null)
                {
                    trxn.rollback();
                }
            }
        }
        return retval;
    }

    @Override
    public Rule enableRule(Rule rule)
        throws WTException
    {
        Rule retval = rule;
        // Mirror of disableRule: only a disabled persistent rule is saved, with its flag reset to
        // 0.
        if (!rule.isEnabled() && (rule instanceof PersistentRule))
        {
            PersistentRule persistent = (PersistentRule) rule;
            Transaction trxn = new Transaction();
            try
            {
                trxn.start();
                persistent.setEnabledFlag(0L);
                retval = (Rule) PersistenceHelper.manager.save(persistent);
                trxn.commit();
                trxn = null;
            }
            finally
            {
                if (trxn != null)
                {
                    trxn.rollback();
                }
            }
        }
        return retval;
    }

    @Override
    public Rule mergeRules(Rule[] rules, RuleType ruleType)
        throws WTException, WTPropertyVetoException
    {
        // The merger is picked by the caller's ruleType, not by the types of the rules in the
        // array.
        return getMergerFactory().getMerger(ruleType).mergeRules(rules);
    }


    /* (non-Javadoc)
     * @see wt.rule.init.InitRuleService#getArgs(wt.rule.init.InitRuleElem, java.lang.Object, wt.inf.container.WTContainerRef)
     */
    @Override
    public Object[] getArgs(InitRuleElem elem, Object targetObject, WTContainerRef otherClassicRef)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException, WTException
    {
        // The element is cast to AlgoValue, so any other InitRuleElem subtype fails with
        // ClassCastException.
        return InitRuleHelper.evaluator.getArgs((AlgoValue) elem, targetObject, otherClassicRef);
    }

    @Override
    public TypeBasedRule updateRule(TypeBasedRule rule, String name, String objType, URL url)
        throws WTException
    {
        // Missing rule and blank name are rejected before anything is changed, so a failed call
        // leaves the rule untouched.
        if (rule == null) {
            Object[] value = new Object[]{"rule"};
            throw new WTInvalidParameterException((Throwable) null, ADMIN_RESOURCE, "19", value);
        }

        if (name == null || name.trim().length() < 1) {
            throw new WTException(RULE_RESOURCE, "605", null);
        }

        // Part types are refused while the component checked by isATCMInstalled is present,
        // matching the exclusion in findRules.
        if (isATCMInstalled() && objType != null && objType.startsWith("wt.part.WTPart")){
        	throw new WTException(RULE_RESOURCE, "608", null);
        }

        try {
            // A null objType keeps the rule's current type and only the name and contents are
            // updated.
            if (objType != null) {
                String objTypeText = objType;
                if (!objType.startsWith(WCTYPE)) {
                    // For example, "wt.part.WTPart" becomes "WCTYPE|wt.part.WTPart" before it is
                    // resolved and stored as a persisted type name.
                    objTypeText = WCTYPE + objType;
                }

                rule.setObjType(TypedUtility.getPersistedType(TypedUtility
                        .getTypeIdentifier(objTypeText)));
            }

            rule.setName(name);
            // With a null URL the contents stay as they were; otherwise they are replaced by the
            // text of the file.
            setContent(rule, url);
        } catch (WTPropertyVetoException wpve) {
            throw new WTException(wpve);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("rule created: " + rule.getName());
        }

        return rule;
    }

    @Override
    public synchronized void addPostStoreTask(Persistable target, UnaryFunction operation) {
        Vector work = (Vector) _postStoreWork.get(target);
        if (logger.isDebugEnabled()) {
            logger.debug("RuleService: adding work entry for " + target);
        }
        if (work == null) {
            work = new Vector();
            _postStoreWork.put(target, work);
        }
        work.add(operation);
        if (logger.isDebugEnabled()) {
            logger.debug("RuleService: work items for " + target + ": " + work.size());
        }
    }

    @Override
    public void addCache(RuleCache cache, RuleType ruleType) {
        synchronized (_managedCaches) {
            Collection instances = (Collection) _managedCaches.get(ruleType);
            if (instances == null) {
                instances = new ArrayList();
                _managedCaches.put(ruleType, instances);
            }
            // A cache added twice for one type is notified twice per event.
            instances.add(cache);
        }
    }

    @Override
    public void notifyPostStore(Rule rule) {
        // Each notify method fans the event out to every cache registered for the rule's type, in
        // registration order; a type with no caches is ignored.
        RuleType rtype = rule.getRuleType();
        Collection rules = (Collection) _managedCaches.get(rtype);
        if (rules != null)  {
            Iterator itr = rules.iterator();
            while (itr.hasNext()) {
                RuleCache cache = (RuleCache) itr.next();
                cache.notifyPostStore(rule);
            }
        }
    }

    @Override
    public void notifyPostDelete(Rule rule) {
        RuleType rtype = rule.getRuleType();
        Collection rules = (Collection) _managedCaches.get(rtype);
        if (rules != null)  {
            Iterator itr = rules.iterator();
            while (itr.hasNext()) {
                RuleCache cache = (RuleCache) itr.next();
                cache.notifyPostDelete(rule);
            }
        }
    }

    @Override
    public void notifyUpdate(Rule rule) {
        RuleType rtype = rule.getRuleType();
        Collection rules = (Collection) _managedCaches.get(rtype);
        if (rules != null)  {
            Iterator itr = rules.iterator();
            while (itr.hasNext()) {
                RuleCache cache = (RuleCache) itr.next();
                cache.notifyUpdate(rule);
            }
        }
    }

    @Override
    protected void performStartupProcess() throws ManagerException {
        // The base startup runs first; then five persistence listeners are added, for PRE_STORE,
        // POST_STORE, POST_DELETE, PRE_MODIFY and UPDATE events.
        super.performStartupProcess();

        {
            // Add an object initialization listener:
            final String key = PersistenceManagerEvent.generateEventKey
                ("PRE_STORE");

            ServiceEventListenerAdapter adapter =
                new ServiceEventListenerAdapter(getConceptualClassname()) {
                @Override
				public void notifyVetoableMultiObjectEvent(final Object event)
                    throws WTException {
                    // Collects the non-rule objects in this batch that qualify for automatic
                    // initialization, so rules are applied to them in one call after the loop.
                    final ArrayList _lstObj = new ArrayList();
                    Iterator itr = ((WTCollection) ((KeyedEvent) event).getEventTarget()).persistableIterator();
                    while (itr.hasNext()) {
                        Persistable target = (Persistable) itr.next();
                        if (target instanceof Rule) {
                            if (target instanceof TypeBasedRule) {
                                TypeBasedRule trule = (TypeBasedRule) target;
                                // Only INIT rules have their target type checked. Passing true
                                // lets a rule target WTObject itself as well as types descended
                                // from a constrainable type.
                                if (RuleType.INIT.equals(trule.getRuleType())) {
                                	// apply validation for the INIT rule only
                                	TypeIdentifier tid = TypedUtility.getTypeIdentifier(trule.getObjType());
                                	if (!validateObjType(tid, true)) {
                                        Object[] values = new Object[] { tid.getTypename() };
                                        // Throwing vetoes the whole store, naming the rejected
                                        // type.
                                        throw new WTException(RULE_RESOURCE, "INVALID_TARGET_TYPE", values);

                                	}
                                }
                            }

                            // Every rule, INIT or not, then goes through its type's validator.
                            validateRule((Rule) target);
                        }
                        else if (AUTO_INIT && isRulesApply(target)) {
                            // An object is added only if its type qualifies and doRuleService
                            // accepts it, so working copies and session iterations branched from
                            // an earlier iteration are skipped.
                            if (doRuleService(target)) {
                                _lstObj.add(target);
                            }
                        }
                    }

                    if (!_lstObj.isEmpty()) {
                        // Access checks are turned off while rules run, and the previous state is
                        // restored in finally even if applying fails.
                        boolean state = SessionServerHelper.manager.setAccessEnforced(false);
                        try {
                            applyRule(_lstObj);
                        } catch (WTPropertyVetoException wpve) {
                            // The veto exception is wrapped so the listener still throws only
                            // WTException.
                            throw new RuleException(wpve);
                        } finally {
                            SessionServerHelper.manager.setAccessEnforced(state);
                        }
                    }
                }
            };
            getManagerService().addEventListener(adapter, key);
        }

        {
            // Add POSTSTORE Task
            final String key = PersistenceManagerEvent.generateEventKey
            ("POST_STORE");


            ServiceEventListenerAdapter adapter =
                new ServiceEventListenerAdapter(getConceptualClassname()) {
                @Override
				public void notifyVetoableMultiObjectEvent(final Object event)
                    throws WTException {
                    Iterator itr = ((WTCollection) ((KeyedEvent) event).getEventTarget()).persistableIterator();
                    while (itr.hasNext()) {
                        Persistable target = (Persistable) itr.next();
                        // Queued tasks run in the order they were added and each receives the
                        // stored object. The entry is removed before they run whether or not any
                        // work existed, so the tasks run only once.
                        Vector work;
                        synchronized (StandardRuleService.this) {
                            work = (Vector) _postStoreWork.remove(target);
                        }
                        if (work != null) {
                            int n = work.size();
                            for (int i = 0; i < n; ++i) {
                                UnaryFunction func = (UnaryFunction) work.elementAt(i);
                                func.execute(target);
                            }
                        }
                        if (target instanceof Rule) {
                            // Caches learn of a stored rule only after its queued tasks have run.
                            notifyPostStore((Rule) target);
                        }
                    }
                }
            };
            getManagerService().addEventListener(adapter, key);
        }

        {
            // Add POSTDELETE Task
            final String key = PersistenceManagerEvent.generateEventKey
                    ("POST_DELETE");

            ServiceEventListenerAdapter adapter =
                new ServiceEventListenerAdapter(getConceptualClassname()) {
                @Override
				public void notifyVetoableEvent(final Object event)
                    throws WTException {
                    PersistenceManagerEvent pmevent = (PersistenceManagerEvent) event;
                    // Single-object events: deleted and updated rules are passed to the caches,
                    // and modified rules are re-validated before the change is written.
                    Persistable target = (Persistable) pmevent.getTarget();
                    if (target instanceof Rule) {
                        notifyPostDelete((Rule) target);
                    }
                }
            };
            getManagerService().addEventListener(adapter, key);
        }

        {
            // Add PreModify Task
            final String key = PersistenceManagerEvent.generateEventKey
                    ("PRE_MODIFY");

            ServiceEventListenerAdapter adapter =
                new ServiceEventListenerAdapter(getConceptualClassname()) {
                @Override
				public void notifyVetoableEvent(final Object event)
                    throws WTException {
                    PersistenceManagerEvent pmevent = (PersistenceManagerEvent) event;
                    Persistable target = (Persistable) pmevent.getTarget();
                    if (target instanceof Rule) {
                        validateRule((Rule) target);
                    }
                }
            };
            getManagerService().addEventListener(adapter, key);
        }

        {
            // Add an update listener:
            final String key = PersistenceManagerEvent.generateEventKey
                    ("UPDATE");

            ServiceEventListenerAdapter adapter =
                new ServiceEventListenerAdapter(getConceptualClassname()) {
                @Override
				public void notifyVetoableEvent(final Object event)
                    throws WTException {
                    PersistenceManagerEvent pmevent = (PersistenceManagerEvent) event;
                    Persistable target = (Persistable) pmevent.getTarget();
                    if (target instanceof Rule) {
                        notifyUpdate((Rule) target);
                    }
                }
            };
            getManagerService().addEventListener(adapter, key);
        }

    }

    private void validateRule(Rule rule)
        throws WTException
    {
        RuleType rtype = rule.getRuleType();
        try {
            // A missing validator for a rule type is logged and treated as passing, while a
            // validator that throws vetoes the store or modify.
            getValidatorFactory().getValidator(rtype).validateRule(rule);
        }
        catch (UnableToCreateServiceException utcse) {
            logger.debug( "  no validator available for: " + rtype);
        }
    }

    private RuleSelectorFactory getSelectorFactory() {
        return _selectorFactory;
    }

    private RuleApplierFactory getApplierFactory() {
        return _applierFactory;
    }

    private RuleMergerFactory getMergerFactory() {
        return _mergerFactory;
    }

    private RuleValidatorFactory getValidatorFactory() {
        return _validatorFactory;
    }

    private static final class CompareByName implements Comparator
    {
        @Override
		public int compare(Object obj1, Object obj2) {
            // Returns 0 when both names are null or both are equal, and -1 for any other pair.
            String name1 = ((Rule) obj1).getName();
            String name2 = ((Rule) obj2).getName();
            if (name1 == null) {
                if (name2 == null) {
                    return 0;
                }
                return -1;
            }

            if (name1.equals(name2)) {
                return 0;
            }
            return -1;
        }
    }

    private final boolean isRulesApply(Object target)throws WTException{
    	// Configuration items never get rules applied; other objects qualify only by type, with
    	// the WTObject root not accepted.
    	if (target instanceof ConfigurationItem) {
    		return false;
    	}

    	TypeIdentifier tid = TypedUtility.getTypeIdentifier(target);
    	return validateObjType(tid, false);
    }

    private boolean validateObjType(TypeIdentifier tid, boolean accept_root)
		throws WTException
	{
		assert tid != null;
		String objType = tid.getTypename();
		if (accept_root) {
			// With accept_root, the exact WTObject type passes without consulting the
			// constrainable attributes.
			if (objType.compareTo(WTObject.class.getName()) == 0) {
				return true;
			}
		}

		// The keys of the constrainable-attribute map are the types that can carry rules.
		// Interface types are skipped, and a type qualifies if it descends from any remaining key;
		// for example, a subtype of a listed part type passes.
		HashMap map = (HashMap) RuleConfigurableTypeAttribute.getConstrainableAttributes();
		Iterator itr = map.keySet().iterator();
		TypeIdentifier rtype;
		TypeModel model = (TypeModel) DefaultServiceProvider.getService(TypeModel.class, null, null);
		while (itr.hasNext()) {
			rtype = (TypeIdentifier) itr.next();
			if (!model.isInterfaceType(rtype)) {
				if ( tid.isDescendedFrom(rtype) ) {
					return true;
				}
			}
		}

		// Also reached when the map is empty, so no type qualifies then except the accepted root.
		return false;
	}

	/**
	 * Objects that are not iterated, and iterations without a predecessor, always return true.
	 */
	protected static boolean doRuleService(Persistable target) throws WTException {
		boolean bresult = true;
		if (target instanceof Iterated) {
			Iterated ref = (Iterated) target;

			Iterated pred = VersionControlHelper.service.predecessorOf(ref);

			if (pred != null) {
				// The working-copy and session-iteration exclusions apply only when the
				// predecessor lies on a different branch; a same-branch predecessor skips them.
				if (! (pred.getBranchIdentifier() == ref.getBranchIdentifier())) {
					// check that this branch is not a working copy
					if (target instanceof Workable) {
						if (WorkInProgressHelper.isWorkingCopy((Workable) target)) {
							bresult = false;
						}
					}
					else if ((target instanceof SessionEditedIteration)
							&&SessionIterationHelper.isSessionIteration((SessionEditedIteration) target)) {
						bresult = false;
					}
				}

				// check whether IBAHolder instances should be processed for AlternateIBAHolder
				if (bresult && (pred instanceof IBAHolder)) {
					try {
						// save the predecessor of the IBA Holder
						HashMap map = (HashMap) Transaction.getGlobalMap().get(ALTERNATE_IBA_MAP_KEY);
						// The map is created lazily on first use and shared across this
						// transaction.
						if (map == null) {
							map = new HashMap();
							Transaction.getGlobalMap().put(ALTERNATE_IBA_MAP_KEY, map);
						}
						map.put(target, pred);
					}
					catch (WTException wte) {
						// A WTException caused by a MethodServerException is ignored, so the store
						// goes on without the recorded predecessor; any other WTException
						// propagates.
						if (!(wte.getCause() instanceof MethodServerException)) {
							throw wte;
						}
					}
				}
			}
		}
		return bresult;
	}
	private String convertStreamToString (InputStream inpstrm) throws WTException {

		BufferedReader reader = null;
		try {
			// Decodes as UTF-8 whatever the platform default is; the encoding exception is wrapped
			// for callers.
			reader = new BufferedReader(new InputStreamReader(inpstrm,ENCODING));
			}
		catch (UnsupportedEncodingException ueEx) {
			throw new WTException(ueEx);
		}
		StringBuilder sb = new StringBuilder();
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                // Each line gets a "\n" terminator, so "a\r\nb" becomes "a\nb\n" and the result
                // always ends with a newline unless it is empty.
                sb.append(line + "\n");
            }
        } catch (IOException ieEx) {
            // A read error is printed and the text read up to that point is returned.
            ieEx.printStackTrace();
        } finally {
            try {
            	// The stream is closed here in every case, so callers pass ownership of it.
            	inpstrm.close();
            } catch (IOException ieEx) {
                ieEx.printStackTrace();
            }
        }
        return sb.toString();
	}
	private void setContent (Rule rule, URL pSpec) throws WTException {
        try {
        	if(pSpec != null) {

        		try {
            		// File(URI) accepts only file URIs, so a URL with another scheme fails with
            		// IllegalArgumentException rather than a WTException.
            		File f =new File(pSpec.toURI());
            	    String ss=convertStreamToString(new FileInputStream(f));
        			if (logger.isDebugEnabled()) {
            	    	logger.debug("setContent - rule XML content is: " + ss);
            	    }
        			rule.setContents(ss);
            	} catch (URISyntaxException e) {
            		throw new WTException(e);
            	} catch (FileNotFoundException fnfe) {
        			Object[] value = new Object[]{pSpec};
        			// A missing file is reported with the URL as the message argument, wrapping
        			// the original exception.
        			throw new WTException(fnfe,RULE_RESOURCE, "FILE_NOT_FOUND", value);
        		}
            }

        } catch (WTPropertyVetoException wpve) {
            throw new WTException(wpve);
        }
        if (logger.isDebugEnabled()) {
            logger.debug( "rule created/updated: " + rule.getName());
        }
	}

	/**
	 * This method checks if Arbortext Content Manager is installed
	 * @return true if Arbortext Content Manager is installed
	 */
	protected boolean isATCMInstalled() {
		// Checked on each call rather than cached; updateRule uses it to reject part types.
		return InstalledProperties.isInstalled("Windchill.ArbortextContentManager");
	}
}
