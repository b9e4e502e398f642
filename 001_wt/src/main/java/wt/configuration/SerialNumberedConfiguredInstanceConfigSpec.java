package wt.configuration;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.config.ConfigSpec;

/**
 * Selects, for each master, the iteration that a serial numbered instance is configured with: the
 * latest iteration created on or before the date of the spec (the latest one when it has no date).
 * The date is a planning date when the instance is still being planned.
 */
public class SerialNumberedConfiguredInstanceConfigSpec implements ConfigSpec {
	private static final long serialVersionUID = 1;

	private Persistable instance;
	private Timestamp date;
	private boolean planningDate;

	public Persistable getInstance() {
		return instance;
	}

	public void setInstance(Persistable instance) throws WTPropertyVetoException {
		this.instance = instance;
	}

	public Timestamp getDate() {
		return date;
	}

	public void setDate(Timestamp date) throws WTPropertyVetoException {
		this.date = date;
	}

	public boolean isPlanningDate() {
		return planningDate;
	}

	public void setPlanningDate(boolean planningDate) throws WTPropertyVetoException {
		this.planningDate = planningDate;
	}

	/**
	 * Works on a copy so the caller's spec is unchanged. With no date, nothing is added and every
	 * iteration passes.
	 */
	public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException {
		QuerySpec search = (QuerySpec) querySpec.clone();
		if (date != null) {
			// AND is appended only when there is an earlier condition. A leading AND would make
			// the where clause invalid.
			if (search.getConditionCount() > 0)
				search.appendAnd();
			// The condition is on the class at index 0 and includes the boundary. An iteration
			// created exactly at the date is kept.
			search.appendWhere(new SearchCondition(search.getClassAt(0), "thePersistInfo.createStamp", SearchCondition.LESS_THAN_OR_EQUAL, date), new int[] { 0 });
		}
		return search;
	}

	public QueryResult process(QueryResult results) throws WTException {
		// Keyed by master reference, so each master ends up with one iteration.
		Map<ObjectReference, Iterated> latest = new HashMap<ObjectReference, Iterated>();
		while (results.hasMoreElements()) {
			Iterated iteration = (Iterated) results.nextElement();
			Iterated found = latest.get(iteration.getMasterReference());
			// The later create stamp wins. On equal stamps the first one read stays, since before
			// is strict. For stamps 10:00, 11:00 and 11:00 of one master, the first 11:00
			// iteration is kept.
			if (found == null || found.getPersistInfo().getCreateStamp().before(iteration.getPersistInfo().getCreateStamp()))
				latest.put(iteration.getMasterReference(), iteration);
		}
		// The order follows the hash map, not the order of the input results.
		return new QueryResult(new ObjectVector(new Vector(latest.values())));
	}
}
