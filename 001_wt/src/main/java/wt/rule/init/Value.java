/*
 * A nested algorithm value that sits as an argument of another AlgoValue. It takes its object type
 * from that parent and writes itself as a Value XML element, with its own arguments indented
 * beneath it.
 */
package wt.rule.init;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

/**
 *  An algorithm defined for value/argument values.
 */
public class Value extends AbstractAlgoValue
implements Serializable {

    private AlgoValue   parent = null;

    /** @see AbstractAlgoValue#getParent */
    AlgoValue getParent() {
        return parent;
    }

    /** @see AbstractAlgoValue#setParent */
    void setParent( AlgoValue parent ) {
        this.parent = parent;
    }

    /** @see AbstractAlgoValue#getObjType */
    public String getObjType() {
        // Without a parent, the object type is null.
        return (parent == null)  ?  null : parent.getObjType();
    }

    /** @see AbstractAlgoValue#copyTo */
    public Value copyTo(AlgoValue parent) {
        // The constructor adds the copy to the new parent's arguments, and then the arguments of
        // this value are copied onto it.
        Value copy = new Value( parent, algorithm );
        super.copyArgsTo( copy );
        return copy;
    }

    public Value(AlgoValue parent, String algorithm) {
        super(algorithm);
        parent.addArg( this );
    }

    /** @see AttrRuleObject#writeXML */
    public void writeXML(Writer writer) throws IOException {
        writer.write("    <Value algorithm=\"" + getAlgorithm() + "\">\n");
        super.writeArgs(writer, "      ");
        writer.write("    </Value>");
    }
}
