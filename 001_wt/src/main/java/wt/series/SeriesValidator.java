package wt.series;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.pds.DatabaseInfoUtilities;
import wt.query.CompositeQuerySpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Versioned;

/**
 * De-serialized series validation.
 * Does not operate on a fresh series.
 * Does compare a newly validated series to its current definition in the database.
 **/
public class SeriesValidator {

    /**
     * Bundle base name for every WTMessage key used in this class; the keys ("13" to "36") must
     * exist in that bundle.
     */
    private static final String RESOURCE = "wt.series.seriesResource"; 

    /**
     * Prefix for the stored unique series name. The database queries below match rows on this
     * prefix plus the bare series name.
     */
    private static final String WT_SERIES_HARVARD_SERIES = "wt.series.HarvardSeries.";

    private static final String SERIES_DELIMITER;

    static {
        // SERIES_DELIMITER is a blank final, so it is assigned here. ILLEGAL_VALUE_PATTERN reads
        // it and must stay textually after this block.
        try {
            // We must access the delimiter this way since it is
            // symbolically defined inside of HarvardSeries.
            SERIES_DELIMITER = HarvardSeries.getDelimiter().toString();
        } catch (Throwable throwable) {
            System.err.println("Error initializing " + 
                                SeriesValidator.class.getName());
            throwable.printStackTrace(System.err);
            // Rethrowing makes the class unusable rather than leaving the delimiter unset; later
            // uses fail with NoClassDefFoundError.
            throw new ExceptionInInitializerError(throwable);
        }
    }

    /**
     * Passed only as a message argument; it must list the same characters as
     * ILLEGAL_CHARS_PATTERN.
     */
    private static final String ILLEGAL_NAME_CHARS = ".@";

    /**
     * String.matches must match the whole string, hence the leading and trailing ".*"; any '.' or
     * '@' anywhere rejects the name.
     */
    private static final String ILLEGAL_CHARS_PATTERN  = ".*[.@].*";

    // a value must not contain the series delimiter
    private static String ILLEGAL_VALUE_PATTERN = ".*[" + SERIES_DELIMITER + "].*";

    /**
     * Test deserialized <code>seriesElement</code> for validity, given the <code>seriesName</code>.
     * If a validation problem is encountered, a message is added to the <code>messages</code> 
     * List.
     * Returns <code>true</code> if there are no validation problems detected, returns 
     * <code>false</code> is there are problems.
     * A <code>null</code> value for <code>messages</code> outputs no messages.
     * If <code>compare</code> is <code>true</code>, then the value is compared to the value
     * of the same named series in the database for conformance checking of revised series
     * definitions.
     * 
     * @param seriesElement series element from the deserialized series.
     * @param seriesNames hash-set of preexisting series names, or <code>null</code>.
     * @param compare compare to current definition?
     * @param messages List of problem messages formatted from the <code>seriesResource</code> 
     *                 bundle, or <code>null</code> for no messages.
     * @return <code>true</code> if there are no problems with the xml, <code>false</code> otherwise.
     **/

