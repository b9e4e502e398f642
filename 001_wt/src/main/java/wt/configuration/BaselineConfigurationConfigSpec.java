/*
 * Filters query results down to the iterations that are baseline members of the set configuration;
 * the query itself is left unchanged, and all selection happens in process.
 */
package wt.configuration;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.BaselineMember;
import wt.vc.config.ConfigSpec;

/**
 * Selects the iterations that a configuration holds (its baseline members).
 */
public class BaselineConfigurationConfigSpec implements ConfigSpec {
	private static final long serialVersionUID = 1;

	private BaselineConfigurationVersion configuration;

	public BaselineConfigurationVersion getConfiguration() {
		return configuration;
	}

	public void setConfiguration(BaselineConfigurationVersion configuration) throws WTPropertyVetoException {
		this.configuration = configuration;
	}

	public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException {
		// Returns a copy with no criteria added, so the caller's spec is not changed by this
		// method.
		return (QuerySpec) querySpec.clone();
	}

	public QueryResult process(QueryResult results) throws WTException {
		// Member object ids are collected from the BaselineMember links found from the
		// configuration, which must be set first; each result is kept only if its id is among
		// them, in input order. E.g. members 101 and 205 with results 101 and 150 give just 101.
		Set<Long> members = new HashSet<Long>();
		QueryResult links = PersistenceHelper.manager.navigate(configuration, BaselineMember.THE_BASELINEABLE_ROLE, BaselineMember.class, false);
		while (links.hasMoreElements())
			members.add(Long.valueOf(((ObjectIdentifier) ((BaselineMember) links.nextElement()).getRoleBObjectId()).getId()));
		Vector selected = new Vector();
		while (results.hasMoreElements()) {
			Persistable iteration = (Persistable) results.nextElement();
			if (members.contains(Long.valueOf(PersistenceHelper.getObjectIdentifier(iteration).getId())))
				selected.add(iteration);
		}
		return new QueryResult(new ObjectVector(selected));
	}
}
