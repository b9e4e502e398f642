/*
 * Runs a console menu for administering background queues. `main` loops forever: it prints a
 * numbered menu, reads a choice with `getChoice` and calls one static handler per option. The
 * handlers share the static `selectedQueue`, which `selectQueue` or `createQueue` sets, and most
 * of them refuse to run until it is set. Each handler checks whether that queue is a
 * `ProcessingQueue` or a `ScheduleQueue` to pick the matching `QueueHelper.manager` overload, and
 * most catch `WTException` and print its localized message. Before the first chosen action runs,
 * `LocalHelper` checks for a local administrator, calling the method server remotely when not
 * already inside it; entry resets take the same route.
 */
package wt.queue;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import wt.fc.PersistenceHelper;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.util.WTException;

/**
 * This class is provided for administrative activities related to Queue usage.<br>
 * It offers a console menu to list, start, stop, enable, create, rename and delete
 * processing and schedule queues, and to show, delete and reset their entries.<br><br>
 * @see wt.queue.ProcessingQueue
 * @see wt.queue.ScheduleQueue
 */
@Deprecated
public class QueueManager {
	/**
	 * The queue every "selected queue" option acts on; null at start, so those options print "No
	 * queue selected." until option 4 or a successful create assigns it.
	 */
	private static WtQueue selectedQueue = null;
	/**
	 * When non-null, the menu header prints this entry's display string under the queue name.
	 */
	private static WtQueueEntry selectedEntry = null;
	private static final String principal = null;
	/**
	 * Makes `main` run the admin check once per process, after the first choice is read but before
	 * that choice's action.
	 */
	private static boolean first = true;
	/**
	 * True when this code runs inside the method server; `LocalHelper` uses it to choose a direct
	 * call over a remote invoke.
	 */
	static final boolean SERVER = RemoteMethodServer.ServerFlag;
	/**
	 * Status filter menu: number n maps to `statusCodeArray[n-1]`, so choice 4 picks "FAILED";
	 * index 0, "ALL", is handled as no filter rather than passed as a status.
	 */
	private static final String[] statusCodeArray = {"ALL", "READY", "COMPLETED",
				"FAILED", "EXECUTING", "SUSPENDED", "RESCHEDULE", "SEVERE"};
	/**
	 * Runs the interactive queue administration menu.
	 *
	 * @exception WTException
	 *                Indicates a problem processing the exception.  The stack trace will indicate
	 *				  the initial exception.
	 * @see WTException
	 */
	@Deprecated
	public static void main(String[] args) throws IOException, WTException {
		// Redraws the menu on every pass; the loop ends only through `System.exit` on option 17.
		while (true) {
			System.out.println("\n");
			System.out.println("\t\tBackground Queue Administration");
			System.out.println("\t\t-------------------------------\n");
			if (selectedQueue != null) {
				System.out.println("\tQueue: " + selectedQueue.getName());
			}
			if (selectedEntry != null) {
				System.out.println("\t---------------------------------");
				System.out.println("\tQueue entry: " + selectedEntry.getDisplayString());
			}
			System.out.println("\n");
			System.out.println("\t 1. Show all queues");
			System.out.println("\t 2. Start all queues");
			System.out.println("\t 3. Stop all queues");
			System.out.println("");
			System.out.println("\t 4. Select queue");
			System.out.println("\t 5. Start selected queue");
			System.out.println("\t 6. Stop selected queue");
			System.out.println("\t 7. Enable queue");
			System.out.println("\t 8. Disable queue");
			System.out.println("\t 9. Create queue");
			System.out.println("\t10. Delete queue");
			System.out.println("\t11. Change queue name");
			System.out.println("\t12. Change queue execution group");
			System.out.println("\t13. Show entries of selected queue");
			System.out.println("\t14. Delete entries of selected queue");
			System.out.println("\t15. Reset failed entries of selected queue");
			System.out.println("\t16. Reset severe entries of selected queue");
			System.out.println("");
			System.out.println("\t17. Exit");
			System.out.println("\n");
			// `getChoice` keeps prompting until the value is 1 to 17, so the final else branch is
			// reached only by 17.
			int choice = getChoice(1, 17);
			// The flag is cleared before the check, and a `WTException` from the check ends `main`
			// itself, since nothing here catches it.
			if (first) {
				first = false;
				LocalHelper.callCheckLocalAdmin();
			}
			if (choice == 1) {
				showQueues();
			}
			else if (choice == 2) {
				startQueues();
			}
			else if (choice == 3) {
				stopQueues();
			}
			else if (choice == 4) {
				selectQueue();
			}
			else if (choice == 5) {
				startSelectedQueue();
			}
			else if (choice == 6) {
				stopSelectedQueue();
			}
			else if (choice == 7) {
				enableQueue(true);
			}
			else if (choice == 8) {
				enableQueue(false);
			}
			else if (choice == 9) {
				createQueue();
			}
			else if (choice == 10) {
				deleteSelectedQueue();
			}
			else if (choice == 11) {
				changeQueueName();
			}
			else if (choice == 12) {
				setQueueHost();
			}
			else if (choice == 13) {
				showSelectedQueue();
			}
			else if (choice == 14) {
				deleteEntries();
			}
			else if (choice == 15) {
				resetEntries("FAILED");
			}
			else if (choice == 16) {
				resetEntries("SEVERE");
			}
			else {
				System.exit(0);
			}
		}
	}

