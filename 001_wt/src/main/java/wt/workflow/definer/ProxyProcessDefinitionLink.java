package wt.workflow.definer;

/**
 * Link from a proxy template (role A, "proxy") to the process definition it refers to (role B,
 * "definition"), held as a foreign key on the proxy.
 */
public class ProxyProcessDefinitionLink extends _ProxyProcessDefinitionLink {
    /**
     * Kept at 1 so that instances serialized earlier still deserialize.
     */
    static final long serialVersionUID = 1;
}
