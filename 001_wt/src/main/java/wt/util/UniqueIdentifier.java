/*
 * Builds identifiers from a per-JVM base and a number from a shared counter. The base has four
 * parts: the host number, the class-load time in milliseconds, the process number and the Class
 * object's identity hash. The static initializer computes the base once, and subclasses call
 * initializeBaseIdentity to give an instance that base and the next counter value. The text form
 * joins the four base fields and the counter with ';', with host, time and hash in base 36 and
 * process and counter in decimal; parseFields(String) reads that same form back. writeExternal and
 * readExternal carry the five numeric fields in one fixed order.
 */
package wt.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public abstract class UniqueIdentifier
implements Externalizable {
   static final long serialVersionUID = 3L;
   public static final char SEPARATOR_CHAR = ';';
   /**
    * Scanner delimiter that matches the single ';' written by buildBaseString.
    */
   private static final Pattern SEPARATOR_PATTERN = Pattern.compile(Character.valueOf(';').toString());
   private static final int RADIX = 36;
   /**
    * Host number shared by every identifier from this JVM: taken from the hardware address or the
    * IP bytes, else a SecureRandom value.
    */
   private static long THIS_HOST_LONG;
   /**
    * Taken from JvmIdUtils, or a random value that is never positive when JvmIdUtils returns -1.
    */
   private static int THIS_PROCESS_ID;
   private static final long THIS_CLASS_INIT_MILLIS;
   private static final int THIS_CLASS_HASH;
   private static final String THIS_BASE_STRING;
   /**
    * Starts at 0 and is read with incrementAndGet, so the first stamped id is 1 and concurrent
    * callers each get a distinct value.
    */
   private static final AtomicLong idNumberSequence;
   private long hostLong;
   private long classInitMillis;
   private int processId;
   private int classHash;
   private long idNumber;
   /**
    * Cached base text, set only by initializeBaseIdentity and cleared by parsing and readExternal;
    * when it is null, appendTo rebuilds the text from the fields.
    */
   private transient String baseString;

   /**
    * Leaves every field zero until initializeBaseIdentity or a read fills them; Externalizable
    * reading needs this public no-arg form in the concrete subclass.
    */
   public UniqueIdentifier() {
   }

   public UniqueIdentifier(String text) {
      this.parseFields(text);
   }

   /**
    * Each call takes a new counter value, so two instances stamped in the same JVM differ in
    * idNumber and compare unequal.
    */
   protected final void initializeBaseIdentity() {
      this.hostLong = THIS_HOST_LONG;
      this.classInitMillis = THIS_CLASS_INIT_MILLIS;
      this.processId = THIS_PROCESS_ID;
      this.classHash = THIS_CLASS_HASH;
      this.idNumber = idNumberSequence.incrementAndGet();
      this.baseString = THIS_BASE_STRING;
   }

   /**
    * The fields are reset first, with -1 for processId and idNumber, so null text yields an
    * identifier whose counter part is -1.
    */
   protected void parseFields(String text) {
      this.baseString = null;
      this.hostLong = 0L;
      this.classInitMillis = 0L;
      this.processId = -1;
      this.classHash = 0;
      this.idNumber = -1L;
      if (text != null) {
         try {
            // The scanner is closed on both paths; if parsing failed and close also throws, the
            // close error is attached to the parse error as suppressed instead of replacing it.
            Scanner scanner = new Scanner(text);
            Throwable primary = null;

            try {
               scanner.useDelimiter(SEPARATOR_PATTERN);
               this.parseFields(scanner);
            } catch (Throwable thrown) {
               primary = thrown;
               // Only RuntimeExceptions, such as the scanner's InputMismatchException or
               // NoSuchElementException, are swallowed by the outer catch; Errors pass through.
               throw thrown;
            } finally {
               if (scanner != null) {
                  if (primary != null) {
                     try {
                        scanner.close();
                     } catch (Throwable closeError) {
                        primary.addSuppressed(closeError);
                     }
                  } else {
                     scanner.close();
                  }
               }

            }
         } catch (RuntimeException ignored) {
            // malformed input leaves the fields at their reset values
         }

      }
   }

   /**
    * Token order and radix mirror buildBaseString and appendTo: "z;10;7;1z;5" gives host 35,
    * millis 36, process 7, hash 71 and id 5.
    */
   protected void parseFields(Scanner scanner) {
      this.hostLong = scanner.nextLong(36);
      this.classInitMillis = scanner.nextLong(36);
      this.processId = scanner.nextInt();
      this.classHash = scanner.nextInt(36);
      this.idNumber = scanner.nextLong();
   }

   public String toString() {
      StringBuilder builder = new StringBuilder(70);
      this.appendTo(builder);
      return builder.toString();
   }

   /**
    * No separator is added before idNumber because the base text already ends with ';'.
    */
   public void appendTo(StringBuilder builder) {
      String base = this.baseString;
      if (base != null) {
         builder.append(base);
      } else {
         buildBaseString(builder, this.hostLong, this.classInitMillis, this.processId, this.classHash);
      }

      builder.append(this.idNumber);
   }

   /**
    * Negative values keep their '-' sign, so a host of -5 becomes "-5", which nextLong(36) reads
    * back.
    */
   private static void buildBaseString(StringBuilder builder, long host, long initMillis, int procId, int hash) {
      builder.append(Long.toString(host, 36));
      builder.append(';');
      builder.append(Long.toString(initMillis, 36));
      builder.append(';');
      builder.append(procId);
      builder.append(';');
      builder.append(Integer.toString(hash, 36));
      builder.append(';');
   }

   /**
    * Writes 32 bytes, and the order must match readExternal field for field.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(this.hostLong);
      output.writeLong(this.classInitMillis);
      output.writeInt(this.processId);
      output.writeInt(this.classHash);
      output.writeLong(this.idNumber);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      // Clears the cached base so that the text comes from the fields just read and not from this
      // JVM's base.
      this.baseString = null;
      this.hostLong = input.readLong();
      this.classInitMillis = input.readLong();
      this.processId = input.readInt();
      this.classHash = input.readInt();
      this.idNumber = input.readLong();
   }

   public int hashCode() {
      // Uses only the low 32 bits of idNumber; this agrees with equals because equal instances
      // share idNumber.
      return (int)this.idNumber;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else {
         // Only the instanceof check on UniqueIdentifier applies, so instances of different
         // subclasses with the same five fields are equal; baseString is ignored.
         return !(other instanceof UniqueIdentifier) ? false : this.idNumber == ((UniqueIdentifier)other).idNumber && this.classHash == ((UniqueIdentifier)other).classHash && this.processId == ((UniqueIdentifier)other).processId && this.classInitMillis == ((UniqueIdentifier)other).classInitMillis && this.hostLong == ((UniqueIdentifier)other).hostLong;
      }
   }

   public long getIdNumber() {
      return this.idNumber;
   }

   static {
      InetAddress address = null;
      byte[] hardwareAddress = null;
      // With a security manager installed, the host and its hardware address are looked up through
      // wt.security.NetAccess by reflection; if no address results, the direct lookup below is
      // tried.
      if (System.getSecurityManager() != null) {
         try {
            Class netAccessClass = Class.forName("wt.security.NetAccess");
            Object netAccess = netAccessClass.getMethod("getNetAccess").invoke((Object)null);
            address = (InetAddress)netAccessClass.getMethod("getLocalHost").invoke(netAccess);
            if (address != null) {
               hardwareAddress = (byte[])((byte[])netAccessClass.getMethod("getHardwareAddress", InetAddress.class).invoke(netAccess, address));
            }
         } catch (Throwable e) {
            ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
         }
      }

      if (address == null) {
         try {
            address = InetAddress.getLocalHost();
            // getByInetAddress can return null when no interface holds the address, and then no
            // hardware address is used.
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
            if (networkInterface != null) {
               hardwareAddress = networkInterface.getHardwareAddress();
            }
         } catch (Throwable e) {
            ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
         }
      }

      // host identity: hardware address, else a non-loopback IP address, else random
      byte[] hostBytes = hardwareAddress != null ? hardwareAddress : (address != null && !address.isLoopbackAddress() ? address.getAddress() : null);
      Random random = null;
      if (hostBytes != null) {
         // Only the first 8 bytes are kept; BigInteger reads them big-endian in two's complement,
         // so {0x01, 0x02} gives 258 and a first byte of 0x80 or more gives a negative value.
         if (hostBytes.length > 8) {
            hostBytes = Arrays.copyOf(hostBytes, 8);
         }

         THIS_HOST_LONG = (new BigInteger(hostBytes)).longValue();
      } else {
         // The same generator is reused for the process number below.
         random = new SecureRandom();
         THIS_HOST_LONG = random.nextLong();
      }

      int jvmId = JvmIdUtils.getJvmId();
      if (jvmId != -1) {
         THIS_PROCESS_ID = jvmId;
      } else {
         if (random == null) {
            random = new SecureRandom();
         }

         // Math.abs(Integer.MIN_VALUE) is still negative, so the negated result always lies in
         // MIN_VALUE..0.
         THIS_PROCESS_ID = -Math.abs(random.nextInt());
      }

      THIS_CLASS_INIT_MILLIS = System.currentTimeMillis();
      THIS_CLASS_HASH = System.identityHashCode(UniqueIdentifier.class);
      StringBuilder builder = new StringBuilder(50);
      buildBaseString(builder, THIS_HOST_LONG, THIS_CLASS_INIT_MILLIS, THIS_PROCESS_ID, THIS_CLASS_HASH);
      // Computed once so that every stamped instance shares this exact string.
      THIS_BASE_STRING = builder.toString();
      idNumberSequence = new AtomicLong();
   }
}
