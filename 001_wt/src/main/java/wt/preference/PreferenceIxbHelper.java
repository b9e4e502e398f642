package wt.preference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.org.WTUser;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * This class define IXB helper methods, constants which are used to establish IXB capabilities for preferences. 
 **/
public class PreferenceIxbHelper {

  private static final Logger logger = LogR.getLogger(PreferenceIxbHelper.class.getName());
  
  /**
   * Import priority for Preference Instance.
   */
  public static final int IMPORT_PRIORITY_PREFERENCE_INSTANCE = 55;
  
  /**
   * Validate the resource bundle and key elements
   * Throw exception if the key does not resolve to a message in the bundle
   */
  public static void validateNameResource(String resourceBundle, String resourceKey)
      throws WTException {
    // Validation runs only when both the bundle and the key are non-empty. Otherwise the method
    // returns without checking. A message that resolves to an empty string counts as unresolved.
    if (resourceBundle != null && resourceBundle.length() > 0
        && resourceKey != null && resourceKey.length() > 0) {
      String message =
          WTMessage.getLocalizedMessage(resourceBundle, resourceKey, (Object[]) null, null);
      if (message == null || message.length() == 0) {
        throw new WTException(
            preferenceResource.class.getName(),
            "INVALID_RESOURCEBUNDLE",
            new Object[] {resourceBundle, resourceKey });
      }
    }
  }

  /**
   * Validate the resource bundle and description key elements
   * Throw exception if the key does not resolve to a message in the bundle
   */

  public static void validateDescriptionResource(String resourceBundle,
      String resourceKey) throws WTException {
    boolean bContainsbundle = false;
    boolean bContainskey = false;
    if (resourceBundle != null && resourceBundle.length() > 0) {
      bContainsbundle = true;
    }
    if (resourceKey != null && resourceKey.length() > 0) {
      bContainskey = true;
    }
    // Both the bundle and the key must be present for the check to run. A missing one is accepted
    // silently.
    if (bContainsbundle && bContainskey) {

      String message =
          WTMessage.getLocalizedMessage(resourceBundle, resourceKey,
              (Object[]) null, null);
      if (message == null || message.length() == 0) {
        throw new WTException(preferenceResource.class.getName(),
            "INVALID_DESCRIPTION_RESOURCEBUNDLE",
            new Object[] { resourceBundle, resourceKey });
      }
    }
  }

