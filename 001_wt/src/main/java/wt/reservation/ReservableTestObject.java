/*
 * A persistable Reservable test type whose package-private factory builds an instance and
 * initializes it before handing it out.
 */
package wt.reservation;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.fc.WTObject;
import wt.util.WTException;

@GenAsPersistable(superClass = WTObject.class, extendable = false, interfaces = {Reservable.class})
public final class ReservableTestObject extends _ReservableTestObject {
    private static final long serialVersionUID = 1;
    
    static ReservableTestObject newReservableTestObject() throws WTException {
        ReservableTestObject object = new ReservableTestObject();
        // Runs the generated setup before the object is returned; any WTException it throws
        // propagates to the factory's caller.
        object.initialize();
        return object;
    }
}
