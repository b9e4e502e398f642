/*
 * Decides whether a non-latest iteration may be checked out, for one object, one type or a whole
 * collection. A static initializer loads the permitted classes from a fixed comma-separated list
 * and builds two lookup collections: one for types that may use the feature and one for types that
 * always may. Per-object answers then come from those collections, from an override flag held in
 * the server-side method context, and otherwise from a preference looked up on the object's
 * container. Because the class implements RemoteAccess, a client-side check of the override is
 * forwarded to the server.
 */
package wt.vc.wip;

import com.ptc.core.meta.common.TypeIdentifier;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import wt.epm.familytable.EPMSepFamilyTable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.preference.PreferenceHelper;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.vc.AbstractPreferenceValidator;

public final class NonLatestCheckoutValidator extends AbstractPreferenceValidator implements RemoteAccess{
	/**
	 * These values match the keys of the map that checkEnabled returns and the string preference
	 * values it compares against.
	 */
	public static final String CONFLICT = "conflict";
	public static final String FALSE = "false";
	public static final String TRUE = "true";
	private static final String CLASSNAME = NonLatestCheckoutValidator.class.getName();
	private static final String VALID_NONLATEST_CHECKOUT_TYPES = "wt.epm.EPMDocument,wt.epm.familytable.EPMSepFamilyTable,com.ptc.windchill.option.model.ChoiceRule";
	private static final Class [] VALID_NONLATEST_CHECKOUT_CLASSES;
	private static Collection ALL_VALID_TYPES= null;
	private static Class[] ALWAYS_ENABLED_TYPES = {EPMSepFamilyTable.class};
	private static Collection ALL_ALWAYS_ENABLED_TYPES = null;
	private static final String NON_LATEST_CHECKOUT_PREF = "/wt/vc/wip/DefaultType/wt.vc.wip.NonLatestCheckoutValidator";
	/**
	 * Identity key: the override is on only while the current method context holds a non-null
	 * value under this exact object, so code must be able to reach this field to set it.
	 */
	protected static final Object OVERRIDE_KEY = new Object();
	
	static
	{
		try
		{
			List list = new ArrayList();
			for(StringTokenizer stringtokenizer = new StringTokenizer(VALID_NONLATEST_CHECKOUT_TYPES, ","); stringtokenizer.hasMoreElements();)
			{
				String s = stringtokenizer.nextToken();
				try
				{
					list.add(Class.forName(s));
				}
				catch(ClassNotFoundException classnotfoundexception)
				{
					// A class that fails to load is only logged and skipped when this installed
					// property is present; otherwise the exception propagates and the catch below
					// turns it into ExceptionInInitializerError, which leaves the whole class
					// unusable.
					if(InstalledProperties.isInstalled("PTC.ServiceCenter"))
					{
						LogR.getLogger(CLASSNAME).warn("Failed to load validator", classnotfoundexception);
						continue;
					}
					else
					{
						throw classnotfoundexception;
					}
				}
				
			}
	
			// Holds only the classes that loaded, so when one is skipped the array is shorter than
			// the list of names.
			VALID_NONLATEST_CHECKOUT_CLASSES = (Class[])list.toArray(new Class[list.size()]);
			ALL_VALID_TYPES = NonLatestCheckoutValidator.initializeValidTypes(VALID_NONLATEST_CHECKOUT_CLASSES);
			ALL_ALWAYS_ENABLED_TYPES = NonLatestCheckoutValidator.initializeValidTypes(ALWAYS_ENABLED_TYPES);
		}
		catch(Throwable throwable)
		{
			throwable.printStackTrace(System.err);
			throw new ExceptionInInitializerError(throwable);
		}
	}
	
	
	public static final Class[] getAllValidTypes() 
	{
	    return VALID_NONLATEST_CHECKOUT_CLASSES;
	}
	    
