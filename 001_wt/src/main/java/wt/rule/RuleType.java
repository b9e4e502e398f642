/*
 * Declares the three rule types as constants.
 */
package wt.rule;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The kinds of rules.
 */
@GenAsEnumeratedType
public class RuleType extends _RuleType {
    static final long serialVersionUID = 1;

    /**
     * Each key string matches a .value entry of RuleTypeRB: INIT, COPY and TYPE.
     */
    public static final RuleType INIT = toRuleType("INIT");

    public static final RuleType COPY = toRuleType("COPY");

    public static final RuleType TYPE = toRuleType("TYPE");
}
