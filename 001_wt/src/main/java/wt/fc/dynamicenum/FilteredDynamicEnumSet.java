package wt.fc.dynamicenum;

import java.util.List;

/**
 * The values that a container adds to one enumerated type (see DynamicEnumerationHelper.add).
 */
public class FilteredDynamicEnumSet implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    private final String enumClassname;
    private final List<String> values;

    public FilteredDynamicEnumSet(String enumClassname, List<String> values) {
        this.enumClassname = enumClassname;
        // The list is held as passed, so later changes to it by the caller show here and in
        // toString.
        this.values = values;
    }

    public String getEnumClassname() {
        return enumClassname;
    }

    public List<String> getValues() {
        return values;
    }

    /** The type and its values, e.g. "wt.project.Role[REVIEWER_2, CHECKER]". */
    @Override
    public String toString() {
        // List's own toString is appended right after the class name, with no separator.
        return enumClassname + values;
    }
}
