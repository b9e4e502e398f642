/*
 * Declares, as one interface, the operations a caller can request on parts and their structures.
 * These cover navigating uses and used-by relations with or without occurrence data, reading
 * document, alternate and substitute links, saving part config specs, comparing and exporting
 * bills of materials, editing product configurations and instances, and validating identities,
 * find numbers, views, types and reference designators. Only signatures are given, so every result
 * depends on the implementing class. Many operations come as overload families that differ in how
 * the structure filter is supplied: a ConfigSpec, a NavigationCriteria, a WTProductConfiguration
 * or a WTProductInstance2. Every method declares WTException, so each caller must handle it.
 */
package wt.part;

import com.ptc.core.meta.common.TypeIdentifier;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

import wt.configuration.BaselineConfigurationOverride;
import wt.configuration.SerialNumberMapping;
import wt.doc.WTDocument;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.filter.NavigationCriteria;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.navigation.NavigationUnit;
import wt.occurrence.PathOccurrence;
import wt.occurrence.PathOccurrenceContext;
import wt.org.WTOrganization;
import wt.pdmlink.PDMLinkProduct;
import wt.pom.UniquenessException;
import wt.type.TypeDefinitionReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.Baseline;
import wt.vc.config.ConfigSpec;
import wt.vc.views.View;
import wt.visitor.Navigator;

/**
 * The interface has no state or default bodies, so the order of calls and any shared data are set
 * entirely by the implementation that the annotation exposes.
 */
@RemoteInterface
public interface WTPartService {

    //
    //  user preferences
    //
    public static final String DEFAULT_CONFIG_SPEC_VIEW_PREF = "defaultConfigSpecViewPref";

    /**
     * This form takes no container argument; the overload taking a WTContainerRef is the
     * container-scoped read of the same preference type, a View.
     */
    public View getDefaultConfigSpecViewPref() throws WTException;

    /**
     * Void, so a caller that needs the stored value afterwards must read it back through a getter.
     */
    public void setDefaultConfigSpecViewPref(View viewPref) throws WTException;

    /**
     * Takes a WTPart but returns a WTPartMaster, so a caller that still needs the part iteration
     * must keep its own reference to it.
     */
    public WTPartMaster publish(WTPart part) throws WTException;

    public QueryResult getUsesWTParts(WTPart part, ConfigSpec cs) throws WTException;

    /**
     * The list form returns a three-dimensional Persistable array instead of a QueryResult; its
     * layout is fixed only by the implementing class, so callers must index it the way that class
     * fills it.
     */
    public Persistable[][][] getUsesWTParts(WTList list, ConfigSpec cs) throws WTException;

    public Persistable[][][] getUsesWTParts(WTList list, NavigationCriteria nc) throws WTException;

    /**
     * cslist is a raw List, so the compiler does not check its element type; a wrong element type
     * can only fail at run time.
     */
    public Persistable[][][] getUsesWTPartsWithOccurrences(WTList list, List cslist, ConfigSpec cs) throws WTException;

    public Persistable[][][] getUsesWTPartsWithOccurrences(WTList list, List cslist, WTProductConfiguration pc) throws WTException;

    public View getDefaultConfigSpecViewPref(WTContainerRef c) throws WTException;

    public Persistable[][][] getUsesWTPartsWithOccurrences(WTList list, List cslist, WTProductInstance2 pi) throws WTException;

    public QueryResult getUsesWTPartsWithOccurrences(WTPart part, ConfigSpec cs) throws WTException;

    /**
     * The PartPathOccurrence third argument is what separates these forms from the two-argument
     * ones; the WithAllOccurrences family repeats the same parameter shapes under a different
     * name.
     */
    public QueryResult getUsesWTPartsWithOccurrences(WTPart part, ConfigSpec cs, PartPathOccurrence ppo) throws WTException;

    public QueryResult getUsesWTPartsWithOccurrences(WTPart part, WTProductConfiguration pc, PartPathOccurrence ppo) throws WTException;

    public QueryResult getUsesWTPartsWithOccurrences(WTPart part, WTProductInstance2 pi, PartPathOccurrence ppo) throws WTException;

    public QueryResult getUsesWTPartsWithAllOccurrences(WTPart part, ConfigSpec cs) throws WTException;

    public QueryResult getUsesWTPartsWithAllOccurrences(WTPart part, ConfigSpec cs, PartPathOccurrence ppo) throws WTException;

    public QueryResult getUsesWTPartsWithAllOccurrences(WTPart part, WTProductConfiguration pc, PartPathOccurrence ppo) throws WTException;

