package wt.rule;

/**
 * A cache of rule-derived data that the rule service tells when a rule of its type is stored,
 * deleted or updated.
 */
public interface RuleCache {

    /**
     * Called after a rule of the type the cache was registered for is stored.
     */
    public void notifyPostStore(Rule rule);

    public void notifyPostDelete(Rule rule);

    public void notifyUpdate(Rule rule);
}
