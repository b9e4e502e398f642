/*
 * Moves project plan resources between the database and Resource documents for the import/export
 * framework, and on import either reuses a resource already in the target plan or creates a new
 * one. On export, each resource becomes a Resource root element with a resourceType attribute, a
 * local id, the plan's local id and a resourceInfo block whose fields depend on the resource
 * subclass. On import, createObject finds or builds the resource and copies the resourceInfo
 * fields onto it, and storeObject then saves it. Person resources also need a principal, which is
 * resolved by user name, by e-mail or through the project team. The static type map and the
 * VERBOSE switch are set once, when the class loads.
 */
package wt.projmgmt.ix;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import wt.auth.Authentication;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamServerHelper;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.netmarkets.NMHandler;
import wt.ixb.handlers.netmarkets.ProjectIXUtils;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.msproject.Utils;
import wt.projmgmt.resource.CostResource;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.CurrencyRate;
import wt.projmgmt.resource.EquipmentResource;
import wt.projmgmt.resource.FacilityResource;
import wt.projmgmt.resource.InformationResource;
import wt.projmgmt.resource.MaterialResource;
import wt.projmgmt.resource.PersonResource;
import wt.projmgmt.resource.ProjectResource;
import wt.projmgmt.resource.ResourceCategory;
import wt.projmgmt.resource.RoleResource;
import wt.projmgmt.resource.TimeResource;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * ProjectResource Import/Export handler.
 */

@ExportableType(handlerType = "Class", generateCode = false, isOnlyImport = true, rootTag = "Resource")
public class ProjectResourceIxHandler extends _ProjectResourceIxHandler {

    /**
     * Keys are the type names that getResourceType writes and createProjectResource accepts. The
     * values are unsaved prototype instances, used only through getClass() to choose the class
     * that findResource queries.
     */
    private static final Map _classMap;

    static {
        // Any failure here, including reading the verbose property, is printed and rethrown as
        // ExceptionInInitializerError, so the class fails to load rather than running with a
        // partly filled map.
        try {
            // Maps each resource type name to a prototype instance of the matching class
            _classMap = new HashMap();
            _classMap.put("EQUIPMENT",   new EquipmentResource());
            _classMap.put("FACILITY",    new FacilityResource());
            _classMap.put("INFORMATION", new InformationResource());
            _classMap.put("MATERIAL",    new MaterialResource());
            _classMap.put("PERSON",      new PersonResource());
            _classMap.put("ROLE",        new RoleResource());

            // Read once from the local properties with false as the default; every diagnostic
            // print in the class is guarded by this flag except the one for a corrected user name.
            VERBOSE  = WTProperties.getLocalProperties().getProperty("wt.projmgmt.ix.verbose", false);

        } catch (Throwable e) {
            e.printStackTrace(System.err);
            throw new ExceptionInInitializerError(e);
        }
    }


    //==========================================================================
    // Export
    //==========================================================================

    public void exportObject(Object object, Exporter exporter) throws WTException {
        // Builds a new document holding one Resource root and hands it to the exporter. Any
        // exception, including a ClassCastException for a non-resource object, is logged and not
        // rethrown, so the document is stored only when the whole resource exported.
        try {
            ProjectResource resource = (ProjectResource)object;
            IxbDocument ixbDocument = IxbHelper.newIxbDocument();
            exportResource(resource, ixbDocument.createRootElement("Resource"), exporter);
            exporter.storeDocument(ixbDocument);
        } catch (Exception e) {
            LogHelper.devExc(e, "exportObject: could not export object = <" + object + ">");
        }
    }

    /**
     * Writes one resource into an element that must already be tagged Resource. The resourceType
     * attribute and the resourceInfo child are the same names createObject reads back, so renaming
     * either breaks round trips.
     */
    public void exportResource(ProjectResource resource, IxbElement resourceElem, Exporter exporter)
    throws WTException {

        if (VERBOSE) {
            System.out.println("=> exportResource: " + resource.getName() +
                               ", id = " + getOid(resource));
        }

        // Start tag
        ProjMgmtIxUtils.checkTag(resourceElem, "Resource");

        // Resource type
        resourceElem.addAttribute("resourceType", this.getResourceType(resource));

        // Export reference, will be used to link separate task to the resource
        ExpImpForLocalIdAttr exporterReference = new ExpImpForLocalIdAttr();
        // Writes the resource's own local id onto the Resource element, which later task elements
        // use to link back to this resource.
        exporterReference.exportAttribute(resource, resourceElem, exporter);

        // Project plan id
        IxbElement planIdElem = resourceElem.addElement("projectPlanId");
        // Reuses the same local-id exporter on the owning plan, writing the plan's id under
        // projectPlanId rather than on the resource element.
        exporterReference.exportAttribute(resource.getPlan(), planIdElem, exporter);

        // Resource info
        IxbElement resourceInfoElem = resourceElem.addElement("resourceInfo");
        exportResourceAttributes(resource, resourceInfoElem, exporter);

        if (VERBOSE) {
            System.out.println("   exportResource - OUT");
        }
    }