	/**
	 * Only processing queues can be reset: `getEntry` returns "ALL" or an entry number as typed,
	 * and `LocalHelper.doReset` applies it with the status ("FAILED" for option 15, "SEVERE" for
	 * option 16).
	 */
	private static void resetEntries(String status)	{
		if (selectedQueue == null) {
			System.out.println("No queue selected.");
			return;
		}
		System.out.println("\n");
		try {
			if (selectedQueue instanceof ProcessingQueue)	{
				String entryName = getEntry();
				if (entryName != null)
					LocalHelper.doReset((ProcessingQueue)selectedQueue, entryName, status);
			}
			else	{
				System.out.println("INFORM: The ability to reset schedule queue entries has been removed");
			}
		}
		catch (WTException wte) {
			System.out.println(wte.getLocalizedMessage());
		}
	}

	/**
	 * Option 1 ("ALL") calls the unfiltered `deleteEntries` overload; any other option passes its
	 * status name, so choice 3 deletes the COMPLETED entries of the selected queue.
	 */
	private static void deleteEntries() {
		if (selectedQueue == null) {
			System.out.println("No queue selected.");
			return;
		}
		System.out.println("\n");
		System.out.println("\tDelete Entries");
		System.out.println("\t--------------\n");
		for (int i = 0; i < statusCodeArray.length; i++) {
			System.out.println((i + 1) + ". " + statusCodeArray[i]);
		}
		System.out.println("\n");
		int choice = getChoice(1, statusCodeArray.length);
		try {
			if (choice == 1) {
				if (selectedQueue instanceof ProcessingQueue)
					QueueHelper.manager.deleteEntries((ProcessingQueue) selectedQueue);
				else
					QueueHelper.manager.deleteEntries((ScheduleQueue) selectedQueue);
			}
			else {
				if (selectedQueue instanceof ProcessingQueue)
					QueueHelper.manager.deleteEntries((ProcessingQueue) selectedQueue,
							statusCodeArray[choice - 1]);
				else
					QueueHelper.manager.deleteEntries((ScheduleQueue) selectedQueue,
							statusCodeArray[choice - 1]);
			}
		}
		catch (WTException wte) {
			System.out.println(wte.getLocalizedMessage());
		}
	}

	/**
	 * Numbers processing and schedule queues as one list: the count returned by the first call
	 * seeds the second, so with 2 processing queues the first schedule queue prints as 3, matching
	 * the order `selectQueue` uses.
	 */
	private static void showQueues() {
		System.out.println("\n");
		System.out.println("****** Processing Queues\n");
		int count = showQueues(ProcessingQueue.class, 0);
		System.out.println("****** Schedule Queues\n");
		showQueues(ScheduleQueue.class, count);
	}

