package wt.series;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import wt.cache.Messenger;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlServiceEvent;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;

/**
 * The service for series.
 **/

public class StandardSeriesService extends StandardManager implements SeriesService, Serializable {

   private static final String RESOURCE = "wt.series.seriesResource";

   private static final String CLASSNAME = StandardSeriesService.class.getName();
  
   /**
    * Assigned in initialize(); until then storeFileBasedSeriesXML cannot notify other caches.
    */
   StandardSeriesServiceMessenger messenger;

   /** Context key used to allow incrementing past the end of a seed. Value does not matter. */
   private static final String ALLOW_SEED_OVERRUN = "ALLOW_SEED_OVERRUN";

   /**
    * Carries cache-clear notices for file-based series between server instances.
    */
   public static final class StandardSeriesServiceMessenger extends Messenger {

      public StandardSeriesServiceMessenger() throws java.rmi.RemoteException {
         super();
      }
   }

   /** Context key used to tell the service to ignore the fact that seed
    *  overrun values are currently in the 'revisionTo' field of one or
    *  more objects. Value does not matter.
    */
   private final static String IGNORE_REVTO_IDS = "IGNORE_REVTO_IDS";

   @Override
   public String getConceptualClassname() {
      return CLASSNAME;
   }

   /**
    * initialize() must run here so the messenger and its receiver exist before any template is
    * stored.
    */
   public static StandardSeriesService newStandardSeriesService() throws WTException  {
	   StandardSeriesService instance = new StandardSeriesService();
	   instance.initialize();
	   return instance;
   }

   /**
    * Retrieve a List of ids in the series for the given maturity level.
    * If no values have been assigned, a SeriesException is thrown.
    *
    * @param maturityLevel the desired level of maturity.
    * @return List the List of id's that have been assigned to the
    *         VersionIdentifiables at the desired maturity for
    *         the series.
    * @exception SeriesException
    **/
   @Override
   public List getValues(String seriesName, String maturityLevel)
         throws WTException, SeriesException {
      // An empty list is an error for callers, not a normal result.
      List values = SeriesCache.getValues(seriesName, maturityLevel);
      if (values.isEmpty()) {
         throw new SeriesException(RESOURCE, "8",
               new Object[] { seriesName });
      }
      return values;
   }

   /**
    * Get the index of the specified maturity level supported by the series.
    *
    * @param maturityLevel maturity level
    **/
   @Override
   public int getMaturityIndex(String seriesName, String maturityLevel)
         throws WTException, SeriesException {
      return SeriesCache.getSeedIndex(seriesName, maturityLevel);
   }

   /**
    * Retrieve the key (&lt;SeriesName&gt;@&lt;MaturityName&gt;) for the
    * series value.
    *
    * @param value the series value whose key is desired.
    * @exception SeriesException
    **/
   @Override
   public String getSeriesKey(String seriesName, String value)
         throws WTException, SeriesException {
      // Names may not contain '@' (see SeriesValidator), so the first '@' always separates series
      // from maturity.
      return seriesName + "@" +
            getSeedForValue(seriesName, value);
   }

   /** Get a List of the level maturity names defined for a series. */

   @Override
   public List getAllMaturityLevels(String seriesName)
         throws WTException, SeriesException {
      List map = new ArrayList();
      // A series with no seeds yields an empty list instead of an exception.
      try {
         String[] seeds = SeriesCache.getSeeds(seriesName, false);
         for (int i = 0; i < seeds.length; i++) {
            map.add(seeds[i]);
         }
      } catch (SeriesException e) {
      }
      return map;
   }

	/** Get the stored xml for the file based series
	 */

	@Override
	public String getFileBasedSeriesXML()
			throws WTException {
		SeriesTemplate seriesTemplate = getSeriesTemplate();
		// No template row exists yet, so there is no stored xml.
		if (seriesTemplate == null) {	// we have an empty database
			return null;
		}
		return seriesTemplate.getXml();
	}

   /**
    * Get the first value known to exist at the
    * maturity level named.
    *
    * @param maturityLevel maturity level
    * @return String
    **/
   @Override
   public String getFirstValue(String seriesName, String maturityLevel)
         throws WTException {
      return SeriesCache.getFirstValue(seriesName, maturityLevel);
   }

   /**
    * Get the maturity level for the supplied value.
    *
    * @param value enum value to test.
    * @return String the maturity level or null if the maturity level has not been assigned.
    **/
   @Override
   public String getSeedForValue(String seriesName, String value) throws WTException {
      return SeriesCache.getSeedForValue(seriesName, value);
   }

