/*
 * Writes the resolved name-to-value map of each target file, site declarations included, into that
 * file through writeProperties. A null value removes the property from the file.
 */
package com.ptc.windchill.structconf;

import java.io.IOException;
import java.util.Map;

import com.ptc.windchill.structconf.xconf.Paths;

/**
 * Writes the declared property values into their property files.
 */
public class Propagate implements StructConfManagerCommand {

    @Override
    public void execute(StructConfManager manager) throws StructConfManagerException {
        for (Map.Entry<String, Map<String, String>> target : manager.resolve(true).entrySet()) {
            try {
                StructConfManager.writeProperties(Paths.resolve(target.getKey()), target.getValue());
            }
            catch (IOException e) {
                // The first file that fails stops the run. Targets after it are left unwritten,
                // while those before it have already been changed.
                throw new StructConfManagerException("Cannot write " + target.getKey() + ": " + e.getMessage(), e);
            }
        }
    }
}
