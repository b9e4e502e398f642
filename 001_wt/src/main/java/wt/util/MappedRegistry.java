package wt.util;

import com.ptc.windchill.install.BomGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * <PRE>
 * This key/value registry is backed by properties files
 * (read and write), respecting plural values for keys.
 * So it lets you register multiple values for a key.
 * 
 * Basic usage would be:
 *    get()
 *    if empty:
 *       registry.write()
 *       
 *  Subsequent calls to get() will return this
 *  rather than reading the file (or creating
 *  a new instance).
 *  
 *  This is a low level class, with not much if any
 *  concern for concurrent access, although there
 *  is a light attempt to be multithreaded ( get() ).
 *  
 * </PRE>
 */
public class MappedRegistry
{
   private static final String RESOURCE = "wt.util.utilResource";
   static boolean TRACE = false;
   /*
    * This is a list of all MappedRegistry instances opened/read
    * for caching purposes.
    */
   private static final Hashtable allInstances = new Hashtable();
   
   private PropertiesMap registry;
   private boolean fileOnly = false;  //  whether to only read files, do not include contents of the jar
   private boolean dirty = false;  //  whether the cached info differs from the file contents
   private int entriesRead = 0;
   
   protected String propertyFileName;
   protected String description;
   protected String readPath;
   protected String writePath;
   
   
   protected MappedRegistry() { }
   
   /**
    * <PRE>
    * This is the default constructor, which associates the specified properties filename with a directory
    * used for both reads and writes.
    * 
    * The mapped registry is registered in a static cache (for general retrieval), but no
    * file i/o is done until write() is explicitly called.
    * 
    * </PRE>
    * 
    * @param propertyFileName
    * @param writePath (directory prefix for the file)
    * @see #write()
    */
   public MappedRegistry( String propertyFileName, String writePath )
   {
      this( propertyFileName, writePath, writePath );
   }
   
   
   /**
    * <PRE>
    * This is a constructor that associates the specified properties filename with a pair
    * of directories, one for reading, and another for write access.
    * 
    * The mapped registry is registered in a static cache (for general retrieval), but no
    * file i/o is done until write() is explicitly called.
    * 
    * </PRE>
    * 
    * @param propertyFileName
    * @param readPath  (directory prefix for the file, for reading)
    * @param writePath (directory prefix for the file, for writing)
    * @see #write()
    */
   public MappedRegistry( String propertyFileName, String readPath, String writePath )
   {
      this.propertyFileName = propertyFileName;
      this.readPath = readPath;
      this.writePath = writePath;
      // The cache key is built from the write path rather than the read path, so two instances
      // that share a write directory replace each other in the cache even if they read from
      // different places.
      allInstances.put( getKey(propertyFileName, writePath), this );
      registry = new PropertiesMap();
   }
   
   
   //
   //  Determine a unique lookup key for this mapped registry.
   //
   //  Assume that the unqualified property file name in conjunction with the absolute path
   //  is sufficient to identify a unique MappedRegistry
   //
   private static String getKey( String propertyFileName, String writePath )
   {
      String key = propertyFileName;
      if ( writePath != null ) 
      {
         File f = new File(writePath);
         try
         {
            // The canonical path is used so that different spellings of one directory give the
            // same key, for example "out/../out" and "out". If resolving it fails, the absolute
            // path is used instead.
            key = f.getCanonicalPath() + File.separator + key;
         } catch ( java.io.IOException e )
         {
            // The absolute path is not normalised, so this fallback can give a different key for
            // the same directory.
            key = f.getAbsolutePath() + File.separator + key;
         }
      }

      return key;
   }
   
   /**
    * Total number of entries
    * 
    * @return
    */
   public final int size()
   {
      return registry.size();
   }
   
   public final int count( String key )
   {
      Collection values = (Collection)registry.get( key );
      if ( values != null )
      {
         return values.size();
      } else
      {
         return 0;
      }
   }
   
   //
   //  NOTE: It is up to caller to lock on registry.
   //
   public int countPair( String key, String value )
   {
      int count = 0;
      Iterator i;
      try
      {
         // A key with no values is reported as a count of 0.
         i = registry.getCollection( key ).iterator();
      } catch ( NullPointerException e )
      {
         return 0;
      }
      while ( i.hasNext() )
      {
         if ( value.equals((String)i.next()) )
         {
            count++;
         }
      }
      return count;
   }
   
