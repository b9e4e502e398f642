/*
 * Moves a library container's configuration between the running system and an XML document whose
 * root tag is LibraryConfig. On export, exportObject creates the document and exportProductConfig
 * fills it: a BaseProductData child, one projectMember element per team role holding that role's
 * principals, an OrgStructure element, and one projectPlan element per plan. On import,
 * createObject checks the root tag and resolves the target library from the importer. Inside one
 * transaction it then reads the child elements in a fixed order, hands most of them to the
 * importer, and posts progress feedback around each group. Role members are handled by
 * importProjectMember, which records the roles and members it adds in a TeamExportHolder kept in
 * the method context under TRANSACTION_CREATED_ROLES, so later calls in the same context add to
 * the same record; guests are handled by importGuestMembers.
 */
package wt.pdmlink;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import wt.access.ixb.handlers.forattributes.ExpImpForAdHocAclEntrySetAttr;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.library.WTLibrary;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.ixb.handlers.netmarkets.NMImportProperties;
import wt.ixb.handlers.netmarkets.NMProjectConstants;
import wt.ixb.handlers.netmarkets.OrgStructureIXHandler;
import wt.ixb.handlers.netmarkets.ProjectIXUtils;
import wt.ixb.handlers.netmarkets.TeamExportHolder;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.pom.Transaction;
import wt.project.Role;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.ix.ProjectPlanIxHandler;
import wt.team.RolePrincipalMap;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * This class represents the import/export handler for Library Configuration
 */
@ExportableType(   handlerType = "Class",
                   className = wt.inf.library.WTLibrary.class,
                   generateCode = false,
                   rootTag = "LibraryConfig" )
