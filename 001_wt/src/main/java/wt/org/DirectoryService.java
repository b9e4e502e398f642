package wt.org;

/**
 * A directory service known to the organization services: a named directory adapter.
 */
public class DirectoryService implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    private final String name;

    public DirectoryService(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A service prints as its adapter name.
     */
    public String toString() {
        return name;
    }
}
