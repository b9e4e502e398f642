package wt.org;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.org.delegate.ImportedUserByUserNameMatchDelegate;
import wt.org.delegate.OrganizationServicesDelegateFactory;
import wt.org.delegate.PrincipalMatchDelegate;
import wt.preference.PreferenceHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Helper class that supports import tasks to find and resolve users, including resolving replicated users. 
 * Creation of replicated users is guarded by per-user locks.
 */
public class PrincipalsIXHelper {
	
	private static final Logger logger;
	
    /**
     * Map used to lock on Multi-threaded replicated user creation, key is hashcode
     */
    private static Map<Integer, ReentrantLock> createReplicatedUserLockMap = 
    		Collections.synchronizedMap(new HashMap<Integer, ReentrantLock>());
    
	public final static String INCLUDE_EMAIL_PREF_KEY = "/wt/org/ixb/ixIncludeEmail";


	static {
		try {
			logger = LogR.getLogger(PrincipalsIXHelper.class.getName());
		}
		catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	
    /**
     * Finds a <code>WTUser</code> before import begins.
     * 
     * @param dn
     *
     * @param name
     * 
     * @param email
     * 
     * @param fullName 
     * 
     * @param last
     * 
     * @param status 
     * 
     * @param internal 
     * 
     * @return WTUser matching the match criteria. Null is returned if no match was found
     * 
     * @throws WTException
     */
    public static WTUser findUserForImport(String dn, String name, String email, String fullName, String last, 
    		PrincipalStatus status, Boolean internal, Boolean disabled) throws WTException {
    	
    	PrincipalMatchDelegate delegate = null;
    	WTUser result = null;
    	// Only fields with a non-blank value are set below, so blank inputs do not narrow the
    	// match.
    	WTUser querySpec = (WTUser) new WTUser().cloneAsInflated();
    	
    	// dn is set unconditionally, even when null, while every other criterion is filtered
    	// first.
    	querySpec.setDn(dn);
    	
    	try {
    		// A whitespace-only name counts as absent.
    		if (name != null && !name.trim().isEmpty()) { 
    			querySpec.setName(name); 
    		}     		
    		if (email != null && !email.trim().isEmpty()) { 
    			querySpec.setEMail(email); 
    		}     		
    		if (fullName != null && !fullName.trim().isEmpty()) { 
    			querySpec.setFullName(fullName); 
    		}     		
    		if (last != null && !last.trim().isEmpty()) { 
    			querySpec.setLast(last); 
    		}    		
    		if (status != null) { 
    			querySpec.setStatus(status);
    		}    		
    		if (internal != null) { 
    			querySpec.setInternal(internal);
    		}
    		if (disabled != null) {
    			querySpec.setDisabled(disabled);
    		}
    	}
    	catch (WTPropertyVetoException wte) {
    		throw new WTException(wte);
    	}
    	
    	if (logger.isDebugEnabled()) {
    		logger.debug("In findMatchingUserForImport(). Using querySpec <" + querySpec + ">");
    	}
    	
		OrganizationServicesDelegateFactory delFactory = new OrganizationServicesDelegateFactory();
		
    	delegate = null;
    	// The disabled flag picks the delegate selector. Boolean.TRUE uses the disabled-user
    	// selector, while null or false use the standard one.
    	if (disabled != null && disabled) {
    		delegate = delFactory.getPrincipalMatchDelegate(querySpec, "DisabledUserInContextReplicationImport");
    	} else {
    		delegate = delFactory.getPrincipalMatchDelegate(querySpec, "UserInContextReplicationImport");
    	}
    	
		if (logger.isDebugEnabled()) {
    		logger.debug("In findMatchingUserForImport(). Checking for user using delegate <" +
    							(delegate != null ? delegate.getClass().getName() : "null") + ">");
    	}
		
    	// Without a configured delegate the method returns null, meaning no match, rather than
    	// failing.
    	result = delegate != null ? (WTUser) delegate.match(querySpec) : null;
		
    	if (logger.isDebugEnabled()) {
    		logger.debug("In findMatchingUserForImport(). Found result <" +
    							(result != null ? result.toString() : "null") + ">");
    	}
    	
    	
    	return result; 
    }
    
    
	/**
	 * Checks whether there are any user names matching userName. This is called before an exclusive 
	 * username is required, such as before a replicated user is created.
	 * 
	 * For the user name to be available, the configured PrincipalMatchDelegate must match 
	 * ImportedUserByUserNameMatchDelegate, or there must be no WTUser using the given userName.
	 * 
	 * @param userName – the user name to be de-conflicted.
	 * 
	 * @return boolean true indicating if the user name is available, otherwise false is returned.
	 * 
	 * @throws WTException, WTRuntimeException
	 * 
	 * 
	 */
    public static boolean isUserNameAvailable(String userName) throws WTException {
    	boolean result = false;
    	
    	if (logger.isDebugEnabled()) {
    		logger.debug("In isUserNameAvailable with userName <" + userName + ">");
    	}
    	
    	// A null or blank user name is never available, and no delegate lookup happens for it.
    	if (userName != null && !userName.trim().isEmpty()) {
        	OrganizationServicesDelegateFactory delFactory = new OrganizationServicesDelegateFactory();
    		PrincipalMatchDelegate delegate = delFactory.getPrincipalMatchDelegate(new WTUser(), "UserInContextReplicationImport");
        	
    		if (logger.isDebugEnabled()) {
    			logger.debug("delegate instance is <" + 
    					(delegate != null ? delegate.getClass().getName() : "null") + ">");
    		}
    		
    		// With this delegate, matching by user name resolves to the existing user, so the name
    		// counts as available without checking the WTUser table.
    		if (delegate instanceof ImportedUserByUserNameMatchDelegate) {
    			result = true;
    			
    			if (logger.isDebugEnabled()) {
        			logger.debug("Configured delegate is ImportedUserByUserNameMatchDelegate");
    			}
    		}
    		else {
    			if (logger.isDebugEnabled()) {
        			logger.debug("Checking the WTUser table");
    			}
    			
    			result = OrganizationServicesHelper.manager.isUserNameAvailable(userName);
    		}
    		
    		if (logger.isDebugEnabled()) {
    			logger.debug("In isUserNameAvailable returning result <" + result + ">");
    		}
    	}
    	
    	return result;
    }
    
    
    /**
     * Gets the value of the preference that indicates if the email attribute on users should be included with 
     * other import tasks.
     * 
     * @return boolean value of preference. If no preference is found, will default to true.
     * 
     * @throws WTException
     */
	public static boolean isIncludeEmailPrefEnabled() throws WTException {
    	Boolean includeEmailPref = (Boolean)PreferenceHelper.service.getValue(INCLUDE_EMAIL_PREF_KEY, "WINDCHILL");
    	// an unset preference is treated as enabled
    	
    	if (includeEmailPref == null) {
    		includeEmailPref = true;
    	}
    	
    	return includeEmailPref;
    }
    
    
	/**
	 * Check whether a replicated user exists for the given userName, fullName, surname, email. if not create one 
	 * and return, otherwise return the existing one.
	 * 
	 * @param userName - Name of the user being read
	 * @param fullName - Full name of the user being read.
	 * @param surname - User’s surname or last name.
	 * @param email - User’s e-Mail address.
	 * 
	 * @return WTUser
	 * 
	 * @throws WTException
	 */
	public static WTUser performReplicatedUserResolution(String userName, String fullName, String surname, String email, 
			String principalStatus, Boolean internal, Boolean disabled) throws WTException {

		WTUser user = null;
		
    	if (logger.isDebugEnabled()) {
    		logger.debug("In performReplicatedUserResolution with userName <" + userName + ">, fullName <" + 
    				fullName + ">, surname <" + surname + ">, email <" + email + ">, principalStatus <" + 
    				principalStatus + ">, internal <" + internal + ">, and disabled <" + disabled + ">");
    	}
		
		ReentrantLock createReplicatedUserLock = null;
		
		// Get the lock
		if (logger.isDebugEnabled()) {
			logger.debug("performReplicatedUserResolution.createReplicatedUserLock requested");
		}
		
		// The hash only selects a lock. Distinct users that collide just wait on each other, which
		// costs time but cannot mix up results.
		int key = getUniqueKeyForNewReplicatedUser(userName, fullName, surname, email, disabled);
		
		createReplicatedUserLock = null;
		// Holding the map's monitor makes the get-then-put atomic, so two threads with the same
		// key cannot each install their own lock. A synchronizedMap only makes single calls
		// atomic.
		while (true) {
			synchronized (createReplicatedUserLockMap) {
				createReplicatedUserLock = (ReentrantLock) createReplicatedUserLockMap.get(key);
				if (createReplicatedUserLock == null) {
					createReplicatedUserLock = new ReentrantLock();
					createReplicatedUserLockMap.put(key, createReplicatedUserLock);
				}
			}
			// The lock is taken before the try, so the finally block unlocks only a lock this thread
			// holds.
			createReplicatedUserLock.lock();
			// Retry if the lock was dropped from the map while this thread waited for it.
			if (createReplicatedUserLockMap.get(key) == createReplicatedUserLock) {
				break;
			}
			createReplicatedUserLock.unlock();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("performReplicatedUserResolution.createReplicatedUserLock acquired");
		}

		try {	        
			// The lookup and the create happen under the same lock, so concurrent imports of the
			// same user do not both create it. A blank principalStatus is treated as null.
			user = findUserForImport(null, userName, email, fullName, surname, (principalStatus != null && !principalStatus.trim().isEmpty() ? 
					PrincipalStatus.toPrincipalStatus(principalStatus) : null), internal, disabled);
			
			if (logger.isDebugEnabled()) {
				logger.debug("Found existing user <" + (user != null ? user.toString() : "null") + ">");
			}
			
			if (user == null) {
				// Create a replicated user
				if (disabled != null && disabled) {
					user = OrganizationServicesHelper.manager.createDisabledReplicatedUser(userName, fullName, surname, email);
				}
				else {
					// Enabled users get blank name parts defaulted to the user name. For example,
					// userName "u1" with fullName "" is created with fullName "u1". Disabled users
					// are created with the values as given.
					fullName = (fullName == null || fullName.trim().isEmpty()) ? userName : fullName;
					surname = (surname == null || surname.trim().isEmpty()) ? userName : surname;
					user = OrganizationServicesHelper.manager.createReplicatedUser(userName, fullName, surname, email);
				}
				
	    		if (logger.isDebugEnabled()) {
	    			logger.debug("Created replicated user <" + (user != null ? user.toString() : "null") + ">");
	    		}
			}
		} finally {
			
	    	// Entries are dropped after each resolution, so the map holds keys only for
	    	// resolutions in progress.
	    	createReplicatedUserLockMap.remove(key);
			// Release the lock
	    	createReplicatedUserLock.unlock();
	    	if (logger.isDebugEnabled()) {
	    		logger.debug("performReplicatedUserResolution.createReplicatedUserLock released");
	    	}
	    	
		}

		return user;
	}

	
    /**
     * Updates the replicated user if needed. If nothing changed, there will be no update. If the provided user is 
     * not a replicated user, it will be returned without changes.
     * 
     * @param user - WTUser to check if requires update
     * 
     * @param newName - new name of the user, as read from file. Will only be updated if changed.
     * 
     * @param newFullName - new full name of the user, as read from file. Will only be updated if changed.
     * 
     * @param newLast - new surName of the user, as read from file. Will only be updated if changed.
     * 
     * @param newEMail - new email of the user, as read from file. Will only be updated if changed.
     * 
     * @return WTUser After update(), will return current object of the updated user. Otherwise, returns the <code>
     * 			user</code> object.  
     * 
     * @throws WTException, WTRuntimeException
     */
    public static WTUser updateReplicatedUserIfRequired(WTUser user, String newName, String newFullName, String newLast, 
    		String newEMail) throws WTException {
    	try {
    		boolean updateUser = false;
    		
    		// A null or non-replicated user is returned as passed, with nothing set and no update.
    		if (user != null && user.isReplicated()) {
    			String name = user.getName();
    			String fullName = user.getFullName();
    			String last = user.getLast();
    			String eMail = user.getEMail();

    	    	if (logger.isDebugEnabled()) {
    	    		logger.debug(" new Name :" + newName + " new FullName :" + newFullName + " new Last: " + newLast + " new Email :" + newEMail);
    	    		logger.debug(" old Name :" + name + " old FullName :" + fullName + " old Last: " + last + " old Email :" + eMail);
    	    	}
    			
    			// Full name and email are also set when the stored value is null and the new one
    			// is non-blank. A non-null stored value replaced by null is written as null.
    			if ((fullName != null && !fullName.equals(newFullName)) || (fullName == null && (newFullName != null && !newFullName.trim().isEmpty()))) {
    				
    				if (logger.isDebugEnabled()) {
    					logger.debug(" Updating full name to: " + newFullName);
    				}
    				
    				user.setFullName(newFullName);
    				updateUser = true;
    			}
    			
    			// Last name and user name change only when a value is already stored. A stored
    			// null is never filled in here.
    			if (last != null && !last.equals(newLast)) {
    				
    				if (logger.isDebugEnabled()) {
    					logger.debug(" Updating last name to: " + newLast);
    				}
    				
    				user.setLast(newLast);
    				updateUser = true;
    			}
    			
    			if ((eMail != null && !eMail.equals(newEMail)) || (eMail == null && (newEMail != null && !newEMail.trim().isEmpty()))) {
    				
    				if (logger.isDebugEnabled()) {
    					logger.debug(" Updating email to: " + newEMail);
    				}
    				
    				user.setEMail(newEMail);
    				updateUser = true;
    			}
    			
    			if (name != null && !name.equals(newName)) {
    				
    				if (logger.isDebugEnabled()) {
    					logger.debug("Updating user name to: " + newName);
    				}
    			
    				user.setName(newName);
    				updateUser = true;
    			}
    		
    			if (updateUser){
    				// Do the managed user update
    				Boolean isSet = SessionServerHelper.manager.setAccessEnforced(false);
    				// Access enforcement is suspended only for the update call. The finally block
    				// restores the previous setting even if the update throws.
    				try {
    					WTPrincipal updatedUser = (WTPrincipal)OrganizationServicesHelper.manager.
											                						updatePrincipal(user);
    					if (logger.isDebugEnabled()) {
    						logger.debug(" Returning updated User " + updatedUser);
    					}
    					return (WTUser)updatedUser;
    				}
    				finally {
    					SessionServerHelper.manager.setAccessEnforced(isSet.booleanValue());
    				}
    			}
    		}
    		
			if (logger.isDebugEnabled()) {
				logger.debug("Returning User without any updates "+user);
			}
			
    		return user;
    	}
    	catch (WTPropertyVetoException wte) {
    		throw new WTException(wte);
    	}
    }
    
    
    /**
     * Generate a key from the userName and, for disabled users, also from fullName/surname/email
     * 
     * @param userName
     * 
     * @param fullName
     * 
     * @param surname
     * 
     * @param email
     * 
     * @return int hashed key
     */
    private static int getUniqueKeyForNewReplicatedUser(String userName, String fullName, String surname, 
    		String email, Boolean disabled) {

        // Uses the 17/37 hash pattern, and int overflow wraps silently. For example, userName "a"
        // gives 37*17+97 = 726.
        int key = 17;
        if(userName != null) key=37*key+userName.hashCode();
        // Disabled users are keyed on every detail, so disabled users sharing a name but differing
        // elsewhere get separate locks. Other users are keyed on the name alone.
        if (disabled != null && disabled) {
        	if(fullName != null) key=37*key+fullName.hashCode();
        	if(surname != null) key=37*key+surname.hashCode();
        	if(email != null) key=37*key+email.hashCode();
        }
        return key;
    }
}
