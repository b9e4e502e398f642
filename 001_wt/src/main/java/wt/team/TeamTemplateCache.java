/*
 * Keeps a process-wide, in-memory copy of team templates in two static maps: one keyed by object
 * identifier, the other by container id plus name. getTeamTemplateCache lazily builds the single
 * instance inside a transaction through populateCache. It publishes the instance only if no map
 * has overflowed; otherwise caching is switched off. update applies persistence events to both
 * maps and hands an UpdateMessage to the inherited put, while removeEntry applies such a message,
 * or clears everything when given null. Lookups, getEntries and Report read from the maps, and
 * update and removeEntry hold the shared lock while changing them.
 */
package wt.team;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.inf.container.ContainerIterator;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.MethodServerException;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.Cache;
import wt.util.CollationKeyFactory;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

public class TeamTemplateCache extends CacheManager
{
	private static final String versionID = "";
	/**
	 * Both maps are static and shared by every instance. They stay null until populateCache first
	 * runs, and each later run replaces them wholesale.
	 */
	private static CachedTeamTemplates TEAMTEMPLATES_BY_OID = null;
	private static CachedTeamTemplates TEAMTEMPLATES_BY_NAME = null;

	/**
	 * The published singleton. It is volatile so that the null check outside the lock sees a fully
	 * assigned reference.
	 */
	private static volatile TeamTemplateCache teamTemplateCache = null;
	
    private static final boolean VERBOSE;
    /**
     * Capacity of each map, read from wt.cache.size.TeamTemplateCache. The default of 0 leaves
     * caching disabled.
     */
    private static int CACHESIZE = 0;
	private static boolean CACHE_ENABLED = false;
	private static boolean overflowed = false;	
	/**
	 * Guards building the singleton and every map change made by update and removeEntry.
	 */
	private static Object lock = new Object();
    /**
     * When true, only templates with enabled set are loaded, and POST_MODIFY events drop templates
     * that have become disabled.
     */
    private static final boolean ENABLED_ONLY;
    private static final String SEPARATOR = ":";
	private static final Logger logger = LogR.getLogger(TeamTemplateCache.class.getName());
		
	/**
	 * Builds the singleton on the first call when caching is enabled. A second null check under
	 * the lock ensures only one thread constructs and populates it. Any exception is logged and
	 * the transaction rolled back, leaving the field null. If the singleton is still missing or a
	 * map has overflowed, CACHE_ENABLED is cleared, so every later call returns null without
	 * retrying.
	 */
	protected static TeamTemplateCache getTeamTemplateCache() { 
		
		if (teamTemplateCache == null && CACHE_ENABLED) {
			Transaction trs = new Transaction();
			
			try {
				trs.start(); 
				
				synchronized (lock) {	
					if (teamTemplateCache == null) {
						Object obj = null;
						TeamTemplateCache teamTempCache = null;
						
						synchronized (obj = new Object())
						{
							teamTempCache = new TeamTemplateCache();
							teamTempCache.populateCache();
						}
						
						synchronized (teamTempCache)
						{
							if(isValid())
								teamTemplateCache = teamTempCache;
						}
					}
					
					// trs is nulled after the commit so that the finally block rolls back only
					// when an exception came first.
					trs.commit();
					trs = null;
				}
				
			} catch (Exception e) {
				logger.error("", e);
			} finally {
				if (trs != null) {
					trs.rollback();
				}
			}
		}
		
		if(teamTemplateCache == null || !isValid()){
			CACHE_ENABLED = false;
			teamTemplateCache = null;
		}
		
		return teamTemplateCache;
	}
	
	static
	{
		try
		{
			// Properties are read once at class load. A failure aborts class initialization, so
			// the class cannot be used afterwards.
			WTProperties wtproperties = WTProperties.getLocalProperties();
            VERBOSE = wtproperties.getProperty("wt.team.TeamTemplateCache.verbose", false);
            ENABLED_ONLY = wtproperties.getProperty("wt.team.cache.enabledOnly", false);
			CACHESIZE = wtproperties.getProperty("wt.cache.size.TeamTemplateCache", 0);
			CACHE_ENABLED = CACHESIZE > 0;
			// The verbose property forces DEBUG on this logger even when configuration set a
			// higher level.
			if (VERBOSE) {
				if (!logger.isDebugEnabled()) {
					logger.setLevel(Level.DEBUG);
				}
			}
		}
		
		catch(Throwable throwable)
		{
			logger.error("Error initializing " + wt.team.TeamTemplateCache.class.getName(), throwable);
			
			throw new ExceptionInInitializerError(throwable);
		}
	}
	
