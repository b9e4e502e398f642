package wt.vc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.feedback.StatusFeedback;
import wt.inf.container.WTContainerHelper;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.part.WTPart;
import wt.part.WTPartUsageLink;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.sandbox.Interoperable;
import wt.sandbox.SandboxHelper;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.struct.StructCopyLinkEntryHelper;
import wt.vc.wip.NonLatestCheckoutException;
import wt.vc.wip.WorkInProgressException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Command-line tool that reads pairs of WTPart ids from a CSV file. For each pair it checks out
 * the first part, replaces its usage links with those of the second part, and checks it in as a
 * new iteration. The work runs on the method server through remoteMain, so this object is
 * serialized with the call and its writers are only set on the server side.
 */
public class CopyLinksUtility implements wt.method.RemoteAccess, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Used as the note for every checkout and checkin this tool makes, so its iterations can be
	 * found by this text.
	 */
	private static final String CHECKOUT_NOTE = "Repair missing children with " + CopyLinksUtility.class.getName();

	private PrintWriter logWriter = null;

	private PrintWriter notRepairedWriter = null;

	/**
	 * main entry point for the utility
	 */
	public static void main(String[] args)
			throws java.io.IOException, java.lang.NumberFormatException, wt.util.WTException,
			java.lang.reflect.InvocationTargetException {
		// Exit status is 1 when localMain reports an error or anything is thrown, and 0 otherwise.
		try {
			CopyLinksUtility helper = new CopyLinksUtility();
			if (helper.localMain(args)) {
				System.exit(1);
			}
		} catch (Throwable t) {
			System.out.println(t.getLocalizedMessage());
			System.exit(1);
		}
		System.exit(0);
	}

	// Shows the help text or invokes remoteMain() on the method server; returns true on error
	public boolean localMain(String[] args) {
		boolean error = false;
		boolean length = false;
		// Only "-help" is matched ignoring case. The "-u", "-p" and "-d" flags must match exactly.
		for (int pos = 0; !length && pos < args.length; pos++) {
			length |= args[pos].equalsIgnoreCase("-help");
		}
		if (length) {
			printlnNoLog("\nUtility for fixing objects that have lost usagelinks between versions.");
			printlnNoLog("This tool runs on the methodserver.\n");
			printlnNoLog("Usage: java wt.vc.CopyLinksUtility");
			printlnNoLog("                                     [-help]");
			printlnNoLog("                                     [-u]");
			printlnNoLog("                                     [-p]");
			printlnNoLog("                                     [-d]");
			printlnNoLog("");
			printlnNoLog("       -help         : Show this help and terminate.\n");
			printlnNoLog("       -u            : Uses the username to login.\n");
			printlnNoLog("       -p            : Uses the password for authentication.\n");
			printlnNoLog(
					"       -d            : Location of CSV file containing IDA2A2's of objects which are missing");
			printlnNoLog(
					"                       usagelinks along with the IDA2A2's of the objects to copy usagelinks from.");
			printlnNoLog(
					"                       Format for this file is 123123,456456 per line, where 123123 is the IDA2A2");
			printlnNoLog(
					"                       of the corrupted version and 456456 is the IDA2A2 of the good version.");
			printlnNoLog(
					"                       For each pair of IDA2A2's, the corrupted version is iterated and all");
			printlnNoLog(
					"                       usagelinks on the good version are copied forward to that new iteration.");
			printlnNoLog(
					"                       A log file is created to track these changes.  Additionally a new CSV file");
			printlnNoLog(
					"                       is generated which contains the IDA2A2 pairs which the utility was unable to fix.");
		} else {
			// Without "-d", inputFileLocation is null and is still sent to the server, where
			// opening the file fails.
			String inputFileLocation = processArgs(args);
			Boolean success = java.lang.Boolean.FALSE;
			try {
				success = (Boolean) RemoteMethodServer.getDefault().invoke("remoteMain",
						wt.vc.CopyLinksUtility.class.getName(), this,
						new Class[] { java.lang.String.class }, new Object[] { inputFileLocation });
				// remoteMain returns FALSE only when the caller is not a site administrator, which
				// is why this is reported as a login error.
				if (!success) {
					printlnNoLog("Error: invalid log in.");
					error = true;
				}
			} catch (Exception e) {
				printlnNoLog(e.getLocalizedMessage());
				error = true;
			}
		}
		return error;
	}

	// the localMain(String[]) method continues here as the method remoteMain()
	public java.lang.Boolean remoteMain(String inputFileLocation)
			throws java.lang.NumberFormatException, java.io.IOException, WTException, WTPropertyVetoException {
		// Only administrators of the exchange container may run the repair. No files are created
		// before this check passes.
		if (!(WTContainerHelper.service.isAdministrator(WTContainerHelper.getExchangeRef(),
				SessionHelper.manager.getPrincipal(), true))) {
			return java.lang.Boolean.FALSE;
		}
		Date date = new Date();
		// The timestamp in both names gives each run its own pair of files, for example
		// CopyLinksUtility_1700000000000.log. getFile places bare names under wt.logs.dir.
		String logFilePath = CopyLinksUtility.class.getName() + "_" + date.getTime() + ".log";
		String notRepairedPath = CopyLinksUtility.class.getName() + "_notRepaired" + date.getTime() + ".csv";
		try {
			File f = getFile(logFilePath);
			// A null writer means the file could not be created or opened. The method still
			// returns TRUE, so the client does not report a login error.
			logWriter = openFileForWriting(f, true);
			if (logWriter == null) {
				return java.lang.Boolean.TRUE;
			}
			File notRepairedFile = getFile(notRepairedPath);
			notRepairedWriter = openFileForWriting(notRepairedFile, true);
			if (notRepairedWriter == null) {
				return java.lang.Boolean.TRUE;
			}
			String message = "-- " + CopyLinksUtility.class.getName() + " " + inputFileLocation + " -- starting "
					+ date.toString();
			println(message + "\n");

			// Where the magic happens
			executeRepairTask(inputFileLocation);

			message = "-- " + CopyLinksUtility.class.getName() + " " + inputFileLocation + " -- complete "
					+ (new Date()).toString();
			println("\n" + message);
			println("Output log written to file " + f.getCanonicalPath());
			println("Objects that were skipped written to file " + notRepairedFile.getCanonicalPath());
		} finally {
			// Both writers are closed even when the repair throws, so lines already written stay
			// on disk.
			if (logWriter != null) {
				logWriter.close();
			}
			if (notRepairedWriter != null) {
				notRepairedWriter.close();
			}
		}
		return java.lang.Boolean.TRUE;
	}

	/**
	 * This method reads in the CSV containing the IDA2A2s of the corrupted WTPart
	 * and the IDA2A2 of the uncorrupted WTPart
	 * 
	 * @param inputFileLocation
	 * @throws IOException
	 * @throws NumberFormatException
	 * @throws WTException
	 * @throws WTPropertyVetoException
	 */
	private void executeRepairTask(String inputFileLocation)
			throws IOException, NumberFormatException, WTException, WTPropertyVetoException {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(inputFileLocation));
			// Pairs are handled in HashMap order, not in file order. A malformed line throws here,
			// before any part is repaired.
			HashMap<Long, Long> ida2a2s = extractPartIDA2A2s(br);
			for (Map.Entry<Long, Long> item : ida2a2s.entrySet()) {
				Long corruptId = item.getKey();
				Long goodID = item.getValue();
				ObjectReference currentPartRef = ObjectReference.newObjectReference(
						ObjectIdentifier.newObjectIdentifier(WTPart.class, corruptId.longValue()));
				ObjectReference goodPartRef = ObjectReference
						.newObjectReference(ObjectIdentifier.newObjectIdentifier(WTPart.class, goodID.longValue()));
				WTPart currentPart = null;
				WTPart goodPart = null;
				Transaction trx = null;
				// A pair whose id does not resolve to a WTPart is logged and written to the
				// not-repaired file. Processing then moves on to the next pair.
				try {
					currentPart = (WTPart) currentPartRef.getObject();
				} catch (Exception e) {
					println("ERROR: Failed to find corrupted WTPart with IDA2A2 = " + corruptId
							+ ".  The object was skipped.");
					printNotRepaired(corruptId, goodID);
					continue;
				}
				try {
					goodPart = (WTPart) goodPartRef.getObject();
				} catch (Exception e) {
					println("ERROR: Failed to find uncorrupted WTPart with IDA2A2 = " + goodID
							+ ".  The object was skipped.");
					printNotRepaired(corruptId, goodID);
					continue;
				}
				if (!isBadPartValid(currentPart, corruptId)) {
					printNotRepaired(corruptId, goodID);
					continue;
				}
				if (!isGoodPartValid(goodPart)) {
					println("ERROR: 'Uncorrupted Part' provided with IDA2A2 = " + goodID
							+ " was invalid.  It does not have any links to children.  The object was skipped.");
					printNotRepaired(corruptId, goodID);
					continue;
				}
				// Both ids must be iterations of the same master. Otherwise links from an
				// unrelated part would be copied.
				if (!currentPart.getMasterReference().equals(goodPart.getMasterReference())) {
					println("ERROR: " + corruptId + "," + goodID
							+ " objects have different masters.  The objects were skipped.");
					printNotRepaired(corruptId, goodID);
					continue;
				}
				try {
					// Each pair gets its own transaction, so a failure rolls back only that pair's
					// checkout, deletes and checkin.
					trx = new Transaction();
					trx.start();

					// Here is where the repair begins
					iterateAndCopyLinksForward(currentPartRef, currentPart, goodPartRef, goodPart);

					trx.commit();
					// Clearing trx after commit is what tells the finally block that no rollback
					// is needed.
					trx = null;
				} catch (Exception e) {
					// Failures from iterateAndCopyLinksForward arrive as WTException and were
					// already logged there. Only other exceptions are printed here.
					if (!(e instanceof WTException)) {
						println(e.getMessage());
					}
				} finally {
					if (trx != null) {
						println("ERROR: Rollback transaction for " + corruptId + "," + goodID);
						trx.rollback();
					}
				}
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}
	}

	/**
	 * Extract the two IDA2A2's from the CSV file: badIda2a2,goodIda2a2
	 * 
	 * @param br
	 *            : BufferedReader containing the contents of the CSV file
	 * @return HashMap containing: KEY: Long object containing the badIda2a2 VALUE:
	 *         Long object containing the goodIda2a2
	 * @throws IOException
	 */
	private static HashMap<Long, Long> extractPartIDA2A2s(BufferedReader br) throws IOException {
		HashMap<Long, Long> ida2a2s = new HashMap<Long, Long>();
		String line = null;
		while ((line = br.readLine()) != null) {
			// Each line must hold at least two comma-separated values. Extra values are ignored,
			// and the inner loop only puts the same pair again. A line with one value throws
			// ArrayIndexOutOfBoundsException, and a blank or non-numeric value throws
			// NumberFormatException. Either one stops the whole run.
			String[] values = line.split(",");
			// There should only ever be two ida2a2 values
			for (int i = 0; i < values.length; i++) {
				long badIda2a2 = Long.valueOf(values[0]);
				long goodIda2a2 = Long.valueOf(values[1]);
				// Keys are the corrupted ids, so if one corrupted id appears on several lines,
				// only the last good id is kept.
				ida2a2s.put(badIda2a2, goodIda2a2);
			}
		}
		return ida2a2s;
	}

	/**
	 * Checks to make sure that the corrupted WTPart in question is okay to proceed
	 * with
	 * 
	 * @param p
	 *            : WTPart in question
	 * @param corruptId
	 *            : IDA2A2 of WTPart in question
	 * @return boolean: TRUE if corrupted WTPart is valid to proceed with, FALSE
	 *         if otherwise
	 * @throws WTException
	 */
	private boolean isBadPartValid(WTPart p, Long corruptId) throws WTException {
		boolean validBadPart = true;
		// Check to make sure that the corrupted part is the latest iteration
		if (!p.isLatestIteration()) {
			validBadPart = false;
			println("ERROR: 'Corrupted Part' provided with IDA2A2 = " + corruptId
					+ " was invalid.  It is not a latest iteration.  The object was skipped.");
		}

		// Check to make sure that 'currentPart' is not checked out
		if (WorkInProgressHelper.isCheckedOut(p)) {
			validBadPart = false;
			println("ERROR: 'Corrupted Part' provided with IDA2A2 = " + corruptId
					+ " was invalid.  It is checked out already.  The object was skipped.");
		}
		return validBadPart;
	}

	/**
	 * Checks to make sure that the uncorrupted WTPart in question is okay to
	 * proceed with
	 * 
	 * @param goodPart
	 *            : WTPart in question
	 * @return boolean: TRUE if uncorrupted WTPart is valid to proceed with, FALSE
	 *         if otherwise
	 * @throws WTException
	 */
	private boolean isGoodPartValid(WTPart goodPart) throws WTException {
		boolean validGoodPart = true;

		// Check to make sure goodPart has one or more links to its
		// children
		QueryResult qr = PersistenceHelper.manager.navigate(goodPart, "uses", WTPartUsageLink.class,
				false);
		if (!qr.hasMoreElements()) {
			validGoodPart = false;
		}
		return validGoodPart;
	}

	// Deletes the usagelinks between the currentPart's workingCopy and it's
	// children
	// Copies the usagelinks between goodPart and it's children to
	// workingCopy
	// Checks in the workingCopy
	private void iterateAndCopyLinksForward(ObjectReference currentPartRef, WTPart currentPart,
			ObjectReference goodPartRef, WTPart goodPart)
					throws NonLatestCheckoutException, WorkInProgressException, WTPropertyVetoException,
					PersistenceException, WTException {
		WTPart workingCopy = null;

		try {
			// if currentPart is checked out to a sandbox, its sandbox copies
			// are repaired instead
			if (SandboxHelper.isCheckedOutToSandbox(currentPart)) {
				// repair sandbox objects
				workingCopy = copyLinksForSandboxCheckouts(workingCopy, currentPart, goodPart, goodPartRef);
			} else {
				// checkout the base object
				workingCopy = (WTPart) WorkInProgressHelper.service.checkout(currentPart,
						WorkInProgressHelper.service.getCheckoutFolder(), CHECKOUT_NOTE).getWorkingCopy();
				// Existing links are removed before copying, so the new iteration holds only the
				// good part's links and none twice.
				deleteExistingLinks(workingCopy, currentPart);
				copyForwardAllLinks_noSandbox(workingCopy, currentPartRef, currentPart, goodPartRef, goodPart);
			}
		} catch (Exception e) {
			println("ERROR: " + e.getMessage());
			// The pair goes to the not-repaired file before the rethrow, because the caller only
			// rolls back and does not record it.
			printNotRepaired(currentPart.getPersistInfo().getObjectIdentifier().getId(),
					goodPart.getPersistInfo().getObjectIdentifier().getId());
			WorkInProgressHelper.service.undoCheckout(workingCopy);
			throw new WTException(e);
		}
	}

	/**
	 * Iterates every sandbox copy of currentPart that is not checked out and
	 * copies the usagelinks of goodPart into the new iteration.
	 * 
	 * @return the last working copy that was checked out, or the given
	 *         workingCopy if none was
	 */
	private WTPart copyLinksForSandboxCheckouts(WTPart workingCopy, WTPart currentPart, WTPart goodPart,
			ObjectReference goodPartRef) throws WTException, WorkInProgressException, NonLatestCheckoutException,
					WTPropertyVetoException, PersistenceException {
		@SuppressWarnings("unchecked")
		Set<Interoperable> sandboxObjs = (Set<Interoperable>) (Set) SandboxHelper.service
				.getWorkingCopiesFor(new WTArrayList(Arrays.asList(currentPart))).values().iterator().next();
		for (Interoperable sandboxObj : sandboxObjs) {
			// Sandbox copies that are already checked out are skipped
			if (!WorkInProgressHelper.isCheckedOut((Workable) sandboxObj)) {
				// Iterate the sandbox object
				workingCopy = (WTPart) WorkInProgressHelper.service
						.checkout((Workable) sandboxObj, WorkInProgressHelper.service.getCheckoutFolder(), CHECKOUT_NOTE)
						.getWorkingCopy();
				deleteExistingLinks(workingCopy, currentPart);

				// Copy forward all links
				VersionControlHelper.setDerivedFrom(workingCopy, goodPartRef);
				WTValuedHashMap forCopy = new WTValuedHashMap(1);
				forCopy.put(goodPart, workingCopy);
				WTCollection linkCopy = StructCopyLinkEntryHelper.copyLinksForNewIterations(forCopy);
				VersionControlHelper.setDerivedFrom(workingCopy,
						ObjectReference.newObjectReference(sandboxObj));
				WTPart newContent = (WTPart) WorkInProgressHelper.service.checkin(workingCopy, CHECKOUT_NOTE);
				println("Repaired a sandbox copy of " + sandboxObj.getPersistInfo().getObjectIdentifier().getId()
						+ " by copying forward " + linkCopy.size() + " link(s) from "
						+ goodPart.getPersistInfo().getObjectIdentifier().getId() + " into new iteration "
						+ newContent.getPersistInfo().getObjectIdentifier().getId() + ".");
			} else {
				println("ERROR: Skipping sandbox copy of " + sandboxObj + " since it is already checked out.");
				printNotRepaired(sandboxObj.getPersistInfo().getObjectIdentifier().getId(),
						goodPart.getPersistInfo().getObjectIdentifier().getId());
			}
		}
		// When several sandbox copies are repaired, only the last working copy is returned to the
		// caller.
		return workingCopy;
	}

	/**
	 * Deletes all usagelinks of workingCopy; currentPart is only used for the log
	 * message.
	 */
	private void deleteExistingLinks(WTPart workingCopy, WTPart currentPart) throws WTException {
		// Delete all links from workingCopy to children
		QueryResult qr = PersistenceHelper.manager.navigate(workingCopy, "uses", WTPartUsageLink.class,
				false);
		if (qr.hasMoreElements()) {
			println("Deleting " + qr.size() + " existing links from corrupted part "
					+ currentPart.getPersistInfo().getObjectIdentifier().getId());
			WTSet linksToDelete = new WTHashSet();
			while (qr.hasMoreElements()) {
				linksToDelete.add(qr.nextElement());
			}
			PersistenceHelper.manager.delete(linksToDelete);
		}
	}

	/**
	 * Copies the usagelinks of goodPart into workingCopy and checks workingCopy
	 * in as a new iteration of currentPart.
	 */
	private void copyForwardAllLinks_noSandbox(WTPart workingCopy, ObjectReference currentPartRef, WTPart currentPart,
			ObjectReference goodPartRef, WTPart goodPart)
					throws WTException, WorkInProgressException, WTPropertyVetoException, PersistenceException {
		// Copy links forward
		VersionControlHelper.setDerivedFrom(workingCopy, goodPartRef);
		WTValuedHashMap forCopy = new WTValuedHashMap(1);
		forCopy.put(goodPart, workingCopy);
		WTCollection linkCopy = StructCopyLinkEntryHelper.copyLinksForNewIterations(forCopy);
		VersionControlHelper.setDerivedFrom(workingCopy, currentPartRef);
		WTPart newContent = (WTPart) WorkInProgressHelper.service.checkin(workingCopy, CHECKOUT_NOTE);
		println("Repaired " + currentPart.getPersistInfo().getObjectIdentifier().getId() + " by copying forward "
				+ linkCopy.size() + " link(s) from " + goodPart.getPersistInfo().getObjectIdentifier().getId()
				+ " into new iteration " + newContent.getPersistInfo().getObjectIdentifier().getId() + ".");
	}

	// check input arguments
	private String processArgs(String[] args) {
		String username = null;
		String password = null;
		String inputFile = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-u")) {
				// A flag given as the last argument, with no value after it, is ignored.
				if (++i < args.length) {// if there are more arguments
					username = new String(args[i]);
				}
			} else if (args[i].equals("-p")) {
				if (++i < args.length) {// if there are more arguments
					password = new String(args[i]);
				}
			} else if (args[i].equals("-d")) {
				if (++i < args.length) {// if there are more arguments
					inputFile = new String(args[i]);
				}
			}
		}
		// set the credentials for the MethodServer connection
		if ((username == null) || username.equals("")) {
			printlnNoLog("Please log in as a site administrator...  ");
		} else {
			RemoteMethodServer.getDefault().setUserName(username);
			if (password != null) {
				RemoteMethodServer.getDefault().setPassword(password);
			} else {
				printlnNoLog("Please log in as a site administrator...  ");
			}
		}
		return inputFile;
	}

	protected File getFile(String filename) {
		if (filename == null) {
			return null;
		}
		File f = null;
		try {
			f = new File(filename);
			// Only a bare name, with no directory part, is moved into the wt.logs.dir directory. A
			// path given with a directory is used as it is.
			if (filename.equals(f.getName())) {
				WTProperties props = WTProperties.getLocalProperties();
				filename = props.getProperty("wt.logs.dir") + props.getProperty("dir.sep") + filename;
				f = new File(filename);
			}
		} catch (Exception ex) {
			printlnNoLog(ex.getLocalizedMessage());
			ex.printStackTrace();
			printlnNoLog("Error: cannot create file " + filename);
			return null;
		}
		return f;
	}

	protected PrintWriter openFileForWriting(File file, boolean append) {
		if (file == null) {
			return null;
		}
		PrintWriter writer = null;
		try {
			if (!file.exists()) {
				if (!file.createNewFile()) {
					printlnNoLog("Error: cannot create file " + file.getCanonicalPath());
					return null;
				}
			}
			if (!file.canWrite()) {
				printlnNoLog("Error: cannot write to file " + file.getCanonicalPath());
				return null;
			}
			// Autoflush is on, so each line reaches the file right away, even if the run ends
			// partway.
			writer = new PrintWriter(new java.io.FileWriter(file, append), true);
		} catch (Throwable t) {
			try {
				printlnNoLog("Error: cannot open file " + file.getCanonicalPath());
			} catch (Throwable ignore) {
			}
			println(t.toString(), t, null);
			t.printStackTrace();
			return null;
		}
		return writer;
	}

	protected void println(String message) {
		println(message, null, logWriter);
	}

	protected void println(String message, Throwable t) {
		println(message, t, logWriter);
	}

	protected void println(Throwable t) {
		println(null, t, logWriter);
	}

	protected void printlnNoLog(String message) {
		println(message, null, null);
	}

	protected void println(String message, PrintWriter fileWriter) {
		println(message, null, fileWriter);
	}

	/**
	 * The stdError flag is not used. The message goes through the normal logging path.
	 */
	protected void println(String message, boolean stdError) {
		println(message);
	}

	protected void println(String message, Throwable t, PrintWriter fileWriter) {
		if ((message == null) && (t == null)) {
			return;
		}
		// On the method server, inside an active method context, messages go back to the calling
		// client as status feedback. Elsewhere they go to standard output.
		if ((RemoteMethodServer.ServerFlag) && MethodContext.getActiveCount() > 0) {
			if (t != null) {
				StringBuffer sb = new StringBuffer();
				if (message != null) {
					sb.append(message);
				}
				sb.append("\n" + t.toString());
				StackTraceElement[] ste = t.getStackTrace();
				int nSte = ste.length;
				// At most 16 stack frames are sent, for example 16 of 40, to keep each feedback
				// message short.
				if (nSte > 16) {
					nSte = 16;
				}
				for (int i = 0; i < nSte; i++) {
					sb.append("\n" + ste[i].toString());
				}
				MethodContext.getContext().sendFeedback(new StatusFeedback(sb.toString()));
			} else {
				MethodContext.getContext().sendFeedback(new StatusFeedback(message));
			}
		} else {
			System.out.println(message);
			if (t != null) {
				t.printStackTrace();
			}
		}
		if (fileWriter != null) {
			// When only a Throwable is given, message is null and the file gets the line "null"
			// before the stack trace.
			fileWriter.println(message);
			if (t != null) {
				t.printStackTrace(fileWriter);
			}
		}
	}

//	Writes the IDA2A2's that the utility was unable to repair to a log file
	private void printNotRepaired(Long currentPartId, Long goodPartId) {
		// Uses the same "corrupt,good" format as the input, so this file can be passed back with
		// "-d" for another run.
		println(currentPartId + "," + goodPartId, notRepairedWriter);
	}

}
