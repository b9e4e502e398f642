/*
 * Runs attribute-based searches on persistent objects. Each public search overload either calls
 * its protected _search counterpart directly on the method server or forwards the call there
 * through RemoteMethodServer. On the server the criteria become a QuerySpec (create_query_spec)
 * or, when search expressions are given, a QueryBuilder specification. Version criteria chosen
 * from searchFilter are added, plus optional master, container and hidden-object restrictions; the
 * query runs, a config spec reduces the result with access enforcement off, and the requested
 * attributes are inflated. searchFilter is the only instance state and the only value
 * externalized.
 */
package wt.query;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import wt.access.NotAuthorizedException;
import wt.admin.AdminDomainRef;
import wt.admin.DomainReferenceSearch;
import wt.change2.Changeable2ConfigSpec;
import wt.clients.beans.query.WTBusinessInfo;
import wt.content.DataFormatReferenceSearch;
import wt.fc.CachedObjectReference;
import wt.fc.EnumeratedType;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReferenceSearchValue;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.folder.CabinetReferenceSearch;
import wt.inf.container.ContainerSpec;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerReferenceSearch;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleTemplateReferenceSearch;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReferenceSearch;
import wt.pds.PDSObjectInput;
import wt.query.specification.AttributeSearchExp;
import wt.query.specification.AttributeValueCriteria;
import wt.query.specification.BinaryOperator;
import wt.query.specification.DefaultClassSearchSpec;
import wt.query.specification.DefaultCriteriaSpecification;
import wt.query.specification.DefaultSearchSpecification;
import wt.query.specification.LatestIterationExp;
import wt.query.specification.NaryOperator;
import wt.query.specification.OperatorType;
import wt.query.specification.QueryBuilder;
import wt.query.specification.SearchExpression;
import wt.query.specification.UnaryOperator;
import wt.query.specification.UnaryValue;
import wt.sandbox.SandboxHelper;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.TeamDistributionListReferenceSearch;
import wt.team.TeamReferenceSearch;
import wt.team.TeamTemplateReferenceSearch;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStandardBooleanFormat;
import wt.util.WTStandardDateFormat;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionIdentifier;
import wt.vc.VersionIdentifierSearch;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;
import wt.vc.config.MultipleLatestConfigSpec;
import wt.vc.views.ViewReferenceSearch;

/**
 * Performs searches on persistent data. Searches run on the method server; client calls
 * are forwarded there through the RemoteMethodServer.
 * <p/>
 * The search criteria are passed as a Vector of AttributeSearchSpecification objects,
 * optionally completed by additional search conditions, search expressions and
 * container restrictions. The version filter set through setSearchFilter() decides
 * which iterations of iterated classes are returned.
 */

public class SearchTask implements wt.method.RemoteAccess, Externalizable {
  /**
   * Resource bundle for the WTException messages raised in getSearchSpecification and
   * create_query_spec, which all use key "26".
   */
  private static final String RESOURCE = "wt.query.queryResource";
  /**
   * Fully qualified class name, used in the initializer error text, in the InvalidClassException
   * message and as the owner in the searchFilter veto's PropertyDisplayName.
   */
  private static final String CLASSNAME = SearchTask.class.getName();
  //-----------------------------------------------------------------------------------

  /**
   * Version filter for iterated classes: LATEST, ALL_VERSIONS or CHANGEABLE_VERSIONS.
   */
  private String searchFilter;


  /**
   * Read from wt.query.masterAccess, default false. When true and the searched class is a Mastered
   * subtype, addMasterAccessControl joins the query to latest iterations and
   * masterAccessProcessResult reduces the rows to distinct masters. Only the QuerySpec searches
   * without additional conditions do this; the other overloads merely log the flag when verbose.
   */
  private static final boolean MASTER_ACCESS;

  /**
   * ************* ContainerSearchFilter Constants **************************
   */
  public static final String LATEST = "LATEST";

  /**
   * Selects MultipleLatestConfigSpec, the same spec chosen when searchFilter is null or holds any
   * text that matches none of the three constants.
   */
  public static final String ALL_VERSIONS = "ALL_VERSIONS";

  /**
   * Selects Changeable2ConfigSpec. Matching uses String.equals, so "changeable_versions" in lower
   * case falls to the default MultipleLatestConfigSpec.
   */
  public static final String CHANGEABLE_VERSIONS = "CHANGEABLE_VERSIONS";
  //-----------------------------------------------------------------------------------

  private static final boolean VERBOSE;
  /**
   * True inside the method server. Every public search tests it to choose between a direct _search
   * call and a remote invoke of the same overload.
   */
  static final boolean SERVER = wt.method.RemoteMethodServer.ServerFlag;

  /**
   * Resource bundle used with key "0" and the method name to wrap failures of the remote invoke.
   */
  private static final String FC_RESOURCE = "wt.fc.fcResource";
  /**
   * Java serialization class version; the layout written by writeExternal is tracked separately by
   * EXTERNALIZATION_VERSION_UID.
   */
  static final long serialVersionUID = 1;
  /**
   * Written as the first long of the externalized form. readVersion compares the long it reads
   * against this value to pick the reader for the rest of the stream.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 9117040236114540815L;
  /**
   * The only earlier stream marker readOldVersion accepts; that format holds the same single
   * searchFilter object as the current one.
   */
  protected static final long OLD_FORMAT_VERSION_UID = 5501129241298860304L;

  /**
   * Compared by identity with a property's type in getSearchSpecification to choose a
   * DomainReferenceSearch.
   */
  public static final Class ADRefTYPE = AdminDomainRef.class;

  /**
   * Introspection information for the Master class.
   */
  private static final ClassInfo MASTER;

  /**
   * The escape character to use with wildcard values in a LIKE expression.
   */
  private static final char WILDCARD_ESCAPE;

  /**
   * Value of the wt.inf.container.onDemand property.
   */
  public static final boolean ON_DEMAND_PRP;

  /**
   * Restrict search to the user presentation organization only, or not
   */
  private static final boolean SEARCH_RESTRICT;

  static {
    // All final statics are assigned inside this try. Any failure is printed and rethrown as
    // ExceptionInInitializerError, so the class cannot be used without its properties.
    try {
      WTProperties props = WTProperties.getLocalProperties();
      VERBOSE = props.getProperty("wt.query.verbose", false);
      // Introspection info for Mastered; every server search tests it with isSuperclassOf to
      // decide whether master access control applies.
      MASTER = WTIntrospector.getClassInfo(Mastered.class);
      MASTER_ACCESS = props.getProperty("wt.query.masterAccess", false);
      // Only the first character of the property is kept (default "/"); create_query_spec appends
      // it as the escape option of LIKE and NOT LIKE conditions.
      WILDCARD_ESCAPE = props.getProperty("wt.query.escapeWildCard", "/").charAt(0);
      // Both this flag and SEARCH_RESTRICT must be true for updateOrgContainerSearchScope to do
      // anything.
      ON_DEMAND_PRP = props.getProperty("wt.inf.container.onDemand", false);
      // Read from wt.inf.container.localSearchRestrict, default false; the second gate in
      // updateOrgContainerSearchScope.
      SEARCH_RESTRICT = props.getProperty("wt.inf.container.localSearchRestrict", false);
    } catch (Throwable t) {
      (System.err).println(CLASSNAME + ": Error reading wt.query.* properties");
      t.printStackTrace(System.err);
      throw new ExceptionInInitializerError(t);
    }
  }


  /**
   * writeExternal : Write Externalizable data to stream
   */
  public void writeExternal(ObjectOutput out) throws java.io.IOException {
    // The marker must come first: readExternal reads this long before anything else and dispatches
    // on it.
    out.writeLong(EXTERNALIZATION_VERSION_UID);
    // searchFilter may be null; the null is written and read back unchanged.
    out.writeObject(searchFilter);
  }

  /**
   * Reads the marker long and hands it to readVersion with persist and rebuild both false.
   */
  public void readExternal(ObjectInput in)
      throws java.io.IOException, java.lang.ClassNotFoundException {
    readVersion(this, in, in.readLong(), false, false);
  }

  /**
   * A current-format marker reads the current layout directly. Any other marker goes to
   * readOldVersion, which throws InvalidClassException unless it is OLD_FORMAT_VERSION_UID. The
   * boolean result is passed back to the caller.
   */
  protected boolean readVersion(SearchTask searchTask, ObjectInput in, long serialVersionUID,
                                boolean persist, boolean rebuild)
      throws IOException, ClassNotFoundException {
    long svUID = serialVersionUID;
    if (svUID == EXTERNALIZATION_VERSION_UID) {
      // The current reader only reads searchFilter; the UID and flag arguments do not affect what
      // it reads.
      return readVersion9117040236114540815L(in, svUID, rebuild);
    }
    // Returns true for the accepted old format; unknown markers never get past this call.
    boolean noUpgradeRequired = readOldVersion(in, svUID, persist, rebuild);
    // An old-format object read from a PDSObjectInput stream asks EvolvableHelper to rewrite the
    // stored blob, so it can be stored in the current format; other streams get no such request.
    if (in instanceof PDSObjectInput) {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return noUpgradeRequired;
  }

  private boolean readOldVersion(ObjectInput in, long serialVersionUID, boolean persist,
                                 boolean rebuild)
      throws IOException, ClassNotFoundException {

    // Only an exact OLD_FORMAT_VERSION_UID match is readable. Its layout is identical to the
    // current one: one String object.
    long oldUID = serialVersionUID;
    boolean noUpgradeRequired = true;
    if (oldUID == OLD_FORMAT_VERSION_UID) {
      this.searchFilter = (String) in.readObject();
      return noUpgradeRequired;
    }
    // Names both markers in the message so a stream from an unknown format can be identified.
    throw new InvalidClassException(CLASSNAME,
        "Local class not compatible: stream classdesc "
        + "externalizationVersionUID=" + oldUID +
        " local class externalizationVersionUID=" +
        EXTERNALIZATION_VERSION_UID);
  }

  /**
   * getSearchFilter : Get the filter which is used for search restriction
   */
  public String getSearchFilter() {
    return searchFilter;
  }

  /**
   * setSearchFilter : Set the filter to use for search restriction.
   */
  public void setSearchFilter(String filter) throws WTPropertyVetoException {
    // Validation runs before assignment, so a vetoed value leaves the previous filter in place.
    searchFilterValidate(filter);
    searchFilter = filter;
  }


  private void searchFilterValidate(String filter) throws WTPropertyVetoException {
    // A null filter always passes and makes iterated searches use MultipleLatestConfigSpec.
    if (filter != null) {
      // Lengths up to 200 pass. A 201-character filter raises a veto carrying the property display
      // name, the limit "200", and a PropertyChangeEvent holding the old and new values.
      if (filter.length() > 200) {
        Object objs[] = {new PropertyDisplayName(CLASSNAME, "searchFilter"), "200"};
        throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", objs,
            new PropertyChangeEvent(this, "searchFilter", searchFilter, filter));
      }
    }
  }

  /**
   * search : Performs a search with the currently defined search criteria.
   */
  public QueryResult search(Class searchClass, Vector searchSpecVector, Vector attributes,
                            String localePreference)
      throws WTException {

    // On the server the work is done in-process, with no serialization of arguments or result.
    if (SERVER) {
      return _search(searchClass, searchSpecVector, attributes, localePreference);
    }

    try {
      // The parameter types must match this overload's signature exactly, because the remote call
      // looks up "search" by name and these types on the target. This task is the target, and
      // writeExternal sends only searchFilter.
      Class[] types = {Class.class, Vector.class, Vector.class, String.class};
      Object[] args = {searchClass, searchSpecVector, attributes, localePreference};
      return (QueryResult) wt.method.RemoteMethodServer.getDefault().invoke("search", null, this, types, args);
    } catch (java.lang.reflect.InvocationTargetException e) {
      // A WTException raised on the server is rethrown unchanged so callers see the original
      // message; any other cause is wrapped with FC_RESOURCE key "0" and the method name.
      Throwable t = e.getTargetException();
      if (t instanceof WTException) {
        throw (WTException) t;
      } else {
        Object[] args = {"search"};
        throw new WTException(t, FC_RESOURCE, "0", args);
      }
    } catch (java.rmi.RemoteException e) {
      // Transport failures are wrapped the same way as non-WTException server failures.
      Object[] args = {"search"};
      throw new WTException(e, FC_RESOURCE, "0", args);
    }
  }


