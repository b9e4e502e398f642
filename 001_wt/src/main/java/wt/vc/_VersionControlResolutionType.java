/*
 * Supplies the static creation and lookup machinery for the VersionControlResolutionType
 * enumeration on top of ResolutionType. One shared value set is built lazily, once, by reflecting
 * on newVersionControlResolutionType and reading the VersionControlResolutionTypeRB resource. Name
 * lookup, the default value and set copies all reach it through _valueSet, which must run before
 * the valueSet field is touched. Sets for individual locales are built on request and kept in
 * localeSets.
 */
package wt.vc;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ResolutionType;
import wt.fc.EnumeratedType;

public abstract class _VersionControlResolutionType extends ResolutionType {

	static final long serialVersionUID = 1 ;

	static final String RESOURCE = "wt.vc.vcResource";

    /**
     * Evaluated by constructing an instance during class initialization, which needs
     * VersionControlResolutionType to have a usable no-argument constructor.
     */
    static final String CLASSNAME = new VersionControlResolutionType().getClass().getName() ;

    static final String CLASS_RESOURCE = "wt.vc.VersionControlResolutionTypeRB";

    static Hashtable localeSets;
    /**
     * Volatile, so a thread that sees a non-null value in _valueSet also sees the fully built
     * array.
     */
    private static volatile EnumeratedType[] valueSet = null ;

    /**
     * Loads the set under the class lock on first use. The inner null check keeps a thread that
     * was blocked on the lock from building a second set. Any Throwable during loading becomes an
     * ExceptionInInitializerError.
     */
    static EnumeratedType[] _valueSet()
    	{
          if (valueSet == null)
            synchronized (_VersionControlResolutionType.class)
            {
              try
              {
                if (valueSet == null)
                   valueSet = initializeLocaleSet( null );
               }
                catch( Throwable e )
                {
              throw new ExceptionInInitializerError( e );
                }
           }
     	return valueSet ;
    }


    /**
     * Creates a new value after checking the caller's friendship id.
     *
     * @param         id          the id checked by validateFriendship
     */

      public static VersionControlResolutionType newVersionControlResolutionType( int id )
             throws java.lang.IllegalAccessException
      {
          // The friendship check runs first, so if it throws, no instance is constructed.
          validateFriendship( id ) ;
          return new VersionControlResolutionType( );
      }


    /**
     * Returns the value named by the given string.
     *
     * @param         value          a string naming the value.
     */

    public static VersionControlResolutionType toVersionControlResolutionType( String value ) throws wt.util.WTInvalidParameterException 
    {    
          // Resolves the name against the shared set, building that set on first use.
          return (VersionControlResolutionType)toEnumeratedType( value, _valueSet() );
 
    }


    public static VersionControlResolutionType getVersionControlResolutionTypeDefault()
    {    
          return (VersionControlResolutionType)defaultEnumeratedType( _valueSet() );
 
    }

    public static VersionControlResolutionType[] getVersionControlResolutionTypeSet()
    {    
      // Calling _valueSet() for the array length guarantees that valueSet is loaded before
      // arraycopy reads it. The caller receives its own copy, so changing it leaves the shared set
      // intact.
      VersionControlResolutionType result[] = new VersionControlResolutionType[ _valueSet().length ];
      System.arraycopy( valueSet, 0, result, 0, valueSet.length );
      return result;
    }


  public EnumeratedType[] getValueSet()
  {
        // Hands back the same independent copy as getVersionControlResolutionTypeSet.
        return (EnumeratedType[]) getVersionControlResolutionTypeSet();
  }

 /*****************************************************************
  * Begin Localization Methods
  ****************************************************************/


	protected EnumeratedType[] valueSet()
	{
		return _valueSet();
	}

    /**
     * Creates the cache table on the first call. After that, a set already stored for a locale is
     * returned without being built again.
     */
    protected EnumeratedType[] getLocaleSet( Locale locale )
	{
        EnumeratedType[] set=null;
        if( localeSets == null )
        {
          localeSets = new Hashtable();
      }
      else
      {
        set = (EnumeratedType[]) localeSets.get( locale );
      }
      if( set ==  null )
      {
           try
          {
          set = initializeLocaleSet( locale);
        }
        catch ( Throwable e )
        {
        }

            localeSets.put( locale, set );
      }

        return set ;
    }

  static EnumeratedType[] initializeLocaleSet( Locale locale) throws Throwable
    {
      // Gets the public static factory by reflection and passes it, with the bundle name, to
      // instantiateSet. A null locale here means the shared set requested by _valueSet.
      java.lang.reflect.Method  valueCreationMethod= VersionControlResolutionType.class.getMethod("newVersionControlResolutionType",new Class[] { int.class } );
      return instantiateSet(valueCreationMethod, CLASS_RESOURCE, locale );
     }


/*************************************************************
 * end of Localization methods
 *************************************************************/

}
