package wt.pom.concurrent;

import java.util.concurrent.ExecutorService;

import wt.method.MethodContext;
import wt.method.POMHandlerIfc;
import wt.session.SessionContext;

/**
 * Runs each task in a transaction of its own, on a connection the task takes from the method
 * server's pool, with the caller's session, client host and authentication.
 */
public class MultipleTransactionConnectionExecutorService extends AbstractConnectionExecutorService {

   public MultipleTransactionConnectionExecutorService(ExecutorService executorService, SessionContext sessionContext, MethodContext methodContext) {
      // Client host and authentication are read from the method context now, so tasks get the
      // values as they were when the service was made.
      super(executorService, sessionContext, methodContext.getClientHost(), methodContext.getAuthentication(), methodContext);
   }

   /** No handler of its own: the task's method context takes connections from the pool. */
   @Override
   protected POMHandlerIfc getPomHandler() {
      return null;
   }
}
