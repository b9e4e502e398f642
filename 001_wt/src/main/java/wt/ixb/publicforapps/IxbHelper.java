package wt.ixb.publicforapps;

import java.io.InputStream;

import wt.facade.ixb.IxbDocument;
import wt.inf.container.WTContainerRef;
import wt.ixb.impl.doc.IxbDomDocument;
import wt.util.WTException;

/**
 * Entry points of the import/export framework for applications.
 */
public class IxbHelper {

   /** The DTD that exported documents name. */
   public static final String STANDARD_DTD = "standardX20.dtd";

   public static IxbDocument newIxbDocument() throws WTException {
      IxbDomDocument doc = new IxbDomDocument();
      // Initialized here so that callers get a document ready for createRootElement, as
      // exportObject uses it.
      doc.initialize();
      return doc;
   }

   /** Reads a document; the DTD it names is not loaded (validate is not supported). */
   public static IxbDocument newIxbDocument(InputStream in, boolean validate) throws WTException {
      return new IxbDomDocument(in);
   }

   public static Exporter newExporter(ApplicationExportHandler handler, WTContainerRef context, String title,
         Object tuner, Object policy, String actionName) throws WTException {
      // Only the handler, context, title and action name reach the exporter.
      return new Exporter(handler, context, title, actionName);
   }
}
