package wt.vc.config;

/**
 * Selects the latest iteration of each version, whoever holds it checked out: the multiple-result
 * spec without the checked-out filter.
 */
public class OwnershipIndependentLatestConfigSpec extends MultipleOwnershipIndependentLatestConfigSpec
{
    static final long serialVersionUID = 1L;

    public OwnershipIndependentLatestConfigSpec()
    {
        super(false);
    }
}
