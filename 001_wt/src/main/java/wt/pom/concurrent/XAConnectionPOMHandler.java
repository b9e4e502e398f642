package wt.pom.concurrent;

import java.sql.SQLException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.SQLServer;
import wt.log4j.LogR;
import wt.method.POMHandlerIfc;
import wt.pds.PDSIfc;
import wt.pom.DataServicesRegistry;
import wt.pom.POMIfc;
import wt.pom.WTConnection;
import wt.pom.WTXAConnection;
import wt.util.WTException;

public class XAConnectionPOMHandler implements POMHandlerIfc {
    private static final Logger LOGGER = LogR.getLogger("wt.pom.connection");

	private POMIfc pom;

	private XATransactionMonitor transactionMonitor;

	/**
	 * Total number of connections.
	 */
	private AtomicInteger totalCount = new AtomicInteger(0);

	/**
	 * The XA connections behind the connections given out.
	 */
	private Queue<XAConnection> xaConnections = new ConcurrentLinkedQueue<XAConnection>();

	private static final XADataSource DATA_SOURCE;

	private static final PDSIfc PDS;
	
	private static final int TIMEOUT_SECONDS;
	
	static {
		try {
			// These are resolved once per class. A WTException here fails class initialisation, so
			// the handler cannot be used at all without them.
			PDS = DataServicesRegistry.getDefault().getPdsFor("DEFAULT");
			DataServiceFactory dsf = DataServiceFactory.getDefault();
			DATA_SOURCE = (XADataSource) dsf.get(XADataSource.class);
			// Use a four minute XA transaction timeout for SQL Server; other
			// datastores keep the driver's own timeout.
			TIMEOUT_SECONDS = (dsf.getDatastore() instanceof SQLServer) ? 240 : -1;

		} catch (WTException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Create the XAConnectionPOMHandler.
	 * 
	 * @param pom POM.
	 * @param transactionMonitor An XATransactionMonitor used for transaction
	 *        synchronization.
	 */
	public XAConnectionPOMHandler(POMIfc pom, XATransactionMonitor transactionMonitor) {
		this.pom = pom;
		this.transactionMonitor = transactionMonitor;
	}

	/**
	 * Return the POM.
	 * 
	 * @throws Exception
	 */
	public POMIfc getPom() throws Exception {
		return pom;
	}

	/**
	 * Get a WTConnection.
	 * 
	 * @throws Exception
	 */
	public WTConnection getConnection() throws Exception {
		XAConnection xaConnection = DATA_SOURCE.getXAConnection();
		XAResource xaResource = xaConnection.getXAResource();
		
		if(TIMEOUT_SECONDS > 0) {
			// The XA resource may refuse the timeout. The result is only logged, and the
			// connection is used either way.
			boolean timeoutSet = xaResource.setTransactionTimeout(TIMEOUT_SECONDS);
			if(LOGGER.isInfoEnabled()) {
				LOGGER.info("XAConnectionPOMHandler.getConnection() setting timeout: seconds="+TIMEOUT_SECONDS+" set="+timeoutSet);
			}
		}
		
		// The resource must be registered before the connection is handed out, so that the shared
		// completion will prepare and commit, or roll back, its branch.
		Xid xid = transactionMonitor.addResource(xaResource);
		
		WTXAConnection connection = new WTXAConnection(PDS, xaConnection.getConnection(), transactionMonitor, xaResource, xid);
		connection.assignOwner();
		
		xaConnections.add(xaConnection);
		totalCount.incrementAndGet();
		
		return connection;
	}

	/**
	 * Free the connection.
	 * 
	 * @param connection WTConnection.
	 */
	public void freeConnection(WTConnection connection) {
		// The count is decremented before the close is attempted, so a failing close still lowers
		// the total. Close errors are only logged.
		boolean last = totalCount.decrementAndGet() == 0;
		
		try {
			connection.getConnection().close();
		} catch (SQLException e) {
			LOGGER.debug("XAConnectionPOMHandler.freeConnection() close exception", e);
		}
		// Another thread may still be completing this connection's branch through its XA
		// resource, so the XA connections are closed once the last connection is freed.
		for (XAConnection xaConnection; last && (xaConnection = xaConnections.poll()) != null;) {
			try {
				xaConnection.close();
			} catch (SQLException e) {
				LOGGER.debug("XAConnectionPOMHandler.freeConnection() close exception", e);
			}
		}
	}

	/**
	 * Return the total number of connections.
	 * 
	 * @return Total connections.
	 */
	public int getTotalConnections() {
		return totalCount.get();
	}

}