   /**
    * Get the value following the base value in a named seed.
    *
    * @param seedName the name of the seed as defined in the series.
    * @param value the base value for the calculation.
    * @return String the next value after the base in the seed.
    * @exception WTException
    */
   @Override
   public String incrementValue(String seriesName, String seedName, String value)
         throws WTException {
      // The third flag is true unless ALLOW_SEED_OVERRUN is in the method context; the fourth is
      // true only when IGNORE_REVTO_IDS is. Only the presence of a key matters.
      return SeriesCache.getIncrementValue(seriesName, seedName, value, !MethodContext.getContext().contains(
            ALLOW_SEED_OVERRUN),
            MethodContext.getContext().contains(IGNORE_REVTO_IDS));
   }

   /**
    * Get the value one smaller than the given value.
    *
    * @param value the base value to decrement
    * @exception WTException
    **/
   @Override
   public String decrementValue(String seriesName, String value) throws WTException {
      return SeriesCache.getDecrementValue(seriesName, value);
   }

   /**
    * Get an index for the given series value.
    *
    * @param value the series value to use.
    * @exception WTException
    **/
   @Override
   public int getValueIndex(String seriesName, String value) throws WTException {
      int index = SeriesCache.getValueIndex(seriesName, value);
      // A negative index means the value is not in the series, and is turned into an exception.
      if (index < 0) {
         throw new SeriesException(RESOURCE,
                                   "2", new Object[] { value, seriesName });
      }
      return index;
   }

	/* Store the xml for the file based series, replacing any stored one.
	 *
	 * Other caches are cleared through the messenger
	 * whose receiver is instantiated in initialize().
	 */

	@Override
	public void storeFileBasedSeriesXML(String xmlString)
			throws WTException {
		// A null xml leaves the stored template and caches untouched.
		if (xmlString == null) return;

		// Serializes replacement within this service instance, so two callers cannot each remove
		// and insert a template.
		synchronized (this) {
			Transaction t = new Transaction();
			try {
				t.start();

				// Only one SeriesTemplate is kept in the database, so an
				// existing one is replaced by one holding the given xml.

				SeriesTemplate seriesTemplate = getSeriesTemplate();
				if (seriesTemplate != null) {
					// Removal and insert share one transaction, so on failure the old template
					// stays in place.
					PersistenceServerHelper.manager.remove(seriesTemplate);
				}

				seriesTemplate = SeriesTemplate.newSeriesTemplate();
				seriesTemplate.setXml(xmlString);
				PersistenceServerHelper.manager.insert(seriesTemplate);

				t.commit();
				// Clearing t marks the commit as done, so the finally block does not roll back.
				t = null;
				// Caches are cleared only after commit, so a reload cannot pick up the old xml.
				// The local caches are cleared first, then other instances are told.
				clearFileBasedSeriesCaches(); 
				messenger.sendMessage(null);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			} finally {
				if (t != null) {
					t.rollback();
				}
			}
		}
	}

   /** Access the names of the seed values in a series. */

   @Override
   public String[] getSeedNames(String seriesName, boolean central) throws WTException {
	   try {
		   return SeriesCache.getSeeds(seriesName, central);
	   } catch (SeriesException se) {
		   // A series without seeds gives an empty array, not an exception.
		   return new String[0];	// seed for list does not exist for the series
	   }
   }

   /** Get the initial value for a series and seed. */

   @Override
   public String getInitialValue(String seriesName, String seedName) throws WTException {
      return SeriesCache.getInitialValue(seriesName, seedName);
   }

