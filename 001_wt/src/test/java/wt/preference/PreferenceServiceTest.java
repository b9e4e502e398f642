/*
 * Exercises the preference service through a method server started in this VM. Every test
 * registers an administrator context and unregisters it in finally. Names and paths get a suffix
 * from the nano clock, so definitions from earlier runs do not clash. One test reads a
 * definition's default and then its site value. One deletes a definition and checks for leftover
 * values. One renders the PreferenceCommand report and checks order and nesting, and one lists the
 * keys put on a node.
 */
package wt.preference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.org.OrganizationServicesHelper;
import wt.org.WTUser;
import wt.prefs.Preferences;
import wt.prefs.WTPreferences;
import wt.query.QuerySpec;
import wt.query.SearchCondition;

/**
 * The preference service of the method server: a preference defined with a default value takes
 * the value set at the site; the preference report of PreferenceCommand shows each definition
 * under its category, and a category under its parent.
 */
public class PreferenceServiceTest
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
	public void theSiteValueReplacesTheDefault() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			PreferenceService2 service = PreferenceHelper.service;
			// Nano clock modulo 1e9 gives a suffix of up to nine digits, unique enough for one
			// run's names.
			String suffix = String.valueOf(System.nanoTime() % 1000000000L);
			String path = "/test/color" + suffix;
			service.createPreferenceCategory("TestCategory" + suffix, null, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null);
			// The client is created only when missing, because it outlives each run.
			if (service.getPreferenceClient("WINDCHILL") == null)
				service.createPreferenceClient("WINDCHILL", null, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null);
			service.createPreferenceDefinition(path, "TestCategory" + suffix, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null, null,
					null, 2, "com.ptc.windchill.enterprise.preference.handler.StringPreferenceValueHandler", "blue");
			// Before any value is set, the definition's default is returned.
			assertEquals("blue", service.getValue(path, "WINDCHILL"));
			service.setValue(path, "WINDCHILL", "green", Boolean.FALSE);
			assertEquals("green", service.getValue(path, "WINDCHILL"));
		}
		finally
		{
			context.unregister();
		}
	}

	@Test
	public void deletingADefinitionDeletesItsUserValues() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			PreferenceService2 service = PreferenceHelper.service;
			String suffix = String.valueOf(System.nanoTime() % 1000000000L);
			String path = "/test/gone" + suffix;
			service.createPreferenceCategory("GoneCategory" + suffix, null, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null);
			if (service.getPreferenceClient("WINDCHILL") == null)
				service.createPreferenceClient("WINDCHILL", null, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null);
			service.createPreferenceDefinition(path, "GoneCategory" + suffix, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null, null,
					null, 16, "com.ptc.windchill.enterprise.preference.handler.StringPreferenceValueHandler", "blue");
			// The id is read before deletion, because the definition cannot be looked up
			// afterwards.
			long id = PersistenceHelper.getObjectIdentifier(service.getPreferenceDefinition(path)).getId();
			// Stores a user-level value for the administrator account, which the deletion must
			// remove.
			service.setValue(path, "WINDCHILL", "red", (WTUser) OrganizationServicesHelper.manager.getPrincipal("wcadmin"), null);
			service.deletePreferenceDefinition(path);
			QuerySpec qs = new QuerySpec(PreferenceInstance.class);
			qs.appendWhere(new SearchCondition(PreferenceInstance.class, PreferenceInstance.THE_PREFERENCE_DEFINITION_REFERENCE + ".key.id",
					SearchCondition.EQUAL, id));
			// Zero rows pointing at the deleted definition's id shows its values went with it.
			assertEquals(0, PersistenceHelper.manager.find(qs).size());
		}
		finally
		{
			context.unregister();
		}
	}

	@Test
	public void theReportShowsEachDefinitionUnderItsCategory() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		// Declared outside the try because the report checks below need it after the context is
		// released.
		String suffix = String.valueOf(System.nanoTime() % 1000000000L);
		try
		{
			PreferenceService2 service = PreferenceHelper.service;
			service.createPreferenceCategory("ReportTop" + suffix, null, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null);
			// The second category names the first as its parent.
			service.createPreferenceCategory("ReportSub" + suffix, "ReportTop" + suffix, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null);
			for (String category : new String[] {"ReportTop", "ReportSub"})
				service.createPreferenceDefinition("/test/in" + category + suffix, category + suffix, "wt.preference.preferenceResource",
						"UNASSIGNED_WITH_NAME", null, null, null, null, 2, "com.ptc.windchill.enterprise.preference.handler.StringPreferenceValueHandler", "x");
		}
		finally
		{
			context.unregister();
		}
		// Runs the report as a separate command after the context is released, and returns its
		// text.
		String report = TestServer.run(0, "wcadmin", null, PreferenceCommand.class);
		int top = report.indexOf("ReportTop" + suffix);
		int inTop = report.indexOf("/test/inReportTop" + suffix);
		int sub = report.indexOf("ReportSub" + suffix);
		int inSub = report.indexOf("/test/inReportSub" + suffix);
		// Each name must appear, the top category before its definition and before the
		// sub-category, and the sub-category before its own definition.
		assertTrue(report, top >= 0 && top < inTop && top < sub && sub < inSub);
		// the sub-category's block is nested in its parent's
		String between = report.substring(top, sub);
		// The last tag before the sub-category opens a div rather than closing one, so the top
		// category's block is still open.
		assertTrue(report, between.lastIndexOf("<div") > between.lastIndexOf("</div>"));
	}

	@Test
	public void aNodeListsTheKeysPutOnIt() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			Preferences node = WTPreferences.root().node("/test/keys" + System.nanoTime() % 1000000000L);
			node.put("size", "7");
			assertEquals("7", node.get("size", null));
			// The node holds exactly the one key put on it.
			assertArrayEquals(new String[] { "size" }, node.keys());
		}
		finally
		{
			context.unregister();
		}
	}
}
