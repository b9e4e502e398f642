/*
 * Persistent search history entry. newSearchHistory creates the instance and calls initialize on
 * it before returning it.
 */
package wt.query;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsPersistable(serializable=Serialization.EXTERNALIZABLE_BASIC)
public class SearchHistory extends _SearchHistory {
	static final long serialVersionUID = 1;

	public static SearchHistory newSearchHistory() throws WTException {
		SearchHistory instance = new SearchHistory();
		instance.initialize();
		return instance;
	}
}
