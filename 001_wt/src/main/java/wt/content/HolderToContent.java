/*
 * Declares the binary link between a content holder and one of its items. The link is generated
 * from the annotation's two roles, and the role name constants repeat those names for use in
 * queries. The factory builds a link, and the getters read its two ends back with casts.
 */
package wt.content;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Links a content holder (role A) to one of its content items (role B).
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "theContentHolder", type = ContentHolder.class),
        roleB = @GeneratedRole(name = "theContentItem", type = ContentItem.class))
public class HolderToContent extends ObjectToObjectLink {

    static final long serialVersionUID = 1L;

    public static final String CONTENT_HOLDER_ROLE = "theContentHolder";
    public static final String CONTENT_ITEM_ROLE = "theContentItem";

    public static HolderToContent newHolderToContent(ContentHolder holder, ContentItem item) throws WTException {
        HolderToContent link = new HolderToContent();
        // initialize sets the holder as role A and the item as role B, which the two getters below
        // rely on.
        link.initialize(holder, item);
        return link;
    }

    public ContentHolder getContentHolder() {
        return (ContentHolder) getRoleAObject();
    }

    public ContentItem getContentItem() {
        return (ContentItem) getRoleBObject();
    }
}
