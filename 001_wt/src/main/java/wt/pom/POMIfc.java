/*
 * Declares the operations the method context calls on its persistent object manager. Every method
 * can throw PersistenceException, and the lock methods also declare ObjectNoLongerExistsException.
 */
package wt.pom;

import java.io.InputStream;
import java.sql.Timestamp;

import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.pds.AccessControllerProcessor;
import wt.pds.StatementSpec;

/**
 * The persistent object manager as the method context holds it: transactions, storage of
 * persistable objects, queries, lobs and sequences of one connection.
 */
public interface POMIfc {

    public void commitTransaction(int save) throws PersistenceException;

    public void rollbackTransaction(int save) throws PersistenceException;

    /**
     * Has no save argument, unlike the rollback above that takes one.
     */
    public void rollbackTransaction() throws PersistenceException;

    public void addTransactionListener(TransactionListener txListener) throws PersistenceException;

    public void removeTransactionListener(TransactionListener txListener) throws PersistenceException;

    public void insert(Persistable obj) throws PersistenceException;

    /**
     * Takes two timestamps besides the object, unlike the one-argument insert.
     */
    public void insert(Persistable obj, Timestamp small, Timestamp medium) throws PersistenceException;

    public void remove(Persistable obj) throws PersistenceException;

    public void update(Persistable obj, boolean su) throws PersistenceException;

    public void update(Persistable obj, String attName, ObjectMappable value) throws PersistenceException;

    public void lock(Persistable obj) throws PersistenceException, ObjectNoLongerExistsException;

    /**
     * Takes the same su flag as update, which the one-argument lock does not.
     */
    public void lock(Persistable obj, boolean su) throws PersistenceException, ObjectNoLongerExistsException;

    public QueryResult query(StatementSpec spec, AccessControllerProcessor acProcessor) throws PersistenceException;

    public InputStream getLob(LobLocator locator) throws PersistenceException;

    public void updateLob(Persistable obj, LobLocator loc, InputStream lobIn, long length, boolean su) throws PersistenceException;

    /**
     * Takes no length, unlike the overload above, and returns a long where that one returns
     * nothing.
     */
    public long updateLob(Persistable obj, LobLocator loc, InputStream lobIn, boolean su) throws PersistenceException;

    /**
     * Sequence values come back as strings. The overloads below add a forUpdate flag.
     */
    public String getCurrentSequence(String sequenceName) throws PersistenceException;

    public String getNextSequence(String sequenceName) throws PersistenceException;

    public String getCurrentSequence(String sequenceName, boolean forUpdate) throws PersistenceException;

    public String getNextSequence(String sequenceName, boolean forUpdate) throws PersistenceException;
}
