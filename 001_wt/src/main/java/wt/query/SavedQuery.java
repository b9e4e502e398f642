/*
 * Persistent saved query. newSavedQuery creates the instance and calls initialize on it before
 * returning it.
 */
package wt.query;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsPersistable(serializable=Serialization.EXTERNALIZABLE_BASIC)
public class SavedQuery extends _SavedQuery {
	static final long serialVersionUID = 1;

	public static SavedQuery newSavedQuery() throws WTException {
		SavedQuery instance = new SavedQuery();
		instance.initialize();
		return instance;
	}
}
