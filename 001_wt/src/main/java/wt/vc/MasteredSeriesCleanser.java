package wt.vc;

import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTOrganization;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.rule.init.InitRuleFacade;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.OwnershipIndependentLatestConfigSpec;

/**
 * This cleanser ensures specified Masterd objects are synced with
 * the system OIR (or the MBA rule for versionInfo in this case)
 * For the cases specified matching will enable the latest iteration
 * as well.
 */
public class MasteredSeriesCleanser extends  VersionControlCleanser {


	//OIR to sync the latest iteration's for mastered objects.
	private static final String RULE_CONSTANT_FOR_VERSIONING = "MBA|versionInfo";

	//number of masters to process at one time (batch size)
	private static final int CHUNK_SIZE = 100;

	/**
	 * Collects one StringBuffer per master whose latest iteration could not be determined. It is
	 * static and shared across runs, so cleanse clears it before each pass.
	 */
	private static List FAILURES = new ArrayList();

	//total or potential number of masters that were / will be updated
	private static long UPDATECOUNT = 0;

	//class name of the items to operate on (given with -class)
	protected String objectTypeName = null;


	//optional criteria to restrict the search to series that are null
	protected static boolean nullOnly = false;

	//optional criteria to restrict the search to one (non-descendant) type
	private static String onlyTypeName = null;

	// the class of the items to operate on.
	protected static Class objectClass = null;


	/**
	 * The main method is invoked when an object of this class is launched by
	 * the Windchill method server.
	 *
	 * @param args the java.lang.String[] containing the command line
	 *  arguments passed.
	 */
	public static void main(String[] args) {
		try {
			// localMain is inherited; a true result means the arguments were rejected, which exits
			// with status 1. Any throwable also exits with 1, and only a clean run reaches exit 0.
			MasteredSeriesCleanser delete = new MasteredSeriesCleanser();
			boolean argumentsAreInvalid = delete.localMain(args);

			if ( argumentsAreInvalid ) {
				System.exit(1);
			}
		}
		catch ( Throwable throwable ) {
			System.out.println( throwable.getLocalizedMessage() );
			System.exit(1);
		}

		System.exit(0);
	}


	/**
	 * Checks that the cleansing can continue.
	 * @return boolean true if an input arg is invalid, false if all can be used now.
	 */
	private boolean validateInputs() {
		// Returns true on the first problem found, so later checks never run. Running parseArgs
		// without -class always fails here.
		if (objectTypeName == null ) {
			printlnNoLog("Error: Item Type name not given");
			return true;
		}
		else{
			//check class exists
			try {
				// Sets the static objectClass as a side effect; cleanse and queryMasters depend on
				// this having run successfully first.
				objectClass = Class.forName(objectTypeName);
			} catch (ClassNotFoundException e) {
				printlnNoLog("\nType name not found: " + objectTypeName);
				return true;
			}

			//check class implements Versioned interface.
			if (!Versioned.class.isAssignableFrom(objectClass)) {
				printlnNoLog("\n" + objectClass.getName() + " is not Versioned.");
				printlnNoLog("Only Versioned types are supported.");
				return true;
			}
		}

		if (onlyTypeName != null) {
			try{
				// Only checks that some WTTypeDefinition has this exact name. It does not check
				// that the type is objectTypeName or one of its sub-types.
				QuerySpec qs = new QuerySpec();
				int index = qs.appendClassList(WTTypeDefinition.class, false);
				qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", index, false);

				SearchCondition search = new SearchCondition(WTTypeDefinition.class, "name", SearchCondition.EQUAL, onlyTypeName);
				qs.appendWhere(search, new int[]{index});

				QueryResult result = PersistenceHelper.manager.find((StatementSpec) qs );
				if (result.size() < 1) {
					printlnNoLog("\nType name not found: " + onlyTypeName);
					return true;
				}
			}
			catch (Exception e) {
				printlnNoLog(e.getLocalizedMessage());
				return true;
			}
		}

		// The organization is checked by name only. Any exception from the query is printed and
		// treated as invalid input.
		if (getOrgContainerName() != null) {
			try{
				QuerySpec qs = new QuerySpec();
				int index = qs.appendClassList(WTOrganization.class, false);
				qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", index, false);

				SearchCondition search = new SearchCondition(WTOrganization.class, "name", SearchCondition.EQUAL, getOrgContainerName());
				qs.appendWhere(search, new int[] {index});

				QueryResult result = PersistenceHelper.manager.find((StatementSpec) qs );
				if (result.size() < 1) {
					printlnNoLog("\nOrganization name not found: "	+ getOrgContainerName());
					return true;
				}
			}
			catch (Exception e) {
				printlnNoLog(e.getLocalizedMessage());
				return true;
			}
		}

		return false; //continue
	}

