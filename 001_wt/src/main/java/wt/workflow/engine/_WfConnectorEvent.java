/*
 * Provides the static lookup machinery for the WfConnectorEvent enumeration: a lazily built value
 * set, string-to-value conversion, the default entry, and per-locale sets. initializeLocaleSet
 * looks up the public factory newWfConnectorEvent by reflection and hands it, with the
 * WfConnectorEventRB bundle name, to instantiateSet. The locale-neutral set is built once under
 * the class lock and held in valueSet. Sets for a given locale are built when first asked for and
 * cached in localeSets.
 */
package wt.workflow.engine;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WfConnectorEvent extends EnumeratedType {
	
	static final long serialVersionUID = 1;
	
    static final String RESOURCE = "wt.workflow.engine.engineResource";
	static final String CLASSNAME = (new WfConnectorEvent()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.workflow.engine.WfConnectorEventRB";
	
    static Hashtable localeSets;
    private static volatile EnumeratedType[] valueSet;
    
	/**
	 * The volatile read lets callers skip the lock once the set is built; the repeated null test
	 * inside the lock keeps two racing threads from both building it. Any Throwable is wrapped in
	 * ExceptionInInitializerError.
	 */
	static EnumeratedType[] _valueSet() {
		if(valueSet == null) {
			synchronized(_WfConnectorEvent.class) {
				try {
					if(valueSet == null)
						valueSet = initializeLocaleSet(null);
				}
				catch(Throwable throwable) {
					throw new ExceptionInInitializerError(throwable);
				}
			}
		}
		return valueSet;
	}
	
    public static WfConnectorEvent newWfConnectorEvent(int i)
        throws IllegalAccessException
    {
        validateFriendship(i);
        return new WfConnectorEvent();
    }
	
    public static WfConnectorEvent toWfConnectorEvent(String s)
        throws WTInvalidParameterException
    {
        return (WfConnectorEvent)toEnumeratedType(s, _valueSet());
    }
	
    public static WfConnectorEvent getWfConnectorEventDefault() {
        return (WfConnectorEvent)defaultEnumeratedType(_valueSet());
    }
	
    public static WfConnectorEvent[] getWfConnectorEventSet() {
		// Copies into a new array so the shared set cannot be altered through the result; calling
		// _valueSet() first guarantees valueSet is filled before arraycopy reads it.
		WfConnectorEvent enumerationA[] = new WfConnectorEvent[_valueSet().length];
        System.arraycopy(valueSet, 0, enumerationA, 0,valueSet.length);
        return enumerationA;
    }
    
    public EnumeratedType[] getValueSet() {
		return getWfConnectorEventSet();
	}
	
	protected EnumeratedType[] valueSet() {
		return _valueSet();
	}
	
	protected EnumeratedType[] getLocaleSet(Locale locale) {
        EnumeratedType enumerationA[] = null;
        if (localeSets == null)
            localeSets = new Hashtable();
        else
            enumerationA = (EnumeratedType[])(EnumeratedType[])localeSets.get(locale);
        if (enumerationA == null) {
            try {
                enumerationA = initializeLocaleSet(locale);
            }
            catch (Throwable throwable) { }
            localeSets.put(locale, ((EnumeratedType []) (enumerationA)));
        }
        return enumerationA;
    }
    
    static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        Method method = WfConnectorEvent.class.getMethod("newWfConnectorEvent", new Class[] {
            Integer.TYPE
        });
        return instantiateSet(method, CLASS_RESOURCE, locale);
    }
	
}