	public TeamTemplateCache() throws RemoteException
	{
		super();
	}

/**
 * Looks up by the container-plus-name key, so the name must match exactly. Returns null when the
 * template is not cached, or when a reference cannot be created; that error is only logged.
 */
public TeamTemplateReference getTeamTemplateReference(WTContainerRef wtcontainerref, String s) 
    {
		if (logger.isDebugEnabled()) {
			logger.debug("--- TeamTemplateCache.getTeamTemplateReference " + s);
		}
		TeamTemplate t = (TeamTemplate) TEAMTEMPLATES_BY_NAME.get(getKey(wtcontainerref, s));
		TeamTemplateReference tr = null;
		if (t!=null) {
			try {
				tr = TeamTemplateReference.newTeamTemplateReference(t);
			}
			catch (WTException e) {
				logger.error("", e);
			}
				
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("--- TeamTemplateCache.getTeamTemplateReference " + s + " " + (tr == null ? "null" : t.toString()));
		}
		return tr;
    }
 
    public TeamTemplate getTeamTemplate(TeamTemplateReference t) 
    {
    	// The reference is cast to ObjectReference to get its object identifier, which is the key
    	// of the OID map. An uncached template gives null.
    	ObjectReference ref = (ObjectReference) t;
    	ObjectIdentifier key = ref.getObjectId();
        TeamTemplate tmpl = (TeamTemplate)TEAMTEMPLATES_BY_OID.get(key);
        if (logger.isDebugEnabled()) {
        	logger.debug("--- TeamTemplateCache.getTeamTemplate " + t + " " + (tmpl == null ? "null" : tmpl.getIdentity()));
        }
        return tmpl;
    }
 
 
    /**
     * Applies a cache message: ADD and MODIFY put the carried template into both maps, and DELETE
     * removes it from both. Messages are applied only when RemoteMethodServer.ServerFlag is true,
     * and are ignored when they carry no template. A null argument instead clears both maps and
     * passes null to the inherited removeEntry.
     */
    protected void removeEntry(Object obj){

		if (obj != null) {

			if (logger.isDebugEnabled()) {
				logger.debug("---TeamTemplateCache.removeEntry "+obj);
			}

			// The argument must be an UpdateMessage whose first argument is a TeamTemplateEntry;
			// anything else throws ClassCastException.
			UpdateMessage msg = (UpdateMessage) obj;

			TeamTemplateEntry tTEntry = (TeamTemplateCache.TeamTemplateEntry) msg
			.getArgs()[0];

			TeamTemplate teamTword = tTEntry.getTeamTemplate();

			if (teamTword == null) {
				if (logger.isDebugEnabled()) {
					logger
					.debug("--- TeamTemplateCache.removeEntry The TeamTemplate in the msg object is null. Hence exiting!");
				}
				return;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("---Server flag value "+ RemoteMethodServer.ServerFlag);
			}

			if (RemoteMethodServer.ServerFlag) {
				synchronized (lock) {
					ObjectIdentifier objId=null;
					switch (msg.getMethod()) {

					case UpdateMessage.MODIFY:
					case UpdateMessage.ADD:

						objId = PersistenceHelper
						.getObjectIdentifier(teamTword);

						// The name key is rebuilt from the template's current container and
						// identity, so it matches the key that getTeamTemplateReference computes.
						TEAMTEMPLATES_BY_NAME.put(getKey(teamTword.getContainerReference(), teamTword.getIdentity()),
								teamTword);

						TEAMTEMPLATES_BY_OID
						.put(objId, teamTword);

						if (logger.isDebugEnabled()) 
							logger.debug("---TeamTemplateCache.removeEntry Add modify case template::"+teamTword.getName()+" ID::"+objId);
						
						break;
					case UpdateMessage.DELETE:

						objId = PersistenceHelper
						.getObjectIdentifier(teamTword);

						TEAMTEMPLATES_BY_OID.remove(objId);

						TEAMTEMPLATES_BY_NAME
						.remove(getKey(teamTword.getContainerReference(), teamTword.getIdentity()));

						if (logger.isDebugEnabled()) 
							logger.debug("--- TeamTemplateCache.removeEntry delete template::"+teamTword.getName()+" ID::"+objId);


						break;
					}
				}
			}
		}
		else {

			if (logger.isDebugEnabled()) {
				logger.debug("--- TeamTemplateCache.removeEntry else block. ");
			}

			synchronized (lock) {
				logger.debug("RE-SETTING TeamTemplateCache :: key is NULL ");

				if (TEAMTEMPLATES_BY_OID != null) {
					TEAMTEMPLATES_BY_OID.clear();
				}

				if (TEAMTEMPLATES_BY_NAME != null) {
					TEAMTEMPLATES_BY_NAME.clear();
				}
				super.removeEntry(null);
			}

		}
		if (logger.isDebugEnabled()) {
			logger.debug("---TeamTemplateCache.removeEntry OUT");
		}
	}

