/*
 * Finds iteration rows whose master row is absent and inserts a placeholder master row for each
 * missing master id. A command-line entry point collects the flags, then calls
 * repairMissingMasters on the method server through RemoteMethodServer and prints the returned log
 * lines. The repair method walks every persisted Iterated subclass, reads table and column names
 * from introspection metadata, and runs a NOT EXISTS query per iteration table. For each missing
 * master it builds an INSERT from fixed bookkeeping columns plus a default for each required
 * column. It commits after each insert.
 */
package wt.vc;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import wt.epm.EPMDocument;
import wt.fc.EnumeratedType;
import wt.inf.container.WTContainerHelper;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.WTConnection;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;

public class MissingMasterRepairTool implements RemoteAccess, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds every command-line argument except help flags; main searches it for -verbose and
	 * -seed: after parseArgs fills it.
	 */
	private static ArrayList<String> argsList = new ArrayList<String>();

	/**
	 * Set once from local properties when the class loads; either this or the verbose argument
	 * turns on SQL and column tracing.
	 */
	private static boolean VERBOSE = false;

	static {
		// A failure to read properties stops class loading, so no repair runs without a settled
		// verbosity value.
		try {
			VERBOSE = WTProperties.getLocalProperties().getProperty("wt.vc.MissingMasterRepairTool.verbose", false);
		} catch (Throwable t) {
			t.printStackTrace();
			throw new ExceptionInInitializerError(t);
		}
	}

	/**
	 * Attribute paths resolved through each class's column descriptors, so the SQL uses the real
	 * column names of each table.
	 */
	private static final String PERSIST_ID_REFERENCE = "thePersistInfo.theObjectIdentifier.id";
	private static final String MASTER_REFERENCE = "masterReference.key.id";

	public static void main(String[] args) throws Throwable {
		try {
			String seed = null;
			boolean verbose = false;

			parseArgs(args);

			if (argsList.contains("-verbose")) {
				verbose = true;
			}
			for (String arg : argsList) {
				// The prefix "-seed:" is six characters long, so "-seed:abc" yields "abc". If
				// several seed flags are given, the last one wins.
				if (arg.startsWith("-seed:")) {
					seed = arg.substring(6).trim();

					// A blank seed such as "-seed: " becomes null, which makes generated columns
					// use sequence values instead of seed text.
					if (seed.equals("")) {
						seed = null;
					}
				}
			}

			String[] tmpArray = new String[0];
			// Initializes the client context before the remote call below.
			WTContext.init(tmpArray);

			RemoteMethodServer rms = RemoteMethodServer.getDefault();
			Class[] types = { boolean.class, String.class };
			Object[] values = { new Boolean(verbose), seed };
			// The argument types must match repairMissingMasters(boolean, String) exactly, or the
			// server cannot resolve the method.
			ArrayList log = (ArrayList) rms.invoke("repairMissingMasters", "wt.vc.MissingMasterRepairTool",
					new MissingMasterRepairTool(), types, values);

			for (Iterator iterator = log.iterator(); iterator.hasNext();) {
				System.out.println(iterator.next());
			}
		} finally {
			// Exits even when the remote call throws.
			System.exit(0);
		}
	}

	/**
	 * Runs on the method server and returns the log instead of throwing. Any exception ends the
	 * scan, and the caller gets the entries made so far. Masters inserted before the failure stay
	 * committed.
	 */
	public ArrayList repairMissingMasters(boolean verbose, String seed) {
		ArrayList log = new ArrayList();
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try {
			// Only a site administrator may run the repair; anyone else gets a one-line log and no
			// database access.
			if (!WTContainerHelper.service.isAdministrator(WTContainerHelper.getExchangeRef(),
					SessionHelper.manager.getPrincipal(), true)) {
				log.add("You must login as the site administrator.");
				return log;
			}

			if ((VERBOSE || verbose) && seed != null) {
				log.add("Seed: " + seed);
			}

			connection = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();

			// Each valid Iterated subclass is handled on its own, with its own query and seed
			// counter.
			Vector iteratedCIs = DatabaseInfoUtilities.getValidSubClassInfos(Iterated.class);
			for (Iterator ii = iteratedCIs.iterator(); ii.hasNext();) {
				// Resets per class, so seeded values restart at 1 for each iteration table: seed
				// "ab" gives 'ab1', 'ab2', and so on.
				int seedno = 0;
				ClassInfo iteratedCI = (ClassInfo) ii.next();

				// The master table is found from the class on the "master" role of the iteration
				// class, not from a naming rule.
				Class masterClass = iteratedCI.getOtherSideRole("master").getValidClass();

				String iTableName = iteratedCI.getDatabaseInfo().getBaseTableInfo().getTablename();
				String iTableMasterFK = iteratedCI.getDatabaseInfo().getBaseTableInfo()
						.getColumnDescriptor(MASTER_REFERENCE).getColumnName();
				String iTablePID = iteratedCI.getDatabaseInfo().getBaseTableInfo()
						.getColumnDescriptor(PERSIST_ID_REFERENCE).getColumnName();

				ClassInfo masterCI = WTIntrospector.getClassInfo(masterClass);
				String mTableName = masterCI.getDatabaseInfo().getBaseTableInfo().getTablename();

				log.add("----- Analyzing DB tables: " + iTableName + " & " + mTableName);

				// iterations whose master row does not exist
				String sql = "SELECT DISTINCT " + iTableMasterFK + ", " + iTablePID + " FROM " + iTableName
						+ " X WHERE NOT EXISTS (SELECT " + iTablePID + " FROM " + mTableName + " WHERE " + iTablePID
						+ "=X." + iTableMasterFK + ") ORDER BY " + iTableMasterFK;
				if ((VERBOSE) || (verbose)) {
					System.out.println(sql);
				}
				statement = connection.prepareStatement(sql);

				rs = statement.executeQuery();
				// The query orders by the master key, so rows for the same missing master arrive
				// together. Only the first row per key is handled, so two iterations sharing one
				// lost master produce a single insert.
				long previousA3Value = 0L;
				while (rs.next()) {
					long a3Value = rs.getLong(iTableMasterFK);

					if (a3Value == previousA3Value) {
						continue;
					}
					previousA3Value = a3Value;

					long iTablePIDValue = rs.getLong(iTablePID);

					// With a zero foreign key, no row is inserted; the log only reports the
					// iteration's own id.
					if (a3Value == 0L) {
						log.add(
								"*******************************************************************************\n");
						log.add(
								"\t!!!!! ERROR !!!!! Discovered " + iTableName + ":" + iTablePIDValue
										+ " with IDA3MASTERREFERENCE of 0.");
						log.add("\tTHIS MUST BE CORRECTED BEFORE THIS OBJECT CAN BE REPAIRED BY THIS TOOL.");
						log.add(
								"\n*******************************************************************************");
					} else {
						log.add("\t----- Discovered missing " + mTableName + ":" + a3Value + " for iteration "
								+ iTableName + ":" + iTablePIDValue);

						ColumnDescriptor[] columnDescriptors = DatabaseInfoUtilities
								.getValidColumnDescriptors(masterCI);

						// The same date literal fills the create, modify and update stamps. It is
						// wrapped in to_date with a yyyy-mm-dd pattern, matching the form of
						// java.sql.Date.toString.
						Date today = new Date(System.currentTimeMillis());
						String prepend = "INSERT INTO " + mTableName + "(";
						// These bookkeeping columns are always written and are skipped in the
						// descriptor loop below, so no column appears twice.
						String fields = "IDA2A2,CLASSNAMEA2A2,CREATESTAMPA2,MODIFYSTAMPA2,UPDATECOUNTA2,UPDATESTAMPA2,MARKFORDELETEA2";
						String values = a3Value + ",'" + masterClass.getName() + "',to_date('" + today.toString()
								+ "','yyyy-mm-dd'),to_date('" + today.toString() + "','yyyy-mm-dd'),1,to_date('"
								+ today.toString() + "','yyyy-mm-dd'),0";

						// Rows for EPMDocument iterations also get CADNAME. It takes the seed plus
						// a counter, or a sequence value. Quotes in the seed are doubled, so "o'k"
						// becomes 'o''k1'.
						if (EPMDocument.class.isAssignableFrom(iteratedCI.getBusinessClass())) {
							fields = fields + ",CADNAME";
							if (seed != null) {
								values = values + ",'" + seed.replace("'", "''") + ++seedno + "'";
							} else {
								values = values + ",id_sequence.nextval";
							}
						}
						int idx = 0;
						// Adds a value only for required columns other than the fixed ones;
						// optional columns are left to database defaults.
						for (; idx < columnDescriptors.length; idx++) {
							String columnName = columnDescriptors[idx].getColumnName().toUpperCase();
							boolean required = columnDescriptors[idx].isRequired();

							String javaClass = columnDescriptors[idx].getJavaType();
							if ((!columnName.equals("IDA2A2")) && (!columnName.equals("CLASSNAMEA2A2"))
									&& (!columnName.equals("CREATESTAMPA2")) && (!columnName.equals("MODIFYSTAMPA2"))
									&& (!columnName.equals("UPDATECOUNTA2")) && (!columnName.equals("UPDATESTAMPA2"))
									&& (!columnName.equals("MARKFORDELETEA2")) && (!columnName.equals("CADNAME"))) {

								if (required) {
									if ((VERBOSE) || (verbose)) {
										System.out.println("javaClass : " + javaClass + " | columnName : " + columnName);
									}

									// A required boolean column is written as 0.
									if (javaClass.equalsIgnoreCase("boolean")) {
										fields = fields + "," + columnName;
										values = values + ", 0";
									} else if (javaClass.indexOf('.') < 0) {
										// Primitive numeric types cannot be loaded by name.
										fields = fields + "," + columnName;
										values = values + ",id_sequence.nextval";
									} else {
										Class clsObj = Class.forName(javaClass);

										if (EnumeratedType.class.isAssignableFrom(clsObj)) {
											if ((VERBOSE) || (verbose)) {
												System.out.println(
														"Trying to determine default value for EnumeratedType : "
																+ javaClass);
											}

											// The getter name comes from the simple class name:
											// for a.b.Color the code calls the static
											// getColorDefault with no arguments.
											String[] array = javaClass.split("\\.");
											String enumClassName = array[(array.length - 1)];
											EnumeratedType enumDefaultValue = null;

											try {
												Class[] myEnumArgs = null;
												Object[] myEnumArgObjs = null;

												Method enumDefaultValueGetter = clsObj.getMethod(
														"get" + enumClassName + "Default", myEnumArgs);
												enumDefaultValue = (EnumeratedType) enumDefaultValueGetter
														.invoke(null, myEnumArgObjs);

												if (enumDefaultValue == null) {
													throw new WTException(
															"Could not determine default value for EnumeratedType : "
																	+ javaClass);
												}
											} catch (Exception e) {
												System.out.println(
														"Error determining default value for EnumeratedType : "
																+ javaClass);
												e.printStackTrace();
											}

											if ((VERBOSE) || (verbose)) {
												System.out.println("EnumeratedType default value getter : get"
														+ enumClassName + "Default");
												System.out.println(
														"EnumeratedType default value  : " + enumDefaultValue);
											}

											fields = fields + "," + columnName;
											values = values + ",'" + enumDefaultValue + "'";
										} else if (seed != null) {
											fields = fields + "," + columnName;
											values = values + ",'" + seed.replace("'", "''") + ++seedno + "'";
										} else {
											fields = fields + "," + columnName;
											values = values + ",id_sequence.nextval";
										}
									}
								} else if ((VERBOSE) || (verbose)) {
									System.out.println("Skipping non-required column: " + columnName);
								}
							}
						}
						String stmt1 = prepend + fields + ") VALUES (" + values + ")";
						if ((VERBOSE) || (verbose)) {
							System.out.println(stmt1);
						}
						pstmt = connection.prepareStatement(stmt1);
						pstmt.executeUpdate();
						pstmt.close();

						// Each master is committed as soon as it is inserted, so a later failure
						// keeps the earlier repairs.
						connection.commit();
						log.add("\t!! Created " + mTableName + " [IDA2A2:" + Long.toString(a3Value) + "]");
					}
				}
				rs.close();
				statement.close();
			}
			connection.commit();
			connection.close();
		} catch (Exception e) {
			if ((VERBOSE) || (verbose)) {
				e.printStackTrace();
			}
		} finally {
			// Releases the last statement and result set whether or not the scan finished.
			closeQuietly(rs, statement, pstmt);
		}
		return log;
	}

	/**
	 * Closes each non-null resource and ignores close errors, so one failed close does not skip
	 * the rest.
	 */
	private static void closeQuietly(AutoCloseable... resources) {
		for (AutoCloseable resource : resources) {
			try {
				if (resource != null) {
					resource.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Any help flag prints usage and exits the process at once; all other arguments are kept in
	 * order.
	 */
	private static void parseArgs(String[] args) {
		for (int ii = 0; ii < args.length; ii++) {
			if ((args[ii].equals("-help")) || (args[ii].equals("-h")) || (args[ii].equals("/?"))
					|| (args[ii].equals("--h")) || (args[ii].equals("--help"))) {
				printUsage();
			} else {
				argsList.add(args[ii]);
			}
		}
	}

	/**
	 * Ends with System.exit, so no repair runs once usage is shown.
	 */
	private static void printUsage() {
		System.out.println();
		System.out.println(
				"The MissingMasterRepairTool is intended as a TEMPORARY FIX ONLY for viewing the primary content and other");
		System.out.println(
				"information for Iterated objects whose master object is somehow missing. This tool is not intended to");
		System.out.println("restore these objects to production status.");
		System.out.println();
		System.out.println("wt.vc.MissingMasterRepairTool usage:");
		System.out.println();
		System.out.println("	windchill wt.vc.MissingMasterRepairTool [options]");
		System.out.println();
		System.out.println("	Optional properties (default values shown):");
		System.out.println(
				"		<Property name=\"wt.vc.MissingMasterRepairTool.verbose\" overridable=\"true\" targetFile=\"codebase/wt.properties\" value=\"false\"/>");
		System.out.println();
		System.out.println("	Valid flags:");
		System.out.println(
				"		-seed:<unique seed> : a unique string (no spaces or special characters) that can be used for wildcard searching");
		System.out.println("		-verbose : will produce verbose output which will be seen in the MethodServer)");
		System.out.println();
		System.exit(0);
	}
}
