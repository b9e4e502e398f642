/*
 * Moves the role membership of a product or project team in and out of the IX import/export
 * framework. On export, the static exportProductMember writes one role element into a
 * caller-supplied element, followed by a memberUserId value for each user principal in that role.
 * On import, createObject hands the element to importProjectMember, which reads the importer's
 * target container and loads the team's existing role maps into a TeamExportHolder. It then adds
 * the role if it is new, and adds any imported principals that are not already members. Roles and
 * members added during import are also collected in a holder kept in the MethodContext under
 * "TRANSACTION_CREATED_ROLES", so later calls in the same context keep adding to it.
 */
package wt.pdmlink;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.ixb.handlers.netmarkets.NMImportProperties;
import wt.ixb.handlers.netmarkets.NMProjectConstants;
import wt.ixb.handlers.netmarkets.ProjectIXUtils;
import wt.ixb.handlers.netmarkets.TeamExportHolder;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.msproject.Utils;
import wt.team.RolePrincipalMap;
import wt.util.WTException;

public class PDMProductMembershipIXHandler extends ClassExporterImporterTemplate
{
        private static final String _rb = "wt.ixb.handlers.netmarkets.NMIxResources";
	private static final NMProjectConstants.ProjectMemberInfo memberTags = new NMProjectConstants.ProjectMemberInfo();
	public PDMProductMembershipIXHandler()
	{
	}

        /**
         * Throws unconditionally, with the object's class name as the message argument for key "0"
         * of the bundle in _rb; membership export goes through the static exportProductMember
         * instead.
         */
        public void exportObject(Object obj, Exporter exporter)
            throws WTException
        {
            Object args[] = {
                obj.getClass().getName()
            };
            throw new WTException(_rb, "0", args);
        }

	/**
	 *  Method used for exporting project roles & members
	 *  role definition, role assignments, and user definitions
	 *
	 *  This method does not create an IXB compatible Marshalled
	 *  element. The calling methods are conforming to IXB, and
	 *  so parameters are used to provide a passed element
	 */
	static public void exportProductMember(ContainerTeamManaged containerArg, Role rle, IxbElement unmarshContainerElement, Exporter exporter) throws WTException
	{
		//Add role
		ProjectIXUtils.addRoleElem(unmarshContainerElement, rle);
		// Get principals for given role
		List principals = ContainerTeamHelper.service.getContainerTeam(containerArg).getAllPrincipalsForTarget(rle);
                
                principals.size();
		// Only principals that are WTUser instances produce output; any other kind of principal in
		// the role is passed over without writing anything.
		for (int i=0;i < principals.size(); i++)
                {
                     WTPrincipalReference prec=(WTPrincipalReference) principals.get(i);
                     // The reference is inflated before getPrincipal is read, so the user's name,
                     // DN, email and full name can be taken from the returned principal.
                     prec.inflate(); //inflate
                     WTPrincipal princ= prec.getPrincipal();

                     if (princ instanceof WTUser)
                     {
                         // write user info
                        //very important, principal tag is a key tag!!!do not change please
                        IxbElement memberElup = unmarshContainerElement.addValue( "memberUserId",princ.getName());

                             // Each attribute is written only when its value is non-null, so a
                             // user with no DN, email or full name still gets a memberUserId value
                             // with fewer attributes.
                             String strdn= ((WTUser)princ).getDn();
                             if(strdn!=null)
                             {
                               //add dn name here
                               memberElup.addAttribute( "dn_Name",strdn);
                             }

                             String email= ((WTUser)princ).getEMail();
                             if(email!=null)
                             {
                               memberElup.addAttribute( "userEmail",email);
                             }


                             // The email variable is reused here to hold the full name, which is
                             // written as the userName attribute.
                             email= ((WTUser)princ).getFullName();
                             if(email!=null)
                             {
                               memberElup.addAttribute( "userName",email);
                             }
                     }

                }
	}

        /**
         * Always returns null; the import works only through its side effects on the target
         * container's team.
         */
        public Object createObject(IxbElement ins, Importer importer) throws WTException {
            if(NMImportProperties.VERBOSE) System.out.println("=> PDMProductMembershipIXHandler.createObject - Start");
                importProjectMember(ins, importer);
                if(NMImportProperties.VERBOSE) System.out.println("=> PDMProductMembershipIXHandler.createObject - End");
            return null;
        }

