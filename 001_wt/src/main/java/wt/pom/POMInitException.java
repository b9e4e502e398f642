package wt.pom;

/**
 * Thrown when the persistent object manager cannot be initialized.
 */
public class POMInitException extends PersistenceException {

    private static final String RESOURCE = "wt.pom.pomResource";

    public POMInitException(Exception ex) {
        // The cause is kept; the message is always POM_INIT_FAILED with no arguments.
        super(ex, RESOURCE, pomResource.POM_INIT_FAILED, null);
    }
}
