/*
 * Loads a process template from temporary map and CSV data files, then drives server services on
 * it: one test exports it through a registered repository, pulls its XML document out of the
 * exported zip, renames and imports it and compares the copy with the loaded one; one stores an
 * expression code map and asks whether the template may be externalized; one generates its
 * externalized class twice through makeClass. Each test runs under an administrator method context
 * that its finally block unregisters, and deletes its map and data files there. step finds a step
 * by name; describe and node flatten a template into one sorted string.
 */
package wt.workflow.definer.forclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ptc.windchill.bac.BACHelper;
import com.ptc.windchill.bac.BACSpec;
import com.ptc.windchill.bac.BACTargetType;
import com.ptc.windchill.bac.CollectionCategory;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.ApplicationImportHandlerTemplate;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.load.LoadFromFile;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfExprRobotTemplate;
import wt.workflow.definer.WfExpression;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.externalize.WFExternClassGenerator;
import wt.workflow.externalize.WFExternProperties;
import wt.workflow.externalize.WfExternalizeHelper;

/**
 * A loaded process template goes out in the business administrative change export of the workflow
 * template category, and its document, imported under another name, gives the same template: its
 * activity with its assignee, its robot with its expression, its connectors, its four links with
 * their event/action pairs and its variable, in its folder. A template whose block's externalized code
 * is stored counts as externalized, and its class, made again for one changed expression, keeps the
 * code of the others.
 */
public class ExpImpForWfProcessTemplateTest
{
	/**
	 * Runs once before any test; all tests share this server and each opens its own administrator
	 * context on it.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServer.start();
	}

	/**
	 * Runs once after the last test, whether or not the tests passed.
	 */
	@AfterClass
	public static void stopServer()
	{
		TestServer.stop();
	}

