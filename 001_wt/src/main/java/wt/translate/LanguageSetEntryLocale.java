package wt.translate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTProperties;

/*
 * This class constructs BCP 47 compliant language subtag structure
 *
 *
 * This will process and map given locale to canonical language tag:
 * 
 * Map subtag<language> = ISO-639-1(alpha2) code derived from given locale
 * Map subtag<region>   = ISO-3166-1(alpha2) code derived from given locale
 *
 */

final class LanguageSetEntryLocale {
  static final String CLASS_NAME = LanguageSetEntryLocale.class.getName();
  private static final Logger LOG = LogR.getLogger(CLASS_NAME);

  /*Deprecated languages code supported in Locale*/
  static final Map<String, String> DEPRECATED_LANGCODE_MAP;
  
  /*Map of ISO-639 alpha-3 codes to ISO-639-1 alpha-2 codes */
  static final Map<String,String> LANGCODE_ALPHA3_ALPHA2_MAP;
  
  /*List of UN M49 non ISO valid regions */
  static final List<String>MN49_GRAC_LIST;
  
  static final CountryCodes COUNTRYCODES;
  
  private static String FILE_PATH = null;
  
  private final static String COUNTRYCODES_MAPPING_FILE;
  private final static String LANGCODE_ALPHA3_ALPHA2_MAPPING_FILE;
  private final static String MN49_GRAC_LIST_FILE ;
  
  static {
    HashMap<String,String> aMap = new HashMap<String,String>();
    aMap.put( "iw","he");
    aMap.put( "in","id");
    aMap.put( "ji","yi");
    aMap.put( "jw","jv");
    aMap.put( "mo","ro");
    DEPRECATED_LANGCODE_MAP = Collections.unmodifiableMap(aMap);
  }
  
  static {
    // Paths are built from wt.codebase.location under wt/translate; if reading the server
    // properties fails the class cannot initialize, and every later use raises
    // NoClassDefFoundError.
    try {
      WTProperties serverProperties = WTProperties.getServerProperties();
      FILE_PATH = serverProperties.getProperty("wt.codebase.location") + File.separator + "wt" + File.separator + "translate" + File.separator;
      COUNTRYCODES_MAPPING_FILE= FILE_PATH+"CountryCodes.csv";
      LANGCODE_ALPHA3_ALPHA2_MAPPING_FILE= FILE_PATH+"LanguageCodes.csv";
      MN49_GRAC_LIST_FILE = FILE_PATH + "MN49List.csv";
    } catch (IOException e) {
      LOG.error("Exception while reading filel paths",e);
      throw new ExceptionInInitializerError(e);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("FILE_PATH "+FILE_PATH);
      LOG.debug("COUNTRYCODES_MAPPING_FILE "+COUNTRYCODES_MAPPING_FILE);
      LOG.debug("LANGCODE_ALPHA3_ALPHA2_MAPPING_FILE "+LANGCODE_ALPHA3_ALPHA2_MAPPING_FILE);
      LOG.debug("MN49_GRAC_LIST_FILE "+MN49_GRAC_LIST_FILE);
    }
    // Each CSV file is read once at class load; a missing or unreadable file fails class
    // initialization instead of leaving an empty table.
    MN49_GRAC_LIST = Collections.unmodifiableList(populateMN49());
    if (LOG.isDebugEnabled()) {
      LOG.debug("MN49_GRAC_LIST "+MN49_GRAC_LIST);
    }
    LANGCODE_ALPHA3_ALPHA2_MAP =  Collections.unmodifiableMap(populateLangCodeMap());
    if (LOG.isDebugEnabled()) {
      LOG.debug("LANGCODE_ALPHA3_ALPHA2_MAP "+LANGCODE_ALPHA3_ALPHA2_MAP);
    }
    CountryCodes countryCodes = populateCountryCodes();
    // The copy constructor wraps the lists as unmodifiable, so the shared COUNTRYCODES cannot be
    // changed after loading.
    COUNTRYCODES = new CountryCodes(countryCodes);
    if (LOG.isDebugEnabled()) {
      LOG.debug("COUNTRYCODES "+COUNTRYCODES);
    }
    
  }
   