        private void importProjectMember(IxbElement projmemElem, Importer importer) throws WTException
        {
            WTContainerRef containerRef = importer.getTargetContainerRef();
            WTContainer wtcontainer = containerRef.getReferencedContainer();

            WTPrincipalReference wtprincref=null;
            Role role = null;

            Project2 project=null;
            PDMLinkProduct product=null;

            boolean impPDMProject=false;

            // A container that is not a Project2 is cast to PDMLinkProduct; casting null does not
            // throw, so a null container still reaches the explicit check below. impPDMProject is
            // true only for projects, and it turns on the email check later on.
            if(wtcontainer instanceof Project2 )
            {
               project = (Project2)wtcontainer;
               impPDMProject=true;
            }
            else
            {
                product = (PDMLinkProduct)wtcontainer;
            }

            if (wtcontainer == null)
                throw new WTException("No Container Specified");
            
            // Returns before the try block, so when the team may not be updated, the MethodContext
            // entry is neither created nor refreshed.
            if (!ProjectIXUtils.canUpdateTeam(importer)) return;
            
            if(NMImportProperties.VERBOSE) System.out.println("=> importProjectMember");
            TeamExportHolder roleHolder;
            // The holder is shared across every member element imported within the same method
            // context; the first call starts an empty one.
            TeamExportHolder createdRoles = (TeamExportHolder) MethodContext.getContext().get("TRANSACTION_CREATED_ROLES");
                
            if(createdRoles == null)	
                createdRoles = new TeamExportHolder();
            
            try{
		ProjectIXUtils.checkTag(projmemElem, "projectMember");
		ContainerTeam containerTeam = ContainerTeamHelper.service.getContainerTeam((ContainerTeamManaged) wtcontainer, ProjectIXUtils.modifySharedTeam(importer));
                // role is still null at this point, so this returns only when no container team
                // was found; the finally block still stores createdRoles.
                if(containerTeam==null && role==null)
                       return;

                roleHolder = new TeamExportHolder();
                // Existing role-to-principal maps are loaded into roleHolder, so the checks below
                // can skip roles and members the team already has.
                Enumeration existingMembers = ContainerTeamHelper.service.findRolePrincipalMap(null, null, containerTeam);
                while(existingMembers.hasMoreElements()) {
                    RolePrincipalMap map = (RolePrincipalMap) existingMembers.nextElement();
                    roleHolder.addRoleMemberMap(map);
                }
                // 	only add role members if found role or importing role

                IxbElement elRole=projmemElem.getElement( "Role");

                Role newrole=null;
                boolean addRole=false;

		// If there is no Role element, or getRole cannot resolve it, role stays null and the else
		// branch returns without adding anyone.
		if (elRole != null )
                {
                     newrole=ProjectIXUtils.getRole(elRole, wtcontainer);
                     if(NMImportProperties.VERBOSE) System.out.println("   role = " + newrole);
                     if (newrole != null)
                     {
                         role=newrole;
                         addRole=true;
                     }
                }

                if( role!=null)
                {
                    if(addRole)
                    {
                       if(NMImportProperties.VERBOSE) System.out.println("   adding role: " + role.toString());
                       // A new role is added to the team with a null principal and recorded in
                       // both holders; the team is saved whenever a role element resolved, even if
                       // the role already existed.
                       if (!roleHolder.hasRole(role))
                       {
                            containerTeam.addPrincipal(role, null);
                            roleHolder.addRole(role);
                            createdRoles.addRole(role);
                       }
                       containerTeam = (ContainerTeam) PersistenceHelper.manager.save(containerTeam);
                    }
                    // it adds the principals to wtcontainer

                    Enumeration principals = projmemElem.getElements( "WTPrincipalReference");
                    if(NMImportProperties.VERBOSE) System.out.println("   WTPrincipalReference, has elements = " + principals.hasMoreElements());
                    List toAdd    = new ArrayList();
                    List persRefToAdd = new ArrayList();
                    while (principals.hasMoreElements())
                    {
                        IxbElement insElem = (IxbElement) principals.nextElement();
                        // Each WTPrincipalReference element is resolved through the attribute
                        // importer; a null result is reported on stdout and the element is
                        // skipped.
                        wtprincref = (WTPrincipalReference) IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, null, insElem, importer);
                        if(wtprincref == null)
                        {
                            System.out.println("principal \""+insElem.getValue("name")+"\" does not exist!");
                        }
                        else
                        {
                            WTPrincipal ppal=wtprincref.getPrincipal();

                            // For project containers only, users whose email is null or blank
                            // after trimming (for example "  ") are skipped; products accept users
                            // without an email.
                            if( impPDMProject && (ppal instanceof wt.org.WTUser))
                            {
                                String email=((WTUser)ppal).getEMail();

                                if(email==null || email.trim().isEmpty())
                                {
                                    System.out.println("Skipping principal \""+insElem.getValue("name")+"\" with no email!");
                                    continue;
                                }
                            }

                            if(NMImportProperties.VERBOSE) System.out.println("   adding roleMember map entry: principal = " + ppal.getName() + ", role = " +  role.toString());
                            // roleHolder is updated only after the loop, so this check is against
                            // members present before this element was read, not against earlier
                            // entries in toAdd.
                            if (!roleHolder.roleHasMember(role, wtprincref)) {



                                toAdd.add(ppal);
                                persRefToAdd.add(wtprincref);


                            }
                        }
                    }
                    // All collected principals are added in one call, and then the same references
                    // are recorded in both the local holder and the shared createdRoles holder.
                    ContainerTeamHelper.service.addMembers(containerTeam, role, toAdd);
                    roleHolder.addMembersToRole(role, persRefToAdd);
                    createdRoles.addMembersToRole(role, persRefToAdd);
                    
                }
                else
                {
                    if(NMImportProperties.VERBOSE) System.out.println(" No role or invalid role specified, principals cannot be added to empty role hence returning doing nothing ");
                    return;
                }
            }
            finally{
                // Runs on every path through the try block, including exceptions, so later calls
                // see the roles and members added up to that point.
                MethodContext.getContext().put("TRANSACTION_CREATED_ROLES", createdRoles);
            }
        }

        /**
         * Pairs a resolved user with a flag that is true when the user was obtained from the name
         * and email attributes rather than found by DN or principal name.
         */
        private class EmailUser {
            boolean emailUser;
            WTUser user;
            EmailUser(WTUser user, boolean emailUser) {
                this.emailUser = emailUser;
                this.user = user;
            }
        }
        /**
         * Lookup order: by dn_Name when present; otherwise by the element's value as a principal
         * name. If dn_Name is present but no user matches it, the name lookup is skipped and the
         * email path is used. With no user and no userEmail, the method returns null.
         */
        private EmailUser getUserFromTag(IxbElement user, WTContainerRef wtcontainerref) throws WTException {
            boolean emailUser = false;
            WTUser wtuser = null;
            ProjectIXUtils.checkTag(user, "memberUserId");
            String dn = user.getAttribute("dn_Name");
            
            if(dn != null)
                wtuser = ProjectIXUtils.getUserByDN(dn);
            if(wtuser == null && dn == null) {
                String principalName = user.getValue();
                if(principalName != null)
                    wtuser = (WTUser)ProjectIXUtils.getPrincipalByName(wtcontainerref, principalName);
            }
            
            if (wtuser == null) {
                String fullName = user.getAttribute("userName");
                String email = user.getAttribute("userEmail");
                if (email == null)
                    return null;
                
                // Utils.getUser is given the userName attribute, which may be null, together with
                // the email; the result is marked as an email user.
                wtuser = Utils.getUser(fullName, email);
                emailUser=true;
            }
            
            // A user that is not yet persistent is inflated through the organization services
            // before being wrapped.
            if (!PersistenceHelper.isPersistent(wtuser))
            {
                wtuser = (WTUser) OrganizationServicesHelper.manager.inflate(wtuser);
            }
            return new EmailUser(wtuser, emailUser);
        }
        /**
         * Returns the object unchanged; nothing is stored here, because createObject already
         * applied its changes to the team.
         */
        public Object storeObject(Object obj, IxbElement unmarshellElementDef, Importer importer) throws WTException {
            return obj;
        }

        /**
         * Always returns null, so the framework never matches a member element to an existing
         * object.
         */
        public Object findAmongExistingObjectsInternal(
                IxbElement unmarshellElementDef,
                Importer importer)
        throws WTException {
            return null;
        }

        public int getImportPriority() throws WTException {
            return 42;
        }

        /**
         * Builds a holder that contains every role of the container's team together with all
         * principals returned for each role. An empty role list yields an empty holder.
         */
        public static TeamExportHolder getTeamHolder(ContainerTeamManaged containerTeamManaged) throws WTException {
                ContainerTeam containerTeam = ContainerTeamHelper.service.getContainerTeam(containerTeamManaged);
                TeamExportHolder roleHolder = new TeamExportHolder();
                List roleList = containerTeam.getRoles();
                int size = roleList.size();
                for (int i=0; i<size; i++) {
                    Role rle = (Role) roleList.get(i);
                    roleHolder.addMembersToRole(rle, containerTeam.getAllPrincipalsForTarget(rle));
                }

                return roleHolder;
        }
}
