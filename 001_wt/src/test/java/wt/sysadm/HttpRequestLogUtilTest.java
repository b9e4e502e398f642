package wt.sysadm;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The search of the web server's access log for the class files that clients loaded: from the
 * start of the log, or from the last successful start request of the client.
 */
public class HttpRequestLogUtilTest
{
	private static String line(String client, String resource, int status)
	{
		// This is an access-log line in common log format. Only the client, the resource and the
		// status vary; the timestamp is fixed.
		return client + " - - [03/Apr/2012:13:14:38 -0400] \"GET /wt/" + resource + " HTTP/1.1\" " + status + " 121\n";
	}

	private static Object[] search(String log, String client) throws Exception
	{
		File file = File.createTempFile("access", ".log");
		try
		{
			Files.writeString(file.toPath(), log);
			// A null client searches the whole log.
			return new HttpRequestLogUtil(null, null, "/wt", file.getPath()).searchLog(client);
		}
		finally
		{
			file.delete();
		}
	}

	@Test
	public void withoutAStartRequestTheWholeLogIsSearched() throws Exception
	{
		// The 404 line is left out; both .class and .ser resources are reported.
		Object[] found = search(line("10.0.0.1", "a/First.class", 200) + line("10.0.0.1", "b/Missing.class", 404)
				+ line("10.0.0.1", "c/Second.ser", 200), null);
		assertEquals("[a/First.class, c/Second.ser]", Arrays.toString(found));
	}

	@Test
	public void theSearchStartsAtTheClientsLastSuccessfulStartRequest() throws Exception
	{
		String start = "wtcore/jsp/wt/sysadm/HttpRequestLogUtilStart.jsp";
		Object[] found = search(line("10.0.0.1", "a/Before.class", 200) + line("10.0.0.1", start, 200)
				+ line("10.0.0.2", start, 200) + line("10.0.0.1", "b/After.class", 200) + line("10.0.0.2", "c/Other.class", 200)
				+ line("10.0.0.1", start, 500), "10.0.0.1");
		assertEquals("[b/After.class]", Arrays.toString(found));
	}
}
