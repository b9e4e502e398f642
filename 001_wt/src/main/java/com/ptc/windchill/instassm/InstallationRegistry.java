package com.ptc.windchill.instassm;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import wt.util.WTProperties;

/**
 * The installation registry: the directory instreg under the code base, which holds one ".ia"
 * file per installed assembly (locales included, named after the locale).
 */
public class InstallationRegistry {

   public static final String REGISTRY_DIRECTORY = "instreg";
   public static final String ASSEMBLY_SUFFIX = ".ia";
   /**
    * The name under which the pseudo locale, used to check the localization of messages, is
    * installed.
    */
   public static final String PSEUDO_LOCALE = "pseudo";

   /**
    * Names without the suffix, lower-cased so that lookups ignore case: the file "Base.ia" is kept
    * as "base".
    */
   private final Set<String> assemblies = new TreeSet<String>();

   public InstallationRegistry(File directory) {
      String[] names = directory.list();
      // list() gives null when the directory is missing or unreadable, and the registry is then
      // empty.
      if (names != null) {
         for (String name : names) {
            // The suffix match is case-sensitive, so a file ending in ".IA" is not counted.
            if (name.endsWith(ASSEMBLY_SUFFIX)) {
               // The English locale keeps lower-casing independent of the default locale.
               assemblies.add(name.substring(0, name.length() - ASSEMBLY_SUFFIX.length()).toLowerCase(Locale.ENGLISH));
            }
         }
      }
   }

   /**
    * Reads the registry of this installation, found through the property wt.codebase.location.
    */
   public static InstallationRegistry readFromContext() throws IOException {
      String codebase = WTProperties.getLocalProperties().getProperty("wt.codebase.location", null);
      if (codebase == null) {
         throw new IOException("wt.codebase.location is not set");
      }
      return new InstallationRegistry(new File(codebase, REGISTRY_DIRECTORY));
   }

   public boolean isInstalled(String assembly) {
      return assemblies.contains(assembly.toLowerCase(Locale.ENGLISH));
   }

   public boolean isPseudoLocaleInstalled() {
      return isInstalled(PSEUDO_LOCALE);
   }
}
