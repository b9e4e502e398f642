/*
 * Answers every call of VisualizationHelperIfc without state or side effects, in three ways. The
 * enablement and installation flags return false, and the three representation-download
 * access-check flags return true. The upload, tool-tip and share preference reads return the
 * DEFAULT_ constants inherited by name from the interface. Both findRepresentable overloads map
 * each Representable to itself. Every other method throws an UnsupportedOperationException built
 * by notInstalled, whose message names the method; since no field is kept, the order of calls does
 * not matter.
 */
package com.ptc.wvs.server.util;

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

import wt.wvs.VisualizationHelperIfc;
import wt.wvs.WVSLoggerHelper;

/**
 * Stand-in for the visualization engine (publishing CAD models into viewables, thumbnails, viewer
 * pages, clash and print jobs), which this program lacks: it reports visualization as not installed
 * (disabled, no thumbnails, nothing published on promote), answers the preference reads with the
 * interface's defaults and the download checks with "check", finds a representable's own
 * representable (itself), and refuses every visualization job.
 * Named by the property wt.wvs.VisualizationHelper.
 */
public class VisualizationHelper implements VisualizationHelperIfc {

	/**
	 * Returns the exception rather than throwing it, so each caller writes throw
	 * notInstalled(...), and methods with a non-void return type then compile without a return
	 * statement. The exception is unchecked, so it needs no throws clause, even in methods that
	 * declare only WTException or nothing.
	 */
	private static UnsupportedOperationException notInstalled(String operation) {
		// Example: notInstalled("getVisLink") gives "Visualization is not installed: getVisLink";
		// overloads pass the same name, so the message does not tell which overload was called.
		return new UnsupportedOperationException("Visualization is not installed: " + operation);
	}

