/*
 * Exports and imports a PDMLinkProduct's configuration as a ProductConfig XML document through the
 * import/export framework. On export, exportProductConfig builds the document and the Exporter
 * stores it: a BaseProductData element, one projectMember element per team role holding that
 * role's principal references, an empty OrgStructure element, and one projectPlan element per
 * plan. On import, createObject creates no product. It applies each optional section of the
 * document to the importer's target container, in a fixed order, inside one transaction, and posts
 * progress feedback from the _rb bundle. Each projectMember element goes through
 * importProjectMember, which records the roles and members it adds in a TeamExportHolder kept in
 * the MethodContext under TRANSACTION_CREATED_ROLES, so later calls in the same context see them.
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
 * The rootTag matches the root element name that exportObject writes and that createObject checks
 * with checkTag.
 */
@ExportableType(handlerType = "Class", className = PDMLinkProduct.class, generateCode = false, rootTag = "ProductConfig")
public class ProdConfigIxHandler extends _ProdConfigIxHandler {

	private static final NMProjectConstants.TemplateDocInfo templDocTags = new NMProjectConstants.TemplateDocInfo();
	private static final PDMProductConstants.ProductTemplateInfo prdTempl = new PDMProductConstants.ProductTemplateInfo();
	private static final PDMProductConstants.ProductConfigInfo productTags = new PDMProductConstants.ProductConfigInfo();
	private static final NMProjectConstants.OrgConfigInfo orgTags = new NMProjectConstants.OrgConfigInfo();
	private static final NMProjectConstants.EngineRuleInfo engineTags = new NMProjectConstants.EngineRuleInfo();
	private static final NMProjectConstants.SeedObjectRuleInfo seedTags = new NMProjectConstants.SeedObjectRuleInfo();
	private static final NMProjectConstants.TypeBasedRuleInfo tbRuleTags = new NMProjectConstants.TypeBasedRuleInfo();
	private static final NMProjectConstants.ProjectEnumTypeInfo petTags = new NMProjectConstants.ProjectEnumTypeInfo();
	private static final NMProjectConstants.ProjectMemberInfo memberTags = new NMProjectConstants.ProjectMemberInfo();
	private static final NMProjectConstants.CollabTemplateInfo forumTempls = new NMProjectConstants.CollabTemplateInfo();
	private static final NMProjectConstants.ForumAndNotebookSpecInfo specTags = new NMProjectConstants.ForumAndNotebookSpecInfo();
	private static final NMProjectConstants.DocTemplateInfo docTemplTags = new NMProjectConstants.DocTemplateInfo();
	private static final NMProjectConstants.OrgStructureInfo accessControlRulesTags = new NMProjectConstants.OrgStructureInfo();
	private static final NMProjectConstants.IndexPolicyRulesInfo indexPolicyRulesTags = new NMProjectConstants.IndexPolicyRulesInfo();
	private static final NMProjectConstants.PreferenceInstanceInfo preferenceTags = new NMProjectConstants.PreferenceInstanceInfo();


	/**
	 * Resource bundle name used for every WTException, WTMessage and postFeedback call below; the
	 * message keys passed with it are looked up in this bundle.
	 */
	private static final String _rb = "wt.ixb.handlers.netmarkets.NMIxResources";
	public static final int TYPE_LEVEL = 1;
	public static final int OBJECT_LEVEL = 2;

	
	/**
	 * Builds a whole new IxbDocument for one product and hands it to the Exporter only after
	 * exportProductConfig has filled the tree, so a failure part way through stores nothing.
	 */
	public void exportObject(Object object, Exporter out) throws WTException {
		if (NMImportProperties.VERBOSE )System.out.println("=> ProdConfigIxHandler.exportObject: " + ((PDMLinkProduct) object).getName());

		try {
			PDMLinkProduct prod = (PDMLinkProduct) object;
			IxbDocument doc	= IxbHelper.newIxbDocument();
			IxbElement root	= doc.createRootElement("ProductConfig");
			exportProductConfig(prod, root, out);
			out.storeDocument(doc);

		} catch(Exception ex1) {
			// Every exception, including a WTException, is logged with the object and rethrown
			// wrapped in a new WTException.
			LogHelper.devExc(ex1, "exportObject: could not export object = <" + object + ">");
			throw new WTException(ex1);
		}
		if (NMImportProperties.VERBOSE )System.out.println("   ProdConfigIxHandler.exportObject: " + ((PDMLinkProduct) object).getName());

	}



