package wt.fedInfra.collaboration;

/**
 * Which repository the collaboration information of an object is about: the one the object was
 * born in, or the one it was last received from.
 */
public enum RepositoryType {
    /**
     * StandardCollaborationInfoService reads the birth id for this value and the last-known id for
     * the other.
     */
    BIRTH_REPOSITORY,
    LAST_KNOWN_REPOSITORY
}