    public static boolean validateSeries(Element seriesElement, Set<String> seriesNames, List<WTMessage> messages, boolean compare) {

        // Every check is combined with &= rather than returning early, so one call reports all
        // problems at once.
        boolean ok = true;
        // Shared by all seeds, so a value must be unique across the whole series, not just within
        // its seed.
        HashSet<String> valueNames = new HashSet<>();
        // Also shared across seeds, which limits initialRev="true" to one value per series.
        HashSet<String> revs = new HashSet<>();

        // validate the series name
        String[] nameElements = SeriesCache.getElementNames(seriesElement);
        // The series name is checked against the caller's set, so repeated calls across a file
        // also catch duplicate series names.
        ok &= validateNames(nameElements, seriesNames, null, messages);
        // The first name is used for messages and the database lookup; "" stands in when there is
        // none, and that case has already failed above.
        String seriesName = (nameElements != null && nameElements.length != 0) ? nameElements[0] : "";

        // getElementsByTagName returns all descendants, not only direct children.
        NodeList seedNameNodes = seriesElement.getElementsByTagName("seed");
      
        // if there are seeds, then we have to check them
        if (seedNameNodes.getLength() > 0) {

            // seed names must be unique within the series
            HashSet<String> allSeedNames = new HashSet<>();

            // validate seeds and values
            for (int i = 0; i < seedNameNodes.getLength(); i++) {
                Element seedElement = (Element) seedNameNodes.item(i);
                String[] seedNameElements = SeriesCache.getElementNames(seedElement);
                ok &= validateNames(seedNameElements, allSeedNames, seriesName, messages);
                String seedName = (seedNameElements != null && seedNameElements.length != 0) ? seedNameElements[0] : "";

                // Only values under this seed element are taken, but valueNames and revs carry
                // over from earlier seeds.
                ok &= validateRevisions(seedElement.getElementsByTagName("value"), valueNames, seriesName, seedName, messages, revs);
            }

        } // else there are no seeds

        else { // no seeds

            // Without seeds, every value under the series element belongs to the single implicit
            // sequence.
            ok &= validateRevisions(seriesElement.getElementsByTagName("value"), valueNames, seriesName, null, messages, revs);

        } // end if..else has seed children

        // OK, now compare the new to the old...
        if (ok) {
            // retrieve the series state
            SeriesCache.StateBasedSeriesCache newState = SeriesCache.cacheSeriesElement(seriesElement);
            // The state is built only when the structural checks passed, so it never sees empty,
            // illegal or duplicate names and values.
            boolean createMessages = messages != null;
            // validate the RevTo values against the new series
            if (newState.getUndefinedRevToErrorMap().size() > 0) {
                // RevTo references to undefined values fail the series; each error entry supplies
                // the message arguments for key "31".
                ok = false;
                if (createMessages) {
                    Iterator<String[]> iterator = newState.getUndefinedRevToErrorMap().iterator();
                    while (iterator.hasNext()) {
                        String[] args = iterator.next();
                        WTMessage message = new WTMessage(RESOURCE, "31", args);
                        messages.add(message);
                    }
                }
            }
            // Backward RevTo references fail the series in the same way, under key "32".
            if (newState.getBackwardRevToErrorMap().size() > 0) {
                ok = false;
                if (createMessages) {
                    Iterator<String[]> iterator = newState.getBackwardRevToErrorMap().iterator();
                    while (iterator.hasNext()) {
                        String[] args = iterator.next();
                        WTMessage message = new WTMessage(RESOURCE, "32", args);
                        messages.add(message);
                    }
                }
            }
            if (compare) {
                SeriesCache.StateBasedSeriesCache oldState = null;
                // get the preexisting series state, otherwise null if the series is new.
                try {
                    oldState = SeriesCache.getCache(seriesName);
                } catch (SeriesException e) { // no stored series of this name: it is new.
                } catch (WTException e) {
                    ok = false;
                    e.printStackTrace();
                }
                // Any other WTException fails the series, so a failed lookup is never accepted
                // as a brand-new series.
                ok &= compareSeries(oldState, newState, messages);
            }
        }
        return ok;
    }

