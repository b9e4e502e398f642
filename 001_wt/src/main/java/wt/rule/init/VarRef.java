/*
 * A reference by id to a named value declaration, held as an argument of an AlgoValue. It takes
 * its object type from that parent and writes itself as an empty VarRef XML element.
 */
package wt.rule.init;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

/**
 *  Class to encapsulate a Reference to a value/argument declaration.
 */
public class VarRef
implements ValueRef, Serializable {

    private String      id;
    private AlgoValue   parent = null;

    /** @see ValueRef#getObjType */
    public String getObjType() {
        return (parent == null)  ?  null : parent.getObjType();
    }

    /** @see ValueRef#copyTo */
    public VarRef copyTo(AlgoValue parent) {
        return new VarRef( parent, id );
    }

    public boolean equals( Object obj ) {
        if (!(obj instanceof VarRef))
            return false;

        VarRef ref = (VarRef) obj;
        // Equality compares the parents' object types and the ids, with null matching null through
        // the local helper; the parent objects themselves are not compared.
        return( equals( parent.getObjType(), ref.parent.getObjType() ) &&
                equals( id, ref.id )
              );
    }

    // constructor for ValueRef
    public VarRef(AlgoValue parent, String id) {
        this.id = id;
        // The constructor registers the reference among the parent's arguments; a null parent
        // throws NullPointerException.
        parent.addArg( this );
    }

    /** @see AttrRuleObject#writeXML */
    public void writeXML(Writer writer) throws IOException {
        writer.write("    <VarRef id=\"" + id + "\"/>");
    }

    // --- ValueRef ---

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    AlgoValue getParent() {
        return parent;
    }

    void setParent( AlgoValue parent ) {
        this.parent = parent;
    }

    private static boolean equals( Object obj1, Object obj2 ) {
        return( (obj1 == null)
                        ?  (obj2 == null)
                        :  obj1.equals( obj2 )
              );
    }
}
