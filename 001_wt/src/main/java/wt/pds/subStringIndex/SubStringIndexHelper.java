package wt.pds.subStringIndex;

import java.io.IOException;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.SearchCondition;
import wt.query.WhereExpression;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Entry point to the substring index service, which finds LIKE patterns through substring index
 * tables instead of scanning the attribute's column. It is used when wt.pds.subStringIndex.enabled
 * is true.
 */
public class SubStringIndexHelper {

    private static final Logger LOGGER = LogR.getLogger("wt.pds.subStringIndex.general");

    /**
     * The service is looked up once, when this class is loaded.
     */
    public static final SubStringIndexService service = ServiceFactory.getService(SubStringIndexService.class);

    private static final boolean ENABLED;

    static {
        boolean enabled = false;
        try {
            // ENABLED is fixed when the class loads; later changes to the property have no effect
            // on it.
            enabled = WTProperties.getLocalProperties().getProperty("wt.pds.subStringIndex.enabled", false);
        } catch (IOException e) {
            // If the properties cannot be read, the index stays disabled.
            LOGGER.error("Cannot read wt.pds.subStringIndex.enabled", e);
        }
        ENABLED = enabled;
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    /**
     * @return the condition finding the LIKE pattern of the given condition through the substring
     *         index, or null if the condition is not such a LIKE or the index does not apply
     */
    public static WhereExpression convertToSubString(WhereExpression expression, int[] fromIndicies) {
        if (!ENABLED || !(expression instanceof SearchCondition)) {
            return null;
        }
        SearchCondition condition = (SearchCondition) expression;
        // Only "attribute LIKE constant" qualifies; other operators or operand kinds return null.
        if (!SearchCondition.LIKE.equals(condition.getOperator()) || !(condition.getLeftHandSide() instanceof ClassAttribute)
                || !(condition.getRightHandSide() instanceof ConstantExpression)) {
            return null;
        }
        Object pattern = ((ConstantExpression) condition.getRightHandSide()).getValue();
        // A constant that is not a String, e.g. null, returns null.
        if (!(pattern instanceof String)) {
            return null;
        }
        // Only the first FROM index is used; a null or empty array means 0.
        int index = fromIndicies == null || fromIndicies.length == 0 ? 0 : fromIndicies[0];
        try {
            // The pattern is passed as case sensitive, and the escape flag comes from the
            // constant.
            return service.buildSubStringExpression((ClassAttribute) condition.getLeftHandSide(), (String) pattern, index,
                    true, ((ConstantExpression) condition.getRightHandSide()).isUseEscape(), null);
        } catch (WTException e) {
            // A failure is logged and returns null, just as when the index does not apply.
            LOGGER.warn("convertToSubString(): the substring index is not used for " + expression, e);
            return null;
        }
    }
}
