/*
 * Builds the POM handler that gives worker threads XA connections, each enlisted in one shared XA
 * transaction monitor. The constructor takes the POM from the method context, creates an
 * XATransactionMonitor sized to nthreads, and wraps both in an XAConnectionPOMHandler, which
 * getPomHandler returns on every call.
 */
package wt.pom.concurrent;

import java.util.concurrent.ExecutorService;

import wt.method.MethodContext;
import wt.method.POMHandlerIfc;
import wt.pom.POMIfc;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.session.SessionContext;
import wt.util.WTException;

/**
 * The XAConnectionExecutorService allows one or more threads to invoke
 * blocking persistent methods using XA for two-phase commit.
 * 
 *
 */
public class XAConnectionExecutorService extends AbstractConnectionExecutorService {

	private XAConnectionPOMHandler xaPomHandler;
	
	public XAConnectionExecutorService(ExecutorService executorService, SessionContext context, MethodContext methodContext, int nthreads) throws WTException {
		
		this(executorService,context,methodContext.getClientHost(), methodContext.getAuthentication(), methodContext, nthreads);
	}

	public XAConnectionExecutorService(ExecutorService executorService, SessionContext context, String clientHost,
			Object authentication, MethodContext methodContext, int nthreads) throws WTException {
		super(executorService,context,clientHost,authentication,methodContext);
		
		POMIfc pom = null;
		Exception exception = null;
		
		try {
			pom = (POMIfc)methodContext.getPom();
		} catch (Exception e) {
			// A WTException from getPom passes through unchanged; any other exception is wrapped
			// in a PersistenceException.
			if(e instanceof WTException) {
				throw (WTException)e;
			}
			throw new PersistenceException(e);
		}
		
		
		// nthreads sets the monitor's end latch, so it should match the number of threads that
		// commit or roll back, since each counts down once and waits for the rest.
		XATransactionMonitor xaTransactionMonitor = new XATransactionMonitor(nthreads, this, WTConnection.newTransactionManager());

		xaPomHandler = new XAConnectionPOMHandler(pom, xaTransactionMonitor);
		
	}

	/* (non-Javadoc)
	 * @see wt.pom.concurrent.AbstractConnectionExecutorService#getPomHandler()
	 */
	@Override
	protected POMHandlerIfc getPomHandler() throws WTException {
		return xaPomHandler;
	}
	


}
