package wt.query;

import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.pds.SourceIdJoinCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A query that navigates a link from a source object to the objects playing the given role: it
 * selects from the role's class (position 0) and the link class (position 1), for the links whose
 * other role is the source.
 */
public class NavigateSpec extends QuerySpec {

    static final long serialVersionUID = 1;

    private static final String RESOURCE = "wt.query.queryResource";

    /** A query to which the classes are appended (subclasses may initialize it again). */
    public NavigateSpec() throws WTException {
        super();
    }

    /**
     * @param spec query of the role's class (position 0) and the link class (position 1);
     *        its conditions are kept
     * @param role the link role of the objects navigated to (the source plays the other role)
     * @param source the object navigated from
     */
    public NavigateSpec(QuerySpec spec, String role, Persistable source) throws WTException, WTPropertyVetoException {
        // Positions 0 and 1 are taken from the given spec. They must hold the role's class and the
        // link class.
        super(spec.getClassAt(0), spec.getClassAt(1), spec);
        LinkInfo linkInfo = WTIntrospector.getLinkInfo(getClassAt(1));
        RoleDescriptor roleDescriptor = linkInfo.getRole(role);
        // An unknown role name fails with the role and the link class name.
        if (roleDescriptor == null) {
            throw new QueryException(RESOURCE, "502", new Object[] { role, getClassAt(1).getName() });
        }
        // The link's other role must refer to the source. This restricts the links to those of the
        // source.
        appendJoin(1, roleDescriptor.getOtherRole().getName(), source);
        // This joins the link's role to the table at position 0, the objects navigated to.
        appendJoin(1, role, 0);
    }

    /**
     * NavigateSpec(spec, role, source) for several sources: the links whose other role is one of
     * the sources.
     */
    public NavigateSpec(QuerySpec spec, String role, WTCollection sources) throws WTException, WTPropertyVetoException {
        super(spec.getClassAt(0), spec.getClassAt(1), spec);
        // One condition covers all the sources' ids, rather than one join per source.
        appendCondition(new SourceIdJoinCondition(1, role(getClassAt(1), role).getOtherRole().getName(), sources.toIdArray()));
        appendJoin(1, role, 0);
    }

    /**
     * Navigates the links of the class from the sources (the objects at the other role) to the
     * objects playing the role: selects from the role's class (position 0) and the link class
     * (position 1).
     */
    public NavigateSpec(Class linkClass, String role, WTCollection sources) throws WTException, WTPropertyVetoException {
        // The role is looked up before QuerySpec is built, so an unknown role fails before any
        // table is added.
        super(role(linkClass, role).getValidClass(), linkClass);
        appendCondition(new SourceIdJoinCondition(1, role(linkClass, role).getOtherRole().getName(), sources.toIdArray()));
        appendJoin(1, role, 0);
    }

    /**
     * This gives the same failure and message as the single-source constructor for an unknown
     * role.
     */
    private static RoleDescriptor role(Class linkClass, String role) throws WTException {
        RoleDescriptor roleDescriptor = WTIntrospector.getLinkInfo(linkClass).getRole(role);
        if (roleDescriptor == null) {
            throw new QueryException(RESOURCE, "502", new Object[] { role, linkClass.getName() });
        }
        return roleDescriptor;
    }
}
