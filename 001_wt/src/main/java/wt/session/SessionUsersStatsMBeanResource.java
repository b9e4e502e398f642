/*
 * Supplies the description texts for the SessionUsersStats MBean as a list resource bundle, keyed
 * by the MBean interface name or by one of its getter names plus a descr suffix.
 */
package wt.session;

import java.util.ListResourceBundle;

/**
* @exclude
**/
public class SessionUsersStatsMBeanResource extends ListResourceBundle {
    @Override
    public Object[][] getContents() {
        return contents;       
    }


    /**
     * ListResourceBundle finds a value only by an exact key match, so each key must be spelled as
     * callers request it.
     */
    static final Object[][] contents = 
    {
      {"SessionUsersStatsMBean__descr", "Provides basic information on currently active users."},
      {"getActiveUserCount__descr", "Count of active users on this node"},
      {"getActiveUsers__descr", "List of active users on this node"},
      {"getTotalActiveUserCount__descr", "Count of total active users across all nodes"},
      {"getTotalActiveUsers__descr", "List of active users across all nodes"},
      {"getUserAccountCount__descr", "Count of non-disabled users accounts in the system"}
    };
}
