package wt.type;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;

import wt.util.WTException;

/**
 * The type operations that clients and server code share; types are the modeled classes, so the
 * answers need no trip to the method server.
 */
public class ClientTypedUtility {

	/**
	 * Each method forwards unchanged, so results, nulls and errors are those of TypedUtility.
	 */
	public static TypeIdentifier getTypeIdentifier(Object object) {
		return TypedUtility.getTypeIdentifier(object);
	}

	public static TypeInstanceIdentifier getTypeInstanceIdentifier(Object object) {
		return TypedUtility.getTypeInstanceIdentifier(object);
	}

	public static boolean isInstantiable(TypeIdentifier typeIdentifier) throws WTException {
		return TypedUtility.isInstantiable(typeIdentifier);
	}
}
