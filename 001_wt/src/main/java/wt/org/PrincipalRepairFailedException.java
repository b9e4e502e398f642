package wt.org;

import java.util.HashMap;

import wt.util.WTException;

/**
 * Signals that principals could not be repaired: it maps each failed principal to the cause of
 * its failure.
 */
public class PrincipalRepairFailedException extends WTException {
    static final long serialVersionUID = 1L;

    private final HashMap failedPrincipalsAndCauses;

    public PrincipalRepairFailedException(HashMap failedPrincipalsAndCauses) {
        // The map must not be null. The message lists only the failed principals; the causes are
        // read through getFailedPrincipalsAndCauses.
        super("Principals could not be repaired: " + failedPrincipalsAndCauses.keySet());
        // The map is kept as given, so changes made to it later by the caller show through the
        // getter.
        this.failedPrincipalsAndCauses = failedPrincipalsAndCauses;
    }

    public HashMap getFailedPrincipalsAndCauses() {
        return failedPrincipalsAndCauses;
    }
}
