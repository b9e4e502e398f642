package wt.configuration;

import wt.vc.Mastered;

/**
 * The master of a serial numbered instance.
 */
public interface SerialNumberedConfiguredInstanceMaster extends Mastered, SerialNumberedInstanceIfc {

    /**
     * The serial number of this instance.
     */
    public String getSerialNumber();
}
