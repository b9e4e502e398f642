package wt.vc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.identity.IdentityFactory;
import wt.method.MethodContext;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.WTConnection;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ColumnExpression;
import wt.query.KeywordExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.series.MultilevelSeries;
import wt.series.SeriesServerHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * Finds and optionally repairs revision and one-off values that disagree between iterations,
 * working copies, control branches and one-off predecessors. Each check runs a query, collects
 * UpdateData rows, then, only with the update flag, rewrites the columns with direct SQL.
 */
public class RevisionLabelCleanser extends VersionControlCleanser
{
	private final static String VersionID       = "versionInfo.identifier.versionId";
	private final static String VersionLevel    = "versionInfo.identifier.versionLevel";
	private final static String VersionSortID   = "versionInfo.identifier.versionSortId";
	private final static String OneOffVersionID = "oneOffVersionInfo.identifier.oneOffVersionId";
	private final static String CBPredecessor   = "predecessorReference.key.id";
	private final static String COMMIT_KEYWORD = "COMMIT";
	/**
	 * The placeholder tokens below are substituted with replaceFirst, so each must appear exactly
	 * once per template and must not occur inside another token.
	 */
	private final static String TABLE_NAME = "#TN#";        // name of table
	private final static String REV_NAME = "#RN#";          // name of revision value column
	private final static String REV_VALUE = "#RV#";         // null or quoted, new revision value
	private final static String REV_LEVEL_NAME = "#RLN#";   // name of revision level value column
	private final static String REV_LEVEL_VALUE = "#RLV#";  // new revision level value
	private final static String REV_SORTID_NAME = "#RSN#";  // name of sort id value column
	private final static String REV_SORTID_VALUE = "#RSV#"; // null or quoted, new revision sortid value

	public static void main (String ... args)
	{
		try
		{
			// A true result from localMain means failure, so the process exits with 1; it exits
			// with 0 only when localMain returns false and nothing was thrown.
			if (new RevisionLabelCleanser().localMain(args))
			{
				System.exit(1);
			}
		}
		catch (Throwable th)
		{
			System.out.println(th.getLocalizedMessage());
			System.exit(1);
		}
		System.exit(0);
	}

	@Override
	protected void printCleanserSpecificDescription()
	{
		printlnNoLog("\nSearch the database to find objects with inconsistent revision or one-off");
		printlnNoLog("values, and optionally correct them.  When inconsistencies are found the latest");
		printlnNoLog("iteration of each version is assumed to have the correct revision and one-off");
		printlnNoLog("values.  This tools runs on the method server.\n");
		printlnNoLog("The following inconsistencies are resolved in the order shown:\n");
		printlnNoLog("  1. Latest iterations with null (empty) revision values.  The null revision");
		printlnNoLog("     values are restored from the control branch, if possible.\n");
		printlnNoLog("  2. Non-latest iterations with revision values that don't match their");
		printlnNoLog("     latest iterations.  The non-latest iterations are updated to match.\n");
		printlnNoLog("  3. Non-latest iterations with one-off values that don't match their");
		printlnNoLog("     latest iterations.  The non-latest iterations are updated to match.\n");
		printlnNoLog("  4. Checked-out iterations where the working copy's revision values don't");
		printlnNoLog("     match the original copy.  The working copies are updated to match.\n");
		printlnNoLog("  5. Checked-out iterations where the working copy's one-off values don't");
		printlnNoLog("     match the original copy.  The working copies are updated to match.\n");
		printlnNoLog("  6. Control branches with revision values that don't match their latest");
		printlnNoLog("     iterations.  The control branches are updated to match.\n");
		printlnNoLog("  7. Control branches with one-off values that don't match their latest");
		printlnNoLog("     iterations.  The control branches are updated to match.\n");
		printlnNoLog("  8. One-off versions with revisions that don't match their preceding versions.");
		printlnNoLog("     The one-off versions are updated to match.\n");
		printlnNoLog("It is recommended that this tool be run with the -verbose flag first.  Any");
		printlnNoLog("objects listed in the output should then be investigated to make sure their");
		printlnNoLog("latest iterations have the correct revision and one-off values.  When the");
		printlnNoLog("latest iteration values have been confirmed, run the tool again with the");
		printlnNoLog("-update flag to fix the problems.\n");
	}

