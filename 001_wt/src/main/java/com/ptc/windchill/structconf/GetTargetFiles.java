/*
 * Collects the resolved target files, site declarations included, that exist as regular files.
 * They are returned as an array in the order resolve yields the targets.
 */
package com.ptc.windchill.structconf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.ptc.windchill.structconf.xconf.Paths;

/**
 * Finds the property files that the declarations target and that exist.
 */
public class GetTargetFiles implements StructConfManagerCommand {

    private File[] targetFiles = new File[0];

    @Override
    public void execute(StructConfManager manager) throws StructConfManagerException {
        List<File> files = new ArrayList<File>();
        for (String target : manager.resolve(true).keySet()) {
            File file = Paths.resolve(target);
            // isFile drops targets that have not been written yet and any path that names a
            // directory.
            if (file.isFile())
                files.add(file);
        }
        // The array is replaced on each run. Before execute it is an empty array, never null.
        targetFiles = files.toArray(new File[files.size()]);
    }

    public File[] getTargetFiles() {
        return targetFiles;
    }
}
