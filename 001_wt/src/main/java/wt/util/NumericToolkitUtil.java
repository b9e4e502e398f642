package wt.util;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Helpers for formatting double values to a number of significant figures.
 */
public class NumericToolkitUtil
{
	private static final Logger logger = LogR.getLogger(NumericToolkitUtil.class.getName());
	
	/**
	 * Unknown count for significant figures. 
	 */
	public static final int UNKNOWN_SIG_FIGS = -1;

	/**
	 * Maximum significant digits limit.
	 */
	public static final int MAX_SIG_FIGS = 14;

	/**
	 * Character for exponent in scientific/engineering notation.
	 */
	public static final char EXPONENT_CHAR = 'E';

	/**
	 * If the grouping separator should be enabled, the default value is true
	 * To disable this, just set this value in the wt.properties file:
	 * com.ptc.core.meta.common.NumericToolkit.GROUPING_SEPARATOR_ENABLED=false
	 */
	public static final boolean GROUPING_SEPARATOR_ENABLED;
	
	/**
	 * Flag to ignore precision.
	 */
	public static final boolean IGNORE_PRECISION_ENABLED;

	static {
                boolean groupingEnabled = true;
                boolean ignorePrecision = false;
                
                try {
                        WTProperties prop = WTProperties.getLocalProperties();
                        groupingEnabled = prop.getProperty("com.ptc.core.meta.common.NumericToolkit.GROUPING_SEPARATOR_ENABLED", true);
                        ignorePrecision = prop.getProperty("com.ptc.core.meta.common.NumericToolkit.IGNORE_PRECISION_ENABLED", false);
                } catch (Exception ex) {
                        // A failure reading the properties fails class initialisation, so the
                        // class cannot be used afterwards.
                        throw new ExceptionInInitializerError(ex);
                }

                GROUPING_SEPARATOR_ENABLED = groupingEnabled;
                IGNORE_PRECISION_ENABLED = ignorePrecision;
	}
	
	/**
	 * Counts the number of significant figures in a String.
	 * Expects single character grouping separator.
	 * @param sData String containing real number.  Ignores exponent
	 * @return int significant figures if there is a decimal point, otherwise UNKNOWN_SIG_FIGS.
	 */
	public static int countSigFigs ( String sData )
	{
		return countSigFigs( sData, (Locale)null );
	}
	
	/**
	 * Convert a double float to a string.
	 * @param doubleValue double float value
	 * @return string containing double value in appropriate format
	 */
	public static String doubleToString ( double doubleValue )
	{
		return doubleToString( doubleValue, (Locale)null );
	}
	
	/**
	 * Convert a double float value to a string with a maximum number of significant figures.
	 * @param doubleValue double float value
	 * @param maxSigFigs maximum number of significant figures
	 * @return string containing double value in appropriate format
	 */
	public static String doubleToString ( double doubleValue, int maxSigFigs )
	{
		return doubleToString( doubleValue, maxSigFigs, (Locale)null );
	}

	/**
	 * Counts the number of significant figures in a String with given locale.
	 * Expects single character grouping separator.
	 * @param value Value containing real number.  Ignores exponent
	 * @param locale User locale
	 * @return int significant figures if there is a decimal point, otherwise UNKNOWN_SIG_FIGS.
	 */
	public static int countSigFigs ( String value, Locale locale )
	{
		// Set attribute to the user locale
		if (locale == null ) locale = WTContext.getContext().getLocale();

		DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
		char dSep = dfs.getDecimalSeparator(),
		gSep = dfs.getGroupingSeparator(),
		negChar = dfs.getMinusSign(),
		zeroChar = dfs.getZeroDigit();

		int sigDigits = 0,
		digitCount = 0,
		posInString = 0;
		char[] cRep = value.toUpperCase().toCharArray();
		boolean isNonZeroFound = false,
		isDot = false;

		// Count the number of digits used and
		// characters seen.
		while ( posInString < cRep.length )
		{
			// The scan stops at the exponent, so exponent digits are never counted.
			if ( cRep[posInString] == EXPONENT_CHAR )
			{
				posInString = cRep.length;
			}
			else if ( cRep[posInString] != negChar &&
					cRep[posInString] != gSep )
			{
				// Dont count these characters

				if ( cRep[posInString] == dSep )
				isDot = true;
				else
				{
					// Leading zeros are not significant, but every zero after the first non-zero
					// digit is. For example, "0.00120" gives 3 and "-1,200.0" gives 5.
					if ( cRep[posInString] != zeroChar )
					isNonZeroFound = true;
					if ( isNonZeroFound )
					sigDigits++;
					digitCount++;
				}
			}
			posInString++;
		}
		// Without a decimal separator the count is unknown: "120" gives -1. An all-zero value
		// counts every digit: "0.00" gives 3.
		if ( !isDot )
		sigDigits = UNKNOWN_SIG_FIGS;
		else if ( !isNonZeroFound )
		sigDigits = digitCount;
		return sigDigits;
	}

