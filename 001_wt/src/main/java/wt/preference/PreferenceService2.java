package wt.preference;

import java.util.Collection;

import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTUser;
import wt.util.WTException;

/**
 * Defines preferences, clients and categories, and reads and sets preference values. A value is
 * looked up for a client (default "WINDCHILL") from the user level up through the containers to
 * the site, where a locked value at a broader level wins.
 */
@RemoteInterface
public interface PreferenceService2 {

   /**
    * A null client name means the default client.
    */
   public Object getValue(String definitionName, String clientName) throws WTException;

   public Object getValue(String definitionName, String clientName, WTContainer container) throws WTException;

   public Object getValue(String definitionName, WTContainer container, WTUser user) throws WTException;

   public Object getValue(WTUser user, String definitionName, String clientName) throws WTException;

   /**
    * With no container, instances of every container count; with no user, no user-level instance
    * does. Null when no definition has the name.
    */
   public Object getValue(String definitionName, String clientName, WTContainer container, WTUser user) throws WTException;

   public Object getValue(WTContainerRef containerRef, String definitionName, String clientName, WTUser user) throws WTException;

   /**
    * Stored for the user under the default client, always unlocked.
    */
   public void setValue(String definitionName, Object value, WTUser user) throws WTException;

   /**
    * Sets the site value for the default client; a null lock means unlocked.
    */
   public void setValue(String definitionName, Object value, Boolean locked) throws WTException;

   public void setValue(String definitionName, Object value, Boolean locked, WTContainer container) throws WTException;

   public void setValue(String definitionName, String clientName, Object value, Boolean locked) throws WTException;

   public void setValue(String definitionName, String clientName, Object value, WTUser user, String comments) throws WTException;

   public void setValue(String definitionName, String clientName, Object value, Boolean locked, String comments) throws WTException;

   /**
    * An instance already at the same level is overwritten, comments included, even when they are
    * null.
    */
   public void setValue(String definitionName, String clientName, Object value, Boolean locked, OrgContainer container, String comments)
         throws WTException;

   public void setValue(String definitionName, String clientName, Object value, Boolean locked, WTContainer container, String comments)
         throws WTException;

   public PreferenceDefinition getPreferenceDefinition(String name) throws WTException;

   public PreferenceCategory getPreferenceCategory(String name) throws WTException;

   public PreferenceClient getPreferenceClient(String name) throws WTException;

   /**
    * The instance set at exactly the site level, not one found higher or lower; null when there is
    * none.
    */
   public PreferenceInstance getPreferenceInstance(String definitionName, String clientName) throws WTException;

   public PreferenceInstance getPreferenceInstance(String definitionName, String clientName, WTContainer container) throws WTException;

   public PreferenceInstance getPreferenceInstance(String definitionName, String clientName, WTContainer container, WTUser user)
         throws WTException;

   /**
    * The definitions in any of the categories named, for the clients named (all clients when
    * none is).
    */
   public Collection getPreferenceDefinitionsFromPreferenceCategories(Collection clientNames, Collection categoryNames) throws WTException;

   /**
    * Creates the category, or updates it in place when the name exists. A parent name that matches
    * nothing leaves it without a parent.
    */
   public PreferenceCategory createPreferenceCategory(String name, String parentName, String displayNameResource, String displayNameKey,
         String descriptionResource, String descriptionKey) throws WTException;

   public PreferenceClient createPreferenceClient(String name, String parentName, String displayNameResource, String displayNameKey,
         String descriptionResource, String descriptionKey) throws WTException;

   /**
    * Creates or updates the definition, and links it to the category only when that category
    * exists.
    */
   public PreferenceDefinition createPreferenceDefinition(String name, String categoryName, String displayNameResource,
         String displayNameKey, String descriptionResource, String descriptionKey, String fullDescriptionResource,
         String fullDescriptionKey, int visibility, String handler, String defaultValue) throws WTException;

