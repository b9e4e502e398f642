/*
 * Provides static server-side helpers for the organization service. It copies name fields onto
 * users and splits full names into prefix, first, middle, last and suffix parts, using
 * comma-separated prefix and suffix lists from UserPrefixAndSuffix. It promotes an internal user
 * inside a transaction under an administrator session, and it logs detail for ambiguous-principal,
 * uniqueness and repair failures. It converts between `*` and SQL `%` wildcards, normalizes DNs
 * for comparison and escapes query criteria. The service handle and loggers are set once at class
 * load, and per-service attribute lists are cached in a static table that later calls reuse.
 */
package wt.org;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministeredHelper;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.DirectoryHelperSvr;
import wt.introspection.ClassInfo;
import wt.lifecycle.LifeCycleServerHelper;
import wt.log4j.LogR;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * This class contains OrganizationService's helper methods.
 **/

public class OrganizationServicesServerHelper {

    /**
     * Looked up once at class load and used by promoteInternalUser to fix the UFID of a user being
     * activated.
     */
    private static final OrganizationServicesManager orgService;

    private static final Logger logger;
    private static final Logger infoLogger;

    static {
        try {
            // Any failure in this block, including the service lookup, aborts class
            // initialization, so no helper in the class is usable afterwards.
            orgService = (OrganizationServicesManager) ServiceFactory.getService(
                    OrganizationServicesManager.class);

            logger = LogR.getLogger(OrganizationServicesServerHelper.class.getName());
            // Fetched under the same class name as logger; its level is forced to INFO so the
            // exception-detail messages written through it are emitted at that level.
            infoLogger = LogR.getLogger(OrganizationServicesServerHelper.class.getName());
            infoLogger.setLevel(Level.INFO);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected static final String CLASSNAME =
            OrganizationServicesServerHelper.class.getName();

    /**
     * Two-level cache from service name to a Hashtable that maps a principal Class to the HashSet
     * of its attribute names; it is filled lazily by getAttributeList and entries are never
     * removed here.
     */
    private static Hashtable serviceAttributeLists = new Hashtable(2);

    /**
     * Overwrites name, full name, surname and e-mail on userToPersist with the values from
     * principalToRepair, stamps the current time as last sync, and returns the same userToPersist
     * instance; a property veto is rethrown as WTException.
     */
    protected static WTUser syncUserPersistedNameFields(WTUser userToPersist, WTUser principalToRepair)
            throws WTException {
        try {
            userToPersist.setName(principalToRepair.getName());
            userToPersist.setFullName(principalToRepair.getFullName());
            userToPersist.setLast(principalToRepair.getSurname());
            userToPersist.setEMail(principalToRepair.getEMail());
            userToPersist.setLastSyncTime(new Date(System.currentTimeMillis()));
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        return userToPersist;
    }

    protected static WTUser setUsersPersistedNameFields(WTUser user)
            throws WTException {
        // Same as the two-argument form with the sync time always updated.
        return setUsersPersistedNameFields(user, true);
    }

    /**
     * For users stored in LDAP, the persisted surname is taken from the "sn" attribute, falling
     * back to "last". Other users only get the sync time, and only when syncTimeChange is true.
     */
    protected static WTUser setUsersPersistedNameFields(WTUser user, boolean syncTimeChange)
            throws WTException {
        try {
            if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(user)) {
                String surname = (String) user.getAttributes().getSingleValue(
                        "sn");
                // A missing or all-blank "sn" such as "  " falls back to "last"; if both are
                // absent, the surname is set to null.
                if ((surname == null) || surname.trim().isEmpty()) {
                    surname = (String) user.getAttributes().getSingleValue(
                            "last");
                }
                user.setLast(surname);
            }
            if (syncTimeChange) {
                user.setLastSyncTime(new Date(System.currentTimeMillis()));
            }
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
        return user;
    }

    private static final String ALL_UNICODE_SPACES_REGEX = "\\p{Zs}";
    private static final String UNICODE_ASCII_SPACE = " "; // Unicode 0x20

    /**
     * Returns a map with some of the keys "prefix", "first", "middle", "last" and "suffix". For
     * example, "Smith, John A Jr" gives last Smith, first John, middle A, and suffix Jr when Jr is
     * in the configured suffix list. fullName must not be null, because a null value reaches trim.
     */
    public static HashMap<String, String> parseFullName(String fullName) {
        HashMap<String, String> result = null;
        fullName = convertUnicodeSpaces(fullName); // convert unicode spaces to ascii
        fullName = fullName.trim();
        // The comma must sit after position zero, so ", John" is parsed as first-middle-last, not
        // as an empty surname.
        if (fullName.indexOf(",") > 0) {
            result = parseFullNameInLastFirstMiddleFormat(fullName);
        } else {
            result = parseFullNameInFirstMiddleLastFormat(fullName);
        }
        return result;
    }

    /**
     * Retrieves the surname from a full name string, given either as "lastname, ..." or as
     * "... lastname suffix" with an optional suffix.
     *
     * @param fullName
     *            full name string
     * @return surname
     **/

    public static String getSurNameFromFullName(String fullName) {
        // Unicode space separators are turned into ASCII spaces first, so the space searches below
        // also see them.
        String result = null;
        String strFullName = convertUnicodeSpaces(fullName); // convert unicode spaces to ascii
        strFullName = strFullName.trim();
        if (strFullName.indexOf(",") > 0) // format is "lastname, ..."
        {
            // Only text before the first comma counts, so "Smith, Jr., John" gives "Smith".
            result = strFullName.substring(0, strFullName.indexOf(","));
            result = result.trim();
        } else { // format is "... lastname suffix", suffix is optional
            result = strFullName;
            // With no space at all, the whole trimmed string is returned as the surname, and ""
            // gives "".
            int index = result.lastIndexOf(' ');
            if (index != -1) // first level surname
            {
                result = result.substring(index + 1);
                result = result.trim();
                // get suffix list
                String strSurfixList = getSuffixList();
                StringTokenizer st = new StringTokenizer(strSurfixList, ",");
                String nextToken = null;
                boolean suffixFound = false;
                while (st.hasMoreTokens()) {
                    nextToken = st.nextToken();
                    nextToken = nextToken.trim();
                    // Both conditions together amount to exact, case-sensitive equality with the
                    // trimmed token, unlike validateSuffix, which ignores case.
                    if ((result.indexOf(nextToken) >= 0) && (result.length() == nextToken.length())) {
                        suffixFound = true;
                        break; // have found the suffix token
                    }
                }
                if (suffixFound) // format is "... surname suffix"
                {
                    // Example: for "John Smith Jr" with Jr listed, the last "Jr" is found at
                    // position 11, the text before it is "John Smith", and its last word "Smith"
                    // is returned. For "Smith Jr" no space remains, so "Smith" is returned whole.
                    index = strFullName.lastIndexOf(result);
                    if (index != -1) // second level surname
                    {
                        result = strFullName.substring(0, index);
                        result = result.trim();
                        index = result.lastIndexOf(' ');
                        if (index != -1) // third level surname
                        {
                            result = result.substring(index + 1);
                            result = result.trim();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Called only when a comma sits after position zero. Everything before the first comma is the
     * surname, and any later commas stay inside the tokens of the remainder.
     */
    private static HashMap<String, String> parseFullNameInLastFirstMiddleFormat(String strFN) {
        HashMap<String, String> hmNames = new HashMap<String, String>();
        int index = strFN.indexOf(",");
        String strLast = strFN.substring(0, index);
        strLast = strLast.trim();
        hmNames.put("last", strLast);
        String strFirstMiddle = strFN.substring(index + 1, strFN.length());
        strFirstMiddle = strFirstMiddle.trim();
        // Example: "Smith, Dr John Paul Jr" yields the parts [Dr, John, Paul, Jr].
        List<String> lFMNames = (List<String>) getFullNameParts(strFirstMiddle);
        int sz = lFMNames.size();
        // Input such as "Smith," produces a map holding only "last".
        if (sz == 0)
            return hmNames; // nothing left to do

        // 3. check suffix in LastFirstMiddle format
        String strParseSuffix = lFMNames.get(sz - 1);
        int startIndex = 0;
        int endIndex = sz;
        // Only the final token is tested as a suffix; when it matches, it is excluded from the
        // first/middle range by lowering endIndex.
        if (validateSuffix(strParseSuffix)) {
            hmNames.put("suffix", strParseSuffix);
            endIndex = sz - 1;
        }
        // 4. process first and middle names
        return getFirstAndMiddleNames(lFMNames, startIndex, endIndex, hmNames);
    }

    /**
     * Example: "Mr John Q Public III", with Mr and III listed, gives suffix III, last Public,
     * prefix Mr, first John and middle Q.
     */
    private static HashMap<String, String> parseFullNameInFirstMiddleLastFormat(String strFullName) {
        HashMap<String, String> hmNames = new HashMap<String, String>();
        // 1. tokenize the full name string
        List<String> lFMLNames = (List<String>) getFullNameParts(strFullName);

        // 2. initialize variables
        String strLast = null;
        int sz = lFMLNames.size();
        // An empty or all-space name returns an empty map, not one with null values.
        if (sz == 0) {
            return hmNames;
        }

        // 3. check suffix in FirstMiddleLast format - if reqd with prefix
        String strParseSuffix = lFMLNames.get(--sz);
        if (validateSuffix(strParseSuffix) == true) {
            hmNames.put("suffix", strParseSuffix);
            // When the only token is a suffix, as in "Jr", no token is left for the surname, and
            // "last" is stored as null.
            if (sz > 0) {
                strLast = lFMLNames.get(--sz);
            }
        } else {
            strLast = strParseSuffix;
        }
        hmNames.put("last", strLast);

        // 4. Process First and Middle Names
        return getFirstAndMiddleNames(lFMLNames, 0, sz, hmNames);
    }

    /**
     * Works on the half-open range [startIndex, endIndex) of lFMNames, adding entries to hmNames
     * and returning that same map. An empty range leaves the map unchanged.
     */
    private static HashMap<String, String> getFirstAndMiddleNames(List<String> lFMNames, int startIndex, int endIndex,
            HashMap<String, String> hmNames) {
        if (startIndex >= endIndex) {
            return hmNames;
        }
        String strFirst = null;
        String strMiddle = null;
        // 1. check prefix
        String strParsePrefix = lFMNames.get(startIndex);
        ++startIndex;
        // Only the first token of the range can be a prefix; a second listed prefix after it is
        // taken as the first name.
        if (validatePrefix(strParsePrefix) == true) {
            hmNames.put("prefix", strParsePrefix);
            // If the prefix is the only token in the range, "first" is stored as null.
            if (startIndex < endIndex) {
                strFirst = lFMNames.get(startIndex);
                ++startIndex;
            }
        } else {
            strFirst = strParsePrefix;
        }
        hmNames.put("first", strFirst);
        // 4. Process middle name
        if (startIndex < endIndex) {
            // All remaining tokens are joined with single spaces, so [John, Paul, George] gives
            // first John and middle "Paul George".
            strMiddle = lFMNames.get(startIndex);
            ++startIndex;
            int counterInit = startIndex;
            for (int i = counterInit; i < endIndex; i++) {
                strMiddle = strMiddle + UNICODE_ASCII_SPACE + lFMNames.get(i);
            }
            hmNames.put("middle", strMiddle);
        }
        return hmNames;
    }

    /*
     * strName should not be null
     */
    private static List<String> getFullNameParts(String strName) {
        String strSpace = UNICODE_ASCII_SPACE; // ASCII space char
        // The single space is a literal regex, so runs of spaces yield empty strings, which are
        // dropped below. Tabs and other non-space characters stay inside tokens.
        String[] strArray = strName.split(strSpace, 0);
        List<String> ret = new ArrayList<String>();
        for (int i = 0; i < strArray.length; i++) {
            if (!strArray[i].isEmpty()) {
                ret.add(strArray[i]);
            }
        }
        return ret;
    }

    private static String convertUnicodeSpaces(String strName) {
        if ((strName != null) && !strName.isEmpty()) {
            // `\p{Zs}` matches every Unicode space separator, for example the no-break space, and
            // each becomes one ASCII space; null and "" are returned unchanged.
            strName = strName.replaceAll(ALL_UNICODE_SPACES_REGEX, " ");
        }
        return strName;
    }

    private static String getPrefixList() {
        // The display text is read as a comma-separated list; a null display becomes "", so the
        // tokenizer yields no tokens and nothing validates as a prefix.
        String strPrefixList = UserPrefixAndSuffix.PREFIX.getDisplay();
        if (strPrefixList == null) {
            strPrefixList = "";
        }
        return strPrefixList;
    }

    private static String getSuffixList() {
        // Same handling as getPrefixList: a null suffix display becomes "", so no suffix matches.
        String strSuffixList = UserPrefixAndSuffix.SUFFIX.getDisplay();
        if (strSuffixList == null) {
            strSuffixList = "";
        }
        return strSuffixList;
    }

    /**
     * Compares prefix, ignoring case, with each trimmed entry of the prefix list and stops at the
     * first match. With an empty list it returns false without touching prefix; otherwise prefix
     * must not be null.
     */
    public static boolean validatePrefix(String prefix) {
        String strPrefixList = getPrefixList();
        boolean bInList = false;
        StringTokenizer st = new StringTokenizer(strPrefixList, ",");
        String nextToken = null;
        while (st.hasMoreTokens()) {
            nextToken = st.nextToken();
            nextToken = nextToken.trim();
            if (prefix.equalsIgnoreCase(nextToken)) {
                bInList = true;
                break;
            }
        }
        return bInList;
    }

    /**
     * Same matching as validatePrefix, but against the suffix list: trimmed entries, case ignored,
     * false when the list is empty.
     */
    public static boolean validateSuffix(String suffix) {
        boolean bInList = false;
        String strSuffixList = getSuffixList();
        StringTokenizer st = new StringTokenizer(strSuffixList, ",");
        String nextToken = null;
        while (st.hasMoreTokens()) {
            nextToken = st.nextToken();
            nextToken = nextToken.trim();
            if (suffix.equalsIgnoreCase(nextToken)) {
                bInList = true;
                break;
            }
        }
        return bInList;
    }

    /**
     * Promotes an internal user. If the user to persist is an internal, replicated user, the internal
     * user takes over its name fields and becomes replicated; if the user to persist is not internal,
     * the internal user becomes active (PrincipalStatus.UNSET) and its UFID is fixed.
     *
     * @param userToPersist
     *            The user being persisted.
     * @param internalUserToPromote
     *            The existing internal user to be promoted.
     *
     * @return The promoted user, or null if either argument is null.
     **/
    protected static WTUser promoteInternalUser(WTUser userToPersist, WTUser internalUserToPromote)
            throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("Enter >promoteInternalUser");
            logger.debug(
                    "userToPersist is <" + (userToPersist != null ? userToPersist.toString() : "null") + ">");
            logger.debug("internalUserToPromote is <"
                    + (internalUserToPromote != null ? internalUserToPromote.toString() : "null") + ">");
        }
        WTUser promotedUser = null;
        // No transaction or session change happens when either user is missing; the caller gets
        // null.
        if ((userToPersist == null) || (internalUserToPromote == null)) { // Sanity check
            return promotedUser;
        }

        // newContext gives this call a fresh session context and returns the caller's, which the
        // finally block restores, so the administrator identity set below does not leak to the
        // caller.
        SessionContext previousSessionContext = SessionContext.newContext();
        // The internal user's DN is captured before any change and passed to fixUfid as its prior
        // DN.
        String dn = internalUserToPromote.getDn();
        Object promoted = null;
        Transaction trx = new Transaction();
        try {
            SessionHelper.manager.setAdministrator();
            trx.start();

            // The replication path needs both users internal and the user being persisted in
            // REPLICATED status; any other mix falls through to the checks below.
            if (userToPersist.isInternal()
                    && (userToPersist.getStatus().equals(PrincipalStatus.REPLICATED))
                    && internalUserToPromote.isInternal()) { // REPL scenario
                if (logger.isDebugEnabled()) {
                    logger.debug("Changing internalUserToPromote's status to replicated");
                }

                try {
                    // The stored copy of the internal user is re-read, so the name, contact,
                    // sync-time and status changes are applied to its current persisted state.
                    promoted =
                            PersistenceHelper.manager.refresh(internalUserToPromote, true, true);
                    String oldName = ((WTUser) promoted).getName();
                    String newName = userToPersist.getName();
                    ((WTUser) promoted).setName(newName);
                    ((WTUser) promoted).setFullName(userToPersist.getFullName());
                    ((WTUser) promoted).setLast(userToPersist.getLast());
                    ((WTUser) promoted).setEMail(userToPersist.getEMail());
                    ((WTUser) promoted).setLastSyncTime(new Date(System.currentTimeMillis()));
                    ((WTUser) promoted).setStatus(PrincipalStatus.REPLICATED);
                    // PersistenceServerHelper updates the row directly. The cache entry is then
                    // dropped by object identifier, so later principal lookups reload the updated
                    // row.
                    PersistenceServerHelper.manager.update((WTUser) promoted);
                    // update cache
                    PrincipalCacheUtil.getPrincipalCache()
                            .remove(PersistenceHelper.getObjectIdentifier((WTUser) promoted));
                    // updateHistory is called with both users only when the user name did not
                    // change.
                    if (oldName.equals(newName))
                        LifeCycleServerHelper.service.updateHistory(userToPersist, (WTUser) promoted);
                } catch (WTPropertyVetoException wtpve) {
                    throw new WTException(wtpve);
                }

            } else if (!userToPersist.isInternal() && internalUserToPromote.isInternal()) { // active scenario
                if (logger.isDebugEnabled()) {
                    logger.debug("Changing internalUserToPromote's status to unset(active)");
                }
                try {
                    // Status is set on the passed object before fixUfid, so the object handed over
                    // already carries UNSET. fixUfid's return value, not this object, becomes the
                    // result.
                    internalUserToPromote.setStatus(PrincipalStatus.UNSET);
                } catch (WTPropertyVetoException wtpve) {
                    throw new WTException(wtpve);
                }
                promoted = orgService.fixUfid(userToPersist.getDn(), internalUserToPromote, dn, "Enable");
            } else { // invalid scenario
                // This covers, for example, an internal user to promote that is not itself
                // internal, or two internal users where the persisted one is not REPLICATED. The
                // finally block rolls back and restores the session.
                throw new IllegalArgumentException();
            }

            // If the directory assigns the promoted principal a domain other than its current one,
            // it is moved there inside the same transaction.
            AdminDomainRef domainRef =
                    DirectoryHelperSvr.getDomainForPrincipal((WTPrincipal) promoted);
            if ((domainRef != null)
                    && !domainRef.equals(DomainAdministeredHelper.getAdminDomainRef((WTPrincipal) promoted))) {
                promoted = AdministrativeDomainHelper.manager.changeAdministrativeDomain((WTPrincipal) promoted,
                        domainRef);
            }

            trx.commit();
            // Clearing trx marks the commit as done, so the finally block rolls back only when an
            // exception left the transaction open.
            trx = null;
            promotedUser = (WTUser) promoted;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
            SessionContext.setContext(previousSessionContext);
        }
        // end persistence management

        if (logger.isDebugEnabled()) {
            logger.debug("User after updates is <" + promotedUser + ">");
            logger.debug("Exit  <promoteInternalUser");
        }
        return promotedUser;
    }

    /**
     * Helper method to create error messages for AmbiguousPrincipalExceptions.
     */
    protected static void logAmbiguousPrincipalException(AmbiguousPrincipalException e, String criteria,
            WTCollection results) {

        // A null exception logs nothing; a null results collection logs only the criteria.
        if (e == null)
            return;

        infoLogger.info("An AmbiguousPrincipalException is being raised because an internal query for "
                + "principals produced more results than expected. "
                + "Additional details are as follows:", e);

        infoLogger.info("---start: exception detail---");
        infoLogger.info("\t Query criteria used <" + criteria + ">");
        if (results != null) {
            infoLogger.info("\t Number of results produced is <" + results.size() + ">");
            infoLogger.info("\t Number of results expected is <1>");
            try {
                // Results are refreshed before iteration so each logged entry reflects current
                // persisted state; the counter numbers them from 1.
                Iterator resultsIterator =
                        CollectionsHelper.manager.refresh(results).persistableIterator();
                int counter = 1;
                WTPrincipal q = null;
                while (resultsIterator.hasNext()) {
                    q = (WTPrincipal) resultsIterator.next();
                    infoLogger.info("\t Result " + counter + " is <" + (q != null ? q.toString() : "null"));
                    ++counter;
                }
            } catch (Throwable t) {
                infoLogger.info("\t An error occurred in logAmbiguousPrincipalException", t);
            }
        }
        infoLogger.info("---end: exception detail---");
    }

    /**
     * Helper method to log uniqueness errors associated with the WTUser subcollection of a WTCollection.
     */
    protected static void logUniquenessExceptionWithUsers(UniquenessException ue, WTCollection failed) {
        if (ue == null)
            return;

        // Only the WTUser members of the failed collection are reported; with none, the short
        // message in the else branch is logged instead.
        WTCollection users = (failed != null ? failed.subCollection(WTUser.class, true) : null);
        if ((users != null) && (users.size() > 0)) {
            infoLogger.info("A UniquenessException is being raised because an attempt to "
                    + "save one or more users resulted in duplicate user names. There may be "
                    + "existing active, pending or replicated users with the same user name. "
                    + "Additional details are as follows:", ue);

            infoLogger.info("---start: exception detail---");

            try {
                Iterator resultsIterator = users.persistableIterator();
                int counter = 1;
                WTUser u = null, e = null;
                while (resultsIterator.hasNext()) {
                    u = (WTUser) resultsIterator.next();
                    infoLogger.info(
                            "\t Rejected user " + counter + " is <" + (u != null ? u.toString() : "null"));
                    if (u != null) {
                        // The existing user is looked up by user name alone, with every other
                        // criterion null, so the log shows which persisted user holds the clashing
                        // name.
                        e = (WTUser) OrganizationServicesHelper.manager.findPersistedUser(new String[] {u.getName()},
                                null, null, null, null, null, null);
                        infoLogger
                                .info("\t Existing user found with the same user name is <"
                                        + (e != null ? e.toString() : "null"));
                    }
                    ++counter;
                }
            } catch (Throwable t) {
                infoLogger.info("\t An error occurred in logUniquenessExceptionWithPrincipals", t);
            }

            infoLogger.info("---end: exception detail---");
        } else {
            infoLogger.info("A UniquenessException is being raised", ue);
        }
    }

    protected static String translateWildcards(String tickspec) {
        // An empty pattern becomes "%", which matches everything in a SQL LIKE.
        if (tickspec.equals(""))
            return "%";

        // Returning delimiters makes each `*` its own token. For example, "ab*c*" becomes "ab%c%";
        // any `%` or `_` already in the input is passed through unchanged.
        StringTokenizer st = new StringTokenizer(tickspec, "*", true);

        StringBuffer sqlspec = new StringBuffer(tickspec.length());

        // Replace each * token with the SQL wildcard %.
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("*"))
                sqlspec.append("%");
            else {
                sqlspec.append(token);
            }
        }

        return sqlspec.toString();
    }

    protected static String translateSQLWildcards(String sqlspec) {
        // An empty SQL pattern maps back to the match-all `*`.
        if (sqlspec.equals(""))
            return "*";

        char[] sqlSpecCharArray = sqlspec.toCharArray();

        int arrayLen = sqlSpecCharArray.length;

        int i = 0;

        while (i < arrayLen) {
            if (sqlSpecCharArray[i] == '%') {
                // A % preceded by / is kept as a literal %, and the / is dropped.
                // Any other % is turned into the * wildcard.

                if ((i > 0) && (sqlSpecCharArray[i - 1] == '/')) {
                    // Shifting the tail left by one overwrites the `/` with the `%`. For example,
                    // "a/%b%" becomes "a%b*" after the final trim.
                    for (int j = i - 1; j < arrayLen - 1; j++) {
                        sqlSpecCharArray[j] = sqlSpecCharArray[j + 1];
                    }
                    arrayLen--;
                    // The freed tail slot is blanked and later removed by trim, which also strips
                    // any spaces the input itself had at either end.
                    sqlSpecCharArray[arrayLen] = ' '; // fill in with spaces for later trimming
                } else { // wildcard - convert the % to *
                    sqlSpecCharArray[i] = '*';
                }
            }
            i++;
        }

        return new String(sqlSpecCharArray).trim();
    }

    /**
     * Given a DN, return the same DN in normalized (for comparison) form. Leading and trailing spaces
     * of each component are removed, empty components are dropped, components containing escapes are
     * re-escaped, and the result is converted to lower case.
     */

    protected static String normalizeDn(String dname) {
        if (dname == null) {
            return null;
        }
        int dnlen = dname.length();
        StringBuffer dn = new StringBuffer(dnlen);
        int i = 0;
        while (i < dnlen) {
            int start = i;
            boolean hasEscapes = false;
            // Scans forward to the next comma that ends the component; an escaped comma such as in
            // "cn=a\,b" does not split it.
            while (i < dnlen) {
                int comma = dname.indexOf(',', i);
                int slash = dname.indexOf('\\', i);
                if ((slash != -1) && (slash < comma)) {
                    hasEscapes = true;
                    // Skips the backslash and the character it escapes.
                    i = slash + 2;
                } else if (comma != -1) {
                    i = comma;
                    break;
                } else {
                    i = dnlen;
                }
            }
            // A backslash as the last character moves i two past it, so i is clamped before
            // substring.
            if (i > dnlen) {
                i = dnlen;
            }
            // Blank components are dropped. For example, "CN=Ann , ,O=Acme" becomes
            // "cn=ann,o=acme".
            String part = dname.substring(start, i).trim();
            if (part.length() > 0) {
                if (dn.length() > 0) {
                    dn.append(',');
                }
                if (hasEscapes) {
                    // Unescaping and re-escaping gives one escaping form for the component, so DNs
                    // that escape the same value differently compare equal.
                    dn.append(FederationUtilities.escapeDn(FederationUtilities.unescapeDn(part)));
                } else {
                    dn.append(part);
                }
            }
            // Steps over the comma. At the end of the string it pushes i past dnlen, which ends
            // the outer loop.
            i++; // skip the separator
        }
        // The whole DN, values included, is lowercased, so the result is for comparison only and
        // not for display.
        return dn.toString().toLowerCase();
    }

    protected static String escapeCriteria(String criteria) {
        // Returned delimiters let each backslash and single quote be prefixed with a backslash.
        // For example, O'Brien becomes O\'Brien, and a lone backslash is doubled.
        StringTokenizer st = new StringTokenizer(criteria, "\\'", true);
        StringBuffer escapedCriteria = new StringBuffer(criteria.length());
        String token;
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if (token.equals("\\") || token.equals("'")) {
                escapedCriteria.append('\\');
            }
            escapedCriteria.append(token);
        }
        return escapedCriteria.toString();
    }

    /**
     * The local id is the normalized DN, so two principals whose DNs differ only in case, spacing
     * or escaping get the same id.
     */
    protected static String getLocalId(WTPrincipal p) {
        String dn = p.getDn();
        if (dn == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(CLASSNAME + "._getLocalId: " + p.getClass().getName() + ' '
                        + p.getName() + " has no DN");
            }
            // A principal with no DN has no local id; the debug log names its class and name.
            return null;
        }
        return normalizeDn(dn);
    }

    public static Set getValidSubClasses(Class c) throws WTException {

        // Business classes of all valid subclass infos are gathered into a set, so duplicates
        // collapse; the result is read-only.
        Collection subInfos = DatabaseInfoUtilities.getValidSubClassInfos(c);
        Set subclasses = new HashSet(subInfos.size());

        Iterator itr = subInfos.iterator();
        Class bc = null;
        ClassInfo ci = null;
        while (itr.hasNext()) {
            ci = (ClassInfo) itr.next();
            bc = ci.getBusinessClass();

            // The base class itself is not included.
            if (c.equals(bc))
                continue;

            subclasses.add(bc);
        }

        return Collections.unmodifiableSet(subclasses);
    }

    /**
     * Returns the attribute names for one service and principal class. These are the values of the
     * service's attribute map plus any extra names configured for users, groups or organizations.
     * The set is built once per pair and then served from serviceAttributeLists.
     */
    protected static String[] getAttributeList(String serviceName, Class principalClass)
            throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug(" ==> In OrganizationServicesServerHelper.getAttributeList");
        }
        try {
            Hashtable serviceTable = (Hashtable) serviceAttributeLists.get(serviceName);
            if (serviceTable == null) {
                serviceTable = new Hashtable(4);
                serviceAttributeLists.put(serviceName, serviceTable);
            }
            HashSet attrSet = (HashSet) serviceTable.get(principalClass);
            if (attrSet == null) {
                attrSet = new HashSet(16);
                // Only the map's values, the directory-side attribute names, are kept; its keys
                // are ignored.
                HashMap map = OrganizationServicesHelper.getAttributeMap(serviceName, principalClass);
                Iterator iterator = map.values().iterator();

                if (logger.isDebugEnabled()) {
                    logger.debug(" ==> Initial attrSet::" + attrSet.toString());
                    logger.debug(" ==> map::" + map.toString());
                }
                while (iterator.hasNext()) {
                    attrSet.add(iterator.next());
                }
                String additionalAttributes = null;
                // isAssignableFrom is true for WTUser itself or any of its supertypes. A class
                // that is a supertype of more than one principal type gets the first matching
                // branch, in the order user, group, organization.
                if (principalClass.isAssignableFrom(WTUser.class)) {
                    additionalAttributes =
                            DirContext.getMapping(serviceName, "user.attributes", null);
                    if (logger.isDebugEnabled()) {
                        logger.debug(" ==> additionalAttributes for WTUser.class::" + additionalAttributes);
                    }
                } else if (principalClass.isAssignableFrom(WTGroup.class)) {
                    additionalAttributes =
                            DirContext.getMapping(serviceName, "group.attributes", null);
                    if (logger.isDebugEnabled()) {
                        logger.debug(" ==> additionalAttributes for WTGroup.class::" + additionalAttributes);
                    }
                } else if (principalClass.isAssignableFrom(WTOrganization.class)) {
                    additionalAttributes =
                            DirContext.getMapping(serviceName, "org.attributes", null);

                    if (logger.isDebugEnabled()) {
                        logger.debug(
                                " ==> additionalAttributes for WTOrganization.class::" + additionalAttributes);
                    }
                }
                if (additionalAttributes != null) {
                    // Both spaces and commas separate names, so "mail, telephoneNumber" adds mail
                    // and telephoneNumber.
                    StringTokenizer tokens = new StringTokenizer(additionalAttributes, " ,");
                    String token = null;
                    int attrTokenCount = 0;
                    while (tokens.hasMoreTokens()) {
                        token = tokens.nextToken();
                        if (token.equals("")) {
                            continue;
                        } else {
                            ++attrTokenCount;
                            if (logger.isDebugEnabled()) {
                                logger.debug(" ==>  token (" + attrTokenCount + ")::" + token);
                            }
                            attrSet.add(token);
                        }
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug(" ==>  tokens.countTokens()::" + attrTokenCount);
                    }
                    // With more than one attribute configured, the unsplit mapping value
                    // itself is removed from the attribute set.
                    if ((attrTokenCount > 1) && attrSet.contains(additionalAttributes)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(" ==>  Before removing attrSet::" + attrSet.toString());
                        }
                        attrSet.remove(additionalAttributes);
                        if (logger.isDebugEnabled()) {
                            logger.debug(" ==>  After removing attrSet::" + attrSet.toString());
                        }
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(" ==>  principalClass::" + principalClass.toString());
                    logger.debug(" ==>  Final attrSet::" + attrSet.toString());
                }
                // Stored only after it is complete, so later calls with the same service and class
                // skip all of the above.
                serviceTable.put(principalClass, attrSet);
            }
            if (logger.isDebugEnabled()) {
                logger.debug(" ==> Out OrganizationServicesServerHelper.getAttributeList");
            }
            // Each call returns a new array from the cached set; its order follows HashSet
            // iteration and is not fixed.
            return (String[]) attrSet.toArray(new String[attrSet.size()]);
        } catch (Exception e) {
            // WTExceptions pass through unchanged; any other exception is wrapped.
            if (e instanceof WTException) {
                throw (WTException) e;
            } else {
                throw new WTException(e);
            }
        }
    }

    /**
     *
     * Helper method to log broken users associated with a
     * PrincipalRepairFailedException. This method tries to iterate over
     * the PrincipalRepairFailedException's failedPrincipalsAndCauses map
     * and build a sub-collection of broken users. These broken users can
     * then be individually logged, along with the Exception that caused
     * their repair to fail.
     *
     * @param pe
     */
    protected static void logPrincipalRepairFailedExceptionWithUsers(PrincipalRepairFailedException pe) {

        // sanity check
        if (pe == null)
            return;
        // Maps each principal whose repair failed to the exception that caused it; the keys become
        // a collection so their WTUser members can be picked out.
        HashMap map = pe.getFailedPrincipalsAndCauses();
        // With a null map, no users are listed and only the short message in the else branch is
        // logged.
        WTCollection failedPrincipals = (map != null ? new WTHashSet(map.keySet()) : null);
        WTCollection failedUsers =
                (failedPrincipals != null ? failedPrincipals.subCollection(WTUser.class, true) : null);

        if ((failedUsers != null) && (failedUsers.size() > 0)) {
            infoLogger.info("A PrincipalRepairFailedException is being raised because an attempt to "
                    + "repair one or more users was unsuccessful. " + "Additional details are as follows:",
                    pe);
            infoLogger.info("---start: exception detail---");
            try {
                Iterator resultsIterator = failedUsers.persistableIterator();
                int counter = 1;
                WTUser u = null;
                Exception e = null;
                while (resultsIterator.hasNext()) {
                    u = (WTUser) resultsIterator.next();
                    infoLogger.info("Broken user <" + counter + "> of <"
                            + (failedUsers != null ? failedUsers.size() : "null") + "> is <"
                            + (u != null ? u.toString() : "null"));
                    // The cause is looked up with the user object itself as the map key and logged
                    // as the throwable of the next message.
                    e = (u != null ? (Exception) map.get(u) : null);
                    infoLogger.info("Exception encountered in repairing this user is", e);
                    ++counter;
                }
            } catch (Throwable t) {
                infoLogger.info("\t An error occurred in logPrincipalRepairExceptionWithUsers", t);
            }
            infoLogger.info("---end: exception detail---");
        } else {
            infoLogger.info("A PrincipalRepairFailedException is being raised", pe);
        }
    }

}
