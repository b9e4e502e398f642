/*
 * Holds a named constraint on one attribute: an id, an algorithm and its arguments kept by
 * AbstractAlgoValue, and ignore, force and final flags fixed at construction. Each instance lives
 * in the attrConstraints map of an AttributeValues. The constructor joins that map through
 * addAttrConstraint, which sets the parent back-reference. Copying, moving and the object type
 * lookup all go through that owner.
 */
package wt.rule.init;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

/**
 * Represents an AttrConstraint.
 */
public class AttrConstraint extends AbstractAlgoValue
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
        // Moving a constraint that has no parent does nothing. Otherwise it is removed from the
        // old owner by id, which clears parent, and then added to v, which sets parent again.
        if(parent != null) {
            parent.removeAttrConstraint(getId());
            v.addAttrConstraint(this);
        }
    }

    public AttrConstraint copyTo(AttributeValues parent) {
        AttrConstraint copy = new AttrConstraint(parent, id, algorithm, 
            ignore, force, finalAttr);
        // The copy is built with the same flags and is registered in the target by its
        // constructor; copyArgsTo then carries the algorithm arguments over.
        super.copyArgsTo(copy);
        return copy;
    }

    public boolean equals(Object o) {
        if (o instanceof AttrConstraint) {
            AttrConstraint spec = (AttrConstraint) o;
            // Equality uses the superclass state, id and ignore only; force and finalAttr do not
            // take part.
            return super.equals(spec) &&
                equals(id, spec.id) &&
                (ignore == spec.ignore);
        } 
        return false;
    }

    public AttrConstraint(AttributeValues parent,
        String id, String algorithm, boolean ignore,
        boolean force, boolean finalAttr) {
        super(algorithm);
        this.id = id;
        this.ignore = ignore;
        this.force = force;
        this.finalAttr = finalAttr;
        parent.addAttrConstraint(this);
    }

    public void writeXML(Writer w)
        throws IOException {
        w.write("  <" + InitRuleConstants.XML_ATTR_CONSTRAINT + '\n');
        w.write("    " + InitRuleConstants.XML_ATTR_ID + "=\"" + id + "\"\n");
        w.write("    " + InitRuleConstants.XML_ATTR_ALGORITHM + "=\"" + algorithm + "\"\n");
        w.write("    " + InitRuleConstants.XML_ATTR_IGNORE + "=\"" + ignore + "\"\n");
        w.write("    " + InitRuleConstants.XML_ATTR_FORCE + "=\"" + force + "\"\n");
        w.write("    " + InitRuleConstants.XML_ATTR_FINAL + "=\"" + finalAttr + "\"");
        w.write(">\n");
        // Arguments are written between the opening and closing tags, indented one level deeper
        // than the tag.
        super.writeArgs(w, "    ");
        w.write("  </" + InitRuleConstants.XML_ATTR_CONSTRAINT + ">\n");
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
