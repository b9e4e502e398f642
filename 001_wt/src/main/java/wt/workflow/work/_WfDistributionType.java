/*
 * Supplies the value set of the distribution-type enumeration, instantiated reflectively through
 * newWfDistributionType from the WfDistributionTypeRB bundle. A single default set, built lazily
 * under the class lock, backs conversion from a string, the default value and the typed copy
 * returned by getWfDistributionTypeSet. Locale-specific sets live in a separate Hashtable that is
 * filled on demand. Callers must not touch valueSet before _valueSet has run.
 */
package wt.workflow.work;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WfDistributionType extends EnumeratedType {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.work.workResource";
    static final String CLASSNAME = (new WfDistributionType()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.workflow.work.WfDistributionTypeRB";
    
    static Hashtable localeSets;
    
    
    private static volatile EnumeratedType[] valueSet;
    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            // The class lock makes the null check and the assignment atomic, so the default set is
            // built exactly once even under concurrent first calls.
            synchronized(_WfDistributionType.class) {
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
    
    
    public static WfDistributionType newWfDistributionType(int i) throws IllegalAccessException {
        validateFriendship(i);
        return new WfDistributionType();
    }
    
    
    public static WfDistributionType toWfDistributionType(String i) throws WTInvalidParameterException {
        return (WfDistributionType) toEnumeratedType(i, _valueSet());
    }
    
    
    public static WfDistributionType getWfDistributionTypeDefault() {
        return (WfDistributionType) defaultEnumeratedType(_valueSet());
    }
    
    
    public static WfDistributionType[] getWfDistributionTypeSet() {
        // _valueSet is called first because the next line reads the field directly, and that field
        // is null until the set is built.
        WfDistributionType typesafe[] = new WfDistributionType[_valueSet().length];
        System.arraycopy(valueSet, 0, typesafe, 0, valueSet.length);
        return typesafe;
    }
    
    
    public EnumeratedType[] getValueSet() {
        return getWfDistributionTypeSet();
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
            // The cache is keyed by the Locale object, so equal locales share one built set.
            localeSet = (EnumeratedType[])(EnumeratedType[])localeSets.get(locale);
        }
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
        // A null locale yields the default set that _valueSet caches, and any other locale yields
        // the set for that locale.
        return (EnumeratedType[]) instantiateSet(WfDistributionType.class.getMethod("newWfDistributionType", new Class[] { int.class}), CLASS_RESOURCE, locale);
    }
}
