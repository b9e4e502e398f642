package wt.iba.value.service;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * The instance-based attribute value service.
 */
public interface IBAValueService {

    /** Reads the attribute containers of the IBA holders again from the datastore. */
    WTCollection refreshAttributeContainer(WTCollection holders) throws WTException, java.rmi.RemoteException;
}