    public QueryResult getUsesWTPartsWithAllOccurrences(WTPart part, WTProductInstance2 pi, PartPathOccurrence ppo) throws WTException;

    /**
     * Both overloads return a CreateUsesOccurrencesResult: one starts from a single part filtered
     * by NavigationCriteria, the other takes a whole WTCollection with no filter argument.
     */
    public CreateUsesOccurrencesResult createUsesOccurrences(WTPart part, NavigationCriteria nc) throws WTException;

    public CreateUsesOccurrencesResult createUsesOccurrences(WTCollection c) throws WTException;

    public QueryResult getUsesWTPartMasters(WTPart part) throws WTException;

    /**
     * The filter methods take a general WTCollection but return a WTSet.
     */
    public WTSet filterPartsWithChildren(WTCollection partCollection) throws WTException;

    public WTSet filterPartsWithAlternates(WTCollection partCollection) throws WTException;

    public WTSet filterPartUsageLinksWithSubstitutes(WTCollection linkCollection) throws WTException;

    public PartUsesOccurrence getPartUsesOccurrence(PartPathOccurrence occ, WTProductConfiguration productConfig) throws WTException;

    public QueryResult getUsedByWTParts(WTPartMaster master) throws WTException;

    /**
     * The boolean is the only difference from the single-argument form, so the same master can be
     * queried both ways.
     */
    public QueryResult getUsedByWTParts(WTPartMaster partMaster, boolean useReportingModifier) throws WTException;

    public QueryResult getReferencesWTDocumentMasters(WTPart part) throws WTException;

    public QueryResult getDescribedByDocuments(WTPart part) throws WTException;

    /**
     * The boolean distinguishes this from the one-argument form; the WTDocument-side reverse query
     * offers a matching flag named fetchReferenceObjects.
     */
    public QueryResult getDescribedByDocuments(WTPart part, boolean fetchReferenceObject) throws WTException;

    /**
     *
     * @return QueryResult of objects
     */
    public QueryResult getDescribedByWTDocuments(WTPart part) throws WTException;


    /**
     *
     * @return QueryResult of objects
     */
    public QueryResult getDescribedByWTDocuments(WTPart part, boolean partOnly) throws WTException;

    public QueryResult getDescribesWTParts(WTDocument document) throws WTException;

    public QueryResult getDescribesWTParts(WTDocument document, boolean fetchReferenceObjects) throws WTException;

    /**
     * @param master the starting node
     * @return QueryResult of objects
     * @throws wt.util.WTException
     *
     */
    public QueryResult getAlternatesWTPartMasters(WTPartMaster master) throws WTException;

    /**
     * @param master the starting node
     * @return QueryResult of objects
     * @throws wt.util.WTException
     *
     */
    public QueryResult getAlternateForWTPartMasters(WTPartMaster master) throws WTException;

    /**
     * Batch forms taking a WTCollection return a WTKeyedMap, while the single-master forms return
     * a plain WTCollection, so batch callers read results per key rather than as one flat list.
     */
    public WTKeyedMap getAlternateLinks(WTCollection parts) throws WTException;

    public WTCollection getAlternateLinks(WTPartMaster pm) throws WTException;

    public WTKeyedMap getAlternateForLinks(WTCollection parts) throws WTException;

    public WTCollection getAlternateForLinks(WTPartMaster pm) throws WTException;

    /**
     * Both arguments are WTPartMaster, so swapping them still compiles; the declared order is part
     * first, then ref.
     */
    public boolean isAnAlternateOf(WTPartMaster part, WTPartMaster ref) throws WTException;

    /**
     * Substitute lookups start from a WTPartUsageLink rather than a master, while the For variants
     * start from a WTPartMaster.
     */
    public QueryResult getSubstitutesWTPartMasters(WTPartUsageLink link) throws WTException;

    public QueryResult getSubstituteForWTPartUsageLinks(WTPartMaster part) throws WTException;

    public WTCollection getSubstituteLinks(WTPartUsageLink usageLink) throws WTException;

    public WTKeyedMap getSubstituteLinks(WTCollection links) throws WTException;

    public WTCollection getSubstituteForLinks(WTPartMaster master) throws WTException;

    public WTKeyedMap getSubstituteForLinks(WTCollection links) throws WTException;

    public WTCollection getSubstituteLinksAnyAssembly(WTPartMaster component) throws WTException;

    public WTPartConfigSpec findWTPartConfigSpec() throws WTException;

