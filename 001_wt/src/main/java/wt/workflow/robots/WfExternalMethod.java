package wt.workflow.robots;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import wt.util.WTException;
import wt.workflow.definer.WfInvokedMethodTemplate;
import wt.workflow.engine.WfContainer;

/**
 * A robot that invokes a method of a class outside the system, named by the template's service
 * name. The method is chosen by name and number of arguments; a static method is called on the
 * class, any other on a new instance made with the class's public no-argument constructor.
 */
public class WfExternalMethod extends WfInvokedMethod {
    static final long serialVersionUID = 1;

    public static WfExternalMethod newWfExternalMethod(WfContainer parent) throws WTException {
        WfExternalMethod robot = new WfExternalMethod();
        robot.initialize(parent);
        return robot;
    }

    public String toString() {
        return "EXTERNAL METHOD ROBOT: " + getName();
    }

    /**
     * The first public method, declared or inherited, with the matching name and argument count is
     * used. getMethods has no fixed order, so overloads of equal arity may resolve either way.
     * Argument types are checked only by invoke, which fails with IllegalArgumentException.
     */
    protected Object invoke(WfInvokedMethodTemplate template, Object[] arguments) throws WTException {
        String className = template.getServiceName();
        String methodName = template.getMethodName();
        if (className == null || methodName == null) {
            throw new WTException("External method robot " + getName() + " names no class or method");
        }
        try {
            Class externalClass = Class.forName(className);
            Method[] methods = externalClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(methodName) && methods[i].getParameterTypes().length == arguments.length) {
                    // A new instance is made for each call, so instance fields do not carry over
                    // between runs.
                    Object target = Modifier.isStatic(methods[i].getModifiers()) ? null
                        : externalClass.getConstructor().newInstance();
                    return methods[i].invoke(target, arguments);
                }
            }
            throw new WTException("No method " + methodName + " with " + arguments.length + " argument(s) in " + className);
        } catch (InvocationTargetException e) {
            // Rethrows what the method itself threw rather than the reflection wrapper.
            Throwable cause = e.getTargetException();
            throw (cause instanceof WTException) ? (WTException) cause : new WTException(cause);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new WTException(e);
        }
    }
}