  /**
   * _search : Performs a search with the currently defined search criteria.
   */
  protected QueryResult _search(Class searchClass, Vector searchSpecVector, Vector attributes,
                                String localePreference)
      throws WTException {
    // create_query_spec may replace LIKE entries of searchSpecVector with equality searches, so
    // the caller's vector can come back modified.
    QuerySpec querySpec = create_query_spec(searchClass, searchSpecVector);

    // Version filtering only applies to iterated classes.
    ConfigSpec configSpec = null;
    ClassInfo iterated = WTIntrospector.getClassInfo(Iterated.class);
    ClassInfo searchClassInfo = WTIntrospector.getClassInfo(searchClass);
    // Version filtering applies only when the searched class is Iterated or a subtype; otherwise
    // configSpec stays null and neither appendSearchCriteria nor process runs.
    if (iterated.isSuperclassOf(searchClassInfo)) {
      // Mapping: null or unknown text gives MultipleLatestConfigSpec, LATEST gives
      // LatestConfigSpec, ALL_VERSIONS gives MultipleLatestConfigSpec, CHANGEABLE_VERSIONS gives
      // Changeable2ConfigSpec.
      if (searchFilter == null) {
        configSpec = new MultipleLatestConfigSpec();
      } else if (searchFilter.equals(LATEST)) {
        configSpec = new LatestConfigSpec();
      } else if (searchFilter.equals(ALL_VERSIONS)) {
        configSpec = new MultipleLatestConfigSpec();
      } else if (searchFilter.equals(CHANGEABLE_VERSIONS)) {
        configSpec = new Changeable2ConfigSpec();
      } else { // default
        configSpec = new MultipleLatestConfigSpec();
      }
      if (configSpec != null) {
        // The config spec's criteria are added before the query runs; the same spec filters the
        // rows again after the find through process.
        querySpec = configSpec.appendSearchCriteria(querySpec);
      }
    }
    //Master Check
    boolean masked = MASTER.isSuperclassOf(WTIntrospector.getClassInfo(searchClass));
    if (VERBOSE && masked) {
      System.out.println(
          "search(classname,searchSpecVector,displayAttributes,sortPreference) - " +
          "Master access control = " + MASTER_ACCESS);
    }
    //With Master access control enabled, masters are only found through their latest iteration.
    if ((MASTER_ACCESS) && (masked)) {
      // Adds the iteration class to the FROM list after the search class, so index 0 in every
      // condition still refers to searchClass.
      querySpec = addMasterAccessControl(querySpec, searchClass);
    }

    //Hidden Check
    SandboxHelper.addHiddenObjectFilter(querySpec, searchClass, 0, LogicalOperator.AND);
    if (VERBOSE) {
      System.out.println("The final QuerySpec used to search is " + querySpec);
    }
    // A null container makes the organization scope, when both property gates are on, come from
    // the current principal.
    updateOrgContainerSearchScope(null);

    // The query runs with the caller's access enforcement in force; only the config processing
    // below turns it off.
    QueryResult rs = PersistenceHelper.manager.find(querySpec);

    //Let the Config engine decide on the final result
    boolean oldEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
    // The previous enforcement setting is restored in finally, so an exception thrown by process
    // still leaves the session as it was.
    try {
      if (configSpec != null) {
        if (iterated.isSuperclassOf(searchClassInfo)) {
          // process receives the raw find result and returns the rows the config spec selects,
          // e.g. the latest iterations under MultipleLatestConfigSpec.
          rs = configSpec.process(rs);
        }
      }
    } finally {
      SessionServerHelper.manager.setAccessEnforced(oldEnforcement);
    }

    //Master Check
    if ((MASTER_ACCESS) && (masked)) {
      // Rows here are Persistable arrays with the master at index 0, matching the class order set
      // up by addMasterAccessControl.
      rs = masterAccessProcessResult(rs);
    }

    // We need to inflate each element in the result.
    inflateResults(rs, attributes);

    // The result has already been inflated with the requested attributes, unless inflation was
    // refused for lack of authorization.
    return rs;
  } /* end of the search() method */

  /**
   * search : Performs a search with the currently defined search criteria over several classes.
   */
  public QueryResult search(Vector searchClassnames, Vector searchSpecVector,
                            Vector attributes, String localePreference)
      throws WTException {


    // The Vector first parameter separates this overload from the single-Class one, both locally
    // and in the remote types array.
    if (SERVER) {
      return _search(searchClassnames, searchSpecVector, attributes, localePreference);
    }

    try {
      // Vector.class as the first type selects the multi-class server method on the remote side.
      Class[] types = {Vector.class, Vector.class, Vector.class, String.class};
      Object[] args = {searchClassnames, searchSpecVector, attributes, localePreference};
      return (QueryResult) wt.method.RemoteMethodServer.getDefault().invoke("search", null, this, types, args);
    } catch (java.lang.reflect.InvocationTargetException e) {
      Throwable t = e.getTargetException();
      if (t instanceof WTException) {
        throw (WTException) t;
      } else {
        Object[] args = {"search"};
        throw new WTException(t, FC_RESOURCE, "0", args);
      }
    } catch (java.rmi.RemoteException e) {
      Object[] args = {"search"};
      throw new WTException(e, FC_RESOURCE, "0", args);
    }
  }


  /**
   * _search : Performs a search with the currently defined search criteria over several classes.
   */
  protected QueryResult _search(Vector searchClasses, Vector searchSpecVector,
                                Vector attributes, String localePreference)
      throws WTException {
    // Per-class results are appended here in class order; an object returned for several classes
    // appears once for each.
    QueryResult finalResult = new QueryResult();

    ConfigSpec configSpec = null;
    ClassInfo iterated = WTIntrospector.getClassInfo(Iterated.class);

    // The config spec is chosen once for all classes, but it is applied in the loop only to
    // classes that are Iterated.
    if (searchFilter == null) {
      configSpec = new MultipleLatestConfigSpec();
    } else if (searchFilter.equals(LATEST)) {
      configSpec = new LatestConfigSpec();
    } else if (searchFilter.equals(ALL_VERSIONS)) {
      configSpec = new MultipleLatestConfigSpec();
    } else if (searchFilter.equals(CHANGEABLE_VERSIONS)) {
      configSpec = new Changeable2ConfigSpec();
    } else { // default
      configSpec = new MultipleLatestConfigSpec();
    }
    // Each class gets its own QuerySpec, find and config processing. Entries rewritten by
    // create_query_spec on the first class stay rewritten for the rest.
    for (int i = 0; i < searchClasses.size(); i++) {
      Class classIterator = (Class) searchClasses.elementAt(i);
      ClassInfo searchClassInfo = WTIntrospector.getClassInfo(classIterator);

      // Classes the criteria cannot be applied to are skipped.
      QuerySpec tempSpec = null;
      // A class that lacks one of the criteria attributes fails introspection or query building
      // and is skipped; if every class is skipped the combined result is empty.
      try {
        tempSpec = create_query_spec(classIterator, searchSpecVector);
      } catch (WTIntrospectionException badIntrospection) {
        continue;
      } catch (QueryException queryException) {
        continue;
      }

      if (configSpec != null) {
        if (iterated.isSuperclassOf(searchClassInfo)) {
          tempSpec = configSpec.appendSearchCriteria(tempSpec);
        }
      }
      //Master Check
      boolean masked = MASTER.isSuperclassOf(WTIntrospector.getClassInfo(classIterator));
      if (VERBOSE && masked) {
        System.out.println(
            "search(classnames,searchSpecVector,displayAttributes,sortPreference) - " +
            "Master access control = " + MASTER_ACCESS);
      }
      //With Master access control enabled, masters are only found through their latest iteration.
      if ((MASTER_ACCESS) && (masked)) {
        tempSpec = addMasterAccessControl(tempSpec, classIterator);
      }

      //Hidden Check
      SandboxHelper.addHiddenObjectFilter(tempSpec, classIterator, 0, LogicalOperator.AND);
      if (VERBOSE) {
        System.out.println("The final QuerySpec used to search is " + tempSpec);
      }
      updateOrgContainerSearchScope(null);

      // Each class is queried separately, so the organization scope and hidden-object filter are
      // applied per query.
      QueryResult result = PersistenceHelper.manager.find(tempSpec);

      if (configSpec != null) {
        if (iterated.isSuperclassOf(searchClassInfo)) {
          // Unlike the single-class path, this processing runs with access enforcement unchanged.
          result = configSpec.process(result);
        }
      }

      //Master Check
      if ((MASTER_ACCESS) && (masked)) {
        result = masterAccessProcessResult(result);
      }

      // Only the object vector of each processed result is appended, so the per-class results are
      // combined without another query.
      finalResult.append(result.getObjectVectorIfc());
    }
    // Inflation runs once over the combined result, after every class has been searched.
    inflateResults(finalResult, attributes);
    return finalResult;
  }

  /**
   * Performs a search from attribute name/value pairs and returns the results sorted.
   */
  public SortedEnumeration search(Vector searchClassnames,
                                  Hashtable criteriaHash,
                                  Vector attributes,
                                  String sortPreference,
                                  Locale locale)
      throws WTException {

    // Forwards with Hashtable and Locale in the types array, which separates this sorted overload
    // from the QueryResult ones.
    if (SERVER) {
      return _search(searchClassnames, criteriaHash, attributes, sortPreference, locale);

    } else {
      try {
        // The types array must list all five parameters in declaration order for the remote lookup
        // to find this method.
        Class[] types = {Vector.class, Hashtable.class, Vector.class, String.class,
                         Locale.class};
        Object[] args =
            {searchClassnames, criteriaHash, attributes, sortPreference, locale};
        return (SortedEnumeration) wt.method.RemoteMethodServer.getDefault().invoke("search",
            null,
            this, types, args);
      } catch (java.lang.reflect.InvocationTargetException e) {
        Throwable t = e.getTargetException();
        if (t instanceof WTException) {
          throw (WTException) t;
        } else {
          Object[] args = {"search"};
          throw new WTException(t, FC_RESOURCE, "0", args);
        }
      } catch (java.rmi.RemoteException e) {
        Object[] args = {"search"};
        throw new WTException(e, FC_RESOURCE, "0", args);
      }
    }
  }


  /**
   * _search : Performs a search from attribute name/value pairs and returns the results sorted.
   */
  protected SortedEnumeration _search(Vector searchClassnames,
                                      Hashtable criteriaHash,
                                      Vector attributes,
                                      String sortPreference,
                                      Locale locale)
      throws WTException {

    // The loop below pairs the nth key with the nth value, relying on both enumerations walking
    // the table in the same order.
    Enumeration names = criteriaHash.keys();
    Enumeration values = criteriaHash.elements();
    // Every criteria and display attribute is resolved against the first class only; an empty
    // class vector makes firstElement throw NoSuchElementException.
    ClassInfo searchClassInfo =
        WTIntrospector.getClassInfo((Class) searchClassnames.firstElement());
    // Loop to create a vector of AttributeSearchSpecification objects.
    Vector searchSpecVector = new Vector();
    // Keys and values must both be Strings; each pair becomes a typed AttributeSearchSpecification
    // through getSearchSpecification.
    while (names.hasMoreElements() && values.hasMoreElements()) {
      String attribute = (String) names.nextElement();
      String searchValue = (String) values.nextElement();
      searchSpecVector.addElement(getSearchSpecification(attribute, searchValue,
          searchClassInfo, locale));
    }
    // Loop to create a vector of Strings, each the property type followed by its
    // DefinedAs value, for use in the inflate.
    Vector attributeDisplays = new Vector();
    // Each entry joins the property type's toString with the DefinedAs value. A String property
    // whose DefinedAs is D gives "class java.lang.String, D". An unknown attribute name makes
    // getPropertyDescriptor throw.
    for (int i = 0; i < attributes.size(); i++) {
      PropertyDescriptor pd =
          searchClassInfo.getPropertyDescriptor((String) attributes.elementAt(i));
      String value = pd.getPropertyType().toString();
      String second = (String) pd.getValue("DefinedAs");
      attributeDisplays.addElement(value + ", " + second);
    }
    // Calls the public multi-class search with a null locale preference; on the server SERVER is
    // true, so it runs _search directly.
    QueryResult rs = search(searchClassnames, searchSpecVector, attributeDisplays, null);
    QueryCollationKeyFactory cFactory;
    // Sorts by sortPreference when given, otherwise by the first requested attribute name. With
    // both absent, firstElement on an empty vector throws.
    if (sortPreference != null) {
      cFactory = new QueryCollationKeyFactory(locale, sortPreference);
    } else {
      cFactory = new QueryCollationKeyFactory(locale, (String) attributes.firstElement());
    }
    // Sorting happens over the whole enumeration with locale-aware collation keys built by
    // QueryCollationKeyFactory.
    return new SortedEnumeration(rs.getEnumeration(), cFactory);
  }

