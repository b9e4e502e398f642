/*
 * Backs the ProjectEventType enumerated type. Its value set is built by instantiateSet from the
 * CLASS_RESOURCE bundle and the reflectively found newProjectEventType factory. The default-locale
 * set is built once and cached in valueSet, and string lookup, the default value and the public
 * value array all go through it. Sets for other locales are built on demand and kept in
 * localeSets.
 */
package wt.projmgmt.monitor;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _ProjectEventType extends EnumeratedType {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.projmgmt.monitor.monitorResource";
   /**
    * Instantiates a ProjectEventType during class initialisation just to read its class name.
    */
   static final String CLASSNAME = new ProjectEventType().getClass().getName();
   static final String CLASS_RESOURCE = "wt.projmgmt.monitor.ProjectEventTypeRB";
 
  

   /**
    * volatile is what makes the double-checked read in _valueSet see a fully built array.
    */
   static private volatile EnumeratedType[] valueSet = null;
   // Lazily builds the default-locale value set (double-checked locking).
   static EnumeratedType[] _valueSet() {
      if ( _ProjectEventType.valueSet == null )
         synchronized (_ProjectEventType.class){
            try {
               // Rechecked under the lock so only the first waiting thread builds the set.
               if ( _ProjectEventType.valueSet == null ) {
                  _ProjectEventType.valueSet = _ProjectEventType.initializeLocaleSet(null);
               }
            }
            catch ( Throwable e ) {
               // valueSet stays null after a failure, so a later call tries to build it again.
               throw new ExceptionInInitializerError(e);
            }
         }

      return valueSet;
   }

  public static ProjectEventType newProjectEventType( int value ) throws IllegalAccessException {
    // validateFriendship gates creation; the int is not stored by this method.
    validateFriendship(value);
    return new ProjectEventType();
  }

  public static ProjectEventType toProjectEventType( String stringValue ) throws WTInvalidParameterException {
    // Matches the string against the default-locale set.
    EnumeratedType result = toEnumeratedType( stringValue, _valueSet() );
    return (ProjectEventType)result;
  }

  public static ProjectEventType getProjectEventTypeDefault() {
    EnumeratedType defEnum = defaultEnumeratedType( _valueSet() );
    return (ProjectEventType)defEnum;
  }

  public static ProjectEventType[] getProjectEventTypeSet() {
    // Calling _valueSet() first guarantees the field is initialised before arraycopy reads it
    // directly. Callers receive a copy, not the cached array.
    ProjectEventType[] result = new ProjectEventType[_valueSet().length];
    System.arraycopy( valueSet, 0, result, 0, valueSet.length );
    return result;
  }

  public EnumeratedType[] getValueSet() {
    return getProjectEventTypeSet();
  }

  protected EnumeratedType[] valueSet() {
    return _valueSet();
  }

  static EnumeratedType[] initializeLocaleSet( java.util.Locale locale ) throws Throwable {
    java.lang.reflect.Method method = ProjectEventType.class.getMethod(
                                               "newProjectEventType",
                                               new Class[]{ int.class } );
    return instantiateSet( method,
                           CLASS_RESOURCE,
                           locale );
  }

  // Caches value sets per locale; a failed initialization is cached as null.
  protected EnumeratedType[] getLocaleSet( java.util.Locale locale ) {
    EnumeratedType[] levelSet = null;
    // On the first call the table is created and the lookup is skipped, since it is empty.
    if (localeSets == null)
      localeSets = new java.util.Hashtable();
    else
      levelSet = (EnumeratedType[])localeSets.get( locale );
    if ( levelSet == null ) {
      try {
        levelSet = _ProjectEventType.initializeLocaleSet( locale );
      }
      catch( Throwable e ) {
        levelSet = null;
      }
      localeSets.put( locale, levelSet );
    }
    return levelSet;
  }

static java.util.Hashtable localeSets = null;

}
