package wt.workflow.robots;

import java.util.Hashtable;

import wt.fc.EnumeratedType;

/**
 * Base of the WfSynchType enumeration, whose values are built from CLASS_RESOURCE.
 */
public abstract class _WfSynchType extends wt.fc.EnumeratedType {

   static final long serialVersionUID = 1;
   static final     String RESOURCE = "wt.workflow.robots.robotsResource";
   static final     String CLASSNAME = (new WfSynchType()).getClass().getName();
   static final  String  CLASS_RESOURCE = "wt.workflow.robots.WfSynchTypeRB";


   static Hashtable localeSets;


   private  static volatile wt.fc.EnumeratedType[] valueSet;


   /**
    * Return the valueSet for the enumeration
    * @return wt.fc.EnumeratedType[] the value set
    */
   static wt.fc.EnumeratedType[] _valueSet( ) {
      // Double-checked under the class lock, and valueSet is volatile so other threads see a fully
      // built array. A failure is rethrown as ExceptionInInitializerError and leaves valueSet
      // null, so the next call tries again.
      if( valueSet == null ) {
    synchronized (wt.workflow.robots._WfSynchType.class) {
      try {
    if( valueSet == null )
    valueSet = initializeLocaleSet( null );
    }
      catch (java.lang.Throwable t)
         {
    throw new java.lang.ExceptionInInitializerError(t);
    }
    }
    }
    return valueSet;
   }

  /**
    * Return a new enumero
    * @return WfSynchType a new enumero
    */
   public static wt.workflow.robots.WfSynchType newWfSynchType( int dummy )
   throws IllegalAccessException {
      // Construction is gated by validateFriendship. initializeLocaleSet finds this method by its
      // name and int parameter, so neither may change.
      wt.fc.EnumeratedType.validateFriendship( dummy );
      wt.workflow.robots.WfSynchType that = new WfSynchType();
      return( that );
   }


   /**
    * Return the enumero for a string value
    * @param _string the string
    * @return WfSynchType the enumero
    */
   public static wt.workflow.robots.WfSynchType toWfSynchType( java.lang.String _string )
  throws wt.util.WTInvalidParameterException{
     return (wt.workflow.robots.WfSynchType)wt.fc.EnumeratedType.toEnumeratedType( _string, _valueSet( ) );
   }


   /**
    * Return the default enumero
    * @return WfSynchType the enumero
    */
   public static wt.workflow.robots.WfSynchType getWfSynchTypeDefault( ) {
    return (wt.workflow.robots.WfSynchType)wt.fc.EnumeratedType.defaultEnumeratedType ( _valueSet( ) );
   }


   /**
    * Return the set of enumeros
    * @return WfSynchType[] the set of enumeros
    */
   public static wt.workflow.robots.WfSynchType[] getWfSynchTypeSet( ) {
      // _valueSet() runs first so valueSet is loaded before the copy. Callers get a copy and
      // cannot alter the shared set.
      WfSynchType[] ary = new WfSynchType[ _valueSet().length ];
      System.arraycopy( valueSet, 0, ary, 0, valueSet.length );
      return( ary );
   }

  /**
    * Get valueSet
    * @return EnumeratedType[] set
    */
   public EnumeratedType[] getValueSet( ) {
    return getWfSynchTypeSet( );
   }

   /**
    * Get valueSet
    * @return EnumeratedType[] set
    */
   protected EnumeratedType[] valueSet( ) {
    return _valueSet( );
   }



   /**
    * Return the set of enumeros (in a given locale)
    * @param t_locale the locale
    * @return EnumeratedType[] the enumeration (in a given locale)
    */

    protected EnumeratedType[] getLocaleSet( java.util.Locale t_locale ) {
    EnumeratedType[] _set = null;
    // Caches one set per locale, built on the first request for that locale.
    if (localeSets == null)
       localeSets = new Hashtable();
    else
       _set = (EnumeratedType[])localeSets.get(t_locale);
    if (_set == null) {
       try {
          _set = initializeLocaleSet(t_locale);
        }
       catch ( Throwable e ) {}
       localeSets.put( t_locale, _set);
       }
    return( _set );
    }



   static EnumeratedType[] initializeLocaleSet( java.util.Locale t_locale )
       throws Throwable {
         // A null locale builds the default set used by _valueSet.
         return( wt.fc.EnumeratedType.instantiateSet( (WfSynchType.class).getMethod( "newWfSynchType", int.class ), CLASS_RESOURCE, t_locale ) );
   }
}