	@Override
	protected void cleanse()
	{
		// The checks run in the documented order. Null latest revisions are restored first,
		// because every later check treats the latest iteration as the correct value, and a null
		// there would only be copied onward.
		try
		{
			// check latest iterations
			println("\nChecking latest iterations...", true);
			List latestBad = findBadLatestIterations();
			println(
				latestBad.size() == 0 ? "No fixable, bad latest iterations found." : latestBad.size() + " fixable, bad latest iteration(s) found.",
				latestBad.size() == 0
			);
			if (latestBad.size() > 0 && getUpdate())
			{
				int fixed = fixRevisions(latestBad, true, false);
				println(fixed + " fixable, bad latest iteration(s) fixed.", false);
			}
			// check non-latest iterations
			println("\nChecking non-latest iterations...", true);
			List nonLatestBad = findBadNonLatestIterations(false);
			println(
				nonLatestBad.size() == 0 ? "No bad non-latest iterations found." : nonLatestBad.size() + " bad non-latest iteration(s) found.",
				nonLatestBad.size() == 0
			);
			if (nonLatestBad.size() > 0 && getUpdate())
			{
				int fixed = fixRevisions(nonLatestBad, true, false);
				println(fixed + " bad non-latest iteration(s) fixed.", false);
			}
			// check non-latest, one-off iterations
			println("\nChecking one-off, non-latest iterations...", true);
			List oneOffBad = findBadNonLatestIterations(true);
			println(
				oneOffBad.size() == 0 ? "No bad one-off, non-latest iterations found." : oneOffBad.size() + " bad one-off, non-latest iteration(s) found.",
				oneOffBad.size() == 0
			);
			if (oneOffBad.size() > 0 && getUpdate())
			{
				int fixed = fixRevisions(oneOffBad, true, true);
				println(fixed + " bad one-off, non-latest iteration(s) fixed.", false);
			}
			// check checked-out iterations
			println("\nChecking working iterations...", true);
			List workingBad = findBadWorkingIterations(false);
			println(
				workingBad.size() == 0 ? "No bad working iterations found." : workingBad.size() + " bad working iteration(s) found.",
				workingBad.size() == 0
			);
			if (workingBad.size() > 0 && getUpdate())
			{
				int fixed = fixRevisions(workingBad, true, false);
				println(fixed + " bad working iteration(s) fixed.", false);
			}
			// check one-off checked-out iterations
			println("\nChecking one-off, working iterations...", true);
			List oneOffWorking = findBadWorkingIterations(true);
			println(
				oneOffWorking.size() == 0 ? "No bad one-off, working iterations found." : oneOffWorking.size() + " bad one-off, working iteration(s) found.",
				oneOffWorking.size() == 0
			);
			if (oneOffWorking.size() > 0 && getUpdate())
			{
				int fixed = fixRevisions(oneOffWorking, true, true);
				println(fixed + " bad one-off, working iteration(s) fixed.", false);
			}
			// check control branches
			println("\nChecking control branches...", true);
			List branchesBad = findBadControlBranches(false);
			println(
				branchesBad.size() == 0 ? "No bad branches found." : branchesBad.size() + " bad branch(es) found.",
				branchesBad.size() == 0
			);
			if (branchesBad.size() > 0 && getUpdate())
			{
				int fixed = fixRevisions(branchesBad, true, false);
				println(fixed + " bad branch(es) fixed.", false);
			}
			// check one-off control branches
			println("\nChecking one-off control branches...", true);
			List oneOffBranchesBad = findBadControlBranches(true);
			println(
				oneOffBranchesBad.size() == 0 ? "No bad one-off branches found." : oneOffBranchesBad.size() + " one-off bad branch(es) found.",
				oneOffBranchesBad.size() == 0
			);
			if (oneOffBranchesBad.size() > 0 && getUpdate())
			{
				int fixed = fixRevisions(oneOffBranchesBad, true, true);
				println(fixed + " one-off bad branch(es) fixed.", false);
			}
			// check one-off objects
			println("\nChecking one-off objects against their predecessors...", true);
			List oneOffVersionsBad = findBadOneOffVersions();
			println(
				oneOffVersionsBad.size() == 0 ? "No bad one-off objects found." : oneOffVersionsBad.size() + " bad one-off object(s) found.",
				oneOffVersionsBad.size() == 0
			);
			if (oneOffVersionsBad.size() > 0 && getUpdate())
			{
				int fixed = fixRevisions(oneOffVersionsBad, true, false);
				println(fixed + " bad one-off object(s) fixed.", false);
			}
		}
		catch (Throwable th)
		{
			println(th.getLocalizedMessage(), false);
			th.printStackTrace();
		}
	}