  /**
   * search : Performs a search with the currently defined search criteria and additional
   * search conditions.
   */
  public QueryResult search(Class searchClass, Vector searchSpecVector, Vector attributes,
                            String localePreference,
                            SearchCondition[] additionalSearchConditions)
      throws WTException {

    // SearchCondition[].class in the types array selects the additional-conditions overload on the
    // server.
    if (SERVER) {
      return _search(searchClass, searchSpecVector, attributes,
          localePreference,
          additionalSearchConditions);
    } else {
      try {
        Class[] types = {Class.class, Vector.class, Vector.class, String.class,
                         SearchCondition[].class};
        Object[] args = {searchClass, searchSpecVector, attributes, localePreference,
                         additionalSearchConditions};
        return (QueryResult) wt.method.RemoteMethodServer.getDefault().invoke("search",
            null,
            this, types, args);
      } catch (java.lang.reflect.InvocationTargetException e) {
        Throwable t = e.getTargetException();
        if (t instanceof WTException) {
          throw (WTException) t;
        } else {
          Object[] args = {"search"};
          throw new WTException(t, FC_RESOURCE, "0", args);
        }
      } catch (java.rmi.RemoteException e) {
        Object[] args = {"search"};
        throw new WTException(e, FC_RESOURCE, "0", args);
      }
    }
  }

  /**
   * _search : Performs a search with the currently defined search criteria and additional
   * search conditions.
   */
  protected QueryResult _search(Class searchClass, Vector searchSpecVector, Vector attributes,
                                String localePreference,
                                SearchCondition[] additionalSearchConditions)
      throws WTException {

    // Null or empty conditions fall back to the four-argument _search, which does apply master
    // access control; this path does not.
    if (additionalSearchConditions == null || additionalSearchConditions.length < 1) {
      return _search(searchClass, searchSpecVector, attributes,
          localePreference);
    }
    // Criteria conditions are built first; the additional conditions are appended after them and
    // after any version criteria.
    QuerySpec querySpec = create_query_spec(searchClass, searchSpecVector);

    // Version filtering only applies to iterated classes.
    ConfigSpec configSpec = null;
    ClassInfo iterated = WTIntrospector.getClassInfo(Iterated.class);
    ClassInfo searchClassInfo = WTIntrospector.getClassInfo(searchClass);
    if (iterated.isSuperclassOf(searchClassInfo)) {
      if (searchFilter == null) {
        configSpec = new MultipleLatestConfigSpec();
      } else if (searchFilter.equals(LATEST)) {
        configSpec = new LatestConfigSpec();
      } else if (searchFilter.equals(ALL_VERSIONS)) {
        configSpec = new MultipleLatestConfigSpec();
      } else if (searchFilter.equals(CHANGEABLE_VERSIONS)) {
        configSpec = new Changeable2ConfigSpec();
      } else { // default
        configSpec = new MultipleLatestConfigSpec();
      }
      if (configSpec != null) {
        querySpec = configSpec.appendSearchCriteria(querySpec);
      }
    }
    if (additionalSearchConditions != null && additionalSearchConditions.length > 0) {
      for (int j = 0; j < additionalSearchConditions.length; j++) {
        // An AND is needed only when a condition already precedes. With a non-iterated class, an
        // empty spec vector and two conditions, the first is appended bare and the second gets an
        // AND. For an iterated class every condition gets one.
        if (configSpec != null || j > 0 || searchSpecVector.size() > 0) {
          querySpec.appendAnd();
        }
        // Index 0 ties the condition to searchClass, the only class in this spec's FROM list.
        querySpec.appendWhere(additionalSearchConditions[j],
            0);
      }
    }
    //Master Check
    boolean masked =
        MASTER.isSuperclassOf(WTIntrospector.getClassInfo(searchClass));
    // This overload only logs the master access setting; it never adds the master join or the
    // distinct-master reduction.
    if (VERBOSE && masked) {
      System.out.println(
          "search(classname,searchSpecVector,displayAttributes,sortPreference," +
          "additionalSearchConditions) - " +
          "Master access control = " + MASTER_ACCESS +
          " ***Not setup for filtering on Master access control.");
    }

    //Hidden Check
    SandboxHelper.addHiddenObjectFilter(querySpec, searchClass, 0, LogicalOperator.AND);

    // The organization scope, if enabled, comes from the current principal, because no container
    // is given here.
    updateOrgContainerSearchScope(null);

    QueryResult rs = PersistenceHelper.manager.find(querySpec);

    //Let the Config engine decide on the final result
    boolean oldEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
    // Access enforcement is off only while the config spec processes rows, and is restored in
    // finally.
    try {
      if (configSpec != null) {
        if (iterated.isSuperclassOf(searchClassInfo)) {
          rs = configSpec.process(rs);
        }
      }
    } finally {
      SessionServerHelper.manager.setAccessEnforced(oldEnforcement);
    }

    // We need to inflate each element in the result.
    inflateResults(rs, attributes);

    // Inflation failures caused by missing authorization are ignored inside inflateResults, so a
    // result is still returned.
    return rs;
  }  /* end of the search() method */

  /**
   * search : Performs a search with the currently defined search criteria, additional
   * search conditions and search expressions.
   */
  public QueryResult search(Class searchClass, Vector searchSpecVector, Vector attributes,
                            String localePreference,
                            SearchCondition[] additionalSearchConditions,
                            Vector ibaSearchExpressions)
      throws WTException {

    // Vector.class as the sixth type distinguishes the search-expression overload from the
    // additional-conditions one.
    if (SERVER) {
      return _search(searchClass, searchSpecVector, attributes,
          localePreference,
          additionalSearchConditions, ibaSearchExpressions);
    } else {
      try {
        Class[] types = {Class.class, Vector.class, Vector.class, String.class,
                         SearchCondition[].class, Vector.class};
        Object[] args = {searchClass, searchSpecVector, attributes, localePreference,
                         additionalSearchConditions, ibaSearchExpressions};
        return (QueryResult) wt.method.RemoteMethodServer.getDefault().invoke("search",
            null,
            this, types, args);
      } catch (java.lang.reflect.InvocationTargetException e) {
        Throwable t = e.getTargetException();
        if (t instanceof WTException) {
          throw (WTException) t;
        } else {
          Object[] args = {"search"};
          throw new WTException(t, FC_RESOURCE, "0", args);
        }
      } catch (java.rmi.RemoteException e) {
        Object[] args = {"search"};
        throw new WTException(e, FC_RESOURCE, "0", args);
      }
    }
  }

  /**
   * _search : Performs a search which includes search expressions. This search does not
   * apply container based search restrictions.
   */
  protected QueryResult _search(Class searchClass, Vector searchSpecVector, Vector attributes,
                                String localePreference,
                                SearchCondition[] additionalSearchConditions,
                                Vector ibaSearchExpressions)
      throws WTException {

    // Without search expressions the call falls to the additional-conditions overload, which in
    // turn can fall to the plain four-argument search.
    if (ibaSearchExpressions == null || ibaSearchExpressions.size() < 1) {
      // Execute the standard  search
      return _search(searchClass, searchSpecVector, attributes, localePreference,
          additionalSearchConditions);
    }
    // The query is built as a criteria specification: one class search spec targeting searchClass,
    // registered as the selection, to which all expressions below are added.
    DefaultCriteriaSpecification criteria = new DefaultCriteriaSpecification();
    DefaultClassSearchSpec classSearch = new DefaultClassSearchSpec();
    criteria.addSelectionSearchSpec(null, classSearch);
    classSearch.addTargetClass(searchClass);

    DefaultSearchSpecification searchSpec = new DefaultSearchSpecification();
    PropertyChangeEvent ev = null;
    SearchExpression ite = null;

    ConfigSpec configSpec = null;
    ClassInfo iterated = WTIntrospector.getClassInfo(Iterated.class);
    ClassInfo searchClassInfo = WTIntrospector.getClassInfo(searchClass);

    // Property vetoes raised while adding expressions are printed and rethrown as WTException.
    try {
      if (ibaSearchExpressions != null && ibaSearchExpressions.size() > 0) {
        for (int i = 0; i < ibaSearchExpressions.size(); i++) {
          // Each element must be a SearchExpression. Wildcards are converted in place, so the
          // caller's expression objects may come back changed.
          SearchExpression expression = (SearchExpression) ibaSearchExpressions.elementAt(i);
          convertWildcardExpression(expression);
          classSearch.addSearchExpression(null, expression);
        }
      }
      // Here the version choice only decides whether a LatestIterationExp is added to the query;
      // which versions remain is decided afterward by configSpec.process.
      if (iterated.isSuperclassOf(searchClassInfo)) {
        if (searchFilter == null) {
          configSpec = new MultipleLatestConfigSpec();
        } else if (searchFilter.equals(LATEST)) {
          configSpec = new LatestConfigSpec();
        } else if (searchFilter.equals(ALL_VERSIONS)) {
          configSpec = new MultipleLatestConfigSpec();
        } else if (searchFilter.equals(CHANGEABLE_VERSIONS)) {
          configSpec = new Changeable2ConfigSpec();
        } else { // default
          configSpec = new MultipleLatestConfigSpec();
        }
        if (configSpec != null) {
          classSearch.addSearchExpression(null, new LatestIterationExp());
        }
      }
      //This is for attribute search specifications
      if (searchSpecVector != null && searchSpecVector.size() > 0) {
        AttributeSearchSpecification ass = null;
        for (int i = 0; i < searchSpecVector.size(); i++) {
          ass = (AttributeSearchSpecification) searchSpecVector.elementAt(i);
          // Each criterion adds its own expression to the class search spec for searchClass.
          ass.appendToClassSearchSpec(classSearch, searchClass);
        }
      }

      //This is for additional search conditions
      if (additionalSearchConditions != null && additionalSearchConditions.length > 0) {
        for (int i = 0; i < additionalSearchConditions.length; i++) {
          SearchCondition sc = additionalSearchConditions[i];

          // Passing false keeps the condition's values exactly as given, with no case conversion.
          classSearch.addSearchExpression(
              AttributeSearchSpecification.getSearchExpression(sc,
                  false)); //Do not do value case conversion
        }
      }

      // Criteria are attached only after all expressions are added, so the builder sees the
      // complete set.
      searchSpec.setCriteria(criteria);

    } catch (wt.util.WTPropertyVetoException pve) {
      pve.printStackTrace();
      throw new WTException(pve);
    }

    //Master Check
    boolean masked =
        MASTER.isSuperclassOf(WTIntrospector.getClassInfo(searchClass));
    if (VERBOSE && masked) {
      System.out.println(
          "search(classname,searchSpecVector,displayAttributes,sortPreference," +
          "additionalSearchConditions,ibaSearchExpressions) - " +
          "Master access control = " + MASTER_ACCESS +
          " ***Not setup for filtering on Master access control.");
    }

    // QueryBuilder turns the specification into an ObjectReferenceSpec that PersistenceHelper can
    // run like a QuerySpec.
    ObjectReferenceSpec qs = (ObjectReferenceSpec) (new QueryBuilder()).getQueryObjectResult(searchSpec);

    // The organization scope is set just before the find it should affect; with no container the
    // principal's organization is used.
    updateOrgContainerSearchScope(null);

    QueryResult rs = PersistenceHelper.manager.find(qs);


    // Copy the raw query result into a new QueryResult before the config spec processes it.

    ObjectVector ob1 = new ObjectVector();
    // Drains the raw result through its enumeration into a fresh ObjectVector, so the config spec
    // gets a new QueryResult starting at its first row.
    while (rs.hasMoreElements()) {
      ob1.addElement(rs.nextElement());
    }
    QueryResult rs2 = new QueryResult(ob1);

    // Let the Config engine decide on the final result

    boolean oldEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
    // Access enforcement is turned off only around config processing and restored in finally.
    try {
      if (configSpec != null) {
        if (iterated.isSuperclassOf(searchClassInfo)) {
          rs2 = configSpec.process(rs2);
        }
      }
    } finally {
      SessionServerHelper.manager.setAccessEnforced(oldEnforcement);
    }

    // We need to inflate each element in the result.
    inflateResults(rs2, attributes);

    // The inflated, config-processed copy is returned; the raw result has been fully consumed.
    return rs2;
  }  /* end of the search() method */

