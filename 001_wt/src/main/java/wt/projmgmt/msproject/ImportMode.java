package wt.projmgmt.msproject;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * Mode of Import for an XML file into an existing WfContainer.
 *
 * The replace mode will overwrite any previous data.
 * The append mode will leave any previous data and append the imported data.
 * The merge mode will update any element matching by UID or name
 * and insert any new element retrieved from the input stream.
 */

public class ImportMode
  extends EnumeratedType
  implements Serializable
{
  /**** STATIC INITIALIZERS ***/


  private static final String RESOURCE = "wt.projmgmt.msproject.msprojectResource";
  /**
   * The enumeration values are read from a resource named after this class with an RB suffix.
   */
  private static final String CLASSNAME = ImportMode.class.getName();       
  private static final String CLASS_RESOURCE = CLASSNAME + "RB";

  private static final EnumeratedType[] valueSet;
  private static Hashtable localeSets;

  /**
   * The value set must exist before the constants below are built, because toImportMode looks
   * names up in it.
   */
  static
  {
    try
    {
      valueSet = initializeLocaleSet( null );
    }
    catch ( Throwable t )
    {
      // A failure here makes the class unusable, as every constant depends on the value set.
      throw new ExceptionInInitializerError( t );
    }
  }

  /**
   * Replace mode will overwrite any previous data.
   */
  public static final ImportMode REPLACE = toImportMode( "REPLACE" );

  /**
   * Append mode will leave any previous data and append the imported data.
   */
  public static final ImportMode APPEND = toImportMode( "APPEND" );

  /**
   * Merge mode will update any element matching by UID or name and insert
   * any new element retrieved from the input stream.
   */
  public static final ImportMode MERGE = toImportMode( "MERGE" );

  /**** STATIC METHODS ****/


  /**
   * Constructs and returns a new ImportMode.
   * @param friend A unique caller identifier.
   * @return A new ImportMode.
   * @exception IllegalAccessException if the caller isn't in the package of
   * the the ImportMode class.
   */
  public static ImportMode newImportMode( int friend )
    throws IllegalAccessException
  {
    validateFriendship( friend );
    return new ImportMode(  );
  }


  /**
   * Method to convert a string into a class instance.
   * @param type The string to convert.
   * @return The ImportMode for this string representation.
   * @exception WTInvalidParameterException if this String is invalid.
   */
  public static ImportMode toImportMode( String type )
    throws WTInvalidParameterException
  {
    // Names not in the value set make this throw WTInvalidParameterException.
    return (ImportMode) toEnumeratedType( type, valueSet );
  }


  /**
   * Returns the default value for this class.
   * @return the default value for this class
   */
  public static ImportMode getImportModeDefault()
  {
    return (ImportMode) defaultEnumeratedType( valueSet );
  }


  /**
   * Returns the set of ImportMode values.
   * @return the set of ImportMode values
   */
  public static ImportMode[] getImportModeSet(  )
  {
    // A copy is returned so callers cannot change the shared value set.
    ImportMode[] result = new ImportMode[valueSet.length];
    System.arraycopy( valueSet, 0, result, 0, valueSet.length );
    return result;
  }


  /**
   * Returns several ImportMode string values.
   * @return the set of EnumeratedType values
   */
  public EnumeratedType[] getValueSet()
  {
    return getImportModeSet();
  }


  /*************************************************************************
   * Implementation of EnumeratedType abstract methods.
   *************************************************************************/

  /**
   * This is part of the implementation of the ElegateEnumeratedType
   * interface and is called by various String methods.
   */
  protected EnumeratedType[] valueSet(  )
  {
    return valueSet;
  }


  /**
   * This method determines the locale for the object.  If the object is in a client
   * JVM the client's locale will be used. If the object is in the server JVM the
   * locale will be determined based on the session.
   * @param cloneLocale The specified locale, or null.
   * @return The set of Enumerated types for this locale.
   */
  protected EnumeratedType[] getLocaleSet( Locale cloneLocale )
  {
    EnumeratedType[] results = null;
    Object key = ( cloneLocale == null ) ? (Object) ImportMode.class : cloneLocale;
    // The table is created lazily; on first use the lookup is skipped and the set is always built.
    if ( localeSets == null )
    {
      localeSets = new Hashtable();
    }
    else
    {
      results = (EnumeratedType[]) localeSets.get( key );
    }

    if ( results == null )
    {
      try
      {
        // A failure is not cached, so later calls for that locale try to build the set again.
        results = initializeLocaleSet( cloneLocale );
      }
      catch ( Throwable t )
      {
        results = null;
      }

      if ( results != null )
      {
        localeSets.put( key, results );
      }
    }
    return results;
  }

  private static EnumeratedType[] initializeLocaleSet( Locale locale )
    throws Throwable
  {
    Class[] paramClasses = { java.lang.Integer.TYPE };
    // Members are created by reflection through newImportMode, so that method's name and int
    // parameter must stay as they are.
    Method method = ImportMode.class.getMethod( "newImportMode", paramClasses );
    return instantiateSet( method, CLASS_RESOURCE, locale );
  }






  /**** CONSTRUCTORS ****/




  /**
   * Constructor is protected, so users must new instances via the
   * newImportMode( int ) method.
   **/
  protected ImportMode()
  {
  }
}
