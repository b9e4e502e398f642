/*
 * Loads a Project2 container from load-file rows in steps that share one cached project.
 * createProject2Begin builds, templates, persists and caches the project and opens an IBA
 * container; addUserToRole puts users on that project's team; createProject2End attaches the
 * collected IBA values, resaves the project and clears the cache. Begin must run first. Each step
 * prints a message and returns false on failure, and both create steps roll back their own
 * transaction unless it was committed.
 */
package wt.projmgmt.admin;

import java.beans.PropertyVetoException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.iba.value.service.LoadValue;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerTemplate;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.template.ContainerTemplateHelper;
import wt.inf.template.WTContainerTemplateMaster;
import wt.load.LoadServerHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.project.Role;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;

public class LoadProject2
{
   private static final String RESOURCE = "wt.lifecycle.lifecycleResource";
   private static final String CLASSNAME = LoadProject2.class.getName();
   private static Logger logger = LogR.getLogger(CLASSNAME);
   /**
    * Cache key under which Begin stores the new project and from which addUserToRole and End read
    * it; End removes it.
    */
   private static String CACHE_CURRENTPROJECT = "LoadProject2 Cache Project";
   private static final String PROJECTLOADER_INVOCATION = "ProjectLoaderInvocation";   
   
   
   /**
    * Returns true only after the project is saved, cached and committed; a missing organization
    * container, an unknown template name or a caught exception returns false.
    */
   public static boolean createProject2Begin(Hashtable values, Hashtable defaults, Vector resultVector)
   {
      logger.debug("\n+++Beginning createProject2Begin");
      Transaction tr = new Transaction();   
      try 
      {
            tr.start();               

         String s = null;
         OrgContainer orgcontainer = null;
         // With no target container in the row or defaults, the project falls back to the
         // organization container of the session principal's organization.
         WTContainerRef containerRef = LoadServerHelper.getTargetContainer(values,defaults);
       
         if(containerRef == null)
         {
            WTOrganization organization = OrganizationServicesHelper.manager.getOrganization(SessionHelper.manager.getPrincipal());
            
            orgcontainer = WTContainerHelper.service.getOrgContainer(organization);
            containerRef = WTContainerRef.newWTContainerRef(orgcontainer);
         }
         else 
         {
            // A supplied target container must be an OrgContainer, or this cast throws.
            orgcontainer = (OrgContainer)containerRef.getReferencedContainer();
         }
         
         if ( orgcontainer == null )
         {
            logger.debug("   ~~~Organization Contrainer is not obtained.");
            return false;
         }   
            
            
         // Display Name
         String name = getString("name",values,defaults,1);
         
         //Description
         String description = getString("description",values,defaults,1);  
         
         //Container Template
         String sTemplate = getString("template",values,defaults,1);
         
         // Nothing is persisted until the create call below, so every setting made here goes into
         // the initial create.
         Project2 newone = Project2.newProject2();
         newone.setContainer(orgcontainer);
         newone.setCreator((WTUser)SessionHelper.getPrincipal());
         newone.setDescription(description);
         newone.setName(name);
         WTContainerHelper.setBusinessNamespace(newone, true);
         newone.setInheritedDomain(false);
         newone.setSharingEnabled(true);
         newone.setSharedDocumentsAndFoldersAllowed(false);       
         newone.setPseudoType(1);         
         WTContainerHelper.setPrivateAccess(newone, true);
                               
         WTContainerTemplateMaster content = null;
         // Searches the templates enabled for Project2 under the target container for one whose
         // name equals the row's template value; the first match wins, and if none matches content
         // holds the last master but found stays false.
         Enumeration e = ContainerTemplateHelper.service.getEnabledTemplateMasters(containerRef,Project2.class).getEnumeration();
         boolean found = false;

         while ( e.hasMoreElements() )
         {
            content = (WTContainerTemplateMaster)e.nextElement();
            if (sTemplate.equals(content.getName()) )
            {
               found = true;
               break;
            }
         }                                
             
         if ( !found )
         {
            logger.debug("   ~~~Invalid template: "+sTemplate);
            return false;
         }   
         
         WTContainerTemplate template = null;
         // A RuntimeException while resolving the template is only printed; template then stays
         // null and the project is created without a container template.
         try
         {
            template = ContainerTemplateHelper.service.getContainerTemplate(content);
         }
         catch (RuntimeException ex)
         {
            ex.printStackTrace();
         }
         
         if ( template != null )
         {
            newone.setContainerTemplate(template);
         }
         
         MethodContext cntxt = MethodContext.getContext();
         // The invocation flag is set only when a method context exists and lacks the key, so an
         // earlier value is never overwritten.
         if ( (cntxt != null) && (!cntxt.containsKey("ProjectLoaderInvocation"))) 
         {
            cntxt.put("ProjectLoaderInvocation", Boolean.TRUE);
            if (logger.isDebugEnabled())
               logger.debug("Key PROJECTLOADER_INVOCATION with Boolean.TRUE value placed in MethodContext...");
         }

         // Create, then team activation, then save; each call returns the instance the next one
         // uses, and the saved result is the one that gets cached.
         Project2 po = (Project2)WTContainerHelper.service.create(newone);
         Project2 currentProj = (Project2)ContainerTeamHelper.service.activate(po);
         Project2 project2 = (Project2)PersistenceHelper.manager.save(currentProj);
         LoadServerHelper.setCacheValue(CACHE_CURRENTPROJECT,project2);        
         // Makes the saved project the current IBA holder and begins an IBA container, which End
         // later extracts by project name and closes.
         LoadValue.establishCurrentIBAHolder(project2);
         LoadValue.beginIBAContainer();
         tr.commit();
         tr = null;  
      }
      catch ( WTException e )
      {
         printException("createProject2Begin", e);
         return false;
      }
      catch ( PropertyVetoException e )
      {
         printException("createProject2Begin", e);
         return false;
      }
      finally 
      {
         // Every exception and early return reaches here with tr still set, so it rolls back; only
         // a successful commit nulls tr.
         if ( tr != null )
         {
            tr.rollback();
         }
      }
      return true;
   }