  /**
   * Find a preference instance using business identity of the instance.
   * Instance is evaluated at the last level of condition building.
   * Evaluation of Name and Client happens at the first level.
   * Evaluation of Type happens at the second level.
   * The identity query returns true if:
   * preferedInstance1.clientName = db.prefInstance.clientName AND
   * preferedInstance1.preferenceDefinitionName = db.prefInstance.definitionName AND
   * preferedInstance1.containerPath = db.prefInstance.containerPath AND
   * preferedInstance1.userName = db.prefInstance.userName
   * OR
   * preferedInstance2.clientName = db.prefInstance.clientName AND
   * ..
   *
   * @param elements List of IxbElements
   *
   * @return A collection of ElementObjectPair containing passed elements paired with found instances
   *
   * @throws WTException
   */
  public static Collection<IxbHndHelper.ElementObjectPair> findPreferenceInstanceByBusinessIdentity(List<IxbElement> elements) throws WTException {
    boolean groupAdded = false;
    QuerySpec qs = new QuerySpec(PreferenceInstance.class);

    for (IxbElement element : elements) {

      //build condition for client
      String clientName = element.getValue("clientName");
      // An element whose client, definition, user or container cannot be resolved adds no
      // condition. It can only end up with a null pair.
      PreferenceClient prefClientFromBusinessIdentity = PreferenceHelper.service.getPreferenceClient(clientName);
      if (prefClientFromBusinessIdentity == null) {
        continue;
      }

      long clientId = prefClientFromBusinessIdentity.getPersistInfo().getObjectIdentifier().getId();
      SearchCondition clientIdWhereClause = new SearchCondition(PreferenceInstance.class, "clientReference.key.id", SearchCondition.EQUAL, clientId);

      //build condition for definition
      String prefDefName = element.getValue("name");
      PreferenceDefinition prefDefinitionName = PreferenceHelper.service.getPreferenceDefinition(prefDefName);
      if (prefDefinitionName == null) {
        continue;
      }
      Long definitionId = prefDefinitionName.getPersistInfo().getObjectIdentifier().getId();
      SearchCondition definitionIdWhereClause =
          new SearchCondition(PreferenceInstance.class, "thePreferenceDefinitionReference.key.id", SearchCondition.EQUAL, definitionId);

      //build condition for instance
      String userName = element.getValue("username");
      String containerPath = element.getValue("objectContainerPath");

      SearchCondition userIdWhereClause = null;
      SearchCondition containerIdWhereClause = null;
      SearchCondition sitelikeWhereClause = null;
      SearchCondition typeclauselikeWhereClause = null;

      // The scope comes from a username first, then a container path. A site scope is used only
      // when both are absent, and it then requires both the container and user references to be
      // null.
      if (userName != null) {
        WTUser user = PreferenceUtilityForExpImp.getUser(userName);
        if (user == null)
          continue;
        long userId = user.getPersistInfo().getObjectIdentifier().getId();
        userIdWhereClause = new SearchCondition(PreferenceInstance.class, "theWTUserReference.key.id", SearchCondition.EQUAL, userId);

      } else if (containerPath != null) {
        WTContainer wtContainerFromBusinessIdentity = null;
        WTContainerRef wtContainerRef = null;
        // A path that fails to resolve is treated like an unknown container: the element is
        // skipped instead of failing the whole batch.
        try {
          wtContainerRef = WTContainerHelper.service.getByPath(containerPath);
        } catch (WTException e) {
          continue;
        }
        if (wtContainerRef == null)
          continue;
        wtContainerFromBusinessIdentity = wtContainerRef.getReferencedContainer();
        long containerId = wtContainerFromBusinessIdentity.getPersistInfo().getObjectIdentifier().getId();
        containerIdWhereClause =
            new SearchCondition(PreferenceInstance.class, "theWTContainerReference.key.id", SearchCondition.EQUAL, containerId);

      } else {
        //Site
        sitelikeWhereClause = new SearchCondition(new ClassAttribute(PreferenceInstance.class, "theWTContainerReference.key.id"), SearchCondition.IS_NULL);
        typeclauselikeWhereClause = new SearchCondition(new ClassAttribute(PreferenceInstance.class, "theWTUserReference.key.id"), SearchCondition.IS_NULL);
      }

      // Each element contributes one parenthesised group. Groups after the first are joined with
      // OR, so one query covers the whole batch.
      if (groupAdded) {
        qs.appendOr();
      }
      groupAdded = true;
      qs.appendOpenParen();
      qs.appendWhere(clientIdWhereClause);
      qs.appendAnd();
      qs.appendWhere(definitionIdWhereClause);
      qs.appendAnd();
      if (userIdWhereClause != null) {
        qs.appendWhere(userIdWhereClause);
      } else if (containerIdWhereClause != null) {
        qs.appendWhere(containerIdWhereClause);
      } else {
        qs.appendWhere(sitelikeWhereClause);
        qs.appendAnd();
        qs.appendWhere(typeclauselikeWhereClause);
      }
      qs.appendCloseParen();
    }

    // Every input element gets exactly one pair, in input order. Elements skipped while building
    // the query still get a pair whose object is null.
    Collection<IxbHndHelper.ElementObjectPair> results = new ArrayList<IxbHndHelper.ElementObjectPair>();

    //Execute the query only when there are search criterions else return elementObject pair with object=null
    if (qs.getBindParameterCount() > 0) {
      QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
      for (IxbElement element : elements) {
        String clientName = element.getValue("clientName");
        String prefDefName = element.getValue("name");
        String containerPath = element.getValue("objectContainerPath");
        String userName = element.getValue("username");

        IxbHndHelper.ElementObjectPair pair = new IxbHndHelper.ElementObjectPair(element, null);
        // The same result set is scanned once per element, so it must be rewound each time.
        // Without the reset, later elements would see an exhausted cursor and get null pairs.
        qr.reset();
        while (qr.hasMoreElements()) {
          PreferenceInstance preferenceInstance = (PreferenceInstance) qr.nextElement();

          String name = preferenceInstance.getPreferenceDefinition().getName();
          String client = preferenceInstance.getClient().getName();
          String container = null;
          String user = null;
          // The container path is computed whenever the instance has a container. Otherwise the
          // instance's user name is read instead. The scope checks in the match below then compare
          // both sides.
          if (preferenceInstance.getWTContainer() != null) {
            container =
                WTContainerHelper.getPath(WTContainerRef.newWTContainerRef(preferenceInstance.getWTContainer()));
          } else if (preferenceInstance.getWTUser() != null) {
            user = preferenceInstance.getWTUser().getName();
          }

          // A scope matches when both sides are null or both are equal non-null strings. An
          // element with a username matches only an instance of that same user. An element with
          // neither value matches only an instance where no container path or user name was read.
          if (prefDefName.equals(name) && clientName.equals(client) &&
              ( !(containerPath != null || container != null) || (containerPath != null && containerPath.equals(container))) &&
              ( !(userName != null || user != null) || (userName != null && userName.equals(user)))) {
            //Match found. Add to pair and do not continue further
            pair.object = preferenceInstance;
            if (logger.isDebugEnabled()) {
              logger.debug("Preference instance found by business ID : " + preferenceInstance.toString());
            }
            // Only the first matching instance in result order is paired with the element.
            break;
          }
        }
        results.add(pair);
      }

    } else {
      //populate results with all null object pairs
      for (IxbElement element : elements) {
        IxbHndHelper.ElementObjectPair pair = new IxbHndHelper.ElementObjectPair(element, null);
        results.add(pair);
      }
    }

    return results;
  }

  
  /**
   * Links a common definition to a client. There is an association between both the objects called as PreferenceClientDefinition. 
   * @param pairs List of pairs whose objects are PreferenceClientDefinition objects.
   * @return the same list of pairs, where each pair has the persisted link. 
   * @exception WTException
   * */
  public static List<IxbHndHelper.ElementObjectPair> createPreferenceClientDefinitionLinks(List<IxbHndHelper.ElementObjectPair> pairs)
      throws WTException {
    for (IxbHndHelper.ElementObjectPair pair : pairs) {
      // Each pair's object must be a PreferenceClientDefinition, or the cast fails. The object is
      // replaced with the stored link.
      PreferenceClientDefinition prefClientDef = (PreferenceClientDefinition) pair.object;

      PreferenceDefinition def = prefClientDef.getDefinition();
      PreferenceClient client = prefClientDef.getClient();

      // The return value is true only when a new link was made. Either way the link is read back
      // below, so the pair always ends up holding the persisted link rather than the imported one.
      boolean createdNow =
          PreferenceHelper.service.setClientDefinitionLink(def.getName(), client.getName());
      if (logger.isDebugEnabled()) {
        if (createdNow) {
          logger.debug("PreferenceClientDefinitionLink created between definition " + def.getName() + " and client " + client.getName());
        } else {
          logger.debug("PreferenceClientDefinitionLink already exist between definition " + def.getName() + " and client " + client.getName());
        }
      }
      PreferenceClientDefinition plink = getclientDefinitionLink(def, client);
      pair.object = plink;

    }
    return pairs;
  }

