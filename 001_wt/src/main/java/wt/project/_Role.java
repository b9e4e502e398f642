package wt.project;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wt.fc.DynamicEnumType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/** 
            Enumeration for describing role of project participants
    
 **/

public abstract class _Role extends DynamicEnumType
{



    /**
     * A serial version number for Serializable classes...
    **/
    static final long serialVersionUID = 1;

    /**
     * Query the applications resource...
    **/
    static final String RESOURCE = "wt.project.projectResource";

    /**
     * Query this classes name...
    **/
    static final String CLASSNAME = new Role().getClass().getName();
        
    /**
     * Query this classes displayable name...
    **/
    static final String CLASS_RESOURCE = "wt.project.RoleRB";
        
    /**
     * Caches one value array per Locale. The table is created lazily on the first getLocaleSet
     * call.
     */
    static Hashtable localeSets;
        
    /**
         * Accounts for the dynamic instances of Role that are not part of the static value set.
         * Keyed by the instance's state
    **/
    static final Map<String,Role> dynamicSet = new ConcurrentHashMap<String, Role>();
        
    /**
         * The static instances...
    **/
    private static volatile EnumeratedType[] valueSet;

    /**
     * The first null check runs without the lock, and valueSet is volatile so that check sees a
     * fully built array. The second check inside the lock stops two threads from building the set.
     * If building fails, the Throwable is rethrown as ExceptionInInitializerError and valueSet
     * stays null, so the next call tries again.
     */
    static EnumeratedType[] _valueSet (){

        if (valueSet == null)
        {
            synchronized( _Role.class )
            {
                try 
                { 
                    if ( valueSet == null )
                    {                    
                        valueSet = _Role.initializeLocaleSet(null);
                    }
                } 
                catch (Throwable e) 
                {                    
                    throw( 
                        new ExceptionInInitializerError(e) 
                    ); 
                }
            }
        } // if

        return (valueSet);
    }
        
    /**
         * Create a new instance of Role with value...
      */
    public static Role newRole (int value) throws IllegalAccessException {

        // validateFriendship must accept the value; otherwise IllegalAccessException propagates
        // and no Role is built.
        validateFriendship( value );
        return (new Role());
    }

    /**
         * Convert string to Role...
         **/
    public static Role toRole (String value) throws WTInvalidParameterException
    {
        Role result = null;
        try 
        {
            // The static value set is tried first. Only a WTInvalidParameterException from that
            // lookup leads to dynamicSet and, if needed, a new dynamic instance for this string.
            result = (Role)toEnumeratedType( value , _valueSet() );
        }
        catch( WTInvalidParameterException e )
        {
            //Did we instantiate this before?
            result = dynamicSet.get(value);
            if( result == null )
            { 
                try {
                    result = newRole( 132454321 );
                }catch( IllegalAccessException ex ){}
                dynamicInstance(result, value, dynamicSet);
            } 
        }
        return (result);
    }

    /**
         * Returns the default value.
         * @see DynamicEnumType
      */
    public static Role getRoleDefault( ) {
        return (Role) defaultEnumeratedType( _valueSet() );
    }

    /**
         * Returns all possible values.
         **/
    public static Role[] getRoleSet( ) {
        // _valueSet() is called before arraycopy reads the field directly, so the static set is
        // built by then. Callers get a copy and cannot alter the shared array.
        Role[] roles = new Role[_valueSet().length];
        System.arraycopy(valueSet,0,roles,0,valueSet.length);
        return roles;
    }

    /**
         * This convenience method returns all possible values
         **/
    public EnumeratedType[] getValueSet( ) {
        return getRoleSet();
    }

    /**
         * This valueSet is to access the protected array that contains all legal enum values.
         **/
    protected EnumeratedType[] valueSet( ) {
        return _valueSet();
    }

    /**
         * Get all possible values for this enumerated type in the specified locale
         * @param locale - return all possible values in this locale
      */      
    protected EnumeratedType[] getLocaleSet( Locale locale ) {
        Locale useLocale = locale;
        Object tempSet = null;
        EnumeratedType[] result = null;
        
        if ( localeSets == null) 
        {
            result = null;
            localeSets = new Hashtable();
        }
        else   
        {
            tempSet = localeSets.get(useLocale);
            result = ((EnumeratedType[]) tempSet);
        } // if
            
        // A missing locale entry triggers a build, and the result is stored in localeSets for that
        // locale.
        if (result == null) 
        {
            try {
                result = initializeLocaleSet(useLocale);
            } catch (Throwable t) {
            } // try/catch

            localeSets.put(useLocale, result);
        }
        
        return result;
    }


    static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        // instantiateSet receives newRole(int) by reflection as the factory for each value. The
        // bundle name matches CLASS_RESOURCE.
        final java.lang.reflect.Method method = Role.class.getMethod("newRole",int.class);
        
        final String BUNDLE = "wt.project.RoleRB";

        return instantiateSet(method, BUNDLE, locale);
    }



}
