/*
 * Supplies the list of selectable workflow roles and sorts role collections with display or order
 * comparators. getRoleList takes the full Role set and drops roles whose isSelectable is false. It
 * then sorts the rest by RoleDisplayComparator when the local property
 * wt.project.ignoreRoleEnumOrdering is true, which is its default; otherwise the set's own order
 * is kept. Each sort helper sorts the passed collection in place and returns that same object.
 */
package wt.team;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTProperties;

public class WfRoleHelper {
	private static final String CLASSNAME = WfRoleHelper.class.getName();
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	/**
	 * Read once in the static block; a failure to load local properties becomes an
	 * ExceptionInInitializerError, and the class cannot then be used.
	 */
	private static final boolean ignoreRoleEnumOrdering;

	static {
		try {
			ignoreRoleEnumOrdering = WTProperties.getLocalProperties()
					.getProperty("wt.project.ignoreRoleEnumOrdering", true);
		} catch (Throwable t) {
			throw new ExceptionInInitializerError(t);
		}
	}

	public static ArrayList<Role> getRoleList()
			throws WTException {
		logger.debug("In WorkflowHelper.getRoleList::" + ignoreRoleEnumOrdering);
		Role[] roleSet = Role.getRoleSet();
		ArrayList<Role> arrRole = null;
		// The array goes into a new ArrayList, and the filter builds another list, so the later
		// in-place sort never reorders roleSet itself.
		arrRole = new ArrayList<Role>(Arrays.asList(roleSet));
		if (arrRole != null) {
			// Roles that are not selectable are left out of the list.
			arrRole = filterOutUnSelectableRoles(arrRole);
			if (ignoreRoleEnumOrdering) {
				arrRole = sortRoleByDisplay(arrRole);
			}
		}
		return arrRole;
	}

	private static ArrayList<Role> filterOutUnSelectableRoles(ArrayList<Role> arrRole) {
		ArrayList<Role> arr = new ArrayList<Role>();
		for (Role role : arrRole) {
			if (role.isSelectable())
				arr.add(role);

		}
		return arr;
	}

	public static ArrayList<Role> sortRoleByDisplay(ArrayList<Role> listRoles)
			throws WTException {
		// Null or empty input is returned unchanged, so a null argument gives null back rather
		// than an empty list.
		if ((listRoles == null) || (listRoles.isEmpty())) {
			return listRoles;
		}
		Collections.sort(listRoles, new RoleDisplayComparator());
		return listRoles;
	}

	public static Vector<Role> sortRoleByDisplay(Vector<Role> listRoles)
			throws WTException {
		if ((listRoles == null) || (listRoles.isEmpty())) {
			return listRoles;
		}
		Collections.sort(listRoles, new RoleDisplayComparator());
		return listRoles;
	}

	public static ArrayList<Role> sortRoleByOrder(ArrayList<Role> listRoles)
			throws WTException {
		if ((listRoles == null) || (listRoles.isEmpty())) {
			return listRoles;
		}
		Collections.sort(listRoles, new RoleOrderComparator());
		return listRoles;
	}

	public static Vector<Role> sortRoleByOrder(Vector<Role> listRoles)
			throws WTException {
		if ((listRoles == null) || (listRoles.isEmpty())) {
			return listRoles;
		}
		Collections.sort(listRoles, new RoleOrderComparator());
		return listRoles;
	}
}
