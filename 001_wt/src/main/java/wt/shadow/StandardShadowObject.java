/*
 * Holds one object's shadow data, built through a chain of constructors that each fill more
 * fields. Identity is the class name plus the id. The checksum joins equals only after
 * setIncludeChecksumInEquals(true). hashCode never uses the checksum, so hashing stays consistent
 * with equals either way.
 */
package wt.shadow;

/**
 * A shadow object; two are equal when they name the same object (class and id) and, if asked
 * for, have the same checksum.
 */
public class StandardShadowObject implements ShadowObject {

    static final long serialVersionUID = 1;

    private final String classType;
    private final long id;
    private long updateCount;
    /**
     * -1 marks an unknown checksum whenever the two-argument constructor is used.
     */
    private long checkSum = -1;
    /**
     * Stays 0, meaning no baseline row, unless the five-argument constructor sets it.
     */
    private long primaryKey;
    private boolean includeChecksumInEquals;

    public StandardShadowObject(String classType, long id) {
        this.classType = classType;
        this.id = id;
    }

    public StandardShadowObject(String classType, long id, long updateCount, long checkSum) {
        this(classType, id);
        this.updateCount = updateCount;
        this.checkSum = checkSum;
    }

    public StandardShadowObject(String classType, long id, long updateCount, long checkSum, long primaryKey) {
        this(classType, id, updateCount, checkSum);
        this.primaryKey = primaryKey;
    }

    public String getClassType() { return classType; }

    public long getID() { return id; }

    public long getUpdateCount() { return updateCount; }

    public void setUpdateCount(long updateCount) { this.updateCount = updateCount; }

    public long getCheckSum() { return checkSum; }

    public long getPrimaryKey() { return primaryKey; }

    public void setIncludeChecksumInEquals(boolean include) {
        this.includeChecksumInEquals = include;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ShadowObject))
            return false;
        ShadowObject other = (ShadowObject) o;
        // Two null class names count as equal.
        if (id != other.getID() || !(classType == null ? other.getClassType() == null : classType.equals(other.getClassType())))
            return false;
        // With the flag off any checksums pass. With it on, the same class and id with checksums 5
        // and 7 are unequal.
        return !includeChecksumInEquals || checkSum == other.getCheckSum();
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of id into the low ones.
        return (classType == null ? 0 : classType.hashCode()) * 31 + (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "ShadowObject[" + classType + ":" + id + ", updateCount=" + updateCount + ", checksum=" + checkSum + "]";
    }
}