  private static PreferenceClientDefinition getclientDefinitionLink(PreferenceDefinition def, PreferenceClient client) throws WTException {
    QuerySpec qs = new QuerySpec(PreferenceClientDefinition.class);

    long definitionId = def.getPersistInfo().getObjectIdentifier().getId();
    SearchCondition definitionIdWhereClause =
        new SearchCondition(PreferenceClientDefinition.class, "roleBObjectRef.key.id", SearchCondition.EQUAL, definitionId);
    qs.appendWhere(definitionIdWhereClause);
    qs.appendAnd();
    long clientId = client.getPersistInfo().getObjectIdentifier().getId();
    SearchCondition clientIdWhereClause =
        new SearchCondition(PreferenceClientDefinition.class, "roleAObjectRef.key.id", SearchCondition.EQUAL, clientId);
    qs.appendWhere(clientIdWhereClause);
    QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
    // Returns the first link found for this client and definition pair.
    return (PreferenceClientDefinition) qr.nextElement();
  }

  /**
   * Returns the string value to be stored in the string value attribute of the exchange datatype. 
   * If the instance is a user preference, the user name is stored in the string value attribute.
   * If the instance is a container, the container name is stored.
   * If the instance is a site, the exchange name is stored. 
   */
  public static String getStringValueOfInstanceType(PreferenceInstance prefInstance)
      throws WTException {
    // A user instance yields the user name, and a container instance yields the container name. An
    // instance with neither is a site instance and yields the exchange container's name.
    if (prefInstance == null)
      return null;
    if (prefInstance.getWTUser() != null) { //User instance
      return prefInstance.getWTUser().getName();
    } else if (prefInstance.getWTContainer() != null) { //Container instance
      return prefInstance.getWTContainer().getName();
    }
    //Site instance
    WTContainerRef exchangeRef = WTContainerHelper.getExchangeRef();
    WTContainer exchange = exchangeRef.getReferencedContainer();
    return exchange.getName();
  }

