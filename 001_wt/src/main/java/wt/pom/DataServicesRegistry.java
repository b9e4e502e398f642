package wt.pom;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.log4j.LogR;
import wt.pds.LobHandler;
import wt.pds.PDSIfc;
import wt.services.applicationcontext.ApplicationContextException;

/**
 * Registry of the persistent data services (PDS) by datastore name. The PDS of a name, and the
 * lob handler of a PDS class, are made by the data service factory of the datastore and kept for
 * later calls. Only the "DEFAULT" datastore is known.
 */
public class DataServicesRegistry {

    private static final Logger LOGGER = LogR.getLogger(DataServicesRegistry.class.getName());

    /**
     * The only name getPdsFor accepts.
     */
    public static final String DEFAULT = "DEFAULT";

    private static final DataServicesRegistry defaultRegistry = new DataServicesRegistry();

    /** PDS instances by datastore name; shared by all registries. */
    private static final ConcurrentHashMap<String, PDSIfc> pdsMap = new ConcurrentHashMap<String, PDSIfc>();

    /** Lob handlers by PDS class. */
    private static final ConcurrentHashMap<Class, LobHandler> lobHandlers = new ConcurrentHashMap<Class, LobHandler>();

    public DataServicesRegistry() {
    }

    public static DataServicesRegistry getDefault() {
        return defaultRegistry;
    }

    public static PDSIfc getDefaultPds() throws UnsupportedPDSException {
        return defaultRegistry.getPdsFor(DEFAULT);
    }

    /**
     * @param name datastore name
     * @return the PDS of the datastore, made on first use
     * @throws UnsupportedPDSException if the name is unknown or no PDS can be made for it
     */
    public PDSIfc getPdsFor(String name) throws UnsupportedPDSException {
        // Any other name is refused before the map is looked at.
        if (!DEFAULT.equals(name)) {
            throw new UnsupportedPDSException(name);
        }
        PDSIfc pds = pdsMap.get(name);
        if (pds == null) {
            // The second get under the lock makes sure only one thread asks the factory for the
            // PDS; the others reuse what it put. The first get needs no lock, as the map is
            // concurrent.
            synchronized (pdsMap) {
                pds = pdsMap.get(name);
                if (pds == null) {
                    try {
                        pds = (PDSIfc) DataServiceFactory.getDefault().get(PDSIfc.class);
                    } catch (RuntimeException e) {
                        LOGGER.error("No persistent data service for " + name, e);
                        pds = null;
                    }
                    if (pds == null) {
                        throw new UnsupportedPDSException(name);
                    }
                    pdsMap.put(name, pds);
                }
            }
        }
        return pds;
    }

    /**
     * @param pdsClass class of the PDS asking
     * @return the datastore's lob handler for the PDS class, or null if the datastore has none
     */
    public LobHandler getLobHandler(Class pdsClass) {
        // Not locked: concurrent first calls may each ask the factory, and the last put is kept.
        LobHandler handler = lobHandlers.get(pdsClass);
        if (handler == null) {
            try {
                handler = (LobHandler) DataServiceFactory.getDefault().get(LobHandler.class);
            } catch (ApplicationContextException e) {
                LOGGER.debug("No lob handler for " + pdsClass, e);
                return null;
            }
            // A null handler is not put, as the concurrent map takes no null values.
            if (handler != null) {
                lobHandlers.put(pdsClass, handler);
            }
        }
        return handler;
    }
}
