package wt.query;

import wt.util.WTPropertyVetoException;

/**
 * A criterion on a String attribute, compared without regard to case. Its operator is LIKE
 * unless given: the user's wildcard '*' becomes the database's '%'.
 */
public class StringSearch extends AttributeSearchSpecification {

    static final long serialVersionUID = 1;

    public StringSearch(String attributeName) {
        this(attributeName, SearchCondition.LIKE);
    }

    public StringSearch(String attributeName, String operator) {
        super(attributeName, operator);
    }

    private boolean isLike() {
        // Uses endsWith, so any operator whose text ends with the LIKE text also takes the
        // wildcard conversion.
        return getSearchExpression().endsWith(SearchCondition.LIKE);
    }

    @Override
    public void setValue(String value) throws WTPropertyVetoException {
        setSearchValue(isLike() ? convertWildcardValue(value) : value);
    }

    /**
     * Takes over the value of another criterion; a value converted for LIKE (with escaped
     * wildcards) is taken back to its plain text for another operator.
     */
    public void setValue(Object value) throws WTPropertyVetoException {
        // Under LIKE the text is stored as given, without converting wildcards again.
        String text = (value == null) ? null : value.toString();
        if (!isLike() && text != null) {
            StringBuilder plain = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // An escape drops out and the character after it is kept as is: with escape E,
                // "aE%b" becomes "a%b". A trailing escape is kept.
                if (c == WILDCARD_ESCAPE && i + 1 < text.length())
                    c = text.charAt(++i);
                plain.append(c);
            }
            text = plain.toString();
        }
        setSearchValue(text);
    }

    @Override
    public SearchCondition getSearchCondition(Class searchClass) throws QueryException {
        // Needs a String value set through setValue; any other type fails the cast.
        return new SearchCondition(searchClass, getAttributeName(), getSearchExpression(), (String) requiredValue(), false);
    }
}
