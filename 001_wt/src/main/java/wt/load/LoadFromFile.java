package wt.load;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.session.SessionHelper;
import wt.util.WTException;

/**
 * Loads objects from a delimited data file. Each data line starts with a tag; the map file
 * gives, per tag and load method ("create", ...), the static loader method to call and the
 * names of the line's values:
 * <pre>  tag~method~package.Class.method~name1~name2~...</pre>
 * The loader method is called as <code>boolean m(Hashtable values, Hashtable cmdLineArgs,
 * Vector returnObjects)</code> in the method server. Lines that are blank or start with '#'
 * are skipped in both files.
 */
public class LoadFromFile implements RemoteAccess {

    private static final Logger logger = LogR.getLogger(LoadFromFile.class.getName());
    private static final String MAP_DELIMITER = "~";

    /** Loads the data file, in the method server (the call goes there from a client). */
    public static boolean doFileLoad(String dataFile, String mapFile, Vector returnObjects, String delimiter,
            String method, String user, Hashtable cmdLineArgs) throws WTException {
        // On a client the call is sent to the method server by name, so types must match this
        // method's parameters exactly.
        if (!RemoteMethodServer.ServerFlag) {
            try {
                Class[] types = { String.class, String.class, Vector.class, String.class, String.class, String.class, Hashtable.class };
                Object[] args = { dataFile, mapFile, returnObjects, delimiter, method, user, cmdLineArgs };
                return ((Boolean) RemoteMethodServer.getDefault().invoke("doFileLoad", LoadFromFile.class.getName(), null, types, args)).booleanValue();
            }
            catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                // Unwraps the server-side exception so that a WTException reaches the caller as
                // itself.
                throw (t instanceof WTException) ? (WTException) t : new WTException(t);
            }
            catch (IOException e) {
                throw new WTException(e);
            }
        }
        return doFileImport(dataFile, mapFile, returnObjects, delimiter, method, user, cmdLineArgs);
    }

    /**
     * Loads the data file here, as the user if one is named; returns whether every line loaded.
     */
    public static boolean doFileImport(String dataFile, String mapFile, Vector returnObjects, String delimiter,
            String method, String user, Hashtable cmdLineArgs) throws WTException {
        if (user != null && !user.equals(SessionHelper.manager.getPrincipal().getName())) {
            SessionHelper.manager.setPrincipal(user);
        }
        Hashtable mappings = new Hashtable();
        for (String line : readLines(mapFile)) {
            // A limit of -1 keeps trailing empty fields, so the field positions stay aligned with
            // the names.
            String[] fields = line.split(MAP_DELIMITER, -1);
            if (fields.length >= 3) {
                // The key is the trimmed tag and method joined by "~". A later line with the same
                // key replaces the earlier one.
                mappings.put(fields[0].trim() + MAP_DELIMITER + fields[1].trim(), fields);
            }
        }
        Vector objects = (returnObjects != null) ? returnObjects : new Vector();
        Hashtable args = (cmdLineArgs != null) ? cmdLineArgs : new Hashtable();
        int loaded = 0, failed = 0;
        for (String line : readLines(dataFile)) {
            // The delimiter is quoted so that characters such as "|" are matched literally. A
            // limit of -1 keeps trailing empty values.
            String[] values = line.split(java.util.regex.Pattern.quote(delimiter), -1);
            // The method is not trimmed here, so it must equal the map file's trimmed method
            // exactly.
            String[] mapping = (String[]) mappings.get(values[0].trim() + MAP_DELIMITER + method);
            if (mapping == null) {
                LoadServerHelper.printMessage("\nNo mapping for \"" + values[0].trim() + "\" (" + method + ") in " + mapFile);
                failed++;
                continue;
            }
            Hashtable attrs = new Hashtable();
            // an empty field is absent, as a value the row does not give
            for (int i = 3; i < mapping.length && i - 2 < values.length; i++) {
                if (values[i - 2].trim().length() > 0) {
                    attrs.put(mapping[i].trim(), values[i - 2].trim());
                }
            }
            // A failed line is counted and loading goes on with the next line.
            if (invoke(mapping[2].trim(), attrs, args, objects)) {
                loaded++;
            }
            else {
                failed++;
            }
        }
        LoadServerHelper.printMessage("\n" + dataFile + ": " + loaded + " loaded, " + failed + " failed");
        // An empty data file returns true.
        return failed == 0;
    }

    private static boolean invoke(String classMethod, Hashtable attrs, Hashtable args, Vector objects) throws WTException {
        // classMethod needs at least one dot. With none, dot is -1 and substring throws.
        int dot = classMethod.lastIndexOf('.');
        try {
            Method m = Class.forName(classMethod.substring(0, dot)).getMethod(classMethod.substring(dot + 1),
                    Hashtable.class, Hashtable.class, Vector.class);
            Object result = m.invoke(null, attrs, args, objects);
            // A void method, or one returning anything other than a Boolean, counts as success.
            return !(result instanceof Boolean) || ((Boolean) result).booleanValue();
        }
        catch (InvocationTargetException e) {
            // An exception thrown by the loader method fails only this line. A missing class or
            // method aborts the whole load.
            logger.error("Load method " + classMethod + " failed", e.getTargetException());
            LoadServerHelper.printMessage("\n" + classMethod + ": " + e.getTargetException());
            return false;
        }
        catch (ReflectiveOperationException e) {
            throw new WTException(e);
        }
    }

    private static List<String> readLines(String file) throws WTException {
        List<String> lines = new ArrayList<String>();
        // Files are read as UTF-8 whatever the platform default.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                // A "#" after leading whitespace still marks a comment line.
                if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
                    lines.add(line);
                }
            }
        }
        catch (IOException e) {
            throw new WTException(e);
        }
        return lines;
    }
}
