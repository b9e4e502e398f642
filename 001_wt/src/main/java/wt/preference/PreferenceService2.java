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

   public Object getValue(String definitionName, String clientName) throws WTException;

   public Object getValue(String definitionName, String clientName, WTContainer container) throws WTException;

   public Object getValue(String definitionName, WTContainer container, WTUser user) throws WTException;

   public Object getValue(WTUser user, String definitionName, String clientName) throws WTException;

   public Object getValue(String definitionName, String clientName, WTContainer container, WTUser user) throws WTException;

   public Object getValue(WTContainerRef containerRef, String definitionName, String clientName, WTUser user) throws WTException;

   public void setValue(String definitionName, Object value, WTUser user) throws WTException;

   public void setValue(String definitionName, Object value, Boolean locked) throws WTException;

   public void setValue(String definitionName, Object value, Boolean locked, WTContainer container) throws WTException;

   public void setValue(String definitionName, String clientName, Object value, Boolean locked) throws WTException;

   public void setValue(String definitionName, String clientName, Object value, WTUser user, String comments) throws WTException;

   public void setValue(String definitionName, String clientName, Object value, Boolean locked, String comments) throws WTException;

   public void setValue(String definitionName, String clientName, Object value, Boolean locked, OrgContainer container, String comments)
         throws WTException;

   public void setValue(String definitionName, String clientName, Object value, Boolean locked, WTContainer container, String comments)
         throws WTException;

   public PreferenceDefinition getPreferenceDefinition(String name) throws WTException;

   public PreferenceCategory getPreferenceCategory(String name) throws WTException;

   public PreferenceClient getPreferenceClient(String name) throws WTException;

   public PreferenceInstance getPreferenceInstance(String definitionName, String clientName) throws WTException;

   public PreferenceInstance getPreferenceInstance(String definitionName, String clientName, WTContainer container) throws WTException;

   public PreferenceInstance getPreferenceInstance(String definitionName, String clientName, WTContainer container, WTUser user)
         throws WTException;

   /**
    * The definitions in any of the categories named, for the clients named (all clients when
    * none is).
    */
   public Collection getPreferenceDefinitionsFromPreferenceCategories(Collection clientNames, Collection categoryNames) throws WTException;

   public PreferenceCategory createPreferenceCategory(String name, String parentName, String displayNameResource, String displayNameKey,
         String descriptionResource, String descriptionKey) throws WTException;

   public PreferenceClient createPreferenceClient(String name, String parentName, String displayNameResource, String displayNameKey,
         String descriptionResource, String descriptionKey) throws WTException;

   public PreferenceDefinition createPreferenceDefinition(String name, String categoryName, String displayNameResource,
         String displayNameKey, String descriptionResource, String descriptionKey, String fullDescriptionResource,
         String fullDescriptionKey, int visibility, String handler, String defaultValue) throws WTException;

   public PreferenceDefinition createPreferenceDefinition(String name, String displayNameResource, String displayNameKey,
         String descriptionResource, String descriptionKey, String fullDescriptionResource, String fullDescriptionKey, int visibility,
         String handler, String defaultValue, Boolean clientOverridable, String clientDelegate, String clientData, String defaultComment)
         throws WTException;

   /**
    * Makes the definition available to the client.
    */
   public void setClientDefinitionLink(String definitionName, String clientName) throws WTException;

   public void deleteSitePreferenceInstance(String definitionName, String clientName) throws WTException;

   public void deleteWTUserPreferenceInstance(String definitionName, String clientName, WTUser user) throws WTException;

   public void deleteWTContainerPreferenceInstance(String definitionName, String clientName, WTContainer container) throws WTException;
}
