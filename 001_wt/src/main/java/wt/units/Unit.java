/*
 * Models a quantity as a double in SI base scale, an integer exponent for each BASE_SYMBOLS entry,
 * a significant-figure count and text for symbols it cannot resolve. Public constructors fill the
 * shared symbol, prefix and offset tables once, then call setValue, setSigFigs and setUnits in
 * that order. Inside setUnits, parseUnit splits a string like "kg*m/s**2" recursively and
 * lookupSymbol resolves each piece. multiply, divide and pow change this object in place, while
 * add, subtract and convert first require equal exponents and equal unknown text. convert divides
 * by a target unit's scale and removes temperature offsets, and externalization writes a version
 * UID before the fields.
 */
package wt.units;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import wt.util.Evolvable;
import wt.util.NumericToolkitUtil;
import wt.util.WTContext;
import wt.util.WTPropertyVetoException;

/**
 * This utility class encapsulates all of the functionality of an ordinary
 * mathematical unit. That is - a value that can be multiplied, divided,
 * and raised to powers to form 'compound' units, and which can also be
 * used as an actual measurement of a particular quantity. A single Unit
 * object retains the powers of all of its base units. Arithmetic
 * functionality, unit conversion, and displayed format capabilities are
 * all present.
 */
public class Unit implements Cloneable, Evolvable, Externalizable {

    /**
     * Resource bundle name given to every exception built here; the keys used are units0 for
     * incompatible units, units1 for a number that cannot be parsed and units2 for a malformed
     * unit string.
     */
    private final static String RESOURCE = "wt.units.unitsResource";
    /**
     * Class name reported in the InvalidClassException thrown when a stream carries a version UID
     * that neither reader accepts.
     */
    private final static String CLASSNAME = Unit.class.getName();

    /** An array of the recognized base symbols. */
    public final static String[] BASE_SYMBOLS = {
            "A",    // AMPERE
            "cd",   // CANDELA
            "kg",   // KILOGRAM
            "K",    // KELVIN
            "m",    // METER
            "mol",  // MOLE
            "r",    // RADIAN
            "s",    // SECOND
            "sr",	// STERADIAN
            "B",	// BYTE
            "USD"	// US DOLLAR
    };

    /** The maximum amount of significant figures a Unit can preserve. */
    public static final int MAX_SIG_FIGS = 14;

    /** Symbol/Unit pairs. */
    private static HashMap symbolTable;

    /** Prefix/Double joint pairs. */
    private static HashMap prefixTable;

    private static HashMap           systemTable;

    /** Symbol/Double pairs of additive constants for offset temperature scales. */
    private static HashMap           additiveConstantsTable;