    /**
     * Writes the name unconditionally and the description and category only when set. It then
     * calls the subclass-specific helpers, each of which checks the resource's class and writes
     * nothing for classes it does not handle.
     */
    private void exportResourceAttributes(ProjectResource resource, IxbElement resourceInfoElem,
    Exporter exporter)
    throws WTException {

        // Resource name (required)
        resourceInfoElem.addValue("name", resource.getName());

        // Resource description
        if (resource.getDescription() != null)
            resourceInfoElem.addValue("description", resource.getDescription());

        // Resource category
        if (resource.getCategory() != null) {
            IxbElement categoryElem = resourceInfoElem.addElement("resourceCategory");
            categoryElem.addAttribute("category", resource.getCategory().toString());
        }

        // The order of these calls sets the order of child elements in the output; the import side
        // reads values by name, so it does not depend on this order.
        exportLabel(            resource, resourceInfoElem, exporter);
        exportMaxUnits(         resource, resourceInfoElem, exporter);
        exportResourceReference(resource, resourceInfoElem, exporter);
        exportStandardRate(     resource, resourceInfoElem, exporter);
        exportCostPerUse(       resource, resourceInfoElem, exporter);
        exportOvertimeRate(     resource, resourceInfoElem, exporter);
        exportMaxPercentUtilization(resource, resourceInfoElem, exporter);
    }


    //==========================================================================
    // Import
    //==========================================================================

    @Override
    public Object createObject(IxbElement ixbElement, Importer importer)
    throws WTException {

        if (VERBOSE) {
            System.out.println("=> ProjectResource.createObject");
        }

        ProjMgmtIxUtils.checkTag(ixbElement, "Resource");

        ProjectResource resource = null;
        // The target plan is resolved from the element before any lookup, because every search and
        // every new resource below is bound to this plan.
        ProjectPlan plan = ProjMgmtIxUtils.getProjectPlan(ixbElement, importer);

        String resourceType = ixbElement.getAttribute("resourceType");
        if (VERBOSE) {
            System.out.println("   resource type = " + resourceType);
        }

        // Without resourceInfo there is no name to match on, so a fresh resource of the given type
        // is always created.
        IxbElement infoElem = ixbElement.getElement("resourceInfo");
        if (infoElem == null) {
            resource = this.createProjectResource(plan, resourceType);
        } else {
            String resourceName = infoElem.getValue("name");

            if (resourceName == null) {
                resource = this.createProjectResource(plan, resourceType);
            } else {
                // The type must be one of the six keys in the type map; findResource returns the
                // first resource in this plan with exactly this class and name.
                resource = this.findResource(plan, resourceType, resourceName);

                if (resource == null) {
                    // A person resource may be named after the member's e-mail address
                    // instead of the user name
                    if (resourceType.equals("PERSON")) {
                        // Only reached when no person resource carries this name. If the
                        // referenced user name equals the resource name, the resource may instead
                        // be stored under the member's e-mail. For example, resource and user both
                        // named jdoe with a stored resource named after jdoe's e-mail address are
                        // matched on the second lookup.
                        IxbElement refElem = infoElem.getElement("resourceReference");
                        if (refElem != null) {
                            String userName = this.getPersonResourceUserName(refElem);
                            if ((userName != null) && userName.equals(resourceName)) {
                                WTUser user =
                                ProjMgmtIxUtils.getMemberUser(refElem, userName, importer);
                                // The e-mail comes first from the reference element and, failing
                                // that, from the resolved user record; a null e-mail makes
                                // findResource return null, so creation follows.
                                String email = ProjMgmtIxUtils.getMemberEmail(refElem, userName);
                                if ((email == null) && (user != null)) {
                                    email = user.getEMail();
                                }
                                resource = this.findResource(plan, resourceType, email);
                            }
                        }
                    }

                    // Create a new resource and update its attributes as done when a resource
                    // already exists
                    if (resource == null) {
                        resource = this.createProjectResource(plan, resourceType);
                    }
                }
            }
        }

        // Update the resource attributes (except its type)
        if (!this.updateResourceAttributes(resource, resourceType, infoElem, importer)) {
            // A false result means the attributes, usually the person's principal, could not be
            // applied, and the null return tells the framework to skip this element.
            resource = null;
        }

        if (VERBOSE) {
            System.out.println("   createObject - OUT: " +
                               ((resource == null) ? "null" : resource.getName()));
        }

        return resource;
    }