	/**
	 * False here, and also from isThumbnailEnabled and the two publish-on-promote flags; unlike
	 * most of the class these flags never throw, so they can be queried on any path.
	 */
	public boolean isWVSEnabled() { return false; }
	public boolean isVisualNavigationInstalled() { return false; }
	public boolean isDisplayPartViewEnabled() { return false; }
	/**
	 * Returns the interface constant unchanged; no stored preference is read, so a site setting
	 * has no effect on the value here.
	 */
	public String getPVFileUploadPref() { return DEFAULT_PVIEW_UPLOAD_PREF_VALUE; }
	public String getVisToolTipsPref() { return DEFAULT_VIS_TOOL_TIPS_PREF_VALUE; }
	/**
	 * All three download flags answer true, so the access checks their names describe are kept on
	 * rather than skipped.
	 */
	public boolean isRepresentationContentDownloadPerformRepresentableAccessCheck() { return true; }
	public boolean isRepresentationContentDownloadPerformRepresentableAccessCheckReadOnly() { return true; }
	public boolean isRepresentationContentDownloadPerformThumbnailAccessCheck() { return true; }
	/**
	 * From here on, a method that returns a path, link, HTML fragment or index throws at once, so
	 * no caller receives a null or empty result to fall back on.
	 */
	public String getJSPDirectoryPath() { throw notInstalled("getJSPDirectoryPath"); }
	/**
	 * Both vis-link methods throw before reading their arguments, so null or malformed input gives
	 * the same exception as valid input.
	 */
	public int getIndexOfVisLink(String paramString1, String paramString2) { throw notInstalled("getIndexOfVisLink"); }
	public String getVisLink(String paramString1, String paramString2, String paramString3, Boolean paramBoolean, Locale paramLocale) { throw notInstalled("getVisLink"); }
	public String getCreateDialogWindow() { throw notInstalled("getCreateDialogWindow"); }
	public boolean isThumbnailEnabled() { return false; }
	/**
	 * Throws, while isThumbnailEnabled answers false without throwing.
	 */
	public int[] getThumbnailSize() { throw notInstalled("getThumbnailSize"); }
	public String getDocThumbnailImage() { throw notInstalled("getDocThumbnailImage"); }
	public String[] getDefaultVisualizationData(String paramString, Boolean paramBoolean, Locale paramLocale) { throw notInstalled("getDefaultVisualizationData"); }
	public String[] getDefaultVisualizationData(WTReference paramWTReference, Boolean paramBoolean, Locale paramLocale) { throw notInstalled("getDefaultVisualizationData"); }
	/**
	 * These fifteen index accessors, from productViewLinkIndex through viewPartStructureLinkIndex,
	 * each throw; none yields an int, not even a sentinel such as -1.
	 */
	public int productViewLinkIndex() { throw notInstalled("productViewLinkIndex"); }
	public int thumbnailLinkIndex() { throw notInstalled("thumbnailLinkIndex"); }
	public int clipboardLinkIndex() { throw notInstalled("clipboardLinkIndex"); }
	public int printLinkIndex() { throw notInstalled("printLinkIndex"); }
	public int defaultIconIndex() { throw notInstalled("defaultIconIndex"); }
	public int hasMarkupIconIndex() { throw notInstalled("hasMarkupIconIndex"); }
	public int repNameIndex() { throw notInstalled("repNameIndex"); }
	public int repDescriptionIndex() { throw notInstalled("repDescriptionIndex"); }
	public int repConfigSpecIndex() { throw notInstalled("repConfigSpecIndex"); }
	public int repDateCreatedIndex() { throw notInstalled("repDateCreatedIndex"); }
	public int deleteLinkIndex() { throw notInstalled("deleteLinkIndex"); }
	public int refreshLinkIndex() { throw notInstalled("refreshLinkIndex"); }
	public int makeDefaultLinkIndex() { throw notInstalled("makeDefaultLinkIndex"); }
	public int viewRepsLinkIndex() { throw notInstalled("viewRepsLinkIndex"); }
	public int viewPartStructureLinkIndex() { throw notInstalled("viewPartStructureLinkIndex"); }
	/**
	 * From here through getPartStructureBasicURL, every part-structure page, form, URL and
	 * thumbnail method throws, whatever arguments it is given.
	 */
	public String getPartStructureHTML(String paramString1, String paramString2, Integer paramInteger, Locale paramLocale) { throw notInstalled("getPartStructureHTML"); }
	public String getPartStructureHTML(String paramString1, String paramString2, Integer paramInteger, Locale paramLocale, Boolean paramBoolean1, Boolean paramBoolean2) { throw notInstalled("getPartStructureHTML"); }
	public String[] getPartStructureFormHTML(String paramString, Integer paramInteger1, Integer paramInteger2, Locale paramLocale) { throw notInstalled("getPartStructureFormHTML"); }
	public String[] getVisualNavigationFormHTML(String paramString, Integer paramInteger1, Integer paramInteger2, Locale paramLocale) { throw notInstalled("getVisualNavigationFormHTML"); }
	public String[] getPartStructureCreateRepFormHTML(String paramString, Integer paramInteger1, Integer paramInteger2, Locale paramLocale) { throw notInstalled("getPartStructureCreateRepFormHTML"); }
	public String getPartStructureED(String paramString1, String paramString2, Integer paramInteger) { throw notInstalled("getPartStructureED"); }
	public String getPartStructurePVHTML(String paramString) { throw notInstalled("getPartStructurePVHTML"); }
	public String getPartStructureViewThumbnailLinkHTML(String paramString) { throw notInstalled("getPartStructureViewThumbnailLinkHTML"); }
	public String[] getPartStructurePVandViewThumbnailLinkHTML(String paramString) { throw notInstalled("getPartStructurePVandViewThumbnailLinkHTML"); }
	public String getPartStructurePublishHTML(String paramString) { throw notInstalled("getPartStructurePublishHTML"); }
	public String getThumbnailURL(String paramString) { throw notInstalled("getThumbnailURL"); }
	public String getThumbnailViewerHTML(String paramString1, String paramString2, String paramString3, Locale paramLocale) { throw notInstalled("getThumbnailViewerHTML"); }
	public String getPartStructureBasicURL(String paramString1, String paramString2, Integer paramInteger) { throw notInstalled("getPartStructureBasicURL"); }
	/**
	 * The clipboard info and all three getUIInfo overloads throw, and the three overloads give
	 * identical messages.
	 */
	public String[] getClipboardProductViewInfo() { throw notInstalled("getClipboardProductViewInfo"); }
	public String[] getUIInfo(String paramString1, String paramString2, String paramString3, String paramString4, Locale paramLocale) { throw notInstalled("getUIInfo"); }
	public String[] getUIInfo(String paramString1, String paramString2, String paramString3, Locale paramLocale) { throw notInstalled("getUIInfo"); }
	public String[] getUIInfo(String paramString1, Locale paramLocale, String paramString2) { throw notInstalled("getUIInfo"); }
	/**
	 * The collection-based variants throw instead of returning an empty WTKeyedMap, so even an
	 * empty input collection fails.
	 */
	public WTKeyedMap getPartStructurePVHTML(WTCollection paramWTCollection) { throw notInstalled("getPartStructurePVHTML"); }
	public WTKeyedMap getPartStructureViewThumbnailLinkHTML(WTCollection paramWTCollection) { throw notInstalled("getPartStructureViewThumbnailLinkHTML"); }
	public WTKeyedMap getPartStructurePVandViewThumbnailLinkHTML(WTCollection paramWTCollection) { throw notInstalled("getPartStructurePVandViewThumbnailLinkHTML"); }
	/**
	 * Publishing on promote is off, and the promotables-only restriction answers false;
	 * isRestrictedForPublishOnPromote still throws for any document.
	 */
	public boolean isPublishOnPromoteEnabled() { return false; }
	public boolean isPublishPromotablesOnlyOnPromote() { return false; }
	public boolean isRestrictedForPublishOnPromote(EPMDocument paramEPMDocument) { throw notInstalled("isRestrictedForPublishOnPromote"); }
	/**
	 * The markup and representation ZIP exports throw without using the given paths, so no file is
	 * written.
	 */
	public boolean saveMarkupsAsZIPFile(String paramString1, boolean paramBoolean, String paramString2, String paramString3) { throw notInstalled("saveMarkupsAsZIPFile"); }
	public boolean saveAsZIPFile(String paramString1, boolean paramBoolean1, boolean paramBoolean2, String paramString2) { throw notInstalled("saveAsZIPFile"); }
	public boolean saveAsZIPFile(Representation paramRepresentation, boolean paramBoolean1, int paramInt, boolean paramBoolean2, String paramString) { throw notInstalled("saveAsZIPFile"); }
	public WTKeyedMap saveAsZIPFile(Representation paramRepresentation, String paramString, boolean paramBoolean1, int paramInt, boolean paramBoolean2) { throw notInstalled("saveAsZIPFile"); }
	/**
	 * Fidelity export and import throw as well; no map is returned or read.
	 */
	public Map<String, List<String>> saveFidelitiesAsZip(Representation paramRepresentation, String paramString, int paramInt) { throw notInstalled("saveFidelitiesAsZip"); }
	public WTCollection addFidelityContent(Representation paramRepresentation, Map<String, File> paramMap) { throw notInstalled("addFidelityContent"); }
	/**
	 * Declares WTException and PropertyVetoException but throws the unchecked
	 * UnsupportedOperationException, so a caller that catches only the declared types does not
	 * catch it.
	 */
	public Representation postProcessImportedRepresentation(Representation paramRepresentation, RepresentationContributor paramRepresentationContributor, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, String paramString, Map<String, ApplicationData> paramMap) throws WTException, PropertyVetoException { throw notInstalled("postProcessImportedRepresentation"); }
	/**
	 * Loading markups or representations throws, and every argument, the Vector included, is left
	 * as given.
	 */
	public boolean loadMarkups(String paramString1, String paramString2, Vector paramVector) { throw notInstalled("loadMarkups"); }
	public boolean loadRepresentation(String paramString1, String paramString2, boolean paramBoolean1, String paramString3, String paramString4, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4) { throw notInstalled("loadRepresentation"); }
	public boolean loadRepresentation(String paramString1, String paramString2, String paramString3, boolean paramBoolean1, String paramString4, String paramString5, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4) { throw notInstalled("loadRepresentation"); }
	/**
	 * Finding described parts and all three copyToDescribedParts overloads throw before any copy
	 * begins.
	 */
	public WTCollection findDescribedParts(EPMDocument paramEPMDocument, int paramInt, boolean paramBoolean) { throw notInstalled("findDescribedParts"); }
	public boolean copyToDescribedParts(Representation paramRepresentation, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, int paramInt) { throw notInstalled("copyToDescribedParts"); }
	public boolean copyToDescribedParts(Representation paramRepresentation, EPMDocument paramEPMDocument, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, int paramInt) { throw notInstalled("copyToDescribedParts"); }
	public boolean copyToDescribedParts(WTCollection paramWTCollection, EPMDocument paramEPMDocument, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, int paramInt) { throw notInstalled("copyToDescribedParts"); }
	/** An object stands for itself when it is a representable; no other object has one here. */
	public Representable findRepresentable(Persistable paramPersistable) {
		// Example: a Representable argument comes back as itself, cast; any other Persistable, or
		// null (instanceof is false for null), gives null.
		return (paramPersistable instanceof Representable) ? (Representable) paramPersistable : null;
	}

