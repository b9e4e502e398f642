/*
 * Serializable holder for a method name, a type string and a static flag, all fixed at
 * construction; toString returns only the method name.
 */
package wt.query.qml;

import java.io.Serializable;

public class QualifiedMethod implements Serializable {

    private String methodname;
    private String type;
    private boolean statik;
    
    public QualifiedMethod (String methodname, String type, boolean statik) {
        this.methodname = methodname;
        this.type = type;
        this.statik = statik;
    }
    
    public String getMethodName () {
        return methodname;
    }
    
    public String getType () {
        return type;
    }
    
    public boolean isStatic () {
        return statik;
    }
    
    public String toString () {
        return methodname;
    }
}