  /**
   * Create or update a MultiValuedPreferenceInstance using one of the following methods:
   * PreferenceHelper.service.setValue(defName, clientName, value, user, comment);
   * or
   * PreferenceHelper.service.setValue(defName, clientName, value, isLocked, container, comment);
   * or
   * PreferenceHelper.service.setValue(defName, clientName, value, isLocked, comment);
   *
   * @param objects Collection of MultiValuedPreferenceInstance objects
   *
   * @return List containing the created MultiValuedPreferenceInstance objects matching the provided ones.
   *
   * @throws WTException
   */
  public static WTList createOrUpdateMultiValuePreferenceInstance(Collection<MultiValuedPreferenceInstance> objects)
      throws WTException {
    WTList createdInstances = new WTArrayList();
    for (MultiValuedPreferenceInstance multiInstance : objects) {
      //find preference definition
      PreferenceInstance singleValuedprefInstance = multiInstance.getPreferenceInstance();
      // The definition is taken from the single-valued instance that the multi-valued instance
      // belongs to.
      PreferenceDefinition prefDef = (PreferenceDefinition) singleValuedprefInstance.getPreferenceDefinitionReference().getObject();

      try {
        //get and prepare the desired preference value handler for the preference definition
        PreferenceValueHandler prefhandler = prefDef.theHandler();

        //store the value part of the instance in a set to be passed to service method
        Set values = new HashSet();
        // The multi-valued instance itself is passed as the value, wrapped in a one-element set.
        values.add(multiInstance);

        //get other information required for creating value 
        WTContainer container = singleValuedprefInstance.getWTContainer();
        WTUser user = singleValuedprefInstance.getWTUser();
        Boolean locked = singleValuedprefInstance.getLocked();
        String comment = singleValuedprefInstance.getComments();
        PreferenceClient xmlPrefClient = (PreferenceClient) singleValuedprefInstance.getClientReference().getObject();

        Collection newInstances = createMultiValuePreferenceInstanceInternal(prefDef, prefhandler, container, user, xmlPrefClient, values, locked, comment, singleValuedprefInstance);

        //Check which instance corresponds to the passed instance
        Iterator newInstancesIterator = newInstances.iterator();
        while (newInstancesIterator.hasNext()) {
          MultiValuedPreferenceInstance newInstance = (MultiValuedPreferenceInstance) newInstancesIterator.next();

          // An instance is kept only if it has both the same value key and the same object id as
          // the passed one. Passed instances without such a match add nothing, so the returned
          // list can be shorter than the input.
          Long prev_id = multiInstance.getPersistInfo().getObjectIdentifier().getId();
          Long current_id = newInstance.getPersistInfo().getObjectIdentifier().getId();

          if (multiInstance.getValueKey().equals(newInstance.getValueKey()) && current_id.equals(prev_id)) {

            createdInstances.add(newInstance);
            if (logger.isDebugEnabled()) {
              logger.debug("Following MultiValuedPreferenceInstance created successfully." + newInstance.toString());
            }
          }
        }

      } catch (WTPropertyVetoException wtpe) {
        // Property veto failures are rethrown as WTException so callers handle a single exception
        // type.
        throw new WTException(wtpe);
      }
    }
    return createdInstances;
  }

