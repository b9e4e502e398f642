package wt.epm.structure;

/**
 * A link by which a CAD document depends on another (a member or a reference): a required
 * dependency must be resolved for the document to open.
 */
public interface EPMDependencyLink {

    /**
     * Both member and reference links implement this, each keeping the flag in its own field.
     */
    boolean isRequired();

    void setRequired(boolean required);
}
