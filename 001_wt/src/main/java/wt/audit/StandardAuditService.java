package wt.audit;

import java.io.Serializable;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionUserAuditEvent;
import wt.util.WTException;

/**
 * The audit service, as far as license usage goes: it records the users who log in (the session
 * login audit events), by day, and reports how many distinct users logged in on each day of a
 * period. The records are kept in the memory of this server, from its start.
 */
public class StandardAuditService extends StandardManager implements Serializable {

    static final long serialVersionUID = 1L;
    private static final String CLASSNAME = StandardAuditService.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /** The kind of usage asked of getOrganizationOrLicenseUsage: users by day, for the whole site. */
    public static final int LICENSE_USAGE_BY_DAY = 3;

    /**
     * Static: shared by every instance in this VM and lost on restart. Each day's set holds a user
     * name once.
     */
    private static final Map<LocalDate, Set<String>> loginsByDay = new ConcurrentHashMap<LocalDate, Set<String>>();

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardAuditService newStandardAuditService() throws WTException {
        StandardAuditService instance = new StandardAuditService();
        instance.initialize();
        return instance;
    }

    @Override
    protected synchronized void performStartupProcess() throws ManagerException {
        // Only LOGIN events are counted, and a login without a principal reference is skipped.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableEvent(Object arg) throws WTException {
                SessionUserAuditEvent event = (SessionUserAuditEvent) arg;
                if (event.getPrincipalReference() != null) {
                    recordLogin(event.getPrincipalReference().getName(), event.getTime());
                }
            }
        }, SessionUserAuditEvent.generateEventKey(SessionUserAuditEvent.LOGIN));
    }

    /** Records a login of the user at the time. */
    public static void recordLogin(String userName, long time) {
        // The day is taken in the server's default time zone, so one instant may fall on different
        // days on servers in different zones.
        LocalDate day = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate();
        // A concurrent set per day lets logins on many threads add names without losing any. A
        // second login of the same user on the same day adds nothing.
        loginsByDay.computeIfAbsent(day, d -> ConcurrentHashMap.newKeySet()).add(userName);
        if (logger.isTraceEnabled()) {
            logger.trace("Login of " + userName + " recorded for " + day);
        }
    }

    /**
     * The license usage of each day from the start (inclusive) to the end (exclusive): one
     * LicenseUsageInfo per day with the number of distinct users who logged in.
     *
     * @param usageType    the kind of usage; LICENSE_USAGE_BY_DAY is the one kept
     * @param organization the organization to report on, null for the whole site
     * @param byGroup      whether to split the counts by license group
     */
    public Vector getOrganizationOrLicenseUsage(int usageType, Timestamp start, Timestamp end, String organization,
            boolean byGroup) throws WTException {
        // Any other kind, an organization, or a split by group is refused with WTException.
        if (usageType != LICENSE_USAGE_BY_DAY || organization != null || byGroup) {
            throw new WTException("Only the site license usage by day is recorded");
        }
        Vector usage = new Vector();
        ZoneId zone = ZoneId.systemDefault();
        // The end day is excluded. A start on Monday at 10:00 and an end on Wednesday at 09:00
        // give Monday and Tuesday. Start and end on the same day give an empty Vector.
        LocalDate last = end.toInstant().atZone(zone).toLocalDate();
        for (LocalDate day = start.toInstant().atZone(zone).toLocalDate(); day.isBefore(last); day = day.plusDays(1)) {
            Set<String> users = loginsByDay.get(day);
            // Days without logins are reported with zero users.
            usage.addElement(new LicenseUsageInfo(Date.from(day.atStartOfDay(zone).toInstant()), (users == null) ? 0 : users.size()));
        }
        return usage;
    }
}
