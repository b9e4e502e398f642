package wt.preference.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.CommentImpl;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.impl.doc.IxbDomDocument;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.org.WTUser;
import wt.part.LoadPart;
import wt.pdmlink.PDMLinkProduct;
import wt.preference.ImportPreferences;
import wt.preference.MultiValuedPreferenceHandler;
import wt.preference.MultiValuedPreferenceInstance;
import wt.preference.PreferenceCategory;
import wt.preference.PreferenceCategoryDefinition;
import wt.preference.PreferenceCategoryRoleType;
import wt.preference.PreferenceClient;
import wt.preference.PreferenceClientDefinition;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceHelper;
import wt.preference.PreferenceInstance;
import wt.preference.PreferenceUtilityForExpImp;
import wt.preference.PreferenceValueHandler;
import wt.projmgmt.admin.Project2;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 *  This class is responsible for importing and exporting Preferences.
 *
 */
@ExportableType(handlerType = "Class", generateCode = false, isOnlyImport = true, rootTag = "PreferenceImpExp")
public class ExpImpForWTPreferences extends _ExpImpForWTPreferences {

    /**
     * This holds the export document being built, or the import document during conflict checking.
     * Elements removed from it during checking are not imported.
     */
    private IxbDomDocument fileXML = null;
    private static Logger logger = LogR.getLogger("wt.preference");
    final static String CONFLICT_RESOURCE = "wt.preference.PreferenceExpImpRB";
    /**
     * This is the comment length limit applied to both definition default comments and instance
     * comments.
     */
    final static int MAX_COMMENT_LENGTH = 500;

    /**
     * Maps each element tag to the names or keys of objects that checkConflicts found missing from
     * the database. importElement uses it to report "Adding new" versus "Updating existing", and
     * findAmongExistingObjects uses it to accept references to objects that the same file creates.
     */
    private HashMap<String, ArrayList<String>> prefrenceMapList = new HashMap();

    // use this to store the trimming status of comment field during readingFile to report warning in importElement
    private boolean isTrim = false;

    /**
     * Description : get the importPriority For WTPreferences object   
     * @return the import priority For WTPreferences objects
     **/
    public int getImportPriority() throws WTException {
        // Objects are ordered for import by this priority, and preferences use 50.
        return 50;
    }

    protected String getRootTag() {
        return "PreferenceImpExp";
    }

    /**
     * Description : export the an element of type PreferenceImpExp to the fileXML so that it can be exported to Xml file
     * @param pObject - Persistable Object for which we want to export the Preference related attributes. 
     * @param fileXML - This represents the ixbDomDocument object that we would update by adding the exported object into it.
     * @param exporter - This represents the object of Exporter class.
     **/
    protected void exportAttributes(Object pObject, IxbDomDocument fileXML, Exporter exporter) throws WTException {
        // The tag written for each object is later matched by createObject and
        // findAmongExistingObjects, so tag names must stay the same on both sides.
        if (pObject instanceof PreferenceCategory) {
            PreferenceCategory preferenceCategory = (PreferenceCategory)pObject;
            logger.trace("In ExpImpForWTPreferences/exportAttributes......Preference Category " + preferenceCategory.getName());
            fileXML = exportPreferenceCategoryObject(fileXML, preferenceCategory);
        } else if (pObject instanceof PreferenceClient) {
            PreferenceClient preferenceClient = (PreferenceClient)pObject;
            logger.trace("In ExpImpForWTPreferences/exportAttributes......Preference Client " + preferenceClient.getName());
            fileXML = exportPreferenceClientObject(fileXML, preferenceClient);
        } else if (pObject instanceof PreferenceDefinition) {
            PreferenceDefinition preferenceDef = (PreferenceDefinition)pObject;
            logger.trace("In ExpImpForWTPreferences/exportAttributes......Preference Definition " + preferenceDef.getName());
            fileXML = exportPreferenceDefinitionObject(fileXML, preferenceDef);
        } else if (pObject instanceof PreferenceClientDefinition) {
            PreferenceClientDefinition preferenceClientDef = (PreferenceClientDefinition)pObject;
            logger.trace("In ExpImpForWTPreferences/exportAttributes......Preference Client Definition for Preference name " +
                         preferenceClientDef.getDefinition().getName() + " for Preference Client " +
                         preferenceClientDef.getClient().getName());
            fileXML = exportPreferenceClientDefinitionObject(fileXML, preferenceClientDef);
        } else if (pObject instanceof PreferenceCategoryDefinition) {
            PreferenceCategoryDefinition pcd = (PreferenceCategoryDefinition)pObject;
            logger.trace("In ExpImpForWTPreferences/exportAttributes......Preference Category Definition for Preference name " +
                         pcd.getDefinition().getName() + " for Preference Category " + pcd.getCategory().getName());
            fileXML = exportPreferenceCategoryDefinitionObject(fileXML, pcd);
        } else if (pObject instanceof PreferenceInstance) {
            PreferenceInstance preferenceInstance = (PreferenceInstance)pObject;
            logger.trace("In ExpImpForWTPreferences/exportAttributes......Preference Instance " + " for Preference name " +
                         preferenceInstance.getPreferenceDefinition().getName());
            fileXML = exportPreferenceInstanceObject(fileXML, preferenceInstance);
        } else if (pObject instanceof MultiValuedPreferenceInstance) {
            MultiValuedPreferenceInstance multiValuedPreferenceInstance = (MultiValuedPreferenceInstance)pObject;
            if (multiValuedPreferenceInstance.getPreferenceInstance() != null) {
                logger.trace("In ExpImpForWTPreferences/exportAttributes......MultiValued Preference Instance " + " for Preference name " +
                             multiValuedPreferenceInstance.getPreferenceInstance().getPreferenceDefinition().getName());
            }
            fileXML = exportMultivaluedPreferenceInstanceObject(fileXML, multiValuedPreferenceInstance);
        } else if (pObject instanceof CommentImpl) {
            fileXML.addCommentByCopy(pObject);
        }
    }

    /** This method is responsible for exporting Preference objects (instance, definition,etc) when an Exportable Type Root Folder Node is selected. 
     * @param pObject - The persistable object (PreferenceInstance, PreferenceDefintion, etc.)
     * @param wtexporter - Exporter is needed here as that holds the Ixb Dom Document to which the exported element to be added.
     */
    public void exportObject(Object pObject, Exporter wtexporter) throws WTException {

        try {
            IxbDomDocument fileXML = getFileXMLOnExport(wtexporter);

            exportAttributes(pObject, fileXML, wtexporter);

            storeElement(pObject, fileXML, wtexporter);
        } catch (Exception e) {
            logger.error("exportObject: could not export object=<" + pObject + ">", e);
        }

    }

    /** This method is being called when PreferenceExportHandler is aware of the fileXML that stores the exported preference objects
     * @param pWTExporter - The Exporter object
     * @return IxbDomDcoument corresponding to fileXML
     */
    private IxbDomDocument getFileXMLOnExport(Exporter pWTExporter) throws WTException {
        if (fileXML == null) {
            fileXML = new IxbDomDocument();
            fileXML.initialize();

            // The document is created once per handler and gets a single root element. Every later
            // exported object is appended to the same document.
            fileXML.addRootElement(fileXML.createElement(getRootTag()));
        }

        return fileXML;
    }

    /** This method is used to add the exported object (by converting into IxbObject form) to the fileXML
     * @param wtObject - The persistable object
     * @param pDoc - The IxbDomDocument
     * @param wtexporter - The exporter object 
     */
    protected void storeElement(Object wtObject, IxbDomDocument pDoc, Exporter wtexporter) throws WTException {
        // When the export handler declines the document, the object is logged as not exported and
        // its id is added to the exporter's ignored list.
        if (((PreferenceExportHandler)wtexporter.getApplicationExportHandler()).storeDocument(pDoc) == null) {
            LogHelper.userLog("107", (wtObject == null) ? "" : IxbHndHelper.getDisplayIdentityForIxb(wtObject));
            // This cast assumes a persisted object. Comments passed through exportAttributes are
            // not Persistable and would fail here.
            Long oid = new Long(PersistenceHelper.getObjectIdentifier((Persistable)wtObject).getId());
            wtexporter.getIgnoredObjectList().add(oid);
        }
    }

    /** Converts  PreferenceCategory persistable object into IxbElement form
     * @param document - The IxbDomDocument 
     * @param preferenceCategory - The PreferenceCategory object 
     */
    private static IxbDomDocument exportPreferenceCategoryObject(IxbDomDocument document,
                                                                 PreferenceCategory preferenceCategory) throws WTException {
        IxbElement preferenceCategoryElement = document.createElement("PreferenceCategory");
        preferenceCategoryElement.addValue("name", preferenceCategory.getName());
        if (preferenceCategory.getParentPreferenceCategory() != null)
            preferenceCategoryElement.addValue("parentName", preferenceCategory.getParentPreferenceCategory().getName());
        preferenceCategoryElement.addValue("displayName", preferenceCategory.getDisplayName());
        preferenceCategoryElement.addValue("description", (preferenceCategory.getShortDescription() == null) ? "" :
                                           preferenceCategory.getShortDescription());
        document.addElement(preferenceCategoryElement);
        return document;
    }

    /** Converts  PreferenceClient persistable object into IxbElement form
     * @param document - The IxbDomDocument 
     * @param preferenceClient - The PreferenceClient object 
     */
    private static IxbDomDocument exportPreferenceClientObject(IxbDomDocument document,
                                                               PreferenceClient preferenceClient) throws WTException {
        IxbElement preferenceClientElement = document.createElement("PreferenceClient");
        preferenceClientElement.addValue("name", preferenceClient.getName());
        if (preferenceClient.getParentPreferenceClient() != null)
            preferenceClientElement.addValue("parentName", preferenceClient.getParentPreferenceClient().getName());
        preferenceClientElement.addValue("displayName", preferenceClient.getDisplayName());
        preferenceClientElement.addValue("description", (preferenceClient.getShortDescription() == null) ? "" :
                                         preferenceClient.getShortDescription());
        document.addElement(preferenceClientElement);
        return document;
    }

    /** Converts  PreferenceDefinition persistable object into IxbElement form
     * @param document - The IxbDomDocument 
     * @param preferenceDef - The PreferenceDefinition object 
     */
    private static IxbDomDocument exportPreferenceDefinitionObject(IxbDomDocument document,
                                                                   PreferenceDefinition preferenceDef) throws WTException {
        IxbElement preferenceDefinitionElement = document.createElement("PreferenceDefinition");
        preferenceDefinitionElement.addValue("name", preferenceDef.getName());
        preferenceDefinitionElement.addValue("visibility",
                                             PreferenceUtilityForExpImp.getPreferenceDefinitionVisibility(preferenceDef.getVisibility().intValue()));
        HashSet refresh = new HashSet();
        // The first category returned for the "DISPLAY" role is exported. If the definition has no
        // such category, next() throws NoSuchElementException.
        PreferenceCategory preferenceCategory = (PreferenceCategory)PreferenceHelper.service.getPreferenceCategories(refresh, preferenceDef.getName(),
                                                                                                 "DISPLAY").iterator().next();
        preferenceDefinitionElement.addValue("categoryName", preferenceCategory.getName());
        preferenceDefinitionElement.addValue("displayName", preferenceDef.getDisplayName());
        preferenceDefinitionElement.addValue("description", (preferenceDef.getShortDescription() == null) ? "" :
                                             preferenceDef.getShortDescription());
        preferenceDefinitionElement.addValue("fullDescription", (preferenceDef.getFullDescription() == null) ? "" :
                                             preferenceDef.getFullDescription());
        preferenceDefinitionElement.addValue("defaultValue", (preferenceDef.getDefaultValue() == null) ? "" :
                                             preferenceDef.getDefaultValue());
        preferenceDefinitionElement.addValue("handler", preferenceDef.getHandler());
        // The optional attributes are written only when set. On import their absence leaves the
        // comment, delegate and data null and clientOverride false.
        if (preferenceDef.getDefaultComment() != null)
            preferenceDefinitionElement.addValue("defaultComments", preferenceDef.getDefaultComment());
        if (preferenceDef.getClientOverridable() != null)
            preferenceDefinitionElement.addValue("clientOverride", preferenceDef.getClientOverridable().booleanValue());
        if (preferenceDef.getClientDelegate() != null)
            preferenceDefinitionElement.addValue("clientDelegate", preferenceDef.getClientDelegate());
        if (preferenceDef.getClientData() != null)
            preferenceDefinitionElement.addValue("clientData", preferenceDef.getClientData());
        document.addElement(preferenceDefinitionElement);
        return document;
    }

    /**  Converts  PreferenceClientDefinition persistable object into IxbElement form
     * @param document - The IxbDomDocument 
     * @param preferenceClientDef - The PreferenceClientDefinition object 
     */
    private static IxbDomDocument exportPreferenceClientDefinitionObject(IxbDomDocument document,
                                                                         PreferenceClientDefinition preferenceClientDef) throws WTException {
        IxbElement preferenceClientDefinitionElement = document.createElement("LinkPreferenceClientDefinition");

        preferenceClientDefinitionElement.addValue("name", preferenceClientDef.getDefinition().getName());
        preferenceClientDefinitionElement.addValue("clientName", preferenceClientDef.getClient().getName());
        document.addElement(preferenceClientDefinitionElement);
        return document;
    }

    /**  Converts  PreferenceCategoryDefinition persistable object into IxbElement form
     * @param document - The IxbDomDocument 
     * @param pcd - The PreferenceCategoryDefintion object 
     */
    private static IxbDomDocument exportPreferenceCategoryDefinitionObject(IxbDomDocument document,
                                                                           PreferenceCategoryDefinition pcd) throws WTException {
        IxbElement preferenceClientDefinitionElement =
            document.createElement("LinkPreferenceCategoryDefinition");

        preferenceClientDefinitionElement.addValue("name", pcd.getDefinition().getName());
        preferenceClientDefinitionElement.addValue("categoryName", pcd.getCategory().getName());
        preferenceClientDefinitionElement.addValue("categoryRole", pcd.getCategoryRoleType().toString());
        document.addElement(preferenceClientDefinitionElement);
        return document;
    }