   public PreferenceDefinition createPreferenceDefinition(String name, String displayNameResource, String displayNameKey,
         String descriptionResource, String descriptionKey, String fullDescriptionResource, String fullDescriptionKey, int visibility,
         String handler, String defaultValue, Boolean clientOverridable, String clientDelegate, String clientData, String defaultComment)
         throws WTException;

   public PreferenceDefinition createPreferenceDefinition(String name, String categoryName, String displayNameResource,
         String displayNameKey, String descriptionResource, String descriptionKey, String fullDescriptionResource,
         String fullDescriptionKey, int visibility, String handler, String defaultValue, Boolean clientOverridable,
         String clientDelegate, String clientData, String defaultComment) throws WTException;

   /**
    * Makes the definition available to the client; false if it was already.
    */
   public boolean setClientDefinitionLink(String definitionName, String clientName) throws WTException;

   /**
    * The values (MultiValuedPreferenceInstance) of the multi-valued preference instances given.
    */
   public java.util.HashSet getMultiValuedPreferenceInstances(wt.fc.collections.WTCollection instances) throws WTException;

   /**
    * Does nothing when there is no such instance.
    */
   public void deleteSitePreferenceInstance(String definitionName, String clientName) throws WTException;

   public void deleteWTUserPreferenceInstance(String definitionName, String clientName, WTUser user) throws WTException;

   public void deleteWTContainerPreferenceInstance(String definitionName, String clientName, WTContainer container) throws WTException;

   /**
    * Adds every category to the collection given and returns it.
    */
   public Collection getPreferenceCategories(Collection result) throws WTException;

   /**
    * Adds to the collection given the categories that the definition is linked to in the role
    * named ("DISPLAY", ...; any role when null), and returns it.
    */
   public Collection getPreferenceCategories(Collection result, String definitionName, String roleType) throws WTException;

   /**
    * Adds to the collection given the categories of the names given (all when null), and returns
    * it; a name that matches none adds nothing.
    */
   public Collection getPreferenceCategories(Collection result, Collection names, boolean useAbortList) throws WTException;

   /**
    * Adds the clients of the names given (all when null, none when empty) to the collection given
    * and returns it.
    */
   public Collection getPreferenceClients(Collection result, Collection names, boolean useAbortList) throws WTException;

   public Collection getPreferenceDefinitions(Collection result) throws WTException;

   public Collection getPreferenceDefinitions(Collection result, Collection names) throws WTException;

   public Collection getPreferenceDefinitions(Collection result, Collection names, boolean useAbortList) throws WTException;

   /**
    * As getPreferenceDefinitions, keeping only the definitions whose visibility has a bit of the
    * mask given.
    */
   public Collection getPreferenceDefinitions(Collection result, Collection names, int visibilityMask, boolean useAbortList)
         throws WTException;

   /**
    * Links the definition to the category in the role named; false if it was linked already.
    */
   public boolean attachPreferenceDefinitionToPreferenceCategory(String definitionName, String categoryName, String roleType)
         throws WTException;

   /**
    * Puts into the map given, for each definition named, the collection of its instances that
    * bear on a value for the clients named in the container for the user (instanceType 0: of any
    * level), and returns the map.
    */
   public java.util.Map getPreferenceInstances(java.util.Map result, Collection definitionNames, Collection categoryNames,
         Collection clientNames, Integer instanceType, WTContainer container, WTUser user) throws WTException;

   /**
    * Deletes the definition's instances along with it; an unknown name does nothing.
    */
   public void deletePreferenceDefinition(String name) throws WTException;

   public void deletePreferenceCategory(String name) throws WTException;

   public void deletePreferenceClient(String name) throws WTException;

   /**
    * Makes the definition no longer available to the client.
    */
   public void deleteClientDefinitionLink(String definitionName, String clientName) throws WTException;

   public void deleteOrgContainerPreferenceInstance(String definitionName, String clientName, OrgContainer container) throws WTException;
}
