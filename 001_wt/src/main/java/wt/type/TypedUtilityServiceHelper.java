package wt.type;

import wt.services.ServiceFactory;

/**
 * Gives access to the type utility service.
 */
public class TypedUtilityServiceHelper {
	/**
	 * The service instance is obtained once, when this class is initialized.
	 */
	public static final TypedUtilityService service = ServiceFactory.getService(TypedUtilityService.class);
}
