package wt.ixb.clientAccess;

/**
 * Server side of the import/export service used by clients.
 */
public class StandardIXBService {
}