   public boolean containsValue( Object key, Object value )
   {
      return registry.containsValue( key, value );
   }
   
   /**
    * Return iterator over all values in the properties file
    */
   public Iterator values()
   {
      if ( TRACE ) System.out.println( "values()" );
      // values() and elements() return the same thing: the per-key value collections, not single
      // strings.
      return registry.values().iterator();
   }
   
   public Iterator clonedValues(String key) {
	   return registry.clonedValues( key );
   }
   
   /**
    * Return iterator over the specified values 
    */
   public Iterator values( String key )
   {
      if ( TRACE ) System.out.println( "values( " + key + " )" );
      try
      {
         // An unknown key gives an empty iterator instead of null.
         return ((Collection)registry.get( key )).iterator();
      } catch ( NullPointerException e )
      {
         return (new ArrayList()).iterator();
      }
   }
   
   /**
    * Return iterator over all values in the properties file
    * 
    * @return
    */
   public Iterator elements()
   {
      if ( TRACE ) System.out.println( "elements()" );
      return registry.values().iterator();
   }
   
   /**
    * <PRE>
    * Accessor for a mapped registry, with neither a read nor a write directory.
    * 
    * </PRE>
    * @param propertyFileName
    * @return
    * @throws WTException
    */
   public static MappedRegistry get( String propertyFileName ) throws WTException
   {
      // A null write path leaves the name unqualified, so reads fall back to the classpath.
      return MappedRegistry.get( propertyFileName, null );
   }
   
   /**
    * <PRE>
    * This is an alternate accessor for a mapped registry which allows a directory to be
    * specified, used for both reads and writes.  If not specified, then the directory is null.
    * If the target of the read is a relative file name, then the search begins at the root
    * of the classpath.
    * 
    * </PRE>
    * @param fileName
    * @param readPath (null if relative to classpath)
    * @return
    * @throws WTException
    */
   public static MappedRegistry get( String fileName, String readPath ) throws WTException
   {
      boolean fileOnly = false;
      return MappedRegistry.get( fileName, readPath, fileOnly );
   }
   
   /**
    * <PRE>
    * This is an alternate accessor for a mapped registry which allows a separate but optional read 
    * directory to be specified.  If the target of the read is a relative file name, then the search
    * begins at the root of the classpath if the file is not found locally.
    * 
    * </PRE>
    * @param propertyFileName
    * @param readPath (null if relative to classpath)
    * @param writePath (prefix for writable registry, or) null
    * @see String
    */
   public static MappedRegistry get( String propertyFileName, String readPath, String writePath ) throws WTException
   {
      boolean fileOnly = false;
      return MappedRegistry.get( propertyFileName, readPath, writePath, fileOnly );
   }
   
   
   
   /**
    * <PRE>
    *  Return a mapped registry or create and return a new instance.
    *  The read path is also used as the write path.
    * </PRE>
    * @param propertyFileName
    * @param readPath
    * @param fileOnly (if true reads will only read file contents)
    * @return
    * @throws WTException
    */
   public static MappedRegistry get( String propertyFileName, String readPath, boolean fileOnly ) throws WTException
   {
      return MappedRegistry.get( propertyFileName, readPath, readPath, fileOnly );
   }
   
   /**
    * <PRE>
    *  Return a mapped registry or create and return a new instance.
    * </PRE>
    * @param propertyFileName
    * @param readPath
    * @param writePath (also used for the cache lookup)
    * @param fileOnly (if true reads will only read file contents)
    * @return
    * @throws WTException
    */
   public synchronized static MappedRegistry get( String propertyFileName, String readPath, String writePath, boolean fileOnly ) throws WTException
   {
      // The cache is looked up by file name plus write path only. A cached instance is returned as
      // is, and the readPath and fileOnly passed on this call are ignored.
      MappedRegistry mr = (MappedRegistry)MappedRegistry.allInstances.get( MappedRegistry.getKey(propertyFileName,writePath) );
      if ( mr == null )
      {
         mr = new MappedRegistry( propertyFileName, readPath, writePath );
         mr.fileOnly = fileOnly;
         // The instance is already cached before read() runs. If read() throws, it is dropped from
         // the cache again so that a later get() for the same key retries the read.
         try
         {
            mr.read();
         } catch ( WTException e )
         {
            allInstances.remove( MappedRegistry.getKey(propertyFileName,writePath) );
            throw e;
         }
      }
      return mr;
   }
   
