package wt.clients.prodmgmt;

import wt.fc.QueryResult;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.util.WTException;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;

/**
 * Part look-ups for the client pages.
 */
public class PartHelper {

    /** The iterations of the part master that the config spec selects. */
    public static WTPart[] getAllVersions(WTPartMaster master, ConfigSpec configSpec) throws WTException {
        QueryResult qr = ConfigHelper.service.filteredIterationsOf(master, configSpec);
        // The array is sized from the result's count before iterating, so it holds exactly the
        // selected iterations; an empty result gives an empty array.
        WTPart[] parts = new WTPart[qr.size()];
        for (int i = 0; qr.hasMoreElements(); i++) {
            parts[i] = (WTPart) qr.nextElement();
        }
        return parts;
    }
}