	/**
	 * @see ProdConfigIxHandler#exportObject(Object, Exporter)
	 */
	public void exportProductConfig(PDMLinkProduct product, IxbElement root, Exporter out) throws WTException {
		// Children are appended to root in this order: BaseProductData, projectMember per role,
		// OrgStructure, projectPlan per plan. createObject looks each one up by tag name, so the
		// order here does not decide import order.
		IxbElement elem = null;

		// prod info
		elem = root.addElement("BaseProductData");
		exportProductBaseInfo(product, elem, out);

		// team members
		ContainerTeam team = ContainerTeamHelper.service.getContainerTeam(product);
		// getRoles() is cast to Vector to enumerate it; each role gets its own projectMember
		// element, even when it has no principals.
		for (Enumeration roes = ((Vector) team.getRoles()).elements(); roes.hasMoreElements(); ) {
			Role role = (Role) roes.nextElement();
			elem = root.addElement("projectMember");
			ProjectIXUtils.addRoleElem(elem, role);
			// Each principal reference for the role is written as a WTPrincipalReference attribute
			// under that role's projectMember element. On import, importProjectMember reads these
			// back as the role's members.
			List lst = team.getAllPrincipalsForTarget(role);
			for (int ii = 0; ii < lst.size(); ii++) {
				WTPrincipalReference prinRef = (WTPrincipalReference) lst.get(ii);
				IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, prinRef, elem, out);
			}
		}

		// org structure
		root.addElement("OrgStructure");