    /**
     * Returns a WTPartConfigSpec of its own, so the declaration leaves open whether it is the same
     * object that was passed in.
     */
    public WTPartConfigSpec saveWTPartConfigSpec(WTPartConfigSpec configSpec) throws WTException;

    public QueryResult getConsolidatedBOM(WTPart part) throws WTException;

    /**
     * Returns an array of QueryResult; its length is not fixed by the signature.
     */
    public QueryResult[] getBomDifferences(WTPart left, WTPart right) throws WTException;

    /**
     * Returns a Timestamp even though one is passed in, and the export date is keyed by both part
     * and PartExportTarget.
     */
    public Timestamp setExportDate(WTPart part, PartExportTarget target, Timestamp when) throws WTException;

    public Timestamp getExportDate(WTPart part, PartExportTarget target) throws WTException;

    public WTPart latestExport(WTPartMaster master, PartExportTarget target) throws WTException;

    /**
     * Void: every comparison result reaches the caller only through compareVisitor, and levels is
     * a plain int with no range stated here. SAXException is declared alongside WTException.
     */
    public void getMultilevelBomCompare(WTPartMaster leftBaseMaster, WTPartConfigSpec leftSpec, WTPartMaster rightBaseMaster, WTPartConfigSpec rightSpec, int levels, MultilevelBomCompareVisitor compareVisitor) throws WTException, org.xml.sax.SAXException;

    public void getMultilevelBomCompare(WTPartMaster leftBaseMaster, ConfigSpec leftSpec, WTPartMaster rightBaseMaster, ConfigSpec rightSpec, int levels, MultilevelBomCompareVisitor compareVisitor) throws WTException, org.xml.sax.SAXException;

    /**
     * Results arrive only through the two visitor arguments; WTPropertyVetoException is declared
     * as well.
     */
    public void getMultilevelWhereUsed(WTPart part, WTPartConfigSpec spec, Navigator statusVisitor, MultilevelWhereUsedVisitor wuVisitor) throws WTException, wt.util.WTPropertyVetoException;

    public void getMultilevelWhereUsed(WTPart part, Navigator statusVisitor, MultilevelWhereUsedVisitor wuVisitor)
            throws wt.util.WTException, wt.util.WTPropertyVetoException;

    public WTProductConfiguration littlePut(WTProductConfiguration c, WTPart p) throws WTException;

    public WTProductConfiguration littlePop(WTProductConfiguration c, Persistable reference, ConfigSpec spec, boolean bridge, boolean revise) throws WTException;

    /**
     * Generic counterpart of the single-ConfigSpec form: any List whose elements extend ConfigSpec
     * is accepted, and the same two boolean flags, bridge and revise, follow it.
     */
    public <T extends ConfigSpec> WTProductConfiguration littlePop(WTProductConfiguration c, Persistable reference, List<T> ts, boolean bridge, boolean revise) throws WTException;

    public WTProductConfiguration littleBasic(WTPart p, String title, String description, ConfigSpec spec) throws WTException;

    public <T extends ConfigSpec> WTProductConfiguration littleBasic(WTPart p, String title, String description, List<T> ts) throws WTException;

    /**
     * littleOver, littleReover and littleRemover all handle BaselineConfigurationOverride; the
     * first two return the override, the third returns the configuration.
     */
    public BaselineConfigurationOverride littleOver(WTProductConfiguration c, PathOccurrence o, WTPart p) throws WTException;

    public BaselineConfigurationOverride littleReover(BaselineConfigurationOverride bco, WTPart p) throws WTException;

    public WTProductConfiguration littleRemover(WTProductConfiguration c, BaselineConfigurationOverride bco) throws WTException;

    /**
     * littleMap, littleRemap and littleUnmap follow the same shape for SerialNumberMapping, with
     * littleUnmap returning the instance.
     */
    public SerialNumberMapping littleMap(WTProductInstance2 i, PathOccurrence o, WTProductInstanceMaster m) throws WTException;

    public SerialNumberMapping littleRemap(SerialNumberMapping snm, WTProductInstanceMaster m) throws WTException;

    public WTProductInstance2 littleUnmap(WTProductInstance2 i, SerialNumberMapping snm) throws WTException;

    public WTProductInstance2 littleChange(WTProductInstance2 i, WTProductConfiguration c) throws WTException;

    public InstanceReplacementRecord littleReplace(WTProductInstance2 instance, PathOccurrence o, WTPartMaster newPartMaster) throws WTException;