	/**
	 * cleans up the master series
	 *
	 */
	protected void cleanse(){

		// Both counters are static, so they are reset here to keep results from an earlier run in
		// the same JVM out of this report.
		UPDATECOUNT = 0;
		FAILURES.clear();

		try {

			WTSet masters = queryMasters(objectClass);

			// Masters are processed in batches of CHUNK_SIZE so each allVersionsOf call and each
			// modify covers at most 100 masters. For example, 250 masters run as batches of 100,
			// 100 and 50.
			WTSet  masterSubset = new WTHashSet(WTHashSet.getInitialCapacity(CHUNK_SIZE));

			WTValuedMap mastersLatestIterationsMap =  null;
			for (Iterator it=masters.persistableIterator(); it.hasNext(); ){

				masterSubset.add((Persistable)it.next());
				// The !it.hasNext() test flushes the last, partial batch. Without it, the final 1
				// to 99 masters would never be processed.
				if  ( ( masterSubset.size() >= CHUNK_SIZE ) || ! it.hasNext() ){

					mastersLatestIterationsMap = getMasterLatestIterationMap( masterSubset, objectClass );

					updateMasterSeries( mastersLatestIterationsMap );

					// The set is reused for the next batch; clearing it keeps a master from being
					// handled twice.
					masterSubset.clear();
				}
			}

			//done master updates, print stats
			if (getUpdate()) {
				// Without -update, UPDATECOUNT counts masters that would change; with -update, it
				// counts masters handed to modify.
				println("\nTotal number of " + objectTypeName + " masters updated = " + UPDATECOUNT, (UPDATECOUNT == 0));
			}
			else {
				println("\nTotal number of " + objectTypeName + " masters requiring update = " + UPDATECOUNT, (UPDATECOUNT == 0));
				if (UPDATECOUNT > 0) {
					println("Use -update to make series name changes permanent",false);
				}
			}

			if (FAILURES.size() > 0) {
				println("\n" + FAILURES.size() + " Failure(s)",false);
				println("--------------",false);
				for (int i=1; i <= FAILURES.size(); i++) {
					println(i + ". " + FAILURES.get(i-1), false);
				}
			}
		}
		catch ( Throwable throwable ) {
			// Any failure stops the remaining batches, but batches already modified stay
			// persisted.
			println(throwable.getLocalizedMessage(),false);
			throwable.printStackTrace();
		}
	}



