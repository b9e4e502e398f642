/*
 * Persistable holding one class name of up to 200 characters. newShadowClass creates an instance
 * and sets the name through initialize, which rethrows a property veto as WTException.
 */
package wt.shadow;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.beans.PropertyVetoException;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;

@GenAsPersistable(properties = { @GeneratedProperty(name = "shadowClassName", type = String.class, javaDoc = "classname", constraints = @PropertyConstraints(upperLimit = 200)) })
public class ShadowClass extends _ShadowClass {

    static final long serialVersionUID = 1L;

    public static ShadowClass newShadowClass(String className) throws WTException {
        ShadowClass shadowClass = new ShadowClass();
        shadowClass.initialize(className);
        return shadowClass;
    }

    protected void initialize(String className) throws WTException {
        try {
            setShadowClassName(className);

        } catch (PropertyVetoException e) {
            throw new WTException(e);
        }
    }

    // Performs no checks; getIdentity below returns null.
    public void checkAttributes() throws InvalidAttributeException {
    }

    public String getIdentity() {
        return null;
    }

}
