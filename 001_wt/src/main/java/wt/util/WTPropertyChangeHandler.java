package wt.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Listener for {@link WTProperties} changes.
 * <br><br>
 * This class should be extended to perform reinitializations when
 * the component properties are changed.
 *
 */
public abstract class WTPropertyChangeHandler
implements PropertyChangeListener {
    private final Logger logger;

    /**
     * Constructor.
     * @param logger Logger to use to log exceptions from the handleChange method.
     */
    public WTPropertyChangeHandler(Logger logger) {
        this.logger = logger;
    }

    /**
     * Get the names of the significant property names for this component.
     * @return Names of significant properties in the component.
     */
    protected abstract Collection<String> getSignificantPropertyNames() ;

    /**
     * <b>This method is invoked when there is a change in the significant properties</b> of this component.
     * Each implementor decides which properties are significant for it.
     * @param newProperties The new values of the local component.
     */
    protected abstract void handleChange(final WTProperties newProperties) throws Exception;

    /**
     * A null property name means the whole property set was replaced, so old and new values are
     * full WTProperties objects compared key by key; otherwise only the named property changed and
     * the values are single property values.
     */
    public void propertyChange(PropertyChangeEvent event) {
        try {
            String propertyName = event.getPropertyName();

            if (propertyName == null) {
                WTProperties oldProps = (WTProperties) event.getOldValue();
                WTProperties newProps = (WTProperties) event.getNewValue();

                boolean same = true;

                // Stops at the first significant property that differs; an empty collection means
                // handleChange is never called for a whole-set replacement.
                for (String property : getSignificantPropertyNames()) {
                    if (!equals(oldProps.getProperty(property), newProps.getProperty(property))) {
                        same = false;
                        break;
                    }
                }

                if (!same) {
                    handleChange(newProps);
                }
            } else {
                if (getSignificantPropertyNames().contains(propertyName) &&
                        !equals(event.getOldValue(), event.getNewValue())) {
                    // The event carries only one property's values, so the current local
                    // properties are passed instead of anything taken from the event.
                    handleChange(WTProperties.getLocalProperties());
                }
            }
        } catch (Exception e) {
            logger.error("Failed to re-initialize upon properties change", e);
        }
    }

    /**
     * Method to compare two objects for equality properly (including nulls).
     * @param object1 An object to be compared.
     * @param object2 An object to be compared.
     * @return true if both of the objects are nulls or have the same value.
     */
    private static boolean equals(final Object object1, final Object object2) {
        // Null-tolerant equality: two nulls count as equal, so a property that stays absent never
        // triggers handleChange.
        return object1 == null ?
                object2 == null :
                    object1.equals(object2);
    }

}
