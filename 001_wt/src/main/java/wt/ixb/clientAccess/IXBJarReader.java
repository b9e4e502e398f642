/*
 * Opens a jar (zip) file once in the constructor and keeps the ZipFile open, so that
 * getStreamByName and getFileNames can read it any number of times. close must come last, since
 * the closed ZipFile can no longer be read.
 */
package wt.ixb.clientAccess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the entries of an import jar by name.
 */
public class IXBJarReader {

   private final ZipFile jar;

   public IXBJarReader(File file) throws IOException {
      jar = new ZipFile(file);
   }

   public InputStream getStreamByName(String name) throws IOException {
      // A missing name becomes an IOException that names the entry and the jar, rather than a null
      // stream.
      ZipEntry e = jar.getEntry(name);
      if (e == null)
         throw new IOException("No entry \"" + name + "\" in " + jar.getName());
      return jar.getInputStream(e);
   }

   public String[] getFileNames() {
      List<String> names = new ArrayList<String>();
      for (Enumeration<? extends ZipEntry> en = jar.entries(); en.hasMoreElements();) {
         ZipEntry e = en.nextElement();
         // Directory entries are skipped, so only file names are returned, and a jar with no files
         // gives an empty array.
         if (!e.isDirectory())
            names.add(e.getName());
      }
      return names.toArray(new String[names.size()]);
   }

   public void close() throws IOException {
      jar.close();
   }
}
