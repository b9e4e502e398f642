package wt.org.electronicIdentity;

import wt.content.FormatContentHolder;

/**
 * An electronic identification of a user (an electronic signature): named, active or not, with
 * its content in a known data format.
 */
public interface ElectronicIdentification extends FormatContentHolder {

    boolean isActive();

    void setActive(boolean active) throws wt.util.WTPropertyVetoException;

    String getName();

    void setName(String name) throws wt.util.WTPropertyVetoException;

    /**
     * For signatures saved by SignElectronicSignature, this is the format named SIGNATURE_FORMAT.
     */
    String getFormatName();
}
