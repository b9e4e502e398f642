package wt.query.specification;

import wt.iba.definition.litedefinition.AttributeDefinitionReference;

/**
 * Identifies the instance-based attribute a search expression compares: its definition, and
 * whether the definitions below it in the hierarchy, and the dependencies of values, count.
 */
public class DefaultInstanceAttributeIdentifier implements java.io.Serializable {

    static final long serialVersionUID = 1;

    private final AttributeDefinitionReference definitionReference;
    /**
     * descendHierarchy starts false and doesDependencyMatter starts true.
     */
    private boolean descendHierarchy;
    private boolean doesDependencyMatter = true;

    public DefaultInstanceAttributeIdentifier(AttributeDefinitionReference definitionReference) {
        // The definition reference is fixed for the life of the identifier; only the two flags can
        // change.
        this.definitionReference = definitionReference;
    }

    public AttributeDefinitionReference getDefinitionReference() {
        return definitionReference;
    }

    public boolean isDescendHierarchy() {
        return descendHierarchy;
    }

    public void setDescendHierarchy(boolean descendHierarchy) {
        this.descendHierarchy = descendHierarchy;
    }

    public boolean isDoesDependencyMatter() {
        return doesDependencyMatter;
    }

    public void setDoesDependencyMatter(boolean doesDependencyMatter) {
        this.doesDependencyMatter = doesDependencyMatter;
    }
}
