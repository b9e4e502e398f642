package wt.pds;

import java.util.Vector;

import wt.pom.WTConnection;
import wt.util.WTException;

/**
 * Narrows the sub-queries of a statement before its SQL is built.
 */
public interface StatementFilter {

    /**
     * Keeps the sub-queries that are to be run, moving them to the front of the array.
     *
     * @param tables the table expressions of each sub-query
     * @return the number of sub-queries kept
     */
    int execute(Vector[] tables, WTConnection connection, AttributeMapInfo attributeMapInfo) throws WTException;
}
