package wt.org;

/**
 * Identifies an organization by a unique identifier within a coding system (for example a CAGE
 * code).
 */
public class WTOrganizationIdentifier extends _WTOrganizationIdentifier {

    static final long serialVersionUID = 1L;

    public WTOrganizationIdentifier() {
    }
}