  /**
   *
   * Creates new preference values for preference definition
   * @param prefDef the associated preference definition
   * @param prefhandler the handler for the perforence definition
   * @param container the containet
   * @param user the user
   * @param client the client
   * @param value the preference objects to be set
   * @param locked the locked flag
   * @param comment the comment
   * @param singleValuePrefInstance the single value preferenc instance
   *
   * @return	the multi valued preference instances of the single value preference instance.
   * @throws WTException	preference instance creation failed.
   *
   **/
  private static HashSet<MultiValuedPreferenceInstance> createMultiValuePreferenceInstanceInternal(PreferenceDefinition prefDef, PreferenceValueHandler prefhandler, WTContainer container, WTUser user, PreferenceClient client,
      Object value, Boolean locked, String comment, PreferenceInstance singleValuePrefInstance)
      throws WTException {

    // A null comment is stored as an empty string.
    if (comment == null) {
      comment = "";
    }

    String prefClientName;
    // When no client is given, the fixed default client name is used.
    if (client == null) { //No client given, use the default client
      prefClientName = "WINDCHILL";
    } else {
      prefClientName = client.getName();
    }
    String prefDefName = prefDef.getName();
    // Scope precedence is user, then container, then site. The locked flag is not passed for user
    // values.
    if (user != null) { //Of type User
      PreferenceHelper.service.setValue(prefDefName, prefClientName, value, user, comment);
    } else if (container != null) { //Of type Container
      PreferenceHelper.service.setValue(prefDefName, prefClientName, value, locked, container, comment);
    } else { //Of type Site
      PreferenceHelper.service.setValue(prefDefName, prefClientName, value, locked, comment);
    }

    // All multi-valued instances of the single-valued instance are read back, not only the one
    // just set.
    WTCollection objectIdentifiers = new WTArrayList();
    objectIdentifiers.add(singleValuePrefInstance);
    HashSet preferenceValueReferences = (HashSet) PreferenceHelper.service.getMultiValuedPreferenceInstances(objectIdentifiers);

    return preferenceValueReferences;

  }

  /**
   * Create new link between Preference node and a category.
   * Parent category is also provided. It is used to populate category link type on link.
   *
   * @param pairs List of ElementObjectPair of a PreferenceCategoryDefinition with information of new category, preference definition and category link type.
   *
   * @return Created list of PreferenceCategoryDefinition objects.
   *
   * @throws WTException
   */
  public static WTList createOrUpdatePreferenceCategoryDefinition(List<IxbHndHelper.ElementObjectPair> pairs) throws WTException {
    WTList results = new WTArrayList();
    if (pairs == null || pairs.isEmpty()) {
      return results;
    }
    
    for (IxbHndHelper.ElementObjectPair pair : pairs) {
      // Each pair's object must be a PreferenceCategoryDefinition. It is replaced with the stored
      // link found after attaching.
      PreferenceCategoryDefinition prefCatDef = (PreferenceCategoryDefinition) pair.object;

      PreferenceDefinition def = prefCatDef.getDefinition();
      PreferenceCategory category = prefCatDef.getCategory();

      boolean createdNow =
          PreferenceHelper.service.attachPreferenceDefinitionToPreferenceCategory(def.getName(), category.getName(), prefCatDef.getCategoryRoleType().toString());
      PreferenceCategoryDefinition newPrefCatDef =
          getPreferenceCategoryDefinition(def.getName(), category.getName(), prefCatDef.getCategoryRoleType().toString());
      pair.object = newPrefCatDef;
      results.add(newPrefCatDef);

      if (logger.isDebugEnabled()) {
        if (createdNow) {
          logger.debug("PreferenceCategoryDefinition created between definition " + def.getName() + " and category " + category.getName());
        } else {
          logger.debug("PreferenceClientDefinitionLink already exist between definition " + def.getName() + "and category " + category.getName());
        }
      }

    }
    return results;
  }