   /**
    * <PRE>
    * Accessor for values associated with a key.
    * This will return the first value if there are multiple values.
    * 
    *    For multiple values, use values().
    * </PRE>
    * 
    * @param key
    * @return
    */
   public Object getValue( String key )
   {
      return registry.getFirstElement( key );
   }
   
   public Iterator keys()
   {
      return registry.keySet().iterator(); 
   }
   
   public static void main( String[] args )
   {
      String propertyFileName = "descendentRegistry.properties";
      if ( args.length > 0 )
      {
         propertyFileName = args[0];
      }
      
      try
      {
         UserMessage.send( " -- " + propertyFileName + " -- " );
         MappedRegistry mr = MappedRegistry.get( propertyFileName );
         Iterator it = mr.keys();
         String oldSlot = "";
         while ( it.hasNext() )
         {
            String theSlot = (String)it.next();
            // Keys are printed once each. The check only skips a key equal to the one printed just
            // before it.
            if ( ! theSlot.equals(oldSlot) )
            {
               oldSlot = theSlot;
               UserMessage.send( oldSlot + ":" );
               Iterator vals = mr.values( oldSlot );
               while ( vals.hasNext() )
               {
                  String val = (String)vals.next();
                  UserMessage.send( "   " + val );
               }
            }
         }
         
      } catch ( WTException e )
      {
      }
   }
   
   /**
    * Set a key/value pair, possibly as a multiple valued mapping.
    *
    * Keep in mind that this doesnt actually write the file contents
    * unless/until write() is called
    *
    * @param key
    * @param value
    */
   public void putPair( String key, String value ) 
   {
      Collection collection = (Collection)registry.get( key );
      // A pair that is already present is not added again, so each value appears at most once per
      // key when added through this method.
      if ( (collection == null) || ! collection.contains(value) )
      {
         registry.put( key, value );
         this.dirty = true;
      }
   }
   
   /**
    * <PRE>
    *  Read the registry.  No synchronization is provided (synch at get() time)
    *  
    *  The writePath directory is tried first, then the readPath directory, and if both
    *  fail the classpath is used (unless fileOnly is set).
    * </PRE>
    */
   protected void read() throws WTException
   {
      PropertiesMap pm = null;
      try
      {
         if ( writePath != null ) 
         {
            pm = readFile( writePath );
         }
         // The read path is tried only when the write-path file was missing and the two paths
         // differ, which avoids reading the same file twice.
         if ( (pm == null) && (readPath != null) && ! readPath.equals(writePath) )
         {
            pm = readFile( readPath );
         }
         
         // The classpath is the last resort and is skipped when fileOnly is set. A missing file
         // with no classpath copy leaves an empty registry.
         if ( (pm == null) && ! fileOnly )
         {
            pm = ClassPathRepository.getPropertiesMap( propertyFileName );
         }
      } catch (Exception e )
      {
         // Every failure while reading is wrapped in a WTException. This includes the
         // WTRuntimeException thrown by readFile for an unreadable file.
         throw new WTException( e );
      }
      
      if ( pm != null )
      {
         registry = pm;
         entriesRead = registry.size();
      } else
      {
         if ( TRACE ) System.out.println( "MappedRegistry not found for " + propertyFileName + ", creating" );
      }
      
   }
   
   protected PropertiesMap readFile( String prefix )
   {
      String filename = getQualifiedFileName( prefix );
      try
      {
         if ( (new File(filename)).exists() )
         {
            try ( FileReader fr = new FileReader(filename) )
            {
               try ( BufferedReader br = new BufferedReader( fr ) )
               {
                  // The file is loaded into the existing registry and that same map is returned,
                  // so read() assigns the registry to itself. Entries already in memory are kept,
                  // and loaded pairs are added to them.
                  registry.load( br );
               }
            }
            return registry;
         } else
         {
            if ( TRACE ) System.out.println( "MappedRegistry not found for " + filename );
            return null;
         }
      } catch ( java.io.IOException e )
      {
         System.out.println( "MappedRegistry not readable for " + filename );
         Object[] arguments = { filename };
         throw new WTRuntimeException( e, RESOURCE, "9", arguments );
      }
   }
   
