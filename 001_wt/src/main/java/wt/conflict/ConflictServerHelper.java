package wt.conflict;

import wt.method.MethodContext;

/**
 * Server side access to the conflict resolutions the caller gave for the current request. They
 * are kept in the method context, so they last for the request only.
 */
public class ConflictServerHelper {

    /**
     * Prefixed with the class name so the key does not clash with other entries in the method
     * context.
     */
    private static final String INPUT_RESOLUTIONS_KEY = ConflictServerHelper.class.getName() + ".inputResolutions";

    private ConflictServerHelper() {
    }

    /**
     * Sets the resolutions the operations of the current request may apply.
     */
    public static void setInputConflictResolutions(ConflictResolution[] resolutions) {
        MethodContext context = MethodContext.getContext();
        if (resolutions == null) {
            // Null clears any resolutions set earlier in the same request.
            context.remove(INPUT_RESOLUTIONS_KEY);
        } else {
            // A copy is stored, so later changes to the caller's array do not affect the request.
            context.put(INPUT_RESOLUTIONS_KEY, resolutions.clone());
        }
    }

    /**
     * @param object the object in conflict
     * @param conflictType the type of the conflict
     * @return the resolution the caller gave for conflicts of the type (it holds for any object),
     *         or null if none
     */
    public static ResolutionType getResolution(Object object, ConflictType conflictType) {
        ConflictResolution[] resolutions = (ConflictResolution[]) MethodContext.getContext().get(INPUT_RESOLUTIONS_KEY);
        int count = (resolutions == null) ? 0 : resolutions.length;
        for (int i = 0; i < count; i++) {
            // First match wins: if two resolutions name the same type, the earlier one in the
            // array is used.
            if (resolutions[i] != null && conflictType != null && conflictType.equals(resolutions[i].getConflictType())) {
                return resolutions[i].getResolutionType();
            }
        }
        return null;
    }
}
