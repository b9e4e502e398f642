package com.ptc.windchill.instassm;

import java.io.Serializable;

/**
 * A locale installed with the product: its code (such as "de" or "pt_BR", or "pseudo" for the
 * pseudo locale) and display name.
 */
public class InstalledLocale implements Serializable {
   private static final long serialVersionUID = 1L;

   private final String localeCode;
   private final String name;

   public InstalledLocale(String localeCode, String name) {
      this.localeCode = localeCode;
      this.name = name;
   }

   public String getLocaleCode() {
      return localeCode;
   }

   public String getName() {
      return name;
   }

   /**
    * Only the code, so lists and logs show, for example, "pt_BR" rather than the display name.
    */
   public String toString() {
      return localeCode;
   }
}
