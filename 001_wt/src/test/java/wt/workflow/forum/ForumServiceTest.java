package wt.workflow.forum;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.org.WTUser;
import wt.part.StandardWTPartService;
import wt.part.WTPart;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.workflow.notebook.Bookmark;
import wt.workflow.notebook.Notebook;
import wt.workflow.notebook.NotebookHelper;
import wt.workflow.notebook.NotebookTemplate;
import wt.xml.XMLLob;

/**
 * The forums of a part through the forum service: a forum saved for the part holds a topic and
 * a posting, and a forum made from a template gets the template's topic and posting; both are
 * found from the part (its version, through the iterated subject link). A topic filter that matches
 * any of its criteria keeps only the topics it names.
 */
public class ForumServiceTest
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
	public void forumsOfAPartHoldTheirTopicsAndPostings() throws Exception
	{
		// The suffix keeps part numbers, forum, template and bookmark names apart from earlier
		// runs.
		String unique = String.valueOf(System.nanoTime() % 1000000000L);
		// parts are stored only where the product data management module is installed: set for this test only
		Field installed = StandardWTPartService.class.getDeclaredField("pdmLinkInstalled");
		installed.setAccessible(true);
		MethodContext context = TestServer.administratorContext();
		try
		{
			installed.set(null, Boolean.TRUE);
			WTPart part = newPart("FORUM-" + unique);
			WTPart other = newPart("TEMPLATED-" + unique);
			WTContainerRef container = part.getContainerReference();

			DiscussionForum forum = ForumHelper.service.saveForum(part, DiscussionForum.newDiscussionForum("Forum " + unique, part, container));
			DiscussionTopic topic = ForumHelper.service.saveTopic(DiscussionTopic.newDiscussionTopic("Design", forum));
			ForumHelper.service.savePosting(DiscussionPosting.newDiscussionPosting("first", "hello", topic));

			DiscussionForumTemplate template = DiscussionForumTemplate.newDiscussionForumTemplate(container);
			template.setName("Template " + unique);
			XMLLob structure = XMLLob.newXMLLob();
			// The structure gives the templated forum one topic, Agenda, with one posting,
			// Welcome.
			structure.setContents("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Forum><Topic><Name>Agenda</Name>"
					+ "<Posting><Name>Welcome</Name><Body>from the template</Body></Posting></Topic></Forum>");
			template.setStructure(structure);
			ForumHelper.service.saveTemplate(template);
			// The template is found by the name it was saved under, and the new forum is made for
			// the other part.
			ForumHelper.service.createForum("Template " + unique, "Templated " + unique, other, container);

			// Each forum name is followed by its topics, and each topic name by its posting
			// subjects. For example, "[Forum 12[Design[first]]]".
			assertEquals("[Forum " + unique + "[Design[first]]]", forumsOf(part));
			assertEquals("[Templated " + unique + "[Agenda[Welcome]]]", forumsOf(other));
			// The lower-case value still finds "Design". Topics of that name from earlier runs
			// collapse into one entry of the set.
			assertEquals("[Design]", topicsNamed("design"));
		}
		finally
		{
			installed.set(null, Boolean.FALSE);
			context.unregister();
		}
	}

	/** Deleting a notebook deletes the bookmarks of its folders too, through the notebook service's delete listener. */
	@Test
	public void aDeletedNotebookTakesTheBookmarksOfItsFoldersAlong() throws Exception
	{
		String unique = String.valueOf(System.nanoTime() % 1000000000L);
		MethodContext context = TestServer.administratorContext();
		try
		{
			XMLLob structure = XMLLob.newXMLLob();
			structure.setContents("<?xml version=\"1.0\" encoding=\"UTF-8\"?><notebook><folder><name>Links</name>"
					+ "<bookmark><name>Home " + unique + "</name><url>http://localhost/home</url></bookmark></folder></notebook>");
			NotebookTemplate template = (NotebookTemplate) PersistenceHelper.manager.store(
					NotebookTemplate.newNotebookTemplate("Notebook template " + unique, null, structure, WTContainerHelper.service.getExchangeRef()));
			WTUser user = (WTUser) SessionHelper.manager.getPrincipal();
			// The notebook's folders and bookmarks are made from the template's structure.
			Notebook notebook = NotebookHelper.service.createNotebook(template, "Notebook " + unique, user, null);
			QuerySpec bookmarks = new QuerySpec(Bookmark.class);
			// The bookmark name carries the suffix, so the count is of this notebook's bookmark
			// only.
			bookmarks.appendWhere(new SearchCondition(Bookmark.class, "name", SearchCondition.EQUAL, "Home " + unique), 0);
			assertEquals(1, PersistenceHelper.manager.find(bookmarks).size());
			NotebookHelper.service.deleteNotebook(notebook, user);
			assertEquals(0, PersistenceHelper.manager.find(bookmarks).size());
		}
		finally
		{
			context.unregister();
		}
	}

	private static WTPart newPart(String number) throws Exception
	{
		WTPart part = WTPart.newWTPart(number, "forum subject");
		FolderHelper.assignLocation(part, "/System");
		return (WTPart) PersistenceHelper.manager.store(part);
	}

	/** The names of the topics that a name filter, matching any of its criteria, keeps. */
	private static String topicsNamed(String name) throws Exception
	{
		HashMap<String, Object> criterion = new HashMap<String, Object>();
		criterion.put(ForumUtil.FILTER_COLUMN_NAME, "objName");
		criterion.put(ForumUtil.FILTER_OPERATOR, "EQUALTO");
		criterion.put(ForumUtil.FILTER_VALUE1, name);
		// With match-all off, a topic is kept when any one criterion matches.
		criterion.put("isMatchAll", Boolean.FALSE);
		Vector<Object> criteria = new Vector<Object>();
		criteria.add(criterion);
		QuerySpec spec = ForumUtil.appendTopicFilterCriterias(new QuerySpec(DiscussionTopic.class), ForumUtil.populateCriteriaMap(criteria, null, null));
		TreeSet<String> names = new TreeSet<String>();
		for (QueryResult r = PersistenceHelper.manager.find(spec); r.hasMoreElements();)
			names.add(((DiscussionTopic) r.nextElement()).getName());
		return names.toString();
	}

	/** The forums of the part, each with its topics and their postings, as the forum service reads them. */
	private static String forumsOf(WTPart part) throws Exception
	{
		List<String> forums = new ArrayList<String>();
		for (Enumeration f = ForumHelper.service.getForums(part); f.hasMoreElements();)
		{
			DiscussionForum found = (DiscussionForum) f.nextElement();
			List<String> topics = new ArrayList<String>();
			for (Enumeration t = ForumHelper.service.getTopics(found); t.hasMoreElements();)
			{
				DiscussionTopic foundTopic = (DiscussionTopic) t.nextElement();
				List<String> postings = new ArrayList<String>();
				for (Enumeration p = ForumHelper.service.getPostings(foundTopic); p.hasMoreElements();)
					postings.add(((DiscussionPosting) p.nextElement()).getSubject());
				topics.add(foundTopic.getName() + postings);
			}
			forums.add(found.getName() + topics);
		}
		return forums.toString();
	}
}
