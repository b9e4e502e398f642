package wt.query;

/**
 * The foreign-key link between a saved query (role A) and a search history entry (role B).
 */
public class SavedQueryHistory extends _SavedQueryHistory {
	/**
	 * All state but the serial id comes from _SavedQueryHistory.
	 */
	static final long serialVersionUID = 1;
}
