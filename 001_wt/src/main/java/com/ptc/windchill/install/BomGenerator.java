package com.ptc.windchill.install;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import wt.util.WTProperties;

/**
 * The installation's bill of materials: the files that tools write into the installation are
 * recorded, one "tool=file" line each, in the file named by "wt.install.bomFile" (by default
 * bom.txt in the folder "wt.home", or the working folder).
 */
public final class BomGenerator {

   private BomGenerator() {
   }

   /**
    * Synchronized so that lines written by concurrent callers in this JVM do not interleave.
    */
   public static synchronized void addEntry(String tool, String fileName) throws IOException {
      WTProperties props = WTProperties.getLocalProperties();
      String bom = props.getProperty("wt.install.bomFile");
      File file = (bom != null) ? new File(bom) : new File(props.getProperty("wt.home", System.getProperty("user.dir")), "bom.txt");
      // Opened in append mode, so each call adds one line and earlier entries stay.
      try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
         out.println(tool + "=" + fileName);
      }
   }
}
