package wt.workflow.definer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTProperties;

/**
 * The <code>WfExpressionLoader</code> class is a classloader for compiled
 * workflow expressions. Classes of the expression package are read from the
 * codebase directory; all other classes are obtained from the system class
 * loader. Loaded expression classes are kept in a static cache.
 *
 */
public class WfExpressionLoader extends ClassLoader implements Serializable {

   /* constants for class utilities*/
    private static final String CONFIGURATION_RESOURCE = "wt.workflow.definer.definerResource";
    private static final String CLASSNAME = WfExpressionLoader.class.getName();


    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * Package prefix of the expression classes loaded by this loader.
     **/
    public static final String EXPR_PACKAGE;
    /**
     * The codebase directory under wt.home. The .class files of the expression package are read
     * from here.
     */
    public static final String CODEBASE;

    public static final boolean VERBOSE;

    static {
	try {
	    WTProperties properties = WTProperties.getLocalProperties();

	    // Only class names that start with this prefix are defined by this loader. Everything else
	    // is handed to the system loader.
	    EXPR_PACKAGE = properties.getProperty("wt.workflow.definer.exprPackageName", "wt.workflow.expr");
	    CODEBASE = properties.getProperty("wt.home") + File.separator + "codebase";
	    // Defaults to true, unlike the wt.workflow.verbose flag in WfDefinitionDelegateFactory. So
	    // unless it is turned off, this logger is raised to DEBUG.
	    VERBOSE = properties.getProperty("wt.workflow.definer.verbose", true);

	    if (VERBOSE && (!logger.isDebugEnabled())) {
		logger.setLevel(Level.DEBUG);
	    }
	} catch (Throwable t) {
	    logger.error("Error initializing " + CLASSNAME, t);
	    throw new ExceptionInInitializerError(t);
	}
    }

    /** Holds hard references to expression classes forever. **/
    private static Hashtable exprCache = new Hashtable();

    /**
     * Defines classes of the expression package from the codebase and
     * caches them; other classes come from the system class loader.
     **/
    @Override
    public synchronized Class loadClass(String name, boolean resolve) 
        throws ClassNotFoundException
    {
        if (logger.isDebugEnabled()) logger.debug("loadClass - IN: " + name);  
        // Classes outside the expression package come from the system loader. They are never
        // cached here.
        if(!name.startsWith(EXPR_PACKAGE)) 
        {
            return findSystemClass(name);
        }
        // Each call reads and defines the class again. Defining the same name twice in one loader
        // instance throws LinkageError, which is why getClass makes a new loader for every miss.
        byte data[] = loadClassData(name);
        Class c = defineClass(name, data, 0, data.length);
        if (resolve) resolveClass(c);
        // The newest definition replaces any earlier cache entry for the same name. The cache
        // holds it strongly, so its loader stays reachable.
        exprCache.put(name, c);
        return c;
    }
    
    /**
     * Get the byte-coded from the file system.
     **/
    private byte[] loadClassData(String name) throws ClassNotFoundException
    {
	// Turns the class name into a path. For example, with File.separator "/", wt.workflow.expr.Foo
	// becomes <codebase>/wt/workflow/expr/Foo.class.
	name = name.replace('.', File.separator.charAt(0));
	String fileName = CODEBASE + File.separator + name + ".class";
	if (logger.isDebugEnabled()) {
	    logger.debug("file name = " + fileName);
	}
	File file = new File(fileName);
	if (file.exists() && file.canRead()) {
	    // The buffer is sized from the file length. That is cast to int, so files over 2 GB would
	    // overflow.
	    byte[] data = new byte[(int) file.length()];
	    try (FileInputStream in = new FileInputStream(file)) {
		// The count returned by a single read() is not checked, so a short read leaves the rest of
		// the buffer as zeros.
		in.read(data);
	    } catch (FileNotFoundException e) {
		throw new ClassNotFoundException(fileName);
	    } catch (IOException e) {
		throw new ClassNotFoundException(fileName);
	    }
	    return data;
	} else {
	    throw new ClassNotFoundException(fileName);
	}
    }

    /**
     * Returns the cached expression class, or loads it with a new loader
     * if it is not cached yet.
     **/
    protected static Class getClass(String classname) throws ClassNotFoundException {
	// Checks the static cache first. Only on a miss is a new loader built, so a class that is
	// cached is not defined again.
	Class result = (Class) exprCache.get(classname);
	if (result == null) {
	    result = new WfExpressionLoader().loadClass(classname);
	}
	return result;
    }
}
