/*
 * Exercises the persistence layer from both sides. Most tests run in this VM inside an
 * administrator method context that is opened before each test and closed after it. They store
 * part masters with run-unique numbers, check what the query, batch, collection and cursor calls
 * return, and mostly delete what they made. newMaster and findByNumber are shared by those tests
 * and by the nested Client and UnitClient. TestServer.run starts those clients in another VM, and
 * the calling tests then search the lines they print.
 */
package wt.fc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.folder.FolderHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.part.QuantityUnit;
import wt.part.WTPartMaster;
import wt.pds.ConcurrentResultSetResultCursor;
import wt.pds.InflateSpec;
import wt.pds.ObjectVectorOidArray;
import wt.pds.PartialResultException;
import wt.pom.DataServicesRegistry;
import wt.pom.Transaction;
import wt.query.AttributeRange;
import wt.query.BasicPageableQuerySpec;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ColumnExpression;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.IntegratedSearchTask;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SearchTask;
import wt.query.SetOperator;
import wt.query.WindchillSearchService;
import wt.replication.unit.WTUnit;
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
		// The server is started once for the class and stopped after its last test.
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
		// Unregistering after each test frees the context even when the test failed.
		context.unregister();
	}

	/**
	 * Returns an unstored master with a number, a name and the EA default unit. Callers store it
	 * or add it to a collection, and the nested clients use it too.
	 */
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
		// Index 0 ties the condition to the spec's only class.
		qs.appendWhere(new SearchCondition(WTPartMaster.class, WTPartMaster.NUMBER, SearchCondition.EQUAL, number), new int[] {0});
		QueryResult result = PersistenceHelper.manager.find(qs);
		if (!result.hasMoreElements())
			return null;
		Object row = result.nextElement();
		// A second row would mean two masters share the number, so the helper refuses to pick one.
		assertFalse("more than one " + number, result.hasMoreElements());
		// A row may come back either as an array holding the master at index 0 or as the master
		// itself; both forms are read.
		return (WTPartMaster) (row instanceof Object[] ? ((Object[]) row)[0] : row);
	}

	@Test
	public void storeFindModifyNavigateDelete() throws Exception
	{
		// The remainder keeps the number to at most nine digits after the prefix and makes it
		// differ between runs, so leftovers of older runs do not match.
		String number = "PT-" + System.nanoTime() % 1000000000L;
		WTPartMaster master = (WTPartMaster) PersistenceHelper.manager.store(newMaster(number, "first"));
		assertTrue(PersistenceHelper.isPersistent(master));

		WTPartMaster found = findByNumber(number);
		assertNotNull(found);
		// found is a separate instance read back by the query, so identity is compared through the
		// object identifiers.
		assertEquals(PersistenceHelper.getObjectIdentifier(master), PersistenceHelper.getObjectIdentifier(found));
		assertEquals("first", found.getName());
		assertFalse(found.isEndItem());

		found.setEndItem(true);
		PersistenceHelper.manager.modify(found);
		// The master is read again so that the flag is checked as stored, not as held in memory.
		assertTrue(findByNumber(number).isEndItem());

		WTPartMaster other = (WTPartMaster) PersistenceHelper.manager.store(newMaster(number + "B", "other"));
		SupersedeGroup group = (SupersedeGroup) PersistenceHelper.manager.store(new SupersedeGroup());
		SupersedeLink link = (SupersedeLink) PersistenceHelper.manager.store(SupersedeLink.newSupersedeLink(found, other, group));
		// Navigating the superseding role from found yields the other master through the link.
		QueryResult superseding = PersistenceHelper.manager.navigate(found, "superseding", SupersedeLink.class);
		assertEquals(1, superseding.size());
		assertEquals(number + "B", ((WTPartMaster) superseding.nextElement()).getNumber());

		// The link refers to the group and to both masters, so it is deleted first, and its
		// navigation is then empty.
		PersistenceHelper.manager.delete(link);
		assertEquals(0, PersistenceHelper.manager.navigate(found, "superseding", SupersedeLink.class).size());
		PersistenceHelper.manager.delete(group);
		PersistenceHelper.manager.delete(other);
		PersistenceHelper.manager.delete(found);
		assertNull(findByNumber(number));
		assertNull(findByNumber(number + "B"));
	}

	/**
	 * The queries the services build: a navigate spec, rows of class name and id gathered in a
	 * collection or inflated from a union, a page of a pageable spec, DECODE of a text column with numbers; an empty insert
	 * and a batch update outside any transaction.
	 */
	@Test
	public void queriesAndBatchesOfTheServices() throws Exception
	{
		String number = "PT-Q-" + System.nanoTime() % 1000000000L;
		WTPartMaster a = (WTPartMaster) PersistenceHelper.manager.store(newMaster(number, "a"));
		WTPartMaster b = (WTPartMaster) PersistenceHelper.manager.store(newMaster(number + "B", "b"));
		SupersedeGroup group = (SupersedeGroup) PersistenceHelper.manager.store(new SupersedeGroup());
		SupersedeLink link = (SupersedeLink) PersistenceHelper.manager.store(SupersedeLink.newSupersedeLink(a, b, group));

		// The spec built from the same role as the earlier navigate must give the same single row.
		QueryResult superseding = PersistenceHelper.manager.find(PersistenceHelper.buildNavigateSpec(a, "superseding", SupersedeLink.class, true));
		assertEquals(1, superseding.size());
		Object row = superseding.nextElement();
		assertEquals(number + "B", ((WTPartMaster) (row instanceof Object[] ? ((Object[]) row)[0] : row)).getNumber());

		QuerySpec ids = new QuerySpec();
		// With false, the class is only listed, so the select holds just the class name and id
		// columns added next. From those columns, find rebuilds the masters into the collection.
		int m = ids.appendClassList(WTPartMaster.class, false);
		ids.appendSelect(new ClassAttribute(WTPartMaster.class, "thePersistInfo.theObjectIdentifier.classname"), m, false);
		ids.appendSelect(new ClassAttribute(WTPartMaster.class, "thePersistInfo.theObjectIdentifier.id"), m, false);
		// The prefix pattern matches both the number and the number followed by B.
		ids.appendWhere(new SearchCondition(WTPartMaster.class, WTPartMaster.NUMBER, SearchCondition.LIKE, number + "%"), new int[] {m});
		WTArrayList masters = (WTArrayList) PersistenceHelper.manager.find(ids, new WTArrayList());
		assertEquals(2, masters.size());
		assertTrue(masters.contains(a) && masters.contains(b));

		CompoundQuerySpec union = new CompoundQuerySpec();
		union.setSetOperator(SetOperator.UNION_ALL);
		union.addComponent(ids);
		// The clone gives the union a second, separate part. UNION_ALL keeps duplicates, so four
		// rows come back, and inflating must still yield two masters.
		union.addComponent((QuerySpec) ids.clone());
		QueryResult unionIds = PersistenceHelper.manager.find(union);
		QueryResult inflated = PersistenceHelper.manager.find(new InflateSpec(new ObjectVectorOidArray((ObjectSetVector) unionIds.getObjectVectorIfc(), 1)));
		assertEquals(2, inflated.size());
		assertTrue(inflated.nextElement() instanceof WTPartMaster);

		QuerySpec byNumber = new QuerySpec(WTPartMaster.class);
		byNumber.appendWhere(new SearchCondition(WTPartMaster.class, WTPartMaster.NUMBER, SearchCondition.LIKE, number + "%"), new int[] {0});
		BasicPageableQuerySpec pageable = new BasicPageableQuerySpec();
		pageable.setPrimaryStatement(byNumber);
		pageable.setOffset(0);
		// Offset 0 and range 1 ask for the first row only, while the total still counts both
		// matches.
		pageable.setRange(1);
		PagingQueryResult page = (PagingQueryResult) PersistenceHelper.manager.find(pageable);
		assertEquals(1, page.size());
		assertEquals(2, page.getTotalSize());

		QuerySpec decode = new QuerySpec();
		int d = decode.appendClassList(WTPartMaster.class, false);
		// DECODE compares the name with 0 and returns 1 on a match, else 2. The name a never
		// equals 0, so 2 is expected.
		decode.appendSelect(SQLFunction.newSQLFunction(SQLFunction.DECODE, new ColumnExpression[] {new ClassAttribute(WTPartMaster.class, WTPartMaster.NAME),
				new ConstantExpression(Integer.valueOf(0)), new ConstantExpression(Integer.valueOf(1)), new ConstantExpression(Integer.valueOf(2))}), d, false);
		decode.appendWhere(new SearchCondition(WTPartMaster.class, WTPartMaster.NUMBER, SearchCondition.EQUAL, number), new int[] {d});
		QueryResult decoded = PersistenceHelper.manager.find(decode);
		assertEquals(2, ((Number) ((Object[]) decoded.nextElement())[0]).intValue());

		// Inserting an empty collection must return without error.
		PersistenceServerHelper.manager.insert(new WTArrayList());
		UpdateBatchSpec rename = new UpdateBatchSpec(new ClassTableExpression(WTPartMaster.class),
				new SearchCondition(WTPartMaster.class, WTPartMaster.NUMBER, SearchCondition.EQUAL, number),
				new UpdateColumnExpression[] {new UpdateColumnExpression(new ClassAttribute(WTPartMaster.class, WTPartMaster.NAME), new ConstantExpression("renamed"))});
		// The condition matches one row, so execute reports one row updated.
		assertEquals(1, PersistenceServerHelper.manager.execute(rename));
		assertEquals("renamed", findByNumber(number).getName());

		PersistenceHelper.manager.delete(link);
		PersistenceHelper.manager.delete(group);
		PersistenceHelper.manager.delete(b);
		// The master is found again after the batch renamed it, and is then deleted.
		PersistenceHelper.manager.delete(findByNumber(number));
	}

	/** A union whose first part has a row limit and whose second has none is held to that limit. */
	@Test
	public void unionKeepsTheLimitOfItsLimitedPart() throws Exception
	{
		String number = "PT-L-" + System.nanoTime() % 1000000000L;
		WTPartMaster a = (WTPartMaster) PersistenceHelper.manager.store(newMaster(number, "a"));
		WTPartMaster b = (WTPartMaster) PersistenceHelper.manager.store(newMaster(number + "B", "b"));
		CompoundQuerySpec union = new CompoundQuerySpec();
		union.setSetOperator(SetOperator.UNION_ALL);
		// The first part is limited to one row; the second, with -1, is not limited. Each part
		// matches both masters.
		for (int limit : new int[] {1, -1})
		{
			QuerySpec part = new QuerySpec();
			int m = part.appendClassList(WTPartMaster.class, false);
			part.appendSelect(new ClassAttribute(WTPartMaster.class, "thePersistInfo.theObjectIdentifier.id"), m, false);
			part.appendWhere(new SearchCondition(WTPartMaster.class, WTPartMaster.NUMBER, SearchCondition.LIKE, number + "%"), new int[] {m});
			part.setQueryLimit(limit);
			union.addComponent(part);
		}
		try
		{
			// The limited part has two matches for a limit of one, so the union must throw
			// PartialResultException.
			PersistenceHelper.manager.find(union);
			fail("the limit of the union is lost");
		}
		catch (PartialResultException e)
		{
		}
		// The masters are deleted only when the find threw as expected.
		PersistenceHelper.manager.delete(a);
		PersistenceHelper.manager.delete(b);
	}

	/** A range with only a start finds a row equal to the start, as BETWEEN does. */
	@Test
	public void rangeWithOnlyAStartIncludesTheStart() throws Exception
	{
		String number = "PT-R-" + System.nanoTime() % 1000000000L;
		WTPartMaster master = (WTPartMaster) PersistenceHelper.manager.store(newMaster(number, "ranged"));
		QuerySpec qs = new QuerySpec(WTPartMaster.class);
		// The range has a start and no end, so every number from this one upwards matches.
		qs.appendWhere(new SearchCondition(WTPartMaster.class, WTPartMaster.NUMBER, true, new AttributeRange(number, null)), new int[] {0});
		qs.appendAnd();
		// The prefix narrows those matches to this run's number, so exactly one row is expected.
		qs.appendWhere(new SearchCondition(WTPartMaster.class, WTPartMaster.NUMBER, SearchCondition.LIKE, number + "%"), new int[] {0});
		assertEquals(1, PersistenceHelper.manager.find(qs).size());
		PersistenceHelper.manager.delete(master);
	}

	/** The server-side insert of a collection of several classes (the links copied to a new iteration) stores each in its own table. */
	@Test
	public void collectionOfSeveralClassesIsInserted() throws Exception
	{
		String number = "PT-INS-" + System.nanoTime() % 1000000000L;
		WTArrayList objects = new WTArrayList();
		objects.add(newMaster(number, "inserted"));
		objects.add(new SupersedeGroup());
		// The collection holds a master and a group, which belong in different tables.
		PersistenceServerHelper.manager.insert(objects);
		WTPartMaster master = findByNumber(number);
		assertNotNull(master);
		// Index 1 is the group; it is read back by the identifier the insert gave it.
		SupersedeGroup group = (SupersedeGroup) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(objects.getPersistable(1)));
		assertNotNull(group);
		PersistenceHelper.manager.delete(group);
		PersistenceHelper.manager.delete(master);
	}

	/** Updating one attribute of an object by its name writes the value given for it. */
	@Test
	public void attributeUpdatedByNameIsWritten() throws Exception
	{
		String number = "PT-ATT-" + System.nanoTime() % 1000000000L;
		WTPartMaster master = (WTPartMaster) PersistenceHelper.manager.store(newMaster(number, "attribute"));
		// The attribute is named by its constant and set to TRUE without a call to modify.
		PersistenceServerHelper.manager.update(master, WTPartMaster.END_ITEM, Boolean.TRUE);
		// Reading by number again checks the stored value.
		master = findByNumber(number);
		assertTrue(master.isEndItem());
		PersistenceHelper.manager.delete(master);
	}

	/** A limited search without a keyword searches the configured classes. */
	@Test
	public void limitedSearchWithoutAKeyword() throws Exception
	{
		IntegratedSearchTask task = new IntegratedSearchTask();
		task.limitedSearch(new Vector(), new Hashtable(), null, new Vector(), new Vector(), 0, 10, null, new Vector(), Locale.US);
		// The bound holds for any non-negative total, so the test mainly checks that the call
		// returns without an exception.
		assertTrue(task.getTotalSize() >= 0);
	}

	/** Inflating a collection whose members hold their objects keeps those objects, with their changes not saved yet. */
	@Test
	public void inflateKeepsTheObjectsHeld() throws Exception
	{
		WTPartMaster master = (WTPartMaster) PersistenceHelper.manager.store(newMaster("PT-INF-" + System.nanoTime() % 1000000000L, "inflated"));
		// The change stays in memory only; it is not modified in the database.
		master.setEndItem(true);
		WTArrayList objects = new WTArrayList();
		objects.add(master);
		CollectionsServerHelper.inflate(objects);
		// Inflate must keep the held instance rather than replace it with the stored row, whose
		// end item is false.
		assertTrue("the change not saved was lost", ((WTPartMaster) objects.getPersistable(0)).isEndItem());
		PersistenceHelper.manager.delete(master);
	}

	/** A refresh with a lock locks the rows of the members for the transaction, so that another cannot lock them. */
	@Test
	public void refreshWithALockLocksTheRows() throws Exception
	{
		WTPartMaster master = (WTPartMaster) PersistenceHelper.manager.store(newMaster("PT-LCK-" + System.nanoTime() % 1000000000L, "locked"));
		WTArrayList objects = new WTArrayList();
		objects.add(master);
		RefreshSpec spec = new RefreshSpec();
		spec.setLock(true);
		Transaction trx = new Transaction();
		// The lock taken by the refresh lasts until this transaction ends.
		trx.start();
		// A second connection, taken from the data source outside the transaction, asks for the
		// same row with NOWAIT. If the row is locked, the query fails at once instead of waiting.
		try (Connection conn = new DataServicesRegistry().getPdsFor("DEFAULT").getDataSource().getConnection();
				PreparedStatement select = conn.prepareStatement("SELECT idA2A2 FROM WTPartMaster WHERE idA2A2 = ? FOR UPDATE NOWAIT"))
		{
			CollectionsHelper.manager.refresh(objects, spec);
			select.setLong(1, PersistenceHelper.getObjectIdentifier(master).getId());
			select.executeQuery();
			// Reaching this line means the other connection was able to lock the row.
			fail("the row was not locked");
		}
		catch (SQLException expected)
		{
			// Only this SQL state is accepted, so a failure for another reason does not pass as
			// the lock.
			assertEquals("55P03", expected.getSQLState());
		}
		finally
		{
			// The rollback ends the transaction and releases the lock before the master is
			// deleted.
			trx.rollback();
		}
		PersistenceHelper.manager.delete(master);
	}

	@Test
	public void missingNameIsVetoed() throws Exception
	{
		// The master is only built, never stored; the veto comes from the setter.
		WTPartMaster master = newMaster("PT-VETO", "named");
		try
		{
			master.setName(" ");
			fail("a blank name was accepted");
		}
		catch (WTPropertyVetoException expected)
		{
		}
		// After the veto, the earlier name is still held.
		assertEquals("named", master.getName());
	}

	/** Advancing a concurrent cursor past its last row says that the rows ran out. */
	@Test
	public void advancePastTheLastRowIsRefused() throws Exception
	{
		ConcurrentResultSetResultCursor empty = new ConcurrentResultSetResultCursor()
		{
			@Override
			public Object[] next()
			{
				// A null row means there are no rows, so advancing one step must return false.
				return null;
			}
		};
		assertFalse(empty.advance(1));
	}

	/** A copy of a concurrent cursor reads its rows on the executor of the cursor it copies. */
	@Test
	public void copyOfAConcurrentCursorReads() throws Exception
	{
		QuerySpec qs = new QuerySpec(WTPartMaster.class);
		// Runnable::run runs each task on the calling thread, so the read needs no other thread.
		ConcurrentResultSetResultCursor cursor = new ConcurrentResultSetResultCursor(Runnable::run);
		cursor.setStatementBuilder(qs.getStatementBuilder());
		cursor.setResultBuilder(qs.getResultBuilder());
		// The assertion expects next on the copy to return null rather than throw.
		assertNull(((ConcurrentResultSetResultCursor) cursor.clone()).next());
	}

	/** The search filter set on the search service goes with it to the server, as a client's call sends it. */
	@Test
	public void searchFilterIsSentWithTheSearchService() throws Exception
	{
		String number = "PT-SF-" + System.nanoTime() % 1000000000L;
		WTUnit unit = WTUnit.newWTUnit();
		unit.setNumber(number);
		unit.setName("unit " + number);
		FolderHelper.assignLocation(unit, "/System");
		PersistenceHelper.manager.store(unit);
		// The service is written and read back through Java serialization, as happens when a
		// client sends it, and the filter must survive the round trip.
		WindchillSearchService search = new WindchillSearchService();
		search.setSearchFilter(SearchTask.CHANGEABLE_VERSIONS);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(search);
		}
		search = (WindchillSearchService) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// units are not changeable, so the filter leaves out the one stored
		assertFalse(search.getResultSet(WTUnit.class.getName(), "", null, Locale.US).hasMoreElements());
	}

	@Test
	public void commandLineCallFromAnotherVm() throws Exception
	{
		// TestServer.run starts Client in another VM with the number as its last argument and
		// returns what it printed; each line is checked in turn.
		String output = TestServer.run(0, "tester", null, Client.class, "PT-CLI-" + System.nanoTime() % 1000000000L);
		assertTrue(output, output.contains("STORED: cli"));
		assertTrue(output, output.contains("FOUND: cli"));
		assertTrue(output, output.contains("GONE: true"));
	}

	@Test
	public void versionedObjectFromAnotherVm() throws Exception
	{
		String number = "PT-UNIT-" + System.nanoTime() % 1000000000L;
		// UnitClient runs the same way with a unit number. Its line must show the number and a
		// persistent master.
		String output = TestServer.run(0, "wcadmin", null, UnitClient.class, number);
		assertTrue(output, output.contains("UNIT STORED: " + number + " master stored: true"));
	}

	/** Stores a new unit, and with it its new master, from its own VM. */
	public static class UnitClient
	{
		public static void main(String[] args) throws Exception
		{
			wt.replication.unit.WTUnit unit = wt.replication.unit.WTUnit.newWTUnit();
			unit.setNumber(args[0]);
			unit.setName("unit " + args[0]);
			wt.folder.FolderHelper.assignLocation(unit, "/System");
			// Storing the new unit must store its new master as well, which the printed line
			// reports.
			unit = (wt.replication.unit.WTUnit) PersistenceHelper.manager.store(unit);
			System.out.println("UNIT STORED: " + unit.getNumber() + " master stored: " + PersistenceHelper.isPersistent(unit.getMaster()));
		}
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
			// Each call here runs in the server, and the helpers of the outer class also work from
			// this VM.
			WTPartMaster master = (WTPartMaster) PersistenceHelper.manager.store(newMaster(number, "cli"));
			System.out.println("STORED: " + master.getName() + " " + PersistenceHelper.isPersistent(master));
			WTPartMaster found = findByNumber(number);
			System.out.println("FOUND: " + found.getName());
			PersistenceHelper.manager.delete(found);
			// The search after the delete must find nothing, which prints GONE: true.
			System.out.println("GONE: " + (findByNumber(number) == null));
		}
	}
}
