package wt.rule;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Brings the rule of a type up to date: an object's rule moved to another container, or the
 * contents of an old rule completed with what the current release needs.
 */
public interface RuleMigrator {

    /**
     * Moves the object's rule to the target container and returns the result.
     */
    public Object migrateRule(Object object, Rule rule, WTContainerRef targetContainer) throws WTException, WTPropertyVetoException;

    /**
     * Rewrites the rule's contents for the object as the destination container needs them.
     */
    public void setContents(Object object, Rule rule, WTContainerRef destinationContainer) throws WTException, WTPropertyVetoException;

    /** Completes the contents of the rule in place. */
    public void setContents(Rule rule) throws WTException, WTPropertyVetoException;
}
