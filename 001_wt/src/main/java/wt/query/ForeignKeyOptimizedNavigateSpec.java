/*
 * Builds a navigation query that reaches the objects playing one role of an association. It joins
 * on the link class's stored reference instead of going through a link table, and it refuses
 * associations that are not stored this way. The single queried class comes from the role's valid
 * class, and the join condition compares the other role against the given source id.
 */
package wt.query;

import org.apache.log4j.Logger;

import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pds.ForeignKeyPersistableItemBuilder;
import wt.pds.InvalidAssociationException;
import wt.pds.SourceIdJoinCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ForeignKeyOptimizedNavigateSpec extends NavigateSpec {
    private static final Logger LOGGER = LogR.getLogger("wt.query");

    /**
     * This constructor does no setup, so the spec has no classes or conditions until they are
     * added.
     */
    public ForeignKeyOptimizedNavigateSpec() throws WTException {}

    public ForeignKeyOptimizedNavigateSpec(Class linkClass,
                                           String roleName,
                                           Object sourceBid,
                                           boolean buildersAreNoOps)
            throws WTException, WTPropertyVetoException {
        LinkInfo linkInfo = WTIntrospector.getLinkInfo(linkClass);
        RoleDescriptor roleDescriptor = linkInfo.getRole(roleName);
        // The value stays null when the role is unknown; the check below tests roleDescriptor
        // first, so equals is never called on null.
        String otherRoleName = roleDescriptor == null ? null : roleDescriptor.getOtherRole().getName();

        // The constructor rejects an unknown role, a link stored in its own table, and a link
        // whose reference is not held by the other role. The error is logged with these values
        // before it is thrown.
        if (roleDescriptor == null || linkInfo.isLinkTable() || !otherRoleName.equals(linkInfo.getReferenceName())) {
            InvalidAssociationException iae = new InvalidAssociationException(linkClass, roleName);
            LOGGER.error("ForeignKeyOptimizedNavigateSpec(): linkTable="
                                 + linkInfo.isLinkTable() + " referenceName="
                                 + linkInfo.getReferenceName() + " otherRoleName="
                                 + otherRoleName + " roleDescriptor="
                                 + roleDescriptor, iae);
            throw iae;
        }

        Class businessClass = roleDescriptor.getValidClassInfo().getBusinessClass();

        // The queried class sits at index 0, which both the join condition and setSelect refer to.
        initialize(new Class[]{businessClass}, null);

        SourceIdJoinCondition condition = new SourceIdJoinCondition(0, otherRoleName, sourceBid);

        condition.setFixedLinkClass(linkClass);
        appendCondition(condition);

        setSelect(0, true);

        // When builders are no-ops, no ForeignKeyPersistableItemBuilder is appended, but class 0
        // is still selected.
        if (!buildersAreNoOps) {
            appendSelect(new ForeignKeyPersistableItemBuilder(0, linkClass));
        }
    }
}
