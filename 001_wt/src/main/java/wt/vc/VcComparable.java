package wt.vc;

import wt.fc.ObjectReference;

/**
 * An object that the MasteredComparator sorts without inflating it: it gives the values that the
 * comparator would otherwise read from the iteration and its master.
 */
public interface VcComparable
{
	String getTypedName();

	String getClassName();

	String getMasterNumber();

	String getMasterName();

	String getOrgId();

	/**
	 * Gives the master's reference so the master object itself need not be fetched.
	 */
	ObjectReference getMasterReference();
}
