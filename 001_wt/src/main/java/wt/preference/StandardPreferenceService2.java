/*
 * Keeps preference definitions, clients and categories, and the values stored for them at site,
 * organization, container and user level, through the persistence layer. Each getValue overload
 * ends in the four-argument getValue, which looks up the definition and client by name, gathers
 * candidate instances with findInstances and hands them to PreferenceHelper. Each setValue
 * overload ends in store, which reuses the instance set for exactly that level (found by
 * getPreferenceInstance) or builds a new one tagged with its level code, then saves it. The
 * service holds no mutable state of its own: every call queries afresh, and the create methods
 * update an existing object of the same name instead of adding a second one.
 */
package wt.preference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.WTUser;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The preference service: keeps the preference definitions, clients and categories and the
 * values set for them (preference instances) through the persistence layer. A value is resolved
 * by PreferenceHelper from the instances of the user, the container, the organization and the
 * site, for the client and its parents.
 */
public class StandardPreferenceService2 extends StandardManager implements PreferenceService2, Serializable {

   static final long serialVersionUID = 1;
   /**
    * Returned by getConceptualClassname.
    */
   private static final String CLASSNAME = StandardPreferenceService2.class.getName();
   private static final Logger logger = LogR.getLogger("wt.preference");

   /**
    * Client used when a caller passes a null client name or calls an overload that takes none.
    */
   public static final String DEFAULT_CLIENT = "WINDCHILL";
   /**
    * Level codes stored as the instance type: store picks exactly one per new instance,
    * findInstances tests for ORGANIZATION, and getPreferenceInstances compares the whole value for
    * equality.
    */
   static final int SITE = 2;
   static final int ORGANIZATION = 4;
   static final int CONTAINER = 8;
   static final int USER = 16;

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   /**
    * Runs the manager's initialize before returning, so callers get a ready service.
    */
   public static StandardPreferenceService2 newStandardPreferenceService2() throws WTException {
      StandardPreferenceService2 instance = new StandardPreferenceService2();
      instance.initialize();
      return instance;
   }

   // ---- values

   public Object getValue(String definitionName, String clientName) throws WTException {
      // With no container and no user, findInstances keeps every instance that has no user,
      // whatever its container.
      return getValue(definitionName, clientName, null, null);
   }

   public Object getValue(String definitionName, String clientName, WTContainer container) throws WTException {
      return getValue(definitionName, clientName, container, null);
   }

   public Object getValue(String definitionName, WTContainer container, WTUser user) throws WTException {
      return getValue(definitionName, DEFAULT_CLIENT, container, user);
   }

   public Object getValue(WTUser user, String definitionName, String clientName) throws WTException {
      return getValue(definitionName, clientName, null, user);
   }

   public Object getValue(WTContainerRef containerRef, String definitionName, String clientName, WTUser user) throws WTException {
      // A null reference means no container; otherwise the referenced object is loaded and cast to
      // WTContainer.
      return getValue(definitionName, clientName, (containerRef == null) ? null : (WTContainer) containerRef.getObject(), user);
   }

   /**
    * An unknown definition gives null at once. An unknown client name is passed on as a null
    * client, where store would throw instead.
    */
   public Object getValue(String definitionName, String clientName, WTContainer container, WTUser user) throws WTException {
      PreferenceDefinition def = getPreferenceDefinition(definitionName);
      if (def == null)
         return null;
      PreferenceClient client = getPreferenceClient(clientName == null ? DEFAULT_CLIENT : clientName);
      return PreferenceHelper.getValueFromAllInstances(findInstances(def, container, user), def, client);
   }

   public void setValue(String definitionName, Object value, WTUser user) throws WTException {
      // User-level values are always stored unlocked (see the five-argument overload below).
      setValue(definitionName, DEFAULT_CLIENT, value, user, null);
   }