	/**
	 * `i` is the number already used; pre-increment labels each queue from i+1, and the last
	 * number printed is returned, including after an exception part way through.
	 */
	private static int showQueues(Class queueClass, int i) {
		try {
			Enumeration queues = QueueHelper.manager.queues(queueClass);
			while (queues.hasMoreElements()) {
				WtQueue queue = (WtQueue) queues.nextElement();
				String isActive = isActive(queueClass, queue);
				String executionHost = queue.getExecutionHost();
				// Thirty-five spaces used as padding.
				String space =
					"                                   ";
				// Math.max clamps the pad at zero, so a 10-character name gets 25 spaces and a
				// name over 35 characters is printed whole and unaligned.
				String name = queue.getName();
				// pad the name to 35 columns
				name = name + space.substring(0, Math.max(0, 35 - name.length()));
				if(queueClass == ProcessingQueue.class) {
					// Only processing queues have a polling interval, so only their lines show
					// one.
					long interval = QueueHelper.manager.getInterval((ProcessingQueue)queue);
					System.out.println(" " + ++i + ". " + name + " (" + isActive +
						") execution group (" + 	(executionHost == null ? "default" : executionHost) + ") interval = " + interval);
				} else
					System.out.println(" " + ++i + ". " + name + " (" + isActive +
						") execution group (" + 	(executionHost == null ? "default" : executionHost) + ")");
			}
			// Because `i` includes the offset passed in, the schedule section prints no empty
			// notice when processing queues were listed, only a blank line.
			if (i == 0)
				System.out.println("There are no queues to show.");
			else
				System.out.println("\n");
		}
		catch (WTException wte) {
			System.out.println(wte.getLocalizedMessage());
		}
		return i;
	}

	/**
	 * Returns a display label; a failed lookup counts as "not active" and prints a stack trace, so
	 * one bad queue does not stop the listing.
	 */
	private static String isActive(Class queueClass, WtQueue queue)	{
	 	boolean isActive = false;
	 	try	{
            if(queueClass == ProcessingQueue.class)
                isActive = QueueHelper.manager.isActive((ProcessingQueue)queue);
            else
                isActive = QueueHelper.manager.isActive((ScheduleQueue)queue);
        } catch (WTException wte)	{
			isActive = false;
			wte.printStackTrace();
        }
        return isActive ? "active" : "not active";
	}

	private static void startQueues() {
		System.out.println("\n");
		System.out.println("Starting all queues ...");
		try {
			// The success line prints only if this call returns without throwing.
			QueueHelper.manager.startAllQueues();
			System.out.println("All queues started");
		}
		catch (WTException wte) {
			System.out.println(wte.getLocalizedMessage());
		}
	}

	private static void stopQueues() {
		System.out.println("\n");
		System.out.println("Stopping all queues ...");
		try {
			QueueHelper.manager.stopAllQueues();
			System.out.println("All queues stopped");
		}
		catch (WTException wte) {
			System.out.println(wte.getLocalizedMessage());
		}
	}

	/**
	 * Fills the Vector in the same processing-then-schedule order that `showQueues` numbers, so
	 * the typed number minus one indexes it directly; with no queues or on error, the earlier
	 * selection stays.
	 */
	private static void selectQueue() {
		System.out.println("\n");
		System.out.println("\tSelect queue");
		System.out.println("\t------------\n");
		try {
			Vector queues = getAllQueues();
			Enumeration q = queues.elements();
			int count = 0;
			while (q.hasMoreElements()) {
				WtQueue queue = (WtQueue)q.nextElement();
				// Uses the queue's toString rather than `getName`, unlike `showQueues`.
				System.out.println(" " + ++count + ". " + queue);
			}
			if (count == 0) {
				System.out.println("There are no queues from which to select.");
				return;
			}
			System.out.println("\n");
			selectedQueue = (WtQueue) queues.elementAt(getChoice(1, count) - 1);
		}
		catch (WTException wte) {
			System.out.println(wte.getLocalizedMessage());
		}
	}

	/**
	 * Order matters: processing queues first, then schedule queues, matching the numbering shown
	 * by option 1.
	 */
	private static Vector getAllQueues() throws WTException	{
		Vector queues = new Vector();
		allQueues(ProcessingQueue.class, queues);
		allQueues(ScheduleQueue.class, queues);
		return queues;
	}

	/**
	 * Appends to the caller's Vector rather than building a new one, so the two calls in
	 * `getAllQueues` accumulate into one list.
	 */
	private static void allQueues(Class queueClass, Vector queues) throws WTException {
		Enumeration q = QueueHelper.manager.queues(queueClass);
		while (q.hasMoreElements()) {
			queues.addElement((WtQueue)q.nextElement());
		}
	}

	private static void startSelectedQueue() {
		if (selectedQueue == null) {
			System.out.println("No queue selected.");
			return;
		}
		try {
			if (selectedQueue instanceof ProcessingQueue)
				QueueHelper.manager.startQueue((ProcessingQueue) selectedQueue);
			else
				QueueHelper.manager.startQueue((ScheduleQueue) selectedQueue);
			System.out.println("Queue " + selectedQueue.getName() + " started.");
		}
		catch (WTException wte) {
			System.out.println(wte.getLocalizedMessage());
		}
	}

