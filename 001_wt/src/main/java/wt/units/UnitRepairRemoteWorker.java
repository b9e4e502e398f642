/*
 * Looks for unit-valued attribute values on iterated objects, including values held on links from
 * an iteration, that look damaged. A damaged value is one that differs from the same attribute on
 * the predecessor iteration only by being converted into one of the attribute's display units,
 * rounded, and converted back. doWork first builds four lookup maps with the private helpers, and
 * it sets the shared connection field before they run. It then runs one four-part UNION ALL query
 * per class and attribute and groups the rows by master. The damaged values and their unchanged
 * followers are written to UnitRepair.sql as commented report lines and UPDATE statements.
 */
package wt.units;

import com.ptc.core.meta.common.Identifier;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.RemoteWorker;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.IntrospectionHelper;
import com.ptc.core.meta.common.impl.LogicalIdentifierFactory;
import com.ptc.core.meta.descriptor.common.AttributeTypeDescriptor;
import com.ptc.core.meta.descriptor.common.DefinitionDescriptor;
import com.ptc.core.meta.descriptor.common.DefinitionDescriptorFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.Oracle;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.pds.AccessControllerAdapter;
import wt.pom.PersistentObjectManager;
import wt.pom.WTConnection;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTProperties;

/**
 * doWork carries out the whole scan and writes the script; describeWork only returns a fixed
 * label.
 */
public class UnitRepairRemoteWorker extends RemoteWorker {
	/**
	 * Resolves class names and "IBA|name" strings into identifiers; getClassToAttributeMap uses it
	 * for the subclass tests and getAttributeToUnitMap uses it for attribute lookups.
	 */
	private static final LogicalIdentifierFactory IDENTIFIER_FACTORY = (LogicalIdentifierFactory)DefaultServiceProvider.getService(IdentifierFactory.class, "logical");
	/**
	 * Turns the attribute identifiers into descriptors, and getAttributeToUnitMap reads each
	 * attribute's display units from them.
	 */
	private static final DefinitionDescriptorFactory DESCRIPTOR_FACTORY = (DefinitionDescriptorFactory)DefaultServiceProvider.getService(DefinitionDescriptorFactory.class, "default");
	/**
	 * Set at the start of doWork from the current method context and used by
	 * getClassToAttributeMap and by every report query, so the helpers that query must run after
	 * it is assigned; transient keeps it out of default serialization of the worker.
	 */
	private transient Connection connection;

	@Override
	public String describeWork(Object parameter) {
		return "UNIT REPAIR";
	}
	
	/**
	 * Translates each key of the class-to-attribute map into the table and column names that
	 * doWork splices into its SQL, returning one name map per key under the same key; a plain key
	 * fills only the iterated-class entries, while a key with a bar also fills the link entries.
	 */
	private HashMap<String, HashMap<String, String>> getDBMap(HashMap<String, HashSet<String>> map) throws Exception {
		HashMap<String, HashMap<String, String>> result = new HashMap<String, HashMap<String, String>>();
		for (Entry<String, HashSet<String>> it : map.entrySet()) {
			String classname = it.getKey();
			HashMap<String, String> info = new HashMap<String, String>();
			result.put(classname, info);
			String linkclass = null;
			// keys of the form "iteratedClass|linkClass" describe values held on links
			if (classname.indexOf('|') > 0) {
				// After the split, linkclass holds the text before the bar, which is the class
				// whose table becomes "table" below, and classname holds the text after it, whose
				// table and role columns are recorded here.
				linkclass = classname.substring(0, classname.indexOf('|'));
				classname = classname.substring(classname.indexOf('|') + 1);
				ClassInfo classInfo = WTIntrospector.getClassInfo(classname);
				String tablename = classInfo.getDatabaseInfo().getBaseTableInfo().getTablename();
				info.put("linktable", tablename);
				Map<String, ColumnDescriptor> map2 = IntrospectionHelper.getAllColumnDescriptors(classInfo);
				// Role A of the link is later joined to an iteration's id, and role B identifies
				// the other end, so the same link target can be matched between an iteration and
				// its predecessor.
				String id = map2.get("thePersistInfo.theObjectIdentifier.id").getColumnName();
				info.put("linkIdColumn", id);
				ColumnDescriptor cd = map2.get("thePersistInfo.theObjectIdentifier.classname");
				info.put("linkClass", cd.getColumnName());
				ColumnDescriptor cda = map2.get("roleAObjectRef.key.id");
				info.put("linkRoleAColumn", cda.getColumnName());
				ColumnDescriptor cdb = map2.get("roleBObjectRef.key.id");
				info.put("linkRoleBColumn", cdb.getColumnName());
				ColumnDescriptor cdbc = map2.get("roleBObjectRef.key.classname");
				info.put("linkRoleBClass", cdbc.getColumnName());
			}

			// For a plain key linkclass is null and the key itself is the class; for a barred key
			// the part before the bar is used.
			ClassInfo classInfo = WTIntrospector.getClassInfo(linkclass == null ? classname : linkclass);
			String tablename = classInfo.getDatabaseInfo().getBaseTableInfo().getTablename();
			info.put("table", tablename);
			Map<String, ColumnDescriptor> map2 = IntrospectionHelper.getAllColumnDescriptors(classInfo);
			// These columns are fetched without a null check, so a class that lacks any of them
			// stops the run with a NullPointerException before any query is built.
			ColumnDescriptor cd = map2.get("thePersistInfo.theObjectIdentifier.classname");
			info.put("classColumn", cd.getColumnName());
			cd = map2.get("masterReference.key.id");
			info.put("masterColumn", cd.getColumnName());
			cd = map2.get("iterationInfo.branchId");
			info.put("branchColumn", cd.getColumnName());
			cd = map2.get("versionInfo.identifier.versionId");
			info.put("versionColumn", cd.getColumnName());
			cd = map2.get("iterationInfo.identifier.iterationId");
			info.put("iterationColumn", cd.getColumnName());
			cd = map2.get("thePersistInfo.modifyStamp");
			info.put("timestampColumn", cd.getColumnName());
			cd = map2.get("iterationInfo.predecessor.key.id");
			info.put("predeccesorColumn", cd.getColumnName());
			cd = map2.get("thePersistInfo.theObjectIdentifier.id");
			info.put("idColumn", cd.getColumnName());
			// Checkout state and view are optional; when absent, doWork selects the literal 'NA'
			// instead and leaves the WTView table out of the join.
			cd = map2.get("checkoutInfo.state");
			if (cd != null) {
				info.put("checkoutColumn", cd.getColumnName());
			}
			cd = map2.get("iterationInfo.modifier.key.id");
			info.put("userColumn", cd.getColumnName());
			cd = map2.get("view.key.id");
			if (cd != null) {
				info.put("viewColumn", cd.getColumnName());
			}

			// The master class is read from the ConstrainedType value of the "master" property,
			// and its table supplies the name, number and id columns.
			ClassInfo master = WTIntrospector.getClassInfo((String) classInfo.getPropertyDescriptor("master").getValue("ConstrainedType"));

			tablename = master.getDatabaseInfo().getBaseTableInfo().getTablename();
			info.put("masterTable", tablename);
			map2 = IntrospectionHelper.getAllColumnDescriptors(master);
			// Name and number are optional on the master; a missing one becomes 'NA' in the report
			// columns.
			cd = map2.get("name");
			if (cd != null) {
				info.put("nameColumn", cd.getColumnName());
			}

			cd = map2.get("number");
			if (cd != null) {
				info.put("numberColumn", cd.getColumnName());
			}

			cd = map2.get("thePersistInfo.theObjectIdentifier.id");
			// Parts two to four of the report query join the master through this column, while
			// part one joins on idA2A2 directly.
			info.put("masterIDColumn", cd.getColumnName());
		}
			
		return result;
	}