	/**
	 * Query masters with specified filter criteria
	 */
	private WTSet queryMasters(Class objectClazz) throws WTException {

		// Resolves the master class from the "master" property's ConstrainedType on the versioned
		// class, rather than assuming a naming pattern.
		Class masterClass = getClass("master", objectClazz);
		QuerySpec qs = new QuerySpec();
		int masterIndex = qs.appendClassList(masterClass, true);
		int classIndex = -1;
		int typeIndex = -1;

		//include only specific type, descendants or instances
		if (onlyTypeName != null){
			// When onlyTypeName equals the -class name, turning off the descendant query is
			// enough. No join is needed, and sub-classes are excluded.
			if (onlyTypeName.equals(objectTypeName)) {
				try {
					qs.setDescendantQuery(false);
				}
				catch (WTPropertyVetoException wte) {
					throw new WTException(wte);
				}
			}
			else { //restrict operation to this soft type only
				// A soft type cannot be told apart on the master table, so this joins master to
				// versions to WTTypeDefinition by name. These classes are added with select false,
				// so row element 0 is still the master.
				classIndex = qs.appendClassList(objectClazz, false);
				typeIndex = qs.appendClassList(WTTypeDefinition.class, false);

				//where @WTTypeDefinition.name = onlyTypeName
				if (qs.getConditionCount() > 0) qs.appendAnd();
				qs.appendWhere(new SearchCondition(WTTypeDefinition.class, "name", SearchCondition.EQUAL, onlyTypeName), new int[] {typeIndex});

				//and @WTTypeDefinition.thePersistInfo.theObjectIdentifier.id = Versioned.typeDefinitionReference.key.id
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(new ClassAttribute(WTTypeDefinition.class, "thePersistInfo.theObjectIdentifier.id"),
						SearchCondition.EQUAL,
						new ClassAttribute(objectClazz, "typeDefinitionReference.key.id")
				),
				new int[] {typeIndex, classIndex});

				//and Versioned.masterReference.key.id = @mastered.thePersistInfo.theObjectIdentifier.id
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(new ClassAttribute(objectClazz, "masterReference.key.id"),
						SearchCondition.EQUAL,
						new ClassAttribute(masterClass, "thePersistInfo.theObjectIdentifier.id")
				),
				new int[] {classIndex, masterIndex});
			}
		}

		//filter only masters belonging to specific organization
		if (getOrgContainerName() != null) {
			int orgIndex = qs.appendClassList(WTOrganization.class, false);

			//where @WTOrginzation.name = orgContainerName
			if (qs.getConditionCount() > 0) qs.appendAnd();
			qs.appendWhere(new SearchCondition(WTOrganization.class, "name", SearchCondition.EQUAL, getOrgContainerName()), new int[] {orgIndex});

			//and @Mastered.organizationReference.key.id = @WTOrganization.thePersistInfo.theObjectIdentifier.id
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(new ClassAttribute(masterClass, "organizationReference.key.id"),
					SearchCondition.EQUAL,
					new ClassAttribute(WTOrganization.class, "thePersistInfo.theObjectIdentifier.id")
			),
			new int[] {masterIndex, orgIndex});
		}

		//filter masters that have no series set
		if (nullOnly) {
			if (qs.getConditionCount() > 0) qs.appendAnd();
			// The boolean argument true makes this an IS NULL test on series.
			qs.appendWhere(new SearchCondition(masterClass, "series", true), new int[] {masterIndex});  //true tests for null
		}

		if (getVerbose()) println(qs.toString(), true);

		QueryResult r = PersistenceHelper.manager.find((StatementSpec) qs);

		if (getVerbose()) println("\n@@@ r.size() = " + r.size(), true);

		//process results
		WTSet masters = new WTHashSet(WTHashSet.getInitialCapacity(r.size()));
		while (r.hasMoreElements()) {
			// Element 0 is the master because it is the only class selected. The joins can return
			// the same master once per matching version, so duplicates are dropped.
			Mastered m = (Mastered) ((Object[]) r.nextElement())[0];
			if (!masters.contains(m)) {
				masters.add(m);
			}
		}

		if (getVerbose()) println("\n@@@ masters.size() = " + masters.size(), true);

		return masters;
	}

	private static Class getClass( String pname, Class contextClass ) throws WTException {
		Class constrainedClass = null;
		try {
			// Throws WTException if introspection fails or the ConstrainedType class cannot be
			// loaded.
			PropertyDescriptor pd = WTIntrospector.getClassInfo(contextClass).getPropertyDescriptor(pname);
			String classText = (String)pd.getValue("ConstrainedType");
			constrainedClass = Class.forName(classText);
		} catch (WTIntrospectionException wte) {
			throw new WTException(wte);
		} catch (ClassNotFoundException cnfe) {
			throw new WTException(cnfe);
		}

		return constrainedClass;
	}

	/**
	 * Returns keyed map of mastered to latest iterated.
	 *
	 * Uses VersionControlHelper.service.allVersionsOf(masterList, objectClass)
	 * to get all iterations of masters in the list from the database in one transaction.
	 * If multiple versions belonging to the same master are returned,
	 * uses OwnershipIndependentLatestConfigSpec() to sort out which one should
	 * be designated as latest iteration
	 *
	 * @param masters a list of masters to update
	 * @param objectClass the class of the versions to query
	 */
	private WTValuedMap getMasterLatestIterationMap(WTSet masters, Class objectClass) throws WTException {

		//get all iterations of all masters
		QueryResult allIter = VersionControlHelper.service.allVersionsOf(masters, objectClass);

		//create a map with current master as key and a vector of versions as value.
		//If more than one version is returned for a master, then LCS will be used
		//below to get the latest iteration.
		WTKeyedMap mastersAllIterationsMap = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(masters.size()));
		while (allIter.hasMoreElements()) {
			Versioned v = (Versioned)allIter.nextElement();
			//skip One-Off versioned instances
			if (v instanceof OneOffVersioned && VersionControlHelper.isAOneOff((OneOffVersioned)v)) {
				continue;
			}
			Mastered m = v.getMaster();
			// Versions are grouped per master. A master that has only one-off versions gets no
			// entry and is skipped without being reported as a failure.
			Vector versions = mastersAllIterationsMap.get(m) == null ? new Vector() : (Vector) mastersAllIterationsMap.get(m);
			versions.add(v);
			mastersAllIterationsMap.put(m, versions);
		}

		//now keep master as key, but use LCS service to find the actual latest iteration
		//as the value
		WTValuedMap mastersLatestIterationsMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(masters.size()));
		Iterator<WTKeyedMap.WTEntry> iter = ((Set<WTKeyedMap.WTEntry>) mastersAllIterationsMap.entrySet()).iterator();
		while (iter.hasNext()) {
			WTKeyedMap.WTEntry entry = iter.next();
			Mastered m = (Mastered) entry.getKeyAsPersistable();
			Vector vers = (Vector) entry.getValue();
			QueryResult qr = null;
			Object latestIter = null;

			boolean failure = false;

			//Try to get latest using LCS
			try {
				if (vers.size() == 1) {
					latestIter = vers.firstElement();
				}
				else if (vers.size() > 1) {

					try {
						// The latest config spec picks one iteration from several. If it throws
						// StringIndexOutOfBoundsException or returns nothing, the master is listed
						// as a failure and left out of the map.
						qr = new OwnershipIndependentLatestConfigSpec().process(new QueryResult(new ObjectVector(vers)));
						if (qr != null && qr.size() > 0) {
							latestIter = qr.nextElement();
						}
					}

					catch (StringIndexOutOfBoundsException sioobe) {
						failure = true;
					}

				}
				else {
					if (getVerbose()) println("@@@ mastersLatestIterationsMap.put( " + entry.getKeyAsPersistable() + " - no latest iterations",false);
					failure = true;
				}

				// Masters without a latest iteration are left out of the map, so
				// updateMasterSeries never touches them.
				if (latestIter != null) mastersLatestIterationsMap.put(m, latestIter);
			}
			catch (Exception e) {
				failure = true;

				if (getVerbose()) e.printStackTrace();
			}

			//add to failure list
			if (failure) {
				StringBuffer fail = new StringBuffer();
				// Zero versions or a null query result is reported as 0, so the failure line can
				// always be built.
				int vSize = vers == null ? 0 : vers.size();
				int qSize = qr == null ? 0 : qr.size();
				String sName = m == null ? null : m.getSeries();
				fail.append("FAILURE -> Master:" + m + ":" + sName + ", num versions = " + vSize + ", num latest iterations = " + qSize);
				FAILURES.add(fail);
			}

		}

		return mastersLatestIterationsMap;
	}

	/**
	 * The updateMasterSeries is responsible for looping through all the mastered objects
	 * passed in and for each one update the mastered series.
	 *
	 * @param mastersLatestIterationsMap the map of mastered objects to their latest iterations
	 */
	private void updateMasterSeries(WTValuedMap mastersLatestIterationsMap)
	throws WTException {

		try {
			WTSet masterUpdateList = new WTHashSet(WTHashSet.getInitialCapacity(mastersLatestIterationsMap.size()));

			for (Iterator it=mastersLatestIterationsMap.entrySet().iterator(); it.hasNext(); ) {

				WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry)it.next();
				Mastered currentMaster = (Mastered) entry.getKeyAsPersistable();
				String iSeries = currentMaster.getSeries();

				Versioned iterated = (Versioned) entry.getValueAsPersistable();

				//get OIR based value
				if (iterated != null){
					String defaultSeries = null;
					InitRuleFacade rf = new InitRuleFacade();
					// Evaluates the versionInfo OIR in the iteration's container. Element 0 of the
					// result is taken as the series name. This assumes every Versioned passed in
					// is also WTContained.
					Object result[] = rf.getArgs(RULE_CONSTANT_FOR_VERSIONING, iterated,((WTContained) iterated).getContainerReference());

					if (result != null && result.length > 0) {
						defaultSeries = (String) result[0]; //0 index is the seriesIdentifier
					}

					//if OIR series diff from mastered series continue processing
					if (iSeries == null || !iSeries.equals(defaultSeries)) {

						if (getVerbose()) {
							String curr = currentMaster + ":" + IdentityFactory.getDisplayIdentity(currentMaster) + ":" + iSeries + ", OIR:" + defaultSeries;
							if (getVerbose()) curr += ", Latest Iteration:"	+ iterated;
							println(curr,true);
						}

						//update current master with OIR's series
						currentMaster.setSeries(defaultSeries);
						masterUpdateList.add(currentMaster);
					}
				}
			}

			if (masterUpdateList.size() > 0) {
				//increment summary counting var
				UPDATECOUNT += masterUpdateList.size();
				if (getUpdate()) {
					if (getVerbose()) println("Updating " + masterUpdateList.size() + " masters",true);
					// Every changed master in the batch is saved in one modify call.
					PersistenceHelper.manager.modify(masterUpdateList);
				}
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}



	/**
	 * Parse command line arguments.
	 * @param args array of command line arguments.
	 */
	protected boolean parseArgs(String[] args) {
		List unknownArgs = new ArrayList();
		for (int i = 0; i < args.length; i++) {
			// Flag names are matched case-insensitively, so -onlyType and -onlytype are the same.
			// Their values keep their case.
			String arg = args[i].toLowerCase();
			if (arg.equals("-class")) {
				i++;
				objectTypeName = null;
				if (i < args.length)
					objectTypeName = args[i].trim();
				// Stays null only when the flag is the last argument, because trim never returns
				// null.
				if (objectTypeName == null) {
					printlnNoLog("Error: class type name must be given after -class.");
					return true;
				}
			}
			else if (arg.equals("-nullonly")) {
				nullOnly = true;
			}
			else if (arg.equals("-onlytype")) {
				i++;
				onlyTypeName = null;
				if (i < args.length)
					onlyTypeName = args[i].trim();
				if (onlyTypeName == null) {
					printlnNoLog("Error: type name must be given after -onlyType");
					return true;
				}
			}
			else {
				// Unrecognized arguments are only collected here and reported one at a time below.
				// Inherited flags such as -update and -org are expected to be handled before this
				// method runs.
				unknownArgs.add(args[i]);
			}
		}
		if (unknownArgs.size() > 0) {
			printlnNoLog("Error: unknown argument " + unknownArgs.get(0));
			return true;
		}
		return validateInputs();
	}


	/**
	 * Prints the description of what this Cleanser does.
	 */
	protected void printCleanserSpecificDescription() {
		printlnNoLog("Search the database to find items whose revision series names do not match");
		printlnNoLog("those specified by the object initialization rules (OIRs).  Optionally, update");
		printlnNoLog("the items to match the object initialization rules.");
		printlnNoLog("");
	}


	/**
	 * Prints the cleanser specific flags that this Cleanser accepts.
	 */
	protected void printCleanserSpecificFlags() {
		printlnNoLog("       -class <Item type>  : Item type (required argument), operates on this");
		printlnNoLog("                             item type and all sub-types (unless using -onlyType).");
		printlnNoLog("                             Can not be a soft type name.");
		printlnNoLog("                             Examples: wt.doc.WTDocument, wt.part.WTPart\n");

		printlnNoLog("       -nullOnly           : Restrict operation to objects with null revision");
		printlnNoLog("                             series names.\n");

		printlnNoLog("       -onlyType           : Restrict operation to items only of this type,");
		printlnNoLog("          <Only type name>   and no sub-types. Must be the same as, or a sub-type");
		printlnNoLog("                             of, <Class name> (may be a soft type name).");
		printlnNoLog("                             Examples: com.PTC.Agenda, wt.doc.WTDocument\n");

		printlnNoLog("\nExamples:");
		printlnNoLog("  1. Find all WTDocument items, and all items that are sub-types of WTDocument,");
		printlnNoLog("     whose revision series names do match those specified by the OIRs:");
		printlnNoLog("       windchill wt.vc.MasteredSeriesCleanser wt.doc.WTDocument\n");

		printlnNoLog("  2. Same as (1), but update the revision series names to match the OIRs:");
		printlnNoLog("       windchill wt.vc.MasteredSeriesCleanser wt.doc.WTDocument -update\n");

		printlnNoLog("  3. Same as (1), but restrict operation to WTDocument items (no sub-types):");
		printlnNoLog("       windchill wt.vc.MasteredSeriesCleanser wt.doc.WTDocument -onlyType wt.doc.WTDocument\n");

		printlnNoLog("  4. Same as (1), but restrict operation to a soft-type of WTDocument:");
		printlnNoLog("       windchill wt.vc.MasteredSeriesCleanser wt.doc.WTDocument -onlyType com.PTC.Agenda\n");

		printlnNoLog("  5. Same as (4), but update com.PTC.Agenda items so their revision series");
		printlnNoLog("     names to match those specified by the OIRs:");
		printlnNoLog("       windchill wt.vc.MasteredSeriesCleanser wt.doc.WTDocument -onlyType com.PTC.Agenda -update\n");

		printlnNoLog("  6. Update all WTPart items, and all items that are sub-types of WTPart, whose");
		printlnNoLog("     revision series names are null, and belong to the \"Acme\" organization:");
		printlnNoLog("       windchill wt.vc.MasteredSeriesCleanser wt.doc.WTPart -nullOnly -org Acme -update\n");

	}


	/**
	 * Prints the cleanser specific portion of the command line.
	 */
	protected void printCleanserSpecificCommandLine() {
		printlnNoLog("                                             [-class <Class name>]");
		printlnNoLog("                                             [-nullOnly]");
		printlnNoLog("                                             [-onlyType <Only type name>]");
		printlnNoLog("");
	}

	/**
	 * A series change cannot be undone by this cleanser.
	 */
	protected boolean getUndoValid() { return false; }
}
