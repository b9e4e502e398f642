package com.ptc.windchill.bac.specfile.jaxb;

import java.util.ArrayList;
import java.util.List;

/**
 * The preference part of a BAC spec file: names, categories, clients, users (WTUser), the exchange
 * container (present or not), organizations, application container paths and excluded instances.
 */
public class Preference {

    /**
     * Every list field stays null until its getter is first called, so code here must read them
     * through the getters too.
     */
    protected List<String> name;

    protected List<String> categoryName;

    protected List<String> clientName;

    /**
     * A raw list with no declared element type; its entries are WTUser objects, and callers cast.
     */
    protected List user;

    /**
     * Null when the spec file does not name the exchange container; a non-null value marks it as
     * present.
     */
    protected String exchangeContainer;

    protected List<String> organization;

    protected List<String> appContainer;

    /**
     * Unlike the lists, this stays null until set, so check it before reading its lists.
     */
    protected ExcludeInstance excludeInstances;

    /** The live list (JAXB style): callers add to it. */
    public List<String> getName() {
        if (name == null)
            name = new ArrayList<>();
        return name;
    }

    /** The live list (JAXB style): callers add to it. */
    public List<String> getCategoryName() {
        if (categoryName == null)
            categoryName = new ArrayList<>();
        return categoryName;
    }

    /** The live list (JAXB style): callers add to it. */
    public List<String> getClientName() {
        if (clientName == null)
            clientName = new ArrayList<>();
        return clientName;
    }

    /** The live list (JAXB style): callers add to it. */
    public List getUser() {
        if (user == null)
            user = new ArrayList();
        return user;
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

    public ExcludeInstance getExcludeInstances() {
        return excludeInstances;
    }

    public void setExcludeInstances(ExcludeInstance value) {
        this.excludeInstances = value;
    }
}
