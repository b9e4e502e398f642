package wt.units;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Loads the site's additional unit symbols into the symbol tables of {@link Unit}. They are read
 * from the resource <code>wt/units/pureSymbols.properties</code>, one <code>symbol=unit
 * expression</code> a line (the expression in symbols already known, e.g. <code>mil=0.001
 * in</code>); an entry <code>symbol.additiveConstant=number</code> gives an offset scale its
 * additive constant. Without the resource no symbol is added.
 */
final class PureSymbolLoader {
    static final String RESOURCE_NAME = "wt/units/pureSymbols.properties";
    private static final String ADDITIVE_SUFFIX = ".additiveConstant";
    private static final Logger logger = LogR.getLogger(PureSymbolLoader.class.getName());

    private PureSymbolLoader() {
    }

    static void loadPureSymbols(Map symbolTable, Map additiveConstantsTable) {
        Properties props = new Properties();
        // If the resource is missing, nothing is added. If reading it fails, the error is logged
        // and the tables are likewise left unchanged.
        try (InputStream in = PureSymbolLoader.class.getClassLoader().getResourceAsStream(RESOURCE_NAME)) {
            if (in == null)
                return;
            props.load(in);
        } catch (Exception e) {
            logger.error("Cannot read " + RESOURCE_NAME, e);
            return;
        }
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String symbol = (String) e.nextElement();
            String definition = props.getProperty(symbol).trim();
            try {
                // The key loses its suffix: "x.additiveConstant=32" stores 32.0 under "x".
                if (symbol.endsWith(ADDITIVE_SUFFIX)) {
                    additiveConstantsTable.put(symbol.substring(0, symbol.length() - ADDITIVE_SUFFIX.length()),
                            Double.valueOf(definition));
                    continue;
                }
                // Only the first space splits factor from unit: "0.001 in" gives 0.001 of "in",
                // and text with no space is one unit with factor 1.
                int space = definition.indexOf(' ');
                Unit unit = (space < 0) ? new Unit(1.0, definition)
                        : new Unit(Double.parseDouble(definition.substring(0, space)), definition.substring(space + 1));
                symbolTable.put(symbol, unit);
            } catch (Exception ex) {
                logger.error("Invalid unit symbol " + symbol + "=" + definition, ex);
            }
        }
    }
}
