/*
 * Resource bundle of the persistent object manager's messages. Each constant is a lookup key and
 * its RBEntry annotation gives the English text. The {n} placeholders are filled from the argument
 * array that the wt.pom exceptions pass with the key. Keys are numbers or names held as strings,
 * and each must be unique within this bundle.
 */
package wt.pom;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the persistent object manager.
 */
@RBUUID("wt.pom.pomResource")
public class pomResource extends WTListResourceBundle {

    @RBEntry("A persistence error occurred.")
    public static final String PERSISTENCE_ERROR = "0";

    @RBEntry("A transaction cannot start while a rollback is in progress.")
    public static final String START_DURING_ROLLBACK = "9";

    @RBEntry("The transaction cannot be committed because a rollback is in progress.")
    public static final String COMMIT_DURING_ROLLBACK = "10";

    /**
     * {0} is the handle of the transaction to commit, {1} the current transaction level.
     */
    @RBEntry("Transaction {0} cannot be committed at transaction level {1}.")
    public static final String TRANSACTION_LEVEL_MISMATCH = "11";

    @RBEntry("No transaction is active.")
    public static final String NO_ACTIVE_TRANSACTION = "12";

    @RBEntry("Only part of the results could be retrieved.")
    public static final String PARTIAL_RESULT = "22";

    @RBEntry("The refresh cache size cannot be greater than 10922.")
    public static final String REFRESH_CACHE_TOO_LARGE = "23";

    @RBEntry("A savepoint is already set for this transaction.")
    public static final String SAVEPOINT_ALREADY_SET = "27";

    /**
     * This message has no placeholder, unlike PAGING_CACHE_SIZE_LIMIT further down, which names
     * the session.
     */
    @RBEntry("The paging session is no longer valid because the limit of open paging sessions was reached.")
    public static final String PAGING_SESSION_INVALIDATED = "30";

    /**
     * {0} is the class name of the description.
     */
    @RBEntry("The transaction description of class {0} is not evolvable.")
    public static final String DESCRIPTION_NOT_EVOLVABLE = "41";

    @RBEntry("The transaction is being rolled back.")
    public static final String ROLLBACK_IN_PROGRESS = "42";

    @RBEntry("An error occurred in the database. Contact your administrator.")
    public static final String SUPPRESSED_MESSAGE = "50";

    @RBEntry("A transaction cannot start on a connection in auto-commit mode.")
    public static final String AUTO_COMMIT_CONNECTION = "51";

    /**
     * Numeric keys do not have to be contiguous: the ones here jump from 51 to 301.
     */
    @RBEntry("The transaction cannot be rolled back to this savepoint.")
    public static final String INVALID_SAVEPOINT = "301";

    /**
     * These two keys are the constant names themselves, unlike the numeric keys above.
     */
    @RBEntry("The connection to the database was lost.")
    public static final String CONNECTION_LOST = "CONNECTION_LOST";

    @RBEntry("A connection to the database could not be opened.")
    public static final String CONNECTION_FAILED = "CONNECTION_FAILED";

    /**
     * {0} is the identity of the object.
     */
    @RBEntry("\"{0}\" is already stored.")
    public static final String OBJECT_IS_PERSISTENT = "OBJECT_IS_PERSISTENT";

    /**
     * {0} identifies the object.
     */
    @RBEntry("\"{0}\" is not stored in the database.")
    public static final String OBJECT_NOT_PERSISTENT = "OBJECT_NOT_PERSISTENT";

    /**
     * {0} is the identity of the object.
     */
    @RBEntry("\"{0}\" is not unique.")
    public static final String NOT_UNIQUE = "NOT_UNIQUE";

    /**
     * UniquenessException uses this key with no arguments when it is built from a list and batch
     * update counts. Its single-object form uses NOT_UNIQUE, with the object's display text as
     * {0}, or null when the object is null.
     */
    @RBEntry("One or more objects are not unique.")
    public static final String NOT_UNIQUE_LIST = "NOT_UNIQUE_LIST";

    @RBEntry("The persistent object manager could not be initialized.")
    public static final String POM_INIT_FAILED = "POM_INIT_FAILED";

    /**
     * {0} is the datastore name.
     */
    @RBEntry("No persistent data service is available for \"{0}\".")
    public static final String UNSUPPORTED_PDS = "UNSUPPORTED_PDS";

    /**
     * PagingFetchTimeOutException passes this key with a null argument array, which fits a message
     * with no placeholders. The two paging cache messages below get the session id as {0} from
     * their exceptions: for example, id 42 gives "Paging session 42 has timed out."
     */
    @RBEntry("Fetching the page of the paging session took too long.")
    public static final String PAGING_FETCH_TIMEOUT = "PAGING_FETCH_TIMEOUT";

    /**
     * {0} is the paging session id.
     */
    @RBEntry("Paging session {0} cannot be kept because the paging session cache is full.")
    public static final String PAGING_CACHE_SIZE_LIMIT = "PAGING_CACHE_SIZE_LIMIT";

    /**
     * {0} is the paging session id.
     */
    @RBEntry("Paging session {0} has timed out.")
    public static final String PAGING_CACHE_TIMEOUT = "PAGING_CACHE_TIMEOUT";

    /**
     * {0} is the sequence name.
     */
    @RBEntry("The database sequence \"{0}\" returned no value.")
    public static final String NO_SEQUENCE_VALUE = "NO_SEQUENCE_VALUE";
}
