package wt.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Locale helpers: encoding lookup from WT properties, UTF-8 byte order mark detection, and
 * conversion between Locale objects and underscore-separated strings such as "en_US".
 */
public class LocaleUtilities
{

    public static final String LOCALE_CHARSET_PROPERTY = "wt.locale.encoding";

    private static ConcurrentHashMap<Locale, String> cacheMap = new ConcurrentHashMap<>();

    /**
     * Caches property lookups keyed by "propName.localeName" as given. Only found encodings are
     * stored, so a miss reads the properties again on every call.
     */
    private static Hashtable cvEncodings = new Hashtable();
    private static Locale[] supportedLocales;
    // UTF-8 byte order mark
    private static final byte UTF8_BOM[] = {-17, -69, -65};
    
    /**
    * Determine if a file has a UTF-8 byte order mark
    * @param filename  the name of the file to check
    * @return true if the file has a UTF-8 byte order mark, otherwise false
    */
    public static boolean hasUTF8ByteOrderMark( String filename ) throws IOException
    {
        try ( FileInputStream fis = new FileInputStream(new File(filename)) )
        {
            byte[] first_three = new byte[UTF8_BOM.length];
            // A file shorter than three bytes gives false.
            if ( fis.read(first_three, 0, UTF8_BOM.length) == UTF8_BOM.length )
                return( first_three[0] == UTF8_BOM[0] &&
                        first_three[1] == UTF8_BOM[1] &&
                        first_three[2] == UTF8_BOM[2] );
            else
                return( false );
        }
    }

    public static String getEncoding( Locale locale, String infile ) throws IOException
    {
        return( getEncoding( LOCALE_CHARSET_PROPERTY, locale, infile ) );
    }

    /**
    * Look up encoding and check for UTF-8 byte order mark
    * @param propName  name of the property for locating appropriate charset/encoding.
    * @param locale  locale for locating the encoding.
    * @param infile  input file name;  used to determine if it starts with
    *                a UTF-8 byte order mark.
    */
    public static String getEncoding( String propName, Locale locale, String infile ) throws IOException
    {
        return( getEncoding( propName,
                locale == null ? null : toString( locale ), infile ) );
    }

    public static String getEncoding( String propName, String localeName, String infile ) throws IOException
    {
        String encoding = getEncoding( propName, localeName );
        // The file is opened only when the configured encoding is not already UTF-8 in one of
        // these spellings. On that path a byte order mark overrides the configured encoding, and a
        // missing file throws IOException.
        if ( encoding.equals("UTF8") ||
             encoding.equals("UTF-8") ||
             encoding.equals("UTF_8") ||
             !hasUTF8ByteOrderMark( infile ) )
            return( encoding );
        else
            return( "UTF-8" );
    }


    public static String getDefaultEncoding()
    {

        return getEncoding("");
    }

    public static String getEncoding( String localeName )
    {
        return( getEncoding( LOCALE_CHARSET_PROPERTY, localeName ) );
    }

    public static String getEncoding( String propName, String localeName )
    {
        // Never returns null: with no matching property, UTF-8 is used.
        String encoding = getEncodingNoDefault( propName, localeName );
        if ( encoding == null ) {
            encoding = "UTF-8";
        }

        return( encoding );
    }


