package wt.query.template;

import wt.util.WTPropertyVetoException;

/**
 * The form of a delegation XSL spec that a report template stores.
 */
public class DelegationXSLSpec2 extends DelegationXSLSpec {

    static final long serialVersionUID = 1;

    /**
     * Same rule as DelegationXSLSpec: a null or blank name is vetoed.
     */
    public DelegationXSLSpec2(String serviceName) throws WTPropertyVetoException {
        super(serviceName);
    }
}
