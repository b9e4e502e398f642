/*
 * A typed reference to a ConfigurationItem. The factory creates an empty reference and then fills
 * it from the item through initialize.
 */
package wt.effectivity;

import wt.fc.ObjectReference;
import wt.util.WTException;

/**
 * A reference to a configuration item.
 */
public class ConfigurationItemReference extends ObjectReference {

    static final long serialVersionUID = 1L;

    public ConfigurationItemReference() {
    }

    public static ConfigurationItemReference newConfigurationItemReference(ConfigurationItem item) throws WTException {
        ConfigurationItemReference ref = new ConfigurationItemReference();
        ref.initialize(item);
        return ref;
    }
}
