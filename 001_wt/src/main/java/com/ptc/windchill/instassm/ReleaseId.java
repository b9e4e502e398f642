package com.ptc.windchill.instassm;

/**
 * The release of an installed assembly: the assembly's id and its release numbers (major, minor,
 * service pack, maintenance and build), written "id major.minor.sp.maintenance.build".
 */
public class ReleaseId {
   private final String assemblyId;
   private final int[] numbers;

   public ReleaseId(String assemblyId, int major, int minor, int servicePack, int maintenance, int build) throws ReleaseIdException {
      if (assemblyId == null || assemblyId.length() == 0) {
         throw new ReleaseIdException("A release id needs an assembly id");
      }
      this.assemblyId = assemblyId;
      this.numbers = new int[] { major, minor, servicePack, maintenance, build };
   }

   /**
    * Reads the release numbers from their dotted form ("11.0.30", missing numbers being 0).
    */
   public static ReleaseId parse(String assemblyId, String release) throws ReleaseIdException {
      int[] n = new int[5];
      String[] parts = release == null ? new String[0] : release.trim().split("\\.");
      if (parts.length == 0 || parts.length > n.length || parts[0].length() == 0) {
         throw new ReleaseIdException("Not a release of " + assemblyId + ": " + release);
      }
      try {
         for (int i = 0; i < parts.length; i++) {
            n[i] = Integer.parseInt(parts[i].trim());
         }
      } catch (NumberFormatException e) {
         throw new ReleaseIdException("Not a release of " + assemblyId + ": " + release, e);
      }
      return new ReleaseId(assemblyId, n[0], n[1], n[2], n[3], n[4]);
   }

   public String getAssemblyId() {
      return assemblyId;
   }

   public int getMajor() {
      return numbers[0];
   }

   public int getMinor() {
      return numbers[1];
   }

   public int getServicePack() {
      return numbers[2];
   }

   public int getMaintenance() {
      return numbers[3];
   }

   public int getBuild() {
      return numbers[4];
   }

   public String toString() {
      return assemblyId + " " + numbers[0] + "." + numbers[1] + "." + numbers[2] + "." + numbers[3] + "." + numbers[4];
   }
}
