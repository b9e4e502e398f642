package wt.replication.sender;

/**
 * Links a unit send record to the site the unit is sent to (held as a foreign key on the record).
 */
public class ToSiteLink extends _ToSiteLink {
    /**
     * Fixed at 1, so serialized links stay readable when fields are only added.
     */
    static final long serialVersionUID = 1;
}
