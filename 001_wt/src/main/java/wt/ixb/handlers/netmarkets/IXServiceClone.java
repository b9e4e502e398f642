/*
 * Imports each XML entry of a jar into a container through one Importer, whose ImportHandler opens
 * the same jar to serve content entries by name. Each entry is parsed, passed through the Tuner
 * when mapping rules are given, and imported. A failure either stops the run or is logged and
 * counted, as continueOnError decides.
 */
package wt.ixb.handlers.netmarkets;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import wt.facade.ixb.IxbDocument;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.tuner.Tuner;
import wt.util.WTException;

/**
 * Imports the objects of an exported jar into a container: each XML entry of the jar, tuned by
 * the mapping rules, goes through an importer whose content comes from the jar.
 */
public class IXServiceClone {

   public boolean doImport(WTContainerRef containerRef, File jarFile, IxbDocument mappingRules, boolean continueOnError)
         throws WTException {
      Tuner tuner = mappingRules == null ? null : new Tuner(mappingRules, null);
      Importer importer = new Importer(new ImportHandler(jarFile), containerRef);
      boolean ok = true;
      // Entries are visited in the zip's own order; non-XML entries are skipped here because they
      // are read as content through the handler.
      try (ZipFile zip = new ZipFile(jarFile)) {
         for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
            ZipEntry e = en.nextElement();
            if (!e.getName().endsWith(".xml"))
               continue;
            try (InputStream in = zip.getInputStream(e)) {
               IxbDocument doc = IxbHelper.newIxbDocument(in, false);
               importer.importElement(tuner == null ? doc : tuner.tuneXMLFile(doc));
            }
            catch (WTException x) {
               LogHelper.devExc(x, "doImport: " + e.getName());
               ok = false;
               if (!continueOnError)
                  throw x;
            }
         }
      }
      catch (java.io.IOException x) {
         // An IOException from opening or reading any entry ends the import whatever
         // continueOnError says, wrapped in a WTException.
         throw new WTException(x);
      }
      // True only when no XML entry raised a WTException.
      return ok;
   }
}