  /**
   * liteSearch : This is the lightweight version of the _search() method.
   */
  public QueryResult liteSearch(Class searchClass, Vector searchSpecVector, Vector
      searchConditions,
                                Vector ibaSearchExpressions, Locale locale, String[]
                                    options)
      throws WTException {
    // Builds the same expression-based query as the search-expression _search, but runs in the
    // calling process with no SERVER check or remote forwarding. It takes conditions as a Vector
    // and omits the hidden-object filter, master logging and attribute inflation.
    DefaultCriteriaSpecification criteria = new DefaultCriteriaSpecification();
    DefaultClassSearchSpec classSearch = new DefaultClassSearchSpec();
    criteria.addSelectionSearchSpec(null, classSearch);
    classSearch.addTargetClass(searchClass);

    DefaultSearchSpecification searchSpec = new DefaultSearchSpecification();
    PropertyChangeEvent ev = null;
    SearchExpression ite = null;

    ConfigSpec configSpec = null;
    ClassInfo iterated = WTIntrospector.getClassInfo(Iterated.class);
    ClassInfo searchClassInfo = WTIntrospector.getClassInfo(searchClass);

    try {
      // Expressions are optional here; a null or empty vector simply adds none, unlike the _search
      // overload, which falls back to a QuerySpec search.
      if (ibaSearchExpressions != null && ibaSearchExpressions.size() > 0) {
        for (int i = 0; i < ibaSearchExpressions.size(); i++) {
          SearchExpression expression = (SearchExpression) ibaSearchExpressions.elementAt(i);
          convertWildcardExpression(expression);
          classSearch.addSearchExpression(null, expression);
        }
      }
      // As in the other expression-based search, the version filter adds only a LatestIterationExp
      // before the query and is otherwise applied by process after it.
      if (iterated.isSuperclassOf(searchClassInfo)) {
        if (searchFilter == null) {
          configSpec = new MultipleLatestConfigSpec();
        } else if (searchFilter.equals(LATEST)) {
          configSpec = new LatestConfigSpec();
        } else if (searchFilter.equals(ALL_VERSIONS)) {
          configSpec = new MultipleLatestConfigSpec();
        } else if (searchFilter.equals(CHANGEABLE_VERSIONS)) {
          configSpec = new Changeable2ConfigSpec();
        } else { // default
          configSpec = new MultipleLatestConfigSpec();
        }
        if (configSpec != null) {
          classSearch.addSearchExpression(null, new LatestIterationExp());
        }
      }
      //This is for attribute search specifications
      if (searchSpecVector != null && searchSpecVector.size() > 0) {
        AttributeSearchSpecification ass = null;
        for (int i = 0; i < searchSpecVector.size(); i++) {
          ass = (AttributeSearchSpecification) searchSpecVector.elementAt(i);
          ass.appendToClassSearchSpec(classSearch, searchClass);
        }
      }

      //This is for search conditions
      if (searchConditions != null && searchConditions.size() > 0) {
        for (int i = 0; i < searchConditions.size(); i++) {
          // Each element must be a SearchCondition; it is turned into a search expression with no
          // value case conversion.
          SearchCondition sc = (SearchCondition)
              searchConditions.elementAt(i);

          classSearch.addSearchExpression(
              AttributeSearchSpecification.getSearchExpression(sc,
                  false)); //Do not do value case conversion
        }
      }

      searchSpec.setCriteria(criteria);

    } catch (wt.util.WTPropertyVetoException pve) {
      pve.printStackTrace();
      throw new WTException(pve);
    }

    ObjectReferenceSpec qs =
        (ObjectReferenceSpec) (new QueryBuilder()).getQueryObjectResult(searchSpec);

    // The organization scope, when enabled, is taken from the current principal.
    updateOrgContainerSearchScope(null);

    QueryResult rs = PersistenceHelper.manager.find(qs);


    // Copy the raw query result into a new QueryResult before the config spec processes it.

    ObjectVector ob1 = new ObjectVector();
    // The raw rows are copied into a new QueryResult before the config spec processes them.
    while (rs.hasMoreElements()) {
      ob1.addElement(rs.nextElement());
    }
    QueryResult rs2 = new QueryResult(ob1);

    // Let the Config engine decide on the final result

    boolean oldEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
    // Access enforcement is off only during config processing and is restored in finally.
    try {
      if (configSpec != null) {
        if (iterated.isSuperclassOf(searchClassInfo)) {
          rs2 = configSpec.process(rs2);
        }
      }
    } finally {
      SessionServerHelper.manager.setAccessEnforced(oldEnforcement);
    }
    // The result is returned without attribute inflation.
    return rs2;
  }  /* end of the liteSearch() method */

  /**
   * getSearchSpecification : This method returns a specific attribute search
   * specification of a type correlating to the property type.
   */
  public static AttributeSearchSpecification getSearchSpecification(String attr, String value,
                                                                    ClassInfo objectInfo,
                                                                    Locale locale)
      throws WTException {
    PropertyDescriptor pd = null;
    AttributeSearchSpecification spec = null;

    try {
      // An unknown attribute name is reported as WTException with RESOURCE key "26" and the
      // attribute name.
      pd = objectInfo.getPropertyDescriptor(attr);
    } catch (wt.introspection.WTIntrospectionException be) {
      Object[] args = {attr};
      throw new WTException(be, RESOURCE, "26", args);
    }
    // The type checks below compare by identity, so only the exact listed types match. A subclass
    // of one falls through to the generic StringSearch, except enumerated types, which isEnumType
    // checks by assignability.
    Class propertyType = pd.getPropertyType();

    try {
      if (propertyType == WTBusinessInfo.BoolTYPE) {
        BooleanSearch booleanSearch = new BooleanSearch(attr);
        // The value means true only when it equals, for the given locale, message "17" of
        // BeansQueryRB. Any other text, including an empty string, searches for FALSE.
        if (value.equals(WTMessage.getLocalizedMessage("wt.clients.beans.query.BeansQueryRB", "17", null, locale))) {

          booleanSearch.setValue("TRUE");
        } else {
          booleanSearch.setValue("FALSE");
        }
        spec = booleanSearch;
      } else if (isEnumType(propertyType)) {
        EnumeratedTypeSearch enumSearch = new EnumeratedTypeSearch(attr);
        // The allowed values are matched against the caller's text by their localized display
        // strings.
        EnumeratedType[] attributeValues = WTBusinessInfo.getAttributeValueSet(pd);
        EnumeratedType newEnumValue = null;
        // An enumerated type with no allowed values has no display value to match, so the raw
        // value is converted below.
        if (attributeValues.length == 0) {
          // nothing to match against the display values
        } else {
          // The first matching display value wins; setting j to the array length ends the loop
          // early.
          for (int j = 0; j < attributeValues.length; j++) {
            if (value.equals(attributeValues[j].getDisplay(locale))) {
              newEnumValue = attributeValues[j];
              j = attributeValues.length;
            }
          }
        }
        // With no display match, including a type with no allowed values, the raw text is
        // converted by EnumeratedType.toEnumeratedType.
        if (newEnumValue != null) {
          enumSearch.setValue(newEnumValue);
          spec = enumSearch;
        } else {
          // no display value matched, convert the raw value
          newEnumValue = EnumeratedType.toEnumeratedType(value);
          enumSearch.setValue(newEnumValue);
          spec = enumSearch;
        }
      } else if (propertyType == WTBusinessInfo.FltTYPE) {
        FloatSearch floatSearch = new FloatSearch(attr);
        // Each typed search parses the text in its own setValue; a value that cannot be parsed
        // raises a veto that is wrapped below.
        floatSearch.setValue(value);
        spec = floatSearch;
      } else if (propertyType == WTBusinessInfo.IntTYPE) {
        IntegerSearch intSearch = new IntegerSearch(attr);
        intSearch.setValue(value);
        spec = intSearch;
      } else if (propertyType == WTBusinessInfo.LongTYPE) {
        LongSearch longSearch = new LongSearch(attr);
        longSearch.setValue(value);
        spec = longSearch;
      } else if (propertyType == ADRefTYPE) {
        DomainReferenceSearch domainRefSearch = new DomainReferenceSearch(attr);
        domainRefSearch.setValue(value);
        spec = domainRefSearch;
      } else if (propertyType == WTBusinessInfo.PRefTYPE) {
        WTPrincipalReferenceSearch principalRefSearch = new WTPrincipalReferenceSearch(attr);
        principalRefSearch.setValue(value);
        spec = principalRefSearch;
      } else if (propertyType == WTBusinessInfo.CRefTYPE) {
        CabinetReferenceSearch cabRefSearch = new CabinetReferenceSearch(attr);
        cabRefSearch.setValue(value);
        spec = cabRefSearch;
      } else if (propertyType == WTBusinessInfo.TeamTemplateRefTYPE) {
        TeamTemplateReferenceSearch teamTemplRefSearch
            = new TeamTemplateReferenceSearch(attr);
        teamTemplRefSearch.setValue(value);
        spec = teamTemplRefSearch;
      } else if (propertyType == WTBusinessInfo.TeamRefTYPE) {
        TeamReferenceSearch teamRefSearch = new TeamReferenceSearch(attr);
        teamRefSearch.setValue(value);
        spec = teamRefSearch;
      } else if (propertyType == WTBusinessInfo.TeamDistributionListRefTYPE) {
        TeamDistributionListReferenceSearch teamDistListRefSearch
            = new TeamDistributionListReferenceSearch(attr);
        teamDistListRefSearch.setValue(value);
        spec = teamDistListRefSearch;
      } else if (propertyType == WTBusinessInfo.ViewRefTYPE) {
        ViewReferenceSearch viewRefSearch = new ViewReferenceSearch(attr);
        viewRefSearch.setValue(value);
        spec = viewRefSearch;
      } else if (propertyType == WTBusinessInfo.StrTYPE) {
        StringSearch strSearch = new StringSearch(attr);
        strSearch.setValue(value);
        spec = strSearch;
      } else if (propertyType == WTBusinessInfo.TimeTYPE) {
        TimestampSearch timestampSearch = new TimestampSearch(attr);
        // Timestamps are the only type parsed with the locale, so the date text must follow that
        // locale's format.
        timestampSearch.setValue(value, locale);
        spec = timestampSearch;
      } else if (propertyType == WTBusinessInfo.LifeCycleRefTYPE) {
        LifeCycleTemplateReferenceSearch lifeCycleRefSearch
            = new LifeCycleTemplateReferenceSearch(attr);
        lifeCycleRefSearch.setValue(value);
        spec = lifeCycleRefSearch;
      } else if (propertyType == WTBusinessInfo.VerIdTYPE) {
        VersionIdentifierSearch versionSearch = new VersionIdentifierSearch(attr);
        versionSearch.setValue(value);
        spec = versionSearch;
      } else if (propertyType == WTBusinessInfo.DataFormatRefTYPE) {
        DataFormatReferenceSearch dataFormatRefSearch
            = new DataFormatReferenceSearch(attr);
        dataFormatRefSearch.setValue(value);
        spec = dataFormatRefSearch;
      } else { // use completely generic StringSearch if propertyType is unknown
        // Any type not listed above is searched as text against the attribute.
        StringSearch strSearch = new StringSearch(attr);
        strSearch.setValue(value);
        spec = strSearch;
      }
    } catch (wt.util.WTPropertyVetoException pve) {
      // Every setValue veto is reported with RESOURCE key "26" and the fixed argument
      // "queryClass", not the attribute name.
      Object[] args = {"queryClass"};
      throw new WTException(pve, RESOURCE, "26", args);
    }

    return spec;
  }

  /**
   * search : Performs a search with the currently defined search criteria, restricted to
   * the given container and container types.
   */
  public QueryResult search(Class searchClass, Vector searchSpecVector, Vector attributes,
                            String localePreference, WTContainer wtContainer,
                            Vector containers)
      throws WTException {
    // WTContainer.class in the types array selects the container-restricted overload on the
    // server.
    if (SERVER) {
      return _search(searchClass, searchSpecVector, attributes,
          localePreference, wtContainer, containers);
    } else {
      try {
        Class[] types = {Class.class, Vector.class, Vector.class, String.class,
                         WTContainer.class, Vector.class};
        Object[] args = {searchClass, searchSpecVector, attributes, localePreference,
                         wtContainer, containers};
        return (QueryResult) wt.method.RemoteMethodServer.getDefault().invoke("search",
            null,
            this, types, args);
      } catch (java.lang.reflect.InvocationTargetException e) {
        Throwable t = e.getTargetException();
        if (t instanceof WTException) {
          throw (WTException) t;
        } else {
          Object[] args = {"search"};
          throw new WTException(t, FC_RESOURCE, "0", args);
        }
      } catch (java.rmi.RemoteException e) {
        Object[] args = {"search"};
        throw new WTException(e, FC_RESOURCE, "0", args);
      }
    }
  }


