/*
 * Supplies the static creation and lookup machinery for the VersionControlConflictType enumeration
 * on top of ConflictType. The shared value set is loaded lazily, once, by reflection on
 * newVersionControlConflictType together with the VersionControlConflictTypeRB resource. Lookup by
 * name, the default value and copies of the set all go through _valueSet, which must run before
 * the valueSet field is read. Per-locale sets are loaded on demand and cached in localeSets.
 */
package wt.vc;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ConflictType;
import wt.fc.EnumeratedType;

public abstract class _VersionControlConflictType extends ConflictType {

	static final long serialVersionUID = 1 ;

	static final String RESOURCE = "wt.vc.vcResource";

    /**
     * Computed by creating an instance during class initialization, so VersionControlConflictType
     * must have a no-argument constructor that works at that point.
     */
    static final String CLASSNAME = new VersionControlConflictType().getClass().getName() ;

    static final String CLASS_RESOURCE = "wt.vc.VersionControlConflictTypeRB";

    static Hashtable localeSets;
    /**
     * Volatile so that the double-checked load in _valueSet publishes the finished array to other
     * threads.
     */
    private static volatile EnumeratedType[] valueSet = null ;

    /**
     * The first caller loads the set while holding the class lock. The second null check stops a
     * thread that waited on the lock from loading it again. Any failure, checked or not, is
     * rethrown as ExceptionInInitializerError.
     */
    static EnumeratedType[] _valueSet()
    	{
          if (valueSet == null)
            synchronized (_VersionControlConflictType.class)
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

      public static VersionControlConflictType newVersionControlConflictType( int id )
             throws java.lang.IllegalAccessException
      {
          // The id is checked before construction, so if validateFriendship throws, no instance is
          // created.
          validateFriendship( id ) ;
          return new VersionControlConflictType( );
      }


    /**
     * Returns the value named by the given string.
     *
     * @param         value          a string naming the value.
     */

    public static VersionControlConflictType toVersionControlConflictType( String value ) throws wt.util.WTInvalidParameterException
    {
          // Looks the name up in the shared set, loading that set first if needed.
          return (VersionControlConflictType)toEnumeratedType( value, _valueSet() );

    }


    public static VersionControlConflictType getVersionControlConflictTypeDefault()
    {
          return (VersionControlConflictType)defaultEnumeratedType( _valueSet() );

    }

    public static VersionControlConflictType[] getVersionControlConflictTypeSet()
    {
      // _valueSet() runs in the size expression before arraycopy reads valueSet, so the field is
      // loaded by then. Each caller gets a fresh array that can be changed without touching the
      // shared set.
      VersionControlConflictType result[] = new VersionControlConflictType[ _valueSet().length ];
      System.arraycopy( valueSet, 0, result, 0, valueSet.length );
      return result;
    }


  public EnumeratedType[] getValueSet()
  {
        // Returns the same fresh copy as getVersionControlConflictTypeSet.
        return (EnumeratedType[]) getVersionControlConflictTypeSet();
  }

 /*****************************************************************
  * Begin Localization Methods
  ****************************************************************/


	protected EnumeratedType[] valueSet()
	{
		return _valueSet();
	}

    /**
     * The table is created on the first call. After that, a set already cached for a locale is
     * returned without being loaded again.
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
      // Finds the public static factory by reflection and passes it to instantiateSet together
      // with the resource bundle name. _valueSet calls this with a null locale for the shared set.
      java.lang.reflect.Method  valueCreationMethod= VersionControlConflictType.class.getMethod("newVersionControlConflictType",new Class[] { int.class } );
      return instantiateSet(valueCreationMethod, CLASS_RESOURCE, locale );
     }


/*************************************************************
 * end of Localization methods
 *************************************************************/

}
