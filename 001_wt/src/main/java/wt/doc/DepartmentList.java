/*
 * The department enumerated type, whose values come from the DepartmentListRB bundle. The default
 * value set is built lazily through instantiateSet, which calls newDepartmentList reflectively.
 * Per-locale sets are built on demand and cached in a map.
 */
package wt.doc;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * The department a document belongs to. Its values are those of DepartmentListRB.
 */
public class DepartmentList extends EnumeratedType {

    static final long serialVersionUID = 1;

    private static final String CLASS_RESOURCE = "wt.doc.DepartmentListRB";
    private static volatile EnumeratedType[] valueSet;
    private static Hashtable localeSets;

    /**
     * Double-checked lazy init on the volatile field. Any failure is rethrown as
     * ExceptionInInitializerError, and valueSet stays null, so the next call tries to build the
     * set again.
     */
    private static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (DepartmentList.class) {
                try {
                    if (valueSet == null)
                        valueSet = initializeLocaleSet(null);
                }
                catch (Throwable t) {
                    throw new ExceptionInInitializerError(t);
                }
            }
        }
        return valueSet;
    }

    /**
     * Found by name and called reflectively from initializeLocaleSet. The friendship value goes to
     * validateFriendship before an instance is made.
     */
    public static DepartmentList newDepartmentList(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new DepartmentList();
    }

    public static DepartmentList toDepartmentList(String value) throws WTInvalidParameterException {
        return (DepartmentList) toEnumeratedType(value, _valueSet());
    }

    public static DepartmentList getDepartmentListDefault() {
        return (DepartmentList) defaultEnumeratedType(_valueSet());
    }

    public static DepartmentList[] getDepartmentListSet() {
        // _valueSet() must run before the arraycopy, which reads the field directly. Callers get a
        // copy, so changing it leaves the shared set untouched.
        DepartmentList[] results = new DepartmentList[_valueSet().length];
        System.arraycopy(valueSet, 0, results, 0, valueSet.length);
        return results;
    }

    public EnumeratedType[] getValueSet() {
        return getDepartmentListSet();
    }

    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }

    /**
     * The first call only creates the empty map and skips the lookup. Later calls look up the
     * locale, and on a miss they build that locale's set and store it.
     */
    protected EnumeratedType[] getLocaleSet(Locale locale) {
        EnumeratedType[] set = null;
        if (localeSets == null)
            localeSets = new Hashtable();
        else
            set = (EnumeratedType[]) localeSets.get(locale);
        if (set == null) {
            try {
                set = initializeLocaleSet(locale);
            }
            catch (Throwable ignore) {
            }
            localeSets.put(locale, set);
        }
        return set;
    }

    private static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        // The method name string must match newDepartmentList exactly, or getMethod throws.
        return instantiateSet(DepartmentList.class.getMethod("newDepartmentList", new Class[] { int.class }), CLASS_RESOURCE, locale);
    }
}
