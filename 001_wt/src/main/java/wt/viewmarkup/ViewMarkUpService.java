/*
 * Declares the remote service contract for markups, derived images, publishing prohibitions and
 * clash data tied to viewable objects; only signatures are present, so all behaviour comes from
 * whichever implementation backs the interface. Most lookups come in pairs: a single-object form
 * that returns a QueryResult, one value or a WTCollection, and a batch form that takes a
 * WTCollection and returns a WTKeyedMap or WTValuedMap. Derived-image settings can be given as
 * ConfigSpec or as NavigationCriteria, and the ConfigSpec-based store and set methods carry
 * @Deprecated.
 */
package wt.viewmarkup;

import java.beans.PropertyVetoException;
import java.util.Collection;
import java.util.Map;

import wt.doc.WTDocument;
import wt.epm.structure.Transform;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.filter.NavigationCriteria;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleTemplate;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.pom.PersistenceException;
import wt.representation.Representable;
import wt.representation.RepresentationContributor;
import wt.representation.RepresentationType;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.config.ConfigSpec;

@RemoteInterface
public abstract interface ViewMarkUpService
{
  /**
   * The two single-markup inclusion queries share one shape, a MarkUp in and a QueryResult out;
   * the overloads at 41 and 44 are their batch forms and return a WTKeyedMap instead.
   */
  public abstract QueryResult getIncludedMarkUps(MarkUp markUp)
    throws WTException;

  public abstract QueryResult getIncludedInMarkUps(MarkUp markUp)
    throws WTException;

  public abstract WTKeyedMap getIncludedMarkUps(WTCollection markUps)
    throws WTException;

  public abstract WTKeyedMap getIncludedInMarkUps(WTCollection markUps)
    throws WTException;

  /**
   * getMarkUps has four overloads: single or batch, each with or without a MarkUpType filter; the
   * single typed form returns a WTCollection rather than a QueryResult.
   */
  public abstract QueryResult getMarkUps(Viewable viewable)
    throws WTException;

  public abstract WTKeyedMap getMarkUps(WTCollection viewables)
    throws WTException;

  public abstract WTCollection getMarkUps(Viewable viewable, MarkUpType markUpType)
    throws WTException;

  public abstract WTKeyedMap getMarkUps(WTCollection viewables, MarkUpType markUpType)
    throws WTException;

  /**
   * Takes two collections, detected versions and existing clashes, and answers with one keyed map,
   * so callers pass both sides in a single call.
   */
  public abstract WTKeyedMap getInterferences(WTCollection detectedVersions, WTCollection existingClashes)
    throws WTException;

  /**
   * Adding allIterations changes the result to a WTKeyedMap even though only one viewable is
   * given.
   */
  public abstract WTKeyedMap getMarkUps(Viewable viewable, MarkUpType markUpType, boolean allIterations)
    throws WTException;

  public abstract WTCollection getViewables(WTContainer container)
    throws WTException;

  /**
   * Reverse lookup from a markup to its viewable; the batch overload returns a WTValuedMap rather
   * than the WTKeyedMap used by most batch lookups.
   */
  public abstract Viewable getViewable(MarkUp markUp)
    throws WTException;

  public abstract WTValuedMap getViewable(WTCollection markUps)
    throws WTException;

  /**
   * The boxed Void return type admits only null, so callers get nothing back beyond the absence of
   * an exception.
   */
  public abstract Void deleteMarkUp(MarkUp markUp)
    throws WTException;

  public abstract Void deleteMarkUp(WTSet markUps)
    throws WTException;

  /**
   * Lock and unlock both declare WTPropertyVetoException in addition to WTException, so a change a
   * property vetoes can surface from either call.
   */
  public abstract void unLockMarkUp(MarkUp markUp)
    throws WTException, WTPropertyVetoException;

  public abstract void lockMarkUp(MarkUp markUp)
    throws WTException, WTPropertyVetoException;

  /**
   * The two ConfigSpec overloads are deprecated; the overloads at 94 and 97 take
   * NavigationCriteria in the same argument positions.
   */
  @Deprecated
  public abstract DerivedImage storeDerivedImage(Representable representable, String imageName, String imagePath, String addinfo, RepresentationType representationType, DerivationType derivationType, ConfigSpec representableConfigSpec, ConfigSpec derivedFromConfigSpec, RepresentationContributor contributor)
    throws WTException, WTPropertyVetoException, PropertyVetoException;

  @Deprecated
  public abstract DerivedImage storeDerivedImage(Representable representable, String imageName, String imagePath, String addinfo, RepresentationType representationType, DerivationType derivationType, ConfigSpec representableConfigSpec, ConfigSpec derivedFromConfigSpec, RepresentationContributor contributor, String cadFormName, String cadPartName)
    throws WTException, WTPropertyVetoException, PropertyVetoException;

