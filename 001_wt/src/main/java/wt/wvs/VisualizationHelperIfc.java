/*
 * Declares a visualization contract. It holds string keys and default values for preferences,
 * fixed positions into String arrays, bit flags for link navigation, and abstract operations on
 * representations, derived images, markups, thumbnails and part structures. The interface keeps no
 * state: every field is a compile-time constant and every method is abstract, so behaviour and any
 * needed call order come from the implementing class. Many preference getters take a
 * WTContainerRef or WTContainer argument, while others take no container at all. Several
 * operations come in a single-object form and a WTCollection form, and the collection form returns
 * a keyed or valued map.
 */
package wt.wvs;

import java.beans.PropertyVetoException;
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.epm.EPMDocument;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.representation.Representable;
import wt.representation.Representation;
import wt.representation.RepresentationContributor;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.PersistableConfigSpec;
import wt.viewmarkup.DerivedImage;
import wt.viewmarkup.MarkUpType;

/**
 * The abstract modifier is implicit on every interface. Fields declared in an interface are
 * implicitly public, static and final, so the constants near the end that omit public are still
 * visible to any caller.
 */
public abstract interface VisualizationHelperIfc {
	/**
	 * These string forms serve as the defaults below. Each is a compile-time constant, so callers
	 * pick up a changed value only when they are recompiled, because the compiler inlines it.
	 */
	public static final String PREF_VALUE_YES = "true";
	public static final String PREF_VALUE_NO = "false";
	/**
	 * The trailing slash lets a relative key be appended directly. For example, PREF_PREFIX +
	 * "productViewAutoload" equals the value of PRODUCT_VIEW_AUTOLOAD_PREF declared below.
	 */
	public static final String PREF_PREFIX = "/com/ptc/wvs/";
	
	/**
	 * Keys for three thumbnail switches. Each pairs with the DEFAULT_ constant of matching name
	 * just below, and all three defaults are "true".
	 */
	public static final String THUMBNAILS_SEARCH_PREF_KEY = "thumbnailsOnWCSearch";
	public static final String THUMBNAILS_PROP_PAGE_PREF_KEY = "thumbnailsOnPropPage";
	public static final String THUMBNAILS_VIS_PORTAL_PREF_KEY = "thumbnailsOnVisPortal";
	
	public static final String DEFAULT_THUMBNAILS_SEARCH_PREF_VALUE = PREF_VALUE_YES;
	public static final String DEFAULT_THUMBNAILS_PROP_PAGE_PREF_VALUE = PREF_VALUE_YES;
	public static final String DEFAULT_THUMBNAILS_VIS_PORTAL_PREF_VALUE = PREF_VALUE_YES;
	
	/** Preference node for THUMBNAILS_SEARCH_PREF_KEY, THUMBNAILS_PROP_PAGE_PREF_KEY, Etc. */
	public static final String THUMBNAILS_PREF_NODE = "/com/ptc/wvs";
	
	/**
	 * The value of this key is one of the two choices that follow. The declared default is
	 * PREF_PVIEW_UPLOAD_ALL, that is "LoadAll", rather than "LoadOnDemand".
	 */
	public static final String PVIEW_UPLOAD_PREF_KEY = "productViewUpload";

	public static final String PREF_PVIEW_UPLOAD_ON_DEMAND = "LoadOnDemand";
	
	public static final String PREF_PVIEW_UPLOAD_ALL = "LoadAll";
	
	public static final String DEFAULT_PVIEW_UPLOAD_PREF_VALUE = PREF_PVIEW_UPLOAD_ALL;
	/** Preference node for productViewUpload */
	public static final String PVIEW_UPLOAD_PREF_NODE = "/com/ptc/wvs";
	
	public static final String VIS_TOOL_TIPS_PREF_KEY = "visToolTips";
	public static final String DEFAULT_VIS_TOOL_TIPS_PREF_VALUE = PREF_VALUE_YES;
	public static final String VIS_TOOL_TIPS_PREF_NODE = "/com/ptc/wvs";
	
