package wt.ixb.publicforapps;

import java.io.File;
import java.io.InputStream;

import wt.facade.ixb.IxbElement;
import wt.util.WTException;

/**
 * The application's side of an export: it keeps the documents and the content files of the
 * exported objects, and returns the names under which it keeps them.
 */
public interface ApplicationExportHandler {

   /**
    * Returns the name the document is kept under; Exporter.storeDocument hands it back to its
    * caller.
    */
   public String storeDocument(IxbElement document, String encoding) throws WTException;

   public String storeContent(Object content) throws WTException;

   public String storeContent(File file) throws WTException;

   /**
    * In the template, replace false keeps the existing entry of that name and does not read the
    * file.
    */
   public String storeContent(File file, String name, boolean replace) throws WTException;

   /**
    * The caller chooses the name. In the template, an entry with the same name is overwritten.
    */
   public void reallyStoreContent(Object holder, Exporter exporter, InputStream in, long size, String name)
         throws WTException;

   public void storeLogMessage(String resource, String key, Object[] params, int severity) throws WTException;
}
