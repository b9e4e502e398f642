package wt.router;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import java.util.Vector;

import wt.fc.WTObject;
import wt.util.WTException;

/**
 * A method that a router keeps to post later (a router not in immediate mode): the router's name,
 * the method ("package.Class.method"), its target and arguments, and whether it is still to do.
 */
@GenAsPersistable(superClass = WTObject.class, versions = -864264997486624195L, properties = {
    @GeneratedProperty(name = "routerName", type = String.class),
    @GeneratedProperty(name = "methodName", type = String.class),
    @GeneratedProperty(name = "args", type = Vector.class),
    @GeneratedProperty(name = "status", type = RoutingStatus.class),
    @GeneratedProperty(name = "t_object", type = RouterMethodArg.class) })
public class ToDoItem extends _ToDoItem {
    static final long serialVersionUID = 1;

    /**
     * The arguments to post, each unwrapped from the router argument that it is kept as (a stored
     * object by its reference, any other value as itself).
     */
    public Vector getArgs() {
        // The stored vector holds the wrapped arguments. Callers of this getter only see them
        // unwrapped.
        Vector stored = super.getArgs();
        if (stored == null)
            return null;
        // A new vector is built on each call, so changing it does not change the stored arguments.
        Vector args = new Vector(stored.size());
        for (Object arg : stored)
            args.addElement((arg instanceof RouterMethodArg) ? ((RouterMethodArg) arg).getMethodArgument() : arg);
        return args;
    }

    public static ToDoItem newToDoItem() throws WTException {
        ToDoItem item = new ToDoItem();
        // initialize must run before the item is used, so create items here rather than with the
        // constructor.
        item.initialize();
        return item;
    }
}