	@Test
	public void theExportedTemplateImportsAsTheSameTemplate() throws Exception
	{
		// A base-36 form of the nanosecond clock keeps the user, template, repository and package
		// names apart from earlier runs, e.g. a clock of 1000 gives "rs" (27 * 36 + 28).
		String run = Long.toString(System.nanoTime(), 36);
		String name = "IX Review " + run;
		// The export is told to write its package under this fresh directory.
		File out = Files.createTempDirectory("wfix").toFile();
		File map = File.createTempFile("workflow", ".map");
		File data = File.createTempFile("workflow", ".csv");
		// Each map line reads: record type, then ~create~ and the LoadWorkflow method, then the
		// field names in the order the CSV columns give them.
		String m = "~create~wt.workflow.definer.LoadWorkflow.";
		// Every record type mapped here is used by the data file below, and each data line must
		// list its values in the same order as these field names.
		Files.writeString(map.toPath(), "csvWfProcessTemplateBegin" + m + "createProcessTemplate~name~description~enabled~folderLocation\n"
				+ "csvWfProcessTemplateEnd" + m + "saveProcessTemplate\n"
				+ "csvWfVariable" + m + "addVariable~name~type~defaultValue~visible~mutable~initializeFrom~copyInto\n"
				+ "csvWfConnectorTemplate" + m + "createConnectorTemplate~uniqueId~type~function~threshold\n"
				+ "csvWfAssignedActivityTemplateBegin" + m + "createAssignedActivityTemplate~uniqueId~name~description~task~routingEvents~routerType\n"
				+ "csvWfAssignedActivityTemplateEnd" + m + "saveAssignedActivityTemplate\n"
				+ "csvWfPrincipalAssignee" + m + "addPrincipalAssignee~principal~required\n"
				+ "csvWfExprRobotTemplateBegin" + m + "createExprRobotTemplate~uniqueId~name~description\n"
				+ "csvWfExprRobotTemplateEnd" + m + "saveExprRobotTemplate\n"
				+ "csvWfExpression" + m + "addExpression~expression~exprBody~checkSyntax\n"
				+ "csvWfNodeTemplateLinkBegin" + m + "createNodeTemplateLink~sourceNode~destNode\n"
				+ "csvWfEventActionPair" + m + "addEventActionPair~event~action\n"
				+ "csvWfNodeTemplateLinkEnd" + m + "saveNodeTemplateLink\n");
		// Taken before try so the finally block can unregister it; the user creation and the load
		// below run in this administrator context.
		MethodContext context = TestServer.administratorContext();
		try
		{
			// the assignee: a plain import finds a user by the e-mail address it was exported with
			WTUser reviewer = WTUser.newWTUser("ixreviewer" + run);
			reviewer.setEMail("ixreviewer" + run + "@localhost");
			// The stored user is kept: its name goes into the assignee line, and it is the object
			// the imported assignee must equal.
			reviewer = (WTUser) OrganizationServicesHelper.manager.createPrincipal(reviewer);
			// Fields map by position, e.g. csvWfConnectorTemplate,S,START,OR,0 gives uniqueId S,
			// type START, function OR and threshold 0, and the link lines name their ends by these
			// ids (S, A1, R1, E). The comma is the delimiter, so the expression body is written
			// without one; the links out of A1 use its routing events Approve and Reject.
			Files.writeString(data.toPath(), "csvWfProcessTemplateBegin," + name + ",two steps,true,/System\n"
					+ "csvWfVariable,note,java.lang.String,start,true,true,,\n"
					+ "csvWfConnectorTemplate,S,START,OR,0\ncsvWfConnectorTemplate,E,END,AND,0\n"
					+ "csvWfAssignedActivityTemplateBegin,A1,Review,review,WfTask,Approve/Reject,MANUAL\n"
					+ "csvWfPrincipalAssignee," + reviewer.getName() + ",true\ncsvWfAssignedActivityTemplateEnd\n"
					+ "csvWfExprRobotTemplateBegin,R1,Stamp,stamps\ncsvWfVariable,note,java.lang.String,,true,true,note,note\n"
					+ "csvWfExpression,_ROBOT_EXPRESSION_,note = note + \"-approved\";,true\ncsvWfExprRobotTemplateEnd\n"
					+ "csvWfNodeTemplateLinkBegin,S,A1\ncsvWfEventActionPair,FIRE,START\ncsvWfNodeTemplateLinkEnd\n"
					+ "csvWfNodeTemplateLinkBegin,A1,R1\ncsvWfEventActionPair,Approve,START\ncsvWfNodeTemplateLinkEnd\n"
					+ "csvWfNodeTemplateLinkBegin,A1,E\ncsvWfEventActionPair,Reject,FIRE\ncsvWfNodeTemplateLinkEnd\n"
					+ "csvWfNodeTemplateLinkBegin,R1,E\ncsvWfEventActionPair,COMPLETE,FIRE\ncsvWfNodeTemplateLinkEnd\n"
					+ "csvWfProcessTemplateEnd\n");
			// The container argument loads into the site exchange container, the same one the
			// template is looked up in after the load.
			Hashtable arguments = new Hashtable();
			arguments.put("container", "/wt.inf.container.ExchangeContainer=Site");
			// Arguments in order: data file, map file, an empty vector, the comma delimiter, the
			// create mode and the user wcadmin; a false result fails the test before any lookup.
			assertTrue(LoadFromFile.doFileLoad(data.getPath(), map.getPath(), new Vector(), ",", "create", "wcadmin", arguments));
			WTContainerRef site = WTContainerHelper.service.getExchangeRef();
			// Kept to be compared with the imported copy through describe.
			WfProcessTemplate loaded = WfDefinerHelper.service.getProcessDefinition(name, site).getProcessTemplate();

			String target = "wfix" + run;
			// A repository is registered under a run-specific name and guid so the export has a
			// target; it is unregistered once the document has been found.
			BACHelper.service.registerRepository(target, BACTargetType.toBACTargetType("SYNCHRONIZED"), "guid-" + run, "localhost");
			// The spec selects only the workflow process template category; the returned string is
			// then opened as a URL to the exported zip.
			String url = BACHelper.service.export("wfixp" + run, null, target, false, out.getPath(),
					BACSpec.newBACSpec(CollectionCategory.toCollectionCategory("WFPROCESSTEMPLATE")), null, null);
			IxbDocument document = null;
			// The try-with-resources block closes the stream even when reading or parsing an entry
			// fails.
			try (ZipInputStream zip = new ZipInputStream(new java.net.URL(url).openStream()))
			{
				// Every entry is visited: readAllBytes reads only up to the end of the current
				// entry, and getNextEntry moves past whatever is left of it; entries not starting
				// with WfProcessTemplate are skipped unparsed.
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
				{
					if (!entry.getName().startsWith("WfProcessTemplate"))
						continue;
					IxbDocument d = IxbHelper.newIxbDocument(new ByteArrayInputStream(zip.readAllBytes()), false);
					// The export can carry other templates, so only the document whose master name
					// equals this run's name is kept; if two matched, the later entry would win.
					if (name.equals(d.getValue("WfProcessTemplateMaster/name")))
						document = d;
				}
			}
			assertNotNull("the export carries the loaded template", document);
			BACHelper.service.unRegisterRepository(target);

			// imported as on another installation: under another name, its assignee's ufid naming a
			// repository unknown here, so the user is found by the e-mail address
			String copy = name + " copy";
			// Both the master's name and the template object's name are changed, so the copy can
			// be told from the loaded template and found by the new name below.
			document.setValue("WfProcessTemplateMaster/name", copy);
			document.setValue("WfTemplateObjectInfo/name", copy);
			IxbElement principal = document.getElement("WfAssignedActivityTemplate/WfPrincipalAssigneeInfo/WfPrincipalAssignee/WTPrincipalReference");
			// The greedy pattern replaces everything from the first "|" to the last one, so a ufid
			// shaped a|b|c becomes a|elsewhere-<run>|c; a ufid with fewer than two bars is left as
			// it is.
			principal.setValue("ufid", principal.getValue("ufid").replaceAll("\\|.*\\|", "|elsewhere-" + run + "|"));
			// An empty anonymous subclass serves as the import handler, and the import runs
			// against the site exchange container.
			Object imported = new Importer(new ApplicationImportHandlerTemplate() {}, site).importElement(document);
			WfProcessTemplate template = WfDefinerHelper.service.getProcessDefinition(copy, site).getProcessTemplate();
			// The object the import returns must be the very template found by the new name.
			assertEquals(imported, template);
			assertTrue(template.isEnabled());
			// The path is the /System folder given in the CSV followed by the copy's own name.
			assertEquals("/System/" + copy, FolderHelper.getFolderPath(template));
			// describe leaves out ids and enumeration order, so the two match when their steps,
			// connectors and links are alike even though every object was created anew.
			assertEquals(describe(loaded), describe(template));
			// The variable's default value is not part of describe, so it is checked on its own.
			WfVariableInfo note = template.getContextSignature().getVariableInfo("note");
			assertEquals("start", note.getDefaultValue());
			WfAssignedActivityTemplate review = (WfAssignedActivityTemplate) step(template, "Review");
			Enumeration assignees = review.getPrincipalRefs();
			// Only the first assignee is compared; the CSV gave the activity just one.
			assertEquals(reviewer, ((WTPrincipalReference) assignees.nextElement()).getPrincipal());
			WfExprRobotTemplate stamp = (WfExprRobotTemplate) step(template, "Stamp");
			// The robot's expression body must come back verbatim, quotes and semicolon included.
			assertEquals("note = note + \"-approved\";", WfDefinerHelper.service.getRobotExpression(stamp).getExprBody());
		}
		finally
		{
			context.unregister();
			map.delete();
			data.delete();
		}
	}