    public WTProductInstance2 littleUnreplace(WTProductInstance2 instance, InstanceReplacementRecord record) throws WTException;

    /**
     * The boolean here is ignoreConflicts, while the delete counterpart takes one named fail; both
     * return the WTProductInstance2.
     */
    public WTProductInstance2 littleCreateDocLinks(WTProductInstance2 instance, WTCollection docMasters, boolean ignoreConflicts) throws WTException;

    public WTProductInstance2 littleDeleteDocLinks(WTProductInstance2 instance, WTCollection docMasters, boolean fail) throws WTException;

    /**
     * Returns a NavigationUnit array rather than a QueryResult, driven by an RTPartPathOccurrence
     * and a PathOccurrenceContext.
     */
    public NavigationUnit[] navigatePartStructureWithPathOccurrenceData(WTPart rootPart, RTPartPathOccurrence regenParms, PathOccurrenceContext context) throws WTException;

    public WTProductConfiguration copyWTProductConfiguration(WTProductConfiguration config, String newLabel) throws WTException;

    // Method to copy a WTProductInstance2
    public WTProductInstance2 copyWTProductInstance2(WTProductInstance2 i) throws WTException;

    //Method save a copy of a WTProductInstance2
    public WTProductInstance2 saveWTProductInstance2Copy(WTProductInstance2 instance, WTProductInstance2 copy) throws WTException;

    /**
     * Returns a raw Enumeration and can also throw LineNumberUsageException; the two-argument
     * forms add an onlyLineNumbers flag.
     */
    public Enumeration retrieveBomInformation(WTPart root) throws wt.part.LineNumberUsageException, wt.util.WTException;

    /**
     * The differences variants return an array of Enumeration whose length the signature does not
     * fix.
     */
    public Enumeration[] retrieveBomDifferences(WTPart root1, WTPart root2) throws wt.part.LineNumberUsageException, wt.util.WTException;

    public Enumeration retrieveBomInformation(WTPart root, boolean onlyLineNumbers) throws wt.part.LineNumberUsageException, wt.util.WTException;

    public Enumeration[] retrieveBomDifferences(WTPart root1, WTPart root2, boolean onlyLineNumbers) throws wt.part.LineNumberUsageException, wt.util.WTException;

    /**
     * Attempts to change WTPartMaster identity attributes.
     *
     * @param master the input WTPartMaster object
     * @return the WTPartMaster
     * @throws wt.util.WTException
     */
    public WTPartMaster changeWTPartMasterIdentity(WTPartMaster master, String number, String unit, WTOrganization organization) throws WTException, WTPropertyVetoException, UniquenessException;

    /**
     * Three find-number checks exist: an array of WTPartUsageLink, an array of String and a single
     * WTPartUsageLink; all are void and report problems only by throwing.
     */
    public void validateFindNumbers(WTPartUsageLink[] se) throws WTException;

    /**
     * The view is passed as a String here, unlike the View objects used elsewhere, and
     * SAXException may also be thrown.
     */
    public void assignView(WTPart part, String view) throws WTException, SAXException;

    public boolean isViewUpdateable(WTPartMaster master, wt.vc.views.View update, wt.vc.views.View reference) throws wt.util.WTException;

    public QueryResult getStructuralAnnotations(WTPart part) throws WTException;

    /**
     * The collection form returns a WTKeyedHashMap rather than the WTKeyedMap used by the
     * alternate and substitute batch lookups.
     */
    public WTKeyedHashMap getStructuralAnnotations(WTCollection partsCollection) throws WTException;

    public WTCollection getPSEAnnotationsForAllIterations(WTPart masterPart) throws wt.util.WTException;

    /**
     * Declared without public, but interface methods are implicitly public, so access matches the
     * others.
     */
    WTCollection replacePartAssemblies(List<ReplaceAssemblyInfo> replaceParts) throws WTException;

    WTCollection replacePartAssemblies(List<ReplaceAssemblyInfo> replaceParts, boolean validateOnly) throws WTException;

    /**
     * Overload choice uses the static type, so a usage link held in a Persistable-typed variable
     * would reach this form rather than the WTPartUsageLink one.
     */
    WTCollection replacePartAssemblies(List<ReplaceAssemblyInfo> replaceParts, boolean validateOnly, Persistable parentPart) throws WTException;

    WTCollection replacePartAssemblies(List<ReplaceAssemblyInfo> replaceParts,
            boolean validateOnly, WTPartUsageLink parentPart) throws WTException;