	/**
	 * Does nothing. The maps are filled only by populateCache, update and removeEntry.
	 */
	public void putEntry(Object key, Object value){
	}
	
 
 
    /**
     * The real capacity of each map comes from CACHESIZE, not from this default.
     */
    public int getDefaultSize()
    {
    	return 0;
    }
 
    /**
     * Collects templates for each container returned by WTContainerHelper.getAncestors, or every
     * cached template when the argument is null. Each ancestor triggers a full scan of the OID map
     * comparing container references with equals, so cost grows with ancestors times cached
     * templates. The result is sorted by identity; null is returned once a map has overflowed.
     */
    public synchronized Enumeration getEntries(WTContainerRef wtcontainerref) throws WTException
    {
		logger.debug("--- TeamTemplateCache.getEntries() ");
		
		SortedEnumeration sortedenumeration = null;
		Vector vector = new Vector();
		Object obj = null;
		
		if(wtcontainerref != null)
		{
			ContainerIterator containeriterator = WTContainerHelper.getAncestors(wtcontainerref);
			do
			{
				if(!containeriterator.hasNext())
					break;
				WTContainerRef wtcontainerref1 = containeriterator.nextContainerRef();
				Enumeration enumeration = TEAMTEMPLATES_BY_OID.entries();
				do
				{
					if(!enumeration.hasMoreElements())
						break;
					TeamTemplate teamtemplate = (TeamTemplate)enumeration.nextElement();
					if(teamtemplate.getContainerReference().equals(wtcontainerref1))
						vector.addElement(teamtemplate);
				} while(true);
			} while(true);
		}
		
		else
		{
			Enumeration enumeration1 = TEAMTEMPLATES_BY_OID.entries();
			do
			{
				if(!enumeration1.hasMoreElements())
					break;
				TeamTemplate teamtemplate1 = (TeamTemplate)enumeration1.nextElement();
				vector.addElement(teamtemplate1);
			} while(true);
		}
		if(isValid())
			sortedenumeration = new SortedEnumeration(vector.elements(), new TeamTemplateIdentityCollationKeyFactory());
		return sortedenumeration;
    }
 