	/**
	 * Convert a double float to a string with given locale.
	 * @param doubleValue double float value
	 * @param precision maximum number of significant figures
	 * @param locale User locale
	 * @return string containing double value in appropriate format
	 */
	public static String doubleToString ( double doubleValue, int precision, Locale locale )
	{
		// When the precision setting is ignored, every value is formatted with full precision
		// whatever precision was asked for.
		if (IGNORE_PRECISION_ENABLED) {
			return doubleToString( doubleValue, locale );
		}
  		return _doubleToString(doubleValue, precision, locale);
	}

	/*
	 * Formats the value with at most maxDigits significant figures.
	 */
	private static String _doubleToString ( double doubleValue, int maxDigits, Locale locale )
	{
		// Set attribute to the user locale
		if (locale == null ) locale = WTContext.getContext().getLocale();

		// A digit count below 1 means full precision. Counts above 14 are capped at 14.
		if ( maxDigits < 1 ) return doubleToString(doubleValue, locale);
		if ( maxDigits > MAX_SIG_FIGS ) maxDigits = MAX_SIG_FIGS;

		DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
		char dSep = dfs.getDecimalSeparator(),
		negChar = dfs.getMinusSign(),
		zeroChar = dfs.getZeroDigit();

		// Determine floating point position.
		//
		// Check to see if value is close to +/- 1.
		// Set value to +/- 1.0d and avoid overflow.
		if ( StrictMath.abs(1.0d - StrictMath.abs(doubleValue)) < 1e-14d )
		{
			if ( doubleValue < 0 )
			doubleValue = -1d;
			else
			doubleValue = 1d;
		}
		double lnValue = StrictMath.log(StrictMath.abs(doubleValue)),
		ln10 = StrictMath.log(StrictMath.rint(10.0d));
		lnValue /= ln10;
		double rintLog10 = StrictMath.rint(lnValue);

		// If nearly equal to closest integer, use this,
		// otherwise use floor(log10(value)).
		double precisionAlg = StrictMath.floor(lnValue);
		// A log10 that is within a relative 1e-15 of an integer uses that integer, so 1000 gives
		// the exponent 3 even when the log comes out as 2.9999…
		if ( StrictMath.abs((rintLog10-lnValue) / rintLog10) < 1e-15d )
		{
			precisionAlg = rintLog10;
		}
		precisionAlg = StrictMath.rint(precisionAlg);

		if (logger.isDebugEnabled()) {
			logger.debug("doubleValue="+doubleValue);
			logger.debug("numDigits="+maxDigits);
			logger.debug("logTenValue="+lnValue);
			logger.debug("closest="+rintLog10);
			logger.debug("power="+precisionAlg);
		}

		// Check for denormalized result 
		if ( precisionAlg < -300d )
		{
			StringBuffer result = new StringBuffer();

			result.append(zeroChar);
			result.append(dSep);
			for (int digiCtr = 1; digiCtr < maxDigits; digiCtr++) {
				result.append(zeroChar);
			}
			return result.toString();

		}

		// Scale so that the significant digits form the integer part.
		double tenToNdigits = (new BigDecimal(1.0)).scaleByPowerOfTen( maxDigits-1-(int)Math.round(precisionAlg) ).doubleValue();
		double value = StrictMath.rint( doubleValue*tenToNdigits );
		double trueValue = value;
		// Below 13 digits, a fraction very close to .5 is taken as exactly half and rounded up.
		// This removes representation noise just under .5.
		if ( maxDigits < 13 && StrictMath.abs(StrictMath.abs(value-doubleValue*tenToNdigits)-0.5d) < StrictMath.pow(StrictMath.rint(10.0d),StrictMath.rint((double)(maxDigits-16)+rintLog10-precisionAlg)) )
		{
			// Clear off junk digits with tension just below .5d
			trueValue = StrictMath.signum(doubleValue)*(StrictMath.floor(StrictMath.abs(doubleValue*tenToNdigits))+1.0d);
		}
		long longValue = StrictMath.round( trueValue );
		String outputStr = Long.toString( longValue );
		int decOffset = 0;
		// When rounding carries into an extra digit, the exponent goes up by one and that digit is
		// dropped. For example, 999.96 with 4 digits gives 10000, which becomes "1000." with
		// exponent 3.
		if ( StrictMath.abs(trueValue) == StrictMath.pow(StrictMath.rint(10.0f),StrictMath.rint((double)(maxDigits))) ) decOffset = 1;
		int exponent = (int)precisionAlg+decOffset;

		if (logger.isDebugEnabled()) {
			logger.debug("tenPower="+tenToNdigits);
			logger.debug("value="+value);
			logger.debug("altValue="+(doubleValue*tenToNdigits));
			logger.debug("StrictMath.abs(StrictMath.abs(value-altValue)-0.5d)="+StrictMath.abs(StrictMath.abs(value-doubleValue*tenToNdigits)-0.5d));
			logger.debug("StrictMath.pow(StrictMath.rint(10.0d),StrictMath.rint((double)(numDigits-16)+closest-power))="+StrictMath.pow(StrictMath.rint(10.0d),StrictMath.rint((double)(maxDigits-16)+rintLog10-precisionAlg)));
			logger.debug("trueValue="+trueValue);
			logger.debug("long sigValue="+longValue);
			logger.debug("int powerOffset="+decOffset);
			logger.debug("StrictMath.pow(StrictMath.rint(10.0d),StrictMath.rint((double)numDigits))="+StrictMath.pow(StrictMath.rint(10.0d),StrictMath.rint((double)(maxDigits))));
			logger.debug("int exponent="+exponent);
		}

		StringBuffer outputBuf = new StringBuffer(outputStr);
		outputBuf.setLength( outputBuf.length() - decOffset );  // i.e. delete a trailing 0 coming off a bump in value because of rounding
		// Small magnitudes get leading zeros when they still fit in 14 digits. For example, 0.0123
		// with 3 digits gives "123", becomes "00123", and then "0.0123".
		if ( exponent < 0 && (MAX_SIG_FIGS+exponent) >= maxDigits ) 
		{
			for (int i = exponent; i < 0; i++)
			{
				// The digit string carries a leading '-' for negative values, so inserts are
				// shifted by one to land after the sign.
				outputBuf.insert( (doubleValue<0?1:0), zeroChar );
			}
			outputBuf.insert( (doubleValue<0?1:0)+1, dSep );
		}
		else if ( exponent > -1 && exponent < maxDigits-1 )
		{
			outputBuf.insert( (doubleValue<0?1:0)+exponent+1, dSep );
		}
		else if ( exponent == maxDigits-1 ) 
		{
			outputBuf.insert( (doubleValue<0?1:0)+exponent+1, dSep );
		} else 
		{
			// Other magnitudes use scientific form with one leading digit, for example "1.235E5".
			outputBuf.insert( (doubleValue<0?1:0)+1, dSep );
			outputBuf.append( EXPONENT_CHAR );
			outputBuf.append( exponent );
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("output.toString()="+outputBuf.toString());
		}

		return outputBuf.toString();
	}