    /**
     * Resolves the user named in userInfo, creating a pending user when none exists, and then
     * returns the person resource in this plan bound to that principal, or null. It returns null
     * early when userInfo or its name is missing or empty, or when pending-user creation does not
     * yield exactly one principal.
     */
    private PersonResource getPersonResource(WTContainerRef containerRef, ProjectPlan plan,
                                             IxbElement resourceReferenceElem)
    throws WTException {

        if (VERBOSE) {
            System.out.println("=> getPersonResource");
        }

        PersonResource personResource = null;

        IxbElement infoElem = resourceReferenceElem.getElement("userInfo");
        if (infoElem == null) {
            if (VERBOSE) {
                System.out.println("   getPersonResource - OUT: no user elem");
            }
            return null;
        }

        String userName = infoElem.getValue("name");
        if ((userName == null) || (userName.length() == 0)) {
            if (VERBOSE) {
                System.out.println("   getPersonResource - OUT: no user name");
            }
            return null;
        }

        // Extract the user name in case it contains a domain
        int iOpenCurlyBracket = userName.indexOf('{');
        int iClosedCurlyBracket = userName.indexOf('}');

        // Position of the last single quote, stripped when it ends the name
        int iClosedSingleQuote = userName.lastIndexOf('\'');

        if ((iOpenCurlyBracket != -1) && (iClosedCurlyBracket != -1) &&
            (iClosedCurlyBracket > iOpenCurlyBracket)) {
            // A name carrying a domain in curly brackets keeps only the part after the closing
            // bracket, for example {corp}jdoe becomes jdoe; the bracket check requires both
            // brackets in order.
            userName = userName.substring(iClosedCurlyBracket + 1);
        }

        if (iClosedSingleQuote + 1 == userName.length()) {
            userName = userName.substring(0,iClosedSingleQuote);
        }

        // Get the "active" user
        WTPrincipal user = this.getPrincipal(containerRef, userName);

        // Fall back to the member's e-mail address
        if (user == null) {
            if (VERBOSE) {
                System.out.println("   Trying to get email from user name: " + userName);
            }
            String email = ProjMgmtIxUtils.getMemberEmail(resourceReferenceElem, userName);
            if (email != null) {
                user = this.getPrincipal(containerRef, email);
                if (VERBOSE) {
                    System.out.println("   got user from email address");
                }
            }
        }

        if (VERBOSE) {
            System.out.println("   user = " + ((user == null) ? "null" : user.getName()));
        }

        if (user == null) {   // Makes pending user
            if (VERBOSE) {
                System.out.println("   getPersonResource - OUT: '" + userName + "' not found: creating pending user");
            }

            // Creation must yield exactly one principal to be used; zero or several results make
            // the method return null rather than guess.
            ArrayList users = OrganizationServicesHelper.manager.createPendingUser(userName);
            if (users.size() == 1) {
                user = (WTPrincipal)users.get(0);
            } else {
                if (VERBOSE) {
                    System.out.println("   getPersonResource - OUT: '" + userName + "' not found: ignore");
                }
                return null;
            }
        }

        // See if a person resource with this user already exists
        QuerySpec qSpec = new QuerySpec(PersonResource.class);
        // Matches on both the plan's object id and the principal's object id, and takes the first
        // hit when several exist.
        qSpec.appendWhere(new SearchCondition(PersonResource.class,
                                              "planReference.key",
                                              SearchCondition.EQUAL, getOid(plan)),
                          0);
        qSpec.appendAnd();
        qSpec.appendWhere(new SearchCondition(PersonResource.class,
                                              "principalRef.key",
                                              SearchCondition.EQUAL, user.getPersistInfo().getObjectIdentifier()),
                          0);
        QueryResult qResult = PersistenceHelper.manager.find(qSpec);
        if (qResult.hasMoreElements()) {
            personResource = (PersonResource)qResult.nextElement();
        }

        if (VERBOSE) {
            System.out.println("   getPersonResource - OUT: " + getOid(personResource));
        }
        return personResource;
    }

