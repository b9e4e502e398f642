/*
 * Models group membership as a binary link whose role A is the group and role B the member. The
 * typed getters and setters go through the generic role accessors of ObjectToObjectLink.
 * newMembershipLink builds a link with both ends in one call.
 */
package wt.org;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Link between a WTGroup (role A) and one of its members (role B), a user or another group.
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
		roleA = @GeneratedRole(name = MembershipLink.GROUP_ROLE, type = WTGroup.class),
		roleB = @GeneratedRole(name = MembershipLink.MEMBER_ROLE, type = WTPrincipal.class))
public class MembershipLink extends ObjectToObjectLink
{
	static final long serialVersionUID = 1;

	/**
	 * These names are given to the generated roles in the class annotation, so changing one
	 * renames the role there too.
	 */
	public static final String GROUP_ROLE = "group";
	public static final String MEMBER_ROLE = "member";

	public WTGroup getGroup()
	{
		// A ClassCastException follows if role A holds anything other than a WTGroup.
		return (WTGroup) getRoleAObject();
	}

	public void setGroup(WTGroup group) throws WTPropertyVetoException
	{
		setRoleAObject(group);
	}

	public WTPrincipal getMember()
	{
		return (WTPrincipal) getRoleBObject();
	}

	public void setMember(WTPrincipal member) throws WTPropertyVetoException
	{
		setRoleBObject(member);
	}

	public static MembershipLink newMembershipLink(WTGroup group, WTPrincipal member) throws WTException
	{
		MembershipLink link = new MembershipLink();
		// initialize receives both ends, so the returned link already carries its group and its
		// member.
		link.initialize(group, member);
		return link;
	}
}
