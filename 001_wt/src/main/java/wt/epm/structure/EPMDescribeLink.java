package wt.epm.structure;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.epm.EPMDocument;
import wt.part.WTPart;
import wt.vc.struct.IteratedDescribeLink;

/**
 * The link by which a CAD document iteration (role B, "describedBy") describes a part iteration
 * (role A, "describes").
 */
@GenAsBinaryLink(superClass = IteratedDescribeLink.class,
        roleA = @GeneratedRole(name = "describes", type = WTPart.class),
        roleB = @GeneratedRole(name = "describedBy", type = EPMDocument.class))
public abstract class EPMDescribeLink extends IteratedDescribeLink {

    static final long serialVersionUID = 1;

    public EPMDocument getDescribedBy() {
        // Role B is the document. The cast throws ClassCastException if another type is held
        // there.
        return (EPMDocument) getRoleBObject();
    }

    /**
     * Defaults to false, so a link counts as made by hand until it is set.
     * navigateBuildLinkSources returns only links with this flag set.
     */
    boolean builtFlag;

    /** True if a build made the link (the part is built from the document), false if it was made by hand. */
    public boolean isBuiltFlag() {
        return builtFlag;
    }

    public void setBuiltFlag(boolean builtFlag) {
        this.builtFlag = builtFlag;
    }
}