    /**
     * Returns the non-empty user name stored in userInfo, or null when the element or the name is
     * missing. Unlike getPersonResource, it neither strips a domain or quote nor consults any user
     * store.
     */
    private String getPersonResourceUserName(IxbElement resourceReferenceElem)
    throws WTException {

        if (VERBOSE) {
            System.out.println("=> getPersonResourceUserName");
        }

        IxbElement infoElem = resourceReferenceElem.getElement("userInfo");
        if (infoElem == null) {
            if (VERBOSE) {
                System.out.println("   getPersonResourceUserName - OUT: no user elem");
            }
            return null;
        }

        String userName = infoElem.getValue("name");
        if ((userName == null) || (userName.length() == 0)) {
            if (VERBOSE) {
                System.out.println("   getPersonResourceUserName - OUT: no user name");
            }
            return null;
        }

        return userName;
    }

    /**
     * Copies resourceInfo onto a new or existing resource, leaving its type as created. For PERSON
     * the principal reference must resolve first or nothing is changed and false is returned;
     * every other type always returns true. Optional fields absent from the element keep their
     * current values, except the rate and cost setters, which are always called for matching
     * classes.
     */
    private boolean updateResourceAttributes(ProjectResource resource, String resourceType,
                                             IxbElement infoElem, Importer importer)
    throws WTException {

        if (VERBOSE) {
            System.out.println("=> updateResourceAttributes: " + resource.getName() +
                               ", id = " + getOid(resource));
        }

        ProjMgmtIxUtils.checkTag(infoElem, "resourceInfo");

        //----------------------------------------
        // resourceReference is optional, except when we get a resource of type PERSON
        //----------------------------------------

        if ("PERSON".equals(resourceType)) {
            // A person resource with no resourceReference, or one whose user cannot be resolved,
            // is rejected rather than saved without a principal.
            IxbElement referenceElem = infoElem.getElement("resourceReference");
            if ((referenceElem == null) ||
                !this.importResourceReference(resource, referenceElem, importer)) {
                if (VERBOSE) {
                    System.out.println("   updateResourceAttributes - OUT: false: can't import user");
                }
                return false;
            }
        }

        //----------------------------------------
        // resourceName is required
        //----------------------------------------

        resource.setName(infoElem.getValue("name"));

        //----------------------------------------
        // resourceDescription is optional
        //----------------------------------------

        String description = infoElem.getValue("description");
        if (description != null)
            resource.setDescription(description);

        //----------------------------------------
        // resourceCategory is optional
        //----------------------------------------

        IxbElement categoryElem = infoElem.getElement("resourceCategory");
        // A category element with no category attribute falls back to ResourceCategory.DEFAULT
        // inside getResourceCategory.
        if (categoryElem != null)
            resource.setCategory(this.getResourceCategory(categoryElem, importer));

        //----------------------------------------
        // import class specific attributes
        //----------------------------------------

        importLabel(            resource, infoElem, importer);
        importMaxUnits(         resource, infoElem, importer);
        importStandardRate(     resource, infoElem, importer);
        importCostPerUse(       resource, infoElem, importer);
        importOvertimeRate(     resource, infoElem, importer);
        importMaxPercentUtilization(resource, infoElem, importer);

        if (VERBOSE) {
            System.out.println("   updateResourceAttributes: - OUT: true");
        }
        return true;
    }

    /**
     * Returns DEFAULT when the category attribute is missing; otherwise it converts the stored
     * string, which is the category's toString form written by exportResourceAttributes.
     */
    private ResourceCategory getResourceCategory(IxbElement categoryElem, Importer importer)
    throws WTException {

        ProjMgmtIxUtils.checkTag(categoryElem, "resourceCategory");

        String category = categoryElem.getAttribute("category");
        if (category == null)
            return ResourceCategory.DEFAULT;
        return ResourceCategory.toResourceCategory(category);
    }

