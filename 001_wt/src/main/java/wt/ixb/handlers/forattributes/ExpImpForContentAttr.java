package wt.ixb.handlers.forattributes;

import java.util.Vector;

import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;

/**
 * Exports the content items of a content holder: each goes to the application's export handler,
 * and its element (contentItem: contentId, contentType, fileName) names it by the id the
 * handler gave it.
 */
public class ExpImpForContentAttr extends AttributeExporterImporterTemplate {

   @Override
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      if (!(object instanceof ContentHolder))
         return;
      Vector items = ContentHelper.getContentList((ContentHolder) object);
      for (Object o : items) {
         ContentItem item = (ContentItem) o;
         IxbElement e = element.addElement("contentItem");
         // The item's simple class name, e.g. "ApplicationData".
         e.addValue("contentType", item.getClass().getSimpleName());
         // Without an application export handler the item is still listed but gets no contentId,
         // so its element names no stored content.
         String id = exporter.getApplicationExportHandler() == null ? null
               : exporter.getApplicationExportHandler().storeContent(item);
         if (id != null)
            e.addValue("contentId", id);
         // Only ApplicationData items carry a file name.
         if (item instanceof ApplicationData)
            e.addValue("fileName", ((ApplicationData) item).getFileName());
      }
   }
}