    /**
     * Loads templates from the database into newly created maps of CACHESIZE capacity, replacing
     * any earlier maps. Access enforcement is off while results are read, so templates are cached
     * regardless of the current user. The previous access setting is restored in finally even if
     * reading fails.
     */
    protected void populateCache()
    throws WTException
    {
		logger.debug("--- TeamTemplateCache.populateCache()");
		
		int found = 0;
		QuerySpec qs = new QuerySpec(TeamTemplate.class);
		
		if(ENABLED_ONLY)
        	qs.appendSearchCondition(new SearchCondition(TeamTemplate.class, "enabled", "TRUE"));
		
		QueryResult qr = PersistenceServerHelper.manager.query(qs);
	
        TEAMTEMPLATES_BY_NAME = new CachedTeamTemplates(CACHESIZE);
        TEAMTEMPLATES_BY_OID = new CachedTeamTemplates(CACHESIZE);
        
        boolean flag = SessionServerHelper.manager.setAccessEnforced(false);
        
        try
        {
	        while (qr.hasMoreElements()) {
	    		TeamTemplate currentTemplate = (TeamTemplate)qr.nextElement();
	    		ObjectIdentifier key = PersistenceHelper.getObjectIdentifier(currentTemplate);
	    		if (logger.isDebugEnabled()) {
	    			logger.debug("--- TeamTemplateCache.PopulateCache: currentTemplate OID:" + key);
	    		}					
	    		TEAMTEMPLATES_BY_OID.put(key, currentTemplate );			
	    		TEAMTEMPLATES_BY_NAME.put(getKey(currentTemplate.getContainerReference(), currentTemplate.getIdentity()), currentTemplate );
	    		found++;
	    	}
        }
        
        finally
        {
        	SessionServerHelper.manager.setAccessEnforced(flag);
        }
        
        if (logger.isDebugEnabled()) {
        	logger.debug("--- TeamTemplateCache.PopulateCache: found " + found + " templates to cache");
        }
    }
    
    /**
     * Mirrors a persistence event into both maps under the lock and builds a matching
     * UpdateMessage. PRE_DELETE and PRE_CHANGE_IDENTITY remove the entry under the key the
     * template carries at that moment. With ENABLED_ONLY set, POST_MODIFY adds or removes the
     * entry depending on isEnabled; for example, disabling a template yields a DELETE message. Any
     * other event, including POST_MODIFY when ENABLED_ONLY is false, adds or replaces the entry.
     */
    public void update(TeamTemplate template, String event) 
    {
    	if (logger.isDebugEnabled()) {
    		logger.debug("--- TeamTemplateCache.update " + template + " " + event);
    	}
    	ObjectIdentifier key = PersistenceHelper.getObjectIdentifier(template);
    	UpdateMessage msg = null;
    	synchronized(lock)
    	{
    		TeamTemplateEntry entry = new TeamTemplateEntry(template);
    		
    		if(event.equals("PRE_DELETE") || event.equals("PRE_CHANGE_IDENTITY"))
    		{
    			msg = new UpdateMessage(UpdateMessage.DELETE, new Object[] {
    				entry
    			});
    			TEAMTEMPLATES_BY_OID.remove(key);
    			TEAMTEMPLATES_BY_NAME.remove(getKey(template.getContainerReference(), template.getIdentity()));
    		} else if (event.equals("POST_MODIFY") && ENABLED_ONLY) {
    			if(template.isEnabled() ) {
    				msg = new UpdateMessage(UpdateMessage.ADD, new Object[] {
    					entry
    				});
    				TEAMTEMPLATES_BY_OID.put(key, template);
    				TEAMTEMPLATES_BY_NAME.put(getKey(template.getContainerReference(), template.getIdentity()), template);
    			} else {
    				TEAMTEMPLATES_BY_OID.remove(key);
    				TEAMTEMPLATES_BY_NAME.remove(getKey(template.getContainerReference(), template.getIdentity()));
    				msg = new UpdateMessage(UpdateMessage.DELETE, new Object[] {
					entry
	    			});

    			}
    		}
    		else {
    			msg = new UpdateMessage(UpdateMessage.ADD, new Object[] {
    					entry
    			});
    			TEAMTEMPLATES_BY_OID.put(key, template);
    			TEAMTEMPLATES_BY_NAME.put(getKey(template.getContainerReference(), template.getIdentity()), template);
    		}
    		
    		// The message goes to the inherited put with a null value. removeEntry is the method
    		// here that reads such messages back.
    		super.put(msg, null);
    	}

    	if (logger.isDebugEnabled()) {
    		Print();
    	}
    }
    
