/*
 * A named algorithm value declaration held by an AttributeValues, carrying an id plus ignore and
 * final flags. It takes its object type from the owning AttributeValues and writes itself as a
 * VarDef XML element with its arguments nested inside.
 */
package wt.rule.init;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

/**
 *  Class to encapsulate a named value/argument declaration.
 */
public class VarDef extends AbstractAlgoValue
implements NamedValue, Serializable {

    public final String   id;
    public final boolean  ignore;
    public final boolean  finalAttr;

    private AttributeValues parent = null;

    /** @see AlgoValue#getObjType */
    public String getObjType() {
        return (parent == null)  ?  null : parent.getObjType();
    }

    /**
     * Detaches this definition from its current parent by id before adding it to the target; when
     * parent is null, only the add happens.
     */
    public void moveTo( AttributeValues target ) {
        if (parent != null)
            parent.removeAttrValue( getId() );
        target.addVarDef( this );
    }

    /** @see AbstractAlgoValue#copyTo */
    public VarDef copyTo(AttributeValues parent) {
        // Passing the new parent to the constructor registers the copy there, and the arguments
        // are copied onto it afterwards.
        VarDef copy = new VarDef( parent, id, algorithm,
                                  ignore, finalAttr );
        super.copyArgsTo( copy );
        return copy;
    }


    public boolean equals(Object obj) {
        if (!(obj instanceof VarDef))
            return false;
        VarDef arg = (VarDef) obj;
        // Two definitions are equal only if the inherited comparison, the ids (compared through
        // the inherited two-argument equals helper) and both flags all agree.
        return super.equals(arg) && equals(id, arg.id) &&
               ignore == arg.ignore && finalAttr == arg.finalAttr;
    }

    public VarDef(AttributeValues parent,
                  String id, String algorithm,
                  boolean ignore, boolean finalAttr) {
        super(algorithm);
        this.id = id;
        this.ignore = ignore;
        this.finalAttr = finalAttr;
        // Registration happens in the constructor, so a VarDef belongs to an AttributeValues from
        // creation on; a null parent throws NullPointerException.
        parent.addVarDef( this );
    }


    /** @see wt.rule.init.AttrRuleObject#writeXML */
    public void writeXML(Writer writer) throws IOException {
        writer.write("  <VarDef\n");
        writer.write("    id=\"" + id + "\"\n");
        writer.write("    algorithm=\"" + algorithm + "\"\n");
        writer.write("    ignore=\"" + ignore + "\"\n");
        // The flags are written as true or false, and finalAttr appears under the attribute name
        // final.
        writer.write("    final=\"" + finalAttr + "\">\n");
        super.writeArgs(writer, "    ");
        writer.write("  </VarDef>\n");
    }

    // --- NamedValue ---

    public String getId() {
        return id;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public boolean isFinalAttr() {
        return finalAttr;
    }

    AttributeValues getParent() {
        return parent;
    }

    void setParent( AttributeValues parent ) {
        this.parent = parent;
    }
}
