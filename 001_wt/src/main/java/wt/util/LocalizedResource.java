package wt.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Resolves a resource name to its most specific localized variant found through
 * WTContext.getResourceAsStream. Search results are kept in a static cache shared by all
 * instances.
 */
public class LocalizedResource
{
   private static final String RESOURCE = "wt.util.utilResource";
   private static boolean debug = false;
   /**
    * Maps every candidate name tried, for example "wt/foo_fr_CA.properties", to a CacheEntry.
    * Misses are cached too, so a resource added later is not found under a name already searched.
    */
   private static Hashtable cacheList = new Hashtable();

  /**
   * The Locale of the given Resource.<BR>
   * @value
   */
   private Locale loc = null;
  /**
   * The list of alternate extensions for finding a resource.<BR>
   * @value
   */
   private String[] altExtensions = null;
  /**
   * The given name of the resource.<BR>
   * @value
   */
   private String givenName = null;
  /**
   * The found name of the resource.<BR>
   * @value
   */
   private String foundName = null;
  /**
   * The inuptStream found.<BR>
   * @value
   */
   private InputStream inputStream = null;

   // Logger
   private static final Logger logger = LogR.getLogger(LocalizedResource.class.getName());

  /**
   * Constructs an instance of the LocalizedResource class using the given name.
   * @param givenName the name of the resource
   **/
   public LocalizedResource( String givenName )
   {
      this.givenName = givenName;
   }

  /**
   * Constructs an instance of the LocalizedResource class using the given name
   * and an extension as an alternative name.
   * @param givenName the name of the resource
   * @param extension  an alternative name
   **/
   public LocalizedResource( String givenName, String extension )
   {
      this( givenName, new String[] { extension } );
   }

  /**
   * Constructs an instance of the LocalizedResource class using the given name
   * and alternative names.
   * @param givenName the name of the resource
   * @param altExt  a list of alternative names
   **/
   public LocalizedResource( String givenName, String[] altExt )
   {
      altExtensions = altExt;
      this.givenName = givenName;
   }

  /**
   * Returns the locale.
   * @return the locale
   **/
   public Locale getLocale()
   {
      return loc;
   }

  /**
   * Returns the found name of the resource.
   * @return the found name of the resource
   **/
   public String getResourceName()
   {
      return foundName;
   }

  /**
   * Sets the locale.
   * @param l the locale to set
   **/
   public void setLocale( Locale l )
   {
      loc = l;
   }

  /**
   * Returns the given resource name specialized for the given context's locale.
   * @param context the context for finding the current locale
   * @param resourceName  the name of a resource to specialize
   **/
   public static String getLocalizedResourceName( WTContext context, String resourceName )
   {
      if ( context != null ) {
         return getLocalizedResourceName( context.getLocale(), resourceName );
      } else {
         return resourceName;
      }
   }

  /**
   * Returns the given resource name specialized for the given locale.
   * @param loc the locale for specializing the resource name
   * @param resourceName  the name of a resource to specialize
   **/
   public static String getLocalizedResourceName( Locale loc, String resourceName )
   {
      LocalizedResource lr = new LocalizedResource( resourceName );
      try {
         lr.init( loc );
         // Returns resourceName unchanged when no variant exists.
         return lr.foundName;
      } catch ( WTException e )  {
         return resourceName;
      }

   }

  /**
   * Controls whether this class should print debugging messages.
   * @param b if true enable debugging messages
   **/
   public static void setDebug( boolean b )
   {
      debug = b;
      if (debug && logger.isDebugEnabled()) {
            logger.setLevel( Level.DEBUG );
      }

   }

  /**
   * Resolve the resource name, given, using the given locale.
   * @param loc the locale for specializing the resource name
   * @exception WTException if the given name can not be found
   **/
   protected void init(Locale loc)
   throws WTException
   {
      // Searches with loc first, then with the context locale.
      findResource( givenName, altExtensions, loc );
      if ( foundName == null ) {
         Object[] errorArgs = { givenName };
         throw new WTException( RESOURCE, "0", errorArgs );
      }

   }

  /**
   * Resolve the resource name, given, using the context's locale.
   * @exception WTException if the given name can not be found
   **/
   protected void init()
   throws WTException
   {
      init( WTContext.getContext().getLocale() );
   }

  /**
   * Resolve the resource name, given, using a list of locales,
   * @param locales a vector of locales to consider
   * @exception WTException if the given name can not be found
   **/
   public void init( Vector locales )
   throws WTException
   {
      findResource( givenName, altExtensions, locales );
      if ( foundName == null ) {
         Object[] errorArgs = { givenName };
         throw new WTException( RESOURCE, "0", errorArgs );
      }

   }

