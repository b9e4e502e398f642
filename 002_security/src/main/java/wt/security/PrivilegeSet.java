/*
 * Keeps, for each code source, the privileges the user has granted or denied. They sit in a map
 * read once from a serialized file under the user's home directory and saved again by write.
 * Static fields initialise in declaration order: this class's codebase becomes the key, the file
 * location is found, the map is read, and the entry for the key is fetched or created. checkAccess
 * uses that entry to allow, refuse or, through PermissionChallenge, ask the user. The map's
 * monitor guards map access; the file's monitor serialises file reads and writes.
 */
package wt.security;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

final class PrivilegeSet {

  private static final Logger logger = Logger.getLogger("wt.security");

  /**
   * The codebase URL as a URI, or its external string when it is not a valid URI, or null when
   * there is no codebase, in which case checkAccess allows everything.
   */
  private static final Object securityContext = getAppropriateContextObject(ClassQuery12.getCodebase(PrivilegeSet.class));

  private static final File privSetFile = getPrivSetFile();

  /**
   * Must come after privSetFile, which read() locks on and opens.
   */
  private static final Map<Object, Privileges> securityContextToPrivilegesMap = read();

  /**
   * This object stays in the map, so changes made through it or through setAllPrivileges are what
   * write() saves.
   */
  private static final Privileges ourPrivileges;

  static {
    if (securityContext != null) {
      synchronized (securityContextToPrivilegesMap) {
        Privileges privileges = securityContextToPrivilegesMap.get(securityContext);

        if (privileges == null) {
          privileges = new Privileges(securityContext);
          securityContextToPrivilegesMap.put(securityContext, privileges);
        }

        ourPrivileges = privileges;
      }
    }
    else {
      ourPrivileges = null;
    }
  }

  /**
   * Builds a new array holding a Privileges constructed from each stored entry, all taken under
   * the map lock.
   */
  static Privileges[] getAllPrivileges() {
    final Privileges[] privilegesArr;

    synchronized (securityContextToPrivilegesMap) {
      final Collection<Privileges> privilegesCol = securityContextToPrivilegesMap.values();

      privilegesArr = new Privileges[privilegesCol.size()];
      int i = 0;

      for (final Privileges privileges : privilegesCol) {
        privilegesArr[i++] = new Privileges(privileges);
      }
    }

    return privilegesArr;
  }

  /**
   * Applies each given entry to the stored object for the same security context through assign,
   * creating that object if absent, instead of replacing it, so ourPrivileges keeps pointing at
   * the live entry. Nothing is saved here; write() must be called separately.
   */
  static void setAllPrivileges(final Privileges[] privilegesArr) {
    for (final Privileges privileges : privilegesArr) {
      final Object securityContext = privileges.getSecurityContext();

      Privileges thisVmPrivileges;

      synchronized (securityContextToPrivilegesMap) {
        thisVmPrivileges = securityContextToPrivilegesMap.get(securityContext);

        if (thisVmPrivileges == null) {
          thisVmPrivileges = new Privileges(securityContext);
          securityContextToPrivilegesMap.put(securityContext, thisVmPrivileges);
        }
      }

      thisVmPrivileges.assign(privileges);
    }
  }

  static Privileges getPrivileges() {
    return ourPrivileges;
  }

  /**
   * Returns normally without a security manager, without a codebase context, or when every
   * capability is already granted. Throws WTSecurityException when any is denied or the user
   * refuses in the dialog.
   */
  static void checkAccess(final Component client, final String reason, final Capability... capabilities) throws WTSecurityException {
    if (System.getSecurityManager() == null) {
      return;
    }

    if (securityContext == null) {
      return;
    }

    final Privileges privileges = ourPrivileges;

    if (privileges.granted(capabilities)) {
      return;
    }

    if (privileges.oneOrMoreDenied(capabilities)) {
      throw new WTSecurityException();
    }

    askForPermissions(client, reason, privileges, capabilities);
  }

  private static void askForPermissions(final Component client, final String reason, final Privileges privileges, final Capability... capabilities) {
    if (!PermissionChallenge.permissionsGranted(client, reason, privileges, capabilities)) {
      throw new WTSecurityException();
    }
  }

  private static Object getAppropriateContextObject(final URL url) {
    if (url == null) {
      return null;
    }

    try {
      return url.toURI();
    } catch (final URISyntaxException use) {// Fall back to the URL's string form.
      return url.toExternalForm();
    }
  }