	 /**
	  * Both product view client settings in this group default to "false", the opposite of the
	  * thumbnail and tool-tip defaults above.
	  */
	 public static final String USEPRODUCTVIEW_PREF_KEY = "useProductViewClient";
	 public static final String DEFAULT_USEPRODUCTVIEW_PREF_VALUE = PREF_VALUE_NO;
	 public static final String USEPRODUCTVIEW_PREF_NODE = "/com/ptc/wvs";

	 public static final String VISTABUSEPRODUCTVIEWWITHUI_PREF_KEY = "visTabUseProductViewWithUI";
	 public static final String DEFAULT_VISTABUSEPRODUCTVIEWWITHUI_PREF_VALUE = PREF_VALUE_NO;
	 public static final String VISTABUSEPRODUCTVIEWWITHUI_PREF_NODE = "/com/ptc/wvs";

	/**
	 * Unlike the other keys, this constant already holds the full path, node included. Its value
	 * is one of All, None or Single, and Single is the default.
	 */
	public static final String PRODUCT_VIEW_AUTOLOAD_PREF = "/com/ptc/wvs/productViewAutoload";
	public static final String PRODUCT_VIEW_AUTOLOAD_ALL = "All";
	public static final String PRODUCT_VIEW_AUTOLOAD_NONE = "None";
	public static final String PRODUCT_VIEW_AUTOLOAD_SINGLE = "Single";
	public static final String DEFAULT_PRODUCT_VIEW_AUTOLOAD_PREF_VALUE = PRODUCT_VIEW_AUTOLOAD_SINGLE;
	
	/**
	 * The default is "true". Unlike the earlier keys, it has no _PREF_NODE constant of its own.
	 */
	public static final String SHARE_REPSNMARKUPS = "shareRepsAndMarkups";
	public static final String DEFAULT_SHARE_REPSNMARKUPS_PREF_VALUE = PREF_VALUE_YES;
	
	/**
	 * The batch clash keys are relative paths with no leading slash, grouped by segment:
	 * definition settings sit under batchclash/definiton and lifecycle templates under
	 * batchclash/viewmarkup. Only the key strings are fixed here; no defaults are declared for
	 * them.
	 */
	public static final String BATCH_CLASH_ENABLED_PREF = "batchclash/enabled";
	public static final String BATCH_CLASH_DEFINITION_TYPE_PREF = "batchclash/definiton/softtype";
	public static final String BATCH_CLASH_DEFINITION_UNITS_PREF = "batchclash/definiton/units";
	public static final String BATCH_CLASH_DEFINITION_PENETRATION_DEFAULT_PREF = "batchclash/definiton/penetrationdefault";
	public static final String BATCH_CLASH_DEFINITION_TOLERANCE_DEFAULT_PREF = "batchclash/definiton/tolerancedefault";
	public static final String BATCH_CLASH_DEFINITION_CLEARANCE_DEFAULT_PREF = "batchclash/definiton/clearancedefault";
	/**
	 * The prefix ends with a slash, so a suffix forms one nested key.
	 * BATCH_CLASH_LIFECYCLE_TEMPLATE_PREFIX + "CLASH" gives
	 * "batchclash/viewmarkup/lifecycletemplate/CLASH", and the CLASH_REPORT key is built the same
	 * way. Both stay compile-time constants because only constants are concatenated.
	 */
	public static final String BATCH_CLASH_LIFECYCLE_TEMPLATE_PREFIX = "batchclash/viewmarkup/lifecycletemplate/";
	public static final String BATCH_CLASH_LIFECYCLE_TEMPLATE_FOR_CLASH_PREF = BATCH_CLASH_LIFECYCLE_TEMPLATE_PREFIX+ "CLASH";
	public static final String BATCH_CLASH_LIFECYCLE_TEMPLATE_FOR_CLASH_REPORT_PREF = BATCH_CLASH_LIFECYCLE_TEMPLATE_PREFIX+ "CLASH_REPORT";
	public static final String BATCH_CLASH_LINK_CLASH_TO_PREF = "batchclash/report/linkclashto";

	
	/**
	 * Keys for affected objects, display units and batch print. The interface declares no default
	 * values for them.
	 */
	public static final String BATCH_CLASH_AFFECTED_OBJECTS = "batchclash/affectedobjects";
	public static final String BATCH_CLASH_DISPLAY_UNITS_PREF = "batchclash/displayunits";
	public static final String BATCH_PRINT_ENABLED_PREF = "batchprint/enabled";
	public static final String BATCH_PRINT_PRINTABLE_TYPES_PREF = "batchprint/printabletypes";
	/**
	 * The getDynamicPartStructureShowUnplacedComponentsEnabledPref,
	 * getDynamicPartStructureAssemblyFeatureEnabledPref and
	 * getDynamicCadStructureAssemblyFeatureEnabledPref methods below have names matching these
	 * three keys, and each returns a Boolean.
	 */
	public static final String DYNAMIC_PART_STRUCTURE_SHOW_UNPLACED_COMPONENTS_ENABLED_PREF = "dynamicstructure/showunplacecomponentsenabled";
	public static final String DYNAMIC_PART_STRUCTURE_ASSEMBLY_FEATURE_ENABLED_PREF = "dynamicstructure/partassemblyfeatureenabled" ;
	public static final String DYNAMIC_CAD_STRUCTURE_ASSEMBLY_FEATURE_ENABLED_PREF = "dynamicstructure/cadassemblyfeatureenabled";
	