   /**
    * Requires a project cached by Begin; otherwise it prints message 83 and returns false.
    */
   public static boolean createProject2End(Hashtable values, Hashtable defaults, Vector resultVector)
   {
      logger.debug("\n+++Beginning createProject2End");
      Transaction tr = new Transaction();   
      try 
      {
            tr.start();               

         Project2 project2 = (Project2)LoadServerHelper.getCacheValue(CACHE_CURRENTPROJECT);
         if  ( project2 == null )
         {
            LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "83", null));
            return false;
         }   
         // The IBA container collected since Begin is extracted using the project name and
         // attached before the project is saved again.
         project2.setAttributeContainer(LoadValue.extractIBAContainer(project2.getName()));
         Project2 saved = (Project2)PersistenceHelper.manager.save(project2);
         logger.debug("   ~~~Repersisting the cached Project object.");
         LoadServerHelper.removeCacheValue(CACHE_CURRENTPROJECT);                         
         logger.debug("   ~~~Finished building Project.  Clearing cache value.");
         tr.commit();
         tr = null;       
      }
      catch ( WTException e )
      {
         printException("createProject2End", e);
         return false; 
      }
      finally
      {
         if ( tr != null )
            tr.rollback();
         // Ending the IBA container in finally closes it on success, on failure and on the
         // no-project return alike.
         LoadValue.endIBAContainer();
      }   
      return true;
   }

   /**
    * True when the user was newly added and also when no user has that name; false when the user
    * already holds the role, no project is cached or a WTException occurs. No transaction is used
    * here.
    */
   public static boolean addUserToRole(Hashtable values, Hashtable defaults, Vector resultVector)
   {
      logger.debug("\n+++Beginning addUserToRole");
      boolean added = false;

      try
      {
         ContainerTeamManaged cpo = (ContainerTeamManaged)LoadServerHelper.getCacheValue(CACHE_CURRENTPROJECT);
         if ( cpo == null )
         {
            LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "83", null));
            return false;
         }   
         ContainerTeam team = ContainerTeamHelper.service.getContainerTeam(cpo);
      
         //User Name
         String sUserName = getString("user",values,defaults,1); 
            
         //Role Name
         String sRoleName = getString("role",values,defaults,1);
            
       
         WTUser wtUser = null;
            
         Enumeration enumeration = OrganizationServicesHelper.manager.findUser("name", sUserName);
         while(enumeration.hasMoreElements())
         {
            wtUser = (WTUser)enumeration.nextElement();
            logger.debug("Located user " + sUserName);

         }  
         if (wtUser == null)
         {
            logger.debug("   ~~~Non-existing User: "+sUserName);         
            return true;
         }        
      
         WTUser newMember = wtUser;
           
         // The role name is compared case-sensitively; exactly GUEST goes through the team's GUEST
         // group, any other name through the role-principal map.
         if(sRoleName.equals("GUEST"))
         {
            WTGroup group = ContainerTeamHelper.service.findContainerTeamGroup(team,"GUEST","GUEST");
            Enumeration members = OrganizationServicesHelper.manager.members(group,false);
            // The user is added as a guest only when not already among the group's members, so
            // repeating a row adds nobody twice.
            boolean foundGuest = false;
            while(members.hasMoreElements()) 
            {
               Object obj = members.nextElement();
               if(obj.equals(newMember)) 
               {
                  foundGuest = true;
                  break;
               }
            }
            if(!foundGuest) 
            {
               ContainerTeamHelper.service.addGuestMember(team, newMember);
               added = true;
            }

         }
         else 
         {
            // An existing role mapping for this user in the team means nothing is added and the
            // method returns false.
            Role role = Role.toRole(sRoleName);

            Enumeration ref = ContainerTeamHelper.service.findRolePrincipalMap(role, newMember, team);
            if (!ref.hasMoreElements())
            {
               team.addPrincipal(role,newMember);
               added = true;
            }
         }  
      }
      catch (WTException wte)
      {
         printException("addUserToRoleEnd",wte);
         return false;
      }   
      return added;
   }   
   
   /* --------------------- parameter handling routines ----------------------*/

   private static String getString(String s, Hashtable values, Hashtable defaults, int required) throws IllegalArgumentException
   {
// the LoadServerHelper.getValue method is used to extract values from two hashtables -- 
//    values and defaults. This is the method that handles defaults and required flags
   String value = LoadServerHelper.getValue(s, values, defaults,required);
   if (value == null && required == 0)
      throw new IllegalArgumentException();
   return value;
}   
   /* --------------------- error handling routines ----------------------*/

   protected static void printException(String s, Exception e)
   {
      // Prints message 71 with the failing method's name as its argument, then the stack trace.
      LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "71", new String[] {
      s
      }));
      e.printStackTrace();
   }
}
