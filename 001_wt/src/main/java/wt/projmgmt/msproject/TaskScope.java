package wt.projmgmt.msproject;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * Mode of Export for a WfProcess into an XML file.
 *
 * The all mode will export all activities of the process.
 * The milestones mode will export milestones and summary activities.
 * The milestone mode will export milestones only.
 * The summary mode will export summary activities only.
 * The top_milestones mode will export milestones and summary activities
 * without any sub-activity.
 * The top_milestone mode will export milestones only.
 * The top_summary mode will export summary activities only.
 */

public class TaskScope
  extends EnumeratedType
  implements Serializable
{
  /**** STATIC INITIALIZERS ***/


  private static final String RESOURCE = "wt.projmgmt.msproject.msprojectResource";
  /**
   * The enumeration values are read from a resource named after this class with an RB suffix.
   */
  private static final String CLASSNAME = TaskScope.class.getName();       
  private static final String CLASS_RESOURCE = CLASSNAME + "RB";

  private static final EnumeratedType[] valueSet;
  private static Hashtable localeSets;

  /**
   * The value set must exist before the constants below are built, because toTaskScope looks names
   * up in it.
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
   * All mode will export all activities of the process.
   */
  public static final TaskScope ALL = toTaskScope( "ALL" );

  /**
   * Milestones-summary mode will export milestones and summary activities.
   */
  public static final TaskScope MILESTONE_SUMMARY = 
    toTaskScope( "MILESTONE_SUMMARY" );

  /**
   * Milestone mode will export milestones only.
   */
  public static final TaskScope MILESTONE = toTaskScope( "MILESTONE" );

  /**
   * Summary mode will export summary activities only.
   */
  public static final TaskScope SUMMARY = toTaskScope( "SUMMARY" );

  /**
   * Top milestones-summary mode will export milestones and summary activities
   * without any sub-activity.
   */
  public static final TaskScope TOP_MILESTONE_SUMMARY = 
    toTaskScope( "TOP_MILESTONE_SUMMARY" );

  /**
   * Top milestone mode will export milestones only.
   */
  public static final TaskScope TOP_MILESTONE = toTaskScope( "TOP_MILESTONE" );

  /**
   * Top summary mode will export summary activities only.
   */
  public static final TaskScope TOP_SUMMARY = toTaskScope( "TOP_SUMMARY" );

  /**** STATIC METHODS ****/


  /**
   * Constructs and returns a new TaskScope.
   * @param friend A unique caller identifier.
   * @return A new TaskScope.
   * @exception IllegalAccessException if the caller isn't in the package of
   * the the TaskScope class.
   */
  public static TaskScope newTaskScope( int friend )
    throws IllegalAccessException
  {
    validateFriendship( friend );
    return new TaskScope(  );
  }


  /**
   * Method to convert a string into a class instance.
   * @param type The string to convert.
   * @return The TaskScope for this string representation.
   * @exception WTInvalidParameterException if this String is invalid.
   */
  public static TaskScope toTaskScope( String type )
    throws WTInvalidParameterException
  {
    // Names not in the value set make this throw WTInvalidParameterException.
    return (TaskScope) toEnumeratedType( type, valueSet );
  }


  /**
   * Returns the default value for this class.
   * @return the default value for this class
   */
  public static TaskScope getTaskScopeDefault()
  {
    return (TaskScope) defaultEnumeratedType( valueSet );
  }


  /**
   * Returns the set of TaskScope values.
   * @return the set of TaskScope values
   */
  public static TaskScope[] getTaskScopeSet(  )
  {
    // A copy is returned so callers cannot change the shared value set.
    TaskScope[] result = new TaskScope[valueSet.length];
    System.arraycopy( valueSet, 0, result, 0, valueSet.length );
    return result;
  }


  /**
   * Returns several TaskScope string values.
   * @return the set of EnumeratedType values
   */
  public EnumeratedType[] getValueSet()
  {
    return getTaskScopeSet();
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
    if ( cloneLocale == null )
    {
      return valueSet;
    }
    // The table is created lazily; on first use the lookup is skipped and the set is always built.
    if ( localeSets == null )
    {
      localeSets = new Hashtable();
    }
    else
    {
      results = (EnumeratedType[]) localeSets.get( cloneLocale );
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
        localeSets.put( cloneLocale, results );
      }
    }
    return results;
  }

  private static EnumeratedType[] initializeLocaleSet( Locale locale )
    throws Throwable
  {
    Class[] paramClasses = { java.lang.Integer.TYPE };
    // Members are created by reflection through newTaskScope, so that method's name and int
    // parameter must stay as they are.
    Method method = TaskScope.class.getMethod( "newTaskScope", paramClasses );
    return instantiateSet( method, CLASS_RESOURCE, locale );
  }






  /**** CONSTRUCTORS ****/




  /**
   * Constructor is protected, so users must new instances via the
   * newTaskScope( int ) method.
   **/
  protected TaskScope()
  {
  }
}
