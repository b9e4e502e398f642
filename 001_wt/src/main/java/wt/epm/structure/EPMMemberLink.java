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
public abstract class EPMMemberLink extends IteratedUsageLink {

    static final long serialVersionUID = 1;
}
