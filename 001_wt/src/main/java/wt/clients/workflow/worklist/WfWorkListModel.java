package wt.clients.workflow.worklist;

import java.beans.PropertyVetoException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import wt.clients.beans.table.WTTableModel;

/**
 * The table of a work list. Its items can be grouped and sorted by column names: grouping keys
 * order the items first, then the sort keys, each compared by the text of the values.
 */
public class WfWorkListModel extends WTTableModel {
	private static final long serialVersionUID = 1L;

	private Vector groupBy = new Vector();
	private Vector sortBy = new Vector();

	public void setGroupBy(Vector groupKeys) throws PropertyVetoException {
		// The keys are copied, so later changes to the caller's vector do not alter the order.
		// Null means no keys.
		groupBy = (groupKeys == null) ? new Vector() : new Vector(groupKeys);
		order();
	}

	public void setSortBy(Vector sortKeys) throws PropertyVetoException {
		sortBy = (sortKeys == null) ? new Vector() : new Vector(sortKeys);
		order();
	}

	private void order() {
		final Vector keys = new Vector(groupBy);
		keys.addAll(sortBy);
		// Values compare as text, so "10" sorts before "9". A missing value counts as empty and
		// comes first. The sort is stable, so items equal on every key keep their order.
		Collections.sort(items, new Comparator<Hashtable>() {
			public int compare(Hashtable a, Hashtable b) {
				for (Object key : keys) {
					Object va = a.get(key);
					Object vb = b.get(key);
					String sa = (va == null) ? "" : va.toString();
					String sb = (vb == null) ? "" : vb.toString();
					int result = sa.compareTo(sb);
					if (result != 0) {
						return result;
					}
				}
				return 0;
			}
		});
		refreshModel();
	}
}