    /**  Converts  PreferenceInstance persistable object into IxbElement form
     * @param document - The IxbDomDocument 
     * @param preferenceInstance - The PreferenceInstance object 
     */
    private static IxbDomDocument exportPreferenceInstanceObject(IxbDomDocument document,
                                                                 PreferenceInstance preferenceInstance) throws WTException {
        IxbElement preferenceInstanceElement = document.createElement("PreferenceInstance");

        preferenceInstanceElement.addValue("name", preferenceInstance.getPreferenceDefinition().getName());
        String comments = preferenceInstance.getComments();
        if (comments != null)
            preferenceInstanceElement.addValue("comments", comments);

        // instance types: 16 user, 8 container, 4 organization
        if (preferenceInstance.getInstanceType().intValue() == 16) {
            preferenceInstanceElement.addValue("username", preferenceInstance.getWTUser().getName());
        } else if (preferenceInstance.getInstanceType().intValue() == 8) {
            preferenceInstanceElement.addValue("containerClass", preferenceInstance.getWTContainer().getConceptualClassname());
            preferenceInstanceElement.addValue("containerName", preferenceInstance.getWTContainer().getName());
            // The parent path is written as "referencedClass=containerName", which is the same
            // "class=name" form that the import side joins with '/' to resolve a container by
            // path.
            preferenceInstanceElement.addValue("parentContainerPath",
                                               preferenceInstance.getWTContainer().getContainerReference().getReferencedClass().getName() +
                                               "=" + preferenceInstance.getWTContainer().getContainerName());
        } else if (preferenceInstance.getInstanceType().intValue() == 4) {
            preferenceInstanceElement.addValue("containerClass", preferenceInstance.getWTContainer().getConceptualClassname());
            preferenceInstanceElement.addValue("containerName", preferenceInstance.getWTContainer().getName());
            preferenceInstanceElement.addValue("organization",
                                               preferenceInstance.getWTContainer().getOrganizationName());
        }
        if (preferenceInstance.getClient() != null)
            preferenceInstanceElement.addValue("clientName", preferenceInstance.getClient().getName());

        // A null value is written as an empty string. The value element is therefore always
        // present, which matters because checkConflictsInPreferenceInstance treats "value" as
        // required.
        if (preferenceInstance.getValue() == null)
            preferenceInstanceElement.addValue("value", "");
        else {
            try {
                // The handler converts the stored value into its external form. With no handler
                // the raw value is written through its toString.
                PreferenceValueHandler preferenceValueHandler = preferenceInstance.getPreferenceDefinition().theHandler();
                Object value =
                    (preferenceValueHandler == null) ? preferenceInstance.getValue() : preferenceValueHandler.getValue(preferenceInstance);
                preferenceInstanceElement.addValue("value", value.toString());
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }
        // Locked is always written as an explicit boolean, so the import side sees it and does not
        // fall back to false.
        preferenceInstanceElement.addValue("locked", preferenceInstance.getLocked().booleanValue());
        document.addElement(preferenceInstanceElement);
        return document;
    }


    /** Converts MultiValuedPreferenceInstance persistable object into IxbElement form
     * @param document - The IxbDomDocument 
     * @param multiValuedPreferenceInstance - The MultiValuedPreferenceInstance object 
     */
    private static IxbDomDocument exportMultivaluedPreferenceInstanceObject(IxbDomDocument document,
                                                                            MultiValuedPreferenceInstance multiValuedPreferenceInstance) throws WTException {
        // A MultiValuedPreferenceInstance with no PreferenceInstance acts as the end marker of the
        // sequence. It closes the last open group and resets the context keys, so the next export
        // starts fresh.
        PreferenceInstance preferenceInstance = multiValuedPreferenceInstance.getPreferenceInstance();
        IxbElement preferenceInstanceElement = null;
        MethodContext context = MethodContext.getContext();
        // The context is used in this branch before the null check further down.
        if (preferenceInstance == null) {
            // Add Preference Instance End tag
            preferenceInstanceElement = document.createElement("EndMVPreferenceInstance");
            document.addElement(preferenceInstanceElement);

            // Multi-valued preference instance End
            if (context.get("MVPrefenenceDefinition") != null)
                context.remove("MVPrefenenceDefinition");

            if (context.get("MVPrefenenceInstanceBegin") != null)
                context.remove("MVPrefenenceInstanceBegin");

            return document;
        }
        String name = preferenceInstance.getPreferenceDefinition().getName();
        if (context != null) {
            // The definition name is compared with the last exported name by value. The group
            // keys shown in this file are the same definition name, and a changed name starts a
            // new Begin element, closing the previous group first if one is open.
            if (!name.equals((String)context.get("MVPrefenenceDefinition"))) {
                Boolean multiInstanceBegin = (Boolean)context.get("MVPrefenenceInstanceBegin");
                // When a group is already open, its End element is written before the new Begin.
                // Each Begin in the output is therefore paired with exactly one End, which
                // checkConflicts and the import side both depend on.
                if (multiInstanceBegin != null && multiInstanceBegin.booleanValue()) {
                    preferenceInstanceElement = document.createElement("EndMVPreferenceInstance");
                    document.addElement(preferenceInstanceElement);
                } else {
                    // The begin flag is set only for the first group. Later groups find it already
                    // true.
                    context.put("MVPrefenenceInstanceBegin", true);
                }

                // The Begin element carries the instance-level attributes (level, container, user,
                // client, lock) once per group. Each MV element carries only valuekey, value and
                // lock.
                preferenceInstanceElement = document.createElement("BeginMVPreferenceInstance");
                context.put("MVPrefenenceDefinition", name);

                preferenceInstanceElement.addValue("name",
                                                   preferenceInstance.getPreferenceDefinition().getName());
                String comments = preferenceInstance.getComments();
                if (comments != null)
                    preferenceInstanceElement.addValue("comments", comments);

                // The level fields written here match exportPreferenceInstanceObject, so both
                // kinds of instance are read back by the same container and user lookup.
                if (preferenceInstance.getInstanceType().intValue() == 16) {
                    preferenceInstanceElement.addValue("username", preferenceInstance.getWTUser().getName());
                } else if (preferenceInstance.getInstanceType().intValue() == 8) {
                    preferenceInstanceElement.addValue("containerClass",
                                                       preferenceInstance.getWTContainer().getConceptualClassname());
                    preferenceInstanceElement.addValue("containerName", preferenceInstance.getWTContainer().getName());
                    preferenceInstanceElement.addValue("parentContainerPath",
                                                       preferenceInstance.getWTContainer().getContainerReference().getReferencedClass().getName() +
                                                       "=" + preferenceInstance.getWTContainer().getContainerName());
                } else if (preferenceInstance.getInstanceType().intValue() == 4) {
                    preferenceInstanceElement.addValue("containerClass",
                                                       preferenceInstance.getWTContainer().getConceptualClassname());
                    preferenceInstanceElement.addValue("containerName",
                                                       preferenceInstance.getWTContainer().getName());
                    preferenceInstanceElement.addValue("organization",
                                                       preferenceInstance.getWTContainer().getOrganizationName());
                }
                if (preferenceInstance.getClient() != null) {
                    preferenceInstanceElement.addValue("clientName", preferenceInstance.getClient().getName());
                }

                preferenceInstanceElement.addValue("locked", preferenceInstance.getLocked().booleanValue());

                document.addElement(preferenceInstanceElement);
            }
            // Each value of a multi-valued preference is written as its own element with valuekey and value;
            // a MultiValuedPreferenceHandler, if present, supplies them
            preferenceInstanceElement = document.createElement("MVPreferenceInstance");

            try {
                PreferenceValueHandler preferenceHandler =
                    multiValuedPreferenceInstance.getPreferenceInstance().getPreferenceDefinition().theHandler();

                if (logger.isDebugEnabled()) {
                    logger.debug(" Handler instance " + preferenceHandler);
                }
                String valuekey = null, value = null;
                // When the handler is a MultiValuedPreferenceHandler it cannot be null, so its
                // getValueKey and getValueValue results are always used. The stored key and value
                // are used only for other handlers.
                if (preferenceHandler instanceof MultiValuedPreferenceHandler) {
                    valuekey =
                            preferenceHandler != null ? ((MultiValuedPreferenceHandler)preferenceHandler).getValueKey(multiValuedPreferenceInstance) :
                            multiValuedPreferenceInstance.getValueKey();
                    value =
                            preferenceHandler != null ? ((MultiValuedPreferenceHandler)preferenceHandler).getValueValue(multiValuedPreferenceInstance) :
                            multiValuedPreferenceInstance.getValueValue();
                } else {
                    valuekey = multiValuedPreferenceInstance.getValueKey();
                    value = multiValuedPreferenceInstance.getValueValue();
                }

                preferenceInstanceElement.addValue("valuekey", valuekey);
                preferenceInstanceElement.addValue("value", value);
            } catch (WTPropertyVetoException e) {
                e.printStackTrace();
                throw new WTException(e);
            }
            preferenceInstanceElement.addValue("locked", multiValuedPreferenceInstance.getLocked().booleanValue());
            document.addElement(preferenceInstanceElement);

        } else
            logger.error("\nGet Method Context Failed");


        return document;
    }


    /** This method is used to create the objects and set all their values
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @param importer - This represents the object of Importer class.
     * @return list of PreferenceRelatedPersistable objects
     **/
    public Object importElement(IxbElement element, Importer importer) throws WTException {
        Enumeration enElements = element.getElements();
        List<Object> list = new ArrayList<Object>();
        StringBuffer sb = new StringBuffer();
        while (enElements.hasMoreElements()) {
            IxbElement object = (IxbElement)enElements.nextElement();
            // createObject returns null for an unrecognised tag, and such elements are skipped.
            // endMVPreferenceInstance can also return null.
            HashMap map = createObject(object, importer);
            if (map == null)
                continue;
            if (map.get("ObjectType").equals("PreferenceClient")) {
                PreferenceClient preferenceClient = importPreferenceClient(map);
                list.add(preferenceClient);
                String name = object.getElement("name").getValue();
                ArrayList arrLst = prefrenceMapList.get("PreferenceClient");
                // Names recorded during checkConflicts are objects that were absent from the
                // database, so finding a name in the list means it was added and not updated.
                if (arrLst != null && arrLst.contains(name)) {
                    sb.append("Adding new preference client: " + name + "\n");
                } else {
                    sb.append("Updating existing preference client: " + name + "\n");
                }
                if (object.getElement("parentName") != null)
                    sb.append("\tParent client: " + object.getElement("parentName").getValue() + "\n");

            } else if (map.get("ObjectType").equals("PreferenceCategory")) {
                PreferenceCategory preferenceCategory = importPreferenceCategory(map);
                list.add(preferenceCategory);
                String name = object.getElement("name").getValue();
                ArrayList arrLst = prefrenceMapList.get("PreferenceCategory");
                if (arrLst != null && arrLst.contains(name)) {
                    sb.append("Adding new preference category: " + name + "\n");
                } else {
                    sb.append("Updating existing preference category: " + name + "\n");
                }
                if (object.getElement("parentName") != null)
                    sb.append("\tParent category : " + object.getElement("parentName").getValue() + "\n");

            } else if (map.get("ObjectType").equals("PreferenceDefinition")) {
                PreferenceDefinition preferenceDef = importPreferenceDefinition(map);
                list.add(preferenceDef);
                String name = object.getElement("name").getValue();
                ArrayList arrLst = prefrenceMapList.get("PreferenceDefinition");
                if (arrLst != null && arrLst.contains(name)) {
                    sb.append("Adding new preference definition: " + name + "\n");
                } else {
                    sb.append("Updating existing preference definition: " + name + "\n");
                }
                // Hack to report the comment field trim status which is done during reading file.
                if (isTrim) {
                    sb.append("\tWarning: The length of the comment field in import file for this preference definition is greater than " +
                              MAX_COMMENT_LENGTH +" characters, trimmed to "+MAX_COMMENT_LENGTH +" characters.\n"); 
                    isTrim = false;
                }

                sb.append("\tVisibility :" +
                          PreferenceUtilityForExpImp.getPreferenceDefinitionVisibility(preferenceDef.getVisibility().intValue()) +
                          "\n");

            } else if (map.get("ObjectType").equals("LinkPreferenceClientDefinition")) {


                // Link messages are written only when the service reports that the link was set.
                if (importClientDefinitionLink(map)) {

                    String name = object.getElement("name").getValue();
                    ArrayList arrLst = prefrenceMapList.get("LinkPreferenceClientDefinition");
                    if (arrLst != null && arrLst.contains(name)) {
                        sb.append("Adding new preference client definition link: " + name + "\n");
                    } else {
                        sb.append("Updating existing preference client definition link: " + name + "\n");
                    }
                    sb.append("\tDefinition :" + map.get("name") + "\n");
                }
            } else if (map.get("ObjectType").equals("LinkPreferenceCategoryDefinition")) {


                if (importCategoryDefinitionLink(map)) {

                    String name = object.getElement("name").getValue();
                    ArrayList arrLst = prefrenceMapList.get("LinkPreferenceCategoryDefinition");
                    if (arrLst != null && arrLst.contains(name)) {
                        sb.append("Adding new preference category definition link: " + name + "\n");
                    } else {
                        sb.append("Updating existing preference category definition link: " + name + "\n");
                    }
                    sb.append("\tDefinition :" + map.get("name") + "\n");
                    sb.append("\tCategory :" + map.get("categoryName") + "\n");
                }
            } else if (map.get("ObjectType").equals("PreferenceInstance") ||
                       map.get("ObjectType").equals("EndMVPreferenceInstance")) {
                StringBuffer report = importPreferenceInstance(map);
                if (report != null)
                    sb.append(report);
                // Hack to report the comment field trim status which is done during reading file.
                    // independent of the skip/overwrite given in options because the trim is always done.
                if (isTrim) {
                    sb.append("\tWarning: The length of the comment field in import file for this preference definition is greater than " +
                              MAX_COMMENT_LENGTH +" characters, trimmed to "+MAX_COMMENT_LENGTH +" characters.\n");
                }
            }
        }
        // The report is appended to a shared static buffer, not returned.
        ImportPreferences.logBuffer.append(sb);
        return list;
    }


    /**
     * A null client means the default "WINDCHILL". The instance matches only when it has a client
     * with exactly this name, case-sensitive.
     */
    private static boolean isInstanceOfClient(PreferenceInstance pInstance, String pClient) {
        if (pClient == null) {
            pClient = "WINDCHILL";
        }
        return pInstance.getClient() != null && pClient.equals(pInstance.getClient().getName());
    }

    /** This method is used to compare the attributes of objects that are getting imported with corresponding ones in the database.
     * If they are different, they are added to the conflict map.
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @param importer - This represents the object of Importer class.
     **/
    public void checkConflicts(IxbElement element, Importer importer) throws WTException {
        // Conflict checking works on the incoming document itself. Elements removed here, whether
        // skipped or rejected, are no longer in the document when importElement later enumerates
        // it.
        fileXML = (IxbDomDocument)element;
        Enumeration enElements = fileXML.getElements();
        Object checkObject;
        /**
           * If there is a conflict in multi-valued preferences, all the related records (from <BeginMVPreferenceInstance> to <EndMVPreferenceInstance>) must be skipped even the elements later on in (different from the one has problem)is good for import, 
         * not to have partial records imported. So using the variable below to identify the start (<BeginMVPreferenceInstance>)to skip.
           * */
        boolean skipMVPrefsTags = false;
        while (enElements.hasMoreElements()) {
            IxbElement ixbElement = (IxbElement)enElements.nextElement();
            /* Should skip the elements between <BeginMVPreferenceInstance> and <EndMVPreferenceInstance> tags.
             * See comment above 
             */
            if (skipMVPrefsTags) {
                if (ixbElement.getTag().equals("EndMVPreferenceInstance")) {
                    skipMVPrefsTags = false;
                }
                fileXML.removeChildElement(ixbElement);
                continue;
            }
            // findAmongExistingObjects signals a missing dependency or a visibility mismatch by
            // throwing. It returns null for "new object" and a non-null value for "exists, compare
            // attributes".
            try {
                checkObject = findAmongExistingObjects(ixbElement);
            }
            catch (WTException e) {
                //Set skipMVPrefsTags = true in order to skip the multi-value records when have problems
                if (ImportPreferences.skipUnresolvedConflicts) {
                    /* Should skip the elements between <BeginMVPreferenceInstance> and 
                     * <EndMVPreferenceInstance>tags regardless of the skip or overwrite option given by user.
                     * See comment above 
                     */
                    if (ixbElement.getTag().equals("BeginMVPreferenceInstance")) {
                        skipMVPrefsTags = true;
                    }
                    // Removing the elements that has problem in the element list.
                    fileXML.removeChildElement(ixbElement);
                } else {
                    // The exception's argument array has the conflict message key as its last
                    // element. The key is taken out, and its slot set to null, before the rest is
                    // passed on as message arguments.
                    String messageArgs[] = (String[])e.getAdditionalMessageArray();
                    if (messageArgs == null) {
                        //if we can't parse the message, print the original exception.
                        throw e;
                    }
                    /* The last element of the message array is the conflict message key;
                     * it is taken out of the message arguments. */
                    String msgKey = messageArgs[messageArgs.length - 1];
                    messageArgs[messageArgs.length - 1] = null;
                    // Add conflict to the list so that that error gets displayed on the UI.
                    addConflict(ixbElement, importer, msgKey, messageArgs, false);
                    // Skip the remaining records of this multi-valued preference
                    if (ixbElement.getTag() == "BeginMVPreferenceInstance") {
                        do {
                            IxbElement element1 = (IxbElement)enElements.nextElement();
                            if (element1.getTag() == "EndMVPreferenceInstance")
                                break;
                        } while (true);
                    }
                    continue;
                }
                continue;
            }

            if (checkObject != null) {
                String currentTag = ixbElement.getTag();
                if (currentTag == "PreferenceClient") {
                    checkConflictsInPreferenceClient(checkObject, ixbElement, importer);
                } else if (currentTag == "PreferenceCategory") {
                    checkConflictsInPreferenceCategory(checkObject, ixbElement, importer);
                } else if (currentTag == "PreferenceDefinition") {
                    checkConflictsInPreferenceDefinition(checkObject, ixbElement, importer);
                } else if (currentTag == "LinkPreferenceClientDefinition") {
                    checkConflictsInPreferenceClientDefinition(checkObject, ixbElement, importer);
                } else if (currentTag == "LinkPreferenceCategoryDefinition") {
                    checkConflictsInPreferenceCategoryDefinition(checkObject, ixbElement, importer);
                } else if (currentTag == "PreferenceInstance") {
                    checkConflictsInPreferenceInstance(checkObject, ixbElement, importer);
                } else if (currentTag == "BeginMVPreferenceInstance") {
                    // Save the preference instance tag
                    // Only validate begin/end preference instance tag to avoid partial preference instances

                    MethodContext context = MethodContext.getContext();
                    if (context != null) {
                        context.put("BeginMVPreferenceInstance", ixbElement);
                    }
                } else if (currentTag == "MVPreferenceInstance") {
                    MethodContext context = MethodContext.getContext();
                    if (context != null) {
                        // Value rows are collected only while a Begin is stored, and they are
                        // keyed by valuekey. A later row with a duplicate valuekey replaces the
                        // earlier one.
                        IxbElement beginIxbElement = (IxbElement)context.get("BeginMVPreferenceInstance");
                        if (beginIxbElement != null) {
                            // Build MV Preference Instance map 
                            HashMap<String, IxbElement> mvMap =
                                (HashMap<String, IxbElement>)context.get("MvPreferenceInstanceMap");
                            if (mvMap == null)
                                mvMap = new HashMap<String, IxbElement>();

                            mvMap.put(ixbElement.getElement("valuekey").getValue(), ixbElement);
                            context.put("MvPreferenceInstanceMap", mvMap);
                        }
                    }

                } else if (currentTag == "EndMVPreferenceInstance") {
                    MethodContext context = MethodContext.getContext();
                    if (context != null) {
                        // The existing values were fetched when the Begin was checked. If the
                        // Begin's instance did not exist, no set is stored and the group is not
                        // compared.
                        HashSet<MultiValuedPreferenceInstance> existingMvPrefInstances =
                            (HashSet<MultiValuedPreferenceInstance>)context.get("ExistingMvPreferenceInstanceSet");
                        HashMap<String, IxbElement> mvMap =
                            (HashMap<String, IxbElement>)context.get("MvPreferenceInstanceMap");
                        if (existingMvPrefInstances != null && mvMap != null) {
                            checkConflictsInMVPreferenceInstance(existingMvPrefInstances, ixbElement, importer);
                        }
                        // The existing-set key is always cleared at End, because
                        // findAmongExistingObjects rejects a Begin while it is still present.
                        context.remove("ExistingMvPreferenceInstanceSet");
                    }
                } else {
                    logger.debug("Should have matched one of the tags and not reach here!!!");
                }
            } else {
                /* Remember which preference-related objects are new, so that the import report can tell
                   added objects from updated ones. */
                String tag = ixbElement.getTag();
                ArrayList arrNames = null;
                if (prefrenceMapList.containsKey(tag)) {
                    arrNames = prefrenceMapList.get(tag);
                } else {
                    arrNames = new ArrayList<String>();
                }
                if (tag != "PreferenceInstance" && tag != "BeginMVPreferenceInstance"){
                // This assumes every non-instance element has a name element. MV and End elements
                // have none here, so any that reach this branch fail on getValue.
                arrNames.add(ixbElement.getElement("name").getValue());
                }
                else {
                    String containerName = null;
                    String username = null;
                    if(ixbElement.getElement("containerName") != null) {
                        containerName = ixbElement.getElement("containerName").getValue();
                    }
                    if(ixbElement.getElement("username") != null) {
                        username = ixbElement.getElement("username").getValue();
                    }
                    // Instance elements must have a clientName here, or this line fails.
                    arrNames.add(ixbElement.getElement("name").getValue() + "_" +
                                   ixbElement.getElement("clientName").getValue()+"_"+containerName+"_"+username);                   
                }
                prefrenceMapList.put(tag, arrNames);
                logger.debug("Adding new " + ixbElement.getTag() + " " + ixbElement.getElement("name").getValue() +
                             " to DB");
            }
        }

        // The field is reset to the incoming document so that later conflict-removal calls and
        // checks use this same document.
        fileXML = (IxbDomDocument)element;
    }

    public String getObjectClassName() {
        return "wt.preference.PreferenceCategory";
    }


    /** This method is used to check whether the given object exists in the database or not.
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @return returns the object if it exists else returns null
     **/
    private Object findAmongExistingObjects(IxbElement element) throws WTException {
        if (element.getTag() == "PreferenceClient") {
            PreferenceClient preferenceClient =
                PreferenceHelper.service.getPreferenceClient(element.getElement("name").getValue());
            return preferenceClient;
        } else if (element.getTag() == "PreferenceCategory") {
            PreferenceCategory preferenceCategory =
                PreferenceHelper.service.getPreferenceCategory(element.getElement("name").getValue());
            return preferenceCategory;
        } else if (element.getTag() == "PreferenceDefinition") {
            String pCategoryName = element.getElement("categoryName").getValue();
            String pDefn = element.getElement("name").getValue();
            PreferenceCategory pc = PreferenceHelper.service.getPreferenceCategory(pCategoryName);

            // A definition may name a category that does not exist yet, as long as an earlier
            // element in this same file creates it. This relies on categories preceding
            // definitions in the file.
            if (pc == null) {
                if (prefrenceMapList.get("PreferenceCategory") != null &&
                    prefrenceMapList.get("PreferenceCategory").contains(pCategoryName)) {

                    // the category is created earlier in this import
                } else {
                    // These parameters carry the object kind, the definition, the missing name and
                    // the message key, in that order. The key goes last because checkConflicts
                    // reads it from the end of the array.
                    String[] params = { "Preference Definition", pDefn, pCategoryName, "7" };

                    throw new WTException(params);
                }
            }
            PreferenceDefinition preferenceDefinition =
                PreferenceHelper.service.getPreferenceDefinition(pDefn);
            return preferenceDefinition;
        } else if (element.getTag() == "LinkPreferenceClientDefinition") {
            String preferenceDefinitionName = element.getElement("name").getValue();
            PreferenceDefinition preferenceDefinition =
                PreferenceHelper.service.getPreferenceDefinition(preferenceDefinitionName);
            // Link elements whose definition is created earlier in this import return null. They
            // are then treated as new, and the link is made during import.
            if (null == preferenceDefinition) {
                if (prefrenceMapList.get("PreferenceDefinition") != null &&
                    prefrenceMapList.get("PreferenceDefinition").contains(preferenceDefinitionName)) {

                    // the definition is created earlier in this import
                    return null;
                } else {
                    String[] params ={ "Preference Client Definition",
                                       preferenceDefinitionName, preferenceDefinitionName, "1" };
                    throw new WTException(params);
                }
            }
            String preferenceClientName = element.getElement("clientName").getValue();
            PreferenceClient preferenceClient =
                PreferenceHelper.service.getPreferenceClient(preferenceClientName);
            if (null == preferenceClient) {
                // A missing client is accepted when the definition is new in this file. The file's
                // list of new clients is not consulted.
                if (prefrenceMapList.get("PreferenceDefinition") != null &&
                    prefrenceMapList.get("PreferenceDefinition").contains(preferenceDefinitionName)) {

                    return null;
                } else {
                    String[] params ={
                        "Preference Client Definition", preferenceDefinitionName,
                        preferenceClientName, "8" };
                    throw new WTException(params);
                }
            }
            PreferenceClientDefinition preferenceClientDefn =
                PreferenceUtilityForExpImp.getClientDefinitionLink(preferenceDefinitionName,
                                                                   preferenceClientName);
            return preferenceClientDefn;
        } else if (element.getTag() == "LinkPreferenceCategoryDefinition") {
            String preferenceDefinitionName = element.getElement("name").getValue();
            PreferenceDefinition preferenceDefinition =
                PreferenceHelper.service.getPreferenceDefinition(preferenceDefinitionName);
            if (null == preferenceDefinition) {
                if (prefrenceMapList.get("PreferenceDefinition") != null &&
                    prefrenceMapList.get("PreferenceDefinition").contains(preferenceDefinitionName)) {

                    // the definition is created earlier in this import
                    return null;
                } else {
                    String[] params ={ "Preference Category Definition",
                                       preferenceDefinitionName, preferenceDefinitionName, "1" };
                    throw new WTException(params);
                }
            }
            String preferenceCategoryName = element.getElement("categoryName").getValue();
            PreferenceCategory preferenceCategory =
                PreferenceHelper.service.getPreferenceCategory(preferenceCategoryName);
            if (null == preferenceCategory) {
                if (prefrenceMapList.get("PreferenceCategory") != null &&
                    prefrenceMapList.get("PreferenceCategory").contains(preferenceCategoryName)) {
                    return null;
                } else {
                    String[] params ={
                        "Preference Category Definition", preferenceDefinitionName,
                        preferenceCategoryName, "7" };
                    throw new WTException(params);
                }
            }
            // The role text must map to a known PreferenceCategoryRoleType, otherwise the link is
            // rejected before any comparison.
            String roleType = element.getElement("categoryRole").getValue();
            PreferenceCategoryRoleType role = PreferenceCategoryRoleType.toPreferenceCategoryRoleType(roleType);
            if (role == null) {
                String[] params ={
                    "Preference Category Definition", preferenceDefinitionName,
                    roleType, "14" };
                throw new WTException(params);
            }

            PreferenceCategoryDefinition pCatDefn =
                PreferenceUtilityForExpImp.getPreferenceCategoryDefinitionExists(preferenceDefinitionName,
                                                                                 preferenceCategoryName,
                                                                                 roleType);
            return pCatDefn;
        } else if (element.getTag() == "PreferenceInstance") {
            PreferenceInstance preferenceInstance =
                getPreferenceInstance(element);
            return preferenceInstance;
        } else if (element.getTag() == "BeginMVPreferenceInstance" ||
                   element.getTag() == "MVPreferenceInstance" ||
                   element.getTag() == "EndMVPreferenceInstance") {
            String currentTag = element.getTag();
            MethodContext context = MethodContext.getContext();
            if (context == null) {
                throw new WTException("No active method context");
            }
            // Only one group may be open at a time. A second Begin before the previous End has
            // cleared the existing-set key is a syntax error.
            if (currentTag == "BeginMVPreferenceInstance") {
                if (context.get("ExistingMvPreferenceInstanceSet") != null)
                    throw new WTException("Invalid XML Syntax:  More then one begin instance");

                PreferenceInstance preferenceInstance =
                    getPreferenceInstance(element);

                // A non-null marker (true) makes checkConflicts treat the group as existing, and
                // the existing values are stashed for comparison at End. With no existing instance
                // it returns null, so the group is recorded as new.
                if (preferenceInstance != null) {
                    WTCollection pInstances = new WTHashSet();
                    pInstances.add(preferenceInstance);
                    context.put("ExistingMvPreferenceInstanceSet",
                                PreferenceHelper.service.getMultiValuedPreferenceInstances(pInstances));
                    return true;
                }
            } else if (currentTag == "MVPreferenceInstance") {
                // MV and End rows always count as existing, so checkConflicts routes them to the
                // collecting and comparing branches.
                return true;
            } else if (currentTag == "EndMVPreferenceInstance") {
                return true;
            }
        }
        return null;
    }


    /** This method is used create has map of objects corresponding to IxbElement passed to it.
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @return returns a HashMap
     **/
    @Override
    public HashMap<String, Object> createObject(IxbElement element, Importer importer) throws WTException {
        logger.debug("In ExpImpForWTPreferences/createObject...");

        String currentTag = element.getTag();
        if (currentTag == "PreferenceClient") {
            return createPreferenceClientObject(element);
        } else if (currentTag == "PreferenceCategory") {
            return createPreferenceCategoryObject(element);
        } else if (currentTag == "PreferenceDefinition") {
            return createPreferenceDefinitionObject(element);
        } else if (currentTag == "LinkPreferenceClientDefinition") {
            return createPreferenceClientDefinitionLinkObject(element);
        } else if (currentTag == "LinkPreferenceCategoryDefinition") {
            return createPreferenceCategoryDefinitionLinkObject(element);
        } else if (currentTag == "PreferenceInstance") {
            return createPreferenceInstanceobject(element);
        } else if (currentTag == "BeginMVPreferenceInstance" ||
                   currentTag == "MVPreferenceInstance" ||
                   currentTag == "EndMVPreferenceInstance") {
            return createMVPreferenceInstanceobject(element);
        } else
            return null;
    }


    /** This method creates a HashMap of PreferenceClient object
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @return returns a HashMap corresponding to the given IxbElement object
     **/
    private HashMap<String, Object> createPreferenceClientObject(IxbElement element) throws WTException {

        logger.debug("Entering ExpImpForWTPreferences/createPreferenceClientObject...");

        HashMap<String, Object> baseMap = new HashMap<String, Object>();

        baseMap.put("ObjectType", "PreferenceClient");
        baseMap.put("name", element.getElement("name").getValue());

        // A missing parent is passed to the service as "", not as null.
        if (element.getElement("parentName") != null) {
            baseMap.put("parentName", element.getElement("parentName").getValue());
        } else {
            baseMap.put("parentName", "");
        }

        // Display and description values use the "resource:key" form. Text without a colon has no
        // resource and is used as the literal value.
        String dispKey = element.getElement("displayName").getValue();
        baseMap.put("displayNameKey", resourceName(dispKey));
        baseMap.put("displayNameValue", resourceKey(dispKey));

        String descKey = element.getElement("description").getValue();
        baseMap.put("descriptionKey", resourceName(descKey));
        baseMap.put("descriptionValue", resourceKey(descKey));

        logger.debug("Exiting ExpImpForWTPreferences/createPreferenceClientObject...");
        return baseMap;
    }


    /** This method creates a HashMap of PreferenceCategory object
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @return returns a HashMap corresponding to the given IxbElement object
     **/
    private HashMap<String, Object> createPreferenceCategoryObject(IxbElement element) throws WTException {

        logger.debug("Entering ExpImpForWTPreferences/createPreferenceCategoryObject...");

        HashMap<String, Object> baseMap = new HashMap<String, Object>();

        baseMap.put("ObjectType", "PreferenceCategory");
        baseMap.put("name", element.getElement("name").getValue());

        if (element.getElement("parentName") != null) {
            baseMap.put("parentName", element.getElement("parentName").getValue());
        } else {
            baseMap.put("parentName", "");
        }

        String dispKey = element.getElement("displayName").getValue();
        baseMap.put("displayNameKey", resourceName(dispKey));
        baseMap.put("displayNameValue", resourceKey(dispKey));

        String descKey = element.getElement("description").getValue();
        baseMap.put("descriptionKey", resourceName(descKey));
        baseMap.put("descriptionValue", resourceKey(descKey));

        logger.debug("Exiting ExpImpForWTPreferences/createPreferenceCategoryObject...");
        return baseMap;
    }


    /** This method creates a HashMap of PreferenceDefinition object
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @return returns a HashMap corresponding to the given IxbElement object
     **/
    private HashMap<String, Object> createPreferenceDefinitionObject(IxbElement element) throws WTException {
        logger.debug("Entering ExpImpForWTPreferences/createPreferenceDefinitionObject...");

        HashMap<String, Object> baseMap = new HashMap<String, Object>();

        baseMap.put("ObjectType", "PreferenceDefinition");
        baseMap.put("name", element.getElement("name").getValue());
        baseMap.put("categoryName", element.getElement("categoryName").getValue());

        String dispKey = element.getElement("displayName").getValue();
        baseMap.put("displayNameKey", resourceName(dispKey));
        baseMap.put("displayNameValue", resourceKey(dispKey));

        String descKey = element.getElement("description").getValue();
        baseMap.put("descriptionKey", resourceName(descKey));
        baseMap.put("descriptionValue", resourceKey(descKey));

        String fullDescKey = element.getElement("fullDescription").getValue();
        baseMap.put("fullDescriptionKey", resourceName(fullDescKey));
        baseMap.put("fullDescriptionValue", resourceKey(fullDescKey));

        // Visibility is converted from its exported text back to the numeric value stored on the
        // definition.
        baseMap.put("visibility",
                    PreferenceUtilityForExpImp.getPreferenceDefinitionVisibilityValue(element.getElement("visibility").getValue()));
        baseMap.put("handler", element.getElement("handler").getValue());
        baseMap.put("defaultValue", element.getElement("defaultValue").getValue());

        if (element.getElement("clientOverride") != null) {
            baseMap.put("clientOverride", element.getElement("clientOverride").getValue());
        }

        if (element.getElement("clientDelegate") != null) {
            baseMap.put("clientDelegate", element.getElement("clientDelegate").getValue());
        }

        if (element.getElement("clientData") != null) {
            baseMap.put("clientData", element.getElement("clientData").getValue());
        }

        if (element.getElement("defaultComments") != null) {
            baseMap.put("defaultComments", element.getElement("defaultComments").getValue());
        }

        logger.debug("Exiting ExpImpForWTPreferences/createPreferenceDefinitionObject...");
        return baseMap;
    }


    /** This method creates a HashMap of PreferenceClientDefinition object
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @return returns a HashMap corresponding to the given IxbElement object
     **/
    private HashMap<String, Object> createPreferenceClientDefinitionLinkObject(IxbElement element) throws WTException {
        logger.debug("Entering ExpImpForWTPreferences/createPreferenceClientDefinitionLinkObject...");

        HashMap<String, Object> baseMap = new HashMap<String, Object>();

        baseMap.put("ObjectType", "LinkPreferenceClientDefinition");
        baseMap.put("name", element.getElement("name").getValue());
        baseMap.put("clientName", element.getElement("clientName").getValue());

        logger.debug("Exiting ExpImpForWTPreferences/createPreferenceClientDefinitionLinkObject...");
        return baseMap;
    }


    /** This method creates a HashMap of PreferenceCategoryDefinition object
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @return returns a HashMap corresponding to the given IxbElement object
     **/
    private HashMap<String, Object> createPreferenceCategoryDefinitionLinkObject(IxbElement element) throws WTException {
        logger.debug("Entering ExpImpForWTPreferences/createPreferenceCategoryDefinitionLinkObject...");

        HashMap<String, Object> baseMap = new HashMap<String, Object>();

        baseMap.put("ObjectType", "LinkPreferenceCategoryDefinition");
        baseMap.put("name", element.getElement("name").getValue());
        baseMap.put("categoryName", element.getElement("categoryName").getValue());
        baseMap.put("categoryRole", element.getElement("categoryRole").getValue());

        logger.debug("Exiting ExpImpForWTPreferences/createPreferenceCategoryDefinitionLinkObject...");
        return baseMap;
    }

    /** This method creates a HashMap of PreferenceInstance object
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @return returns a HashMap corresponding to the given IxbElement object
     **/
    private HashMap<String, Object> createPreferenceInstanceobject(IxbElement element) throws WTException {

        logger.debug("Entering ExpImpForWTPreferences/createPreferenceInstanceobject...");

        HashMap<String, Object> baseMap = new HashMap<String, Object>();

        // Single instances are marked as not multi-valued, so importPreferenceInstance uses the
        // plain value path.
        baseMap.put("ObjectType", "PreferenceInstance");
        baseMap.put("name", element.getElement("name").getValue());

        if (element.getElement("containerClass") != null) {
            baseMap.put("containerClass", element.getElement("containerClass").getValue());
        }
        if (element.getElement("containerName") != null) {
            baseMap.put("containerName", element.getElement("containerName").getValue());
        }
        if (element.getElement("organization") != null) {
            baseMap.put("organization", element.getElement("organization").getValue());
        }
        if (element.getElement("parentContainerPath") != null) {
            baseMap.put("parentContainerPath", element.getElement("parentContainerPath").getValue());
        }
        if (element.getElement("username") != null) {
            baseMap.put("username", element.getElement("username").getValue());
        }
        if (element.getElement("clientName") != null) {
            baseMap.put("clientName", element.getElement("clientName").getValue());
        }

        // The value element is required here. Its absence fails before conflict handling can
        // report it.
        baseMap.put("value", element.getElement("value").getValue());

        if (element.getElement("locked") != null) {
            // Any locked text other than "true", in any case, is read as false. When absent,
            // locked defaults to false, and so does lockOnly.
            baseMap.put("locked", new Boolean(element.getElement("locked").getValue()));
        } else {
            baseMap.put("locked", Boolean.FALSE);
        }
        if (element.getElement("lockOnly") != null) {
            baseMap.put("lockOnly", new Boolean(element.getElement("lockOnly").getValue()));
        } else {
            baseMap.put("lockOnly", Boolean.FALSE);
        }

        if (element.getElement("comments") != null) {
            baseMap.put("comments", element.getElement("comments").getValue());
        }

        logger.debug("exiting ExpImpForWTPreferences/createPreferenceInstanceobject...");
        baseMap.put("IsMvPreferenceInstance", Boolean.valueOf(false));


        return baseMap;
    }


    /** This method creates a HashMap of MultiValuedPreferenceInstance object
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @return returns a HashMap corresponding to the given IxbElement object
     **/
    private HashMap<String, Object> createMVPreferenceInstanceobject(IxbElement element) throws WTException {

        logger.debug("Entering ExpImpForWTPreferences/createPreferenceInstanceobject...");

        String currentTag = element.getTag();

        // The ObjectType is set again here, so that even the early-return paths of the begin and
        // value builders carry a tag, except when endMVPreferenceInstance returns null.
        if (currentTag == "BeginMVPreferenceInstance") {
            HashMap<String, Object> baseMap = beginMVPreferenceInstance(element);
            baseMap.put("ObjectType", "BeginMVPreferenceInstance");
            return baseMap;
        } else if (currentTag == "MVPreferenceInstance") {
            HashMap<String, Object> baseMap = mvPreferenceInstance(element);
            baseMap.put("ObjectType", "MVPreferenceInstance");
            return baseMap;
        } else if (currentTag == "EndMVPreferenceInstance") {
            HashMap<String, Object> baseMap = endMVPreferenceInstance(element);
            if (baseMap != null)
                baseMap.put("ObjectType", "EndMVPreferenceInstance");
            return baseMap;
        }
        return null;
    }

    /** This method is used to get the IXBElement of type BeginMultiValuedPreferenceInstance
     * @param element - This is the Ixb Element
     * @return returns a HashMap corresponding to the given IxbElement object
     */
    public HashMap<String, Object> beginMVPreferenceInstance(IxbElement element) throws WTException {
        // The multi-valued import state lives in the MethodContext under "MVPrefenence", shared
        // between the begin, value and end elements. A begin element must therefore be followed by
        // its values and then its end before the next begin.
        MethodContext context = MethodContext.getContext();
        HashMap<String, Object> hashMap = new HashMap<String, Object>();

        if (context != null) {
            // A second begin arriving while one is still open is logged and yields a map without
            // "ObjectType". importElement then matches none of its branches, so the element is
            // ignored.
            if (((Map)context.get("MVPrefenence")) != null) {
                logger.error("\nCreate MultValuedPreference Instance was in process.");
                return hashMap;
            } else {
                Map<String, Object> mvPreferenceInstanceMap = new HashMap<String, Object>();
                context.put("MVPrefenence", mvPreferenceInstanceMap);
                String name, containerClass, containerName, organization, parentContainerPath,
                        username, clientName, locked, comments, lockOnly;

                name = element.getElement("name").getValue();
                containerClass = containerName = organization = parentContainerPath = username = clientName =
                        comments = null;
                // Locked and lockOnly default to "false" when absent. Boolean.valueOf then treats
                // any text other than "true", in any case, as false.
                locked = "false";
                lockOnly = "false";

                if (element.getElement("containerClass") != null) {
                    containerClass = element.getElement("containerClass").getValue();
                }
                if (element.getElement("containerName") != null) {
                    containerName = element.getElement("containerName").getValue();
                }
                if (element.getElement("organization") != null) {
                    organization = element.getElement("organization").getValue();
                }
                if (element.getElement("parentContainerPath") != null) {
                    parentContainerPath = element.getElement("parentContainerPath").getValue();
                }
                if (element.getElement("username") != null) {
                    username = element.getElement("username").getValue();
                }
                if (element.getElement("clientName") != null) {
                    clientName = element.getElement("clientName").getValue();
                }
                if (element.getElement("locked") != null) {
                    locked = element.getElement("locked").getValue();
                }
                if (element.getElement("lockOnly") != null) {
                    lockOnly = element.getElement("lockOnly").getValue();
                }
                if (element.getElement("comments") != null) {
                    comments = element.getElement("comments").getValue();
                }
                logger.debug("exiting ExpImpForWTPreferences/beginMVPreferenceInstance...");

                comments = (comments == null) ? "" : comments;
                Boolean lockFlag1 = (locked == null) ? Boolean.FALSE : Boolean.valueOf(locked);
                Boolean lockFlag2 = (lockOnly == null) ? Boolean.FALSE : Boolean.valueOf(lockOnly);
                // An empty or blank client name falls back to "WINDCHILL", the same default used
                // by isInstanceOfClient and createPreferenceInstanceInternal.
                if (clientName == null || clientName.trim().length() == 0) {
                    clientName = "WINDCHILL";
                }

                logger.trace("name                  :" + name);
                logger.trace("comments              :" + comments);
                logger.trace("containerClass        :" + containerClass);
                logger.trace("containerName         :" + containerName);
                logger.trace("organization          :" + organization);
                logger.trace("parentContainerPath   :" + parentContainerPath);
                logger.trace("user                  :" + username);
                logger.trace("clientName            :" + clientName);
                logger.trace("locked                :" + lockFlag1);
                logger.trace("lockOnly              :" + lockFlag2);

                // These values are kept in the context map, not in the returned map.
                // endMVPreferenceInstance reads them back when the end tag arrives.
                mvPreferenceInstanceMap.put("name", name);
                mvPreferenceInstanceMap.put("comments", comments);
                mvPreferenceInstanceMap.put("containerClass", containerClass);
                mvPreferenceInstanceMap.put("containerName", containerName);
                mvPreferenceInstanceMap.put("organization", organization);
                mvPreferenceInstanceMap.put("parentContainerPath", parentContainerPath);
                mvPreferenceInstanceMap.put("username", username);
                mvPreferenceInstanceMap.put("clientName", clientName);
                mvPreferenceInstanceMap.put("locked", lockFlag1);
                mvPreferenceInstanceMap.put("lockOnly", lockFlag2);
                // Only the tag is returned, so importElement has nothing to import for a begin
                // element. The import itself happens at the end element.
                hashMap.put("ObjectType", "BeginMVPreferenceInstance");
            }
        } else
            logger.error("\nGet Method Context Failed");

        return hashMap;
    }

    /** This method is used to get the IXBElement of type  MultiValuedPreferenceInstance
     * @param element - This is the Ixb Element
     * @return returns a HashMap corresponding to the given IxbElement object
     **/
    public static HashMap<String, Object> mvPreferenceInstance(IxbElement element) {
        MethodContext context = MethodContext.getContext();
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        if (context != null) {
            Map mvMap = (Map)context.get("MVPrefenence");
            if (mvMap == null) {
                logger.error("\nno begin multi value preference defined - value will be ignored");
                return hashMap;
            }
            Set mpiSet = (Set)mvMap.get("MvPreferenceInstanceSet");
            if (mpiSet == null) {
                mpiSet = new HashSet();
                mvMap.put("MvPreferenceInstanceSet", mpiSet);
            }
            try {
                // This map is created on every call and never filled.
                HashMap<String, MultiValuedPreferenceInstance> updatedInstanceMap =
                    new HashMap<String, MultiValuedPreferenceInstance>();
                String valuekey, value, locked;
                valuekey = element.getElement("valuekey").getValue();
                value = element.getElement("value").getValue();
                // "locked" is read without a presence check. If the element is missing, the
                // resulting exception is caught below and only a log line is written, so the row
                // is silently skipped.
                locked = element.getElement("locked").getValue();
                Boolean lockFlag = (locked == null) ? Boolean.FALSE : Boolean.valueOf(locked);
                // A new, unpersisted instance holds just the key, value and lock. It is linked to
                // a preference instance later, when the end tag is processed.
                MultiValuedPreferenceInstance mvInstance = MultiValuedPreferenceInstance.newMultiValuedPreferenceInstance();
                mvInstance.setValueKey(valuekey);
                mvInstance.setValueValue(value);
                mvInstance.setLocked(lockFlag);

                logger.trace("valuekey    :" + valuekey);
                logger.trace("value       :" + value);
                logger.trace("lock        :" + lockFlag);

                mpiSet.add(mvInstance);
                hashMap.put("ObjectType", "MVPreferenceInstance");
            } catch (Exception e) {
                logger.error("\nCreate MultiValuedPreference Instance failed.");
            }
        } else {
            logger.error("\nGet Method Context Failed");
        }
        return hashMap;
    }

    /** This method is used to get the IXB Element of type EndMultiValuedPreferenceInstance
     * @param element - This is the Ixb Element
     * @return returns a HashMap corresponding to the given IxbElement object
     **/
    public HashMap<String, Object> endMVPreferenceInstance(IxbElement element) {
        // This assembles the import map for a whole multi-valued preference from the state
        // gathered since the begin tag. The context entry is removed on every exit path, so the
        // next begin starts clean.
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        MethodContext context = MethodContext.getContext();
        // A missing context is only logged. The next line dereferences the context regardless.
        if (context == null)
            logger.error("\nGet Method Context Failed");
        Map<String, Object> mvMap = (Map<String, Object>)context.get("MVPrefenence");
        if (mvMap == null) {
            logger.error("\nGet multi valued preference instances failed");
            return null;
        }
        String name = (String)mvMap.get("name");
        String clientName = (String)mvMap.get("clientName");
        try {
            PreferenceDefinition preferenceDefinition =
                PreferenceHelper.service.getPreferenceDefinition(name);
            // An unknown definition or a definition without a handler drops the whole group. A
            // null return makes importElement skip the element, so callers must expect null here.
            if (preferenceDefinition == null) {
                System.out.println("PreferenceInstance load failed.");
                if (context.get("MVPrefenence") != null)
                    context.remove("MVPrefenence");
                return null;
            }
            PreferenceValueHandler pHandler = preferenceDefinition.theHandler();
            if (pHandler == null) {
                System.out.println("PreferenceInstance load failed.");
                if (context.get("MVPrefenence") != null)
                    context.remove("MVPrefenence");
                return null;
            }
            Set mpiSet = (Set)mvMap.get("MvPreferenceInstanceSet");
            // A group with no value rows is not imported, because there would be nothing to set.
            if (mpiSet == null || mpiSet.size() == 0) {
                if (context.get("MVPrefenence") != null)
                    context.remove("MVPrefenence");
                return null;
            }

            hashMap.put("ObjectType", "EndMVPreferenceInstance");
            hashMap.put("PreferenceDefinition", preferenceDefinition);
            hashMap.put("handler", pHandler);
            hashMap.put("name", (String)mvMap.get("name"));
            hashMap.put("containerClass", (String)mvMap.get("containerClass"));
            hashMap.put("containerName", (String)mvMap.get("containerName"));
            hashMap.put("organization", (String)mvMap.get("organization"));
            hashMap.put("parentContainerPath", (String)mvMap.get("parentContainerPath"));
            hashMap.put("username", (String)mvMap.get("username"));
            hashMap.put("clientName", (String)mvMap.get("clientName"));
            hashMap.put("MvPreferenceInstanceSet", mpiSet);
            hashMap.put("locked",
                        ((Boolean)mvMap.get("locked") == null) ? Boolean.FALSE : (Boolean)mvMap.get("locked"));
            hashMap.put("lockOnly",
                        ((Boolean)mvMap.get("lockOnly") == null) ? Boolean.FALSE :
                        (Boolean)mvMap.get("lockOnly"));
            hashMap.put("comments", (String)mvMap.get("comments"));
            // This flag is what tells importPreferenceInstance to treat the map as a multi-valued
            // set and not as a single value.
            hashMap.put("IsMvPreferenceInstance", Boolean.valueOf(true));

        } catch (WTException wte) {
            logger.error("\nCreate Preference Instance failed (" + name + ":" + clientName +
                         ") invalid locked value");
            wte.printStackTrace();
        } catch (Exception e) {
            logger.error("\nCreate Preference Instance Failed (" + name + ":" + clientName + "): " +
                         e.getMessage());
            e.printStackTrace();
        } finally {
            if (context.get("MVPrefenence") != null)
                context.remove("MVPrefenence");
        }
        return hashMap;
    }


    /** This method is used to compare the attributes of PreferenceClient object with corresponding ones in the database.
     * If they are different, they are added to the conflict map.
     * @param checkObject - This represents the PreferenceClient available in database.
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @param importer - This represents the object of Importer class.
     **/
    private void checkConflictsInPreferenceClient(Object checkObject, IxbElement element,
                                                  Importer importer) throws WTException {
        logger.debug("check conflicts for following Pref Client attributes: name, parentName?, displayName, description?");
        
        try {
            PreferenceClient preferenceClient = (PreferenceClient)checkObject;
            List requiredAttKeys = Arrays.asList("displayName");
            String objectIdentity = preferenceClient.getName();

            Map objectMap = new HashMap();

            objectMap.put("displayName", preferenceClient.getDisplayName());

            if (preferenceClient.getParentPreferenceClient() != null)
                objectMap.put("parentName", preferenceClient.getParentPreferenceClient().getName());
            else
                objectMap.put("parentName", null);

            objectMap.put("description", preferenceClient.getShortDescription());

            String currentKey;
            String objectValue;
            String fileValue = null;

            for (Iterator itr = objectMap.keySet().iterator(); itr.hasNext(); ) {

                currentKey = (String)itr.next();

                objectValue = (String)objectMap.get(currentKey);
                fileValue = null;
                // Only displayName is mandatory for a client. A missing description is compared as
                // ":", because that is how an empty description is stored; see the comment below.
                if (element.getElement(currentKey) == null) {
                    if (requiredAttKeys.contains(currentKey)) {
                        throw new WTException(currentKey + " is a required element in PreferenceClient");
                    }
                    //Do below else if DisplayName and Description are Null because in file they are not taking as Default ":" but in DB they are stored as ":" for NULL
                    else if (currentKey.equals("description")) {
                        fileValue = ":";
                    }
                } else
                    fileValue = element.getElement(currentKey).getValue();

                // Values are compared ignoring case. A value that exists in the database but is
                // absent from the file counts as a conflict; a null value is exported as "".
                if ((objectValue == null && fileValue == null) ||
                    (objectValue != null && objectValue.equalsIgnoreCase(fileValue)) ||
                    (objectValue == null && "".equals(fileValue))) {
                    continue;
                } else {
                    // If skip unresolved conflicts option is selected, then do nothing
                    if (ImportPreferences.skipUnresolvedConflicts &&
                        !ImportPreferences.overwriteValueConflicts) {
                        fileXML.removeChildElement(element);
                        return;
                    } else {
                        String[] contextInfo ={
                            objectIdentity, currentKey, objectValue, fileValue
                        };
                        // Otherwise each differing attribute adds its own conflict, so one object
                        // can produce several conflicts.
                        addConflict(element, importer, "5", contextInfo,
                                    ImportPreferences.overwriteValueConflicts);
                    }
                }
            }
        } catch (WTException wte) {
            logger.debug("Exception in checkConflictsInPreferenceClient", wte);
            throw wte;
        }

    }

    /** This method is used to compare the attributes of PreferenceCategory object with corresponding ones in the database.
     * If they are different, they are added to the conflict map.
     * @param checkObject - This represents the PreferenceCategory available in database.
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @param importer - This represents the object of Importer class.
     **/
    private void checkConflictsInPreferenceCategory(Object checkObject, IxbElement element,
                                                    Importer importer) throws WTException {
        logger.debug("check conflicts for following Pref Category attributes: name, parentName?, displayName, description?");
        try {
            PreferenceCategory preferenceCategory = (PreferenceCategory)checkObject;
            List requiredAttKeys = Arrays.asList("displayName");
            String objectIdentity = preferenceCategory.getName();

            String currentKey;
            String objectValue;
            String fileValue = null;
            Map objectMap = new HashMap();

            objectMap.put("displayName", preferenceCategory.getDisplayName());
            if (preferenceCategory.getParentPreferenceCategory() != null)
                objectMap.put("parentName",
                              preferenceCategory.getParentPreferenceCategory().getName());
            else
                objectMap.put("parentName", null);
            objectMap.put("description", preferenceCategory.getShortDescription());

            for (Iterator itr = objectMap.keySet().iterator(); itr.hasNext(); ) {

                currentKey = (String)itr.next();

                objectValue = (String)objectMap.get(currentKey);
                fileValue = null;
                if (element.getElement(currentKey) == null) {
                    if (requiredAttKeys.contains(currentKey)) {
                        throw new WTException(currentKey + " is a required element in PreferenceCategory");
                    }
                    //A missing description is compared as ":"
                    else if (currentKey.equals("description")) {
                        fileValue = ":";
                    }
                } else
                    fileValue = element.getElement(currentKey).getValue();

                if ((objectValue == null && fileValue == null) ||
                    (objectValue != null && objectValue.equalsIgnoreCase(fileValue)) ||
                    (objectValue == null && "".equals(fileValue))) {
                    continue;
                } else {
                    // If skip unresolved conflicts option is selected, then do nothing
                    if (ImportPreferences.skipUnresolvedConflicts &&
                        !ImportPreferences.overwriteValueConflicts) {
                        fileXML.removeChildElement(element);
                        return;
                    } else {
                        String[] contextInfo ={
                            objectIdentity, currentKey, objectValue, fileValue
                        };
                        addConflict(element, importer, "4", contextInfo,
                                    ImportPreferences.overwriteValueConflicts);
                    }
                }
            }
        } catch (WTException wte) {
            logger.debug("Exception in checkConflictsInPreferenceCategory", wte);
            throw wte;
        }

    }


    /** This method is used to compare the attributes of PreferenceDefinition object with corresponding ones in the database.
     * If they are different, they are added to the conflict map.
     * @param checkObject - This represents the PreferenceDefinition available in database.
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @param importer - This represents the object of Importer class.
     **/

    private void checkConflictsInPreferenceDefinition(Object checkObject, IxbElement element,
                                                      Importer importer) throws WTException {
        logger.debug("check for conflicts in Preference Definition for the attributes: name, visibility, categoryName, displayName, description, longDescription, defaultValue , handler, defaultComments?, clientOverride?, clientDelegate?, clientData?");
        try {
            PreferenceDefinition preferenceDefinition = (PreferenceDefinition)checkObject;

            String objectIdentity = preferenceDefinition.getName();

            List requiredAttKeys = Arrays.asList("categoryName", "displayName", "description",
                                                 "fullDescription", "defaultValue", "handler");

            Integer dbValue1 = null;

            String fileValue1 = null;

            String currentKey;
            String objectValue;
            String fileValue = null;

            /** Start Handling Visibility Here
                          
              **/

            dbValue1 = preferenceDefinition.getVisibility();

            if (element.getElement("visibility") == null) {
                throw new WTException("visibility is a required element in PreferenceDefinition");
            }
            fileValue1 = element.getElement("visibility").getValue();

            // The visibility text is converted back to a number and compared. On a mismatch with
            // the skip option, the element is removed but checking continues, so later attributes
            // can still add conflicts for a removed element.
            if (Integer.valueOf(PreferenceUtilityForExpImp.getPreferenceDefinitionVisibilityValue(fileValue1)).compareTo(dbValue1) !=
                0) {
                if (ImportPreferences.skipUnresolvedConflicts &&
                    !ImportPreferences.overwriteValueConflicts) {
                    fileXML.removeChildElement(element);
                } else {
                    String[] contextInfo ={
                        objectIdentity, "visibility",
                        PreferenceUtilityForExpImp.getPreferenceDefinitionVisibility(dbValue1), fileValue1
                    };
                    addConflict(element, importer, "3", contextInfo,
                                ImportPreferences.overwriteValueConflicts);
                }
            }

            /** End Handling Visibility Here
                    
              **/
            Map objectMap = new HashMap();

            objectMap.put("categoryName",
                          ((PreferenceCategory)PreferenceHelper.service.getPreferenceCategories(new HashSet(),
                                                                           preferenceDefinition.getName(),
                                                                           "DISPLAY").iterator().next()).getName());
            objectMap.put("displayName", preferenceDefinition.getDisplayName());
            objectMap.put("description", preferenceDefinition.getShortDescription());
            objectMap.put("fullDescription", preferenceDefinition.getFullDescription());
            objectMap.put("defaultValue", preferenceDefinition.getDefaultValue());
            objectMap.put("handler", preferenceDefinition.getHandler());
            objectMap.put("defaultComments", preferenceDefinition.getDefaultComment());
            objectMap.put("clientOverride",
                          String.valueOf(Boolean.TRUE.equals(preferenceDefinition.getClientOverridable())));
            objectMap.put("clientDelegate", preferenceDefinition.getClientDelegate());
            objectMap.put("clientData", preferenceDefinition.getClientData());

            for (Iterator itr = objectMap.keySet().iterator(); itr.hasNext(); ) {

                currentKey = (String)itr.next();

                objectValue = (String)objectMap.get(currentKey);
                fileValue = null;

                // Optional attributes that are absent from the file count as null, and differ from
                // a database value that is set; clientOverride, when missing or null, is false.
                if (element.getElement(currentKey) == null) {
                    if (requiredAttKeys.contains(currentKey)) {
                        throw new WTException(currentKey + " is a required element in PreferenceDefinition");
                    }
                    else if (currentKey.equals("clientOverride")) {
                        fileValue = "false";
                    }
                } else
                    fileValue = element.getElement(currentKey).getValue();

                if ((objectValue == null && fileValue == null) ||
                    (objectValue != null && objectValue.equalsIgnoreCase(fileValue)) ||
                    (objectValue == null && "".equals(fileValue))) {
                    continue;
                } else {
                    // If skip unresolved conflicts option is selected, then do nothing
                    if (ImportPreferences.skipUnresolvedConflicts &&
                        !ImportPreferences.overwriteValueConflicts) {
                        fileXML.removeChildElement(element);
                        return;
                    } else {
                        String[] contextInfo ={
                            objectIdentity, currentKey, objectValue, fileValue
                        };
                        addConflict(element, importer, "3", contextInfo,
                                    ImportPreferences.overwriteValueConflicts);
                    }
                }
            }
        } catch (WTException wte) {
            logger.debug("Exception in checkConflictsInPreferenceDefinitions", wte);
            throw wte;
        }
    }

    /** This method is used to compare the attributes of PreferenceClientDefinitionLink object with corresponding ones in the database.
     * If they are different, they are added to the conflict map.
     * @param checkObject - This represents the PreferenceClientDefinitionLink available in database.
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @param importer - This represents the object of Importer class.
     **/
    private void checkConflictsInPreferenceClientDefinition(Object checkObject, IxbElement element,
                                                            Importer importer) throws WTException {

        logger.debug("check for conflicts in Preference Client Definition Link for the attributes: name, clientName");

        try {
            PreferenceClientDefinition preferenceClientDefn = (PreferenceClientDefinition)checkObject;

            String objectIdentity = preferenceClientDefn.getDefinition().getName();


            String dbValue2 = null;
            if (preferenceClientDefn.getClient() != null)
                dbValue2 = preferenceClientDefn.getClient().getName();
            String fileValue2 = null;

            if (element.getElement("clientName") == null) {
                throw new WTException("clientName is a required element in PreferenceClientDefinition");
            }
            fileValue2 = element.getElement("clientName").getValue();
            // A client link conflicts only when both names exist and differ ignoring case. A null
            // database value always matches.
            if ((dbValue2 == null && fileValue2 == null) ||
                (dbValue2 != null && dbValue2.equalsIgnoreCase(fileValue2)) ||
                (dbValue2 == null && fileValue2 != null)) {
            } else {
                // If skip unresolved conflicts option is selected, then do nothing
                if (ImportPreferences.skipUnresolvedConflicts &&
                    !ImportPreferences.overwriteValueConflicts) {
                    fileXML.removeChildElement(element);
                } else {
                    String[] contextInfo ={ objectIdentity, "clientName", dbValue2, fileValue2 };
                    addConflict(element, importer, "6", contextInfo,
                                ImportPreferences.overwriteValueConflicts);
                }
            }
        } catch (WTException wte) {
            logger.debug("Exception in checkConflictsInPreferenceClientDefinition", wte);
            throw wte;
        }
    }


    /** This method is used to compare the attributes of PreferenceCategoryDefinitionLink object with corresponding ones in the database.
     * If they are different, they are added to the conflict map.
     * @param checkObject - This represents the PreferenceCategoryDefinitionLink available in database.
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @param importer - This represents the object of Importer class.
     **/
    private void checkConflictsInPreferenceCategoryDefinition(Object checkObject, IxbElement element,
                                                              Importer importer) throws WTException {
        logger.debug("check for conflicts in Preference Category Definition Link for the attributes: name, clientName");

        try {
            PreferenceCategoryDefinition preferenceCatDefn = (PreferenceCategoryDefinition)checkObject;
            String objectIdentity = preferenceCatDefn.getDefinition().getName();


            String dbValue2 = null;
            PreferenceCategoryRoleType dbValue3 = null;
            if (preferenceCatDefn.getCategory() != null)
                dbValue2 = preferenceCatDefn.getCategory().getName();
            dbValue3 = preferenceCatDefn.getCategoryRoleType();

            String fileValue2 = null;


            if (element.getElement("categoryName") == null) {
                throw new WTException("categoryName is a required element in PreferenceCategoryDefinition");
            }
            fileValue2 = element.getElement("categoryName").getValue();
            // With neither category set there is nothing to compare, so the role check is skipped
            // as well.
            if (dbValue2 == null && fileValue2 == null) {
                return;
            }
            if ((dbValue2 != null && dbValue2.equalsIgnoreCase(fileValue2)) ||
                (dbValue2 == null && fileValue2 != null)) {
            } else {
                // If skip unresolved conflicts option is selected, then do nothing
                if (ImportPreferences.skipUnresolvedConflicts &&
                    !ImportPreferences.overwriteValueConflicts) {
                    fileXML.removeChildElement(element);
                } else {
                    String[] contextInfo ={ objectIdentity, "categoryName", dbValue2, fileValue2 };
                    addConflict(element, importer, "6", contextInfo,
                                ImportPreferences.overwriteValueConflicts);
                }
            }
            String roleType = element.getElement("categoryRole").getValue();
            PreferenceCategoryRoleType role = PreferenceCategoryRoleType.toPreferenceCategoryRoleType(roleType);
            if (role == null && dbValue3 == null) {
            } else {
                if ((dbValue3 == null && role == null) ||
                    (dbValue3 != null && dbValue3.equals(role)) ||
                    (dbValue3 == null && role != null)) {
                } else {
                    // If skip unresolved conflicts option is selected, then do nothing
                    if (ImportPreferences.skipUnresolvedConflicts &&
                        !ImportPreferences.overwriteValueConflicts) {
                        fileXML.removeChildElement(element);
                    } else {
                        // For a role mismatch this context lists the file role text followed by
                        // the parsed file role. The database role is not included.
                        String[] contextInfo ={
                            objectIdentity, "categoryRole", roleType, role.toString()
                        };
                        addConflict(element, importer, "13", contextInfo,
                                    ImportPreferences.overwriteValueConflicts);
                    }
                }
            }
        } catch (WTException wte) {
            logger.debug("Exception in checkConflictsInPreferenceCategoryDefinition", wte);
            throw wte;
        }
    }


    /** This method is used to compare the attributes of MVPreferenceInstance object with corresponding ones in the database.
     * If they are different, they are added to the conflict map.
     * @param checkObject - This represents the MVPreferenceInstance available in database.
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @param importer - This represents the object of Importer class.
     **/
    private void checkConflictsInMVPreferenceInstance(Object checkObject, IxbElement element,
                                                      Importer importer) throws WTException {
        /* Set when all records of this multi-valued preference are to be skipped
         * because of an unresolved conflict.
         */
        boolean skipCurrentRecords = false;
        IxbElement beginElement = null, elem;
        MethodContext context = MethodContext.getContext();
        HashMap<String, IxbElement> mvPreferenceInstanceMap = null;
        if (context != null) {
            beginElement = (IxbElement)context.get("BeginMVPreferenceInstance");
            mvPreferenceInstanceMap = (HashMap<String, IxbElement>)context.get("MvPreferenceInstanceMap");
        }
        logger.debug("check for conflicts in MVPreference Instance ");
        try {
            // This is called only when both the existing set and the collected file map are
            // present, so neither is null here.
            Set mvPreferenceInstanceKey = mvPreferenceInstanceMap.keySet();
            if (logger.isDebugEnabled()) {
                logger.debug(" MVPIs from loader " + mvPreferenceInstanceKey);
            }
            HashSet<MultiValuedPreferenceInstance> mvPreferenceInstanceSet =
                (HashSet<MultiValuedPreferenceInstance>)checkObject;
            if (logger.isDebugEnabled()) {
                logger.debug(" Existing MVPIs " + mvPreferenceInstanceSet);
            }
            boolean isFirst = true;
            MultiValuedPreferenceInstance mvPreferenceInstance = null;
            Iterator it = mvPreferenceInstanceSet.iterator();
            String objectIdentity = null;
            HashMap[] hashMaps = {
                new HashMap(), new HashMap() }; //Database values and file values of the compared attributes

            HashMap objectMap = null;

            while (it.hasNext()) {

                mvPreferenceInstance = (MultiValuedPreferenceInstance)it.next();
                PreferenceInstance preferenceInstance = mvPreferenceInstance.getPreferenceInstance();
                PreferenceDefinition definition = preferenceInstance.getPreferenceDefinition();
                objectIdentity = definition.getName();
                // Client and lock are attributes of the shared preference instance, so they are
                // compared once, against the Begin element, using the first existing value.
                if (isFirst) {
                    objectMap = new HashMap();
                    objectMap.put("clientName", preferenceInstance.getClient().getName());
                    objectMap.put("locked", preferenceInstance.getLocked().toString());
                    String currentKey = null;
                    String objectValue1 = null;
                    String fileValue1 = null;
                    for (Iterator itr = objectMap.keySet().iterator(); itr.hasNext(); ) {
                        currentKey = (String)itr.next();
                        objectValue1 = (String)objectMap.get(currentKey);
                        fileValue1 = null;

                        // Both client and locked must be present on the Begin element, otherwise
                        // the group check fails.
                        if (beginElement.getElement(currentKey) == null) {
                            throw new WTException(currentKey +
                                                  " is a required element in BeginMVPreferenceInstance");
                        } else
                            fileValue1 = beginElement.getElement(currentKey).getValue();

                        if ((objectValue1 == "" && fileValue1 == null) ||
                            (objectValue1 != null && objectValue1.equalsIgnoreCase(fileValue1)) ||
                            (objectValue1 == null && fileValue1 == null)) {
                        } else {
                            // If skip unresolved conflicts option is selected, then do not process further
                            if (ImportPreferences.skipUnresolvedConflicts &&
                                !ImportPreferences.overwriteValueConflicts) {
                                // Skipping is signalled by throwing. The catch block below then
                                // removes the Begin, every collected row and the End, so no
                                // partial group is imported.
                                skipCurrentRecords = true;
                                throw new WTException();
                            } else {
                                boolean skip = true;
                                String[] contextInfo ={
                                    objectIdentity,
                                    PreferenceUtilityForExpImp.getPreferenceDefinitionVisibility(preferenceInstance.getInstanceType()),
                                    currentKey, objectValue1, fileValue1
                                };
                                addConflict(beginElement, importer, "9",
                                            contextInfo, ImportPreferences.overwriteValueConflicts);
                            }
                        }
                    }
                    isFirst = false;
                }
                String currentValueKey = mvPreferenceInstance.getValueKey();
                elem = mvPreferenceInstanceMap.get(mvPreferenceInstance.getValueKey());
                // A value that exists in the database but not in the file is always reported with
                // overwrite allowed (key "12"), and its comparison is skipped.
                if (elem == null && mvPreferenceInstance != null) {
                    String[] contextInfo ={
                        objectIdentity,
                        PreferenceUtilityForExpImp.getPreferenceDefinitionVisibility(mvPreferenceInstance.getPreferenceInstance().getInstanceType()),
                        currentValueKey
                    };
                    addConflict(beginElement, importer, "12", contextInfo,
                                true);
                    continue;
                }
                objectMap = new HashMap();
                objectMap.put("value", mvPreferenceInstance.getValueValue());
                objectMap.put("locked", mvPreferenceInstance.getLocked().toString());
                String currentKey = null;
                String objectValue1 = null;
                String fileValue1 = null;
                for (Iterator it1 = objectMap.keySet().iterator(); it1.hasNext(); ) {
                    currentKey = (String)it1.next();
                    objectValue1 = (String)objectMap.get(currentKey);
                    fileValue1 = null;
                    if (elem != null) {
                        if (elem.getElement(currentKey) == null) {
                            throw new WTException(currentKey +
                                                  " is a required element in MV PreferenceInstance");
                        } else
                            fileValue1 = elem.getElement(currentKey).getValue();
                    }
                    hashMaps[0].put(currentKey, objectValue1);
                    hashMaps[1].put(currentKey, fileValue1);
                    if ((objectValue1 == "" && fileValue1 == null) ||
                        (objectValue1 != null && objectValue1.equalsIgnoreCase(fileValue1)) ||
                        (objectValue1 == null && fileValue1 == null)) {
                        continue;
                    } else {
                        // If skip unresolved conflicts option is selected, then do nothing
                        if (ImportPreferences.skipUnresolvedConflicts &&
                            !ImportPreferences.overwriteValueConflicts) {
                            skipCurrentRecords = true;
                            throw new WTException();
                        } else {
                            String[] contextInfo ={
                                objectIdentity,
                                PreferenceUtilityForExpImp.getPreferenceDefinitionVisibility(mvPreferenceInstance.getPreferenceInstance().getInstanceType()),
                                currentValueKey, currentKey, objectValue1, fileValue1
                            };
                            addConflict(beginElement, importer, "10", contextInfo,
                                        ImportPreferences.overwriteValueConflicts);
                        }
                    }
                }
                //Keys left in the map afterwards exist only in the file
                mvPreferenceInstanceMap.remove(mvPreferenceInstance.getValueKey());
            }
            // Keys found only in the file are reported with key "11". They are reported only when
            // the database has at least one value, since the instance is needed for the report
            // text.
            if (mvPreferenceInstanceMap.size() > 0) {
                if (mvPreferenceInstance != null) {
                    for (String s : mvPreferenceInstanceMap.keySet()) {
                        IxbElement element1 = mvPreferenceInstanceMap.get(s);
                        String[] contextInfo ={
                            objectIdentity,
                            PreferenceUtilityForExpImp.getPreferenceDefinitionVisibility(mvPreferenceInstance.getPreferenceInstance().getInstanceType()),
                            element1.getElement("valuekey").getValue()
                        };
                        addConflict(beginElement, importer, "11", contextInfo,
                                    true);
                    }
                }
            }
        } catch (WTException wte) {
            // Skip all records of this multi-valued preference
            if (skipCurrentRecords) {
                fileXML.removeChildElement(beginElement);
                Iterator it1 = mvPreferenceInstanceMap.keySet().iterator();
                while (it1.hasNext()) {
                    elem = (IxbElement)mvPreferenceInstanceMap.get(it1.next());
                    fileXML.removeChildElement(elem);
                }
                fileXML.removeChildElement(element);
                return;
            }
            logger.debug("Exception in checkConflictsInPreferenceInstance", wte);
            throw wte;
        } finally {
            // The stored Begin and the collected rows are always cleared, so the next group starts
            // empty, even after a failure.
            if (context != null) {
                context.remove("BeginMVPreferenceInstance");
                context.remove("MvPreferenceInstanceMap");
            }
        }
    }

    /** This method is used to compare the attributes of PreferenceInstance object with corresponding ones in the database.
     * If they are different, they are added to the conflict map.
     * @param checkObject - This represents the PreferenceInstance available in database.
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @param importer - This represents the object of Importer class.
     **/
    private void checkConflictsInPreferenceInstance(Object checkObject, IxbElement element,
                                                    Importer importer) throws WTException {
        logger.debug("check for conflicts in Preference Instance for the attributes:  name, comments?, containerClass?, containerName?, organization?, parentContainerPath?, user?, clientName?, value, locked?, lockOnly? ");
        try {
            PreferenceInstance preferenceInstance = (PreferenceInstance)checkObject;

            String objectIdentity = preferenceInstance.getPreferenceDefinition().getName();


            List requiredAttKeys = Arrays.asList("value");


            String currentKey;
            String objectValue;
            String fileValue = null;
            Map objectMap = new HashMap();

            objectMap.put("comments", preferenceInstance.getComments());
            // The instance is expected to have a client here. An instance without one fails with a
            // NullPointerException and not a WTException.
            objectMap.put("clientName",
                          preferenceInstance.getClient().getName());
            objectMap.put("value", preferenceInstance.getValue());
            objectMap.put("locked", preferenceInstance.getLocked().toString());

            for (Iterator itr = objectMap.keySet().iterator(); itr.hasNext(); ) {
                currentKey = (String)itr.next();
                objectValue = (String)objectMap.get(currentKey);
                fileValue = null;

                if (element.getElement(currentKey) == null) {
                    if (requiredAttKeys.contains(currentKey)) {
                        throw new WTException(currentKey + " is a required element in PreferenceInstance");
                    }
                } else
                    fileValue = element.getElement(currentKey).getValue();

                // A database value of "" matches a missing file value. Otherwise values are
                // compared ignoring case, and a value set in the database but missing from the
                // file is a conflict.
                if (("".equals(objectValue) && fileValue == null) ||
                    (objectValue != null && objectValue.equalsIgnoreCase(fileValue)) ||
                    (objectValue == null && fileValue == null)) {
                    continue;
                } else {
                    // If skip unresolved conflicts option is selected, then do nothing
                    if (ImportPreferences.skipUnresolvedConflicts &&
                        !ImportPreferences.overwriteValueConflicts) {
                        fileXML.removeChildElement(element);
                        return;
                    } else {
                        String containerInfo = null;
                        int instType = preferenceInstance.getInstanceType().intValue();
                        // instance types: 2 site, 4 organization, 8 container, 16 user
                        if (instType == 2) {
                            containerInfo = "";
                        } else if (instType == 4) {
                            containerInfo = preferenceInstance.getWTContainer().getName();
                        } else if (instType == 8) {
                            containerInfo = preferenceInstance.getWTContainer().getName();
                        } else if (instType == 16) {
                            containerInfo = preferenceInstance.getWTUser().getName();
                        }
                        String instancePlusContainerName =
                            PreferenceUtilityForExpImp.getPreferenceDefinitionVisibility(preferenceInstance.getInstanceType().intValue()) +
                            " " + containerInfo;
                        String[] contextInfo ={
                            objectIdentity, instancePlusContainerName, currentKey, objectValue, fileValue
                        };
                        addConflict(element, importer, "0", contextInfo,
                                    ImportPreferences.overwriteValueConflicts);
                    }
                }
            }
        } catch (WTException wte) {
            logger.debug("Exception in checkConflictsInPreferenceInstance", wte);
            throw wte;
        }
    }


    /** This method returns a string which uniquely identifies the object on the Import UI.
     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @return returns string identifying the object on import UI.
     **/
    @Override
    public String getObjectDisplayID(IxbElement element, Importer importer) throws WTException {
        String tag = element.getTag();
        // The first character of the tag is dropped, so "PreferenceInstance" is shown as
        // "referenceInstance".
        String type = tag.substring(1);
        String name = element.getValue("name");
        String IDToPrint = null;
        String displayName = null;
        if (tag == "PreferenceInstance") {
            String containerInfo = null;
            // Organization is checked before container and user, so an organization instance shows
            // its organization name.
            if (element.getValue("organization") != null) {
                containerInfo = element.getValue("organization");
            } else if (element.getValue("containerName") != null) {
                containerInfo = element.getValue("containerName");
            } else if (element.getValue("username") != null) {
                containerInfo = element.getValue("username");
            }
            IDToPrint = type + ": " + name + "_" + containerInfo;
        } else {
            displayName = element.getValue("displayName");
            IDToPrint = type + ": " + name + "_" + displayName;
        }
        return IDToPrint;
    }

    /** This method is used to add a conflict to the list for the object under consideration.

     * @param element - This represents the element obtained from xml file of type PreferenceImpExp
     * @param importer - This represents the object of Importer class.
     * @param conflictDescriptionKey - The Key which is used to look up the appropriate conflict description in the properties file(PreferenceExpImpRB.
     * @param contextInfo - An array of strings to be used to customize the description before printing.
     * @param canOverwrite - Whether or not this conflict can be overwritten if option is selected.
     **/
    private void addConflict(IxbElement element, Importer importer, String conflictDescriptionKey,
                             String[] contextInfo, boolean canOverwrite) throws WTException {
        String displayID = getObjectDisplayID(element, importer);
        logger.trace(displayID);
        IXBImpConflict newConflict = new IXBImpConflict(CONFLICT_RESOURCE, conflictDescriptionKey, contextInfo,
                                                        displayID + contextInfo[2], canOverwrite);
        importer.generalConflictSet.addConflict(IXBConflictType.EXISTING_OBJECT_ATTRIBUTE_CONFLICT, newConflict,
                                                element, importer, null);
    }


    /** This method is used to import preferenceClient object information from xml file stored
     * temporarily as HashMap.
     * @param objectMap the temporary HashMap in which the object attributes have been read from the xml file.
     * @return Object (PreferenceClient)
     **/
    private PreferenceClient importPreferenceClient(HashMap<String, Object> objectMap) throws WTException {
        String name = (String)objectMap.get("name");
        String parentName = (String)objectMap.get("parentName");
        String displayNameKey = (String)objectMap.get("displayNameKey");
        String displayNameValue = (String)objectMap.get("displayNameValue");
        String descriptionKey = (String)objectMap.get("descriptionKey");
        String descriptionValue = (String)objectMap.get("descriptionValue");
        // The create service is called for existing clients as well. importElement reports these
        // as updates.
        return PreferenceHelper.service.createPreferenceClient(name, parentName, displayNameKey,
                                                               displayNameValue, descriptionKey,
                                                               descriptionValue);
    }


    /** This method is used to import preferenceCategory object information from xml file stored
     * temporarily as HashMap.
     * @param objectMap the temporary HashMap in which the object attributes have been read from the xml file.
     * @return Object (PreferenceCategory)
     **/
    private PreferenceCategory importPreferenceCategory(HashMap<String, Object> objectMap) throws WTException {
        String name = (String)objectMap.get("name");
        String parentName = (String)objectMap.get("parentName");
        String displayNameKey = (String)objectMap.get("displayNameKey");
        String displayNameValue = (String)objectMap.get("displayNameValue");
        String descriptionKey = (String)objectMap.get("descriptionKey");
        String descriptionValue = (String)objectMap.get("descriptionValue");

        return PreferenceHelper.service.createPreferenceCategory(name, parentName, displayNameKey,
                                                                 displayNameValue, descriptionKey,
                                                                 descriptionValue);

    }


    /** This method is used to import preferenceDefinition object information from xml file stored
     * temporarily as HashMap.
     * @param objectMap the temporary HashMap in which the object attributes have been read from the xml file.
     * @return Object (PreferenceDefinition)
     **/
    private PreferenceDefinition importPreferenceDefinition(HashMap<String, Object> objectMap) throws WTException {
        String name = (String)objectMap.get("name");
        String categoryName = (String)objectMap.get("categoryName");

        String displayNameKey = (String)objectMap.get("displayNameKey");
        String displayNameValue = (String)objectMap.get("displayNameValue");
        String descriptionKey = (String)objectMap.get("descriptionKey");
        String descriptionValue = (String)objectMap.get("descriptionValue");
        String fullDescriptionKey = (String)objectMap.get("fullDescriptionKey");
        String fullDescriptionValue = (String)objectMap.get("fullDescriptionValue");
        // Visibility was already converted to an Integer in createPreferenceDefinitionObject, so
        // it is read here without parsing.
        int visibility = ((Integer)objectMap.get("visibility")).intValue();
        String handler = (String)objectMap.get("handler");

        String defaultValue = (String)objectMap.get("defaultValue");

        // A missing clientOverride means false. Any text other than "true", in any case, is also
        // false.
        String clientOverrideStr = (String)objectMap.get("clientOverride");
        boolean clientOverride = false;
        if (clientOverrideStr != null) {
            clientOverride = Boolean.valueOf(clientOverrideStr).booleanValue();
        }
        String clientDelegate = (String)objectMap.get("clientDelegate");
        String clientData = (String)objectMap.get("clientData");
        String defaultComments = (String)objectMap.get("defaultComments");
        
        // Here we have to check whether the length of comment is more than db column length or not. If yes trim it.
        if (defaultComments != null && defaultComments.length() > MAX_COMMENT_LENGTH) {
            defaultComments = defaultComments.substring(0, MAX_COMMENT_LENGTH);
            logger.info("trim the default comment length to "+MAX_COMMENT_LENGTH+" for preference definition = " + name);
            this.isTrim = true;
            ImportPreferences.isCommentsTrimmed=true;
        }

        return PreferenceHelper.service.createPreferenceDefinition(name, categoryName, displayNameKey,
                                                                   displayNameValue, descriptionKey,
                                                                   descriptionValue, fullDescriptionKey,
                                                                   fullDescriptionValue, visibility,
                                                                   handler, defaultValue,
                                                                   Boolean.valueOf(clientOverride),
                                                                   clientDelegate, clientData,
                                                                   defaultComments);

    }


    /** This method is used to import PreferenceClientDefinitionLink object information from xml file stored
     * temporarily as HashMap.
     * @param objectMap the temporary HashMap in which the object attributes have been read from the xml file.
     * @return whether the link was set
     **/
    private boolean importClientDefinitionLink(HashMap<String, Object> objectMap) throws WTException {
        String defnName = (String)objectMap.get("name");
        String clientName = (String)objectMap.get("clientName");
        return PreferenceHelper.service.setClientDefinitionLink(defnName, clientName);
    }


    /** This method is used to import preferenceCategoryDefinitionLink object information from xml file stored
     * temporarily as HashMap.
     * @param objectMap the temporary HashMap in which the object attributes have been read from the xml file.
     * @return whether the definition was attached to the category
     **/
    private boolean importCategoryDefinitionLink(HashMap<String, Object> objectMap) throws WTException {
        String defnName = (String)objectMap.get("name");
        String categoryName = (String)objectMap.get("categoryName");
        String roleType = (String)objectMap.get("categoryRole");

        // Returns whether the service attached the definition to the category, and importElement
        // writes a report line only when it did.
        return PreferenceHelper.service.attachPreferenceDefinitionToPreferenceCategory(defnName,
                                                                                       categoryName,
                                                                                       roleType);

    }


    /** This method sets the value of a preference at organization, container, site or user level,
     * depending on which of organization, parentContainerPath and username are given.
     * With isLockOnly the existing value at that level is kept and only the lock is updated.
     * @param definition the object under consideration
     * @param prefHandler PreferenceValueHandler
     * @param containerClass format e.g. com.ptc.pdmlink.pdmpref.PDMLinkOrgPrivSite 
     * @param containerName Container Name
     * @param organization Organization Name
     * @param parentContainerPath Parent Container path
     * @param username Username
     * @param clientName Client Name
     * @param value String / MultiValuedPreferenceInstance Value
     * @param isLocked Is Locked set to true
     * @param isLockOnly Is Lock Only set to true
     * @param isCommnets Comments
     * @param isMultiValued set to true for MVPI
     * @return true when the value was set, false when required data is missing or the user is not found
     **/
    private static boolean createPreferenceInstanceInternal(PreferenceDefinition definition,
                                                            PreferenceValueHandler prefHandler,
                                                            String containerClass, String containerName,
                                                            String organization,
                                                            String parentContainerPath, String username,
                                                            String clientName, Object value,
                                                            Boolean isLocked, Boolean isLockOnly,
                                                            String isCommnets,
                                                            boolean isMultiValued) throws WTException {

        // A null comment is stored as "", and an empty client falls back to "WINDCHILL".
        isCommnets = (isCommnets == null) ? "" : isCommnets;
        if (clientName == null || clientName.trim().length() == 0) {
            clientName = "WINDCHILL";
        }
        String definitionName = definition.getName();

        try {
            // The level is chosen from the fields that are present, in this order: organization,
            // then parent container path, then site (no user), then user. The first match wins, so
            // an organization name hides any container or user fields.
            if (organization != null && organization.trim().length() > 0) {
                WTOrganization wtOrganization =
                    LoadPart.getOrganization((String)null, organization);
                OrgContainer orgContainer = WTContainerHelper.service.getOrgContainer(wtOrganization);
                // With lockOnly, the value already stored at this exact level and client replaces
                // the file's value. Only the lock is then effectively changed. If there is no such
                // instance, the file's value is used.
                if (isLockOnly) {
                    try {
                        PreferenceInstance preferenceInstance =
                            PreferenceHelper.service.getPreferenceInstance(definitionName, clientName,
                                                                           orgContainer);
                        if (preferenceInstance != null &&
                            4 == preferenceInstance.getInstanceType().intValue() &&
                            ExpImpForWTPreferences.isInstanceOfClient(preferenceInstance, clientName)) {
                            //Getting exisiting pref value once if lockonly and updating locked flag only
                            if (!isMultiValued) {
                                value = prefHandler.getValue(preferenceInstance);
                            } else {
                                WTCollection pInstances = new WTHashSet();
                                pInstances.add(preferenceInstance);
                                value = PreferenceHelper.service.getMultiValuedPreferenceInstances(pInstances);
                            }
                        }
                    } catch (WTException we) {
                        throw we;
                    }
                }
                PreferenceHelper.service.setValue(definitionName, clientName, value, isLocked,
                                                  orgContainer, isCommnets);

            } else if (parentContainerPath != null && parentContainerPath.trim().length() > 0) {
                // Container level needs both the class and the name to form the path
                // "parent/class=name". Without them nothing is set and the call returns false.
                if (containerClass == null || containerName == null) {
                    logger.error("\n Need to specify containerName and containerClass.");
                    return false;
                }
                // For example, parent "/wt.inf.container.OrgContainer=Acme" with class
                // "wt.pdmlink.PDMLinkProduct" and name "P1" gives
                // "/wt.inf.container.OrgContainer=Acme/wt.pdmlink.PDMLinkProduct=P1".
                String path = parentContainerPath + '/' + containerClass + '=' + containerName;
                WTContainerRef containerRef = WTContainerHelper.service.getByPath(path);
                WTContainer wtContainer = (WTContainer)containerRef.getObject();
                if (isLockOnly) {
                    try {
                        PreferenceInstance preferenceInstance =
                            PreferenceHelper.service.getPreferenceInstance(definitionName, clientName,
                                                                           wtContainer, (WTUser)null);
                        if (preferenceInstance != null &&
                            8 == preferenceInstance.getInstanceType().intValue() &&
                            ExpImpForWTPreferences.isInstanceOfClient(preferenceInstance, clientName)) {
                            //Getting exisiting pref value once if lockonly and updating locked flag only
                            if (!isMultiValued) {
                                value = prefHandler.getValue(preferenceInstance);
                            } else {
                                WTCollection pInstances = new WTHashSet();
                                pInstances.add(preferenceInstance);
                                value = PreferenceHelper.service.getMultiValuedPreferenceInstances(pInstances);
                            }
                        }
                    } catch (WTException we) {
                        throw we;
                    }
                }
                PreferenceHelper.service.setValue(definitionName, clientName, value, isLocked, wtContainer,
                                                  isCommnets);

            } else if (username == null || username.trim().length() <= 0) {
                // Site level is used when no organization, container path or username is given.
                if (isLockOnly) {
                    try {


                        PreferenceInstance preferenceInstance =
                            PreferenceHelper.service.getPreferenceInstance(definitionName, clientName);
                        if (preferenceInstance != null &&
                            2 == preferenceInstance.getInstanceType().intValue() &&
                            ExpImpForWTPreferences.isInstanceOfClient(preferenceInstance, clientName)) {
                            //Getting exisiting pref value once if lockonly and updating locked flag only
                            if (!isMultiValued) {
                                value = prefHandler.getValue(preferenceInstance);
                            } else {
                                WTCollection pInstances = new WTHashSet();
                                pInstances.add(preferenceInstance);
                                value = PreferenceHelper.service.getMultiValuedPreferenceInstances(pInstances);
                            }
                        }
                    } catch (WTException we) {
                        throw we;
                    }
                }
                PreferenceHelper.service.setValue(definitionName, clientName, value, isLocked, isCommnets);
            } else {
                // At user level the lock flags are not passed to setValue, so lock and lockOnly
                // have no effect for user instances.
                WTUser wtUser = PreferenceUtilityForExpImp.getUser(username);
                if (wtUser != null) {
                    PreferenceHelper.service.setValue(definitionName, clientName, value, wtUser, isCommnets);
                } else {
                    String[] params ={ username };
                    logger.error("User not found");
                    return false;
                }
            }
        } catch (WTException we) {
            // Service exceptions are rethrown with only their localized message, so the original
            // argument array is not kept.
            throw new WTException(we.getLocalizedMessage());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return true;
    }


    /** This method is used to import preferenceInstance object information from xml file stored
     * temporarily as HashMap.
     * @param objectMap the temporary HashMap in which the object attributes have been read from the xml file.
     * @return StringBuffer
     **/
    private StringBuffer importPreferenceInstance(HashMap<String, Object> objectMap) throws WTException {
        StringBuffer sb = new StringBuffer();
        // This key must match the "name_client_container_user" form recorded in checkConflicts, so
        // that the report can tell added instances from updated ones. It is built before the
        // apply-to override below, so it reflects the file's values.
        String key = objectMap.get("name") + "_" +
                     objectMap.get("clientName") + "_" +
                     objectMap.get("containerName") + "_" +
                     objectMap.get("username");

        String name = (String)objectMap.get("name");

        String containerClass = (String)objectMap.get("containerClass");
        String containerName = (String)objectMap.get("containerName");
        String organization = (String)objectMap.get("organization");
        String parentContainerPath = (String)objectMap.get("parentContainerPath");
        String username = (String)objectMap.get("username");
        String clientName = (String)objectMap.get("clientName");
        boolean isLocked = ((Boolean)objectMap.get("locked")).booleanValue();
        boolean isLockOnly = ((Boolean)objectMap.get("lockOnly")).booleanValue();
        String comments = (String)objectMap.get("comments");

        boolean isMvPreferenceInstance = ((Boolean)objectMap.get("IsMvPreferenceInstance")).booleanValue();
        String instanceInfo = "preference instance";

        // levels: 4 organization, 8 container, 16 user, 2 site
        int level = ImportPreferences.applyToLevel;
        String[] levelStr = null;
        if (level == 4) {
            // An organization target is given as "class=name". For example
            // "wt.inf.container.OrgContainer=Acme" gives class "wt.inf.container.OrgContainer" and
            // name "Acme", and the name also serves as the organization.
            levelStr = ImportPreferences.applyToLevelValue.split("=");
            containerClass = levelStr[0];
            containerName = levelStr[1];
            organization = levelStr[1];
            parentContainerPath = null;
            username = null;
        } else if (level == 8) {
            // A container target is given as a path with a leading slash. For example
            // "/Org=A/Prod=P1" splits into ["", "Org=A", "Prod=P1"], so the parent is "Org=A" and
            // the container is "Prod" "P1". Deeper paths use only the first two segments.
            levelStr = ImportPreferences.applyToLevelValue.split("/");
            String[] containerStr = levelStr[2].split("=");
            parentContainerPath = levelStr[1];
            containerClass = containerStr[0];
            containerName = containerStr[1];
            organization = null;
            username = null;
        } else if (level == 16) {
            username = ImportPreferences.applyToLevelValue;
            parentContainerPath = null;
            containerClass = null;
            containerName = null;
            organization = null;
        } else if (level == 2) {
            containerClass = null;
            containerName = null;
            organization = null;
            parentContainerPath = null;
            username = null;
        }

        // Here we have to check whether the length of comment is more than db column length or not. If yes trim it.
        if (comments != null && comments.length() > MAX_COMMENT_LENGTH) {
            comments = comments.substring(0, MAX_COMMENT_LENGTH);
            logger.info("trim the comment length to "+MAX_COMMENT_LENGTH+" for preference instance = " + name);
            this.isTrim = true;
            ImportPreferences.isCommentsTrimmed=true;
        }

        if (isMvPreferenceInstance)
            instanceInfo = "multivalue preference instance";

        try {
            PreferenceDefinition definition =
                PreferenceHelper.service.getPreferenceDefinition(name);
            if (definition == null) {
                // A missing definition or handler is reported only on standard output, and null is
                // returned. importElement then adds nothing to the report.
                System.out.println(instanceInfo + " import failed.");
                return null;
            }
            PreferenceValueHandler handler = definition.theHandler();

            if (handler == null) {
                System.out.println(instanceInfo + " import failed.");
                return null;
            }

            Object value = null;

            Set valueSet = new HashSet();
            // Multi-valued groups pass a set of values. If the handler is a
            // MultiValuedPreferenceHandler it builds that set from the map. Otherwise the set
            // stays empty.
            if (isMvPreferenceInstance) {

                // This result is not used.
                objectMap.get("MvPreferenceInstanceSet");
                if (handler instanceof MultiValuedPreferenceHandler) {
                    valueSet =
                            (Set)((MultiValuedPreferenceHandler)handler).getValue(objectMap).get("MvPreferenceInstanceSet");
                    logger.debug(" Value from handler " + valueSet);
                }
                // MV Preference Instance
                createPreferenceInstanceInternal(definition, handler, containerClass, containerName,
                                                 organization, parentContainerPath, username, clientName,
                                                 valueSet, isLocked, isLockOnly, comments,
                                                 isMvPreferenceInstance);
            } else
                createPreferenceInstanceInternal(definition, handler, containerClass, containerName,
                                                 organization, parentContainerPath, username, clientName,
                                                 handler.stringToObject((String)objectMap.get("value")),
                                                 isLocked, isLockOnly, comments, false);

            ArrayList arrValues = null;
            if (isMvPreferenceInstance)
                arrValues = prefrenceMapList.get("BeginMVPreferenceInstance");
            else
                arrValues = prefrenceMapList.get("PreferenceInstance");

            // The added-or-updated message relies on checkConflicts having recorded new instances.
            // An import that skipped conflict checking always reports "Updating".
            if (arrValues != null && arrValues.contains(key)) {
                sb.append("Adding new " + instanceInfo + ":" + "'" + name + "'" + "\n");
            } else {
                sb.append("Updating existing " + instanceInfo + ":" + "'" + name + "'" + "\n");
            }
            if (containerClass != null && containerName != null)
                sb.append("\tcontainer       :" + containerClass + "=" + containerName + "\n");
            if (parentContainerPath != null)
                sb.append("\tparentContainer :" + parentContainerPath + "\n");
            if (username != null)
                sb.append("\tuser             :" + username + "\n");
            sb.append("\tclient           :" + clientName + "\n");

        } catch (WTException e) {
            logger.error("\nCreate Preference Instance Failed (" + name + ":" + clientName + "): " +
                         e.getMessage(), e);
            throw new WTException("\nCreate " + instanceInfo + " Failed (" + name + ":" + clientName +
                                  "): " + e.getMessage());
        } catch (Exception e) {
            logger.error("\nCreate Preference Instance Failed (" + name + ":" + clientName + "): ", e);
            throw new WTException("\nCreate " + instanceInfo + " Failed (" + name + ":" + clientName +
                                  "): " + e.getMessage());
        }
        return sb;
    }

    /** This method is used to get the PreferenceInstance object matching the ixbElement from database
     * @param element1
     * @return PreferenceInstance
     **/
    private PreferenceInstance getPreferenceInstance(IxbElement element1) throws WTException {
        // clientName is read without a presence check, so instance elements must name their
        // client.
        String definitionName = element1.getElement("name").getValue();
        String clientName = element1.getElement("clientName").getValue();
        String key = null;
        WTContainer wtContainer = null;
        WTUser user = null;
        // instance types: 2 site, 4 organization, 8 container, 16 user
        int instanceType = 2;
        PreferenceDefinition preferenceDefinition =
            PreferenceHelper.service.getPreferenceDefinition(definitionName);
        if (preferenceDefinition != null) {
            // A definition whose visibility value is below the requested apply-to level cannot be
            // set there, unless that value is 1. The thrown array carries the conflict message key
            // as its last element, and checkConflicts relies on that layout.
            if ((preferenceDefinition.getVisibility().intValue() < ImportPreferences.applyToLevel) &&
                (preferenceDefinition.getVisibility().intValue() != 1)) {
                String visibility =
                    PreferenceUtilityForExpImp.getPreferenceDefinitionVisibility(preferenceDefinition.getVisibility());
                throw new WTException(new String[] { definitionName, ImportPreferences.applyToLevelValue,
                                                     visibility, "2" });
            }
            // A non-zero apply-to level from the import options overrides whatever level the
            // element itself records.
            if (ImportPreferences.applyToLevel != 0) {
                instanceType = ImportPreferences.applyToLevel;
                if (instanceType == 16) {
                    // User-level import is allowed only when the definition's visibility bits
                    // include the user mask. A zero result of the AND means the preference is not
                    // visible to users.
                    if ((preferenceDefinition.getVisibility().intValue() &
                         PreferenceUtilityForExpImp.getVisibilityMask(ImportPreferences.applyToLevel)) ==
                        0) {
                        String visibility =
                            PreferenceUtilityForExpImp.getPreferenceDefinitionVisibility(preferenceDefinition.getVisibility());
                        throw new WTException(new String[] { definitionName, ImportPreferences.applyToLevelValue,
                                                             visibility, "2" });
                    }
                    String username = ImportPreferences.applyToLevelValue;
                    // The user here is looked up by name through the organization service, whereas
                    // createPreferenceInstanceInternal looks users up through
                    // PreferenceUtilityForExpImp.getUser.
                    user = OrganizationServicesHelper.manager.getUser(username);
                } else if (instanceType == 8 ||
                           instanceType == 4) {
                    // For organization and container levels the option value is itself a container
                    // path.
                    WTContainerRef containerRef =
                        WTContainerHelper.service.getByPath(ImportPreferences.applyToLevelValue);

                    if (containerRef != null)
                        wtContainer = containerRef.getContainer();
                    // The mask is chosen from the container's concrete type, so a library,
                    // product, project and organization are each checked against their own
                    // visibility bit.
                    int containerLevel = getApplyToContainerLevel(wtContainer);
                    if ((preferenceDefinition.getVisibility().intValue() &
                         PreferenceUtilityForExpImp.getVisibilityMask(containerLevel)) == 0) {
                        String visibility =
                            PreferenceUtilityForExpImp.getPreferenceDefinitionVisibility(preferenceDefinition.getVisibility());
                        throw new WTException(new String[] { definitionName, ImportPreferences.applyToLevelValue,
                                                             visibility, "2" });
                    }
                } else {
                    // site
                }
            } else {
                // The block runs when either container field is present, but both values are read
                // unconditionally. An element that has only one of the two therefore fails here.
                if (element1.getElement("containerClass") != null ||
                    element1.getElement("containerName") != null) {
                    String containerClass = element1.getElement("containerClass").getValue();
                    String containerName = element1.getElement("containerName").getValue();
                    String parentContainerPath = null;

                    if (element1.getElement("parentContainerPath") != null) {
                        parentContainerPath =
                                element1.getElement("parentContainerPath").getValue();
                    }
                    // Without a parent path the container is taken to be an organization (level
                    // 4), and the path becomes "/class=name". With a parent path the level is 8
                    // and the path becomes "parent/class=name".
                    if (parentContainerPath == null) {
                        parentContainerPath = "";
                        instanceType = 4;
                    } else
                        instanceType = 8;

                    // This builds the same path form used on import:
                    // "parentContainerPath/containerClass=containerName".
                    String path = parentContainerPath + '/' + containerClass + '=' + containerName;
                    WTContainerRef containerRef = WTContainerHelper.service.getByPath(path);

                    if (containerRef != null)
                        wtContainer = containerRef.getContainer();
                    int containerLevel = getApplyToContainerLevel(wtContainer);
                    if ((preferenceDefinition.getVisibility().intValue() &
                         PreferenceUtilityForExpImp.getVisibilityMask(containerLevel)) == 0) {
                        String visibility =
                            PreferenceUtilityForExpImp.getPreferenceDefinitionVisibility(preferenceDefinition.getVisibility());
                        throw new WTException(new String[] { definitionName, ImportPreferences.applyToLevelValue,
                                                             visibility, "2" });
                    }
                }

                // A username takes precedence over any container found above for the expected
                // instance type, but the container is still passed into the lookup.
                if (element1.getElement("username") != null) {
                    user =
                            OrganizationServicesHelper.manager.getUser(element1.getElement("username").getValue());
                    instanceType = 16;
                }
            }
            PreferenceInstance preferenceInstance =
                PreferenceHelper.service.getPreferenceInstance(definitionName, clientName, wtContainer,
                                                               user);
            // The service can return an instance inherited from another level. It counts as
            // existing only when its type matches the level being imported, so an inherited site
            // value does not look like a conflict at user level.
            if (preferenceInstance != null) {
                if (ImportPreferences.applyToLevel != 0) {
                    if (preferenceInstance.getInstanceType() == ImportPreferences.applyToLevel)
                        return preferenceInstance;
                } else if (preferenceInstance.getInstanceType() == instanceType) {
                    return preferenceInstance;
                }
            }

        } else if (prefrenceMapList.get("PreferenceDefinition") == null ||
                   !prefrenceMapList.get("PreferenceDefinition").contains(definitionName)) {

            // Invalid Name so fire error; a definition created earlier in this import makes the
            // instance new, as for the links
            throw new WTException(new String[] { "Preference Instance", definitionName, definitionName,
                                                 "1" });
        }

        return null;
    }

    /** This method returns the visibility level used for the given container.
     * @param wtContainer the container
     * @return the visibility level
     **/
    private int getApplyToContainerLevel(WTContainer wtContainer) throws WTException {
        // Returns the visibility level for a container's type. Libraries give 256, products 128,
        // projects 64 and organization containers 4. Any other type, including null, gives 8. The
        // order matters only if a container class matches more than one of these types.
        int applyToLevel = -1;
        if (wtContainer instanceof WTLibrary) {
            applyToLevel = 256;
        } else if (wtContainer instanceof PDMLinkProduct) {
            applyToLevel = 128;
        } else if (wtContainer instanceof Project2) {
            applyToLevel = 64;
        } else if (wtContainer instanceof OrgContainer) {
            applyToLevel = 4;
        } else {
            applyToLevel = 8;
        }
        return applyToLevel;
    }

    /**
     * Splits a "resource:key" display string and returns the part before the first colon. For
     * "myRB:label" it returns "myRB". With no colon, or with null, it returns "", so the text is
     * treated as a plain value with no resource bundle.
     */
    private static String resourceName(String displayKey) {
        if (displayKey == null) {
            return "";
        }

        int i = displayKey.indexOf(":");
        if (i < 0) {
            return "";
        }

        return displayKey.substring(0, i);
    }

    /**
     * This is the counterpart of resourceName and returns the part after the first colon. For
     * "myRB:label" it returns "label". With no colon the whole string is returned, so "label"
     * stays "label". A null input gives "". Only the first colon splits, so "a:b:c" gives "b:c".
     */
    private static String resourceKey(String displayKey) {
        if (displayKey == null) {
            return "";
        }

        int i = displayKey.indexOf(":");

        if (i < 0) {
            return displayKey;
        }

        return displayKey.substring(i + 1);
    }
}
