/*
 * Rewrites the full-name attribute of directory (LDAP) user entries into either a "Last, First
 * Middle Suffix" or a "First Middle Last Suffix" layout. On the client, main validates the
 * username, password and format arguments, and start logs into the default method server and
 * remotely invokes Server.runUtility, printing the summary string it returns. On the server,
 * runUtility checks that the caller is a site administrator and queries the database for users
 * joined to their repository domain. For each user it derives the directory service name, reads
 * the current full name, and skips names already in the requested layout. Remaining names are
 * parsed, checked, rebuilt and written back with an LDAP replace. The static FULL_NAME_FORMAT is
 * shared by every helper, so it must be set before any of them run.
 */
package wt.org;

import com.infoengine.SAK.Task;
import com.infoengine.object.factory.Group;
import com.infoengine.util.IEException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.ufid.RemoteObjectId;
import wt.ufid.RemoteObjectInfo;
import wt.ufid.Repository;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class FormatLdapUserFullNamesUtility {

    private static final Logger logger = LogR.getLogger(FormatLdapUserFullNamesUtility.class.getName());
    /**
     * Binary name of the nested Server class (with '$'), which is the form the method server needs
     * to locate the class that runUtility is invoked on.
     */
    private static final String SERVER_CLASS = FormatLdapUserFullNamesUtility.class.getName() + "$Server";

    /**
     * Filled in by parseAndValidateArguments and read by start to authenticate with the method
     * server; they are never sent as invocation arguments.
     */
    private static String USER_NAME = null;
    private static String PASSWORD = null;

    /**
     * After validation this holds "LastFirst" or "FirstLast" in whatever letter case the user
     * typed, so every comparison uses equalsIgnoreCase; formatFullName and isFullNameFormatCorrect
     * treat any value other than LastFirst as FirstLast.
     */
    private static String FULL_NAME_FORMAT = null;
    /**
     * Login used for the directory query task in readPrincipalFullName.
     */
    private static String defaultDirectoryUser = null;
    private static WTProperties properties = null;

    /**
     * The FORMAT_ values are the accepted command-line tokens; the _STYLE values are only the
     * readable layouts used in messages.
     */
    private static String FORMAT_FIRST_LAST = "FirstLast";
    private static String FIRST_LAST_STYLE = "First Middle Last Suffix";
    private static String FORMAT_LAST_FIRST = "LastFirst";
    private static String LAST_FIRST_STYLE = "Last, First Middle Suffix";

    static {
        // Loaded once at class initialisation; any failure is rethrown unchecked, so the class
        // cannot be used at all. "Administrator" is used when the property is absent.
        try {
            properties = WTProperties.getLocalProperties();
            defaultDirectoryUser = properties.getProperty("wt.federation.org.defaultAdminDirectoryUser", "Administrator");
        } catch (Throwable exc) {
            throw new RuntimeException("Error Reading Properties file", exc);
        }
    }

    public static void main(String[] args) {
        // On invalid input or a help request, main returns without calling start, so no connection
        // to the method server is attempted.
        if (!parseAndValidateArguments(args)) {
            return;
        }

        // Only the format travels to the server as an argument; the credentials are applied as the
        // session login in start.
        String[] parameters = new String[] { FULL_NAME_FORMAT };

        FormatLdapUserFullNamesUtility util = new FormatLdapUserFullNamesUtility();
        util.start(parameters);
    }

    // Password as shown in console output
    private static String maskedPassword() {
        return PASSWORD == null ? null : "********";
    }

    private static boolean parseAndValidateArguments(String[] args) {
        // Arguments are positional: a missing one becomes null and extra ones are ignored, e.g.
        // two arguments leave FULL_NAME_FORMAT null, which the format check below then rejects.
        USER_NAME = args.length > 0 ? args[0] : null;
        PASSWORD = args.length > 1 ? args[1] : null;
        FULL_NAME_FORMAT = args.length > 2 ? args[2] : null;
        
        if (USER_NAME == null || USER_NAME.isEmpty()) {
            System.out.println("ERROR: Incorrect usage. Username is required.\n");
            System.out.println("Parameters read: Username <" + USER_NAME + ">, Password <" + maskedPassword() + ">, FullNameFormat <" + FULL_NAME_FORMAT + ">");
            printUsage();
            return false;
        }
        
        // Checked after the empty test, so a first argument of "help", "-h" or "-help" prints
        // usage rather than being treated as a login id.
        if ("help".equalsIgnoreCase(USER_NAME) || "-h".equalsIgnoreCase(USER_NAME) || "-help".equalsIgnoreCase(USER_NAME)) {
            printUsage();
            return false;
        }
        
        // equalsIgnoreCase returns false for null, so a missing format fails here; "lastfirst" and
        // "FIRSTLAST" are both accepted.
        if (!FORMAT_LAST_FIRST.equalsIgnoreCase(FULL_NAME_FORMAT) && !FORMAT_FIRST_LAST.equalsIgnoreCase(FULL_NAME_FORMAT)) {
            System.out.println("ERROR: Incorrect usage. FullNameFormat is required and must be either \nLastFirst or FirstLast.\n");
            System.out.println("Parameters read: Username <" + USER_NAME + ">, Password <" + maskedPassword() + ">, FullNameFormat <" + FULL_NAME_FORMAT + ">");
            printUsage();
            return false;
        }

        return true;
    }

    private static void printUsage() {
        System.out.println("\nFormatLdapUserFullNamesUtility");
        System.out.println("-----------------------------------------------------------------------");
        System.out.println("This utility re-formats User full name attribute values in the");
        System.out.println("directory according to the specified fullNameFormat. Note full");
        System.out.println("names are not re-formatted for disabled users, pending users, or");
        System.out.println("replicated users.");
        System.out.println("\nBefore running this utility the directory should be backed up.");
        System.out.println("\nAfter running this utility the participant cache should be cleared");
        System.out.println("from the Participant Administrator to ensure the updated full names");
        System.out.println("are reflected in the cache.");
        System.out.println("\nThere are 2 full name formatting options supported:");
        System.out.println("1) " + FORMAT_LAST_FIRST + " - User full names are formatted as:");
        System.out.println("                  LastName, FirstName MiddleName Suffix");
        System.out.println("   e.g., John R. Smith ==> Smith, John R.");
        System.out.println("         John Smith Jr. ==> Smith, John Jr.");
        System.out.println("         John Smith ==> Smith, John");
        System.out.println("2) " + FORMAT_FIRST_LAST + " - User full names are formatted as:");
        System.out.println("                  FirstName MiddleName LastName Suffix");
        System.out.println("\n**Note: Only a site-administrator can run this utility.");
        System.out.println("\nCommand line parameters:");
        System.out.println("<username>       - Site administrator login id, this parameter is");
        System.out.println("                   required.");
        System.out.println("<password>       - Site administrator login Password, this parameter");
        System.out.println("                   is required.");
        System.out.println("<fullNameFormat> - Either " + FORMAT_LAST_FIRST + " or " + FORMAT_FIRST_LAST + ", this parameter is");
        System.out.println("                   required.");
		System.out.println("\nFor example, to re-format full names as " + FIRST_LAST_STYLE + ":");
		System.out.println("windchill wt.org.FormatLdapUserFullNamesUtility wcadmin wcadmin " + FORMAT_FIRST_LAST);
    }

    /**
     * Both the success path and the catch path fall through to System.exit(0), so the process
     * always ends here once start is called.
     */
    public void start(String[] parameters) {
        try {
            // get a handle to a Method Server
            RemoteMethodServer server = RemoteMethodServer.getDefault();

            // set the user name and password for the server
            server.setUserName(USER_NAME);
            server.setPassword(PASSWORD);
            
            System.out.println("FormatLdapUserFullNamesUtility started. Parameters read: Username <" + USER_NAME + ">, Password <" + maskedPassword() + ">, FullNameFormat <" + FULL_NAME_FORMAT +">. See the Method Server log for details...");

            // The method signature is a single String[] parameter, and the whole parameters array
            // is passed as that one argument rather than being spread across several.
            Class input[] = { String[].class };
            Object output[] = { parameters };

            // invoke runUtility on the remote Server class
            String result = (String) server.invoke("runUtility", SERVER_CLASS, null, input, output);
            System.out.println(result);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("FormatLdapUserFullNamesUtility failed to complete. See the Method Server log for details");
        }
        System.exit(0);
    }

    /**
     * Implementing RemoteAccess is what allows the method server to run runUtility on behalf of a
     * remote caller.
     */
    public static class Server implements RemoteAccess {

        /**
         * Returns a summary string that the client prints; per-user failures are reported on the
         * console and skipped, so one bad entry never stops the loop.
         */
        public static String runUtility(String[] args) throws WTException, WTPropertyVetoException {

            // make sure that the person running the utility is a site administrator
            if (!WTContainerHelper.service.isAdministrator(WTContainerHelper.service.getExchangeRef(), SessionHelper.getPrincipal())) {
                // Returned rather than thrown, so the client prints this text as the result.
                return ">>Must be a site-administrator to run this utility";
            }

            // Set again from the invocation argument because the helper methods read the static
            // field instead of taking the format as a parameter.
            FULL_NAME_FORMAT = args[0];

            long startTime = System.currentTimeMillis(); 
            int index = 0;

            System.out.println("\n** FormatLdapUserFullNamesUtility FullNameFormat <" + FULL_NAME_FORMAT +">, start time <" + new Date(startTime) + ">");
            
            // Each row is an Object[] in the select order of queryUsersInDB: user id, repository
            // lastKnownDomain, remoteObjectId.
            QueryResult result = queryUsersInDB();

            logger.debug("runUtility() - users.size(): "+result.size());

            int fullNameCount = 0;
            int successCount = 0;
            while (result.hasMoreElements()) {
                Object[] row = (Object[])result.nextElement();
                // The numeric id column arrives as a BigDecimal and is used only for debug
                // logging.
                long objId =  ((BigDecimal)row[0]).longValue();
                String domain = (String) row[1];
                // The remoteObjectId value is used below as the search base (DN) for the directory
                // lookup and as the LDAP principal to update.
                String userName = (String) row[2];

                logger.debug("runUtility() - User[" + index++ + "] objId: " + objId);
        
                // Turns the repository domain into the adapter service name by reversing its
                // dot-separated labels.
                String service = getServiceFromRepository(domain);
                logger.debug("runUtility() - domain: <" + domain + ">; service: <" + service + ">");
                
                String fullNameAttribute = null;
                try {
                    // The "user.cn" mapping gives the directory attribute that holds the full name
                    // for this service; an unknown service throws and the user is skipped.
                    fullNameAttribute = DirContext.getMapping(service, "user.cn");
                } catch (WTRuntimeException exc) {
                    logger.debug("runUtility() - Invalid service: <" + service + ">. Caught exception: "+exc);
                    System.out.println("\n** FormatLdapUserFullNamesUtility - Skipping user: <" + userName + ">. Invalid service: <" + service + ">.");
                    continue;
                }
                
                String fullName = null;
                try {
                    fullName = readPrincipalFullName(userName, service, fullNameAttribute);
                } catch ( WTException exc ) {
                    logger.debug("runUtility() - Error reading Principal full name from ldap. Caught exception: "+exc);
                    System.out.println("\n** FormatLdapUserFullNamesUtility - Skipping user: <" + userName + ">. Error reading Principal full name from ldap.");
                    continue;
                }

                // null means the entry was not found in the directory or the attribute had no
                // value.
                if ( fullName == null || fullName.isEmpty() ) {
                    System.out.println("\n** FormatLdapUserFullNamesUtility - Skipping user: <" + userName + ">. Principal full name in ldap for user is null or empty, fullname: <" + fullName + ">.");
                    continue;
                }
                
                // If the full name format is already correct, skip it.
                if ( isFullNameFormatCorrect(fullName) ) {
                    continue;
                }
                
                logger.debug("runUtility() - Full name <"+fullName+"> format incorrect for user <"+userName+">");

                // The parsed map is read by the following steps through the keys "first",
                // "middle", "last" and "suffix".
                HashMap<String,String> fullNameFields = OrganizationServicesServerHelper.parseFullName(fullName);
                logger.debug("runUtility() - fullNameFields: "+fullNameFields);
                
                // The count is taken before validation, so names rejected below or failing to
                // update make successCount smaller than fullNameCount, which adds the log hint to
                // the summary.
                fullNameCount++;

                if ( !validateFullNameFields(fullNameFields) ) {
                    System.out.println("\n** FormatLdapUserFullNamesUtility - Skipping user: <" + userName + ">. There are too many name parts in the full name <" + fullName + "> to determine " + (FORMAT_LAST_FIRST.equalsIgnoreCase(FULL_NAME_FORMAT) ? LAST_FIRST_STYLE : FIRST_LAST_STYLE));
                    continue;
                }
                
                String reformattedFullName = formatFullName(fullNameFields);
                logger.debug("runUtility() - reformattedFullName: <"+reformattedFullName+">");

                try {
                    String[] mods = new String[1];
                    // One modification of the form attribute=value; e.g. attribute "cn" and name
                    // "Smith, John R." give "cn=Smith, John R.", and "replace" swaps out the
                    // attribute's existing values.
                    mods[0] = fullNameAttribute + '=' + reformattedFullName;
                    OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap(service, userName, "replace", mods);  
                    successCount++;
                } catch ( WTException e ) {
                    logger.debug("runUtility() - Error updating Principal full name in ldap. Caught exception: "+e);
                    System.out.println("\n** FormatLdapUserFullNamesUtility - Skipping user: <" + userName + ">. Error updating Principal full name in ldap.");
                    continue;
                }
            }

            long endTime = System.currentTimeMillis(); 
            System.out.println("\n** FormatLdapUserFullNamesUtility end time <" + new Date(endTime) + ">");
            // Integer division truncates to whole seconds, e.g. 1999 ms is reported as 1.
            System.out.println("** FormatLdapUserFullNamesUtility time taken <" + (endTime-startTime)/1000 + ">");

            StringBuffer buff = new StringBuffer("FormatLdapUserFullNamesUtility completed successfully in <" + (endTime-startTime)/1000 + "> seconds.");
            buff.append("\n     Number of user full names to re-format: " + fullNameCount);
            // The success line appears only when something needed reformatting, and the log hint
            // only when the two counts differ.
            if (fullNameCount > 0) {
                buff.append("\n     Number of user full names successfully re-formatted: " + successCount);
                if (successCount != fullNameCount) {
                    buff.append("\n     See method server log for why a user full name was not re-formatted.");
                    buff.append("\n     Relevant log messages start with the text: '** FormatLdapUserFullNamesUtility'.");
                }
            }
            return buff.toString();
        }
    }
    
    /**
     * Returns false when the parsed parts cannot be placed unambiguously: an empty map, or any
     * part that still contains an inner space after trimming.
     */
    private static boolean validateFullNameFields( HashMap<String,String> fullNameFields ) {
        if ( fullNameFields == null || fullNameFields.isEmpty() ) {
            return false;
        }

        String attribute = null;
        // In LastFirst the last name leads and is followed by the comma, so a multi-word last name
        // such as "van Dyke" is rejected instead of guessed.
        if ( FORMAT_LAST_FIRST.equalsIgnoreCase(FULL_NAME_FORMAT) ) {
            attribute = "last";

            // Last must not contain spaces when formatting as LastFirst
            String value = fullNameFields.get(attribute);
            if ( value.trim().indexOf(' ') != -1 ) {
                logger.debug("validateFullNameFields() - LAST contains multiple values.");
                return false;
            }
        }

        // First and middle are checked for both formats; an empty or absent value passes, and
        // surrounding spaces are ignored because of the trim.
        attribute = "first";
        
        // First and middle must each be a single token
        String value = fullNameFields.get(attribute);
        if ( value != null && value.length() > 0 &&
             value.trim().indexOf(' ') != -1 ) {
            logger.debug("validateFullNameFields() - FIRST contains multiple values.");
            return false;
        }
        
        attribute = "middle";
        
        value = fullNameFields.get(attribute);
        if ( value != null && value.length() > 0 &&
                value.trim().indexOf(' ') != -1 ) {
            logger.debug("validateFullNameFields() - MIDDLE contains multiple values.");
            return false;
        }
        
        return true;
    }

    /**
     * Builds the user's full name from the parsed name fields in the format given by FULL_NAME_FORMAT:
     * LastFirst - e.g. Smith, John R. Jr.
     * FirstLast - e.g. John R. Smith Jr.
     */
    private static String formatFullName( HashMap<String,String> fullNameFields )
    {
        StringBuilder buffer = new StringBuilder();

        // LastFirst example: last "Smith", first "John", middle "R.", suffix "Jr." gives "Smith,
        // John R. Jr."; with no first name the middle is dropped too, giving "Smith Jr.".
        if ( FORMAT_LAST_FIRST.equalsIgnoreCase(FULL_NAME_FORMAT) ) {
            logger.debug("formatFullName() - formatting full name as Last, First.");
            buffer.append( fullNameFields.get("last") );

            String firstName = fullNameFields.get("first");
            if ( firstName != null && firstName.length() > 0 ) {
                buffer.append(", ").append( firstName );
                String middleName = fullNameFields.get("middle");
                if ( middleName != null && middleName.length() > 0 ) {
                    buffer.append(' ').append( middleName );
                }
            }
    
            String suffix = fullNameFields.get("suffix");
            if ( suffix != null && suffix.length() > 0 ) {
                buffer.append(' ').append( suffix );
            }
        }
        else {
            logger.debug("formatFullName() - formatting full name as First Last.");
            // needSpace records whether anything has been appended yet, so a separator goes only
            // between non-empty parts; e.g. only last "Smith" and suffix "Jr." gives "Smith Jr."
            // with no leading space.
            boolean needSpace = false;
            
            String firstName = fullNameFields.get("first");
            if ( firstName != null && firstName.length() > 0 ) {
                buffer.append( firstName );
                needSpace = true;
            } 
            
            String middleName = fullNameFields.get("middle");
            if ( middleName != null && middleName.length() > 0 ) {
                if ( needSpace ) {
                    buffer.append(' ');
                } else {
                    needSpace = true;
                }

                buffer.append( middleName );
            }
            
            String lastName = fullNameFields.get("last");
            if ( lastName != null && lastName.length() > 0 ) {
                if ( needSpace ) {
                    buffer.append(' ');
                } else {
                    needSpace = true;
                }

                buffer.append( lastName );
            }
    
            String suffix = fullNameFields.get("suffix");
            if ( suffix != null && suffix.length() > 0 ) {
                if ( needSpace ) {
                    buffer.append(' ');
                }

                buffer.append( suffix );
            }
        }

        // The trim removes any whitespace carried in at either end from the parsed values.
        return buffer.toString().trim();
    }

    /**
     * Decides only by the presence of a comma, not by word order: under LastFirst "John Smith" is
     * wrong and "Smith, John" is right, and under FirstLast the reverse holds.
     */
    private static boolean isFullNameFormatCorrect(String fullName) {
        boolean bIsFormatCorrect = true;
        
        logger.debug("isFullNameFormatCorrect() - fullName: <"+fullName+">; FULL_NAME_FORMAT: <"+FULL_NAME_FORMAT+">");
        int spaceIndex = fullName.trim().indexOf(' ');
        // A single-word name such as "Admin" looks the same in both layouts, so it is never
        // rewritten.
        if ( spaceIndex == -1 ) {
            // full name contains no spaces; the format doesn't matter
            return true;
        }
        
        boolean containsComma = fullName.contains(",");

        if ( FORMAT_LAST_FIRST.equalsIgnoreCase(FULL_NAME_FORMAT) ) {
            // full name should be LastName, FirstName MiddleName Suffix
            bIsFormatCorrect = containsComma;
        } else {
            // full name should be FirstName MiddleName LastName Suffix, don't want a comma in there anywhere
            bIsFormatCorrect = !containsComma;
        }
        
        return bIsFormatCorrect;
    }

    /**
     * Reverses the dot-separated labels of the domain. For "a.b.c": the last label "c" is appended
     * and the rest becomes "a.b", then ".b" is appended leaving "a", which has no dot, so ".a" is
     * appended and "c.b.a" is returned. A domain with no dot comes back unchanged, and null or
     * empty gives "".
     */
    private static String getServiceFromRepository(String domain) {

        if (domain == null || domain.isEmpty()) {
            return new String("");
        }

        StringBuffer serviceName = new StringBuffer(32);
        String service = domain;
        int index = -1;
        while (true) {
            // The separator is added before every label except the first, so the result never
            // begins or ends with a dot.
            if (serviceName.length() > 0) {
                serviceName.append('.');
            }
            if ((index = service.lastIndexOf('.')) == -1) {
                serviceName.append(service);
                return serviceName.toString();
            }
            serviceName.append(service.substring(index + 1));
            service = service.substring(0, index);
        }
    }

    /**
     * Runs the QueryPrincipals directory task against the given service as the default directory
     * user, returning the first value of the attribute on the entry at userDN, or null when the
     * entry or the value is missing. IOException and IEException are both wrapped in WTException,
     * so runUtility handles them in a single catch.
     */
    private static String readPrincipalFullName(String userDN, String service, String fullNameAttribute) throws WTException {
        try {
            String fullName = null;
            logger.debug("readPrincipalFullName() - defaultDirectoryUser: <" + defaultDirectoryUser + ">");
            logger.debug("readPrincipalFullName() - service: <" + service + ">" );
            logger.debug("readPrincipalFullName() - dn: <" + userDN+ ">" );
            logger.debug("readPrincipalFullName() - fullNameAttribute: <" + fullNameAttribute + ">");

            Task t = new Task("/wt/federation/QueryPrincipals.xml");
            t.setUsername(defaultDirectoryUser);
            t.addParam("instance", service);
            t.addParam("base", userDN);
            // Base scope with a match-all filter fetches only the entry named by userDN itself,
            // whatever its object classes.
            t.addParam("scope", "base");
            t.addParam("searchFilter", "(objectclass=*)");
            t.addParam("attribute", fullNameAttribute);
            t.addParam("group_out", "group");
            t.invoke();
            Group g = t.getGroup("group");
            
            if (g != null && g.getElementCount() > 0) {
                logger.debug(" Group contains atleast 1 element");
                // Only the first returned entry and the first value of the attribute are used; any
                // further values are ignored.
                Vector values = g.getElementAt(0).getValues(fullNameAttribute);
                if (!values.isEmpty()) {
                    logger.debug(" Vector size is: " + values.size());
                    fullName = (String) values.elementAt(0);
                    logger.debug(" VALUE IS: " + fullName);
                } else {
                    logger.debug("readPrincipalFullName() - The required full name attribute \"" + fullNameAttribute + "\" for the user " + userDN + " is either missing in LDAP or has no value associated to it, skipping user.");
                }
            } else {
                logger.debug("readPrincipalFullName() - The user " + userDN + " is disconnected; it is present in Windchill but not in LDAP, skipping user");
            }
    
            return fullName;
        } catch (IOException e) {
            throw new WTException(e,"Invalid service: " + service);
        } catch (IEException e) {
            throw new WTException(e,"Error in finding mapping key for \"user.cn\" in adapter : " + service);
        }
    }

    /**
     * Joins four tables: RemoteObjectId to RemoteObjectInfo by remoteId, RemoteObjectInfo to
     * WTUser through its local object reference, and RemoteObjectInfo to Repository through
     * birthId. Users without such records are not returned, and users must also have status true
     * and disabled FALSE.
     */
    private static QueryResult queryUsersInDB() throws WTException
    {
        QuerySpec qs = new QuerySpec();
        int wtUserClassIndex = qs.appendClassList(wt.org.WTUser.class, false);
        int repositoryClassIndex = qs.appendClassList(Repository.class, false);
        int remoteObjectInfoClassIndex = qs.appendClassList(RemoteObjectInfo.class, false);
        int remoteObjectIdClassIndex = qs.appendClassList(RemoteObjectId.class, false);

        // The order of these three selects fixes the column positions that runUtility reads as
        // row[0], row[1] and row[2].
        qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", wtUserClassIndex, false);
        qs.appendSelectAttribute("lastKnownDomain", repositoryClassIndex, false);
        qs.appendSelectAttribute("remoteObjectId", remoteObjectIdClassIndex, false);
    
        // The index array tells the query which class-list entries the two sides of the join
        // condition refer to, in the same order as the ClassAttributes.
        int indices[] = { remoteObjectIdClassIndex, remoteObjectInfoClassIndex };
        SearchCondition sc = new SearchCondition(new ClassAttribute(RemoteObjectId.class,
                "thePersistInfo.theObjectIdentifier.id"), "=", new ClassAttribute(RemoteObjectInfo.class, "remoteId"));
        qs.appendWhere(sc, indices);
        // Each appendWhere adds a separate condition, so an appendAnd is needed before every
        // following one, or the query cannot be built.
        qs.appendAnd();

        int indices1[] = { remoteObjectInfoClassIndex, wtUserClassIndex };
        sc = new SearchCondition(new ClassAttribute(RemoteObjectInfo.class, "localObjectReference.key.id"), "=",
                new ClassAttribute(WTUser.class, "thePersistInfo.theObjectIdentifier.id"));
        qs.appendWhere(sc, indices1);
    
        qs.appendAnd();
    
        int indices2[] = { remoteObjectInfoClassIndex,repositoryClassIndex };
        sc = new SearchCondition(new ClassAttribute(RemoteObjectInfo.class, "birthId"), "=",
                new ClassAttribute(Repository.class, "thePersistInfo.theObjectIdentifier.id"));
        qs.appendWhere(sc, indices2);
    
        qs.appendAnd();

        // Restricts the result to WTUser rows whose boolean status column is true.
        sc = new SearchCondition(WTUser.class, "status", true);
        qs.appendWhere(sc, new int[] { wtUserClassIndex });
    
        qs.appendAnd();
    
        sc = new SearchCondition(WTUser.class, "disabled", "FALSE");
        qs.appendWhere(sc, new int[] { wtUserClassIndex });

        return PersistenceServerHelper.manager.query(qs);
    }
}
