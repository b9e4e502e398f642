package wt.query.qml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.util.WTProperties;

/**
 * Holds the allow-list of classes and methods read from the XML configuration file, keyed by class
 * name. The list is loaded once when this class is loaded.
 */
public class ScriptModel implements RemoteAccess {

    private static Logger logger = LogR.getLogger("wt.query.qml");

    /**
     * Replaced, not cleared, on each initialize(), so views already handed out by getClassMap keep
     * showing the old map.
     */
    private static Map<String, QualifiedClass> classMap = new TreeMap<String, QualifiedClass>();

    private static final String CONFIGURATION_FILE_PROPERTY =
        "wt.query.qml.allowedMethodsXMLFile";
    
    static {
        initialize();
    }    

    /**
     * Read-only view; callers cannot change the allow-list through it.
     */
    public static Map<String, QualifiedClass> getClassMap() {
        return Collections.unmodifiableMap(classMap);
    }

    /**
     * Don't allow anyone to instantiate this class
     */
    private ScriptModel() {
    }

    /**
     * Parse the configuration file and build classMap, a TreeMap of QualifiedClass objects, ordered 
     * by className.
     *
    **/
    public static synchronized void initialize() {
	long t0=System.currentTimeMillis();	
        try {
            // A fresh map is built on every call. A file error leaves it empty or partly filled,
            // which blocks the methods that were not loaded.
            classMap = new TreeMap<String, QualifiedClass>();
            Properties properties = WTProperties.getLocalProperties();
            // The file path comes from the property if it is set, otherwise from
            // <wt.home>/conf/queryBuilderMethods.xml.
            String confFile =
                properties.getProperty(CONFIGURATION_FILE_PROPERTY, properties.getProperty("wt.home")
                                       + File.separator + "conf" + File.separator + "queryBuilderMethods.xml");
            logger.info("Parsing file " + confFile);

            DOMParser parser = new DOMParser();
            // External entities are disabled so that the configuration file cannot pull in outside
            // files or URLs while it is parsed.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.parse(new InputSource(new FileInputStream(confFile)));
            Element root = parser.getDocument().getDocumentElement();
            QualifiedClass qualifiedClass = null;
            for (int i = 0; i < Util.getChildElementCount(root); i++) {
                Element element = Util.getChildElementAt(root, i);
                String className = element.getAttribute("class");
                // Several elements with the same class attribute are merged into one
                // QualifiedClass.
                qualifiedClass = classMap.get(className);
                if (qualifiedClass == null) {
                    qualifiedClass = new QualifiedClass(className);
                    classMap.put(className, qualifiedClass);
                }
                String name = element.getAttribute("name");
		Class type = null;
		try {
		    type = getType(className, name);
		} catch (ClassNotFoundException ce) {
		    // A class that cannot be loaded is still listed, with a null return type.
		    logger.warn( ce );
		}
                String staticAtt = element.getAttribute("static");
                QualifiedMethod qualifiedMethod =
                    new QualifiedMethod(name, (type == null) ? null : type.getName() , staticAtt != null && staticAtt.equals("true"));
                qualifiedClass.add(qualifiedMethod);
            }
        } catch (IOException e) {
            logger.error(e);
        } catch (SAXException e) {
            logger.error(e);
        } 
	if (logger.isDebugEnabled()) {
	    long t1=System.currentTimeMillis();
	    logger.debug("ScriptModel.initialize(): elapsed="+(t1-t0));
	}	   
    }

    /**
     * enumeration used to indicate why the class / method isn't allowed.
     *
     *
     */
    public static enum NotAllowedReason {
        CLASSNAME, METHODNAME
    };

    public static QualifiedMethod getMethod(String className, String methodName) {
        if (getClassMap().get(className) != null) {
            return getClassMap().get(className).getMethod(methodName);
        } else {
            return null;
        }
    }

    /**
     * Returns the return type of the single public method with this name. An overloaded or missing
     * name gives null; a class that cannot be found throws.
     */
    public static Class getType(String className, String methodName) throws java.lang.ClassNotFoundException {

        Class type = null;

        Class clazz = Class.forName(className);
        java.lang.reflect.Method m = null;
        java.lang.reflect.Method[] methods = clazz.getMethods();
        // an overloaded method name has no single return type
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(methodName)) {
                if (m == null) {
                    m = methods[i];
                } else {
                    m = null;
                    break;
                }
            }
        }

        type = getActualReturnType(m);
        return type;
    }

    /**
     * For a Map return it yields the Map's value type, for example Map<String,Integer> gives
     * Integer. A raw Map or a non-class value type gives null, and so does a null method.
     */
    public static Class getActualReturnType(Method m) {

        Class type = null;

        Class returnType = (m == null) ? null : m.getReturnType();

        // if the return type is a Map, get the actual method type from the generics
        // otherwise, get the return type in the usual fashion
        if (returnType != null) {
            if (Map.class.isAssignableFrom(returnType)) {
                Type t = m.getGenericReturnType();
                // get the generic type for the second parameter in the map, 
                // which is the type of the Map value, which is the type of 
                // the return value (as opposed to the key)
                if (t instanceof ParameterizedType) {
                    Type s = ((ParameterizedType)t).getActualTypeArguments()[1];
                    if (s instanceof Class) {
                        type = (Class)s;
                    }
                }
            } else {
                type = returnType;
            }
        }
        return type;
    }

    /**
     * Returns the reason why this class / method combination is not allowed, or null if
     * it *is* allowed
     *
     * @param className  the className to be checked
     * @param methodName the methodName to be checked.
     **/
    public static NotAllowedReason whyNotAllowed(String className, String methodName) {
        // A null className, or one missing from the map, gives CLASSNAME. A known class gives
        // METHODNAME when the method is null or not listed.
        if ((className == null) || (methodName == null) || !classMap.containsKey(className) ||
            !classMap.get(className).hasMethod(methodName)) {
            return (className != null && classMap.containsKey(className)) ? NotAllowedReason.METHODNAME : NotAllowedReason.CLASSNAME;
        } else {
            return null;
        }
    }

    /**
     * Simple method to test whether the class name / method name combination is allowed for execution by the 
     * SQLScript framework.
     *
     * @param className  the className to be checked
     * @param methodName the methodName to be checked.
     **/
    public static boolean isAllowed(String className, String methodName) {
        return whyNotAllowed(className, methodName) == null;
    }
}
