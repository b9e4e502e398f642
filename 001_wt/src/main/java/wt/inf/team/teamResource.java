/*
 * Resource bundle for the team package: each constant is a lookup key, and its annotation gives
 * the label text.
 */
package wt.inf.team;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Labels of the container team package.
 */
@RBUUID("wt.inf.team.teamResource")
public class teamResource extends WTListResourceBundle {

    @RBEntry("Team Members")
    public static final String TEAM_MEMBERS = "teamMembers";
}
