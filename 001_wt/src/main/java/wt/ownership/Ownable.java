package wt.ownership;

/**
 * An object that has an owner, held in its Ownership.
 */
public interface Ownable extends wt.fc.Persistable {

    /**
     * The Ownership may hold no owner; check owned() before using it.
     */
    Ownership getOwnership();

    void setOwnership(Ownership ownership);
}