    /**
     * Saves the object built by createObject and keeps the saved instance the persistence manager
     * returns, since that instance carries the assigned object id.
     */
    public Object storeObject(Object object, IxbElement ixbElement, Importer importer)
    throws WTException {

        if (VERBOSE) {
            System.out.println("=> ProjectResource.storeObject");
        }

        ProjectResource resource = (ProjectResource)PersistenceHelper.manager.save((Persistable)object);

        // Put the cache if necessary
        IxbElement oidElem = ixbElement.getElement("ObjectID");
        // The element must contain an ObjectID child, since its localId is looked up without a
        // null check on ObjectID itself.
        IxbElement localIdElem = oidElem.getElement("localId");
        if (localIdElem != null) {
            // Records the mapping from the document's local id to the new database id in the
            // application handler, so later elements that reference this local id can resolve to
            // the saved resource.
            NMHandler handler = (NMHandler)importer.getApplicationImportHandler();
            handler.setObjectIdentifier(localIdElem.getValue(), getOid(resource).toString());
        }

        if (VERBOSE) {
            System.out.println("   storeObject: " + resource.getName() + ", id = " + getOid(resource));
        }

        return resource;
    }

    /**
     * Always returns null, leaving reuse of existing resources entirely to the plan-and-name
     * lookup in createObject.
     */
    public Object findAmongExistingObjectsInternal(IxbElement ixbElement, Importer importer)
    throws WTException {
        return null;
    }


    //==========================================================================
    // Export utilities
    //==========================================================================

    private String getResourceType(ProjectResource resource) throws WTException {
        // Maps the resource's class to the type name written on export; the six names match the
        // keys of the type map. Any other subclass stops the export with a runtime exception.
        if (resource instanceof PersonResource)
            return "PERSON";

        if (resource instanceof RoleResource)
            return "ROLE";

        if (resource instanceof EquipmentResource)
            return "EQUIPMENT";

        if (resource instanceof MaterialResource)
            return "MATERIAL";

        if (resource instanceof InformationResource)
            return "INFORMATION";

        if (resource instanceof FacilityResource)
            return "FACILITY";

        throw new WTRuntimeException("Resource type not handled: " + resource.getClass().getName());
    }

    /**
     * Only equipment, material and facility resources carry a label, and a null label writes no
     * element.
     */
    private void exportLabel(ProjectResource resource, IxbElement resourceInfoElem,
    Exporter exporter)
    throws WTException {

        String label = null;

        if (resource instanceof EquipmentResource)
            label = ((EquipmentResource)resource).getEquipmentLabel();
        else if (resource instanceof MaterialResource)
            label = ((MaterialResource)resource).getMaterialLabel();
        else if (resource instanceof FacilityResource)
            label = ((FacilityResource)resource).getFacilityLabel();

        if (label != null)
            resourceInfoElem.addValue("label", label);
    }

    private void exportMaxUnits(ProjectResource resource, IxbElement resourceInfoElem,
    Exporter exporter)
    throws WTException {
        // Written only for material resources; the integer is always converted to text, so a zero
        // maximum is exported as 0.
        if (resource instanceof MaterialResource) {
            String value = Integer.toString(((MaterialResource)resource).getMaxUnits());
            if (value != null)
                resourceInfoElem.addValue("maxUnits", value);
        }
    }

    /**
     * A person resource exports the principal's name under userInfo, which importResourceReference
     * and getPersonResourceUserName read back. An information resource with a linked object
     * exports an ObjectReference holding the object id image of the resource itself.
     */
    private void exportResourceReference(ProjectResource resource, IxbElement resourceInfoElem,
    Exporter exporter)
    throws WTException {

        if (resource instanceof PersonResource) {
            WTPrincipalReference principalRef = ((PersonResource)resource).getPrincipalRef();
            if (principalRef != null) {
                // This is not completely foolproof because the resource reference
                // may not be resolvable in the target database.
                IxbElement refElem = resourceInfoElem.addElement("resourceReference");
                IxbElement userElem = refElem.addElement("userInfo");
                userElem.addValue("name", principalRef.getName());
            }
        }

        else if (resource instanceof InformationResource) {
            // The linked object is cast to WTObject, so it must be one; a null object writes no
            // reference at all.
            WTObject object = (WTObject)((InformationResource)resource).getObject();
            if (object != null) {
                IxbElement refElem = resourceInfoElem.addElement("resourceReference");
                refElem.addElement("ObjectReference")
                    .addValue("localId", IxbHndHelper.getObjectIdImage(resource));
            }
        }
    }