	@Test
	public void aTemplateWhoseBlockHoldsItsExternalizedCodeCountsAsExternalized() throws Exception
	{
		String name = "IX Block " + Long.toString(System.nanoTime(), 36);
		File map = File.createTempFile("workflow", ".map");
		File data = File.createTempFile("workflow", ".csv");
		String m = "~create~wt.workflow.definer.LoadWorkflow.";
		// Only a process and one block are loaded, so the map covers just those four record types.
		Files.writeString(map.toPath(), "csvWfProcessTemplateBegin" + m + "createProcessTemplate~name~description~enabled~folderLocation\n"
				+ "csvWfProcessTemplateEnd" + m + "saveProcessTemplate\n"
				+ "csvWfBlockTemplateBegin" + m + "createBlockTemplate~uniqueId~name~description\n"
				+ "csvWfBlockTemplateEnd" + m + "saveBlockTemplate\n");
		Files.writeString(data.toPath(), "csvWfProcessTemplateBegin," + name + ",a block,true,/System\n"
				+ "csvWfBlockTemplateBegin,B1,Inner,inner\ncsvWfBlockTemplateEnd\ncsvWfProcessTemplateEnd\n");
		MethodContext context = TestServer.administratorContext();
		try
		{
			Hashtable arguments = new Hashtable();
			arguments.put("container", "/wt.inf.container.ExchangeContainer=Site");
			assertTrue(LoadFromFile.doFileLoad(data.getPath(), map.getPath(), new Vector(), ",", "create", "wcadmin", arguments));
			WfProcessTemplate template = WfDefinerHelper.service.getProcessDefinition(name, WTContainerHelper.service.getExchangeRef()).getProcessTemplate();
			// step returns null when no step has the name, and the cast keeps that null.
			WfBlockTemplate block = (WfBlockTemplate) step(template, "Inner");
			// the code map as an externalization stores it (a block reads its process's): the block's class and the process's
			HashMap<String, String> code = new HashMap<String, String>();
			// Keys are WFExtExp_ followed by each object's id, e.g. ids 41 and 40 give WFExtExp_41
			// and WFExtExp_40.
			code.put("WFExtExp_" + PersistenceHelper.getObjectIdentifier(block).getId(), "class");
			code.put("WFExtExp_" + PersistenceHelper.getObjectIdentifier(template).getId(), "class");
			template.getContextSignature().setWfExpCode(code);
			// The map is set on the process's context signature only, and update writes the
			// changed template to the database before the check runs.
			PersistenceServerHelper.manager.update(template);
			// The arguments are the template, an empty string and false; the test asks only for a
			// true answer.
			assertTrue(WfExternalizeHelper.service.validatePreconditionsForExtern(template, "", false));
		}
		finally
		{
			context.unregister();
			map.delete();
			data.delete();
		}
	}

