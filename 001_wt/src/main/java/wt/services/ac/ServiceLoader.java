package wt.services.ac;

import wt.util.WTPropertyVetoException;

/**
 * Reads the service entries of an application context and adds them to its services.
 */
public interface ServiceLoader {

    ACServices getServices();

    void setServices(ACServices services) throws WTPropertyVetoException;

    /**
     * The services must be set first; each entry read is added to them.
     */
    void load() throws ACRuntimeException;
}
