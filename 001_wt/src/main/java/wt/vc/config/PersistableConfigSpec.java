package wt.vc.config;

import wt.fc.Persistable;

/**
 * A config spec that can be stored, so that a user's choice of configuration is kept.
 */
public interface PersistableConfigSpec extends ConfigSpec, Persistable {

    /** A copy of the configuration specification, not yet stored. */
    Persistable duplicate() throws wt.util.WTException;
}