    /**
     * Tests names given in the <code>names</code> array for proper names.
     * Each name is tested for illegal characters and empty name values.
     * If the <code>seriesNames</code> <Set> is supplied as a non-null value,
     * then each name is also tested for uniqueness within the <Set>.
     * 
     * In addition, if <code>seriesNames</code> is not <code>null</code>, then
     * each valid name is added to the <code>seriesNames</code> Set.
     * 
     * @param names candidate names (which must be unique iff <code>set</code> is not null)
     * @param seriesNames hash-set of preexisting series names, or <code>null</code>.
     * @param parentName name for error reporting, else null.
     * @param messages list of messages, else null.
     * 
     * @return <code>true</code> the names were all valid and unique.
     *         <code>false</code> is returned if there was at least one problem with at least one name.
     */
    public static boolean validateNames(String[] names, Set<String> seriesNames, String parentName, List<WTMessage> messages) {
        boolean ok = true;
        boolean createMessages = messages != null;
        // check for empty name array
        if (names == null || names.length == 0) {
            ok = false;
            if (createMessages) {
                // A null parentName selects the series-level keys (17, 15); a non-null one the
                // seed-level keys (18, 14), where parentName is the series name.
                if (parentName == null) { // Series name for nested series name scan
                    messages.add(new WTMessage(RESOURCE, "17", new String[] { ILLEGAL_NAME_CHARS, "" }));
                } else { // Parent name for a nested seed name scan
                    messages.add(new WTMessage(RESOURCE, "18", new String[] { ILLEGAL_NAME_CHARS, parentName, "" }));
                }
            }
        }
        // The null guard lets an empty or null array report once above and then skip the loop.
        for (int i = 0; names != null && i < names.length; i++) {
            String name = names[i];
            if (name == null) {
                // A null entry is treated as an empty name and reported as illegal.
                name = "";
            }

            // if the name is empty or if it contains illegal characters, then skip some work.
            if (name.length() == 0 || name.matches(ILLEGAL_CHARS_PATTERN)) {
                // An illegal name is never added to the set, so a repeat of it is reported as
                // illegal again, not as a duplicate.
                ok = false;
                if (createMessages) {
                    if (parentName == null /* Series name for nested series name scan */) {
                        messages.add(new WTMessage(RESOURCE, "17", new String[] { ILLEGAL_NAME_CHARS, name }));
                    } else { // Parent name for a nested seed name scan
                        messages.add(new WTMessage(RESOURCE, "18", new String[] { ILLEGAL_NAME_CHARS, parentName, name }));
                    }
                }
            } else { // the name isn't empty and does not contain illegal characters
                // check for uniqueness within the set
                if (seriesNames != null && !seriesNames.add(name)) {
                    ok = false;
                    if (createMessages) {
                        if (parentName == null) {
                            messages.add(new WTMessage(RESOURCE, "15", new String[] { name }));
                        } else { // we are parsing a seed name, parentName is the series name
                            messages.add(new WTMessage(RESOURCE, "14", new String[] { parentName, name }));
                        }
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Verify that each value is non-null, non-empty and free of the series delimiter,
     * and that it is unique if the <code>valueNames</code> set is non-null.
     * 
     * @param values NodeList, enumeration of revision(s) of an element
     * @param valueNames Set, hash-set of the preexisting value names, or <code>null</code>.
     * @param seriesName String, series name for error reporting
     * @param seedName String, seed namespace
     * @param messages List, messages compiled during this scanning of names.
     * @param firstRev Set, hash-set of the preexisting first revision elements.
     * @return <code>true</code> if all values are valid and, for a non-null <code>valueNames</code>, not already contained in it.
     */
    static boolean validateRevisions(NodeList values, Set<String> valueNames, String seriesName, String seedName, List<WTMessage> messages, Set<String> firstRev) {
        boolean ok = true;
        boolean createMessages = messages != null;

        // there must be at least one value.
        if (values.getLength() == 0) {
            // An empty value list is reported, once per series or seed, but does not stop the
            // checks.
            ok = false;
            if (createMessages) {
                if (seedName == null) {
                    messages.add(new WTMessage(RESOURCE, "20", new String[] { seriesName }));
                } else {
                    messages.add(new WTMessage(RESOURCE, "21", new String[] { seriesName, seedName }));
                }
            }
        }

        for (int i = 0; i < values.getLength(); i++) {
            Element valueChild = (Element) values.item(i);
            Text valueGrandChild = valueChild == null ? null : (Text) valueChild.getFirstChild();
            String firstRevAttr = valueChild.getAttribute("initialRev");
            // Trimming makes a whitespace-only value empty, so it is rejected below.
            String value = valueGrandChild == null ? null : valueGrandChild.getData().trim();
            // initial value attribute test
            if (firstRevAttr != null && !firstRevAttr.equals("") && firstRevAttr.equalsIgnoreCase("true")) {
                // if this attribute is true, then this is the first revision.
                // BUT... only once in a lifetime (or in this case: a series)!
                if (!firstRev.add("initialRev")) { // just look for one true and that's all.
                    ok = false;
                    if (createMessages) {
                        messages.add(new WTMessage(RESOURCE, "30", new Object[] { seriesName }));
                    }
                }
            }
            // if the name is empty, then skip some work.
            if (value == null || value.length() == 0) {
                ok = false;
                if (createMessages) {
                    messages.add(new WTMessage(RESOURCE, "19", new Object[] { seriesName }));
                }
            } else if (value.matches(ILLEGAL_VALUE_PATTERN)) {
                ok = false;
                if (createMessages) {
                    messages.add(new WTMessage(RESOURCE, "33", new Object[] { SERIES_DELIMITER, value, seriesName }));
                }
            } else {
                // check for uniqueness within the set
                if (valueNames != null && !valueNames.add(value)) {
                    ok = false;
                    if (createMessages) {
                        messages.add(new WTMessage(RESOURCE, "13", new Object[] { seriesName, value }));
                    }
                }
            }
        }
        return ok;
    }

    /** 
     * Inspect and ensure that the <code>newState</code> does not violate the series definition.
     * Values must not be removed if they are in use.
     * 
     * @param currentState state of the existing series
     * @param newState state of the new series definition
     * @param messages list of messages, else null.
     * @return <code>true</code> if the new series do not violate the existing series definition, <code>false</code> otherwise.
     */

    static boolean compareSeries(SeriesCache.StateBasedSeriesCache currentState, SeriesCache.StateBasedSeriesCache newState, List<WTMessage> messages) {
        // a null current state means that we haven't yet created the series!

        boolean ok = true;

        // No stored state means the series is being created, so there is nothing to compare
        // against.
        if (currentState == null) {
            return validateNewSeries(newState, messages);
        } else { // the current state exists

            // An unchanged id map needs no database checks.
            if (currentState.isIdMapEqual(newState)) {
                return ok;
            }
            // Counts old values missing from the new state so far. Example: old A,B,C,D at indexes
            // 0 to 3, new A,C,D; B is removed (removed=1), and C's new index 1 plus 1 equals its
            // old index 2, so C is not treated as moved.
            int removed = 0;
            for (int i = 0; i < currentState.getSeedLength(); i++) {
                // We can look up the value for the id and we also can discover 
                // the index of the value in the new map which will be off by
                // the number of removed values.  We track those with the 'removed'
                // variable. If the index comparison fails after accounting for the
                // number of removals to that point in the series, then we have to 
                // validate the resequence. 
                Integer oldIdx = currentState.getIdIndex(currentState.getId(i));
                Integer newIdx = newState.getIdIndex(currentState.getId(i));
                // This relies on -1 marking an id absent from the new state.
                if (newIdx.intValue() == -1) { // value was removed in the new series.
                    ok &= validateValueRemoved(currentState, currentState.getId(i), messages);
                    removed++;
                } else { // the value is still in the series, so check to see if 
                    // its index is off by the number of deletions.
                    if (oldIdx.intValue() != newIdx.intValue() + removed) {
                        // it's off, so have to run the check.
                        ok &= validateResequence(messages);
                    }
                    // it's not off, so just fall through.
                }
            }
            return ok;
        }
    }

    /**
     * A value may be removed unless it is both in the series sort table and in use by a stored
     * versioned object of this series; any query failure is reported as in use.
     */
    static boolean validateValueRemoved(SeriesCache.StateBasedSeriesCache seriesCache, String valueId, List<WTMessage> messages) {
        boolean createMessages = messages != null;

        try {

            // Check the series sort value table and then the versioned tables.

            if (!isValueInSeriesSortTable(seriesCache, valueId)) {
                // Not in the sort table, so no stored object can depend on it.
                return true;
            }
            // Yes, it's in the series sort value table.
            // Now, is it in the Versioned table?

            if (!isValueInVersionedTables(seriesCache, valueId)) {
                // Recorded in the sort table but no versioned object uses it, so removal is
                // allowed.
                return true;
            }
            // Yes, it's in the versioned table, so it's not gone!
            if (createMessages) {
                messages.add(new WTMessage(RESOURCE, "36", new Object[] { valueId, seriesCache.getSeriesName() }));
            }

            return false;

        } catch (WTException wte) {
            // A failed lookup fails closed with the same "36" message as a value in use.
            if (createMessages) {
                messages.add(new WTMessage(RESOURCE, "36", new Object[] { valueId, seriesCache.getSeriesName() }));
            }
            wte.printStackTrace();
            return false;
        } catch (WTPropertyVetoException wtpve) {
            if (createMessages) {
                messages.add(new WTMessage(RESOURCE, "36", new Object[] { valueId, seriesCache.getSeriesName() }));
            }
            wtpve.printStackTrace();
            return false;
        }
    }

    /**
     * Inspects all the possible subclasses of {@link wt.vc.Versioned} for uses of
     * the <code>value</code> within the scope of the series, <code>seriesCache</code>.
     * @param seriesCache state of the series
     * @param value value to check
     * @return <code>true</code> if the <code>value</code> is in use by a versioned object, <code>false</code> otherwise.
     */
    private static boolean isValueInVersionedTables(SeriesCache.StateBasedSeriesCache seriesCache, String value) throws WTException, WTPropertyVetoException {

        // One query per concrete Versioned subclass, joined into one composite query, so a single
        // find answers the whole check.
        CompositeQuerySpec cqs = new CompositeQuerySpec();
        for (ClassInfo classInfo : (Vector<ClassInfo>) DatabaseInfoUtilities.getValidSubClassInfos(Versioned.class)) {
            Class _class = classInfo.getBusinessClass();

            QuerySpec qs = new QuerySpec(_class);
            // Each component queries only its own class; subclasses get their own component from
            // the loop.
            qs.setDescendantQuery(false);
            // The series is matched by its prefixed name; the array { 0 } addresses the only class
            // in this spec.
            qs.appendWhere(new SearchCondition(_class, "master>series", "=", WT_SERIES_HARVARD_SERIES + seriesCache.getSeriesName()), new int[] { 0 });
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(_class, "versionInfo.identifier.versionId", "=", value), new int[] { 0 });
            cqs.addComponent(qs);
        }

        // Only existence matters; any hit means the value is in use.
        return (PersistenceHelper.manager.find(cqs).hasMoreElements());
    }

    private static boolean isValueInSeriesSortTable(SeriesCache.StateBasedSeriesCache seriesCache, String value) throws WTException {
        QuerySpec qs = new QuerySpec(SeriesSortValue.class);
        // The same prefixed series name as the versioned query, so both look in the same scope.
        qs.appendWhere(new SearchCondition(SeriesSortValue.class, "uniqueSeriesName", "=", WT_SERIES_HARVARD_SERIES + seriesCache.getSeriesName()), new int[] { 0 });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(SeriesSortValue.class, "value", "=", value), new int[] { 0 });
        return PersistenceHelper.manager.find(qs).hasMoreElements();
    }

    private static boolean validateResequence(List<WTMessage> messages) {
        boolean ok = true;
        boolean createMessages = messages != null;
        return ok;
    }

    private static boolean validateNewSeries(SeriesCache.StateBasedSeriesCache newState, List<WTMessage> messages) {
        boolean ok = true;
        boolean createMessages = messages != null;
        return ok;
    }

}
