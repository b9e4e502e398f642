package wt.epm.structure;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.vc.struct.IteratedReferenceLink;

/**
 * The link by which a CAD document iteration (role A, "referencedBy") refers to the master of
 * another CAD document (role B, "references").
 */
@GenAsBinaryLink(superClass = IteratedReferenceLink.class,
        roleA = @GeneratedRole(name = "referencedBy", type = EPMDocument.class),
        roleB = @GeneratedRole(name = "references", type = EPMDocumentMaster.class))
public abstract class EPMReferenceLink extends IteratedReferenceLink implements EPMDependencyLink {

    static final long serialVersionUID = 1;

    /**
     * Defaults to false: a new reference link is optional until setRequired(true).
     */
    boolean required;

    public EPMDocument getReferencedBy() {
        // Role A is the referring document. The cast throws ClassCastException if another type is
        // held there.
        return (EPMDocument) getRoleAObject();
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
