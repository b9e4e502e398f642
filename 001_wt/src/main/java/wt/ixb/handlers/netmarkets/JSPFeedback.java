package wt.ixb.handlers.netmarkets;

import wt.log4j.LogR;
import wt.util.WTMessage;

/**
 * Sends the feedback messages of a container import to the user; with no page attached to the
 * import, they go to the import log.
 */
public class JSPFeedback {

   public static void sendFeedback(WTMessage message) {
      // Always logged at info level; nothing is sent to a page here.
      LogR.getLogger(JSPFeedback.class.getName()).info(message.getLocalizedMessage());
   }
}