	/**
	 * Both keys concern configurations for CAD represented parts. No getter named after either one
	 * is declared in this interface.
	 */
	public static final String DYNAMIC_PART_STRUCTURE_CAD_REPRESENTED_PARTS_PREF = "dynamicstructure/cadRepresentedPartConfigurations" ;
	public static final String DYNAMIC_CAD_REPRESENTED_PARTS_CONFIGURATION_LOCATION_PREF = "dynamicstructure/cadrepresentedconfigurationxmllocation";


	/**
	 * There are six copy-to-described-parts keys. Five of them have a getter named after them that
	 * takes a WTContainerRef, but COPY_TO_DESCRIBED_PARTS_LATEST_ITERATION_PREF has none here.
	 */
	public static final String COPY_TO_DESCRIBED_PARTS_ENABLED_PREF = "copytodescribedparts/enabled";
	public static final String COPY_TO_DESCRIBED_PARTS_LINK_TYPE_PREF = "copytodescribedparts/linktype";
	public static final String COPY_TO_DESCRIBED_PARTS_REP_TYPE_PREF = "copytodescribedparts/reptype";
	public static final String COPY_TO_DESCRIBED_PARTS_COPY_MARKUPS_PREF = "copytodescribedparts/copymarkups";
	public static final String COPY_TO_DESCRIBED_PARTS_OWNER_LINK_PREF = "copytodescribedparts/ownerlink";
	public static final String COPY_TO_DESCRIBED_PARTS_LATEST_ITERATION_PREF = "copytodescribedparts/latestiteration";
	
	/**
	 * The fidelity getters near the end, getPreferredFidelityPref and getFidelityFallBackPref,
	 * take no container argument, unlike the getters that take a WTContainerRef.
	 */
	public static final String MULTI_FIDELITY_PREFERRED_PREF = "multifidelity/preferedfidelity";
	public static final String VIS_TAB_MULTI_FIDELITY_PREF = "multifidelity/vistabfidelity";
	public static final String MULTI_FIDELITY_FALLBACK_PREF = "multifidelity/fidelityfallback";
	
	public static final String LIST_REP_FILE_TYPES_PREF = "listRepFileTypes";
	
	public static final String LIST_REP_FILE_TYPES_PREF_VALUE = "";

