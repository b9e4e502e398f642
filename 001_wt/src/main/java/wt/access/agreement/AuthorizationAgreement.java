package wt.access.agreement;


/**
 * An agreement that authorizes principals to access the objects it covers for a period.
 */
public abstract class AuthorizationAgreement extends wt.fc.WTObject {

    /**
     * Change this only when the serialized form of the class changes.
     */
    static final long serialVersionUID = 1L;

    /** The name of the agreement. */
    public abstract String getName();
}