   public Object removeKeys(String key)
   {
	   // The dirty flag is set only when the key had values. Removing an absent key leaves the
	   // file untouched on write().
	   if(count(key) > 0)
	   {
		   dirty = true;
	   }
	   
	   return registry.remove(key);
   }
   
   
   
   public void removePair( String key, String value )
   {
   		// Every copy of the pair is removed, including duplicates that came from a loaded file.
   		while ( registry.containsValue(key,value) )
   		{
   			registry.removeValue( key, value );
			dirty = true;
   		}
   }
   
   
   /**
    * <PRE>
    * This essentially processes an inverse search for keys associated to the
    * value, activating removePair() for each of them.
    * 
    * KLUGE: This runs into concurrent modification exceptions,
    *        apparently without a clean resolution.  The kluge is just to 
    *        retry, which permits forward progress without excessive CPU.
    * </PRE>
    * @param value
    * @return int (number of keys having this value)
    */
   public int removeValues( String value )
   {
      int count = 0;
      try
      {
         Iterator it = registry.keySet().iterator();
         while ( it.hasNext() )
         {
            String theKey = (String)it.next();
            if ( registry.containsValue(theKey,value) )
            {
               count ++;
               removePair( theKey, value );
            }
         }
      } catch ( ConcurrentModificationException e )
      {
         // When the key set changes during the scan, the whole scan starts again. The count from
         // the retry is added to what was already counted, and pairs that were removed stay
         // removed.
         count += removeValues( value );
      }
      return count;
   }
   
   /**
    * NOTE: to take effect this needs to be set before the next write
    * @param description
    */
   public void setDescription( String description )
   {
      this.description = description;
   }
   
   
   /**
    * <PRE>
    * Return prefix-qualified file name
    * 
    * </PRE>
    */
   public String toString()
   {
      return this.getQualifiedFileName();
   }
   
   /**
    * <PRE>
    * return a qualified filename, using the (output) write path as prefix.
    * 
    * </PRE>
    * @return
    */
   public String getQualifiedFileName()
   {
	   return this.getQualifiedFileName(writePath);
   }
	/**
	 * Return a qualified filename, using a given directoryPath as prefix (null
	 * if not qualifying the name).
	 * 
	 * @param directoryPath
	 * @return
	 */
	public String getQualifiedFileName(String directoryPath) {
		if (directoryPath == null) {
			// With no directory the bare file name is returned. It is then resolved against the
			// working directory, or looked up on the classpath when reading.
			return propertyFileName;
		}
		else return directoryPath + File.separatorChar + propertyFileName;
	}
   
   
   /**
    * <PRE>
    * Merge this with the mapped registry mr, with updates applied to this instance,
    * in memory (no output).
    * 
    * </PRE>
    * @param mr
    */
   public void union( MappedRegistry mr )
   {
      Iterator itA = mr.keys();
      while ( itA.hasNext() )
      {
         String key = (String)itA.next();
         Iterator itV = mr.values( key );
         while ( itV.hasNext() )
         {
            String value = (String)itV.next();
            this.putPair( key, value );
         }
      }
   }
   
   
   
