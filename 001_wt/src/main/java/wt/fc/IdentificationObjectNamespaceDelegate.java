package wt.fc;

import wt.util.WTException;

/**
 * Fills and applies the namespace part of an identification object (for example the organization
 * within which an identity is unique) and copies it into the semantic key.
 */
public interface IdentificationObjectNamespaceDelegate {

    void initialize(IdentificationObject obj, Identified identifiedObject) throws WTException;

    void changeIdentity(IdentificationObject obj, Identified identifiedObject) throws WTException;

    /**
     * Adds the namespace attributes to the semantic key, so an identity is unique only within its
     * namespace.
     */
    void setAdditionalKeyAttributes(IdentificationObject obj, SemanticKey key) throws WTException;
}
