/*
 * Runs the method server in this VM for the whole class and, as the administrator, creates a
 * product container twice (once through the container service and once through the product
 * creator) and a project container. For each container it checks the parent site, the default
 * cabinet path, the team name and the team-managed state. The product test turns on the part
 * service's private static installed flag by reflection. It restores the flag and unregisters the
 * method context in finally. The project test loads a workflow template from temporary map and CSV
 * files, then starts a process in the project.
 */
package wt.inf.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.folder.FolderHelper;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManagedState;
import wt.load.LoadFromFile;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.part.StandardWTPartService;
import wt.part.WTPart;
import wt.pdmlink.PDMLinkProduct;
import wt.pdmlink.PDMLinkProductCreator;
import wt.projmgmt.admin.Project2;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfProcess;

/**
 * Containers made through the container service (and a product through its creator) as the
 * administrator: each gets its team, its cabinets and its state. Parts are stored with the
 * installed-module setting of the part service on for the test only.
 */
public class ContainerServiceTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		TestServer.stop();
	}

	@Test
	public void aProductMadeEitherWayIsActiveWithItsTeamAndCabinet() throws Exception
	{
		// The field is static, so it is read and written with a null target; its old value is kept
		// so finally can put it back for later tests in the same VM.
		Field installed = StandardWTPartService.class.getDeclaredField("pdmLinkInstalled");
		installed.setAccessible(true);
		boolean was = installed.getBoolean(null);
		// The context is opened before the flag is changed, so a failure here leaves the flag
		// untouched.
		MethodContext context = TestServer.administratorContext();
		installed.setBoolean(null, true);
		try
		{
			// Taking nanoTime modulo 10^9 keeps the suffix to nine digits: 12345678901234 gives
			// PROD-678901234, so reruns against the same database rarely clash.
			String name = "PROD-" + System.nanoTime() % 1000000000L;
			// Each route appends its own suffix, so the two products never share a name or a part
			// number.
			for (String via : new String[] { "SERVICE", "CREATOR" })
			{
				// The wrapped part's number equals the container name, which the product number
				// assertion below reads back.
				PDMLinkProduct product = PDMLinkProduct.newPDMLinkProduct(WTPart.newWTPart(name + via, name + via));
				product.setName(name + via);
				product.setContainerReference(WTContainerHelper.service.getExchangeRef());
				// The creator route takes the product inside a create request; both routes are
				// cast back to the product type.
				product = (PDMLinkProduct) ("SERVICE".equals(via) ? WTContainerHelper.service.create(product)
						: new PDMLinkProductCreator().create(new WTContainerCreateRequest(product)));
				// Refreshing reads the stored state rather than the in-memory object passed in.
				product = (PDMLinkProduct) PersistenceHelper.manager.refresh(product);
				assertEquals("Site", product.getContainer().getName());
				assertEquals("/" + name + via, product.getDefaultCabinet().getFolderPath());
				assertEquals(name + via, product.getProduct().getNumber());
				assertEquals(name + via, ContainerTeamHelper.service.getContainerTeam(product).getName());
				// A product ends ACTIVE, while the project in the other test stays DEFINED.
				assertEquals(ContainerTeamManagedState.ACTIVE, product.getContainerTeamManagedInfo().getState());

				WTPart part = WTPart.newWTPart(name + via + "-1", "part of " + name);
				part.setContainer(product);
				// The part goes into the product's default cabinet, so its folder must compare
				// equal to that cabinet after the store and refresh.
				FolderHelper.assignLocation(part, product.getDefaultCabinet());
				part = (WTPart) PersistenceHelper.manager.refresh(PersistenceHelper.manager.store(part));
				assertEquals(product.getName(), part.getContainerName());
				assertEquals(product.getDefaultCabinet(), FolderHelper.getFolder(part));
			}
		}
		finally
		{
			installed.setBoolean(null, was);
			context.unregister();
		}
	}

	/** A project keeps its DEFINED state (its plan runs it), and a process started in it gets its team. */
	@Test
	public void aProjectMadeThroughTheServiceHasItsTeamAndAProcessInItGetsOne() throws Exception
	{
		String name = "Project " + System.nanoTime() % 1000000000L;
		File map = File.createTempFile("workflow", ".map");
		File data = File.createTempFile("workflow", ".csv");
		// Each map line is tilde-separated: record tag, action, loader method, then the CSV
		// columns; the Begin row fills name, description, enabled flag and folder, and the End row
		// saves the template.
		Files.writeString(map.toPath(),
				"csvWfProcessTemplateBegin~create~wt.workflow.definer.LoadWorkflow.createProcessTemplate~name~description~enabled~folderLocation\n"
				+ "csvWfProcessTemplateEnd~create~wt.workflow.definer.LoadWorkflow.saveProcessTemplate\n");
		// The template reuses the project's name.
		Files.writeString(data.toPath(), "csvWfProcessTemplateBegin," + name + ",loaded by a test,true,/System\ncsvWfProcessTemplateEnd\n");
		MethodContext context = TestServer.administratorContext();
		try
		{
			Project2 project = Project2.newProject2();
			project.setName(name);
			project.setContainerReference(WTContainerHelper.service.getExchangeRef());
			project = (Project2) WTContainerHelper.service.create(project);
			project = (Project2) PersistenceHelper.manager.refresh(project);
			ContainerTeam team = ContainerTeamHelper.service.getContainerTeam(project);
			assertEquals(name, team.getName());
			// its managers, as the project notifications read them: none yet
			assertTrue(team.getAllPrincipalsForTarget(WTContainerHelper.getAdminRole(project.getClass())).isEmpty());
			assertEquals("/" + name, project.getDefaultCabinet().getFolderPath());
			assertEquals(ContainerTeamManagedState.DEFINED, project.getCtmState());

			Hashtable arguments = new Hashtable();
			// The load's target container is given as a path to the site container.
			arguments.put("container", "/wt.inf.container.ExchangeContainer=Site");
			Vector loaded = new Vector();
			// The loader fills the vector with what it created, and its first element is used as
			// the process template.
			assertTrue(LoadFromFile.doFileLoad(data.getPath(), map.getPath(), loaded, ",", "create", "wcadmin", arguments));
			// The process is placed in the project through a reference to it, and the team id
			// shows that a team was attached.
			WfProcess process = WfEngineHelper.service.createProcess((WfProcessTemplate) loaded.firstElement(), null,
					WTContainerRef.newWTContainerRef(project));
			assertNotNull(process.getTeamId());
		}
		finally
		{
			// The context is unregistered and the temporary files are removed even if an assertion
			// failed.
			context.unregister();
			map.delete();
			data.delete();
		}
	}
}
