package wt.fc;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.Identifier;
import com.ptc.core.meta.common.impl.LogicalIdentifierFactory;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;

import wt.util.IconSelector;
import wt.util.WTException;

/**
 * Picks the icon shown for an object. Subclasses, one for a class of objects, refine the icon
 * from the object's values; this base gives the icon of the object's class: the image named
 * after the class ("wt/clients/images/" + simple class name in lower case + ".gif").
 */
public class IconDelegate implements Serializable {

    static final long serialVersionUID = 1L;

    private static final String IMAGE_DIR = "wt/clients/images/";

    /** Passed as the shared-from glyph when the icon shows no shared-from glyph. */
    public static final String NO_SHARED_FROM_GLYPH = "NO_SHARED_FROM_GLYPH";

    /** Passed as the shared-to glyph when the icon shows no shared-to glyph. */
    public static final String NO_SHARED_TO_GLYPH = "NO_SHARED_TO_GLYPH";

    private WTObject object;

    private TypeInstance typeInstance;

    public IconDelegate() {
    }

    public void setObject(WTObject object) {
        this.object = object;
    }

    public WTObject getObject() {
        return object;
    }

    /**
     * @return the object; when none is set and forceInflate is true, the object that the type
     *         instance names is read from the database
     */
    public WTObject getObject(boolean forceInflate) throws WTException {
        // Reads from the database only when forced, when no object is set and when the type
        // instance has a persistence identifier. The result is kept, so later calls do not read
        // again. Without forceInflate a missing object stays null.
        if (object == null && forceInflate && typeInstance != null && typeInstance.getPersistenceIdentifier() != null) {
            object = (WTObject) new ReferenceFactory().getReference(typeInstance.getPersistenceIdentifier()).getObject();
        }
        return object;
    }

    /** The type instance (the object's values as a client holds them) the icon is picked for. */
    public void setTypeInstanceObject(TypeInstance typeInstance) {
        this.typeInstance = typeInstance;
    }

    public TypeInstance getTypeInstanceObject() {
        return typeInstance;
    }

    /** The attribute of that name in the type of that class name. */
    protected static Identifier getIdentifier(String attributeName, String className) throws WTException {
        return new LogicalIdentifierFactory().get(attributeName, new WCTypeIdentifier(className));
    }

    /** Adds the attributes the delegate reads from a type instance; the base reads none. */
    protected void initAttributes(Set<AttributeTypeIdentifier> attrs) {
    }

    /** @return whether the type instance lacks an attribute that the delegate reads */
    protected boolean inflateRequired() {
        // The set is built anew on each call, so a subclass's initAttributes is consulted every
        // time.
        Set<AttributeTypeIdentifier> attrs = new HashSet<AttributeTypeIdentifier>();
        initAttributes(attrs);
        for (AttributeTypeIdentifier attr : attrs) {
            // With no type instance, every declared attribute counts as missing. With none
            // declared, as in this base, the result is false even without a type instance.
            if (typeInstance == null || typeInstance.getAttributeIdentifiers(attr).length == 0) {
                return true;
            }
        }
        return false;
    }

    /** @return the icon of the object's class; null when no object is set */
    public IconSelector getStandardIconSelector() throws WTException, IllegalAccessException, InvocationTargetException {
        if (object == null)
            return null;
        // For example, an object of class Foo gives "wt/clients/images/foo.gif".
        return new IconSelector(IMAGE_DIR + object.getClass().getSimpleName().toLowerCase() + ".gif");
    }

    /** @return the icon of the object when it is open: by default its standard icon */
    public IconSelector getOpenIconSelector() throws WTException, IllegalAccessException, InvocationTargetException {
        // Subclasses override this to show a different icon for an open object.
        return getStandardIconSelector();
    }
}
