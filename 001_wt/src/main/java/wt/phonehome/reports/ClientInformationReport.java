package wt.phonehome.reports;

import wt.phonehome.reports.elements.ClientInformation;

/**
 * Creates the client section of the report: the use counts of the client programs.
 */
public class ClientInformationReport {

    public ClientInformation createReport() {
        // A null count map gives an empty client section.
        return new ClientInformation(new UserAgentCountReport().getUserAgentCount());
    }
}