	/**
	 * These checks take no arguments and declare no checked exceptions. An implementing method
	 * therefore cannot throw a checked exception from them and must handle or wrap any it meets.
	 */
	public abstract boolean isWVSEnabled();

	public abstract boolean isVisualNavigationInstalled();

	public abstract boolean isDisplayPartViewEnabled();

	public abstract String getPVFileUploadPref();

	public abstract String getVisToolTipsPref();

	public abstract boolean isRepresentationContentDownloadPerformRepresentableAccessCheck();

	public abstract boolean isRepresentationContentDownloadPerformRepresentableAccessCheckReadOnly();

	public abstract boolean isRepresentationContentDownloadPerformThumbnailAccessCheck();

	public abstract String getJSPDirectoryPath();

	/**
	 * The signature places no bound on the returned int, so a caller should check it before using
	 * it as an array index.
	 */
	public abstract int getIndexOfVisLink(String paramString1, String paramString2);

	/**
	 * The Boolean and Locale parameters are object types, so null is a legal argument at the type
	 * level. How null is treated is left to the implementation.
	 */
	public abstract String getVisLink(String paramString1, String paramString2, String paramString3, Boolean paramBoolean, Locale paramLocale);

	public abstract String getCreateDialogWindow();

	public abstract boolean isThumbnailEnabled();

	/**
	 * This returns an int array rather than a fixed pair, so the caller reads its entries by
	 * position. The declaration does not fix its length.
	 */
	public abstract int[] getThumbnailSize();

	public abstract String getDocThumbnailImage();

	/**
	 * The two overloads differ only in how the object is named, by String or by WTReference. Both
	 * take a Boolean and a Locale and return a String array.
	 */
	public abstract String[] getDefaultVisualizationData(String paramString, Boolean paramBoolean, Locale paramLocale);

	public abstract String[] getDefaultVisualizationData(WTReference paramWTReference, Boolean paramBoolean, Locale paramLocale);

	/**
	 * Each accessor here is named after one of the index constants at the end of the interface,
	 * such as productViewLinkIndex and PRODUCTVIEW_LINK. The value each returns is set by the
	 * implementation, not by this declaration.
	 */
	public abstract int productViewLinkIndex();

	public abstract int thumbnailLinkIndex();

	public abstract int clipboardLinkIndex();

	public abstract int printLinkIndex();

	public abstract int defaultIconIndex();

	public abstract int hasMarkupIconIndex();

	public abstract int repNameIndex();

	public abstract int repDescriptionIndex();

	public abstract int repConfigSpecIndex();

	public abstract int repDateCreatedIndex();

	public abstract int deleteLinkIndex();

	public abstract int refreshLinkIndex();

	public abstract int makeDefaultLinkIndex();

	public abstract int viewRepsLinkIndex();

	public abstract int viewPartStructureLinkIndex();

	/**
	 * The six-argument overload adds two Boolean flags after the four arguments of the first.
	 * Because the flags are boxed, a caller may pass null.
	 */
	public abstract String getPartStructureHTML(String paramString1, String paramString2, Integer paramInteger, Locale paramLocale);

	public abstract String getPartStructureHTML(String paramString1, String paramString2, Integer paramInteger, Locale paramLocale, Boolean paramBoolean1, Boolean paramBoolean2);

	/**
	 * These three form builders share one shape: a String, two Integer values and a Locale go in,
	 * and a String array comes out.
	 */
	public abstract String[] getPartStructureFormHTML(String paramString, Integer paramInteger1, Integer paramInteger2, Locale paramLocale);

	public abstract String[] getVisualNavigationFormHTML(String paramString, Integer paramInteger1, Integer paramInteger2, Locale paramLocale);

	public abstract String[] getPartStructureCreateRepFormHTML(String paramString, Integer paramInteger1, Integer paramInteger2, Locale paramLocale);

	public abstract String getPartStructureED(String paramString1, String paramString2, Integer paramInteger);

	public abstract String getPartStructurePVHTML(String paramString);

