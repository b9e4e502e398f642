/*
 * Counts user accounts in several categories, using WTUser persistence queries and a group
 * membership lookup. lookupUsers runs four steps in a fixed order. It first collects the members
 * of groups matched by a configurable name into excludeUsers and the disabled count, and the
 * registered and disconnected queries then add a name condition built from those names; the
 * deleted query does not use them. Each step catches WTException and logs it, so a failed step
 * leaves its count at the prior value, which is 0 on a new instance.
 */
package wt.phonehome.reports;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.log4j.Logger;

import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTUser;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.TableExpression;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Get the number of users in the system.  <b>All</b> of the types of users are
 * also reported.
 */
public class FindNumberOfUsers {

    private static final Logger logger = LogR.getLogger(FindNumberOfUsers.class.getName());
    private static final String REPORT_REGISTERED_USERS_GROUP_PROPERTY = "wt.org.ReportRegisteredUsers.group";
    private static final String DEACTIVATED_USERS = "Deactivated Users";
    /**
     * This starts empty, so the queries add no name condition when the group lookup finds no
     * members or fails.
     */
    String[] excludeUsers = new String[0];
    private int registeredUsers;
    private int disabledUsers;
    private int deletedUsers;
    private int disconnectedUsers;

    /**
     * 
     * @return the count of disabled users 
     */

    public int getDisabledUsers() {
        return disabledUsers;
    }

    /**
     * 
     * @return count of valid and registered users
     */

    public int getRegisteredUsers() {
        return registeredUsers;
    }

    /**
     * 
     * @return count of deleted users
     */

    public int getDeletedUsers() {
        return deletedUsers;
    }

    /**
     * 
     * @return sum of disabled users and disconnected users
     */
    public int getDeActivatedAndDisconnectedUsers() {
        // For example, 3 disconnected and 5 disabled give 8. disabledUsers here is the member
        // count of the matched groups, not a count of accounts flagged disabled.
        int count = disconnectedUsers + disabledUsers;
        if (logger.isDebugEnabled()) {
            logger.debug("Total count of De-activated and Disconnected Users: " + count);
        }
        return count;
    }

    /**
     * This method is used to look up the users
     */
    public void lookupUsers() {
        // The group step must run first, because it fills excludeUsers, which the two following
        // queries read.
        retrieveCustomGroupMembers();
        retrieveValidUsers();
        retrieveDisconnectedUsers();
        retrieveDeletedUsers();

    }

    /**
     * 
     * @param disabledUsers set the count of disabled users
     */
    public void setDisabledUsers(int disabledUsers) {
        this.disabledUsers = disabledUsers;
    }

    /**
     * 
     * @param registeredUsers set the count of valid and registered users
     */

    public void setRegisteredUsers(int registeredUsers) {
        this.registeredUsers = registeredUsers;
    }

    /**
     * 
     * @param deletedUsers set the count for deleted users
     */

    public void setDeletedUsers(int deletedUsers) {
        this.deletedUsers = deletedUsers;
    }

    /**
     * 
     * @param disconnectedUsers set the count of disconnected users
     */
    public void setDisconnectedUsers(int disconnectedUsers) {
        this.disconnectedUsers = disconnectedUsers;

    }

    /**
     * Retrieves the Exclude User Group if defined, or the Default One if not in wt.properties
     * 
     * @return the Group Name
     */
    private String getGroupName() throws WTException {
        long startTimeGroupName = System.currentTimeMillis();
        // The default is used when the property is missing or only whitespace; otherwise the value
        // is used exactly as stored, since only the emptiness check trims it.
        String groupName = DEACTIVATED_USERS;
        String groupNameProp = null;
        try {
            groupNameProp = WTProperties.getLocalProperties().getProperty(REPORT_REGISTERED_USERS_GROUP_PROPERTY);

        } catch (IOException e) {
            logger.error("An error occurred in the retrieval of the group name. Unable to get local properties.", e);
            // Only the message is carried over into the WTException; the caller,
            // retrieveCustomGroupMembers, catches it and logs it.
            throw new WTException(e.getMessage());
        }
        if (groupNameProp == null || groupNameProp.trim().isEmpty()) {
            logger.info("Custom group name property either missing or empty." + " Using default group name '" + groupName + "' for disabled member lookup.");
        } else {
            groupName = groupNameProp;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Deactivated group name = " + groupName);
            logger.debug("Time required to fetch groupName :" + (System.currentTimeMillis() - startTimeGroupName) + " ms");
        }
        return groupName;
    }

