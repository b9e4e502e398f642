package wt.rule.init;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import wt.util.HTMLEncoder;

/**
 * Holds the algorithm and the ordered arguments shared by the rule elements computed by an
 * algorithm. A nested Value or reference added as argument gets this element as its parent.
 */
public abstract class AbstractAlgoValue implements AlgoValue, Serializable {

    private static final long serialVersionUID = 1L;

    protected final String algorithm;

    /**
     * Order matters: arguments are written in list order, and equals compares them in order.
     */
    private final List<Object> args = new ArrayList<Object>();

    protected AbstractAlgoValue(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public List<Object> getArgs() {
        return args;
    }

    /** Removes the argument at the index and returns it. */
    public Object removeArg(int index) {
        // The removed element keeps this element as its parent.
        return args.remove(index);
    }

    public void addArg(Object arg) {
        // The parent is set before adding. An element added to two parents keeps only the last one
        // as its parent.
        if (arg instanceof Value)
            ((Value) arg).setParent(this);
        else if (arg instanceof VarRef)
            ((VarRef) arg).setParent(this);
        else if (arg instanceof Attr)
            ((Attr) arg).setParent(this);
        args.add(arg);
    }

    /**
     * Copies every argument to the copy. Nested values and references add their own copies to
     * it; literals are shared.
     */
    protected void copyArgsTo(AbstractAlgoValue copy) {
        for (Object arg : args) {
            // Only literals are added here. A nested copy's copyTo already adds it to copy, so
            // adding it again would list it twice.
            if (arg instanceof Value)
                ((Value) arg).copyTo(copy);
            else if (arg instanceof ValueRef)
                ((ValueRef) arg).copyTo(copy);
            else
                copy.addArg(arg);
        }
    }

    /**
     * Writes one line per argument, a literal as an Arg element.
     */
    protected void writeArgs(Writer writer, String indent) throws IOException {
        for (Object arg : args) {
            writer.write(indent);
            if (arg instanceof Value) {
                ((Value) arg).writeXML(writer);
            }
            else if (arg instanceof ValueRef) {
                ((ValueRef) arg).writeXML(writer);
            }
            else {
                // Literals are HTML-encoded so markup characters cannot break the element. A null
                // literal is written as an empty element, the same as an empty string.
                writer.write("<" + InitRuleConstants.XML_ARG + ">" + (arg == null ? "" : HTMLEncoder.encodeForHTMLContent(arg.toString())) + "</" + InitRuleConstants.XML_ARG + ">");
            }
            writer.write('\n');
        }
    }

    /**
     * Equal when of the same class, with the same algorithm and equal arguments.
     */
    public boolean equals(Object o) {
        // Exact class match, so instances of two different subclasses are never equal, even with
        // the same algorithm and arguments.
        if (o == null || o.getClass() != getClass())
            return false;
        AbstractAlgoValue other = (AbstractAlgoValue) o;
        return equals(algorithm, other.algorithm) && args.equals(other.args);
    }

    public int hashCode() {
        // Uses only the argument count, which equal objects share, so it stays consistent with
        // equals. Example: an algorithm hash of 5 with 2 arguments gives 5 * 31 + 2 = 157.
        return (algorithm == null ? 0 : algorithm.hashCode()) * 31 + args.size();
    }

    /**
     * Null-tolerant comparison: two nulls are equal, null and non-null are not.
     */
    protected static boolean equals(Object o1, Object o2) {
        return (o1 == null) ? (o2 == null) : o1.equals(o2);
    }
}
