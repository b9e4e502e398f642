package com.ptc.windchill.instassm;

/**
 * A temporary patch recorded in the installation registry: its name and what it mends.
 */
public class InstalledTempPatch {

   private final String name;
   /**
    * Both are set once; either may be null, since the constructor checks neither.
    */
   private final String description;

   public InstalledTempPatch(String name, String description) {
      this.name = name;
      this.description = description;
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }
}
