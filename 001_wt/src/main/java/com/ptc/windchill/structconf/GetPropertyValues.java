/*
 * A read command that goes through each target file of the resolved declarations, site
 * declarations included, and loads it as Java properties. All entries are merged into one sorted
 * map, so a name found in several files keeps the value read last, in resolve's target order.
 */
package com.ptc.windchill.structconf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.ptc.windchill.structconf.xconf.Paths;

/**
 * Reads the property values from the property files that the declarations target (by name; a
 * name in several files has the value of the last).
 */
public class GetPropertyValues implements StructConfManagerCommand {

    private final Map<String, String> propertyValues = new TreeMap<String, String>();

    @Override
    public void execute(StructConfManager manager) throws StructConfManagerException {
        // The map is cleared first, so running the same command object again does not keep entries
        // from an earlier run.
        propertyValues.clear();
        for (String target : manager.resolve(true).keySet()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(Paths.resolve(target))) {
                properties.load(in);
            }
            catch (java.io.FileNotFoundException e) {
                // A target whose file does not exist yet is skipped instead of failing the whole
                // read.
                continue;
            }
            catch (IOException e) {
                throw new StructConfManagerException("Cannot read " + target + ": " + e.getMessage(), e);
            }
            // Every key in the file is taken, including keys that no declaration mentions.
            for (String name : properties.stringPropertyNames())
                propertyValues.put(name, properties.getProperty(name));
        }
    }

    /**
     * This returns the live map, not a copy, and it stays empty until execute has run.
     */
    public Map getPropertyValues() {
        return propertyValues;
    }
}