  /**
   * Only checks that the text parses as an int, so "-12" and "+12" also count as numeric.
   */
  private static boolean isInteger(String value) {
    try {
        Integer.parseInt(value);
        return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * This method returns canonical language tag corresponding to the given internal name.
   * 
   * @param iName
   *          internal name, optionally followed by a three-letter region subtag
   * @return canonical language tag, or {@code null} if the language cannot be resolved
   */
  static String convertToCanonicalLanguageTag(String iName)  {
    /* The incoming iName can be a Language-Country combination.
     * When the second subtag has three non-numeric characters it is taken as
     * the country, and only the language part is sent to Locale.
     */
    String _locale = iName;
    String substr = null;
    if (null != iName) {
        // Only the second subtag is inspected; "de-DEU" becomes language "de" with region "DEU",
        // but "de-001" stays whole because a numeric subtag is left for Locale to parse.
        String[] result = iName.split("-");
        if (result.length > 1) {
          String _substr = result[1].trim();
          if ((_substr.length() == 3) && (!isInteger(_substr))) {
            substr = _substr;
            _locale = result[0].trim();
          } 
        }
    }
    
    Locale locale = Locale.forLanguageTag(_locale);

    
    // Locale.forLanguageTag does not return null; an unparsable tag gives a locale with an empty
    // language, which the checks below reject.
    if (locale == null)
      return null;

    if (Locale.ROOT.equals(locale))
      return null;
    
    String language = locale.getLanguage();
    if (language == null || language.trim().length() == 0)
      return null;

    language = language.toLowerCase();
    /* if the language code is not resolvable 
     * try the ISO 639 alpha-3 code of the locale */
    String lang_l = null;
    
    // The language must be a key or a value in the language-code map; otherwise the ISO3 form of
    // the locale is tried before giving up with null.
    lang_l = resolveLangCode(language);
    
    if (lang_l == null) {
      try {
        /* getISO3Language may throw a MissingResourceException */
        lang_l = resolveLangCode(locale.getISO3Language());
      } catch (MissingResourceException e) {
        if (LOG.isDebugEnabled()) {
          LOG.error("Issue in getting ISO3Language for " + locale, e);
        }
      }
    }
    if (lang_l == null)
      return null;
    
    language = lang_l;
    String country = locale.getCountry();
    if (country == null || country.trim().length() == 0) {
      // A region parsed by Locale wins; the three-letter subtag split off earlier is used only
      // when Locale found none.
      country = substr; // use the three-letter region subtag parsed above
    }
    if (country == null || country.trim().length() == 0) {
      return (new Locale.Builder().setLanguage(language).build()).toLanguageTag();
    }

    country = country.toUpperCase();

    // User-defined codes such as "XA" or "950" skip all table checks and are passed to setRegion
    // as they are.
    if (!isUserDefinedCountryCode(country)) {
      /* UN M49 regions are kept as they are */
      if (MN49_GRAC_LIST.contains(country)) {
          // keep the country code as is
      } else {
        boolean valid = false;
        if (COUNTRYCODES.isValidNumeric(country)) {
          // Numeric and alpha-3 codes are folded to alpha-2, so "DEU" or "276" both give "de-DE"
          // when the CSV holds that row.
          country = COUNTRYCODES.getNumeric2Alpha2(country);
          valid = true;
        } else if (COUNTRYCODES.isValidAlpha3(country)) {
          country = COUNTRYCODES.getAlpha32Alpha2(country);
          valid = true;
        } else if (COUNTRYCODES.isValidAlpha2(country)) {
          valid = true;
        }

        if (!valid) {
          /* The country is neither a known ISO 3166 code
           * nor user defined nor UN M49, so return the language only
           */
          return (new Locale.Builder().setLanguage(language).build()).toLanguageTag();
        }
      }
    }

    return (new Locale.Builder().setLanguage(language).setRegion(country)).build().toLanguageTag();
  }
  
  /**
   * Returns the mapped alpha-2 code for a known alpha-3 key, the input itself when it is a known
   * alpha-2 value or a key mapped to null, and null otherwise.
   */
  private static String resolveLangCode(String iso639_2_ThreeCode) {
    String lang_l = iso639_2_ThreeCode;
    if (LANGCODE_ALPHA3_ALPHA2_MAP.containsKey(iso639_2_ThreeCode)) {
      
      String plainlangcode = LANGCODE_ALPHA3_ALPHA2_MAP.get(iso639_2_ThreeCode);
      
      plainlangcode = plainlangcode != null ? plainlangcode : iso639_2_ThreeCode;
      
      lang_l = plainlangcode;
      
    } else if (!LANGCODE_ALPHA3_ALPHA2_MAP.containsValue(iso639_2_ThreeCode)) {
      // Language code is neither a known alpha-2 nor alpha-3 code
      return null;
    }
    return lang_l; 
  }
  /* A Class to handle 
  ** (subset of) ISO 3166 1-alpha-2, 
  * ISO 3166 Alpha 3, and 
  * ISO 3166 Numeric */
  static class CountryCodes {
    List<String> alpha3;
    List<String> alpha2;
    List<String> numeric;
    
    CountryCodes() {
      
      this.alpha2 = new ArrayList<String>();
      this.alpha3 = new ArrayList<String>();
      this.numeric = new ArrayList<String>();
    }
    
    CountryCodes(CountryCodes cc) {
      this.alpha2 = Collections.unmodifiableList(cc.alpha2);
      this.alpha3 = Collections.unmodifiableList(cc.alpha3);
      this.numeric = Collections.unmodifiableList(cc.numeric);
    }
    
    /* Adds one a3-a2-n tuple */
    void add(String a3, String a2, String n){
      this.alpha3.add(a3);
      this.alpha2.add(a2);
      this.numeric.add(n);
    }
    
    String getNumeric2Alpha2(String numeric) {
      if (!this.numeric.contains(numeric))
        return null;
      int index = this.numeric.indexOf(numeric);
      return this.alpha2.get(index);
    }
    
    String getAlpha32Alpha2(String alpha3) {
      if (!this.alpha3.contains(alpha3))
        return null;
      int index = this.alpha3.indexOf(alpha3);
      return this.alpha2.get(index);
    }
    
    boolean isValidNumeric(String numeric) {
      return this.numeric.contains(numeric);
    }
    
    boolean isValidAlpha3(String a3) {
      return this.alpha3.contains(a3);
    }
    
    boolean isValidAlpha2(String a2) {
      return this.alpha2.contains(a2);
    }
    
    @Override
    public String toString() {
      StringBuilder bld = new StringBuilder();
      int size = this.alpha2.size();
      for (int iLoop = 0; iLoop < size; iLoop++) {
        bld.append(this.alpha2.get(iLoop)).append(",").append(this.alpha3.get(iLoop)).append(",")
            .append(this.numeric.get(iLoop)).append(",").append("\n");
      }
      return bld.toString();
    }
  }
  
  /**
   * Populate UN M49 Non ISO 3166 1-alpha-2 list.
   * 
   * @return the first column of each line of the MN49 list file
   */
  private static List<String> populateMN49() {
    String line;
    List<String> list = new ArrayList<>();
    BufferedReader br;
    try {
      br = new BufferedReader(new FileReader(MN49_GRAC_LIST_FILE));
    } catch (FileNotFoundException e1) {
      LOG.error("Exception while reading MN49_GRAC_LIST_FILE" + MN49_GRAC_LIST_FILE,e1);
      throw new ExceptionInInitializerError(e1);
    }
    try {
      while ((line = br.readLine()) != null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("CountryCodes line : "+line);
        }
        // Only the first comma-separated column is kept; blank lines add an empty string to the
        // list.
        list.add(line.split(",")[0].trim());
      }
      br.close();
    } catch (IOException e) {
      LOG.error("Exception while processing MN49_GRAC_LIST_FILE" + MN49_GRAC_LIST_FILE,e);
      throw new ExceptionInInitializerError(e);
    }
    return list;
    
  }
   
  private static CountryCodes populateCountryCodes() {
    String line;
    CountryCodes map = new CountryCodes();
    BufferedReader br;
    try {
      br = new BufferedReader(new FileReader(COUNTRYCODES_MAPPING_FILE));
    } catch (FileNotFoundException e1) {
      LOG.error("Exception while reading COUNTRYCODES_MAPPING_FILE" + COUNTRYCODES_MAPPING_FILE,e1);
      throw new ExceptionInInitializerError(e1);
    }
    try {
      while ((line = br.readLine()) != null) {
        line = line.trim();
        if (LOG.isDebugEnabled()) {
          LOG.debug("CountryCodes line : "+line);
        }
        String[] countryCodesArray = line.split(",");
        // Rows without exactly three columns are skipped, which also drops blank lines.
        if (countryCodesArray.length == 3) {
          String a2 = countryCodesArray[0].trim();
          String a3 = countryCodesArray[1].trim();
          String n = countryCodesArray[2].trim();
          
          // pad numeric codes to three digits
          if (n.length() == 1) {
            n = "00" + n;
          }
          if (n.length() == 2) {
            n = "0" + n;
          }
          map.add(a3,a2,n);
        } else {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Empty Line : ");
          }
        }
      }
      br.close();
    } catch (IOException e) {
      LOG.error("Exception while reading COUNTRYCODES_MAPPING_FILE" + COUNTRYCODES_MAPPING_FILE,e);
      throw new ExceptionInInitializerError(e);
    }
    return map;
  }
  
