/*
 * Exports a project container's configuration as one document rooted at ProjectConfig, and imports
 * such a document back into a project or product container. Export writes base project data, one
 * member element per team role, the org structure, container access rules, plans and
 * enumerated-type restrictions. Import runs inside a single transaction and passes child elements
 * to the importer in a fixed order, handling project members and guest members itself. Static
 * settings read once at class load (verbose flag, EPP property, codebase location) are shared by
 * every method. Successive project-member imports share a TeamExportHolder kept in the method
 * context under TRANSACTION_CREATED_ROLES.
 */
package wt.projmgmt.ix;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;
import com.ptc.windchill.classproxy.ProjectManagementClassProxy;
import com.ptc.windchill.instassm.IAException;
import com.ptc.windchill.instassm.InstalledAssembly;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import wt.access.ixb.handlers.forclasses.ExpImpForAccessControlRule;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.dynamicenum.DynamicEnumerationHelper;
import wt.fc.dynamicenum.FilteredDynamicEnumSet;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.ixb.handlers.netmarkets.NMImportProperties;
import wt.ixb.handlers.netmarkets.NMProjectConstants;
import wt.ixb.handlers.netmarkets.OrgStructureIXHandler;
import wt.ixb.handlers.netmarkets.ProjectContainerEnumeratedTypeIXHandler;
import wt.ixb.handlers.netmarkets.ProjectIXUtils;
import wt.ixb.handlers.netmarkets.TeamExportHolder;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.method.MethodContext;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.pdmlink.PDMLinkProduct;
import wt.pom.Transaction;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.execution.ProjectPlan;
import wt.team.RolePrincipalMap;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * Binds this handler to Project2 objects whose exported document has the root tag ProjectConfig.
 */
@ExportableType(className=Project2.class, handlerType="Class", rootTag="ProjectConfig", generateCode=false)
public class ProjectConfigIxHandler extends _ProjectConfigIxHandler
{

    private static final NMProjectConstants.ProjectMemberInfo memberTags = new NMProjectConstants.ProjectMemberInfo();
    /**
     * Resource bundle used with the numbered message keys passed to WTException when the target
     * container is missing or of an unusable type.
     */
    private static final String RESOURCE = "wt.projmgmt.ix.ProjMgmtIxResource";
    public static final int TYPE_LEVEL = 1;
    public static final int OBJECT_LEVEL = 2;

    /**
     * Reads the three static settings once per class load; if the properties are absent, both
     * flags default to false and the codebase to null.
     */
    static
    {
        try {
            WTProperties wtProperties = WTProperties.getLocalProperties();
            // Gates the tracing output of the config-level methods; the member-import methods
            // consult NMImportProperties.VERBOSE instead.
            VERBOSE = wtProperties.getProperty("wt.projmgmt.ix.verbose", false);
            // Only matters in importValidPlan, where it must be true together with
            // isEPPInstalled() before old-format plans are rejected.
            IS_EPP_INSTALLED_PROP = wtProperties.getProperty("wt.epp.isInstalled", false);
            // isEPPInstalled builds its registry file path from this value.
            CODEBASE = wtProperties.getProperty("wt.codebase.location", null);
        }
        catch(Throwable t)
        {
            System.err.println("Error initializing " + wt.projmgmt.ix.DeliverableIxHandler.class.getName());
            t.printStackTrace(System.err);
            // Rethrowing keeps the class from loading with its static finals unset.
            throw new ExceptionInInitializerError(t);
        }
    }
    /**
     * Exports the project only when it is the exporter's source container: a fresh document is
     * built, filled by exportProjectConfig and handed to the exporter. Any failure, including the
     * container mismatch, reaches the caller as a WTException that names the object.
     */
    public void exportObject(Object object, Exporter exporter)
        throws wt.util.WTException
    {
        if(VERBOSE)
            System.out.println("=> ProjConfigIxHandler.exportObject: " + ((Project2)object).getName());
        try
        {
            // exportProjectConfig reads the project from the exporter rather than from this
            // argument, so the two must match or the wrong container would be written.
            if(!((Project2)object).equals(exporter.getSourceContainerRef().getReferencedContainer()))
                throw new WTRuntimeException("Cannot export Project2 unless it is the source container of the Exporter!");
            IxbDocument ixbdocument = IxbHelper.newIxbDocument();
            // The root tag matches the rootTag in the annotation and the tag that createObject
            // checks on import.
            exportProjectConfig(ixbdocument.createRootElement("ProjectConfig"), exporter);
            exporter.storeDocument(ixbdocument);
        }
        catch(Exception exception)
        {
            if(VERBOSE)
                System.out.println("   exportObject: could not export object = <" + object + ">");
            throw new WTException(exception, "exportObject: could not export object = <" + object + ">");
        }
        if(VERBOSE)
            System.out.println("   ProjConfigIxHandler.exportObject: " + ((Project2)object).getName());
    }

