/*
 * Checks the discussion cleanup tool against a method server started once for the class. Topics
 * are saved under an administrator context, the tool runs in the server with the topic name given
 * by -tname, and a count query taken before and after shows which topics it removed.
 */
package wt.workflow.discussion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.workflow.discussion.utility.CleanDiscussionObjectsUtility;
import wt.workflow.forum.DiscussionTopic;

/**
 * The discussion cleanup tool, run against the method server as the administrator: it deletes
 * the empty topics of the name given ("General" when none is), and no other.
 */
public class CleanDiscussionObjectsUtilityTest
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

	private static int topics(String name) throws Exception
	{
		QuerySpec qs = new QuerySpec(DiscussionTopic.class);
		// Matches the name exactly; index 0 points the condition at the only class in the query.
		qs.appendWhere(new SearchCondition(DiscussionTopic.class, DiscussionTopic.NAME, SearchCondition.EQUAL, name), new int[] {0});
		return PersistenceHelper.manager.find(qs).size();
	}

	@Test
	public void deletesTheEmptyTopicsOfTheName() throws Exception
	{
		String name = "Empty" + System.nanoTime() % 1000000000L;
		MethodContext context = TestServer.administratorContext();
		try
		{
			// Two topics share the name and a third only adds a Kept prefix, so the count of 2
			// shows both were saved and the later count of 1 shows the tool does not delete a name
			// that merely contains the given one.
			for (String topic : new String[] {name, name, "Kept" + name})
				PersistenceHelper.manager.save(DiscussionTopic.newDiscussionTopic(topic, null));
			assertEquals(2, topics(name));

			String output = TestServer.run(0, "wcadmin", null, CleanDiscussionObjectsUtility.class, "-mode=c", "-tname=" + name);
			assertTrue(output, output.contains("Cleanup utility executed successfully."));
			assertEquals(0, topics(name));
			assertEquals(1, topics("Kept" + name));
		}
		finally
		{
			context.unregister();
		}
	}
}
