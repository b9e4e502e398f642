package wt.epm.structure;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.vc.struct.IteratedUsageLink;

/**
 * The link by which a CAD document iteration (role A, "usedBy") uses the master of a member CAD
 * document (role B, "uses").
 */
@GenAsBinaryLink(superClass = IteratedUsageLink.class,
        roleA = @GeneratedRole(name = "usedBy", type = EPMDocument.class),
        roleB = @GeneratedRole(name = "uses", type = EPMDocumentMaster.class))
public abstract class EPMMemberLink extends IteratedUsageLink implements EPMDependencyLink {

    static final long serialVersionUID = 1;

    /**
     * Defaults to false: a new member link is optional until setRequired(true).
     */
    boolean required;
    /**
     * Null until set.
     */
    wt.part.Quantity quantity;
    /**
     * Zero until set.
     */
    long uniqueLinkID;

    /** The reference to the member's master (role B). */
    public wt.fc.ObjectReference getRoleBObjectRef() {
        // Narrows the superclass return type; the cast fails if role B is held by another kind of
        // reference.
        return (wt.fc.ObjectReference) super.getRoleBObjectRef();
    }

    public EPMDocument getUsedBy() {
        return (EPMDocument) getRoleAObject();
    }

    /** How many of the member the document uses, and in what unit. */
    public wt.part.Quantity getQuantity() {
        return quantity;
    }

    public void setQuantity(wt.part.Quantity quantity) {
        this.quantity = quantity;
    }

    /** The identifier the CAD tool gave the member's placement in the document. */
    public long getUniqueLinkID() {
        return uniqueLinkID;
    }

    public void setUniqueLinkID(long uniqueLinkID) {
        this.uniqueLinkID = uniqueLinkID;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