	/**
	 * Collection form of the lookup above, applying the same identity rule to each member.
	 */
	public WTValuedMap findRepresentable(WTCollection paramWTCollection) {
		// A fresh map is built on each call; an empty collection, or one with no Representable,
		// yields it empty.
		WTValuedMap result = new wt.fc.collections.WTValuedHashMap();
		try {
			// Asks the collection for its members of class Representable, so members of other
			// classes get no entry in the result.
			for (java.util.Iterator i = paramWTCollection.persistableIterator(Representable.class, true); i.hasNext();) {
				Object representable = i.next();
				// Key and value are the same object, matching the single-object overload, which
				// returns its argument.
				result.put(representable, representable);
			}
		} catch (WTException e) {
			// The method declares no checked exception, so a WTException from the iterator is
			// rethrown wrapped in the runtime WTRuntimeException.
			throw new wt.util.WTRuntimeException(e);
		}
		return result;
	}

	/**
	 * Like the other methods that declare WTException, this throws UnsupportedOperationException
	 * instead, and the document's content associations are never read.
	 */
	public List<WVSLoggerHelper.ListContentAssociation> getEPMDocumentAssociations(EPMDocument paramEPMDocument) throws WTPropertyVetoException, WTException { throw notInstalled("getEPMDocumentAssociations"); }
	public WTKeyedMap getBoundingBox(WTCollection paramWTCollection) throws WTException { throw notInstalled("getBoundingBox"); }
	/**
	 * All five getRepresentation overloads throw, the collection one included, so no
	 * representation is returned for any object.
	 */
	public Representation getRepresentation(Persistable paramPersistable) { throw notInstalled("getRepresentation"); }
	public Representation getRepresentation(Persistable paramPersistable, String paramString) { throw notInstalled("getRepresentation"); }
	public Representation getRepresentation(Persistable paramPersistable, boolean paramBoolean, String paramString) { throw notInstalled("getRepresentation"); }
	public Representation getRepresentation(Persistable paramPersistable, boolean paramBoolean1, String paramString, boolean paramBoolean2) { throw notInstalled("getRepresentation"); }
	public WTValuedMap getRepresentation(WTCollection paramWTCollection) { throw notInstalled("getRepresentation"); }
	/**
	 * The three copyDerivedImage overloads throw although they declare WTException; no image is
	 * copied to the target representable.
	 */
	public DerivedImage copyDerivedImage(DerivedImage paramDerivedImage, Representable paramRepresentable, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3) throws WTException { throw notInstalled("copyDerivedImage"); }
	public DerivedImage copyDerivedImage(DerivedImage paramDerivedImage, Representable paramRepresentable, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, String paramString, boolean paramBoolean4) throws WTException { throw notInstalled("copyDerivedImage"); }
	public DerivedImage copyDerivedImage(DerivedImage paramDerivedImage, Representable paramRepresentable, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, String paramString, boolean paramBoolean4, boolean paramBoolean5) throws WTException { throw notInstalled("copyDerivedImage"); }
	/**
	 * The multi-copy start and end calls both throw, so the pair cannot bracket a batch of copies.
	 */
	public void startMultiCopyDerivedImage() { throw notInstalled("startMultiCopyDerivedImage"); }
	public void endMultiCopyDerivedImage(boolean paramBoolean1, boolean paramBoolean2) { throw notInstalled("endMultiCopyDerivedImage"); }
	public WTCollection findNonActiveDerivedFromRepresentations(WTCollection paramWTCollection) { throw notInstalled("findNonActiveDerivedFromRepresentations"); }
	/**
	 * No view URL is built for the content; throws despite declaring WTException.
	 */
	public URL getViewContentURL(ApplicationData paramApplicationData, ContentHolder paramContentHolder) throws WTException { throw notInstalled("getViewContentURL"); }
	/**
	 * Throws for any two strings, without starting anything.
	 */
	public String[] startCollaborationServer(String paramString1, String paramString2) { throw notInstalled("startCollaborationServer"); }
	/**
	 * The three search overloads, by String, WTReference and Persistable, each throw with the same
	 * message.
	 */
	public String[] getDefaultVisualizationStringsForSearch(String paramString, Locale paramLocale) { throw notInstalled("getDefaultVisualizationStringsForSearch"); }
	public String[] getDefaultVisualizationStringsForSearch(WTReference paramWTReference, Locale paramLocale) { throw notInstalled("getDefaultVisualizationStringsForSearch"); }
	public String[] getDefaultVisualizationStringsForSearch(Persistable paramPersistable, Locale paramLocale) { throw notInstalled("getDefaultVisualizationStringsForSearch"); }
	public String[] getPartStructurePVandViewThumbnailLinkHTML(WTReference paramWTReference) { throw notInstalled("getPartStructurePVandViewThumbnailLinkHTML"); }
	/**
	 * The transaction key, representations URL and reference string all throw; none returns a
	 * placeholder.
	 */
	public String getWvsCopyForwardTransactionKey() { throw notInstalled("getWvsCopyForwardTransactionKey"); }
	public String getRepresentationsURL(String paramString) { throw notInstalled("getRepresentationsURL"); }
	public String getRefFromObject(Persistable paramPersistable) { throw notInstalled("getRefFromObject"); }
	/**
	 * The container is ignored; both overloads give the same Boolean, built from the inherited
	 * constant by Boolean.valueOf, so a setting cannot differ per container.
	 */
	public Boolean getShareRepsAndMarkupsPref(WTContainer paramWTContainer) { return Boolean.valueOf(DEFAULT_SHARE_REPSNMARKUPS_PREF_VALUE); }
	public Boolean getShareRepsAndMarkupsPref(WTContainerRef paramWTContainerRef) { return Boolean.valueOf(DEFAULT_SHARE_REPSNMARKUPS_PREF_VALUE); }
	/**
	 * Every copy-to-described-parts preference through getCopyToDescribedPartsOwnerLinkPref
	 * throws, even though getShareRepsAndMarkupsPref just above answers for any container.
	 */
	public Boolean getCopyToDescribedPartsEnabledPref(WTContainerRef paramWTContainerRef) { throw notInstalled("getCopyToDescribedPartsEnabledPref"); }
	public String getCopyToDescribedPartsLinkTypePref(WTContainerRef paramWTContainerRef) { throw notInstalled("getCopyToDescribedPartsLinkTypePref"); }
	public String getCopyToDescribedPartsTypePref(WTContainerRef paramWTContainerRef) { throw notInstalled("getCopyToDescribedPartsTypePref"); }
	public Boolean getCopyToDescribedPartsCopyMarkupsPref(WTContainerRef paramWTContainerRef) { throw notInstalled("getCopyToDescribedPartsCopyMarkupsPref"); }
	public Boolean getCopyToDescribedPartsOwnerLinkPref(WTContainerRef paramWTContainerRef) { throw notInstalled("getCopyToDescribedPartsOwnerLinkPref"); }
	/**
	 * The file-type list preference and both batch print preferences throw for any container.
	 */
	public List<String> getRepsListFileTypeContentLinkPref(WTContainerRef paramWTContainerRef) { throw notInstalled("getRepsListFileTypeContentLinkPref"); }
	public Boolean getBatchPrintEnabledPref(WTContainerRef paramWTContainerRef) { throw notInstalled("getBatchPrintEnabledPref"); }
	public String getPrintableItemsPref(WTContainerRef paramWTContainerRef) { throw notInstalled("getPrintableItemsPref"); }
	/**
	 * From getBatchClashEnabledPref through getClashDefintionLogicalIdPref, every clash, markup
	 * life cycle and default-value preference throws.
	 */
	public Boolean getBatchClashEnabledPref(WTContainerRef paramWTContainerRef) { throw notInstalled("getBatchClashEnabledPref"); }
	public String getDefintionTypePref(WTContainerRef paramWTContainerRef) { throw notInstalled("getDefintionTypePref"); }
	public String getLifeCycleTemplateNamePref(MarkUpType paramMarkUpType, WTContainerRef paramWTContainerRef) { throw notInstalled("getLifeCycleTemplateNamePref"); }
	public String getDefaultUnitsValuePref(WTContainerRef paramWTContainerRef) { throw notInstalled("getDefaultUnitsValuePref"); }
	public String getTolerableVolumeDefaultValuePref(WTContainerRef paramWTContainerRef) { throw notInstalled("getTolerableVolumeDefaultValuePref"); }
	public String getClearanceDefaultValuePref(WTContainerRef paramWTContainerRef) { throw notInstalled("getClearanceDefaultValuePref"); }
	public String getToleranceDefaultValuePref(WTContainerRef paramWTContainerRef) { throw notInstalled("getToleranceDefaultValuePref"); }
	public String getLinkClashItemsToPref(WTContainerRef paramWTContainerRef) { throw notInstalled("getLinkClashItemsToPref"); }
	public String getClashDefintionLogicalIdPref(WTContainerRef paramWTContainerRef) { throw notInstalled("getClashDefintionLogicalIdPref"); }
	/**
	 * Throws; no gateway URL is assembled.
	 */
	public String getSaveWVSObjectGatewayURL() { throw notInstalled("getSaveWVSObjectGatewayURL"); }
	/**
	 * The republish and latest-config checks throw rather than answer false, so neither yields a
	 * boolean.
	 */
	public boolean isRepublishable(DerivedImage paramDerivedImage) { throw notInstalled("isRepublishable"); }
	public boolean isLatestConfigSpec(PersistableConfigSpec paramPersistableConfigSpec) { throw notInstalled("isLatestConfigSpec"); }
	/**
	 * Throws instead of returning an empty map, unlike findRepresentable for a collection.
	 */
	public WTValuedMap findEPMDocument(WTCollection paramWTCollection) { throw notInstalled("findEPMDocument"); }
	/**
	 * Both assembly-feature impact lists, for one representation and for a set, throw despite
	 * declaring WTException.
	 */
	public WTSet getAssemblyFeatureImpactList(Representation paramRepresentation, boolean paramBoolean1, boolean paramBoolean2) throws WTException { throw notInstalled("getAssemblyFeatureImpactList"); }
	public WTKeyedMap getAssemblyFeatureImpactList(WTSet paramWTSet, boolean paramBoolean1, boolean paramBoolean2) throws WTException { throw notInstalled("getAssemblyFeatureImpactList"); }
	/**
	 * The dynamic structure preferences and the batch clash affected-objects preference throw for
	 * any container.
	 */
	public Boolean getDynamicPartStructureShowUnplacedComponentsEnabledPref(WTContainerRef paramWTContainerRef) { throw notInstalled("getDynamicPartStructureShowUnplacedComponentsEnabledPref"); }
	public Boolean getDynamicPartStructureAssemblyFeatureEnabledPref(WTContainerRef paramWTContainerRef) { throw notInstalled("getDynamicPartStructureAssemblyFeatureEnabledPref"); }
	public Boolean getDynamicCadStructureAssemblyFeatureEnabledPref(WTContainerRef paramWTContainerRef) { throw notInstalled("getDynamicCadStructureAssemblyFeatureEnabledPref"); }
	public String getBatchClashAffectedObjectsePref(WTContainerRef paramWTContainerRef) { throw notInstalled("getBatchClashAffectedObjectsePref"); }
	/**
	 * The icon directory, the WebGL check and the fidelity preferences all throw; the request
	 * passed to isWebGLEnabledForVisTab is not read.
	 */
	public String getWvsIconDirectory() { throw notInstalled("getWvsIconDirectory"); }
	public boolean isWebGLEnabledForVisTab(HttpServletRequest paramHttpServletRequest) { throw notInstalled("isWebGLEnabledForVisTab"); }
	public String getPreferredFidelityPref() { throw notInstalled("getPreferredFidelityPref"); }
	/**
	 * Throws whether visTab is null, true or false.
	 */
	public String getPreferredFidelityPref(Boolean visTab) { throw notInstalled("getPreferredFidelityPref"); }
	/**
	 * Throws instead of returning an empty TreeMap; no fallback map is built.
	 */
	public TreeMap<String, List<String>> getFidelityFallBackPref() { throw notInstalled("getFidelityFallBackPref"); }
}