  private static HashMap<String,String> populateLangCodeMap() {
    String line;
    HashMap<String,String> codemap = new HashMap<>();
    BufferedReader br;
    try {
      br = new BufferedReader(new FileReader(LANGCODE_ALPHA3_ALPHA2_MAPPING_FILE));
    } catch (FileNotFoundException e1) {
      LOG.error("Exception while reading LANGCODE_ALPHA3_ALPHA2_MAPPING_FILE" + LANGCODE_ALPHA3_ALPHA2_MAPPING_FILE,e1);
      throw new ExceptionInInitializerError(e1);
    }
    try {
      while ((line = br.readLine()) != null) {
        line = line.trim();
        if (LOG.isDebugEnabled()) {
          LOG.debug("CountryCodes line : "+line);
        }
        String[] langCodeArray = line.split(",");
        String key = langCodeArray[0].trim();
        String value = null;
        if (langCodeArray.length == 2) {
          if (langCodeArray[1] != null) {
            value = langCodeArray[1].trim();
          }
        }
        // a key of the form "xxx/yyy" maps both codes
        if (key.indexOf("/") != -1) {
          add(key.substring(0, key.indexOf("/")), value,codemap);
          key = key.substring(key.indexOf("/") + 1);
        }
        add(key, value,codemap);
      }
      br.close();
    } catch (IOException e) {
      LOG.error("Exception while processing LANGCODE_ALPHA3_ALPHA2_MAPPING_FILE" + LANGCODE_ALPHA3_ALPHA2_MAPPING_FILE,e);
      throw new ExceptionInInitializerError(e);
    }
    return codemap;
  }
  