    /*
     * Fetch the count of valid users that are not disabled , not internal (system generated)
     * but exclude from the report the one pre-defined in a group
     */
    private void retrieveValidUsers() {

        try {
            long startTimeRegisteredUsers = System.currentTimeMillis();
            QuerySpec querySpec = new QuerySpec(WTUser.class);
            querySpec.setAdvancedQueryEnabled(true);
            TableExpression[] from = {querySpec.getFromClause().getTableExpressionAt(0)};
            String[] aliases = {querySpec.getFromClause().getAliasAt(0)};

            // Users match when disabled is FALSE and internal is FALSE, plus a name condition
            // built from excludeUsers when that array has entries.
            SearchCondition disableSearch = new SearchCondition(WTUser.class, "disabled", "FALSE");

            querySpec.appendWhere(disableSearch, from, aliases);

            querySpec.appendAnd();
            SearchCondition internalSearch = new SearchCondition(WTUser.class, "internal", "FALSE");
            querySpec.appendWhere(internalSearch, from, aliases);

            if (excludeUsers != null && excludeUsers.length > 0) {
                querySpec.appendAnd();
                SearchCondition jsearch = new SearchCondition(WTUser.class, "name", excludeUsers, true, true);
                querySpec.appendWhere(jsearch, from, aliases);

            }

            QueryResult qr = PersistenceServerHelper.manager.query(querySpec);

            // The count is the number of rows the query returns.
            setRegisteredUsers(qr.size());

            if (logger.isDebugEnabled()) {
                logger.debug("Time spent in fetching Valid Users : " + (System.currentTimeMillis() - startTimeRegisteredUsers) + " ms");
            }
        } catch (WTException e) {
            logger.error("An error occurred in the retrieval of registered users.", e);
        }

    }

    /*
     * The Deactivated users
     */
    private void retrieveCustomGroupMembers() {
        Enumeration like;
        int userCount = 0;
        try {
            // Null arrays are passed for both provider arguments, and the result is used only to
            // scope the group search below.
            DirectoryContextProvider dcp = OrganizationServicesHelper.manager.newDirectoryContextProvider((String[])null, (String[])null);
            String groupName = getGroupName();
            long startTimeLikeGroups = System.currentTimeMillis();
            // findLikeGroups can return several groups, and the members of each one are counted.
            like = OrganizationServicesHelper.manager.findLikeGroups(groupName, dcp);
            if (logger.isDebugEnabled()) {
                logger.debug("Time spent in fetching Like Groups : " + (System.currentTimeMillis() - startTimeLikeGroups) + " ms");
            }
            long startTimeDeactiveUsers = System.currentTimeMillis();
            ArrayList tempList = new ArrayList();
            while (like.hasMoreElements()) {
                WTGroup wtGroup = (WTGroup)like.nextElement();
                Enumeration members = OrganizationServicesHelper.manager.members(wtGroup, true);

                while (members.hasMoreElements()) {
                    WTUser user = (WTUser)members.nextElement();
                    tempList.add(user.getName());
                    // This adds one per member. A user found in two matched groups is counted
                    // twice and appears twice in excludeUsers.
                    userCount = ++userCount;
                }
                // The excluded names gather the members of every matched group processed so far.
                excludeUsers = (String[])tempList.toArray(new String[0]);
                if (logger.isDebugEnabled()) {
                    logger.debug("Count of excluded users :" + excludeUsers.length);
                    logger.debug("Count of Disabled Users : " + userCount);
                }
                // The count is stored after each group, so its final value is the total over all
                // matched groups. When no group matches, setDisabledUsers is never called and the
                // previous count stays.
                setDisabledUsers(userCount);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Time spent in fetching Disabled(Deactivated) Users : " + (System.currentTimeMillis() - startTimeDeactiveUsers) + " ms");
            }

        } catch (WTException e) {
            logger.error("An error occurred in the retrieval of deactive users.", e);
        }

    }

