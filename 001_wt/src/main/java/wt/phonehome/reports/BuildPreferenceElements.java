/*
 * Collects every stored preference definition and looks up each one's value under the default
 * preference client. It then turns each into a name and text value pair and attaches the list to
 * the given configuration. The query result goes into an insertion-ordered set, so definitions
 * keep the query's order and equal ones appear once. A lookup failure stops the walk, but the
 * configuration still gets whatever was read up to then.
 */
package wt.phonehome.reports;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.phonehome.reports.elements.Preference;
import wt.phonehome.reports.elements.PreferenceList;
import wt.phonehome.reports.elements.WindchillConfiguration;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceHelper;
import wt.preference.StandardPreferenceService2;
import wt.query.QuerySpec;
import wt.util.WTException;

/**
 * Fills in the preferences of the configuration section: every preference definition with its
 * value at the site (the default preference client).
 */
public class BuildPreferenceElements {
    private static final Logger logger = LogR.getLogger(BuildPreferenceElements.class.getName());
    private static final String CLIENT_NAME = StandardPreferenceService2.DEFAULT_CLIENT;

    /** The stored preference definitions. */
    public Set<PreferenceDefinition> getPreferenceDefinitions() throws WTException {
        Set<PreferenceDefinition> definitions = new LinkedHashSet<PreferenceDefinition>();
        // The cast picks the find overload that takes a StatementSpec; the query has no
        // conditions, so it returns all definitions.
        QueryResult result = PersistenceHelper.manager.find((StatementSpec) new QuerySpec(PreferenceDefinition.class));
        while (result.hasMoreElements()) {
            definitions.add((PreferenceDefinition) result.nextElement());
        }
        return definitions;
    }

    /**
     * The config must not be null; it is changed in place and returned, so callers can chain the
     * builders.
     */
    public WindchillConfiguration fillInPreferenceElements(WindchillConfiguration config) {
        List<Preference> preferences = new ArrayList<Preference>();
        try {
            for (PreferenceDefinition definition : getPreferenceDefinitions()) {
                Object value = PreferenceHelper.service.getValue(definition.getName(), CLIENT_NAME);
                // A missing value stays null rather than becoming the text "null".
                preferences.add(new Preference(definition.getName(), (value == null) ? null : value.toString()));
            }
        } catch (WTException e) {
            logger.error("Could not read the preferences", e);
        }
        // The list is set even when empty or partial, so the configuration always has a preference
        // section after this call.
        PreferenceList list = new PreferenceList();
        list.setPreferences(preferences);
        config.setPreferences(list);
        return config;
    }
}
