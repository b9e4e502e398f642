/*
 * Object-to-object link that joins a clash markup in role A to a WTDocumentMaster in the iddMaster
 * role. The composite unique constraint on the role A and role B ids blocks storing the same clash
 * and master pair twice.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.doc.WTDocumentMaster;
import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

@GenAsBinaryLink(
	    superClass = ObjectToObjectLink.class,
	    tableProperties = @TableProperties(compositeUnique1 = "roleAObjectRef.key.id+roleBObjectRef.key.id"),
	    roleA = @GeneratedRole(name = "clash",
	        type = LifeCycleManagedWtMarkUp.class),
	    roleB = @GeneratedRole(name = "iddMaster",
	        type = WTDocumentMaster.class))
public class ClashToIDDMasterLink extends _ClashToIDDMasterLink {
    static final long serialVersionUID = 1;

    public static ClashToIDDMasterLink newClashToIDDMaster(final MarkUp clash, final WTDocumentMaster iddMaster) throws WTException {
        final ClashToIDDMasterLink link = new ClashToIDDMasterLink();
        // The clash is passed first as role A and the document master second as role B, the order
        // the annotation declares.
        link.initialize(clash, iddMaster);
        return link;
    }
}
