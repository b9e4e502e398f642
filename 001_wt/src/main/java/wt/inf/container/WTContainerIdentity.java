/*
 * Holds a container's name as its identification object. newWTContainerIdentity copies the name
 * from a container, and setName can change it afterwards. setToObject writes the name back onto a
 * container through that container's info. getIdentity returns the same name as getName.
 */
package wt.inf.container;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The identity of a container: its name within its parent container.
 */
public class WTContainerIdentity extends IdentificationObject {

    static final long serialVersionUID = 1L;

    private String name;

    public WTContainerIdentity() {
    }

    public static WTContainerIdentity newWTContainerIdentity(WTContainer container) throws WTException {
        WTContainerIdentity identity = new WTContainerIdentity();
        identity.name = container.getName();
        return identity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public String getIdentity() {
        return name;
    }

    protected void setToObject(Identified obj) throws WTException {
        // The object must be a WTContainer, or this cast throws ClassCastException. A veto from
        // the info's setName is rethrown wrapped in a WTException.
        WTContainer container = (WTContainer) obj;
        try {
            container.getContainerInfo().setName(container, name);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }
}