   /** Increment the series and write out, in a list, the next few sequential values.
    * @see SeriesService#getIncrementList(wt.series.Series, int, boolean, java.util.Set)
    */
   @Override
   public List<String> getIncrementList(Series series, int quantity, boolean centralSeedOnly, Set<String> skip) throws WTException {
      // A null series or a quantity below 1 gives an empty list, not an error.
      if (series == null || quantity < 1) {
         return new ArrayList<String>(0);
      }
      try {
         // don't muck with the original series
         Series seriesCopy;
         if (series instanceof MultilevelSeries) {
            // For a multilevel series only the subvalue is incremented; the parent levels are
            // prefixed again below.
            seriesCopy = (Series) ((MultilevelSeries) series).getSubvalue().clone();
         } 
         else {
            seriesCopy = (Series) series.clone();
         }

         // adding some slush to avoid re-incrementing skipped values
         int qty = quantity;
         if (skip != null) {
            qty += skip.size();
         }
         
         List<String> list;
         if (seriesCopy instanceof FileBasedSeries) {
            // build the sequential values out of the file-based series
            FileBasedSeries fbs = (FileBasedSeries) seriesCopy;
            // File-based values come from the cache in one call instead of stepping a clone.
            list = SeriesCache.getIncrementValues(fbs.getSeries(), fbs.getMaturity(), fbs.getValue(), qty, centralSeedOnly, false);
         }
         else {
            // build the sequential values up from an existing series
            list = new ArrayList<String>(qty);
            try {
               // increment one so not including current value
               while (list.size() < qty) {
                  seriesCopy.increment();
                  list.add(seriesCopy.getValue());
               }
            }
            catch (SeriesIncrementOutOfBoundsException sioob) {
               // there will likely have been an exception before we caught the requested quantity.
               // rethrow it if we didn't find any
               if (list.size() == 0) {
                  throw sioob;
               }
            }
         }

         // see if we need to prepend the values, if multilevel
         if (series instanceof MultilevelSeries) {
            MultilevelSeries ms = (MultilevelSeries) series;
            // At level 1 the values already are full values; deeper levels get the parent prefix
            // through a clone, so the caller's series is not changed.
            if (ms.calculateLevel(ms.getValue()) > 1) {
               MultilevelSeries copy = (MultilevelSeries) ms.clone();
               List<String> preppedList = new ArrayList<String>(list.size());
               for (String suffix : list) {
                  // seriesCopy is the clone, so it can be reused to build each full value.
                  seriesCopy.setValueWithoutValidating(suffix);
                  copy.setSubvalue(seriesCopy);
                  preppedList.add(copy.getValue());
               }
               list = preppedList;
            }
         }

         // remove any skipped values
         if (skip != null && skip.size() > 0) {
            List<String> fixedList = new ArrayList<String>(quantity);
            // remove any values we were asked to skip and reduce size to desired quantity
            for (String value : list) {
               if (skip.contains(value)) {
                  continue;
               }
               fixedList.add(value);
               if (fixedList.size() == quantity) {
                  break;
               }
            }
            return fixedList;
         }
         else {
            return list;
         }
      }
      catch (WTPropertyVetoException pve) {
         throw new SeriesIncrementInvalidException(pve);
      }
      catch (CloneNotSupportedException cnse) {
         throw new WTException(cnse);
      }
   }

   /**
    * @see wt.series.SeriesService#getRevisionList(wt.series.Series, int, boolean, Set)
    */
   @Override
   public List<String> getRevisionList(Series series, int quantity, boolean centralSeedOnly, Set<String> skip) throws WTException {
      if (series == null || quantity < 1) {
         return new ArrayList<String>(0);
      }
      try {
         // Both keys affect incrementValue for any code called on this thread until the finally
         // block removes them.
         MethodContext.getContext().put(IGNORE_REVTO_IDS, IGNORE_REVTO_IDS);
         // With centralSeedOnly, ALLOW_SEED_OVERRUN is neither added nor removed, so a key set by
         // an outer caller survives.
         if (!centralSeedOnly) {
            MethodContext.getContext().put(ALLOW_SEED_OVERRUN, ALLOW_SEED_OVERRUN);
         }
         List<String> list = new ArrayList<String>(quantity);
         // Unlike getIncrementList, the current value comes first unless it is skipped.
         if (skip == null || !skip.contains(series.getValue())) {
            list.add(series.getValue());
         }
         // don't muck with the original series
         Series seriesCopy = (Series) series.clone();
         try {
               // Skipped values do not count toward quantity; the loop ends at quantity or when
               // the series runs out.
               for (String next; list.size() < quantity;) {
                  seriesCopy.increment();
                  next = seriesCopy.getValue();
                  if (skip != null && skip.contains(next)) {
                     continue; // we don't want what we skip
                  }
                  list.add(next);
               }
         }
         catch (SeriesIncrementOutOfBoundsException sioob) {
            // there will likely have been an exception before we caught the requested quantity.
            // rethrow it if we didn't find any
            if (list.size() == 0) {
               throw sioob;
            }
         }
         return list;
      }
      catch (WTPropertyVetoException pve) {
         throw new SeriesIncrementInvalidException(pve);
      }
      catch (CloneNotSupportedException cnse) {
         throw new WTException(cnse);
      }
      finally {
         MethodContext.getContext().remove(IGNORE_REVTO_IDS);
         if (!centralSeedOnly) {
            MethodContext.getContext().remove(ALLOW_SEED_OVERRUN);
         }
      }
   }

