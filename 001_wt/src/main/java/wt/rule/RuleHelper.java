package wt.rule;

import wt.services.ServiceFactory;

/**
 * Gives access to the rule service.
 */
public class RuleHelper {

    /**
     * Resolved once when the class loads. The service is a remote interface, so calls may cross
     * VMs.
     */
    public static final RuleService service = ServiceFactory.getService(RuleService.class);
}
