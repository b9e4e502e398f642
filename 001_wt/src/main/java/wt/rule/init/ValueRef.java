package wt.rule.init;

import java.io.IOException;
import java.io.Writer;

/**
 * An argument that refers to a value by id: an attribute of the object or a declared variable.
 */
public interface ValueRef {

    public String getId();

    public void setId(String id);

    public String getObjType();

    /**
     * Adds a copy of this reference to parent and returns that copy.
     */
    public ValueRef copyTo(AlgoValue parent);

    public void writeXML(Writer writer) throws IOException;
}
