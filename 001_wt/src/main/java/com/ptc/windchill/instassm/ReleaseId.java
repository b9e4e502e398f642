package com.ptc.windchill.instassm;

/**
 * The release of an installed assembly: the assembly's id and its release numbers (major, minor,
 * service pack, maintenance and build), written "id major.minor.sp.maintenance.build".
 */
public class ReleaseId implements Comparable<ReleaseId> {
   private final String assemblyId;
   /**
    * Always five numbers: major, minor, service pack, maintenance and build.
    */
   private final int[] numbers;

   /** Bounds of open release ranges: above, and below, every release. */
   public static final ReleaseId POSITIVE_INFINITY = new ReleaseId("+INF", Integer.MAX_VALUE);
   /**
    * The bounds are recognized by identity in compareTo and toString, so only these two instances
    * act as bounds.
    */
   public static final ReleaseId NEGATIVE_INFINITY = new ReleaseId("-INF", Integer.MIN_VALUE);

   /**
    * Private: the bounds skip the assembly id check and fill every number with the extreme value.
    */
   private ReleaseId(String name, int fill) {
      this.assemblyId = name;
      this.numbers = new int[] { fill, fill, fill, fill, fill };
   }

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
      // "11.0.30" gives 11, 0, 30, 0, 0; more than five parts, or an empty first part, is refused.
      String[] parts = release == null ? new String[0] : release.trim().split("\\.");
      if (parts.length == 0 || parts.length > n.length || parts[0].length() == 0) {
         throw new ReleaseIdException("Not a release of " + assemblyId + ": " + release);
      }
      try {
         for (int i = 0; i < parts.length; i++) {
            // Each part is trimmed, so "11. 0" parses; an empty middle part, as in "11..2", throws
            // NumberFormatException and is refused.
            n[i] = Integer.parseInt(parts[i].trim());
         }
      } catch (NumberFormatException e) {
         throw new ReleaseIdException("Not a release of " + assemblyId + ": " + release, e);
      }
      return new ReleaseId(assemblyId, n[0], n[1], n[2], n[3], n[4]);
   }

   /**
    * Reads a release id from its string form ("id major.minor.sp.maintenance.build", as
    * toString writes it), or "+INF" / "-INF" for the infinite bounds.
    */
   public static ReleaseId createFrom(String value) throws ReleaseIdException {
      String text = value.trim();
      if (text.equals(POSITIVE_INFINITY.assemblyId))
         return POSITIVE_INFINITY;
      if (text.equals(NEGATIVE_INFINITY.assemblyId))
         return NEGATIVE_INFINITY;
      // The last space separates the id from the release, so an id may hold spaces: "My Asm
      // 11.0.30.0.0" gives the id "My Asm".
      int space = text.lastIndexOf(' ');
      if (space <= 0)
         throw new ReleaseIdException("Not a release id: " + value);
      return parse(text.substring(0, space).trim(), text.substring(space + 1));
   }

   /** This release id as a "Version" element with its string form in the attribute "number". */
   public org.w3c.dom.Element asDOM(org.w3c.dom.Document document) {
      org.w3c.dom.Element element = document.createElement("Version");
      element.setAttribute("number", toString());
      return element;
   }

   /**
    * Orders by assembly id (ignoring case), then by the release numbers; the infinite bounds come
    * after, and before, every other release id.
    */
   public int compareTo(ReleaseId other) {
      if (this == other)
         return 0;
      // Identity checks come before any field is read, since the bounds order beyond every id
      // whatever its assembly id.
      if (this == NEGATIVE_INFINITY || other == POSITIVE_INFINITY)
         return -1;
      if (this == POSITIVE_INFINITY || other == NEGATIVE_INFINITY)
         return 1;
      // Assembly id first, ignoring case, so "abc 1.0.0.0.0" equals "ABC 1.0.0.0.0".
      int c = assemblyId.compareToIgnoreCase(other.assemblyId);
      for (int i = 0; c == 0 && i < numbers.length; i++)
         c = Integer.compare(numbers[i], other.numbers[i]);
      return c;
   }

   public boolean equals(Object obj) {
      // Equality follows compareTo, so assembly ids that differ only in case are equal.
      return (obj instanceof ReleaseId) && compareTo((ReleaseId) obj) == 0;
   }

   public int hashCode() {
      // The id is lower-cased so that ids equal apart from case hash alike, in step with equals.
      return assemblyId.toLowerCase(java.util.Locale.ENGLISH).hashCode() * 31 + java.util.Arrays.hashCode(numbers);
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
      if (this == POSITIVE_INFINITY || this == NEGATIVE_INFINITY)
         return assemblyId;
      return assemblyId + " " + numbers[0] + "." + numbers[1] + "." + numbers[2] + "." + numbers[3] + "." + numbers[4];
   }
}