	public abstract String getPartStructureViewThumbnailLinkHTML(String paramString);

	public abstract String[] getPartStructurePVandViewThumbnailLinkHTML(String paramString);

	public abstract String getPartStructurePublishHTML(String paramString);

	public abstract String getThumbnailURL(String paramString);

	public abstract String getThumbnailViewerHTML(String paramString1, String paramString2, String paramString3, Locale paramLocale);

	public abstract String getPartStructureBasicURL(String paramString1, String paramString2, Integer paramInteger);

	public abstract String[] getClipboardProductViewInfo();

	public abstract String[] getUIInfo(String paramString1, String paramString2, String paramString3, String paramString4, Locale paramLocale);

	public abstract String[] getUIInfo(String paramString1, String paramString2, String paramString3, Locale paramLocale);

	public abstract String[] getUIInfo(String paramString1, Locale paramLocale, String paramString2);

	/**
	 * These are collection forms of the three String-argument methods above. Each returns a
	 * WTKeyedMap instead of a single String or String array.
	 */
	public abstract WTKeyedMap getPartStructurePVHTML(WTCollection paramWTCollection);

	public abstract WTKeyedMap getPartStructureViewThumbnailLinkHTML(WTCollection paramWTCollection);

	public abstract WTKeyedMap getPartStructurePVandViewThumbnailLinkHTML(WTCollection paramWTCollection);

	public abstract boolean isPublishOnPromoteEnabled();

	public abstract boolean isPublishPromotablesOnlyOnPromote();

	/**
	 * This check takes an EPMDocument, unlike the two no-argument publish-on-promote switches just
	 * above it, so its answer can depend on the document passed.
	 */
	public abstract boolean isRestrictedForPublishOnPromote(EPMDocument paramEPMDocument);

	public abstract boolean saveMarkupsAsZIPFile(String paramString1, boolean paramBoolean, String paramString2, String paramString3);

	public abstract boolean saveAsZIPFile(String paramString1, boolean paramBoolean1, boolean paramBoolean2, String paramString2);

	/**
	 * This deprecated overload returns only a boolean. The next overload takes the same kinds of
	 * arguments, Representation, String, boolean, int and boolean, in a different order and
	 * returns a WTKeyedMap, so positional arguments must be reordered when moving a call to it.
	 */
	@Deprecated
	public abstract boolean saveAsZIPFile(Representation paramRepresentation, boolean paramBoolean1, int paramInt, boolean paramBoolean2, String paramString);

	public abstract WTKeyedMap saveAsZIPFile(Representation paramRepresentation, String paramString, boolean paramBoolean1, int paramInt, boolean paramBoolean2);

	/**
	 * The result maps each String key to a List of String, so several strings can be reported
	 * under one key.
	 */
	public abstract Map<String, List<String>> saveFidelitiesAsZip(Representation paramRepresentation, String paramString, int paramInt);

	public abstract WTCollection addFidelityContent(Representation paramRepresentation, Map<String, File> paramMap);

	/**
	 * Callers must catch or declare both WTException and java.beans.PropertyVetoException here.
	 * The final Map passes ApplicationData content objects keyed by String.
	 */
	public abstract Representation postProcessImportedRepresentation(Representation paramRepresentation, RepresentationContributor paramRepresentationContributor, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, String paramString, Map<String, ApplicationData> paramMap) throws WTException, PropertyVetoException;

	/**
	 * The Vector parameter is a raw type, so the compiler does not check its element type. A
	 * caller must supply elements of the type the implementation reads.
	 */
	public abstract boolean loadMarkups(String paramString1, String paramString2, Vector paramVector);

	/**
	 * The second overload inserts one more String as its third argument. With this many positional
	 * booleans, the compiler cannot catch swapped flags, so argument order must match exactly.
	 */
	public abstract boolean loadRepresentation(String paramString1, String paramString2, boolean paramBoolean1, String paramString3, String paramString4, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4);

