/*
 * Supplies the static lookup machinery for Variation2 values: a lazily built default set loaded
 * from the Variation2RB resource, per-locale sets cached on demand, and a map for strings absent
 * from that set. toVariation2 checks the resource set first and falls back to the map.
 */
package wt.vc.views;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wt.fc.DynamicEnumType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _Variation2 extends DynamicEnumType
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.vc.views.viewsResource";
    static final String CLASSNAME = new Variation2().getClass().getName();
    static final String CLASS_RESOURCE = "wt.vc.views".concat(".Variation2RB");
    static Hashtable localeSets;
	/**
	 * Keyed by the looked-up string; holds instances made for strings that are not in the resource
	 * set.
	 */
	static final Map<String,Variation2> dynamicSet = new ConcurrentHashMap<String,Variation2>();
    private static volatile EnumeratedType[] valueSet = null;

    static EnumeratedType[] _valueSet()
	{
		// Double-checked lazy build: the volatile field lets readers skip the lock once it is set,
		// and the second null test inside the lock keeps two threads from both building it.
		if(valueSet == null)
		{
			synchronized(_Variation2.class)
			{
				try
				{
					if(valueSet == null)
						valueSet = initializeLocaleSet(null);
				}
				catch (Throwable e)
				{
					throw new ExceptionInInitializerError(e);
				}
			}
		}
		return valueSet;
	}

    public static Variation2 newVariation2(int val)

		throws java.lang.IllegalAccessException
	{
		validateFriendship(val);

		return new Variation2();
	}

    public static Variation2 toVariation2(final String s)

		throws wt.util.WTInvalidParameterException
	{
        Variation2 rv = null;

        try
        {
			// A string missing from the resource set makes this throw WTInvalidParameterException,
			// which sends the lookup to dynamicSet.
			rv = (Variation2)DynamicEnumType.toEnumeratedType(s,_valueSet());
		}
		catch(WTInvalidParameterException wtinvalidparameterexception)
		{
			rv = dynamicSet.get(s);
			if (rv == null)
			{
				try
				{
					rv = newVariation2(132454321);
				} catch(IllegalAccessException ex) {}
			   DynamicEnumType.dynamicInstance(rv,s,dynamicSet);
			}
		}
        return rv;
    }

    public static Variation2 getVariation2Default()
	{
        return (Variation2 )DynamicEnumType.defaultEnumeratedType(_valueSet());
    }

    public static Variation2[] getVariation2Set()
	{
		// Calling _valueSet() here ensures the field is built before arraycopy reads it directly,
		// and callers get a copy rather than the shared array.
		Variation2[] set = new Variation2[_valueSet().length];
		System.arraycopy(valueSet,0,set,0,valueSet.length);
		return set;
	}

	public EnumeratedType[] getValueSet()
	{
		return Variation2.getVariation2Set();
	}

	protected EnumeratedType[] valueSet()
	{
		return _valueSet();
	}

    protected EnumeratedType[] getLocaleSet(Locale loc)
	{
		EnumeratedType enumeratedtype[] = null;
		if(localeSets == null)
		{
			localeSets = new Hashtable();
		} else
		{
			enumeratedtype = (EnumeratedType[])localeSets.get(loc);
		}
		if(enumeratedtype == null)
		{
			try
			{
				enumeratedtype = initializeLocaleSet(loc);
			}
			catch(Throwable throwable) { }
			localeSets.put(loc,enumeratedtype);
		}
		return enumeratedtype;
	}

	static EnumeratedType[] initializeLocaleSet(Locale loc)
		throws Throwable
	{
		// Reflection hands the public newVariation2(int) factory to instantiateSet, so each
		// resource entry is created through that factory.
		Method meth = Variation2.class.getMethod("newVariation2",new Class[] { Integer.TYPE });
		return instantiateSet(meth,CLASS_RESOURCE,loc);
	}

}
