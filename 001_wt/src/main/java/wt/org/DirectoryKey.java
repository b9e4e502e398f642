package wt.org;

import java.io.Serializable;

/**
 * Key of a principal in the principal cache by its directory entry: its distinguished name and
 * the directory (repository) that holds it. Names are compared ignoring case.
 */
public class DirectoryKey implements Serializable {
    static final long serialVersionUID = 1L;

    private final String dn;
    private final String location;

    public DirectoryKey(String dn, String location) {
        this.dn = dn;
        this.location = location;
    }

    public String getDn() {
        return dn;
    }

    public String getLocation() {
        return location;
    }

    /**
     * dn and location must not be null: equals and hashCode read both. Both ignore case, so the
     * two methods must change together.
     */
    public boolean equals(Object o) {
        if (!(o instanceof DirectoryKey))
            return false;
        DirectoryKey other = (DirectoryKey) o;
        return dn.equalsIgnoreCase(other.dn) && location.equalsIgnoreCase(other.location);
    }

    public int hashCode() {
        // Lowercasing keeps the hash in step with equalsIgnoreCase: ("uid=A,o=X", "LDAP") and
        // ("uid=a,o=x", "ldap") are equal and hash alike.
        return dn.toLowerCase().hashCode() * 31 + location.toLowerCase().hashCode();
    }

    public String toString() {
        return "DirectoryKey[" + dn + "@" + location + "]";
    }
}
