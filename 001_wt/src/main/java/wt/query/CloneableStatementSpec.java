package wt.query;

import wt.pds.StatementSpec;

/**
 * A statement that can be copied.
 */
public interface CloneableStatementSpec extends StatementSpec, Cloneable {

    /**
     * The covariant return type lets callers use the copy without a cast.
     */
    public CloneableStatementSpec clone();
}
