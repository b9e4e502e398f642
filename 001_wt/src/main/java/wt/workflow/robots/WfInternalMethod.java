package wt.workflow.robots;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;

import wt.notify.NotificationHelper;
import wt.notify.SimpleEmailNotification;
import wt.notify.WTDistributionList;
import wt.util.WTException;
import wt.workflow.definer.WfInvokedMethodTemplate;
import wt.workflow.engine.WfContainer;

/**
 * A robot that invokes a method of the system. The template's service name is either a helper
 * class whose static <code>service</code> field holds the service (the method is called on it) or
 * a class with a static method of the given name. The method is chosen by name and number of
 * arguments. A notification (method sendNotification of no service) is sent through the
 * notification manager.
 */
@GenAsPersistable(superClass = WfInvokedMethod.class, tableProperties = {@TableProperties(compositeIndex1 = "parentProcessRef.key.id")})
public class WfInternalMethod extends WfInvokedMethod {
    static final long serialVersionUID = 1;

    public static WfInternalMethod newWfInternalMethod(WfContainer parent) throws WTException {
        WfInternalMethod robot = new WfInternalMethod();
        robot.initialize(parent);
        return robot;
    }

    public String toString() {
        return "INTERNAL METHOD ROBOT: " + getName();
    }

    // A null service name with method sendNotification sends mail. Any other null service or
    // method name fails.
    protected Object invoke(WfInvokedMethodTemplate template, Object[] arguments) throws WTException {
        String serviceName = template.getServiceName();
        String methodName = template.getMethodName();
        // Tested before the null check below, so a notification needs no service name.
        if (serviceName == null && "sendNotification".equals(methodName)) {
            sendNotification();
            return null;
        }
        if (serviceName == null || methodName == null) {
            throw new WTException("Internal method robot " + getName() + " names no service or method");
        }
        try {
            Class serviceClass = Class.forName(serviceName);
            Object target = null;
            try {
                // getField finds only public fields, including inherited ones. A non-static
                // service field leaves target null, so only static methods of the class are
                // searched.
                Field service = serviceClass.getField("service");
                if (Modifier.isStatic(service.getModifiers())) {
                    // A null field value also falls back to the static methods of the class.
                    target = service.get(null);
                }
            } catch (NoSuchFieldException e) {
                // a class of static methods
            }
            // Searching the runtime class of the service also finds public methods that its
            // declared type lacks.
            Class lookupClass = (target == null) ? serviceClass : target.getClass();
            // Without a target, only static methods qualify, since invoke would otherwise need an
            // instance.
            Method method = findMethod(lookupClass, methodName, arguments.length, target == null);
            if (method == null) {
                throw new WTException("No method " + methodName + " with " + arguments.length + " argument(s) in " + serviceName);
            }
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            throw (cause instanceof WTException) ? (WTException) cause : new WTException(cause);
        } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException e) {
            throw new WTException(e);
        }
    }

    /**
     * Mails the robot's name as subject and its "message" variable as body to the addresses of its
     * "emailAddrs" variable (a list of addresses or of lists of them).
     */
    private void sendNotification() throws WTException {
        WTDistributionList recipients = new WTDistributionList();
        // emailAddrs may be one value, a collection, or nested collections. Null adds nobody.
        addAddresses(recipients, getContext().getValue("emailAddrs"));
        SimpleEmailNotification notification = new SimpleEmailNotification(recipients);
        notification.setSubject(getName());
        Object message = getContext().getValue("message");
        // The body is empty when "message" is unset.
        notification.setBody(message == null ? "" : message.toString());
        NotificationHelper.manager.send(notification);
    }

    // Recurses into collections and adds every other non-null element by its toString. For
    // example, [a, [b, null]] adds a and b.
    private static void addAddresses(WTDistributionList recipients, Object addresses) {
        if (addresses instanceof Collection) {
            for (Object address : (Collection) addresses) {
                addAddresses(recipients, address);
            }
        } else if (addresses != null) {
            recipients.addEmailAddress(addresses.toString());
        }
    }

    // Returns the first match in getMethods order, which is unspecified. With staticOnly, instance
    // methods are skipped.
    private static Method findMethod(Class lookupClass, String name, int argumentCount, boolean staticOnly) {
        Method[] methods = lookupClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == argumentCount
                && (!staticOnly || Modifier.isStatic(methods[i].getModifiers()))) {
                return methods[i];
            }
        }
        return null;
    }
}
