/*
 * Models a reference to an attribute by id that serves as an argument of an AlgoValue. The
 * constructor hands the new instance to its parent's addArg, and the parent reference later
 * supplies the object type. It writes itself as a single XML element and compares by the parent's
 * object type and its id.
 */
package wt.rule.init;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;

import wt.util.WTRuntimeException;

/**
 * Represents an attribute reference.
 */
public class Attr
    implements ValueRef, Serializable {

    private String id;

    private AlgoValue parent;

    /* ------------ Reference related ----------- */
    public String getObjType() {
        // A detached reference has no object type, so null is returned instead of following
        // parent.
        return (parent == null) ? null : parent.getObjType();
    }

    public Attr copyTo(AlgoValue parent) {
        return new Attr(parent, id);
    }

    public boolean equals(Object o) {
        if (o instanceof Attr) {
            Attr a = (Attr) o;
            return equals(parent.getObjType(), a.parent.getObjType()) &&
                equals(id, a.id);
        } 
        return false;
    }

    public Attr(AlgoValue parent, String id) {
        this.id = id;
        // Registration goes through the parent's addArg; the parent field itself is not assigned
        // here.
        parent.addArg(this);
    }

    public void writeXML(Writer w) throws IOException {
        w.write("    <Attr id=\"" + id + "\"/>");
    }

    /**
     * @see wt.rule.init.ValueRef#getId()
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    AlgoValue getParent () {
        return parent;
    }

    void setParent(AlgoValue value) {
        this.parent = value;
    }

    public String toString() {
        StringWriter w = new StringWriter(175);
        try {
            w.write("--------------------------------------------------------------------------\n");
            writeXML(w);
            w.write("\n--------------------------------------------------------------------------\n");
        } catch (IOException e) {
            // StringWriter does not raise IOException in practice, but writeXML declares it, so it
            // is wrapped as an unchecked exception.
            throw new WTRuntimeException(e);
        }
        
        return w.toString();
    }
    
    /**
     * Null-tolerant comparison: two nulls are equal, and a null and a non-null are not.
     */
    private static boolean equals(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null;
        } else {
            return o1.equals(o2);
        }
    }
}