    /**
     * Writes, in this order: BaseProjectData, one projectMember per team role, OrgStructure, the
     * container's access rules, one projectPlan per plan and one ProjectEnumType per
     * enumerated-type restriction. The project comes from the exporter's source container, not
     * from the element.
     */
    public void exportProjectConfig(IxbElement element, Exporter exporter)
        throws wt.util.WTException
    {
        Project2 project = (Project2)exporter.getSourceContainerRef().getContainer();
        // The element passed here is already BaseProjectData, so exportProjectBaseInfo adds no
        // second nested element.
        exportProjectBaseInfo(project, element.addElement("BaseProjectData"), exporter);
        wt.inf.team.ContainerTeam team = wt.inf.team.ContainerTeamHelper.service.getContainerTeam(project);
        // Every role gets its own projectMember element, even one with no principals; the role
        // child is written first, followed by one principal reference per member.
        for(Role role : (Vector<Role>)team.getRoles())
        {
            IxbElement memElement = element.addElement("projectMember");
            wt.ixb.handlers.netmarkets.ProjectIXUtils.addRoleElem(memElement, role);
            List roleMembers = team.getAllPrincipalsForTarget(role);
            int count = roleMembers.size();
            for(int i = 0; i < count; i++)
            {
                WTPrincipalReference principal = (WTPrincipalReference)roleMembers.get(i);
                // Written through the same attribute handler that importProjectMember later uses
                // to resolve each principal.
                IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, principal, memElement, exporter);
            }

        }

        OrgStructureIXHandler.exportOrgStructure(element.addElement("OrgStructure"), false, exporter);
        // The rules are added under the root element itself rather than under a child of their
        // own.
        ExpImpForAccessControlRule.exportContainerRules(element, exporter);
        Enumeration planEnum = ProjMgmtIxUtils.getPlans(project);
        while(planEnum.hasMoreElements()) 
        {
            ProjectPlan plan = (ProjectPlan)planEnum.nextElement();
            IxbElement planElement = element.addElement("projectPlan");
            // A new plan handler is created for each plan, and each plan gets its own projectPlan
            // element.
            new ProjectPlanIxHandler().exportPlan(plan, planElement, exporter);
		}   
        
