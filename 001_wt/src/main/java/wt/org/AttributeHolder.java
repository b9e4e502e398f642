package wt.org;

import java.util.Enumeration;

/**
 * Holds the directory attributes of a principal: each attribute name has a list of values.
 */
public interface AttributeHolder extends java.io.Serializable {

    /** Returns the names of the attributes held. */
    Enumeration getAttrNames();

    /** Returns the values of an attribute; empty when the attribute is not held. */
    Enumeration getValues(String attrName);

    /** Returns the first value of an attribute, or null when it has none. */
    Object getSingleValue(String attrName);

    /** Adds a value to the values of an attribute. */
    void addValue(String attrName, Object value);

    /** Replaces all values of an attribute by the one value given. */
    void setValue(String attrName, Object value);

    /** Removes an attribute and all its values. */
    void removeAttribute(String attrName);
}