  /**
   * _search : Performs a search with the currently defined search criteria, restricted to
   * the given container and container types.
   */
  protected QueryResult _search(Class searchClass, Vector searchSpecVector,
                                Vector attributes, String localePreference,
                                WTContainer wtContainer,
                                Vector containers)
      throws WTException {

    // Criteria conditions come first; version, master and container conditions are appended to the
    // same spec afterward.
    QuerySpec querySpec = create_query_spec(searchClass, searchSpecVector);

    // Version filtering only applies to iterated classes.
    ConfigSpec configSpec = null;
    ClassInfo iterated = WTIntrospector.getClassInfo(Iterated.class);
    ClassInfo searchClassInfo = WTIntrospector.getClassInfo(searchClass);
    // Version criteria are appended only for Iterated classes; other classes skip config
    // processing entirely.
    if (iterated.isSuperclassOf(searchClassInfo)) {
      if (searchFilter == null) {
        configSpec = new MultipleLatestConfigSpec();
      } else if (searchFilter.equals(LATEST)) {
        configSpec = new LatestConfigSpec();
      } else if (searchFilter.equals(ALL_VERSIONS)) {
        configSpec = new MultipleLatestConfigSpec();
      } else if (searchFilter.equals(CHANGEABLE_VERSIONS)) {
        configSpec = new Changeable2ConfigSpec();
      } else { // default
        configSpec = new MultipleLatestConfigSpec();
      }
      if (configSpec != null) {
        querySpec = configSpec.appendSearchCriteria(querySpec);
      }

    }
    //Master Check
    boolean masked =
        MASTER.isSuperclassOf(WTIntrospector.getClassInfo(searchClass));
    if (VERBOSE && masked) {
      System.out.println(
          "search(classname,searchSpecVector,displayAttributes,sortPreference," +
          "container,containerList) - " +
          "Master access control = " + MASTER_ACCESS);
    }
    //With Master access control enabled, masters are only found through their latest iteration.
    if ((MASTER_ACCESS) && (masked)) {
      // The master join is added before the container conditions, so index 0 still names
      // searchClass when they are appended.
      querySpec = addMasterAccessControl(querySpec, searchClass);
    }
    if (VERBOSE) {
      System.out.println("QuerySpec Before adding is " + querySpec);
    }
    // Restrict the query to the container and/or the container types.
    updateQuerySpecForContainers(querySpec, wtContainer, containers, searchClass);
    if (VERBOSE) {
      System.out.println("QuerySpec after adding is " + querySpec);
    }
    // Advanced query mode is switched on once the container conditions are part of the spec.
    querySpec.setAdvancedQueryEnabled(true);


    //Hidden Check
    SandboxHelper.addHiddenObjectFilter(querySpec, searchClass, 0, LogicalOperator.AND);
    if (VERBOSE) {
      System.out.println("The final QuerySpec used to search is " + querySpec);
    }
    // The given container's organization, when the property gates are on, sets the search scope;
    // without a container the principal's organization is used.
    updateOrgContainerSearchScope(wtContainer);

    QueryResult rs = PersistenceHelper.manager.find(querySpec);

    //Let the Config engine decide on the final result
    boolean oldEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      if (configSpec != null) {
        if (iterated.isSuperclassOf(searchClassInfo)) {
          // Config processing runs with access enforcement off and is restored in finally below.
          rs = configSpec.process(rs);
        }
      }
    } finally {
      SessionServerHelper.manager.setAccessEnforced(oldEnforcement);
    }

    //Master Check
    if ((MASTER_ACCESS) && (masked)) {
      // The distinct-master reduction runs after config processing, on the rows that remain.
      rs = masterAccessProcessResult(rs);
    }

    // We need to inflate each element in the result.
    inflateResults(rs, attributes);