	public abstract boolean loadRepresentation(String paramString1, String paramString2, String paramString3, boolean paramBoolean1, String paramString4, String paramString5, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4);

	public abstract WTCollection findDescribedParts(EPMDocument paramEPMDocument, int paramInt, boolean paramBoolean);

	/**
	 * The copyToDescribedParts overloads widen the input in steps: a single Representation, then a
	 * Representation with an EPMDocument, then a WTCollection with an EPMDocument. All three keep
	 * the same four booleans and trailing int.
	 */
	public abstract boolean copyToDescribedParts(Representation paramRepresentation, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, int paramInt);

	public abstract boolean copyToDescribedParts(Representation paramRepresentation, EPMDocument paramEPMDocument, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, int paramInt);

	public abstract boolean copyToDescribedParts(WTCollection paramWTCollection, EPMDocument paramEPMDocument, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, int paramInt);

	public abstract Representable findRepresentable(Persistable paramPersistable);

	/**
	 * The collection form returns a WTValuedMap rather than one Representable.
	 */
	public abstract WTValuedMap findRepresentable(WTCollection paramWTCollection);

	/**
	 * The element type is nested in WVSLoggerHelper, which needs no import because it is
	 * referenced from the same package. Callers must handle both WTPropertyVetoException and
	 * WTException.
	 */
	public abstract List<WVSLoggerHelper.ListContentAssociation> getEPMDocumentAssociations(EPMDocument paramEPMDocument) throws WTPropertyVetoException, WTException;

	/**
	 * This method is deprecated and declares WTException. No replacement is named in this
	 * interface.
	 */
	@Deprecated
	public abstract WTKeyedMap getBoundingBox(WTCollection paramWTCollection) throws WTException;

	/**
	 * The four single-object overloads add, in turn, a String, a leading boolean and a trailing
	 * boolean. The WTCollection overload after them returns a WTValuedMap covering many objects at
	 * once.
	 */
	public abstract Representation getRepresentation(Persistable paramPersistable);

	public abstract Representation getRepresentation(Persistable paramPersistable, String paramString);

	public abstract Representation getRepresentation(Persistable paramPersistable, boolean paramBoolean, String paramString);

	public abstract Representation getRepresentation(Persistable paramPersistable, boolean paramBoolean1, String paramString, boolean paramBoolean2);

	public abstract WTValuedMap getRepresentation(WTCollection paramWTCollection);

	/**
	 * Each of the three overloads extends the previous one with more trailing arguments, and all
	 * of them declare WTException.
	 */
	public abstract DerivedImage copyDerivedImage(DerivedImage paramDerivedImage, Representable paramRepresentable, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3) throws WTException;

	public abstract DerivedImage copyDerivedImage(DerivedImage paramDerivedImage, Representable paramRepresentable, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, String paramString, boolean paramBoolean4) throws WTException;

	public abstract DerivedImage copyDerivedImage(DerivedImage paramDerivedImage, Representable paramRepresentable, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, String paramString, boolean paramBoolean4, boolean paramBoolean5) throws WTException;

	/**
	 * These two methods take no image argument, so nothing in the interface links them. Any state
	 * shared between them, and any required pairing or order of calls, lives in the
	 * implementation.
	 */
	public abstract void startMultiCopyDerivedImage();

	public abstract void endMultiCopyDerivedImage(boolean paramBoolean1, boolean paramBoolean2);

	public abstract WTCollection findNonActiveDerivedFromRepresentations(WTCollection paramWTCollection);

	/**
	 * This declares WTException and returns a java.net.URL for the given ApplicationData and
	 * ContentHolder.
	 */
	public abstract URL getViewContentURL(ApplicationData paramApplicationData, ContentHolder paramContentHolder) throws WTException;

	public abstract String[] startCollaborationServer(String paramString1, String paramString2);

	/**
	 * The three overloads name the object by String, WTReference or Persistable. Each takes a
	 * Locale and returns a String array.
	 */
	public abstract String[] getDefaultVisualizationStringsForSearch(String paramString, Locale paramLocale);

