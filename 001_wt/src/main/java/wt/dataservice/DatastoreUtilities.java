package wt.dataservice;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import wt.introspection.ClassInfo;

/**
 * Helpers on datastore names, values and types.
 */
public final class DatastoreUtilities {

    /** Longest identifier every datastore accepts. */
    private static final int MAX_IDENTIFIER_LENGTH = 30;

    private DatastoreUtilities() {
    }

    /**
     * @return true if the name can be written unquoted as a table, column or alias name: a
     *         letter, then letters, digits or '_', '$', '#', at most 30 in all
     */
    public static boolean isDatastoreIdentifier(String name) {
        // Character.isLetter accepts any Unicode letter, not just A-Z. Reserved words are checked
        // by ReservedWords, not here.
        if (name == null || name.length() == 0 || name.length() > MAX_IDENTIFIER_LENGTH
                || !Character.isLetter(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') {
                return false;
            }
        }
        return true;
    }

    /** @return the time at the start of the day (local time) of the given time */
    public static long truncateToDate(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** @return the names of the properties of a datastore structure, in the order they are stored */
    public static List getOrderedPropertyNames(ClassInfo info) {
        List<String> names = new ArrayList<String>();
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            // Only a descriptor explicitly marked Persistent=false is left out; one without the
            // attribute counts as stored.
            if (!Boolean.FALSE.equals(pd.getValue("Persistent"))) {
                names.add(pd.getName());
            }
        }
        return names;
    }
}
