/*
 * Holds an export's documents as XML strings and its content files as byte arrays, in
 * insertion-ordered maps keyed by generated names. getDocuments and getContents hand those maps to
 * subclasses. Document names come from the root tag and a running count, and file names come from
 * the file's own name.
 */
package wt.ixb.publicforapps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Base of application export handlers: it keeps the exported documents (as XML text) and content
 * files (as bytes) in memory, by name; subclasses write them where their application wants them.
 */
public abstract class ApplicationExportHandlerTemplate implements ApplicationExportHandler {

   private final Map<String, String> documents = new LinkedHashMap<String, String>();
   private final Map<String, byte[]> contents = new LinkedHashMap<String, byte[]>();

   public String storeDocument(IxbElement document, String encoding) throws WTException {
      // The count is the map size, so the documents of one tag get suffixes 0, 1, 2 and so on; the
      // empty dtd means no DOCTYPE is written.
      String name = document.getTag() + "-" + documents.size() + ".xml";
      documents.put(name, document.store(""));
      return name;
   }

   public String storeContent(Object content) throws WTException {
      // Content that is not a File is not stored and yields a null name.
      return content instanceof File ? storeContent((File) content) : null;
   }

   public String storeContent(File file) throws WTException {
      String name = file.getName();
      // Example: if "report.txt" is taken, the file is stored as "1-report.txt", and next as
      // "2-report.txt".
      for (int i = 1; contents.containsKey(name); i++)
         name = i + "-" + file.getName();
      return storeContent(file, name, false);
   }

   public String storeContent(File file, String name, boolean replace) throws WTException {
      // Without replace, an existing name is returned as is and the file is not read.
      if (contents.containsKey(name) && !replace)
         return name;
      try (InputStream in = new FileInputStream(file)) {
         contents.put(name, IOUtils.toByteArray(in));
      }
      catch (IOException e) {
         throw new WTException(e);
      }
      return name;
   }

   public void reallyStoreContent(Object holder, Exporter exporter, InputStream in, long size, String name)
         throws WTException {
      try {
         // Reads the stream to its end and replaces any earlier entry under the same name.
         contents.put(name, IOUtils.toByteArray(in));
      }
      catch (IOException e) {
         throw new WTException(e);
      }
   }

   public void storeLogMessage(String resource, String key, Object[] params, int severity) throws WTException {
      LogHelper.devLog(WTMessage.getLocalizedMessage(resource, key, params));
   }

   public Map<String, String> getDocuments() {
      return documents;
   }

   public Map<String, byte[]> getContents() {
      return contents;
   }
}
