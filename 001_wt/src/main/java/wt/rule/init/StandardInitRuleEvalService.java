/*
 * Parses initialization rules into AttributeValues and evaluates their algorithm values by passing
 * them to one evaluator object, which is loaded reflectively when the class loads.
 * getAttributeValues parses a rule's XML with a content handler. When caching is enabled, it keeps
 * the result in a process-wide cache keyed by RuleCacheKey, so later calls for the same rule skip
 * parsing. The getValue and getArgs overloads pass their arguments straight to the evaluator; only
 * the id-based getValue first looks up the value. The cache is created on first use and registered
 * with the rule server service under the INIT rule type.
 */
package wt.rule.init;

import java.io.Serializable;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.MethodServerException;
import wt.rule.AbstractRuleCache;
import wt.rule.Rule;
import wt.rule.RuleCache;
import wt.rule.RuleServerHelper;
import wt.rule.RuleType;
import wt.rule.util.XMLUtils;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 *  This class dispatches method calls to the algorithm delegate.
 *  The delegate is named by the runtime property wt.rule.init.evaluator
 *  and defaults to com.ptc.core.rule.server.delegate.init.Utils.
 *
 *  @see InitRuleConstants
 */

public class StandardInitRuleEvalService extends StandardManager
implements InitRuleEvalService, Serializable {

    private static final String   CLASSNAME     = StandardInitRuleEvalService.class.getName();
    private static Logger         logger        = LogR.getLogger(CLASSNAME);
    /**
     * A separate logger category lets cache lookups, hits and misses be traced without turning on
     * all debug output of the class.
     */
    private static Logger         loggerCache   = LogR.getLogger(CLASSNAME + ".cache");

    /**
     * Shared by every instance; it is set once in the static block and never reassigned.
     */
    private static final InitRuleEvaluator   EVALUATOR;
    private static final String   EVALUATOR_PROP    = "wt.rule.init.evaluator";
    private static final String   EVALUATOR_DEFAULT = "com.ptc.core.rule.server.delegate.init.Utils";

    /**
     * Created lazily by createCache on the first cache access and shared by all instances; it
     * stays null until then.
     */
    private static CacheManager   _cache      = null;

    static {
        try {
            WTProperties   localProperties  = WTProperties.getLocalProperties();
            String         className        = localProperties.getProperty(EVALUATOR_PROP,
                                                                          EVALUATOR_DEFAULT);
            // The property names a class that needs a public no-argument constructor and must
            // implement InitRuleEvaluator; with the property unset, the default class name is
            // used.
            EVALUATOR = (InitRuleEvaluator) Class.forName(className).newInstance();
        }
        catch (Throwable t) {
            logger.error( "Error initializing " + InitRuleHelper.class.getName() );
            t.printStackTrace( System.err);
            // Any failure here, such as a missing class or a failed cast, makes the class fail to
            // load, so no instance can exist without an evaluator.
            throw new ExceptionInInitializerError(t);
        }
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardInitRuleEvalService newStandardInitRuleEvalService()
    throws WTException {

        // The factory runs StandardManager.initialize() on the new instance before handing it out.
        StandardInitRuleEvalService instance = new StandardInitRuleEvalService();
        instance.initialize();
        return instance;
    }

    /** @see InitRuleEvalService#getAttributeValues */
    public AttributeValues getAttributeValues(Rule rule)
    throws WTException {
        if (logger.isDebugEnabled())
            logger.debug("==> StandardInitRuleEvalService.getAttributeValues ----------");

        // avoid parsing the same rule more than once
        RuleCacheKey     key = null;
        // With caching off, key stays null, so the parsed result below is neither looked up nor
        // stored.
        if (InitRuleConstants.USE_CACHE) {
            AttributeValues  parsedRule = null;
            try {
                // A RuleCacheKey constructor that throws IllegalArgumentException marks the rule
                // as uncacheable; key then stays null, so the rule is parsed on every call and
                // never stored.
                key = new RuleCacheKey(rule);
                parsedRule = getParsedRule(key);
            } catch (IllegalArgumentException ex) {
                // this rule cannot be cached
                if (logger.isDebugEnabled()) {
                    logger.debug("  rule cannot be cached: " + rule);
                    ex.printStackTrace();
                }
            }
            if (parsedRule != null)  {
                if (logger.isDebugEnabled()) {
                    logger.debug("Parsed rule (from cache):");
                    logger.debug(parsedRule);
                    logger.debug("<== StandardInitRuleEvalService.getAttributeValues -- hit ---");
                }
                // The cached AttributeValues instance itself is returned, so every caller with the
                // same key receives the same object.
                return parsedRule;
            }
        }
        InitRuleContentHandler   handler = new InitRuleContentHandler();
        // The two-argument form parses without DTD validation, and the handler builds the
        // AttributeValues from the SAX events.
        XMLUtils.parseSpecification( rule, handler );
        AttributeValues spec = handler.getSpec();
        if (logger.isDebugEnabled()) {
            logger.debug("Parsed rule:");
            logger.debug(spec);
        }

        // Nothing is stored when parsing gave no result or there is no key, for example with
        // caching off or an uncacheable rule.
        if ((spec != null) && (key != null))
            putParsedRule( key, spec );

        if (logger.isDebugEnabled())
            logger.debug("<== StandardInitRuleEvalService.getAttributeValues - missed -");
        return spec;
    }

    /** @see InitRuleEvalService#getValue */
    public Object getValue(String id, Object context, WTContainerRef container)
    throws WTException {
        // A null lookup result means no value is defined for this id, and null is returned without
        // calling the evaluator.
        AttrValue attrValue = InitRuleHelper.getAttrValue(id, context, container);
        Object value = null;
        if (attrValue != null)
            value = getValue(attrValue, context, container);
        return value;
    }

    public Object getValue(AlgoValue aValue, Object context,
                           WTContainerRef container)
    throws WTException {
        return EVALUATOR.getValue(aValue, context, container);
    }

    /** @see InitRuleEvalService#getArgs */
    public Object[] getArgs(AlgoValue aValue, Object context,
                            WTContainerRef container)
    throws ClassNotFoundException, InstantiationException,
           IllegalAccessException, WTException {
        return EVALUATOR.getArgs(aValue, context, container);
    }

    /** @see InitRuleEvalService#getValue */
    public Object getValue(Attr attr, Object context)
    throws WTException {  // directly delegated
        return EVALUATOR.getValue(attr, context);
    }

    private AttributeValues getParsedRule(RuleCacheKey key) {
        if (loggerCache.isDebugEnabled())
            loggerCache.debug("  looking in parsed rule cache: " + key);
        // A miss returns null; the stored object is cast back to AttributeValues.
        AttributeValues rule = (AttributeValues) getCache().get( key );
        if (loggerCache.isDebugEnabled()) {
            if (rule != null)
                loggerCache.debug("    hit parsed rule cache");
            else
                loggerCache.debug("    missed parsed rule cache");
        }

        return rule;
    }

    private void putParsedRule(RuleCacheKey key, AttributeValues rule) {
        if (loggerCache.isDebugEnabled())
            loggerCache.debug("  putting in parsed rule cache: " + key);
        getCache().put( key, rule );
    }

    private static CacheManager getCache() {
        // The unsynchronized null check is the fast path; createCache repeats the check under the
        // class lock, so two racing threads build only one cache.
        if (_cache == null)
            createCache();
        return _cache;
    }

    private static synchronized void createCache() {
        if (_cache != null)
            return;

        try {
            _cache = new Cache();
            // The new cache is registered with the rule service under RuleType.INIT; a
            // RemoteException from construction or registration is wrapped in a
            // MethodServerException that names the cache class.
            RuleServerHelper.service.addCache((RuleCache) _cache, RuleType.INIT);
        } catch (java.rmi.RemoteException ex) {
            String msg = "Error creating " + Cache.class.getName();
            throw new MethodServerException(msg, ex);
        }
    }

    /**
     * Adds no behavior to AbstractRuleCache; its constructor only logs the default name and size
     * when the performance logger has debug enabled.
     */
    public static class Cache extends AbstractRuleCache {
        private static Logger         loggerCachePerformance
                                = LogR.getLogger(CLASSNAME + ".cache.performance");
            
        public Cache()
        throws RemoteException {
            if (loggerCachePerformance.isDebugEnabled()) {
                String name = getDefaultName();
                int    size = getDefaultSize();
                loggerCachePerformance.debug("Creating " + name + ", size = " + size);
                loggerCachePerformance.debug(this);
            }
        }
    }  // end of nested Cache class
}  // end of wt.rule.init.StandardInitRuleEvalService
