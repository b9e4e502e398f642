package wt.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * <p>
 * A synchronized Map that buffers up to a certain number of objects.
 *
 * <p>
 * When the cache is full, putting a new key removes the least-recently-used
 * entry and reports it through {@link #overflow(Object, Object)}.
 *
 */
public
class Cache extends java.util.AbstractMap {


/**
 * The message repository for wt.util resources.
 */
private static final String RESOURCE = "wt.util.utilResource";

/**
 * Cache size.
 */
protected final int cacheSize;

/**
 * Size of the hash table implementation.
 */
protected final int tableSize;

/**
 * Number of elements in this cache.
 */
protected int count;

/**
 * Contains keys.
 */
protected final Object keys[];

/**
 * Contains values.
 */
protected final Object values[];

/**
 * Contains hash codes.
 */
protected final int hashCodes[];

/**
 * Number of successful cache hits.
 */
protected volatile long hits;

/**
 * Number of unsuccessful cache hits.
 */
protected volatile long misses;

/**
 * Number of cache overflows.
 */
protected volatile long overflows;

/**
 * Modification count facility used by entries view 
 */
protected transient int modCount;

/**
 * Forward hash chain.
 */
protected final int next[];

/**
 * Reverse hash chain.
 */
protected final int prev[];

/**
 * The most-recently-used cache entry (head of the list).
 */
protected int mostRecentlyUsed;

/**
 * The least-recently-used cache entry (tail of the list).
 */
protected int leastRecentlyUsed;

/**
 * Used for building MRU list.
 */
protected final int newer[];

/**
 * Used for building MRU list.
 */
protected final int older[];

/**
 * Used for entries view
 */
private transient Set<Map.Entry> entrySet; 

/**
 * Used for keysSet view
 */
private transient Set keySet; 

/**
 * Used for collection view
 */
private transient java.util.Collection valuesCollection; 




/**
 * Constructor.
 *
 *
 * @param    size the size of the Cache, must be less than <code>715827883</code>.
 *
 * @exception    RuntimeException if <i>size</i> is too big.
 */
public Cache (int size) {

   // Above MAX_SIZE the table size size*3+1 would not fit in an int.
   if (size > MAX_SIZE) {
       throw new RuntimeException(
           WTMessage.getLocalizedMessage(RESOURCE, "5", null));
   }

   this.cacheSize = size;
   // Three slots per entry, forced odd: size 10 gives 31 slots, index 0 plus 15 odd/even pairs.
   // Index 0 is never a real entry and stands for "none" in every link array.
   this.tableSize = (Math.max(size, 1) * 3 + 1) | 1;

   keys      = new Object[tableSize];
   values    = new Object[tableSize];
   hashCodes = new int[tableSize];

   newer = new int[tableSize];
   older = new int[tableSize];
   next  = new int[tableSize];
   prev  = new int[tableSize];
}



/**
 * Alternate constructor with an initial map to pre-load.
 *
 * @param  m - map to pre-load into this map
 */
public Cache (Map m) {
    // The cache is sized to the map, so loading it fills the cache without any overflow.
    this (m.size());
    putAll(m);
}



/**
 * Returns <code>true</code> if the cache contains an element for the
 * given key.
 */
public boolean containsKey (Object key) {

    int hc = getHashCode(key);
    int index = hashIndex(hc);
    synchronized(this) {
        index = find(key, hc, index);
    }
    // Index 0 means not found, because find returns 0 when a chain ends.
    return index > 0;

}



/**
 * Returns <code>true</code> if the cache contains the given value.
 * @param value a value to lookup.
 */
public synchronized boolean containsValue (Object value) {
    // Walks the MRU list from newest to oldest; stored values may be null.
    for (int index = mostRecentlyUsed; index != 0; index = older[index]) {
        if (values[index] == null ? value == null : values[index].equals(value)) {
            return true;
        }
    }
    return false;
}



/**
 * Returns the number of elements in the Cache.
 */
public synchronized int size() {
   return count;
}



/**
 * Gets the value associated with <i>key</i>.  Returns <code>null</code>
 * if there is no key.
 */
public Object get (Object key) {
    int hc = getHashCode(key);
    int index = hashIndex(hc);
    synchronized(this) {
    index = find(key, hc, index);
    return getByIndex(index);
}
}



/**
 * 
 * optimized method for calling {@link Cache#get(Object)} when the index of the object is known. For expert use only.
 * @param index - index position into the cache for the object
 * @throws IndexOutOfBoundsException - if the index is outside of the bounds of the cache.
 *
 */
protected final Object getByIndex(int index) {
    // Only a hit is touched, so a successful get moves the entry to the head and keeps it from
    // eviction.
    if (index != 0) {
        touch(index);
        hits++;
        return values[index];
    }
    else {
        misses++;
    }
    return null;
}




/**
 * Stores a value at an index already assigned by {@link #link(Object, int, int)}.
 * Returns the  previous value
 * associated with the given key, otherwise <code>null</code>.
 * 
 * Optimized method to avoid recalculating the object hash and the index
 */
protected final Object putByIndex(int index, Object value) {
    Object old = values[index];
    values[index] = value;
    touch(index);
    // link has already counted a new key, so count can be cacheSize + 1 here; the
    // least-recently-used entry is then reported to overflow and dropped. touch ran first, so the
    // entry just stored is never the one evicted.
    if (count > cacheSize) {
        overflow(keys[leastRecentlyUsed], values[leastRecentlyUsed]);
        unlink(leastRecentlyUsed);
        overflows++;
        }
    modCount++;
    return old;
}


/**
 * Gets a value associated with a key, and simultaneously replaces it with a new value.
 *
 *@throws IllegalArgumentException - if the key is null
 */
public synchronized Object getAndReplace(Object key, Object value) {
    // put counts no hit or miss, so this method counts one from whether a previous value was
    // present.
    Object old = put(key, value);
    if (old == null) {
      misses++;  
    }
    else {
        hits++;
    }
    return old; 
}



/**
 * Adds a key and value to the Cache.  Returns the  previous value
 * associated with the given key, otherwise <code>null</code>.
 */
public Object put (Object key, Object value) {
    int hc = getHashCode(key);
    int index = hashIndex(hc);
    synchronized(this) {
    index = link(key, hc, index);
    return putByIndex(index,value);
}
}



/**
 * Removes the element associated with <i>key</i>.
 */
public Object remove (Object key) {
    int hc = getHashCode(key);
    int index = hashIndex(hc);
    synchronized(this) {
    return removeByIndex(find(key, hc, index));
}
}



/**
 * optimized method for calling {@link Cache#remove(Object)} when it is known what the index into the cache is.
 * 
 * @param index - the index into the cache array to remove
 *
 */
protected final Object removeByIndex(int index) {
    Object value = null;
    if (index != 0) {
        value = values[index];
        unlink(index);
        modCount++;
    }
    return value;
}


/**
 * Removes the element associated with <i>key</i>.
 *
 * @return the old element or null
 */
public synchronized Object getAndRemove(Object key) {
    Object old = remove(key);
    if (old == null) {
        misses++;
        
    }
    else {
        hits++;
    }
    return old; 
}



/**
 * Removes all elements from the Cache.
 */
public synchronized void clear() {

   // Clears only the slots on the MRU list; next is declared locally because the loop needs
   // older[index] before it is zeroed.
   for (int index = mostRecentlyUsed, next = 0; index != 0; ) {
      keys  [index] = null;
      values[index] = null;

      newer[index]  = 0;
      next          = older[index];
      older[index]  = 0;
      // Detaches this slot from its chain's predecessor so no stale forward link outlives the
      // clear.
      this.next[prev[index]] = 0;
      this.next[index]       = 0;
      this.prev[index]       = 0;
      index = next;
   }

   mostRecentlyUsed  = 0;
   leastRecentlyUsed = 0;
   count             = 0;

   // Statistics restart at zero along with the contents.
   hits      = 0;
   misses    = 0;
   overflows = 0;

}



/**
 * Returns the position of <i>key</i> in the Cache.  Returns 0 if the
 * cache does not contain <i>key</i>.
 */
protected final int find (Object key) {
    int hc = getHashCode(key);
    int index = hashIndex(hc);
    synchronized(this) {
    index = find(key, hc, index);
}
    return (index);
}

/**
 * Helper method to find and validate the hash code so it can be used as input
 * to the cache internal find method (which is used by both the public find method and link method)
 * @param key - key value to lookup
 * @return the hash code for the key, for validation and lookup into the cache.
 * @throws IllegalArgumentException if the key is null (as null cache keys are not supported)
 */
protected static int getHashCode(Object key) {
    // Null keys are refused because a null key marks a free slot.
    if (key == null) {
        throw new IllegalArgumentException("null cache key");
    }
    return (key.hashCode());
}

/**
 * Returns the position of <i>key</i> in the Cache.  Returns 0 if the
 * cache does not contain <i>key</i>.
 */
protected final int find (Object key, int hc, int index) {
    // An odd home slot that is empty can still head a chain, so the search moves on to the chain
    // rather than stopping.
    if (keys[index] == null) {
        index = next[index];
    }
    // Comparing the stored hash first avoids equals calls on most mismatches.
    while (index != 0 && !(hashCodes[index] == hc && keys[index].equals(key))) {
        index = next[index];
    }
    return (index);
}



/**
 * Returns the position of <i>key</i>.  If the object is not found
 * then it assigns the index for the key.
 */
protected final int link (Object key) {
    int hc = getHashCode(key);
    int index = hashIndex(hc);
    
    synchronized(this) {
        return (link(key,hc,index));
    }

}




/**
 * Returns the position of <i>key</i>.  If the object is not found
 * then it assigns the index for the key and the key value in the cache
 * matching the index.
 */
protected final int link (Object key, int hc, int index) {
    int nextIndex = linkNoKeyAssignment(key,hc,index);
    // Stores the key only for a new slot; an existing key object is kept as it is.
    if (keys[nextIndex] == null) {
        keys[nextIndex] = key;
    }

    return nextIndex;
}
    
/**
 * Returns the position of <i>key</i>.  If the object is not found
 * then it assigns the index for the key, without storing the key
 * in the cache.
 */
protected final int linkNoKeyAssignment (Object key, int hc, int index) {
   int start = index;

   // Empty home slot heading no chain: the new key takes the home slot itself.
   if (keys[index] == null && next[index] == 0) {

      // Simplest case:  Nothing links to `index', and no `key'.
      count++;
      
   } else {
      if (keys[index] == null) {
         index = next[index];
      }
      // Walks the chain until the key matches or the chain ends; reaching the end means a new
      // entry.
      while (hashCodes[index] != hc || !keys[index].equals(key)) {
         int nextIndex = next[index];
         if (nextIndex == 0) {

            // Link from the tail of the chain at `index'
            int slot = start;

            // A free home slot is reused directly without linking; otherwise an overflow slot is
            // sought.
            if (keys[slot] != null) {

               // Firstly, find unoccupied slot.
               for (slot++; keys[slot] != null;) {
                  slot += 2;
                  if (slot > tableSize) {
                     slot = 2;
                  }
               }

               // The new even slot is appended to the end of the chain, and prev lets unlink
               // splice it back out.
               next[index]  = slot;
               prev[slot]   = index;
            }

            index = slot;

            count++;
            break;
         } else {
             index = nextIndex;
         }
      }
   }

   // The hash is recorded for the slot found or assigned; for an existing key it is unchanged.
   hashCodes[index] = hc;
   return (index);
}







/**
 * Moves <i>index</i> to the head of the MRU.
 */
protected void touch (int index) {

   // Already at the head: nothing to relink.
   if (index == mostRecentlyUsed) {
      return;
   }

   // Empty list: this entry becomes both ends.
   if (mostRecentlyUsed == 0) {
      leastRecentlyUsed = index;
   } else {
      // Moving the tail to the front makes its newer neighbour the new tail.
      if (index == leastRecentlyUsed) {
         leastRecentlyUsed = newer[index];
         older[leastRecentlyUsed] = 0;
      } else {
         // Unlinks from the middle by joining its neighbours; both are nonzero since it is neither
         // head nor tail.
         older[newer[index]] = older[index];
         newer[older[index]] = newer[index];
      }

      older[index]              = mostRecentlyUsed;
      newer[index]              = 0;
      // When the list was empty this writes to newer[0], which is never read as an entry.
      newer[mostRecentlyUsed]   = index;
   }
   mostRecentlyUsed  = index;
}



/**
 * Removes <i>index</i> from the MRU.
 */
protected void unlink (int index) {

   // Delete from MRU list.
   older[newer[index]] = older[index];
   // Neighbour 0 at either end makes these writes land on slot 0, which is harmless scratch.
   newer[older[index]] = newer[index];

   if (index == leastRecentlyUsed) {
      leastRecentlyUsed = newer[index];
   }
   if (index == mostRecentlyUsed) {
      mostRecentlyUsed = older[index];
   }

   older[index] = 0;
   newer[index] = 0;

   // Only even slots are overflow entries held in a chain through next/prev. Odd home slots keep
   // their next link, so a chain rooted at an empty home slot stays reachable, which is why find
   // skips an empty home slot.
   if ((index & 1) == 0) {
      // Delete from hash buckets.
      int hashPrev = prev[index];
      int hashNext = next[index];
      next[hashPrev] = hashNext;
      if (hashNext != 0) {
         prev[hashNext] = hashPrev;
      }
      next[index] = 0;
      prev[index] = 0;
   }

   // Make slot available.
   keys  [index] = null;
   values[index] = null;
   count--;
}



/**
 * Returns an <code>Enumeration</code> of elements.
 */
public Enumeration entries() {
    // Enumerates values only, in MRU order, through the synchronized values view.
    return Collections.enumeration(this.values());
}



/**
 * Returns a <code>String</code> representation of this Cache.
 */
public String toString() {
   return "wt.util.Cache%" + System.identityHashCode(this) +
          " [size=" + cacheSize + ", count=" + count +
          ", hits=" + hits + ", misses=" + misses +
          ", overflows=" + overflows + "]";
}


/**
 * Keeps size*3+1 within int range.
 */
private static final int MAX_SIZE = Integer.MAX_VALUE / 3;


/**
 * Return a hash index for an part of the internal cache array for a given object
 * @param o - a key to put into the cache
 */
protected final int hashIndex(Object o) {
    return hashIndex(o.hashCode());
}


/**
 * Return a hash index for an part of the internal cache array
 * @param hc - a hash code
 */
protected final int hashIndex (int hc) {
   // Maps a hash to an odd index in [1, tableSize-2]: masking the sign bit keeps it non-negative,
   // & -2 makes it even, +1 makes it odd. With tableSize 31 and hc 45: 45 % 30 = 15, then 14, then
   // 15.
   return ((((hc & Integer.MAX_VALUE) % (tableSize - 1))) & (-2)) + 1;
}



/**
 * Subclasses that inherit from the Cache class can override this method to
 * maintain a count of the cache puts that cause an overflow.
 * @param key the key of the entry that is being removed from the cache due to an overflow
 * @param value the value of the entry that is being removed from the cache due to an overflow
 */
protected void overflow(Object key, Object value) {
}

/**
 * Backdoor method for debugging.
 */
protected void print() {
   synchronized (System.out) {
      System.out.println(toString());
      System.out.println("mostRecentlyUsed = " + mostRecentlyUsed);
      System.out.println("leastRecentlyUsed = " + leastRecentlyUsed);

      for (int i = 0; i < tableSize; i++) {
         System.out.println("[" + i + "] newer = " + newer[i] +
                                 ", older = " + older[i] +
                                 ", key = " + keys[i] +
                                 ", value = " + values[i]);
      }
   }
}
    /**
     * @nodoc
     */
    public Object[] getKeys() {
        // Returns the backing array itself, including empty and overflow slots.
        return this.keys;
    }

    /**
     * Returns a set view of the mappings contained in this map.
     * The returned set is backed by this map. If this map is safely
     * published, this view provides a consistent view of mappings
     * corresponding to the safely published state. This view
     * is acquired under a lock and therefore uses one of the most
     * conservative methods used in Java Collections Framework,
     * synchronized access(wrapper synchronization).
     * @see java.util.Collections#synchronizedSet(java.util.Set)
     *
     * This implementation leverages the internal Map.Entry implementation used by the Cache to provide the Map.Entry objects.
     */
    public synchronized Set entrySet() {
        Set<Map.Entry> es = entrySet;
        if (es == null)
            entrySet = es = new EntrySet();
        return es;
    }

    /**
     * Internal entry set view implementation.
     * This implementation stores a list of pre-calculated entries and can be referenced by
     * any of the valid entry indices in this Cache
     */
    final class EntrySet extends AbstractSet<Map.Entry> {
        /** Contains all our entries */
        final Map.Entry entries[];

        /**
         * Constructor creates pre-calculated entries for all possible
         * cache indices.
         */
        EntrySet() {
            Object[] keys = Cache.this.keys;
            // One entry object per slot, so the iterator and contains hand out shared entries that
            // read the live arrays.
            entries = new Map.Entry[keys.length];

            for (int i = 0; i < entries.length; i++) {
                entries[i] = createEntry(i);
            }
        }

        /**
         * Creates and returns an iterator.
         */
        public Iterator<Map.Entry> iterator() {
            return new EntryIterator();
        }

        /**
         * Returns true if an entry exists and false otherwise.
         */
        public boolean contains( Object obj ) {
            if ( !(obj instanceof Map.Entry) ) return false;

            synchronized( Cache.this ) {
                Map.Entry mEntry = (Map.Entry)obj;
                // find takes the lock again, which is allowed because Java monitors are reentrant.
                int i = find(mEntry.getKey());
                if ( i == 0 ) return false;
                if( mEntry.getValue() == null ) {
                    return entries[i].getValue() == null;
                }
                return (mEntry.getValue().equals(entries[i].getValue()));
            }
        }

        /**
         * Removes an entry.
         */
        public boolean remove( Object obj ) {
            if ( !(obj instanceof Map.Entry) ) return false;

            synchronized( Cache.this ) {
                Map.Entry mEntry = (Map.Entry)obj;
                int i = find(mEntry.getKey());
                if ( i == 0 ) return false;
                // CacheEntry.equals only accepts CacheEntry instances, so only entries from this
                // view can be removed.
                if (mEntry.equals(entries[i])) {
                   Cache.this.unlink(i);
               // The increment invalidates iterators that are already open.
               modCount++;
                   return true;
                }
                return false;
            }
        }

        /**
         * Returns the size of this view.
         */
        public int size() {
            return Cache.this.size();
        }

        /**
         * Clears this view.
         */
        public void clear() {
            Cache.this.clear();
        }

        /**
         * Iterator implementation based on internal properties.
         */
        final class EntryIterator implements Iterator<Map.Entry> {

            /**
             * Keeps track of expected internal state for error condition
             */
            int expectedModCount = Cache.this.modCount;

            /**
             * Current entry.
             */
            int i = Cache.this.mostRecentlyUsed;

            /**
             * Last entry.
             */
            int last = -1;

            /**
             * True if more exist.
             */
            public boolean hasNext() {
               // The iterator follows the MRU chain through older, newest first, until index 0.
               return i != 0;
            }

            /**
             * Returns the next entry.
             */
            public Map.Entry next() {
               return nextEntry();
            }

            protected Map.Entry nextEntry() {
                // No lock is taken while iterating; concurrent changes surface only as a modCount
                // mismatch.
                if (Cache.this.modCount != this.expectedModCount) {
                    throw new ConcurrentModificationException();
                } else if (this.i == 0) {
                    throw new NoSuchElementException();
                } else {
                   Map.Entry result = EntrySet.this.entries[i];
                   this.last  = i;
                   i = Cache.this.older[i];
                   return result;
                }
            }

            /**
             * Removes the entry last returned by this iterator.
             */
            public void remove() {
                if (Cache.this.modCount != this.expectedModCount) {
                    throw new ConcurrentModificationException();
                } else if (this.last < 0) {
                    throw new IllegalStateException();
                }
                // Removing through the iterator is safe to continue from, because i already points
                // at the next older slot.
                Cache.this.unlink(last);
        // Resynchronises with the new modCount so later next calls do not throw.
        this.expectedModCount = ++Cache.this.modCount;
                this.last = -1;
            }
        }
        
        /**
         * Override of abstract method is proxied for synchronization
         */
        public boolean removeAll(Collection<?> c) {
            synchronized(Cache.this) {
                return super.removeAll(c);
            }
        }

        /**
         * Override of abstract method is proxied for synchronization
         */
        public boolean retainAll(Collection<?> c) {
            synchronized(Cache.this) {
                return super.retainAll(c);
            }
        }

        /**
         * Override of default method is proxied for synchronization
         */
        public boolean removeIf(Predicate<? super Map.Entry> filter) {
            synchronized (Cache.this) {
                return super.removeIf(filter);
            }
        }

        /**
         * Override of abstract method is proxied for synchronization
         */
        public <T> T[] toArray(T[] a) {
            synchronized(Cache.this) {
                return super.toArray(a);
            }
        }

        /**
         * Override of abstract method is proxied for synchronization
         */
        public Object[] toArray() {
            synchronized(Cache.this) {
                return super.toArray();
            }
        }

        /**
         * Override of default method is proxied for synchronization
         */
        public void forEach(Consumer<? super Map.Entry> action) {
            synchronized (Cache.this) {
                super.forEach(action);
            }
        }

        /**
         * Override of default method is proxied for synchronization
         */
        public String toString() {
            synchronized(Cache.this) {
                return super.toString();
            }
        }

        /**
         * Override of abstract method is proxied for synchronization
         */
        public int hashCode() {
            synchronized(Cache.this) {
                return super.hashCode();
            }
        }
        

        /**
         * Override of abstract method is proxied for synchronization
         */
        public boolean equals(Object o) {
            // Identity check without taking the lock
            if (o == this) {
                // An identity match needs no lock, and skipping the lock avoids taking it for
                // self-comparison.
                return true;
            }
            synchronized(Cache.this) {
                return super.equals(o);
            }
        }
    }

    /**
     * Returns a set view of the keys contained in this map.
     * The returned set is backed by this map.  If the map is updated after this call, the set will reflect those changes.  If this map is safely
         * published, this view provides a consistent view of keys
         * corresponding to the safely published state. This view
         * is acquired under a lock and therefore uses one of the most
         * conservative methods used in Java Collections Framework,
         * synchronized access(wrapper synchronization).
         * @see java.util.Collections#synchronizedSet(java.util.Set)

     */
    public Set keySet() {
        Set ks = keySet;
        if (ks == null) {
            // Lazy creation is unsynchronized; a race can at worst make two interchangeable views.
            keySet = ks = new KeySet();
        }
        return ks;
    }
    
    /**
     * Implementation specific keySet implementation.
     */
    final class KeySet extends AbstractSet {
        public Iterator iterator() {
            return new Iterator() {
                private final Iterator i = entrySet().iterator();

                public boolean hasNext() {
                    return i.hasNext();
                }

                public Object next() {
                    Map.Entry e = (Map.Entry)i.next();
                    return e.getKey();
                }

                public void remove() {
                    i.remove();
                }
            };
        }

        public int size() {
            return Cache.this.size();
        }

        public boolean contains(Object o) {
            return Cache.this.containsKey(o);
        }

        public boolean remove(Object o) {
            // A removal is reported only when a value was removed, so keys mapped to null read as
            // absent.
            return Cache.this.remove(o) != null;
        }

        public void clear() {
            Cache.this.clear();
        }

        @Override
        public boolean removeAll(Collection c) {
            synchronized(Cache.this) {
                return super.removeAll(c);
            }
        }

        @Override
        public boolean retainAll(Collection c) {
            synchronized(Cache.this) {
                return super.retainAll(c);
            }
        }

        @Override
        public boolean removeIf(Predicate filter) {
            synchronized (Cache.this) {
                return super.removeIf(filter);
            }
        }

        @Override
        public Object[] toArray(Object[] a) {
            synchronized(Cache.this) {
                return super.toArray(a);
            }
        }

        @Override
        public Object[] toArray() {
            synchronized(Cache.this) {
                return super.toArray();
            }
        }

        @Override
        public void forEach(Consumer action) {
            synchronized (Cache.this) {
                super.forEach(action);
            }
        }

        @Override
        public String toString() {
            synchronized(Cache.this) {
                return super.toString();
            }
        }

        @Override
        public int hashCode() {
            synchronized(Cache.this) {
                return super.hashCode();
            }
        }

        @Override
        public boolean equals(Object o) {
            // Identity check without taking the lock
            if (o == this) {
                return true;
            }
            synchronized(Cache.this) {
                return super.equals(o);
            }
        }
    }

    /**
     * Internal method for creating entries that will be shared by entry set, entry iterator and cache entries proper.
     * As all entries interact directly with the internal cache, the entry array can freely be shared across all entries.
     * @param idx index
     * @return new cache entry
     */
    protected Map.Entry createEntry(int idx) {
        return new CacheEntry(idx);
    }

    /**
     * Internal class representing cache entries.
     * <p>
     * Based on AbstractMap$SimpleEntry, but methods act directly on the underlying cache data structure
     * and are immediately reflected in the cache data structure.
     * Note: This is inconsistent with AbstractMap$SimpleEntry which is a detached snapshot entry that satisfy the equals, hashCode, and toString methods
     * but DO NOT propagate entry set modifications to the underlying map.
     */
    protected class CacheEntry implements Map.Entry {

        /**
         * Index of the entry into the cache arrays.
         */
        final int index;

        /**
         * Creates an entry at a specific index into the Cache arrays.
         *
         * @param index Index of the entry into the cache arrays.
         */
        CacheEntry(int index) {
            this.index = index;
        }

        /**
         * Returns the key corresponding to this entry.
         *
         * @return the key stored at this entry's index.
         */
        public Object getKey() {
            // Reads the live slot, so once the slot is reused this entry shows the new key.
            return keys[index];
        }

        /**
         * Returns the value corresponding to this entry.  If the mapping
         * has been removed from the backing map, the results of this
         * call are undefined.
         *
         * @return the current value for the specified key.
         */
        public Object getValue() {
            return values[index];
        }

        /**
         * Replaces the value corresponding to this array entry. The mapping has
         * to be still in the underlying map; otherwise, disaster happens.
         *
         * @param value new value to be stored in this entry.
         * @return the old value corresponding to the entry.
         */
        public Object setValue(Object value) {
            Object oldValue = values[index];
            // Writes straight into the cache without touch or modCount, so the LRU order does not
            // change.
            values[index] = value;
            return oldValue;
        }

        /**
         * Compares the specified object with this entry for equality.
         *  Returns {@code true} if the given object is also a cache
         * entry and the two entries represent the same mapping.
         *
         * More formally, two entries {@code e1} and {@code e2} represent the
         * same mapping if (e1.getKey()==null ? e2.getKey()==null : e1.getKey().equals(e2.getKey())) &&
         * (e1.getValue()==null ? e2.getValue()==null : e1.getValue().equals(e2.getValue())).
         *
         * @param o object to be compared for equality with this map entry.
         * @return {@code true} if the specified object is equal to this map
         *         entry.
         */
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (o instanceof CacheEntry) {
                CacheEntry e = (CacheEntry) o;
                Object key = getKey();
                if (key == null) {
                    return e.getKey() == null;
                } else if (!key.equals(e.getKey())) {
                    return false;
                }

                Object value = getValue();
                if (value == null) {
                    return e.getValue() == null;
                } else {
                    return value.equals(e.getValue());
                }
            }

            return false;
        }

        /**
         * Returns the hash code of this map entry. if this entry is no longer
         * in the map, the results are undefined.
         *
         * The hash code of a map entry {@code e} is defined to be:
         *   (e.getKey()==null   ? System.identityHashCode(this)
         *                       : e.getKey().hashCode()) ^
         *   (e.getValue()==null ? 0    : e.getValue().hashCode())
         *
         * @return the hash code value for this map entry.
         * @see Object#hashCode()
         * @see Object#equals(Object)
         * @see #equals(Object)
         */
        public int hashCode() {
            Object key = getKey();
            // Free slots have a null key, which falls back to identity hashing.
            int hash = key == null ? System.identityHashCode(this) : key.hashCode();
            Object value = getValue();

            if (value != null) {
                hash ^= value.hashCode();
            }
            return hash;
        }

        /**
         * Formats the string representation of Map.Entry.
         */
        public String toString() {
            return "CacheEntry [key=\"" + getKey() + "\" value=\"" + getValue() + "\"]";
        }
    }

    /**
     * Returns a {@link Collection} view of the values contained in this map.
     * The collection is backed by the map,	so changes to the map are
     * reflected in the collection, and vice-versa.  If the map is
     * modified while an iteration over the collection is in progress
     * (except through the iterator's own <tt>remove</tt> or
     * <tt>setValue</tt> operations), the results of the iteration are
     * undefined.  The collection supports element removal, which removes
     * the corresponding mapping from the map, via the
     * <tt>Iterator.remove</tt>, <tt>Collection.remove</tt>,
     * <tt>removeAll</tt>, <tt>retainAll</tt>, and <tt>clear</tt>
     * operations.  It does not support the <tt>add</tt> or <tt>addAll</tt>
     * operations.
     *
     * <p>Every call on the returned collection is made while holding the lock of this cache.
     * @see java.util.Collections#synchronizedCollection(Collection) 
     */ 
    public Collection values() {
        Collection collection = valuesCollection;
        if (collection == null) {
            // AbstractMap's values view runs through entrySet, and every call on it is sent
            // through the proxy under the cache's lock.
            final Collection backing = super.values();
            collection = (Collection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Collection.class }, (proxy, method, args) -> {
                try {
                    // Within the lambda, this is the Cache, so the lock is the same monitor the
                    // other methods use.
                    synchronized (this) {
                        return method.invoke(backing, args);
                    }
                }
                catch (InvocationTargetException ex) {
                    // Unwraps reflection errors so callers see the original exception, such as
                    // UnsupportedOperationException.
                    throw ex.getTargetException();
                }
            } );
            valuesCollection = collection;
        }
        return collection;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Object merge(Object key, Object value,BiFunction remappingFunction) {
	// These default methods do several operations one after another; holding the lock makes each
	// one atomic.
	return super.merge(key, value, remappingFunction);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Object compute(Object key, BiFunction remappingFunction) {
	return super.compute(key, remappingFunction);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Object computeIfPresent(Object key, BiFunction remappingFunction) {
	return super.computeIfPresent(key, remappingFunction);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Object computeIfAbsent(Object key, Function mappingFunction) {
	return super.computeIfAbsent(key, mappingFunction);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Object replace(Object key, Object value) {
	return super.replace(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized boolean replace(Object key, Object oldValue,Object newValue) {
	return super.replace(key, oldValue, newValue);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized boolean remove(Object key,Object value) {
	return super.remove(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Object putIfAbsent(Object key, Object value) {
	return super.putIfAbsent(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void replaceAll(BiFunction function) {
	super.replaceAll(function);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Object getOrDefault(Object key, Object defaultValue) {
	return super.getOrDefault(key, defaultValue);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void forEach(BiConsumer action) {
	super.forEach(action);
    }
    
        /* Synchronized override of AbstractMap.equals */
    public boolean equals(Object o) {
        // Identity check without taking the lock
        if (o == this) {
            return true;
        }
        // The lock is on this cache only; the other map is read without its own lock.
        synchronized (this) {
            return super.equals(o);
        }
    }

        /* Synchronized override of AbstractMap.hashCode */
    @Override
    public synchronized int hashCode() {
        return super.hashCode();
    }

 
   
}
