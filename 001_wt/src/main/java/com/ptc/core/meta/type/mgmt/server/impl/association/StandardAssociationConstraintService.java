/*
 * Answers association-constraint questions by querying stored AssociationConstraintItems on a
 * single column through find, then filtering the results in memory. The role-A and base-link
 * lookups compare external forms exactly, while getValidRoleBTypes accepts any role A type
 * descended from a constraint's role A. The container overload of getValidRoleBTypes ignores its
 * container and delegates to the plain overload.
 */
package com.ptc.core.meta.type.mgmt.server.impl.association;

import com.ptc.core.meta.common.TypeIdentifier;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainer;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;

/**
 * The standard association constraint service: reads the stored constraints. Constraints are
 * site wide, so the container does not narrow them.
 */
public class StandardAssociationConstraintService extends StandardManager implements AssociationConstraintService, Serializable {
    static final long serialVersionUID = 1;
    private static final String CLASSNAME = StandardAssociationConstraintService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Calls initialize before returning, so callers should obtain instances here rather than
     * through the bare constructor.
     */
    public static StandardAssociationConstraintService newStandardAssociationConstraintService() throws WTException {
        StandardAssociationConstraintService instance = new StandardAssociationConstraintService();
        instance.initialize();
        return instance;
    }

    /**
     * Selects every stored item whose column equals value exactly. The index 0 ties the condition
     * to the first and only class in the QuerySpec. No match yields an empty list, not null.
     */
    private List<AssociationConstraintItem> find(String column, String value) throws WTException {
        QuerySpec qs = new QuerySpec(AssociationConstraintItem.class);
        qs.appendWhere(new SearchCondition(AssociationConstraintItem.class, column, SearchCondition.EQUAL, value), new int[] { 0 });
        QueryResult qr = PersistenceHelper.manager.find(qs);
        List<AssociationConstraintItem> items = new ArrayList<AssociationConstraintItem>();
        while (qr.hasMoreElements())
            items.add((AssociationConstraintItem) qr.nextElement());
        return items;
    }

    /**
     * Only items whose link type matches exactly are returned; constraints stored for subtypes of
     * linkType are not included.
     */
    public List<AssociationConstraintItem> getAssociationConstraintItemsByLinkType(TypeIdentifier linkType) throws WTException {
        return find("linkType", linkType.toExternalForm());
    }

    /**
     * The query narrows by base link type, and the role A test is done in memory. That test
     * requires an equal external form, so a constraint stored for a super type of roleAType is not
     * returned.
     */
    public List<AssociationConstraintItem> getAssociationConstraintsByRoleATypeAndBaseLinkType(TypeIdentifier roleAType,
            TypeIdentifier baseLinkType) throws WTException {
        List<AssociationConstraintItem> items = new ArrayList<AssociationConstraintItem>();
        for (AssociationConstraintItem item : find("link_baseType", baseLinkType.toExternalForm()))
            if (roleAType.toExternalForm().equals(item.getRoleATypeIdentifier().toExternalForm()))
                items.add(item);
        return items;
    }

    public String getInconsistentLinkTypeForSameRoleATypeAndSameBaseLinkType(AssociationConstraintItem item) throws WTException {
        // A stored copy of item has the same link type, so it never becomes the result.
        return getInconsistentLinkTypeForSameRoleATypeAndSameBaseLinkType(item, find("link_baseType", item.getLink_baseType()));
    }

    /**
     * Returns the first entry in others, in collection order, that shares item's base link type
     * and role A but has a different link type. For example, if item has role A "A" and link type
     * L1, an entry with the same base, role A "A" and link type L2 returns L2's external form.
     * Every element must be an AssociationConstraintItem, or the cast fails.
     */
    public String getInconsistentLinkTypeForSameRoleATypeAndSameBaseLinkType(AssociationConstraintItem item, Collection others)
            throws WTException {
        String roleA = item.getRoleATypeIdentifier().toExternalForm();
        String link = item.getLinkTypeIdentifier().toExternalForm();
        for (Object o : others) {
            AssociationConstraintItem other = (AssociationConstraintItem) o;
            // Only the very same object is skipped; an equal but separate copy passes through and
            // matches the link type, so it causes no return.
            if (other == item || !item.getLink_baseType().equals(other.getLink_baseType())
                    || !roleA.equals(other.getRoleATypeIdentifier().toExternalForm()))
                continue;
            String otherLink = other.getLinkTypeIdentifier().toExternalForm();
            if (!link.equals(otherLink))
                return otherLink;
        }
        return null;
    }

    public List<TypeIdentifier> getValidRoleBTypes(TypeIdentifier roleAType, TypeIdentifier linkType, boolean includeSoftTypes)
            throws WTException {
        List<TypeIdentifier> types = new ArrayList<TypeIdentifier>();
        for (AssociationConstraintItem item : getAssociationConstraintItemsByLinkType(linkType)) {
            // A constraint applies when the given role A is its role A type or a descendant of it.
            if (!roleAType.isDescendedFrom(item.getRoleATypeIdentifier()))
                continue;
            TypeIdentifier roleB = item.getRoleBTypeIdentifier();
            // A role B type counts as modeled when it equals the type of its own class. For a
            // subtype of class C, the base type is C, the forms differ, and the type is kept only
            // when includeSoftTypes is true.
            boolean modeled = roleB.toExternalForm().equals(AssociationConstraintHelper.getBaseTypeIdentifier(roleB).toExternalForm());
            // The contains check drops duplicates, and the result keeps the order of the query.
            if ((includeSoftTypes || modeled) && !types.contains(roleB))
                types.add(roleB);
        }
        return types;
    }

    public List<TypeIdentifier> getValidRoleBTypes(TypeIdentifier roleAType, TypeIdentifier linkType, WTContainer container,
            boolean includeSoftTypes) throws WTException {
        return getValidRoleBTypes(roleAType, linkType, includeSoftTypes);
    }
}
