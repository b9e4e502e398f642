package wt.option;

import wt.fc.Persistable;

/**
 * An object that an expression refers to by a member id (role B of ExpressionMemberLink).
 */
public interface ExpressionMember extends Persistable {
}
