package wt.vc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AdHocControlled;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.folder.CabinetBased;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleTemplate;
import wt.locks.LockHelper;
import wt.locks.Lockable;
import wt.method.RemoteMethodServer;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTProperties;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.wip.CheckoutInfo;
import wt.vc.wip.Workable;

public class ShowVersionedData {

	private static final String CLASS_NAME =
		ShowVersionedData.class.getName();

	// ***********************************************************************
	// wt.vc.outputformat.ShowVersionedData.delimiter
	// ***********************************************************************
	private static final String DELIM;

	// constants
	private static final String NA = "N/A";
	/**
	 * Each value is prefixed with a single quote so spreadsheet programs keep ids and version
	 * strings as text instead of converting them to numbers.
	 */
	private static final String ESC = "'";

	// number of master classes checked when IS_X05
	private static final int NUMBER_OF_X05_CLASSES = 4;
	
	private static final String [] MASTEREDS = new String [] {
		"wt.lifecycle.LifeCycleTemplateMaster",
		"com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinitionMaster",
		"wt.inf.template.WTContainerTemplateMaster",
		"wt.workflow.definer.WfProcessTemplateMaster",
		"wt.epm.familytable.EPMSepFamilyTableMaster"
	};

	// the name/number fields for each master class in MASTEREDS[];
	// the entries are set to null when the class is not found
	private static final String NUMBER_FIELDS [] = new String [] {
		"name",
		"displayNameKey",
		"name",
		"name",
		"name"
	};

	private static final String NAME_FIELDS [] = new String [] {
		"name",
		"displayNameKey",
		"name",
		"name",
		"name"
	};

	// reflected Master classes
	private static final Class [] MASTERED_CLASSES;

	private static final boolean IS_X05;								// true if neither derivedFrom field exists
	private static final boolean IS_X10;								// true if only CheckoutInfo.derivedFrom exists
	private static final int MASTERED_CLASSES_LENGTH;				// the number of items in MASTERED_CLASSES[]

	private static final Field CHECKOUTINFO_DERIVED_FROM_FIELD;		// null if IS_X05
	private static final Field ITERATIONINFO_DERIVED_FROM_FIELD;	// null if IS_X05 or IS_X10
	private static final Field CONTROLBRANCH_VERSION_ID_FIELD;		// required field