  /**
   * Return an open InputStream for the given resource name
   * (after init() is called).
   * @return an InputStream for the resource
   * @exception WTException if the given name can not be opened
   **/
   protected InputStream getInputStream()
   throws WTException
   {
       if (inputStream == null) {
         // On a cache hit the search opens no stream, so the resource is opened here by its found
         // name. A stream opened by the search itself is returned as is.
         getResource( foundName );
       }
       return inputStream;

   }

  /**
    * Close any open InputStream which may have been connect to the resource
    * name.
    **/
   protected void closeInputStream()
   {
      if (inputStream != null)
          try {
              inputStream.close();
          }
          catch (IOException e) {
              // ignore errors, nothing we can do about it
          }
          finally {
              // The field is cleared even when close fails, so a later call reopens the resource.
              inputStream = null;
          }
   }
   
  /**
  * Return an open InputStream for the given resource name
  * @param loc the locale for specializing the resource name
  * @return an InputStream for the resource
  * @exception WTException if the given name can not be found
  **/
   public InputStream openResource(Locale loc)
   throws WTException
   {
      init( loc );
      return getInputStream();
   }

  /**
  * Return an open InputStream for the given resource name
  * @return an InputStream for the resource
  * @exception WTException if the given name can not be found
  **/
   public InputStream openResource()
   throws WTException
   {
      return openResource( WTContext.getContext().getLocale() );
   }

  /**
  * Return an open InputStream for the given resource name
  * @param locales a vector of locales to consider
  * @return an InputStream for the resource
  * @exception WTException if the given name can not be found
  **/
   public InputStream openResource( Vector locales )
   throws WTException
   {
      init( locales );
      return getInputStream();
   }

   private void findResource( String givenName, String[] altExtensions, Locale locale, boolean probe)
   throws WTException
   {
      // Locale.toString may append "_#" script or extension parts. The String overload cuts them
      // off.
      findResource( givenName, altExtensions, locale.toString(), probe );
   }

   private void findResource( String givenName, String[] altExtensions, Locale loc )
   throws WTException
   {
      // The requested locale may settle on the bare, unlocalized name. The context locale is tried
      // only when that search found nothing, and there a bare match is rejected.
      findResource( givenName, altExtensions, loc, true );
      if ( foundName == null ) {
         findResource( givenName, altExtensions, WTContext.getContext().getLocale(), false );
      }
   }

   /**
    * Elements are locale strings such as "fr_CA", tried in order. Only the last one may settle on
    * the bare name, so each earlier locale must match a localized name. An empty vector searches
    * the bare name alone.
    */
   private void findResource( String givenName, String[] altExtensions, Vector locales )
   throws WTException
   {
      int i = 0;
      int size = locales.size();

      if ( size > 0 ) {
         while ( (foundName == null) && (i < size) ) {
            findResource( givenName, altExtensions, (String)locales.elementAt( i ), ++i == size );
         }
      } else {
         findResource( givenName, altExtensions, (String)null, true );
      }
   }

