package wt.fc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.MethodContext;
import wt.method.TestServer;
import wt.part.QuantityUnit;
import wt.part.WTPartMaster;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.supersede.SupersedeGroup;
import wt.supersede.SupersedeLink;
import wt.util.WTPropertyVetoException;

/**
 * Stores, finds, modifies, navigates and deletes objects through PersistenceHelper.manager in a
 * method server started in this VM, on the PostgreSQL database of db/db.properties (started by
 * .ci/postgres), and does the same from a client in another VM.
 */
public class PersistenceTest
{
	private MethodContext context;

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

	/** The calls of the in-VM tests run in a method context as the administrator, as the server's own work does. */
	@Before
	public void enterContext() throws Exception
	{
		context = TestServer.administratorContext();
	}

	@After
	public void leaveContext()
	{
		context.unregister();
	}

	static WTPartMaster newMaster(String number, String name) throws Exception
	{
		WTPartMaster master = new WTPartMaster();
		master.setNumber(number);
		master.setName(name);
		master.setDefaultUnit(QuantityUnit.EA);
		return master;
	}

	static WTPartMaster findByNumber(String number) throws Exception
	{
		QuerySpec qs = new QuerySpec(WTPartMaster.class);
		qs.appendWhere(new SearchCondition(WTPartMaster.class, WTPartMaster.NUMBER, SearchCondition.EQUAL, number), new int[] {0});
		QueryResult result = PersistenceHelper.manager.find(qs);
		if (!result.hasMoreElements())
			return null;
		Object row = result.nextElement();
		assertFalse("more than one " + number, result.hasMoreElements());
		return (WTPartMaster) (row instanceof Object[] ? ((Object[]) row)[0] : row);
	}

	@Test
	public void storeFindModifyNavigateDelete() throws Exception
	{
		String number = "PT-" + System.nanoTime() % 1000000000L;
		WTPartMaster master = (WTPartMaster) PersistenceHelper.manager.store(newMaster(number, "first"));
		assertTrue(PersistenceHelper.isPersistent(master));

		WTPartMaster found = findByNumber(number);
		assertNotNull(found);
		assertEquals(PersistenceHelper.getObjectIdentifier(master), PersistenceHelper.getObjectIdentifier(found));
		assertEquals("first", found.getName());
		assertFalse(found.isEndItem());

		found.setEndItem(true);
		PersistenceHelper.manager.modify(found);
		assertTrue(findByNumber(number).isEndItem());

		WTPartMaster other = (WTPartMaster) PersistenceHelper.manager.store(newMaster(number + "B", "other"));
		SupersedeGroup group = (SupersedeGroup) PersistenceHelper.manager.store(new SupersedeGroup());
		SupersedeLink link = (SupersedeLink) PersistenceHelper.manager.store(SupersedeLink.newSupersedeLink(found, other, group));
		QueryResult superseding = PersistenceHelper.manager.navigate(found, "superseding", SupersedeLink.class);
		assertEquals(1, superseding.size());
		assertEquals(number + "B", ((WTPartMaster) superseding.nextElement()).getNumber());

		PersistenceHelper.manager.delete(link);
		assertEquals(0, PersistenceHelper.manager.navigate(found, "superseding", SupersedeLink.class).size());
		PersistenceHelper.manager.delete(group);
		PersistenceHelper.manager.delete(other);
		PersistenceHelper.manager.delete(found);
		assertNull(findByNumber(number));
		assertNull(findByNumber(number + "B"));
	}

	@Test
	public void missingNameIsVetoed() throws Exception
	{
		WTPartMaster master = newMaster("PT-VETO", "named");
		try
		{
			master.setName(" ");
			fail("a blank name was accepted");
		}
		catch (WTPropertyVetoException expected)
		{
		}
		assertEquals("named", master.getName());
	}

	@Test
	public void commandLineCallFromAnotherVm() throws Exception
	{
		String output = TestServer.run(0, "tester", null, Client.class, "PT-CLI-" + System.nanoTime() % 1000000000L);
		assertTrue(output, output.contains("STORED: cli"));
		assertTrue(output, output.contains("FOUND: cli"));
		assertTrue(output, output.contains("GONE: true"));
	}

	/**
	 * The command line client, run in its own VM: its calls of PersistenceHelper.manager run in the
	 * server.
	 */
	public static class Client
	{
		public static void main(String[] args) throws Exception
		{
			String number = args[0];
			WTPartMaster master = (WTPartMaster) PersistenceHelper.manager.store(newMaster(number, "cli"));
			System.out.println("STORED: " + master.getName() + " " + PersistenceHelper.isPersistent(master));
			WTPartMaster found = findByNumber(number);
			System.out.println("FOUND: " + found.getName());
			PersistenceHelper.manager.delete(found);
			System.out.println("GONE: " + (findByNumber(number) == null));
		}
	}
}
