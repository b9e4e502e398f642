package wt.rule.init;

/**
 * One constraint computed by a constraint algorithm: it names the class of the constraint.
 */
public interface RuleConstraintWrapperInterface {

    public String getConstraint_classname();
}