public class LibConfigIxHandler
              extends _LibConfigIxHandler
{

  /**
   * Tag-information holders from NMProjectConstants and PDMProductConstants; each is created once,
   * when the class loads, and is shared by every instance of the handler.
   */
  private static final NMProjectConstants.TemplateDocInfo templDocTags = new
		NMProjectConstants.TemplateDocInfo();
  private static final PDMProductConstants.LibraryConfigInfo projectTags = new
		PDMProductConstants.LibraryConfigInfo();

  private static final NMProjectConstants.TypeBasedRuleInfo tbRuleTags = new
		NMProjectConstants.TypeBasedRuleInfo();

  private static final NMProjectConstants.OrgConfigInfo orgTags = new
		NMProjectConstants.OrgConfigInfo();

  private static final NMProjectConstants.EngineRuleInfo engineTags = new
		NMProjectConstants.EngineRuleInfo();

  private static final NMProjectConstants.SeedObjectRuleInfo seedTags = new
		NMProjectConstants.SeedObjectRuleInfo();

  private static final PDMProductConstants.ProductTemplateInfo prdTempl = new
		PDMProductConstants.ProductTemplateInfo();

  private static final NMProjectConstants.ProjectEnumTypeInfo petTags = new
		NMProjectConstants.ProjectEnumTypeInfo();

  private static final NMProjectConstants.ProjectMemberInfo memberTags = new
		NMProjectConstants.ProjectMemberInfo();

  private static final NMProjectConstants.CollabTemplateInfo forumTempls = new
		NMProjectConstants.CollabTemplateInfo();

  private static final NMProjectConstants.ForumAndNotebookSpecInfo specTags = new
		NMProjectConstants.ForumAndNotebookSpecInfo();
  private static final NMProjectConstants.DocTemplateInfo docTemplTags = new
         NMProjectConstants.DocTemplateInfo();
  private static final NMProjectConstants.OrgStructureInfo accessControlRulesTags = new
		NMProjectConstants.OrgStructureInfo();
  private static final NMProjectConstants.IndexPolicyRulesInfo indexPolicyRulesTags = new
        NMProjectConstants.IndexPolicyRulesInfo();
  private static final NMProjectConstants.PreferenceInstanceInfo preferenceTags = new
		NMProjectConstants.PreferenceInstanceInfo();

  /**
   * Resource bundle name used for every WTException message raised here (key "9" when no target
   * library can be resolved) and for every ProjectIXUtils.postFeedback call, so all progress text
   * comes from this one bundle.
   */
  private static final String _rb =
      "wt.ixb.handlers.netmarkets.NMIxResources";
  public static final int TYPE_LEVEL = 1;
  public static final int OBJECT_LEVEL = 2;

  /**
   * This method will determine the import priority of this IxB handler
   */
  public int getImportPriority()
      throws WTException
  {
    // Returns the same fixed priority on every call, whatever the import holds.
    return 42;
  }


  /**
   * This method will export a given Library configuration data into
   * configuration file using imp/exp attribute handlers.
   */

  public void exportObject(Object objectRepresenter, wt.ixb.publicforapps.Exporter exp)
      throws WTException
  {
      // With VERBOSE on, the cast to WTLibrary in this trace line runs outside the try block, so
      // an argument of another type fails here with a ClassCastException rather than the
      // WTException thrown from the catch below.
      if (NMImportProperties.VERBOSE)
      {
          System.out.println("=> LibConfigIxHandler.exportObject: " + ((WTLibrary)objectRepresenter).getName());
      }
      
      try
      {
          // The cast, document creation, filling and storing all sit inside the try, so any
          // failure among them, checked or not, is logged through LogHelper and rethrown as a
          // WTException wrapping the cause.
          WTLibrary lib = (WTLibrary)objectRepresenter;   
          IxbDocument ixbDoc = IxbHelper.newIxbDocument();
          // The root tag written here must match the tag createObject passes to
          // ProjectIXUtils.checkTag and the rootTag in the class annotation, or a file exported by
          // this handler would fail the check on import.
          IxbElement root = ixbDoc.createRootElement("LibraryConfig");
          exportProductConfig(lib, root, exp);
          // The document is handed to the exporter only after exportProductConfig has added all
          // child elements, so the stored document holds the complete configuration or, if filling
          // fails, is not stored at all.
          exp.storeDocument(ixbDoc);
      }
      catch (Exception e)
      {
           // Export failures are logged and passed on to the caller as a WTException.
           LogHelper.devExc(e,"exportObject: could not export object = <"+objectRepresenter+">");
           throw new WTException(e);

      }
      
      if (NMImportProperties.VERBOSE)
      {
            System.out.println("   LibConfigIxHandler.exportObject: " + ((WTLibrary)objectRepresenter).getName());
      }
  }



  /**
     * This method will import a given Library configuration file into a
     * particular Library Container using imp/exp attribute handlers.
     */

  @Override
  public Object createObject(IxbElement element, Importer imp)
      throws WTException
  {
      //Check parameter tag names for correctness and local mapping
      ProjectIXUtils.checkTag(element ,"LibraryConfig");
      // The target library comes from the importer's target container reference, not from the XML,
      // so the same file can be loaded into any library the import is aimed at.
      WTLibrary container = (WTLibrary) imp.getTargetContainerRef().getContainer();
      if (container == null)
      {
          // Key "9" of the bundle is used for this same failure here, in importProjectMember and
          // in importGuestMembers.
          throw new WTException(_rb, "9", null);
      }
      // The whole import runs in one transaction; the finally block rolls back on every exit that did not commit, so
      // only the commit before the return makes the changes stick, and any exception undoes every
      // step before it.
      Transaction trx = new Transaction();
      try 
      {
               
            // Everything from here to the commit, including every imp.importElement call and every
            // team change, runs inside this transaction.
            trx.start();

	                 // BaseProductData is optional; without it the library keeps the base values
	                 // it already had.
	                 IxbElement baseProductElem=
			element.getElement("BaseProductData");

		           if( baseProductElem!=null ) {
			      // The library returned by importBaseLibraryInfo replaces the local reference, so
			      // the QMS check and the ad hoc ACL import at the end both use the object it
			      // returned.
			      container=ProductIXUtils.importBaseLibraryInfo(container, baseProductElem, imp);
		          }

                   // Only for a QMS-type library is the administrators group renamed and given a
                   // localized description; other libraries skip this block.
                   if( container.isQMSTypeContainer() ) {
                              try {
                                 WTGroup qmsGroup=container.getAdministrators();
                                   // The group is changed and saved only when the library already
                                   // has a container team reference; with none, the group is read
                                   // but left untouched.
                                   if(container.getContainerTeamReference() != null)
                                 {
                                   // The group name and the Role looked up for its description
                                   // both use the same "QMS MANAGER" string, so the description
                                   // shows that role's display text.
                                   qmsGroup.setName("QMS MANAGER");
                                   Role aRole=Role.toRole("QMS MANAGER");
                                   qmsGroup.setDescription(WTMessage.getLocalizedMessage(
                                          "wt.inf.template.creator.creatorResource",
	                                        "7",new Object[]{aRole.getDisplay()}));
                                      // The group is saved on its own, straight away, so the
                                      // rename is written as part of this transaction whether or
                                      // not any later section runs.
                                      PersistenceHelper.manager.save(qmsGroup);
                                 } 
                              }
                             catch(Exception wtoopsMustMakeCompileHappy) {
                                // Any failure in the QMS block is rethrown as a WTException
                                // carrying only the localized message text, not the original
                                // exception as a cause.
                                throw new WTException(wtoopsMustMakeCompileHappy.getLocalizedMessage());
                             }
                           }
			   // The optional SharedTeamDef element is imported before any projectMember element
			   // is read, so members are added only after the shared team definition has been
			   // processed.
			   importSharedTeam( element , imp );
                   
                     // projectMember elements carry one Role child and any number of
                     // WTPrincipalReference children, the same shape exportProductConfig writes.
                     Enumeration en = element.getElements("projectMember"); 
                     // The start flag makes the opening message of a group appear once, just
                     // before the first item actually handled, and lets the closing message be
                     // posted only if that happened; each later section resets it to true.
                     boolean start = true; 
                     Vector msgParams = new Vector(); 
                     IxbElement role=null; 
                                   
                     // With no projectMember elements at all, no team change and no feedback for
                     // this group takes place.
                     if (en != null && en.hasMoreElements()) 
                     {
                         while (en.hasMoreElements()) 
                         {    
                             IxbElement memberElem =  (IxbElement)en.nextElement(); 
                             role = memberElem.getElement("Role"); 
                             String roleName = null; 
                             // The role name comes only from the roleType attribute of the Role
                             // child; an element without a Role child leaves it null.
                             if (role != null) 
                             { 
                              roleName = role.getAttribute("roleType");   
                             }
                              
                             // A projectMember without a role name is skipped with no feedback.
                             // For example, with three members where the second lacks Role, the
                             // opening message is posted at the first, messages "22" and "23" are
                             // posted for the first and third only, and the closing message is
                             // posted once.
                             if (roleName != null) 
                             {
                                 // The opening message is posted with just the tag name, then
                                 // msgParams is cleared so the per-member messages start from an
                                 // empty list.
                                 if (start) 
                                 { 
                                      Object[] msgArgs = new Object[1]; 
                                      msgArgs[0] = "projectMember"; 
                                      msgParams.add("projectMember"); 
                                      ProjectIXUtils.postFeedback(imp, this._rb, "20", msgParams.toArray(), 1); 
                                      msgParams.clear(); 
                                      start = false; 
                                 } 
                                       // Each handled member is bracketed by message "22" before
                                       // and "23" after, both built from the tag name and role
                                       // name; the list is cleared only after the second, so both
                                       // carry the same arguments.
                                       msgParams.add("projectMember"); 
                                       msgParams.add(roleName); 
                                       ProjectIXUtils.postFeedback(imp, this._rb, "22", msgParams.toArray(), 2); 
                                       // Team changes for this role, and the recording of added
                                       // roles and members in the method context, all happen
                                       // inside importProjectMember.
                                       this.importProjectMember(memberElem, imp); 
                                       ProjectIXUtils.postFeedback(imp, this._rb, "23", msgParams.toArray(), 2); 
                                       msgParams.clear(); 
                             } 
                         } 
                         // The closing message is posted only when at least one member had a role,
                         // matching the opening message posted for the first such member.
                         if (start == false) 
                         {   
                             msgParams.add("projectMember"); 
                             ProjectIXUtils.postFeedback(imp, this._rb, "21", msgParams.toArray(), 1); 
                             msgParams.clear(); 
                         } 
                     } //if (en != null && en.hasMoreElements()) 


		     // The optional ExportedRoleMemberMap element is passed whole to the importer, which
		     // imports it with whatever handler is registered for it.
		     IxbElement roleMapElem =
			   element.getElement("ExportedRoleMemberMap");
		      if( roleMapElem != null )
			  imp.importElement(roleMapElem);


  		   // import guests:
  		   IxbElement attrElem = element.getElement("ExportedGuestMembers");
  		   if (attrElem != null)
  		   {
  		   	// The EXTENDABLE_CONTAINER flag is put into the current method context before guests
  		   	// are imported, and nothing in this class removes it afterwards.
  		   	MethodContext.getContext().put( WTContainerHelper.EXTENDABLE_CONTAINER, Boolean.TRUE );
  			
  			importGuestMembers( attrElem, imp);
  		   }
			
		     // Template filtering, when present, is passed whole to the importer, just after the
		     // guests.
		     IxbElement tmpltElem =
			   element.getElement("ExportedTemplateFiltering");

		      if( tmpltElem != null )
			  imp.importElement(tmpltElem);

                     // Import org-structure
                     IxbElement orgStructure = element.getElement("OrgStructure");
                     // The three OrgStructureIXHandler passes run in this order, domains, then
                     // groups, then folders, all over the same OrgStructure element.
                     if(orgStructure!=null) {
                            OrgStructureIXHandler.importDomainStructure( orgStructure , imp);
                            OrgStructureIXHandler.importOrgGroups( orgStructure , imp );
                            OrgStructureIXHandler.importFolderStructure( orgStructure , imp);

                      }


                      // Import ACL rules
                     
                      start = true;
                     
                          // For ACL rules the opening message is posted as soon as the enumeration
                          // is known to have elements, rather than through the start flag.
                          Enumeration docTypesEnum = element.getElements("ACLRule"); 
                          if (docTypesEnum != null && docTypesEnum.hasMoreElements()) 
                          { 
                              msgParams.add("ACLRule"); 
                              ProjectIXUtils.postFeedback(imp, _rb, "20", msgParams.toArray(), 1); 
                              msgParams.clear(); 
                              while (docTypesEnum.hasMoreElements()) 
                              { 
                                  IxbElement memberElem =  (IxbElement)docTypesEnum.nextElement(); 
                                  msgParams.add("ACLRule"); 
                                  // The feedback label for an ACL rule is looked up by using the
                                  // element's own string form as the name of the value to read.
                                  String member = memberElem.getValue(memberElem.toString()); 
                                  msgParams.add(member); 
                                  // The arguments are copied into msgArgs and the list is cleared
                                  // at once, so messages "22" and "23" reuse the same array and
                                  // msgParams is left empty for the next item.
                                  Object[] msgArgs = msgParams.toArray(); 
                                  msgParams.clear(); 
                                  ProjectIXUtils.postFeedback(imp, _rb, "22", msgArgs, 2); 
                                  imp.importElement(memberElem); 
                                  ProjectIXUtils.postFeedback(imp, _rb, "23", msgArgs, 2); 
                              } 
                              msgParams.add("ACLRule"); 
                              ProjectIXUtils.postFeedback(imp, _rb, "21", msgParams.toArray(), 1); 
                              msgParams.clear(); 
                          } 
                     
                      
                      start = true; 

		      IxbElement accessControlDocTypeElement =null;
		      // AccessControlRule elements follow the same pattern as the ACL rules: opening
		      // message up front, "22" and "23" around each import, and a closing message at the
		      // end.
		      Enumeration accessControlEnum = element.getElements("AccessControlRule");

			 if (accessControlEnum != null && accessControlEnum.hasMoreElements()) {

			  msgParams.add("AccessControlRule");
			  ProjectIXUtils.postFeedback(imp, _rb, "20", msgParams.toArray(), 1);
			  msgParams.clear();
			  while (accessControlEnum.hasMoreElements()) {
			   accessControlDocTypeElement =
			   (IxbElement)accessControlEnum.nextElement();
			   msgParams.add("AccessControlRule");
			   // The persistedType value of each access control rule is the label shown in its
			   // feedback.
			   String member = accessControlDocTypeElement.getValue("persistedType");
			   msgParams.add(member);
			   Object[] msgArgs = msgParams.toArray();
			   msgParams.clear();
			   ProjectIXUtils.postFeedback(imp, _rb, "22", msgArgs, 2);
			   imp.importElement(accessControlDocTypeElement);
			   ProjectIXUtils.postFeedback(imp, _rb, "23", msgArgs, 2);
              }
               msgParams.add("AccessControlRule");
               ProjectIXUtils.postFeedback(imp, _rb, "21", msgParams.toArray(), 1);
               msgParams.clear();
               }
			      start = true;

                      IxbElement indexPolicyRulesDocTypeElement = null;

                       // IndexPolicyRule elements follow the same pattern as the ACL rules,
                       // opening message up front and a per-item label.
                       Enumeration indexPolicyRulesMembersEnum  = element.getElements("IndexPolicyRule");

                        if (indexPolicyRulesMembersEnum != null&&indexPolicyRulesMembersEnum.hasMoreElements()) {

                               msgParams.add("IndexPolicyRule");
                               ProjectIXUtils.postFeedback(imp, _rb, "20", msgParams.toArray(), 1);
                               msgParams.clear();
                               while (indexPolicyRulesMembersEnum.hasMoreElements()) {
                               indexPolicyRulesDocTypeElement =
                                (IxbElement)indexPolicyRulesMembersEnum.nextElement();
                               msgParams.add("IndexPolicyRule");
                               // As with ACL rules, the label is read using the element's own
                               // string form as the value name.
                               String indexPolicy = indexPolicyRulesDocTypeElement.getValue(indexPolicyRulesDocTypeElement.toString());
                               msgParams.add(indexPolicy);
                               Object[] indexPolicyMessageArgs= msgParams.toArray();
                               msgParams.clear();
                               ProjectIXUtils.postFeedback(imp, _rb, "22", indexPolicyMessageArgs, 2);
                               imp.importElement(indexPolicyRulesDocTypeElement);
                               ProjectIXUtils.postFeedback(imp, _rb, "23", indexPolicyMessageArgs, 2);
                               }

                           msgParams.add("IndexPolicyRule");
                           ProjectIXUtils.postFeedback(imp, _rb, "21", msgParams.toArray(), 1);
                           msgParams.clear();
                          }

                          start = true; 
                          // loadXMLFile elements are imported with no per-item messages; only the
                          // opening and closing messages frame the group.
                          Enumeration loadXmlFiles = element.getElements("loadXMLFile"); 
                          
                          if (loadXmlFiles != null) 
                          { 
                              while(loadXmlFiles.hasMoreElements()) 
                              {    
                                  if (start) 
                                  { 
                                      // msgParams is not cleared after the opening message, so the
                                      // closing message below is posted with the same single
                                      // argument.
                                      msgParams.add("loadXMLFile"); 
                                      ProjectIXUtils.postFeedback(imp, _rb, "20", msgParams.toArray(), 1); 
                                      start = false; 
                                  } 
                                  IxbElement  xmlElement = (IxbElement)loadXmlFiles.nextElement(); 
                                  imp.importElement(xmlElement); 
                              } 
                              if (start == false) 
                              { 
                                  // The list is cleared only after the closing message, because
                                  // that message reuses the arguments built for the opening one.
                                  ProjectIXUtils.postFeedback(imp, _rb, "21", msgParams.toArray(), 1); 
                                  msgParams.clear(); 
                              } 
                          } 
                          
                          
                          start = true; 
                          // NmLoader elements are framed the same way as loadXMLFile, with no
                          // per-item messages.
                          Enumeration nmLoaders = element.getElements("NmLoader"); 
                          if (nmLoaders != null) 
                          { 
                              while(nmLoaders.hasMoreElements()) 
                              {    
                                  if (start) 
                                  { 
                                      // For NmLoader the group label is the localized text of key
                                      // "24" from the bundle rather than the tag name used by
                                      // every other group.
                                      msgParams.add( new WTMessage(_rb, "24", null).getLocalizedMessage()); 
                                      ProjectIXUtils.postFeedback(imp, _rb, "20", msgParams.toArray(), 1);
                                      start = false; 
                                  } 
                                  IxbElement  nmLoaderElement = (IxbElement)nmLoaders.nextElement(); 
                                  imp.importElement(nmLoaderElement);     
                              } 
                              if (start == false) 
                              { 
                                  ProjectIXUtils.postFeedback(imp, _rb, "21", msgParams.toArray(), 1); 
                                  msgParams.clear(); 
                              } 
                          } 
                          start = true; 
                          // TypeBasedRule elements get an opening message with the first rule,
                          // then "22" and "23" around each import.
                          Enumeration typeBasedRules = element.getElements("TypeBasedRule"); 
                          if (typeBasedRules != null) 
                          { 
                              while(typeBasedRules.hasMoreElements()) 
                              {    
                                  if (start) 
                                  { 
                                       
                                      msgParams.add("TypeBasedRule"); 
                                      ProjectIXUtils.postFeedback(imp, _rb, "20", msgParams.toArray(), 1); 
                                      msgParams.clear(); 
                                      start = false; 
                                  } 
                                  IxbElement typeBasedRuleElement = (IxbElement)typeBasedRules.nextElement(); 
      
                                  msgParams.add("TypeBasedRule"); 
                                  String attr = "className"; 
                                  // Each type-based rule is labelled in feedback by its className
                                  // value.
                                  msgParams.add(typeBasedRuleElement.getValue(attr)); 
                 
                                  ProjectIXUtils.postFeedback(imp, _rb, "22", msgParams.toArray(), 2); 
                                  imp.importElement(typeBasedRuleElement); 
                                  ProjectIXUtils.postFeedback(imp, _rb, "23", msgParams.toArray(), 2); 
                                  msgParams.clear(); 
                              } 
                              if (start == false) 
                              { 
                                  msgParams.add("TypeBasedRule"); 
                                  ProjectIXUtils.postFeedback(imp, _rb, "21", msgParams.toArray(), 1); 
                                  msgParams.clear(); 
                              }
                          } 
                           
                           
                          start = true; 
                          // Each SeedObjectRuleSet is imported whole; only its label is read from
                          // nested children first.
                          Enumeration seedRuleSets = element.getElements("SeedObjectRuleSet"); 
                          if (seedRuleSets != null)
                          { 
                              while(seedRuleSets.hasMoreElements())
                              {    
                                  if (start)
                                  { 
                                      msgParams.add("SeedObjectRuleSet"); 
                                      ProjectIXUtils.postFeedback(imp, _rb, "20", msgParams.toArray(), 1); 
                                      msgParams.clear(); 
                                      start = false; 
                                  } 
                                  IxbElement seedRuleSetElement = (IxbElement)seedRuleSets.nextElement();
                                   // The label path expects every SeedObjectRuleSet to hold an
                                   // InstanceBasedRule with an EngineRule child; ruleName is read
                                   // from that EngineRule before the set is imported.
                                   IxbElement createRuleElem = seedRuleSetElement.getElement("InstanceBasedRule");
                                   IxbElement engineRuleElem = createRuleElem.getElement("EngineRule");
                                   String ruleType = engineRuleElem.getValue("ruleName");                                   
      
                                  msgParams.add("SeedObjectRuleSet"); 
                                  msgParams.add(ruleType);  
                                  ProjectIXUtils.postFeedback(imp, _rb, "22", msgParams.toArray(), 2);
                                  imp.importElement(seedRuleSetElement); 
                                  ProjectIXUtils.postFeedback(imp, _rb, "23", msgParams.toArray(), 2); 
                                  msgParams.clear(); 
                              } 
                              if (start == false) 
                              { 
                                  msgParams.add("SeedObjectRuleSet"); 
                                  ProjectIXUtils.postFeedback(imp, _rb, "21", msgParams.toArray(), 1); 
                                  msgParams.clear(); 
                              } 
                          } 
               
                          
                          start = true; 
                          // createFromRule elements get only the opening and closing messages,
                          // with a console trace of each rule when VERBOSE is on.
                          Enumeration createFromRules = element.getElements("createFromRule"); 
                          if (createFromRules != null) 
                          { 
                              while(createFromRules.hasMoreElements()) 
                              {    
                                  if (start) 
                                  { 
                                      msgParams.add("createFromRule"); 
                                      ProjectIXUtils.postFeedback(imp, _rb, "20", msgParams.toArray(), 1); 
                                      msgParams.clear(); 
                                      start = false; 
                                  } 
                                  IxbElement createFromRuleElement = (IxbElement)createFromRules.nextElement(); 
                                  if(NMImportProperties.VERBOSE)
                                  { 
                                      // The trace prints the element's string form before it is
                                      // imported, so a failing rule is the last one printed.
                                      System.out.println("Create from rule: " + createFromRuleElement); 
                                  } 
                                  imp.importElement(createFromRuleElement); 
                              } 
                              if (start == false) 
                              { 
                                  msgParams.add("createFromRule"); 
                                  ProjectIXUtils.postFeedback(imp, _rb, "21", msgParams.toArray(), 1); 
                                  msgParams.clear(); 
                              } 
                          } 
                          
                          start = true; 
                          // ProductStructure elements are imported in document order with only the
                          // opening and closing messages; msgParams keeps the tag name between
                          // them.
                          Enumeration productStruct = element.getElements("ProductStructure"); 
                          if (productStruct != null) 
                          { 
                              while(productStruct.hasMoreElements()) 
                              {    
                                  IxbElement prodStructElement = (IxbElement)productStruct.nextElement(); 
                                  if (start) 
                                  { 
                                      msgParams.add("ProductStructure"); 
                                      ProjectIXUtils.postFeedback(imp, _rb, "20", msgParams.toArray(), 1); 
                                      start = false; 
                                  } 
                                  
                                  imp.importElement(prodStructElement); 
                              } 
                              if (start == false) 
                              { 
                                  ProjectIXUtils.postFeedback(imp, _rb, "21", msgParams.toArray(), 1); 
                                  msgParams.clear(); 
                              } 
                          } 

                      
                          start = true; 
                          // PreferenceInstance elements follow the same pattern as
                          // ProductStructure, with no per-item feedback.
                          Enumeration preferenceInstances = element.getElements( "PreferenceInstance" ); 
                          if (preferenceInstances != null) 
                          { 
                              while (preferenceInstances.hasMoreElements()) 
                              { 
                                IxbElement preferenceElem =(IxbElement)preferenceInstances.nextElement(); 
                                
                                 if (start) 
                                 { 
                                     msgParams.add("PreferenceInstance"); 
                                     ProjectIXUtils.postFeedback(imp, _rb, "20", msgParams.toArray(), 1); 
                                     start = false; 
                                 } 
                                 imp.importElement( preferenceElem ); 
                            }
                            if (start == false) 
                            { 
                                ProjectIXUtils.postFeedback(imp, _rb, "21", msgParams.toArray(), 1); 
                                msgParams.clear(); 
                            } 
                            
                         } 

                          
                          start = true; 
                          // DocumentTemplate elements are imported before TemplateDocument
                          // elements, each group framed only by its opening and closing messages.
                          Enumeration docTemplates = element.getElements("DocumentTemplate"); 
                          if (docTemplates != null) 
                          { 
                              while(docTemplates.hasMoreElements()) 
                              {    
                                  IxbElement elem = (IxbElement)docTemplates.nextElement(); 
                                  if (start) 
                                  { 
                                      msgParams.add("DocumentTemplate"); 
                                      ProjectIXUtils.postFeedback(imp, _rb, "20", msgParams.toArray(), 1); 
                                      start = false; 
                                  } 
                                  
                                   imp.importElement(elem); 
                               } 
                              if (start == false) 
                              { 
                                  ProjectIXUtils.postFeedback(imp, _rb, "21", msgParams.toArray(), 1); 
                                  msgParams.clear(); 
                              } 
                          } 

                          
                          start = true; 
                          // TemplateDocument elements follow the same single-argument pattern as
                          // the groups above.
                          Enumeration docs = element.getElements("TemplateDocument"); 
                          if (docs != null) 
                          { 
                              while( docs.hasMoreElements() ) 
                              { 
                                  IxbElement elem = (IxbElement)docs.nextElement(); 
                                  if (start) 
                                  { 
                                      msgParams.add("TemplateDocument"); 
                                      ProjectIXUtils.postFeedback(imp, _rb, "20", msgParams.toArray(), 1); 
                                      start = false; 
                                  } 
                                  
                                  imp.importElement(elem); 
                              } 
                              if (start == false) 
                              { 
                                  ProjectIXUtils.postFeedback(imp, _rb, "21", msgParams.toArray(), 1); 
                                  msgParams.clear(); 
                              } 
                          } 
                          
                          
                          
                          start = true; 
                          // Project plans are imported after the document groups, each labelled in
                          // feedback by its plan name.
                          Enumeration plans = element.getElements("projectPlan"); 
                          if (plans != null) 
                          { 
                              while( plans.hasMoreElements() ) 
                              { 
                                  IxbElement planElem = (IxbElement)plans.nextElement(); 
                                  if (start) 
                                  { 
                                      msgParams.add("projectPlan"); 
                                      ProjectIXUtils.postFeedback(imp, _rb, "20", msgParams.toArray(), 1); 
                                      msgParams.clear(); 
                                      start = false; 
                                  } 
                                  msgParams.add("projectPlan"); 
                                  String planName; 
                                  // The label expects an executionInfo child holding a name value
                                  // in every projectPlan element, the structure
                                  // ProjectPlanIxHandler.exportPlan is given to fill on export.
                                  IxbElement projectInfoTag = planElem.getElement("executionInfo"); 
                                  planName = projectInfoTag.getValue("name"); 
                                  msgParams.add(planName); 
                                  ProjectIXUtils.postFeedback(imp, _rb, "22", msgParams.toArray(), 2); 
                                  imp.importElement(planElem); 
                                  ProjectIXUtils.postFeedback(imp, _rb, "23", msgParams.toArray(), 2); 
                                  msgParams.clear(); 
                              } 
                              if (start == false) 
                              { 
                                  msgParams.add("projectPlan"); 
                                  ProjectIXUtils.postFeedback(imp, _rb, "21", msgParams.toArray(), 1); 
                                  msgParams.clear(); 
                              } 
                          } 
                          
                          start = true; 

                         
                          // ProjectEnumType elements are labelled by their typeName value.
                          Enumeration enumTypes = element.getElements("ProjectEnumType"); 
                          if (enumTypes != null) 
                          { 
                              // Here the opening message is posted as soon as getElements returns
                              // a non-null enumeration, before any element is checked, so an empty
                              // enumeration still produces the opening and closing messages.
                              if (start) 
                              { 
                                  msgParams.add("ProjectEnumType"); 
                                  ProjectIXUtils.postFeedback(imp, _rb, "20", msgParams.toArray(), 1); 
                                  msgParams.clear(); 
                                  start = false; 
                              } 
                              
                              while (enumTypes.hasMoreElements()) 
                              { 
                                  IxbElement e = (IxbElement)enumTypes.nextElement(); 
                                  msgParams.add("ProjectEnumType"); 
                                  // typeName is read before the import, so the "22" message names
                                  // the enum type about to be imported.
                                  String name = e.getValue("typeName"); 
                                  msgParams.add(name); 
                                  ProjectIXUtils.postFeedback(imp, _rb, "22", msgParams.toArray(), 2); 
                                  imp.importElement(e); 
                                  ProjectIXUtils.postFeedback(imp, _rb, "23", msgParams.toArray(), 2); 
                                  msgParams.clear(); 
                              } 
                              if (start == false) 
                              { 
                                  msgParams.add("ProjectEnumType"); 
                                  ProjectIXUtils.postFeedback(imp, _rb, "21", msgParams.toArray(), 1); 
                                  msgParams.clear(); 
                              } 
                          } 
                          start = true; 
                          // DiscussionForumTemplate elements open their group only when at least
                          // one is present, as the ACL rules do, and are labelled by their name
                          // value.
                          Enumeration fTemplates = element.getElements("DiscussionForumTemplate"); 
                          IxbElement elem; 
                          if (fTemplates != null && fTemplates.hasMoreElements()) 
                          { 
                              msgParams.add("DiscussionForumTemplate"); 
                              ProjectIXUtils.postFeedback(imp, _rb, "20", msgParams.toArray(), 1); 
                              msgParams.clear(); 
                              while(fTemplates.hasMoreElements()) 
                              { 
                                  elem = (IxbElement)fTemplates.nextElement(); 
                                  msgParams.add("DiscussionForumTemplate"); 
                                  msgParams.add(elem.getValue("name")); 
                                  Object[] msgArgs = msgParams.toArray(); 
                                  msgParams.clear(); 
                                  ProjectIXUtils.postFeedback(imp, _rb, "22", msgArgs, 2); 
                                  imp.importElement(elem); 
                                  ProjectIXUtils.postFeedback(imp, _rb, "23", msgArgs, 2); 
                              } 
                              msgParams.add("DiscussionForumTemplate"); 
                              ProjectIXUtils.postFeedback(imp, _rb, "21", msgParams.toArray(), 1); 
                              msgParams.clear(); 
                          } 
                          
                          // NotebookTemplate, ForumSpec and NotebookSpec are each read as a single
                          // optional element, so only the first of each is imported and no opening
                          // or closing message frames them.
                          elem = element.getElement("NotebookTemplate"); 
                          if (elem != null) 
                          { 
                              msgParams.add("NotebookTemplate"); 
                              msgParams.toArray(); 
                              msgParams.add(elem.getValue("templateName")); 
                              Object[] msgArgs = msgParams.toArray(); 
                              msgParams.clear(); 
                              ProjectIXUtils.postFeedback(imp, _rb, "22", msgArgs, 2); 
                              imp.importElement(elem); 
                              ProjectIXUtils.postFeedback(imp, _rb, "23", msgArgs, 2); 
                          } 
                          
                          // ForumSpec feedback is built from the templateName value of the
                          // element.
                          elem = element.getElement("ForumSpec"); 
                          if (elem != null) 
                          { 
                              msgParams.add("name"); 
                              msgParams.toArray(); 
                              msgParams.add(elem.getValue("templateName")); 
                              Object[] msgArgs = msgParams.toArray(); 
                              msgParams.clear(); 
                              ProjectIXUtils.postFeedback(imp, _rb, "22", msgArgs, 2); 
                              imp.importElement(elem); 
                              ProjectIXUtils.postFeedback(imp, _rb, "23", msgArgs, 2); 
                          } 
                          
                          // NotebookSpec is the last element imported through the importer before
                          // the ad hoc ACL attribute.
                          elem = element.getElement("NotebookSpec"); 
                          if (elem != null) 
                          { 
                              msgParams.add("NotebookSpec"); 
                              msgParams.add(elem.getValue("templateName")); 
                              Object[] msgArgs = msgParams.toArray(); 
                              ProjectIXUtils.postFeedback(imp, _rb, "22", msgArgs, 2); 
                              imp.importElement(elem); 
                              ProjectIXUtils.postFeedback(imp, _rb, "23", msgArgs, 2); 
                          } 
                          // Ad hoc ACL entries in the LibraryConfig element are applied to the
                          // library reference as it stands after the BaseProductData step.
                          IxbHndHelper.importAttribute( ExpImpForAdHocAclEntrySetAttr.class, container, element, imp);
                          // Message "27" is posted with no arguments once every section has run,
                          // just before the commit.
                          ProjectIXUtils.postFeedback(imp, this._rb, "27", null, 1); 
                          // The commit happens only after every section and the ad hoc ACL import
                          // have finished.
                          trx.commit();
                          trx = null;
                          // The handler returns null rather than the library it changed.
                          return null;

      }  finally {
                   
                   // Rollback here runs only when the try did not reach the commit; the
                   // transaction variable is cleared after a successful commit.
                   if ( trx != null )
                          trx.rollback();
                
         
      }
  }




  /**
   * This method will export Library Configuration Data
   * into configuration file using imp/exp attribute handlers.
   */
  

  public void exportProductConfig(WTLibrary library, IxbElement element, Exporter exp)
      throws WTException
  {

      //Converts a library attribute into a BaseProductData element
     exportProductBaseInfo(library,element.addElement("BaseProductData"), exp);

  
       // The team is read fresh from the library through ContainerTeamHelper, so the export
       // reflects the roles and principals as currently stored.
       ContainerTeam          team    =
                 ContainerTeamHelper.service.getContainerTeam(library);
   
        // One projectMember element is written for each role the team reports, even a role with no
        // principals, and an empty role still carries its Role child.
        Vector vol = team.getRoles();
        Enumeration vEnum = vol.elements();
        while(vEnum.hasMoreElements()) {
            Role role = (Role)vEnum.nextElement();

            // The element is named projectMember with a Role child so that createObject, which
            // reads roleType from that child, can recreate the role.
            IxbElement projectMember = element.addElement("projectMember");
            ProjectIXUtils.addRoleElem(projectMember, role);
        
            // getAllPrincipalsForTarget supplies the principals filed under this role; each is
            // written as its own WTPrincipalReference child through the attribute exporter.
            List list  =  team.getAllPrincipalsForTarget(role);
            int  count =  list.size();
            for(int i=0; i<count; i++) {
               WTPrincipalReference user = (WTPrincipalReference)list.get(i);
               // Principals are written by the same attribute handler class that
               // importProjectMember and importGuestMembers use to read them back.
               IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, user, projectMember,exp);
            }
       }

         // Export Org Structure data.
         element.addElement("OrgStructure"); 
       

        // Export project plans
          
        Enumeration plans = ProductIXUtils.getPlans(library);
        // Each plan from ProductIXUtils.getPlans gets its own projectPlan element, and its
        // contents are written by a new ProjectPlanIxHandler.
        while (plans.hasMoreElements())
        {
            ProjectPlan plan = (ProjectPlan)plans.nextElement();

            IxbElement ixbPlan = element.addElement("projectPlan");
            // A new ProjectPlanIxHandler is created for every plan; it writes into the element
            // just added, including the executionInfo data whose name createObject later uses as
            // the plan's label.
            new ProjectPlanIxHandler().exportPlan(plan,ixbPlan,exp);
        }



  }

  //exports base product property values into a baseProductData XML element
  public static void exportProductBaseInfo(WTLibrary library, IxbElement element, Exporter exp)
      throws WTException
  {
  }

  /**
   * This method will find a given Library Configuration Data
   * as persistent object using imp/exp attribute handlers.
   */

  public Object findAmongExistingObjectsInternal(IxbElement element, Importer imp)
      throws WTException
  {
    // Returns null for every element, whatever it contains.
    return null;
  
  }


  //Get the shared team element and import it
  private void importSharedTeam( IxbElement baseElem , Importer iae )  throws WTException 
  {
          // SharedTeamDef is optional; when absent nothing is imported and no feedback is posted.
          String attName = "SharedTeamDef"; 
          IxbElement sharedElem = baseElem.getElement(attName); 
                if (sharedElem != null) 
                     { 
                            iae.importElement(sharedElem);
                     }
         
    }


    /**
     * This method will import project member data
     */
    private void importProjectMember(IxbElement memberElem, Importer imp)
        throws WTException
    {
        // The library is resolved again from the importer on each call instead of being passed in,
        // so this method depends on the same target container as createObject.
        WTLibrary library = (WTLibrary) imp.getTargetContainerRef().getReferencedContainer();
         if (library == null)
         {
             throw new WTException(_rb, "9", null);
         }
         

        // When ProjectIXUtils.canUpdateTeam refuses, the member is skipped silently and the shared
        // record of created roles is not touched, because this return comes before the try.
        if (!ProjectIXUtils.canUpdateTeam(imp))
        {
            return;
        }
      
        if (NMImportProperties.VERBOSE)
        {
            System.out.println("=> importProjectMember");
        }
    
        // Roles and members added during this import are gathered in one TeamExportHolder kept in
        // the method context, so successive calls for different projectMember elements add to the
        // same record.
        TeamExportHolder createdRoles = (TeamExportHolder) MethodContext.getContext().get("TRANSACTION_CREATED_ROLES");

        // The first call in a method context finds no holder and starts a new one; the finally
        // block stores it for the next call.
        if (createdRoles == null)
        {
            createdRoles = new TeamExportHolder();
        }

       try{
            //Check parameter tag names for correctness and local mapping

             String tag = "projectMember";
             ProjectIXUtils.checkTag(memberElem ,tag);

             // ProjectIXUtils.modifySharedTeam decides which team of the library is changed; if no
             // team comes back, the member is skipped, but the finally block still stores the
             // holder.
             ContainerTeam team =
                 ContainerTeamHelper.service.getContainerTeam(library, ProjectIXUtils.modifySharedTeam(imp));
            if(team==null)
                   return;

              // This map is rebuilt on every call from the role-principal maps already stored for
              // the team, so roles and members that already exist are not added twice.
              TeamExportHolder        knownRoleMemberMap = new TeamExportHolder();
                 //Forming knownRoleMemberMap
                 {
                 // Passing null for the first two arguments asks for role-principal maps of the
                 // team without narrowing them further, and each one is recorded in the local map.
                 Enumeration enu = ContainerTeamHelper.service.findRolePrincipalMap(null,null,team);
                 while (enu.hasMoreElements())
                 {
                      knownRoleMemberMap.addRoleMemberMap( (RolePrincipalMap)enu.nextElement());
                 }
                 }

             //Role tags
             IxbElement role = memberElem.getElement("Role");
             Role aRole = null;
             if( role != null )
             {
                  // ProjectIXUtils.getRole turns the Role element into a Role for this library; a
                  // null result takes the else branch below and skips the member.
                  aRole = ProjectIXUtils.getRole(role, library);
                  if (NMImportProperties.VERBOSE) System.out.println("   role = " + aRole);
                  
                  if( aRole != null )
                  {
                        boolean success = true;

                        if ( success )
                        {
                             if (NMImportProperties.VERBOSE){System.out.println("   adding role: " + aRole.toString());}
                             
                             // A role not yet on the team is added with a null principal, which
                             // creates the role with no members; it is also recorded locally and
                             // in the shared holder.
                             if( !knownRoleMemberMap.hasRole(aRole) )
                             {
                                   team.addPrincipal ( aRole, null );
                                   knownRoleMemberMap.addRole(aRole);
                                   // keep track of the roles added in this transaction
                                   createdRoles.addRole(aRole);
                             }
                             
                             // The team is saved whether or not a role was added, and the saved
                             // copy replaces the local reference used by addMembers below.
                             team = (ContainerTeam)PersistenceHelper.manager.save(team);
                        }
                          
                        //--------------------------------------------------------------------
                        //
                        //Converts an attribute element into a WTPrincipal reference which is then
                        // added to the role
                        //--------------------------------------------------------------------
                        Enumeration en = memberElem.getElements( "WTPrincipalReference" );
                        if (NMImportProperties.VERBOSE)
                        {
                            System.out.println("   WTPrincipalReference, has elements = " + en.hasMoreElements());     
                        }

                        // namedUsersList holds the WTPrincipal objects passed to addMembers, while
                        // userList holds the matching references used to update the two holders.
                        List namedUsersList = new ArrayList();
                        List userList = new ArrayList();
                        
                         while (en.hasMoreElements())
                         {
                             IxbElement MemberRefElem = (IxbElement) en.nextElement();
                             // Each WTPrincipalReference child is resolved by the attribute
                             // importer with no target object; a principal that cannot be found
                             // comes back as null.
                             WTPrincipalReference userRef = (WTPrincipalReference)IxbHndHelper.importAttribute(
                                                                                              ExpImpForWTPrincipalReferenceAttr.class,
                                                                                              null, MemberRefElem, imp);
                             // An unresolved principal is reported on the console whether or not
                             // VERBOSE is set, then skipped, so one missing user does not stop the
                             // rest.
                             if( userRef == null )
                             {
                                   System.out.println("principal \"" + MemberRefElem.getValue( "name" ) + "\" does not exist!");
                                   continue;
                             }
                            
                             WTPrincipal wtpp = userRef.getPrincipal();
                             if (NMImportProperties.VERBOSE) System.out.println("   adding roleMember map entry: principal = " + wtpp.getName() + ", role = " + aRole.toString());

                             // Only principals not already in the role are collected. For example,
                             // if the role holds A and the element lists A, B and an unknown C, C
                             // is reported and skipped, A is skipped as known, and only B is
                             // added.
                             if( !knownRoleMemberMap.roleHasMember(aRole, userRef) )
                             {
                                     //Attribute element returns a WTPrincipalReference; 
                                     //need to retrieve the WTPrincipal to add to the collection
                                   namedUsersList.add(wtpp);
                                   userList.add(userRef);

                             }
                        }

                             // All collected principals are added in one call, after the loop; it
                             // runs even when no new principal was collected.
                             ContainerTeamHelper.service.addMembers(team,aRole,namedUsersList);
                           
                             // The local map and the shared holder are both updated with the
                             // references of the principals just added.
                             knownRoleMemberMap.addMembersToRole(aRole, userList);
                             
                            // keep track of the participants added in this transaction
                            createdRoles.addMembersToRole(aRole, userList);
                        } 
                     else 
                       { 
                        if (NMImportProperties.VERBOSE){System.out.println(" No role or invalid" + 
                                                        " role specified, principals cannot" + 
                                                        " be added to empty role hence " + 
                                                        "returning doing nothing ");} 
                        // A Role child that ProjectIXUtils.getRole cannot map ends the call here,
                        // after the team has been fetched but before any change; the finally block
                        // still stores the holder.
                        return; 
                        } 
                  }
                 else
                   { 
                     // A projectMember with no Role child also ends the call without changes;
                     // createObject already skips such elements, so this path is reached only by
                     // other callers.
                     if (NMImportProperties.VERBOSE)
                       System.out.println(" No role or invalid role specified, principals cannot be added to empty role hence returning doing nothing ");
                   return;
                   } 
     } finally {
                   // update the transaction variable to keep track of all the roles we added to the team
                   MethodContext.getContext().put("TRANSACTION_CREATED_ROLES", createdRoles);
              }
    }


     /**
      * Adds guests to the library's team from the WTPrincipalReference children of an
      * ExportedGuestMembers element; it is public, so it repeats the container and permission
      * checks createObject relies on.
      */
     public void importGuestMembers( IxbElement attrElem, Importer imp )  throws WTException
     {
          // The library comes from the importer's target container reference, and its absence
          // raises the same bundle key "9" error as the other import paths.
          WTLibrary container = (WTLibrary) imp.getTargetContainerRef().getReferencedContainer();
          if (container == null)
          {
               throw new WTException(_rb, "9", null);
          }


          // When ProjectIXUtils.canUpdateTeam refuses, the method returns without checking the tag
          // or touching the team.
          if (!ProjectIXUtils.canUpdateTeam(imp))
          {
               return;
          }

          // import guest members:
          if ( attrElem != null ) {
           
               // mark the container as extendable
               MethodContext.getContext().put( WTContainerHelper.EXTENDABLE_CONTAINER, Boolean.TRUE );
               
               if ( NMImportProperties.VERBOSE )
               {
                    System.out.println("=> importGuestMembers");
               }
               
               String tag = "ExportedGuestMembers";
               ProjectIXUtils.checkTag(attrElem ,tag);
               
               // The team to change is chosen the same way as in importProjectMember; if none is
               // found the method returns without adding anyone.
               ContainerTeam theTeam =
                    ContainerTeamHelper.service.getContainerTeam(container, ProjectIXUtils.modifySharedTeam(imp));
               
               if( theTeam == null ) return;
               
               Enumeration en = attrElem.getElements( "WTPrincipalReference" );
               if ( NMImportProperties.VERBOSE )
               {
                    System.out.println("   WTPrincipalReference, has elements = " + en.hasMoreElements());     
               }
               
               List pList = new ArrayList();
               
               while (en.hasMoreElements()) {
                    IxbElement MemberRefElem = (IxbElement) en.nextElement();
                    // Each reference is resolved by the same attribute handler used for role
                    // members; unresolved entries come back as null.
                    WTPrincipalReference userRef = (WTPrincipalReference)IxbHndHelper.importAttribute(
                                                                                                 ExpImpForWTPrincipalReferenceAttr.class,
                                                                                                 null, MemberRefElem, imp);             
                    // Unlike importProjectMember, an unresolved guest is skipped without any
                    // console message.
                    if( userRef == null ) continue;
                    
                    wt.org.WTPrincipal wtpp = userRef.getPrincipal();
                    // A reference whose principal cannot be read is also skipped, so only resolved
                    // principals reach the list.
                    if( wtpp == null ) continue;
                    
                    pList.add( wtpp );
               }
               
               // Guests are added in one call after the loop, even when the list is empty, and no
               // check against existing guests is made here.
               ContainerTeamHelper.service.addGuestMembers( theTeam, pList );
          }
     }

}
