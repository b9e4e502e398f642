package com.ptc.core.meta.type.mgmt.server.impl.association;

import com.ptc.core.meta.common.TypeIdentifier;
import java.util.Collection;
import java.util.List;
import wt.inf.container.WTContainer;
import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * Answers which association constraints are defined and which role B types they allow.
 */
@RemoteInterface
public interface AssociationConstraintService {

    /** The stored constraints whose link type is linkType. */
    public List<AssociationConstraintItem> getAssociationConstraintItemsByLinkType(TypeIdentifier linkType) throws WTException;

    /** The stored constraints for roleAType whose link type descends from baseLinkType. */
    public List<AssociationConstraintItem> getAssociationConstraintsByRoleATypeAndBaseLinkType(TypeIdentifier roleAType,
            TypeIdentifier baseLinkType) throws WTException;

    /**
     * The link type of a stored constraint with the same role A type and base link type as item but
     * another link type, or null if there is none.
     */
    public String getInconsistentLinkTypeForSameRoleATypeAndSameBaseLinkType(AssociationConstraintItem item) throws WTException;

    /** As above, comparing item with the given constraints instead of the stored ones. */
    public String getInconsistentLinkTypeForSameRoleATypeAndSameBaseLinkType(AssociationConstraintItem item, Collection others)
            throws WTException;

    /** The role B types that links of linkType may join to objects of roleAType. */
    public List<TypeIdentifier> getValidRoleBTypes(TypeIdentifier roleAType, TypeIdentifier linkType, boolean includeSoftTypes)
            throws WTException;

    /** As above, for the given container. */
    public List<TypeIdentifier> getValidRoleBTypes(TypeIdentifier roleAType, TypeIdentifier linkType, WTContainer container,
            boolean includeSoftTypes) throws WTException;
}
