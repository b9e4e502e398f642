/*
 * Builds and serves the value set of the completion-type enumeration from the WfCompletionTypeRB
 * resource bundle. The default set is created once, on first use, by _valueSet, and all lookup,
 * default and copy methods read that shared array. Sets for particular locales are built on demand
 * and cached for each locale.
 */
package wt.workflow.work;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WfCompletionType extends EnumeratedType {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.work.workResource";
    static final String CLASSNAME = (new WfCompletionType()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.workflow.work.WfCompletionTypeRB";
    
    static Hashtable localeSets;
    
    
    private static volatile EnumeratedType[] valueSet;
    /**
     * The volatile field lets threads skip the lock once the set exists. The second null check
     * inside the lock keeps two threads from both building it, and any build failure is rethrown
     * as ExceptionInInitializerError.
     */
    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized(_WfCompletionType.class) {
                try {
                    if (valueSet == null) {
                        valueSet = initializeLocaleSet(null);
                    }
                }
                catch( Throwable error ) {
                    throw new java.lang.ExceptionInInitializerError( error ) ;
                }
            }
        
        }
        return valueSet;
    }
    
    
    public static WfCompletionType newWfCompletionType(int i) throws IllegalAccessException {
        validateFriendship(i);
        return new WfCompletionType();
    }
    
    
    public static WfCompletionType toWfCompletionType(String i) throws WTInvalidParameterException {
        return (WfCompletionType) toEnumeratedType(i, _valueSet());
    }
    
    
    public static WfCompletionType getWfCompletionTypeDefault() {
        return (WfCompletionType) defaultEnumeratedType(_valueSet());
    }
    
    
    public static WfCompletionType[] getWfCompletionTypeSet() {
        WfCompletionType typesafe[] = new WfCompletionType[_valueSet().length];
        // The call to _valueSet just above fills the field before arraycopy reads it directly, and
        // the copy keeps callers from changing the shared array.
        System.arraycopy(valueSet, 0, typesafe, 0, valueSet.length);
        return typesafe;
    }
    
    
    public EnumeratedType[] getValueSet() {
        return getWfCompletionTypeSet();
    }
    
    
    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }
    
    
    protected EnumeratedType[] getLocaleSet(Locale locale) {
        EnumeratedType[] localeSet = (EnumeratedType[])null;
        if (localeSets == null) {
            // first time in
            localeSets = new Hashtable();
        }
        else {
            localeSet = (EnumeratedType[])(EnumeratedType[])localeSets.get(locale);
        }
        // On the first call, or for a locale not yet cached, the set is built once and stored so
        // later calls for that locale reuse it.
        if (localeSet == null) {
            try {
                localeSet = initializeLocaleSet(locale);
            }
            catch (Throwable error) {
            }
            localeSets.put(locale, localeSet);
        }
        return localeSet;
    }
    
    
    static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        // getMethod looks up the factory by name and int parameter, so renaming
        // newWfCompletionType or changing its signature breaks set construction.
        return (EnumeratedType[]) instantiateSet(WfCompletionType.class.getMethod("newWfCompletionType", new Class[] { int.class}), CLASS_RESOURCE, locale);
    }
}
