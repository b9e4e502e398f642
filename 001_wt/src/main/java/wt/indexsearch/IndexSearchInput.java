package wt.indexsearch;

import java.io.Serializable;

/**
 * What a full-text index search asks: the search string, the business types (class names) and
 * index collections it looks in, and the language of the query.
 */
public class IndexSearchInput implements Serializable {

    static final long serialVersionUID = 1;

    /**
     * A plain holder: setters store values as given, with no checks and no splitting of the comma
     * lists. Any field may be null.
     */
    private String searchString;
    private String businessTypes;
    private String queryLanguage;
    private String collections;

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    /** The class names to search, separated by commas. */
    public String getBusinessTypes() {
        return businessTypes;
    }

    public void setBusinessTypes(String businessTypes) {
        this.businessTypes = businessTypes;
    }

    public String getQueryLanguage() {
        return queryLanguage;
    }

    public void setQueryLanguage(String queryLanguage) {
        this.queryLanguage = queryLanguage;
    }

    /** The index collections to search, separated by commas. */
    public String getCollections() {
        return collections;
    }

    public void setCollections(String collections) {
        this.collections = collections;
    }
}
