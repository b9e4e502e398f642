package wt.conflict;

import wt.util.WTPropertyVetoException;

/**
 * An exception that carries the conflicts that stopped an operation.
 */
public interface ConflictHolder {

    public ConflictElement[] getConflictElements();

    /**
     * Lets a caller replace the conflicts the exception carries.
     */
    public void setConflictElements(ConflictElement[] conflictElements) throws WTPropertyVetoException;
}
