package wt.queue;

import wt.services.ServiceFactory;

/**
 * Gives access to the queue service.
 */
public class QueueHelper {

   /**
    * Looked up once when the class loads, and shared by all callers.
    */
   public static final QueueService manager = ServiceFactory.getService(QueueService.class);
}
