/*
 * Holds one class name with the methods a report query may call on it, keyed by method name in a
 * sorted map so that getMethods returns them in name order.
 */
package wt.query.qml;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * A class whose listed methods a report query may call, with those methods by name.
 */
public class QualifiedClass implements Serializable {

    static final long serialVersionUID = 1L;

    private final String classname;
    private final Map<String, QualifiedMethod> methods = new TreeMap<String, QualifiedMethod>();

    public QualifiedClass(String classname) {
        this.classname = classname;
    }

    public String getClassName() {
        return classname;
    }

    public void add(QualifiedMethod method) {
        // A method whose name is already present replaces the earlier one.
        methods.put(method.getMethodName(), method);
    }

    public QualifiedMethod getMethod(String methodName) {
        return methods.get(methodName);
    }

    public boolean hasMethod(String methodName) {
        return methods.containsKey(methodName);
    }

    public Collection<QualifiedMethod> getMethods() {
        // A read-only view of the map's values, so methods added later show through but callers
        // cannot change the map.
        return Collections.unmodifiableCollection(methods.values());
    }

    public String toString() {
        return classname;
    }
}
