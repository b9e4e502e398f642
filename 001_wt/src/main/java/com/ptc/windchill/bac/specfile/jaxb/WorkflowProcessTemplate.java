package com.ptc.windchill.bac.specfile.jaxb;

import java.util.ArrayList;
import java.util.List;

/**
 * The workflow process template part of a BAC spec file: template names, the exchange container
 * (present or not), organizations and application container paths.
 */
public class WorkflowProcessTemplate {

    /**
     * The list fields stay null until first read through their getters, so code in this class must
     * use the getters too.
     */
    protected List<String> name;

    /**
     * Null when the exchange container is not named; whether it is null marks it as present or
     * not.
     */
    protected String exchangeContainer;

    protected List<String> organization;

    protected List<String> appContainer;

    /** The live list (JAXB style): callers add to it. */
    public List<String> getName() {
        if (name == null)
            name = new ArrayList<>();
        return name;
    }

    public String getExchangeContainer() {
        return exchangeContainer;
    }

    public void setExchangeContainer(String value) {
        this.exchangeContainer = value;
    }

    /** The live list (JAXB style): callers add to it. */
    public List<String> getOrganization() {
        if (organization == null)
            organization = new ArrayList<>();
        return organization;
    }

    /** The live list (JAXB style): callers add to it. */
    public List<String> getAppContainer() {
        if (appContainer == null)
            appContainer = new ArrayList<>();
        return appContainer;
    }
}