		QueryResult enumRestrictions = DynamicEnumerationHelper.getEnumeratedTypes(project, false);
        while (enumRestrictions.hasMoreElements()) 
        {
            FilteredDynamicEnumSet local = (FilteredDynamicEnumSet)enumRestrictions.nextElement();
            ProjectContainerEnumeratedTypeIXHandler.exportEnumType(local,
                    element.addElement("ProjectEnumType"), exporter);
		} 
    }

    /**
     * Applies the config entirely as side effects on the importer's target container and returns
     * null on every path. All steps share one transaction, so an exception in any of them rolls
     * back everything this call has done.
     */
    @Override
    public Object createObject(IxbElement ixbelement, Importer importer)
        throws wt.util.WTException
    {
        if(VERBOSE)
            System.out.println("=> ProjConfigIxHandler.createObject: " + ixbelement.getTag());
        MethodContext methodcontext = MethodContext.getContext();
        // When this key is present in the method context, the whole config is skipped before any
        // tag check or database work.
        if(methodcontext.get("IGNORE_626_CONFIG") != null)
        {
            if(VERBOSE)
                System.out.println("   createObject - OUT: ignore config");
            return null;
        }
        ProjMgmtIxUtils.checkTag(ixbelement, "ProjectConfig");
        // Any target that is not a Project2 is cast to PDMLinkProduct; project-only steps below
        // test project2 for null.
        WTContainer wtcontainer = importer.getTargetContainerRef().getReferencedContainer();
        Project2 project2 = null;
        PDMLinkProduct pdmlinkproduct = null;
         if(wtcontainer instanceof Project2)
             project2 = (Project2)wtcontainer;
         else
             pdmlinkproduct = (PDMLinkProduct)wtcontainer;
         if(project2 == null && pdmlinkproduct == null)
             throw new WTException(RESOURCE, "3", null);
        
        // The transaction is set to null after commit, so the finally block rolls back only when
        // something threw before commit.
        Transaction transaction = new Transaction();
        try {
            transaction.start();
            // For a program project that already has a team reference, the administrators group is
            // renamed PROGRAM MANAGER, given a localized description containing that role's
            // display name, and saved inside the transaction.
            if(project2 != null && project2.isProgram())
                try {
                    WTGroup wtgroup = project2.getAdministrators();
                    if(project2.getContainerTeamReference() != null)
                    {
                        wtgroup.setName("PROGRAM MANAGER");
                        Role programManager = Role.toRole("PROGRAM MANAGER");
                        wtgroup.setDescription(WTMessage.getLocalizedMessage("wt.inf.template.creator.creatorResource", "7", new Object[] {
                            programManager.getDisplay()
                        }));
                        PersistenceHelper.manager.save(wtgroup);
                    }
                }
                catch(WTPropertyVetoException wtpropertyvetoexception)
               {
                   // Only the veto's localized message is carried into the new exception; the
                   // original exception is not chained.
                   throw new WTException(wtpropertyvetoexception.getLocalizedMessage());
                }
            IxbElement child = ixbelement.getElement("BaseProjectData");
            // Products skip base data. The project returned here replaces project2 for the
            // remaining steps.
            if(child != null && project2 != null)
                project2 = ProjMgmtIxUtils.importBaseProjectInfo(project2, child, importer);
            // The shared team is imported whether or not canUpdateTeam allows it, while direct and
            // guest membership are imported only when it does.
            importSharedTeam(ixbelement, importer);
            if(wt.ixb.handlers.netmarkets.ProjectIXUtils.canUpdateTeam(importer))
            {
                importMembership(ixbelement, importer);
                importGuestMembers(ixbelement, importer);
            } 
            
            // The org structure is split around the access rules: domains and org groups are
            // imported before importAccessControlRules runs, ACL rules and folders after it.
            IxbElement orgStructure = ixbelement.getElement("OrgStructure");
            if(orgStructure != null)
            {
                OrgStructureIXHandler.importDomainStructure(orgStructure, importer);
                OrgStructureIXHandler.importOrgGroups(orgStructure, importer);
            } 
            importAccessControlRules(ixbelement, importer);
            if(orgStructure != null)
            {
                OrgStructureIXHandler.importACLRules(orgStructure, importer);
                OrgStructureIXHandler.importFolderStructure(orgStructure, importer);
            }
            // Each helper from here on does nothing when its tag is absent, so a minimal document
            // passes through them unchanged.
            importTemplateFilters(ixbelement, importer);
            importWorkflows(ixbelement, importer);
            importTypeBasedRules(ixbelement, importer);
            importSeedObjectRules(ixbelement, importer);
            importCreateFromRule(ixbelement, importer);
            importPreference(ixbelement, importer);
            importDocTemplates(ixbelement, importer);
            importTemplateDocs(ixbelement, importer);
            importShareMaps(ixbelement, importer);
            importSandboxBaseline(ixbelement, importer);
            importValidPlan(project2, ixbelement, importer);
            importProjectEnumType(ixbelement, importer);
            importForumTemplates(ixbelement, importer);
            importNotebookTemplates(ixbelement, importer);
            importForumSpec(ixbelement, importer);
            importNotebookSpec(ixbelement, importer);
            transaction.commit();
            transaction = null;
            if(VERBOSE)
                System.out.println("   createObject - OUT");
            return null;
        }
        finally {
            if(transaction != null)
                transaction.rollback();
        }
    }

    /**
     * Passes the SharedTeamDef element to the importer when present, and otherwise does nothing.
     */
    private void importSharedTeam(IxbElement ixbelement, Importer importer)
        throws wt.util.WTException
    {
        IxbElement child = ixbelement.getElement("SharedTeamDef");
        if(child != null)
            importer.importElement(child);
    }

    /**
     * Accepts two membership formats. If any projectMember elements exist, each one whose Role
     * child carries a roleType attribute goes to importProjectMember, and the others are skipped
     * silently. Only when there are none is the single ExportedRoleMemberMap element imported. For
     * example, a document with two projectMember elements and an ExportedRoleMemberMap imports
     * only the two members.
     */
    private void importMembership(IxbElement ixbelement, Importer importer)
        throws wt.util.WTException
    {
        Enumeration enumeration = ixbelement.getElements("projectMember");
        if(enumeration != null && enumeration.hasMoreElements()) {
            while (enumeration.hasMoreElements()) 
            {
                IxbElement child = (IxbElement)enumeration.nextElement();
                IxbElement roleElement = child.getElement("Role");
                String s = null;
                if(roleElement != null)
                    s = roleElement.getAttribute("roleType");
                if(s != null)
                    importProjectMember(child, importer);
            }
        } else {
            IxbElement roleMemberMap = ixbelement.getElement("ExportedRoleMemberMap");
            if(roleMemberMap != null)
                importer.importElement(roleMemberMap);
        }
    }

    /**
     * Imports the ExportedTemplateFiltering element when present.
     */
    private void importTemplateFilters(IxbElement ixbelement, Importer importer)
        throws wt.util.WTException
    {
        IxbElement child = ixbelement.getElement("ExportedTemplateFiltering");
        if(child != null)
            importer.importElement(child);
    }

    /**
     * Ensures that the role named in one projectMember element exists on the container team, then
     * adds the listed principals that are not yet members. Duplicates are detected against a
     * snapshot of the team's current role-principal maps taken at the start of the call.
     */
    private void importProjectMember(IxbElement ixbelement, Importer importer)
        throws wt.util.WTException
    {
        WTContainer wtcontainer = importer.getTargetContainerRef().getReferencedContainer();
        // Computed before the null check; instanceof is false for null, and the null case throws
        // on the next line anyway.
        boolean isProject = wtcontainer instanceof Project2;
        if(wtcontainer == null)
            throw new WTException(RESOURCE, "9", null);
        if(!ProjectIXUtils.canUpdateTeam(importer))
            return;
        if(NMImportProperties.VERBOSE)
            System.out.println("=> importProjectMember");
        MethodContext methodcontext = MethodContext.getContext();
        // The holder is reused across calls within the same method context, so roles and members
        // recorded by earlier projectMember elements accumulate in it.
        TeamExportHolder teamexportholder = (TeamExportHolder)methodcontext.get("TRANSACTION_CREATED_ROLES");
        if(teamexportholder == null)
            teamexportholder = new TeamExportHolder();
        try
        {
            ProjectIXUtils.checkTag(ixbelement, "projectMember");
            ContainerTeamManaged containerteammanaged = (ContainerTeamManaged)wtcontainer;
            // The team is fetched with the flag from ProjectIXUtils.modifySharedTeam(importer); a
            // null team ends the call with nothing changed.
            ContainerTeam containerteam = ContainerTeamHelper.service.getContainerTeam(containerteammanaged, ProjectIXUtils.modifySharedTeam(importer));
            if(containerteam == null)
                return;
            TeamExportHolder existingMembers = new TeamExportHolder();
            // The loop's update clause adds each map as it is read, so after the loop the holder
            // reflects every existing role and member of this team.
            for(Enumeration enumeration = ContainerTeamHelper.service.findRolePrincipalMap(null, null, containerteam); enumeration.hasMoreElements(); existingMembers.addRoleMemberMap((RolePrincipalMap)enumeration.nextElement()));
            IxbElement child = ixbelement.getElement("Role");
            IxbElement ixbelement2 = null;
            boolean flag1 = false;
            if(child != null)
            {
                Role role = ProjectIXUtils.getRole(child, wtcontainer);
                if(NMImportProperties.VERBOSE)
                    System.out.println("   role = " + role);
                if(role != null)
                {
                    if(true)
                    {
                        if(NMImportProperties.VERBOSE)
                            System.out.println("   adding role: " + role.toString());
                        // A role with no principal is added only when it is missing; the team is
                        // saved after this check either way.
                        if(!existingMembers.hasRole(role))
                        {
                            containerteam.addPrincipal(role, null);
                            existingMembers.addRole(role);
                            teamexportholder.addRole(role);
                        }
                        containerteam = (ContainerTeam)PersistenceHelper.manager.save(containerteam);
                    }
                    Enumeration principalElements = ixbelement.getElements("WTPrincipalReference");
                    if(NMImportProperties.VERBOSE)
                        System.out.println("   WTPrincipalReference, has elements = " + principalElements.hasMoreElements());
                    ArrayList principals = new ArrayList();
                    ArrayList principalRefs = new ArrayList();
                    while (principalElements.hasMoreElements()) 
                    {
                        IxbElement principalElement = (IxbElement)principalElements.nextElement();
                        WTPrincipalReference wtprincipalreference = (WTPrincipalReference)IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, null, principalElement, importer);
                        // Unresolved principals are reported on standard output regardless of the
                        // verbose flag and then skipped.
                        if(wtprincipalreference == null) {
                        	System.out.println("principal \"" + principalElement.getValue("name") + "\" does not exist!");
                        	continue;
                        }
                        WTPrincipal principal = wtprincipalreference.getPrincipal();
                        // Users without an e-mail address are not added to project teams
                        if (principal instanceof WTUser && isProject) {
                    		String principalEmail = ((WTUser)principal).getEMail();
                    		if(principalEmail == null || principalEmail.trim().isEmpty()) {
                    			System.out.println("Skipping principal \"" + principalElement.getValue("name") + "\" with no email!");
                            	continue;
                    		}
                    	}
                        if(NMImportProperties.VERBOSE)
                            System.out.println("   adding roleMember map entry: principal = " + principal.getName() + ", role = " + role.toString());
                        // Principals already holding this role are skipped, so importing the same
                        // document twice adds no duplicate memberships.
                        if(existingMembers.roleHasMember(role, wtprincipalreference))
                            continue;
                        principals.add(principal);
                        principalRefs.add(wtprincipalreference);
                    }
                    // Called once per element with every collected principal, even when the list
                    // is empty.
                    ContainerTeamHelper.service.addMembers(containerteam, role, principals);
                    existingMembers.addMembersToRole(role, principalRefs);
                    // Both holders record the new members, so the shared holder in the method
                    // context reflects what this import added.
                    teamexportholder.addMembersToRole(role, principalRefs);
                } else
                {
                    // A role that cannot be resolved drops every principal listed under it.
                    if(NMImportProperties.VERBOSE)
                        System.out.println(" No role or invalid role specified, principals cannot be added to empty role hence returning doing nothing ");
                    return;
                }
            } else
            {
                if(NMImportProperties.VERBOSE)
                    System.out.println(" No role or invalid role specified, principals cannot be added to empty role hence returning doing nothing ");
                return;
            }
        }
        finally
        {
            // Runs on every exit, including early returns and exceptions, so the holder is always
            // stored back in the method context.
            methodcontext.put("TRANSACTION_CREATED_ROLES", teamexportholder);
        }
    }

    /**
     * Adds the principals under ExportedGuestMembers to the container team as guests in a single
     * service call. Unresolved references and null principals are skipped silently, and no e-mail
     * rule applies, unlike project members.
     */
    public void importGuestMembers(IxbElement ixbelement, Importer importer)
        throws wt.util.WTException
    {
        WTContainer wtcontainer = importer.getTargetContainerRef().getReferencedContainer();
        if(wtcontainer == null)
            throw new WTException(RESOURCE, "9", null);
        if(!ProjectIXUtils.canUpdateTeam(importer))
            return;
        IxbElement child = ixbelement.getElement("ExportedGuestMembers");
        if(child != null)
        {
            MethodContext methodcontext = MethodContext.getContext();
            // This flag stays in the method context after the method returns, so later code in the
            // same context also sees it.
            methodcontext.put(WTContainerHelper.EXTENDABLE_CONTAINER, Boolean.valueOf(true));
            if(NMImportProperties.VERBOSE)
                System.out.println("=> importGuestMembers");
            ProjectIXUtils.checkTag(child, "ExportedGuestMembers");
            ContainerTeamManaged containerteammanaged = (ContainerTeamManaged)wtcontainer;
            ContainerTeam containerteam = ContainerTeamHelper.service.getContainerTeam(containerteammanaged, ProjectIXUtils.modifySharedTeam(importer));
            if(containerteam == null)
                return;
            // Each reference is resolved with the same attribute handler that export used to write
            // team members.
            Enumeration enumeration = child.getElements("WTPrincipalReference");
            if(NMImportProperties.VERBOSE)
                System.out.println("   WTPrincipalReference, has elements = " + enumeration.hasMoreElements());
            ArrayList principals = new ArrayList();
            while (enumeration.hasMoreElements()) 
            {
                IxbElement principalElement = (IxbElement)enumeration.nextElement();
                WTPrincipalReference wtprincipalreference = (WTPrincipalReference)IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, null, principalElement, importer);
                if(wtprincipalreference == null)
                    continue;
                WTPrincipal principal = wtprincipalreference.getPrincipal();
                if(principal == null)
                    continue;
                principals.add(principal);
            }
            ContainerTeamHelper.service.addGuestMembers(containerteam, principals);
        }
    }

    /**
     * Imports every NmLoader element, in document order.
     */
    private void importWorkflows(IxbElement ixbelement, Importer importer)
        throws wt.util.WTException
    {
        Enumeration enumeration = ixbelement.getElements("NmLoader");
        if(enumeration != null)
        {
            while(enumeration.hasMoreElements()) 
            {
                IxbElement child = (IxbElement)enumeration.nextElement();
                importer.importElement(child);
            }
        }
    }

    /**
     * Imports every TypeBasedRule element, in document order.
     */
    private void importTypeBasedRules(IxbElement ixbelement, Importer importer)
        throws wt.util.WTException
    {
        Enumeration enumeration = ixbelement.getElements("TypeBasedRule");
        if(enumeration != null)
        {
            while(enumeration.hasMoreElements()) 
            {
                IxbElement child = (IxbElement)enumeration.nextElement();
                importer.importElement(child);
            }
        }
    }

    /**
     * Imports every SeedObjectRuleSet element, in document order.
     */
    private void importSeedObjectRules(IxbElement ixbelement, Importer importer)
        throws wt.util.WTException
    {
        Enumeration enumeration = ixbelement.getElements("SeedObjectRuleSet");
        if(enumeration != null)
        {
            while(enumeration.hasMoreElements()) 
            {
                IxbElement child = (IxbElement)enumeration.nextElement();
                importer.importElement(child);
            }
        }
    }

    /**
     * Imports every createFromRule element, tracing each one when verbose is set.
     */
    private void importCreateFromRule(IxbElement ixbelement, Importer importer)
        throws wt.util.WTException
    {
        Enumeration enumeration = ixbelement.getElements("createFromRule");
        if(enumeration != null)
        {
            while(enumeration.hasMoreElements()) 
            {
                IxbElement child = (IxbElement)enumeration.nextElement();
                if(VERBOSE)
                    System.out.println("Create from rule: " + child);
                importer.importElement(child);
            }
        }
    }

    /**
     * Imports the sandboxBaseline element when present.
     */
    private void importSandboxBaseline(IxbElement ixbelement, Importer importer)
        throws wt.util.WTException
    {
        if(VERBOSE)
            System.out.println("=> ProjConfigIxHandler.importSandboxBaseline");
        IxbElement child = ixbelement.getElement("sandboxBaseline");
        if(child != null)
            importer.importElement(child);
        if(VERBOSE)
            System.out.println("   importSandboxBaseline - OUT");
    }

    /**
     * Imports the shareMapSet element when present.
     */
    private void importShareMaps(IxbElement ixbelement, Importer importer)
        throws wt.util.WTException
    {
        if(VERBOSE)
            System.out.println("=> ProjConfigIxHandler.importShareMaps");
        IxbElement child = ixbelement.getElement("shareMapSet");
        if(child != null)
            importer.importElement(child);
        if(VERBOSE)
            System.out.println("   importShareMaps - OUT");
    }

    /**
     * Imports every DocumentTemplate element, in document order.
     */
    private void importDocTemplates(IxbElement ixbelement, Importer importer)
        throws wt.util.WTException
    {
        if(VERBOSE)
            System.out.println("=> importDocTemplates");
        Enumeration enumeration = ixbelement.getElements("DocumentTemplate");
        if(enumeration != null)
        {
            while(enumeration.hasMoreElements()) 
            {
                IxbElement child = (IxbElement)enumeration.nextElement();
                importer.importElement(child);
            }
        }
        if(VERBOSE)
            System.out.println("   importDocTemplates - OUT");
    }

    /**
     * Imports every PreferenceInstance element, in document order.
     */
    private void importPreference(IxbElement ixbelement, Importer importer)
        throws wt.util.WTException
    {
        if(VERBOSE)
            System.out.println("=> importPreferences");
        Enumeration enumeration = ixbelement.getElements("PreferenceInstance");
        if(enumeration != null)
        {
            while(enumeration.hasMoreElements()) 
            {
                IxbElement child = (IxbElement)enumeration.nextElement();
                importer.importElement(child);
            }
        }
        if(VERBOSE)
            System.out.println("=> importPreferences - OUT");
    }

    /**
     * Imports TemplateDocument elements, deduplicated by document number and limited to folder
     * paths that begin with the text /Default.
     */
    private void importTemplateDocs(IxbElement ixbelement, Importer importer)
        throws wt.util.WTException
    {
        if(VERBOSE)
            System.out.println("=> importTemplateDocs");
        Enumeration enumeration = ixbelement.getElements("TemplateDocument");
        Vector vector = new Vector();
        if(enumeration != null)
        {
            while(enumeration.hasMoreElements()) 
            {
                IxbElement child = (IxbElement)enumeration.nextElement();
                // For example, with numbers A, A, B and paths /Default/x, /Default/y, /Other, only
                // the first A is imported. B is rejected and not recorded, so a later B under
                // /Default would still be imported. All documents without a number share the empty
                // string, so only the first of them gets in.
                String number = getNumber(child);
                String folderPath = getFolderPath(child);
                // Only the first document of each number located under /Default is imported
                if(!vector.contains(number) && folderPath != null && folderPath.indexOf("/Default") == 0)
                {
                    importer.importElement(child);
                    vector.add(number);
                }
            }
        }
        if(VERBOSE)
            System.out.println("   importTemplateDocs - OUT");
    }

    /**
     * Returns the number value of the nested WTDocument, or the empty string when the element, its
     * WTDocument child or the number child is missing.
     */
    private String getNumber(IxbElement ixbelement)
        throws wt.util.WTException
    {
        String s = "";
        IxbElement child = null;
        IxbElement numberElement = null;
        if(ixbelement != null)
        {
            child = ixbelement.getElement("WTDocument");
        }
        if(child != null)
        {
            numberElement = child.getElement("number");
        }
        if(numberElement != null)
            s = numberElement.getValue();
        return s;
    }

    /**
     * Returns the folderPath value of the nested WTDocument, or the empty string when there is no
     * WTDocument child; importTemplateDocs also null-checks the result.
     */
    private String getFolderPath(IxbElement ixbelement)
        throws wt.util.WTException
    {
        String s = "";
        IxbElement child = null;
        IxbElement ixbelement2 = null;
        if(ixbelement != null)
        {
            child = ixbelement.getElement("WTDocument");
        }
        if(child != null)
        {
            s = child.getValue("folderPath");
        }
        return s;
    }

    /**
     * Imports every old-format projectPlan element; importValidPlan uses it as the fallback when
     * no plan elements exist.
     */
    private void importProjectPlan(IxbElement ixbelement, Importer importer)
        throws WTException
    {
        for (Enumeration plans = ixbelement.getElements("projectPlan");plans != null && plans.hasMoreElements();) {
			IxbElement planElement = (IxbElement)plans.nextElement();
			importer.importElement(planElement);
		}
	}	
		
    private void importPlan(Project2 project, IxbElement ixbelement, Importer importer)
    	throws WTException 
    {
		Enumeration plans = ixbelement.getElements("plan");
		boolean foundPlan = false;
		if (plans != null) 
		{
			while(plans.hasMoreElements()) 
			{
				foundPlan = true;
				IxbElement planElement = (IxbElement)plans.nextElement();
				importer.importElement(planElement);
			}
			if (!foundPlan)
			{
				ProjectManagementClassProxy.createPlan(project.getName(), WTContainerRef.newWTContainerRef(project), ObjectReference.newObjectReference(project));
			}
		}
	}

    /**
     * Chooses which plan format to import. When EPP is detected and the property is set, any
     * projectPlan element throws, which rolls back the whole createObject transaction. Otherwise
     * every plan element is imported, and projectPlan elements are used only when there are no
     * plan elements. For example, without EPP a document holding both formats imports only its
     * plan elements.
     */
    private void importValidPlan(Project2 project, IxbElement ixbelement, Importer importer)
    	throws WTException 
    {	
		boolean oldPlan = false;

		// Old-format project plans are rejected when EPP is installed
		if (isEPPInstalled() && IS_EPP_INSTALLED_PROP)
		{
			// The loop only sets the flag and consumes the enumeration; nothing is imported here.
			for (Enumeration oldPlans = ixbelement.getElements("projectPlan");oldPlans != null && oldPlans.hasMoreElements();)
			{
				oldPlan = true;
				oldPlans.nextElement();
			}
		}
			
		if(oldPlan)
		{
			if ( VERBOSE ) 
					System.out.println("Can not create project with old  plan ");
			throw new WTException("Can not create project with old plan");
			}

		Enumeration plans = ixbelement.getElements("plan");
		boolean foundPlan = false;
		if (plans != null) 
		{
			while(plans.hasMoreElements()) 
			{
				foundPlan = true;
				IxbElement planElement = (IxbElement)plans.nextElement();
				importer.importElement(planElement);
			}
		}	
			// Reached whenever no plan element was seen, including when getElements returned null.
			if (!foundPlan)
			{
				importProjectPlan(ixbelement, importer);
			}	
						
	}
	
	private static final String CODEBASE;	
	private static final boolean IS_EPP_INSTALLED_PROP;
	
    /**
     * Returns true only when the file <codebase>/instreg/epp.ia exists and can be read as an
     * InstalledAssembly without an IAException. Other exceptions from the constructor propagate to
     * the caller.
     */
    public static boolean isEPPInstalled() {
		boolean isEPPInstalled = false;
		File ia = null;
		StringBuffer sb = new StringBuffer(CODEBASE);
		sb.append(File.separator).append("instreg");
		sb.append(File.separator).append("epp.ia");
		String eppIA = sb.toString();
		ia = new File(eppIA);
		if(!ia.exists())
			return isEPPInstalled;
		try {
			InstalledAssembly epp = new InstalledAssembly(ia);
			if(epp == null)
				return isEPPInstalled;
		} catch (IAException e) {
			return isEPPInstalled;
		}
		isEPPInstalled = true;
		return isEPPInstalled;
	}	
	
    /**
     * Imports every AccessControlRule child of the root element; createObject calls it between the
     * two halves of the org-structure import.
     */
    private void importAccessControlRules(IxbElement ixbelement, Importer importer)
        throws wt.util.WTException
    {
        Enumeration enumeration = ixbelement.getElements("AccessControlRule");
        if(enumeration != null)
        {
            while(enumeration.hasMoreElements()) 
            {
                IxbElement child = (IxbElement)enumeration.nextElement();
                importer.importElement(child);
            }
        }
    }

    /**
     * Imports every ProjectEnumType element, the same tag that exportProjectConfig writes for each
     * restriction.
     */
    private void importProjectEnumType(IxbElement ixbelement, Importer importer)
        throws wt.util.WTException
    {
        Enumeration enumeration = ixbelement.getElements("ProjectEnumType");
        if(enumeration != null)
        {
            while(enumeration.hasMoreElements()) 
            {
                IxbElement child = (IxbElement)enumeration.nextElement();
                importer.importElement(child);
            }
        }
    }

    /**
     * Imports every DiscussionForumTemplate element, in document order.
     */
    private void importForumTemplates(IxbElement ixbelement, Importer importer)
	    throws wt.util.WTException
    {
	    Enumeration enumeration = ixbelement.getElements("DiscussionForumTemplate");
	    if(enumeration != null && enumeration.hasMoreElements())
        {
		    while(enumeration.hasMoreElements()) 
		    {
			    IxbElement child = (IxbElement)enumeration.nextElement();
			    importer.importElement(child);
            }
        }
    }
    
    /**
     * Imports a single NotebookTemplate element when present.
     */
    private void importNotebookTemplates(IxbElement ixbelement, Importer importer)
	throws wt.util.WTException
	{
	    IxbElement child = ixbelement.getElement("NotebookTemplate");
	    if(child != null)
	    {
		    importer.importElement(child);
	    }
	}

	/**
	 * Imports the ForumSpec element when present.
	 */
	private void importForumSpec(IxbElement ixbelement,
			Importer importer) throws WTException 
	{
		IxbElement child = ixbelement.getElement("ForumSpec");
		if(child != null)
		{
			importer.importElement(child);
		}
	}
	
	/**
	 * Imports the NotebookSpec element when present.
	 */
	private void importNotebookSpec(IxbElement ixbelement, Importer importer) throws WTException 
	{
	    IxbElement child = ixbelement.getElement("NotebookSpec");
	    if(child != null)
	    {
		    importer.importElement(child);
	    }
	}


    /**
     * The same priority is returned for every element.
     */
    public int getImportPriority()
        throws wt.util.WTException
    {
        return 42;
    }

    /**
     * Reports no existing match for any element.
     */
    public Object findAmongExistingObjectsInternal(IxbElement ixbelement, Importer importer)
		throws wt.util.WTException
    {
        return null;
    }

    /**
     * Accepts either the ProjectConfig root, under which a BaseProjectData child is added, or a
     * BaseProjectData element itself; any other tag fails the check. The category is always
     * written, while business unit and location are written only when non-null.
     */
    public static void exportProjectBaseInfo(Project2 project2, IxbElement ixbelement, Exporter exporter)
        throws wt.util.WTException
    {
        if(ixbelement.getTag().equals("ProjectConfig"))
            ixbelement = ixbelement.addElement("BaseProjectData");
        ProjMgmtIxUtils.checkTag(ixbelement, "BaseProjectData");
        // The project's category must be non-null, since toString is called on it directly.
        ixbelement.addElement("projectCategory").addAttribute("category", project2.getCategory().toString());
        String bUnit = project2.getBusinessUnit();
        String bLoc = project2.getBusinessLocation();
        if(bUnit != null)
           ixbelement.addValue("businessUnit", bUnit);
        // The business location is stored under the tag site, not under its own property name.
        if(bLoc != null) 
           ixbelement.addValue("site", bLoc);
    }

    private static final String DEFAULT = "/Default";
    private static final boolean VERBOSE;
    private static final NMProjectConstants.TemplateDocInfo docTags = new NMProjectConstants.TemplateDocInfo();
    private static final NMProjectConstants.PreferenceInstanceInfo preferenceTags = new NMProjectConstants.PreferenceInstanceInfo();

}