  private static PreferenceCategoryDefinition getPreferenceCategoryDefinition(String prefDefinitionName, String prefCategoryName, String categoryRoleType)
      throws WTException {
    PreferenceCategoryDefinition preferenceCategoryDefinition = null;
    QuerySpec qs = new QuerySpec();
    int link = qs.appendClassList(PreferenceCategoryDefinition.class, true);
    int pca = qs.appendClassList(PreferenceCategory.class, false);
    int pda = qs.appendClassList(PreferenceDefinition.class, false);

    SearchCondition sca = new SearchCondition(PreferenceDefinition.class, "name", SearchCondition.EQUAL, prefDefinitionName, false);
    qs.appendWhere(sca, new int[] {pda });
    qs.appendAnd();
    SearchCondition sca3 = new SearchCondition(PreferenceCategory.class, "name", SearchCondition.EQUAL, prefCategoryName);
    qs.appendWhere(sca3, new int[] {pca });
    qs.appendAnd();
    SearchCondition sca4 =
        new SearchCondition(PreferenceCategoryDefinition.class, "roleBObjectRef.key.id", PreferenceCategory.class, "thePersistInfo.theObjectIdentifier.id");
    qs.appendWhere(sca4, new int[] {link, pca });
    qs.appendAnd();
    SearchCondition sca5 =
        new SearchCondition(PreferenceCategoryDefinition.class, "roleAObjectRef.key.id", PreferenceDefinition.class, "thePersistInfo.theObjectIdentifier.id");
    qs.appendWhere(sca5, new int[] {link, pda });
    qs.appendAnd();
    SearchCondition sca6 =
        new SearchCondition(PreferenceCategoryDefinition.class, "categoryRoleType", SearchCondition.EQUAL, categoryRoleType);
    qs.appendWhere(sca6, new int[] {link, pda });
    QueryResult qResult = PersistenceHelper.manager.find((StatementSpec) qs);
    // Collecting into a WTHashSet collapses duplicate rows. The first element of the set is then
    // returned. The result is null when nothing matched.
    if (qResult.hasMoreElements()) {
      WTCollection allObjects = new WTHashSet();
      allObjects.addAll(qResult);
      Iterator iterator = allObjects.persistableIterator();
      preferenceCategoryDefinition = (PreferenceCategoryDefinition) iterator.next();
    }
    return preferenceCategoryDefinition;
  }

  /**
   * Retrieve a list of PreferenceClient objects conforming with the server level business identity from a list of IxbElements.
   * Elements not tagged PreferenceClient carry the client name in their clientName element.
   *
   * @param elements List of IxbElement objects containing a PreferenceClient information
   *
   * @return List of ElementObjectPair for found preference objects.
   *
   * @throws WTException
   */
  public static Collection<IxbHndHelper.ElementObjectPair>getPreferenceClients(List<IxbElement> elements, Importer importer) throws WTException {
    List<IxbHndHelper.ElementObjectPair> newList = new ArrayList<IxbHndHelper.ElementObjectPair>();
    // A null or empty input returns an empty list without querying.
    if (elements == null || elements.isEmpty()) {
      return newList;
    }
    
    List<String> names = new ArrayList<String>();
    if (elements != null) {
      for (IxbElement element : elements) {
        String name = null;
        // A PreferenceClient element holds the name in its name child. Any other element holds it
        // in its clientName child.
        if (element.getTag().equals("PreferenceClient")) {
          IxbElement e = element.getElement("name");
          name = e.getValue();
        } else {
          name = element.getElement("clientName").getValue();
        }
        names.add(name);
      }

      List<PreferenceClient> persistableList = new ArrayList<PreferenceClient>();
      PreferenceHelper.service.getPreferenceClients(persistableList, names, false);

      if (!persistableList.isEmpty()) {
        // The map is keyed by client name, so elements naming the same client share one object.
        // Names that were not found give a null pair.
        Map<String, PreferenceClient> bins = new HashMap<String, PreferenceClient>();
        for (PreferenceClient pref : persistableList) {
          bins.put(pref.getName(), pref);
          logger.info("Preference client found with business identity" + pref.getName());
        }

        for (IxbElement element : elements) {
          String name = null;
          if (element.getTag().equals("PreferenceClient")) {
            IxbElement e = element.getElement("name");
            name = e.getValue();
          } else {
            name = element.getElement("clientName").getValue();
          }
          PreferenceClient pclient = bins.get(name);
          newList.add(new IxbHndHelper.ElementObjectPair(element, pclient));

        }
      } else { // populate with all null object pairs
        for (IxbElement element : elements) {
          newList.add(new IxbHndHelper.ElementObjectPair(element, null));
        }
      }

    }

    return newList;
  }
  
