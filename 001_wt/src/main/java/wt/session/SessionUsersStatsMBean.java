package wt.session;

import wt.jmx.core.mbeans.SelfEmailingMBean;

/**
 * Interface for MBean SessionUsersStats. MBean provides basic information
 * on currently logged in users by exposing MBean attribute "ActiveUsers"
 * and "ActiveUserCount".
 * <p>
 * <b>Supported API: </b>false
 * <p>
 * <b>Extendable: </b>false
 * 
 * @see SessionUsersStats
 */
public interface SessionUsersStatsMBean extends SelfEmailingMBean {
    
    
    /**
     * Returns sorted list of active users. Generally used in conjunction 
     * with {@link #getActiveUserCount()}
     * @return Active user names
     */
    String[] getActiveUsers () throws Exception;

    /**
     * Returns number of active users.
     * This is simply a convenience method providing length of {@link #getActiveUsers()}.
     * @return Number of users
     */
    int getActiveUserCount() throws Exception;

    /**
     * Returns number of total active users across all nodes.
     * This is simply a convenience method providing length of {@link #getTotalActiveUsers()}.
     * @return Number of users
     */
    int getTotalActiveUserCount() throws Exception;

    /**
     * Returns sorted list of total active users. Generally used in conjunction
     * with {@link #getTotalActiveUserCount()}
     * @return Active user names
     */
    String[] getTotalActiveUsers () throws Exception;


    /**
     * Returns number of non-disabled user accounts in the system.
     * The method runs a database query.
     * @return Number of users
     */
    int getUserAccountCount() throws Exception;
}
