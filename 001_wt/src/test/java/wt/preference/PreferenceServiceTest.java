package wt.preference;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.MethodContext;
import wt.method.TestServer;

/**
 * The preference service of the method server: a preference defined with a default value takes
 * the value set at the site.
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
			String suffix = String.valueOf(System.nanoTime() % 1000000000L);
			String path = "/test/color" + suffix;
			service.createPreferenceCategory("TestCategory" + suffix, null, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null);
			if (service.getPreferenceClient("WINDCHILL") == null)
				service.createPreferenceClient("WINDCHILL", null, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null);
			service.createPreferenceDefinition(path, "TestCategory" + suffix, "wt.preference.preferenceResource", "UNASSIGNED_WITH_NAME", null, null, null,
					null, 2, "com.ptc.windchill.enterprise.preference.handler.StringPreferenceValueHandler", "blue");
			assertEquals("blue", service.getValue(path, "WINDCHILL"));
			service.setValue(path, "WINDCHILL", "green", Boolean.FALSE);
			assertEquals("green", service.getValue(path, "WINDCHILL"));
		}
		finally
		{
			context.unregister();
		}
	}
}
