package wt.prefs;

import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;

/**
 * Maps containers to preference divisions and back. The division of a container is
 * "$CONTAINER:", the container name, ':' and the reference string of the container; the
 * administrative form starts with "@CONTAINER" instead.
 */
public final class PrefsContainerHelper {

    /**
     * The division is this prefix, ':', the container name, ':' and the reference string.
     * getContainerRefFromReference splits on the second ':', so the name is taken to hold no ':'.
     */
    public static final String CONTAINER_DIVISION = "$CONTAINER";
    public static final String CONTAINER_POLICY_DIVISION = "@CONTAINER";

    private PrefsContainerHelper() {
    }

    /**
     * Null when the exchange container cannot be found.
     */
    public static WTContainerRef getExchangeRef() {
        try {
            return WTContainerHelper.service.getExchangeRef();
        }
        catch (Exception e) {
            // Any failure of the container service, not only a missing exchange container, is
            // reported as null.
            return null;
        }
    }

    /**
     * Null for a null reference or one whose identifier cannot be read.
     */
    public static String getContainerDivision(WTContainerRef containerRef) {
        if (containerRef == null) {
            return null;
        }
        try {
            WTContainer container = containerRef.getReferencedContainer();
            // The name comes before the reference, so that getContainerRefFromReference can drop
            // everything up to the second ':'. For example, "$CONTAINER:Demo:ref" resolves from
            // "ref".
            return CONTAINER_DIVISION + ":" + container.getName() + ":" + new ReferenceFactory().getReferenceString(container);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * The container a "$CONTAINER:" or "@CONTAINER:" division names; null for any other division
     * or one that does not resolve.
     */
    public static WTContainer getContainerFromDivision(String division) {
        WTContainerRef containerRef = getContainerRefFromReference(division);
        try {
            return containerRef == null ? null : containerRef.getReferencedContainer();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes a container division or a container reference string and returns a reference to the
     * container. Null when there is none.
     */
    public static WTContainerRef getContainerRefFromReference(String reference) {
        if (reference == null) {
            return null;
        }
        String referenceString = reference;
        // A string with neither prefix is used whole as a reference string.
        if (referenceString.startsWith(CONTAINER_DIVISION + ":") || referenceString.startsWith(CONTAINER_POLICY_DIVISION + ":")) {
            int nameEnd = referenceString.indexOf(':', referenceString.indexOf(':') + 1);
            // A prefix with no second ':' names no reference, so the result is null.
            if (nameEnd < 0) {
                return null;
            }
            referenceString = referenceString.substring(nameEnd + 1);
        }
        try {
            WTReference ref = new ReferenceFactory().getReference(referenceString);
            // The cast fails for an object that is not a container, and the catch turns that into
            // null as well.
            return WTContainerRef.newWTContainerRef((WTContainer) ref.getObject());
        }
        catch (Exception e) {
            return null;
        }
    }
}