   public void setValue(String definitionName, Object value, Boolean locked) throws WTException {
      // The cast picks the WTContainer overload; both container overloads end in store with the
      // same arguments.
      setValue(definitionName, DEFAULT_CLIENT, value, locked, (WTContainer) null, null);
   }

   public void setValue(String definitionName, Object value, Boolean locked, WTContainer container) throws WTException {
      setValue(definitionName, DEFAULT_CLIENT, value, locked, container, null);
   }

   public void setValue(String definitionName, String clientName, Object value, Boolean locked) throws WTException {
      setValue(definitionName, clientName, value, locked, (WTContainer) null, null);
   }

   public void setValue(String definitionName, String clientName, Object value, Boolean locked, String comments) throws WTException {
      setValue(definitionName, clientName, value, locked, (WTContainer) null, comments);
   }

   public void setValue(String definitionName, String clientName, Object value, WTUser user, String comments) throws WTException {
      // The instance gets a user reference but no container reference, so a user's value applies
      // in every container (see findInstances).
      store(definitionName, clientName, value, Boolean.FALSE, null, user, comments);
   }

   public void setValue(String definitionName, String clientName, Object value, Boolean locked, OrgContainer container, String comments)
         throws WTException {
      // store tags an OrgContainer as ORGANIZATION through its instanceof test, so this gives the
      // same result as passing it as a WTContainer.
      store(definitionName, clientName, value, locked, container, null, comments);
   }

   public void setValue(String definitionName, String clientName, Object value, Boolean locked, WTContainer container, String comments)
         throws WTException {
      store(definitionName, clientName, value, locked, container, null, comments);
   }