	public static final boolean isEnabled(Object object) 
	{
		if(object == null)
		        return false;
		    
		    // A type descriptor (class, type identifier or string) is answered from the
		    // valid-types collection alone, without the always-enabled list, the override or any
		    // preference.
		    if(object instanceof Class || object instanceof TypeIdentifier || object instanceof String)
		        return ALL_VALID_TYPES.contains(object);
		    
		    if(!(object instanceof Workable))
		        return false;
		    
		    // Compares the exact runtime class, so a subclass of a listed type is rejected unless
		    // that subclass is itself in the collection.
		    if(!ALL_VALID_TYPES.contains(object.getClass()))
		        return false;
		    
		    if(ALL_ALWAYS_ENABLED_TYPES.contains(object.getClass()))
		        return true;
		    
		    if(isOverrideNonLatestCheckoutEnabled())
		        return true;
		    
		    try
		    {
		        if(!(object instanceof WTContained))
		            return false;
		        // The preference is resolved for the object's own container, so the same type can
		        // be enabled in one container and disabled in another.
		        Object obj = PreferenceHelper.service.getValue(((WTContained)object).getContainerReference(), NON_LATEST_CHECKOUT_PREF, "WINDCHILL", null);
		        if(obj == null)
		            return false;
		        if(obj instanceof Boolean)
		            return obj.equals(Boolean.TRUE);
		        if(!(obj instanceof String))
		            return false;
		        if(obj.equals("true"))
		            return true;
		        if(obj.equals("false"))
		            return false;
		        // Unlike checkEnabled, which reports "conflict" separately, this method treats a
		        // "conflict" value as enabled; any other string yields false.
		        if(!obj.equals("conflict"))
		        	return false;
		        else
		            return true;
		    }
		    catch(WTException wtexception)
		    {
		        return false;
		    }
	}
	/**
	 * Sorts a collection into the lists returned under "true", "false" and "conflict". Work is
	 * done one runtime class at a time through classIterator and subCollection, so the type tests
	 * run once per class rather than once per object; here an always-enabled class is accepted
	 * before the valid-types test.
	 */
	public static Map<String,WTCollection> checkEnabled(WTCollection all)
            throws wt.util.WTException {
        WTList enabledObject = new WTArrayList();
        WTList conflictObject = new WTArrayList();
        WTList notEnabledObject = new WTArrayList();
        WTList enabledWPSC = new WTArrayList();
        
        for (Iterator i = all.classIterator(); i.hasNext();) {
            Class c = (Class)i.next();
            if(!Workable.class.isAssignableFrom(c)) {
                notEnabledObject.addAll(all.subCollection(c,false)); //not workable
                continue;
            }
            if(ALL_ALWAYS_ENABLED_TYPES.contains(c)) {
                enabledObject.addAll(all.subCollection(c,false)); //these always get NLCO
                continue;
            }
            if(!ALL_VALID_TYPES.contains(c)) {
                notEnabledObject.addAll(all.subCollection(c,false)); //not on the valid list
                continue;
            }
            if(isOverrideNonLatestCheckoutEnabled()) {
                enabledObject.addAll(all.subCollection(c,false)); //override key is set
                continue;
            }
            if(!WTContained.class.isAssignableFrom(c))
                continue;
            // Objects that pass the type tests wait here until their containers' preferences are
            // read below.
            enabledWPSC.addAll(all.subCollection(c,false));
            
        }
            
        // Groups the waiting objects by container reference, so the preference service is called
        // once per container and every object of that container lands in the same list.
        WTKeyedMap results = getContainerMap(enabledWPSC);
        
        for (Iterator i = results.wtKeySet().iterator(); i.hasNext();) {
            WTContainerRef ref = (WTContainerRef)i.next();
            Object obj = PreferenceHelper.service.getValue(ref,NON_LATEST_CHECKOUT_PREF, "WINDCHILL", null);
            
            //preference not found. this should never happen, but just in case
            if(obj == null)  {
                notEnabledObject.addAll((WTCollection)results.get(ref));
                continue;
            }
            
            if(obj instanceof Boolean) {
                if(obj.equals(Boolean.TRUE))
                    enabledObject.addAll((WTCollection)results.get(ref));             
                if(obj.equals(Boolean.FALSE))
                    notEnabledObject.addAll((WTCollection)results.get(ref));
                continue;
            }
            
            if(obj instanceof String) {
                if(obj.equals("true"))
                    enabledObject.addAll((WTCollection)results.get(ref));
                else if(obj.equals("false"))
                    notEnabledObject.addAll((WTCollection)results.get(ref));
                else if(obj.equals("conflict"))
                    conflictObject.addAll((WTCollection)results.get(ref));
                continue;
            }
    
            notEnabledObject.addAll((WTCollection)results.get(ref));//got some unknown preference value??     
        }
        
        Map returnMap = new HashMap();
        returnMap.put("true", enabledObject);
        returnMap.put("false", notEnabledObject);
        returnMap.put("conflict",conflictObject);
        
        return returnMap;

    }
	/**
	 * Reads the preference without a container, so it reports the global default; a null value
	 * returns false before the override is consulted, and only Boolean.TRUE counts as enabled.
	 * Lookup failures surface as WTRuntimeException.
	 */
	public static final boolean isNonLatestCheckoutEnabled()
    {
        try
        {
            Object obj = PreferenceHelper.service.getValue(NON_LATEST_CHECKOUT_PREF, "WINDCHILL");
            if(obj == null)
                return false;
            else
                return obj.equals(Boolean.TRUE) || isOverrideNonLatestCheckoutEnabled();
        }
        catch(WTException wtexception)
        {
            throw new WTRuntimeException(wtexception);
        }
    }
	protected static boolean isOverrideNonLatestCheckoutEnabled()
    {
        try
        {
            // On the server the flag is read directly; elsewhere the call is sent by name to the
            // server, where the method context lives, and remote or invocation failures are
            // wrapped as unchecked exceptions.
            return RemoteMethodServer.ServerFlag ? _isOverrideNonLatestCheckoutEnabled().booleanValue() : ((Boolean)RemoteMethodServer.getDefault().invoke("_isOverrideNonLatestCheckoutEnabled", CLASSNAME, null, new Class[0], new Object[0])).booleanValue();
        }
        catch(RemoteException remoteexception)
        {
            throw new WTRuntimeException(remoteexception);
        }
        catch(InvocationTargetException invocationtargetexception)
        {
            throw new WTRuntimeException(invocationtargetexception);
        }
    }
	 protected static Boolean _isOverrideNonLatestCheckoutEnabled()
	    {
	        // True only when a method context exists and has a non-null value stored under
	        // OVERRIDE_KEY.
	        return new Boolean(MethodContext.getContext() != null && MethodContext.getContext().get(OVERRIDE_KEY) != null);
	    }


}
