package wt.effectivity;

import wt.services.ServiceFactory;

/**
 * Gives access to the effectivity service.
 */
public class EffectivityHelper {

    /**
     * Looked up once, when the class loads, and shared by every caller.
     */
    public static final EffectivityService service = ServiceFactory.getService(EffectivityService.class);
}
