package wt.vc;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import wt.cache.Messenger;
import wt.cache.MessengerIfc;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.QueryKey;
import wt.inf.container.WTContainerHelper;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.OrganizationOwned;
import wt.org.WTPrincipalReference;
import wt.session.SessionHelper;
import wt.type.TypedUtility;
import wt.type.TypeDefinitionForeignKey;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;

/**
 * <p>
 * Compares the masters of two objects, and is usually used to sort them.
 * If the object is an Iterated, its master is compared.
 * </p>
 * <p>
 * If the two objects represent the same master, they are considered equal.
 * </p>
 * <p>
 * If the two objects represent different masters, sort them in the following
 * order: (1) type name, or class name if neither has a type name (2) master
 * number, or master name if neither has a master number (3) organization id
 * when master numbers were compared (4) master id.
 * </p>
 */
public abstract class MasteredComparator<T> implements Comparator<T>
{
	private boolean ascending = true;

	protected static final int BOTH_STRINGS_NULL = Integer.MIN_VALUE;
	protected static final String GET_NUMBER_METHOD_NAME = "getNumber";
	protected static final String GET_NAME_METHOD_NAME = "getName";
	protected static final Map<Long,String> typeNameMap = Collections.synchronizedMap(new HashMap<Long,String>());
	protected static final Map<Class,Method> getNumberMap = Collections.synchronizedMap(new HashMap<Class,Method>());
	protected static final Map<Class,Method> getNameMap = Collections.synchronizedMap(new HashMap<Class,Method>());
	protected static final Map<WTPrincipalReference,String> orgIdMap = Collections.synchronizedMap(new HashMap<WTPrincipalReference,String>());
	static { new ClearCache(); }
	
	protected MasteredComparator(boolean ascending)
	{
		this.ascending = ascending;
	}
	
	protected boolean getAscending() {
		return this.ascending;
	}
	
	public int compare(T obj1, T obj2)
	{
		int compare = ascendingCompare(obj1, obj2);
		// Negation flips order for the descending variant; ascendingCompare never returns
		// BOTH_STRINGS_NULL, so negating its result cannot overflow.
		return getAscending() ? compare : (0 - compare);		
	}
	
	protected int ascendingCompare(Object obj1, Object obj2)
	{
		long m1 = getMasterId(obj1);
		long m2 = getMasterId(obj2);
		// The id difference is used only for its sign and zero test, so its magnitude never
		// matters.
		long masterDiff = (m1-m2);
		
		// Masters are the same
		if(masterDiff == 0) {	
			return 0;
		}

		int result = compareNullStrings(getTypedName(obj1), getTypedName(obj2), true);
		// Class names are compared only when neither object has a type name; one missing type name
		// sorts that object last.
		if(result == Integer.MIN_VALUE)
			result = compareNullStrings(getClassName(obj1), getClassName(obj2), false);
		if(result != 0)
			return result;
		
		result = compareNullStrings(getMasterAttribute(obj1, GET_NUMBER_METHOD_NAME, getNumberMap),
																getMasterAttribute(obj2, GET_NUMBER_METHOD_NAME, getNumberMap), true);
		// When neither has a number, names are compared instead and the organization step is
		// skipped.
		boolean includesMasterNumber = (result != Integer.MIN_VALUE);
		
		if(!includesMasterNumber)
			result = compareNullStrings(getMasterAttribute(obj1, GET_NAME_METHOD_NAME, getNameMap),
																	getMasterAttribute(obj2, GET_NAME_METHOD_NAME, getNameMap), false);
		
		//Attributes are not equal
		if(result != 0)	
			return result;
		
		if(includesMasterNumber)
		{
			result = compareNullStrings(getOrgId(obj1), getOrgId(obj2), false);
			if(result != 0)	
				return result;
		}
		
		//Master has no attributes, compare as numbers
		if(masterDiff != 0)
			return (masterDiff > 0 ? 1 : -1);
			
		return 0;
	}
	
	protected static String getTypedName(Object object)
	{
		if(object instanceof VcComparable) {
			return ((VcComparable)object).getTypedName();
		} else if(object instanceof Typed) {
			try {
				TypeDefinitionReference typeDefinitionReference = ((Typed)object).getTypeDefinitionReference();
				if(typeDefinitionReference == null)
					return null;
				
				TypeDefinitionForeignKey key = typeDefinitionReference.getKey();
				if(key == null)
					return null;
				
				long typeDefinitionId = key.getBranchId();
				if(typeDefinitionId==0)
					return null;
				
				// A null name is cached too, so a failed lookup is not retried until the cache is
				// cleared.
				if(!typeNameMap.containsKey(typeDefinitionId))
				{
					String typeDefName = null;
					try {
						typeDefName= TypedUtility.getLocalizedTypeName(object, SessionHelper.getLocale());
					} catch(Exception e) { }
						typeNameMap.put(typeDefinitionId, typeDefName);
				}
				return typeNameMap.get(typeDefinitionId);
			} catch(Exception e) {
				return null;
			}
		}
		
		return null;
	}

	protected static String getClassName(Object object) {
		if(object instanceof VcComparable)
			return ((VcComparable)object).getClassName();
		
		return object.getClass().getName();
	}
	