    /**
     * For propName "p" and localeName "en_US_x" the lookup order is "p.en_US_x", "p.en_us_x",
     * "p.en_US", "p.en_us", "p.en", then bare "p". The result is cached under "p.en_US_x", the
     * name as given. Returns null when nothing matches.
     */
    public static String getEncodingNoDefault( String propName, String localeName )
    {
        String encoding = null;
        if ( localeName == null ) {
            localeName = "";
        }

        String encodingProp =  propName + ".";
        String lookupName = encodingProp + localeName;


        if ( cvEncodings.containsKey( lookupName ) )
            return (String) cvEncodings.get( lookupName );

        try {
            WTProperties props = WTProperties.getLocalProperties();
            if ( (localeName != null) && (localeName.length() > 0) ) {
                int idx;
                do {
                    encoding = props.getProperty( encodingProp + localeName );
                    if ( encoding == null ) {
                        encoding = props.getProperty( encodingProp + localeName.toLowerCase() );
                    }
                    // Drops the last "_" segment. The loop ends at the first hit or when no "_"
                    // remains.
                    if ( (encoding == null) && ((idx = localeName.lastIndexOf('_')) >= 0) ) {
                        localeName = localeName.substring( 0, idx );
                    } else {
                        break;
                    }
                } while ( true );
            }
            if ( encoding == null ) {
                encoding = props.getProperty( propName );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        if ( encoding != null ) {
            cvEncodings.put( lookupName, encoding );
        }

        return( encoding );

    }

     public static String getEncoding( String propName, Locale locale )
      {
        return( getEncoding( propName, locale == null ? null : toString( locale ) ) );
      }

      public static String getEncoding( Locale locale )
      {
        return( getEncoding( LOCALE_CHARSET_PROPERTY, locale ) );
      }

    public static Locale[] getSupportedLocales() {
        // Built once from "wt.locale.set" on the first call, so later changes to that property are
        // not seen. An empty property gives an empty array.
        if ( supportedLocales == null ) {
            supportedLocales = makeLocales( System.getProperty("wt.locale.set", ""), "," );
        }
        return supportedLocales;
    }

    /**
     * Returns null when startIdx is past the end. A token containing "_" is parsed whole.
     * Otherwise up to three tokens from startIdx become language, country and variant.
     */
    public static Locale makeLocale(String[] tokens, int startIdx) {
        if(tokens.length <= startIdx)
        {
            return null;
        }
        if(tokens[startIdx].indexOf('_') >= 0)
        {
            return makeLocale(tokens[startIdx]);
        }
        String language = tokens[startIdx];
        String country = "";
        String variant = "";
        if(tokens.length > startIdx + 1)
        {
            country = tokens[startIdx + 1];
            if(tokens.length > startIdx + 2)
            {
                variant = tokens[startIdx + 2];
            }
        }
        return new Locale(language, country, variant);
    }

  /**
   * Makes an instance of Locale from a specified locale string.
   * @param locale the locale string to make an instance of Locale from.
   * @return a locale created from the specified string.
   **/
  public static Locale makeLocale ( String locale )
  {
    // "en_US" becomes the tag "en-US".
    return ( locale == null ? null : Locale.forLanguageTag(locale.replace("_", "-")) );
  }


  /**
   * Creates an array of locales.
   * @param locales locales to use
   * @param sep_chars characters to use as locale separators
   **/
  public static Locale[] makeLocales ( String locales, String sep_chars )
  {
    if ( locales.length() > 0 )
    {
      // Each character of sep_chars is a separator and empty tokens are skipped, so "en,,fr" gives
      // two locales.
      StringTokenizer st =
        new StringTokenizer( locales, sep_chars );
      Locale[] localesArray = new Locale[ st.countTokens() ];
      for ( int i = 0; st.hasMoreTokens(); i++ )
      {
        localesArray[i] = makeLocale( st.nextToken() );
      }
      return localesArray;
    }
    else
    {
      return new Locale[0];
    }
  }

  /**
   * Returns a descriptive string for an array of locales.  This string is
   * suitable for use with LocaleUtilities.makeLocales().
   * @param locales array of locales for which the descriptive string is needed.
   * @return a descriptive string for the given array of locales.
   **/
  public static String toString ( Locale[] locales )
  {
    StringBuffer buffer = new StringBuffer ();

    if (locales != null)
    {
      for (int i = 0; i < locales.length; i++)
      {
        // A comma is added only once something has been written, so leading entries that give ""
        // leave no leading comma.
        if (buffer.length () > 0)
          buffer.append (",");

        String strLocaleWithUnderscoreSep = toString( locales[i] );
        buffer.append (strLocaleWithUnderscoreSep);
      }
    }

    return (buffer.toString ());
  }


  /**
   * Returns a descriptive string for a locale.  This string is
   * suitable for use with LocaleUtilities.makeLocale().
   * @param locale locale for which the descriptive string is needed.
   * @return a descriptive string for the given locale.
   **/
  public static String toString ( Locale locale )
  {
    if ( locale == null )
    {
      return null;
    }
    else if ( locale.getLanguage().trim().isEmpty() )
    {
      return "";
    }
    else
    {
        return getLocaleWithUnderscoreSep(locale);
    }
  }

  private static String getLocaleWithUnderscoreSep( Locale locale )
  {
      // Two threads may both compute the value. The second put overwrites it with an equal string.
      if(cacheMap.containsKey(locale)){
          return cacheMap.get(locale);
      }
      
      // Locale("en", "US") gives "en-US", which is stored as "en_US".
      String localeLanguageTag = locale.toLanguageTag();
        localeLanguageTag = localeLanguageTag.replace("-", "_");
        cacheMap.put(locale, localeLanguageTag);
        return localeLanguageTag;
  }

}