	@Override
	public Object doWork(Object parameter) throws Exception {
		// The datastore is consulted only to choose the logarithm syntax spliced into the rounding
		// test.
		Datastore datastore = DataServiceFactory.getDefault().getDatastore();
		PersistentObjectManager.getPom();
		// Must run before getClassToAttributeMap, which reads the connection field.
		connection = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();
		AccessControllerAdapter acl = new AccessControllerAdapter();
		// The maps build on each other: class to attributes, attribute to display units, unit to
		// conversion factor text, and class key to column names; the per-attribute loop reads all
		// four.
		HashMap<String, HashSet<String>> map = getClassToAttributeMap();
		HashMap<String, HashSet<String>> map2 = getAttributeToUnitMap(map);
		HashMap<String, String> map3 = getConversionMap(map2);
		HashMap<String, HashMap<String, String>> dbMap = getDBMap(map);
		Collection<String> result = new ArrayList<String>();
		// The script goes to the directory named by the wt.temp property, or c:\temp when that is
		// unset, and any earlier UnitRepair.sql there is overwritten because append is false.
		PrintWriter writer = new PrintWriter(new BufferedOutputStream(new FileOutputStream(new File(WTProperties.getLocalProperties().getProperty("wt.temp", "c:\\temp"), "UnitRepair.sql"), false)));
		// Every report line starts with "--," so it is an SQL comment in the script, while the
		// UPDATE lines stay executable.
		writer.print("--,Class,Name,Number,User,Time,Attribute,Units,Bad Version,Bad Value,Cause,Good Version,Good Value\n");
		try {
			for (Entry<String, HashSet<String>> it : map.entrySet()) {
				String classname = it.getKey();
				// For EPMDocument the query drops the requirement that precision never rises from
				// predecessor to current.
				boolean epmdoc = classname.equals("wt.epm.EPMDocument");
				HashMap<String, String> info = dbMap.get(classname);

				String tableName = info.get("table");
				String masterTableName = info.get("masterTable");
				String classColumn = info.get("classColumn");
				String masterColumn = info.get("masterColumn");
				String branchColumn = info.get("branchColumn");
				String versionColumn = info.get("versionColumn");
				String iterationColumn = info.get("iterationColumn");
				String timestampColumn = info.get("timestampColumn");
				String predeccesorColumn = info.get("predeccesorColumn");
				String idColumn = info.get("idColumn");
				String checkoutColumn = info.get("checkoutColumn");
				String viewColumn = info.get("viewColumn");
				String userColumn = info.get("userColumn");
				String nameColumn = info.get("nameColumn");
				String numberColumn = info.get("numberColumn");
				String masterIDColumn = info.get("masterIDColumn");

				// These stay null for plain class keys, and a null linkTableName switches every
				// query part to joining the value rows directly to the iteration table.
				String linkTableName = info.get("linktable");
				String linkIDColumn = info.get("linkIdColumn");
				String linkClassColumn = info.get("linkClass");
				String linkRoleAColumn = info.get("linkRoleAColumn");
				String linkRoleBColumn = info.get("linkRoleBColumn");
				String linkRoleBClassColumn = info.get("linkRoleBClass");

				HashSet<String> attrs = it.getValue();

				for (String attribute : attrs) {
					// The display units of this attribute; each unit adds one alternative to the
					// rounding test.
					HashSet<String> units = map2.get(attribute);
					// attribute name as an SQL string literal body
					String attributeLiteral = attribute.replace("'", "''");

					// Four SELECTs joined by UNION ALL, each yielding the same 25 columns in the
					// order the index_ constants expect: status 1 for suspected damage, status 0
					// for other changes and for values without a predecessor value, and status 2
					// for values equal to the predecessor's.
					StringBuffer query = new StringBuffer();
					query.append("SELECT").append("\n");
					query.append("\tp.").append(classColumn).append(" AS ur_class,").append("\n");
					query.append("\td.name AS ur_attribute,").append("\n");
					query.append("\tp.").append(masterColumn).append(" AS ur_master,").append("\n");
					if (nameColumn != null) {
						query.append("\tpm.").append(nameColumn).append(" AS ur_name,").append("\n");
					} else {
						query.append("\t'NA' AS ur_name,").append("\n");
					}
					query.append("\tp.").append(branchColumn).append(" AS ur_branch,").append("\n");
					query.append("\tp.").append(versionColumn).append(" AS ur_version,").append("\n");
					query.append("\tp.").append(iterationColumn).append(" AS ur_iteration,").append("\n");
					query.append("\tp.").append(timestampColumn).append(" AS ur_timestamp,").append("\n");
					query.append("\tusr.name AS ur_user,").append("\n");
					query.append("\tp.").append(predeccesorColumn).append(" AS ur_id_pred,").append("\n");
					query.append("\tp.").append(idColumn).append(" AS ur_id,").append("\n");
					query.append("\tu.idA2A2 AS ur_value_id_pred,").append("\n");
					query.append("\tup.").append(idColumn).append(" AS ur_value_id,").append("\n");
					query.append("\tu.value AS ur_value_pred,").append("\n");
					query.append("\tup.value AS ur_value,").append("\n");
					query.append("\tu.wtprecision AS ur_precision_pred,").append("\n");
					query.append("\tup.wtprecision AS ur_precision,").append("\n");
					// Part one: rows whose current value matches the predecessor's value after
					// rounding in some display unit.
					query.append("\t1 AS ur_status,").append("\n");
					if (checkoutColumn != null) {
						query.append("\tp.").append(checkoutColumn).append(" AS ur_checkout,").append("\n");
					} else {
						query.append("\t'NA' AS ur_checkout,").append("\n");
					}
					if (numberColumn != null) {
						query.append("\tpm.").append(numberColumn).append(" AS ur_number,").append("\n");
					} else {
						query.append("\t'NA' AS ur_number,").append("\n");
					}
					if (linkTableName != null) {
						query.append("\tlinkp.").append(linkClassColumn).append(" AS ur_link_class,").append("\n");
						query.append("\tlinkp.").append(linkIDColumn).append(" AS ur_link_id,").append("\n");
						query.append("\tlinkp.").append(linkRoleBClassColumn).append(" AS ur_linked_class,").append("\n");
						query.append("\tlinkp.").append(linkRoleBColumn).append(" AS ur_linked_id,").append("\n");
					} else {
						query.append("\tNULL AS ur_link_class,").append("\n");
						query.append("\tNULL AS ur_link_id,").append("\n");
						query.append("\tNULL AS ur_linked_class,").append("\n");
						query.append("\tNULL AS ur_linked_id,").append("\n");
					}
					if (viewColumn != null) {
						query.append("\tv.name AS ur_view").append("\n");
					} else {
						query.append("\t'NA' AS ur_view").append("\n");
					}
					query.append("FROM").append("\n");
					// u is the predecessor iteration's value row and up is the current iteration's
					// value row, both for the same definition d.
					query.append("\tUnitValue u,").append("\n");
					query.append("\tUnitValue up,").append("\n");
					query.append("\t").append(tableName).append(" p,\n");
					query.append("\t").append(masterTableName).append(" pm,\n");
					query.append("\tWTUser usr,").append("\n");
					if (viewColumn != null) {
						query.append("\tWTView v,").append("\n");
					}
					if (linkTableName != null) {
						query.append("\t").append(linkTableName).append(" link,\n");
						query.append("\t").append(linkTableName).append(" linkp,\n");
					}
					query.append("\tUnitDefinition d").append("\n");
					query.append("WHERE").append("\n");
					query.append("\tu.idA3A6=d.idA2A2").append("\n");
					if (viewColumn != null) {
						query.append("\tAND p.").append(viewColumn).append("=v.idA2A2").append("\n");
					}
					query.append("\tAND up.idA3A6=d.idA2A2").append("\n");
					query.append("\tAND d.name='").append(attributeLiteral).append("'").append("\n");
					if (linkTableName != null) {
						// For link-held values, u and up hang on two link rows whose role A points
						// at the predecessor and the current iteration and whose role B is the
						// same object.
						query.append("\tAND u.idA3A4=link.").append(linkIDColumn).append("\n");
						query.append("\tAND up.idA3A4=linkp.").append(linkIDColumn).append("\n");
						query.append("\tAND link.").append(linkRoleAColumn).append("=p.").append(predeccesorColumn).append("\n");
						query.append("\tAND linkp.").append(linkRoleAColumn).append("=p.").append(idColumn).append("\n");
						query.append("\tAND link.").append(linkRoleBColumn).append("=linkp.").append(linkRoleBColumn).append("\n");
					} else {
						// For directly held values, u belongs to the predecessor iteration and up
						// to the current one.
						query.append("\tAND u.idA3A4=p.").append(predeccesorColumn).append("\n");
						query.append("\tAND up.idA3A4=p.").append(idColumn).append("\n");
					}
					query.append("\tAND p.").append(masterColumn).append(" = pm.idA2A2").append("\n");
					query.append("\tAND p.").append(userColumn).append(" = usr.idA2A2").append("\n");
					if (!epmdoc) { // precision ordering is not checked for EPMDocument objects
						query.append("\tAND u.wtprecision>=up.wtprecision").append("\n");
					}
					// Zero values and non-positive precisions are left out here; part two reports
					// them with status 0.
					query.append("\tAND u.wtprecision>0").append("\n");
					query.append("\tAND up.wtprecision>0").append("\n");
					query.append("\tAND NOT(u.value=0)").append("\n");
					query.append("\tAND NOT(up.value=0)").append("\n");
					// Relative difference against the predecessor value, with NULLIF guarding the
					// division; values closer than 1e-15 count as equal and fall to part four
					// instead.
					query.append("\tAND NOT(ABS((u.value-up.value)/NULLIF(u.value,0))<1.0E-15)").append("\n");
					query.append("\tAND").append("\n");
					query.append("\t(").append("\n");
					// The per-unit rounding tests are joined by OR, so a match in any one display
					// unit is enough.
					int count = 1;
					for (String unit : units) {
						String fl = map3.get(unit);
						String log10 = "LOG10(";
						if (datastore instanceof Oracle) { // Oracle uses LOG(base, x)
							log10 = "LOG(10,";
						}
						// Divides the predecessor value by factor fl, rounds it to u.wtprecision
						// significant digits and multiplies back. With fl 0.3, value 1.0 and
						// precision 3: 1.0/0.3 is 3.333, FLOOR(LOG10(3.333)) is 0, giving 3-1-0 =
						// 2 decimals, so 3.33, times 0.3 is 0.999; a current value of 0.999
						// passes.
						query.append("\t\tABS((up.value-").append(fl).append("*ROUND((u.value/").append(fl).append("),u.wtprecision-1-FLOOR(").append(log10).append("ABS(NULLIF(u.value,0)/").append(fl).append(")))))/NULLIF(up.value,0))<1.0E-15").append("\n");
						// count runs from 1, so OR goes between alternatives and not after the
						// last one.
						if (count++ < units.size()) {
							query.append("\t\tOR").append("\n");
						}
					}
					query.append("\t)").append("\n");
					query.append("\n");
					query.append("UNION ALL").append("\n");
					query.append("\n");
					// Part two: pairs that fail part one's test, marked status 0 so they are
					// reported as context and never queued for update.
					query.append("SELECT").append("\n");
					query.append("\tp.").append(classColumn).append(" AS ur_class,").append("\n");
					query.append("\td.name AS ur_attribute,").append("\n");
					query.append("\tp.").append(masterColumn).append(" AS ur_master,").append("\n");
					if (nameColumn != null) {
						query.append("\tpm.").append(nameColumn).append(" AS ur_name,").append("\n");
					} else {
						query.append("\t'NA' AS ur_name,").append("\n");
					}
					query.append("\tp.").append(branchColumn).append(" AS ur_branch,").append("\n");
					query.append("\tp.").append(versionColumn).append(" AS ur_version,").append("\n");
					query.append("\tp.").append(iterationColumn).append(" AS ur_iteration,").append("\n");
					query.append("\tp.").append(timestampColumn).append(" AS ur_timestamp,").append("\n");
					query.append("\tusr.name AS ur_user,").append("\n");
					query.append("\tp.").append(predeccesorColumn).append(" AS ur_id_pred,").append("\n");
					query.append("\tp.").append(idColumn).append(" AS ur_id,").append("\n");
					query.append("\tu.idA2A2 AS ur_value_id_pred,").append("\n");
					query.append("\tup.").append(idColumn).append(" AS ur_value_id,").append("\n");
					query.append("\tu.value AS ur_value_pred,").append("\n");
					query.append("\tup.value AS ur_value,").append("\n");
					query.append("\tu.wtprecision AS ur_precision_pred,").append("\n");
					query.append("\tup.wtprecision AS ur_precision,").append("\n");
					query.append("\t0 AS ur_status,").append("\n");
					if (checkoutColumn != null) {
						query.append("\tp.").append(checkoutColumn).append(" AS ur_checkout,").append("\n");
					} else {
						query.append("\t'NA' AS ur_checkout,").append("\n");
					}
					if (numberColumn != null) {
						query.append("\tpm.").append(numberColumn).append(" AS ur_number,").append("\n");
					} else {
						query.append("\t'NA' AS ur_number,").append("\n");
					}
					if (linkTableName != null) {
						query.append("\tlinkp.").append(linkClassColumn).append(" AS ur_link_class,").append("\n");
						query.append("\tlinkp.").append(linkIDColumn).append(" AS ur_link_id,").append("\n");
						query.append("\tlinkp.").append(linkRoleBClassColumn).append(" AS ur_linked_class,").append("\n");
						query.append("\tlinkp.").append(linkRoleBColumn).append(" AS ur_linked_id,").append("\n");
					} else {
						query.append("\tNULL AS ur_link_class,").append("\n");
						query.append("\tNULL AS ur_link_id,").append("\n");
						query.append("\tNULL AS ur_linked_class,").append("\n");
						query.append("\tNULL AS ur_linked_id,").append("\n");
					}
					if (viewColumn != null) {
						query.append("\tv.name AS ur_view").append("\n");
					} else {
						query.append("\t'NA' AS ur_view").append("\n");
					}
					query.append("FROM").append("\n");
					query.append("\tUnitValue u,").append("\n");
					query.append("\tUnitValue up,").append("\n");
					query.append("\t").append(tableName).append(" p,\n");
					query.append("\t").append(masterTableName).append(" pm,\n");
					query.append("\tWTUser usr,").append("\n");
					if (viewColumn != null) {
						query.append("\tWTView v,").append("\n");
					}
					if (linkTableName != null) {
						query.append("\t").append(linkTableName).append(" link,\n");
						query.append("\t").append(linkTableName).append(" linkp,\n");
					}
					query.append("\tUnitDefinition d").append("\n");
					query.append("WHERE").append("\n");
					query.append("\tu.idA3A6=d.idA2A2").append("\n");
					if (viewColumn != null) {
						query.append("\tAND p.").append(viewColumn).append("=v.idA2A2").append("\n");
					}
					query.append("\tAND up.idA3A6=d.idA2A2").append("\n");
					query.append("\tAND d.name='").append(attributeLiteral).append("'").append("\n");
					if (linkTableName != null) {
						query.append("\tAND u.idA3A4=link.").append(linkIDColumn).append("\n");
						query.append("\tAND up.idA3A4=linkp.").append(linkIDColumn).append("\n");
						query.append("\tAND link.").append(linkRoleAColumn).append("=p.").append(predeccesorColumn).append("\n");
						query.append("\tAND linkp.").append(linkRoleAColumn).append("=p.").append(idColumn).append("\n");
						query.append("\tAND link.").append(linkRoleBColumn).append("=linkp.").append(linkRoleBColumn).append("\n");
					} else {
						query.append("\tAND u.idA3A4=p.").append(predeccesorColumn).append("\n");
						query.append("\tAND up.idA3A4=p.").append(idColumn).append("\n");
					}
					query.append("\tAND p.").append(masterColumn).append(" = pm.").append(masterIDColumn).append("\n");
					query.append("\tAND p.").append(userColumn).append(" = usr.idA2A2").append("\n");
					// Both iterations must hold exactly one value of this definition, so
					// multi-valued attributes do not pair every value with every other here.
					query.append("\tAND (SELECT count(*) FROM UnitValue WHERE idA3A6=d.idA2A2 AND idA3A4=p.").append(idColumn).append(")=1").append("\n");
					query.append("\tAND (SELECT count(*) FROM UnitValue WHERE idA3A6=d.idA2A2 AND idA3A4=p.").append(predeccesorColumn).append(")=1").append("\n");
					query.append("   \tAND ").append("\n");
					query.append("   \t(").append("\n");
					if (!epmdoc) { // precision ordering is not checked for EPMDocument objects
						query.append("      \t\tNOT(u.wtprecision>=up.wtprecision)").append("\n");
						query.append("      \t\tOR").append("\n");
					}
					query.append("      \t\tu.wtprecision<=0").append("\n");
					query.append("      \t\tOR").append("\n");
					query.append("      \t\tup.wtprecision<=0").append("\n");
					query.append("      \t\tOR").append("\n");
					query.append("      \t\tu.value=0").append("\n");
					query.append("      \t\tOR").append("\n");
					query.append("      \t\tup.value=0").append("\n");
					query.append("      \t\tOR").append("\n");
					// A pair lands here when the values differ and no display unit explains the
					// difference by rounding.
					query.append("      \t\t(").append("\n");
					query.append("         \t\tNOT(ABS((u.value-up.value)/NULLIF(u.value,0))<1.0E-15)").append("\n");
					query.append("         \t\tAND").append("\n");
					query.append("         \t\tNOT").append("\n");
					query.append("         \t\t(").append("\n");
					count = 1;
					for (String unit : units) {
						String fl = map3.get(unit);
						String log10 = "LOG10(";
						if (datastore instanceof Oracle) { // Oracle uses LOG(base, x)
							log10 = "LOG(10,";
						}
						query.append("         \t\t    ABS((up.value-").append(fl).append("*ROUND((u.value/").append(fl).append("),u.wtprecision-1-FLOOR(").append(log10).append("ABS(NULLIF(u.value,0)/").append(fl).append(")))))/NULLIF(up.value,0))<1.0E-15").append("\n");
						if (count++ < units.size()) {
							query.append("\t\t            OR").append("\n");
						}
					}
					query.append("         \t\t)").append("\n");
					query.append("      \t\t)").append("\n");
					query.append("   \t)").append("\n");
					query.append("\n");
					query.append("UNION ALL").append("\n");
					query.append("\n");
					// Part three: current values with no comparable predecessor value, so the
					// predecessor columns are NULL and getPredID returns null for them.
					query.append("SELECT").append("\n");
					query.append("\tp.").append(classColumn).append(" AS ur_class,").append("\n");
					query.append("\td.name AS ur_attribute,").append("\n");
					query.append("\tp.").append(masterColumn).append(" AS ur_master,").append("\n");
					if (nameColumn != null) {
						query.append("\tpm.").append(nameColumn).append(" AS ur_name,").append("\n");
					} else {
						query.append("\t'NA' AS ur_name,").append("\n");
					}
					query.append("\tp.").append(branchColumn).append(" AS ur_branch,").append("\n");
					query.append("\tp.").append(versionColumn).append(" AS ur_version,").append("\n");
					query.append("\tp.").append(iterationColumn).append(" AS ur_iteration,").append("\n");
					query.append("\tp.").append(timestampColumn).append(" AS ur_timestamp,").append("\n");
					query.append("\tusr.name AS ur_user,").append("\n");
					query.append("\tp.").append(predeccesorColumn).append(" AS ur_id_pred,").append("\n");
					query.append("\tp.").append(idColumn).append(" AS ur_id,").append("\n");
					query.append("\tNULL AS ur_value_id_pred,").append("\n");
					query.append("\tup.").append(idColumn).append(" AS ur_value_id,").append("\n");
					query.append("\tNULL AS ur_value_pred,").append("\n");
					query.append("\tup.value AS ur_value,").append("\n");
					query.append("\tNULL AS ur_precision_pred,").append("\n");
					query.append("\tup.wtprecision AS ur_precision,").append("\n");
					query.append("\t0 AS ur_status,").append("\n");
					if (checkoutColumn != null) {
						query.append("\tp.").append(checkoutColumn).append(" AS ur_checkout,").append("\n");
					} else {
						query.append("\t'NA' AS ur_checkout,").append("\n");
					}
					if (numberColumn != null) {
						query.append("\tpm.").append(numberColumn).append(" AS ur_number,").append("\n");
					} else {
						query.append("\t'NA' AS ur_number,").append("\n");
					}
					if (linkTableName != null) {
						query.append("\tlinkp.").append(linkClassColumn).append(" AS ur_link_class,").append("\n");
						query.append("\tlinkp.").append(linkIDColumn).append(" AS ur_link_id,").append("\n");
						query.append("\tlinkp.").append(linkRoleBClassColumn).append(" AS ur_linked_class,").append("\n");
						query.append("\tlinkp.").append(linkRoleBColumn).append(" AS ur_linked_id,").append("\n");
					} else {
						query.append("\tNULL AS ur_link_class,").append("\n");
						query.append("\tNULL AS ur_link_id,").append("\n");
						query.append("\tNULL AS ur_linked_class,").append("\n");
						query.append("\tNULL AS ur_linked_id,").append("\n");
					}
					if (viewColumn != null) {
						query.append("\tv.name AS ur_view").append("\n");
					} else {
						query.append("\t'NA' AS ur_view").append("\n");
					}
					query.append("FROM").append("\n");
					query.append("\tUnitValue up,").append("\n");
					query.append("\t").append(tableName).append(" p,\n");
					query.append("\t").append(masterTableName).append(" pm,\n");
					query.append("\tWTUser usr,").append("\n");
					if (viewColumn != null) {
						query.append("\tWTView v,").append("\n");
					}
					if (linkTableName != null) {
						query.append("\t").append(linkTableName).append(" link,\n");
						query.append("\t").append(linkTableName).append(" linkp,\n");
					}
					query.append("\tUnitDefinition d").append("\n");
					query.append("WHERE").append("\n");
					query.append("\tup.idA3A6=d.idA2A2").append("\n");
					if (viewColumn != null) {
						query.append("\tAND p.").append(viewColumn).append("=v.idA2A2").append("\n");
					}
					query.append("\tAND d.name='").append(attributeLiteral).append("' ").append("\n");
					if (linkTableName != null) {
						query.append("\tAND up.idA3A4=linkp.").append(linkIDColumn).append("\n");
						query.append("\tAND linkp.").append(linkRoleAColumn).append("=p.").append(idColumn).append("\n");
					} else {
						query.append("\tAND up.idA3A4=p.").append(idColumn).append("\n");
					}
					query.append("\tAND p.").append(masterColumn).append(" = pm.").append(masterIDColumn).append("\n");
					query.append("\tAND p.").append(userColumn).append(" = usr.idA2A2").append("\n");
					query.append("\tAND").append("\n");
					query.append("\t(").append("\n");
					// A predecessor id of 0 means the iteration has no predecessor; otherwise the
					// predecessor must lack a value of this definition.
					query.append("\t\tp.").append(predeccesorColumn).append("=0").append("\n");
					if (linkTableName != null) {
						// For links, the missing predecessor value is sought on a link from the
						// predecessor that points at the same role B object.
						query.append("\t\tOR NOT(EXISTS(SELECT * FROM UnitValue WHERE idA3A4=link.").append(linkIDColumn).append("\n");
						query.append("                                                AND idA3A6=d.idA2A2").append("\n");
						query.append("\t                                            AND link.").append(linkRoleAColumn).append("=p.").append(predeccesorColumn).append("\n");
						query.append("\t                                            AND link.").append(linkRoleBColumn).append("=linkp.").append(linkRoleBColumn).append("))\n");
					} else {
						query.append("\t\tOR NOT(EXISTS(SELECT * FROM UnitValue WHERE idA3A4=p.").append(predeccesorColumn).append(" AND idA3A6=d.idA2A2))").append("\n");
					}
					query.append("\t)").append("\n");
					query.append("\n");
					query.append("UNION ALL").append("\n");
					query.append("\n");
					// Part four: values equal to the predecessor's, status 2, which carry a
					// damaged value forward when the predecessor's value was itself queued.
					query.append("SELECT").append("\n");
					query.append("\tp.").append(classColumn).append(" AS ur_class,").append("\n");
					query.append("\td.name AS ur_attribute,").append("\n");
					query.append("\tp.").append(masterColumn).append(" AS ur_master,").append("\n");
					if (nameColumn != null) {
						query.append("\tpm.").append(nameColumn).append(" AS ur_name,").append("\n");
					} else {
						query.append("\t'NA' AS ur_name,").append("\n");
					}
					query.append("\tp.").append(branchColumn).append(" AS ur_branch,").append("\n");
					query.append("\tp.").append(versionColumn).append(" AS ur_version,").append("\n");
					query.append("\tp.").append(iterationColumn).append(" AS ur_iteration,").append("\n");
					query.append("\tp.").append(timestampColumn).append(" AS ur_timestamp,").append("\n");
					query.append("\tusr.name AS ur_user,").append("\n");
					query.append("\tp.").append(predeccesorColumn).append(" AS ur_id_pred,").append("\n");
					query.append("\tp.").append(idColumn).append(" AS ur_id,").append("\n");
					query.append("\tu.idA2A2 AS ur_value_id_pred,").append("\n");
					query.append("\tup.").append(idColumn).append(" AS ur_value_id,").append("\n");
					query.append("\tu.value AS ur_value_pred,").append("\n");
					query.append("\tup.value AS ur_value,").append("\n");
					query.append("\tu.wtprecision AS ur_precision_pred,").append("\n");
					query.append("\tup.wtprecision AS ur_precision,").append("\n");
					query.append("\t2 AS ur_status,").append("\n");
					if (checkoutColumn != null) {
						query.append("\tp.").append(checkoutColumn).append(" AS ur_checkout,").append("\n");
					} else {
						query.append("\t'NA' AS ur_checkout,").append("\n");
					}
					if (numberColumn != null) {
						query.append("\tpm.").append(numberColumn).append(" AS ur_number,").append("\n");
					} else {
						query.append("\t'NA' AS ur_number,").append("\n");
					}
					if (linkTableName != null) {
						query.append("\tlinkp.").append(linkClassColumn).append(" AS ur_link_class,").append("\n");
						query.append("\tlinkp.").append(linkIDColumn).append(" AS ur_link_id,").append("\n");
						query.append("\tlinkp.").append(linkRoleBClassColumn).append(" AS ur_linked_class,").append("\n");
						query.append("\tlinkp.").append(linkRoleBColumn).append(" AS ur_linked_id,").append("\n");
					} else {
						query.append("\tNULL AS ur_link_class,").append("\n");
						query.append("\tNULL AS ur_link_id,").append("\n");
						query.append("\tNULL AS ur_linked_class,").append("\n");
						query.append("\tNULL AS ur_linked_id,").append("\n");
					}
					if (viewColumn != null) {
						query.append("\tv.name AS ur_view").append("\n");
					} else {
						query.append("\t'NA' AS ur_view").append("\n");
					}
					query.append("FROM").append("\n");
					query.append("\tUnitValue u,").append("\n");
					query.append("\tUnitValue up,").append("\n");
					query.append("\t").append(tableName).append(" p,\n");
					query.append("\t").append(masterTableName).append(" pm,\n");
					query.append("\tWTUser usr,").append("\n");
					if (viewColumn != null) {
						query.append("\tWTView v,").append("\n");
					}
					if (linkTableName != null) {
						query.append("\t").append(linkTableName).append(" link,\n");
						query.append("\t").append(linkTableName).append(" linkp,\n");
					}
					query.append("\tUnitDefinition d").append("\n");
					query.append("WHERE").append("\n");
					query.append("\tu.idA3A6=d.idA2A2").append("\n");
					if (viewColumn != null) {
						query.append("\tAND p.").append(viewColumn).append("=v.idA2A2").append("\n");
					}
					query.append("\tAND up.idA3A6=d.idA2A2").append("\n");
					query.append("\tAND d.name='").append(attributeLiteral).append("'").append("\n");
					if (linkTableName != null) {
						query.append("\tAND u.idA3A4=link.").append(linkIDColumn).append("\n");
						query.append("\tAND up.idA3A4=linkp.").append(linkIDColumn).append("\n");
						query.append("\tAND link.").append(linkRoleAColumn).append("=p.").append(predeccesorColumn).append("\n");
						query.append("\tAND linkp.").append(linkRoleAColumn).append("=p.").append(idColumn).append("\n");
						query.append("\tAND link.").append(linkRoleBColumn).append("=linkp.").append(linkRoleBColumn).append("\n");
					} else {
						query.append("\tAND u.idA3A4=p.").append(predeccesorColumn).append("\n");
						query.append("\tAND up.idA3A4=p.").append(idColumn).append("\n");
					}
					query.append("\tAND p.").append(masterColumn).append(" = pm.").append(masterIDColumn).append("\n");
					query.append("\tAND p.").append(userColumn).append(" = usr.idA2A2").append("\n");
					if (!epmdoc) { // precision ordering is not checked for EPMDocument objects
						query.append("\tAND u.wtprecision>=up.wtprecision").append("\n");
					}
					query.append("\tAND u.wtprecision>0").append("\n");
					query.append("\tAND up.wtprecision>0").append("\n");
					query.append("\tAND NOT(u.value=0)").append("\n");
					// Equal within a relative 1e-15, the opposite of the inequality test in part
					// one.
					query.append("\tAND ABS((u.value-up.value)/NULLIF(u.value,0))<1.0E-15").append("\n");
					query.append("\n");
					// Rows of one master arrive together, ordered by branch and predecessor within
					// it, which is what the grouping loop below depends on.
					query.append("ORDER BY").append("\n");
					query.append("\tur_master,").append("\n");
					query.append("\tur_branch,").append("\n");
					query.append("\tur_id_pred,").append("\n");
					query.append("\tur_linked_id,").append("\n");
					query.append("\tur_value").append("\n");
					Statement statement = connection.createStatement();
					ResultSet results = statement.executeQuery(query.toString());
					// 0 means no master seen yet; the first row adopts its own master.
					int master = 0;
					// Maps each queued value id to the id of the predecessor value that should be
					// restored into it.
					TreeMap<Object, Object> fixRoots = new TreeMap<Object, Object>();
					// Groups the queued value ids by that restoring value id; TreeSet keeps each
					// IN list in ascending order.
					TreeMap<Object, TreeSet<Object>> fixes = new TreeMap<Object, TreeSet<Object>>();
					// Every row of the current master keyed by its value id, including status 0
					// rows, so a restoring value can be described when it was also returned as a
					// current value; a later row with the same id replaces an earlier one.
					HashMap<Object, Object[]> resultsMap = new HashMap<Object, Object[]>();
					StringBuffer buf = new StringBuffer();
					// Set to false once a status 1 row is seen for the current master; it gates
					// the final flush after the loop.
					boolean isPredecessor = true;
					while (results.next()) {
						Object[] result2 = getResult(results);
						int newMaster = getMaster(result2);
						if (master == 0) {
							master = newMaster;
						}
						// The previous master's rows are complete, so its queued fixes are written
						// before any state is reset; the row that triggered this is then processed
						// under the new master.
						if (newMaster != master) {
							if (fixes.size() > 0) {
								for (Entry<Object, TreeSet<Object>> it2 : fixes.entrySet()) {
									Object root = it2.getKey();
									TreeSet<Object> set = it2.getValue();
									// Null when the restoring value never appeared as a current
									// value among this master's rows.
									Object[] resultArray = resultsMap.get(root);
									Object[] firstRV = null;
									for (Object value : set) {
										Object[] resultArray2 = resultsMap.get(value);
										// In that case the first queued row stands in for
										// describing the good version.
										if (firstRV == null && resultArray == null) {
											firstRV = resultArray2;
										}

										// Report columns in header order: class, name, number,
										// user, time and attribute, then units, bad version, bad
										// value, cause, good version and good value.
										buf.append("--,");
										buf.append(resultArray2[0]).append(","); // ur_class
										buf.append(resultArray2[3]).append(","); // ur_name
										buf.append(resultArray2[19]).append(","); // ur_number
										buf.append(resultArray2[8]).append(","); // ur_user
										buf.append(resultArray2[7]).append(","); // ur_timestamp
										buf.append(resultArray2[1]).append(","); // ur_attribute
										// All display units of the attribute are listed joined by
										// "|"; the unit text shown beside values comes from a Unit
										// built on the first unit the HashSet yields, and HashSet
										// order is unspecified.
										HashSet<String> posUnits = map2.get(resultArray2[1]);
										Iterator<String> it4 = posUnits.iterator();
										String preferredUnit = null;
										while (it4.hasNext()) {
											String fl = it4.next();
											if (preferredUnit == null) {
												preferredUnit = new Unit(1.0d, 14, fl).getUnits();
											}
											buf.append(fl);
											if (!it4.hasNext()) {
												buf.append(",");
											} else {
												buf.append("|");
											}
										}
										// Link-held values are prefixed with the link class and id
										// and with the class and id of the linked object.
										if (linkTableName != null) {
											buf.append(resultArray2[20]).append("("); // link_class
											buf.append(resultArray2[21]).append(") to "); // link_id
											buf.append(resultArray2[22]).append("("); // linked_class
											buf.append(resultArray2[23]).append(") from "); // linked_id
										}
										// Bad version as version.iteration(view), with [working]
										// appended when the checkout state is "wrk".
										buf.append(resultArray2[5]).append(".");
										buf.append(resultArray2[6]);
										buf.append("(").append(resultArray2[24]).append(")");
										if ("wrk".equals(resultArray2[18])) {
											buf.append("[working]");
										}
										buf.append(",");
										// Index 14 is the current, suspected value.
										buf.append(resultArray2[14]).append(" ");
										buf.append(preferredUnit).append(",");
										// Status 1 rows are the damaged values themselves; status
										// 2 rows only inherited them unchanged.
										if (getStatus(resultArray2) == 1)
											buf.append("corrupted,");
										else
											buf.append("propagated,");
										// Without a row for the restoring value, the good version
										// is described as the predecessor of the first queued row,
										// and its value comes from that row's predecessor column
										// (index 13).
										if (resultArray == null) {
											if (linkTableName != null) {
												buf.append(firstRV[20]).append("(");
												buf.append(firstRV[21]).append(") to ");
												buf.append(firstRV[22]).append("(");
												buf.append(firstRV[23]).append(") from ");
											}
											buf.append("predecessor of ");
											buf.append(firstRV[5]).append(".");
											buf.append(firstRV[6]).append("(");
											buf.append(firstRV[24]).append(")");
											if ("wrk".equals(firstRV[18])) {
												buf.append("[working]");
											}
											buf.append(",");
											buf.append(firstRV[13]).append(" ");
											buf.append(preferredUnit).append("\n");
											// Skips the description from the restoring value's own
											// row, which does not exist in this case.
											continue;
										}
										// Otherwise the restoring value's own row gives the good
										// version and its current value (index 14).
										if (linkTableName != null) {
											buf.append(resultArray[20]).append("("); // link_class
											buf.append(resultArray[21]).append(") to "); // link_id
											buf.append(resultArray[22]).append("("); // linked_class
											buf.append(resultArray[23]).append(") from "); // linked_id
										}
										buf.append(resultArray[5]).append(".");
										buf.append(resultArray[6]).append("(");
										buf.append(resultArray[24]).append(")");
										if ("wrk".equals(resultArray[18])) {
											buf.append("[working]");
										}
										buf.append(",");
										buf.append(resultArray[14]).append(" ");
										buf.append(preferredUnit).append("\n");
									}

									// One UPDATE per restoring value copies its value and
									// precision into every queued value id of the group.
									buf.append("UPDATE UnitValue SET value=(SELECT value FROM UnitValue WHERE idA2A2=");
									buf.append(root);
									buf.append("), wtprecision=(SELECT wtprecision FROM UnitValue WHERE idA2A2=");
									buf.append(root);
									buf.append(") WHERE idA2A2 IN (");
									Iterator<Object> it5 = set.iterator();
									while (it5.hasNext()) {
										buf.append(it5.next());
										if (it5.hasNext()) {
											buf.append(",");
										}
									}
									buf.append(");\n");
								}

								writer.print(buf.toString());
							}

							// All per-master state starts afresh so fixes never span masters.
							fixRoots.clear();
							fixes.clear();
							resultsMap.clear();
							isPredecessor = true;
							master = newMaster;
							buf = new StringBuffer();
						}

						// Every row is stored, whatever its status, so the report can later look
						// up both queued and restoring values.
						Object valueID = getID(result2);
						resultsMap.put(valueID, result2);

						// Predecessor's value id; null for part three rows, which therefore never
						// start or extend a fix.
						Object predID = getPredID(result2);

						int resultStatus = getStatus(result2);
						// Status 1 rows always start or extend a fix; status 2 rows join only when
						// their predecessor value is already queued. Example: value B (status 1,
						// predecessor A), then C (status 2, predecessor B) gives fixRoots {B→A,
						// C→A} and fixes {A: [B, C]}, so one UPDATE later copies A into B and C.
						if (resultStatus != 0 && predID != null && (resultStatus != 2 || fixRoots.get(predID) != null)) {
							boolean add = false;
							if (resultStatus == 1) {
								isPredecessor = false;
								add = true;
							} else {
								add = fixRoots.get(predID) != null;
							}

							if (add) {
								// The predecessor's own restoring value is taken when it was
								// queued, so chains of propagated values all point back to the
								// last value before the damage.
								Object root = predID;
								Object test = fixRoots.get(predID);
								if (test != null) {
									root = test;
								}
								fixRoots.put(valueID, root);
								TreeSet<Object> set = fixes.get(root);
								if (set == null) {
									set = new TreeSet<Object>();
									fixes.put(root, set);
								}
								set.add(valueID);
							}
						}
					}

					// The rows are consumed by this point, so the statement can be closed before
					// the last master is flushed.
					statement.close();
					// Flushes the last master, which no master change follows; the output mirrors
					// the flush inside the loop.
					if (!isPredecessor) {
						for (Entry<Object, TreeSet<Object>> it2 : fixes.entrySet()) {
							Object root = it2.getKey();
							TreeSet<Object> set = it2.getValue();
							Object[] resultArray = resultsMap.get(root);
							Object[] firstRV = null;
							for (Object value : set) {
								Object[] resultArray2 = resultsMap.get(value);
								if (firstRV == null && resultArray == null) {
									firstRV = resultArray2;
								}

								buf.append("--,");
								buf.append(resultArray2[0]).append(","); // ur_class
								buf.append(resultArray2[3]).append(","); // ur_name
								buf.append(resultArray2[19]).append(","); // ur_number
								buf.append(resultArray2[8]).append(","); // ur_user
								buf.append(resultArray2[7]).append(","); // ur_timestamp
								buf.append(resultArray2[1]).append(","); // ur_attribute
								HashSet<String> posUnits = map2.get(resultArray2[1]);
								Iterator<String> it4 = posUnits.iterator();
								String preferredUnit = null;
								while (it4.hasNext()) {
									String fl = it4.next();
									if (preferredUnit == null) {
										preferredUnit = new Unit(1.0d, 14, fl).getUnits();
									}
									buf.append(fl);
									if (!it4.hasNext()) {
										buf.append(",");
									} else {
										buf.append("|");
									}
								}
								if (linkTableName != null) {
									buf.append(resultArray2[20]).append("("); // link_class
									buf.append(resultArray2[21]).append(") to "); // link_id
									buf.append(resultArray2[22]).append("("); // linked_class
									buf.append(resultArray2[23]).append(") from "); // linked_id
								}
								buf.append(resultArray2[5]).append(".");
								buf.append(resultArray2[6]);
								buf.append("(").append(resultArray2[24]).append(")");
								if ("wrk".equals(resultArray2[18])) {
									buf.append("[working]");
								}
								buf.append(",");
								buf.append(resultArray2[14]).append(" ");
								buf.append(preferredUnit).append(",");
								if (getStatus(resultArray2) == 1)
									buf.append("corrupted,");
								else
									buf.append("propagated,");
								if (resultArray == null) {
									if (linkTableName != null) {
										buf.append(firstRV[20]).append("(");
										buf.append(firstRV[21]).append(") to ");
										buf.append(firstRV[22]).append("(");
										buf.append(firstRV[23]).append(") from ");
									}
									buf.append("predecessor of ");
									buf.append(firstRV[5]).append(".");
									buf.append(firstRV[6]).append("(");
									buf.append(firstRV[24]).append(")");
									if ("wrk".equals(firstRV[18])) {
										buf.append("[working]");
									}
									buf.append(",");
									buf.append(firstRV[13]).append(" ");
									buf.append(preferredUnit).append("\n");
									continue;
								}
								if (linkTableName != null) {
									buf.append(resultArray[20]).append("("); // link_class
									buf.append(resultArray[21]).append(") to "); // link_id
									buf.append(resultArray[22]).append("("); // linked_class
									buf.append(resultArray[23]).append(") from "); // linked_id
								}
								buf.append(resultArray[5]).append(".");
								buf.append(resultArray[6]).append("(");
								buf.append(resultArray[24]).append(")");
								if ("wrk".equals(resultArray[18])) {
									buf.append("[working]");
								}
								buf.append(",");
								buf.append(resultArray[14]).append(" ");
								buf.append(preferredUnit).append("\n");
							}

							buf.append("UPDATE UnitValue SET value=(SELECT value FROM UnitValue WHERE idA2A2=");
							buf.append(root);
							buf.append("), wtprecision=(SELECT wtprecision FROM UnitValue WHERE idA2A2=");
							buf.append(root);
							buf.append(") WHERE idA2A2 IN (");
							Iterator<Object> it5 = set.iterator();
							while (it5.hasNext()) {
								buf.append(it5.next());
								if (it5.hasNext()) {
									buf.append(",");
								}
							}
							buf.append(");\n");
						}

						writer.print(buf.toString());
					}
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
			throw ex;
		} finally {
			// COMMIT is written and the file closed on every exit path, including after an
			// exception.
			writer.println("COMMIT;");
			writer.close();
		}

		// The collection is returned as a String array.
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Positions in the 25-column row read by getResult; they must match the SELECT list order used
	 * in all four query parts.
	 */
	private static final int index_class = 0;
	private static final int index_attribute = 1;
	private static final int index_master = 2;
	private static final int index_name = 3;
	private static final int index_branch_id = 4;
	private static final int index_version = 5;
	private static final int index_iteration = 6;
	private static final int index_timestamp = 7;
	private static final int index_user = 8;
	private static final int index_predecessor_id = 9;
	private static final int index_id = 10;
	private static final int index_predecessor_value_id = 11;
	private static final int index_value_id = 12;
	private static final int index_predecessor_value = 13;
	private static final int index_value = 14;
	private static final int index_predecessor_precision = 15;
	private static final int index_precision = 16;
	private static final int index_status = 17;
	private static final int index_checkout = 18;
	private static final int index_number = 19;
	private static final int index_link_class = 20;
	private static final int index_link_id = 21;
	private static final int index_linked_class = 22;
	private static final int index_linked_id = 23;
	private static final int index_view = 24;

	public Object getPredID(Object[] result) {
		return result[index_predecessor_value_id];
	}

	public Object getID(Object[] result) {
		return result[index_value_id];
	}

	public int getStatus(Object[] result) {
		// Cast to Number so any numeric type the JDBC driver returns for the literal status works.
		return ((Number) result[index_status]).intValue();
	}

	public int getMaster(Object[] result) {
		// The master id is narrowed to int and compared with 0, which doWork uses as its
		// no-master-yet marker.
		return ((Number) result[index_master]).intValue();
	}

	/**
	 * Copies all 25 columns by position, as JDBC columns start at 1, so the array indexes match
	 * the index_ constants.
	 */
	private Object[] getResult(ResultSet results) throws SQLException {
		Object[] result = new Object[25];
		for (int i = 0; i < result.length; i++) {
			result[i] = results.getObject(i + 1);
		}
		return result;
	}

	/**
	 * Maps each holder class to the names of its unit-valued attributes and keeps only iterated
	 * holders. Links are replaced by the iterated classes on their role A side, under keys of the
	 * form "roleAClass|linkClass".
	 */
	private HashMap<String, HashSet<String>> getClassToAttributeMap() throws Exception {
		HashMap<String, HashSet<String>> result = new HashMap<String, HashSet<String>>();
		// Distinct pairs of holder class and definition name over every stored unit value.
		ResultSet results = connection.createStatement().executeQuery("SELECT DISTINCT v.classnamekeyA4, d.name FROM UnitValue v, UnitDefinition d WHERE v.idA3A6=d.idA2A2");
		while (results.next()) {
			String classname = results.getString(1);
			String attribute = results.getString(2);
			HashSet<String> set = result.get(classname);
			if (set == null) {
				set = new HashSet<String>();
				result.put(classname, set);
			}
			set.add(attribute);
		}
		results.getStatement().close();

		HashMap<String, HashSet<String>> result2 = new HashMap<String, HashSet<String>>();
		// Type identifiers for the tests below: holders must descend from wt.vc.Iterated, must not
		// be WTTypeDefinition itself, and links are recognised through wt.fc.BinaryLink.
		TypeIdentifier iterated = (TypeIdentifier) IDENTIFIER_FACTORY.get("wt.vc.Iterated");
		TypeIdentifier binaryLink = (TypeIdentifier) IDENTIFIER_FACTORY.get("wt.fc.BinaryLink");
		TypeIdentifier wtTypeDefId = (TypeIdentifier) IDENTIFIER_FACTORY.get("com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition");
		for (Entry<String, HashSet<String>> it : result.entrySet()) {
			String className = it.getKey();
			TypeIdentifier id = (TypeIdentifier) IDENTIFIER_FACTORY.get(className);
			if (id.isDescendedFrom(binaryLink)) { // for links, check the classes on the role A side
				// Only role A classes of link rows that actually hold a unit value are fetched.
				ClassInfo classInfo = WTIntrospector.getClassInfo(className);
				String tablename = classInfo.getDatabaseInfo().getBaseTableInfo().getTablename();
				Map<String, ColumnDescriptor> map2 = IntrospectionHelper.getAllColumnDescriptors(classInfo);
				String col = map2.get("thePersistInfo.theObjectIdentifier.id").getColumnName();
				String classColumn = map2.get("roleAObjectRef.key.classname").getColumnName();
				results = connection.createStatement().executeQuery("SELECT DISTINCT link." + classColumn + " FROM " + tablename + " link, UnitValue v WHERE v.idA3A4=link." + col);
				while (results.next()) {
					String relatedClassName = results.getString(1);
					id = (TypeIdentifier) IDENTIFIER_FACTORY.get(relatedClassName);
					// Every qualifying role A class receives the link class's whole attribute set
					// under its own key, so one link class can yield several keys.
					if (id.isDescendedFrom(iterated) && !id.equals(wtTypeDefId)) {
						result2.put(relatedClassName + '|' + className, it.getValue());
					}
				}
				results.getStatement().close();
			} else {
				// Classes that fail the tests are dropped and never reach getDBMap or the report
				// queries.
				if (id.isDescendedFrom(iterated) && !id.equals(wtTypeDefId)) {
					result2.put(className, it.getValue());
				}
			}
		}
		return result2;
	}

	/**
	 * Collects the display units of every attribute name found in any class, merging duplicates
	 * across classes, and returns a map from attribute name to its set of unit strings.
	 */
	private HashMap<String, HashSet<String>> getAttributeToUnitMap(HashMap<String, HashSet<String>> map) throws Exception {
		HashMap<String, HashSet<String>> result = new HashMap<String, HashSet<String>>();
		HashSet<String> set = new HashSet<String>();
		for (Entry<String, HashSet<String>> it : map.entrySet()) {
			set.addAll(it.getValue());
		}
		// Despite its name, the array holds attribute names, and its order fixes the pairing with
		// descriptors below.
		String[] classes = set.toArray(new String[set.size()]);
		String[] ids = new String[classes.length];
		for (int i = 0; i < classes.length; i++) {
			String attribute = classes[i];
			// Each attribute is looked up as an IBA identifier in the context of
			// wt.iba.value.IBAHolder.
			ids[i] = "IBA|" + attribute;
		}
		Identifier[] identifiers = IDENTIFIER_FACTORY.get(ids, "wt.iba.value.IBAHolder");
		DefinitionDescriptor[] descriptors = (DefinitionDescriptor[]) DESCRIPTOR_FACTORY.get(identifiers, null, null);
		// descriptors[i] is read as the descriptor for classes[i], so the factory's output order
		// must follow its input.
		for (int i = 0; i < classes.length; i++) {
			HashSet<String> units = new HashSet<String>();
			result.put(classes[i], units);
			// Only the unit strings are kept; the Integer keys of the display-unit map are
			// ignored.
			Set<Entry<Integer, String>> unitSet = ((AttributeTypeDescriptor) descriptors[i]).getDisplayUnits().entrySet();
			for (Entry<Integer, String> unit : unitSet) {
				units.add(unit.getValue());
			}
		}
		return result;
	}

	/**
	 * Maps each distinct display unit to a text factor that the report query splices in as fl in
	 * its rounding test.
	 */
	private HashMap<String, String> getConversionMap(HashMap<String, HashSet<String>> map) throws Exception {
		HashMap<String, String> result = new HashMap<String, String>();
		HashSet<String> set = new HashSet<String>();
		for (Entry<String, HashSet<String>> it : map.entrySet()) {
			set.addAll(it.getValue());
		}
		for (String unit : set) {
			// The factor is the string form of getValue() from a Unit built with 1.0, 14 and the
			// unit string.
			Unit u = new Unit(1.0d, 14, unit);
			result.put(unit, "" + u.getValue());
		}

		return result;
	}

}
