/*
 * Works out which stored preference instance applies to a client by searching that client and then
 * each of its parents, and turns stored strings into typed values through each definition's
 * handler. It also checks whether the session user may administer a given user or container, and
 * passes definitions, clients, categories and instances to the shared preference service to be
 * created or updated. The three value methods differ only in which resolver they call, and each
 * falls back to the definition's default when no instance matches. The thread-name skip list is
 * read once when the class loads and is shared by every call to isValidUser.
 */
package wt.preference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTList;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.services.ServiceFactory;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public final class PreferenceHelper
{
   private static final String RESOURCE = "wt.preference.preferenceResource";
   private static final String CLASSNAME = PreferenceHelper.class.getName();
   /**
    * Shared service that every create and update helper below delegates to; resolved once when the
    * class loads.
    */
   public static final PreferenceService2 service = (PreferenceService2) ServiceFactory
         .getService(PreferenceService2.class);
   private static final Logger serverLogger = LogR.getLogger("wt.preference");
   
   private static final String SKIP_DAEMON_THREAD;
   private static final List<String> skipDeamonThreadList = new ArrayList<String>();
   
   
   
   static {
      try {
         // Read once at class load; with no property set, the list holds the single default name.
         // Tokens are not trimmed, so a value like "a, b" stores " b", which matches no thread
         // named "b".
         SKIP_DAEMON_THREAD = WTProperties.getLocalProperties().getProperty(
              
                 "wt.preference.skipDaemonThread", "SessionUserMonitor");
         StringTokenizer st = new StringTokenizer(SKIP_DAEMON_THREAD, ",");
         while(st.hasMoreTokens()){
        	 skipDeamonThreadList.add(st.nextToken());
         }
      } catch (Exception e) {
         // Any failure here makes the class unusable, because a failed static initializer blocks
         // every later use of PreferenceHelper.
         throw new ExceptionInInitializerError(e);
      }
   }
   
   /**
    * Returns null when def is null or its handler cannot be obtained. Otherwise it converts the
    * resolved instance's string value, or the definition default when no instance applies, through
    * the definition's handler.
    */
   public static Object getValueFromAllInstances(Collection<PreferenceInstance> pis, PreferenceDefinition def,
         PreferenceClient client)
   {
      Object rValue = null;
      if (def != null)
      {
         PreferenceValueHandler theHandler = null;
         try
         {
            theHandler = (PreferenceValueHandler) def.theHandler();
         }
         catch (WTPropertyVetoException e)
         {
            e.printStackTrace();
            return null;
         }
         PreferenceInstance instance = getInstanceFromAllInstances(pis, def, client);
         if (instance != null)
            rValue = theHandler.stringToObject(instance.getValue());
         else
            rValue = theHandler.stringToObject(def.getDefaultValue());
      }
      return rValue;
   }
   
   /**
    * Same as getValueFromAllInstances, but resolves only among type 2 and type 4 instances through
    * getInstanceFromOrgSiteInstances.
    */
   public static Object getValueFromOrgSiteInstances(Collection<PreferenceInstance> pis, PreferenceDefinition def,
         PreferenceClient client)
   {
      Object rValue = null;
      if (def != null)
      {
         PreferenceValueHandler theHandler = null;
         try
         {
            theHandler = (PreferenceValueHandler) def.theHandler();
         }
         catch (WTPropertyVetoException e)
         {
            e.printStackTrace();
            return null;
         }
         PreferenceInstance instance = getInstanceFromOrgSiteInstances(pis, def, client);
         if (instance != null)
            rValue = theHandler.stringToObject(instance.getValue());
         else
            rValue = theHandler.stringToObject(def.getDefaultValue());
      }
      return rValue;
   }
   
   /**
    * Same as getValueFromAllInstances, but resolves only among type 2 instances through
    * getInstanceFromSiteInstances.
    */
   public static Object getValueFromSiteInstances(Collection<PreferenceInstance> pis, PreferenceDefinition def,
         PreferenceClient client)
   {
      Object rValue = null;
      if (def != null)
      {
         PreferenceValueHandler theHandler = null;
         try
         {
            theHandler = (PreferenceValueHandler) def.theHandler();
         }
         catch (WTPropertyVetoException e)
         {
            e.printStackTrace();
            return null;
         }
         PreferenceInstance instance = getInstanceFromSiteInstances(pis, def, client);
         if (instance != null)
            rValue = theHandler.stringToObject(instance.getValue());
         else
            rValue = theHandler.stringToObject(def.getDefaultValue());
      }
      return rValue;
   }
   
   /**
    * Walks from client up through each parent, at each level keeping the last matching instance of
    * each type for def and that level's client. bestInstance carries across levels, so after the
    * first pick a parent's instance can replace it only if it is locked and has a lower type
    * number. For example, an unlocked type 4 at the client is chosen first; if the parent holds a
    * locked type 2, then 2 < 4 replaces it and the walk stops. If that type 2 is unlocked, the
    * type 4 stays and the walk goes on upward.
    */
   public static PreferenceInstance getInstanceFromAllInstances(Collection<PreferenceInstance> pis,
         PreferenceDefinition def, PreferenceClient client)
   {
      PreferenceInstance bestInstance = null;
      // A null or empty collection returns null without looking at client, so a null client is
      // fine here.
      if (pis == null || pis.isEmpty())
         return bestInstance;
      PreferenceClient current = client;
      while (current != null)
      {
         PreferenceInstance siteInstance = null;
         PreferenceInstance siteOrgInstance = null;
         PreferenceInstance siteOrgExchangeInstance = null;
         PreferenceInstance simpleInstance = null;
         for (Iterator instances = pis.iterator(); instances.hasNext();)
         {
            PreferenceInstance instance = (PreferenceInstance) instances.next();
            if (references(instance.getPreferenceDefinitionReference(), def)
                  && references(instance.getClientReference(), current))
            {
               int type = instance.getInstanceType().intValue();
               // Any type other than 2, 4 or 8 counts as the simple instance. When several
               // instances of one type match at a level, the last one iterated wins.
               switch (type)
               {
                  case 2:
                     siteInstance = instance;
                     break;
                  case 4:
                     siteOrgInstance = instance;
                     break;
                  case 8:
                     siteOrgExchangeInstance = instance;
                     break;
                  default:
                     simpleInstance = instance;
                     break;
               }
            }
         }
         // A locked instance at a broader level wins; otherwise the most specific instance applies
         if (siteInstance != null && siteInstance.getLocked()
               && (bestInstance == null || lockOverrides(siteInstance, bestInstance)))
            bestInstance = siteInstance;
         if (siteOrgInstance != null && siteOrgInstance.getLocked()
               && (bestInstance == null || lockOverrides(siteOrgInstance, bestInstance)))
            bestInstance = siteOrgInstance;
         if (siteOrgExchangeInstance != null && siteOrgExchangeInstance.getLocked()
               && (bestInstance == null || lockOverrides(siteOrgExchangeInstance, bestInstance)))
            bestInstance = siteOrgExchangeInstance;
         // With no locked winner, the most specific instance is taken in this order: simple, then
         // type 8, type 4 and type 2. These lines can only fill an empty bestInstance, so they act
         // only at the first level that has any match.
         if (simpleInstance != null && bestInstance == null)
            bestInstance = simpleInstance;
         if (siteOrgExchangeInstance != null && bestInstance == null)
            bestInstance = siteOrgExchangeInstance;
         if (siteOrgInstance != null && bestInstance == null)
            bestInstance = siteOrgInstance;
         if (siteInstance != null && bestInstance == null)
            bestInstance = siteInstance;
         // The walk stops as soon as the choice is type 2, locked or not; otherwise it climbs
         // until the parent chain ends with a null.
         if ((bestInstance == null || bestInstance.getInstanceType().intValue() != 2))
            current = current.getParentPreferenceClient();
         else
            break;
      }
      return bestInstance;
   }
   
   /**
    * Considers only types 2 and 4. A locked type 2 can replace an earlier choice. A type 4 is
    * taken only while nothing has been chosen yet, whether it is locked or not, and type 4 is
    * preferred over type 2 at that first level.
    */
   public static PreferenceInstance getInstanceFromOrgSiteInstances(Collection<PreferenceInstance> pis,
         PreferenceDefinition def, PreferenceClient client)
   {
      PreferenceInstance bestInstance = null;
      if (pis == null || pis.isEmpty())
         return bestInstance;
      PreferenceClient current = client;
      while (current != null)
      {
         PreferenceInstance siteInstance = null;
         PreferenceInstance siteOrgInstance = null;
         for (Iterator instances = pis.iterator(); instances.hasNext();)
         {
            PreferenceInstance instance = (PreferenceInstance) instances.next();
            if (references(instance.getPreferenceDefinitionReference(), def)
                  && references(instance.getClientReference(), current))
            {
               int type = instance.getInstanceType().intValue();
               switch (type)
               {
                  case 2:
                     siteInstance = instance;
                     break;
                  case 4:
                     siteOrgInstance = instance;
                     break;
               }
            }
         }
         if (siteInstance != null && siteInstance.getLocked()
               && (bestInstance == null || lockOverrides(siteInstance, bestInstance)))
            bestInstance = siteInstance;
         if (siteOrgInstance != null && bestInstance == null)
            bestInstance = siteOrgInstance;
         if (siteInstance != null && bestInstance == null)
            bestInstance = siteInstance;
         if ((bestInstance == null || bestInstance.getInstanceType().intValue() != 2))
            current = current.getParentPreferenceClient();
         else
            break;
      }
      return bestInstance;
   }
   
   /**
    * Returns the type 2 instance from the nearest level, starting at client and moving up, that
    * has one, ignoring locks. It returns null when no level has one.
    */
   public static PreferenceInstance getInstanceFromSiteInstances(Collection<PreferenceInstance> pis,
         PreferenceDefinition def, PreferenceClient client)
   {
      if (pis == null || pis.isEmpty())
         return null;
      PreferenceClient current = client;
      while (current != null)
      {
         PreferenceInstance siteInstance = null;
         for (Iterator instances = pis.iterator(); instances.hasNext();)
         {
            PreferenceInstance instance = (PreferenceInstance) instances.next();
            if (references(instance.getPreferenceDefinitionReference(), def)
                  && references(instance.getClientReference(), current))
            {
               int type = instance.getInstanceType().intValue();
               switch (type)
               {
                  case 2:
                     siteInstance = instance;
                     break;
               }
            }
         }
         if (siteInstance != null)
         {
            return siteInstance;
         }
         current = current.getParentPreferenceClient();
      }
      return null;
   }
   
   /**
    * Matches by comparing the reference's key with the persistable's object identifier, so it
    * compares identity, not field values.
    */
   private static boolean references(ObjectReference ref, Persistable persistable)
   {
      return ref.getKey().equals(persistable.getPersistInfo().getObjectIdentifier());
   }
   
   /**
    * A lower type number wins. For example, type 2 over type 4 gives 2 < 4, so it returns true;
    * type 8 over type 4 returns false.
    */
   private static boolean lockOverrides(PreferenceInstance newInst, PreferenceInstance bestInst)
   {
      return newInst.getInstanceType().intValue() < bestInst.getInstanceType().intValue();
   }
   
   /**
    * Returns false when there is no session user or obj is null, and also for any object that none
    * of the branches below handle. Apart from a user asking about themselves, access always means
    * the session user administers some container reference.
    */
   public static boolean hasValidAccess(Object obj) throws WTException
   {
      serverLogger.debug("In PreferenceHelper.hasValidAccess,   Object : " + obj);
      boolean hasValidAccess = false;
      // The session principal is cast to WTUser, so this method expects a user session, not
      // another kind of principal.
      WTUser sessionUser = (WTUser) SessionHelper.manager.getPrincipal();
      if (sessionUser == null)
         return false;
      serverLogger.debug("Session User Name  : " + sessionUser.getName());
      if (obj == null)
      {
         hasValidAccess = false;
      }
      else if (obj instanceof ExchangeContainer)
      {
         WTContainer contnr = (WTContainer) obj;
         WTContainerRef cref = contnr.getContainerReference();
         hasValidAccess = WTContainerHelper.service.isAdministrator(cref, sessionUser);
      }
      else if (obj instanceof WTPrincipal)
      {
         
         WTUser objUser = (WTUser) obj;
         // A user always has access to their own preferences, without any administrator check.
         if (sessionUser.equals(objUser))
         {
            hasValidAccess = true;
            return hasValidAccess;
         }
         try
         {
            WTOrganization org = null;
            WTContainerRef cref = null;
            if (objUser != null)
               org = objUser.getOrganization();
            // The object user's organization container is checked when one is found. Otherwise the
            // exchange reference is used, so an exchange administrator covers users without an
            // organization container.
            if (org != null)
               cref = WTContainerHelper.service.getOrgContainerRef(org);
            if (cref == null)
               cref = WTContainerHelper.service.getExchangeRef();
            hasValidAccess = WTContainerHelper.service.isAdministrator(cref, sessionUser);
         }
         catch (WTException weoex)
         {
            // A lookup failure denies access instead of passing the exception to the caller.
            hasValidAccess = false;
         }
      }
      else if (obj instanceof OrgContainer)
      {
         
         WTContainerRef cref = WTContainerRef.newWTContainerRef((WTContainer) obj);
         hasValidAccess = WTContainerHelper.service.isAdministrator(cref, sessionUser);
      }
      else if (obj instanceof WTContainer)
      {
         WTContainerRef cref = WTContainerRef.newWTContainerRef((WTContainer) obj);
         hasValidAccess = WTContainerHelper.service.isAdministrator(cref, sessionUser);
      }
      return hasValidAccess;
   }
   
   
   /**
    * Threads named in the skip list pass without any session principal. Every other thread passes
    * only when the session has a principal.
    */
   public static boolean isValidUser() throws WTException {
     
      String threadName = Thread.currentThread().getName();
      if(skipDeamonThreadList.contains(threadName)) {
        
         return true;
      }

      WTPrincipal currentUser = SessionHelper.getPrincipal();  
      if (currentUser != null)
         return true;
      else
         return false;
   }
   
   /**
    * For each definition, the display name and the short and long descriptions are each turned
    * into a resource name and a resource key. These are passed with the remaining fields to the
    * service. Results follow input order; an exception from the service stops the loop partway.
    */
   public static WTList createOrUpdatePreferenceDefinition(List pdefs) throws WTException
   {
      WTList rList = new WTArrayList();
      String nameKey = null;
      String nameRb = null;
      
      String shortKey = null;
      String shortRb = null;
      
      String longKey = null;
      String longRb = null;
      
      for (Iterator defs = pdefs.iterator(); defs.hasNext();)
      {
         PreferenceDefinition pref = (PreferenceDefinition) defs.next();
         
         nameKey = pref.getDisplayName();
         // The resource name must be read before nameKey is overwritten with the resource key,
         // because both are taken from the original display name.
         nameRb = AbstractPreference.resourceName(nameKey);
         nameKey = AbstractPreference.resourceKey(nameKey);
         
         shortKey = pref.getShortDescription();
         shortRb = AbstractPreference.resourceName(shortKey);
         shortKey = AbstractPreference.resourceKey(shortKey);
         
         longKey = pref.getFullDescription();
         longRb = AbstractPreference.resourceName(longKey);
         longKey = AbstractPreference.resourceKey(longKey);
         
         PreferenceDefinition thePreference = service.createPreferenceDefinition(pref.getName(),
               nameRb, nameKey, shortRb, shortKey, longRb, longKey, pref.getVisibility()
               .intValue(), pref.getHandler(), pref.getDefaultValue(), pref
               .getClientOverridable(), pref.getClientDelegate(), pref.getClientData(), pref
               .getDefaultComment());
         rList.add(thePreference);
      }
      return rList;
   }
   
   /**
    * Each client must have a parent, because the parent's name is read directly. Use
    * updatePreferenceClient for clients that may have none.
    */
   public static WTList createPreferenceClient(List pclients) throws WTException
   {
      WTList rList = new WTArrayList();
      String nameKey = null;
      String nameRb = null;
      
      String shortKey = null;
      String shortRb = null;
      
      for (Iterator clients = pclients.iterator(); clients.hasNext();)
      {
         PreferenceClient pref = (PreferenceClient) clients.next();
         
         nameKey = pref.getDisplayName();
         nameRb = AbstractPreference.resourceName(nameKey);
         nameKey = AbstractPreference.resourceKey(nameKey);
         
         shortKey = pref.getShortDescription();
         shortRb = AbstractPreference.resourceName(shortKey);
         shortKey = AbstractPreference.resourceKey(shortKey);
         
         PreferenceClient theClient = service.createPreferenceClient(pref.getName(), pref
               .getParentPreferenceClient().getName(), nameRb, nameKey, shortRb, shortKey);
         rList.add(theClient);
      }
      return rList;
   }
   
   public static WTList updatePreferenceClient(List pclients) throws WTException
   {
      WTList rList = new WTArrayList();
      String nameKey = null;
      String nameRb = null;
      
      String shortKey = null;
      String shortRb = null;
      
      for (Iterator clients = pclients.iterator(); clients.hasNext();)
      {
         PreferenceClient pref = (PreferenceClient) clients.next();
         
         nameKey = pref.getDisplayName();
         nameRb = AbstractPreference.resourceName(nameKey);
         nameKey = AbstractPreference.resourceKey(nameKey);
         
         shortKey = pref.getShortDescription();
         shortRb = AbstractPreference.resourceName(shortKey);
         shortKey = AbstractPreference.resourceKey(shortKey);
         // A client without a parent is sent with an empty parent name instead of null.
         String parentName = pref.getParentPreferenceClient() ==null?"":pref.getParentPreferenceClient().getName();
         // Updating uses the same service call as creating.
         PreferenceClient theClient = service.createPreferenceClient(pref.getName(), parentName, nameRb, nameKey, shortRb, shortKey);
         rList.add(theClient);
      }
      return rList;
   }
   
   /**
    * Root categories, which have no parent, are sent with a null parent name. The created or
    * updated categories are returned in input order.
    */
   public static   List<PreferenceCategory> createOrUpdatePreferenceCategory( List<PreferenceCategory> pcs) throws WTException
   {
      serverLogger.info("PreferenceHelper.createOrUpdatePreferenceCategory - Start");
      List<PreferenceCategory> rList = new ArrayList<PreferenceCategory>();
      String nameKey = null;
      String nameRb = null;
      
      String shortKey = null;
      String shortRb = null;
      
      for(PreferenceCategory pc : pcs)
      {
         String   name = pc.getName();
         String   parentName = null;
         PreferenceCategory parent = pc.getParentPreferenceCategory() ;
         if(parent != null )
            parentName = parent.getName();
         
         nameKey = pc.getDisplayName();
         nameRb = AbstractPreference.resourceName(nameKey);
         nameKey = AbstractPreference.resourceKey(nameKey);
         
         shortKey = pc.getShortDescription();
         shortRb = AbstractPreference.resourceName(shortKey);
         shortKey = AbstractPreference.resourceKey(shortKey);
         
         PreferenceCategory category = (PreferenceCategory) service.createPreferenceCategory(name, parentName, nameRb, nameKey, shortRb, shortKey);
         rList.add(category);
      }
      // The guard skips building the list's string form unless trace logging is on.
      if(serverLogger.isTraceEnabled())
         serverLogger.trace("Following preference categories created/updated : " + rList);
      serverLogger.info("PreferenceHelper.createOrUpdatePreferenceCategory - End");
      return rList;
   }
   
   /**
    * Each instance's stored string is first converted to a typed value through its definition's
    * handler, because the service setters take the object form. A veto from obtaining the handler
    * is rethrown as WTException, which ends the loop; instances already processed are not undone
    * here.
    */
   public static List<PreferenceInstance> createOrUpdatePreferenceInstance(Collection<PreferenceInstance> instances) throws WTException
   {
      serverLogger.info("PreferenceHelper.createOrUpdatePreferenceInstance - Start");
      List<PreferenceInstance> rList = new ArrayList<PreferenceInstance>();
      for( PreferenceInstance pi : instances )
      {
         PreferenceDefinition preferenceDefinition = pi.getPreferenceDefinition();
         try
         {
            PreferenceValueHandler pvh = (PreferenceValueHandler)preferenceDefinition.theHandler();
            Object pvObject = pvh.stringToObject(pi.getValue());
            WTContainer container   = pi.getWTContainer();
            WTUser wtUser           = pi.getWTUser();
            Boolean locked          = pi.getLocked();
            String comments         = pi.getComments();
            PreferenceInstance instance = createPreferenceInstanceInternal( preferenceDefinition,pvh,container,wtUser,pi.getClient(),pvObject,locked,comments);
            rList.add(instance);
         }
         catch (WTPropertyVetoException wpve)
         {
            throw new WTException(wpve);
         }
      }
      if(serverLogger.isDebugEnabled())
         serverLogger.debug("Following preference instances created/updated : " + rList);
      
      serverLogger.info("PreferenceHelper.createOrUpdatePreferenceInstance - End");
      return rList;
   }
   
   /**
    * Writes the value at the narrowest scope given, then reads the instance back from the service
    * and returns it.
    */
   private static PreferenceInstance createPreferenceInstanceInternal
   (PreferenceDefinition preferenceDefinition, PreferenceValueHandler theHandler, WTContainer container, WTUser wtUser, PreferenceClient client, Object pvObject, Boolean isLocked, String comments) throws WTException
   {
      serverLogger.info("PreferenceHelper.createPreferenceInstanceInternal - Start");
      // Null comments become an empty string before they reach the service.
      if(comments == null)
         comments = "";
      PreferenceInstance theInstance = null;
      String client_name = null;
      // With no client given, the value is stored under a fixed default client name.
      if(client == null)
         client_name = "WINDCHILL";
      else
         client_name = client.getName();
      
      String pd_name = preferenceDefinition.getName();
      // A user takes priority over a container, and the user-level setter takes no lock flag, so
      // isLocked is ignored for user values. OrgContainer is tested before the general container
      // so its own overload is chosen; with neither a user nor a container, the unscoped setter is
      // used.
      if(wtUser != null)
         service.setValue(pd_name, client_name, pvObject, wtUser, comments);
      else if(container != null && container instanceof OrgContainer)
         service.setValue(pd_name, client_name, pvObject, isLocked, (OrgContainer)container, comments);
      else if(container != null && container instanceof WTContainer)
         service.setValue(pd_name, client_name, pvObject, isLocked,container, comments);
      else
         service.setValue(pd_name, client_name, pvObject, isLocked, comments);
      // Reads back using the same definition name, client name, container and user that chose the
      // setter above.
      theInstance = service.getPreferenceInstance(pd_name, client_name, container, wtUser);
      serverLogger.info("PreferenceHelper.createPreferenceInstanceInternal - End");
      return theInstance;
   }
}
