package wt.fc;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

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

    private WTObject object;

    public IconDelegate() {
    }

    public void setObject(WTObject object) {
        this.object = object;
    }

    public WTObject getObject() {
        return object;
    }

    /** @return the icon of the object's class; null when no object is set */
    public IconSelector getStandardIconSelector() throws WTException, IllegalAccessException, InvocationTargetException {
        if (object == null)
            return null;
        return new IconSelector(IMAGE_DIR + object.getClass().getSimpleName().toLowerCase() + ".gif");
    }

    /** @return the icon of the object when it is open: by default its standard icon */
    public IconSelector getOpenIconSelector() throws WTException, IllegalAccessException, InvocationTargetException {
        return getStandardIconSelector();
    }
}
