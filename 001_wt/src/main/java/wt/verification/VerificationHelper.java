package wt.verification;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.DefaultWTRequestor;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.services.ac.DefaultServices;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * The VerificationHelper is a helper class for verifying persistable objects
 * through their Verifier services.
 */
public class VerificationHelper {
  public static final String VERIFICATION_LOGGER_NAME = "wt.verification";
  private static final Logger LOGGER = LogR.getLogger(VERIFICATION_LOGGER_NAME);
  public static final String VERIFICATION_KEY_PREFIX = "wt.verification.";
  private static final String DEFAULT_SELECTOR = "DEFAULT";
  private static final String VERIFICATION_MODE_KEY = VERIFICATION_KEY_PREFIX + "mode";
  private static final String DISABLE_MODE = "DISABLE";
  private static final String WARN_MODE = "WARN";
  
  /**
   * Mode DISABLE turns verification off; mode WARN marks objects verified even when verification
   * fails and prints the exception instead of throwing it; any other value, or no value, is
   * secure.
   */
  private static final boolean ENABLE;
  private static final boolean SECURE;

  static {

     boolean enable = true;
     boolean secure = true;
     
      try {

          WTProperties wtProperties = WTProperties.getLocalProperties();

          final String mode = wtProperties.getProperty(VERIFICATION_MODE_KEY);
          if (mode != null) {
              final String trimmedMode = mode.trim();
              enable = !trimmedMode.equals(DISABLE_MODE);
              secure = !trimmedMode.equals(WARN_MODE);
          }

      } catch (IOException x) {
          // ENABLE and SECURE are final and must be assigned on every path, so they are set in
          // finally, even when the property read fails.
          throw new ExceptionInInitializerError(x);
      } finally {
          ENABLE = enable;
          SECURE = secure;
          if (LOGGER.isInfoEnabled()) {
              LOGGER.info("VerificationHelper static initialization: enable=" + ENABLE + " secure=" + SECURE);
          }
      }
  }
  
  /**
   * This method triggers the verification of a single persistable object.
   * If the object is already verified then no further action is taken.
   * Otherwise, this method calls the service provider for the specified object.
   * @param persistable
   * @throws WTException
   */
  public static void verify(Persistable persistable) throws WTException {

     String me = null;
     if (LOGGER.isInfoEnabled()) {
         me = "verify(Persistable) ";
         // Called before the null check, so a null persistable reaches getObjectIdentifier only
         // when info logging is on.
         Object[] args = {PersistenceHelper.getObjectIdentifier(persistable)};
         LOGGER.info("Enter " + me + Arrays.toString(args));
     }

     if (ENABLE && (persistable != null) && ! PersistenceHelper.isVerified(persistable)) {
         Verifier verifier = (Verifier) DefaultServices.getService(persistable, Verifier.class, DEFAULT_SELECTOR);

         if (LOGGER.isInfoEnabled()) {
             LOGGER.info("verify(Persistable) obtaining service: requestorClass=" + persistable.getClass().getName() +
                     " serviceClass=" + (verifier == null ? "null" : verifier.getClass().getName()));
         }

         // A missing Verifier service counts as a failed verification.
         final boolean verified = verifier != null && verifier.verify(persistable);
         // In WARN mode the object is marked verified anyway, so it is not verified again on later
         // calls.
         if (verified || !SECURE) {
             try {
                 PersistenceHelper.setVerified(persistable, true);
             } catch (WTPropertyVetoException x) {
                 throw new WTException(x);
             }
         }
         if (!verified) {
             VerificationException e = new VerificationException();
             if (SECURE) {
                 throw e;
             } else {
                 e.printStackTrace();
             }
         }
     }

     if (LOGGER.isInfoEnabled()) {
         LOGGER.info("Exit  " + me);
      }
  }
  
  /**
   * This method triggers the verification of multiple (nonverified) objects in a WTCOllection.
   * Internally, this method will check the verification state of the object and organize them
   * by their respective verification services before calling those services.
   * @param collection
   * @throws WTException
   */
  public static void verify(WTCollection collection) throws WTException {

      String me = null;
      if (LOGGER.isInfoEnabled()) {
          me = "verify(WTCollection) ";
          Object[] args = {collection};
          LOGGER.info("Enter " + me + Arrays.toString(args));
      }

      if (ENABLE) {
          WTCollection unverified = null;
          // Collections that are not inflated are skipped entirely and never verified here.
          if (CollectionsHelper.isInflated(collection)) unverified = buildUnverifiedCollection(collection);
          final int unverifiedSize = (unverified == null) ? 0 : unverified.size();

          if (unverifiedSize > 0) {
              // The service map groups the unverified objects by Verifier, so each service is
              // called once with its whole group.
              Map containers = DefaultServices.getServiceMap(new DefaultWTRequestor(unverified), Verifier.class, DEFAULT_SELECTOR);
              Set entries = containers.entrySet();
              for (Object o : entries) {
                  Map.Entry entryPair = (Map.Entry)o;
                  Verifier verifier = (Verifier)entryPair.getKey();
                  WTCollection requestors = (WTCollection)entryPair.getValue();

                  if (LOGGER.isInfoEnabled()) {
                      // Assumes each group is non-empty; it is used only for the log message.
                      Class clazz = (Class)requestors.classIterator().next(); // get a class for debugging...
                      LOGGER.info("verify(WTCollection) obtaining service: requestorClass=" + clazz.getName() +
                              " serviceClass=" + (verifier == null ? "null" : verifier.getClass().getName()));
                  }

                  final boolean verified = verifier != null && verifier.verify(requestors);
                  if (verified || !SECURE) {
                      setVerified(requestors, true);
                  }
                  if (!verified) {
                      VerificationException e = new VerificationException();
                      // In secure mode the first failing group stops the loop, so later groups
                      // stay unverified.
                      if (SECURE) {
                          throw e;
                      } else {
                          e.printStackTrace();
                      }
                  }
              }
          }
      }
     if (LOGGER.isInfoEnabled()) {
         LOGGER.info("Exit  " + me);
      }
  }

  /**
   * This is a helper method that sets the verified flag
   * of every persistable object in the specified WTCOllection.  It is intended to be
   * called after successful verification of  those objects.
   * @param collection
   * @param isVerified
   * @throws WTException
   */
  public static void setVerified(WTCollection collection, boolean isVerified) throws WTException {
      Iterator iterator = collection.persistableIterator();
      while (iterator.hasNext()) {
          try {
              PersistenceHelper.setVerified((Persistable)iterator.next(), isVerified);
          } catch (WTPropertyVetoException e) {
              throw new WTException(e);
          }
      }
  }

  /**
   * This is a helper method that take a WTCollection and returns a WTCollection that contains only the
   * unverified members of the first.  This is intended to be used to break up and group objects prior to
   * calling the verifier service.
   * @see {@link #verify(wt.fc.collections.WTCollection)} for a more comprehensive example of how to use.
   * @param collection
   * @return a WTCollection containing only unverified objects, or null if there are none
   * @throws WTException
   */
  public static WTCollection buildUnverifiedCollection(WTCollection collection) throws WTException {
      WTArrayList result = null;
      Iterator iterator = collection.persistableIterator();
      while (iterator.hasNext()) {
         Persistable persistable = (Persistable) iterator.next();
         if (!PersistenceHelper.isVerified(persistable)) {
             if (result == null) result = new WTArrayList();
             // Returns null rather than an empty collection when every member is already verified.
             result.connect(persistable, collection, true);
         }
     }
     return result;
  }
}