	/**
	 * One handler serves both option 7 (enable=true) and option 8 (enable=false); the message
	 * echoes the flag.
	 */
	private static void enableQueue(boolean enable) {
		if (selectedQueue == null) {
			System.out.println("No queue selected.");
			return;
		}
		try {
			if (selectedQueue instanceof ProcessingQueue) {
				QueueHelper.manager.enableQueue((ProcessingQueue) selectedQueue, enable);
			} else {
				QueueHelper.manager.enableQueue((ScheduleQueue) selectedQueue, enable);
			}
			System.out.println("Queue " + selectedQueue.getName() + " enabled set to " + enable);
		}
		catch (WTException wte) {
			System.out.println(wte.getLocalizedMessage());
		}
	}

	/**
	 * Stores the typed group as the queue's execution host, which `showQueues` prints as
	 * "execution group", or "default" when the host is null.
	 */
	private static void setQueueHost() {
		if( selectedQueue == null ) {
			System.out.println( "No queue selected." );
			return;
		}
		try {
			System.out.println( "Enter queue execution group:" );
			// `getName` returns at most 40 bytes of trimmed input, so longer group names are cut
			// to the first 40 bytes read.
			String execGroup = getName( "group" );
			if( selectedQueue instanceof ProcessingQueue ) {
				QueueHelper.manager.setQueueExecutionHost( (ProcessingQueue)selectedQueue, execGroup );
			} else {
				QueueHelper.manager.setQueueExecutionHost( (ScheduleQueue)selectedQueue, execGroup );
			}
			System.out.println( "Queue " + selectedQueue.getName() + " execution group set to " + execGroup );
		}
		catch (WTException wte) {
			System.out.println(wte.getLocalizedMessage());
		}
	}

	private static void stopSelectedQueue() {
		if (selectedQueue == null) {
			System.out.println("No queue selected.");
			return;
		}
		try {
			if (selectedQueue instanceof ProcessingQueue)
				QueueHelper.manager.stopQueue((ProcessingQueue) selectedQueue);
			else
				QueueHelper.manager.stopQueue((ScheduleQueue) selectedQueue);
			System.out.println("Queue " + selectedQueue.getName() + " stopped.");
		}
		catch (WTException wte) {
			System.out.println(wte.getLocalizedMessage());
		}
	}

	/**
	 * Uses the same status filter as `deleteEntries`, then prints each entry's display string; the
	 * first `hasMoreElements` test only peeks, so the loop still sees every entry.
	 */
	private static void showSelectedQueue()	{
		if (selectedQueue == null) {
			System.out.println("No queue selected.");
			return;
		}
		System.out.println("\n");
		System.out.println("\tSelected queue");
		System.out.println("\t--------------");
		System.out.println("\tName: " + selectedQueue.getName());
		System.out.println("\nEntry Status");
		System.out.println("------------");
		for (int i = 0; i < statusCodeArray.length; i++) {
			System.out.println((i + 1) + ". " + statusCodeArray[i]);
		}
		System.out.println("\n");
		int choice = getChoice(1, statusCodeArray.length);
		System.out.println("\n");
		System.out.println("Entries");
		System.out.println("-------");
		try {
			Enumeration values;
			if (choice == 1) {
				if (selectedQueue instanceof ProcessingQueue)
					values = QueueHelper.manager.queueEntries((ProcessingQueue) selectedQueue);
				else
					values = QueueHelper.manager.queueEntries((ScheduleQueue) selectedQueue);
			}
			else {
				if (selectedQueue instanceof ProcessingQueue)
					values = QueueHelper.manager.queueEntries((ProcessingQueue) selectedQueue,
							statusCodeArray[choice - 1]);
				else
					values = QueueHelper.manager.queueEntries((ScheduleQueue) selectedQueue,
							statusCodeArray[choice - 1]);
			}
			if (!values.hasMoreElements())
				System.out.println("No entries to show.");
			while (values.hasMoreElements()) {
				WtQueueEntry entry = (WtQueueEntry) values.nextElement();
				System.out.println(entry.getDisplayString());
			}
		}
		catch (WTException wte) {
			System.out.println(wte.getLocalizedMessage());
		}
	}