	/**
	 * Convert a double float value to a string with full precision (14 digits).
	 * @param value double float value
	 * @param locale locale that has numbers formatted in different style
	 * @return string containing double value in appropriate format
	 */
	public static String doubleToString ( double value, Locale locale )
	{
		// Set attribute to the user locale
		if (locale == null) locale = WTContext.getContext().getLocale();

		DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
		char dSep = dfs.getDecimalSeparator(),
		negChar = dfs.getMinusSign(),
		zeroChar = dfs.getZeroDigit();

		String result = _doubleToString( value, 14, locale );

		int dotIndex = result.indexOf( dSep );

		// No decimals, return.
		if ( dotIndex < 0 ) return result;

		// Check for trailing zeroes before the exponent (or the end).
		int exponentIndex = result.indexOf( EXPONENT_CHAR );
		int endIndex = exponentIndex < 0 ? result.length() : exponentIndex;

		int lastZero = 0,
		lastSig = dotIndex-1;
		// Trailing zeros after the separator are trimmed. If all of them are zero the separator
		// goes too, so "2.000" becomes "2".
		for ( int posFromEnd = endIndex-1;
		posFromEnd > dotIndex; posFromEnd-- )
		{
			if ( result.charAt(posFromEnd) != zeroChar )
			{
				// No more trailing zeroes.
				lastSig = posFromEnd;
				break;
			}
			else lastZero++;
		}

		// If there are zeros between "E" and decimal
		// place marker, then need to resolve.
		if ( exponentIndex > 0 && lastZero > 0 )
		{
			// With an exponent, the value is formatted again with fewer digits instead of cutting
			// the string. This keeps the exponent matched to the shorter mantissa.
			return _doubleToString(value, 14-lastZero, locale );
		}

		// Copy only significant digits.
		StringBuffer responseBuf = new StringBuffer(
				result.substring(0, lastSig+1) );
		// Append exponent.
		if ( exponentIndex > 0 )
		responseBuf.append(
				result.substring(exponentIndex, result.length()) );
		return responseBuf.toString();
	}