	static {
		try {
			DELIM = WTProperties.getLocalProperties().getProperty(
				"wt.vc.outputformat.ShowVersionedData.delimiter", "\t");

			CHECKOUTINFO_DERIVED_FROM_FIELD =
				getField(CheckoutInfo.class, "derivedFrom", false);

			ITERATIONINFO_DERIVED_FROM_FIELD =
				getField(IterationInfo.class, "derivedFrom", false);
			
			IS_X05 = CHECKOUTINFO_DERIVED_FROM_FIELD == null && 
				ITERATIONINFO_DERIVED_FROM_FIELD == null;

			// True only when CheckoutInfo.derivedFrom exists and IterationInfo.derivedFrom does
			// not.
			IS_X10 = !IS_X05 && ITERATIONINFO_DERIVED_FROM_FIELD == null;

			// When neither derivedFrom field exists only the first NUMBER_OF_X05_CLASSES (4)
			// entries of MASTEREDS are loaded; e.g. 5 entries become 4, so the last entry is never
			// resolved and its name/number slots stay non-null but unused because MASTERED_CLASSES
			// has no slot for it.
			MASTERED_CLASSES_LENGTH =
				(IS_X05 ? NUMBER_OF_X05_CLASSES : MASTEREDS.length);

			CONTROLBRANCH_VERSION_ID_FIELD =
				getField(ControlBranch.class, "versionId", true);

			MASTERED_CLASSES = new Class [ MASTERED_CLASSES_LENGTH ];

			for (int i=0; i < MASTERED_CLASSES_LENGTH; i++) {
				try {
					MASTERED_CLASSES[i] = Class.forName(MASTEREDS[i]);
				}
				catch (ClassNotFoundException e1) {
					// ignore if MASTEREDS[i] is not found
					MASTERED_CLASSES[i] = null;
					// Nulling both name/number entries makes findTargetField skip index i, so
					// objects of that master class fall back to the default "name"/"number"
					// fields. These arrays are static but not copied, so this changes them for the
					// whole run.
					NUMBER_FIELDS[i] = null;
					NAME_FIELDS[i] = null;
					continue;
				}

				// it is an error if the fields are missing in the classes
				getField(MASTERED_CLASSES[i], NUMBER_FIELDS[i], true);
				getField(MASTERED_CLASSES[i], NAME_FIELDS[i], true);
			}
		}
		catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	// ************************************************************************
	// main method
	// ************************************************************************
	public static void main(String [] args) throws Exception {

		WTContext.init(args);

		// by default data will be shown for each object number entered
		boolean byNumber = true;

		boolean byOid = false;			// by oid
		boolean byOids = false;			// by oids; many ids

		boolean showAdhocAcl = false;	// show Adhoc ACL info

		// login information
		String login = null;	// username
		String pwd = null;		// password

		// process arguments
		for (int i=0; i < args.length; i++) {
			// Options are matched case-insensitively and unknown arguments are ignored; -u or -p
			// as the last argument is ignored because no value follows.
			String arg = args[i].toLowerCase();

			// arguments
			if (arg.equals("-adhoc") || arg.equals("-adhocs")) {
				// show adhoc acl control info
				showAdhocAcl = true;
			}
			else if (arg.equals("-oid")) {
				// show data by object's oid string
				byOid = true;
				byNumber = false;
			}
			else if (arg.equals("-oids")) {
				// show data by multiple oids
				byOids = true;
				byNumber = false;
			}
			else if (arg.equals("-u")) {
				// login username
				if (i+1 < args.length) {
					login = args[++i];
				}
			}
			else if (arg.equals("-p")) {
				// login password
				if (i+1 < args.length) {
					pwd = args[++i];
				}
			}
			else if (arg.equals("-help")) {
				// show help and terminate
				printHelp();
				System.exit(0);
			}
		}

		// incompatible arguments
		if (byOid && byOids) {
			System.err.println(
				"Error: Incompatible arguments -oid and -oids specified.");
			printHelp();
			System.exit(0);
		}

		// set username/password if specified
		if (login == null || login.equals("")) {
			System.err.println("Please log in as a site administrator...  ");
		}
		else {
			RemoteMethodServer rms = RemoteMethodServer.getDefault();
			rms.setUserName(login);

			if (pwd != null) {
				rms.setPassword(pwd);
			}
		}

		// authenticate
		if (!siteAdminLogin()) {
			System.err.println("Login failed");
			System.exit(0);
		}

		// Load the Iterated hierarchy, redirecting System.out to
		// System.err while WTIntrospector runs
		PrintStream ps = System.out;
		try {
			System.setOut(System.err);
			WTIntrospector.getClassInfo(Iterated.class);
		}
		catch (Throwable t) {
			// do nothing
		}
		finally {
			try {
				System.setOut(ps);
			}
			catch (Throwable t) {
				// do nothing
			}
		}

		String classname = null;
		String input;
		BufferedReader reader =
			new BufferedReader(new InputStreamReader(System.in));

		WTCollection found;

		// print column header row
		showColumnHeader();

		// For -oids the class name is read once from the console, then the reader is replaced by
		// the file, so each following line of the file is one id.
		if (byOids) {
			// show objects by oids (many) from file; get classname once
			System.err.print("\nEnter class name: ");
			classname = reader.readLine();

			System.err.print("\nEnter path to file containing ids: ");
			reader = new BufferedReader(
				new FileReader(reader.readLine()));
		}

		// repeat until exit key (Enter) is entered with no text
		while (true) {
			// prompt for object number
			if (byOid) {
				System.err.print("\nEnter object identifier: ");
			}
			else if (byNumber) {
				System.err.print("\nEnter object number (or name if not numbered): ");
			}

			// get a line from the keyboard
			input = reader.readLine();

			// if input not null, trim whitespace
			if (input != null) {
				input = input.trim();

				// if input length is zero, treat as null
				if (input.length() == 0) {
					input = null;
				}
			}

			// quit loop if null line is read (Enter key)
			if (input == null) {
				break;
			}

			// show object data
			if (byOids) {
				// show data by oids
				found = showObjectDataByOid(classname, input, showAdhocAcl);
			}
			else if (byOid) {
				// show data by oid
				found = showObjectDataByOid(input, showAdhocAcl);
			}
			else {
				// show data by object number
				found = showObjectDataByNumber(input, showAdhocAcl);
			}

			// print blank line
			System.out.println();

			if (found.isEmpty()) {
				if (byOids) {
					input = classname + ":" + input;
				}

				String msg = "number";

				if (byOid || byOids) {
					msg = "identifier";
				}

				System.err.println(
					"\nNo object found with " + msg + " '" + input + "'");
			}
		}

		System.err.println("Complete");

		// exit program
		System.exit(0);
	}

	// ************************************************************************
	// show versioned objects data by object number
	// ************************************************************************
	private static WTCollection showObjectDataByNumber(
		String number, boolean showAdhocAcl) {

		WTCollection entries = new WTArrayList();

		try {
			Class iteratedClass;
			Class masterClass;
			StatementSpec query;
			Field nameField;
			Field numberField;
			Vector<ClassInfo> infos = (Vector<ClassInfo>)
				DatabaseInfoUtilities.getValidSubClassInfos(Iterated.class);
			QueryResult qr;
			Iterated iterated;

			// Every valid concrete Iterated subclass is queried separately, so one number can
			// match rows of several classes; all are printed and collected.
			for (ClassInfo info : infos) {
				iteratedClass = info.getBusinessClass();

				masterClass = WTIntrospector
					.getClassInfo(iteratedClass)
					.getOtherSideRole("master")
					.getValidClass();

				// try to find the name and number fields in the master
				nameField = findTargetField(masterClass, "name",
					MASTERED_CLASSES, NAME_FIELDS);

				numberField = findTargetField(masterClass, "number",
					MASTERED_CLASSES, NUMBER_FIELDS);

				// no Number field
				if (numberField == null) {
					continue;
				}

				query = getQueryForClass(iteratedClass, masterClass, 
					numberField.getName(), number, 0);

				qr = PersistenceHelper.manager.find(query);

				while (qr.hasMoreElements()) {
					iterated = (Iterated)
						((Object[])qr.nextElement())[0];

					// print data elements
					showObjectData(iterated,nameField,
						numberField, showAdhocAcl);

					// add to list of entries
					entries.add(iterated);
				}
			}
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			System.out.println();
		}

		return entries;
	}

	// ************************************************************************
	// show a versioned object data for a persistable object identifier
	// ************************************************************************
	private static WTCollection showObjectDataByOid(
		String oid, boolean showAdhocAcl) {

		WTArrayList list = new WTArrayList();

		try {
			// get oid->class id
			int separator = oid.lastIndexOf(":");

			// must be of the form: <fqn>:<id>
			if (separator <= 0 || separator >= oid.length()-1 ||
				oid.indexOf(":") != separator) {
				System.err.println("\nError: Object identifier must be of the form <class name>:<id>");
				System.err.println("Example: wt.part.WTPart:12345");
				return list;
			}

			return showObjectDataByOid(oid.substring(0, separator),
				oid.substring(separator+1), showAdhocAcl);
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			System.out.println();
		}

		return list;
	}

	// ************************************************************************
	// show a versioned object data for a single object identifier string
	// ************************************************************************
	private static WTCollection showObjectDataByOid(
		String classname, String sid, boolean showAdhocAcl) {

		WTCollection entries = new WTArrayList();

		try {
			Class objClass;
			long objId;
			Persistable object;

			// get class
			try {
				objClass = Class.forName(classname);
			}
			catch (ClassNotFoundException e) {
				System.err.println("\nError: Class not found '" +
					classname + "'");
				return entries;
			}

			// get object id
			try {
				objId = Long.parseLong(sid);
			}
			catch (NumberFormatException e) {
				System.err.println("\nError: Invalid database id number '" +
					sid + "'");
				return entries;
			}

			// attempt to get object as ObjectReference
			ObjectReference or = ObjectReference.newObjectReference(
				ObjectIdentifier.newObjectIdentifier(objClass, objId));

			// The id is first tried as a plain object identifier; if that throws, it is retried as
			// a version foreign key. If both fail an empty result is returned, which main reports
			// as "No object found".
			try {
				object = or.getObject();
			} catch (Exception e) {
				// attempt to get object as VersionReference
				VersionReference vr = VersionReference.newVersionReference(
					VersionForeignKey.newVersionForeignKey(objClass, objId));

				try {
					object = vr.getObject();
				}
				catch (Exception e1) {
					// cannot get object
					return entries;
				}
			}

			// Iterated or Mastered objects are OK
			Class masterClass;
			Class iteratedClass;
			long queryId;

			if (object instanceof Iterated) {
				iteratedClass = object.getClass();

				// get other side class (e.g. mastered side)
				masterClass = WTIntrospector
					.getClassInfo(iteratedClass)
					.getOtherSideRole("master")
					.getValidClass();

				// For an Iterated the query is keyed on its master id, so all iterations sharing
				// that master are listed, not only the one entered.
				queryId = ((Iterated)object)
					.getMaster()
					.getPersistInfo()
					.getObjectIdentifier()
					.getId();
			}
			else if (object instanceof Mastered) {
				masterClass = object.getClass();

				// get other side class (e.g. iterated side)
				iteratedClass = WTIntrospector
					.getClassInfo(masterClass)
					.getOtherSideRole("iteration")
					.getValidClass();

				queryId = ((Mastered)object)
					.getPersistInfo()
					.getObjectIdentifier()
					.getId();
			}
			else {
				System.err.println("\nError: The object specified must be of either Iterated or Mastered type.");
				return entries;
			}

			// try to find the name and number fields in the master
			Field nameField = findTargetField(masterClass, "name",
				MASTERED_CLASSES, NAME_FIELDS);

			Field numberField = findTargetField(masterClass, "number",
				MASTERED_CLASSES, NUMBER_FIELDS);

			// Matches on the master's own id, so the query returns every iteration of that master.
			StatementSpec query = getQueryForClass(iteratedClass,
				masterClass, "thePersistInfo.theObjectIdentifier.id",
				null, queryId);

			QueryResult qr = PersistenceHelper.manager.find(query);

			Iterated iterated2;

			while (qr.hasMoreElements()) {
				iterated2 = (Iterated) ((Object[])qr.nextElement())[0];

				// print data elements
				showObjectData(iterated2, nameField,
					numberField, showAdhocAcl);

				// add to list of entries
				entries.add(iterated2);
			}
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			System.out.println();
		}

		return entries;
	}

	// ************************************************************************
	// show specified versioned object data
	// ************************************************************************
	private static void showObjectData(
		Iterated iterated, Field nameField,
		Field numberField, boolean showAdhocAcl) {

		try {
			// object identifiers
			String id = "";
			String predid;
			String masterid;
			String cbid;
			String cbpredid;
			String cbmasterid;
			Object versionId;

			// Columns must stay in the same order and count as showColumnHeader; each branch below
			// appends exactly one delimited value (three for the lifecycle block, four for the
			// null-master block) so rows line up with the header.
			String out = "";

			if (iterated.getPersistInfo() != null &&
				iterated.getPersistInfo().getObjectIdentifier() != null) {
				// get the identity from the Iterated interface
				id = ESC + iterated.getPersistInfo().getObjectIdentifier().getId();
				out += id + DELIM;
			}
			else {
				// no object identifier
				id = ESC + "0";
				out += id + DELIM;
			}

			// get iterated predecessor; might be null; the predecessor
			// is also Iterated.
			ObjectReference predRef = iterated.getIterationInfo() != null ?
				iterated.getIterationInfo().getPredecessor() : null;

			// predecessor id
			if (predRef != null && predRef.getObject() != null) {
				predid = ESC + predRef.getObject().getPersistInfo()
					.getObjectIdentifier().getId();

				out += predid + DELIM;
			}
			else {
				predid = ESC + "0";
				out += predid + DELIM;
			}

			// get master reference
			ObjectReference masterRef = iterated.getMasterReference();

			Mastered mastered = null;

			// get master object
			if (masterRef != null && masterRef.getObject() != null) {
				mastered = (Mastered) masterRef.getObject();
			}

			// master id
			if (mastered != null) {
				masterid = ESC + masterRef.getObject()
					.getPersistInfo().getObjectIdentifier().getId();

				out += masterid + DELIM;
			}
			else {
				masterid = ESC + "(null)";
				out += masterid + DELIM;
			}

			// control branch id
			long branchId = VersionControlHelper.getBranchIdentifier(iterated);
			cbid = ESC + branchId;
			out += cbid + DELIM;

			// control branch predecessor id
			ControlBranch branch = null;

			// Any failure loading the control branch leaves branch null; the branch predecessor,
			// master and revision columns then print their fallback values.
			try {
				ObjectReference branchRef = ObjectReference.newObjectReference(
					ObjectIdentifier.newObjectIdentifier(
						Class.forName(ControlBranch.class.getName()), branchId));

				branch = (ControlBranch) branchRef.getObject();
			}
			catch (Exception e) {
				// branch will retain value of null if exception is thrown
			}

			// get predecessor reference
			ObjectReference brPredRef = (branch != null) ?
				branch.getPredecessorReference() : null;

			// get predecessor object
			if (!(brPredRef == null || brPredRef.getObject() == null)) {
				cbpredid = ESC + brPredRef.getObject()
					.getPersistInfo().getObjectIdentifier().getId();

				out += cbpredid + DELIM;
			}
			else {
				cbpredid = ESC + "0";
				out += cbpredid + DELIM;
			}

			// get the control branch master reference
			ObjectReference brMasterRef = (branch != null) ?
				branch.getMasterReference() : null;

			// get the master object
			if (brMasterRef != null && brMasterRef.getObject() != null) {
				// master id
				cbmasterid = ESC + brMasterRef.getObject()
					.getPersistInfo().getObjectIdentifier().getId();

				out += cbmasterid + DELIM;
			}
			else {
				// control branch has no master reference
				cbmasterid = ESC + "(null)";
				out += cbmasterid + DELIM;
			}

			// control branch version identifier
			if (branch != null && CONTROLBRANCH_VERSION_ID_FIELD != null) {
				try {
					versionId = CONTROLBRANCH_VERSION_ID_FIELD.get(branch);

					out += ESC + versionId + DELIM;
				}
				catch (Exception e) {
					out += "(error getting ControlBranch.versionId)" + DELIM;
				}
			}
			else {
				out += NA + DELIM;
			}

			// version id
			out += ESC;

			if (iterated instanceof Versioned) {
				out += ((Versioned)iterated).getVersionIdentifier().getValue();

				// if a oneoff print it
				if (iterated instanceof OneOffVersioned &&
					VersionControlHelper.isAOneOff((OneOffVersioned) iterated)) {
					out += "-" + ((OneOffVersioned)iterated)
						.getOneOffVersionIdentifier().getValue();
				}
			}
			else if (iterated instanceof AdHocStringVersioned) {
				out += ((AdHocStringVersioned)iterated).getAdHocStringIdentifier();
			}
			else {
				out += NA;
			}

			// iteration identifier
			out += "." + iterated.getIterationIdentifier().getValue() + DELIM;

			// WIP state; maybe N/A
			if (iterated instanceof Workable) {
				// get check-out info
				CheckoutInfo co = (((Workable)iterated)
					.getCheckoutInfo() != null) ? ((Workable)iterated)
					.getCheckoutInfo() : null;

				if (co != null) {
					out += co.getState() + DELIM;
				}
				else {
					out += NA + DELIM;
				}
			}
			else {
				out += NA + DELIM;
			}

			// get DERIVED-FROM id:
			// from CheckoutInfo.derivedFrom if that field exists,
			// else from IterationInfo.derivedFrom if that field exists,
			// else N/A
			if (CHECKOUTINFO_DERIVED_FROM_FIELD != null) {
				if (iterated instanceof Workable) {
					// get check-out info
					CheckoutInfo co = (((Workable)iterated)
						.getCheckoutInfo() != null) ? ((Workable)iterated)
						.getCheckoutInfo() : null;

					if (co != null) {
						try {
							ObjectReference der =
								(ObjectReference) CHECKOUTINFO_DERIVED_FROM_FIELD
									.get(co);

							// get derived-from id
							if (der != null && der.getObject() != null) {
								out += ESC + der.getObject()
									.getPersistInfo().getObjectIdentifier().getId() + DELIM;
							}
							else {
								out += ESC + 0 + DELIM;
							}
						}
						catch (Exception e) {
							out += "(error getting CheckoutInfo.derivedFrom)" + DELIM;
						}
					}
					else {
						out += NA + DELIM;
					}
				}
				else {
					out += NA + DELIM;
				}
			}
			else if (ITERATIONINFO_DERIVED_FROM_FIELD != null) {
				if (iterated.getIterationInfo() != null) {
					try {
						ObjectReference der =
							(ObjectReference) ITERATIONINFO_DERIVED_FROM_FIELD
								.get(iterated.getIterationInfo());

						// get derived-from id
						if (der != null && der.getObject() != null) {
							out += ESC + der.getObject()
								.getPersistInfo().getObjectIdentifier().getId() + DELIM;
						}
						else {
							out += ESC + 0 + DELIM;
						}
					}
					catch (Exception e) {
						out += "(error getting IterationInfo.derivedFrom)" + DELIM;
					}
				}
				else {
					out += NA + DELIM;
				}
			}
			else {
				out += NA + DELIM;
			}

			// iterated class
			out += iterated.getClass().getName() + DELIM;

			// mastered class and properties
			if (mastered != null) {
				// mastered class
				out += mastered.getClass().getName() + DELIM;

				// series
				out += mastered.getSeries() + DELIM;

				// name
				if (nameField != null) {
					try {
						String name = (String)nameField.get(mastered);
						out += ESC + name + DELIM;
					}
					catch (Exception e) {
						out += "(error getting name)" + DELIM;
					}
				}
				else {
					out += NA + DELIM;
				}

				// number
				if (numberField != null) {
					try {
						String number = (String)numberField.get(mastered);
						out += ESC + number + DELIM;
					}
					catch (Exception e) {
						out += "(error getting number)" + DELIM;
					}
				}
				else {
					out += NA + DELIM;
				}
			}
			else {
				// mastered is null
				out += ESC + "(null)" + DELIM;
				out += ESC + "(null)" + DELIM;
				out += ESC + "(null)" + DELIM;
				out += ESC + "(null)" + DELIM;
			}

			// container
			if (iterated instanceof WTContained) {
				// container name
				String cname = ((WTContained)iterated).getContainerName();
				out += ESC + cname + DELIM;
			}
			else {
				out += NA + DELIM;
			}

			// folder
			if (iterated instanceof CabinetBased) {
				String fpath = ((CabinetBased)iterated).getLocation();
				out += ESC + fpath + DELIM;
			}
			else {
				out += NA + DELIM;
			}

			// lifecyle template
			if (iterated instanceof LifeCycleManaged) {
				LifeCycleManaged lcsc = (LifeCycleManaged) iterated;
				LifeCycleTemplate lct = (lcsc.getLifeCycleTemplate() != null &&
					lcsc.getLifeCycleTemplate().getObject() != null) ?
					((LifeCycleTemplate)lcsc.getLifeCycleTemplate().getObject()) : null;

				if (lct != null) {
					out += ESC + lct.getName() + DELIM;
					out += ESC + lct.getPersistInfo().getObjectIdentifier().getId() + DELIM;
				}
				else {
					out += "(no LCT)" + DELIM;
					out += ESC + "0" + DELIM;
				}

				// lifecycle states
				out += (lcsc.getLifeCycleState() != null) ?
					ESC + lcsc.getLifeCycleState().toString() : "(no LCM state)";
				out += DELIM;
			}
			else {
				out += NA + DELIM;
				out += NA + DELIM;
				out += NA + DELIM;
			}

			if (iterated instanceof ViewManageable) {
				out += ESC + ViewHelper.getViewName(
					(ViewManageable)iterated) + DELIM;
			}
			else {
				out += NA + DELIM;
			}

			// owner; maybe null or N/A
			if (iterated instanceof Ownable) {
				if (OwnershipHelper.isOwned((Ownable)iterated)) {
					out += ESC + OwnershipHelper.getOwner(
						(Ownable)iterated).getName() + DELIM;
				}
				else {
					// print null owner
					out += DELIM;
				}
			}
			else {
				out += NA + DELIM;
			}

			if (iterated instanceof Versioned) {
				out += ESC + ((Versioned)iterated).getVersionIdentifier()
					.getVersionSortId() + DELIM;
			}
			else {
				out += NA + DELIM;
			}

			// latest iteration
			out += ESC + (VersionControlHelper.isLatestIteration(
				iterated) ? 1 : 0) + DELIM;

			// locked
			if (iterated instanceof Lockable) {
				if (LockHelper.isLocked((Lockable)iterated)) {
					out += "locked" + DELIM;
				}
				else {
					// print null for locked
					out += DELIM;
				}
			}
			else {
				out += NA + DELIM;
			}

			// ***********************************************************
			// timestamps
			// ***********************************************************
			// create stamp
			out += ESC + iterated.getPersistInfo().getCreateStamp() + DELIM;
			// modify stamp
			out += ESC + iterated.getPersistInfo().getModifyStamp() + DELIM;

			// ***********************************************************
			// output row
			// ***********************************************************
			System.out.println(out);

			// ***********************************************************
			// print ad-hoc acl data if requested
			// ***********************************************************
			if (showAdhocAcl && iterated instanceof AdHocControlled) {
				// show the ad-hoc info
				String pinfo = AccessControlHelper.manager
					.showPermissions((AdHocControlled)iterated);

				System.out.println(pinfo);
			}
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			System.out.println();
		}
	}

	// ************************************************************************
	// show column header
	// ************************************************************************
	private static void showColumnHeader() {
		String out = "";

		out += "Object ID" + DELIM +
			"Pred ID" + DELIM +
			"Master ID" + DELIM;
		out += "CB ID" + DELIM +
			"CB Pred ID" + DELIM +
			"CB Master ID" + DELIM +
			"CB Revision" + DELIM;
		out += "Version" + DELIM +
			"WIP State" + DELIM +
			"Derived ID" + DELIM +
			"Iterated Class" + DELIM;
		out += "Mastered Class" + DELIM +
			"Series" + DELIM +
			"Name" + DELIM +
			"Number" + DELIM;
		out += "Container" + DELIM +
			"Folder Path" + DELIM;
		out += "LC Name" + DELIM +
			"LC ID" + DELIM +
			"LC State" + DELIM;
		out += "View" + DELIM +
			"Owner" + DELIM +
			"Revision Sort Id" + DELIM +
			"Latest" + DELIM +
			"Lock State" + DELIM;
		out += "Create Time" + DELIM + "Modify Time" + DELIM;

		System.out.println(out);
	}

	// ************************************************************************
	// get conditional query
	// ************************************************************************
	private static StatementSpec getQueryForClass(
		Class iteratedClass, Class masterClass, String fieldName,
		String value, long id)
		throws Exception {

		QuerySpec query = new QuerySpec();

		// Only the iterated class is selected, so each result row is an Object[] whose element 0
		// is the Iterated; the master class is joined but not returned.
		int iterated = query.appendClassList(iteratedClass, true);
		int master = query.appendClassList(masterClass, false);

		//***************************************************
		// ((i.mas_key.id = m.thePersistInfo.theObjectIdentifier.id)
		// and (m.<fieldName> = value or id))
		//***************************************************
		query.appendWhere(new SearchCondition(
			new ClassAttribute(iteratedClass, "masterReference.key.id"),
			"=", new ClassAttribute(
				masterClass, "thePersistInfo.theObjectIdentifier.id")),
			new int [] {iterated, master});

		query.appendAnd();

		// set descendant query
		if (value == null) {
			query.appendWhere(new SearchCondition(
				masterClass, fieldName, "=", id),
				new int [] { master });
			query.setDescendantQuery(false);
		}
		else {
			query.appendWhere(new SearchCondition(
				masterClass, fieldName, "=", value),
				new int [] { master });
			query.setDescendantsIncluded(false, iterated);
		}

		// order by iterated mid; then descending ai.id
		query.appendOrderBy(new OrderBy(
			new ClassAttribute(iteratedClass, "masterReference.key.id"),
			false), new int [] {iterated});

		query.appendOrderBy(new OrderBy(
			new ClassAttribute(iteratedClass,
				"thePersistInfo.theObjectIdentifier.id"),
				true), new int [] {iterated});

		return query;
	}

	// ************************************************************************
	// get a field from an array of classes matching 'c' or is a superclass
	// ************************************************************************
	private static Field findTargetField(
		Class c, String defaultField, Class [] targetClasses,
		String [] fieldNames) {

		try {
			if (targetClasses != null && fieldNames != null) {
				int i = 0;

				// find the name/number field or return null
				for (; i < targetClasses.length; i++) {
					// Both the class and its field name must be present; null entries mark master
					// classes that failed to load.
					if (targetClasses[i] != null && fieldNames[i] != null) {
						// The first target that is c or a supertype of c wins, so MASTEREDS order
						// decides which field is used when several match.
						if (targetClasses[i].isAssignableFrom(c)) {
							return getField(c, fieldNames[i], false);
						}
					}
				}
			}

			// return the default field if it was not in the targets
			return getField(c, defaultField, false);
		}
		catch (Exception e) {
			// Any lookup failure yields null; callers treat a null number field as "skip this
			// class" and a null name field as N/A.
			return null;
		}
	}

	// ************************************************************************
	// get a field from a reflected class matching the specified fieldname
	// ************************************************************************
	private static Field getField(Class c, String fieldName, boolean fail)
		throws Exception {

		Field field;
		Class [] interfaces;

		if (c == null || fieldName == null) {
			return null;
		}

		// Lookup order is the class itself, then its superclass chain, then each superinterface,
		// depth first; the first match wins. Recursive calls pass fail=false so only the outermost
		// call can throw.
		try {
			// try to get field from class
			if ((field = getFieldSimple(c, fieldName)) != null) {
				return field;
			}

			// not found, look in superclass
			if ((field = getField(c.getSuperclass(), fieldName, false)) != null) {
				return field;
			}

			// not found, look in array of superinterfaces
			interfaces = c.getInterfaces();

			for (int j=0; j < interfaces.length; j++) {
				// get from superclass of interface
				if ((field = getField(interfaces[j], fieldName, false)) != null) {
					return field;
				}
			}
		}
		catch (Exception e) {
			// fail; if optional then ok, return null
			if (fail) {
				throw e;
			}
		}

		// Required field not found anywhere in the hierarchy: getDeclaredField on the starting
		// class is called only to throw NoSuchFieldException, so a missing required field aborts
		// class initialization instead of yielding null.
		if (fail) {
			// throws a NoSuchFieldException when the field is required
			c.getDeclaredField(fieldName);
		}

		return null;
	}

	// ************************************************************************
	// get a field from a reflected class
	// ************************************************************************
	private static Field getFieldSimple(Class c, String fieldName) {

		if (c == null || fieldName == null) {
			return null;
		}

		try {
			Field field = c.getDeclaredField(fieldName);
			// Fields are read reflectively later, including private ones, so access checks are
			// turned off here.
			field.setAccessible(true);	// always override
			return field;
		}
		catch (NoSuchFieldException e) {
			// do nothing
		}

		return null;
	}

	// ************************************************************************
	// Site Admininistrator Login
	// ************************************************************************
	private static boolean siteAdminLogin() {
		try {
			// Only a site administrator may continue; any error counts as a failed login.
			return WTContainerHelper.service.isAdministrator(
				WTContainerHelper.getExchangeRef(),
				SessionHelper.manager.getPrincipal(), true);
		}
		catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	// ************************************************************************
	// print the help screen
	// ************************************************************************
	private static void printHelp() {
		System.err.println("\nShows vital data for Versioned objects.  The output should be redirected to a");
		System.err.println("text file, where it can be opened directly by any spreadsheet software that");
		System.err.println("imports tab-delimited files.\n");
		System.err.println("Enter the object number when prompted, or object name if the object is not");
		System.err.println("numbered.  When finished, type the Enter key with no input to end the program.\n");
		System.err.println("Usage: java " + CLASS_NAME + " > data.txt [-help | -oid | -oids |");
		System.err.println("                                                -u <username> -p <password>]\n");
		System.err.println("       -help          : Show this help and terminate.\n");
		System.err.println("       -u <username>  : Username.\n");
		System.err.println("       -p <password>  : Password.\n");
		System.err.println("       -oid   : Enter object identifiers (instead of object numbers) in the");
		System.err.println("                form:  <class name>:<id>\n");
		System.err.println("                where <class name> is the fully qualified class name, and");
		System.err.println("                      <id> is object's database id.\n");
		System.err.println("                Examples: wt.part.WTPart:12345");
		System.err.println("                          wt.epm.EPMDocument:24680");
		System.err.println("                          wt.doc.WTDocumentMaster:13579\n");
		System.err.println("                Note: Cannot be used in conjunction with -oids\n");
		System.err.println("       -oids  : Enter object classname and file containing object ids (instead");
		System.err.println("                of object numbers or individual oids). The file should have one");
		System.err.println("                id per line. The path to the file can be relative or absolute.\n");
		System.err.println("                Examples: classname = wt.part.WTPart");
		System.err.println("                          file = D:\\temp\\ids.txt\n");
		System.err.println("                          classname = wt.doc.WTDocument");
		System.err.println("                          file = ..\\temp\\ids.txt\n");
		System.err.println("                Note: Cannot be used in conjunction with -oid");
	}

}
