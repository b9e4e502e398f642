package wt.pom;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.PDSIfc;

/**
 * Implementation of {@link WTConnection} for use with JTA.
 */
public class WTXAConnection extends WTConnection {

    /**
     * Logger instance for managing debugging the transaction.
     */
    private static final Logger LOGGER = LogR.getLogger("wt.pom.transaction");

    /**
     * The transactional resource managed by this connection.
     */
    private XAResource xaResource;

    /**
     * The transaction ID managed by this connection and the transaction resource.
     */
    private Xid xid;

    /**
     * Constructs a new Windchill XA connection object using the specified
     * {@code PDSIfc}, {@code Connection}, {@code TransactionMonitor},
     * {@code XAResource} and {@code Xid}.
     * 
     * @param pds       the Persistant Data Source managed by this connection
     * @param conn      the JDBC connection
     * @param monitor   the class that monitors transactions associated with this
     *                  connection
     * @param resource  the transactional resource associated with this connection
     * @param xid       the transaction id associated with this connection
     * @throws PersistenceException indicates that an exception occurred while
     *                              interacting with the Persistence Manager
     * @throws SQLException         If a database error occurs.
     * @see WTConnection#WTConnection(PDSIfc, Connection, TransactionMonitor)
     */
    public WTXAConnection(PDSIfc pds, Connection conn, TransactionMonitor monitor,
            XAResource resource, Xid xid) throws PersistenceException, SQLException {
        // The superclass may start a transaction through startTransaction, so the XA fields must
        // not be relied on during this call.
        super(pds, conn, monitor);
        this.xaResource = resource;
        this.xid = xid;
    }

    /**
     * Assigns the method context as the connection's owner.
     */
    public void assignOwner() {
        // Binds the connection to the calling thread's method context, not to one supplied by the
        // caller.
        super.setOwner(MethodContext.getContext().getId());
    }

    /**
     * Disconnects and throws a {@code ConnectionLostException}, as an XA connection
     * cannot be reestablished.
     */
    @Override
    public void reconnect() throws PersistenceException {
        // An XA branch is tied to its connection, so a fresh connection cannot rejoin it; the old
        // one is closed and loss is reported.
        disconnect();
        throw new ConnectionLostException();
    }

    /**
     * Closes this JTA connection.
     */
    @Override
    public void disconnect() throws ConnectionException {
        try {
            getConnection().close();
        } catch (SQLException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Starts the JTA transaction by calling
     * {@code XAResource.start(Xid, TMNOFLAGS)}.
     * 
     * @throws PersistenceException if an error occurs while interacting with the
     *                              JTA resource
     * @see javax.transaction.xa.XAResource
     */
    @Override
    protected void startTransaction() throws PersistenceException {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("WTXAConnection.startTransaction(): xid=" + xid);
            }
            // TMNOFLAGS starts a new branch; the xid must not already be known to the resource
            // manager.
            xaResource.start(xid, XAResource.TMNOFLAGS);
        } catch (XAException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Ends the JTA transaction branch successfully by calling
     * {@code XAResource.end(Xid, TMSUCCESS)}.
     * 
     * @throws PersistenceException if an error occurs while interacting with the
     *                              JTA resource
     * @see javax.transaction.xa.XAResource
     */
    @Override
    protected void commitTransaction() throws PersistenceException {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("WTXAConnection.commitTransaction(): xid=" + xid);
            }
            // Only ends the branch with success; the actual commit is left to the JTA transaction
            // manager's prepare and commit.
            xaResource.end(xid, XAResource.TMSUCCESS);
        } catch (XAException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Rollback the JTA transaction by calling {@code XAResource.end(Xid, TMFAIL)}.
     * 
     * @throws PersistenceException if an error occurs while interacting with the
     *                              JTA resource
     * @see javax.transaction.xa.XAResource
     */
    @Override
    protected void rollbackTransaction() throws PersistenceException {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("WTXAConnection.rollbackTransaction(): xid=" + xid);
            }
            // TMFAIL marks the branch for rollback; the transaction manager performs the rollback
            // itself.
            xaResource.end(xid, XAResource.TMFAIL);
        } catch (XAException e) {
            throw new PersistenceException(e);
        }
    }

}