    return rs;
  }  /* end of the search() method */


  /**
   * search : Performs a search over several classes, restricted to the given container
   * and container types.
   */
  public QueryResult search(Vector searchClassnames, Vector searchSpecVector,
                            Vector attributes, String localePreference, WTContainer wtContainer,
                            Vector containers)
      throws WTException {

    if (SERVER) {
      // Forwards to the multi-class container search, passing both container arguments unchanged.
      return _search(searchClassnames, searchSpecVector, attributes, localePreference, wtContainer, containers);
    } else {
      try {
        // The types array lists Vector first and WTContainer fifth, which separates this overload
        // from the single-class container one.
        Class[] types = {Vector.class, Vector.class, Vector.class, String.class, WTContainer.class,
                         Vector.class};
        Object[] args = {searchClassnames, searchSpecVector, attributes, localePreference, wtContainer, containers};
        return (QueryResult) wt.method.RemoteMethodServer.getDefault().invoke("search",
            null,
            this, types, args);
      } catch (java.lang.reflect.InvocationTargetException e) {
        Throwable t = e.getTargetException();
        if (t instanceof WTException) {
          throw (WTException) t;
        } else {
          Object[] args = {"search"};
          throw new WTException(t, FC_RESOURCE, "0", args);
        }
      } catch (java.rmi.RemoteException e) {
        Object[] args = {"search"};
        throw new WTException(e, FC_RESOURCE, "0", args);
      }
    }
  }


  /**
   * _search : Performs a search over several classes, restricted to the given container
   * and container types.
   */
  protected QueryResult _search(Vector searchClasses, Vector searchSpecVector,
                                Vector attributes, String localePreference, WTContainer
                                    container,
                                Vector containers)
      throws WTException {


    // Per-class results are appended here; objects found for several classes are not merged.
    QueryResult finalResult = new QueryResult();

    ConfigSpec configSpec = null;
    ClassInfo iterated = WTIntrospector.getClassInfo(Iterated.class);
    // One config spec serves every class; it is applied only to the Iterated ones inside the loop.
    if (searchFilter == null) {
      configSpec = new MultipleLatestConfigSpec();
    } else if (searchFilter.equals(LATEST)) {
      configSpec = new LatestConfigSpec();
    } else if (searchFilter.equals(ALL_VERSIONS)) {
      configSpec = new MultipleLatestConfigSpec();
    } else if (searchFilter.equals(CHANGEABLE_VERSIONS)) {
      configSpec = new Changeable2ConfigSpec();
    } else { // default
      configSpec = new MultipleLatestConfigSpec();
    }
    for (int i = 0; i < searchClasses.size(); i++) {
      Class classIterator = (Class) searchClasses.elementAt(i);
      ClassInfo searchClassInfo = WTIntrospector.getClassInfo(classIterator);
      // Classes the criteria cannot be applied to are skipped.
      QuerySpec tempSpec = null;
      // Classes the criteria do not fit are skipped silently, so the result may cover fewer
      // classes than requested.
      try {
        tempSpec = create_query_spec(classIterator, searchSpecVector);
      } catch (WTIntrospectionException badIntrospection) {
        continue;
      } catch (QueryException queryException) {
        continue;
      }
      // Version criteria are appended for Iterated classes only.
      if (configSpec != null) {
        if (iterated.isSuperclassOf(searchClassInfo)) {
          tempSpec = configSpec.appendSearchCriteria(tempSpec);
        }
      }
      //Master Check
      boolean masked = MASTER.isSuperclassOf(WTIntrospector.getClassInfo(classIterator));
      if (VERBOSE && masked) {
        System.out.println(
            "search(classnames,searchSpecVector,displayAttributes,sortPreference," +
            "container,containerList) - " +
            "Master access control = " + MASTER_ACCESS);
      }
      //With Master access control enabled, masters are only found through their latest iteration.
      if ((MASTER_ACCESS) && (masked)) {
        // The master join precedes the container conditions, keeping searchClass at index 0.
        tempSpec = addMasterAccessControl(tempSpec, classIterator);
      }

      // Restrict the query to the container and/or the container types.
      updateQuerySpecForContainers(tempSpec, container, containers, classIterator);
      // Each class's spec gets advanced query mode after its container conditions are appended.
      tempSpec.setAdvancedQueryEnabled(true);
      //Hidden Check
      SandboxHelper.addHiddenObjectFilter(tempSpec, classIterator, 0, LogicalOperator.AND);
      if (VERBOSE) {
        System.out.println("The final QuerySpec used to search is " + tempSpec);
      }
      // The scope is set again before each class's find, always from the same container.
      updateOrgContainerSearchScope(container);

      QueryResult result = PersistenceHelper.manager.find(tempSpec);
      if (configSpec != null) {
        if (iterated.isSuperclassOf(searchClassInfo)) {
          // Unlike the single-class path, config processing here runs with access enforcement
          // unchanged.
          result = configSpec.process(result);
        }
      }
      //Master Check
      if ((MASTER_ACCESS) && (masked)) {
        result = masterAccessProcessResult(result);
      }
      // Only the object vector is appended, preserving the order of classes and rows.
      finalResult.append(result.getObjectVectorIfc());
    } // end iterating over Vector searchClassnames
    // Inflation runs once over the combined result.
    inflateResults(finalResult, attributes);
    return finalResult;
  }


  /**
   * Performs a search from attribute name/value pairs, restricted to the given container
   * and container types, and returns the results sorted.
   */
  public SortedEnumeration search(Vector searchClassnames,
                                  Hashtable criteriaHash,
                                  Vector attributes,
                                  String sortPreference,
                                  Locale locale,
                                  WTContainer container,
                                  Vector containers)
      throws WTException {

    if (SERVER) {
      // Forwards the sorted container search with all seven parameters.
      return _search(searchClassnames, criteriaHash, attributes, sortPreference, locale, container, containers);
    } else {
      try {
        // The types array must list all seven parameters in order for the remote lookup to match
        // this method.
        Class[] types = {Vector.class, Hashtable.class, Vector.class, String.class,
                         Locale.class, WTContainer.class, Vector.class};
        Object[] args = {searchClassnames, criteriaHash, attributes, sortPreference, locale, container, containers};
        return (SortedEnumeration) wt.method.RemoteMethodServer.getDefault().invoke("search",
            null,
            this, types, args);
      } catch (java.lang.reflect.InvocationTargetException e) {
        Throwable t = e.getTargetException();
        if (t instanceof WTException) {
          throw (WTException) t;
        } else {
          Object[] args = {"search"};
          throw new WTException(t, FC_RESOURCE, "0", args);
        }
      } catch (java.rmi.RemoteException e) {
        Object[] args = {"search"};
        throw new WTException(e, FC_RESOURCE, "0", args);
      }
    }
  }

  /**
   * _search : Performs a search from attribute name/value pairs, restricted to the given
   * container and container types, and returns the results sorted.
   */
  protected SortedEnumeration _search(Vector searchClassnames,
                                      Hashtable criteriaHash,
                                      Vector attributes,
                                      String sortPreference,
                                      Locale locale,
                                      WTContainer container,
                                      Vector containers)
      throws WTException {
    QueryResult rs;
    // Keys and values are paired by position, relying on both enumerations walking the Hashtable
    // in the same order.
    Enumeration names = criteriaHash.keys();
    Enumeration values = criteriaHash.elements();
    // Criteria and display attributes are resolved against the first class only; an empty class
    // vector throws.
    ClassInfo searchClassInfo = WTIntrospector.getClassInfo((Class) searchClassnames.firstElement());
    // Loop to create a vector of AttributeSearchSpecification objects.

    Vector searchSpecVector = new Vector();
    // Each String pair becomes a typed AttributeSearchSpecification through
    // getSearchSpecification.
    while (names.hasMoreElements() && values.hasMoreElements()) {
      String attribute = (String) names.nextElement();
      String searchValue = (String) values.nextElement();
      searchSpecVector.addElement(getSearchSpecification(attribute, searchValue,
          searchClassInfo, locale));
    }

    // Loop to create a vector of Strings, each the property type followed by its
    // DefinedAs value, for use in the inflate.

    Vector attributeDisplays = new Vector();
    // Builds the same "type, DefinedAs" display strings as the sorted search without containers.
    for (int i = 0; i < attributes.size(); i++) {
      PropertyDescriptor pd = searchClassInfo.getPropertyDescriptor((String) attributes.elementAt(i));
      String value = pd.getPropertyType().toString();
      String second = (String) pd.getValue("DefinedAs");
      attributeDisplays.addElement(value + ", " + second);
    }

    // Runs the multi-class container search with a null locale preference.
    rs = search(searchClassnames, searchSpecVector,
        attributeDisplays, null,
        container, containers);
    QueryCollationKeyFactory cFactory;
    // Sorts by sortPreference, or by the first requested attribute when it is null.
    if (sortPreference != null) {
      cFactory = new QueryCollationKeyFactory(locale, sortPreference);
    } else {
      cFactory = new QueryCollationKeyFactory(locale,
          (String) attributes.firstElement());
    }
    return new SortedEnumeration(rs.getEnumeration(), cFactory);
  }

  /**
   * search : Performs a search with the currently defined search criteria and additional
   * search conditions, restricted to the given container and container types.
   */
  public QueryResult search(Class searchClass, Vector searchSpecVector, Vector attributes,
                            String localePreference,
                            SearchCondition[] additionalSearchConditions,
                            WTContainer container, Vector containers)
      throws WTException {

    // Forwards the additional-conditions container search with all seven parameters.
    if (SERVER) {
      return _search(searchClass, searchSpecVector, attributes,
          localePreference,
          additionalSearchConditions, container, containers);
    } else {
      try {
        // SearchCondition[] before WTContainer in the types array identifies this overload on the
        // server.
        Class[] types = {Class.class, Vector.class, Vector.class, String.class, SearchCondition[].class, WTContainer.class,
                         Vector.class};
        Object[] args = {searchClass, searchSpecVector, attributes, localePreference, additionalSearchConditions,
                         container, containers};
        return (QueryResult) wt.method.RemoteMethodServer.getDefault().invoke("search",
            null,
            this, types, args);
      } catch (java.lang.reflect.InvocationTargetException e) {
        Throwable t = e.getTargetException();
        if (t instanceof WTException) {
          throw (WTException) t;
        } else {
          Object[] args = {"search"};
          throw new WTException(t, FC_RESOURCE, "0", args);
        }
      } catch (java.rmi.RemoteException e) {
        Object[] args = {"search"};
        throw new WTException(e, FC_RESOURCE, "0", args);
      }
    }
  }

  /**
   * _search : Performs a search with the currently defined search criteria and additional
   * search conditions, restricted to the given container and container types.
   */
  protected QueryResult _search(Class searchClass, Vector searchSpecVector, Vector attributes,
                                String localePreference,
                                SearchCondition[] additionalSearchConditions,
                                WTContainer container, Vector containers)
      throws WTException {

    // Null or empty conditions fall back to the container search, which does apply master access
    // control.
    if (additionalSearchConditions == null || additionalSearchConditions.length < 1) {
      return _search(searchClass, searchSpecVector, attributes,
          localePreference, container, containers);
    }

    // Conditions are appended in this order: criteria, version criteria, additional conditions,
    // container conditions.
    QuerySpec querySpec = create_query_spec(searchClass, searchSpecVector);
    // Version filtering only applies to iterated classes.
    ConfigSpec configSpec = null;
    ClassInfo iterated = WTIntrospector.getClassInfo(Iterated.class);
    ClassInfo searchClassInfo = WTIntrospector.getClassInfo(searchClass);
    // Version criteria and config processing apply only to Iterated classes.
    if (iterated.isSuperclassOf(searchClassInfo)) {
      if (searchFilter == null) {
        configSpec = new MultipleLatestConfigSpec();
      } else if (searchFilter.equals(LATEST)) {
        configSpec = new LatestConfigSpec();
      } else if (searchFilter.equals(ALL_VERSIONS)) {
        configSpec = new MultipleLatestConfigSpec();
      } else if (searchFilter.equals(CHANGEABLE_VERSIONS)) {
        configSpec = new Changeable2ConfigSpec();
      } else { // default
        configSpec = new MultipleLatestConfigSpec();
      }

      if (configSpec != null) {
        querySpec = configSpec.appendSearchCriteria(querySpec);
      }
    }
    if (additionalSearchConditions != null && additionalSearchConditions.length > 0) {
      for (int j = 0; j < additionalSearchConditions.length; j++) {
        // AND is added only after something already in the spec: version criteria, an earlier
        // additional condition or any criteria entry.
        if (configSpec != null || j > 0 || searchSpecVector.size() > 0) {
          querySpec.appendAnd();
        }
        querySpec.appendWhere(additionalSearchConditions[j],
            0);
      }
    }
    //Master Check
    boolean masked =
        MASTER.isSuperclassOf(WTIntrospector.getClassInfo(searchClass));
    // This overload logs the master flag but adds no master join or reduction.
    if (VERBOSE && masked) {
      System.out.println(
          "search(classname,searchSpecVector,displayAttributes,sortPreference," +
          "additionalSearchConditions,container,containerList) - " +
          "Master access control = " + MASTER_ACCESS +
          " ***Not setup for filtering on Master access control.");
    }
    // Restrict the query to the container and/or the container types.
    updateQuerySpecForContainers(querySpec, container, containers, searchClass);
    // Advanced query mode is enabled after the container conditions are appended.
    querySpec.setAdvancedQueryEnabled(true);

    //Hidden Check
    SandboxHelper.addHiddenObjectFilter(querySpec, searchClass, 0, LogicalOperator.AND);
    // The container's organization, when the property gates are on, sets the search scope before
    // the find.
    updateOrgContainerSearchScope(container);

    QueryResult rs = PersistenceHelper.manager.find(querySpec);
    //Let the Config engine decide on the final result
    boolean oldEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
    // Access enforcement is off only during config processing and is restored in finally.
    try {
      if (configSpec != null) {
        if (iterated.isSuperclassOf(searchClassInfo)) {
          rs = configSpec.process(rs);
        }
      }
    } finally {
      SessionServerHelper.manager.setAccessEnforced(oldEnforcement);
    }
    // Inflation runs on the config-processed result before it is returned.
    inflateResults(rs, attributes);

    return rs;
  }  /* end of the search() method */

  /**
   * search : Performs a search which includes search expressions, additional search
   * conditions and attribute search criteria, and can apply container based search
   * restrictions.
   */
  public QueryResult search(Class searchClass, Vector searchSpecVector, Vector attributes,
                            String localePreference,
                            SearchCondition[] additionalSearchConditions,
                            Vector ibaSearchExpressions,
                            WTContainer container, Vector containers)
      throws WTException {

    // Forwards the search with search expressions, additional conditions and container
    // restrictions.
    if (SERVER) {
      return _search(searchClass, searchSpecVector, attributes,
          localePreference,
          additionalSearchConditions, ibaSearchExpressions,
          container, containers);
    }

    try {
      // All eight parameter types, in order, are needed for the remote lookup.
      Class[] types = {Class.class, Vector.class, Vector.class, String.class,
                       SearchCondition[].class, Vector.class, WTContainer.class, Vector.class};

      Object[] args = {searchClass, searchSpecVector, attributes, localePreference,
                       additionalSearchConditions, ibaSearchExpressions, container, containers};

      return (QueryResult) wt.method.RemoteMethodServer.getDefault().invoke("search",
          null, this, types, args);
    } catch (java.lang.reflect.InvocationTargetException e) {
      Throwable t = e.getTargetException();
      if (t instanceof WTException) {
        throw (WTException) t;
      } else {
        Object[] args = {"search"};
        throw new WTException(t, FC_RESOURCE, "0", args);
      }
    } catch (java.rmi.RemoteException e) {
      Object[] args = {"search"};
      throw new WTException(e, FC_RESOURCE, "0", args);
    }
  }

  /**
   * _search : Performs a search which includes search expressions. This search may be
   * used to apply container based search restrictions.
   */
  protected QueryResult _search(Class searchClass, Vector searchSpecVector, Vector attributes,
                                String localePreference,
                                SearchCondition[] additionalSearchConditions,
                                Vector ibaSearchExpressions,
                                WTContainer container, Vector containers)
      throws WTException {

    // Without search expressions the call falls to the additional-conditions container search,
    // which may fall further to the plain container search.
    if (ibaSearchExpressions == null || ibaSearchExpressions.size() < 1) {
      // Execute the standard  search
      return _search(searchClass, searchSpecVector, attributes, localePreference,
          additionalSearchConditions, container, containers);
    } else {
      // The query is built as a criteria specification whose single class search spec targets
      // searchClass.
      DefaultCriteriaSpecification criteria = new DefaultCriteriaSpecification();
      DefaultClassSearchSpec classSearch = new DefaultClassSearchSpec();
      criteria.addSelectionSearchSpec(null, classSearch);
      classSearch.addTargetClass(searchClass);

      DefaultSearchSpecification searchSpec = new DefaultSearchSpecification();
      PropertyChangeEvent ev = null;
      SearchExpression ite = null;

      ConfigSpec configSpec = null;
      ClassInfo iterated = WTIntrospector.getClassInfo(Iterated.class);
      ClassInfo searchClassInfo = WTIntrospector.getClassInfo(searchClass);

      try {

        // Each expression has its wildcards converted in place before it is added.
        if (ibaSearchExpressions != null && ibaSearchExpressions.size() > 0) {
          for (int i = 0; i < ibaSearchExpressions.size(); i++) {
            SearchExpression expression = (SearchExpression) ibaSearchExpressions.elementAt(i);
            convertWildcardExpression(expression);
            classSearch.addSearchExpression(null, expression);
          }
        }
        // The version choice adds only a LatestIterationExp here; the actual version selection
        // happens in configSpec.process after the find.
        if (iterated.isSuperclassOf(searchClassInfo)) {
          if (searchFilter == null) {
            configSpec = new MultipleLatestConfigSpec();
          } else if (searchFilter.equals(LATEST)) {
            configSpec = new LatestConfigSpec();
          } else if (searchFilter.equals(ALL_VERSIONS)) {
            configSpec = new MultipleLatestConfigSpec();
          } else if (searchFilter.equals(CHANGEABLE_VERSIONS)) {
            configSpec = new Changeable2ConfigSpec();
          } else { // default
            configSpec = new MultipleLatestConfigSpec();
          }

          if (configSpec != null) {
            classSearch.addSearchExpression(null, new LatestIterationExp());
          }
        }

        // Each criterion appends its own expression to the class search spec.
        if (searchSpecVector != null && searchSpecVector.size() > 0) {
          AttributeSearchSpecification ass = null;
          for (int i = 0; i < searchSpecVector.size(); i++) {
            ass = (AttributeSearchSpecification) searchSpecVector.elementAt(i);
            ass.appendToClassSearchSpec(classSearch, searchClass);
          }
        }

        // Conditions become expressions with no value case conversion.
        if (additionalSearchConditions != null && additionalSearchConditions.length > 0) {
          for (int i = 0; i < additionalSearchConditions.length; i++) {
            SearchCondition sc = additionalSearchConditions[i];
            classSearch.addSearchExpression(AttributeSearchSpecification.getSearchExpression(sc, false));
          }
        }
        // Container and container-type conditions are added as separate expressions of the class
        // search, not inside the OR group that updateQuerySpecForContainers builds for QuerySpec
        // searches.
        updateDefaultClassSearchSpecForContainers(classSearch, searchClass, container, containers);
        searchSpec.setCriteria(criteria);

      } catch (wt.util.WTPropertyVetoException pve) {
        // Vetoes raised while building expressions are printed and rethrown as WTException.
        pve.printStackTrace();
        throw new WTException(pve);
      }

      //Master Check
      boolean masked = MASTER.isSuperclassOf(WTIntrospector.getClassInfo(searchClass));
      // The master flag is only logged; this path adds no master join.
      if (VERBOSE && masked) {
        System.out.println(
            "search(classname,searchSpecVector,displayAttributes,sortPreference," +
            "additionalSearchConditions,ibaSearchExpressions,container,containerList) - " +
            "Master access control = " + MASTER_ACCESS + " ***Not setup for filtering on Master access control.");
      }

      // QueryBuilder converts the finished specification into a runnable ObjectReferenceSpec.
      ObjectReferenceSpec qs = (ObjectReferenceSpec) (new QueryBuilder()).getQueryObjectResult(searchSpec);

      // The scope is set from the container's organization, or the principal's, just before the
      // find.
      updateOrgContainerSearchScope(container);
      QueryResult rs = PersistenceHelper.manager.find(qs);
      // Copy the raw query result into a new QueryResult before the config spec processes it.
      ObjectVector ob1 = new ObjectVector();
      // The raw result is drained into a fresh ObjectVector before config processing.
      while (rs.hasMoreElements()) {
        ob1.addElement(rs.nextElement());
      }
      QueryResult rs2 = new QueryResult(ob1);

      // Access enforcement is turned off for config processing and restored in finally.
      boolean oldEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
      try {
        if (configSpec != null) {
          if (iterated.isSuperclassOf(searchClassInfo)) {
            rs2 = configSpec.process(rs2);
          }
        }
      } finally {
        SessionServerHelper.manager.setAccessEnforced(oldEnforcement);
      }
      // The processed copy is inflated and returned.
      inflateResults(rs2, attributes);
      return rs2;
    }
  }

  /**
   * Reads the current externalization format.
   */
  private boolean readVersion9117040236114540815L(ObjectInput in,
                                                  long serialVersionUID,
                                                  boolean persist) throws IOException, java.lang.ClassNotFoundException {

    // Reads the one String object that writeExternal writes after the marker; the UID and flag
    // arguments are not used.
    boolean noUpgradeRequired = true;
    this.searchFilter = (String) in.readObject();
    return noUpgradeRequired;
  }

  /**
   * isEnumType : Returns a true or false value depending on if the passed in type indicates an
   * enumerated type is associated with that type.
   */
  public static boolean isEnumType(Class type) {
    // Uses isAssignableFrom, so subclasses of EnumeratedType count as enumerated types.
    if (EnumeratedType.class.isAssignableFrom(type)) {
      return true;
    }
    return false;
  }

  /**
   * Based on the passed vector of AttributeSearchSpecification objects and the passed class,
   * this method will return a QuerySpec whose conditions are joined with AND.
   */

  public QuerySpec create_query_spec(Class searchClass, Vector searchSpecVector)
      throws WTException {
    // The search class sits at index 0 of the spec, which is the index every condition below
    // refers to.
    QuerySpec querySpec = new QuerySpec(searchClass);

    // LIKE searches with database wildcards disable bind variables; LIKE searches
    // without wildcards are turned into equality searches.
    for (int i = 0; i < searchSpecVector.size(); i++) {
      // The first pass may rewrite LIKE entries before any condition is built, so the second pass
      // sees only final entries.
      AttributeSearchSpecification csp =
          (AttributeSearchSpecification) searchSpecVector.elementAt(i);
      //Check to see if this condition requires a like search
      if ((csp.getSearchExpression().equals("LIKE"))) {
        // The LIKE value is cast to String before it is checked for database wildcards.
        try {
          // One wildcard LIKE turns off bind variables for the whole spec, not just for that
          // condition.
          if (AttributeSearchSpecification.areThereDBWildCards((String) csp.getValue())) {
            if (VERBOSE) {
              System.out.println("Like search with attribute: " + csp.getAttributeName() +
                  " LIKE " + csp.getValue());
            }
            // Reset QuerySpec to be a non-bind enabled spec
            querySpec.setUseBind(false);
          } else {
            // If no wildcards are in string then change like expression to String equals search
            StringSearch ss = new StringSearch(csp.getAttributeName(), "=");
            // A LIKE with no wildcards becomes an equality: LIKE with value ABC is replaced by a
            // StringSearch "=" with value ABC.
            ss.setValue(csp.getValue());
            // The entry is replaced at the same index, so the loop stays aligned and the caller's
            // vector now holds the equality search.
            searchSpecVector.removeElementAt(i);
            searchSpecVector.insertElementAt(ss, i);
            if (VERBOSE) {
              System.out.println("***Changed to equal search with attribute: " + ss.getAttributeName() +
                  " EQUAL " + ss.getValue());
            }

          }
        } catch (WTPropertyVetoException pve) {
          // A veto while building the replacement is printed and the original LIKE entry is kept.
          pve.printStackTrace();
        }
      } else {
        if (VERBOSE) {
          System.out.println("Equal search with attribute: " + csp.getAttributeName() +
              " EQUAL " + csp.getValue());
        }
      }
    }
    // Loop through vector and build appropriate where statements.
    for (int i = 0; i < searchSpecVector.size(); i++) {
      // AND goes only between entries, so a single entry yields one condition with no leading AND,
      // which the callers' later AND checks depend on.
      if (i > 0) {
        querySpec.appendAnd();
      }
      AttributeSearchSpecification csp =
          (AttributeSearchSpecification) searchSpecVector.elementAt(i);

      // A false search matches either the condition or a null attribute:
      // (condition OR attributeName IS NULL)
      if ((csp.getValue() != null) && (csp.isFalseSearch())) {
        // A false search with a value becomes "( C OR attribute IS NULL )", so rows where the
        // attribute is null also match.
        querySpec.appendOpenParen();

        SearchCondition tempSearch = null;
        // The entry builds its own condition against the search class; it may be a plain attribute
        // or a function wrapping one.
        tempSearch = csp.getSearchCondition(searchClass);

        // A NOT LIKE condition gets the wildcard escape option
        if (tempSearch.getOperator().equals("NOT LIKE")) {
          try {
            // The escape option lets the configured character mark literal wildcard characters in
            // the pattern.
            tempSearch.setOption("escape '" + WILDCARD_ESCAPE + "'");
          } catch (WTPropertyVetoException pve) {
            Object[] args = {searchClass.toString() + "->" + csp.getAttributeName()};
            throw new WTException(pve, RESOURCE, "26", args);
          }
        }
        // Index 0 ties the condition to the search class.
        querySpec.appendWhere(tempSearch, 0);
        // --------------------------------------------------------------
        querySpec.appendOr();
        // -------------- Append is null condition here ------------------

        // Extract the attribute name so that the is null condition can be built

        RelationalExpression relExp = tempSearch.getLeftHandSide();
        // The IS NULL test needs the bare attribute name: taken directly from a ClassAttribute, or
        // from the first argument of an SQLFunction.
        String tempAttributeName = null;
        if (relExp instanceof ClassAttribute) {
          tempAttributeName = ((ClassAttribute) tempSearch.getLeftHandSide()).getAttributeName();
        } else if (relExp instanceof wt.query.SQLFunction) {
          ColumnExpression se =
              ((SQLFunction) tempSearch.getLeftHandSide()).getArgumentAt(0);
          tempAttributeName = ((ClassAttribute) se).getAttributeName();
        }

        // The IS NULL condition is ORed with the main condition inside the parentheses.
        querySpec.appendWhere(new SearchCondition(new ClassAttribute(
            searchClass, tempAttributeName), "IS NULL"), 0);

        // ----------------------------------------------------------
        querySpec.appendCloseParen();
      } else if (((Object) csp) instanceof WTContainerReferenceSearch) {
        // Container searches are turned into a container condition.
        WTContainer container =
            (WTContainer) ((ObjectReferenceSearchValue) csp.getValue()).getValue().getObject();
        // A container reference entry is not used as an attribute condition; the referenced
        // container is turned into a ContainerSpec condition instead.
        if (VERBOSE) {
          System.out.println("Adding ContainerSpec ... Container is " + container);
        }
        // appendContainerCondition builds the restriction through WTContainerHelper for the search
        // class.
        querySpec.appendWhere(appendContainerCondition(container, searchClass), 0);
      } else {
        SearchCondition tempSearch = null;
        // Ordinary entries build their condition directly against the search class.
        tempSearch = csp.getSearchCondition(searchClass);

        // A LIKE condition gets the wildcard escape option
        if (tempSearch.getOperator().equals("LIKE")) {
          try {
            // Only LIKE conditions get the escape option on this path; NOT LIKE got it in the
            // false-search branch.
            tempSearch.setOption("escape '" + WILDCARD_ESCAPE + "'");
          } catch (WTPropertyVetoException pve) {
            Object[] args = {searchClass.toString() + "->" + csp.getAttributeName()};
            throw new WTException(pve, RESOURCE, "26", args);
          }
        }
        // Index 0 ties the condition to the search class.
        querySpec.appendWhere(tempSearch, 0);
      }
    }

    // The spec holds only AND-joined criteria; callers append version, master, container and
    // hidden-object conditions afterward.
    return querySpec;
  }

  /**
   * Based on the passed PropertyDescriptor, object and locale, this method will return the display string
   * of that property's value on the object.
   */
  public static String getAttributeValue(PropertyDescriptor pd, WTObject obj, Locale loc) {
    // A missing descriptor yields an empty string rather than an error.
    if (pd == null) {
      return "";
    }
    try {
      // Reads the value through the property's getter with no arguments.
      Object rtnValue = pd.getReadMethod().invoke(obj, null);
      String tReturn = null;
      // Conversions: null gives "", enumerated types their localized display, timestamps a
      // localized date, booleans localized true/false text, cached references their identity,
      // version identifiers their value, and anything else toString().
      if (rtnValue == null) {
        tReturn = "";
      } else if (rtnValue instanceof EnumeratedType) {
        tReturn = ((EnumeratedType) rtnValue).getDisplay(loc);
      } else if (rtnValue instanceof Timestamp) {
        // Special case to handle date values.
        tReturn = WTStandardDateFormat.format((Timestamp) rtnValue,
            3,
            loc);
      } else if (rtnValue instanceof Boolean) {
        // Special case to handle boolean values.
        tReturn = WTStandardBooleanFormat.format((Boolean) rtnValue,
            WTStandardBooleanFormat.TRUEFALSE_STANDARD_BOOLEAN_FORMAT,
            loc);
      } else if ((rtnValue instanceof CachedObjectReference)) {
        // Special case to handle Object Reference types
        tReturn = (String) (rtnValue.getClass().getMethod("getIdentity"
        ,
        null)).invoke(rtnValue, null);
      } else if ((rtnValue instanceof VersionIdentifier)) {
        // Version identifiers show their value rather than their toString() form.
        tReturn = ((VersionIdentifier) rtnValue).getValue();
      } else {
        // Any other value is shown through toString()
        tReturn = rtnValue.toString();
      }
      // A getter or converter that yields null still produces an empty string.
      if (tReturn == null) {
        tReturn = "";
      }
      return tReturn;
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure is printed and replaced by the locale's message "40" from BeansQueryRB instead
      // of an exception.
      return WTMessage.getLocalizedMessage("wt.clients.beans.query.BeansQueryRB", "40", null, loc);
    }
  }

  /**
   * Based on the passed in operatorText value, this method will return the matching OperatorType
   * object, or null if there is none.
   */
  protected OperatorType getSearchConditionOperator(String operatorText) {
    // Matching is exact and case-sensitive: "like" in lower case returns null, and a null
    // operatorText throws NullPointerException.
    OperatorType operator = null;

    if (operatorText.equals("=")) {
      operator = UnaryOperator.EQUAL;

    } else if (operatorText.equals(">")) {
      operator = UnaryOperator.GREATER;

    } else if (operatorText.equals(">=")) {
      operator = UnaryOperator.GREATER_EQUAL;

    } else if (operatorText.equals("IS NOT NULL")) {
      operator = UnaryOperator.IS_NOT_NULL;

    } else if (operatorText.equals("IS NULL")) {
      operator = UnaryOperator.IS_NULL;

    } else if (operatorText.equals("<")) {
      operator = UnaryOperator.LESS;

    } else if (operatorText.equals("<=")) {
      operator = UnaryOperator.LESS_EQUAL;

    } else if (operatorText.equals("LIKE")) {
      operator = UnaryOperator.LIKE;

    } else if (operatorText.equals("<>")) {
      operator = UnaryOperator.NOT_EQUAL;

    } else if (operatorText.equals("NOT LIKE")) {
      operator = UnaryOperator.NOT_LIKE;

    } else if (operatorText.equals("BETWEEN")) {
      // BETWEEN is the only binary operator; IN and NOT IN are n-ary; every other recognized text
      // maps to a unary operator.
      operator = BinaryOperator.BETWEEN;

    } else if (operatorText.equals("IN")) {
      operator = NaryOperator.IN;

    } else if (operatorText.equals("NOT IN")) {
      operator = NaryOperator.NOT_IN;

    }

    // Unrecognized text leaves operator null.
    return operator;
  }

  /**
   * Based on the passed class and attribute name, this method will get the 'QueryName' value
   * associated with the passed attribute name.
   */
  public String getQueryName(Class c, String attr) throws WTIntrospectionException {
    ClassInfo object = null;
    PropertyDescriptor property = null;
    // An unknown class or attribute throws WTIntrospectionException; an attribute without a
    // QueryName value returns null.
    object = WTIntrospector.getClassInfo(c);
    property = object.getPropertyDescriptor(attr);
    return (String) property.getValue("QueryName");
  }

  /**
   * Converts the wildcards of a single value to SQL wildcards; if the value then contains
   * '%', an equal operator becomes LIKE and a not equal operator becomes NOT LIKE.
   */
  private void convertWildcardExpression(SearchExpression searchExp)
      throws WTPropertyVetoException {
    // Only attribute expressions with a single value are converted; any other expression or value
    // kind is left as it is.
    if (searchExp instanceof AttributeSearchExp) {
      AttributeSearchExp ase = (AttributeSearchExp) searchExp;
      AttributeValueCriteria value = ase.getValue();
      if (value instanceof UnaryValue) {
        Object singlevalue = ((UnaryValue) value).getValue();
        // The converted value is used only when it contains '%'; otherwise the original value and
        // operator stay unchanged.
        String convertedValue = AttributeSearchSpecification.convertWildcardValue(singlevalue.toString());
        int idx = convertedValue.indexOf('%');
        if (idx != -1) { // we've changed the value to have SQL wildcards
          OperatorType operator = ase.getOperator();
          // An equality becomes LIKE and an inequality NOT LIKE, so the SQL wildcards take effect;
          // any other operator is kept but still gets the converted value.
          if (UnaryOperator.EQUAL.equals(operator)) {
            // change operator to UnaryOperator.LIKE
            operator = UnaryOperator.LIKE;
          } else if (UnaryOperator.NOT_EQUAL.equals(operator)) {
            // change operator to UnaryOperator.NOT_LIKE
            operator = UnaryOperator.NOT_LIKE;
          }
          // Operator and value are written back into the caller's expression object.
          ase.setOperator(operator);
          ((UnaryValue) value).setValue(convertedValue);
        }

      }
    }
  }


  /**
   * Method to return the Iterated Class for the passed searchClass
   */
  private Class getIteratedType(Class searchClass) throws WTException {
    // Use WTIntrospection to determine the iterated class
    ClassInfo introspectClass = WTIntrospector.getClassInfo(searchClass);
    // The iteration class is the valid class on the other side of the master's "iteration" role.
    return introspectClass.getOtherSideRole("iteration").getValidClass();
  }

  /**
   * Returns the concrete, table-backed iteration classes of the passed master class.
   */
  private HashSet getIteratedTypes(Class searchClass) throws WTException {
    // Collects the concrete, table-backed iteration classes for the given master class.
    HashSet iteratedClassList = new HashSet();
    Class iteratedClass = null;
    ClassInfo info = null;
    Vector workingList = new Vector();
    // The working list holds only the given class, so the loop below processes exactly one class.
    workingList.add(searchClass);
    Class processing = null;
    for (Enumeration working = workingList.elements();
         working.hasMoreElements();) {
      processing = (Class) working.nextElement();
      iteratedClass =
          (WTIntrospector.getClassInfo(processing)).getOtherSideRole("iteration").
              getValidClass();
      info = WTIntrospector.getClassInfo(iteratedClass);
      // The direct iteration class is kept only if it is concrete and has a base table.
      if (info.isConcrete()) {
        if ((info.getDatabaseInfo() != null) &&
            (info.getDatabaseInfo().getBaseTableInfo() != null)) {
          iteratedClassList.add(iteratedClass);
        }
      }
      // Descendants of the iteration class are kept when their "master" role points back to the
      // class being processed and they are concrete and table-backed.
      ClassInfo[] infoList =
          WTIntrospector.getClassInfo(iteratedClass).getDescendentInfos();
      for (int i = 0; i < infoList.length; i++) {
        ClassInfo splitInfo = infoList[i];
        if ((splitInfo.getOtherSideRole("master").getValidClass().equals(processing)) &&
            (splitInfo.isConcrete()) &&
            (splitInfo.getDatabaseInfo() != null) &&
            (splitInfo.getDatabaseInfo().getBaseTableInfo() != null)) {
          iteratedClassList.add(splitInfo.getBusinessClass());
        }
      }
    }
    // The HashSet keeps each class once, even when it qualifies both directly and as a descendant.
    return iteratedClassList;
  }


  /**
   * Joins the iteration class to the master class and restricts the query to latest iterations.
   */
  private QuerySpec addMasterAccessControl(QuerySpec classQuery, Class searchClass)
      throws WTException {
    Class iteratedClass = null;
    int position = 0;
    // The iteration class is looked up through introspection of the "iteration" role.
    iteratedClass = getIteratedType(searchClass);
    // appendClassList returns the iteration class's index in the FROM list; the join below uses it
    // alongside index 0 for the master.
    position = classQuery.appendClassList(iteratedClass, false);
    // AND is added only when conditions exist, so a spec with no criteria starts with the join.
    if (classQuery.getConditionCount() > 0) {
      classQuery.appendAnd();
    }
    // Joins master object id to the iteration's masterReference id, using indices {0, position}.
    classQuery.appendWhere(new SearchCondition(searchClass, "thePersistInfo.theObjectIdentifier.id", iteratedClass,
            "masterReference.key.id"), new int[]{0, position});
    classQuery.appendAnd();
    // Keeps only latest iterations, so each master is reached only through its latest iteration.
    classQuery.appendWhere(new SearchCondition(iteratedClass, "iterationInfo.latest", "TRUE"), new int[]{position});
    return classQuery;
  }

  /**
   * Method to reduce a search return to the distinct master objects.
   * Note: This method does not run a query but instead returns a new QueryResult object based
   * on the previous passed-in QueryResult.
   */
  private QueryResult masterAccessProcessResult(QueryResult rs) {
    // Each row is a Persistable array whose index 0 holds the master, matching the class order set
    // by addMasterAccessControl.
    Enumeration en = rs.getEnumeration();
    Mastered master = null;
    HashSet result = new HashSet();
    while (en.hasMoreElements()) {
      master = (Mastered) ((Persistable[]) en.nextElement())[0];
      // The HashSet removes duplicates: a master found through several latest iterations appears
      // once.
      result.add(master);
    }
    // The result order follows the HashSet, not the query order.
    return new QueryResult(new ObjectVector(new Vector(result)));
  }

  /**
   * Method to update a passed in QuerySpec object to have WHERE conditions to perform a search based on the
   * passed parameters.
   */
  private void updateQuerySpecForContainers(QuerySpec querySpec, WTContainer container,
                                            Vector containers,
                                            Class searchClass)
      throws WTException {
    // With both arguments the added restriction is "AND ( containerCondition OR ( type1 OR type2 )
    // )" for two container class names.
    if (container != null && containers != null) {
      // AND is added only when the spec already has conditions.
      if (querySpec.getConditionCount() > 0) {
        querySpec.appendAnd();
      }
      querySpec.appendOpenParen();
      querySpec.appendWhere(appendContainerCondition(container, searchClass), 0);
      querySpec.appendOr(); // nested containers here
      querySpec.appendOpenParen();
      int count = 0;
      Enumeration enum1 = containers.elements();
      while (enum1.hasMoreElements()) {
        // OR goes only between type conditions, never before the first.
        if (count++ > 0) {
          querySpec.appendOr();
        }
        // Each element's toString() is compared with the container reference's class name.
        querySpec.appendWhere(appendContainerTypeCondition(searchClass, enum1.nextElement().toString()));
      }
      querySpec.appendCloseParen();
      querySpec.appendCloseParen();
    } else if (container != null) {
      if (querySpec.getConditionCount() > 0) {
        querySpec.appendAnd();
      }
      querySpec.appendWhere(appendContainerCondition(container, searchClass), 0);
    } else if (containers != null) {
      if (querySpec.getConditionCount() > 0) {
        querySpec.appendAnd();
      }
      int count = 0;
      querySpec.appendOpenParen();
      Enumeration enum2 = containers.elements();
      while (enum2.hasMoreElements()) {
        if (count++ > 0) {
          querySpec.appendOr();
        }
        querySpec.appendWhere(appendContainerTypeCondition(searchClass, enum2.nextElement().toString()));
      }
      querySpec.appendCloseParen();
    }
  }


  /**
   * Method to update a passed in DefaultClassSearchSpec object to have WHERE conditions to perform a search based on the
   * passed parameters.
   */
  private void updateDefaultClassSearchSpecForContainers(DefaultClassSearchSpec dcss,
                                                         Class searchClass,
                                                         WTContainer container,
                                                         Vector containers)
      throws WTException, WTPropertyVetoException {

    // Each condition becomes its own search expression with no value case conversion; with both
    // arguments null nothing is added.
    if (container != null && containers != null) {
      // First append the container specification
      dcss.addSearchExpression(
          AttributeSearchSpecification.getSearchExpression(appendContainerCondition(container, searchClass), false));

      // Append the container classes
      for (Enumeration enum1 = containers.elements(); enum1.hasMoreElements(); ) {
        // Each element's toString() is used as the container class name to match.
        dcss.addSearchExpression(
            AttributeSearchSpecification.getSearchExpression(appendContainerTypeCondition(searchClass, enum1.nextElement().toString()), false));
      }
    } else if (container != null) {
      // First append the container specification
      dcss.addSearchExpression(
          AttributeSearchSpecification.getSearchExpression(appendContainerCondition(container, searchClass), false));

    } else if (containers != null) {
      // Append the container classes
      for (Enumeration enum2 = containers.elements(); enum2.hasMoreElements(); ) {
        dcss.addSearchExpression(
            AttributeSearchSpecification.getSearchExpression(appendContainerTypeCondition(searchClass, enum2.nextElement().toString()), false));
      }
    }

  }

  /**
   * Private helper method to build the SearchCondition restricting the class to the container
   */
  private SearchCondition appendContainerCondition(WTContainer container, Class searchClass)
      throws WTException {
    // A ContainerSpec holding just this container is converted by WTContainerHelper into a
    // condition for the search class.
    ContainerSpec cs = new ContainerSpec();
    cs.addSearchContainer(WTContainerRef.newWTContainerRef(container));
    return (SearchCondition) WTContainerHelper.getWhereContainerIn(cs, searchClass);
  }

  /**
   * Private helper method to build the SearchCondition restricting the class to a container type
   */
  private SearchCondition appendContainerTypeCondition(Class searchClass, String classname)
      throws WTException {

    // Matches rows whose container reference class name equals the given text exactly.
    return new SearchCondition(searchClass, "containerReference.key.classname", "=", classname);
  }

  /**
   * Private helper method to inflate a QueryResult object with appropriate attributes. Additional
   * exception handling is added here to ignore any NotAuthorized exceptions.
   */
  private void inflateResults(QueryResult rs, Vector attributes)
      throws WTException {
    try {
      // Inflates the requested attributes of the result rows in place.
      PersistenceHelper.manager.inflate(rs, attributes);
    } catch (WTException we) {
      boolean handle = true;
      // A NotAuthorizedException raised directly is ignored, and the result is kept as it is.
      if (((Object) we) instanceof NotAuthorizedException) {
        handle = false;
      } else if (we.getNestedThrowable() != null) {
        Throwable tempThrowable = we.getNestedThrowable();
        // Walks the nested chain only through WTRuntimeException links. A WTException wrapping a
        // WTRuntimeException that wraps NotAuthorizedException is ignored; a
        // NotAuthorizedException behind any other wrapper type is not found.
        while (tempThrowable != null) {
          if (tempThrowable instanceof NotAuthorizedException) {
            handle = false;
            break;
          }
          if (tempThrowable instanceof WTRuntimeException) {
            tempThrowable = ((WTRuntimeException) tempThrowable).getNestedThrowable();
          } else {
            break;
          }
        }
      }
      // Every other failure is rethrown, wrapped in a new WTException.
      if (handle) {
        throw new WTException(we);
      }


    }
  }


  /**
   * Sets the organization container search scope before a find, but only when both the on-demand
   * and local-search-restrict properties are true.
   */
  private void updateOrgContainerSearchScope(WTContainer container) throws WTException {
    if (!ON_DEMAND_PRP) return;
    if (!SEARCH_RESTRICT) return;

    WTOrganization currentOrg = null;    // Search Restricted to this org
    if (container != null) {
      // The container's organization is read through a new reference to the container.
      WTContainerRef newWtContainerRef = WTContainerRef.newWTContainerRef(container);
      if (newWtContainerRef != null) {
        WTContainer wtContainer = newWtContainerRef.getReferencedContainer();
        currentOrg = wtContainer.getOrganization();
      }
    }

    // Without a container organization, use the organization of the current principal.
    if (currentOrg == null) {
      // Without a container organization the current principal's organization is used; if that is
      // null as well, no scope is set.
      WTPrincipal currentPrincipal = SessionHelper.getPrincipal();
      if (currentPrincipal.getOrganization() != null) {
        currentOrg = currentPrincipal.getOrganization();
      }
    }

    // Now for the call to set the container search scope
    if (currentOrg != null)
      WTContainerHelper.setOrgContainerSearchScope
          (WTContainerHelper.service.getOrgContainerRef(currentOrg));
  }

}   /* end of SearchTask class */
