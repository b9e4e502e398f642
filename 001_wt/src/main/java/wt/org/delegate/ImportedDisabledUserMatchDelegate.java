/*
 * Finds the stored user that matches an incoming user principal, which may carry a disabled-user
 * name. The match method strips the disabled prefix from the name and builds name, e-mail,
 * full-name and last-name criteria. It passes these to findPersistedUsers and scans the results,
 * returning the only hit or the first REPLICATED one among several. A null, non-user or
 * blank-named input yields null.
 */
package wt.org.delegate;

import java.util.Enumeration;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.PrincipalStatus;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;

public class ImportedDisabledUserMatchDelegate implements PrincipalMatchDelegate {
    /* Resources */
    private static final String RESOURCE = "wt.org.orgResource" ;
    private static final String BLANK_STR = "" ;
    
    /* Local properties */
    private static final Logger logger = LogR.getLogger(ImportedDisabledUserMatchDelegate.class.getName());

    @Override
    public WTPrincipal match(WTPrincipal pTarget) throws WTException {
        // Start trace
        if (logger.isDebugEnabled()) {
            logger.debug("ENTER -> ImportedDisabledUserMatchDelegate.match");
        }

        WTPrincipal bResult = null;
        WTUser wtUser = null;

        // Check input
        if (pTarget != null && pTarget instanceof WTUser) {
            // All criteria are read from the copy returned by cloneAsInflated, not from pTarget
            // itself.
            wtUser = (WTUser) pTarget.cloneAsInflated();

            // Print original principal
            if (logger.isDebugEnabled()) {
                logger.debug("Input principal is <"
                        + (wtUser != null ? wtUser.toString() : "null") + ">");
            }

            // Define query criteria
            String nameCriteria = wtUser.getName();
            
            // Checks whether nameCriteria is null or blank
            if (nameCriteria == null || (nameCriteria.trim()).isEmpty()) {
            	// A null or whitespace-only name returns before any query runs and before the exit
            	// trace is logged.
            	return null;
            }
            
            // Names holding the WTUser class name are cut to the text after the first occurrence
            // of the last character of DISABLED_USER_PATTERN. If that character is absent, indexOf
            // gives -1, so the substring starts at 0 and the name is kept whole.
            if (nameCriteria != null && nameCriteria.contains(WTUser.class.getName())) {
                // Get rid of the disabled user pattern
                nameCriteria = nameCriteria.substring(nameCriteria
                        .indexOf(OrganizationServicesHelper.DISABLED_USER_PATTERN
                                .substring(OrganizationServicesHelper.DISABLED_USER_PATTERN
                                        .length() - 1)) + 1);
            }

            bResult = null;

            String[] username = { nameCriteria };
            String emailCriteria;
            String fullNameCriteria;
            String lastCriteria;
            // Remove the localized resource text from the full name criteria
            fullNameCriteria = wtUser.getFullName();
            // Missing or blank criteria are replaced by the placeholder string rather than passed
            // on as null or empty; the same holds for last name and e-mail below.
            if (fullNameCriteria == null || fullNameCriteria.trim().isEmpty()) {
                fullNameCriteria = "QUERY_CRITERIA_BLANK_VALUE";
            }
            // The placeholder substitution runs first. Then every occurrence of resource entry 21,
            // formatted with an empty argument in the session locale, is removed from the full
            // name.
            fullNameCriteria = fullNameCriteria.replace(WTMessage
                    .getLocalizedMessage(
                            RESOURCE,
                            "21",
                            new Object[] { BLANK_STR }, SessionHelper
                                    .getLocale()), BLANK_STR);
            lastCriteria = wtUser.getLast();
            if (lastCriteria == null || lastCriteria.trim().isEmpty()) {
                lastCriteria = "QUERY_CRITERIA_BLANK_VALUE";
            }
            emailCriteria = wtUser.getEMail();
            if (emailCriteria == null || emailCriteria.trim().isEmpty()) {
                emailCriteria = "QUERY_CRITERIA_BLANK_VALUE";
            }

            // Print new query spec
            if (logger.isDebugEnabled()) {
                logger.debug("Updated querySpec is <"
                        + (wtUser != null ? wtUser.toString() : "null") + ">");
            }
            Enumeration enumeration = OrganizationServicesHelper.manager
                    .findPersistedUsers(username, emailCriteria,
                            fullNameCriteria, lastCriteria, null, null,
                            Boolean.TRUE);

            boolean iterate = false;
            while (enumeration.hasMoreElements()) {
                WTUser localResult = (WTUser) enumeration.nextElement();

                // iterate latches: it becomes true as soon as a next element exists and then stays
                // true. With one hit it stays false and that user is taken. With hits A, B, C it
                // is true from A on, so even C, the last, is taken only if its status is
                // REPLICATED; with no REPLICATED hit, bResult stays null.
                iterate = iterate ? iterate : enumeration.hasMoreElements();

                if (logger.isDebugEnabled()) {
                    logger.debug("Local result is <"
                            + (localResult != null ? localResult.toString()
                                    : "null") + ">");
                }

                // Take a sole match, or the first replicated one among several
                if (!iterate || localResult != null
                        && PrincipalStatus.REPLICATED
                                .equals(localResult.getStatus())) {
                    bResult = localResult;
                    break;
                }
            }

            // Print resulting object
            if (logger.isDebugEnabled()) {
                logger.debug("Resulting principal is <"
                        + (bResult != null ? bResult.toString() : "null") + ">");
            }

            // Stop trace
            if (logger.isDebugEnabled()) {
                logger.debug("EXIT <- ImportedDisabledUserMatchDelegate.match");
            }
            return bResult;
        }

        // Reached when pTarget is null or not a WTUser.
        if (logger.isDebugEnabled()) {
            logger.debug("Input principal is null");
        }
        return null;

    }
}
