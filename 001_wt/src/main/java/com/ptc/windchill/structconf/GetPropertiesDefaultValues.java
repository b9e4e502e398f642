package com.ptc.windchill.structconf;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Finds the default values of the properties: the values that the declarations give without the
 * site's own (site.xconf).
 */
public class GetPropertiesDefaultValues implements StructConfManagerCommand {

    private final Map<String, String> defaults = new HashMap<String, String>();

    @Override
    public void execute(StructConfManager manager) throws StructConfManagerException {
        // Cleared so a second run holds no names left over from the first.
        defaults.clear();
        // The maps of all target files are merged, so a name in several files keeps the value of
        // whichever comes last in the map's order.
        for (Map<String, String> values : manager.resolve(false).values())
            defaults.putAll(values);
    }

    /** The default value of each of the names; null for a name without one. */
    public Map<String, String> getDefaultValues(Set<String> propertyNames) {
        // Reads the defaults of the last execute; before the first run, every name maps to null.
        Map<String, String> result = new HashMap<String, String>();
        for (String name : propertyNames)
            result.put(name, defaults.get(name));
        return result;
    }
}