    /**
     * Rate, cost-per-use, overtime and utilization exports all depend on whether the resource is a
     * CostResource or a TimeResource, and formatting is delegated to the shared project utilities.
     */
    private void exportStandardRate(ProjectResource resource, IxbElement resourceInfoElem,
    Exporter exporter)
    throws WTException {
        if (resource instanceof CostResource)
            ProjMgmtIxUtils.exportRate(resourceInfoElem, "standardRate",
                                       ((CostResource)resource).getStandardRate(), exporter);
    }

    private void exportCostPerUse(ProjectResource resource, IxbElement resourceInfoElem,
    Exporter exporter)
    throws WTException {
        if (resource instanceof CostResource)
            ProjMgmtIxUtils.exportCost(resourceInfoElem, "costPerUse",
                                       ((CostResource)resource).getCostPerUse(), exporter);
    }

    private void exportOvertimeRate(ProjectResource resource, IxbElement resourceInfoElem,
    Exporter exporter)
    throws WTException {
        if (resource instanceof TimeResource)
            ProjMgmtIxUtils.exportRate(resourceInfoElem, "overtimeRate",
                                       ((TimeResource)resource).getOvertimeRate(), exporter);
    }

    /**
     * Written only for TimeResource instances; like maxUnits, the integer is always turned into
     * text.
     */
    private void exportMaxPercentUtilization(ProjectResource resource, IxbElement resourceInfoElem,
    Exporter exporter)
    throws WTException {
        if (resource instanceof TimeResource) {
            String value = Integer.toString(((TimeResource)resource).getMaxPercentUtilization());
            if (value != null)
                resourceInfoElem.addValue("maxPercentUtilization", value);
        }
    }


    //==========================================================================
    // Import utilities
    //==========================================================================

    private ProjectResource findResource(ProjectPlan plan, String resourceType, String resourceName)
    throws WTException {

        // Returns null for a null name without querying, which the e-mail fallback in createObject
        // relies on.
        if (resourceName == null) {
            return null;
        }

        if (VERBOSE) {
            System.out.println("=> findResource: " + resourceType + ", name = " + resourceName);
        }

        // The query runs against the prototype's class from the type map, so only resources of
        // exactly this type in the given plan are matched by name.
        Class resourceClass = _classMap.get(resourceType).getClass();
        QuerySpec qSpec = new QuerySpec(resourceClass);
        qSpec.appendWhere(new SearchCondition(resourceClass,
                                              "planReference.key",
                                              SearchCondition.EQUAL, getOid(plan)),
                          ProjMgmtConstants.FROM_INDICES);
        qSpec.appendAnd();
        qSpec.appendWhere(new SearchCondition(resourceClass,
                                              "name",
                                              SearchCondition.EQUAL, resourceName),
                          ProjMgmtConstants.FROM_INDICES);

        QueryResult qResult = PersistenceHelper.manager.find(qSpec);
        ProjectResource resource = null;

        // Duplicate names in one plan are not rejected; the first row returned is used.
        if (qResult.size() > 0)
            resource = (ProjectResource)qResult.nextElement();

        if (VERBOSE) {
            System.out.println("   findResource - OUT: " + getOid(resource));
        }
        return resource;
    }

    /**
     * Builds an unsaved resource of the requested type bound to the plan through each class's
     * factory method. An unknown type name throws a runtime exception, and the result is saved
     * only later, by storeObject.
     */
    private ProjectResource createProjectResource(ProjectPlan plan, String resourceType)
    throws WTException {

        if (VERBOSE) {
            System.out.println("=> createProjectResource: " + plan.getName() + ", type = " + resourceType);
        }

        ProjectResource resource = null;

        if (resourceType.equals("PERSON"))
            resource = PersonResource.newPersonResource(plan);

        else if (resourceType.equals("ROLE"))
            resource = RoleResource.newRoleResource(plan);

        else if (resourceType.equals("EQUIPMENT"))
            resource = EquipmentResource.newEquipmentResource(plan);

        else if (resourceType.equals("MATERIAL"))
            resource = MaterialResource.newMaterialResource(plan);

        else if (resourceType.equals("INFORMATION"))
            resource = InformationResource.newInformationResource(plan);

        else if (resourceType.equals("FACILITY"))
            resource = FacilityResource.newFacilityResource(plan);

        else {
            throw new WTRuntimeException("Resource type not handled: " + resourceType);
        }

        if (VERBOSE) {
            System.out.println("   createProjectResource - OUT");
        }
        return resource;
    }

