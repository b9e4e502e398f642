/*
 * Holds an initial value for one attribute: an id, an algorithm and its arguments from
 * AbstractAlgoValue, and ignore, force and final flags set once in the constructor. The instance
 * registers itself in the owning AttributeValues through addAttrValue. That call stores it by id
 * and sets the parent reference used by getObjType, moveTo and the owner's lookups.
 */
package wt.rule.init;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

/**
 * Represents an AttrValue.
 */
public class AttrValue
    extends AbstractAlgoValue
    implements NamedValue, Serializable {

    public final boolean force;

    public final String id;

    public final boolean ignore;
    
    public final boolean finalAttr;

    private AttributeValues parent;

    public final boolean isForce() {
        return force;
    }

    public String getObjType() {
        return (parent == null) ? null : parent.getObjType();
    }

    public void moveTo(AttributeValues v) {
        // Only an attached value can move. removeAttrValue detaches it from the old owner, and
        // addAttrValue attaches it to v, replacing any value there with the same id.
        if (parent != null) {
            parent.removeAttrValue(getId());
            v.addAttrValue(this);
        }
    }

    public AttrValue copyTo(AttributeValues parent) {
        // The constructor has already added the copy to the given parent, so only the arguments
        // remain to transfer.
        AttrValue copy = new AttrValue(parent, id, algorithm, ignore, force, finalAttr);
        copyArgsTo(copy);
        return copy;
    }

    public boolean equals(Object o) {
        if (o instanceof AttrValue) {
            AttrValue spec = (AttrValue) o;
            // Two values with equal id and ignore flag but different force or final flags compare
            // equal.
            return super.equals(spec) &&
                    equals(id, spec.id) &&
                    (ignore == spec.ignore);
        }
        return false;
    }

    public AttrValue(AttributeValues parent,
        String id, String algorithm, boolean ignore, boolean force, boolean finalAttr) {
        super(algorithm);
        this.id = id;
        this.ignore = ignore;
        this.force = force;
        this.finalAttr = finalAttr;
        parent.addAttrValue(this);
    }

    public void writeXML(Writer w)
        throws IOException {
        // For id a, algorithm x and all flags false, this emits an AttrValue tag with id="a"
        // algorithm="x" ignore="false" force="false" final="false", each attribute on its own
        // line.
        w.write("  <" + InitRuleConstants.XML_ATTR_VALUE + '\n');
        w.write("    " + InitRuleConstants.XML_ATTR_ID + "=\"" + id + "\"\n");
        w.write("    " + InitRuleConstants.XML_ATTR_ALGORITHM + "=\"" + algorithm + "\"\n");
        w.write("    " + InitRuleConstants.XML_ATTR_IGNORE + "=\"" + ignore + "\"\n");
        w.write("    " + InitRuleConstants.XML_ATTR_FORCE + "=\"" + force + "\"\n");
        w.write("    " + InitRuleConstants.XML_ATTR_FINAL + "=\"" + finalAttr + "\"");
        w.write(">\n");
        super.writeArgs(w, "    ");
        w.write("  </" + InitRuleConstants.XML_ATTR_VALUE + ">\n");
    }

    public String getId() {
        return id;
    }

    public boolean isIgnore() {
        return ignore;
    }

    /**
     * @see wt.rule.init.NamedValue#isFinalAttr()
     */
    public boolean isFinalAttr() {
        return finalAttr;
    }

    AttributeValues getParent() {
        return parent;
    }

    void setParent(AttributeValues parent) {
        this.parent = parent;
    }
}
