/*
 * Holds the value set of the tally-type enumeration, produced from the WfTallyTypeRB bundle by
 * reflectively calling newWfTallyType for each entry. The unlocalized set is built lazily once and
 * then shared by all static accessors, and callers receive copies. Localized sets are cached per
 * locale in localeSets, filled the first time each locale is requested.
 */
package wt.workflow.work;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WfTallyType extends EnumeratedType {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.work.workResource";
    /**
     * Creating an instance here means a WfTallyType is constructed as soon as this class
     * initializes.
     */
    static final String CLASSNAME = (new WfTallyType()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.workflow.work.WfTallyTypeRB";
    
    static Hashtable localeSets;
    
    
    private static volatile EnumeratedType[] valueSet;
    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized(_WfTallyType.class) {
                try {
                    if (valueSet == null) {
                        // Passing a null locale builds the unlocalized default set that every
                        // static accessor relies on.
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
    
    
    public static WfTallyType newWfTallyType(int i) throws IllegalAccessException {
        // Creation goes through validateFriendship before a new instance is returned, and
        // instantiateSet reaches this method by reflection.
        validateFriendship(i);
        return new WfTallyType();
    }
    
    
    public static WfTallyType toWfTallyType(String i) throws WTInvalidParameterException {
        return (WfTallyType) toEnumeratedType(i, _valueSet());
    }
    
    
    public static WfTallyType getWfTallyTypeDefault() {
        return (WfTallyType) defaultEnumeratedType(_valueSet());
    }
    
    
    public static WfTallyType[] getWfTallyTypeSet() {
        WfTallyType typesafe[] = new WfTallyType[_valueSet().length];
        System.arraycopy(valueSet, 0, typesafe, 0, valueSet.length);
        return typesafe;
    }
    
    
    public EnumeratedType[] getValueSet() {
        return getWfTallyTypeSet();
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
        // Only a missing entry triggers a build, so each locale's set is constructed at most once
        // per cache entry.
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
        return (EnumeratedType[]) instantiateSet(WfTallyType.class.getMethod("newWfTallyType", new Class[] { int.class}), CLASS_RESOURCE, locale);
    }
}