    /**
     * Takes a raw Class, so any class compiles as the argument.
     */
    public TypeDefinitionReference getOrganizationDefaultType(Class clss, WTContainerRef context) throws WTException;

    public TypeDefinitionReference getOrganizationDefaultRootType(Class clss, WTContainerRef context) throws WTException;

    public WTPart getPrimaryEndItem(PDMLinkProduct context) throws WTException;

    public Baseline populateBaselineForAnnotations(Persistable persistable, Baseline base, NavigationCriteria navCriteria) throws WTException;

    public void validateFindNumbers(String[] se) throws WTException;

    /**
     * Same method name, different result type: a TypeIdentifier argument yields a TypeIdentifier,
     * a Persistable argument yields a TypeDefinitionReference.
     */
    TypeIdentifier getValidUsageLinkType(TypeIdentifier roleAType) throws WTException;

    TypeDefinitionReference getValidUsageLinkType(Persistable roleAObj) throws WTException;

    List<TypeIdentifier> getValidRoleBTypes(final TypeIdentifier roleATypeId) throws WTException;

    /**
     * The optional WTContainer and isAlternate arguments combine into four forms each for
     * getValidRoleBTypes and getValidUsesTypes, the latter returning a raw Map.
     */
    List<TypeIdentifier> getValidRoleBTypes(final TypeIdentifier roleATypeId, boolean isAlternate) throws WTException;

    List<TypeIdentifier> getValidRoleBTypesForAlternateLink(WTPart part) throws WTException;

    Map getValidUsesTypes(final TypeIdentifier roleATypeId) throws WTException;

    Map getValidUsesTypes(final TypeIdentifier roleATypeId, boolean isAlternate) throws WTException;

    void validateFindNumber(WTPartUsageLink uses) throws WTException;

    List<TypeIdentifier> getValidRoleBTypes(final TypeIdentifier roleATypeId, WTContainer container) throws WTException;

    List<TypeIdentifier> getValidRoleBTypes(final TypeIdentifier roleATypeId, WTContainer container, boolean isAlternate) throws WTException;

    Map getValidUsesTypes(final TypeIdentifier roleATypeId, WTContainer container) throws WTException;

    Map getValidUsesTypes(final TypeIdentifier roleATypeId, WTContainer container, boolean isAlternate) throws WTException;

    /**
     * RefA and RefB history lookups share one signature shape, each taking a WTPartMaster and
     * returning a WTCollection.
     */
    public WTCollection getRefAAlternateHistory(WTPartMaster master) throws WTException;

    public WTCollection getRefBAlternateHistory(WTPartMaster master) throws WTException;

    /**
     * Base parts are typed Object here, so any reference compiles.
     */
    void getMultilevelBomCompare(Object leftBasePart, ConfigSpec configSpec1, Object rightBasePart, ConfigSpec configSpec2, int i, MultilevelBomCompareVisitor bomCompareVisitor) throws WTException, SAXException;

    /**
     * With a null second argument the compiler can only choose between this and the ConfigSpec
     * overload if one type extends the other; otherwise the call needs a cast.
     */
    public QueryResult getUsesWTParts(WTPart part, NavigationCriteria cs)
            throws WTException;

    public Persistable[][][] getUsesWTPartsWithOccurrences(WTList list, List cslist,
            NavigationCriteria cs) throws WTException;

    public QueryResult getUsesWTPartsWithOccurrences(WTPart part, NavigationCriteria cs)
            throws WTException;

    public QueryResult getUsesWTPartsWithOccurrences(WTPart part, NavigationCriteria cs,
            PartPathOccurrence ppo) throws WTException;

    public QueryResult getUsesWTPartsWithAllOccurrences(WTPart part,
            NavigationCriteria cs) throws WTException;

    public QueryResult getUsesWTPartsWithAllOccurrences(WTPart part,
            NavigationCriteria cs, PartPathOccurrence ppo) throws WTException;

    /**
     * gmtOffset is an int whose unit is not stated in the signature, and exceptionId is a free
     * String.
     */
    public NavigationUnit[] getStructureComponentList(WTPart rootPart, String exceptionId,
            int gmtOffset, boolean navigationPermissions) throws WTException;

    /**
     * Encoding and decoding take and return a String, with the parameter named
     * referenceDesingnator in both; the validating form below uses the same String-in, String-out
     * shape.
     */
    String getEncodedReferenceDesignator(String referenceDesingnator) throws WTException;

    String getDecodedReferenceDesignator(String referenceDesingnator) throws WTException;

    String getValidatedReferenceDesignators(String referenceDesignator) throws WTException;
}
