package wt.translate;

import com.ptc.core.meta.common.impl.LogicalIdentifierFactory;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTException;

/**
 * This class checks whether the given language tag is a valid internal name in context of the PLM system and also gives
 * canonical language tag corresponding to the given internal name.
 */
public final class LanguageSetEntry {
  static final String CLASS_NAME = LanguageSetEntry.class.getName();
  private static final Logger LOG = LogR.getLogger(CLASS_NAME);

  private LanguageSetEntry() {}

  /**
   * Holder idiom: the instance is created on first call to getInstance, and JVM class
   * initialization makes that creation happen once even under concurrent calls.
   */
  private static final class Singleton {
    private static final LanguageSetEntry instance = new LanguageSetEntry();
  }

  public static LanguageSetEntry getInstance() {
    return Singleton.instance;
  }

  /**
   * Tells whether the provided language tag is a valid internal name.
   * It returns true when 2 conditions are met.
   * 
   * 1) Internal name passes the TM validation {@link LogicalIdentifierFactory#validateInternalName}.
   * 
   * 2) The given internalName is equal to the canonical language tag obtained from
   * LanguageSetEntryLocale#convertToCanonicalLanguageTag(internalName).
   * 
   * Note: 'null' arguments are rejected.
   * 
   * @param internalName
   *          Internal name to validate.
   * @return true if this given string is a valid internal name.
   * 
   * */
  public boolean isValidInternalName(String internalName) {
    return validateInternalName(internalName).isValid();
  }
  
  /**
   * This is helper method of method {@link LanguageSetEntry#validateInternalName(String)}.
   * 
   * Note : Though this is public, the recommended way to get the canonical language tag of an internal name is to call
   * {@link LanguageSetEntry#validateInternalName(String)} and then {@link ValidationResult#getCanonicalLanguageTag}.
   * 
   * When the given internal name passes the TM validation but differs from its canonical form, the canonical
   * language tag is still returned, although the internal name is not considered valid.
   * 
   * @param internalName
   *          Internal name to be converted to canonical language tag
   * @return canonical language tag,{@code null} if provided internal name can not be converted to canonical language tag.
  */
  public String convertToCanonicalLanguageTag(String internalName) {
    return validateInternalName(internalName).getCanonicalLanguageTag();
  }
  
  /**
   * Returns the canonical language tag and whether the given tag is valid.
   * The provided language tag is valid only if it is a valid PLM internal name and 
   * does not need any re-structuring. 
   * 
   * @param internalName
   *          Internal name to validate.
   * @return the validation result
   */
  public ValidationResult validateInternalName(String internalName) {   
    String canonicalLanguageTag = null;
    boolean isValid = false;
    // The canonical tag is computed only after TM validation passes, so a name that fails it gets
    // a null tag, not just isValid false.
    if (_isValidInternalName(internalName)) {
      canonicalLanguageTag = LanguageSetEntryLocale.convertToCanonicalLanguageTag(internalName);
      if (canonicalLanguageTag != null) {
        // An exact, case-sensitive match is required, so "en-us" yields tag "en-US" with isValid
        // false; callers such as convertToCanonicalLanguageTag still get the tag.
        if (internalName.equals(canonicalLanguageTag)) {
          isValid = true;
        }
      }
    }
    ValidationResult validationResult = new ValidationResult(canonicalLanguageTag, isValid);
    if (LOG.isDebugEnabled()) 
      LOG.debug(internalName + " :: " + internalName + ", result :: " + validationResult);
    return validationResult;
  }
  
  /**
   * This method checks for valid name based on PLM rules, using the TM API
   * {@link LogicalIdentifierFactory#validateInternalName}.
   * 
   * @param internalName
   *          Internal name to validate.
   * @return true if name is valid internal name based on TM rules, otherwise false.
   */
  private boolean _isValidInternalName(String internalName) {
    // Blank, whitespace-only and the literal text "null" are rejected before the TM API is
    // reached, so none of them can ever yield a canonical tag.
    if (internalName == null || internalName.trim().length() == 0 || "null".equals(internalName)) {
      return false;
    }
    try {
      LogicalIdentifierFactory.validateInternalName(internalName);
      return true;
    } catch (WTException e) {
      if (LOG.isDebugEnabled())
        LOG.debug("Invalid internal name as per TM " + internalName);
      return false;
    }
  }

  /**
   * Holds the canonical tag, possibly null, and the validity flag; a non-null tag with isValid
   * false means the name is convertible but not already canonical.
   */
  public static class ValidationResult {
    private boolean isValid;
    
    private String  canonicalLanguageTag;
    
    public ValidationResult (String canonicalLanguageTag, boolean isValid) {
      this.canonicalLanguageTag = canonicalLanguageTag;
      this.isValid = isValid;
    }

    /**
     * @return the isValid
     */
    public boolean isValid() {
      return isValid;
    }
    
    /**
     * @return the canonicalLanguageTag
     */
    public String getCanonicalLanguageTag() {
      return canonicalLanguageTag;
    }

    @Override
    public String toString() {
      return "[canonicalLanguageTag :: " + canonicalLanguageTag + ", isValid :: " + isValid + "]";
    }
    
  } 
}
