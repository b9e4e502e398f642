/*
 * Creates and reads a stored link between a product instance and a document master it references.
 * The factory builds an empty link and then sets both roles through the inherited initialize, and
 * the two getters cast the stored role objects back to the types the annotation declares.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.doc.WTDocumentMaster;
import wt.util.WTException;

/**
 * Links a product instance (role A, "referencedBy") to a document master that it references (role B, "references").
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "referencedBy", type = WTProductInstance2.class),
        roleB = @GeneratedRole(name = "references", type = WTDocumentMaster.class),
        tableProperties = @TableProperties(tableName = "WTProductInstanceReferenceLink"))
public class WTProductInstanceReferenceLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    public static WTProductInstanceReferenceLink newWTProductInstanceReferenceLink(WTProductInstance2 referencedBy, WTDocumentMaster references) throws WTException {
        WTProductInstanceReferenceLink link = new WTProductInstanceReferenceLink();
        // The roles are set after construction rather than in a constructor, so the factory
        // depends on the no-argument constructor.
        link.initialize(referencedBy, references);
        return link;
    }

    public WTProductInstance2 getReferencedBy() {
        // The cast holds only while role A holds a WTProductInstance2, as the annotation declares;
        // any other object would fail with ClassCastException.
        return (WTProductInstance2) getRoleAObject();
    }

    public WTDocumentMaster getReferences() {
        // The same applies to role B, which the annotation declares as WTDocumentMaster.
        return (WTDocumentMaster) getRoleBObject();
    }
}