	@Test
	public void aTemplateMadeAgainForOneChangedExpressionKeepsTheOthersCode() throws Exception
	{
		String run = Long.toString(System.nanoTime(), 36);
		String name = "IX Extern " + run;
		File map = File.createTempFile("workflow", ".map");
		File data = File.createTempFile("workflow", ".csv");
		String m = "~create~wt.workflow.definer.LoadWorkflow.";
		Files.writeString(map.toPath(), "csvWfProcessTemplateBegin" + m + "createProcessTemplate~name~description~enabled~folderLocation\n"
				+ "csvWfProcessTemplateEnd" + m + "saveProcessTemplate\n"
				+ "csvWfExprRobotTemplateBegin" + m + "createExprRobotTemplate~uniqueId~name~description\n"
				+ "csvWfExprRobotTemplateEnd" + m + "saveExprRobotTemplate\n"
				+ "csvWfExpression" + m + "addExpression~expression~exprBody~checkSyntax\n");
		// Two robots give the class two expressions, so the second generation can change one and
		// keep the other.
		Files.writeString(data.toPath(), "csvWfProcessTemplateBegin," + name + ",two robots,true,/System\n"
				+ "csvWfExprRobotTemplateBegin,R1,Stamp,stamps\ncsvWfExpression,_ROBOT_EXPRESSION_,String stamp = \"-stamped\";,true\ncsvWfExprRobotTemplateEnd\n"
				+ "csvWfExprRobotTemplateBegin,R2,Mark,marks\ncsvWfExpression,_ROBOT_EXPRESSION_,String mark = \"-marked\";,true\ncsvWfExprRobotTemplateEnd\n"
				+ "csvWfProcessTemplateEnd\n");
		MethodContext context = TestServer.administratorContext();
		try
		{
			Hashtable arguments = new Hashtable();
			arguments.put("container", "/wt.inf.container.ExchangeContainer=Site");
			assertTrue(LoadFromFile.doFileLoad(data.getPath(), map.getPath(), new Vector(), ",", "create", "wcadmin", arguments));
			WfProcessTemplate template = WfDefinerHelper.service.getProcessDefinition(name, WTContainerHelper.service.getExchangeRef()).getProcessTemplate();
			WfExprRobotTemplate stamp = (WfExprRobotTemplate) step(template, "Stamp"), mark = (WfExprRobotTemplate) step(template, "Mark");
			// the package and its output folder, as the externalization service sets them before its capture
			WFExternProperties.setExtPackageName("wt.workflow.expr.x" + run);
			// The method is fetched by reflection and made accessible before the call; invoke gets
			// null as its target, which Java allows only for a static method.
			Method folders = WFExternProperties.class.getDeclaredMethod("initializeOutputFolders", String.class);
			folders.setAccessible(true);
			// The run-specific package name keeps this run's generated sources apart from those of
			// earlier runs.
			folders.invoke(null, "wt.workflow.expr.x" + run);
			// The first generation gets both robots with their loaded bodies and must report
			// SUCCESS.
			assertEquals("SUCCESS", makeClass(template, stamp, "String stamp = \"-stamped\";", mark, "String mark = \"-marked\";"));
			// made again with the stamp's expression left as the call the class gave it, and the mark's changed
			String call = WFExternProperties.getReplaceExprCode(Long.toString(PersistenceHelper.getObjectIdentifier(WfDefinerHelper.service.getRobotExpression(stamp)).getId()));
			// The code keyed by the stamp expression's id has its "@" characters turned into line
			// breaks before it is passed as the stamp's body; with the mark's body changed, the
			// status must be SOME_MODIFICATION.
			assertEquals("SOME_MODIFICATION", makeClass(template, stamp, call.replace("@", "\n"), mark, "String mark = \"-remarked\";"));
			// The source file is named WFExtExp_ plus the template's id and lies in the output
			// Java directory set up above.
			String code = Files.readString(new File(WFExternProperties.getOutputJavaDirectory(), "WFExtExp_" + PersistenceHelper.getObjectIdentifier(template).getId() + ".java").toPath());
			// The stamp's first body must still be in the regenerated source next to the mark's
			// new one; the source itself is the failure message.
			assertTrue(code, code.contains("-remarked") && code.contains("-stamped"));
		}
		finally
		{
			context.unregister();
			map.delete();
			data.delete();
		}
	}