  /**
   * Retrieve a list of PreferenceCategory objects conforming with the server level business identity from a list of IxbElements.
   * LinkPreferenceCategoryDefinition elements carry the category name in their categoryName value.
   *
   * @param elements List of IxbElement objects containing a PreferenceCategory information
   *
   * @return List of ElementObjectPair for found preference objects.
   *
   * @throws WTException
   */
  public static Collection<IxbHndHelper.ElementObjectPair>getPreferenceCategories(List<IxbElement> elements, Importer importer) throws WTException {
    logger.info("ExpImpForPreferenceCategory:findObjectByBusinessIdentity - start");
    List<IxbHndHelper.ElementObjectPair> newList = new ArrayList<IxbHndHelper.ElementObjectPair>();
    // A null or empty input returns an empty list without querying.
    if (elements == null || elements.isEmpty()) {
      return newList;
    }
    
    List<String> names = new ArrayList<String>();
    if (elements != null) {
      for (IxbElement element : elements) {
        String name = null;
        // Link elements name the category in categoryName. Other elements use name.
        if (element.getTag().equals("LinkPreferenceCategoryDefinition")) {
          name = element.getValue("categoryName");
          names.add(name);
        } else {
          name = element.getValue("name");
          names.add(name);
        }
      }

      List<PreferenceCategory> persistableList = new ArrayList<PreferenceCategory>();
      PreferenceHelper.service.getPreferenceCategories(persistableList, names, false);

      // Categories are matched back to elements by name. Elements whose name was not found are
      // paired with null.
      if (!persistableList.isEmpty()) {
        Map<String, PreferenceCategory> bins = new HashMap<String, PreferenceCategory>();
        for (PreferenceCategory pref : persistableList) {
          bins.put(pref.getName(), pref);
          logger.info("Preference category found with business identity" + pref.getName());
        }
        for (IxbElement element : elements) {
          String name = null;
          if (element.getTag().equals("LinkPreferenceCategoryDefinition")) {
            name = element.getValue("categoryName");
          } else {
            name = element.getValue("name");
          }

          PreferenceCategory category = bins.get(name);
          newList.add(new IxbHndHelper.ElementObjectPair(element, category));
        }
      } else { // populate with all null object pairs
        for (IxbElement element : elements) {
          newList.add(new IxbHndHelper.ElementObjectPair(element, null));
        }
      }
    }
    return newList;
  }
  
  /**
   * Delete preference instance.
   *
   * @param objects List of objects to be deleted.
   *
   * @throws WTException
   */
  public static void deleteInstances(List<Persistable> objects) throws WTException {
    logger.info("PreferenceIxbHelper:deleteInstances - start");
    
    // The delete scope is chosen by container first, then user, then site. This is the reverse of
    // the user-first order used when values are created.
    if (objects == null || objects.size()==0)
      return;
    
    for (Persistable obj : objects) {
      PreferenceInstance instance = (PreferenceInstance) obj;
      // The cast requires every object to be a PreferenceInstance.
      String defName = instance.getPreferenceDefinition().getName();
      String clientName = instance.getClient().getName();
      if (instance.getWTContainer() != null) {
        PreferenceHelper.service.deleteWTContainerPreferenceInstance(defName, clientName, instance.getWTContainer());
      } else if (instance.getWTUser() != null) {
        PreferenceHelper.service.deleteWTUserPreferenceInstance(defName, clientName, instance.getWTUser());
      } else {
        PreferenceHelper.service.deleteSitePreferenceInstance(defName, clientName);
      }
      if (logger.isDebugEnabled()){
        logger.debug("Preference instance with definition " + defName + " and client " + clientName + " deleted from system.");
      }
    }
    logger.info("PreferenceIxbHelper:deleteInstances - end");
  }
  
