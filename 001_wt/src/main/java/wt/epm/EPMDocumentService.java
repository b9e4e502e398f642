package wt.epm;

import wt.fc.collections.WTKeyedMap;
import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * Operations on CAD documents.
 */
@RemoteInterface
public interface EPMDocumentService {

    /**
     * Gives each CAD document master in the map the CAD file name it is mapped to.
     */
    public void changeCADName(WTKeyedMap mastersToNames) throws WTException;
}
