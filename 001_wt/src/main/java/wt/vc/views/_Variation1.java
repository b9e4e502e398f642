/*
 * Supplies the static lookup machinery for Variation1 values: a lazily built default set loaded
 * from the Variation1RB resource, per-locale sets cached on demand, and a map for strings absent
 * from that set. toVariation1 checks the resource set first and falls back to the map.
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

public abstract class _Variation1 extends DynamicEnumType
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.vc.views.viewsResource";
    static final String CLASSNAME = new Variation1().getClass().getName();
    static final String CLASS_RESOURCE = "wt.vc.views".concat(".Variation1RB");
    static Hashtable localeSets;
	/**
	 * Keyed by the looked-up string; holds instances made for strings that are not in the resource
	 * set.
	 */
	static final Map<String,Variation1> dynamicSet = new ConcurrentHashMap<String,Variation1>();
    private static volatile EnumeratedType[] valueSet = null;
    static EnumeratedType[] _valueSet()
	{
		// Double-checked lazy build: the volatile field lets readers skip the lock once it is set,
		// and the second null test inside the lock keeps two threads from both building it.
		if(valueSet == null)
		{
			synchronized(_Variation1.class)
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

    public static Variation1 newVariation1(int val)

		throws java.lang.IllegalAccessException
	{
		validateFriendship(val);

		return new Variation1();
	}

    public static Variation1 toVariation1(final String s)

		throws wt.util.WTInvalidParameterException
	{
        Variation1 rv = null;

        try
        {
			// A string missing from the resource set makes this throw WTInvalidParameterException,
			// which sends the lookup to dynamicSet.
			rv = (Variation1)DynamicEnumType.toEnumeratedType(s,_valueSet());
		}
		catch(WTInvalidParameterException wtinvalidparameterexception)
		{
			rv = dynamicSet.get(s);
			if (rv == null)
			{
				try
				{
					rv = newVariation1(132454321);
				} catch(IllegalAccessException ex) {}
			   DynamicEnumType.dynamicInstance(rv,s,dynamicSet);
			}
		}
        return rv;
    }

    public static Variation1 getVariation1Default()
	{
        return (Variation1 )DynamicEnumType.defaultEnumeratedType(_valueSet());
    }

    public static Variation1[] getVariation1Set()
	{
		// Calling _valueSet() here ensures the field is built before arraycopy reads it directly,
		// and callers get a copy rather than the shared array.
		Variation1[] set = new Variation1[_valueSet().length];
		System.arraycopy(valueSet,0,set,0,valueSet.length);
		return set;
	}

	public EnumeratedType[] getValueSet()
	{
		return Variation1.getVariation1Set();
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
		// Reflection hands the public newVariation1(int) factory to instantiateSet, so each
		// resource entry is created through that factory.
		Method meth = Variation1.class.getMethod("newVariation1",new Class[] { Integer.TYPE });
		return instantiateSet(meth,CLASS_RESOURCE,loc);
	}

}
