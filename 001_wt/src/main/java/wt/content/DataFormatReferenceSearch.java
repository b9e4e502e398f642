package wt.content;

import wt.query.ReferenceSearch;
import wt.query.SearchCondition;

/**
 * A search criterion on a data format reference, by the format's name.
 */
public class DataFormatReferenceSearch extends ReferenceSearch {

    static final long serialVersionUID = 1;

    public DataFormatReferenceSearch(String attributeName) {
        // Defaults to an exact match on the format name.
        this(attributeName, SearchCondition.EQUAL);
    }

    public DataFormatReferenceSearch(String attributeName, String operator) {
        // The condition is on the referenced DataFormat's formatName, not on the reference itself.
        super(attributeName, operator, DataFormat.class, "formatName");
    }
}
