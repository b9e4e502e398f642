/*
 * Provides static lookup support for the WfConnectorState enumeration: a lazily built value set,
 * string conversion, the default entry, and per-locale sets. initializeLocaleSet finds the public
 * factory newWfConnectorState by reflection and gives it, with the WfConnectorStateRB bundle name,
 * to instantiateSet. The locale-neutral set is built once while holding the class lock and kept in
 * valueSet. Locale sets are built on first use and cached in localeSets.
 */
package wt.workflow.engine;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WfConnectorState extends EnumeratedType {
	
	static final long serialVersionUID = 1;
	
    static final String RESOURCE = "wt.workflow.engine.engineResource";
	static final String CLASSNAME = (new WfConnectorState()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.workflow.engine.WfConnectorStateRB";
	
    static Hashtable localeSets;
    private static volatile EnumeratedType[] valueSet;
    
	/**
	 * The volatile check skips the lock once the set exists; checking again inside the lock
	 * prevents two threads from each building it. Any failure while building is rethrown as
	 * ExceptionInInitializerError.
	 */
	static EnumeratedType[] _valueSet() {
		if(valueSet == null) {
			synchronized(_WfConnectorState.class) {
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
	
    public static WfConnectorState newWfConnectorState(int i)
        throws IllegalAccessException
    {
        validateFriendship(i);
        return new WfConnectorState();
    }
	
    public static WfConnectorState toWfConnectorState(String s)
        throws WTInvalidParameterException
    {
        return (WfConnectorState)toEnumeratedType(s, _valueSet());
    }
	
    public static WfConnectorState getWfConnectorStateDefault() {
        return (WfConnectorState)defaultEnumeratedType(_valueSet());
    }
	
    public static WfConnectorState[] getWfConnectorStateSet() {
		// Hands back a copy so the shared set cannot be changed through it; _valueSet() runs
		// before arraycopy, so valueSet is already populated.
		WfConnectorState enumerationA[] = new WfConnectorState[_valueSet().length];
        System.arraycopy(valueSet, 0, enumerationA, 0,valueSet.length);
        return enumerationA;
    }
    
    public EnumeratedType[] getValueSet() {
		return getWfConnectorStateSet();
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
        Method method = WfConnectorState.class.getMethod("newWfConnectorState", new Class[] {
            Integer.TYPE
        });
        return instantiateSet(method, CLASS_RESOURCE, locale);
    }
	
}
