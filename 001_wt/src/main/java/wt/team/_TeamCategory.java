package wt.team;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;

/**
 * <P>
 * Title: TeamCategory
 * </P><P>
 * Description: Defines enumeration values for different categories of
 * <code>Team</code> objects.</P>
 *
 * @see wt.fc.EnumeratedType
 */
public abstract class _TeamCategory extends wt.fc.EnumeratedType
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.team.teamResource";
	static final String CLASSNAME =  (new TeamCategory()).getClass().getName();

	static final String CLASS_RESOURCE = "wt.team.TeamCategoryRB";
	static Hashtable localeSets;
	/**
	 * volatile so that the double-checked lazy initialisation in _valueSet publishes a fully built
	 * array to other threads.
	 */
	private static volatile EnumeratedType[] valueSet;


	static EnumeratedType[] _valueSet()
	{
		if (valueSet == null)
		{
			synchronized (_TeamCategory.class)
			{
				try
				{
					if (valueSet == null)
						valueSet = initializeLocaleSet(null);
				}
				catch (Throwable t)
				{
					// A failure while building the default set surfaces as
					// ExceptionInInitializerError. valueSet stays null, so a later call tries
					// again.
					throw new ExceptionInInitializerError(t);
				}
			}
		}
		return valueSet;
	}

	/**
	 * _val is passed only to validateFriendship; the returned value does not receive it here.
	 */
	public static TeamCategory newTeamCategory(int _val) throws java.lang.IllegalAccessException
	{
		validateFriendship (_val);
		return new TeamCategory ();
	}



	/**
	* Returns the <code>TeamCategory</code> associated with the input String.
	* @param _s The input String to match to a <code>TeamCategory</code>.
	* @return the TeamCategory value that matches the input String.
	* @exception wt.util.WTInvalidParameterException if the input String is not valid.
	**/
	public static TeamCategory toTeamCategory(String _s) throws  wt.util.WTInvalidParameterException
	{
		return (TeamCategory) toEnumeratedType (_s, _valueSet());
	}


	/**
	* Return the current default <code>TeamCategory</code> value.
	**/
	public static TeamCategory getTeamCategoryDefault()
	{
		return (TeamCategory) defaultEnumeratedType (_valueSet());
	}


	/**
	* Returns the enumerated set of <code>TeamCategory</code> values as an array.
	**/
	public static TeamCategory[] getTeamCategorySet()
	{
		TeamCategory[] e = new TeamCategory[ _valueSet().length ];
		// Reads the field directly because _valueSet() above has already filled it. Callers get a
		// copy and cannot alter the cached array.
		System.arraycopy (valueSet,0, e,0, valueSet.length);
		return e;
	}

	public EnumeratedType[] getValueSet()
	{
		return getTeamCategorySet ();
	}

	protected EnumeratedType[] valueSet()
	{
		return _valueSet ();
	}

	protected EnumeratedType[] getLocaleSet(Locale locale)
	{
		EnumeratedType[] localeSet = null;
		if (localeSets == null)
		{
				localeSets = new Hashtable();
		}			else
			localeSet = (EnumeratedType[])localeSets.get(locale);
		if (localeSet == null)
		{
			try
			{
				localeSet = initializeLocaleSet(locale);
			}
			catch (Throwable e)
			{
			}
			localeSets.put(locale, localeSet);
		}
		return localeSet;
	}

	static EnumeratedType[] initializeLocaleSet(Locale locale)
		throws Throwable
	{
		// A null locale builds the default set used by _valueSet.
		return instantiateSet(wt.team.TeamCategory.class.getMethod("newTeamCategory", new Class[] { Integer.TYPE }), "wt.team.TeamCategoryRB", locale);
	}
}
