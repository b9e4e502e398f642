/*
 * Moves workflow templates, their nodes and their primary business objects between XML
 * import/export elements and persistent objects, and raises import conflicts for anything the
 * target system lacks. Export methods append child elements and plain-text values to an
 * IxbElement. The matching import methods read those same tags back and set them on the object, so
 * tag names and text formats must agree in both directions. Lookup helpers resolve containers,
 * folders, users and previously imported templates. The conflict checkers add entries to the
 * importer's general conflict set and never throw for a missing container, role, team template or
 * participant.
 */
package wt.workflow.handlers.forclasses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.EnumeratedType;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistentReference;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.WTHashSet;
import wt.fedInfra.delegate.FedInfraObjLocatorDelegate;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.FolderNotFoundException;
import wt.folder.FolderService;
import wt.inf.container.ContainerPathException;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictResolution;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.handlers.forattributes.ExpImpForVersionAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.lifecycle.LifeCycleManaged;
import wt.load.LoadServerHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.org.ixb.handlers.forattributes.ConflictResolutions;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.project.Role;
import wt.services.ac.DefaultServices;
import wt.session.SessionServerHelper;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionReference;
import wt.vc.Versioned;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.SignatureVector;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.UserEventVector;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfExportImportHandler;
import wt.workflow.definer.WfExpression;
import wt.workflow.definer.WfInvokedMethodTemplate;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfProcessDefinition;
import wt.workflow.definer.WfProcessTemplateMaster;
import wt.workflow.definer.WfTemplateCategory;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WorkflowDefinerHelper;
import wt.workflow.definer.forattributes.ExpImpForWfVariableAttr;
import wt.workflow.definer.handlers.forattributes.ExpImpForNodeTemplateLinkAttr;
import wt.workflow.definer.handlers.forattributes.ExpImpForProcessStepTemplateLinkAttr;
import wt.workflow.definer.handlers.forattributes.ExpImpForWfAdHocActivityTemplateAttr;
import wt.workflow.definer.handlers.forattributes.ExpImpForWfApplRobotTemplateAttr;
import wt.workflow.definer.handlers.forattributes.ExpImpForWfAssignedActivityTemplateAttr;
import wt.workflow.definer.handlers.forattributes.ExpImpForWfBlockTemplateAttr;
import wt.workflow.definer.handlers.forattributes.ExpImpForWfConnectorTemplateAttr;
import wt.workflow.definer.handlers.forattributes.ExpImpForWfExprRobotTemplateAttr;
import wt.workflow.definer.handlers.forattributes.ExpImpForWfExternalMethodTemplateAttr;
import wt.workflow.definer.handlers.forattributes.ExpImpForWfInternalMethodTemplateAttr;
import wt.workflow.definer.handlers.forattributes.ExpImpForWfSynchRobotTemplateAttr;
import wt.workflow.definer.handlers.forattributes.ExpImpForWfTimerTemplateAttr;
import wt.workflow.definer.handlers.forattributes.ExpImpForWfURLRobotTemplateAttr;
import wt.workflow.engine.LWWfProcess;
import wt.workflow.engine.WfConnectorEvent;
import wt.workflow.engine.WfEventConfiguration;
import wt.workflow.engine.WfRouterType;
import wt.workflow.work.LWWorkItem;

public final class WorkflowIXHelper implements  WorkflowHndConstants {
    
    /**
     * Resource bundle name given to every IXBImpConflict built here, paired with message keys such
     * as "ROLE_DOES_NOT_EXISTS" or "PARTICIPANT_NOT_FOUND".
     */
    protected static final String CONFLICT_RESOURCE = "wt.ixb.publicforhandlers.imp.IXBImpConflictRB";
    
    /**
     * Shared, package-visible table of allowed and default resolutions for principal-reference
     * conflicts, filled once in the static initializer below.
     */
    static ConflictResolutions principalResolutions = new ConflictResolutions();
    
    /**
     * Assigned in the static initializer; the debug and error calls in this class go through it.
     */
    private static Logger logger = null;

    static {
        // Each setResolutions call pairs a conflict type with the set of resolutions allowed for
        // it and the default chosen from that set.
        try {
            HashSet hashSet = new HashSet();
            hashSet.add(IXBConflictResolution.SET_CURRENT_USER);
            // A secured-info principal conflict may only be resolved by substituting the current
            // user, so that is also the default.
            principalResolutions.setResolutions(IXBConflictType.PRINCIPAL_REF_SECURED_INFO_CONFLICT, hashSet, IXBConflictResolution.SET_CURRENT_USER);
            
            hashSet = new HashSet();
            hashSet.add(IXBConflictResolution.CREATE_REPLICATED_USER);
            hashSet.add(IXBConflictResolution.SET_CURRENT_USER);
            // A missing user that may be replicated offers two choices, and creating the
            // replicated user is the default over substituting the current user.
            principalResolutions.setResolutions(IXBConflictType.PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED, hashSet, IXBConflictResolution.CREATE_REPLICATED_USER);
            
            // Comes after the resolution setup in the same try block, so if an earlier call
            // throws, the stack trace is printed and this assignment is skipped.
            logger = LogR.getLogger(WorkflowIXHelper.class.getName());
        } catch (Throwable th) {
            th.printStackTrace();
        }
        
    }
    
    /**
     * Returns the numeric id after the last colon of a reference string, or 0 for null input or
     * when the last colon sits at index 3 or earlier. For example, "abcd:42" has its colon at 4
     * and yields 42, while "ab:42" yields 0; a non-numeric tail makes Long.parseLong throw
     * NumberFormatException.
     */
    private static long getIdFromVersionReference(String vrStr) {
        long val = 0;
        if (vrStr != null) {
            int colonIndex = vrStr.lastIndexOf(':');
            // The index must be above 3, so a short prefix with no real class part before the id
            // is treated as no id at all.
            if (colonIndex > 3) {
                val = Long.parseLong(vrStr.substring(colonIndex + 1));
            }
        }
        return val;
    }
    
