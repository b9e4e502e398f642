package wt.rule;

import wt.util.WTException;

/**
 * Thrown when a rule cannot be read, found or applied.
 */
public class RuleException extends WTException {
    private static final long serialVersionUID = 1;

    public RuleException(Throwable t) {
        super(t);
    }

    /**
     * The resource and key name a message bundle entry, and args fill its placeholders.
     */
    public RuleException(String resource, String key, Object[] args) {
        super(resource, key, args);
    }

    public RuleException(Throwable t, String resource, String key, Object[] args) {
        super(t, resource, key, args);
    }
}
