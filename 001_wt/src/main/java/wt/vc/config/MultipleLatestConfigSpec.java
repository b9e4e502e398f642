package wt.vc.config;

/**
 * Selects the latest iteration of every version of a master (where LatestConfigSpec selects one
 * iteration per master); with checkedOutFiltered, the originals that the current principal holds
 * checked out give way to their working copies.
 */
public class MultipleLatestConfigSpec extends MultipleOwnershipIndependentLatestConfigSpec
{
    static final long serialVersionUID = 1L;

    /**
     * The superclass default decides whether the checked-out filter is on.
     */
    public MultipleLatestConfigSpec()
    {
    }

    /**
     * True makes the principal's checked-out originals give way to their working copies.
     */
    public MultipleLatestConfigSpec(boolean checkedOutFiltered)
    {
        super(checkedOutFiltered);
    }
}