	private static void selectEntry() {
		if (selectedQueue == null) {
			System.out.println("No queue selected.");
			return;
		}
		System.out.println("\n");
		System.out.println("\tSelected queue");
		System.out.println("\t--------------");
		System.out.println("\tName: " + selectedQueue.getName());
		System.out.println("Entries");
		System.out.println("-------");
		for (int i = 0; i < statusCodeArray.length; i++) {
			System.out.println((i + 1) + ". " + statusCodeArray[i]);
		}
		System.out.println("\n");
		int choice = getChoice(1, statusCodeArray.length);
		try {
			Vector entries = new Vector();
			Enumeration values;
			if (choice == 1) {
				if (selectedQueue instanceof ProcessingQueue)
					values = QueueHelper.manager.queueEntries((ProcessingQueue) selectedQueue);
				else
					values = QueueHelper.manager.queueEntries((ScheduleQueue) selectedQueue);
			}
			else {
				if (selectedQueue instanceof ProcessingQueue)
					values = QueueHelper.manager.queueEntries((ProcessingQueue) selectedQueue,
							statusCodeArray[choice - 1]);
				else
					values = QueueHelper.manager.queueEntries((ScheduleQueue) selectedQueue,
							statusCodeArray[choice - 1]);
			}
			int i = 0;
			while (values.hasMoreElements()) {
				WtQueueEntry entry = (WtQueueEntry) values.nextElement();
				entries.addElement(entry);
				System.out.println(++i + ". " + entry);
			}
			System.out.println("\n");
			if (i == 0) {
				if (statusCodeArray[choice - 1].equals("ALL"))
					System.out.println(selectedQueue.getName() + " is empty.");
				else
					System.out.println(selectedQueue.getName() +
							" has no entry in state " + statusCodeArray[choice - 1]);
			}
			else
				selectedEntry = (QueueEntry)entries.elementAt(getChoice(1, i) - 1);
		}
		catch (WTException wte) {
			System.out.println(wte.getLocalizedMessage());
		}
	}

	/**
	 * Type is asked before the name; 1 goes to `createQueue`, 2 to `createScheduleQueue`, and a
	 * non-null result becomes the selection, so options 5 to 16 act on the new queue at once.
	 */
	private static void createQueue() {
		System.out.println("\n");
		System.out.println("\tCreate queue");
		System.out.println("\t------------");
		System.out.println("1. create a ProcessQueue ");
		System.out.println("2. create a ScheduleQueue ");
		int choice = getChoice(1, 2);
		String name = getName("queue");
		try {
		    WtQueue queue;
            if (choice == 1)
                queue = QueueHelper.manager.createQueue(name);
            else
                queue = QueueHelper.manager.createScheduleQueue(name);
            if (queue != null)
                selectedQueue = queue;
		}
		catch (WTException wte) {
			System.out.println(wte.getLocalizedMessage());
		}
	}

	private static void deleteSelectedQueue() {
		if (selectedQueue == null) {
			System.out.println("No queue selected.");
			return;
		}
		try {
			if (selectedQueue instanceof ProcessingQueue)
				QueueHelper.manager.deleteQueue((ProcessingQueue) selectedQueue);
			else
				QueueHelper.manager.deleteQueue((ScheduleQueue) selectedQueue);
			System.out.println("Queue " + selectedQueue.getName() + " deleted.");
		}
		catch (WTException wte) {
			System.out.println(wte.getLocalizedMessage());
		}
	}

	/**
	 * Renames the object in memory and then persists it through `PersistenceHelper.manager.save`
	 * rather than a `QueueHelper` call; if save throws, the in-memory name has already changed.
	 */
	private static void changeQueueName() {
		if (selectedQueue == null) {
			System.out.println("No queue selected.");
			return;
		}
		System.out.println("\n");
		System.out.println("\tChange queue name");
		System.out.println("\t-----------------");
		try {
			String name = getName("new queue");
			selectedQueue.setName(name);
			PersistenceHelper.manager.save(selectedQueue);
		}
		catch (WTException wte) {
			System.out.println(wte.getLocalizedMessage());
		}
	}