	@Override
	protected void initialize() throws WTException {
		super.initialize();

		try {
			messenger = new StandardSeriesServiceMessenger();

			messenger.addReceiver(new Messenger.MessageReceiver() {
				public void receiveMessage(Object msg) {
					clearFileBasedSeriesCaches();
				}

				public void receiveReset() {
					clearFileBasedSeriesCaches();
				}
			});
		} catch (java.rmi.RemoteException re) {
			throw new WTException(re);
		}
	}


   @Override
   protected synchronized void performStartupProcess() throws ManagerException {
      // Set the version sort ids of versioned objects before they are stored

      this.getManagerService().addEventListener(
            new ServiceEventListenerAdapter(this.getConceptualClassname()) {

               @Override
               public void notifyVetoableMultiObjectEvent (Object arg) throws WTException {
                  PersistenceManagerEvent e = (PersistenceManagerEvent) arg;
                  WTCollection objs = (WTCollection) e.getEventTarget();
                  // Collections without versioned objects are left alone.
                  if (objs.containsInstance(Versioned.class)) {
                     for (Iterator<?> it = objs.subCollection(Versioned.class).persistableIterator(); it.hasNext();) {
                        VersionIdentifier vi = null;
                        try {
                           vi = ((Versioned) it.next()).getVersionIdentifier();
                           MultilevelSeries series = vi.getSeries();
                           SeriesSortCache.Singleton.instance.ensureSortIdFor(series);
                           vi.setVersionSortId(series.getSortId());
                        }
                        catch (WTException we) {
                           throw we;
                        }
                        catch (RuntimeException re) {
                           throw re;
                        }
                        catch (Throwable won) {
                           // Throwing from a vetoable event stops the store. Other throwables are
                           // wrapped so they fit the WTException signature.
                           throw new WTException(won);
                        }
                     }
                  }
               }
            },
            PersistenceManagerEvent.generateEventKey("PRE_STORE")
      );

      // New iterations get their sort id the same way before insert.
      this.getManagerService().addEventListener(
            new ServiceEventListenerAdapter(this.getConceptualClassname()) {

               @Override
               public void notifyVetoableMultiObjectEvent (Object arg) throws WTException {
                  VersionControlServiceEvent e = (VersionControlServiceEvent) arg;
                  WTCollection objs = (WTCollection) e.getEventTarget();
                  if (objs.containsInstance(Versioned.class)) {
                     for (Iterator<?> it = objs.subCollection(Versioned.class).persistableIterator(); it.hasNext();) {
                        VersionIdentifier vi = null;
                        try {
                           vi = ((Versioned) it.next()).getVersionIdentifier();
                           MultilevelSeries series = vi.getSeries();
                           SeriesSortCache.Singleton.instance.ensureSortIdFor(series);
                           vi.setVersionSortId(series.getSortId());
                        }
                        catch (WTException we) {
                           throw we;
                        }
                        catch (RuntimeException re) {
                           throw re;
                        }
                        catch (Throwable won) {
                           throw new WTException(won);
                        }
                     }
                  }
               }
            },
            VersionControlServiceEvent.generateEventKey("PRE_INSERT_ITERATION")
      );
   }

	// function to find the SeriesTemplate (currently only one)
	private static SeriesTemplate getSeriesTemplate() throws WTException {
		QuerySpec qs = new QuerySpec(SeriesTemplate.class);
		// Only the row named "FileBasedSeries" is found; if several existed, only the first would
		// be used and replaced.
		qs.appendWhere(new SearchCondition(SeriesTemplate.class,
				"name", "=", "FileBasedSeries"), new int[] { 0 });
		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		SeriesTemplate seriesTemplate;
		if (qr.hasMoreElements()) {
			seriesTemplate = (SeriesTemplate) qr.nextElement();
			return seriesTemplate;
		}
		return null;
	}


	/**
	 * Both caches hold file-based series data and are always cleared together.
	 */
	private static void clearFileBasedSeriesCaches() {
		SeriesCache.clearSeriesCache();
		HarvardSeries.clearFileBasedSeriesInSeriesMap();
	}
	
	

   /** Ensures that the given {@link MultilevelSeries} object has its sort id
    * set through the series sort cache and returns that sort id.
    */
   public String ensureSortIdFor(MultilevelSeries series) throws Throwable {
      // The cache sets the sort id on the given series object itself, and that id is then read
      // back.
      SeriesSortCache.Singleton.instance.ensureSortIdFor(series);
      return series.getSortId();
   }    
}