	public abstract String[] getDefaultVisualizationStringsForSearch(WTReference paramWTReference, Locale paramLocale);

	public abstract String[] getDefaultVisualizationStringsForSearch(Persistable paramPersistable, Locale paramLocale);

	public abstract String[] getPartStructurePVandViewThumbnailLinkHTML(WTReference paramWTReference);

	public abstract String getWvsCopyForwardTransactionKey();

	public abstract String getRepresentationsURL(String paramString);

	public abstract String getRefFromObject(Persistable paramPersistable);

	/**
	 * The two overloads accept the container either directly or by reference. A Boolean result may
	 * be null, and unboxing a null into a boolean throws NullPointerException, so callers should
	 * test it before unboxing.
	 */
	public abstract Boolean getShareRepsAndMarkupsPref(WTContainer paramWTContainer);

	public abstract Boolean getShareRepsAndMarkupsPref(WTContainerRef paramWTContainerRef);

	public abstract Boolean getCopyToDescribedPartsEnabledPref(WTContainerRef paramWTContainerRef);

	public abstract String getCopyToDescribedPartsLinkTypePref(WTContainerRef paramWTContainerRef);

	public abstract String getCopyToDescribedPartsTypePref(WTContainerRef paramWTContainerRef);

	public abstract Boolean getCopyToDescribedPartsCopyMarkupsPref(WTContainerRef paramWTContainerRef);

	public abstract Boolean getCopyToDescribedPartsOwnerLinkPref(WTContainerRef paramWTContainerRef);
	
	/**
	 * This returns a List of String rather than a single string value.
	 */
	public abstract List<String> getRepsListFileTypeContentLinkPref(WTContainerRef paramWTContainerRef);
	
	public abstract Boolean getBatchPrintEnabledPref(WTContainerRef paramWTContainerRef);

	public abstract String getPrintableItemsPref(WTContainerRef paramWTContainerRef);

	public abstract Boolean getBatchClashEnabledPref(WTContainerRef paramWTContainerRef);

	public abstract String getDefintionTypePref(WTContainerRef paramWTContainerRef);

	/**
	 * This getter also takes a MarkUpType. The lifecycle template keys above differ only in their
	 * CLASH and CLASH_REPORT suffixes.
	 */
	public abstract String getLifeCycleTemplateNamePref(MarkUpType paramMarkUpType, WTContainerRef paramWTContainerRef);

	public abstract String getDefaultUnitsValuePref(WTContainerRef paramWTContainerRef);

	public abstract String getTolerableVolumeDefaultValuePref(WTContainerRef paramWTContainerRef);

	public abstract String getClearanceDefaultValuePref(WTContainerRef paramWTContainerRef);

	public abstract String getToleranceDefaultValuePref(WTContainerRef paramWTContainerRef);

	public abstract String getLinkClashItemsToPref(WTContainerRef paramWTContainerRef);

	public abstract String getClashDefintionLogicalIdPref(WTContainerRef paramWTContainerRef);

	public abstract String getSaveWVSObjectGatewayURL();

	public abstract boolean isRepublishable(DerivedImage paramDerivedImage);

	public abstract boolean isLatestConfigSpec(PersistableConfigSpec paramPersistableConfigSpec);

	public abstract WTValuedMap findEPMDocument(WTCollection paramWTCollection);

	public abstract WTSet getAssemblyFeatureImpactList(Representation paramRepresentation, boolean paramBoolean1, boolean paramBoolean2) throws WTException;

	/**
	 * The WTSet overload covers many representations at once and returns a WTKeyedMap. Like the
	 * single Representation form, it declares WTException.
	 */
	public abstract WTKeyedMap getAssemblyFeatureImpactList(WTSet paramWTSet, boolean paramBoolean1, boolean paramBoolean2) throws WTException;