    /**
     * Clears through the inherited reset and, on the method server, reloads from the database.
     * When no MethodContext is registered, a temporary one is created for the reload and
     * unregistered in finally; an existing context is left alone. Checked failures are rethrown as
     * WTRuntimeException.
     */
    public void reset()
    {
		logger.debug("--- TeamTemplateCache.reset()");
		MethodContext localContext = null;
	
		try
		{
			super.reset();
		
			if (RemoteMethodServer.ServerFlag) {
				
				try{
					MethodContext.getContext();
				}
				catch(MethodServerException e){
					localContext = new MethodContext((String)null, null);
				}
				
				populateCache();
			}
		}
		
		catch(WTException wtexception)
		{
			throw new WTRuntimeException(wtexception);
		}
		
		catch(RemoteException remoteexception)
		{
			throw new WTRuntimeException(remoteexception);
		}
		finally
		{
			if(localContext != null)
				localContext.unregister();
		}
    }
    
    /**
     * Logs each cached identity at debug level. If the singleton has not been built, it only logs
     * a note.
     */
    public void Print() {
    	if (teamTemplateCache == null) {
    		logger.debug("--- TeamTemplateCache.Print(): TeamTemplateCache is null");
    		return;
    	}
		Enumeration enumeration = TEAMTEMPLATES_BY_OID.entries();
		
		while(enumeration.hasMoreElements()) {
			
			TeamTemplate template = (TeamTemplate) enumeration.nextElement();
			
			logger.debug("--- TeamTemplateCache.Print(): " + template.getIdentity());			
		}		
	}

    /**
     * Reads the overflowed flag of CachedTeamTemplates, which both maps share. In this code that
     * flag is only ever set to true, so once any map overflows this method keeps returning false.
     */
    private static boolean isValid() {
    	boolean isValid = false;
    	synchronized(TeamTemplateCache.TEAMTEMPLATES_BY_OID) {
    		isValid = !(TeamTemplateCache.CachedTeamTemplates.overflowed);
    	}
    	return isValid;
    }
    

	/**
	 * Command-line entry point. It calls TeamTemplateCacheReporter.Report by class and method name
	 * on the default method server, prints the returned identities and exits.
	 */
	public static void main(String args[]) {
		
		RemoteMethodServer rmethod = RemoteMethodServer.getDefault();
		
		try {
			String returnValue = (String) rmethod.invoke("Report", "wt.team.TeamTemplateCache$TeamTemplateCacheReporter", null, null, null);
			System.out.println(returnValue);
		}
		
		catch (RemoteException ex) {
			logger.error("", ex);
		}
		
		catch (InvocationTargetException ex) {
			logger.error("", ex);
		}

		System.exit(0);
	}
	
	public static class TeamTemplateCacheReporter implements RemoteAccess {

		public static String Report() throws WTException {
			
			StringBuffer sb = new StringBuffer();
			// Builds the static cache on first use; null means caching is disabled or unavailable.
			TeamTemplateCache cache = TeamTemplateCache.getTeamTemplateCache();
			// An empty report means caching is off or the cache has overflowed.
			if (cache == null) {
				return sb.toString();
			}
			// Passing null asks for every cached template, already sorted by identity, printed one
			// per line.
			Enumeration teamTemplateEnum = cache.getEntries(null);
			while (teamTemplateEnum.hasMoreElements()) {
				
				TeamTemplate template = (TeamTemplate) teamTemplateEnum.nextElement();
				sb.append(template.getIdentity());
				sb.append("\n");
			}
			return sb.toString();
		}
	}
	
	static class CachedTeamTemplates extends Cache
	{	
        static boolean overflowed = false;
        
		public CachedTeamTemplates(int i)
		{
			super(i);
		}

		/**
		 * On overflow, this map is emptied and the shared flag is set. That makes isValid false
		 * for both maps, and the next getTeamTemplateCache call turns caching off.
		 */
		protected void overflow(Object key, Object value)
		{
            logger.debug("--- CachedTeamTemplates.overflow");
            clear();
            overflowed = true;
		}		
	}
	
	/**
	 * A serializable command holding an operation code and its arguments. update always passes a
	 * single TeamTemplateEntry.
	 */
	static class UpdateMessage implements Serializable {
		private int method;
		private Object args[];
		public static final int ADD = 1;
		public static final int DELETE = 3;
		public static final int MODIFY = 4;
	
