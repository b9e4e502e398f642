package wt.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.epm.EPMDocConfigSpec;
import wt.fc.PersistenceHelper;
import wt.folder.FolderHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.part.PartToolsTest;
import wt.part.WTPart;
import wt.preference.PreferenceHelper;
import wt.preference.PreferenceInstance;
import wt.preference.PreferenceValueHandler;
import wt.query.QuerySpec;
import wt.replication.unit.WTUnit;
import wt.vc.config.LatestConfigSpec;

/**
 * A new revision of a versioned object, made in the method server, and the revision usage report,
 * whose own SQL counts the revisions of each versioned class by the series of their masters; a
 * revision made from a part whose next revision exists, with revising from a non-latest revision
 * allowed (the preference defined here, with a value handler of its own; parts with the
 * installed-module setting of this VM).
 */
public class RevisionUsageReportTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		PartToolsTest.enableParts();
		TestServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		TestServer.stop();
	}

	@Test
	public void countsTheNewRevisionOfAUnit() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			WTUnit unit = WTUnit.newWTUnit();
			unit.setNumber("REVISED-" + System.nanoTime() % 1000000000L);
			unit.setName("revised by a test");
			FolderHelper.assignLocation(unit, "/System");
			unit = (WTUnit) PersistenceHelper.manager.store(unit);
			WTUnit revision = (WTUnit) PersistenceHelper.manager.store(VersionControlHelper.service.newVersion(unit));
			assertEquals("B", revision.getVersionIdentifier().getValue());
		}
		finally
		{
			context.unregister();
		}
		String output = TestServer.run(0, "wcadmin", null, RevisionUsageReport.class);
		assertTrue(output, Pattern.compile("wt\\.replication\\.unit\\.WTUnit\t[^\t]+\t'B\t\\d+").matcher(output).find());
	}

	/** The values of the preference that allows revising from a non-latest revision: true or false. */
	public static class BooleanValueHandler implements PreferenceValueHandler
	{
		public Object stringToObject(String value)
		{
			return Boolean.valueOf(value);
		}

		public String objectToString(Object value)
		{
			return String.valueOf(value);
		}

		public Object getValue(PreferenceInstance instance)
		{
			return stringToObject(instance.getValue());
		}
	}

	@Test
	public void revisesAPartWhoseNextRevisionExists() throws Exception
	{
		String preference = "/com/ptc/allowNonLatestRevise";
		MethodContext context = TestServer.administratorContext();
		try
		{
			WTPart a = WTPart.newWTPart("NONLATEST-" + System.nanoTime() % 1000000000L, "revised from a non-latest revision by a test");
			FolderHelper.assignLocation(a, "/System");
			a = (WTPart) PersistenceHelper.manager.store(a);
			WTPart b = (WTPart) PersistenceHelper.manager.store(VersionControlHelper.service.newVersion(a));
			// allowed for C, made from A, which B already follows
			PreferenceHelper.service.createPreferenceDefinition(preference, null, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null,
					null, null, 2, BooleanValueHandler.class.getName(), "true");
			WTPart c = (WTPart) VersionControlHelper.service.newVersion(a, VersionControlHelper.nextVersionId(b), VersionControlHelper.firstIterationId(a));
			c = (WTPart) PersistenceHelper.manager.store(c);
			assertEquals("C", c.getVersionIdentifier().getValue());
		}
		finally
		{
			PreferenceHelper.service.deletePreferenceDefinition(preference);
			context.unregister();
		}
	}

	@Test
	public void aConfigSpecOfCADDocumentsKeepsItsSpecStoredAndSent() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			EPMDocConfigSpec spec = (EPMDocConfigSpec) PersistenceHelper.manager.store(EPMDocConfigSpec.newEPMDocConfigSpec(new LatestConfigSpec()));
			spec = (EPMDocConfigSpec) PersistenceHelper.manager.refresh(spec.getPersistInfo().getObjectIdentifier());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes))
			{
				out.writeObject(spec);
			}
			spec = (EPMDocConfigSpec) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
			spec.appendSearchCriteria(new QuerySpec(WTPart.class));
		}
		finally
		{
			context.unregister();
		}
	}
}
