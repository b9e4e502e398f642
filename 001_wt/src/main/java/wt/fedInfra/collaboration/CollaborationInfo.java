package wt.fedInfra.collaboration;

import java.io.Serializable;

import wt.fc.ObjectReference;

/**
 * What a repository knows of an object it collaborates on: the object, the repository (its
 * Repository id, 0 for this one) and the position of the object's iteration in its branch.
 */
public class CollaborationInfo implements Serializable {
    static final long serialVersionUID = 1;

    /**
     * All fields are final and set only by the constructor, which checks nothing, so null
     * reference or type are accepted.
     */
    private final ObjectReference objectReference;
    private final RepositoryType repositoryType;
    private final long repositoryId;
    private final int iterationPosition;

    public CollaborationInfo(ObjectReference objectReference, RepositoryType repositoryType, long repositoryId, int iterationPosition) {
        this.objectReference = objectReference;
        this.repositoryType = repositoryType;
        this.repositoryId = repositoryId;
        this.iterationPosition = iterationPosition;
    }

    public ObjectReference getObjectReference() {
        return objectReference;
    }

    public RepositoryType getRepositoryType() {
        return repositoryType;
    }

    public long getRepositoryId() {
        return repositoryId;
    }

    /** The position of the iteration in its branch (1 for the first), 0 for a non-iterated object. */
    public int getIterationPosition() {
        return iterationPosition;
    }

    @Override
    public String toString() {
        // For example "CollaborationInfo <reference> BIRTH_REPOSITORY=0 iteration 3".
        return "CollaborationInfo " + objectReference + " " + repositoryType + "=" + repositoryId + " iteration " + iterationPosition;
    }
}
