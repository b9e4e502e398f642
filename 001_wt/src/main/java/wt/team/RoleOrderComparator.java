package wt.team;

import java.util.Comparator;

import wt.project.Role;

/**
 * Orders roles by their sort order (from the role resource bundle).
 */
public class RoleOrderComparator implements Comparator<Role> {

    public int compare(Role a, Role b) {
        // Integer.compare is used instead of subtraction, which overflows for orders far apart.
        // Equal orders compare as 0.
        return Integer.compare(a.getOrder(), b.getOrder());
    }
}
