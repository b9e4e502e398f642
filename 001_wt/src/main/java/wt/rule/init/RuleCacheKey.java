package wt.rule.init;

import wt.rule.Rule;

/**
 * Key of a parsed rule in the cache: its type, name and specification text, so that a changed
 * specification is parsed again.
 */
class RuleCacheKey implements java.io.Serializable {

    static final long serialVersionUID = 1;

    private final String type;
    private final String name;
    private final String contents;

    /**
     * @throws IllegalArgumentException when the rule has no specification text to key on
     */
    RuleCacheKey(Rule rule) {
        // contents is required because equals and hashCode use it without null checks.
        if (rule == null || rule.getContents() == null)
            throw new IllegalArgumentException("rule has no specification: " + rule);
        // String.valueOf turns a null rule type into "null" instead of failing.
        this.type = String.valueOf(rule.getRuleType());
        this.name = rule.getName();
        this.contents = rule.getContents();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RuleCacheKey))
            return false;
        RuleCacheKey other = (RuleCacheKey) obj;
        return type.equals(other.type) && contents.equals(other.contents)
            && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        // name is left out of the hash. Keys differing only in name collide but stay unequal.
        return contents.hashCode() ^ type.hashCode();
    }

    @Override
    public String toString() {
        return "RuleCacheKey[" + type + ", " + name + "]";
    }
}