		// project plans
		for (Enumeration enp=ProductIXUtils.getPlans(product); enp.hasMoreElements(); ) {
			// A fresh ProjectPlanIxHandler exports each plan into its own projectPlan element.
			// createObject later reads the plan name from that element's executionInfo child for
			// feedback.
			ProjectPlan lplan = (ProjectPlan) enp.nextElement();
			elem = root.addElement("projectPlan");
			ProjectPlanIxHandler handler = new ProjectPlanIxHandler();
			handler.exportPlan(lplan, elem, out);
		}
	}



	/**
	 * Applies the ProductConfig document to the existing target container and returns null,
	 * because no new object is created here.
	 */
	@Override
	public Object createObject(IxbElement root, Importer in) throws WTException {
		ProjectIXUtils.checkTag(root, "ProductConfig");
		IxbElement elem		   = null;
		// The product comes from the importer's target container, not from the XML. If it is null,
		// the import fails at once with message key "9" and no transaction is started.
		PDMLinkProduct product = (PDMLinkProduct) in.getTargetContainerRef().getContainer();
		if (product == null)
			throw new WTException(_rb, "9", null);	

		//Start call to apply model data
		Transaction trs = new Transaction();
		// All sections below share this one transaction. If any import or feedback call throws,
		// the finally block rolls back everything applied so far, including team changes.
		try {
			// transaction manually
			trs.start();
			
			// Product info. Applied model data
			elem = root.getElement("BaseProductData");
			if (elem != null)
			{
				// The returned product replaces the local reference, and it is the object the
				// AdHoc ACL entry set is imported onto at the end of this method.
				product = ProductIXUtils.importBaseProductInfo(product, elem, in);
				
			}
			
			
			// Shared team
			importSharedTeam(root, in);

			
			// team members
			boolean printMsg = true;
			// Only members whose Role child has a roleType attribute are imported; others are
			// skipped with no feedback. Key "20" is posted once, before the first imported member.
			// Example: three members, two with roleType, give one "20", two "22"/"23" pairs and
			// one closing "21".
			Enumeration members = root.getElements("projectMember");
			if (members != null && members.hasMoreElements()) {
				// One Vector is reused for every member's feedback parameters and cleared after
				// each member, so each message gets only that member's tag and role name.
				Vector feedBackParams = new Vector();
				
				while (members.hasMoreElements()) {
					elem = (IxbElement) members.nextElement();
					IxbElement roleElem = elem.getElement("Role");
					String roleName = null;
					if (roleElem != null)
						roleName = roleElem.getAttribute("roleType");
					
					if (roleName != null) {
						if(printMsg) {
							ProjectIXUtils.postFeedback(in, _rb, "20", new Object[] {"projectMember"}, 1);
							printMsg = false;
						}
						feedBackParams.add("projectMember");				
						feedBackParams.add(roleName);
						ProjectIXUtils.postFeedback(in, _rb, "22", feedBackParams.toArray(), 2);
						importProjectMember(elem, in);
						ProjectIXUtils.postFeedback(in, _rb, "23", feedBackParams.toArray(), 2);
						feedBackParams.clear();	
					}
				}
				// printMsg is false only if at least one member was imported, so the closing "21"
				// pairs with the opening "20".
				if(!printMsg)
					ProjectIXUtils.postFeedback(in, _rb, "21", new Object[] {"projectMember"}, 1);
			}
			
			// Company Role to Member Map
			elem = root.getElement("ExportedRoleMemberMap");
			// The role-to-member map element is dispatched through the importer's own element
			// import, not handled in this class.
			if (elem != null)
				in.importElement(elem);

			// Guest members
			elem = root.getElement("ExportedGuestMembers");
			if (elem != null) {
				// Sets EXTENDABLE_CONTAINER to TRUE in the current method context before guest
				// members are added; nothing in this class removes it again.
				MethodContext.getContext().put(WTContainerHelper.EXTENDABLE_CONTAINER, Boolean.TRUE);
				importGuestMembers(elem, in);
			}
			
			// Template Filtering
			elem = root.getElement("ExportedTemplateFiltering");
			if (elem != null)
				in.importElement(elem);

			// Org Structure
			elem = root.getElement("OrgStructure");
			if (elem != null) {
				// The domain structure, org groups and folder structure are imported from the same
				// OrgStructure element, in that order.
				OrgStructureIXHandler.importDomainStructure(elem, in);
				OrgStructureIXHandler.importOrgGroups(elem, in);
				OrgStructureIXHandler.importFolderStructure(elem, in);
			}
			
			
			// ACL Rule Definitions
			boolean  printMsg1=true;
			Enumeration aclRules = root.getElements("ACLRule");
			// A section header "20" is posted only when at least one ACLRule exists. The Vector is
			// cleared between uses so the header, each item and the closing "21" get only their
			// own parameters.
			if (aclRules != null && aclRules.hasMoreElements()) {
				Vector feedBackParams = new Vector();
				feedBackParams.add("ACLRule");				
				ProjectIXUtils.postFeedback(in, _rb, "20", feedBackParams.toArray(), 1);
				feedBackParams.clear();
				
				while (aclRules.hasMoreElements()) {
					elem = (IxbElement) aclRules.nextElement();
					
					feedBackParams.add("ACLRule");				
					feedBackParams.add(elem.getValue(elem.toString()));
					// toArray copies the parameters before clear(), so the same array can be
					// passed to both the "22" and "23" messages around the element's import.
					Object[] aclInfo = feedBackParams.toArray();
					feedBackParams.clear();
					ProjectIXUtils.postFeedback(in, _rb, "22", aclInfo, 2);
					in.importElement(elem);
					ProjectIXUtils.postFeedback(in, _rb, "23", aclInfo, 2);
					
				}			
				feedBackParams.add("ACLRule");
				ProjectIXUtils.postFeedback(in, _rb, "21", feedBackParams.toArray(), 1);
				feedBackParams.clear();
			}
			
			// Access Control Rule Definitions
			boolean  printMsgAccess = true;
			Enumeration accessRules = root.getElements("AccessControlRule");
			// Same feedback pattern as ACLRule; each rule is labelled by its persistedType value.
			if (accessRules != null && accessRules.hasMoreElements()) {
				Vector feedBackParams = new Vector();
				feedBackParams.add("AccessControlRule");
				ProjectIXUtils.postFeedback(in, _rb, "20", feedBackParams.toArray(), 1);
				feedBackParams.clear();

				while (accessRules.hasMoreElements()) {
					elem = (IxbElement) accessRules.nextElement();	
					feedBackParams.add("AccessControlRule");				
					feedBackParams.add(elem.getValue("persistedType"));
					Object[] accessInfo = feedBackParams.toArray();
					feedBackParams.clear();
					ProjectIXUtils.postFeedback(in, _rb, "22", accessInfo, 2);
					in.importElement(elem);
					ProjectIXUtils.postFeedback(in, _rb, "23", accessInfo, 2);
				}
							
				feedBackParams.add("AccessControlRule");
				ProjectIXUtils.postFeedback(in, _rb, "21", feedBackParams.toArray(), 1);
				feedBackParams.clear();
				
			}
		
			// Index Policy Rule Definitions
			boolean  printMsg2 = true;
			Enumeration indexPolicyRules = root.getElements("IndexPolicyRule");
			// Same feedback pattern as ACLRule, for index policy rules.
			if (indexPolicyRules != null && indexPolicyRules.hasMoreElements()) {
				Vector feedBackParams = new Vector();
				feedBackParams.add("IndexPolicyRule");				
				ProjectIXUtils.postFeedback(in, _rb, "20", feedBackParams.toArray(), 1);
				feedBackParams.clear();
				
				while (indexPolicyRules.hasMoreElements()) {
					elem = (IxbElement) indexPolicyRules.nextElement();
					
					feedBackParams.add("IndexPolicyRule");				
					feedBackParams.add(elem.getValue(elem.toString()));
					Object[] indexPolicyInfo = feedBackParams.toArray();
					feedBackParams.clear();
					ProjectIXUtils.postFeedback(in, _rb, "22", indexPolicyInfo, 2);
					in.importElement(elem);
					ProjectIXUtils.postFeedback(in, _rb, "23", indexPolicyInfo, 2);
				}			
				
				feedBackParams.add("IndexPolicyRule");
				ProjectIXUtils.postFeedback(in, _rb, "21", feedBackParams.toArray(), 1);
				feedBackParams.clear();
			}
				
			// loadXML
			boolean  printMsg3=true;
			Enumeration loadFile = root.getElements("loadXMLFile");
			// The section header is posted lazily inside the loop, so a non-null but empty
			// enumeration posts neither "20" nor "21". The remaining multi-element sections below
			// use the same guard unless noted.
			if (loadFile != null) {
				while (loadFile.hasMoreElements()) {
					if (printMsg3) {
						ProjectIXUtils.postFeedback(in, _rb, "20", new Object[] {"loadXMLFile"}, 1);
						printMsg3=false;
					}	
					elem = (IxbElement) loadFile.nextElement();
					in.importElement(elem);	
				}
				if(!printMsg3)
					ProjectIXUtils.postFeedback(in, _rb, "21", new Object[] {"loadXMLFile"}, 1);
			}
			
			
			// NMLoader
			boolean  printMsg4=true;
			Enumeration nmLoader = root.getElements("NmLoader");
			if (nmLoader != null) {
				Vector feedBackParams = new Vector();
				while (nmLoader.hasMoreElements()) {
					if (printMsg4) {
						// The section label is the localized text of key "24", built once. The
						// Vector is never cleared, so the closing "21" gets the same label.
						feedBackParams.add((new WTMessage(_rb, "24", null)).getLocalizedMessage());
						ProjectIXUtils.postFeedback(in, _rb, "20", feedBackParams.toArray(), 1);
						printMsg4=false;
					}
					elem = (IxbElement) nmLoader.nextElement();
					in.importElement(elem);					
				}
				if(!printMsg4)
					ProjectIXUtils.postFeedback(in, _rb, "21", feedBackParams.toArray(), 1);
			}
			
			//Type Based Rules
			boolean printMsg5=true;
			Enumeration typebasedRuleNodes = root.getElements("TypeBasedRule");
			// The header is posted lazily. Each rule then gets "22"/"23" labelled by its className
			// value, and the shared Vector is cleared after each use.
			if (typebasedRuleNodes != null) {
				Vector feedBackParams = new Vector();
				
				while (typebasedRuleNodes.hasMoreElements()) {
					if(printMsg5) {
						feedBackParams.add("TypeBasedRule");
						ProjectIXUtils.postFeedback(in, _rb, "20", feedBackParams.toArray(), 1);
						feedBackParams.clear();
						printMsg5 = false;
					}

					elem = (IxbElement) typebasedRuleNodes.nextElement();
					
					feedBackParams.add("TypeBasedRule");
					feedBackParams.add(elem.getValue("className"));
					ProjectIXUtils.postFeedback(in, _rb, "22", feedBackParams.toArray(), 2);
					in.importElement(elem);					
					ProjectIXUtils.postFeedback(in, _rb, "23", feedBackParams.toArray(), 2);
					feedBackParams.clear();
				}
				
				if(!printMsg5)
				{
					feedBackParams.add("TypeBasedRule");
					ProjectIXUtils.postFeedback(in, _rb, "21", feedBackParams.toArray(), 1);
					feedBackParams.clear();
				}
			}
			
			// Seed Object Rule Sets			
			boolean printMsg6=true;
			Enumeration seedObjectRuleSetNodes = root.getElements("SeedObjectRuleSet");
			if (seedObjectRuleSetNodes != null) {
				Vector feedBackParams = new Vector();
				
				while (seedObjectRuleSetNodes.hasMoreElements()) {
					if(printMsg6) {
						feedBackParams.add("SeedObjectRuleSet");
						ProjectIXUtils.postFeedback(in, _rb, "20", feedBackParams.toArray(), 1);
						feedBackParams.clear();
						printMsg6 = false;
					}
				
					elem = (IxbElement) seedObjectRuleSetNodes.nextElement();

					// Requires InstanceBasedRule and EngineRule children. If either is missing,
					// getElement returns nothing to chain on, the call throws, and the whole
					// import is rolled back.
					String seedRule = elem.getElement("InstanceBasedRule").getElement("EngineRule").getValue("ruleName");
					
					feedBackParams.add("SeedObjectRuleSet");
					feedBackParams.add(seedRule);
					ProjectIXUtils.postFeedback(in, _rb, "22", feedBackParams.toArray(), 2);
					in.importElement(elem);
					ProjectIXUtils.postFeedback(in, _rb, "23", feedBackParams.toArray(), 2);
					feedBackParams.clear();
				}
				
				if(!printMsg6)
				{
					feedBackParams.add("SeedObjectRuleSet");
					ProjectIXUtils.postFeedback(in, _rb, "21", feedBackParams.toArray(), 1);
					feedBackParams.clear();
				}
			}
			
			// Create From Rules
			boolean printMsg7=true;
			Enumeration generalRules = root.getElements("createFromRule");
			// Unlike the rule sections above, createFromRule elements get only the section header
			// and footer, with no per-item "22"/"23" feedback.
			if (generalRules != null) {
				Vector feedBackParams = new Vector();
				
				while (generalRules.hasMoreElements()) {
					if(printMsg7) {
						feedBackParams.add("createFromRule");
						ProjectIXUtils.postFeedback(in, _rb, "20", feedBackParams.toArray(), 1);
						feedBackParams.clear();
						printMsg7 = false;
					}
					elem = (IxbElement) generalRules.nextElement();
					if (NMImportProperties.VERBOSE )System.out.println("Create from rule: " + elem);
					in.importElement(elem);					
				}	
				
				if(!printMsg7)
				{
					feedBackParams.add("createFromRule");
					ProjectIXUtils.postFeedback(in, _rb, "21", feedBackParams.toArray(), 1);
					feedBackParams.clear();
				}
			}
			
			// Product Structures
			boolean  printMsg8=true;
			Enumeration prodStruc = root.getElements("ProductStructure");
			// Product structures, preference instances, document templates and template documents
			// below all use the same lazy header, import each element, then post the footer.
			if (prodStruc != null) {
				while (prodStruc.hasMoreElements()) {
					elem = (IxbElement) prodStruc.nextElement();
					if (printMsg8) {
						ProjectIXUtils.postFeedback(in, _rb, "20", new Object[] {"ProductStructure"}, 1);
						printMsg8=false;
					}
					in.importElement(elem);															
				}
				if(!printMsg8)
					ProjectIXUtils.postFeedback(in, _rb, "21", new Object[] {"ProductStructure"}, 1);
			}
			//Preference Instance
			boolean  printMsg9 = true;
			Enumeration preferenceInst = root.getElements("PreferenceInstance");
			if (preferenceInst != null) {
				while (preferenceInst.hasMoreElements()) {
					elem = (IxbElement) preferenceInst.nextElement();
					if (printMsg9) {
						ProjectIXUtils.postFeedback(in, _rb, "20", new Object[] {"PreferenceInstance"}, 1);
						printMsg9=false;
					}
					in.importElement(elem);
				}
				if(!printMsg9)
					ProjectIXUtils.postFeedback(in, _rb, "21", new Object[] {"PreferenceInstance"}, 1);
			}
			
			
			// Document Templates
			boolean  printMsg10 = true;
			Enumeration docTemplElem = root.getElements("DocumentTemplate");
			if (docTemplElem != null) {
				while (docTemplElem.hasMoreElements()) {
					elem = (IxbElement) docTemplElem.nextElement();
					if (printMsg10) {
						ProjectIXUtils.postFeedback(in, _rb, "20", new Object[] {"DocumentTemplate"}, 1);
						printMsg10=false;
					}
					in.importElement(elem);
				}
				if(!printMsg10)
					ProjectIXUtils.postFeedback(in, _rb, "21", new Object[] {"DocumentTemplate"}, 1);
			}
			
		
			// Template Document
			boolean  printMsg11 = true;
			Enumeration templDoc = root.getElements("TemplateDocument");
			if (templDoc != null) {
				while (templDoc.hasMoreElements()) {
					elem = (IxbElement) templDoc.nextElement();
					if (printMsg11) {
						ProjectIXUtils.postFeedback(in, _rb, "20", new Object[] {"TemplateDocument"}, 1);
						printMsg11=false;
					}
					in.importElement(elem);					
				}
				if(!printMsg11)
					ProjectIXUtils.postFeedback(in, _rb, "21", new Object[] {"TemplateDocument"}, 1);
			}

			// Project Plans
			boolean  printMsg12 = true;
			Enumeration plans = root.getElements("projectPlan");
			if (plans != null) {
				while (plans.hasMoreElements()) {
					elem = (IxbElement) plans.nextElement();
					if (printMsg12) {
						ProjectIXUtils.postFeedback(in, _rb, "20", new Object[] {"projectPlan"}, 1);
						printMsg12=false;
					}
					
					// The plan name comes from the executionInfo child, which must be present. A
					// new Vector is built for each plan and used for both its "22" and "23"
					// messages.
					Vector planInfo = new Vector();
					planInfo.add("projectPlan");
					planInfo.add(elem.getElement("executionInfo").getValue("name"));
					ProjectIXUtils.postFeedback(in, _rb, "22", planInfo.toArray(), 2);
					in.importElement(elem);	
					ProjectIXUtils.postFeedback(in, _rb, "23", planInfo.toArray(), 2);
					planInfo.clear();
					
				}
				if(!printMsg12)
					ProjectIXUtils.postFeedback(in, _rb, "21", new Object[] {"projectPlan"}, 1);
			}

			// Enumerated types
			boolean  printMsg13=true;
			Enumeration ENs = root.getElements("ProjectEnumType");
			// Here "20" and "21" are posted whenever getElements returns non-null, even if the
			// enumeration yields no elements.
			if (ENs != null) { 
				ProjectIXUtils.postFeedback(in, _rb, "20", new Object[] {"ProjectEnumType"}, 1);
				
				while (ENs.hasMoreElements()) {
					elem = (IxbElement) ENs.nextElement();
					
					Vector feedBackParams = new Vector();
					feedBackParams.add("ProjectEnumType");				
					// Each enum type is labelled by its typeName value; the Vector is created
					// fresh for each element.
					feedBackParams.add(elem.getValue("typeName"));
					ProjectIXUtils.postFeedback(in, _rb, "22", feedBackParams.toArray(), 2);
					in.importElement(elem);
					ProjectIXUtils.postFeedback(in, _rb, "23", feedBackParams.toArray(), 2);
					feedBackParams.clear();
				}			
				
				ProjectIXUtils.postFeedback(in, _rb, "21", new Object[] {"ProjectEnumType"}, 1);
			}

			// Discussion Forum Templates
			boolean  printMsg14=true;
			Enumeration frmTempls = root.getElements("DiscussionForumTemplate");
			// The header and footer are posted only when at least one forum template exists. Each
			// template is labelled by its name value, captured in formInfo before the Vector is
			// cleared.
			if (frmTempls != null && frmTempls.hasMoreElements()) {
				ProjectIXUtils.postFeedback(in, _rb, "20", new Object[] {"DiscussionForumTemplate"}, 1);
			
				while (frmTempls.hasMoreElements()) {
					elem = (IxbElement) frmTempls.nextElement();
					
					Vector feedBackParams = new Vector();
					feedBackParams.add("DiscussionForumTemplate");				
					feedBackParams.add(elem.getValue("name"));
					Object[] formInfo = feedBackParams.toArray();
					feedBackParams.clear();
					ProjectIXUtils.postFeedback(in, _rb, "22", formInfo, 2);
					in.importElement(elem);
					ProjectIXUtils.postFeedback(in, _rb, "23", formInfo, 2);
				}			
				
				ProjectIXUtils.postFeedback(in, _rb, "21", new Object[] {"DiscussionForumTemplate"}, 1);
			}

			// Notebook Template
			boolean  printMsg15=true;
			elem = root.getElement("NotebookTemplate");
			// Notebook template, forum spec and notebook spec are single optional elements. Each
			// gets only "22"/"23" feedback around its import, with no section header, and is
			// labelled by templateName.
			if (elem != null) {
				Vector feedBackParams = new Vector();
				feedBackParams.add("NotebookTemplate");								

				feedBackParams.add(elem.getValue("templateName"));
				Object[] formInfo = feedBackParams.toArray();
				ProjectIXUtils.postFeedback(in, _rb, "22", formInfo, 2);
				in.importElement(elem);					
				ProjectIXUtils.postFeedback(in, _rb, "23", formInfo, 2);
				feedBackParams.clear();
			}
			
			// Forum Spec
			boolean printMsg16=true;
			elem = root.getElement("ForumSpec");
			// Optional single element; its item feedback is built from the literal "name" and its
			// templateName value.
			if (elem != null) {
				Vector feedBackParams = new Vector();
				feedBackParams.add("name");

				feedBackParams.add(elem.getValue("templateName"));
				Object[] formInfo = feedBackParams.toArray();
				feedBackParams.clear();
				ProjectIXUtils.postFeedback(in, _rb, "22", formInfo, 2);
				in.importElement(elem);
				ProjectIXUtils.postFeedback(in, _rb, "23", formInfo, 2);
				feedBackParams.clear();
			}

			// Notebook Spec
			boolean printMsg17=true;
			elem = root.getElement("NotebookSpec");
			// Optional single element; item feedback uses the tag name and its templateName value.
			if (elem != null) {
				Vector feedBackParams = new Vector();
				feedBackParams.add("NotebookSpec");								

				feedBackParams.add(elem.getValue("templateName"));
				Object[] formInfo = feedBackParams.toArray();
				ProjectIXUtils.postFeedback(in, _rb, "22", formInfo, 2);
				in.importElement(elem);
				ProjectIXUtils.postFeedback(in, _rb, "23", formInfo, 2);
			}

			// AdHoc Acl Entry Set
			IxbHndHelper.importAttribute(ExpImpForAdHocAclEntrySetAttr.class, product, root, in);
			
			// Key "27" is posted once every section has been applied, just before the commit.
			ProjectIXUtils.postFeedback(in, _rb, "27", null, 1);
			trs.commit();
			// Clearing trs after a successful commit keeps the finally block from rolling back
			// committed work.
			trs = null;
			return null;
		}finally {
			// trs is set to null after a successful commit, so only an unfinished transaction is rolled back.
			if (trs != null)
				trs.rollback();
		}
	}



	/**
	 * @see ProdConfigIxHandler#createObject(IxbElement, Importer)
	 */
	private void importProjectMember(IxbElement root, Importer in) throws WTException {

		// Resolves the container again for each projectMember element. A null container throws key
		// "9". If the importer may not update the team, the method returns before the try block,
		// so the shared holder is not written back.
		PDMLinkProduct product = (PDMLinkProduct) in.getTargetContainerRef().getReferencedContainer();
		if (product == null)
			throw new WTException(_rb, "9", null);	
		if (!ProjectIXUtils.canUpdateTeam( in))
			return;

		if (NMImportProperties.VERBOSE )System.out.println("=> importProjectMember");
		Role role			 = null;
		ContainerTeam team	 = null;
		// The holder under TRANSACTION_CREATED_ROLES collects the roles and members added by every
		// importProjectMember call in this method context. It is created on the first call and
		// stored back in the finally block, even on early return or exception.
		TeamExportHolder expHolder = (TeamExportHolder) MethodContext.getContext().get("TRANSACTION_CREATED_ROLES");
		if (expHolder == null)
			expHolder = new TeamExportHolder();

		try {
		ProjectIXUtils.checkTag(root, "projectMember");
		// modifySharedTeam(in) chooses which team getContainerTeam returns. A null team ends the
		// call with no changes.
		team = ContainerTeamHelper.service.getContainerTeam(product, ProjectIXUtils.modifySharedTeam(in));
		if (team == null)
			return;
			// curHolder is a snapshot of the team's current role-principal maps. It is used to
			// skip roles and members already on the team, so re-importing the same document does
			// not add them twice.
			TeamExportHolder curHolder = new TeamExportHolder();
		Enumeration en = ContainerTeamHelper.service.findRolePrincipalMap(null, null, team);
		while (en.hasMoreElements()) {
			RolePrincipalMap rpm = (RolePrincipalMap) en.nextElement();
				curHolder.addRoleMemberMap(rpm);
		}

		IxbElement elem = root.getElement("Role");
		if (elem != null) {
			// The Role element is resolved against the product. A null role, or a missing Role
			// element, returns with no team changes.
			role = ProjectIXUtils.getRole(elem, product);
				if (NMImportProperties.VERBOSE )System.out.println("   role = " + role);
			if (role != null) {
				boolean addrole = role != null;
				if (addrole) {
						if (NMImportProperties.VERBOSE )System.out.println("   adding role: " + role.toString());
						// A role is added only if the snapshot lacks it. The team is saved whether
						// or not the role was new, and the saved instance is used for addMembers
						// below.
						if (!curHolder.hasRole(role)) {
						team.addPrincipal(role, null);
							curHolder.addRole(role);
							expHolder.addRole(role);
					}
					team = (ContainerTeam) PersistenceHelper.manager.save(team);
				}
				
				Enumeration roleMemberElemnt = root.getElements("WTPrincipalReference");
					if (NMImportProperties.VERBOSE )System.out.println("   WTPrincipalReference, has elements = " + roleMemberElemnt.hasMoreElements());
				List alter_principals = new ArrayList();
					List alter_principalRefs = new ArrayList();
				while (roleMemberElemnt.hasMoreElements()) {
					elem = (IxbElement) roleMemberElemnt.nextElement();
						// Each WTPrincipalReference child is resolved through the principal
						// attribute handler with no target object. An unresolved principal is
						// reported on standard output, whether or not VERBOSE is set, and skipped.
						WTPrincipalReference prinRef = (WTPrincipalReference) IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, 
																																															null, 
																																															elem, 
																																															in);
						if (prinRef == null)
						{
							System.out.println("principal \"" + elem.getValue("name") + "\" does not exist!");
						} else {
							WTPrincipal prin = prinRef.getPrincipal();
							if (NMImportProperties.VERBOSE )System.out.println("   adding roleMember map entry: principal = " + prin.getName() + ", role = " + role.toString());
						
							// The principal and its reference are collected in matching lists: the
							// principals go to addMembers and the references go to both holders.
							// Example: the role already has A and the XML lists A and B, so only B
							// is added.
							if (!curHolder.roleHasMember(role, prinRef)) {
							alter_principals.add(prin);
								alter_principalRefs.add(prinRef);
							}
					}
				}
				// addMembers is called once per projectMember element, with whatever new
				// principals were found, possibly none.
				ContainerTeamHelper.service.addMembers(team, role, alter_principals);
					curHolder.addMembersToRole(role, alter_principalRefs);
					expHolder.addMembersToRole(role, alter_principalRefs);									
			}else{
					if (NMImportProperties.VERBOSE )System.out.println(" No role or invalid role specified, principals cannot be added to empty role hence returning doing nothing " );	
				return;	
			}
		}	else{
				if (NMImportProperties.VERBOSE )System.out.println(" No role or invalid role specified, principals cannot be added to empty role hence returning doing nothing " );	
			return;
		}	
		} finally {
			MethodContext.getContext().put("TRANSACTION_CREATED_ROLES", expHolder);
		}
	}

	/**
	 * Adds every resolvable guest principal from an ExportedGuestMembers element to the selected
	 * team in one addGuestMembers call. Unlike importProjectMember, it does no duplicate check
	 * against existing members.
	 */
	public void importGuestMembers(IxbElement root, Importer in) throws WTException {

		PDMLinkProduct product = (PDMLinkProduct) in.getTargetContainerRef().getReferencedContainer();
		if (product == null)
			throw new WTException(_rb, "9", null);
		if (!ProjectIXUtils.canUpdateTeam( in))
			return;

		// A null element skips all work, after the container check and team-update check have run.
		if (root != null) {
			MethodContext.getContext().put(WTContainerHelper.EXTENDABLE_CONTAINER, Boolean.TRUE);
			if (NMImportProperties.VERBOSE )System.out.println("=> importGuestMembers");
			WTPrincipal prin;
			IxbElement elem  = null;
			ContainerTeam team = null;
			ProjectIXUtils.checkTag(root, "ExportedGuestMembers");
			team = ContainerTeamHelper.service.getContainerTeam(product, ProjectIXUtils.modifySharedTeam(in));
			if (team == null)
				return;
	
				Enumeration grm_enum = root.getElements("WTPrincipalReference");
				if (NMImportProperties.VERBOSE )System.out.println("   WTPrincipalReference, has elements = " + grm_enum.hasMoreElements());
		
			List principals = new ArrayList();
				while (grm_enum.hasMoreElements()) {
					elem = (IxbElement) grm_enum.nextElement();
					// References that do not resolve, or that resolve to no principal, are left
					// out of the guest list and not reported.
					WTPrincipalReference prinRef = 
						(WTPrincipalReference) IxbHndHelper.importAttribute(
								ExpImpForWTPrincipalReferenceAttr.class, 
							null, 
							elem, 
							in);
					//add the found principal
					if (prinRef != null) {
						prin = prinRef.getPrincipal();
					if (prin != null) {
						principals.add(prin);
						}
					}
		
			}
			ContainerTeamHelper.service.addGuestMembers(team, principals);
	
	}
	}
	
	/**
	 * The optional SharedTeamDef element is handed to the importer's element dispatch.
	 * createObject calls this before team members are imported.
	 */
	private void importSharedTeam(IxbElement root,Importer in) throws WTException {

	IxbElement elem	= root.getElement("SharedTeamDef");
	if (elem != null) {
		in.importElement(elem);
		}
}
	
	
	/**
	 * Fixed priority value reported to the import framework for this handler.
	 */
	public int getImportPriority() throws WTException {
		return 42;
	}

	/**
	 * Returns null, so no existing object is matched from the element; createObject always works
	 * on the importer's target container instead.
	 */
	public Object findAmongExistingObjectsInternal(IxbElement elem, Importer in) throws WTException {
		return null;
	}
	
	public static void exportProductBaseInfo(PDMLinkProduct product, IxbElement elem, Exporter out)
		throws WTException {
	
	}
}
