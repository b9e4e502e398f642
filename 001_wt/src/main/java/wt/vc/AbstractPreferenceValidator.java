package wt.vc;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.util.WTProperties;

/**
 * Base of the validators that a container preference enables for a set of object types: gives
 * them their type sets and groups objects by container, so that the preference is read once per
 * container.
 */
public abstract class AbstractPreferenceValidator {

    private static final Logger logger = LogR.getLogger(AbstractPreferenceValidator.class.getName());

    private static final String VALIDATORS_PROPERTY = "wt.vc.preferenceValidators";
    private static final String DEFAULT_VALIDATORS = "wt.vc.NonLatestReviseValidator,wt.vc.wip.NonLatestCheckoutValidator";

    /**
     * Loads the validators (property wt.vc.preferenceValidators), so that their type sets are
     * built once the services have started.
     */
    public static void initialize() {
        // The defaults stay in use when the local properties cannot be read.
        String validators = DEFAULT_VALIDATORS;
        try {
            validators = WTProperties.getLocalProperties().getProperty(VALIDATORS_PROPERTY, DEFAULT_VALIDATORS);
        } catch (Exception e) {
            logger.error("Cannot read " + VALIDATORS_PROPERTY, e);
        }
        // Names are comma-separated, and spaces around each name are trimmed.
        for (StringTokenizer tokens = new StringTokenizer(validators, ","); tokens.hasMoreTokens();) {
            String name = tokens.nextToken().trim();
            try {
                // Class.forName initializes the class, which runs the validator's static
                // initializers.
                Class.forName(name);
            } catch (Throwable t) {
                // Throwable is caught, so one failing validator does not stop the others from
                // loading.
                logger.error("Preference validator " + name + " cannot be initialized", t);
            }
        }
    }

    /**
     * Returns the set of the valid types: it contains the given classes and their subclasses.
     */
    protected static Collection<Object> initializeValidTypes(Class[] types) {
        // A TypeSet also reports subclasses as members. For example, with Number.class in the set,
        // contains(Integer.class) is true.
        Collection<Object> valid = new TypeSet();
        // Null types give an empty set, which matches nothing.
        if (types != null) {
            for (int i = 0; i < types.length; i++) {
                valid.add(types[i]);
            }
        }
        return valid;
    }

    /**
     * Groups the contained objects by container: container reference to the collection of its
     * objects.
     */
    protected static WTKeyedMap getContainerMap(WTCollection contained) throws wt.util.WTException {
        WTKeyedMap map = new WTKeyedHashMap();
        for (Iterator i = contained.persistableIterator(); i.hasNext();) {
            Object object = i.next();
            // Every element must be WTContained, or the cast fails. Equal container references
            // share one collection.
            WTContainerRef ref = ((WTContained) object).getContainerReference();
            WTCollection objects = (WTCollection) map.get(ref);
            if (objects == null) {
                objects = new WTArrayList();
                map.put(ref, objects);
            }
            // Within a container, objects keep the iteration order of the input.
            objects.add(object);
        }
        return map;
    }

    /**
     * A set of classes that also contains the subclasses of its classes.
     */
    private static class TypeSet extends HashSet<Object> {

        static final long serialVersionUID = 1;

        public boolean contains(Object o) {
            // An exact match is checked first. Otherwise the whole set is scanned, so the cost
            // grows with the set size.
            if (super.contains(o)) {
                return true;
            }
            // Values that are not classes match only by equality.
            if (o instanceof Class) {
                for (Object type : this) {
                    if (type instanceof Class && ((Class) type).isAssignableFrom((Class) o)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