	protected static String getMasterAttribute(Object object, String methodName, Map<Class,Method> methodMap)
	{
		if(object instanceof VcComparable) {
			// Reference comparison works because callers pass these same constants.
			if(methodName == GET_NUMBER_METHOD_NAME) {
				return ((VcComparable)object).getMasterNumber();
			} else if(methodName == GET_NAME_METHOD_NAME) {
				return ((VcComparable)object).getMasterName();
			}
		}

		if(object instanceof Iterated)
		{
			ObjectReference masterRef = getMasterReference(object);
			if(masterRef == null)
				return null;
			// An uninflated master is never fetched; the attribute is treated as missing, which
			// changes the sort to the fallback keys.
			if(!masterRef.isObjectInflated())
				return null;
				
			try {
				Mastered master = (Mastered)masterRef.getObject();
				Class objectClass = master.getClass();
				if(!methodMap.containsKey(objectClass))
				{
						try {
							methodMap.put(objectClass, objectClass.getMethod(methodName, (Class[]) null));
						} catch(Exception ex) {
							// Classes without the method are cached as null so reflection is not
							// retried for them.
							methodMap.put(objectClass, null);
						}
						
				}
				
				Method method = methodMap.get(objectClass);
				if(method == null)
					return null;
				
				Object val = method.invoke(master, (Object[]) null);
				if(val == null || !(val instanceof String))
					return null;
					
				return (String)val;
			} catch(Exception e) {
				return null;
			}
		}
		
		return null;
	}
	
	protected static String getOrgId(Object obj)
	{
		if(obj instanceof VcComparable)
			return ((VcComparable)obj).getOrgId();
			
		if(obj instanceof OrganizationOwned) {
			try {
				WTPrincipalReference orgRef = ((OrganizationOwned)obj).getOrganizationReference();
				if(orgRef == null)
					return null;
					
				if(!orgIdMap.containsKey(orgRef)) {
					// Cached per organization reference; a stale entry persists until
					// clearLocalCache.
					orgIdMap.put(orgRef, ((OrganizationOwned)obj).getOrganizationUniqueIdentifier());
				}
				return orgIdMap.get(orgRef); 
			} catch(Exception e) {
				return null;
			}
		} else {
			return null;	
		}
	}

	protected static long getMasterId(Object obj)
	{
		ObjectReference masterRef = getMasterReference(obj);
		if(masterRef == null)
			return 0;

		QueryKey key = masterRef.getKey();
		if(key instanceof ObjectIdentifier)
			return ((ObjectIdentifier)key).getId();

		// Throws for a master reference whose key is not an ObjectIdentifier, and
		// getMasterReference throws for objects that are neither VcComparable nor Iterated.
		throw new IllegalArgumentException();
	}
	
	protected static ObjectReference getMasterReference(Object object)
	{
		if(object instanceof VcComparable)
			return ((VcComparable)object).getMasterReference();
				
		if(object instanceof Iterated)
			return ((Iterated)object).getMasterReference();
			
		throw new IllegalArgumentException();
	}
	

	/**
	 * Compares two strings that might be null.  A non-null string is considered to come before
	 * a null one.  If both strings are non-null they are compared normally.   
	 * @param s1 A string that may be null
	 * @param s2 A string that may be null
	 * @param returnNan if true, <code>BOTH_STRINGS_NULL</code> is returned
	 * 		if both <code>s1</code> and <code>s2</code> are null, otherwise 0
	 * @return < 0 if s1 is lexicographically less than s2 or only s2 is null.
	 * 		0 if s1.equals(s2), or both are null and returnNan is false.
	 * 		> 0 if s1 is lexicographically greater than s2 or only s1 is null.
	 */
	protected static int compareNullStrings(String s1, String s2, boolean returnNan)
	{
		if(s1 != null && s2 != null)
			return s1.compareTo(s2);

		if(s1 != null)
			return -1;

		if(s2 != null)
			return 1;

		if(returnNan)
			return BOTH_STRINGS_NULL;
		
		return 0;
	}

	public static class Descending<T> extends MasteredComparator<T>
	{
		public Descending() { super(false); }
	}

	public static class Ascending<T> extends MasteredComparator<T>
	{
		public Ascending() { super(true); }
	}

	public static class ClearCache implements RemoteAccess
	{
		public static final class MasteredComparatorClearCacheMessenger extends Messenger
		{
			public MasteredComparatorClearCacheMessenger() throws RemoteException { super(); }
		}
		
		static MasteredComparatorClearCacheMessenger messenger;
		
		static
		{
			if(RemoteMethodServer.ServerFlag)
			{
				try
				{
					// A reset received from another method server clears this server's cache.
					messenger = new MasteredComparatorClearCacheMessenger();
					messenger.addReceiver(new MessengerIfc.MessageReceiverIfc()
					{
						public void receiveMessage(Object message) {}
	
						public void receiveReset()
						{
							clearLocalCache();
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		}
		
		/**
		 * On the method server, reset the local cache, then have a
		 * messenger reset the cache on all other method servers;
		 * on a client, invoke this method on the method server.
		 */
		public static void clearRemoteCache() throws Exception {
			if(RemoteMethodServer.ServerFlag) {
				// Only a site administrator may clear caches across servers.
				if(!WTContainerHelper.service.isAdministrator(WTContainerHelper.getExchangeRef(), SessionHelper.manager.getPrincipal(), true))
					throw new WTException("User must be site administrator to clear the MasteredComparator cache.");
				clearLocalCache();
				
				// Sending a message makes the other method servers run receiveReset and clear
				// their own caches.
				messenger.sendMessage(null);
			} else {
				// On a client this re-invokes the same method on the method server, where the
				// administrator check applies.
				RemoteMethodServer.getDefault().invoke(
					"clearRemoteCache",
					ClearCache.class.getName(),
					null,
					null,
					null
				);
			}
		}
		
		/**
		 * Clears the caches held in this JVM.
		 */
		public static void clearLocalCache() {
			typeNameMap.clear();
			getNumberMap.clear();
			getNameMap.clear();
			orgIdMap.clear();
		}
		
		public static void main(String[] args)
		{
			try {
				System.out.println("Please log in as the site administrator.");
				clearRemoteCache();
			} catch(Exception e) {
				e.printStackTrace();
			}
			System.exit(0);
		}
	}
}