   /**
    * For givenName "wt/foo.properties" and loc "fr_CA" the names tried are
    * "wt/foo_fr_CA.properties", then "wt/foo_fr_CA" plus each alternate extension, then
    * "wt/foo_fr.properties" and its alternates, then "wt/foo.properties" and its alternates. The
    * search stops at the first opened stream or cache hit.
    */
   private void findResource( String givenName, String[] altExtensions, String loc, boolean probe )
   throws WTException
   {
      Vector nlist = null;
      String suffix = "";
      String postfix = "";
      CacheEntry centry = null;
      int i = 0;
      int j = 0;

      if ( loc != null ) {
         suffix = loc.trim();

         // trim off the '#' extensions
         if ( (i = suffix.indexOf("_#")) >= 0 ) {
            suffix = suffix.substring(0,i);
         }
         if ( "_".equals( suffix ) ) {
            suffix = "";
         } else if ( (suffix.length() > 0) && !suffix.startsWith("_") ) {
            suffix = "_" + suffix;
         }
      }

      // Splits at the first '.'. A name whose first '.' is its first character is not split.
      if ( (i = givenName.indexOf('.')) > 0 ) {
         postfix = givenName.substring(i);
         givenName = givenName.substring(0,i);
      }

      inputStream = null;

      search:
      do {
         String cname = givenName + suffix + postfix;

         if ( (centry = (CacheEntry)cacheList.get( cname )) != null ) {
            if (logger.isDebugEnabled()) {
                logger.debug("Found " + cname + " in cache as " + centry.foundName + ", base = " + centry.base);
            }
            break;
         } else {
            if ( nlist == null ) {
               nlist = new Vector();
            }
            nlist.addElement( cname );

            // j < 0 only once the suffix is empty, that is, for the bare name. "_fr" still gives
            // 0.
            j = suffix.lastIndexOf('_');

            if (logger.isDebugEnabled()) {
                logger.debug("Searching for: " + cname);
            }
            getResource( cname );
            if ( inputStream != null ) {
               centry = new CacheEntry( cname, (j < 0) );
               break;
            }

            if ( altExtensions != null ) {
               for ( int l = 0; l < altExtensions.length; l++ ) {
                  // Alternate extensions replace the postfix rather than follow it.
                  cname = givenName + suffix + altExtensions[l];

                  nlist.addElement( cname );

                  if (logger.isDebugEnabled()) {
                    logger.debug("Searching for: " + cname);
                  }

                  getResource( cname );
                  if ( inputStream != null ) {
                     centry = new CacheEntry( cname, (j < 0) );
                     break search;
                  }
               }
            }

            if ( j < 0 ) {
               break;
            }

            suffix = suffix.substring( 0, j );
         }
      } while ( true );

      // All names tried share one entry, so the next lookup of any of them resolves without
      // opening streams.
      if ( nlist != null ) {
         for ( i = 0; i < nlist.size(); i++ ) {
            if ( centry == null ) {
               // When nothing is found, the loop has run down to the bare name, so base is true.
               centry = new CacheEntry( null, (j < 0) );
            }

            cacheList.put( nlist.elementAt(i), centry );

            if (logger.isDebugEnabled()) {
                logger.debug("Adding " + nlist.elementAt(i) + " to cache as " + centry.foundName + ", base = " + centry.base);
            }
         }
      }

      // The entry is non-null here: either a cache hit occurred or at least one name was tried. A
      // non-probe search rejects a bare-name match and closes the stream opened for it.
      if ( centry.base && !probe ) {
         foundName = null;
         closeInputStream();
      } else {
         foundName = centry.foundName;
         if ( foundName != null ) {
            // Sets loc only if no locale was set on this instance yet.
            setLocale( foundName );
            if (logger.isDebugEnabled()) {
                logger.debug("Found locale = " + this.loc);
            }
         }
      }
   }

   private void getResource( String cname )
   throws WTException
   {
      try {
         inputStream = WTContext.getContext().getResourceAsStream( cname );
      } catch ( Exception e ) {
         throw new WTException( e );
      }

   }

   /**
    * Derives a locale from the trailing two-character "_" parts of a found name.
    * "wt/foo_fr_CA.properties" reduces to "fr_CA" and gives Locale("fr", "CA", ""). A name with no
    * '_' gives the empty locale.
    */
   private void setLocale( String cname )
   {
      if ( loc != null ) return;

      String lang = "";
      String count = "";
      String var = "";

      int j = cname.indexOf('_');

      if ( j < 0 ) {
         loc = new Locale( lang, count, var );
         return;
      }

      cname = cname.substring( j+1 );

      j = cname.lastIndexOf('_');
      int k = cname.indexOf('.');

      if ( (j < 0) && (k >= 0) ) {
         cname = cname.substring( 0, k );
      } else {
         // Strips dotted extensions that lie after the last '_'.
         while ( (cname.lastIndexOf('.') > j) && (j >= 0) ) {
            cname = cname.substring( 0, cname.lastIndexOf('.') );
         }
      }

      StringTokenizer tok = new StringTokenizer( cname, "_" );
      int i = 0;
      String[] arr = new String[ tok.countTokens() ];
      while ( tok.hasMoreTokens() ) {
         arr[i++] = tok.nextToken();
      }

      if ( arr.length > 0 ) {
         i = 0;
         // Counts trailing two-character tokens, at most three. A longer token stops the count.
         for ( int l = arr.length-1; (l >= 0) && (arr[l].length() == 2) && (++i < 3); l-- );
         if ( i > 0 ) {
            lang = arr[arr.length - i];
            if ( i > 1 ) {
               count = arr[arr.length - i + 1];
               if ( i > 2 ) {
                  var = arr[arr.length - i + 2];
               }
            }
         }
      }

      loc = new Locale( lang, count, var );

   }

   static class CacheEntry
   {
      /**
       * Null when no variant was found.
       */
      String foundName;
      /**
       * True when the result came from the bare, unlocalized name.
       */
      boolean base;

      CacheEntry( String name, boolean base )
      {
         this.foundName = name;
         this.base = base;

      }
   }
}
