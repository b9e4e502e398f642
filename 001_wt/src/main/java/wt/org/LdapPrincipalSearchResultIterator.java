package wt.org;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;

import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * Walks the entries of a directory search result a chunk at a time: each next() gives the
 * principals of up to chunkSize entries, built only as they are read. An entry whose object
 * classes are not those of a user, organization or group of the service is skipped.
 */
public class LdapPrincipalSearchResultIterator implements Iterator<WTPrincipal[]> {

    /**
     * The order decides ties: an entry whose object classes match both a user and a group class
     * becomes a user.
     */
    private static final Class[] PRINCIPAL_CLASSES = { WTUser.class, WTOrganization.class, WTGroup.class };

    private final Group group;
    private final int chunkSize;
    private final LdapServices services;
    private final String serviceInstance;
    private int next = 0;

    public LdapPrincipalSearchResultIterator(Group group, int chunkSize, LdapServices services, String serviceInstance) {
        this.group = group;
        // A chunk size of zero or less puts the whole result into one chunk.
        this.chunkSize = (chunkSize > 0) ? chunkSize : Integer.MAX_VALUE;
        this.services = services;
        this.serviceInstance = serviceInstance;
    }

    @Override
    public boolean hasNext() {
        return next < group.getElementCount();
    }

    @Override
    public WTPrincipal[] next() {
        if (!hasNext())
            throw new NoSuchElementException();
        List<WTPrincipal> chunk = new ArrayList<WTPrincipal>();
        try {
            // read counts entries, not principals. Skipped entries use up the chunk, so a chunk
            // can be short or even empty while more entries remain.
            for (int read = 0; read < chunkSize && hasNext(); read++) {
                Element element = group.getElementAt(next++);
                Method factory = factoryMethod(element);
                if (factory != null)
                    chunk.add(LdapServicesServerHelper.mapPrincipal(factory, element, serviceInstance));
            }
        } catch (WTException e) {
            // Iterator.next cannot throw a checked exception, so a mapping failure comes out as
            // WTRuntimeException.
            throw new WTRuntimeException(e);
        }
        return chunk.toArray(new WTPrincipal[chunk.size()]);
    }

    /** The factory (newWTUser, ...) of the principal class that the entry's object classes map to. */
    private Method factoryMethod(Element element) throws WTException {
        Vector objectClasses = element.getValues("objectclass");
        for (Class principalClass : PRINCIPAL_CLASSES) {
            // The service maps each principal class to its object class; entry values are compared
            // to it ignoring case.
            String ldapClass = services.getLdapObjectClass(serviceInstance, principalClass);
            for (Object oc : objectClasses)
                if (oc != null && oc.toString().equalsIgnoreCase(ldapClass)) {
                    try {
                        // The factory is found by name: "new" plus the simple class name, such as
                        // newWTUser, taking three Strings.
                        return principalClass.getMethod("new" + principalClass.getSimpleName(), String.class, String.class, String.class);
                    } catch (NoSuchMethodException e) {
                        throw new WTException(e);
                    }
                }
        }
        // No object class matched, so next() skips the entry.
        return null;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