		public UpdateMessage(int methodCode, Object methodArgs[])
		{
		    method = -1;
		    args = null;
		    method = methodCode;
		    args = methodArgs;
		}
	
		public int getMethod()
		{
		    return method;
		}
	
		public Object[] getArgs()
		{
		    return args;
		}
	
		/**
		 * Joins the arguments with a comma and space; for example, an ADD message with one
		 * argument prints as add(x). MODIFY prints as rename, and an unknown code prints as null.
		 */
		public String toString()
		{
		    String methodName = null;
		    switch(getMethod())
		    {
		    case ADD:
		        methodName = "add";
		        break;
	
		    case DELETE:
		        methodName = "delete";
		        break;
	
		    case MODIFY:
		        methodName = "rename";
		        break;
		    }
		    StringBuffer stringbuffer = new StringBuffer();
		    Object argValues[] = getArgs();
		    for(int i = 0; i < argValues.length; i++)
		    {
		        stringbuffer.append(argValues[i].toString());
		        if(i < argValues.length - 1)
		            stringbuffer.append(", ");
		    }
	
		    return methodName + "(" + stringbuffer.toString() + ")";
		}
	}
	
	/**
	 * Wraps a template so it can travel inside an UpdateMessage. Although the class extends
	 * TeamTemplate, only a long marker and the wrapped template are written, and readExternal
	 * reads the marker and ignores it.
	 */
	static class TeamTemplateEntry extends wt.team.TeamTemplate implements Externalizable {
		
		TeamTemplate template;
		
		public void readExternal(ObjectInput objectinput) throws IOException, ClassNotFoundException
		{
		    if(logger.isDebugEnabled())
		        logger.debug(" TeamTemplateEntry.readExternal.");
		    long l_R60_version = objectinput.readLong();
		    template = (TeamTemplate) objectinput.readObject();
		    if(logger.isDebugEnabled())
		        logger.debug("OUT TeamTemplateEntry.readExternal." + template);        
		}

		public void writeExternal(ObjectOutput objectoutput) throws IOException
		{
		    if(logger.isDebugEnabled())
		        logger.debug(" TeamTemplateEntry.writeExternal.");
		    objectoutput.writeLong(-7802878422035420423L);
		    objectoutput.writeObject(template);
		    if(logger.isDebugEnabled())
		        logger.debug(" TeamTemplateEntry.writeExternal." + template);        
		}
	    
	    /**
	     * Externalizable reading requires this public no-argument constructor.
	     */
	    public TeamTemplateEntry() {
	    
	    }
		
		public TeamTemplateEntry(TeamTemplate template) {
			super();
			this.template = template;
		}
		
		public TeamTemplate getTeamTemplate() {
			return template;
		}
		
		public String toString()
		{
		    StringBuffer T = new StringBuffer();
		    // Delegates to the wrapped template, so a null template throws NullPointerException.
		    T.append(this.template.toString());		    
		    
		    return T.toString();
		    
		} 
	    
	}
	
	/**
	 * Builds the name-map key from the container's object identifier, a colon and the name. For a
	 * container id that prints as C and the name Design, the key is C:Design. A null container
	 * reference throws NullPointerException.
	 */
	private String getKey(WTContainerRef inContainerRef, String teamTemplateName) {
		StringBuffer teamTemplateKey = new StringBuffer();

		teamTemplateKey.append(inContainerRef.getObjectId());
		teamTemplateKey.append(SEPARATOR);
		teamTemplateKey.append(teamTemplateName);

		return teamTemplateKey.toString();
	}
	
	/**
	 * Orders entries by identity for the SortedEnumeration in getEntries. Any object that is not a
	 * TeamTemplate is cast to TeamTemplateReference.
	 */
	class TeamTemplateIdentityCollationKeyFactory extends CollationKeyFactory
  {

  	public TeamTemplateIdentityCollationKeyFactory()
  	{
  	}

  	public String getCollationString(Object obj)
  	{
  		if(obj instanceof TeamTemplate)
  			return ((TeamTemplate)obj).getIdentity();
  		else
  			return ((TeamTemplateReference)obj).getIdentity();
  	}
  }

}
