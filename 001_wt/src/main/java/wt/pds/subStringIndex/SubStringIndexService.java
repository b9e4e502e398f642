package wt.pds.subStringIndex;

import wt.query.ClassAttribute;
import wt.query.WhereExpression;
import wt.util.WTException;

/**
 * Builds the conditions that find a pattern in an attribute through its substring index, and
 * reloads the index configuration.
 */
public interface SubStringIndexService {

    /**
     * index selects the FROM entry of the attribute's class; SubStringIndexHelper passes the first
     * entry of its fromIndicies.
     */
    WhereExpression buildExpression(ClassAttribute classAttribute, String indexPattern, int index) throws WTException;

    WhereExpression buildExpression(ClassAttribute classAttribute, String indexPattern, int index, boolean isCaseSensitive,
            boolean isUseEscape, Boolean forceUsePreQuery) throws WTException;

    /** @return the condition using only the substring index, or null if the index cannot be used */
    WhereExpression buildSubStringExpression(ClassAttribute classAttribute, String indexPattern, int index,
            boolean isCaseSensitive, boolean isUseEscape, Boolean forceUsePreQuery) throws WTException;

    void reloadConfiguration() throws WTException;
}
