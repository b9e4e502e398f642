/*
 * Creates the link that puts one view under another in the view tree; the generated parent class
 * supplies the role accessors and the stream form.
 */
package wt.vc.views;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * The association of a parent view with a child view in the view hierarchy.
 */
@GenAsBinaryLink(
        superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "parent", type = View.class),
        roleB = @GeneratedRole(name = "child", type = View.class),
        tableProperties = @TableProperties(tableName = "ViewAssociation"),
        versions = 1L
)
public class ViewAssociation extends _ViewAssociation {

    static final long serialVersionUID = 1L;

    /**
     * Builds a link with parent as role A and child as role B; it is not stored here, so storing
     * it is left to the caller.
     */
    public static ViewAssociation newViewAssociation(View parent, View child) throws WTException {
        ViewAssociation association = new ViewAssociation();
        association.initialize(parent, child);
        return association;
    }
}
