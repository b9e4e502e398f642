package wt.audit;

import java.util.Date;

/**
 * The license usage of one time frame (a day): the number of distinct users who logged in.
 */
public class LicenseUsageInfo implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    private final Date timeframe;
    private final int users;

    /**
     * users counts distinct user names. timeframe is midnight of the day in the server's default
     * time zone.
     */
    public LicenseUsageInfo(Date timeframe, int users) {
        this.timeframe = timeframe;
        this.users = users;
    }

    /** The start of the time frame (midnight of the day). */
    public Date getTimeframe() {
        return timeframe;
    }

    public int getUsers() {
        return users;
    }
}
