/*
 * Builds an in-memory lookup of revision series from the file-based series XML, then answers
 * queries about values, increments, decrements and seed ranges against it. getSeriesCache parses
 * the XML on first use and validates each series element. Each valid element becomes a closed
 * StateBasedSeriesCache, registered under every series name and under a "series@seed" key for each
 * of its seeds. Each series cache keeps all values in one array, and each seed is an inclusive
 * index range into that array. Legacy flags mark values that stepping skips, and revTo links let
 * an increment jump forward to chosen values. clearSeriesCache drops the map, so the next query
 * rebuilds it.
 */
package wt.series;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class SeriesCache {

   	/**
   	 * Resource bundle that every WTMessage and SeriesException built here draws its message keys
   	 * from.
   	 */
   	private static final String RESOURCE = 
   		"wt.series.seriesResource";
    /**
     * Maps series names and "series@seed" keys to caches. It stays null until first use and after
     * clearSeriesCache, and it is only published once fully built.
     */
    private static Map<String, StateBasedSeriesCache> localCache = null;
    /**
     * Lock object that guards building and clearing localCache.
     */
    private static Object cacheSynchronizer = new Object();
    
	/**
	 * When true, getElementNames also reads the numbered name1, name2, … attributes as extra names
	 * for a series or seed.
	 */
	public static final boolean ALLOW_ALIAS_NAMES;
	static {
		// The property is read from local properties and defaults to false. Any failure here
		// becomes an ExceptionInInitializerError, which leaves the class unusable.
		try {
			ALLOW_ALIAS_NAMES = WTProperties.getLocalProperties()
				.getProperty("wt.series.LoadFileBasedSeries.allowAliasNames", false);
		} catch (Throwable t) {
            System.err.println("Error initializing " +
            		SeriesCache.class.getName());
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
		}
	}

    /**
     * Only resets the reference. The next getSeriesCache call rebuilds everything from the XML.
     */
    static void clearSeriesCache()
    {	if (localCache != null)
        {
            synchronized (cacheSynchronizer)
            {	localCache = null;
            }
        }   // if
    }   

    /**
     * The map is filled into a local variable and assigned to localCache only after
     * initializeSeriesCache returns, so other threads never see a half-built map. The second null
     * check inside the lock stops two threads that both saw null from building it twice.
     */
    private static Map<String, StateBasedSeriesCache> getSeriesCache()
    throws WTException
    {
    	if (localCache == null)
    	{	synchronized(cacheSynchronizer)
        	{	if (localCache == null)
            	{	
            		Map<String, StateBasedSeriesCache> cache = 
                    	new HashMap<String, StateBasedSeriesCache>();
                	initializeSeriesCache(cache);
                	localCache = cache;
            	}   // if
        	}   // synchronized
    	}   // if
    	return localCache;
    }
    
    /**
     * Any Throwable thrown while loading is rethrown as a WTException, or passed on unchanged if
     * it already is one. A null XML string leaves the map empty rather than failing.
     */
    private static void initializeSeriesCache
   		(Map<String, StateBasedSeriesCache> cache)
    throws WTException
    {
   		try
   		{
   			if (cache == null)
   			{	return;
   			}
   			
   			// Clearing the map first means a reused map holds only what this load produces.
   			cache.clear();
   			
   			{
	    		String seriesXML = SeriesHelper.service.getFileBasedSeriesXML();
	    		if (seriesXML != null)
	    		{
	    			SeriesProcessor sp = new SeriesProcessor(); 
	   				//dom parsing of xml content
	    			sp.parse(new InputSource(new StringReader(seriesXML)));
	        
	    			Element rootElement = sp.getDocument().getDocumentElement();	            
	    			NodeList seriesList = rootElement.getElementsByTagName("series");
	    		
	    			// This set is handed to SeriesValidator on every iteration, presumably so it
	    			// can catch a name reused across series elements.
	    			Set<String> currentSeriesNames = new HashSet<String>();
	    			List<WTMessage> validationMessages = new ArrayList<WTMessage>();
	    			for (int i = 0; i < seriesList.getLength(); i++)
	    			{
	    				Element seriesElement = (Element)seriesList.item(i);
	    				String[] seriesNames = getElementNames(seriesElement);
	    				// The first name is the primary key. Any alias names get their entries
	    				// from replicateSeriesCacheContent.
	    				String seriesName = (seriesNames.length > 0) ? seriesNames[0] : "";
	    				boolean valid = SeriesValidator.validateSeries(seriesElement, 
	    												currentSeriesNames, 
	    												validationMessages, 
	    												false);
	    				// An invalid series is reported and skipped, and the rest of the XML still
	    				// loads. Its validation messages stay in the list and are printed below
	    				// with the others.
	    				if (!valid)
	    				{	WTMessage message = new WTMessage(RESOURCE, "24", 
	    						new String[]{seriesName});
	    					validationMessages.add(message);
	    					continue;
	    				}
	    				StateBasedSeriesCache seriesCache = cacheSeriesElement(seriesElement);
	    				cache.put(seriesName, seriesCache);
	    				replicateSeriesCacheContent(cache, seriesNames);
	    			}
	    			// Messages are only printed to standard output. They never stop the load.
	    			for (WTMessage message : validationMessages)
	    			{
	    				System.out.println(message.getLocalizedMessage());
	    			}
	    		}   // if
   			}
    	}
    	catch (Throwable t)
    	{   
    		if (t instanceof WTException)
            {   
            	throw (WTException) t;
            }   // if
            throw new WTException(t); 
    	}
    }   

   	/**
   	 * Holds one series: its values in order, the seeds that slice them, and the revTo links
   	 * between them. It is filled by appendSeed and then frozen by closeCache. Most lookups throw
   	 * IllegalStateException until closeCache has run.
   	 */
   	static class StateBasedSeriesCache {
    	
    	private final String seriesName;
    	/**
    	 * Every value of the series across all seeds, in document order. The position in this
    	 * array is the index used by every other method.
    	 */
    	private String[] ids;
    	/**
    	 * Null until closeCache runs. After that, each row is null when the value had no revTo
    	 * entries, or otherwise holds ascending forward target indexes.
    	 */
    	private int[][] revToIds;
    	private boolean[] legacyFlags;
    	/**
    	 * Reverse of ids. appendSeed rejects a value id that is already present, so each id has
    	 * exactly one index.
    	 */
    	private final Map<String, Integer> idToIndex;
    	private SeedInfo[] seeds;
    	/**
    	 * Index into seeds that this instance is restricted to, or -1 for the whole series. The
    	 * base cache always keeps -1; seed views set it in the copy constructor.
    	 */
    	private int currentSeedIndex;
    	/**
    	 * Id of the single value flagged initialRev="true", or null when none is flagged.
    	 */
    	private String initialRevision;
    	/**
    	 * Raw revTo id lists, one per value, kept in parallel with ids until closeCache turns them
    	 * into revToIds and then sets this field to null.
    	 */
    	private List<List<String>> revTos;
    	private boolean cacheClosed;
    	/**
    	 * Pairs of [value id, revTo id] collected by closeCache. This list holds targets that name
    	 * no known value.
    	 */
    	private final List<String[]> undefinedRevTo;
    	/**
    	 * Pairs of [value id, revTo id] collected by closeCache. This list holds targets at the
    	 * same index or earlier, which can never be stepped to.
    	 */
    	private final List<String[]> backwardRevTo;
    	
    	StateBasedSeriesCache(String seriesName)
    	throws IllegalArgumentException
    	{	
    		if (seriesName == null || seriesName.length() == 0)
    		{	throw new IllegalArgumentException();
    		}
    		this.seriesName = seriesName;
    		ids = new String[0];
        	revToIds = null;
        	legacyFlags = new boolean[0];
        	idToIndex = new HashMap<String, Integer>();
        	seeds = new SeedInfo[0];
        	currentSeedIndex = -1;
        	initialRevision = null;
        	revTos = new ArrayList<List<String>>();
        	cacheClosed = false;
        	undefinedRevTo = new ArrayList<String[]>();
        	backwardRevTo = new ArrayList<String[]>();
    	}   // StateBased
    	
    	/**
    	 * Creates a seed view. All arrays, lists and the id map are shared by reference with
    	 * baseCache; only currentSeedIndex is set independently. Lookup includes aliases, so an
    	 * alias view uses the alias SeedInfo, whose range was copied from its primary seed. An
    	 * unknown seedName leaves the index at -1.
    	 */
    	StateBasedSeriesCache(StateBasedSeriesCache baseCache, String seedName)
    	{
    		if (baseCache == null)
    		{	throw new NullPointerException();
    		}
    		this.seriesName = baseCache.seriesName;
    		this.ids = baseCache.ids;
    		this.revToIds = baseCache.revToIds;
    		this.legacyFlags = baseCache.legacyFlags;
    		this.idToIndex = baseCache.idToIndex;
    		this.seeds = baseCache.seeds;
    		this.currentSeedIndex = baseCache.currentSeedIndex;
    		this.initialRevision = baseCache.initialRevision;
    		this.revTos = baseCache.revTos;
    		this.cacheClosed = baseCache.cacheClosed;
    		this.undefinedRevTo = baseCache.undefinedRevTo;
    		this.backwardRevTo = baseCache.backwardRevTo;
    		if (seedName != null && seedName.length() > 0)
    		{	this.currentSeedIndex = this.getSeedIndex(seedName, true);
    		}
    	}

    	String getSeriesName()
    	{	return this.seriesName;
    	}
    	
    	/**
    	 * Adds one seed to the end of the series. An alias seed adds only a name. A real seed
    	 * appends its values after the existing ones, and the trailing alias seeds before it take
    	 * its index range. Arrays are rebuilt at their new length rather than grown in place. The
    	 * call fails once the cache is closed, on mismatched array lengths, on a repeated seed or
    	 * value id, or on a second initial revision.
    	 */
    	void appendSeed
    		(String seedName, 
    		 boolean isAlias, 
    		 String[] ids, 
    		 String[] legacyFlags, 
    		 String[] initialFlags, 
    		 List<List<String>> revToIds)
    	throws IllegalArgumentException
    	{
    		if (this.cacheClosed)
    		{	throw new IllegalArgumentException("Cannot append seed to a closed cache");
    		}
    		if (seedName == null || seedName.length() == 0 
    				|| ids == null 
    				|| legacyFlags == null 
    				|| ids.length != legacyFlags.length 
    				|| revToIds == null
    				|| ids.length != revToIds.size())
    		{	throw new IllegalArgumentException("Missing or extra data");
    		}
    		
    		for (int i = 0; i < seeds.length; i++)
    		{	if (this.seeds[i].seedName.equals(seedName))
    			{	throw new IllegalArgumentException("Duplicate seed name");
    			}
    		}
    		
    		SeedInfo[] newSeeds = new SeedInfo[this.seeds.length + 1];
    		System.arraycopy(this.seeds, 0, newSeeds, 0, this.seeds.length);
    		int index = this.seeds.length;
    		
    		// An alias gets -1..-1 for now. The next real seed fills in its range through the loop
    		// below.
    		if (isAlias)
    		{	newSeeds[index] = new SeedInfo(seedName, true, -1, -1);
    		}
    		else
    		{
	    		// A real seed with no values is not added at all. The aliases queued for it are
	    		// dropped too, so no alias is left without a range.
	    		if (ids.length == 0)
	    		{	this.removeTrailingAliasSeeds();
	    			return;
	    		}
	    		
	    		String[] newIds = new String[this.ids.length + ids.length];
	    		System.arraycopy(this.ids, 0, newIds, 0, this.ids.length);
	    		System.arraycopy(ids, 0, newIds, this.ids.length, ids.length);
	    		// Only the exact lowercase string "true" sets a flag. Null or any other text means
	    		// not legacy.
	    		boolean[] newLegacyFlags = new boolean[this.legacyFlags.length + ids.length];
	    		System.arraycopy(this.legacyFlags, 0, newLegacyFlags, 0, this.legacyFlags.length);
	    		for (int i = 0; i < ids.length; i++)
	    		{	newLegacyFlags[this.ids.length + i] = 
	    				legacyFlags[i] != null && legacyFlags[i].equals("true");
	    		}
	    			            		
	    		// Example: with 3 existing values and 2 new ones, newIds has length 5 and this
	    		// seed covers indexes 3..4.
	    		newSeeds[index] = new SeedInfo(seedName, false, this.ids.length, newIds.length - 1);
	            // Walks back over the aliases added just before this seed and stops at the first
	            // real seed. Those aliases then cover the same 3..4 range.
	            for (int i = index - 1; i >= 0 && newSeeds[i].isAlias; i--)
	            {	newSeeds[i].startIndex = newSeeds[index].startIndex;
	               	newSeeds[i].endIndex = newSeeds[index].endIndex;
	            }
	            
	            // Checking only the new slice is enough, because earlier ids were checked when
	            // they were added. If a duplicate is found here, part of the slice may already be
	            // in idToIndex, but the arrays are not yet swapped.
	            for (int i = this.ids.length; i < newIds.length; i++)
	            {	if (this.idToIndex.containsKey(newIds[i]))
	                {	throw new IllegalArgumentException("Duplicate revision id");
	                }
	                this.idToIndex.put(newIds[i], new Integer(i));
	            }
	            
	            for (int i = 0; i < ids.length; i++)
	            {	if (initialFlags[i] != null && initialFlags[i].equals("true"))
	                {	if (this.initialRevision != null)
	                    {	throw new IllegalArgumentException("Cannot have more than one initial revision");
	                    }
	                    this.initialRevision = ids[i];
	                }
	            }
	            
	            // The arrays and seeds are replaced only after every check has passed, so a
	            // rejected seed leaves ids, flags and seeds unchanged.
	            this.ids = newIds;
	            this.revTos.addAll(revToIds);
	            this.legacyFlags = newLegacyFlags;
    		}
            this.seeds = newSeeds;
    	}	// appendSeed
    	
    	/**
    	 * Cuts off any alias seeds after the last real seed; those aliases never received an index
    	 * range. Example: seeds [p, a(A), b(A)] become [p]. With no real seed at all, maxSeeds
    	 * stays 0 and every seed is removed.
    	 */
    	void removeTrailingAliasSeeds()
        {   
    		int maxSeeds = 0;
            for (int i = this.seeds.length - 1; i >= 0; i--)
            {	if (!this.seeds[i].isAlias)
                {   maxSeeds = i + 1;
                    break;
                }
            }
            
            if (maxSeeds < this.seeds.length)
            {	SeedInfo[] newSeeds = new SeedInfo[maxSeeds];
        		System.arraycopy(this.seeds, 0, newSeeds, 0, maxSeeds);
        		this.seeds = newSeeds;
            }
        }
    	
    	/**
    	 * Turns each value's revTo ids into a sorted, duplicate-free array of forward indexes.
    	 * Unknown and backward targets go into the two error lists. Calling it again does nothing.
    	 * Example: value at index 2 with revTo ids at indexes 8, 5, 1 and one unknown id gives [5,
    	 * 8]; the index 1 target goes to backwardRevTo and the unknown one to undefinedRevTo.
    	 */
    	void closeCache()
    	{
    		if (this.cacheClosed)
    		{	return;
    		}
    		if (this.ids.length != this.revTos.size())
    		{	throw new IllegalArgumentException("Missing or extra revTo data");
    		}
    		
    		this.revToIds = new int[this.ids.length][];
    		SortedSet<Integer> idList = new TreeSet<Integer>();
    		Iterator<List<String>> revToIts = this.revTos.iterator();
    		for (int i = 0; i < this.ids.length; i++)
    		{	
    			List<String> revToIds = revToIts.next();
    			// With no revTo entries the row stays null, and hasRevToIds then reports false. If
    			// entries exist but none are valid forward targets, the row is an empty array,
    			// which still counts as having revTo data.
    			if (revToIds == null || revToIds.size() == 0)
    			{	continue;
    			}
    			
    			idList.clear();
    			Iterator<String> revToIdSubIts = revToIds.iterator();
    			while (revToIdSubIts.hasNext())
    			{	String revToId = revToIdSubIts.next();
    				int revToIndex = getIdIndex(revToId);
    				if (revToIndex < 0)
    				{	this.undefinedRevTo.add(new String[]{this.ids[i], revToId});
        			}
    				else if (revToIndex <= i)
    				{	this.backwardRevTo.add(new String[]{this.ids[i], revToId});
    				}
    				else
    				{   idList.add(revToIndex);
    				}
    			}
    			
    			this.revToIds[i] = new int[idList.size()];
    			int j = 0;
    			for (int revToIndex : idList)
    			{	this.revToIds[i][j++] = revToIndex;
    			}
        		// Clears the caller's original list, which is no longer needed once converted.
        		revToIds.clear();
        	}
    		
    		this.revTos.clear();
    		this.revTos = null;
    		this.cacheClosed = true;
    	}
    	
    	String getId(int index)
    	throws IndexOutOfBoundsException, IllegalStateException
    	{	if (!this.cacheClosed)
    		{	throw new IllegalStateException("Cannot access cache before it has been closed");
    		}
    		if (index < 0 || index >= this.ids.length)
    		{	throw new IndexOutOfBoundsException();
    		}
    		
    		return this.ids[index];
    	}
    	
    	/**
    	 * Does not require a closed cache, because the legacy flags are final as soon as
    	 * appendSeed returns.
    	 */
    	boolean isLegacyIndex(int index)
    	throws IndexOutOfBoundsException
    	{	if (index < 0 || index >= this.ids.length)
    		{	throw new IndexOutOfBoundsException();
    		}
    		
    		return this.legacyFlags[index];
    	}
    	
    	/**
    	 * Requires that closeCache has run. Before that, revToIds is null.
    	 */
    	boolean hasRevToIds(int index)
    	throws IndexOutOfBoundsException
    	{	if (index < 0 || index >= this.ids.length)
    		{	throw new IndexOutOfBoundsException();
    		}
    		
    		return this.revToIds[index] != null;
    	}
    	
    	/**
    	 * Returns -1 for null, empty or unknown ids, so callers test for a negative result instead
    	 * of catching an exception.
    	 */
    	int getIdIndex(String id)
    	throws IllegalStateException
    	{	if (id == null || id.length() == 0)
    		{	return -1;
    		}
    		Object index = this.idToIndex.get(id);
    		if (index == null)
    		{	return -1;
    		}
    		return ((Integer)index).intValue();
    	}
    	
    	
    	/**
    	 * Finds the index offset steps from baseIndex, or returns -1 when there is none. When
    	 * revTo links apply (offset > 0, ignoreRevTo false, links present), the result is the
    	 * first link target at or beyond baseIndex + offset. Otherwise it is plain arithmetic.
    	 * Example: links [5, 8] from index 2 give 5 for offset 1, 8 for offset 4, and -1 for
    	 * offset 7.
    	 */
    	int getOffsetIndex(int baseIndex, int offset, boolean boundToSeed, boolean ignoreRevTo)
    	throws IndexOutOfBoundsException, IllegalStateException
    	{
    		if (!this.cacheClosed)
    		{	throw new IllegalStateException("Cannot access cache before it has been closed");
    		}
    		if (baseIndex < 0 || baseIndex >= this.ids.length)
    		{	throw new IndexOutOfBoundsException("baseIndex = " + baseIndex);
    		}
    		
    		int candidate = -1;
    		if (!ignoreRevTo && offset > 0 && this.revToIds[baseIndex] != null)
    		{	for (int i = 0; i < this.revToIds[baseIndex].length; i++)
    			{	if (offset + baseIndex <= this.revToIds[baseIndex][i])
    				{	candidate = this.revToIds[baseIndex][i];
    					break;
    				}
    			}
    		}
    		else
    		{	candidate = baseIndex + offset;
    		}
    		if (candidate < 0 || candidate >= this.ids.length)
    		{	candidate = -1;
    		}
    		// With boundToSeed, legacy values are skipped by retrying one step further in the same
    		// direction, recursing until a non-legacy value or the end of the series is reached. A
    		// legacy value at offset 0 yields -1.
    		if (boundToSeed && candidate >= 0 && this.isLegacyIndex(candidate))
    		{	if (offset == 0)
    			{	candidate = -1;
    			}
    			else
    			{	candidate = this.getOffsetIndex(baseIndex, 
    							(offset > 0) ? offset + 1 : offset - 1, 
    							boundToSeed, ignoreRevTo);
    			}
    		}
    		
    		return candidate;
    	}
    	
    	/**
    	 * Matches by exact name. With includeAliases false, an alias resolves to the next real
    	 * seed; appendSeed always places an alias just before the seed it belongs to. Returns -1
    	 * when the name is unknown, or when an alias has no real seed after it.
    	 */
    	int getSeedIndex(String seedName, boolean includeAliases)
    	{	if (seedName == null || seedName.length() == 0)
    		{	return -1;
    		}
    		int seedIndex = -1;
    		for (int i = 0; i < this.seeds.length; i++)
    		{	if (this.seeds[i].seedName.equals(seedName))
    			{	seedIndex = i;
    				break;
    			}
    		}
    		if (seedIndex >= 0 && !includeAliases && this.seeds[seedIndex].isAlias)
    		{	for (int i = seedIndex + 1; i < this.seeds.length; i++)
        		{	if (!this.seeds[i].isAlias)
        			{	return i;
        			}
        		}
    			return -1;
    		}
    		return seedIndex;
    	}
    	
    	String getSeedName(int index)
    	throws IndexOutOfBoundsException
    	{	if (index < 0 || index >= this.seeds.length)
    		{	throw new IndexOutOfBoundsException();
    		}
    		return this.seeds[index].seedName;
    	}
    	
    	String getCurrentSeedName()
    	{	if (this.currentSeedIndex < 0)
    		{	return null;
    		}
    		return this.getSeedName(this.currentSeedIndex);
    	}
    	
    	/**
    	 * Without a current seed, the start, end and length below cover the whole series.
    	 */
    	int getSeedStartIndex()
    	{   if (this.currentSeedIndex < 0)
            {   return 0;
            }
    		return this.seeds[this.currentSeedIndex].startIndex;
    	}
    	
    	int getSeedEndIndex()
    	{   if (this.currentSeedIndex < 0)
            {   return this.ids.length - 1;
            }
    		return this.seeds[this.currentSeedIndex].endIndex;
    	}
    	
    	int getSeedLength()
    	{   if (this.currentSeedIndex < 0)
            {   return this.ids.length;
            }
    		return this.seeds[this.currentSeedIndex].endIndex - this.seeds[this.currentSeedIndex].startIndex + 1;
    	}
    	
    	/**
    	 * Returns -1 if index lies before the current seed's range, 1 if after, and 0 if inside.
    	 * It always returns 0 when there is no current seed.
    	 */
    	int compareIndexToSeedRange(int index)
    	throws IllegalArgumentException, IllegalStateException
    	{
    		if (!this.cacheClosed)
    		{	throw new IllegalStateException("Cannot access cache before it has been closed");
    		}
    		if (index < 0 || index >= this.ids.length)
    		{	throw new IllegalArgumentException();    			
    		}
    		
    		if (this.currentSeedIndex < 0)
    		{	return 0;
    		}
    		else if (index < this.seeds[this.currentSeedIndex].startIndex)
    		{	return -1;
    		}
    		else if (index > this.seeds[this.currentSeedIndex].endIndex)
    		{	return 1;
    		}
    		else
    		{	return 0;
    		}
    	}
    	
    	/**
    	 * The first pass only sizes the array when aliases are excluded. Names come back in seed
    	 * order.
    	 */
    	String[] getSeedNames(boolean includeAliases)
    	{	int nameCount = this.seeds.length;
    		if (!includeAliases)
    		{	nameCount = 0;
    			for (int i = 0; i < this.seeds.length; i++)
    			{	if (!this.seeds[i].isAlias)
    				{	nameCount++;
    				}
    			}
    		}
    		String[] names = new String[nameCount];
    		int j = 0;
    		for (int i = 0; i < this.seeds.length; i++)
    		{	if (!includeAliases && this.seeds[i].isAlias)
    			{	continue;
    			}
    			names[j++] = this.seeds[i].seedName;
    		}
    		return names;
    	}
    	
    	/**
    	 * Seeds are laid out in ascending index order, so the first real seed whose end is at or
    	 * past the index contains it. Aliases are skipped, so only a real seed name is returned.
    	 */
    	String getSeedForId(String id)
    	{	int index = getIdIndex(id);
    		if (index < 0)
    		{	return null;
    		}
    		
    		for (int i = 0; i < this.seeds.length; i++)
    		{	if (this.seeds[i].isAlias)
    			{	continue;
    			}
    			if (index <= this.seeds[i].endIndex)
    			{	return this.seeds[i].seedName;
    			}
    		}
    		return null;
    	}
    	
    	/**
    	 * A seed view prints its current seed. For an alias it also prints the real seed name it
    	 * resolves to. The base cache prints all its seeds, with aliases marked "(A)".
    	 */
    	@Override
    	public String toString()
    	{	String s = this.seriesName + " [";
    		if (this.currentSeedIndex >= 0)
    		{	s += this.seeds[this.currentSeedIndex];
    			
    			if (this.seeds[this.currentSeedIndex].isAlias)
    			{	String seedName = this.getSeedName(this.getSeedIndex(
    									this.seeds[this.currentSeedIndex].seedName, false));
    				s += seedName + ")";
    			}
    			s += "]";
    		}
    		else
    		{	for (int i = 0; i < this.seeds.length; i++)
    			{	if (i > 0)
    				{	s += ", ";
    				}
    				s += this.seeds[i];
    			}
    			s += "]";
    		}
    		return s;
    	}
    	
    	protected boolean isIdMapEqual(StateBasedSeriesCache otherCache)
    	{	return this.idToIndex.equals(otherCache.idToIndex);
    	}
    	
    	String getInitialRevisionId()
    	throws IllegalStateException
    	{	if (!this.cacheClosed)
    		{	throw new IllegalStateException("Cannot access cache before it has been closed");
    		}
    		return this.initialRevision;
    	}
    	
    	/**
    	 * Returns the live list, not a copy, so callers can change what later callers see.
    	 */
    	List<String[]> getUndefinedRevToErrorMap()
    	throws IllegalStateException
    	{	if (!this.cacheClosed)
    		{	throw new IllegalStateException("Cannot access cache before it has been closed");
    		}
    		return this.undefinedRevTo;
    	}
    	
    	List<String[]> getBackwardRevToErrorMap()
    	throws IllegalStateException
    	{	if (!this.cacheClosed)
    		{	throw new IllegalStateException("Cannot access cache before it has been closed");
    		}
    		return this.backwardRevTo;
    	}
    }	// StateBasedSeriesCache
   	
   	/**
   	 * Describes one seed as an inclusive [startIndex, endIndex] range into ids. The bounds are not
   	 * final because appendSeed copies a real seed's range into the aliases that come before it.
   	 */
   	private static class SeedInfo {
   		final String seedName;
   		final boolean isAlias;
   		int startIndex;
   		int endIndex;
   		
   		SeedInfo(String seedName, boolean isAlias, int startIndex, int endIndex)
   		{	this.seedName = seedName;
   			this.isAlias = isAlias;
   			this.startIndex = startIndex;
   			this.endIndex = endIndex;
   		}
   		
   		@Override
       	public String toString()
       	{	return this.seedName + ((isAlias) ? "(A)" : "");
       	}
   	}

   	/**
   	 * Builds and closes the cache for one series element. Close must come last, because appending
   	 * to a closed cache throws.
   	 */
   	static StateBasedSeriesCache cacheSeriesElement(Element seriesElement)
   	{	String[] seriesNames = getElementNames(seriesElement);
   		String seriesName = (seriesNames.length > 0) ? seriesNames[0] : "";
   		StateBasedSeriesCache cache = new StateBasedSeriesCache(seriesName);
   		NodeList seedList = seriesElement.getElementsByTagName("seed");
   		// getElementsByTagName searches all descendants. A series with no seed anywhere below it
   		// therefore collects every value element beneath the series under the placeholder seed
   		// name.
   		if (seedList.getLength() == 0)
   		{	// a series without seed elements holds its values directly
   			cacheSeedElement(cache, seriesElement, false);
   		}
   		else
   		{	for (int i = 0; i < seedList.getLength(); i++)
   			{	cacheSeedElement(cache, (Element)seedList.item(i), true);
   			}
   		}
   		cache.closeCache();
   		return cache;
   	}

   	private static void cacheSeedElement(StateBasedSeriesCache cache, Element seedElement, boolean isNamedSeed)
   	{	if (cache == null || seedElement == null)
   		{	return;
   		}
   		
		NodeList valueList = seedElement.getElementsByTagName("value");
		// Placeholder seed name for values held directly by a series. nullSeedName treats it as no
		// seed, and replicateSeriesCacheContent skips it when making seed views.
		String[] seedNames = {"$$$NO_SEED!!!"};
		if (isNamedSeed)
		{	seedNames = SeriesCache.getElementNames(seedElement);
		}
		List<String> idList = new ArrayList<String>();
		List<String> legacyFlagList = new ArrayList<String>();
		List<String> initialFlagList = new ArrayList<String>();
		List<List<String>> revToIds = new ArrayList<List<String>>();	  
        for (int j = 0; j < valueList.getLength(); j++)
		{	Element valueElement = (Element)valueList.item(j);
			Text valueText = (valueElement == null) ? null : (Text)valueElement.getFirstChild();
			String value = (valueText == null) ? null : valueText.getData().trim();
			// A value element with no text, or with only whitespace, is ignored entirely, along
			// with its flags and revTo children.
			if (value == null || value.length() == 0)
			{	continue;
			}
			idList.add(value);
			// getAttribute returns "" for a missing attribute, so trim and toLowerCase are safe
			// here. Lowercasing lets "TRUE" match the "true" test in appendSeed.
			legacyFlagList.add(valueElement.getAttribute("legacy").trim().toLowerCase());
			initialFlagList.add(valueElement.getAttribute("initialRev").trim().toLowerCase());
			List<String> revToList = parseSubElements(valueElement, "revTo");
			revToIds.add(revToList);
		}
		// A seed whose values are all blank adds nothing. Its name, and any aliases, never appear
		// in the cache.
		if (idList.size() > 0)
		{	addSeedToCache(cache, seedNames, idList, legacyFlagList, initialFlagList, revToIds);
		}
	}
   	
   	/**
   	 * Appends the alias names first and the real seed last. appendSeed relies on that order to
   	 * give the aliases the real seed's index range.
   	 */
   	private static void addSeedToCache(StateBasedSeriesCache cache, 
   										String[] seedNames, 
   										List<String> idList,
   										List<String> legacyFlagList,
   										List<String> initialFlagList, 
   										List<List<String>> revToIds)
   	{	if (cache == null)
   		{	return;
   		}
   		String[] trivialLoader = new String[0];
   		for (int i = 1; i < seedNames.length; i++)
   		{	cache.appendSeed(seedNames[i], true, trivialLoader, trivialLoader, trivialLoader, new ArrayList<List<String>>());
   		}
   		cache.appendSeed(seedNames[0], false, idList.toArray(trivialLoader), 
   				legacyFlagList.toArray(trivialLoader), 
   				initialFlagList.toArray(trivialLoader),
   				revToIds);
   	}
   	
   	/**
   	 * Collects the trimmed, non-empty text of every descendant element with the given tag. Element
   	 * order is kept, and blank entries are dropped.
   	 */
   	private static List<String> parseSubElements(Element parentElement, String attName)
   	{
   		NodeList attList = parentElement.getElementsByTagName(attName);
   		List<String> strList = new ArrayList<String>();
        for (int j = 0; j < attList.getLength(); j++)
		{	Element attElement = (Element)attList.item(j);
			Text valueText = (attElement == null) ? null : (Text)attElement.getFirstChild();
			String value = (valueText == null) ? null : valueText.getData().trim();
			if (value == null || value.length() == 0)
			{	continue;
			}
			strList.add(value);
		}
		return strList;
	}
   	
   	/**
   	 * Registers the series and its seed views under every key. Example: names [S, T] with seeds p
   	 * and alias a give S and T for the whole series, plus S@p, S@a, T@p and T@a. Each seed's views
   	 * for S and T are one shared object.
   	 */
   	private static void replicateSeriesCacheContent(Map<String, StateBasedSeriesCache> cache, String[] seriesNames)
   	throws WTException
	{	if (seriesNames.length == 0 || cache == null)
		{	return;
		}
		StateBasedSeriesCache seriesCache = cache.get(seriesNames[0]);
		if (seriesCache == null)
		{	return;
		}
		// Drops trailing aliases that never got an index range, before any view is built from
		// them.
		seriesCache.removeTrailingAliasSeeds();
		String[] seedNames = seriesCache.getSeedNames(true);
		for (int i = 1; i < seriesNames.length; i++)
		{	cache.put(seriesNames[i], seriesCache);
		}
		for (int i = 0; i < seedNames.length; i++)
		{	if (seedNames[i].equals("$$$NO_SEED!!!"))
			{	continue;
			}
			StateBasedSeriesCache seedCache = new StateBasedSeriesCache(seriesCache, seedNames[i]);
			cache.put(seriesKey(seriesNames[0], seedNames[i]), seedCache);
		
			for (int j = 1; j < seriesNames.length; j++)
			{	cache.put(seriesKey(seriesNames[j], seedNames[i]), seedCache);
			}
		}
	}
	
	/**
	 * Lists every value in the seed's range, or in the whole series with no seed, legacy values
	 * included.
	 */
	static List<String> getValues(String seriesName, String seedName)
	throws WTException
	{
		StateBasedSeriesCache cache = getCache(seriesName, seedName);
		List<String> values = new ArrayList<String>(cache.getSeedLength());
		int seedIndex = cache.getSeedEndIndex();
		for (int i = cache.getSeedStartIndex(); i <= seedIndex; i++)
		{	values.add(cache.getId(i));
		}
		return values;
	}
   	
   	/**
   	 * If the first value of the range is legacy, the next non-legacy value is used instead. The
   	 * step is checked against the seed and ignores revTo links.
   	 */
   	static String getFirstValue(String seriesName, String seedName)
   	throws WTException
   	{	StateBasedSeriesCache seriesCache = getCache(seriesName, seedName);
   		int index = seriesCache.getSeedStartIndex();
   		String firstId = seriesCache.getId(index);
   		if (seriesCache.isLegacyIndex(index))
		{	firstId = getIncrementValue(seriesName, seedName, firstId, true, true);
		}
   		return firstId;
   	}
   
   	/**
   	 * Note that the step is taken on the base series cache, so the seed range does not limit it.
   	 */
   	static int getFirstValueIndex(String seriesName, String seedName)
   	throws WTException
   	{   StateBasedSeriesCache seriesCache = getCache(seriesName, seedName);
        int index = seriesCache.getSeedStartIndex();
        if (seriesCache.isLegacyIndex(index))
        {   index = getIncrementValueIndex(seriesName, index, true);
        }
        return index;
    }
    

	static String getValue(String seriesName, int valueIndex)
	throws WTException
	{	StateBasedSeriesCache seriesCache = getCache(seriesName);
		try
		{	return seriesCache.getId(valueIndex);
		}
		catch (IndexOutOfBoundsException e)
		{	throw new SeriesException(RESOURCE, "22", 
						new Object[]{String.valueOf(valueIndex), seriesName});
		}
	}   

	/**
	 * Passes doBoundCheck on as the ignoreRevTo argument, so true means a plain step to the next
	 * non-legacy index. Negative, out-of-range and unfound results all become SeriesException.
	 */
	static int getIncrementValueIndex
		(String seriesName, int origIndex, boolean doBoundCheck)
	throws WTException
	{	StateBasedSeriesCache seriesCache = getCache(seriesName);
		if (origIndex < 0)
		{	throw new SeriesException(RESOURCE, "2", 
						new Object[]{Integer.valueOf(origIndex), seriesName});
		}
		try
		{	int index = seriesCache.getOffsetIndex(origIndex, 1, true, doBoundCheck);
			if (index < 0)
			{	throw new SeriesException(RESOURCE, "22", 
						new Object[]{String.valueOf(index), seriesName});
			}
			return index;
		}
		catch (IndexOutOfBoundsException e)
		{	throw new SeriesException(RESOURCE, "22", 
					new Object[]{String.valueOf(origIndex), seriesName});
		}
	}   

   	static String getIncrementValue
   		(String seriesName, String seedName, String origId, boolean doSeedCheck, boolean ignoreRevTo)
   	throws WTException
   	{   return getIncrementValues(seriesName, seedName, origId, 1, doSeedCheck, ignoreRevTo).get(0);
   	}
   	
   	/**
   	 * Returns up to nIncrements values after origId, skipping legacy values. With doSeedCheck, the
   	 * walk stops past the seed's end. Starting from below the seed, the first value returned is
   	 * the first one inside the seed. It throws when not even one value can be found.
   	 */
   	static List<String> getIncrementValues
		(String seriesName, String seedName, String origId, int nIncrements, 
			boolean doSeedCheck, boolean ignoreRevTo)
	throws WTException
	{
   		List<String> incrementValues = new ArrayList<String>();
   		if (nIncrements <= 0)
   		{	return incrementValues;
   		}
   		
   		StateBasedSeriesCache seriesCache = getCache(seriesName, seedName);
		int index = seriesCache.getIdIndex(origId);
		if (index < 0)
		{	throw new SeriesException(RESOURCE, "2", 
					new Object[]{origId, seriesKey(seriesName, seedName)});
		}
		
		int seedCompare = compareValueToSeedRange(seriesName, seedName, origId);
		// A value already past the seed has no upper limit applied, because useSeed is false in
		// that case.
		boolean useSeed = doSeedCheck && (seedCompare <= 0);
		
		int increment = 0;
		// For a value below the seed, increment is set so that the main loop's first step
		// (increment + 1) lands on the first value inside the seed.
		if (seedCompare < 0)
		{	if (seriesCache.hasRevToIds(index))
			{	int testIndex = 1;
				// Steps forward one offset at a time along the revTo links until the result is
				// inside or past the seed, or until no target remains.
				while (testIndex > 0 && seedCompare < 0)
				{	increment++;
					testIndex = seriesCache.getOffsetIndex(index, increment, true, ignoreRevTo);
					// Compares the index just tried with the seed range; the loop stops once it
					// reaches the seed or when no further index is found.
					if (testIndex >= 0)
					{	seedCompare = seriesCache.compareIndexToSeedRange(testIndex);
					}
				}
				if (testIndex < 0 || seedCompare > 0)
				{	throw new SeriesIncrementOutOfBoundsException(RESOURCE, "0", 
							new Object[]{origId, seriesKey(seriesName, seedName)});
				}
				// Backs off one step, so the first pass of the main loop, which adds 1, returns to
				// the index just found.
				increment--;
			}
			else
			{	increment = getFirstValueIndex(seriesName, seedName) - index - 1;
			}
		}
		
		int i = 0;
		while (incrementValues.size() < nIncrements)
		{	i++;

			int nextIndex = seriesCache.getOffsetIndex(index, increment + i, true, ignoreRevTo);
			if (nextIndex < 0)
			{	break;
			}
			String nextId = seriesCache.getId(nextIndex);
			if (useSeed && compareValueToSeedRange(seriesName, seedName, nextId) > 0)
			{	break;
			}
			incrementValues.add(nextId);
			// Sets the next offset to one past the index just found, so revTo jumps and skipped
			// legacy values carry forward. Example: links [5, 8] from index 2. i=1 tries offset 1
			// and gets 5, so increment becomes 2. i=2 then tries offset 4 and gets 8.
			increment = nextIndex - index - i;
		}
		if (incrementValues.size() < 1)
		{	throw new SeriesIncrementOutOfBoundsException(RESOURCE, "0", 
					new Object[]{origId, seriesKey(seriesName, seedName)});
		}
		
		return incrementValues;
	}   
   	
   	/**
   	 * Uses the base series cache, which has no current seed, so the walk back over legacy values
   	 * can only stop at index 0. Running past that raises SeriesIncrementOutOfBoundsException.
   	 */
   	static String getDecrementValue(String seriesName, String origId)
   	throws WTException
   	{	StateBasedSeriesCache seriesCache = getCache(seriesName);
   		
   		int index = seriesCache.getIdIndex(origId);
		if (index < 0)
		{	throw new SeriesException(RESOURCE, "2", 
					new Object[]{origId, seriesName});
		}
		
		try
		{	index--;
			while (index >= seriesCache.getSeedStartIndex()
					&& seriesCache.isLegacyIndex(index))
			{	index--;
			}
		
			if (index < seriesCache.getSeedStartIndex())
			{	throw new SeriesIncrementOutOfBoundsException(RESOURCE, "1", 
						new Object[]{origId, seriesName});
			}
			return seriesCache.getId(index);
		}
		catch (IndexOutOfBoundsException e)
		{	throw new SeriesException(RESOURCE, "22", 
				new Object[]{String.valueOf(index), seriesName});
		}
   	}   
   	
   	static int getValueIndex(String seriesName, String value)
    throws WTException
    {   StateBasedSeriesCache seriesCache = getCache(seriesName);
        return seriesCache.getIdIndex(value);
    }
   	
   	/**
   	 * Returns the real seed containing the value. A seedless series gives the placeholder name.
   	 */
   	static String getSeedForValue(String seriesName, String versionId)
	throws WTException
	{	StateBasedSeriesCache seriesCache = getCache(seriesName);
		String seedName = seriesCache.getSeedForId(versionId);
		if (seedName == null)
		{	throw new SeriesException(RESOURCE, "2", 
					new Object[]{versionId, seriesName});
		}
		return seedName;
	}

   	/**
   	 * With no seed, or the placeholder seed, every value counts as inside (0). Otherwise the value
   	 * is compared with the seed view's range: -1 below, 1 above.
   	 */
   	static int compareValueToSeedRange(String seriesName, String seedName, String value)
   	throws WTException
	{	if (nullSeedName(seedName))
		{	return 0;
		}
		
		StateBasedSeriesCache seriesCache = getCache(seriesName, seedName);
		int index = seriesCache.getIdIndex(value);
		if (index < 0)
		{	throw new SeriesException(RESOURCE, "2", 
					new Object[]{value, seriesName});
		}
		try
		{	return seriesCache.compareIndexToSeedRange(index);
		}
		catch (IllegalArgumentException e)
		{	throw new SeriesException(RESOURCE, "22", 
						new Object[]{String.valueOf(index), seriesName});
		}
	}   

   	/**
   	 * Aliases resolve to their real seed's position.
   	 */
   	static int getSeedIndex(String seriesName, String seedName)
   	throws WTException
   	{	StateBasedSeriesCache seriesCache = getCache(seriesName);
   		return seriesCache.getSeedIndex(seedName, false);
   	}

   	static String[] getSeeds(String seriesName, boolean includeAliases)
   	throws WTException
   	{	StateBasedSeriesCache seriesCache = getCache(seriesName);
   		return seriesCache.getSeedNames(includeAliases);
   	}

   	/**
   	 * Any failure while building the cache is swallowed here and reported as false.
   	 */
   	static boolean isInSeriesCache(String seriesName)
   	{   if (seriesName == null || seriesName.length() == 0)
        {   return false;
        }
        try
        {   return getSeriesCache().get(seriesName) != null;
        }
        catch (Exception ex)
        {   //nop
        }

    	return false;
   }   

   	protected static StateBasedSeriesCache getCache(String seriesName)
	throws WTException
	{   if (seriesName != null && seriesName.length() != 0)
		{	StateBasedSeriesCache cache = getSeriesCache().get(seriesName);
			if(cache == null)
			{	throw new SeriesException(RESOURCE, "8", 
						new Object[]{seriesName});
			}
			return cache;
		}
		else
		{	throw new SeriesException(RESOURCE, "8", 
					new Object[]{seriesName});
		}
	}   
   	
   	/**
   	 * An empty or placeholder seed falls back to the whole-series cache. Otherwise the
   	 * "series@seed" view is looked up.
   	 */
   	private static StateBasedSeriesCache getCache(String seriesName, String seedName)
   	throws WTException
   	{	if (nullSeedName(seedName))
   		{	return getCache(seriesName);
   		}
   		
   		StateBasedSeriesCache cache = getSeriesCache().get(seriesKey(seriesName, seedName));
		if (cache == null)
		{	throw new SeriesException(RESOURCE, "8", 
					new Object[]{seriesKey(seriesName, seedName)});
		}
		return cache;
   	}
   	
   	static void printCacheContent()
   	throws WTException
   	{	Iterator<Map.Entry<String, StateBasedSeriesCache>> it = getSeriesCache().entrySet().iterator();
   		while (it.hasNext())
   		{	Map.Entry<String, StateBasedSeriesCache> c = it.next();
   			System.out.println(c.getKey() + " : " + c.getValue());
   		}
   	}
   	
   	/**
   	 * The initial revision is recorded for the whole series. If a seed is given and the initial
   	 * value lies outside that seed, the seed's first value is used instead. An empty seedName
   	 * passes the range test, because compareValueToSeedRange returns 0 for it.
   	 */
   	static String getInitialValue(String seriesName, String seedName)
   	throws WTException
   	{	StateBasedSeriesCache cache = getCache(seriesName, seedName);
   		String initialId = cache.getInitialRevisionId();
   		if (initialId == null)
   		{	return getFirstValue(seriesName, seedName);
   		}
   		if (seedName != null)
   		{	if (compareValueToSeedRange(seriesName, seedName, initialId) != 0)
   			{	return getFirstValue(seriesName, seedName);
   			}
   		}
   		return initialId;
   	}
   	
   	private static boolean nullSeedName(String seedName)
   	{	return seedName == null || seedName.length() == 0 || seedName.equals("$$$NO_SEED!!!");
   	}
   	
   	/**
   	 * Example: series S with seed p gives "S@p". With no seed, the key is just "S".
   	 */
   	private static String seriesKey(String seriesName, String seedName)
   	{	if (nullSeedName(seedName))
   		{	return seriesName;
   		}
   		return seriesName + "@" + seedName;
   	}
   	
   	/**
     *  Returns the series names found in the given seriesElement object.
     *  Returns an empty array if no names are found.
     *  @param  seriesElement  a DOM Element of the series to check for names.
     *	@return	an array of series names.
     **/
   	
   	public static String[] getElementNames(Element seriesElement)
    {   
        // Reads "name" and then, when aliases are allowed, "name1" upward to at most "name999",
        // stopping at the first blank one. Example: name="A", name1="B", name3="C" gives [A, B]. A
        // blank "name" returns an empty array even if the numbered attributes are set.
        List<String> names = new ArrayList<String>();
        String text = seriesElement.getAttribute("name").trim();
        if (text.length() > 0)
        {   names.add(text);
            for (int i = 1; ALLOW_ALIAS_NAMES && i < 1000; i++)
            {	text = seriesElement.getAttribute("name" + String.valueOf(i)).trim();
                if (text.length() == 0)
                {   break;
                }
                names.add(text);
            }
        }   // if
        return names.toArray(new String[0]);
    }

}
