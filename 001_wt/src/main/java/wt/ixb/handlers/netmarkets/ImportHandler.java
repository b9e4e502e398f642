/*
 * Serves the XML entries and content entries of one zip file by entry name, as input streams for
 * the import.
 */
package wt.ixb.handlers.netmarkets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import wt.util.WTException;

/**
 * Imports a container template from its zip file: the template's XML files and content files
 * are entries of the zip.
 */
public class ImportHandler extends NMHandler {

   private final ZipFile zip;

   public ImportHandler(File zipFile) throws WTException {
      try {
         // The zip is opened once here and stays open for the handler's life; a file that cannot
         // be opened fails construction with a WTException.
         zip = new ZipFile(zipFile);
      }
      catch (IOException e) {
         throw new WTException(e);
      }
   }

   public InputStream getXMLEntryAsInputStream(String name) throws WTException {
      return entry(name);
   }

   @Override
   public InputStream getContentAsInputStream(String contentID) throws WTException {
      return entry(contentID);
   }

   private InputStream entry(String name) throws WTException {
      ZipEntry e = zip.getEntry(name);
      // Names must match an entry exactly; a missing one fails with a WTException naming the entry
      // and the zip. The caller owns the returned stream.
      if (e == null)
         throw new WTException("No entry \"" + name + "\" in " + zip.getName());
      try {
         return zip.getInputStream(e);
      }
      catch (IOException x) {
         throw new WTException(x);
      }
   }
}