	public abstract Boolean getDynamicPartStructureShowUnplacedComponentsEnabledPref(WTContainerRef paramWTContainerRef);

	public abstract Boolean getDynamicPartStructureAssemblyFeatureEnabledPref(WTContainerRef paramWTContainerRef);

	public abstract Boolean getDynamicCadStructureAssemblyFeatureEnabledPref(WTContainerRef paramWTContainerRef);

	public abstract String getBatchClashAffectedObjectsePref(WTContainerRef paramWTContainerRef);

	public abstract String getWvsIconDirectory();

	/**
	 * This takes the servlet request, so the answer can depend on the request passed in.
	 */
	public abstract boolean isWebGLEnabledForVisTab(HttpServletRequest paramHttpServletRequest);
	
	public abstract String getPreferredFidelityPref();
	
	/**
	 * The visTab parameter is a boxed Boolean, so null is legal at the type level.
	 */
	public abstract String getPreferredFidelityPref(Boolean visTab);
	
	/**
	 * A TreeMap keeps its keys in natural String order, so iterating the result visits them
	 * sorted, with "A" before "B" before "a".
	 */
	public abstract TreeMap<String, List<String>> getFidelityFallBackPref();

	/**
	 * Positions 0 to 18 are consecutive with no gaps or repeats, so each one names a distinct
	 * slot. NUMBER_OF_VISDATA is 19, one past the highest, so it fits as the length of an array
	 * indexed by them. Adding a position 19 would require raising that count to 20.
	 */
	static final int PRODUCTVIEW_LINK = 0;
	static final int THUMBNAIL_LINK = 1;
	static final int CLIPBOARD_LINK = 2;
	static final int PRINT_LINK = 3;
	static final int DEFAULT_ICON = 4;
	static final int HAS_MARKUP_ICON = 5;
	static final int REP_NAME = 6;
	static final int REP_DESCRIPTION = 7;
	static final int REP_CONFIG_SPEC = 8;
	static final int REP_DATE_CREATED = 9;
	static final int DELETE_LINK = 10;
	static final int REFRESH_LINK = 11;
	static final int MAKE_DEFAULT = 12;
	static final int REPRESENTATIONS = 13;
	static final int PART_VIEW_LINK = 14;
	static final int PRODUCTVIEWLITE_LINK = 15;
	static final int THUMBNAIL_VIEWER_LINK = 16;
	static final int PV_PS_LINK = 17;
	static final int SAVE_ZIP_LINK = 18;
	static final int NUMBER_OF_VISDATA = 19;
	/**
	 * These two positions start again at 0, so they describe a separate two-slot layout and must
	 * not be mixed with the positions above.
	 */
	static final int CLIPBOARD_VIEW_URL = 0;
	static final int CLIPBOARD_PRINT_URL = 1;
	/**
	 * This follows the same pattern as the visualization positions: positions 0 to 4 are
	 * consecutive, and UI_NUMBER_OF_ELEMENTS is 5, one past the highest.
	 */
	public static final int UI_PARENT_IDENTITY = 0;
	public static final int UI_THUMBNAIL_LINK = 1;
	public static final int UI_THUMBNAIL_URL = 2;
	public static final int UI_VIEW_LINK = 3;
	public static final int UI_VIEW_URL = 4;
	public static final int UI_NUMBER_OF_ELEMENTS = 5;
	/**
	 * Each value is a distinct power of two, a single bit, so flags combine with bitwise OR and
	 * are tested with AND. LINK_NAVIGATION_NON_OWNER | LINK_NAVIGATION_DESCRIBE is 5, and 5 &
	 * LINK_NAVIGATION_NON_PRIMARY_OWNER is 0.
	 */
	public static final int LINK_NAVIGATION_NON_OWNER = 1;
	public static final int LINK_NAVIGATION_NON_PRIMARY_OWNER = 2;
	public static final int LINK_NAVIGATION_DESCRIBE = 4;
	public static final int LINK_NAVIGATION_ALL = 8;
}