   /**
    * <PRE>
    * Produce a list of pairs from mr that are not present in this, written
    * under includeFilePrefix.  Also produce a list of pairs from this that are
    * not present in mr, written under removeFilePrefix.
    * 
    *  This writes to 2 different delta files.
    * 
    * </PRE>
    * @param mr
    */
   public void difference( MappedRegistry mr, String includeFilePrefix, String removeFilePrefix )
   {
      MappedRegistry add = additions( mr, includeFilePrefix );
      MappedRegistry removes = removals( mr, removeFilePrefix );
      
      // The two deltas are written only when non-empty, because a registry with no pairs is never
      // marked dirty.
      add.write();
      removes.write();

   }
   
   
   /**
    * <PRE>
    * This returns a registry with the elements of mr not present in [this].
    * If the prefix is specified it is used as the write path, otherwise a
    * directory under the mr write path is used.
    * 
    * </PRE>
    * @param mr
    * @param prefix (output location, or null for default)
    * @return MappedRegistry
    */
   public MappedRegistry additions( MappedRegistry mr, String prefix )
   {
      
      if ( WTStringUtilities.isEmpty(prefix) )
      {
         // The default output directory is under the other registry's write path. A null write
         // path there gives a directory name starting with "null".
         prefix = mr.writePath + File.separator + "adds";   //  default
      }
      // The new registry caches itself under its own file name and output directory, replacing any
      // instance already cached there.
      MappedRegistry distinct = new MappedRegistry( propertyFileName, prefix );
      
      Iterator itA = mr.keys();
      while ( itA.hasNext() )
      {
         String key = (String)itA.next();
         Iterator itV = mr.values( key );
         while ( itV.hasNext() )
         {
            String value = (String)itV.next();
            if ( ! registry.containsValue(key,value) )
            {
               distinct.putPair( key, value );
            }
         }
      }
      return distinct;
   }
   

   /**
    * <PRE>
    * This returns a registry with elements of [this]
    * NOT present in specified registry.
    * 
    * </PRE>
    * @param mr
    * @param prefix (null unless files need to be written to non-default locations)
    * @return MappedRegistry
    */
   public MappedRegistry removals( MappedRegistry mr, String prefix )
   {
      if ( WTStringUtilities.isEmpty(prefix) )
      {
         // The default output directory is under the other registry's write path, as in
         // additions().
         prefix = mr.writePath + File.separator + "removes";
      }
      MappedRegistry distinct = new MappedRegistry( propertyFileName, prefix );
      
      Iterator itA = this.keys();
      while ( itA.hasNext() )
      {
         String key = (String)itA.next();
         Iterator itV = this.values( key );
         while ( itV.hasNext() )
         {
            String value = (String)itV.next();
            if ( ! mr.containsValue(key,value) )
            {
               distinct.putPair( key, value );
            }
         }
      }
      return distinct;
   }
   
   
   /**
    * <PRE>
    * This removes from this all elements found in mapped registry mr.
    * 
    * </PRE>
    * @param mr
    */
   public void remove( MappedRegistry mr )
   {
      Iterator itA = mr.keys();
      while ( itA.hasNext() )
      {
         String key = (String)itA.next();
         Iterator itV = mr.values( key );
         while ( itV.hasNext() )
         {
            String value = (String)itV.next();
            this.removePair( key, value );
         }
      }
   }
   
   
   public synchronized void write()
   {
      // Nothing is written unless putPair, removePair or removeKeys changed the contents. An
      // unchanged registry therefore never creates its file.
      if ( dirty )
      {
         String fileName = getQualifiedFileName();
         // A registry with no write path is only reported, not written. The dirty flag stays set,
         // so a later write() reports it again.
         if ( WTStringUtilities.isEmpty(writePath) )
         {
            System.out.println( "MappedRegistry.write() for " + fileName + " can't write without write file path for " + registry.size() + " entries, originally read " + entriesRead );
            return;
         }
         OutputFile f = OutputFile.get( fileName );
         f.setWriteMode( WriteMode.OVERWRITE );
         if ( f.open() )
         {
            registry.save( f.getWriter(), description );
            // The dirty flag is cleared only after save succeeds. An exception from save leaves
            // the registry marked as changed.
            dirty = false;
            f.close();
            // A failure to record the file in the bill of materials is only reported. The
            // properties file has already been written by then.
            try { BomGenerator.addEntry( "MappedRegistry", fileName ); } catch (java.io.IOException e) { UserMessage.send( "IOException updating BOM with " + fileName ); System.err.println( "IOException updating BOM with " + fileName );}
         } else
         {
            UserMessage.send( "Unable to open " + fileName );
            // A file that cannot be opened throws an exception, while a missing write path (above)
            // only returns.
            throw new WTRuntimeException( RESOURCE, "11", null );
         }
      }
   }
}