   /**
    * Writes the value for exactly one level: a user when one is given, else the container, else
    * the site. It throws on an unknown definition or client. The value is kept as text, and the
    * locked flag and comments are overwritten on every call.
    */
   private void store(String definitionName, String clientName, Object value, Boolean locked, WTContainer container, WTUser user,
         String comments) throws WTException {
      PreferenceDefinition def = getPreferenceDefinition(definitionName);
      if (def == null)
         throw new WTException("No preference definition " + definitionName);
      PreferenceClient client = getPreferenceClient(clientName == null ? DEFAULT_CLIENT : clientName);
      if (client == null)
         throw new WTException("No preference client " + clientName);
      String text;
      try {
         // Null and String values are stored as they are; any other object is turned into text by
         // the definition's handler, and a veto from it is rethrown as WTException.
         text = (value == null || value instanceof String) ? (String) value : def.theHandler().objectToString(value);
      }
      catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }
      // Looks up the instance for this exact definition, client and level, so a repeated set
      // updates that instance rather than adding another.
      PreferenceInstance instance = getPreferenceInstance(definitionName, client.getName(), container, user);
      if (instance == null) {
         instance = new PreferenceInstance();
         instance.setPreferenceDefinitionReference(ObjectReference.newObjectReference(def));
         instance.setClientReference(ObjectReference.newObjectReference(client));
         // References are set only on a new instance; a reused one keeps its level and references
         // and only its value, lock and comments change.
         if (container != null)
            instance.setWTContainerReference(ObjectReference.newObjectReference(container));
         if (user != null)
            instance.setWTUserReference(ObjectReference.newObjectReference(user));
         // Example: a user gives USER (16) whatever the container; with no user, no container
         // gives SITE (2), an OrgContainer gives ORGANIZATION (4) and any other container gives
         // CONTAINER (8).
         instance.setInstanceType(Integer.valueOf(user != null ? USER
               : container == null ? SITE : container instanceof OrgContainer ? ORGANIZATION : CONTAINER));
      }
      instance.setValue(text);
      // A null lock is stored as FALSE.
      instance.setLocked(locked == null ? Boolean.FALSE : locked);
      // Comments are replaced on each call, so a null clears earlier comments.
      instance.setComments(comments);
      PersistenceHelper.manager.save(instance);
      logger.debug("set " + definitionName + " for " + client.getName() + " = " + text);
   }

   // ---- definitions, categories, clients

   public PreferenceDefinition getPreferenceDefinition(String name) throws WTException {
      // Each by-name getter returns the first row with that name, or null for a null or unknown
      // name.
      return (PreferenceDefinition) findByName(PreferenceDefinition.class, name);
   }

   public PreferenceCategory getPreferenceCategory(String name) throws WTException {
      return (PreferenceCategory) findByName(PreferenceCategory.class, name);
   }

   public PreferenceClient getPreferenceClient(String name) throws WTException {
      return (PreferenceClient) findByName(PreferenceClient.class, name);
   }

   /**
    * categoryNames must not be null; duplicate names collapse. With client names given, only
    * definitions linked to at least one of those clients are returned, and unknown client names
    * are skipped. If none of the names is known, the filter set stays empty and the result is
    * empty. Example: client A linked to d1 and d2, category C holding d2 and d3, gives [d2]. A
    * definition in two requested categories is listed once for each.
    */
   public Collection getPreferenceDefinitionsFromPreferenceCategories(Collection clientNames, Collection categoryNames) throws WTException {
      Set<String> categories = new HashSet<String>(categoryNames);
      Set<Long> clientDefinitions = null;
      if (clientNames != null && !clientNames.isEmpty()) {
         clientDefinitions = new HashSet<Long>();
         for (Object clientName : clientNames) {
            PreferenceClient client = getPreferenceClient((String) clientName);
            if (client == null)
               continue;
            QueryResult links = PersistenceHelper.manager.navigate(client, PreferenceClientDefinition.DEFINITION_ROLE,
                  PreferenceClientDefinition.class, true);
            while (links.hasMoreElements())
               clientDefinitions.add(Long.valueOf(PersistenceHelper.getObjectIdentifier((Persistable) links.nextElement()).getId()));
         }
      }
      List result = new ArrayList();
      for (String categoryName : categories) {
         PreferenceCategory category = getPreferenceCategory(categoryName);
         if (category == null)
            continue;
         QueryResult definitions = PersistenceHelper.manager.navigate(category, PreferenceCategoryDefinition.DEFINITION_ROLE,
               PreferenceCategoryDefinition.class, true);
         while (definitions.hasMoreElements()) {
            PreferenceDefinition def = (PreferenceDefinition) definitions.nextElement();
            if (clientDefinitions == null || clientDefinitions.contains(Long.valueOf(PersistenceHelper.getObjectIdentifier(def).getId())))
               result.add(def);
         }
      }
      return result;
   }

   /**
    * Creates the category or updates the one with that name. A null parent name leaves the current
    * parent as it is; an unknown parent name sets the parent to null.
    */
   public PreferenceCategory createPreferenceCategory(String name, String parentName, String displayNameResource, String displayNameKey,
         String descriptionResource, String descriptionKey) throws WTException {
      PreferenceCategory category = getPreferenceCategory(name);
      if (category == null)
         category = new PreferenceCategory();
      describe(category, name, displayNameResource, displayNameKey, descriptionResource, descriptionKey);
      if (parentName != null)
         category.setParentPreferenceCategory(getPreferenceCategory(parentName));
      return (PreferenceCategory) PersistenceHelper.manager.save(category);
   }

   /**
    * Same create-or-update rules as createPreferenceCategory, applied to clients.
    */
   public PreferenceClient createPreferenceClient(String name, String parentName, String displayNameResource, String displayNameKey,
         String descriptionResource, String descriptionKey) throws WTException {
      PreferenceClient client = getPreferenceClient(name);
      if (client == null)
         client = new PreferenceClient();
      describe(client, name, displayNameResource, displayNameKey, descriptionResource, descriptionKey);
      if (parentName != null)
         client.setParentPreferenceClient(getPreferenceClient(parentName));
      return (PreferenceClient) PersistenceHelper.manager.save(client);
   }

   /**
    * Saves the definition first so the link can point at a persistent object. The link is made
    * only when the category exists, so an unknown category is skipped silently, and it is made
    * with no role type.
    */
   public PreferenceDefinition createPreferenceDefinition(String name, String categoryName, String displayNameResource,
         String displayNameKey, String descriptionResource, String descriptionKey, String fullDescriptionResource,
         String fullDescriptionKey, int visibility, String handler, String defaultValue) throws WTException {
      PreferenceDefinition def = newDefinition(name, displayNameResource, displayNameKey, descriptionResource, descriptionKey,
            fullDescriptionResource, fullDescriptionKey, visibility, handler, defaultValue);
      def = (PreferenceDefinition) PersistenceHelper.manager.save(def);
      if (getPreferenceCategory(categoryName) != null)
         attachPreferenceDefinitionToPreferenceCategory(name, categoryName, null);
      return def;
   }

   public PreferenceDefinition createPreferenceDefinition(String name, String categoryName, String displayNameResource,
         String displayNameKey, String descriptionResource, String descriptionKey, String fullDescriptionResource,
         String fullDescriptionKey, int visibility, String handler, String defaultValue, Boolean clientOverridable,
         String clientDelegate, String clientData, String defaultComment) throws WTException {
      // Delegates to the fourteen-argument overload, then links the definition to the category on
      // the same terms as the overload above.
      PreferenceDefinition def = createPreferenceDefinition(name, displayNameResource, displayNameKey, descriptionResource,
            descriptionKey, fullDescriptionResource, fullDescriptionKey, visibility, handler, defaultValue, clientOverridable,
            clientDelegate, clientData, defaultComment);
      if (getPreferenceCategory(categoryName) != null)
         attachPreferenceDefinitionToPreferenceCategory(name, categoryName, null);
      return def;
   }

   public PreferenceDefinition createPreferenceDefinition(String name, String displayNameResource, String displayNameKey,
         String descriptionResource, String descriptionKey, String fullDescriptionResource, String fullDescriptionKey, int visibility,
         String handler, String defaultValue, Boolean clientOverridable, String clientDelegate, String clientData, String defaultComment)
         throws WTException {
      PreferenceDefinition def = newDefinition(name, displayNameResource, displayNameKey, descriptionResource, descriptionKey,
            fullDescriptionResource, fullDescriptionKey, visibility, handler, defaultValue);
      // These fields are overwritten on an existing definition too, nulls included.
      def.setClientOverridable(clientOverridable);
      def.setClientDelegate(clientDelegate);
      def.setClientData(clientData);
      def.setDefaultComment(defaultComment);
      return (PreferenceDefinition) PersistenceHelper.manager.save(def);
   }

   /**
    * Returns false when a link between the two already exists; otherwise stores a new link and
    * returns true.
    */
   public boolean setClientDefinitionLink(String definitionName, String clientName) throws WTException {
      PreferenceDefinition def = getPreferenceDefinition(definitionName);
      PreferenceClient client = getPreferenceClient(clientName);
      if (PersistenceHelper.isPersistent(def) && PersistenceHelper.isPersistent(client)
            && PersistenceHelper.manager.find(PreferenceClientDefinition.class, PersistenceHelper.getObjectIdentifier(client),
                  PreferenceClientDefinition.CLIENT_ROLE, PersistenceHelper.getObjectIdentifier(def)).size() > 0)
         return false;
      PersistenceHelper.manager.store(PreferenceClientDefinition.newPreferenceClientDefinition(client, def));
      return true;
   }

   /**
    * Runs one query per instance in the collection, matching on the stored instance reference id.
    * Rows go into a HashSet, so equal rows collapse; an empty collection gives an empty set.
    */
   public java.util.HashSet getMultiValuedPreferenceInstances(wt.fc.collections.WTCollection instances) throws WTException {
      java.util.HashSet result = new java.util.HashSet();
      for (java.util.Iterator i = instances.persistableIterator(); i.hasNext();) {
         Persistable instance = (Persistable) i.next();
         QuerySpec qs = new QuerySpec(MultiValuedPreferenceInstance.class);
         qs.appendWhere(new SearchCondition(MultiValuedPreferenceInstance.class,
               MultiValuedPreferenceInstance.THE_PREFERENCE_INSTANCE_REFERENCE + ".key.id", SearchCondition.EQUAL,
               PersistenceHelper.getObjectIdentifier(instance).getId()));
         QueryResult qr = PersistenceServerHelper.manager.query(qs);
         while (qr.hasMoreElements())
            result.add(row(qr.nextElement()));
      }
      return result;
   }

   public Collection getPreferenceCategories(Collection result) throws WTException {
      // Adds every category to the caller's collection and returns that same collection.
      return findAll(PreferenceCategory.class, result, null);
   }

   /**
    * An unknown definition returns the collection unchanged. A null roleType accepts every link;
    * otherwise the link's role type text must equal it, so links with no role type are left out.
    */
   public Collection getPreferenceCategories(Collection result, String definitionName, String roleType) throws WTException {
      PreferenceDefinition def = getPreferenceDefinition(definitionName);
      if (def == null)
         return result;
      QueryResult links = PersistenceHelper.manager.navigate(def, PreferenceCategoryDefinition.CATEGORY_ROLE,
            PreferenceCategoryDefinition.class, false);
      while (links.hasMoreElements()) {
         PreferenceCategoryDefinition link = (PreferenceCategoryDefinition) links.nextElement();
         if (roleType == null || (link.getCategoryRoleType() != null && roleType.equals(link.getCategoryRoleType().toString())))
            result.add(link.getCategory());
      }
      return result;
   }

   public Collection getPreferenceCategories(Collection result, Collection names, boolean useAbortList) throws WTException {
      // A null names collection means all categories; an empty one matches none.
      return findAll(PreferenceCategory.class, result, names);
   }

   public Collection getPreferenceClients(Collection result, Collection names, boolean useAbortList) throws WTException {
      return findAll(PreferenceClient.class, result, names);
   }

   public Collection getPreferenceDefinitions(Collection result) throws WTException {
      return findAll(PreferenceDefinition.class, result, null);
   }

   public Collection getPreferenceDefinitions(Collection result, Collection names) throws WTException {
      return findAll(PreferenceDefinition.class, result, names);
   }

   public Collection getPreferenceDefinitions(Collection result, Collection names, boolean useAbortList) throws WTException {
      return findAll(PreferenceDefinition.class, result, names);
   }

   public Collection getPreferenceDefinitions(Collection result, Collection names, int visibilityMask, boolean useAbortList)
         throws WTException {
      // Keeps a definition whose visibility has a bit in common with the mask, or that has no
      // visibility. Example: mask 3 keeps visibility 2 but not 4, and mask 0 keeps only
      // definitions with no visibility.
      for (Object def : findAll(PreferenceDefinition.class, new ArrayList(), names)) {
         Integer visibility = ((PreferenceDefinition) def).getVisibility();
         if (visibility == null || (visibility.intValue() & visibilityMask) != 0)
            result.add(def);
      }
      return result;
   }

   /**
    * Throws when either name is unknown, returns false when the link already exists, and otherwise
    * stores a new link and returns true.
    */
   public boolean attachPreferenceDefinitionToPreferenceCategory(String definitionName, String categoryName, String roleType)
         throws WTException {
      PreferenceDefinition def = getPreferenceDefinition(definitionName);
      PreferenceCategory category = getPreferenceCategory(categoryName);
      if (def == null || category == null)
         throw new WTException("No preference definition " + definitionName + " or category " + categoryName);
      if (PersistenceHelper.manager.find(PreferenceCategoryDefinition.class, PersistenceHelper.getObjectIdentifier(def),
            PreferenceCategoryDefinition.DEFINITION_ROLE, PersistenceHelper.getObjectIdentifier(category)).size() > 0)
         return false;
      PreferenceCategoryDefinition link = PreferenceCategoryDefinition.newPreferenceCategoryDefinition(def, category);
      try {
         if (roleType != null)
            link.setCategoryRoleType(PreferenceCategoryRoleType.toPreferenceCategoryRoleType(roleType));
      }
      catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }
      PersistenceHelper.manager.store(link);
      return true;
   }

   /**
    * definitionNames must not be null. Candidates come from findInstances, so its level rules
    * apply first. A null or zero instanceType accepts every level, and a null or empty client set
    * accepts every client. Each known definition gets an entry in the map, possibly an empty list;
    * unknown names get no entry.
    */
   public java.util.Map getPreferenceInstances(java.util.Map result, Collection definitionNames, Collection categoryNames,
         Collection clientNames, Integer instanceType, WTContainer container, WTUser user) throws WTException {
      Set<String> clients = (clientNames == null) ? null : new HashSet<String>(clientNames);
      for (Object name : definitionNames) {
         PreferenceDefinition def = getPreferenceDefinition((String) name);
         if (def == null)
            continue;
         List<PreferenceInstance> instances = new ArrayList<PreferenceInstance>();
         for (PreferenceInstance instance : findInstances(def, container, user)) {
            // Exact equality, so asking for 4 does not match an instance typed 2.
            if (instanceType != null && instanceType.intValue() != 0 && !instanceType.equals(instance.getInstanceType()))
               continue;
            if (clients == null || clients.isEmpty() || (instance.getClient() != null && clients.contains(instance.getClient().getName())))
               instances.add(instance);
         }
         result.put(def.getName(), instances);
      }
      return result;
   }

   /**
    * Deletes every instance of the definition, then the definition itself. An unknown name does
    * nothing.
    */
   public void deletePreferenceDefinition(String name) throws WTException {
      PreferenceDefinition def = getPreferenceDefinition(name);
      if (def == null)
         return;
      QuerySpec qs = new QuerySpec(PreferenceInstance.class);
      qs.appendWhere(new SearchCondition(PreferenceInstance.class, PreferenceInstance.THE_PREFERENCE_DEFINITION_REFERENCE + ".key.id",
            SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(def).getId()));
      QueryResult qr = PersistenceServerHelper.manager.query(qs);
      while (qr.hasMoreElements())
         PersistenceHelper.manager.delete((Persistable) row(qr.nextElement()));
      PersistenceHelper.manager.delete(def);
   }

   public void deletePreferenceCategory(String name) throws WTException {
      // An unknown name does nothing here, as in deletePreferenceClient.
      PreferenceCategory category = getPreferenceCategory(name);
      if (category != null)
         PersistenceHelper.manager.delete(category);
   }

   public void deletePreferenceClient(String name) throws WTException {
      PreferenceClient client = getPreferenceClient(name);
      if (client != null)
         PersistenceHelper.manager.delete(client);
   }

   /**
    * Loads every row of the class and filters by name in memory. A null names collection keeps all
    * rows and an empty one keeps none. cls must be an AbstractPreference type, or the cast fails.
    */
   private Collection findAll(Class cls, Collection result, Collection names) throws WTException {
      Set nameSet = (names == null) ? null : new HashSet(names);
      QueryResult qr = PersistenceServerHelper.manager.query(new QuerySpec(cls));
      while (qr.hasMoreElements()) {
         AbstractPreference pref = (AbstractPreference) row(qr.nextElement());
         if (nameSet == null || nameSet.contains(pref.getName()))
            result.add(pref);
      }
      return result;
   }

   // ---- instances

   public PreferenceInstance getPreferenceInstance(String definitionName, String clientName) throws WTException {
      // Site level: no container and no user.
      return getPreferenceInstance(definitionName, clientName, null, null);
   }

   public PreferenceInstance getPreferenceInstance(String definitionName, String clientName, WTContainer container) throws WTException {
      return getPreferenceInstance(definitionName, clientName, container, null);
   }

   /**
    * The instance set for exactly this level: the user's when a user is given, else the
    * container's, else the site's.
    */
   public PreferenceInstance getPreferenceInstance(String definitionName, String clientName, WTContainer container, WTUser user)
         throws WTException {
      // Returns null for an unknown definition or client. The client must match exactly, so
      // instances stored for a parent client are not returned.
      PreferenceDefinition def = getPreferenceDefinition(definitionName);
      PreferenceClient client = getPreferenceClient(clientName == null ? DEFAULT_CLIENT : clientName);
      if (def == null || client == null)
         return null;
      for (PreferenceInstance instance : findInstances(def, container, user)) {
         if (!sameObject(instance.getClientReference(), client))
            continue;
         // Example: with a user, the instance must be that user's, whatever its container; with
         // only a container, it must have no user and reference that container; with neither, it
         // must have no user and no container. The first match wins.
         if (user != null ? sameObject(instance.getWTUserReference(), user)
               : !isSet(instance.getWTUserReference()) && (container == null ? !isSet(instance.getWTContainerReference())
                     : sameObject(instance.getWTContainerReference(), container)))
            return instance;
      }
      return null;
   }

   public void deleteSitePreferenceInstance(String definitionName, String clientName) throws WTException {
      // Each delete method below does nothing when no instance is set at that exact level.
      delete(getPreferenceInstance(definitionName, clientName, null, null));
   }

   public void deleteWTUserPreferenceInstance(String definitionName, String clientName, WTUser user) throws WTException {
      delete(getPreferenceInstance(definitionName, clientName, null, user));
   }

   public void deleteWTContainerPreferenceInstance(String definitionName, String clientName, WTContainer container) throws WTException {
      delete(getPreferenceInstance(definitionName, clientName, container, null));
   }

   public void deleteOrgContainerPreferenceInstance(String definitionName, String clientName, OrgContainer container) throws WTException {
      // Needs an instance whose container reference is the organization itself; an instance found
      // through the organization of another container does not count.
      delete(getPreferenceInstance(definitionName, clientName, container, null));
   }

   /**
    * Deletes every link found between the client and the definition; unknown names do nothing.
    */
   public void deleteClientDefinitionLink(String definitionName, String clientName) throws WTException {
      PreferenceDefinition def = getPreferenceDefinition(definitionName);
      PreferenceClient client = getPreferenceClient(clientName);
      if (def == null || client == null)
         return;
      QueryResult links = PersistenceHelper.manager.find(PreferenceClientDefinition.class, PersistenceHelper.getObjectIdentifier(client),
            PreferenceClientDefinition.CLIENT_ROLE, PersistenceHelper.getObjectIdentifier(def));
      while (links.hasMoreElements())
         PersistenceHelper.manager.delete((Persistable) row(links.nextElement()));
   }

   private void delete(PreferenceInstance instance) throws WTException {
      if (instance != null)
         PersistenceHelper.manager.delete(instance);
   }

   /**
    * The instances of the definition that may bear on a value for the user in the container: the
    * site's, the container's organization's, the container's and the user's (all containers when
    * none is given).
    */
   private List<PreferenceInstance> findInstances(PreferenceDefinition def, WTContainer container, WTUser user) throws WTException {
      // Looked up only when a container is given, so organization-level instances can be matched
      // to the container's organization.
      WTContainer orgContainer = (container == null) ? null : WTContainerHelper.service.getOrgContainer(container);
      QuerySpec qs = new QuerySpec(PreferenceInstance.class);
      // Filters on the definition in the query; the level rules are applied in memory below.
      qs.appendWhere(new SearchCondition(PreferenceInstance.class, PreferenceInstance.THE_PREFERENCE_DEFINITION_REFERENCE + ".key.id",
            SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(def).getId()));
      QueryResult qr = PersistenceServerHelper.manager.query(qs);
      List<PreferenceInstance> result = new ArrayList<PreferenceInstance>();
      while (qr.hasMoreElements()) {
         PreferenceInstance instance = (PreferenceInstance) row(qr.nextElement());
         ObjectReference userRef = isSet(instance.getWTUserReference()) ? instance.getWTUserReference() : null;
         ObjectReference containerRef = isSet(instance.getWTContainerReference()) ? instance.getWTContainerReference() : null;
         // An instance with no user is always a candidate; a user's instance counts only when that
         // user was asked for.
         boolean userOk = userRef == null || (user != null && sameObject(userRef, user));
         // Example: for container P in organization O, site instances, instances for O typed
         // ORGANIZATION, and instances for P are kept, while those of another container Q are not.
         // User-level instances are kept whatever their container, and with no container given
         // every container is accepted.
         boolean containerOk = containerRef == null || userRef != null || container == null
               || sameObject(containerRef, container)
               || (instance.getInstanceType().intValue() == ORGANIZATION && sameObject(containerRef, orgContainer));
         if (userOk && containerOk)
            result.add(instance);
      }
      return result;
   }

   /** The object of a result row (a query of one class gives rows of one object). */
   private static Object row(Object row) {
      // A query row may be an Object[] of the selected objects; the first element is the object of
      // the queried class.
      return (row instanceof Object[]) ? ((Object[]) row)[0] : row;
   }

   /** Whether the reference names an object (an unset one reads back with no id or id 0). */
   private static boolean isSet(ObjectReference ref) {
      // An id of 0 is treated as unset, as is a reference with no id.
      return ref != null && ref.getObjectId() != null && ref.getObjectId().getId() != 0;
   }

   private static boolean sameObject(ObjectReference ref, Persistable obj) {
      // Compares object identifiers, not object identity; false when either side is null.
      return ref != null && obj != null && ref.getObjectId() != null
            && ref.getObjectId().equals(PersistenceHelper.getObjectIdentifier(obj));
   }

   /**
    * A null name gives null without querying. If several rows share the name, the one returned
    * depends on query order.
    */
   private Persistable findByName(Class cls, String name) throws WTException {
      if (name == null)
         return null;
      QuerySpec qs = new QuerySpec(cls);
      qs.appendWhere(new SearchCondition(cls, AbstractPreference.NAME, SearchCondition.EQUAL, name));
      QueryResult qr = PersistenceServerHelper.manager.query(qs);
      return qr.hasMoreElements() ? (Persistable) row(qr.nextElement()) : null;
   }

   /**
    * Sets the name, display name and short description shared by categories, clients and
    * definitions; a veto is rethrown as WTException.
    */
   private static void describe(AbstractPreference pref, String name, String displayNameResource, String displayNameKey,
         String descriptionResource, String descriptionKey) throws WTException {
      try {
         pref.setName(name);
         pref.setDisplayName(text(displayNameResource, displayNameKey));
         pref.setShortDescription(text(descriptionResource, descriptionKey));
      }
      catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }
   }

   /** "resource:key" for a text of a resource bundle, the key alone for a plain text. */
   private static String text(String resource, String key) {
      // Example: resource "R" and key "k" give "R:k"; a null or empty resource gives just "k".
      return resource == null || resource.length() == 0 ? key : resource + ":" + key;
   }

   /**
    * Loads the definition of that name, or starts a new one, and overwrites its fields; it does
    * not save, so each caller must save the result.
    */
   private PreferenceDefinition newDefinition(String name, String displayNameResource, String displayNameKey,
         String descriptionResource, String descriptionKey, String fullDescriptionResource, String fullDescriptionKey, int visibility,
         String handler, String defaultValue) throws WTException {
      PreferenceDefinition def = getPreferenceDefinition(name);
      if (def == null)
         def = new PreferenceDefinition();
      describe(def, name, displayNameResource, displayNameKey, descriptionResource, descriptionKey);
      def.setFullDescription(text(fullDescriptionResource, fullDescriptionKey));
      def.setVisibility(Integer.valueOf(visibility));
      def.setHandler(handler);
      def.setDefaultValue(defaultValue);
      return def;
   }
}