  /**
   * Reorder Category hierarchy (PreferenceCategories named list) in order to have parent categories included before children.
   * @param listPrefCatg 
   * @return listPrefCatg list of preference categories
   */
  public static ArrayList<PreferenceCategory> prefCategoriesListOrderByParent(ArrayList<PreferenceCategory> listPrefCatg) {
    
      // Sorts in place and returns the same list. Each pass swaps an entry with the first later
      // entry whose name equals its parent's name. Repeating the pass once per element lets
      // multi-level chains settle. Example: [C, B, A], where C's parent is B and B's parent is A.
      // Pass one gives [B, C, A]. Pass two gives [A, C, B] and then [A, B, C]. Names are compared
      // with Objects.equals, so null names do not throw. The fixed pass count bounds the work even
      // if parent links form a cycle, but the cost is cubic in the list size.
      for (int i=0; i<listPrefCatg.size();i++){
          for (int j=0; j<listPrefCatg.size(); j++){
              PreferenceCategory prefCatgPotentialParent = listPrefCatg.get(j).getParentPreferenceCategory();
              if (prefCatgPotentialParent != null){
                  for (int k = j+1; k<listPrefCatg.size(); k++){
                      PreferenceCategory parent = prefCatgPotentialParent;
                      if (Objects.equals(parent.getName(), listPrefCatg.get(k).getName())){
                          PreferenceCategory child = listPrefCatg.get(k);
                          listPrefCatg.set(k, listPrefCatg.get(j));
                          listPrefCatg.set(j, child);
                          break;
                      }
                  }
              }
          }
      }
      return listPrefCatg;
  }

  /**
   * Get the preference clients by name, returned in the order of the given names
   * @param result
   * @param clientNames
   * @param useAbortList
   * @throws WTException
   */
  public static void getPreferenceClients(List<PreferenceClient> result, List<String> clientNames, boolean useAbortList) throws WTException {
    // The service result is re-keyed by name and rebuilt in the order of the given names. The list
    // then has one entry per name. A name with no client gives a null entry, and a repeated name
    // repeats the same client.
    PreferenceHelper.service.getPreferenceClients(result, clientNames, useAbortList);
    Map preferenceClientMap = new HashMap();
    PreferenceClient client = null;
    for (int i = 0; i < result.size(); i++) {
      client = result.get(i);
      preferenceClientMap.put(client.getName(), client);
    }

    result.clear();
    for (int i = 0; i < clientNames.size(); i++) {
      client = (PreferenceClient)preferenceClientMap.get(clientNames.get(i));
      result.add(client);
    }

  }

  /**
   * Get the preference category searching by name, returned in the order of the given names
   * @param result
   * @param listNames
   * @param useAbortList
   * @throws WTException
   */
  public static void getPreferenceCategories(List<PreferenceCategory> result, List<String> listNames, boolean useAbortList) throws WTException {
    // The list is rebuilt in the order of listNames, one entry per name. Unknown names give null
    // entries.
    PreferenceHelper.service.getPreferenceCategories(result, listNames, useAbortList);
    Map preferenceCategoryMap = new HashMap();
    PreferenceCategory category = null;
    for (int i = 0; i < result.size(); i++) {
      category = result.get(i);
      preferenceCategoryMap.put(category.getName(), category);
    }

    result.clear();
    for (int i = 0; i < listNames.size(); i++) {
      category = (PreferenceCategory)preferenceCategoryMap.get(listNames.get(i));
      result.add(category);

    }

  }

  /**
   * This method get the BAC attributes from Object and populated this values in IXBElement
   */  
  public static IxbElement setBACInfo(IxbElement newElement, Object object, Exporter exporter) throws WTException {
    // The object identifier and persistence stamps are added only for BAC exports. Otherwise the
    // element is returned unchanged.
    if (!BACIXBHelper.isBAC(exporter)) {
      return newElement;
    }

    Persistable persistable = (Persistable)object;
    newElement.addValue("ObjectID/localId", persistable.getPersistInfo().getObjectIdentifier().toString() );
    newElement.addValue("BACInfo/createStamp", persistable.getPersistInfo().getCreateStamp().toString() );
    newElement.addValue("BACInfo/modifyStamp", persistable.getPersistInfo().getModifyStamp().toString() );
    newElement.addValue("BACInfo/updateCount", persistable.getPersistInfo().getUpdateCount() );

    return newElement;
  }
}
