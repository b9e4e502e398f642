/*
 * Builds and serves the set of WfTransition enumeration values. The locale-neutral set is built
 * lazily on first use by reflectively calling newWfTransition with the class resource bundle. That
 * one set backs lookups, the default value and copies of the set. Sets for specific locales are
 * built the same way and cached per Locale in localeSets.
 */
package wt.workflow.engine;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WfTransition
   extends wt.fc.EnumeratedType
{
	static final long serialVersionUID = 1L;
	static final String RESOURCE = "wt.workflow.engine.engineResource";
	static final String CLASSNAME = new WfTransition().getClass().getName();

	static final String CLASS_RESOURCE = "wt.workflow.engine.WfTransitionRB";

	private static volatile EnumeratedType[] valueSet;

	static Hashtable localeSets;

	static EnumeratedType[] _valueSet()
	{
		// The volatile field lets this unlocked check see a fully built array. The second check
		// inside the lock stops two threads from both initializing it.
		if ( valueSet == null )
			synchronized ( _WfTransition.class )
			{
				try
				{
					if ( valueSet == null )
					{
						valueSet = initializeLocaleSet(null);
					}
				}
				catch ( Throwable t  )
				{
					throw new ExceptionInInitializerError( t );
				}
			}
		return valueSet;
	}

	public static WfTransition newWfTransition(int _wfTransition)
		throws IllegalAccessException
	{
		validateFriendship(_wfTransition);
		return new WfTransition();
	}

	public static WfTransition toWfTransition(String toThis)
		throws WTInvalidParameterException
	{
		return (WfTransition)toEnumeratedType(toThis, _valueSet());
	}

    public static WfTransition getWfTransitionDefault()
    {
	   	return (WfTransition)defaultEnumeratedType(_valueSet());
	}
	
	public static WfTransition[] getWfTransitionSet()
	{
		// _valueSet() runs in the size expression, so valueSet is already set when the copy below
		// reads it directly. Callers get their own array and cannot alter the shared set.
		WfTransition typedArray[] = new WfTransition[_valueSet().length];
		System.arraycopy( valueSet, 0, typedArray, 0, valueSet.length );
		return typedArray;
	}

	public EnumeratedType[] getValueSet()
	{
		return getWfTransitionSet();
	}

	protected EnumeratedType[] valueSet()		{ return _valueSet(); }

	protected EnumeratedType[] getLocaleSet( Locale locale )
	{
		EnumeratedType[] eta = null;
		if ( localeSets == null )
		{
			localeSets = new Hashtable();
		}
		else
		{
			eta = (EnumeratedType[])localeSets.get(locale);
		}
		if ( eta == null )
		{
			try { eta = initializeLocaleSet(locale); }
			catch ( Throwable t ) {}
			localeSets.put( locale, eta );
		}
		return eta;
	}

	static EnumeratedType[] initializeLocaleSet( Locale locale )
		throws Throwable
	{
		EnumeratedType[] typedArray = instantiateSet(
				WfTransition.class
				.getMethod( "newWfTransition", new Class[]{int.class} ) , CLASS_RESOURCE, locale );
		return typedArray;
	}

}
