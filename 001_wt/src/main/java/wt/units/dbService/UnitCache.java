package wt.units.dbService;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.iba.definition.service.IBADefViewManager;
import wt.iba.definition.service.IBADefinitionCache;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.units.display.MeasurementSystem;
import wt.units.display.QuantityOfMeasure;
import wt.units.service.MeasurementSystemCache;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Cache of QuantityOfMeasure and MeasurementSystem objects keyed by name.
 * Extends CacheManager.
 */
public class UnitCache extends CacheManager {
   /**
    * Version Identifier
    */
    private static final String versionID = "";

    /**
     * dataLock guards the maps, the populated flag and singleton creation. flushLock is held by a
     * reset and by a thread registering its first reader token.
     */
    private static Object dataLock = new Object();
    private static Object flushLock = new Object();

    /**
     * This maps each thread to the set of tokens it holds while reading the cache. localReset
     * waits until no other thread is in this map.
     */
    private static HashMap currentThreads = new HashMap();
    private static HashMap quantityOfMeasures = new HashMap();
    private static HashMap measurementSystems = new HashMap();


    private static boolean populated = false;

    /**
    * singelton instance of the cache
    */
    private static UnitCache cache = null;

    /**
    * Number of items to cache
    */
    private static int CACHESIZE = 0;

   private static final Logger logger = LogR.getLogger(UnitCache.class.getName());

    static {
       try {
          WTProperties wtproperties = WTProperties.getLocalProperties();
          // The verbose property turns on TRACE for this logger only.
          if (wtproperties.getProperty("wt.UnitCache.verbose", false)) {
             logger.setLevel(Level.TRACE);
          }
          // A value of -1 disables the cache, and getUnitCache then returns null.
          CACHESIZE = wtproperties.getProperty("wt.cache.size.UnitCache", 0);
       } catch (Throwable throwable) {
          logger.error("Error initializing " + UnitCache.class.getName());
          logger.error(throwable.getLocalizedMessage(), throwable);
          // A failure here makes the class unusable; later uses fail with NoClassDefFoundError.
          throw new ExceptionInInitializerError(throwable);
       }
   }

   public UnitCache() throws RemoteException {
   }

   /**
   * returns the singleton instance of the UnitCache class
   *
   * @return The UnitCache object, or null when the cache is disabled
   */
   public static UnitCache getUnitCache() {
      logger.trace("getUnitCache() ");

      // Callers must handle null whenever the size property is -1.
      if(CACHESIZE == -1){
         logger.trace("getUnitCache() disabled. Check wt.cache.size.UnitCache");
         return null;
      }

      if (cache == null) {
        synchronized(dataLock) {
          // This second check stops a thread that waited on dataLock from building a second
          // instance. On RemoteException, null is returned and a later call tries again.
          if (cache == null) {
           try {
                cache = new UnitCache();
           } catch(RemoteException ex) {
                logger.error(ex.getLocalizedMessage(), ex);
           }
          }
        }
      }
      return cache;
   }

   /**
   * Called from parent to remove an individual entry from cache
   *
   * @param key
   */
   protected void removeEntry(Object key) {
      logger.trace("removeEntry - clear Unit Cache");
      // Any key clears the whole local cache, because entries are not stored per key.
      localReset();
   }

   /**
   * Clears the whole cache
   */
   public void remove(Object key){
      logger.trace("remove - clear Unit Cache");
      // The key is ignored; this clears this cache along with the IBA definition caches.
      reset();
   }

   /**
   * Called from parent to put an entry in the cache
   *
   * @param key
   */
   public void putEntry(Object key, Object data) {
   }

   /** Get the default size of this Cache.
    *@return int - The size
    */
   public int getDefaultSize() {
      // Entries are never stored through putEntry; populateCache fills the maps directly.
      return 0;
   }

//Reset methods
    /** Utility method to clear the cache (context only version). */
    protected void clear(){
        logger.trace("clear()");
        super.remove("all");
    }

