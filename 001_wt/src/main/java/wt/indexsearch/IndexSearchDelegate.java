package wt.indexsearch;

import com.infoengine.object.factory.Group;

import wt.util.WTException;

/**
 * Runs a full-text search on the index of an index search engine. The engine is a program
 * outside this one: this base delegate stands in for it when none is installed and reports the
 * search as unavailable. An engine's delegate extends it and is named by the property
 * wt.indexsearch.delegate (see IndexSearchDelegateFactory).
 */
public class IndexSearchDelegate {

    private IndexSearchInput searchInput;

    public IndexSearchInput getSearchInput() {
        return searchInput;
    }

    public void setSearchInput(IndexSearchInput searchInput) {
        this.searchInput = searchInput;
    }

    /**
     * Searches the index for the input and adds to the group one element per hit, whose "obid"
     * attribute is the reference string of the object found.
     */
    public Group search(Group out) throws WTException {
        // Always fails here. An engine's subclass overrides this. A null input shows as "null" in
        // the message.
        throw new WTException("No index search engine is installed: the content search of \""
                + (searchInput == null ? null : searchInput.getSearchString()) + "\" cannot run");
    }
}