  public abstract DerivedImage storeDerivedImage(Representable representable, String imageName, String imagePath, String addinfo, RepresentationType representationType, DerivationType derivationType, NavigationCriteria representableNavCriteria, NavigationCriteria derivedFromNavCriteria, RepresentationContributor contributor)
    throws WTException, WTPropertyVetoException, PropertyVetoException;

  public abstract DerivedImage storeDerivedImage(Representable representable, String imageName, String imagePath, String addinfo, RepresentationType representationType, DerivationType derivationType, NavigationCriteria representableNavCriteria, NavigationCriteria derivedFromNavCriteria, RepresentationContributor contributor, String cadFormName, String cadPartName)
    throws WTException, WTPropertyVetoException, PropertyVetoException;

  /**
   * Same arguments as the NavigationCriteria overload with CAD names, plus a multifidelity flag;
   * storeMultiFidelityDerivedImage below takes the arguments without the flag.
   */
  public abstract DerivedImage storeDerivedImage(Representable representable, String imageName, String imagePath, String addinfo, RepresentationType representationType, DerivationType derivationType, NavigationCriteria representableNavCriteria, NavigationCriteria derivedFromNavCriteria, RepresentationContributor contributor, String cadFormName, String cadPartName, boolean multifidelity)
    throws WTException, WTPropertyVetoException, PropertyVetoException;

  public abstract DerivedImage storeMultiFidelityDerivedImage(Representable representable, String imageName, String imagePath, String addinfo, RepresentationType representationType, DerivationType derivationType, NavigationCriteria representableNavCriteria, NavigationCriteria derivedFromNavCriteria, RepresentationContributor contributor, String cadFormName, String cadPartName)
    throws WTException, WTPropertyVetoException, PropertyVetoException;

  /**
   * Single store returns the MarkUp; the batch form stores several markups against one viewable
   * and returns a WTCollection.
   */
  public abstract MarkUp storeMarkUp(Viewable viewable, MarkUp markUp)
    throws WTException, WTPropertyVetoException;

  public abstract WTCollection storeMarkUps(Viewable viewable, WTCollection markUps)
    throws WTException, WTPropertyVetoException;

  /**
   * setDefault is a boxed Boolean, so the signature accepts null as well as true or false.
   */
  public abstract DerivedImage postStoreDerivedImage(DerivedImage derivedImage, Boolean setDefault)
    throws WTException, PropertyVetoException;

  /**
   * The one-argument delete has no deepClean flag; the other two overloads take it explicitly, for
   * one image or for a WTSet.
   */
  public abstract Void deleteDerivedImage(DerivedImage derivedImage)
    throws WTException;

  public abstract Void deleteDerivedImage(DerivedImage derivedImage, boolean deepClean)
    throws WTException;

  public abstract Void deleteDerivedImage(WTSet derivedImages, boolean deepClean)
    throws WTException;

  public abstract ConfigSpec getDerivedFromConfigSpec(DerivedImage derivedImage)
    throws WTException;

  public abstract WTKeyedMap getDerivedFromConfigSpec(WTCollection derivedImages)
    throws WTException;

  public abstract NavigationCriteria getDerivedFromNavigationCriteria(DerivedImage derivedImage)
    throws WTException;

  public abstract WTKeyedMap getDerivedFromNavigationCriteria(WTCollection derivedImages)
    throws WTException;

  /**
   * Deprecated ConfigSpec setter; the NavigationCriteria setter for the derived-from side below is
   * not deprecated.
   */
  @Deprecated
  public abstract ConfigSpec setDerivedFromConfigSpec(ConfigSpec configSpec, DerivedImage derivedImage)
    throws WTException, WTPropertyVetoException;

  public abstract NavigationCriteria setDerivedFromNavigationCriteria(NavigationCriteria navigationCriteria, DerivedImage derivedImage)
    throws WTException, WTPropertyVetoException;

  public abstract ConfigSpec getRepresentableConfigSpec(DerivedImage derivedImage)
    throws WTException;

  public abstract WTKeyedMap getRepresentableConfigSpec(WTCollection derivedImages)
    throws WTException;

  public abstract NavigationCriteria getRepresentableNavigationCriteria(DerivedImage derivedImage)
    throws WTException;

  public abstract WTKeyedMap getRepresentableNavigationCriteria(WTCollection derivedImages)
    throws WTException;

  @Deprecated
  public abstract ConfigSpec setRepresentableConfigSpec(ConfigSpec configSpec, DerivedImage derivedImage)
    throws WTException, WTPropertyVetoException;

  /**
   * Unlike setDerivedFromNavigationCriteria, the representable-side NavigationCriteria setter is
   * deprecated along with its ConfigSpec counterpart.
   */
  @Deprecated
  public abstract NavigationCriteria setRepresentableNavigationCriteria(NavigationCriteria navigationCriteria, DerivedImage derivedImage)
    throws WTException, WTPropertyVetoException;

  public abstract QueryResult findDuplicateDerivedImages(DerivedImage derivedImage)
    throws WTException;