    /** An immutable special case Unit - unitless. */
    public static final Unit         UNITLESS = new Unit(1.0, 14,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    /** The canned value of this Unit object. Typically the SI value. */
    private double                   value = 0.0;

    /** The amount of significant figures to be preserved. */
    private int                      sigFigs = MAX_SIG_FIGS;

    /** Powers of the base units. */
    private int[]                    baseUnits = null;

    /** A string representing of any units not in the BASE_SYMBOLS table. */
    private String                   unknownUnits = null;


    /**
     * Because the class is Externalizable, this UID only takes part in the class-descriptor check
     * of object streams; the field data itself goes through writeExternal and readExternal.
     */
    static final long serialVersionUID = 1;
    /**
     * Written as the first long of every externalized Unit; readVersion compares it to pick the
     * current reader, so changing it makes every stored stream fall through to readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -6722550756304252532L;
    /**
     * Older stream version that readOldVersion still accepts; its field layout after the UID is
     * the same as the current one.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 2631455310281992740L;

    // Delimiters
    public static final char OPEN_PARENTHESIS_CHAR          = '(';
    /**
     * Parentheses group a sub-expression so that one exponent or one division applies to all of
     * it, as in "(m/s)**2".
     */
    public static final char CLOSE_PARENTHESIS_CHAR         = ')';
    /**
     * A doubled MULTIPLY_CHAR, "**", is the power operator; it is what parseUnit reads and what
     * getKnownUnits and the arithmetic methods write.
     */
    public static final char MULTIPLY_CHAR                  = '*';
    /**
     * In a parsed string a slash gives exponent -1 only to the single component after it, so
     * "kg/m/s**2" means kg times m**-1 times s**-2.
     */
    public static final char DIVIDE_CHAR                    = '/';
    /**
     * POWER_CHAR is a one-character power operator accepted by parseUnit as input;
     * getSystemSymbols also treats it as a sign of a compound replacement that needs parentheses.
     */
    public static final char POWER_CHAR                     = '^';

    // Prefix Symbols
    public static final String YOTTA_PREFIX                 = "Y";
    public static final String ZETTA_PREFIX                 = "Z";
    public static final String EXA_PREFIX                   = "E";
    public static final String PETA_PREFIX                  = "P";
    public static final String TERA_PREFIX                  = "T";
    public static final String GIGA_PREFIX                  = "G";
    public static final String MEGA_PREFIX                  = "M";
    /**
     * KILO_PREFIX_ALT shares its letter with the kelvin symbol; because lookupSymbol tries the
     * exact symbol first, "K" alone is kelvin while "Km" reads as a kilometer.
     */
    public static final String KILO_PREFIX                  = "k";
    public static final String KILO_PREFIX_ALT              = "K";
    public static final String HECTO_PREFIX                 = "h";
    public static final String HECTO_PREFIX_ALT             = "H";
    /**
     * Every prefix is a single character because lookupSymbol only ever strips the first character
     * of a symbol; a longer prefix would never be matched.
     */
    public static final String DEKA_PREFIX                  = "D";
    public static final String DECI_PREFIX                  = "d";
    public static final String CENTI_PREFIX                 = "c";
    /**
     * The milli letter is also the meter symbol: "m" resolves to METER by exact lookup, and "mm"
     * to one thousandth of it through the prefix path.
     */
    public static final String MILLI_PREFIX                 = "m";
    public static final String MICRO_PREFIX                 = "u";
    /**
     * The micro sign is the same character as MICRON_SYMBOL_ALT, so on its own it means one
     * micron, and in front of another symbol it scales that symbol by 1e-6.
     */
    public static final String MICRO_PREFIX_ALT             = "\u03BC";
    public static final String NANO_PREFIX                  = "n";
    public static final String PICO_PREFIX                  = "p";
    public static final String FEMTO_PREFIX                 = "f";
    public static final String ATTO_PREFIX                  = "a";
    public static final String ZEPTO_PREFIX                 = "z";
    public static final String YOCTO_PREFIX                 = "y";

    // Additive constants for temperature conversion.
    public static final double DEGREE_CELSIUS_ADDITIVE_CONSTANT        = 273.15;
    /**
     * Offsets in degrees of each scale: setUnits adds them before scaling to kelvin and convert
     * subtracts them after dividing, but only for whole strings registered in
     * additiveConstantsTable.
     */
    public static final double DEG_FAHRENHEIT_ADDITIVE_CONSTANT        = 459.67;

    // Predefined units: SI value, significant figures and base unit exponents.

    public static final Unit AMPERE   = new Unit(1.0,           MAX_SIG_FIGS, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    /**
     * Each predefined unit passes its value in SI base scale, its significant figures, then
     * exponents for A, cd, kg, K, m, mol, r, s, sr and B in BASE_SYMBOLS order; ARE is 100 with
     * m**2, so 1 are is 100 square meters.
     */
    public static final Unit ARE   = new Unit(100.0,           MAX_SIG_FIGS, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0);
    /**
     * A reduced count caps the precision of anything parsed with this symbol, because setUnits
     * keeps the smaller of the entered count and the symbol's count; a value in "acre" keeps at
     * most 12 figures.
     */
    public static final Unit ACRE    = new Unit(4046.87260987,  MAX_SIG_FIGS-2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0);
    public static final Unit ANGSTROM    = new Unit(0.0000000001,  MAX_SIG_FIGS, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit ARCMIN    = new Unit(0.00029088208666,  MAX_SIG_FIGS-3, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0);
    public static final Unit ARCSEC = new Unit(0.0000048481368111,  MAX_SIG_FIGS-3, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0);
    /**
     * Pressure units carry kg**1, m**-1, s**-2, the same exponents as PASCAL, so atm, bar, psi and
     * torr are all compatible with one another.
     */
    public static final Unit ATM       = new Unit(101325.0, MAX_SIG_FIGS, 0, 0, 1, 0, -1, 0, 0, -2, 0, 0);
    public static final Unit ATOMIC_MASS = new Unit(1.6605402e-27, 8, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
    public static final Unit AU    = new Unit(149597900000.0,  MAX_SIG_FIGS-7, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit BARN = new Unit(1.0e-28, MAX_SIG_FIGS, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0);
    public static final Unit BAR       = new Unit(100000.0, MAX_SIG_FIGS, 0, 0, 1, 0, -1, 0, 0, -2, 0, 0);
    public static final Unit BARREL    = new Unit(0.158987294928, MAX_SIG_FIGS-2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    public static final Unit BECQUEREL    = new Unit(1.0, MAX_SIG_FIGS, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0);
    public static final Unit BTU    = new Unit(1055.05585262, MAX_SIG_FIGS-2, 0, 0, 1, 0, 2, 0, 0, -2, 0, 0);
    /**
     * The byte is the base here, so a bit is 0.125 of it and a nibble 0.5; converting 16 bit to
     * "B" gives 2.
     */
    public static final Unit BIT = new Unit(0.125, MAX_SIG_FIGS, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
    public static final Unit BYTE = new Unit(1.0, MAX_SIG_FIGS, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
    public static final Unit US_BUSHEL = new Unit(0.03523907,        MAX_SIG_FIGS-7, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    /**
     * The symbol "c" for this unit is also the centi prefix; exact lookup returns the speed of
     * light, and "cm" still reaches centi through the prefix path.
     */
    public static final Unit SPEED_OF_LIGHT = new Unit(299792458.0,  MAX_SIG_FIGS-5, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0);
    public static final Unit COULOMB = new Unit(1.0, MAX_SIG_FIGS, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0);
    public static final Unit CALORIE = new Unit(4.1868,        MAX_SIG_FIGS-9, 0, 0, 1, 0, 2, 0, 0, -2, 0, 0);
    public static final Unit CANDELA = new Unit(1, MAX_SIG_FIGS, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0);
    public static final Unit CHAIN = new Unit(20.1168402337, MAX_SIG_FIGS-2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit CURIE = new Unit(37000000000.0,  MAX_SIG_FIGS, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0);
    public static final Unit CARAT    = new Unit(0.0002,  MAX_SIG_FIGS, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
    public static final Unit US_CUP    = new Unit(0.0002365882365,  MAX_SIG_FIGS-4, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    public static final Unit DAY = new Unit(86400.0, MAX_SIG_FIGS, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0);
    public static final Unit DEGREE    = new Unit(0.0174532925199, MAX_SIG_FIGS-2, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0);
    /**
     * Celsius and kelvin share the scale 1.0; the 273.15 offset lives in additiveConstantsTable,
     * so only a whole string "degC" shifts the value, while "degC" inside a compound string is a
     * plain kelvin-sized step.
     */
    public static final Unit DEGREE_CELSIUS    = new Unit(1.0,  MAX_SIG_FIGS, 0, 0, 0, 1,0, 0, 0, 0, 0, 0);
    /**
     * One Fahrenheit degree is 5/9 of a kelvin: 77 degF becomes (77 + 459.67) times 5/9 = 298.15
     * in setUnits.
     */
    public static final Unit DEG_FAHRENHEIT    = new Unit(0.5555555555555556,  MAX_SIG_FIGS, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0);
    /**
     * Rankine has the same 5/9 scale but no offset entry, so 536.67 degR is stored as 298.15
     * directly.
     */
    public static final Unit DEGREE_RANKINE = new Unit(0.5555555555555556, MAX_SIG_FIGS, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0);
    public static final Unit DYNE  = new Unit(0.00001, MAX_SIG_FIGS, 0, 0, 1, 0, 1, 0, 0, -2, 0, 0);
    public static final Unit ERG  = new Unit(0.0000001, MAX_SIG_FIGS, 0, 0, 1, 0, 2, 0, 0, -2, 0, 0);
    public static final Unit ELECTRON_VOLT = new Unit(0.000000000000000000160217733, MAX_SIG_FIGS-5, 0, 0, 1, 0, 2, 0, 0, -2, 0, 0);
    public static final Unit FARAD  = new Unit(1.0, MAX_SIG_FIGS, 2, 0, -1, 0, -2, 0, 0, 4, 0, 0);
    public static final Unit FATHOM  = new Unit(1.82880365761, MAX_SIG_FIGS-2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit BOARD_FOOT  = new Unit(0.002359737216, MAX_SIG_FIGS-4, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    public static final Unit FOOTCANDLE  = new Unit(10.7639104167, MAX_SIG_FIGS-2, 0, 1, 0, 0, -2, 0, 0, 0, 1, 0);
    public static final Unit FARADAY  = new Unit(96487.0, MAX_SIG_FIGS-9, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0);
    public static final Unit FERMI = new Unit(1.0e-15, MAX_SIG_FIGS, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit FOOTLAMBERT  = new Unit(3.42625909964, MAX_SIG_FIGS-2, 0, 1, 0, 0, -2, 0, 0, 0, 0, 0);
    public static final Unit US_FLUID_OUNCE  = new Unit(0.0000295735295625, MAX_SIG_FIGS-2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    public static final Unit UK_FLUID_OUNCE  = new Unit(0.0000284130750000, 8, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    public static final Unit FOOT  = new Unit(0.3048, MAX_SIG_FIGS, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit SURVEY_FOOT  = new Unit(0.304800609601, MAX_SIG_FIGS-2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit GRAM  = new Unit(0.001, MAX_SIG_FIGS, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
    public static final Unit STANDARD_GRAVITY  = new Unit(9.80665, MAX_SIG_FIGS-8, 0, 0, 0, 0, 1, 0, 0, -2, 0, 0);
    public static final Unit CANADIAN_GALLON  = new Unit(0.00454609, MAX_SIG_FIGS-8, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    public static final Unit UK_GALLON  = new Unit(0.004546092, MAX_SIG_FIGS-7, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    public static final Unit US_GALLON  = new Unit(0.003785411784, MAX_SIG_FIGS-4, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    public static final Unit GRAM_FORCE  = new Unit(0.00980665, MAX_SIG_FIGS-8, 0, 0, 1, 0, 1, 0, 0, -2, 0, 0);
    public static final Unit US_GILL  = new Unit(0.0001182941, MAX_SIG_FIGS-7, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    public static final Unit GRADE  = new Unit(0.0157079632679, MAX_SIG_FIGS-2, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0);
    public static final Unit GRAIN = new Unit(0.00006479891, MAX_SIG_FIGS-7, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
    public static final Unit GRAY = new Unit(1.0, MAX_SIG_FIGS, 0, 0, 0, 0, 2, 0, 0, -2, 0, 0);
    public static final Unit HENRY  = new Unit(1.0, MAX_SIG_FIGS, -2, 0, 1, 0, 2, 0, 0, -2, 0, 0);
    public static final Unit HOUR = new Unit(3600.0, MAX_SIG_FIGS, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0);
    public static final Unit HECTARE = new Unit(10000.0, MAX_SIG_FIGS, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0);
    public static final Unit HORSEPOWER = new Unit(745.699871582, MAX_SIG_FIGS-2, 0, 0, 1, 0, 2, 0, 0, -3, 0, 0);
    public static final Unit HERTZ  = new Unit(1.0, MAX_SIG_FIGS, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0);
    public static final Unit INCH = new Unit(0.0254, MAX_SIG_FIGS, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit INCHES_MERCURY_ZERO_C  = new Unit(3386.38815789, MAX_SIG_FIGS-2, 0, 0, 1, 0, -1, 0, 0, -2, 0, 0);
    public static final Unit INCHES_MERCURY_60DEG_F  = new Unit(3376.85, MAX_SIG_FIGS-8, 0, 0, 1, 0, -1, 0, 0, -2, 0, 0);
    public static final Unit JOULE = new Unit(1.0, MAX_SIG_FIGS, 0, 0, 1, 0, 2, 0, 0, -2, 0, 0);
    public static final Unit KELVIN   = new Unit(1.0, MAX_SIG_FIGS, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0);
    public static final Unit KILOGRAM    = new Unit(1.0, MAX_SIG_FIGS, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
    public static final Unit KILOPOUND_FORCE  = new Unit(4448.22161526, MAX_SIG_FIGS-2, 0, 0, 1, 0, 1, 0, 0, -2, 0, 0);
    public static final Unit NAUTICAL_MPH  = new Unit(0.5144444444444445,  MAX_SIG_FIGS, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0);
    public static final Unit KILOMETERS_PER_H  = new Unit(0.2777777777777778,  MAX_SIG_FIGS, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0);
    public static final Unit LITER = new Unit(0.001, MAX_SIG_FIGS, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    public static final Unit LAMBERT  = new Unit(3183.09886184, MAX_SIG_FIGS-2, 0, 1, 0, 0, -2, 0, 0, 0, 0, 0);
    public static final Unit POUND_FORCE = new Unit(4.44822161526, MAX_SIG_FIGS-2, 0, 0, 1, 0, 1, 0, 0, -2, 0, 0);
    /**
     * A separate object with the same numbers as POUND_FORCE, registered under "lbs", so that
     * symbol means a force rather than a mass.
     */
    public static final Unit POUND_FORCE_ALT = new Unit(4.44822161526, MAX_SIG_FIGS-2, 0, 0, 1, 0, 1, 0, 0, -2, 0, 0);
    public static final Unit POUND  = new Unit(0.45359237, MAX_SIG_FIGS-6, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
    public static final Unit TROY_POUND  = new Unit(0.3732417216, MAX_SIG_FIGS-4, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
    public static final Unit LUMEN     = new Unit(1, MAX_SIG_FIGS, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0);
    public static final Unit LUX = new Unit(1.0, MAX_SIG_FIGS,  0, 1, 0, 0, -2, 0, 0, 0, 1, 0);
    public static final Unit LIGHT_YEAR     = new Unit(9460528404880000.0, MAX_SIG_FIGS-2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit METER   = new Unit(1.0, MAX_SIG_FIGS, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit MHO     = new Unit(1.0, MAX_SIG_FIGS, 2, 0, -1, 0, -2, 0, 0, 3, 0, 0);
    public static final Unit MILE     = new Unit(1609.344, MAX_SIG_FIGS, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit US_MILE     = new Unit(1609.34721869, MAX_SIG_FIGS-2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit MIL   = new Unit(0.0000254, 14, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit MINUTE = new Unit(60.0, MAX_SIG_FIGS, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0);
    public static final Unit METERS_MERCURY_ZERO_C  = new Unit(133322.368421, MAX_SIG_FIGS-2, 0, 0, 1, 0, -1, 0, 0, -2, 0, 0);
    public static final Unit MOLE     = new Unit(1, MAX_SIG_FIGS, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0);
    /**
     * Miles per gallon is length over volume, m**-2: 1609.344 divided by 0.003785411784 gives
     * about 425143.7.
     */
    public static final Unit MILES_PER_GALLON  = new Unit(425143.70743, MAX_SIG_FIGS-3, 0, 0, 0, 0, -2, 0, 0, 0, 0, 0);
    public static final Unit MILES_PER_HOUR  = new Unit(0.44704,  MAX_SIG_FIGS-9, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0);
    public static final Unit NEWTON  = new Unit(1.0,  MAX_SIG_FIGS, 0, 0, 1, 0, 1, 0, 0, -2, 0, 0);
    public static final Unit NIBBLE = new Unit(0.5, MAX_SIG_FIGS, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
    public static final Unit NAUTICAL_MILE     = new Unit(1852.0, MAX_SIG_FIGS, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit OHM  = new Unit(1, MAX_SIG_FIGS, -2, 0, 1, 0, 2, 0, 0, -3, 0, 0);
    public static final Unit OUNCE = new Unit(0.028349523125, MAX_SIG_FIGS-3, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
    public static final Unit TROY_OUNCE = new Unit(0.0311034768, 9, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
    public static final Unit POISE  = new Unit(0.1, MAX_SIG_FIGS, 0, 0, 1, 0, -1, 0, 0, -1, 0, 0);
    public static final Unit PASCAL  = new Unit(1.0, MAX_SIG_FIGS, 0, 0, 1, 0, -1, 0, 0, -2, 0, 0);
    public static final Unit PARSEC     = new Unit(30856781858500000.0, MAX_SIG_FIGS-2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit POUNDAL     = new Unit(0.138254954376, MAX_SIG_FIGS-2, 0, 0, 1, 0, 1, 0, 0, -2, 0, 0);
    public static final Unit PECK     = new Unit(0.0088097675, MAX_SIG_FIGS-6, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    /**
     * PERCENT has no exponents, so it is compatible with plain numbers; 50 % is stored as 0.5.
     */
    public static final Unit PERCENT  = new Unit(0.01, MAX_SIG_FIGS, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    public static final Unit PHOT = new Unit(10000.0, MAX_SIG_FIGS,  0, 1, 0, 0, -2, 0, 0, 0, 1, 0);
    public static final Unit PSI      = new Unit(6894.75729317, MAX_SIG_FIGS-2, 0, 0, 1, 0, -1, 0, 0, -2, 0, 0);
    public static final Unit PINT     = new Unit(0.000473176473, MAX_SIG_FIGS-5, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    public static final Unit PINT_DRY     = new Unit(0.0005506105, MAX_SIG_FIGS-7, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    public static final Unit QUART     = new Unit(0.000946352946, MAX_SIG_FIGS-5, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    public static final Unit QUART_DRY     = new Unit(0.001101221, MAX_SIG_FIGS-7, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    /**
     * The radian is a base dimension here, so angle units such as DEGREE or REVOLUTION are
     * compatible with one another but not with unitless numbers.
     */
    public static final Unit RADIAN    = new Unit(1.0, MAX_SIG_FIGS, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0);
    public static final Unit ROENTGEN = new Unit(0.000258, MAX_SIG_FIGS, 1, 0, -1, 0, 0, 0, 0, 1, 0, 0);
    public static final Unit RAD = new Unit(0.010, MAX_SIG_FIGS, 0, 0, 0, 0, 2, 0, 0, -2, 0, 0);
    public static final Unit RADIAN_ALT    = new Unit(1.0, MAX_SIG_FIGS, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0);
    public static final Unit ROD    = new Unit(5.02921005842, MAX_SIG_FIGS-2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit REM  = new Unit(0.010, MAX_SIG_FIGS, 0, 0, 0, 0, 2, 0, 0, -2, 0, 0);
    public static final Unit REVOLUTION    = new Unit(6.28318530718, MAX_SIG_FIGS-2, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0);
    /**
     * One revolution per minute is 2 pi over 60 radians per second, about 0.1047, with exponents
     * r**1 and s**-1.
     */
    public static final Unit RPM  = new Unit(0.10471975512, MAX_SIG_FIGS-3, 0, 0, 0, 0, 0, 0, 1, -1, 0, 0);
    public static final Unit MICRO_SECOND    = new Unit(0.000001, MAX_SIG_FIGS, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0);
    public static final Unit SECOND    = new Unit(1.0, MAX_SIG_FIGS, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0);
    public static final Unit SIEMENS  = new Unit(1.0, MAX_SIG_FIGS, 2, 0, -1, 0, -2, 0, 0, 3, 0, 0);
    public static final Unit STILB  = new Unit(10000.0, MAX_SIG_FIGS,  0, 1, 0, 0, -2, 0, 0, 0, 0, 0);
    public static final Unit SLUG        = new Unit(14.5939029372, MAX_SIG_FIGS-2, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
    public static final Unit STERADIAN = new Unit(1.0, MAX_SIG_FIGS, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0);
    public static final Unit STERE = new Unit(1.0, MAX_SIG_FIGS, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    public static final Unit STOKES    = new Unit(0.0001, MAX_SIG_FIGS, 0, 0, 0, 0, 2, 0, 0, -1, 0, 0);
    public static final Unit SIEVERT  = new Unit(1.0, MAX_SIG_FIGS, 0, 0, 0, 0, 2, 0, 0, -2, 0, 0);
    public static final Unit TESLA = new Unit(1.0, MAX_SIG_FIGS, -1, 0, 1, 0, 0, 0, 0, -2, 0, 0);
    public static final Unit TABLESPOON   = new Unit(0.0000147867647813, MAX_SIG_FIGS-2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    public static final Unit EEC_THERM   = new Unit(105506000.0, MAX_SIG_FIGS-5, 0, 0, 1, 0, 2, 0, 0, -2, 0, 0); // 100000 Btu
    public static final Unit SHORT_TON_US   = new Unit(907.18474, MAX_SIG_FIGS-6, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
    public static final Unit METRIC_TON     = new Unit(1000.0, MAX_SIG_FIGS, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
    public static final Unit LONG_TON_UK   = new Unit(1016.0469088, MAX_SIG_FIGS-3, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
    public static final Unit TORR    = new Unit(133.322368421, MAX_SIG_FIGS-2, 0, 0, 1, 0, -1, 0, 0, -2, 0, 0);
    public static final Unit TEASPOON    = new Unit(0.00000492892159375, MAX_SIG_FIGS-2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0);
    public static final Unit MICRON    = new Unit(0.000001, MAX_SIG_FIGS, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit VOLT   = new Unit(1, MAX_SIG_FIGS, -1, 0, 1, 0, 2, 0, 0, -3, 0, 0);
    public static final Unit WATT      = new Unit(1.0, MAX_SIG_FIGS, 0, 0, 1, 0, 2, 0, 0, -3, 0, 0);
    public static final Unit WEBER     = new Unit(1.0, MAX_SIG_FIGS, -1, 0, 1, 0, 2, 0, 0, -2, 0, 0);
    public static final Unit WEEK = new Unit(604800.0,  MAX_SIG_FIGS, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0);
    public static final Unit YARD   = new Unit(0.9144, MAX_SIG_FIGS, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);
    public static final Unit YEAR = new Unit(31556925.9747, MAX_SIG_FIGS-2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0);

    /**
     * setUnits substitutes this symbol for an empty string, and loadTables maps it to UNITLESS.
     */
    public static final String UNITLESS_SYMBOL = "1";
    public static final String AMPERE_SYMBOL = "A";
    /**
     * "a" is also the atto prefix; alone it is the are, while "as" with no exact entry reads as an
     * attosecond.
     */
    public static final String ARE_SYMBOL = "a";
    public static final String ACRE_SYMBOL = "acre";
    public static final String ANGSTROM_SYMBOL = "angstrom";
    public static final String ANGSTROM_SYMBOL_ALT = "\u212B";
    public static final String ARCMIN_SYMBOL = "arc-min";
    public static final String ARCSEC_SYMBOL = "arc-sec";
    public static final String ATM_SYMBOL = "atm";
    public static final String ATOMIC_MASS_SYMBOL = "atomic-mass";
    public static final String AU_SYMBOL = "au";
    public static final String BARN_SYMBOL = "b";
    public static final String BAR_SYMBOL = "bar";
    public static final String BARREL_SYMBOL = "bbl";
    public static final String BECQUEREL_SYMBOL = "Bq";
    public static final String BTU_SYMBOL = "Btu";
    public static final String BIT_SYMBOL = "bit";
    /**
     * "B" is also the tenth entry of BASE_SYMBOLS, and loadTables maps it to BYTE, whose only
     * exponent sits in that position.
     */
    public static final String BYTE_SYMBOL = "B";
    public static final String US_BUSHEL_SYMBOL = "bushel[US]";
    public static final String SPEED_OF_LIGHT_SYMBOL = "c";
    public static final String COULOMB_SYMBOL = "C";
    public static final String CALORIE_SYMBOL = "cal";
    /**
     * Exact lookup keeps "cd" as the candela rather than a centi-prefixed day.
     */
    public static final String CANDELA_SYMBOL = "cd";
    public static final String CHAIN_SYMBOL = "chain";
    public static final String CURIE_SYMBOL = "Ci";
    public static final String CARAT_SYMBOL = "ct";
    public static final String US_CUP_SYMBOL = "cu";
    /**
     * "d" is also the deci prefix; alone it is a day, while "dm" has no exact entry and is read as
     * a decimeter.
     */
    public static final String DAY_SYMBOL = "d";
    public static final String DAY_SYMBOL_ALT = "day";
    public static final String DEGREE_SYMBOL = "deg";
    public static final String DEGREE_SYMBOL_ALT = "\u00B0";
    /**
     * The Celsius and Fahrenheit symbols are keys in both symbolTable and additiveConstantsTable;
     * a symbol added to only one of the two would scale without an offset or be rejected.
     */
    public static final String DEGREE_CELSIUS_SYMBOL = "degC";
    public static final String DEGREE_CELSIUS_SYMBOL_A = "\u00B0C";
    public static final String DEGREE_CELSIUS_SYMBOL_B = "\u2103";
    public static final String DEG_FAHRENHEIT_SYMBOL = "degF";
    public static final String DEG_FAHRENHEIT_SYMBOL_A = "\u00B0F";
    public static final String DEG_FAHRENHEIT_SYMBOL_B = "\u2109";
    public static final String DEGREE_RANKINE_SYMBOL = "degR";
    public static final String DEGREE_RANKINE_SYMBOL_A = "\u00B0R";
    public static final String DYNE_SYMBOL = "dyn";
    public static final String ERG_SYMBOL = "erg";
    public static final String ELECTRON_VOLT_SYMBOL = "eV";
    public static final String FARAD_SYMBOL = "F";
    public static final String FATHOM_SYMBOL = "fath";
    public static final String BOARD_FOOT_SYMBOL = "fbm";
    public static final String FOOTCANDLE_SYMBOL = "fc";
    public static final String FARADAY_SYMBOL = "Fdy";
    public static final String FERMI_SYMBOL = "fermi";
    public static final String FOOTLAMBERT_SYMBOL = "flam";
    public static final String US_FLUID_OUNCE_SYMBOL = "fl-oz";
    public static final String UK_FLUID_OUNCE_SYMBOL = "fl-oz[UK]";
    public static final String FOOT_SYMBOL = "ft";
    public static final String SURVEY_FOOT_SYMBOL = "ft[US]";
    public static final String GRAM_SYMBOL = "g";
    public static final String STANDARD_GRAVITY_SYMBOL = "ga";
    public static final String CANADIAN_GALLON_SYMBOL = "gal[C]";
    public static final String UK_GALLON_SYMBOL = "gal[UK]";
    public static final String US_GALLON_SYMBOL = "gal[US]";
    public static final String US_GALLON_SYMBOL_ALT = "gal";
    public static final String GRAM_FORCE_SYMBOL = "gf";
    public static final String US_GILL_SYMBOL = "gill";
    public static final String GRADE_SYMBOL = "grad";
    public static final String GRAIN_SYMBOL = "grain";
    public static final String GRAY_SYMBOL = "Gy";
    public static final String HENRY_SYMBOL = "H";
    /**
     * "h" is also the hecto prefix; alone it is an hour.
     */
    public static final String HOUR_SYMBOL = "h";
    public static final String HOUR_SYMBOL_ALT = "hr";
    public static final String HECTARE_SYMBOL = "ha";
    public static final String HORSEPOWER_SYMBOL = "hp";
    public static final String HERTZ_SYMBOL = "Hz";
    public static final String INCH_SYMBOL = "in";
    public static final String INCHES_MERCURY_ZERO_C_SYMBOL = "in-mercury[32degF]";
    public static final String INCHES_MERCURY_60DEG_F_SYMBOL = "in-mercury[60degF]";
    public static final String JOULE_SYMBOL = "J";
    public static final String KELVIN_SYMBOL = "K";
    public static final String KELVIN_SYMBOL_ALT = "\u212A";
    public static final String KILOGRAM_SYMBOL = "kg";
    public static final String KILOPOUND_FORCE_SYMBOL = "kip";
    public static final String NAUTICAL_MPH_SYMBOL = "knot";
    public static final String KILOMETERS_PER_H_SYMBOL = "kph";
    public static final String LITER_SYMBOL = "l";
    public static final String LITER_SYMBOL_ALT = "L";
    public static final String LAMBERT_SYMBOL = "lam";
    public static final String POUND_FORCE_SYMBOL = "lbf";
    /**
     * "lbs" maps to a force, while mass uses "lbs-mass" or "lbm"; mixing them makes add or convert
     * fail on differing exponents.
     */
    public static final String POUND_FORCE_ALT_SYMBOL = "lbs";
    public static final String POUND_SYMBOL = "lbs-mass";
    public static final String POUND_SYMBOL_ALT = "lbm";
    public static final String TROY_POUND_SYMBOL = "lbt";
    public static final String LUMEN_SYMBOL = "lm";
    public static final String LUX_SYMBOL = "lx";
    public static final String LIGHT_YEAR_SYMBOL = "lyr";
    public static final String METER_SYMBOL = "m";
    public static final String MHO_SYMBOL = "mho";
    public static final String MHO_SYMBOL_ALT_A = "\u2127";
    public static final String MHO_SYMBOL_ALT_B = "\u01B1";
    public static final String MILE_SYMBOL = "mi";
    public static final String US_MILE_SYMBOL = "mi[US]";
    public static final String MIL_SYMBOL = "mil";
    /**
     * Exact lookup makes "min" a minute rather than milli-"in".
     */
    public static final String MINUTE_SYMBOL = "min";
    public static final String METERS_MERCURY_ZERO_C_SYMBOL = "m-mercury[0degC]";
    public static final String MOLE_SYMBOL = "mol";
    public static final String MILES_PER_GALLON_SYMBOL = "mpg";
    public static final String MILES_PER_HOUR_SYMBOL = "mph";
    public static final String NEWTON_SYMBOL = "N";
    public static final String NAUTICAL_MILE_SYMBOL = "nmi";
    public static final String NIBBLE_SYMBOL = "nibble";
    public static final String OHM_SYMBOL = "ohm";
    public static final String OHM_SYMBOL_ALT_A = "\u2126";
    public static final String OHM_SYMBOL_ALT_B = "\u03A9";
    public static final String OUNCE_SYMBOL = "oz";
    public static final String OUNCE_SYMBOL_ALT = "ounce-m";
    public static final String TROY_OUNCE_SYMBOL = "ozt";
    /**
     * "P" is also the peta prefix; alone it is the poise, while "Pm" reads as a petameter.
     */
    public static final String POISE_SYMBOL = "P";
    public static final String PASCAL_SYMBOL = "Pa";
    public static final String PARSEC_SYMBOL = "pc";
    public static final String POUNDAL_SYMBOL = "pdl";
    public static final String PECK_SYMBOL = "peck";
    public static final String PERCENT_SYMBOL = "%";
    public static final String PHOT_SYMBOL = "ph";
    public static final String PSI_SYMBOL = "psi";
    public static final String PINT_SYMBOL    = "pt";
    public static final String PINT_DRY_SYMBOL = "pt[dry]";
    public static final String QUART_SYMBOL = "qt";
    public static final String QUART_DRY_SYMBOL = "qt[dry]";
    /**
     * "r" is the base symbol for angle, so getUnits writes angles with this letter.
     */
    public static final String RADIAN_SYMBOL = "r";
    public static final String ROENTGEN_SYMBOL = "R";
    public static final String RAD_SYMBOL = "rad";
    public static final String RADIAN_ALT_SYMBOL = "radian";
    public static final String ROD_SYMBOL = "rd";
    public static final String REM_SYMBOL = "rem";
    public static final String REVOLUTION_SYMBOL = "rev";
    public static final String RPM_SYMBOL = "rpm";
    public static final String SECOND_SYMBOL = "s";
    public static final String SECOND_SYMBOL_ALT = "sec";
    public static final String MICRO_SECOND_SYMBOL = "micro-sec";
    public static final String SIEMENS_SYMBOL = "S";
    public static final String STILB_SYMBOL = "sb";
    public static final String SLUG_SYMBOL = "slug";
    public static final String STERADIAN_SYMBOL = "sr";
    public static final String STERE_SYMBOL = "st";
    public static final String STOKES_SYMBOL = "St";
    public static final String SIEVERT_SYMBOL = "Sv";
    /**
     * "T" is also the tera prefix; alone it is the tesla.
     */
    public static final String TESLA_SYMBOL = "T";
    public static final String TABLESPOON_SYMBOL = "tbsp";
    public static final String EEC_THERM_SYMBOL = "therm";
    public static final String SHORT_TON_US_SYMBOL = "ton";
    public static final String SHORT_TON_US_SYMBOL_ALT = "ton-m";
    public static final String METRIC_TON_SYMBOL = "ton[metric]";
    public static final String METRIC_TON_SYMBOL_ALT = "tonne";
    public static final String LONG_TON_UK_SYMBOL    = "ton[UK]";
    public static final String TORR_SYMBOL = "torr";
    public static final String TEASPOON_SYMBOL    = "tsp";
    /**
     * "u" and the micro sign are also micro prefixes; alone they mean a micron, and "um" gives the
     * same 1e-6 m through the prefix path.
     */
    public static final String MICRON_SYMBOL = "u";
    public static final String MICRON_SYMBOL_ALT = "\u03BC";
    public static final String MICRON_SYMBOL_ALT_B = "micron";
    public static final String VOLT_SYMBOL = "V";
    public static final String WATT_SYMBOL = "W";
    public static final String WEBER_SYMBOL = "Wb";
    public static final String WEEK_SYMBOL = "wk";
    public static final String WEEK_SYMBOL_ALT = "week";
    public static final String YARD_SYMBOL = "yd";
    public static final String YEAR_SYMBOL = "yr";

    /**
     * Field order after the UID is fixed as exponent array, sigFigs, unknown text, value; both
     * readers expect exactly this order, so changing it breaks every stored stream.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(Unit.EXTERNALIZATION_VERSION_UID);  //UID

        // The exponent array is written whole and its positions follow BASE_SYMBOLS, so inserting
        // a symbol before an existing one would shift the meaning of stored exponents.
        out.writeObject(baseUnits);
        out.writeInt(sigFigs);
        out.writeObject(unknownUnits);
        out.writeDouble(value);
    }

    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // The leading UID selects the layout; the boolean result of readVersion is not used here.
        long vuid = in.readLong();
        readVersion(this, in, vuid, false, false);
    }

    protected boolean readVersion(Unit thisObject, ObjectInput in, long vuid, boolean skipLocalMarshalledLiteral,
                               boolean isExternalizable) throws IOException, ClassNotFoundException {
        // Only the current UID goes to the current reader; every other UID is handed to
        // readOldVersion, which accepts OLD_FORMAT_VERSION_UID and throws for the rest.
        if(vuid == EXTERNALIZATION_VERSION_UID) {
            return readVersion_6722550756304252532L(in, vuid, isExternalizable);
        }
        // Older formats; unknown versions are rejected there
        return readOldVersion(in, vuid, skipLocalMarshalledLiteral, isExternalizable);
    }

    private boolean readOldVersion(ObjectInput in, long vuid, boolean skipLocalMarshalledLiteral,
                                   boolean isExternalizable) throws IOException, ClassNotFoundException {
        boolean externalizationLocalMarshalledLiteralIfNecessary = true;

        if(vuid == OLD_FORMAT_VERSION_UID) {
            // The stream must hold an int array at this point; any other object makes the cast
            // throw ClassCastException.
            int[] heldBaseUnits = (int[]) in.readObject();
            // Exponents are copied into a fresh array of BASE_SYMBOLS.length, so a shorter stored
            // array leaves the trailing exponents at 0, and a longer one makes arraycopy throw
            // IndexOutOfBoundsException.
            baseUnits = new int[BASE_SYMBOLS.length];
            System.arraycopy(heldBaseUnits, 0, baseUnits, 0, heldBaseUnits.length);
            sigFigs = in.readInt();
            unknownUnits = (String) in.readObject();
            value = in.readDouble();
            return externalizationLocalMarshalledLiteralIfNecessary;
        }
        // No known layout matches: the message reports the stream UID next to the local current
        // UID.
        throw new InvalidClassException(
                CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID=" + vuid +
                        " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Gets the value of this Unit.
     * @return The value.
     * @see #setValue
     */
    public synchronized double getValue() {
        // The value is in SI base scale, not in the units it was entered with: new Unit(3.0, "ft")
        // returns 0.9144.
        return value;
    }

    /**
     * Sets the value of this Unit.
     * @param m The new value.
     * @see #getValue
     */
    public synchronized void setValue(double m) throws WTPropertyVetoException {
        // Stores the number as given; no unit scaling or temperature offset is applied here.
        value = m;
    }

    /**
     * Gets the number of significant figures the Unit is set to preserve.
     * @return The number of significant figures.
     * @see #setSigFigs
     */
    public synchronized int getSigFigs() {
        return sigFigs;
    }

    /**
     * Sets the number of significant figures the Unit is set to preserve.
     * @param s The new number of significant figures.
     * @see #getSigFigs
     */
    public synchronized void setSigFigs(int s) throws WTPropertyVetoException {
        // Counts below 1 collapse to -1, the marker that add and subtract treat as unknown
        // precision; counts above 14 are cut to MAX_SIG_FIGS, so setSigFigs(0) stores -1 and
        // setSigFigs(20) stores 14.
        if(s<1)
            s=-1;
        if(s>MAX_SIG_FIGS)
            s=MAX_SIG_FIGS;

        sigFigs = s;
    }

    /**
     * Gets the string representation of this unit object.
     * @return The string representation of this unit object.
     * @see #setUnits
     */
    public synchronized String getUnits() {
        // Writes the base-symbol exponents first and then joins any unknown text with '*'; a
        // newton, with kg 1, m 1 and s -2, gives "kg*m/s**2".
        StringBuffer buffer = new StringBuffer();

        buffer.append(getKnownUnits(BASE_SYMBOLS));
        if(unknownUnits!=null) {
            if(buffer.length()>0) {
                buffer.append(MULTIPLY_CHAR);
            }
            buffer.append(unknownUnits);
        }

        return buffer.toString();
    }

    /**
     * Sets the units of this unit object from their string representation.
     * @param units The string representation of the units.
     * @see #getUnits
     */
    protected synchronized void setUnits(String units)
            throws UnitFormatException, WTPropertyVetoException {
        // A null string clears every exponent and the unknown text but leaves value and sigFigs as
        // they are, which the default constructor relies on.
        if(units==null) {
            for(int i = 0; i<BASE_SYMBOLS.length; i++) {
                baseUnits[i] = 0;
            }
            unknownUnits = null;
            return;
        }

        units = units.trim();

        // Blank input is read as the unitless symbol "1", since parseUnit needs at least one
        // character.
        if(units.equals(""))
            units = UNITLESS_SYMBOL;

        char[] unitChars = units.toCharArray();

        // parseUnit returns a new Unit whose value is the combined scale of the string; for "km/h"
        // that is 1000 divided by 3600, about 0.2778.
        Unit unit = parseUnit(unitChars, 0, unitChars.length-1);

        // The parsed exponent array is adopted, not copied; it belongs to the new Unit from
        // parseUnit, which started as a clone, so no predefined constant shares it.
        baseUnits = unit.baseUnits;
        unknownUnits = unit.unknownUnits;

        // The offset is looked up for the whole trimmed string only, so "degC" shifts the value
        // while "degC*m" does not.
        Double additiveConstant = (Double) additiveConstantsTable.get(units);

        // The offset is added before scaling because it is in degrees of the source scale: 77 degF
        // becomes 536.67, then times 5/9 gives 298.15.
        if(additiveConstant!=null) {
            value += additiveConstant.doubleValue();
        }

        // Scaling multiplies the number already set by setValue, which is why every constructor
        // calls setValue before setUnits.
        scale(unit.value);
        // The result keeps the smaller of the entered precision and the precision of the symbols
        // used.
        sigFigs = Math.min(sigFigs, unit.sigFigs);
    }

    /** Default constructor. */
    public Unit() {
        // The exponent array must exist before setUnits(null) writes zeros into it.
        baseUnits = new int[BASE_SYMBOLS.length];

        // The first public construction fills the shared symbol, prefix and offset tables; the
        // private constructor used for the predefined constants does not.
        if(symbolTable==null)
            loadTables();

        try {
            setValue(0.0);
            setSigFigs(MAX_SIG_FIGS);
            try {
                setUnits(null);
            } catch(UnitFormatException e) {
                // can't happen.
            }
        } catch(WTPropertyVetoException pve) {
            // can't happen.
        }
    }

    /**
     * String value - unit representation constructor.<br>
     * The value will be scaled to any base values inherent in the unit string,
     * so that unit string combinations match in addition, subtraction, etc.
     * @param value The value string of this Unit.
     * @param sigFigs The number of significant figures to preserve.
     * @param units The string representation of this Unit.
     */
    public Unit(String value, int sigFigs, String units)
            throws WTNumberFormatException, UnitFormatException {
        baseUnits = new int[BASE_SYMBOLS.length];

        if(symbolTable==null)
            loadTables();

        try {

            // This trims the parameter, which shadows the field; the field is set only later
            // through setValue.
            value = value.trim();

            ParsePosition position = new ParsePosition(0);

            // Parsing follows the locale of the current WTContext, so decimal and grouping
            // separators are those of that locale.
            NumberFormat format = NumberFormat.getNumberInstance(WTContext.getContext().getLocale());

           // The whole trimmed text must be consumed: "12abc" parses 12 but stops at index 2,
           // which differs from the length 5 and is reported as a ParseException.
           Number number=format.parse(value,position);
             if( number==null || position.getIndex() != value.length())
               throw new ParseException(value,position.getIndex());
            double parsedValue=number.doubleValue();



            try {
                // Order matters: setUnits scales the value just set and can only lower the
                // precision set just before it.
                setValue(parsedValue);
                setSigFigs(sigFigs);
                setUnits(units);
            } catch(WTPropertyVetoException pve) {
                // can't happen.
            }
        } catch(ParseException e) {
            // The trimmed text is passed as the message argument under key units1.
            Object[] o = {value};

            throw new WTNumberFormatException(
                    RESOURCE, "units1", o);
        }
    }

    /**
     * String value - unit representation constructor.<br>
     * The value will be scaled to any base values inherent in the unit string,
     * so that unit string combinations match in addition, subtraction, etc.
     * @param value The value string of this Unit.
     * @param units The string representation of this Unit.
     */
    public Unit(String value, String units)
            throws WTNumberFormatException, UnitFormatException {
        // The precision comes from the digits of the value text, counted by NumericToolkitUtil.
        this(value, countSigFigs(value), units);
    }

    /**
     * String value - unit representation constructor.<br>
     * The value will be scaled to any base values inherent in the unit string,
     * so that unit string combinations match in addition, subtraction, etc.
     * @param value The value of this Unit.
     * @param units The string representation of this Unit.
     */
    public Unit(double value, int sigFigs, String units) throws UnitFormatException {
        baseUnits = new int[BASE_SYMBOLS.length];

        if(symbolTable==null)
            loadTables();

        try {
            // For new Unit(3.0, 14, "ft") this sets 3, keeps 14 figures, and setUnits then scales
            // the value to 0.9144 with exponent m**1.
            setValue(value);
            setSigFigs(sigFigs);
            setUnits(units);
        } catch(WTPropertyVetoException pve) {
            // can't happen.
        }
    }


    /**
     * Raw double value - unit representation constructor.<br>
     * The value will be scaled to any base values inherent in the unit string,
     * so that unit string combinations match in addition, subtraction, etc.
     * @param value The value of this Unit.
     * @param units The string representation of this Unit.
     */
    public Unit(double value, String units) throws UnitFormatException {
        // MAX_SIG_FIGS is passed so that the precision is limited only by the symbols in the
        // string.
        this(value, MAX_SIG_FIGS, units);
    }

    /** Base units constructor - used to build other Unit objects. */
    private Unit(double value, int sigFigs,
                 int ampereExponent, int candelaExponent, int kilogramExponent,
                 int kelvinExponent, int meterExponent, int moleExponent,
                 int radianExponent, int secondExponent, int steradianExponent, int byteExponent) {
        // Builds the predefined constants during class initialization, so it fills no tables and
        // writes value directly instead of through setValue.
        if(BASE_SYMBOLS!=null)
            baseUnits = new int[BASE_SYMBOLS.length];

        else
            baseUnits = new int[BASE_SYMBOLS.length];

        // Guarantees that positions 0 to 9 exist for the assignments below even if BASE_SYMBOLS
        // had fewer entries.
        if(baseUnits.length < 10)  baseUnits = new int[10];

        this.value = value;

        try {
            // The same clamp as for public values applies, so a count above 14 is stored as 14.
            setSigFigs(sigFigs);
        } catch(WTPropertyVetoException pve) {
            // can't happen.
        }

        // The ten exponents fill BASE_SYMBOLS positions 0 to 9; position 10, USD, stays 0 and is
        // set only for the unit that loadTables registers under that symbol.
        baseUnits[0] = ampereExponent;
        baseUnits[1] = candelaExponent;
        baseUnits[2] = kilogramExponent;
        baseUnits[3] = kelvinExponent;
        baseUnits[4] = meterExponent;
        baseUnits[5] = moleExponent;
        baseUnits[6] = radianExponent;
        baseUnits[7] = secondExponent;
        baseUnits[8] = steradianExponent;
        baseUnits[9] = byteExponent;
    }

    /**
     * Multiplies this Unit object's value with a scale factor.
     * @param scaleFactor The scale factor of this Unit object being modified.
     */
    public synchronized void scale(double scaleFactor) {
        // Only the number changes; exponents, unknown text and precision stay as they are, so
        // scale(1000) on a value of 1 with m**1 gives 1000, still in m.
        value *= scaleFactor;
    }

    /**
     * Multiplies this Unit object by a second Unit object.
     * @param unit The second Unit object being used in the calculation.
     * @param power The power by which the second unit is to be raised before multiplication with the original.
     * @see #divide
     * @see #pow
     * @see #add
     * @see #subtract
     */
    public synchronized void multiply(Unit unit, int power) {
        // Power 0 leaves this Unit unchanged, including its unknown text; powers 1 and -1 go to
        // multiply and divide, which write unknown text without an explicit power.
        if(power==0) return;
        if(power==1) {
            multiply(unit);
            return;
        }
        if(power==-1) {
            divide(unit);
            return;
        }

        // The other value is raised to the power before multiplying: multiplying by ft with power
        // 2 multiplies by 0.3048 squared, about 0.0929.
        value *= Math.pow(unit.value,(new Integer(power)).doubleValue());

        sigFigs = Math.min(sigFigs,unit.sigFigs);

        // Exponents grow by power times the other's exponents; with power 3 and m**1 the meter
        // exponent rises by 3.
        for(int i=0; i<BASE_SYMBOLS.length; i++)
            baseUnits[i] += power*unit.baseUnits[i];
        // Unknown text is appended as a parenthesized group with "**power". With existing text, a
        // negative power joins with '/' and its absolute value, so "x" times ("y", -2) gives
        // "x/(y)**2"; with no existing text the sign stays, as in "(y)**-2".
        if(unit.unknownUnits!=null) {
            if(unknownUnits==null)
                unknownUnits = OPEN_PARENTHESIS_CHAR + unit.unknownUnits + CLOSE_PARENTHESIS_CHAR + MULTIPLY_CHAR + MULTIPLY_CHAR + power;
            else if(power<0)
                unknownUnits = unknownUnits + DIVIDE_CHAR + OPEN_PARENTHESIS_CHAR + unit.unknownUnits + CLOSE_PARENTHESIS_CHAR + MULTIPLY_CHAR + MULTIPLY_CHAR + (power*-1);
            else
                unknownUnits = unknownUnits + MULTIPLY_CHAR + OPEN_PARENTHESIS_CHAR + unit.unknownUnits + CLOSE_PARENTHESIS_CHAR + MULTIPLY_CHAR + MULTIPLY_CHAR + power;
        }

    }

    /**
     * Multiplies this Unit object by a second Unit object.
     * @param unit The second Unit object being used in the calculation.
     * @see #divide
     * @see #pow
     * @see #add
     * @see #subtract
     * @see #multiply(Unit,int)
     */
    public synchronized void multiply(Unit unit) {
        // Values multiply, precision falls to the smaller count, and exponents add position by
        // position; unknown texts are joined with '*' in call order.
        value *= unit.value;
        sigFigs = Math.min(sigFigs,unit.sigFigs);
        for(int i=0; i<BASE_SYMBOLS.length; i++)
            baseUnits[i] += unit.baseUnits[i];

        if(unit.unknownUnits!=null) {
            if(unknownUnits==null)
                unknownUnits = unit.unknownUnits;
            else
                unknownUnits = unknownUnits + MULTIPLY_CHAR + unit.unknownUnits;
        }
    }

    /**
     * Divides this Unit object by a second Unit object.
     * @param unit The second Unit object being used in the calculation.
     * @see #multiply
     * @see #pow
     * @see #add
     * @see #subtract
     */
    public synchronized void divide(Unit unit) {
        // Values divide and exponents subtract position by position, so J divided by N leaves a
        // value of 1 with m**1.
        value /= unit.value;
        sigFigs = Math.min(sigFigs,unit.sigFigs);
        for(int i=0; i<BASE_SYMBOLS.length; i++)
            baseUnits[i] -= unit.baseUnits[i];

        // An identical unknown text cancels to null, as "foo" divided by "foo"; otherwise a lone
        // divisor becomes "(foo)**-1" and a second text is appended as "/(foo)". Texts that differ
        // only in order or spacing do not cancel, since the check is string equality.
        if(unit.unknownUnits!=null) {
            if(unknownUnits==null)
                unknownUnits = OPEN_PARENTHESIS_CHAR + unit.unknownUnits + CLOSE_PARENTHESIS_CHAR + MULTIPLY_CHAR + MULTIPLY_CHAR + -1;
            else if(unknownUnits.equals(unit.unknownUnits))
                unknownUnits = null;
            else
                unknownUnits = unknownUnits + DIVIDE_CHAR + OPEN_PARENTHESIS_CHAR + unit.unknownUnits + CLOSE_PARENTHESIS_CHAR;
        }
    }

    /**
     * Raises this Unit object to a power.
     * @param power The integer power being applied to this unit.
     * @see #multiply
     * @see #divide
     * @see #add
     * @see #subtract
     */
    public synchronized void pow(int power) {
        // Power 1 returns at once. Power 0 gives a value of 1.0, since Math.pow of any number to 0
        // is 1, sets all exponents to 0 and drops unknown text; precision is never changed here.
        if(power==1) return;

        value = Math.pow(value,(new Integer(power)).doubleValue());
        for(int i=0; i<BASE_SYMBOLS.length; i++)
            baseUnits[i] *= power;

        // A nonzero power wraps the whole unknown text, so "a*b" squared becomes "(a*b)**2".
        if(unknownUnits!=null) {
            if(power==0)
                unknownUnits = null;
            else
                unknownUnits = OPEN_PARENTHESIS_CHAR + unknownUnits + CLOSE_PARENTHESIS_CHAR + MULTIPLY_CHAR + MULTIPLY_CHAR + power;
        }
    }

    /**
     * Adds a similar Unit object to this Unit, as long as they are compatible.
     * @param unit The compatible Unit being incorporated into this Unit
     * @exception IncompatibleUnitsException
     * @see #multiply
     * @see #pow
     * @see #divide
     * @see #subtract
     */
    public synchronized void add(Unit unit) throws IncompatibleUnitsException {
        // Addition needs equal exponents and equal unknown text; the exception arguments are the
        // other unit's text followed by this one's.
        if(!compatible(unit)) {
            Object[] o = {unit.getUnits(), getUnits()};

            throw new IncompatibleUnitsException(
                    RESOURCE, "units0", o);
        }

        // Each tenPower is the decade just below an operand's last kept digit: 12.3 with 3 figures
        // gives 1 - 3 = -2, one place under the tenths digit.
        int tenPower1 = getTenPower(value)-sigFigs;
        int tenPower2 = getTenPower(unit.value)-unit.sigFigs;

        // Both values are in SI scale, so 1 ft plus 1 m adds 0.3048 and 1.0.
        value += unit.value;

        // The sum keeps digits from its leading decade down to the coarser operand's limit: 12.3
        // (3 figures, -2) plus 0.456 (3 figures, -4) is 12.756 with leading decade 1, giving 1 -
        // (-2) = 3 figures.
        int tenPower3 = getTenPower(value)-Math.max(tenPower1,tenPower2);

        // A missing count on either side, or a sum whose leading decade is not above the coarser
        // limit, leaves the -1 marker.
        if(sigFigs<1 || unit.sigFigs<1 || tenPower3<1)
            sigFigs = -1;
        else
            sigFigs = tenPower3;
    }

    /**
     * Subtracts a compatible Unit object from this Unit object, if they are compatible.
     * @param unit The compatible Unit being subtracted from  this Unit object.
     * @exception IncompatibleUnitsException
     * @see #multiply
     * @see #pow
     * @see #add
     * @see #divide
     */
    public synchronized void subtract(Unit unit) throws IncompatibleUnitsException {
        // Same checks and precision rule as add, applied to the difference; cancellation lowers
        // the count: 100.5 minus 100.1, each with 4 figures, leaves about 0.4 with decade -1, so
        // -1 - (-2) = 1 figure.
        if(!compatible(unit)) {
            Object[] o = {unit.getUnits(), getUnits()};

            throw new IncompatibleUnitsException(
                    RESOURCE, "units0", o);
        }

        int tenPower1 = getTenPower(value)-sigFigs;
        int tenPower2 = getTenPower(unit.value)-unit.sigFigs;

        value -= unit.value;

        int tenPower3 = getTenPower(value)-Math.max(tenPower1,tenPower2);

        if(sigFigs<1 || unit.sigFigs<1 || tenPower3<1)
            sigFigs = -1;
        else
            sigFigs = tenPower3;
    }

    /**
     * Returns the exponent of the leading decimal digit: 250 gives 2 and 0.05 gives -2; zero,
     * which has no logarithm, is given 0.
     */
    private static int getTenPower(double num) {
        if(num==0.0) return 0;
        else return (int) Math.floor(Math.log10(Math.abs(num)));
    }

    /**
     * Takes a unit string and converts this Unit to the recognized values within it.
     * @param unitString The unit string specifying the compatible units being converted to.
     * @return The numeric converted value of this Unit.
     * @exception IncompatibleUnitsException
     * @see #convertToString
     */
    public synchronized double convert(String unitString) throws IncompatibleUnitsException,
            UnitFormatException {
        // The target's scale is found by building a Unit from the target string; for offset scales
        // the starting number is adjusted so that the constructor's own offset cancels out.
        double subtractor=0.0;
        double factor=1.0;

        // Offsets apply only when the target is exactly one of the offset symbols, such as "degF".
        Double additiveConstant = (Double) additiveConstantsTable.get(unitString);

        if(additiveConstant != null) {
            // factor is chosen so the constructor adds the offset back: 1 - 459.67 = -458.67, plus
            // 459.67 in setUnits gives 1.0, so systemUnit.value is just the scale, 5/9 for degF.
            factor -= additiveConstant;
            subtractor = additiveConstant;
        }

        // systemUnit is one target unit in SI scale; a null or blank string gives a unitless
        // target.
        Unit systemUnit = new Unit(factor, unitString);

        // Conversion needs equal exponents and equal unknown text, so "ft" accepts a length and
        // rejects an area.
        if(!compatible(systemUnit)) {
            Object[] o = {systemUnit.getUnits(), getUnits()};

            throw new IncompatibleUnitsException(null, RESOURCE, "units0", o);
        }

        // Dividing by the target's scale gives the number in target units: 0.9144 over 0.3048
        // gives 3 ft, and 298.15 K over 5/9 gives 536.67 before the offset.
        double quotient = value/systemUnit.value;

        // Subtracting the offset finishes the temperature case, 536.67 - 459.67 = 77 degF; results
        // within 1e-11 of zero become exactly 0, so 273.15 K shown in degC does not carry a tiny
        // residue.
        if (additiveConstant!=null){
            quotient=quotient-subtractor;
            if(Math.abs(quotient)<1.0e-11 )
               quotient=0.0;
        }

        return quotient;
    }

    /**
     * Takes a unit string and converts this Unit to the recognized values within it,
     * returning the converted value formatted as a String with the given number
     * of significant figures.
     * @param unitString The unit string specifying the compatible units being converted to.
     * @param convertSigFig The number of significant figures used in formatting.
     * @return The string converted value of this Unit.
     * @exception IncompatibleUnitsException
     * @see #convert
     */

    public synchronized String convertToString(String unitString, int convertSigFig) throws IncompatibleUnitsException,
            UnitFormatException {

        // Formatting uses the requested count, not this Unit's own sigFigs.
        String result= this.doubleToString(this.convert(unitString),convertSigFig);

        return result;
    }

    /**
     * Returns a copy of this Unit divided by the units in the input string.
     * @param str The string containing the unit symbols to factor out.
     * @return A new Unit object with the specified units factored out.
     */
    public synchronized Unit factor(String str) throws UnitFormatException {
        // Works on a clone so this Unit is unchanged; factoring "N" out of 10 J leaves 10 with
        // exponent m**1.
        Unit newUnit = (Unit) clone();
        newUnit.divide(new Unit(1.0, str));
        return newUnit;
    }

    /**
     * Tests the compatibility of this Unit object to another.
     * @param unit The second Unit object being compared for compatibility
     * with the first.
     * @return True if the units are compatible; false if not.
     * @see #compatible(String)
     */
    public synchronized boolean compatible(Unit unit) {
        // Unknown text must be absent on both sides or equal as strings; text on only one side
        // makes the units incompatible.
        if(unknownUnits!=null || unit.unknownUnits!=null) {
            if(unknownUnits==null || unit.unknownUnits==null)
                return false;
            else if(!unknownUnits.equals(unit.unknownUnits))
                return false;
        }

        boolean compatible = true;

        // Values and precision play no part: ft and m, or J and N*m, are compatible because their
        // exponents match.
        for(int i=0; i<BASE_SYMBOLS.length; i++) {
            if(baseUnits[i]!=unit.baseUnits[i]) {
                compatible = false;
                break;
            }
        }

        return compatible;
    }

    /**
     * Tests the compatibility of this Unit object to another.
     * @param unit The second Unit object being compared for compatibility
     * with the first.
     * @return True if the units are compatible; false if not.
     * @see #compatible(Unit)
     */
    public synchronized boolean compatible(String unit) throws UnitFormatException {
        // The string is parsed first, so a malformed string throws UnitFormatException instead of
        // returning false.
        return compatible(new Unit(1.0, unit));
    }

    /**
     * Tests whether this Unit contains units that are not recognized.
     * @return True if the unit contains unknown units; false if not.
     */
    public synchronized boolean containsUnknownUnits() {
        return unknownUnits!=null;
    }

    /**
     * Gets this Unit's string representation, which consists of its value
     * followed by its units represented as "identifier**power" pairs.
     * @return This Unit's string representation
     * @see #toString(Map, int)
     */
    public synchronized String toString() {
        // The number is the SI-scaled value at MAX_SIG_FIGS followed by base symbols, so a Unit
        // made from 1 ft prints 0.3048 with units m.
        return getValueString()+" "+getUnits();
    }

    /**
     * Gets this Unit's string representation, which consists of its value
     * followed by its units represented as "identifier**power" pairs.
     * @param systemMap A Map object containing the desired conversions.
     * @return This Unit's string representation.
     * @see #toString()
     */
    public synchronized String toString(Map systemMap, int convertSigFig) throws UnitFormatException,
            IncompatibleUnitsException {
        // The map replaces base symbols, keyed by BASE_SYMBOLS entries such as "m", with target
        // unit text; the value is then converted into the resulting string and formatted with
        // convertSigFig.
        return toString(getSystemSymbols(systemMap),
                convertSigFig);
    }

    /**
     * Gets the value string of this Unit, including no units.
     * @return the value string of this Unit.
     * @see #getValueString(Map, int)
     */
    public synchronized String getValueString() {
        return doubleToString(value,MAX_SIG_FIGS);
    }

    /**
     * Gets the value string of this Unit, converted to the desired values as
     * specified in the Map object, and including no units identifiers.
     * @param systemMap A Map object containing the desired conversions.
     * @return This Unit's string value representation.
     * @see #getValueString()
     */
    public synchronized String getValueString(Map systemMap, int convertSigFig) throws UnitFormatException,
            IncompatibleUnitsException {
        // Failures in building or converting the mapped unit text come back from the private
        // overload as exception text rather than being thrown.
        return getValueString(getSystemSymbols(systemMap),
                convertSigFig);
    }

    /**
     * Gets the units string of this Unit object, without the preceding value string.
     * @return This Unit object's string units representation, with no value representation.
     * @see #getUnits()
     */
    public synchronized String getUnits(Map systemMap) throws UnitFormatException,
            IncompatibleUnitsException {
        // Returns the mapped unit text after convert has checked that it parses and matches;
        // errors propagate to the caller.
        return getUnits(getSystemSymbols(systemMap));
    }

    /**
     * Gets the minimum rounding equivalent of this Unit object in a desired sigFigs value.
     * @param sf the Units sigfig value
     * @return The minimum equivalent Unit object.
     */
    public synchronized Unit getMinimumRoundingEquivalent (int sf) {
        // Works on a clone, so this Unit keeps its value and count; the requested count is clamped
        // by setSigFigs before NumericToolkitUtil rounds with direction 1.
        Unit u2 = (Unit) clone();
        try {
            u2.setSigFigs(sf);
            u2.setValue(roundingEquivalent(u2.getValue(),u2.getSigFigs(),1));
        } catch(WTPropertyVetoException pve) {
        }
        return u2;
    }

    /**
     * Gets the minimum rounding equivalent of this Unit object based on its current sigfig value.
     * @return The minimum equivalent Unit object.
     */

    public synchronized Unit getMinimumRoundingEquivalent () {
        // Same as above but with the clone's existing count.
        Unit u2 = (Unit) clone();
        try {
            u2.setValue(roundingEquivalent(u2.getValue(),u2.getSigFigs(),1));
        } catch(WTPropertyVetoException pve) {
        }
        return u2;
    }

    /**
     * Gets the maximum rounding equivalent of this Unit object in a desired sigFigs value.
     * @param sf the Units sigfig value
     * @return The maximum equivalent Unit object.
     */

    public synchronized Unit getMaximumRoundingEquivalent (int sf) {
        // Direction -1 is the only difference from the minimum variant.
        Unit u2 = (Unit) clone();
        try {
            u2.setSigFigs(sf);
            u2.setValue(roundingEquivalent(u2.getValue(),u2.getSigFigs(),-1));
        } catch(WTPropertyVetoException pve) {
        }
        return u2;
    }

    /**
     * Gets the maximum rounding equivalent of this Unit object based on its current sigfig value.
     * @return The maximum equivalent Unit object.
     */
    public synchronized Unit getMaximumRoundingEquivalent () {
        Unit u2 = (Unit) clone();
        try {
            u2.setValue(roundingEquivalent(u2.getValue(),u2.getSigFigs(),-1));
        } catch(WTPropertyVetoException pve) {
        }
        return u2;
    }

    /**
     * Checks for equality of this Unit to another Unit.
     * @param obj The second Unit to be compared to the first.
     * @return True of the two Unit objects are equivalent, false if not.
     */
    public synchronized boolean equals(Object obj) {
        if(obj==null) {
            return false;
        }

        if(!(obj instanceof Unit)) {
            return false;
        }

        Unit unit = (Unit) obj;

        // Two Units with the same value but different precision are unequal.
        if(this.getSigFigs()!=unit.getSigFigs()) {
            return false;
        }

        // compatible compares exponents and unknown text, so a Unit made from 1 ft and one made
        // from 0.3048 m pass this step.
        if(!this.compatible(unit)) {
            return false;
        }

        // Values are compared as text from doubleToString with a count of -1, so equality rests on
        // the formatted strings, not on the raw doubles.
        return doubleToString(this.getValue(), -1).equals(doubleToString(unit.getValue(), -1));
    }

    /**
     * Clones this Unit object.
     * @return the cloned Unit object.
     */
    public synchronized Object clone() {
        try {
            // super.clone copies fields shallowly; the exponent array is then replaced by a copy
            // because multiply, divide and pow change it in place, and a shared array would let
            // arithmetic on the copy change the original or a predefined constant.
            Unit newUnit = (Unit) super.clone();

            newUnit.value = value;
            newUnit.sigFigs = sigFigs;
            newUnit.unknownUnits = unknownUnits;
            newUnit.baseUnits = new int[BASE_SYMBOLS.length];

            System.arraycopy(baseUnits, 0, newUnit.baseUnits, 0,
                    BASE_SYMBOLS.length);

            return newUnit;
        } catch(CloneNotSupportedException e) {
            // can't happen
            throw new InternalError();
        }
    }

    /**
     * Static method for use in retrieving a reference to, say METER, by using
     * the "m" in the input string. A symbol may carry a one character prefix.
     * @param s The symbol, optionally preceded by a prefix.
     * @return The Unit object associated with the identifier, or null if no such
     * object exists.
     */
    public static Unit lookupSymbol(String s) {
        // Relies on the tables filled by the first public constructor. The exact symbol wins over
        // any prefix reading, so "cd" is the candela and "min" the minute.
        Unit result = (Unit) symbolTable.get(s);
        if(result==null) {
            // Otherwise the first character is tried as a prefix and the rest as a symbol: "km"
            // finds "m" and then prefix "k".
            result = (Unit) symbolTable.get(s.substring(1, s.length()));
            if(result!=null) {
                Double factor = (Double) prefixTable.get(s.substring(0, 1));
                // A known remainder after an unknown first character, as in "xm", gives null,
                // which parseUnit turns into unknown text.
                if(factor==null) {
                    return null;
                }
                // The constant is cloned before scaling, so METER keeps 1.0 while the result for
                // "km" holds 1000.0 with METER's precision.
                result = (Unit) result.clone();
                result.scale(factor.doubleValue());
            }
        }
        // An exact match returns the shared predefined object itself, so a caller that wants to
        // change it must clone it first; parseUnit only reads it through multiply.
        return result;
    }

    private synchronized String toString(String[] str, int convertSigFig) throws UnitFormatException,
            IncompatibleUnitsException {
        // This call sits outside the try blocks, so its exceptions reach the caller; only failures
        // of the second convert come back as text.
        String unitString=getUnits(str);
        try {
            try {
                return this.doubleToString(this.convert(unitString),convertSigFig) + " " + unitString;
            }
            catch (UnitFormatException e) {
                // Should never happen!
                return e.toString();
            }
        }
        catch (IncompatibleUnitsException e) {
            return e.toString();
        }
    }

    private synchronized String getValueString(String[] str, int convertSigFig) throws UnitFormatException,
            IncompatibleUnitsException {
        // Unlike the toString overload above, both steps sit inside the try, so every format or
        // compatibility failure is returned as text.
        try {
            try {
                return this.doubleToString(this.convert(getUnits(str)),convertSigFig);
            }
            catch (UnitFormatException e) {
                // Should never happen!
                return e.toString();
            }
        }
        catch (IncompatibleUnitsException e) {
            return e.toString();
        }
    }

    private synchronized String getUnits(String[] str)
            throws UnitFormatException, IncompatibleUnitsException {
        String result = getKnownUnits(str);

        if(unknownUnits!=null) {
            StringBuffer buffer = new StringBuffer(result);

            if(buffer.length()>0) {
                buffer.append(MULTIPLY_CHAR);
            }

            buffer.append(unknownUnits);
            result = buffer.toString();
        }

        // Run only as a check; its result is discarded, and it throws if the mapped text does not
        // parse or describes different exponents or unknown text.
        convert(result); // throws if the units are not valid or not compatible

        return result;
    }

    /**
     * Writes exponents in BASE_SYMBOLS order using str for the names; the first nonzero entry
     * decides whether a leading "1/" is needed, and later ones join with '*' or '/'. Pascal (kg 1,
     * m -1, s -2) gives "kg/m/s**2", and hertz alone gives "1/s".
     */
    private synchronized String getKnownUnits(String[] str) {
        StringBuffer result = new StringBuffer();
        boolean first = true;

        for(int i = 0; i<BASE_SYMBOLS.length;i++) {
            if(baseUnits[i]!=0) {
                if(first) {
                    // A negative exponent prints its absolute value after a slash, since parseUnit
                    // reads the slash as a factor of -1 on the next component.
                    if(baseUnits[i]<-1) {
                        result.append("1" + DIVIDE_CHAR + str[i]
                                + MULTIPLY_CHAR + MULTIPLY_CHAR + (-1 * baseUnits[i]));
                    } else {
                        if(baseUnits[i]==-1) {
                            result.append("1" + DIVIDE_CHAR + str[i]);
                        } else {
                            if(baseUnits[i]==1) {
                                result.append(str[i]);
                            } else {
                                result.append(str[i]
                                        + MULTIPLY_CHAR + MULTIPLY_CHAR + baseUnits[i]);
                            }
                        }
                    }
                } else {
                    if(baseUnits[i]<-1) {
                        result.append(DIVIDE_CHAR + str[i]
                                + MULTIPLY_CHAR + MULTIPLY_CHAR + (-1 * baseUnits[i]));
                    } else {
                        if(baseUnits[i]==-1) {
                            result.append(DIVIDE_CHAR + str[i]);
                        } else {
                            if(baseUnits[i]==1) {
                                result.append(MULTIPLY_CHAR + str[i]);
                            } else {
                                result.append(MULTIPLY_CHAR + str[i]
                                        + MULTIPLY_CHAR + MULTIPLY_CHAR + baseUnits[i]);
                            }
                        }
                    }
                }

                first = false;
            }
        }

        return result.toString();
    }

    private synchronized String[] getSystemSymbols(Map systemMap)
            throws UnitFormatException {
        String systemUnit       = null;
        String[] units          = new String[BASE_SYMBOLS.length];

        // Starts from the plain base symbol for every position and replaces only those the map
        // names.
        for(int i=0; i<BASE_SYMBOLS.length; i++) {
            units[i] = BASE_SYMBOLS[i];
            try {
                if(systemMap!=null) {
                    systemUnit = (String) systemMap.get(units[i]);
                    if(systemUnit!=null) {
                        // Compound replacements are parenthesized so a following exponent covers
                        // the whole text: "a*b" for m with exponent 2 prints "(a*b)**2", not
                        // "a*b**2".
                        if(systemUnit.indexOf(MULTIPLY_CHAR)>=0 ||
                                systemUnit.indexOf(DIVIDE_CHAR)>=0 ||
                                systemUnit.indexOf(POWER_CHAR)>=0) {
                            systemUnit = OPEN_PARENTHESIS_CHAR + systemUnit + CLOSE_PARENTHESIS_CHAR;
                        }

                        units[i] = systemUnit;
                    }
                }
            } catch(ClassCastException e) {
                // A map value that is not a String ends up here and is reported as a malformed
                // unit string with an empty argument.
                Object[] o = {""};
                throw new UnitFormatException(
                        RESOURCE, "units2", o);

            }
        }
        return units;
    }

    private void loadTables() {
        symbolTable = new HashMap();

        // Several symbols are also prefix letters ("m", "h", "H", "d", "c", "a", "u", "T", "P",
        // "K" and the micro sign); lookupSymbol's exact match keeps them as units when they stand
        // alone.
        symbolTable.put(UNITLESS_SYMBOL,                UNITLESS);
        symbolTable.put(AMPERE_SYMBOL,                  AMPERE);
        symbolTable.put(ARE_SYMBOL,                  ARE);
        symbolTable.put(ACRE_SYMBOL,                  ACRE);
        symbolTable.put(ANGSTROM_SYMBOL,                  ANGSTROM);
        symbolTable.put(ANGSTROM_SYMBOL_ALT,                  ANGSTROM);
        symbolTable.put(ARCMIN_SYMBOL,                  ARCMIN);
        symbolTable.put(ARCSEC_SYMBOL,                  ARCSEC);
        symbolTable.put(ATM_SYMBOL,                  ATM);
        symbolTable.put(ATOMIC_MASS_SYMBOL,                  ATOMIC_MASS);
        symbolTable.put(AU_SYMBOL,                  AU);
        symbolTable.put(BARN_SYMBOL,                  BARN);
        symbolTable.put(BAR_SYMBOL,                  BAR);
        symbolTable.put(BARREL_SYMBOL,                  BARREL);
        symbolTable.put(BECQUEREL_SYMBOL,                  BECQUEREL);
        symbolTable.put(BTU_SYMBOL,                  BTU);
        symbolTable.put(BIT_SYMBOL,                  BIT);
        symbolTable.put(BYTE_SYMBOL,                  BYTE);
        symbolTable.put(US_BUSHEL_SYMBOL,                  US_BUSHEL);
        symbolTable.put(SPEED_OF_LIGHT_SYMBOL,                  SPEED_OF_LIGHT);
        symbolTable.put(COULOMB_SYMBOL,                  COULOMB);
        symbolTable.put(CALORIE_SYMBOL,                  CALORIE);
        symbolTable.put(CANDELA_SYMBOL,                  CANDELA);
        symbolTable.put(CHAIN_SYMBOL,                  CHAIN);
        symbolTable.put(CURIE_SYMBOL,                  CURIE);
        symbolTable.put(CARAT_SYMBOL,                  CARAT);
        symbolTable.put(US_CUP_SYMBOL,                  US_CUP);
        symbolTable.put(DAY_SYMBOL,                  DAY);
        symbolTable.put(DAY_SYMBOL_ALT,                  DAY);
        symbolTable.put(DEGREE_SYMBOL,                  DEGREE);
        symbolTable.put(DEGREE_SYMBOL_ALT,                  DEGREE);
        symbolTable.put(DEGREE_CELSIUS_SYMBOL,                  DEGREE_CELSIUS);
        symbolTable.put(DEGREE_CELSIUS_SYMBOL_A,                  DEGREE_CELSIUS);
        symbolTable.put(DEGREE_CELSIUS_SYMBOL_B,                  DEGREE_CELSIUS);
        symbolTable.put(DEG_FAHRENHEIT_SYMBOL,                  DEG_FAHRENHEIT);
        symbolTable.put(DEG_FAHRENHEIT_SYMBOL_A,                  DEG_FAHRENHEIT);
        symbolTable.put(DEG_FAHRENHEIT_SYMBOL_B,                  DEG_FAHRENHEIT);
        symbolTable.put(DEGREE_RANKINE_SYMBOL,                  DEGREE_RANKINE);
        symbolTable.put(DEGREE_RANKINE_SYMBOL_A,                  DEGREE_RANKINE);
        symbolTable.put(DYNE_SYMBOL,                  DYNE);
        symbolTable.put(ERG_SYMBOL,                  ERG);
        symbolTable.put(ELECTRON_VOLT_SYMBOL,                  ELECTRON_VOLT);
        symbolTable.put(FARAD_SYMBOL,                  FARAD);
        symbolTable.put(FATHOM_SYMBOL,                  FATHOM);
        symbolTable.put(BOARD_FOOT_SYMBOL,                  BOARD_FOOT);
        symbolTable.put(FOOTCANDLE_SYMBOL,                  FOOTCANDLE);
        symbolTable.put(FARADAY_SYMBOL,                  FARADAY);
        symbolTable.put(FERMI_SYMBOL,                  FERMI);
        symbolTable.put(FOOTLAMBERT_SYMBOL,                  FOOTLAMBERT);
        symbolTable.put(US_FLUID_OUNCE_SYMBOL,                  US_FLUID_OUNCE);
        symbolTable.put(UK_FLUID_OUNCE_SYMBOL,                  UK_FLUID_OUNCE);
        symbolTable.put(FOOT_SYMBOL,                  FOOT);
        symbolTable.put(SURVEY_FOOT_SYMBOL,                  SURVEY_FOOT);
        symbolTable.put(GRAM_SYMBOL,                  GRAM);
        symbolTable.put(STANDARD_GRAVITY_SYMBOL,                  STANDARD_GRAVITY);
        symbolTable.put(CANADIAN_GALLON_SYMBOL,                  CANADIAN_GALLON);
        symbolTable.put(UK_GALLON_SYMBOL,                  UK_GALLON);
        symbolTable.put(US_GALLON_SYMBOL,                  US_GALLON);
        symbolTable.put(US_GALLON_SYMBOL_ALT,                  US_GALLON);
        symbolTable.put(GRAM_FORCE_SYMBOL,                  GRAM_FORCE);
        symbolTable.put(US_GILL_SYMBOL,                  US_GILL);
        symbolTable.put(GRADE_SYMBOL,                  GRADE);
        symbolTable.put(GRAIN_SYMBOL,                  GRAIN);
        symbolTable.put(GRAY_SYMBOL,                  GRAY);
        symbolTable.put(HENRY_SYMBOL,                  HENRY);
        symbolTable.put(HOUR_SYMBOL,                  HOUR);
        symbolTable.put(HOUR_SYMBOL_ALT,                  HOUR);
        symbolTable.put(HECTARE_SYMBOL,                  HECTARE);
        symbolTable.put(HORSEPOWER_SYMBOL,                  HORSEPOWER);
        symbolTable.put(HERTZ_SYMBOL,                  HERTZ);
        symbolTable.put(INCH_SYMBOL,                  INCH);
        symbolTable.put(INCHES_MERCURY_ZERO_C_SYMBOL,                  INCHES_MERCURY_ZERO_C);
        symbolTable.put(INCHES_MERCURY_60DEG_F_SYMBOL,                  INCHES_MERCURY_60DEG_F);
        symbolTable.put(JOULE_SYMBOL,                  JOULE);
        symbolTable.put(KELVIN_SYMBOL,                  KELVIN);
        symbolTable.put(KELVIN_SYMBOL_ALT,                  KELVIN);
        symbolTable.put(KILOGRAM_SYMBOL,                  KILOGRAM);
        symbolTable.put(KILOPOUND_FORCE_SYMBOL,                  KILOPOUND_FORCE);
        symbolTable.put(NAUTICAL_MPH_SYMBOL,                  NAUTICAL_MPH);
        symbolTable.put(NIBBLE_SYMBOL,                  NIBBLE);
        symbolTable.put(KILOMETERS_PER_H_SYMBOL,                  KILOMETERS_PER_H);
        symbolTable.put(LITER_SYMBOL,                  LITER);
        symbolTable.put(LITER_SYMBOL_ALT,                  LITER);
        symbolTable.put(LAMBERT_SYMBOL,                  LAMBERT);
        symbolTable.put(POUND_FORCE_SYMBOL,                  POUND_FORCE);
        symbolTable.put(POUND_FORCE_ALT_SYMBOL,                  POUND_FORCE_ALT);
        symbolTable.put(POUND_SYMBOL,                  POUND);
        symbolTable.put(POUND_SYMBOL_ALT,                  POUND);
        symbolTable.put(TROY_POUND_SYMBOL,                  TROY_POUND);
        symbolTable.put(LUMEN_SYMBOL,                  LUMEN);
        symbolTable.put(LUX_SYMBOL,                  LUX);
        symbolTable.put(LIGHT_YEAR_SYMBOL,                  LIGHT_YEAR);
        symbolTable.put(METER_SYMBOL,                  METER);
        symbolTable.put(MHO_SYMBOL,                  MHO);
        symbolTable.put(MHO_SYMBOL_ALT_A,                  MHO);
        symbolTable.put(MHO_SYMBOL_ALT_B,                  MHO);
        symbolTable.put(MILE_SYMBOL,                  MILE);
        symbolTable.put(US_MILE_SYMBOL,                  US_MILE);
        symbolTable.put(MIL_SYMBOL,                  MIL);
        symbolTable.put(MINUTE_SYMBOL,                  MINUTE);
        symbolTable.put(METERS_MERCURY_ZERO_C_SYMBOL,                  METERS_MERCURY_ZERO_C);
        symbolTable.put(MOLE_SYMBOL,                  MOLE);
        symbolTable.put(MILES_PER_GALLON_SYMBOL,                  MILES_PER_GALLON);
        symbolTable.put(MILES_PER_HOUR_SYMBOL,                  MILES_PER_HOUR);
        symbolTable.put(NEWTON_SYMBOL,                  NEWTON);
        symbolTable.put(NAUTICAL_MILE_SYMBOL,                  NAUTICAL_MILE);
        symbolTable.put(OHM_SYMBOL,                  OHM);
        symbolTable.put(OHM_SYMBOL_ALT_A,                  OHM);
        symbolTable.put(OHM_SYMBOL_ALT_B,                  OHM);
        symbolTable.put(OUNCE_SYMBOL,                  OUNCE);
        symbolTable.put(OUNCE_SYMBOL_ALT,                  OUNCE);
        symbolTable.put(TROY_OUNCE_SYMBOL,                  TROY_OUNCE);
        symbolTable.put(POISE_SYMBOL,                  POISE);
        symbolTable.put(PASCAL_SYMBOL,                  PASCAL);
        symbolTable.put(PARSEC_SYMBOL,                  PARSEC);
        symbolTable.put(POUNDAL_SYMBOL,                  POUNDAL);
        symbolTable.put(PECK_SYMBOL,                  PECK);
        symbolTable.put(PERCENT_SYMBOL,                  PERCENT);
        symbolTable.put(PHOT_SYMBOL,                  PHOT);
        symbolTable.put(PSI_SYMBOL,                  PSI);
        symbolTable.put(PINT_SYMBOL,                  PINT);
        symbolTable.put(PINT_DRY_SYMBOL,                  PINT_DRY);
        symbolTable.put(QUART_SYMBOL,                  QUART);
        symbolTable.put(QUART_DRY_SYMBOL,                  QUART_DRY);
        symbolTable.put(RADIAN_SYMBOL,                  RADIAN);
        symbolTable.put(ROENTGEN_SYMBOL, 				ROENTGEN);
        symbolTable.put(RAD_SYMBOL, 		RAD);
        symbolTable.put(RADIAN_ALT_SYMBOL,                  RADIAN_ALT);
        symbolTable.put(ROD_SYMBOL,                  ROD);
        symbolTable.put(REM_SYMBOL,                  REM);
        symbolTable.put(REVOLUTION_SYMBOL,                  REVOLUTION);
        symbolTable.put(RPM_SYMBOL,                  RPM);
        symbolTable.put(SECOND_SYMBOL,                  SECOND);
        symbolTable.put(SECOND_SYMBOL_ALT,                  SECOND);
        symbolTable.put(MICRO_SECOND_SYMBOL,                  MICRO_SECOND);
        symbolTable.put(SIEMENS_SYMBOL,                  SIEMENS);
        symbolTable.put(STILB_SYMBOL,                  STILB);
        symbolTable.put(SLUG_SYMBOL,                  SLUG);
        symbolTable.put(STERADIAN_SYMBOL,                  STERADIAN);
        symbolTable.put(STERE_SYMBOL,                  STERE);
        symbolTable.put(STOKES_SYMBOL,                  STOKES);
        symbolTable.put(SIEVERT_SYMBOL,                  SIEVERT);
        symbolTable.put(TESLA_SYMBOL,                  TESLA);
        symbolTable.put(TABLESPOON_SYMBOL,                  TABLESPOON);
        symbolTable.put(EEC_THERM_SYMBOL,                  EEC_THERM);
        symbolTable.put(SHORT_TON_US_SYMBOL,                  SHORT_TON_US);
        symbolTable.put(SHORT_TON_US_SYMBOL_ALT,                  SHORT_TON_US);
        symbolTable.put(METRIC_TON_SYMBOL,                  METRIC_TON);
        symbolTable.put(METRIC_TON_SYMBOL_ALT,                  METRIC_TON);
        symbolTable.put(LONG_TON_UK_SYMBOL,                  LONG_TON_UK);
        symbolTable.put(TORR_SYMBOL,                  TORR);
        symbolTable.put(TEASPOON_SYMBOL,                  TEASPOON);
        symbolTable.put(MICRON_SYMBOL,                  MICRON);
        symbolTable.put(MICRON_SYMBOL_ALT,                  MICRON);
        symbolTable.put(MICRON_SYMBOL_ALT_B,                  MICRON);
        symbolTable.put(VOLT_SYMBOL,                  VOLT);
        symbolTable.put(WATT_SYMBOL,                  WATT);
        symbolTable.put(WEBER_SYMBOL,                  WEBER);
        symbolTable.put(WEEK_SYMBOL,                  WEEK);
        symbolTable.put(WEEK_SYMBOL_ALT,                  WEEK);
        symbolTable.put(YARD_SYMBOL,                  YARD);
        symbolTable.put(YEAR_SYMBOL,                  YEAR);

        // Multipliers keyed by a single prefix character; lookupSymbol applies them to a clone of
        // the unit found after the prefix.
        prefixTable = new HashMap();
        prefixTable.put(YOTTA_PREFIX,                  new Double(1.0e+24)); // Y
        prefixTable.put(ZETTA_PREFIX,                  new Double(1.0e+21)); // Z
        prefixTable.put(EXA_PREFIX,                  new Double(1.0e+18)); // E
        prefixTable.put(PETA_PREFIX,                  new Double(1.0e+15)); // P
        prefixTable.put(TERA_PREFIX,                  new Double(1.0e+12)); // T
        prefixTable.put(GIGA_PREFIX,                  new Double(1.0e+09)); // G
        prefixTable.put(MEGA_PREFIX,                  new Double(1.0e+06)); // M
        prefixTable.put(KILO_PREFIX,                  new Double(1.0e+03)); // k
        prefixTable.put(KILO_PREFIX_ALT,                  new Double(1.0e+03)); // K
        prefixTable.put(HECTO_PREFIX,                  new Double(1.0e+02)); // h
        prefixTable.put(HECTO_PREFIX_ALT,                  new Double(1.0e+02)); // H
        prefixTable.put(DEKA_PREFIX,                  new Double(1.0e+01)); // D
        prefixTable.put(DECI_PREFIX,                  new Double(1.0e-01)); // d
        prefixTable.put(CENTI_PREFIX,                  new Double(1.0e-02)); // c
        prefixTable.put(MILLI_PREFIX,                  new Double(1.0e-03)); // m
        prefixTable.put(MICRO_PREFIX,                  new Double(1.0e-06)); // u
        prefixTable.put(MICRO_PREFIX_ALT,                  new Double(1.0e-06)); // micro sign
        prefixTable.put(NANO_PREFIX,                  new Double(1.0e-09)); // n
        prefixTable.put(PICO_PREFIX,                  new Double(1.0e-12)); // p
        prefixTable.put(FEMTO_PREFIX,                  new Double(1.0e-15)); // f
        prefixTable.put(ATTO_PREFIX,                  new Double(1.0e-18)); // a
        prefixTable.put(ZEPTO_PREFIX,                  new Double(1.0e-21)); // z
        prefixTable.put(YOCTO_PREFIX,                  new Double(1.0e-24)); // y

        systemTable = new HashMap();
        // Offsets keyed by the exact symbol text; in this method only the Celsius and Fahrenheit
        // forms get one, so kelvin and Rankine strings shift nothing.
        additiveConstantsTable = new HashMap();
        Double x = new Double(DEGREE_CELSIUS_ADDITIVE_CONSTANT);
        Double y = new Double(DEG_FAHRENHEIT_ADDITIVE_CONSTANT);

        additiveConstantsTable.put(DEGREE_CELSIUS_SYMBOL, x );
        additiveConstantsTable.put(DEGREE_CELSIUS_SYMBOL_A, x);
        additiveConstantsTable.put(DEGREE_CELSIUS_SYMBOL_B, x);

        additiveConstantsTable.put(DEG_FAHRENHEIT_SYMBOL, y);
        additiveConstantsTable.put(DEG_FAHRENHEIT_SYMBOL_A, y);
        additiveConstantsTable.put(DEG_FAHRENHEIT_SYMBOL_B, y);

        // Base symbols beyond the ten exponents set by the base units constructor
        for(int i=10; i<BASE_SYMBOLS.length; i++) {
            // A clone of UNITLESS with one exponent set gives each base symbol past position 9 its
            // own unit of value 1.0; for the BASE_SYMBOLS shown that is only USD at position 10.
            Unit baseUnit = (Unit) UNITLESS.clone();
            baseUnit.baseUnits[i] = 1;
            symbolTable.put(BASE_SYMBOLS[i], baseUnit);
        }

        // Runs last and receives both maps, so any entry it puts under a key already used above
        // replaces that entry.
        PureSymbolLoader.loadPureSymbols( symbolTable, additiveConstantsTable );
    }

    private static int countSigFigs(String value) {
        return NumericToolkitUtil.countSigFigs( value );
    }

    private String doubleToString(double num, int sigs ) {

        // Delegate to overloaded version, with no explicit locale
        return doubleToString( num, sigs, null );
    }

    private String doubleToString( double num, int sigs, Locale context ) {

        // Delegate to the NumericToolkitUtil implementation
        return NumericToolkitUtil.doubleToString( num, sigs, context );
    }

    /**
     * Parses units from start to end left to right, keeping one pending component (componentStart
     * to componentEnd) and its exponent powerTemp. Each single '*' or '/' closes the pending
     * component by parsing it recursively and multiplying it in with powerTemp; after '/' the next
     * component starts at -1. "**" or '^' multiply powerTemp by an integer, and a parenthesized
     * group becomes one component.
     */
    private Unit parseUnit(char[] units, int start, int end) throws UnitFormatException {
        // Starts from a clone of UNITLESS so the accumulated multiplications never touch the
        // shared constant.
        Unit newUnit        = (Unit) UNITLESS.clone();
        Unit unitTemp       = null;
        int powerTemp       = 1;
        int componentStart  = start;
        int s               = start;
        int componentEnd    = start;
        boolean isSubUnit   = false;

        // A leading operator has nothing to apply to and is rejected as malformed.
        switch (units[s]) {
            case MULTIPLY_CHAR:
            case DIVIDE_CHAR:
            case POWER_CHAR:
                Object[] args = {new String(units)};
                throw new UnitFormatException(
                    RESOURCE, "units2", args);
        }

        for ( ; s<=end; s++) {
            int index;

            switch(units[s]) {
                case OPEN_PARENTHESIS_CHAR:
                    // The match is searched from componentStart, which equals s when the group
                    // begins a component; the '(' is then skipped, s jumps to the ')' and the
                    // component covers only the text inside.
                    index = getCloseIndex(units,componentStart);
                    if(index<0) {
                        Object[] o = {new String(units)};
                        throw new UnitFormatException(
                            RESOURCE, "units2", o);
                    }
                    componentStart++;
                    s = index;
                    componentEnd = s-1;
                    isSubUnit=true;

                    break;
                // Matched closing parentheses are jumped over, so any ')' reached here has no
                // opener.
                case CLOSE_PARENTHESIS_CHAR: {
                    Object[] o = {new String(units)};
                    throw new UnitFormatException(
                        RESOURCE, "units2", o);
                }
                case '*':
                    try {
                        switch (units[s+1]) {
                            case MULTIPLY_CHAR:
                                // Steps over the second '*' and moves s to the last character
                                // before the next '*' or '/', so the exponent text runs from index
                                // to s.
                                index = ++s+1;
                                for ( ; s<end; s++) {
                                    if(units[s+1]==MULTIPLY_CHAR ||units[s+1]==DIVIDE_CHAR)
                                        break;
                                }

                                try {
                                    // Exponents multiply into powerTemp, so after '/' the text
                                    // "s**2" gives -2, and a chain such as "m**2**3" gives 6.
                                    powerTemp *= Integer.parseInt(new String(units, index, s-index+1));
                                }
                                     catch(NumberFormatException e) {
                                         try {
                                             // Non-integer exponent: kept as part of the symbol
                                             Double.valueOf(new String(units, index, s-index+1));
                                             // A decimal exponent such as "m**2.5" is not applied:
                                             // the component is widened by the operator and
                                             // exponent, 3 + s - index characters (5 for "**2.5"),
                                             // so the full text is looked up as one symbol and,
                                             // unless a symbol with that exact text exists, ends
                                             // as unknown text.
                                             componentEnd += 3+s-index;
                                             isSubUnit=false;
                                         }
                                         catch (NumberFormatException e2) {
                                         Object[] o = {new String(units)};
                                         // An exponent that is neither an integer nor a decimal,
                                         // such as "m**x" or an empty one after a final "**", is
                                         // malformed.
                                         throw new UnitFormatException(
                                         RESOURCE, "units2", o);
                                     }
                                     }
                                catch (StringIndexOutOfBoundsException e) {
                                    Object[] o = {new String(units)};
                                    throw new UnitFormatException(
                                    RESOURCE, "units2", o);
                                }

                                break;
                            case DIVIDE_CHAR:

                            case POWER_CHAR:
                                Object[] args = {new String(units)};
                                throw new UnitFormatException(
                                    RESOURCE, "units2", args);
                            default:
                                // A single '*' parses the pending component on its own, applies it
                                // with the current powerTemp, and starts the next component after
                                // the operator with exponent 1.
                                unitTemp = parseUnit(units, componentStart, componentEnd);
                                componentStart = s+1;
                                newUnit.multiply(unitTemp, powerTemp);
                                powerTemp = 1;
                                break;
                        }
                    }
                    catch (ArrayIndexOutOfBoundsException e) {
                        // A trailing '*' has no following character; the out-of-range read is
                        // reported as a malformed string.
                        Object[] o = {new String(units)};
                        throw new UnitFormatException(
                            RESOURCE, "units2", o
                        );
                    }
                    break;
                case '/':
                    try {
                        switch(units[s+1]) {
                            case MULTIPLY_CHAR:

                            case DIVIDE_CHAR:

                            case POWER_CHAR:
                                // A '/' followed by another operator is malformed.
                                Object[] args = {new String(units)};
                                throw new UnitFormatException(
                                    RESOURCE, "units2", args
                                );
                            default:
                                // The component before '/' is applied with its own power and -1 is
                                // set for the one after it, so "m/s" gives m**1 and s**-1, and
                                // "kg/m/s**2" divides by m and by s**2 in turn.
                                unitTemp = parseUnit(units, componentStart, componentEnd);
                                componentStart = s+1;
                                newUnit.multiply(unitTemp, powerTemp);
                                powerTemp = -1;
                                break;
                        }
                    }
                    catch (ArrayIndexOutOfBoundsException e) {
                        // A trailing '/' has no divisor; the out-of-range read is reported as a
                        // malformed string.
                        Object[] o = {new String(units)};
                        throw new UnitFormatException(
                            RESOURCE, "units2", o
                        );
                    }
                    break;
                case '^':
                    // '^' is handled like "**": the exponent text runs from the next character to
                    // the last one before a '*' or '/'.
                    index = s+1;
                    for ( ; s < end; s++) {
                        if(units[s+1]==MULTIPLY_CHAR ||units[s+1]==DIVIDE_CHAR)
                            break;
                    }
                    try {
                        powerTemp *= Integer.parseInt(new String(units, index, s-index+1));
                    }
                    catch(NumberFormatException e) {
                        try {
                            // Non-integer exponent: kept as part of the symbol
                            Double.valueOf(new String(units, index, s-index+1));
                            // Widened by 2 + s - index characters, one fewer than the "**" case
                            // because the operator is a single character; "m^2.5" covers all 5
                            // characters.
                            componentEnd += 2+s-index;
                            isSubUnit=false;
                        }
                        catch (NumberFormatException e2) {
                            Object[] o = {new String(units)};
                            throw new UnitFormatException(
                                RESOURCE, "units2", o
                            );
                        }
                    }
                    catch (StringIndexOutOfBoundsException e) {
                        Object[] o = {new String(units)};
                        throw new UnitFormatException(
                            RESOURCE, "units2", o
                        );
                    }

                    break;
                default:
                    // Any other character extends the pending component to s and marks it as plain
                    // symbol text.
                    componentEnd = s;
                    isSubUnit=false;
            }
        }

        // The last component is handled after the loop: a group is parsed recursively and plain
        // text is looked up.
        if(isSubUnit) {
            unitTemp = parseUnit(units, componentStart, componentEnd);
        }
        else {
            String symbol = new String(units, componentStart, componentEnd-componentStart+1);
            // Symbol lookup only happens on text with no operators left, since every
            // operator-split piece is parsed again recursively until it reaches this point.
            unitTemp = lookupSymbol(symbol);

            if(unitTemp==null) {
                // An unrecognized symbol becomes a unitless value of 1.0 carrying the symbol as
                // unknown text, so an unknown name alone does not fail the parse; "widget/s" gives
                // unknown "widget" with s**-1.
                unitTemp = (Unit) UNITLESS.clone();
                unitTemp.unknownUnits = symbol;
            }
        }

        newUnit.multiply(unitTemp, powerTemp);

        return newUnit;
    }

    /**
     * Returns the index of the parenthesis closing the one at index by counting depth until it
     * returns to 0; "((a)*b)" from 0 gives 6, and unbalanced text gives -1. If str[index] is not
     * '(' the depth is 0 after that first character and index itself is returned.
     */
    private int getCloseIndex(char[] str, int index) {
        int i = index;
        int parentheses = 0;

        for(i=index; i<str.length; i++) {
            switch(str[i]) {
                case OPEN_PARENTHESIS_CHAR:
                    parentheses++;
                    break;
                case CLOSE_PARENTHESIS_CHAR:
                    parentheses--;
                    break;
            }
            if(parentheses==0) {
                break;
            }
        }

        if(parentheses!=0) {
            return -1;
        }

        return i;
    }

    private double roundingEquivalent (double value, int sigFigs, int direction) {
        // Direction 1 is used by the minimum equivalents and -1 by the maximum ones; the rounding
        // itself is done by NumericToolkitUtil.
        return NumericToolkitUtil.roundingEquivalent( value, sigFigs, direction );
    }

    private boolean readVersion_6722550756304252532L(ObjectInput in, long vuid,
                                                     boolean skipLocalMarshalledLiteral) throws IOException,
                                                                                                ClassNotFoundException {
        // Reads the fields in the order writeExternal wrote them after the UID.
        int[] heldBaseUnits = (int[]) in.readObject();

        // As in readOldVersion, a shorter stored array leaves trailing exponents at 0, and a
        // longer one makes arraycopy throw IndexOutOfBoundsException.
        baseUnits = new int[BASE_SYMBOLS.length];
        System.arraycopy(heldBaseUnits, 0, baseUnits, 0, heldBaseUnits.length);
        sigFigs = in.readInt();
        unknownUnits = (String) in.readObject();
        value = in.readDouble();

        return true;
    }

    /**
     * Gets the hashcode for this Unit object.
     * @return The hashcode for this Unit object.
     */
    public int hashCode() {
        double dub = value;
        // The hash text is the value formatted with this Unit's own count in Locale.US plus the
        // base-symbol unit text, so the result does not depend on the WTContext locale.
        String temp = doubleToString(dub, sigFigs, Locale.US) + " " + getUnits();
        return temp.hashCode();
    }
}