    /**
     * Writes a "PBODetails" child describing the business object whose reference string is pbo.
     * The object itself is taken from oidVsLcm, a map the caller builds from object id to loaded
     * object, using the id parsed out of that string.
     */
    static void exportPBODetails(String pbo, IxbElement element,
                                 Exporter exporter,
                                 Map<Long, LifeCycleManaged> oidVsLcm) throws WTException {
        try (ProfilePoint pfptPFPT = ProfilePoint.profileAction("ProfAction_WorkflowIXHelper_exportPBODetails")) {
            if (LogHelper.isDevLogEnabled())
                LogHelper.devLog("WorkflowIXHeler.exportPBODetails => IN, pboRef=" + pbo);
            // With a null reference no PBODetails element is written, and both getPBOFromXML
            // variants then return null for this element.
            if (pbo != null) {
                // The long id is boxed to Long so it matches the map's key type; a different boxed
                // type would never equal any key.
                Long pboOid = getIdFromVersionReference(pbo);
                LifeCycleManaged obj = oidVsLcm.get(pboOid);
                IxbElement pboElement = element.addElement("PBODetails");
                ObjectReference master = null;
                // Versioned objects are written with version information plus their master's ufid,
                // so import can pick a matching iteration of that master. Other objects are
                // written by their own ufid only.
                if (obj instanceof Versioned) {
                    IxbHndHelper.exportAttribute(ExpImpForVersionAttr.class, obj,
                                                 pboElement, exporter);
                    Versioned versioned = (Versioned)obj;
                    master = versioned.getMasterReference();
                } else {
                    IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class, obj,
                                                 pboElement, exporter);
                }
                // The master ufid is written as "PBODetails/masterUfid", which import uses only
                // when no object ufid is present.
                if (master != null) {
                    IxbHndHelper.addMasterUfidInfoToExport((Mastered)master.getObject(),
                                                           pboElement, exporter);
                }
            }
            if (LogHelper.isDevLogEnabled())
                LogHelper.devLog("WorkflowIXHeler.exportPBODetails => OUT");
        }
    }

    /**
     * This will take a list of IxbElements each of which should contain a PBODetails element.
     * It will return a map of PBOReference keyed by the ixbElemen passed into the method. Where
     * a ixbElement was exported with none or an uninflatable PBO it will map that to null. 
     * This method differs from getPBOFromXML in that it batches up look ups to reduce the number of
     * server queries.
     */
    public static Map<IxbElement, WTReference> getPBOFromXML(List<IxbElement> detailsList, 
                                                             Importer importer) throws WTException  {
        try (ProfilePoint pfptWFIXHL = ProfilePoint.profileAction("ProfAction__WorkflowIXHelper_getPBOFromXMLMulti")) {
        if (LogHelper.isDevLogEnabled()) 
            LogHelper.devLog("WorkflowIXHeler.getPBOFromXML Multi => IN " + detailsList.size());
            // Result map from each input element to its resolved reference; every input element
            // gets an entry, null when nothing matched.
            Map<IxbElement, WTReference> ePBO = new HashMap<IxbElement, WTReference>();
            // Groups the PBODetails children of all elements that share one master, so matching
            // iterations are resolved in a single batch call per master.
            Map<Mastered, List<IxbElement>> masters = new HashMap<Mastered, List<IxbElement>>();
            // Maps each PBODetails child back to its outer input element, since the batch version
            // lookup reports results keyed by the child.
            Map<IxbElement, IxbElement> elementDetailsToElement = new HashMap<IxbElement, IxbElement>();
            Collection<String> ufids = new HashSet<String>();
            // First pass gathers every ufid so one query resolves them all. An object ufid takes
            // precedence over a master ufid, the same precedence the second pass and the
            // single-element variant use.
            for (IxbElement element:detailsList) {
                if (element.getElement("PBODetails/ObjectID/ufid") != null) {
                    ufids.add(element.getElement("PBODetails/ObjectID/ufid").getValue());
                } else if (element.getElement("PBODetails/masterUfid") != null) {
                    ufids.add(element.getElement("PBODetails/masterUfid").getValue());
                }
             }
            // Example: three elements, two naming master M and one naming object U, give ufids {U,
            // M} and a single query instead of three.
            HashMap<String, Federatable> ufidVsFedaratable = IxbHndHelper.getObjectsOfUfids(ufids);
            if (LogHelper.isDevLogEnabled()) 
                LogHelper.devLog("WorkflowIXHeler.getPBOFromXML Multi => Ufids " + ufids.size() + ", federatables " + ufidVsFedaratable.size());
            // Second pass: a direct ufid becomes a PersistentReference at once, while a master
            // ufid is queued under its master for version matching.
            for (IxbElement element:detailsList) { 
                // Entered before any lookup so elements with no PBODetails, or whose ufid did not
                // resolve, still appear in the result with a null value.
                ePBO.put(element, null);
                if (element.getElement("PBODetails/ObjectID/ufid") != null) {
                    String ufid = element.getElement("PBODetails/ObjectID/ufid").getValue();
                    Federatable obj = ufidVsFedaratable.get(ufid);
                    if (obj != null) {
                        ePBO.put(element, PersistentReference.newPersistentReference(obj));
                    } else if (LogHelper.isDevLogEnabled()) {
                        LogHelper.devLog("WorkflowIXHeler.getPBOFromXML Multi- No federatable object found for ufid " + ufid);
                    }
                } else if (element.getElement("PBODetails/masterUfid") != null) {
                    String masterUfid = element.getElement("PBODetails/masterUfid").getValue();
                    Mastered master = (Mastered)ufidVsFedaratable.get(masterUfid);
                    if (master != null) {
                        IxbElement ixbElement = element.getElement("PBODetails");
                        // The PBODetails child, not the outer element, is queued, because that
                        // child carries the version information the matcher reads.
                        if (masters.containsKey(master)) {
                            List<IxbElement> vs = masters.get(master);
                            vs.add(ixbElement);
                            masters.put(master, vs);
                        } else {
                            List<IxbElement> vs = new ArrayList<IxbElement>();
                            vs.add(ixbElement);
                            masters.put(master, vs);
                        }
                        // Remembered so the batch result for this child can be stored under the
                        // outer element the caller passed in.
                        elementDetailsToElement.put(ixbElement, element);
                    } else if (LogHelper.isDevLogEnabled()) {
                        LogHelper.devLog("WorkflowIXHeler.getPBOFromXML Multi- No federatable master found for ufid " + masterUfid);
                    }
                }
            }
            // The batch result holds, for each master, a map from PBODetails child to the matching
            // iteration; each hit overwrites the null placeholder with a VersionReference.
            for (Map<IxbElement, Iterated> mapping: IxbHndHelper.getMatchingVersionedObject(masters, importer).values()) {
                for (Map.Entry<IxbElement, Iterated> entry:mapping.entrySet()) {
                    ePBO.put(elementDetailsToElement.get(entry.getKey()), VersionReference.newVersionReference(entry.getValue()));
                }
            }
            if (LogHelper.isDevLogEnabled()) 
                LogHelper.devLog("WorkflowIXHeler.getPBOFromXML Multi => OUT " + ePBO.size() + ", " + ePBO.values().size());
            return ePBO;
        }
    }
    /**
     * Resolves the business object for a single element with the same precedence as the batch
     * variant (object ufid first, then master ufid plus version matching), but with one query per
     * call. Returns null when the element has neither path.
     */
    public static WTReference getPBOFromXML(IxbElement element,
                                            Importer importer) throws WTException {
        try (ProfilePoint pfptWFIXHL = ProfilePoint.profileAction("ProfAction__WorkflowIXHelper_getPBOFromXML")) {
            if (LogHelper.isDevLogEnabled())
                LogHelper.devLog("WorkflowIXHeler.getPBOFromXML => IN");
            WTReference pbo = null;
            // The boolean passed with the ufid is left as given; the master branch below uses the
            // one-argument overload.
            if (element.getElement("PBODetails/ObjectID/ufid") != null)
                pbo =
                        PersistentReference.newPersistentReference(IxbHndHelper.getObjectOfUfid(element.getElement("PBODetails/ObjectID/ufid").getValue(),
                                                                                                false));
            else if (element.getElement("PBODetails/masterUfid") !=
                     null)
                pbo =
                        VersionReference.newVersionReference(IxbHndHelper.getMatchingVersionedObject((Mastered)IxbHndHelper.getObjectOfUfid(element.getElement("PBODetails/masterUfid").getValue()),
                                                                                                     element.getElement("PBODetails"),
                                                                                                     importer));

            if (LogHelper.isDevLogEnabled())
                LogHelper.devLog("WorkflowIXHeler.getPBOFromXML => OUT");
            return pbo;
        }
    }
    /**
     * Sets the imported business object on a lightweight process or work item. Any other type of
     * pp2 gets nothing set, although the lookup still runs.
     */
    static void importAttributePBO(IxbElement element, Importer importer, Persistable pp2) throws WTException {
        try (ProfilePoint pfptWFIXHL = ProfilePoint.profileAction("ProfAction__WorkflowIXHelper_importAttributePBO")) {
            // Same precedence as getPBOFromXML: an object ufid is used when present, otherwise the
            // else branch reads "PBODetails/masterUfid".
            if ( element.getElement("PBODetails/ObjectID/ufid") != null)
            {
                PersistentReference ref =
                    PersistentReference.newPersistentReference(IxbHndHelper.getObjectOfUfid(element.getElement("PBODetails/ObjectID/ufid").getValue(),
                                                                                            false));
              // A lightweight process stores the object reference as a string of class name and id,
              // not the reference itself.
              if (pp2 instanceof LWWfProcess)
                  ((LWWfProcess)pp2).setBusinessObjReference(new ReferenceFactory().getReferenceString(ref));
              if (pp2 instanceof LWWorkItem)
                  ((LWWorkItem)pp2).setPrimaryBusinessObject(ref);
            } 
            else
            {
                    // The version-matched iteration is wrapped in a VersionReference; a work item
                    // then gets it wrapped again as a PersistentReference because its setter takes
                    // that type.
                    VersionReference ref =
                            VersionReference.newVersionReference(IxbHndHelper.getMatchingVersionedObject((Mastered)IxbHndHelper.getObjectOfUfid(element.getElement("PBODetails/masterUfid").getValue()),
                                                                                                         element.getElement("PBODetails"),
                                                                                                         importer));
                    // Nothing is set when no reference results here, leaving the target's
                    // business-object fields as they were.
                    if(ref!=null){
                        if(pp2 instanceof LWWfProcess){
                            ((LWWfProcess)pp2).setBusinessObjReference(new ReferenceFactory().getReferenceString(ref));}
                        if(pp2 instanceof LWWorkItem){
                            ((LWWorkItem)pp2).setPrimaryBusinessObject(PersistentReference.newPersistentReference(ref));}
                    }
            }
        }
    }
    
    /**
     * Parses the numeric id that follows the last colon of "ObjectID/localId". Null or empty
     * yields 0; with no colon, lastIndexOf gives -1, the substring starts at 0, and the whole
     * value is parsed.
     */
    static long getIda2a2FromLocalId(IxbElement element) throws WTException {
        try (ProfilePoint pfptWFIXHL = ProfilePoint.profileAction("ProfAction_WorkflowIXHelper_getIda2a2FromLocalId")) {
            String localId = element.getValue("ObjectID/localId");
            long idA2A2 = 0;
            if (localId!=null && !localId.isEmpty()) {
              // Example: a localId ending in ":1234" yields 1234; a non-numeric tail makes
              // Long.parseLong throw.
              idA2A2 = Long.parseLong(localId.substring(localId.lastIndexOf(':')+1));
            }
            return idA2A2;
        }
    }
    
    /**
     *  Returns the idA2A2 of the last known repository used for mapping.
     **/
    static long getLastKnownRepositoryIdA2A2(Importer importer) throws WTException  {
      // Resolves the importer's last-known mapping repository to its persisted object and returns
      // that object's database id.
      long repID  = FederatableServerHelper.getRepository(importer.getLastKnownRepositoryForMapping()).getPersistInfo().getObjectIdentifier().getId();
      return repID;
    }
    
    
    /**
     * Looks up a user by name in any state and wraps it as a principal reference. Returns null
     * when no user is found; logging happens only at debug level.
     */
    public static WTPrincipalReference getUserPrinRef( String userName ) throws WTException 
    {
        try (ProfilePoint pfptWFIXHL = ProfilePoint.profileAction("ProfAction_WorkflowIXHelper_getUserPrinRef")) {
            if ( logger.isDebugEnabled())
                logger.debug(" getUserPrinRef userName " + userName);
            WTPrincipalReference prinRef = null;
            WTUser principal = null;
            
            // The lookup goes through the organization service rather than session-filtered
            // queries, so the result reflects the user record whatever its state.
            principal = OrganizationServicesHelper.manager.findUserAnyState(userName);
            if ( principal != null ) {
                prinRef = WTPrincipalReference.newWTPrincipalReference(principal);
            }
            if ( logger.isDebugEnabled())
                logger.debug(" getUserPrinRef prinRef " + prinRef);
            return prinRef;
        }
    }
    /**
     * Returns the Folder located at the given path or its String repesentation in the specified
     * WTContainer.
     *
     * @param contRef reference to the WTContainer in which the target Folder resides.
     * @param folderString the String representation of a Collectible's location in a container.
     * eg.  home/myCabinet/myFolder
     * @return the Folder located at the given path or its String repesentation in the specified WTContainer
    **/

    public static Folder getFolder(WTContainerRef contRef, String folderString)
    throws WTException
    {
        // The folder path is always sent to the folder service as an absolute path within the
        // container.
        Folder folder = null;
        FolderService fs = FolderHelper.service;
        final String FOLDER_SEPARATOR = String.valueOf('/');


        // A null path stops the lookup: a message is printed to the load output and a WTException
        // is thrown, so callers never receive a null folder for null input.
        if(folderString == null) {
          LoadServerHelper.printMessage("Warning:  No folder location was specified.  Defaulting to the System Workflow folder...");
          throw new WTException("Test");
        }

        
        WTContainer wtContainer =(WTContainer) contRef.getObject();
        try {
            String folderPath = folderString;


            // A leading slash is stripped and then added back below, so "a/b" and "/a/b" both
            // become "/a/b" and only one slash leads the path.
            if (folderPath != null && folderPath.indexOf(FOLDER_SEPARATOR) == 0) {
                folderPath = folderPath.substring(1);
            }


            StringBuffer sb = new StringBuffer("");
            sb.append(FOLDER_SEPARATOR);
            sb.append(folderPath);
            

            folder = FolderHelper.service.getFolder(sb.toString(), contRef);
        } catch (FolderNotFoundException e) {
            // A missing folder surfaces as a plain WTException wrapping the
            // FolderNotFoundException.
            throw new WTException(e);
        }

        return folder;
    }
    
    /**
     * Writes a node template's canvas position, router type, routing events and router expression
     * into a "WfNodeTemplateInfo" child. importWfNodeTemplateAttribute reads the same tag names
     * back.
     */
    public static void exportWfNodeTemplateAttribute(
                            WfNodeTemplate wfNodeTemplate,
            IxbElement element, Exporter exporter)
            throws wt.util.WTException {

                IxbElement templateElement = element.addElement("WfNodeTemplateInfo");
                templateElement.addValue("xCoord", wfNodeTemplate.getXCoord());
                templateElement.addValue("yCoord", wfNodeTemplate.getYCoord());
                // A missing router type is written as an empty string instead of being omitted, so
                // the "routerType" element always exists.
                String valRouterType ="";
                if(wfNodeTemplate.getRouterType()!=null){
                    valRouterType = wfNodeTemplate.getRouterType().toString();
                }
                
              templateElement.addValue("routerType",valRouterType);

              // Routing events are joined with a trailing '/' after each name, e.g. ["Approve",
              // "Reject"] becomes "Approve/Reject/"; the import side tokenizes on '/', which drops
              // the empty trailing token.
              Vector vec = wfNodeTemplate.getUserEventList().toVector();
              StringBuffer strVec = new StringBuffer();
              for (Enumeration eu = vec.elements(); eu.hasMoreElements();) {
                String eventVal = (String)eu.nextElement();
                strVec.append(eventVal).append("/");
                }
              
                templateElement.addValue("routingEvents", strVec.toString());                       
                String autoRoutingExpression = null;
                // The router expression lives in a separate object fetched through the definer
                // service; its body text has special characters replaced before being written.
                WfExpression expObj = WfDefinerHelper.service.getRouterExpression(wfNodeTemplate);
                if (expObj != null) {
                        autoRoutingExpression = expObj.getExprBody();
                }
                if (autoRoutingExpression != null) {
                    autoRoutingExpression =  WorkflowDefinerHelper.replaceSpecialCharactersForExport(autoRoutingExpression);
                }
                // An absent expression is exported as an empty string, keeping the element present
                // for every node.
                templateElement.addValue("autoRoutingExpression", autoRoutingExpression!=null? autoRoutingExpression:"");          
        }
    
    /**
     * Writes the shared template-object fields (names, timings, role, event configuration, overdue
     * notification roles, variables and process-step link) into a "WfTemplateObjectInfo" child.
     * The import counterpart reads each of these tags by name.
     */
    public static void exportWfTemplateObjectAttribute (
            WfTemplateObject wfTemplateObject,
            IxbElement element, Exporter exporter)
            throws wt.util.WTException {
                IxbElement wfTemplateObjectEle = element.addElement("WfTemplateObjectInfo");
                wfTemplateObjectEle.addValue("name",
                                             WfExportImportHandler.replaceSpecialCharacters(wfTemplateObject.getName()));
                wfTemplateObjectEle.addValue("description",
                                             WfExportImportHandler.replaceSpecialCharacters(wfTemplateObject.getDescription()));

                // Every optional scalar below follows one pattern: a null value is written as an
                // empty string and a non-null one as its text, so each tag is always present.
                String valWfTemplateCategory ="";
                if(wfTemplateObject.getCategory()!=null){
                    valWfTemplateCategory = wfTemplateObject.getCategory().toString();
                }
                
                wfTemplateObjectEle.addValue("category",valWfTemplateCategory);
                wfTemplateObjectEle.addValue("iconName", wfTemplateObject.getIconName());
                
                // Each TimeToElapse is written as its long value in decimal, the form the import
                // side passes to Long.parseLong to rebuild it.
                String valDuration = ""; 
                if(wfTemplateObject.getDuration()!=null){
                    valDuration = Long.toString(wfTemplateObject.getDuration().longValue());
                }
                
                wfTemplateObjectEle.addValue("duration",valDuration);
                
                String valProcessDuration = ""; 
                if(wfTemplateObject.getProcessDuration()!=null){
                    valProcessDuration = Long.toString(wfTemplateObject.getProcessDuration().longValue());
                }
                
                wfTemplateObjectEle.addValue("processDuration",valProcessDuration);
                
                String valStartDelay = ""; 
                if(wfTemplateObject.getStartDelay()!=null){
                    valStartDelay = Long.toString(wfTemplateObject.getStartDelay().longValue());
                }
                
                wfTemplateObjectEle.addValue("startDelay",valStartDelay);
                
                String valStartProcessDelay = ""; 
                if(wfTemplateObject.getStartProcessDelay()!=null){
                    valStartProcessDelay = Long.toString(wfTemplateObject.getStartProcessDelay().longValue());
                }
                
                wfTemplateObjectEle.addValue("startProcessDelay",valStartProcessDelay);
                
                String valTimeToDeadline = ""; 
                if(wfTemplateObject.getTimeToDeadline()!=null){
                    valTimeToDeadline = Long.toString(wfTemplateObject.getTimeToDeadline().longValue());
                }
                
                wfTemplateObjectEle.addValue("timeToDeadline",valTimeToDeadline);
                
                String valTimePastDeadline = ""; 
                if(wfTemplateObject.getTimePastDeadline()!=null){
                    valTimePastDeadline = Long.toString(wfTemplateObject.getTimePastDeadline().longValue());
                }
                
                wfTemplateObjectEle.addValue("timePastDeadline",valTimePastDeadline);
                
                String valResponsibleRole ="";
                if(wfTemplateObject.getResponsibleRole()!=null){
                    valResponsibleRole = wfTemplateObject.getResponsibleRole().toString();
                }
            
               wfTemplateObjectEle.addValue("responsibleRole",valResponsibleRole);
               
               // The event configuration is flattened to its long value; import rebuilds it with
               // new WfEventConfiguration(long).
               String valEventConfig =""; 
               if(wfTemplateObject.getEventConfiguration()!=null){
                   valEventConfig = String.valueOf(wfTemplateObject.getEventConfiguration().longValue());
               }
            
               wfTemplateObjectEle.addValue("eventConfiguration",valEventConfig);
               //WfOverdueNotificationRoleAssignee multi
               Enumeration enumOverdueNotiRole = wfTemplateObject.getOverdueNotificationRoles();
               // Each overdue-notification role gets its own repeated child element holding the
               // role's text, so any number of roles round-trips.
               if ( enumOverdueNotiRole != null ) {
                   while( enumOverdueNotiRole.hasMoreElements() ) {
                       Role role = (Role) enumOverdueNotiRole.nextElement();
                       IxbElement roleEle = wfTemplateObjectEle.addElement("WfOverdueNotificationRoleAssignee");
                       roleEle.addValue("role", role.toString());
                   }
               }      
        
                // WfVariable 
                IxbHndHelper.exportAttribute(ExpImpForWfVariableAttr.class, wfTemplateObject, wfTemplateObjectEle, exporter);

                // The process-step link is optional; its child element is added only when the
                // definer service returns a link.
                ProcessStepTemplateLink psTemplateLink =
                                       WfDefinerHelper.service.getProcessStepTemplateLink(wfTemplateObject);
                if (psTemplateLink != null) {
                  IxbElement psTempLinkEle = wfTemplateObjectEle.addElement("ProcessStepTemplateLink");
                  IxbHndHelper.exportAttribute(ExpImpForProcessStepTemplateLinkAttr.class, psTemplateLink, psTempLinkEle, exporter);
                }


                
            
    }
    
    /**
     * Writes method-invocation details directly on the given element, not on a new child, followed
     * by a "wfSignature" child listing each signature entry. The argument is cast to
     * WfInvokedMethodTemplate, so any other type causes a ClassCastException.
     */
    public static void exportWfInvokedMethodTemplateAttribute (Object ole,
                           IxbElement element, Exporter exporter)
            throws wt.util.WTException {

                
                WfInvokedMethodTemplate obj = (WfInvokedMethodTemplate)ole;
                // The three name values are written without special-character replacement, and the
                // import side reads them back unchanged.
                element.addValue("serviceName", obj.getServiceName());
                element.addValue("methodName", obj.getMethodName());

                element.addValue("methodReturn", obj.getMethodReturn());
                SignatureVector signatureVector = obj.getSignature();
                
                // A null or empty signature adds no "wfSignature" child, and import then leaves
                // the template's signature untouched.
                if (signatureVector == null  || signatureVector.isEmpty())
                    return;
                Enumeration elements = signatureVector.elements();
                IxbElement signatureEle = element.addElement("wfSignature");
                while ( elements.hasMoreElements() ) {
                    String signEnum = (String) elements.nextElement();
                    // Null entries are skipped, so the imported signature can be shorter than the
                    // exported vector.
                    if(signEnum!=null){
                    signatureEle.addValue("signature", signEnum);
            }
        }
    }
    
    /**
     * Reads coordinates, router type and routing events from element onto the given node template
     * and returns the same object. The element passed in is expected to be the
     * "WfNodeTemplateInfo" content written by exportWfNodeTemplateAttribute.
     */
    public static Object importWfNodeTemplateAttribute(Object ole,
                               IxbElement element,
                               Importer importer) throws WTException {
       WfNodeTemplate wfNodeTemplate = (WfNodeTemplate)ole;
       try{
        // The "xCoord" and "yCoord" children are read unconditionally; a null value leaves the
        // coordinate unchanged.
        IxbElement ixbTemplateNodeEle = element.getElement("xCoord");
        String ixbXCoord = ixbTemplateNodeEle.getValue();
        if(ixbXCoord!=null){
            wfNodeTemplate.setXCoord(Long.parseLong(ixbXCoord));
        }
        ixbTemplateNodeEle = element.getElement("yCoord");
        String ixbYCoord = ixbTemplateNodeEle.getValue();
        if(ixbYCoord!=null){
            wfNodeTemplate.setYCoord(Long.parseLong(ixbYCoord));
        }
        ixbTemplateNodeEle = element.getElement("routerType");
        String ixbRouterType = ixbTemplateNodeEle.getValue();
        WfRouterType routerType = null;
        // An unknown router type string is reported to the load output and the node keeps its
        // previous router type, rather than failing the import.
        if(ixbRouterType!=null){
            try{             
                routerType = WfRouterType.toWfRouterType(ixbRouterType); 
                wfNodeTemplate.setRouterType(routerType);
           }catch(WTInvalidParameterException wtex){
              LoadServerHelper.printMessage(wtex.getLocalizedMessage());
           }
        }
        
        //routingEvents
        if ( element.getElement("routingEvents") != null ) {
            // When the "routingEvents" element exists, the event list is always replaced, and a
            // null value replaces it with an empty vector.
            ixbTemplateNodeEle = element.getElement("routingEvents");
            String ixbRoutingEvents = ixbTemplateNodeEle.getValue();
            UserEventVector userEventVector = new UserEventVector();
            // Tokenizing on '/' drops empty tokens, so "Approve/Reject/" yields exactly two events
            // and "" yields none.
            if( ixbRoutingEvents != null ) {
                StringTokenizer stringTokenizer = 
                                new StringTokenizer(ixbRoutingEvents,"/");
                while (stringTokenizer.hasMoreTokens()) {
                     userEventVector.addElement((String)
                                                 stringTokenizer.nextToken());
                }
            }
            wfNodeTemplate.setUserEventList(userEventVector);            
        }
       }catch(wt.util.WTPropertyVetoException wtPe){
            // Property veto exceptions from any setter are rethrown as WTException, so a rejected
            // value ends the whole attribute import.
            throw new WTException(wtPe);
       }
        return wfNodeTemplate;
     }
    
    /**
     * Reads the "WfTemplateObjectInfo" fields back onto the given template object and returns it.
     * Each child tag read here is the one exportWfTemplateObjectAttribute writes, and each numeric
     * field is parsed with Long.parseLong.
     */
    public static Object importWfTemplateObjectAttribute (Object wfObj, 
                               IxbElement element,
                               Importer importer)
            throws wt.util.WTException {
                WfTemplateObject wfTemplateObject = (WfTemplateObject)wfObj;

                try{
                WfTemplateCategory wfTemplateCategory = null;
                        // The name and description go through the import-side special-character
                        // restore before being set; a null value leaves the field unchanged.
                        String nameRef = element.getElement("name").getValue();
                        if(nameRef!=null){
                           String replaceSpecialCharacters = 
                                     WorkflowDefinerHelper.replaceSpecialCharactersForImport(nameRef);
                            wfTemplateObject.setName(replaceSpecialCharacters);
                        }
                String descRef = element.getValue("description");
                        if(descRef!=null){
                           String replaceSpecialCharacters = 
                                     WorkflowDefinerHelper.replaceSpecialCharactersForImport(descRef);
                            wfTemplateObject.setDescription(replaceSpecialCharacters);
                        }
                        // An unknown category string is printed to the load output and leaves the
                        // local variable null.
                        String categoryRef = element.getElement("category").getValue();
                        if(categoryRef!=null){
                            try{             
                                wfTemplateCategory = WfTemplateCategory.toWfTemplateCategory(categoryRef);                                                      
                           }catch(WTInvalidParameterException wtex){
                               LoadServerHelper.printMessage(wtex.getLocalizedMessage());
                           }
                        }
                        // setCategory runs even when parsing failed or the value was null, so the
                        // template's category can be cleared here.
                        wfTemplateObject.setCategory(wfTemplateCategory);
                        String iconNameRef = element.getElement("iconName").getValue();
                        if(iconNameRef!=null){
                        wfTemplateObject.setIconName(iconNameRef);
                        }
                        
                        // Each non-null timing value is parsed as a long and wrapped in a new
                        // TimeToElapse; for example "3600" becomes new TimeToElapse(3600).
                        String durationRef = element.getElement("duration").getValue();
                        if(durationRef!=null){
                            TimeToElapse duration = new TimeToElapse(Long.parseLong(durationRef));
                            wfTemplateObject.setDuration(duration);
                        }
                        
                        String processDurationRef = element.getElement("processDuration").getValue();
                        if(processDurationRef!=null){
                            TimeToElapse processDuration = new TimeToElapse(Long.parseLong(processDurationRef));
                            wfTemplateObject.setProcessDuration(processDuration);
                        }
                        
                        String eventConfigurationRef = element.getElement("eventConfiguration").getValue();
                        if(eventConfigurationRef!=null){
                           WfEventConfiguration wfConfig = new WfEventConfiguration(Long.parseLong(eventConfigurationRef));
                            wfTemplateObject.setEventConfiguration(wfConfig);
                        }
                        
                        String startDelayRef = element.getElement("startDelay").getValue();
                        if(startDelayRef!=null){
                           TimeToElapse startDelayAttr = new TimeToElapse(Long.parseLong(startDelayRef));
                            wfTemplateObject.setStartDelay(startDelayAttr);
                        }
                        
                        String startProcessDelayRef = element.getElement("startProcessDelay").getValue();
                        if(startProcessDelayRef!=null){
                           TimeToElapse startProcessDelay = new TimeToElapse(Long.parseLong(startProcessDelayRef));
                            wfTemplateObject.setStartProcessDelay(startProcessDelay);
                        }
                        
                        String timeToDeadlineRef = element.getElement("timeToDeadline").getValue();
                        if(timeToDeadlineRef!=null){
                           TimeToElapse timeToDeadline = new TimeToElapse(Long.parseLong(timeToDeadlineRef));
                            wfTemplateObject.setTimeToDeadline(timeToDeadline);
                        }
                        
                        String timePastDeadlineRef = element.getElement("timePastDeadline").getValue();
                        if(timePastDeadlineRef!=null){
                            TimeToElapse timePastDl = new TimeToElapse(Long.parseLong(timePastDeadlineRef));
                            wfTemplateObject.setTimePastDeadline(timePastDl);
                        }
                        
                        // The responsible role is converted with Role.toRole and only set when the
                        // text is non-null.
                        String responsibleRoleRef = element.getElement("responsibleRole").getValue();
                        if(responsibleRoleRef!=null){
                            Role resposibiliRole= Role.toRole(responsibleRoleRef);
                            wfTemplateObject.setResponsibleRole(resposibiliRole);
                        }
                        
                        //WfOverdueNotificationRoleAssignee multi
                        Enumeration elements = element.getElements("WfOverdueNotificationRoleAssignee");
                        // Overdue notification roles are added to whatever the object already
                        // holds; nothing here clears existing roles first.
                        while ( elements.hasMoreElements() ) {
                            IxbElement notiEle = (IxbElement) elements.nextElement();
                            String notiRole = notiEle.getElement("role").getValue();
                            wfTemplateObject.addOverdueNotificationRole(Role.toRole(notiRole));
        }

               }catch(wt.util.WTPropertyVetoException wtEx){
                    throw new WTException(wtEx);
                    }
                return wfTemplateObject;
    }

    /**
     * Reads method-invocation details and any "wfSignature" entries onto the given template and
     * returns it. Scalar values that are null leave the existing fields unchanged.
     */
    public static Object importWfInvokedMethodTemplateAttribute (Object ole,
                               IxbElement element,
                               Importer importer)
            throws wt.util.WTException {
                WfInvokedMethodTemplate wfInvokedMethodTemplate = (WfInvokedMethodTemplate)ole;
                String serviceNameRef = element.getElement("serviceName").getValue();
                if(serviceNameRef!=null){
                    wfInvokedMethodTemplate.setServiceName(serviceNameRef);
                }
                String methodNameRef = element.getElement("methodName").getValue();
                if(methodNameRef!=null){
                    wfInvokedMethodTemplate.setMethodName(methodNameRef);
                }
                String methodReturnRef = element.getElement("methodReturn").getValue();
                if(methodReturnRef!=null){
                    wfInvokedMethodTemplate.setMethodReturn(methodReturnRef);
                }
                SignatureVector signatureVector = null;
                           
                // The signature is touched only when a "wfSignature" child exists, matching the
                // export side, which omits that child for an empty signature.
                IxbElement signatureEle = element.getElement("wfSignature");
                
                if ( signatureEle!= null ) {
                       // New entries are appended to the template's existing signature vector, or
                       // to a new one when it has none.
                       signatureVector = wfInvokedMethodTemplate.getSignature();
                       if ( signatureVector == null ) {
                           signatureVector =  new SignatureVector();
                }
                       Enumeration elements = signatureEle.getElements("signature");
                       while ( elements.hasMoreElements() ) {
                            IxbElement signEle = (IxbElement) elements.nextElement();
                            signatureVector.addElement(signEle.getValue());
                       }             
                }         
                // The local variable is non-null only when "wfSignature" was present, so an absent
                // child leaves the stored signature as it was.
                if (signatureVector != null ) {
                    wfInvokedMethodTemplate.setSignature(signatureVector);
                }
                
                    return wfInvokedMethodTemplate;
    }
     /**
      * Resolves the "objectContainerPath" value to a container reference, returning null when the
      * lookup throws for any reason.
      */
     public static WTContainerRef readContainerPath(IxbElement wfRootElement) throws WTException {
		String containerPath = wfRootElement.getValue("objectContainerPath");
		WTContainerRef wtContainerRef = null;
		try {
		    // this will throw an exception for cdpath when container does not exist
			wtContainerRef = WTContainerHelper.service.getByPath(containerPath);

		} catch (Exception e) {
		}
		
		// Callers must handle a null result both for a missing container and for any other lookup
		// failure.
		return wtContainerRef;
	}
    /**
     * Returns how many parent templates lie above the node: 0 for a top-level node and 2 for a
     * node inside a block that is itself inside a block.
     */
    public static int getAdditionalPriority(WfNodeTemplate node) {
        int count = 0;
        WfNodeTemplate topLevelTemplate = node;
        // The walk dereferences each parent in turn and ends only at a template with no parent.
        while ((topLevelTemplate.getParentTemplate()) != null) {
            topLevelTemplate = (WfNodeTemplate)topLevelTemplate.getParentTemplate().getObject();
            count++;
        }
        return count;
    }
    
    /**
     * Resolves containerPath to a container and records import conflicts when it is missing or
     * unreadable. The caller's containers set tracks containers already checked, so the
     * read-access check and its conflict run at most once per container for that set.
     */
    public static WTContainer checkConflictForContainer(WTHashSet containers, IxbElement element, Importer importer,
            String objectName, WTPrincipal principal, String containerPath) throws WTException {

        WTContainer wtContainer = null;
		String templateIdetiy = getWorkflowTemplateIdentity(element);
		WTContainerRef wtContainerRef = null;
		// Access enforcement is turned off so the container can be found even without permission,
		// and the finally block restores the previous setting whether or not the lookup throws.
		boolean access = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			wtContainerRef = WTContainerHelper.service.getByPath(containerPath);

			if (wtContainerRef != null) {
				wtContainer = wtContainerRef.getReferencedContainer();
			}
		} catch (ContainerPathException ex) {
			wtContainer = null;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(access);
		}
		// The conflict records the object name and path for its message, and names
		// "objectContainerPath" with the path as the value being reported.
		if (wtContainerRef == null) {
			importer.generalConflictSet.addConflict(IXBConflictType.CONTAINER_DOES_NOT_EXIST,
					new IXBImpConflict(CONFLICT_RESOURCE, "CONTAINER_DOES_NOT_EXIST_CONFLICT",
							new Object[] { objectName, containerPath }, "objectContainerPath", containerPath,
							templateIdetiy, true),
					element, importer, null);
		}

		// Containers already in the set skip the access check, so repeated elements for the same
		// container add no duplicate conflicts.
		if ((wtContainer != null) && (!containers.contains(wtContainer))) {
			// Read access is checked with normal enforcement restored, for the current session
			// principal.
			if (!AccessControlHelper.manager.hasAccess(wtContainer, AccessPermission.READ)) {
				importer.generalConflictSet.addConflict(IXBConflictType.NO_READ_ACCESS_TO_CONTAINER, new IXBImpConflict(
						CONFLICT_RESOURCE, "NO_READ_ACCESS_TO_CONTAINER", new Object[0], null, null, templateIdetiy, true),
						element, importer, null);

				AccessControlServerHelper.manager.logNotAuthorized(wtContainer, principal, AccessPermission.READ);
				
			}
			// The container is added even after a denied check, so it is not reported again for
			// later elements.
			containers.add(wtContainer);
		}
		return wtContainer;
    }

    /**
     * Adds a ROLE_DOES_NOT_EXISTS conflict when roleName does not convert to one of the roles in
     * the role set; roleElementName is carried into the conflict message.
     */
    public static void checkRoleConflict(IxbElement element, Importer importer, String roleName, String roleElementName)
            throws WTException {

		String templateIdetiyr = getWorkflowTemplateIdentity(element);
		// The membership test relies on the converted Role's equality with the entries of the
		// array returned by Role.getRoleSet().
		List roles = Arrays.asList(Role.getRoleSet());
		if (!roles.contains(Role.toRole(roleName))) {
			IXBImpConflict conflict = new IXBImpConflict(CONFLICT_RESOURCE, "ROLE_DOES_NOT_EXISTS",
					new Object[] { roleName, roleElementName }, "role", roleName, templateIdetiyr, true);
			importer.generalConflictSet.addConflict(IXBConflictType.ROLE_DOES_NOT_EXISTS, conflict, element, importer,
					null);
		}
    }
    
    /**
     * Adds a TEAM_TEMPLATE_DOES_NOT_EXISTS conflict when the named team template cannot be found
     * in the given container.
     */
    public static void checkTeamTemplateConflict(IxbElement element, Importer importer, String teamTemplateName,
            WTContainerRef wtContainerRef, String elementName) throws WTException {

		TeamTemplate template = null;
		String templateIdetiy = getWorkflowTemplateIdentity(element);

		// With a null container reference no lookup runs and no conflict is raised, so the check
		// depends on the container having been resolved first.
		if (wtContainerRef != null) {
			template = TeamHelper.service.getTeamTemplate(wtContainerRef, teamTemplateName);
		}

		if ((template == null) && (wtContainerRef != null)) {
			IXBImpConflict conflict = new IXBImpConflict(CONFLICT_RESOURCE, "TEAM_TEMPLATE_DOES_NOT_EXISTS",
					new Object[] { teamTemplateName, wtContainerRef.getName() }, "teamTemplateName", teamTemplateName,
					templateIdetiy, true);
			importer.generalConflictSet.addConflict(IXBConflictType.TEAM_TEMPLATE_DOES_NOT_EXISTS, conflict, element,
					importer, null);
		}
		return;
    }

    /**
     * Imports the principal references of all pairs in one batch and adds a PARTICIPANT_NOT_FOUND
     * conflict for each pair whose object stays null.
     */
    public static void checkConflictForPrincipal(IxbElement element,
            List<ElementObjectPair> elementObjectPairList, Importer importer,
            String principalElementName, WTContainerRef wtContainerRef) throws WTException {

		String templateIdetiy = getWorkflowTemplateIdentity(element);

		// The container reference is placed in the method context under the key the organization
		// services read during import, so principal lookups can use that container.
		if (wtContainerRef != null) {
			if (logger.isDebugEnabled())
				logger.debug("Container Ref " + wtContainerRef);
			MethodContext.getContext().put(OrganizationServicesHelper.IXB_CONTAINER_REFERENCE, wtContainerRef);
		}
		// With an empty list only the method-context entry is set and no conflicts are added.
		if (elementObjectPairList.size() > 0) {
			// This flag is present only during the batch import and is removed in the finally
			// block, so later imports on the same importer do not see it.
			importer.generalContext.put("PRINCIPAL_REF_CREATE_IF_NEEDED", Boolean.FALSE);
			try {
				IxbHndHelper.importAttributeBatch(ExpImpForWTPrincipalReferenceAttr.class, elementObjectPairList,
						importer);
			} finally {
				importer.generalContext.remove("PRINCIPAL_REF_CREATE_IF_NEEDED");
			}
			// After the batch each pair's object holds the resolved principal reference; a null
			// there counts as not found.
			for (ElementObjectPair pair : elementObjectPairList) {
				if (pair.object == null) {
					String[] msgParams = BACIXBHelper.getPrincipalNotFoundMsg(pair.element, principalElementName);

					IXBImpConflict conflict = new IXBImpConflict(CONFLICT_RESOURCE, "PARTICIPANT_NOT_FOUND", msgParams,
							"WTPrincipalReference", null, templateIdetiy, true);

					importer.generalConflictSet.addConflict(IXBConflictType.PRINCIPAL_REF_PARTICIPANT_NOT_FOUND,
							conflict, element, importer, null);
				}
			}
		}
    }
            
    /**
     * Registers obj as the new object corresponding to the old object id, through the importer's
     * local-id attribute handler, so later lookups by that old id find it.
     */
    public static void putNewObjectByOldObjectId(Persistable obj,
    		IxbElement element, String oldObjIdA2A2, Importer importer) throws WTException {
    	// Put only with localId
    	ExpImpForLocalIdAttr localIdAttribute = (ExpImpForLocalIdAttr)importer.attributeExporterImporterManager.
        		getAttributeExporterImporter(ExpImpForLocalIdAttr.class);
    	// The registration is made with the localId handler only, not with a ufid.
    	localIdAttribute.rememberNewObjectInfoForOldObjectId(obj, true, oldObjIdA2A2, importer);
    }
             
    /**
     * Runs the batch conflict check for every kind of secondary object a workflow template element
     * can contain. There are twelve fixed child labels, each paired with its attribute handler
     * class.
     */
    public static void checkConflictsForSecondaryObjects (IxbElement element,
    		Importer importer, ElementImporter elementImporter) throws WTException {
        
    	// WfAdHocActivityTemplate
    	checkConflictForAttribute(element, importer, "WfAdHocActivityTemplate",
        		ExpImpForWfAdHocActivityTemplateAttr.class, elementImporter);
    	// WfAssignedActivityTemplate
    	checkConflictForAttribute(element, importer, "WfAssignedActivityTemplate",
    			ExpImpForWfAssignedActivityTemplateAttr.class, elementImporter);
    	// WfBlockTemplate
    	checkConflictForAttribute(element, importer, "WfBlockTemplate",
    			ExpImpForWfBlockTemplateAttr.class, elementImporter);
    	// WfTimerTemplate
    	checkConflictForAttribute(element, importer, "WfTimerTemplate",
    			ExpImpForWfTimerTemplateAttr.class, elementImporter);
    	// WfExprRobotTemplate
    	checkConflictForAttribute(element, importer, "WfExprRobotTemplate",
    			ExpImpForWfExprRobotTemplateAttr.class, elementImporter);
    	// WfApplRobotTemplate
    	checkConflictForAttribute(element, importer, "WfApplRobotTemplate",
    			ExpImpForWfApplRobotTemplateAttr.class, elementImporter);
    	// WfSynchRobotTemplate
    	checkConflictForAttribute(element, importer, "WfSynchRobotTemplate",
    			ExpImpForWfSynchRobotTemplateAttr.class, elementImporter);
    	// WfURLRobotTemplate
    	checkConflictForAttribute(element, importer, "WfURLRobotTemplate",
    			ExpImpForWfURLRobotTemplateAttr.class, elementImporter);
    	// WfInternalMethodTemplate
    	checkConflictForAttribute(element, importer, "WfInternalMethodTemplate",
    			ExpImpForWfInternalMethodTemplateAttr.class, elementImporter);
    	// WfExternalMethodTemplate
    	checkConflictForAttribute(element, importer, "WfExternalMethodTemplate",
    			ExpImpForWfExternalMethodTemplateAttr.class, elementImporter);
    	// WfConnectorTemplate
    	checkConflictForAttribute(element, importer, "WfConnectorTemplate",
    			ExpImpForWfConnectorTemplateAttr.class, elementImporter);
    	// NodeTemplateLink
    	checkConflictForAttribute(element, importer, "NodeTemplateLink",
    			ExpImpForNodeTemplateLinkAttr.class, elementImporter);
    }
    
    /**
     * Collects every direct child with the given label as a pair with a null object and hands them
     * all to one batch conflict check.
     */
    private static void checkConflictForAttribute(IxbElement element, Importer importer,
    		String elementLabel, Class attributeClass,
    		ElementImporter elementImporter) throws WTException {
    	
    	Enumeration objectEnum = element.getElements(elementLabel);
    	List<ElementObjectPair> elementObjectPairList = new ArrayList<ElementObjectPair>();
    	// A null enumeration is treated as no children; an empty list is still passed to the batch
    	// check.
    	while (objectEnum != null && objectEnum.hasMoreElements()) {
    		IxbElement objectElem = (IxbElement) objectEnum.nextElement();
    		ElementObjectPair elementObjectPair = new ElementObjectPair(objectElem, null);
    		elementObjectPairList.add(elementObjectPair);
    	}
    	// Pairs start with a null object because only the elements are checked here; nothing is
    	// imported yet.
    	IxbHndHelper.checkConflictForAttributeBatch(attributeClass, elementObjectPairList, importer, elementImporter);
    	
    }
    
    
    /**
     * Finds the existing object that matches an imported template element, trying progressively
     * broader lookups. Each later step runs only while nothing has been found, and the first hit
     * is returned.
     */
    public static Persistable getContainerTemplateByInfo(IxbElement wfRootElement, Importer importer, boolean bySelectiveModeName) throws WTException {
    	
    	// The old localId is the key for both the remembered-object lookup and the locator
    	// services below.
    	String id = wfRootElement.getValue("ObjectID/localId");
    	Persistable foundObject = IxbHndHelper.getNewObjectByOldObjectId(id, importer);
    	
    	if ( logger.isDebugEnabled() )
    		logger.debug( " getContainerTemplateByInfo rememberedObject " + foundObject );
    	// Step one: an object already imported in this run under the same old id is returned at
    	// once.
    	if ( foundObject != null ) {
    		return foundObject;
    	} else {
    		// A block template is only ever matched through the remembered mapping, so failing
    		// that step ends the search with an error log and null.
    		if ( id.contains( WfBlockTemplate.class.getName() ) ) {
    			logger.error( " Block template not found with id " + id + " name " + wfRootElement.getValue("name") );
    			return null;
    		}
    	}
    	
    	// Step two uses the last-known repository as the lookup scope for the locator services.
    	String repoKeyForLookup = importer.getContextData().getLastknownRepository();
    	IXApplicationContext context = importer.getContextData().getIXApplicationContext();
    	IXApplicationContext subcontext = context.getSubContext();
	
    	// The collaboration-info locator is fetched by its named selector and queried with the
    	// single localId.
    	FedInfraObjLocatorDelegate service = (FedInfraObjLocatorDelegate)DefaultServices.getService(null, FedInfraObjLocatorDelegate.class,  "baccollaborationInfo_INFLATE");

    	Collection keys = new HashSet();
    	keys.add(id);

    	Map<String, WTReference> objInMap = service.locateObjects(keys,	repoKeyForLookup);
    	if (objInMap != null && objInMap.size() > 0) {
    		// If the locator returns several entries, the last one iterated is kept.
    		for (WTReference wtRef : objInMap.values()) {
    			foundObject = (Persistable)wtRef.getObject();
    		}
    	}
    	if ( logger.isDebugEnabled() )
    		logger.debug( "getWorkflowByInfo found by collaboration info " + foundObject );
    	// Step three runs only in the synchronized subcontext and repeats the lookup with the
    	// local-id locator.
    	if (foundObject == null && subcontext.equals(IXApplicationContext.SYNCHRONIZED)) {
    		
    		FedInfraObjLocatorDelegate localIDService = (FedInfraObjLocatorDelegate)DefaultServices.getService(null, FedInfraObjLocatorDelegate.class,  "localID_INFLATE");
    		Map<String, WTReference> oribjInMap = localIDService.locateObjects(keys, repoKeyForLookup);
    		if (oribjInMap != null && oribjInMap.size() > 0) {
    			for (WTReference wtRef : oribjInMap.values()) {
    				foundObject = (Persistable)wtRef.getObject();
    			}
    		}
    		if ( logger.isDebugEnabled() )
    			logger.debug( " getWorkflowByInfo SYNCH mode object found by local id " + foundObject );
    	}
    	
    	// If collaboration info is empty, then match by identity
    	if (foundObject == null && subcontext.equals(IXApplicationContext.SELECTIVEMODE)) {
    		// Step four, in selective mode only, matches by template name within the exported
    		// container path.
    		String name = wfRootElement.getValue("name");
    		String objContPath = wfRootElement.getValue("objectContainerPath");
    		// Passing the id lets findByIdentity return the process definition itself when the id
    		// names a process template master; passing null always yields the template.
    		if(bySelectiveModeName) {
        		foundObject = findByIdentity(name, objContPath, id);
    		} else {
    			foundObject = findByIdentity(name, objContPath, null);
    		}
    		if ( logger.isDebugEnabled() )
    			logger.debug( " found object by identity " + foundObject );
    	}
    	return foundObject;
    }
	/**
	 * Looks up a process definition by name in the container at objContPath and returns it, or its
	 * template, or null when the container or definition is absent.
	 */
	public static Persistable findByIdentity(String name, String objContPath, String id) throws WTException {

		WTContainerRef wtContainerRef = null;

		try {
			wtContainerRef = WTContainerHelper.service.getByPath(objContPath);
		} catch (ContainerPathException e) {
			// An unresolvable container path is only logged at debug level, and the method then
			// returns null.
			if (logger.isDebugEnabled()) {
				logger.debug("Ignoring " + e.getLocalizedMessage() + "in findObjectByBusinessIdentity");
			}
		}

		WfProcessDefinition foundObject = null;
		// The boolean passed to getProcessDefinition is left as given; the result is cast to
		// WfProcessDefinition.
		if (wtContainerRef != null) {
			WfProcessDefinition wtObject = (WfProcessDefinition) WfDefinerHelper.service
					.getProcessDefinition(name, wtContainerRef, false);

			if (wtObject != null) {
				// An id containing the process template master class name selects the definition
				// itself; any other or null id selects its process template.
				if (id != null && id.contains(WfProcessTemplateMaster.class.getName())) {
					foundObject = wtObject;
				} else {
					foundObject = wtObject.getProcessTemplate();
				}
			}
		}
		return foundObject;

	}

    
	/**
	 * Walks up from element through its parents, including element itself, to the first
	 * "WfProcessTemplate" element, or returns null when the walk reaches the top without one.
	 */
	public static IxbElement getWorkflowTemplateElement (IxbElement element) throws WTException {
		// Find the top level element - WfProcessTemplate
		while (element != null && !element.getTag().equals("WfProcessTemplate")) {
			element = element.getParent();
		}
		return element;
	}
	
	/**
	 * Builds the identity string used in conflict messages from the enclosing template element. A
	 * "WfProxyTemplate" element is its own root; any other element uses its nearest
	 * "WfProcessTemplate" ancestor.
	 */
	public static String getWorkflowTemplateIdentity (IxbElement element) throws WTException {
		String elementIdentity = null;
		IxbElement rootElement = element;
		String tag = element.getTag();
		String rootElementTag = null;
		
		// Proxy templates are checked first because the parent walk looks only for
		// "WfProcessTemplate" and would otherwise miss them.
		if (tag.equals("WfProxyTemplate")) {
			rootElementTag = "WfProxyTemplate";
		} else {
	    	// The tag test below repeats the walk's own stop condition, so rootElementTag is set
	    	// whenever an ancestor was found.
	    	rootElement = getWorkflowTemplateElement(element);
		
	    	if (rootElement != null && rootElement.getTag().equals("WfProcessTemplate")) {
	    		rootElementTag = "WfProcessTemplate";
	    	} 
		}
		
		// With no suitable root the identity stays null, and conflicts built with it carry no
		// identity.
		if (rootElement != null && rootElementTag != null) {
			elementIdentity = BACIXBHelper.getIdentityFromElement(rootElement, rootElementTag);
		}
			
		return elementIdentity;
		
	}
    
    /**
     * Returns true only for the eight Java primitive type names, compared exactly and
     * case-sensitively; "void" and the wrapper class names return false.
     */
    public static boolean isPremitive(String attrType) {
    	boolean isPrimitve = false;
    	if ( attrType.equals("boolean") ||
    	     attrType.equals("byte") || 
    	     attrType.equals("char") || 
    	     attrType.equals("double") ||
    	     attrType.equals("float") ||
    	     attrType.equals("int") ||
    	     attrType.equals("long") ||
    	     attrType.equals("short")    )
    			isPrimitve = true;
    	return isPrimitve;
    } 
    
    /**
     * Tells whether currentTransName is a known transition: any value of eventEnum, any name in
     * the '/'-separated userEventNames, the connector FIRE event, or one of the five fixed
     * expression names.
     */
    public static boolean isTranistionExist(String currentTransName, EnumeratedType[] eventEnum, String userEventNames) {
    	boolean isExist = false;
    	HashSet ueSet = new HashSet();
    	// Example: userEventNames "Approve/Reject/" gives the set {Approve, Reject}, so "Reject"
    	// is found even when it is not among the enum values.
    	if ( userEventNames != null ) {
    		StringTokenizer stUEs = new StringTokenizer(userEventNames,"/");
    		while (stUEs.hasMoreTokens()) {
    			ueSet.add((String) stUEs.nextToken());
    		}
    	}
    	// The enum scan compares against each value's toString and stops at the first match.
    	if ( currentTransName != null ) {
    		for ( int i = 0 ; i < eventEnum.length ; i++ ) {
    			if ( currentTransName.equals(eventEnum[i].toString()) ) {
    				isExist = true;
    				break;
    			}
    		}
    	}
    	
    	// The user-event test runs regardless of the enum result; any match sets the flag and
    	// nothing resets it.
    	if (ueSet.contains(currentTransName))
    		isExist = true;
		
		// These expression names and the connector FIRE event always count as existing
		// transitions, so links using them are always accepted.
		if (currentTransName.equals("_INITIAL_SYNCH_EXPRESSION_") || 
				currentTransName.equals("_ROUTER_EXPRESSION_") || 
				currentTransName.equals("_ROBOT_EXPRESSION_")  || 
				currentTransName.equals("_SYNCH_EXPRESSION_")  || 
				currentTransName.equals("_BLOCK_EXPRESSION_")  || 
				currentTransName.equals(WfConnectorEvent.FIRE.toString()))
			isExist = true;
	
    	return isExist;
    }
    
    /**
     * Replaces every comma in a principal name with '#', e.g. "Smith, J" becomes "Smith# J"; null
     * or comma-free names are returned unchanged and nothing is logged for them.
     */
    public static String replaceWTPrincipalNameForExport(String wtPrincipalName ) {
    	
    	if (wtPrincipalName != null && wtPrincipalName.contains(","))
    	{
			LogHelper.devLog("Prev Principal assigneeName :: " + wtPrincipalName);
    		wtPrincipalName = wtPrincipalName.replace(",", "#");
			LogHelper.devLog("New Principal assigneeName :: " + wtPrincipalName);
    	}
    	
    	return wtPrincipalName;    	
    }
    
    /**
     * Reverses the export substitution by turning every '#' back into a comma, e.g. "Smith# J"
     * becomes "Smith, J"; null or '#'-free names pass through unchanged.
     */
    public static String replaceWTPrincipalNameForImport(String wtPrincipalName ) {
    	
    	if (wtPrincipalName != null && wtPrincipalName.contains("#"))
    	{
			LogHelper.devLog("Prev Principal assigneeName :: " + wtPrincipalName);
    		wtPrincipalName = wtPrincipalName.replace("#", ",");
			LogHelper.devLog("New Principal assigneeName :: " + wtPrincipalName);
    	}
    	
    	return wtPrincipalName;    	
    }
}