	/**
	 * <PRE>
	 * Returns the value of the number rounded to digits significant figures,
	 * offset by half a unit in the direction given by sign.
	 * 
	 * </PRE>
	 * @param number
	 * @param digits (significant to retain in returned value)
	 * @param sign (>= 0 offsets upward, < 0 offsets downward)
	 * @return
	 */
	public static double roundingEquivalent( double number, int digits, int sign )
	{

		// Digit counts outside 1 to 14 fall back to 14. Any sign is reduced to plus or minus 1.
		if ( digits > MAX_SIG_FIGS || digits < 1 ) digits = MAX_SIG_FIGS;
		if ( sign < 0 ) {
			sign = -1;
		} else {
			sign = 1;
		}

		double lnValue = StrictMath.log(StrictMath.abs(number)),
		ln10 = StrictMath.log(StrictMath.rint(10.0d));
		lnValue /= ln10;
		double rintLog10 = StrictMath.rint(lnValue);
		double precisionAlg = StrictMath.floor(lnValue);
		if ( StrictMath.abs((rintLog10-lnValue) / rintLog10) < 1e-15d )
		{
			precisionAlg = rintLog10;
		}
		precisionAlg = StrictMath.rint(precisionAlg);

		// Take 123.456 with 4 digits and sign 1. The exponent is 2, so the scale is 10^(4-2)=100.
		// round(12345.6)=12346, adding 0.5 gives 12346.5, and dividing by 100 gives 123.465.
		return new Double( ( StrictMath.round( (number*StrictMath.pow(StrictMath.rint(10.0),StrictMath.rint(digits)-precisionAlg)) )+sign-.5*sign )/StrictMath.pow(StrictMath.rint(10.0),StrictMath.rint(digits)-precisionAlg)).doubleValue();
	}
}