  private static void add(String key, String value, HashMap<String,String> codemap) {
    // An empty or missing second column is stored as a null value, so the key still counts as
    // known in resolveLangCode.
    if (value == null || value.length() == 0) {
      value = null;
    }

    if (value != null) {
      codemap.put(key, value);
    } else {
      codemap.put(key, null);
    } 
  }
  
  /*
   * ISO-3166 also defines user defined space Also there are UN M49 code
   * compliant to ISO 3166 Numeric, ISO 3166 1- alpha-2, and ISO 3166 1- alpha-3
   */
  private static boolean isUserDefinedCountryCode(String cc) {
    // A three-character alpha-3 code in the user-defined ranges returns false here, so such codes
    // still go through the table lookups.
    if (cc.length() == 3) {
      if (isUserDefinedNumeric(cc))
        return true;
      if (isUserDefinedAlpha3(cc))
        return false;
    } else {
      if (isUserDefinedAlpha2(cc))
        return true;
    }
    return false;
  }
  
  private static boolean isUserDefinedNumeric(String nn) {
    // Plain string comparison is right only for three-digit strings, where "900" to "999" order as
    // numbers do.
    if ((nn.compareTo("900") >= 0) && (nn.compareTo("999") <= 0)) {
      return true;
    }
    return false;
  }
  
  private static boolean isUserDefinedAlpha3(String aaa) {
    if (((aaa.compareTo("AAA") >= 0) && (aaa.compareTo("AAZ") <= 0))
        || ((aaa.compareTo("QMA") >= 0) && (aaa.compareTo("QZZ") <= 0))
        || ((aaa.compareTo("XAA") >= 0) && (aaa.compareTo("XZZ") <= 0))
        || ((aaa.compareTo("ZZA") >= 0) && (aaa.compareTo("ZZZ") <= 0))) {
      return true;
    }
    return false;
  }
  
  private static boolean isUserDefinedAlpha2(String aa) {
    // User-defined alpha-2 codes are AA, ZZ, QM to QZ and XA to XZ; every other code returns
    // false.
    if ("AA".compareTo(aa) != 0 && "ZZ".compareTo(aa) != 0 && (aa.compareTo("QM") < 0 || aa.compareTo("QZ") > 0)
        && (aa.compareTo("XA") < 0 || aa.compareTo("XZ") > 0)) {
      return false;
    }
    return true;
  }
}
