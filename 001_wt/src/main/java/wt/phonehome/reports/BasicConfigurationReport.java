package wt.phonehome.reports;

import wt.phonehome.reports.elements.WindchillConfiguration;

/**
 * Creates the configuration section of the report: servers, file vaults, external systems and
 * preferences.
 */
public class BasicConfigurationReport {

    public WindchillConfiguration createReport() {
        // The server step must run first, because it creates the configuration from null. Each
        // later builder adds to the one it is given and needs it non-null.
        WindchillConfiguration config = new BuildServerElements().fillInServerElements(null);
        config = new BuildFileVaultElements().fillInFileServerElements(config);
        config = new BuildExternalElements().fillInExternalElements(config);
        return new BuildPreferenceElements().fillInPreferenceElements(config);
    }
}