   /**
    * Runs with privileges since it reads system properties. On Windows, if <home>\AppData\LocalLow
    * is a directory, the file is <home>\AppData\LocalLow\.wt\priv9.ser; otherwise it is
    * <home>/.wt/priv9.ser. A SecurityException is logged and yields null.
    */
   private static File getPrivSetFile() {
      try {
         return AccessController.doPrivileged((PrivilegedAction<File>) () -> {
            final File homeDir = new File(System.getProperty("user.home"));

            final String osName = System.getProperty("os.name");
            final boolean isWindows = (osName != null) && osName.startsWith("Windows");

            final File homeOrLLDir;

            if (isWindows) {
               final File thisPropertyDefaultLLDir = new File(homeDir, "AppData\\LocalLow");

               if (thisPropertyDefaultLLDir.isDirectory()) {// Prefer AppData\LocalLow on Windows when it exists.
                  homeOrLLDir = thisPropertyDefaultLLDir;
               }
               else {
                  homeOrLLDir = homeDir;
               }
            }
            else {
               homeOrLLDir = homeDir;
            }

            return new File(homeOrLLDir, ".wt" + File.separatorChar + "priv9.ser");
         });
      }
      catch (final SecurityException se) {
         logger.log(Level.WARNING, "Could not determine appropriate location for priv9.ser file", se);
         return null;
      }
   }

  /**
   * Returns the deserialised map, or a new empty map when the file does not exist or anything
   * fails while opening or reading it, so static initialisation does not fail on a missing or
   * corrupt file.
   */
  private static Map<Object, Privileges> read() {
    try {
      final Map<Object, Privileges> securityContextToPrivilegesMap;

      synchronized (privSetFile) {
        final InputStream rawFileInputStream;

        try {
          rawFileInputStream = getFileInputStream();
        }
        catch (final FileNotFoundException fnfe) {
          return new HashMap<>(2);
        }

        ObjectInputStream ois = null;
        final BufferedInputStream bis = new BufferedInputStream(rawFileInputStream);

        try {
          ois = new ObjectInputStream(bis);
          securityContextToPrivilegesMap = read(ois);
        } finally {
          // Closing the ObjectInputStream also closes the buffered and file streams; if its
          // constructor failed, the buffered stream is closed directly instead. A failure to close
          // is only logged.
          try {
            if (ois != null) {
              ois.close();
            }
            else {
              bis.close();
            }
          } catch (final IOException ioe) {
            logger.log(Level.WARNING, "Could not close priv.ser file", ioe);
          }
        }
      }

      return securityContextToPrivilegesMap;
    } catch (final Exception e) {
      logger.log(Level.WARNING, "Unable to read PrivilegeSet", e);
    }

    return new HashMap<>(2);
  }

  @SuppressWarnings("unchecked")
  private static Map<Object, Privileges> read(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
    return (Map<Object, Privileges>) ois.readObject();
  }

  /**
   * The FileInputStream constructor throws only FileNotFoundException as a checked exception, so
   * that is the only cause the PrivilegedActionException can carry.
   */
  private static FileInputStream getFileInputStream() throws FileNotFoundException {
    try {
      return AccessController.<FileInputStream> doPrivileged((PrivilegedExceptionAction<FileInputStream>) () -> new FileInputStream(privSetFile));
    } catch (final PrivilegedActionException e) {
      // Unwrap the exception thrown by the privileged action.
      throw (FileNotFoundException) e.getCause();
    }
  }

  /**
   * Saves the whole map over the file, creating its directory if needed. The file lock is taken
   * before the map lock, and nothing else takes them in the opposite order. Any failure, including
   * one on close, is logged and not passed to the caller.
   */
  static void write() {
    try {
      synchronized (privSetFile) {
        final OutputStream rawFileOutputStream = getFileOutputStream();

        ObjectOutputStream oos = null;
        final BufferedOutputStream bos = new BufferedOutputStream(rawFileOutputStream);

        try {
          oos = new ObjectOutputStream(bos);

          synchronized (securityContextToPrivilegesMap) {
            oos.writeObject(securityContextToPrivilegesMap);
          }
        } finally {
          if (oos != null) {
            oos.close();
          }
          else {
            bos.close();
          }
        }
      }
    } catch (final Exception e) {
      logger.log(Level.WARNING, "Unable to write PrivilegeSet", e);
    }
  }

  private static FileOutputStream getFileOutputStream() throws FileNotFoundException {
    try {
      return AccessController.<FileOutputStream> doPrivileged((PrivilegedExceptionAction<FileOutputStream>) () -> {
        final String directoryPath = privSetFile.getParent();

        final File directory = new File((directoryPath != null) ? directoryPath : "");

        if (!directory.exists()) {
          directory.mkdirs();
        }

        return new FileOutputStream(privSetFile);
      });
    } catch (final PrivilegedActionException e) {
      // Unwrap the exception thrown by the privileged action.
      throw (FileNotFoundException) e.getCause();
    }
  }

}