    /** Utility method to clear the cache and ibadefinition cache */
    public void reset(){

    IBADefinitionCache.getIBADefinitionCache().flush();

      try {
        IBADefViewManager.clearCache();
        super.reset();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    /** Utility method to clear the cache. */
    private void localReset(){
        logger.trace("localReset()");
        // Holding flushLock stops new threads from registering. blockOnLock then waits for threads
        // that are already reading, so nothing is cleared mid-read.
        synchronized(flushLock) {
           blockOnLock();
           synchronized(dataLock) {
              quantityOfMeasures.clear();
              measurementSystems.clear();
              // Setting this to false makes the next getter reload from the database.
              populated = false;
           }
        }
        // This runs after both locks are released, so the flush waits on none of them.
        MeasurementSystemCache.flush();
    }

   /**
   * Loads all QuantityOfMeasure and MeasurementSystem objects
   * from the DB into memory, keyed by name
   */
   public void populateCache()
      throws WTException
   {
      logger.trace("populateCache()");

      synchronized(dataLock) {
         // The check and the load run under separate holds of dataLock, so two threads may both
         // query. The last swap wins, and the results are the same.
         if (populated) {
            return;
         }
      }

      // The loads fill fresh maps and swap them in, so readers under dataLock never see a partly
      // built map.
      HashMap localQuantityOfMeasures = new HashMap();
      HashMap localMeasurementSystems = new HashMap();

      QuerySpec spec = new QuerySpec(QuantityOfMeasure.class);
      QueryResult result = PersistenceHelper.manager.find(spec);
      for (int i = 0; i < result.size(); i++) {
         Object obj = result.nextElement();
         QuantityOfMeasure qom = (QuantityOfMeasure)obj;
         // When two rows share a name, the later row replaces the earlier one.
         localQuantityOfMeasures.put(qom.getName(), qom);
      }

      spec = new QuerySpec(MeasurementSystem.class);
      result = PersistenceHelper.manager.find(spec);
      for (int i = 0; i < result.size(); i++) {
         Object obj = result.nextElement();
         MeasurementSystem ms = (MeasurementSystem)obj;
         localMeasurementSystems.put(ms.getName(), ms);
      }

      synchronized(dataLock) {
         quantityOfMeasures = localQuantityOfMeasures;
         measurementSystems = localMeasurementSystems;
         populated = true;
      }
   }

   /**
   * Print the contents of the Cache
   *
   */
   public void Print() {
      synchronized(dataLock) {
         if( cache == null) {
           logger.warn("Print(): cache is null");
           return;
         }

         Set s = quantityOfMeasures.entrySet();
         Iterator it = s.iterator();
         Map.Entry m = null;
         while(it.hasNext()) {
            m = (Map.Entry)it.next();
            if (logger.isInfoEnabled()){
                logger.info("Print() - organizers: " + m.getKey() + " : " + m.getValue());
            }
         }

         s = measurementSystems.entrySet();
         it = s.iterator();
         m = null;
         while(it.hasNext()) {
            m = (Map.Entry)it.next();
            if (logger.isInfoEnabled()){
                logger.info("Print() - measurementSystems: " + m.getKey() + " : " + m.getValue());
            }
         }
      }
   }

   /**
    * Gets a MeasurementSystem that corresponds to the given name.
    * 
    * @param string - the id name of a MeasurementSystem.
    * @return MeasurementSystem - the MeasurementSystem
    * corresponding to the given name.
    */
   public MeasurementSystem getMeasurementSystem(String string)
         throws WTException {
      logger.trace("getMeasurementSystem()");
      // A null name returns null without loading or locking.
      if (string == null) {
         return null;
      }

      Object lock = null;
      try {
         // The thread registers as a reader before loading, so a concurrent reset waits. The
         // finally block always deregisters, even when populateCache throws.
         lock = aquireLock();
         populateCache();
         synchronized (dataLock) {
            return (MeasurementSystem) measurementSystems.get(string);
         }
      } finally {
         releaseLock(lock);
      }
   }

   /**
    * Gets the ids of all of the measurement systems in the cache.
    * 
    * @return String[] - the array of ids for all of the measurement systems
    * in the cache.
    */
   public String[] getMeasurementSystemNames()
         throws WTException {
      logger.trace("getMeasurementSystemNames()");
      Object lock = null;
      try {
         lock = aquireLock();
         populateCache();
         synchronized (dataLock) {
            Set keys = measurementSystems.keySet();
            // This returns a new array each call, in no fixed order.
            return (String[])keys.toArray(new String[keys.size()]);
         }
      } finally {
         releaseLock(lock);
      }
   }

   /**
    * Gets an array of all of the cached MeasurementSystem objects.
    * 
    * @return MeasurementSystem[] - the array of all the MeasurementSystem
    * objects in the cache.
    */
   public MeasurementSystem[] getMeasurementSystems()
         throws WTException {
      logger.trace("getMeasurementSystems()");
      Object lock = null;
      try {
         lock = aquireLock();
         populateCache();
         synchronized (dataLock) {
            Collection values = measurementSystems.values();
            return (MeasurementSystem[])values.toArray(new MeasurementSystem[values.size()]);
         }
      } finally {
         releaseLock(lock);
      }
   }

   /**
    * Gets a QuantityOfMeasure that corresponds to the given name.
    * 
    * @param string - the id name of a QuantityOfMeasure.
    * @return QuantityOfMeasure - the QuantityOfMeasure corresponding to
    * the given name.
    */
   public QuantityOfMeasure getQuantityOfMeasure(String string)
         throws WTException {
      logger.trace("getQuantityOfMeasure()");
      if (string == null) {
         return null;
      }

      Object lock = null;
      try {
         lock = aquireLock();
         populateCache();
         synchronized (dataLock) {
            return (QuantityOfMeasure) quantityOfMeasures.get(string);
         }
      } finally {
         releaseLock(lock);
      }
   }

   /**
    * Gets the ids of all of the quantity of measures in the cache.
    * 
    * @return String[] - the array of ids for all of the quantity of
    * measures in the cache.
    */
   public String[] getQuantityOfMeasureNames()
         throws WTException {
      logger.trace("getQuantityOfMeasureNames()");
      Object lock = null;
      try {
         lock = aquireLock();
         populateCache();
         synchronized (dataLock) {
            Set keys = quantityOfMeasures.keySet();
            return (String[])keys.toArray(new String[keys.size()]);
         }
      } finally {
         releaseLock(lock);
      }
   }

   /**
    * Gets an array of all of the cached QuantityOfMeasure objects.
    * 
    * @return QuantityOfMeasure[] - the array of all the QuantityOfMeasure
    * objects in the cache.
    */
   public QuantityOfMeasure[] getQuantityOfMeasures()
         throws WTException {
      logger.trace("getQuantityOfMeasures()");
      Object lock = null;
      try {
         lock = aquireLock();
         populateCache();
         synchronized (dataLock) {
            Collection values = quantityOfMeasures.values();
            return (QuantityOfMeasure[])values.toArray(new QuantityOfMeasure[values.size()]);
         }
      } finally {
         releaseLock(lock);
      }
   }


   private Object aquireLock() {
      // Each call returns a fresh token, so nested calls on one thread are counted separately.
      Object lock = new Object();
      Thread thread = Thread.currentThread();
      HashSet locks = null;
      boolean block = false;

      synchronized(currentThreads) {
         locks = (HashSet)currentThreads.get(thread);
         // A thread that already holds a token adds one without taking flushLock. A thread's first
         // token must wait while a reset holds flushLock.
         if (locks != null) {
            locks.add(lock);
         } else {
            block = true;
         }
      }

      if (block) {
         synchronized(flushLock) {
            locks = new HashSet();
            locks.add(lock);
            synchronized(currentThreads) {
               currentThreads.put(thread, locks);
            }
         }
      }

      return lock;
   }

   private void releaseLock(Object lock) {
      // A null token means nothing was registered, so there is nothing to release.
      if (lock == null) {
         return;
      }

      Thread thread = Thread.currentThread();
      HashSet locks = null;

      synchronized(currentThreads) {
         locks = (HashSet)currentThreads.get(thread);
         if (locks != null) {
            locks.remove(lock);
            if (locks.isEmpty()) {
               // The thread entry is dropped only when its last token is released.
               currentThreads.remove(thread);
            }
         }
      }
      synchronized(this) {
         // This wakes a reset waiting in blockOnLock so it can recheck.
         this.notifyAll();
      }
   }

   private void blockOnLock() {
      boolean block = false;

      synchronized(currentThreads) {
         // Only other threads block a reset. A thread that resets while holding its own tokens
         // does not wait on itself.
         if (!currentThreads.isEmpty() && !currentThreads.containsKey(Thread.currentThread())) {
            block = true;
         }
      }

      while (block) {
         try {
            synchronized(this) {
               // The 10-second timeout forces a recheck even if a notify is missed.
               this.wait(10000);
            }
         } catch (InterruptedException iexcptn) {
            // An interrupt is logged and the wait continues, and catching it clears the thread's
            // interrupt status.
            if (logger.isTraceEnabled()) {
               logger.trace(iexcptn.getLocalizedMessage(), iexcptn);
            }
         }

         synchronized(currentThreads) {
            block = !currentThreads.isEmpty() && !currentThreads.containsKey(Thread.currentThread());
         }
      }
   }
}