  public abstract PublishingProhibition getPublishingProhibition(Representable representable)
    throws WTException;

  public abstract WTValuedMap getPublishingProhibition(WTCollection representables)
    throws WTException;

  /**
   * The only method that lists PersistenceException separately from WTException.
   */
  public abstract WTCollection getPriorIterations(Iterated iterated)
    throws PersistenceException, WTException;

  public abstract WTCollection getAssociatedClashReports(WTCollection objects)
    throws WTException;

  public abstract WTCollection getClashDefinitions(WTContainer container)
    throws WTException;

  public abstract QueryResult getClashToClashReportLinks(MarkUp markUp)
    throws WTException;

  /**
   * Takes a LifeCycleManagedWtMarkUp and a String array of values and returns a WTCollection,
   * unlike the MarkUp overload, which returns a QueryResult.
   */
  public abstract WTCollection getClashToClashReportLinks(LifeCycleManagedWtMarkUp markUp, String[] values)
    throws WTException;

  public abstract WTKeyedMap getClashToClashReportLinks(WTCollection markUps)
    throws WTException;

  public abstract WTKeyedMap getClashToClashReportLinksForLcMarkups(WTCollection markUps)
    throws WTException;

  public abstract ClashToClashReportLink getLatestClashToClashReportLink(LifeCycleManagedWtMarkUp markUp)
    throws WTException;

  public abstract WTKeyedMap getLatestClashToClashReportLinks(WTCollection markUps)
    throws WTException;

  /**
   * All clash details, including transforms, component paths, references for both items and their
   * parents, and the attribute maps, are passed as separate arguments; persistStatus is the last
   * argument.
   */
  public abstract ClashToClashReportLink createClashToClashReportLink(MarkUp clashReport, MarkUp clash, String name, String interferenceType, Double severity, Double volume, Double minimumDistance, Transform clashItem1Transform, Transform clashItem2Transform, AdditionalProperties properties, String groupName1, String groupName2, String componentInstancePath1, String componentInstancePath2, ObjectReference clashItem1MasterReference, ObjectReference clashItem2MasterReference, ObjectReference clashItem1Reference, ObjectReference clashItem2Reference, ObjectReference commonParentReference, ObjectReference clashItem1ParentReference, ObjectReference clashItem2ParentReference, String block, Map<String, String> attributeMapPart1, Map<String, String> attributeMapPart2, Map<String, String> attributeMapParent1, Map<String, String> attributeMapParent2, Map<String, String> attributeMapCommon, Map<String, String> attributeMapGeneric, boolean persistStatus)
    throws WTException, WTPropertyVetoException;

  public abstract WTCollection filterToLatestClash(WTCollection clashes)
    throws WTException;

  /**
   * The overload with a WTContainerRef takes a container in addition to the markup type.
   */
  public abstract LifeCycleTemplate getDefaultLifeCycleTemplate(MarkUpType markUpType)
    throws WTException;

  public abstract LifeCycleTemplate getDefaultLifeCycleTemplate(MarkUpType markUpType, WTContainerRef containerRef)
    throws WTException;

  public abstract WTKeyedMap findAllAffectedObjects(WTCollection objects)
    throws WTException;

  /**
   * Declares no checked exception, as does isClashToClashReportLink, so implementations cannot
   * report failure here through WTException.
   */
  public abstract LifeCycleManagedWtMarkUp getLifeCycleManagedWtMarkUp(Persistable persistable);

  public abstract boolean isClashToClashReportLink(Class<?> linkClass);

  public abstract void setClashToClashReportLinkStatusAndCurrentlyBeingDetected(WTCollection links)
    throws WTException;

  public abstract void setLegacyClashStatus(WTCollection links)
    throws WTException;

  /**
   * Unlike the two status setters above, this one also declares WTPropertyVetoException.
   */
  public abstract void setClashToClashReportLinkStatus(WTCollection links)
    throws WTException, WTPropertyVetoException;

  /**
   * Takes a raw java.util.Collection of clashes, not a WTCollection like the other bulk methods.
   */
  public abstract void createClashToIDDMasterLinks(Collection clashes, Viewable viewable)
    throws WTException;

  /**
   * The latest-link lookups take a document, iterated objects or a principal; each entity lookup
   * has a single and a WTCollection form, and the principal lookup has only one form.
   */
  public abstract WTCollection getLatestAssociatedClashToClashReportLinks(WTDocument document)
    throws WTException;

  public abstract WTCollection getLatestAssociatedClashToClashReportLinks(WTCollection documents)
    throws WTException;

  public abstract WTCollection getLatestReferencingClashToClashReportLinks(Iterated iterated)
    throws WTException;

  public abstract WTCollection getLatestReferencingClashToClashReportLinks(WTCollection iterateds)
    throws WTException;

  public abstract WTCollection getLatestAssignedClashToClashReportLinks(WTPrincipal principal)
    throws WTException;
}