	// Files the robots' expressions with the given bodies under their template, as the capture of the
	// externalization service files them, and makes the template's class; returns its status.
	private static String makeClass(WfProcessTemplate template, Object... robotsAndBodies) throws Exception
	{
		// The template's id keys its data and names its class, WFExtExp_<id>.
		String id = Long.toString(PersistenceHelper.getObjectIdentifier(template).getId());
		// Cleared first so entries from an earlier call, such as the first generation's bodies, do
		// not carry into this one.
		WFExternProperties.clearAllData();
		WFExternProperties.setHashData(1, id, id);
		WFExternProperties.setHashDataForTemplateType(id, "WfProcessTemplate");
		// Arguments alternate robot and body, so i steps by two; an odd count fails at
		// robotsAndBodies[i + 1].
		for (int i = 0; i < robotsAndBodies.length; i += 2)
		{
			WfExprRobotTemplate robot = (WfExprRobotTemplate) robotsAndBodies[i];
			WfExpression expression = WfDefinerHelper.service.getRobotExpression(robot);
			String expressionId = Long.toString(PersistenceHelper.getObjectIdentifier(expression).getId());
			// Each expression's id is filed under the template's id; then its transition, the key
			// WfExprRobotTemplate_<robot id>_<transition> and its body are filed under the
			// expression's own id.
			WFExternProperties.setHashData(2, id, expressionId);
			WFExternProperties.setHashData(5, expressionId, expression.getTransition());
			WFExternProperties.setHashData(3, expressionId, "WfExprRobotTemplate_" + PersistenceHelper.getObjectIdentifier(robot).getId() + "_" + expression.getTransition());
			WFExternProperties.setHashData(4, expressionId, (String) robotsAndBodies[i + 1]);
		}
		// print generates from the data filled in above, so it must come after the loop.
		new WFExternClassGenerator().print();
		// The status is read under the class name, e.g. template id 40 gives WFExtExp_40.
		return WFExternProperties.getExtStatusMessage("WFExtExp_" + id);
	}

	/**
	 * Walks the template's step templates and returns the first whose name equals the given one,
	 * or null when none does.
	 */
	private static WfTemplateObject step(WfProcessTemplate template, String name) throws Exception
	{
		for (Enumeration e = WfDefinerHelper.service.getStepTemplates(template, null); e.hasMoreElements();)
		{
			WfTemplateObject step = (WfTemplateObject) e.nextElement();
			if (step.getName().equals(name))
				return step;
		}
		return null;
	}

	// The steps, connectors and links (their ends and event/action pairs) of a template.
	private static String describe(WfProcessTemplate template) throws Exception
	{
		// A TreeSet sorts the entries, so enumeration order does not matter, and it collapses
		// equal entries, so two identical links would count once.
		TreeSet<String> parts = new TreeSet<String>();
		for (Enumeration e = WfDefinerHelper.service.getStepTemplates(template, null); e.hasMoreElements();)
			parts.add(node((WfNodeTemplate) e.nextElement()));
		for (Enumeration e = WfDefinerHelper.service.getConnectorTemplates(template); e.hasMoreElements();)
			parts.add(node((WfNodeTemplate) e.nextElement()));
		for (Enumeration e = WfDefinerHelper.service.getLinkTemplates(template); e.hasMoreElements();)
		{
			NodeTemplateLink link = (NodeTemplateLink) e.nextElement();
			// Each link reads source->destination, then its event/action map and link type, with
			// steps shown by name and connectors by type.
			parts.add(node((WfNodeTemplate) link.getRoleAObject()) + "->" + node((WfNodeTemplate) link.getRoleBObject()) + " "
					+ link.getEventActionMap() + " " + link.getLinkType());
		}
		return parts.toString();
	}

	private static String node(WfNodeTemplate node)
	{
		// Template objects show their name; anything else is cast to a connector and shown by its
		// type, so the S and E connectors differ by type rather than by id.
		return node instanceof WfTemplateObject ? ((WfTemplateObject) node).getName() : "connector " + ((WfConnectorTemplate) node).getConnectorType();
	}
}