    private void importLabel(ProjectResource resource, IxbElement resourceInfoElem,
                             Importer importer)
    throws WTException {
        // A missing label leaves the current label unchanged, and resource classes without labels
        // ignore it. A veto from a setter is rethrown wrapped in WTException.
        try {
            String label = resourceInfoElem.getValue("label");

            if (label == null) {
                return;
            }

            if (resource instanceof EquipmentResource)
                ((EquipmentResource)resource).setEquipmentLabel(label);

            else if (resource instanceof MaterialResource)
                ((MaterialResource)resource).setMaterialLabel(label);

            else if (resource instanceof FacilityResource)
                ((FacilityResource)resource).setFacilityLabel(label);

        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    private void importMaxUnits(ProjectResource resource, IxbElement resourceInfoElem,
                                Importer importer)
    throws WTException {

        // A missing value changes nothing; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException. That happens before the class check, so even non-material
        // resources reject bad text.
        String value = resourceInfoElem.getValue("maxUnits");
        if (value == null) {
            return;
        }

        if (resource instanceof MaterialResource)
            ((MaterialResource)resource).setMaxUnits(Integer.parseInt(value));
    }

    /**
     * Sets the person resource's principal reference, trying the user name from userInfo, then the
     * resource's own name, then the current session user. It returns false for non-person
     * resources, for a missing userInfo or an empty name, and when the session fallback fails.
     */
    private boolean importResourceReference(ProjectResource resource, IxbElement resourceReferenceElem,
                                            Importer importer)
    throws WTException {

        if (VERBOSE) {
            System.out.println("=> importResourceReference: " + resource.getName());
        }

        // Only person resources carry a principal reference
        if (!(resource instanceof PersonResource)) {
            if (VERBOSE) {
                System.out.println("   importResourceReference - OUT: not person resource");
            }
            return false;
        }

        IxbElement infoElem = resourceReferenceElem.getElement("userInfo");
        if (infoElem == null) {
            if (VERBOSE) {
                System.out.println("   importResourceReference - OUT: no user element");
            }
            return false;
        }

        String userName = infoElem.getValue("name");
        if ((userName == null) || (userName.length() == 0)) {
            if (VERBOSE) {
                System.out.println("   importResourceReference - OUT: no user name");
            }
            return false;
        }

        // Strip a trailing single quote from the user name
        int iClosedSingleQuote = userName.lastIndexOf('\'');
        if (iClosedSingleQuote + 1 == userName.length()) {
            userName = userName.substring(0,iClosedSingleQuote);
            System.out.println("~~~~~~~~~~ the corrected username is : "+userName);
        }

        // Get the "active" user
        WTContainerRef containerRef = importer.getTargetContainerRef();
        WTPrincipal user = null;

        // getPrincipal tries the name, then treats it as an e-mail, then scans the team, so each
        // of the two attempts here covers all three lookups.
        user = this.getPrincipal(containerRef, userName);
        
        // Fall back to the resource name
        if (user == null) {
            user = this.getPrincipal(containerRef, resource.getName());
        }

        if (VERBOSE) {
            System.out.println("      user = " + getOid(user));
        }

        if (user != null) {
            ((PersonResource)resource).setPrincipalRef(WTPrincipalReference.newWTPrincipalReference(user));
            return true;
        }

        // The user was not found: assign the resource to the current session user,
        // provided that user is a member of the project team.
        try {
        	// Reached only when neither the referenced name nor the resource name resolves to a
        	// principal.
        	String userid=Authentication.getUserName();
            resource.setName(userid);
            Object[] args = { userName, userid };
            // The session user must resolve in the target container and also be a member of the
            // project's team, or the method returns false.
            WTPrincipal activeUser = ProjectIXUtils.getPrincipalByName(containerRef, userid);
            if (activeUser == null) {
                if (VERBOSE) {
                    System.out.println("   importResourceReference: - OUT: false: no active user");
                }
                return false;
            }
            Project2 project = resource.getPlan().getProject();
            ContainerTeam team = ContainerTeamHelper.service.getContainerTeam(project);
            if (!team.getMembers().contains(WTPrincipalReference.newWTPrincipalReference(activeUser))) {
            	if (VERBOSE) {
                    System.out.println("   importResourceReference: - OUT: false: user not found");
                }
            	return false;
            } else {
            	((PersonResource)resource).setPrincipalRef(WTPrincipalReference.newWTPrincipalReference(activeUser));
                // The description records both names through message 8 of the RESOURCE bundle,
                // localized for the session locale.
                resource.setDescription(new WTMessage(RESOURCE, "8", args).getLocalizedMessage(SessionHelper.getLocale()));          
            }
        } catch (RemoteException e) {
            // Ignore
        }

        if (VERBOSE) {
            System.out.println("   importResourceReference: - OUT: true: " + getOid(user));
        }
        return true;
    }

    /**
     * Looks up a principal in three steps: by name in the container, then by e-mail, then by
     * scanning the container's team users for an exact name match. It returns null when all three
     * fail. The container must be team-managed, or the cast throws a ClassCastException.
     */
    private WTPrincipal getPrincipal(WTContainerRef containerRef, String nameOrEmail)
    throws WTException {
    	
    	if (VERBOSE) {
    		System.out.println("=> getPrincipal: " + containerRef + ", name = " + nameOrEmail);
    	}

        WTPrincipal userByName = ProjectIXUtils.getPrincipalByName(containerRef, nameOrEmail);
        if (userByName != null) {
            return userByName;
        }

        WTPrincipal user = Utils.getUserByEmail(nameOrEmail);
        if (user != null) {
            return user;
        }

        // Search for the user among the team members
        ContainerTeamManaged project = (ContainerTeamManaged)containerRef.getReferencedContainer();
        // The loop has no break, so if several team users share the name, the last one enumerated
        // is returned.
        for (Enumeration users = ContainerTeamServerHelper.service.findUsers(project); 
            users.hasMoreElements();) {
            WTPrincipal tmpUser = (WTPrincipal)users.nextElement();
            if (nameOrEmail.equals(tmpUser.getName())) {
                user = tmpUser;
            }
        }

        if (VERBOSE) {
            System.out.println("   getPrincipal - OUT: " + ((user == null) ? "null" : user.getName()));
        }
        return user;
    }

    private void importStandardRate(ProjectResource resource, IxbElement resourceInfoElem,
                                    Importer importer)
    throws WTException {
        // The setter is called for every CostResource, with whatever getRate returns when
        // standardRate is absent.
        if (resource instanceof CostResource)
            ((CostResource)resource).setStandardRate(
                ProjMgmtIxUtils.getRate(resourceInfoElem, "standardRate", importer));
    }

    private void importCostPerUse(ProjectResource resource, IxbElement resourceInfoElem,
                                  Importer importer)
    throws WTException {
        if (resource instanceof CostResource)
            ((CostResource)resource).setCostPerUse(
                ProjMgmtIxUtils.getCost(resourceInfoElem, "costPerUse", importer));
    }

    private void importOvertimeRate(ProjectResource resource, IxbElement resourceInfoElem,
                                    Importer importer)
    throws WTException {
        // The overtime rate applies only to TimeResource instances and, like the standard rate, is
        // set even when the element is absent.
        if (resource instanceof TimeResource)
            ((TimeResource)resource).setOvertimeRate(
                ProjMgmtIxUtils.getRate(resourceInfoElem, "overtimeRate", importer));
    }

    private void importMaxPercentUtilization(ProjectResource resource, IxbElement resourceInfoElem,
                                             Importer importer)
    throws WTException {
        // Only TimeResource instances read this value; a missing value leaves utilization
        // unchanged and non-numeric text throws NumberFormatException.
        if (resource instanceof TimeResource) {
            String value = resourceInfoElem.getValue("maxPercentUtilization");
            if (value != null) {
                int n = Integer.parseInt(value);
                ((TimeResource)resource).setMaxPercentUtilization(n);
            }
        }
    }

    /**
     * Returns a fixed priority value that the import framework uses to order handlers.
     */
    public int getImportPriority() throws WTException {
        return 42;
    }


    /**
     * Returns null for a null argument, which lets the verbose prints and findResource's output
     * call it on unresolved objects; any non-null argument must be a Persistable.
     */
    private static ObjectIdentifier getOid(Object persistable) {
        if (persistable == null)
            return null;
        return PersistenceHelper.getObjectIdentifier((Persistable)persistable);
    }

    /**
     * Resource bundle name for the localized description set when the session user stands in for
     * an unknown person.
     */
    private static final String RESOURCE = "wt.projmgmt.ix.ProjMgmtIxResource";
    private static final boolean VERBOSE;

}