	/**
	 * Finds latest iterations whose revision is null and proposes the control branch's revision as
	 * the new value. Rows whose control branch also has no revision are reported as unfixable and
	 * not returned.
	 */
	private List<UpdateData> findBadLatestIterations() throws Exception
	{
		// do a query to get the classname, object id, and display information for the
		// latest iterations with null revision values, along with their control branches' values
		QuerySpec qs = new QuerySpec();
		// In verbose mode the whole objects fill select slots 0 and 1; otherwise the two ids are
		// appended to fill them. Either way, the column indexes read below stay the same.
		int iPos = qs.appendClassList(Versioned.class, getVerbose());
		int cPos = qs.appendClassList(ControlBranch.class, getVerbose());
		if (!getVerbose())
		{
			// append the object identifiers first so we know which iteration we found
			qs.appendSelect(new ClassAttribute(Versioned.class, "thePersistInfo.theObjectIdentifier.id"), false);
			qs.appendSelect(new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id"), false);
		}
		// append the control branch's revision value
		qs.appendSelect(new ClassAttribute(ControlBranch.class, "versionId"), false);
		// append the versioned's persist information
		qs.appendSelect(new ClassAttribute(Versioned.class, "thePersistInfo.theObjectIdentifier.classname"), false);
		qs.appendSelect(new ClassAttribute(Versioned.class, "thePersistInfo.theObjectIdentifier.id"), false);
		// append the versioned's revision information
		qs.appendSelect(new ClassAttribute(Versioned.class, VersionID), false);
		qs.appendSelect(new ClassAttribute(Versioned.class, VersionLevel), false);
		qs.appendSelect(new ClassAttribute(Versioned.class, VersionSortID), false);

		qs.appendSelect(new ClassAttribute(Versioned.class, "masterReference.key.classname"), false);
		qs.appendSelect(new ClassAttribute(Versioned.class, "masterReference.key.id"), false);

		// only look at latest iterations
		qs.appendWhere(VersionControlHelper.getSearchCondition(Versioned.class, true), new int[]{iPos});
		qs.appendAnd();
		// join the iterations to their control branches
		qs.appendWhere(new SearchCondition(new ClassAttribute(Versioned.class, "iterationInfo.branchId"), "=", new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id")), new int[] {iPos,cPos});
		qs.appendAnd();
		// where the revision value is null
		qs.appendWhere(new SearchCondition(Versioned.class, VersionID, true), new int[] {iPos});

		// get the data
		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		List bad = new ArrayList(qr.size());
		while (qr.hasMoreElements())
		{
			Object[] record = (Object[])qr.nextElement();
			// Record layout: 2 is the branch revision, 3 and 4 are the iteration's class and id, 5
			// to 7 are its revision, level and sort id, and 8 and 9 are its master reference.
			String cbRevValue = (String)record[2];
			String oid = (String)record[8];
			ObjectReference oref = ObjectReference.newObjectReference(
				ObjectIdentifier.newObjectIdentifier(Class.forName(oid), ((Number)record[9]).longValue())
			);
			// is the object in our org container
			if (getOrgContainerRef() != null && !masterInOrgContainer(oref))
			{
				continue;
			}
			Class clazz = Class.forName((String)record[3]);
			String revValue = (String)record[5];
			// iteration info
			int level = ((Number)record[6]).intValue();
			String sortid = (String)record[7];
			long objectId = ((Number)record[4]).longValue();
			// The level and sort id are derived from the branch revision through the master's
			// series, so all three columns are written consistently.
			if (cbRevValue != null)
			{
				Mastered master = (Mastered)oref.getObject();
				MultilevelSeries ms = MultilevelSeries.newMultilevelSeries(master.getSeries(), cbRevValue);
				UpdateData ud = new UpdateData(clazz, VersionID, ms.getValue(), revValue,
				ms.getLevel(), level, SeriesServerHelper.getSeriesSortId(ms), sortid, objectId);
				bad.add(ud);
				if (getVerbose())
				{
					printlnVerbose(ud, false, (Persistable)record[0], (Persistable)record[1]);
				}
			}
			else // the control branch has no revision value to restore from
			{
				String msg = "Null revision value for " + clazz.getName() + ":" + objectId;
				if (getVerbose())
				{
					msg += " " + IdentityFactory.getDisplayIdentity(record[0]) + ", and " +
					ObjectReference.newObjectReference((Persistable)record[1]).toString();
				}
				println(msg + " -- cannot be fixed", false);
			}
		}
		return bad;
	}

	/**
	 * Pairs each latest iteration (posY) with every iteration on the same branch (posX) and
	 * returns those whose value differs. The latest value is the new value and the other
	 * iteration's value is the old one. When oneOff is true, the one-off id is compared and level
	 * and sort id are selected as NULL placeholders, so the record layout matches the non-one-off
	 * case.
	 */
	private List<UpdateData> findBadNonLatestIterations(boolean oneOff) throws Exception
	{
		// do a query to get the revision values of all non-latest iterations of each version
		// and the latest iteration's revision value
		Class c = oneOff ? (Class)OneOffVersioned.class : (Class)Versioned.class;
		String revVersion = oneOff ? OneOffVersionID : VersionID;
		ColumnExpression cexpLevel = oneOff ?
			KeywordExpression.Keyword.NULL.newKeywordExpression(String.class) : new ClassAttribute(c, VersionLevel);
		ColumnExpression cexpSortID = oneOff ?
			KeywordExpression.Keyword.NULL.newKeywordExpression(String.class) : new ClassAttribute(c, VersionSortID);

		QuerySpec qs = new QuerySpec();

		// append the classes
		int posY = qs.appendClassList(c, getVerbose());
		// The self-join also matches the latest iteration to itself, but that row can never
		// satisfy the <> or null-mismatch conditions below, so it is not returned.
		int posX = qs.appendClassList(c, getVerbose());
		if (!getVerbose())
		{
			// append the object identifiers for logging or updating
			qs.appendSelect(new ClassAttribute(c, "thePersistInfo.theObjectIdentifier.id"), new int[]{posY}, false);
			qs.appendSelect(new ClassAttribute(c, "thePersistInfo.theObjectIdentifier.id"), new int[]{posX}, false);
		}
		qs.appendSelect(new ClassAttribute(c, revVersion), new int[]{posY}, false);
		// level and sort id, or nulls for one-offs
		qs.appendSelect(cexpLevel, new int[]{posY}, false);
		qs.appendSelect(cexpSortID, new int[]{posY}, false);

		qs.appendSelect(new ClassAttribute(c, "thePersistInfo.theObjectIdentifier.classname"), new int[]{posX}, false);
		qs.appendSelect(new ClassAttribute(c, "thePersistInfo.theObjectIdentifier.id"), new int[]{posX}, false);
		qs.appendSelect(new ClassAttribute(c, revVersion), new int[]{posX}, false);
		// level and sort id, or nulls for one-offs
		qs.appendSelect(cexpLevel, new int[]{posX}, false);
		qs.appendSelect(cexpSortID, new int[]{posX}, false);

		// The master columns are selected only when an org container is set, and they are only
		// read in that case, at indexes 10 and 11.
		if (getOrgContainerRef() != null)
		{
			// append the mastered's persist information
			qs.appendSelect(new ClassAttribute(c, "masterReference.key.classname"), new int[]{posY}, false);
			qs.appendSelect(new ClassAttribute(c, "masterReference.key.id"), new int[]{posY}, false);
		}
		// join the iterations on the branch identifier
		qs.appendWhere(VersionControlHelper.getSearchCondition(c, true), new int[]{posY});
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(new ClassAttribute(c, "iterationInfo.branchId"), "=", new ClassAttribute(c, "iterationInfo.branchId")), new int[] {posY, posX});
		qs.appendAnd();
		qs.appendOpenParen();
		// check for different values of the same version object
		qs.appendWhere(new SearchCondition(new ClassAttribute(c, revVersion), "<>", new ClassAttribute(c, revVersion)), new int[] {posY, posX});
		qs.appendOr();
		qs.appendOpenParen();
		// check for null values of non-latest iterations
		qs.appendWhere(new SearchCondition(c, revVersion, true), new int[] {posX});
		qs.appendAnd();
		// with non-null values of the latest iteration
		qs.appendWhere(new SearchCondition(c, revVersion, false), new int[] {posY});
		qs.appendCloseParen();
		// For one-offs a non-null value on an older iteration is also a mismatch when the latest
		// has none; null is a legal one-off value and is copied back as null.
		if (oneOff)
		{
			qs.appendOr();
			qs.appendOpenParen();
			// check for non-null one-off values of non-latest iterations
			qs.appendWhere(new SearchCondition(c, OneOffVersionID, false), new int[] {posX});
			qs.appendAnd();
			// with null one-off values of the latest iteration
			qs.appendWhere(new SearchCondition(c, OneOffVersionID, true), new int[] {posY});
			qs.appendCloseParen();
		}
		qs.appendCloseParen();

		// get the data
		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		List bad = new ArrayList(qr.size());
		while (qr.hasMoreElements())
		{
			Object[] record = (Object[])qr.nextElement();
			// is this object in our organization container
			if (getOrgContainerRef() != null && !masterInOrgContainer(Class.forName((String)record[10]), ((Number)record[11]).longValue()))
			{
				continue;
			}
			// revision info
			String revisionValue = (String)record[2];
			String cbRevValue = (String)record[7];
			// iteration info, the levels are null for one-offs
			int level = record[3] == null ? 0 : ((Number)record[3]).intValue();
			int cbLevel = record[8] == null ? 0 : ((Number)record[8]).intValue();
			String sortid = (String)record[4];
			String cbSortId = (String)record[9];
			long objectId = ((Number)record[6]).longValue();
			// create the update data
			UpdateData ud = new UpdateData(Class.forName((String)record[5]), revVersion, revisionValue, cbRevValue,
				level, cbLevel, sortid, cbSortId, objectId);
			bad.add(ud);
			if (getVerbose())
			{
				printlnVerbose(ud, oneOff, (Persistable)record[1], (Persistable)record[0]);
			}
		}
		return bad;
	}

	/**
	 * Like findBadNonLatestIterations, but it pairs working copies (posY, checkout state WORKING
	 * or PRIVATE_WORKING) with the original copy they name as predecessor (posX). The original's
	 * value is the new value and the working copy is the row that is updated.
	 */
	private List<UpdateData> findBadWorkingIterations(boolean oneOff) throws Exception
	{
		// do a query to get the revision values of all checked-out iterations and the checked-in
		// iteration's revision values
		Class c = oneOff ? (Class)OneOffVersioned.class : (Class)Versioned.class;
		String revVersion = oneOff ? OneOffVersionID : VersionID;
		ColumnExpression cexpLevel = oneOff ?
			KeywordExpression.Keyword.NULL.newKeywordExpression(String.class) : new ClassAttribute(c, VersionLevel);
		ColumnExpression cexpSortID = oneOff ?
			KeywordExpression.Keyword.NULL.newKeywordExpression(String.class) : new ClassAttribute(c, VersionSortID);

		QuerySpec qs = new QuerySpec();
		// restrict both class lists to workable classes
		int posY = qs.appendClassList(c, getVerbose());
		int posX = qs.appendClassList(c, getVerbose());
		// Both aliases are limited to classes implementing Workable, so the checkout-state
		// condition applies only to tables that have it.
		List includedInterfaces = new ArrayList(1);
		includedInterfaces.add(wt.vc.wip.Workable.class);
		((ClassTableExpression)qs.getFromClause().getTableExpressionAt(posY)).setIncludedInterfaces(includedInterfaces);
		((ClassTableExpression)qs.getFromClause().getTableExpressionAt(posX)).setIncludedInterfaces(includedInterfaces);
		if (!getVerbose())
		{
			// append the object identifiers for logging or updating
			qs.appendSelect(new ClassAttribute(c, "thePersistInfo.theObjectIdentifier.id"), new int[]{posY}, false);
			qs.appendSelect(new ClassAttribute(c, "thePersistInfo.theObjectIdentifier.id"), new int[]{posX}, false);
		}
		qs.appendSelect(new ClassAttribute(c, revVersion), new int[]{posX}, false);
		// level and sort id, or nulls for one-offs
		qs.appendSelect(cexpLevel, new int[]{posX}, false);
		qs.appendSelect(cexpSortID, new int[]{posX},false); 

		qs.appendSelect(new ClassAttribute(c, "thePersistInfo.theObjectIdentifier.classname"), new int[]{posY}, false);
		qs.appendSelect(new ClassAttribute(c, "thePersistInfo.theObjectIdentifier.id"), new int[]{posY}, false);
		qs.appendSelect(new ClassAttribute(c, revVersion), new int[]{posY}, false);
		// level and sort id, or nulls for one-offs
		qs.appendSelect(cexpLevel, new int[]{posY}, false);
		qs.appendSelect(cexpSortID, new int[]{posY}, false);

		if (getOrgContainerRef() != null)
		{
			qs.appendSelect(new ClassAttribute(c, "masterReference.key.classname"), new int[]{posX}, false);
			qs.appendSelect(new ClassAttribute(c, "masterReference.key.id"), new int[]{posX}, false);
		}
		// only working copies
		qs.appendOpenParen();
		qs.appendWhere(new SearchCondition(Workable.class, "checkoutInfo.state", "=", WorkInProgressState.WORKING), new int[] {posY});
		qs.appendOr();
		qs.appendWhere(new SearchCondition(Workable.class, "checkoutInfo.state", "=", WorkInProgressState.PRIVATE_WORKING), new int[] {posY});
		qs.appendCloseParen();
		qs.appendAnd();
		// joined to their original copies
		qs.appendWhere(new SearchCondition(new ClassAttribute(c, "iterationInfo.predecessor.key.id"), "=", new ClassAttribute(c, "thePersistInfo.theObjectIdentifier.id")), new int[] {posY, posX});
		qs.appendAnd();
		qs.appendOpenParen();
		// check for different values of the same version object
		qs.appendWhere(new SearchCondition(new ClassAttribute(c, revVersion), "<>", new ClassAttribute(c, revVersion)), new int[] {posY, posX});
		qs.appendOr();
		qs.appendOpenParen();
		// check for null values of working copies
		qs.appendWhere(new SearchCondition(c, revVersion, true), new int[] {posY});
		qs.appendAnd();
		// with non-null values of original copies
		qs.appendWhere(new SearchCondition(c, revVersion, false), new int[] {posX});
		qs.appendCloseParen();
		if (oneOff)
		{
			qs.appendOr();
			qs.appendOpenParen();
			// check for non-null one-off values of working copies
			qs.appendWhere(new SearchCondition(c, OneOffVersionID, false), new int[] {posY});
			qs.appendAnd();
			// with null one-off values of original copies
			qs.appendWhere(new SearchCondition(c, OneOffVersionID, true), new int[] {posX});
			qs.appendCloseParen();
		}
		qs.appendCloseParen();
		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		List bad = new ArrayList(qr.size());
		while (qr.hasMoreElements())
		{
			Object[] record = (Object[])qr.nextElement();
			// is this object in our organization container
			if (getOrgContainerRef() != null && !masterInOrgContainer(Class.forName((String)record[10]), ((Number)record[11]).longValue()))
			{
				continue;
			}
			// revision info
			String revisionValue = (String)record[2];
			String cbRevValue = (String)record[7];
			// iteration info, the levels are null for one-offs
			int level = record[3] == null ? 0 : ((Number)record[3]).intValue();
			int cbLevel = record[8] == null ? 0 : ((Number)record[8]).intValue();
			String sortid = (String)record[4];
			String cbSortId = (String)record[9];
			long objectId = ((Number)record[6]).longValue();
			// create the update data
			UpdateData ud = new UpdateData(Class.forName((String)record[5]), revVersion, revisionValue, cbRevValue,
				level, cbLevel, sortid, cbSortId, objectId);
			bad.add(ud);
			if (getVerbose())
			{
				printlnVerbose(ud, oneOff, (Persistable)record[0], (Persistable)record[1]);
			}
		}
		return bad;
	}

	/**
	 * Compares each latest iteration with its control branch. The branch is the row updated, in
	 * column versionId or oneOffVersionId, with the latest iteration's value. Level and sort id
	 * are passed as 0 and null, and because the attribute name is not VersionID, fixRevisions uses
	 * the single-column template and does not check them.
	 */
	private List<UpdateData> findBadControlBranches(boolean oneOff) throws Exception
	{
		// do a query to get the classname, object id, and display information for the
		// control branches which don't have revision values matching their latest iterations
		Class c = oneOff ? (Class)OneOffVersioned.class : (Class)Versioned.class;
		String revVersion = oneOff ? OneOffVersionID : VersionID;
		String cbVersion = oneOff ? "oneOffVersionId" : "versionId";

		QuerySpec qs = new QuerySpec();
		int mastPos = qs.appendClassList(c, getVerbose());
		// The control branch is never selected as a whole object, so its class, id and value take
		// fixed slots 2 to 4 in both modes.
		int cbPos = qs.appendClassList(ControlBranch.class, false);
		if (!getVerbose())
		{
			// append the object identifier
			qs.appendSelect(new ClassAttribute(c, "thePersistInfo.theObjectIdentifier.id"), false);
		}
		// append the latest iteration's revision value
		qs.appendSelect(new ClassAttribute(c, revVersion), false);
		qs.appendSelect(new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.classname"), false);
		// append the control branch's persist information
		qs.appendSelect(new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id"), false);
		qs.appendSelect(new ClassAttribute(ControlBranch.class, cbVersion), false);

		if (getOrgContainerRef() != null)
		{
			qs.appendSelect(new ClassAttribute(c, "masterReference.key.classname"), false);
			qs.appendSelect(new ClassAttribute(c, "masterReference.key.id"), false);
		}
		// only look at latest iterations
		qs.appendWhere(VersionControlHelper.getSearchCondition(c, true), new int[]{mastPos});
		qs.appendAnd();
		// join the latest iterations to their control branches
		qs.appendWhere(new SearchCondition(new ClassAttribute(c, "iterationInfo.branchId"), "=", new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id")), new int[] {mastPos,cbPos});
		qs.appendAnd();
		qs.appendOpenParen();
		// check for different values of the latest iteration
		qs.appendWhere(new SearchCondition(new ClassAttribute(c, revVersion), "<>", new ClassAttribute(ControlBranch.class, cbVersion)), new int[] {mastPos,cbPos});
		qs.appendOr();
		qs.appendOpenParen();
		// check for null values of control branch
		qs.appendWhere(new SearchCondition(ControlBranch.class, cbVersion, true), new int[] {cbPos});
		qs.appendAnd();
		// with non-null values of latest iteration
		qs.appendWhere(new SearchCondition(c, revVersion, false), new int[] {mastPos});
		qs.appendCloseParen();
		if (oneOff)
		{
			qs.appendOr();
			qs.appendOpenParen();
			// check for non-null one-off values of control branch
			qs.appendWhere(new SearchCondition(ControlBranch.class, cbVersion, false), new int[] {cbPos});
			qs.appendAnd();
			// with null one-off values of latest iteration
			qs.appendWhere(new SearchCondition(c, revVersion, true), new int[] {mastPos});
			qs.appendCloseParen();
		}
		qs.appendCloseParen();

		// get the data
		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		List bad = new ArrayList(qr.size());
		while (qr.hasMoreElements())
		{
			Object[] record = (Object[])qr.nextElement();
			// is this object in our organization container
			if (getOrgContainerRef() != null && !masterInOrgContainer(Class.forName((String)record[5]), ((Number)record[6]).longValue()))
			{
				continue;
			}
			// branch info
			long objectId = ((Number)record[3]).longValue();
			String revisionValue = (String)record[4];
			UpdateData ud = new UpdateData(Class.forName((String)record[2]), cbVersion, (String)record[1], revisionValue, 0, 0, null, null, objectId) ;
			bad.add(ud);
			if (getVerbose())
			{
				printlnVerbose(ud, oneOff, null, (Persistable)record[0]);
			}
		}
		return bad;
	}

	/**
	 * Finds one-off branches (p) whose revision differs from a related branch (b). When p has a
	 * predecessor, b is that predecessor. When p's predecessor id is 0, b is the branch that names
	 * p as its predecessor. Both p and each one-off iteration on p get b's revision.
	 */
	private List<UpdateData> findBadOneOffVersions() throws Exception
	{
		// this query will only find control branch entries for which there is a one-off object with
		// an inconsistent revision, even though there may be other inconsistencies
		QuerySpec qs = new QuerySpec();
		int tPos = qs.appendClassList(OneOffVersioned.class, getVerbose());
		int pPos = qs.appendClassList(ControlBranch.class, false);
		int bPos = qs.appendClassList(ControlBranch.class, getVerbose());

		if (!getVerbose())
		{
			// append the one-off versioned identifier for logging or updating
			qs.appendSelect(new ClassAttribute(OneOffVersioned.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{tPos}, false);
			// append the branch identifier for non-verbose output
			qs.appendSelect(new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{bPos}, false);
		}

		qs.appendSelect(new ClassAttribute(ControlBranch.class, "versionId"), new int[]{bPos}, false);

		// append the control branch return information
		qs.appendSelect(new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.classname"), new int[]{pPos}, false);
		qs.appendSelect(new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{pPos}, false);
		qs.appendSelect(new ClassAttribute(ControlBranch.class, "versionId"), new int[]{pPos}, false);

		qs.appendSelect(new ClassAttribute(OneOffVersioned.class, "thePersistInfo.theObjectIdentifier.classname"), new int[]{tPos}, false);
		qs.appendSelect(new ClassAttribute(OneOffVersioned.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{tPos}, false);

		qs.appendSelect(new ClassAttribute(OneOffVersioned.class, VersionID), new int[]{tPos}, false);
		qs.appendSelect(new ClassAttribute(OneOffVersioned.class, VersionLevel), new int[]{tPos}, false);
		qs.appendSelect(new ClassAttribute(OneOffVersioned.class, VersionSortID), new int[]{tPos}, false);

		qs.appendSelect(new ClassAttribute(OneOffVersioned.class, "masterReference.key.classname"), new int[]{tPos}, false);
		qs.appendSelect(new ClassAttribute(OneOffVersioned.class, "masterReference.key.id"), new int[]{tPos}, false);

		// look for control branches which are one-off
		qs.appendWhere(new SearchCondition(ControlBranch.class, "oneOffVersionId", false), new int[] {pPos});
		qs.appendAnd();
		// which have a revision value
		qs.appendWhere(new SearchCondition(ControlBranch.class, "versionId", false), new int[] {pPos});
		qs.appendAnd();
		// joined to their predecessor branch, or without a predecessor to the branch naming them as predecessor
		qs.appendOpenParen();
		qs.appendOpenParen();
		qs.appendWhere(new SearchCondition(ControlBranch.class, CBPredecessor, "<>", new Long(0)), new int[] {pPos});
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(new ClassAttribute(ControlBranch.class, CBPredecessor), "=", new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id")), new int[] {pPos, bPos});
		qs.appendCloseParen();
		qs.appendOr();
		qs.appendOpenParen();
		qs.appendWhere(new SearchCondition(ControlBranch.class, CBPredecessor, "=", new Long(0)), new int[] {pPos});
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id"), "=", new ClassAttribute(ControlBranch.class, CBPredecessor)), new int[] {pPos, bPos});
		qs.appendCloseParen();
		qs.appendCloseParen();
		qs.appendAnd();
		// where the other branch has a revision value
		qs.appendWhere(new SearchCondition(ControlBranch.class, "versionId", false), new int[] {bPos});
		qs.appendAnd();
		// check for inconsistencies
		qs.appendWhere(new SearchCondition(new ClassAttribute(ControlBranch.class, "versionId"), "<>", new ClassAttribute(ControlBranch.class, "versionId")), new int[] {pPos, bPos});
		qs.appendAnd();
		// join the one-off iterations to their branch
		qs.appendWhere(new SearchCondition(new ClassAttribute(OneOffVersioned.class, "iterationInfo.branchId"), "=", new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id")), new int[] {tPos, pPos});

		// get the data
		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		List bad = new ArrayList(qr.size());
		// Several one-off iterations can share one branch, which then appears in several rows, so
		// the branch update is queued only the first time its id is seen.
		Set seenIds = new HashSet();
		while (qr.hasMoreElements())
		{
			Object[] record = (Object[])qr.nextElement();
			// Record layout: 2 is b's revision, 3 to 5 are p's class, id and revision, 6 to 10 are
			// the iteration's class, id, revision, level and sort id, and 11 and 12 are its
			// master.
			ObjectReference oref = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(Class.forName((String)record[11]), ((Number)record[12]).longValue()));
			// is this object in our organization container
			if (getOrgContainerRef() != null && !masterInOrgContainer(oref))
			{
				continue;
			}
			// The series value, level and sort id all come from b's revision, interpreted in the
			// iteration master's series.
			MultilevelSeries ml = MultilevelSeries.newMultilevelSeries(((Mastered)oref.getObject()).getSeries(), (String)record[2]);
			// update each one-off branch only once
			Long branch1Id = new Long(((Number)record[4]).longValue());
			if (!seenIds.contains(branch1Id))
			{
				seenIds.add(branch1Id);
				UpdateData ud = new UpdateData(Class.forName((String)record[3]), "versionId", ml.getValue(),
							(String)record[5], 0, 0, null, null, ((Number)record[4]).longValue());
				bad.add(ud);
				if (getVerbose())
				{
					printlnVerbose(ud, false, null, (Persistable)record[1]);
				}
			}
			Class c = Class.forName((String)record[6]);
			// update the one-off iteration
			UpdateData ud = new UpdateData(c, VersionID, ml.getValue(), (String)record[8], ml.getLevel(), ((Number)record[9]).intValue(),
							SeriesServerHelper.getSeriesSortId(ml), (String)record[10], ((Number)record[7]).longValue());
			bad.add(ud);
			if (getVerbose())
			{
				printlnVerbose(ud, false, (Persistable)record[0], (Persistable)record[1]);
			}
		}
		return bad;
	}

//=============================================================================
// fixing bad data
//=============================================================================
	private final static String ID_NAME = PERSISTABLE_OBJECT_ID;   // name of persistable's id column
	private final static String ID_VALUE = "#IV#";     // persistable's id's value
	private final static String NULL_KEYWORD = "NULL"; // string translation of null keyword
	/**
	 * The single-column template is used for control branches and one-off ids. The versioned
	 * template also rewrites level and sort id, so the three columns stay consistent.
	 */
	private final static String UPDATE_CONTROLBRANCH_OR_ONEOFF_REVISON_TEMPLATE =
			"UPDATE " + TABLE_NAME + " SET " + REV_NAME + " = " + REV_VALUE + " WHERE " + ID_NAME + " = " + ID_VALUE;
	private final static String UPDATE_VERSIONED_REVISON_TEMPLATE =
			"UPDATE " + TABLE_NAME + " SET " + REV_NAME + " = " + REV_VALUE + ", "
						+ REV_LEVEL_NAME + " = " + REV_LEVEL_VALUE + ", "
						+ REV_SORTID_NAME + " = " + REV_SORTID_VALUE
						+ " WHERE " + ID_NAME + " = " + ID_VALUE;

	// null keyword or escaped, quoted SQL literal, safe to use as a replaceFirst replacement
	private static String sqlLiteral(String value)
	{
		if (value == null)
		{
			return NULL_KEYWORD;
		}
		return Matcher.quoteReplacement("'" + value.replace("'", "''") + "'");
	}

	/**
	 * Runs one UPDATE per entry and commits each one on its own. Entries whose update throws are
	 * rolled back and retried in another pass, as long as the previous pass committed at least one
	 * update. This lets updates that depend on others succeed later, and the loop ends once a pass
	 * makes no progress. Returns the number of committed updates.
	 */
	private int fixRevisions(List<UpdateData> revisionsToUpdate, boolean repeatUntilDone, boolean oneOff) throws Exception
	{
		Connection con = ((WTConnection)MethodContext.getContext().getConnection()).getConnection();
		int count = 0;
		// Starting true guarantees the first pass runs. Each later pass needs at least one success
		// in the pass before it.
		boolean wroteUndo = true;
		List updateThis = revisionsToUpdate;
		while (updateThis.size() > 0 && wroteUndo)
		{
			wroteUndo = false;
			List updateLater = new ArrayList();
			Iterator updates = updateThis.iterator();
			while (updates.hasNext())
			{
				UpdateData ud = (UpdateData)updates.next();
				boolean isVersioned = VersionID.equals(ud.attributeName);
				// get the database column information
				String tableName = DatabaseInfoUtilities.getBaseTableName(ud.clazz);
				String columnName = DatabaseInfoUtilities.getPersistableColumnName(ud.clazz, ud.attributeName);

				// Level and sort id column names are always resolved against Versioned, whatever
				// the concrete class of the entry is.
				String levelName = DatabaseInfoUtilities.getPersistableColumnName(Versioned.class, VersionLevel);
				String sortidName = DatabaseInfoUtilities.getPersistableColumnName(Versioned.class, VersionSortID);

				// handle null value legal for one-offs
				String value = (ud.newRevValue == null || ud.newRevValue.trim().length() == 0) ? null : ud.newRevValue;
				String levelValue = Long.toString(ud.newLevelValue);
				String sortidValue = (ud.newSortIdValue == null || ud.newSortIdValue.trim().length() == 0) ? null : ud.newSortIdValue;
				// skip updates that would store null values, unless for one-offs
				if (!oneOff)
				{
					if (value == null ||
						(isVersioned && (levelValue.equals("0") || sortidValue == null) ) )
					{
						println("Cannot store null value for " + tableName + ":" + ud.objectId + ":" + columnName, false);
						continue;
					}
				}
				// form the update sql template
				// create the available sql for a specific object
				String sql = isVersioned ? UPDATE_VERSIONED_REVISON_TEMPLATE : UPDATE_CONTROLBRANCH_OR_ONEOFF_REVISON_TEMPLATE;
				sql = sql.replaceFirst(TABLE_NAME, tableName);
				sql = sql.replaceFirst(REV_NAME, columnName);
				sql = isVersioned ? sql.replaceFirst(REV_LEVEL_NAME, levelName) : sql;
				sql = isVersioned ? sql.replaceFirst(REV_SORTID_NAME, sortidName) : sql;
				// replace fields with db contents
				String withId = sql.replaceFirst(ID_VALUE, Long.toString(ud.objectId));
				String undo = withId.replaceFirst(REV_VALUE, sqlLiteral(ud.oldRevValue));
				String fix = withId.replaceFirst(REV_VALUE, sqlLiteral(value));
				undo = isVersioned ? undo.replaceFirst(REV_LEVEL_VALUE, Long.toString(ud.oldLevelValue)) : undo;
				undo = isVersioned ? undo.replaceFirst(REV_SORTID_VALUE, sqlLiteral(ud.oldSortIdValue)) : undo;
				fix = isVersioned ? fix.replaceFirst(REV_LEVEL_VALUE, sqlLiteral(levelValue)) : fix;
				fix = isVersioned ? fix.replaceFirst(REV_SORTID_VALUE, sqlLiteral(sortidValue)) : fix;
				if (getVerbose())
				{
					println(fix, true);
				}
				// fix it
				PreparedStatement ps = con.prepareStatement(fix);
				try
				{
					ps.executeUpdate();
					ps.close();
					// The undo statement is written only after a successful commit. Each undo is
					// followed by COMMIT, so replaying the undo file restores the rows one
					// committed step at a time.
					con.commit();
					wroteUndo = true;
					++count;
					if (getUndoWriter() != null)
					{
						getUndoWriter().println(undo);
						getUndoWriter().println(COMMIT_KEYWORD);
					}
				}
				catch (Exception e)
				{
					// The entry is deferred to the next pass instead of being dropped. The
					// rollback result is ignored, so a failed rollback does not stop the remaining
					// entries.
					updateLater.add(ud);
					if (getVerbose())
					{
						if (e.getLocalizedMessage() != null)
						{
							println(e.getLocalizedMessage(), false);
						}
						else
						{
							println(e.toString(), false);
						}
						println("        from " + CLASS_NAME + ".fixRevisions()", false);
						println("", true);
					}
					try
					{
						con.rollback();
					}
					catch (Throwable th)
					{}
				}
			}
			updateThis = updateLater;
			// if we only do a single pass, break
			if (!repeatUntilDone)
			{
				break;
			}
		}
		return count;
	}

	/**
	 * cbb is the object identified by the entry, and vvb is the object the new value was taken
	 * from. Either may be null, and any exception while printing is suppressed so reporting never
	 * stops a check.
	 */
	private void printlnVerbose(UpdateData ud, boolean oneOff, Persistable cbb, Persistable vvb)
	{
		try
		{
			String s = ud.clazz.getName() + ":" + ud.objectId + getDisplayIdentity(cbb);
			s += " " + (oneOff ? "one-off value is" : "revision value is") + " " + ud.oldRevValue;
			s += ", should be " + ud.newRevValue;
			if (vvb != null)
			{
				s += " [from " + ObjectReference.newObjectReference(vvb).toString() +
						getDisplayIdentity(vvb) + "]";
			}
			println(s, false);
		}
		catch (Exception ex)
		{}
	}

	/**
	 * Returns a leading-space display string, or "" for null and for control branches. The
	 * working-copy marker is added on a best-effort basis, and errors from that check are ignored.
	 */
	private String getDisplayIdentity(Persistable p)
	{
		// don't make a display identity for control branches
		if (p != null && !(p instanceof ControlBranch))
		{
			// just the name
			String s = " " + IdentityFactory.getDisplayIdentity(p);
			if (p instanceof Iterated)
			{
				// add iteration
				s += "." + ((Iterated)p).getIterationIdentifier().getValue();
			}
			try
			{
				if (p instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable)p))
				{
					s += " <" + WorkInProgressState.WORKING.toString() + ">";
				}
			}
			catch (Exception ex)
			{
				// ignore
			}

			return s;
		}
		return "";
	}

	/**
	 * One pending column rewrite. The old values feed the undo statement and the new values feed
	 * the fix. The level and sort id fields are used only when attributeName is VersionID.
	 */
	private class UpdateData
	{
		final Class clazz;
		final String attributeName;
		final String newRevValue;
		final String oldRevValue;
		final int newLevelValue;
		final int oldLevelValue;
		final String newSortIdValue;
		final String oldSortIdValue;
		final long objectId;

		UpdateData(Class c, String name, String rev, String oldrev, int level, int oldlevel, String sortid, String oldsortid, long oid)
		{
			clazz = c;
			attributeName = name;
			newRevValue = rev;
			oldRevValue = oldrev;
			newLevelValue = level;
			oldLevelValue = oldlevel;
			newSortIdValue = sortid;
			oldSortIdValue = oldsortid;
			objectId = oid;
		}
	}
}
