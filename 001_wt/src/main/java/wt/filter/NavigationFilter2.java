package wt.filter;

import wt.fc.WTObject;

/**
 * The base of the stored filters that a navigation criteria applies to the nodes it navigates.
 */
public abstract class NavigationFilter2 extends WTObject {
	/**
	 * Declares no state; concrete stored filters define their own fields.
	 */
	static final long serialVersionUID = 1;
}
