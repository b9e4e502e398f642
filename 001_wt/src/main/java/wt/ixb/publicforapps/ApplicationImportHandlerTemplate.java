package wt.ixb.publicforapps;

import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Base of application import handlers: log messages go to the import log; no content is held.
 */
public abstract class ApplicationImportHandlerTemplate implements ApplicationImportHandler {

   /** The template holds no content; handlers of imports that carry content override this. */
   public java.io.InputStream getContentAsInputStream(String contentID) throws WTException {
      // Any import that reaches content through the template fails here, with the content id in
      // the message.
      throw new WTException("Content \"" + contentID + "\" is not available to this import");
   }

   public void storeLogMessage(String resource, String key, Object[] params, int severity) throws WTException {
      // Severity does not change where the message goes.
      wt.ixb.publicforhandlers.LogHelper.devLog(WTMessage.getLocalizedMessage(resource, key, params));
   }
}