    private void retrieveDisconnectedUsers() {
        try {
            long startTimeDisconnectedUsers = System.currentTimeMillis();

            QuerySpec querySpec = new QuerySpec(WTUser.class);
            querySpec.setAdvancedQueryEnabled(true);
            TableExpression[] from = {querySpec.getFromClause().getTableExpressionAt(0)};
            String[] aliases = {querySpec.getFromClause().getAliasAt(0)};
            // Users match when repairNeeded is TRUE and disabled is FALSE, plus the same
            // excludeUsers name condition. Unlike the registered query, there is no internal
            // filter here.
            SearchCondition repairSearch = new SearchCondition(WTUser.class, "repairNeeded", "TRUE");
            querySpec.appendWhere(repairSearch, from, aliases);
            querySpec.appendAnd();
            SearchCondition disableSearch = new SearchCondition(WTUser.class, "disabled", "FALSE");
            querySpec.appendWhere(disableSearch, from, aliases);
            if (excludeUsers != null && excludeUsers.length > 0) {
                querySpec.appendAnd();
                SearchCondition jsearch = new SearchCondition(WTUser.class, "name", excludeUsers, true, true);
                querySpec.appendWhere(jsearch, from, aliases);

            }

            QueryResult qr = PersistenceServerHelper.manager.query(querySpec);
            setDisconnectedUsers(qr.size());
            if (logger.isDebugEnabled()) {
                logger.debug("Count of De-activated users : " + qr.size());
                logger.debug("Time spent in fetching Disconnected Users : " + (System.currentTimeMillis() - startTimeDisconnectedUsers) + " ms");
            }
        } catch (WTException e) {
            // Unlike the other steps, this one logs the failure without the exception.
            logger.error("An error occurred in retrieval of Disconnected users");
        }
    }

    private void retrieveDeletedUsers() {
        try {
            long startTimeDeletedUsers = System.currentTimeMillis();

            QuerySpec querySpec = new QuerySpec(WTUser.class);
            querySpec.setAdvancedQueryEnabled(true);
            TableExpression[] from = {querySpec.getFromClause().getTableExpressionAt(0)};
            String[] aliases = {querySpec.getFromClause().getAliasAt(0)};
            // Users match when disabled is TRUE and internal is FALSE; excludeUsers plays no part
            // in this count.
            SearchCondition disableSearch = new SearchCondition(WTUser.class, "disabled", "TRUE");
            querySpec.appendWhere(disableSearch, from, aliases);
            querySpec.appendAnd();
            SearchCondition internalSearch = new SearchCondition(WTUser.class, "internal", "FALSE");
            querySpec.appendWhere(internalSearch, from, aliases);
            QueryResult qr = PersistenceServerHelper.manager.query(querySpec);
            if (logger.isDebugEnabled()) {
                logger.debug("Count of Deleted Users :" + qr.size());
            }
            setDeletedUsers(qr.size());
            if (logger.isDebugEnabled()) {
                logger.debug("Time spent in fetching Deleted Users : " + (System.currentTimeMillis() - startTimeDeletedUsers) + " ms");
            }
        } catch (WTException e) {
            logger.error("An error occurred in the retrieval of deletedUsers users.", e);
        }
    }

}
