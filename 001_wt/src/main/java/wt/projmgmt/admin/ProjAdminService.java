package wt.projmgmt.admin;

import java.util.TimeZone;

import wt.util.WTException;

/**
 * The project administration service.
 */
public interface ProjAdminService {

    /** The time zone of the server, in which project dates are computed. */
    TimeZone getServerTimeZone() throws WTException;
}
