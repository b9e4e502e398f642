package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.AssociationTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;

/**
 * An association from instances of a context type to the instances of a data type that a query
 * selects: the role filter is the query's condition, in which attribute names of either side
 * stand for their values. As a type identifier it is the data type, so the attributes of the
 * associated instances are named in it.
 */
public class QueryBasedAssociationTypeIdentifier extends WCTypeIdentifier implements AssociationTypeIdentifier {
    private static final long serialVersionUID = 1;

    private final String roleFilter;
    private final TypeIdentifier dataType;
    private final TypeIdentifier context;
    private final String roleName;

    public QueryBasedAssociationTypeIdentifier(String roleFilter, TypeIdentifier dataType, TypeIdentifier context, String roleName) {
        // As a type it is the data type, so getTypename and isDescendedFrom answer for the data
        // type.
        super(dataType.getTypename());
        this.roleFilter = roleFilter;
        this.dataType = dataType;
        this.context = context;
        this.roleName = roleName;
    }

    public String getRoleFilter() {
        return roleFilter;
    }

    public TypeIdentifier getDataType() {
        return dataType;
    }

    public TypeIdentifier getContext() {
        return context;
    }

    public String getRoleName() {
        return roleName;
    }

    public boolean equals(Object o) {
        if (!(o instanceof QueryBasedAssociationTypeIdentifier))
            return false;
        QueryBasedAssociationTypeIdentifier other = (QueryBasedAssociationTypeIdentifier) o;
        // roleFilter and dataType must not be null; context and roleName may be, compared through
        // String.valueOf.
        return roleFilter.equals(other.roleFilter) && dataType.equals(other.dataType) && String.valueOf(context).equals(String.valueOf(other.context))
                && String.valueOf(roleName).equals(String.valueOf(other.roleName));
    }

    public int hashCode() {
        // Uses only fields that equals also compares, so equal identifiers hash alike.
        return roleFilter.hashCode() * 31 + dataType.hashCode();
    }

    public String toExternalForm() {
        // With a context "WCTYPE|A~QBA|filter|WCTYPE|B", without one "QBA|filter|WCTYPE|B";
        // toString returns this form too.
        return (context == null ? "" : context.toExternalForm() + "~") + "QBA|" + roleFilter + "|" + dataType.toExternalForm();
    }
}