	/**
	 * Re-prompts until the input is "ALL" in any letter case or text `Integer.parseInt` accepts;
	 * the accepted text is returned as typed, so "all" comes back lower case.
	 */
	private static String getEntry() {
		String entryName = null;
		boolean doIt = true;
		while (doIt == true) {
			System.out.print(">>> Enter ALL or the entry number which you want reset: ");
			try {
				// A fresh buffer on each attempt keeps bytes from a rejected answer out of the
				// next one.
				byte[] buffer = new byte[10];
				System.in.read(buffer);
				// trim also strips the zero bytes left in the unused part of the buffer, because
				// they fall below the space character; "7\n" plus eight zeros becomes "7".
				entryName = new String(buffer).trim();
				if (!entryName.toUpperCase().equals("ALL")) {
					// throws if the input is not a number
					Integer.parseInt(entryName);
			    }
				doIt = false;
			} catch (Exception e) {
				System.out.println("Invalid number; please try again.");
			}
		}
		return entryName;
	}


	/**
	 * Loops until a value in [topMin, topMax] is read. choice starts at 0, so topMin must be above 0
	 * or no prompt is shown.
	 */
	private static int getChoice(int topMin, int topMax) {
		// The buffer is reused across attempts; trim removes the newline and zero padding, so
		// "3\n" parses as 3.
		int choice = 0;
		byte[] buff = new byte[10];
		while ((choice < topMin) || (choice > topMax)) {
			System.out.print(">>> Choose an option: ");
			try {
				System.in.read(buff);
				String answer = new String(buff).trim();
				// On a parse failure the exception skips the assignment, so `choice` keeps its
				// last out-of-range value and the loop asks again.
				choice = Integer.parseInt(answer);
				if ((choice < topMin) || (choice > topMax)) {
					System.out.println("Invalid choice; please try again.");
				}
			} catch (Exception e) {
				System.out.println("Invalid number; please try again.");
			}
		}
		return choice;
	}

	/**
	 * Reads one line of at most 40 bytes and trims it; the retry message appears only when the
	 * read itself throws, and any text, even blank, is accepted.
	 */
	private static String getName(String type) {
		boolean doIt = true;
		String name = null;
		while (doIt == true) {
			try {
				System.out.print("Enter " + type + " name: ");
				byte[] buff = new byte[40];
				System.in.read(buff);
				name = new String(buff).trim();
				doIt = false;
			} catch (Exception e) {
				System.out.println("Invalid name; please try again.");
			}
		}
		return name;
	}
	/**
	 *
	 * Helper class for method server access
	 */
	@Deprecated
	public static class LocalHelper implements Serializable, RemoteAccess {
		@Deprecated
		public LocalHelper() {
		}

		/**
		 * Inside the method server it checks directly; otherwise it asks the default
		 * `RemoteMethodServer` to run this same method by name on `LocalHelper`, where `SERVER` is
		 * true, so the check runs server-side. Any failure, including the check's own, arrives
		 * wrapped in a new `WTException`.
		 */
		@Deprecated
		public static void callCheckLocalAdmin() throws WTException {
			if (SERVER)	{
				LocalHelper.checkLocalAdmin();
			}
			else	{
				try {
					RemoteMethodServer remoteMethodServer = RemoteMethodServer.getDefault();
					// Null argument types and values match the no-argument signature being
					// invoked.
					remoteMethodServer.invoke("callCheckLocalAdmin","wt.queue.QueueManager$LocalHelper",null,null,null );
				}
				catch ( Exception ex )	{
					throw new WTException( ex );
				}
			}
		}

		@Deprecated
		public static void checkLocalAdmin() throws WTException	{
			QueueSecurityHelper qsh = new QueueSecurityHelper();
			qsh.isAdministratorAndLocal();
		}

		@Deprecated
		public static void doReset(ProcessingQueue proc, String entryName, String status) throws WTException {
			if (SERVER)	{
				checkLocalAdmin();
				QueueMonitorHelper qmh = new QueueMonitorHelper();
				qmh.resetEntriesPQ(proc, entryName, status);
			}
			else	{
				// These types must match `doReset`'s declared parameters exactly for the remote
				// invoke to find the method.
				Class argTypes[] = new Class[] { ProcessingQueue.class, String.class, String.class };
				Object [] args = new Object[] {proc, entryName, status};
				try {
					RemoteMethodServer remoteMethodServer = RemoteMethodServer.getDefault();
					remoteMethodServer.invoke("doReset","wt.queue.QueueManager$LocalHelper",null,argTypes,args );
				}
				catch ( Exception ex )	{
					throw new WTException( ex );
				}
			}
		}
	}
}
