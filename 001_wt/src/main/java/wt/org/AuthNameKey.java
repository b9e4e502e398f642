package wt.org;

import java.io.Serializable;

/**
 * Key of a user in the principal cache by its authentication name.
 */
public class AuthNameKey implements Serializable {
    static final long serialVersionUID = 1L;

    private final String name;

    /**
     * name must be non-null, because equals and hashCode call methods on it.
     */
    public AuthNameKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        // Equal only to another AuthNameKey; names are compared case-sensitively.
        return (o instanceof AuthNameKey) && name.equals(((AuthNameKey) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return "AuthNameKey[" + name + "]";
    }
}
