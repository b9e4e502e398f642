/*
 * Narrows a query over iterations to those linked to one baseline through BaselineMember rows, and
 * gives the query result back unchanged afterward. The baseline is identified by lotBaselineRef.
 * That field has to be set through one of the two readExternal forms before appendSearchCriteria
 * runs. Java stream serialization writes a version number ahead of the reference, and the
 * persistent store form writes the reference under the LOT_BASELINE_REF key.
 */
package wt.lotbaseline;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.fc.ObjectReference;
import wt.fc.QueryResult;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.query.ClassAttribute;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.baseline.BaselineMember;
import wt.vc.config.ConfigSpec;

/**
 * Config spec that selects the iterations held in a lot baseline, the baseline of the parts
 * built in one lot.
 */
public class LotBaselineConfigSpec implements ConfigSpec, ObjectMappable, Externalizable {
	static final long serialVersionUID = 1;
	static final String CLASSNAME = LotBaselineConfigSpec.class.getName();

	public static final String LOT_BASELINE_REF = "lotBaselineRef";
	public static final long EXTERNALIZATION_VERSION_UID = -3309186209815637281L;

	/**
	 * Package-private and set only by the readExternal methods. appendSearchCriteria dereferences
	 * it without a null check.
	 */
	ObjectReference lotBaselineRef;

	/**
	 * Restricts the query to the iterations of its first class that are members of the lot
	 * baseline.
	 */
	public QuerySpec appendSearchCriteria(QuerySpec query) throws WTException, QueryException {
		// Works on a clone, so the caller's QuerySpec keeps its classes and conditions; the caller
		// has to use the returned spec.
		QuerySpec search = (QuerySpec) query.clone();
		// The returned index is BaselineMember's place in the class list. It is passed with each
		// condition below so that the condition applies to that class.
		int memberIndex = search.appendClassList(BaselineMember.class, false);
		// An AND is needed only when the copied query already has conditions. With an empty where
		// clause, the first new condition stands alone.
		if (search.getConditionCount() > 0) {
			search.appendAnd();
		}
		// Matches the member's role A id to the baseline's object id, e.g. baseline id 42 keeps
		// only member rows with roleAObjectRef.key.id = 42.
		search.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", SearchCondition.EQUAL,
				lotBaselineRef.getObjectId().getId()), new int[] { memberIndex });
		// Always needed here, because a condition was just appended.
		search.appendAnd();
		// Joins the member's role B id to the id of class index 0, so the indices array names both
		// classes, memberIndex first and 0 second.
		search.appendWhere(new SearchCondition(new ClassAttribute(BaselineMember.class, "roleBObjectRef.key.id"), SearchCondition.EQUAL,
				new ClassAttribute(search.getClassAt(0), "thePersistInfo.theObjectIdentifier.id")), new int[] { memberIndex, 0 });
		return search;
	}

	/**
	 * A lot baseline holds one iteration per master, so the query already gives the result.
	 */
	public QueryResult process(QueryResult results) throws WTException {
		return results;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		// The version goes first so readExternal can reject a stream with a different layout
		// before reading the reference.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeObject(lotBaselineRef);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		// Any other leading long, such as 0 from a different layout, fails here with
		// InvalidClassException, and nothing further is read.
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
					+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		lotBaselineRef = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
		store.writeObject(LOT_BASELINE_REF, lotBaselineRef, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
		// Stored and read under the same LOT_BASELINE_REF key as writeExternal uses, so the two
		// must stay in step.
		lotBaselineRef = (ObjectReference) retrieve.readObject(LOT_BASELINE_REF, lotBaselineRef, ObjectReference.class, true);
	}
}
