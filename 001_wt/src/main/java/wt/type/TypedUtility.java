package wt.type;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.OperationIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import wt.fc.ObjectReference;
import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.query.SearchCondition;
import wt.util.LocalizableMessage;
import wt.util.WTException;

/**
 * Service to convert between Windchill persisted object type representation and
 * full canonical type name
 */
public class TypedUtility {

	private static final String CLASSNAME = TypedUtility.class.getName();
	private static final Logger logger = LogR.getLogger(CLASSNAME);
	/**
	 * Both delegates are set only in the static block below. Every public method forwards to one
	 * of them.
	 */
	private static TypedUtilityInterface instance;
	private static LWCUtilityInterface lwcInstance;

	/**
	 * This group name is looked up in getTypeAdministratorGroup, so it must match the group's name
	 * in the exchange container's context.
	 */
	public static final String TYPE_ADMIN_GROUP_NAME = "Type Administrators";

	static {
		// The implementations are loaded by class name at run time, so they must be on the
		// classpath when this class is first used.
		try {
			instance = (TypedUtilityInterface) Class.forName("com.ptc.core.meta.type.mgmt.server.impl.TypedUtilityImplementation")
					.newInstance();
			// If the first implementation loads but this one fails, the whole initialization still
			// fails.
			lwcInstance = (LWCUtilityInterface) Class.forName("com.ptc.core.lwc.server.LWCUtilityImplementation").newInstance();
		} catch (Throwable throwable) {
			logger.error("Error initializing " + CLASSNAME);
			logger.error(throwable.getLocalizedMessage(), throwable);
			throw new ExceptionInInitializerError(throwable);
		}
	}
  
    /**
     * Get the persisted type for a given type
     *
     * @param typed
     * 		type for which persisted type is needed
     * @return persisted representation of the type
     */
	public static String getPersistedType(Typed typed) {
		return instance.getPersistedType(typed);
	}

    /**
     * Get the persisted type for a given instance
     *
     * @param object
     * 		instance for which type is needed
     * @return persisted representation of the type of the instance
     */
	public static String getPersistedType(Object object) {
		// Overloads are chosen at compile time. A String passed through a variable declared as
		// Object reaches this overload, not the classification overload.
		return instance.getPersistedType(object);
	}

    /**
     * Get the persisted type for a given type classification
     *
     * @param logicalClassification
     * 		classification type for which persisted type is needed
     * @return persisted representation of classification type
     */
	public static String getPersistedType(String logicalClassification) {
		// Chosen only when the argument's static type is String.
		return instance.getPersistedType(logicalClassification);
	}

    /**
     * Determine if a type is instance of a input super type
     *
     * @param logicalType
     * 		type classification which is to be matched for potential under/equal type
     * @param logicalSuperType
     * 		super type classification
     * @return true if a type classification is instance of or exactly same as super type classification otherwise false
     */
	public static boolean isInstanceOf(String logicalType, String logicalSuperType) {
		// Per the contract above, a type counts as an instance of itself as well as of its super
		// types.
		return instance.isInstanceOf(logicalType, logicalSuperType);
	}

    /**
     * Get the external type identifier for an instance
     *
     * @param typed
     *      type for which external type identifier is needed
     * @return external type identifier for the type provided
     */
    @Deprecated
	public static String getExternalTypeIdentifier(Typed typed) {
		return instance.getExternalTypeIdentifier(typed);
	}

    /**
     * Get the external type identifier for an instance
     *
     * @param object
     *      instance for which external type identifier is needed
     * @return external type identifier for the type
     */
    @Deprecated
	public static String getExternalTypeIdentifier(Object object) {
		// As with getPersistedType, the overload is picked by the argument's static type, not its
		// runtime class.
		return instance.getExternalTypeIdentifier(object);
	}

    /**
     * Get the external type identifier for an instance
     *
     * @param logicalClassification
     *      type classification for which external type identifier is needed
     * @return external type identifier for the type
     */
    @Deprecated
	public static String getExternalTypeIdentifier(String logicalClassification) {
		return instance.getExternalTypeIdentifier(logicalClassification);
	}

    /**
     * Get the TypeDefinitionReference for a given classification type
     *
     * @param logicalClassification
     *        type classification
     * @return type definition reference
     */
    @Deprecated
	public static TypeDefinitionReference getTypeDefinitionReference(String logicalClassification) {
		return instance.getTypeDefinitionReference(logicalClassification);
	}

	/**
	 * Initialize the run time system to load all registered type definition.  
	 * No need to call this method in applications normally
	 */
	public static void initTypeDefinitions() {
		// Loads every registered type definition through the delegate. Normal callers do not need
		// it.
		instance.initTypeDefinitions();
	}

    /**
     * Get localizable message for an instance
     * @param object
     *      instance for which localizable message is needed
     * @param locale
     *          locale for which localizable message is needed
     * @return localized message for an entity
     * @throws WTException
     */
    @Deprecated
	public static String getLocalizedTypeName(Object object, Locale locale) throws WTException {
		return instance.getLocalizedTypeName(object, locale);
	}

    /**
     * Get localizable message for an instance
     * @param object
     *      instance for which localizable message is needed
     * @return localizable message for an entity
     * @throws WTException
     */
    @Deprecated
	public static LocalizableMessage getLocalizedTypeName(Object object) throws WTException {
		return instance.getLocalizedTypeName(object);
	}

    /**
     * Get localized type icon for an instance
     *
     * @param object
     *      instance for which type icon is needed
     * @param locale
     *          locale for which icon is needed
     * @return localized type icon for an entity
     * @throws WTException
     */
    @Deprecated
	public static String getLocalizedTypeIcon(Object object, Locale locale) throws WTException {
		return instance.getLocalizedTypeIcon(object, locale);
	}

	public static WTGroup getTypeAdministratorGroup() throws WTException {
		// The exchange container and its context provider are resolved on every call; nothing is
		// cached here.
		return OrganizationServicesHelper.manager.getGroup(TYPE_ADMIN_GROUP_NAME,
				WTContainerHelper.getExchangeRef().getContainer().getContextProvider());
	}

	public static TypeIdentifier getTypeIdentifier(Object object) {
		return instance.getTypeIdentifier(object);
	}

	public static TypeInstanceIdentifier getTypeInstanceIdentifier(Object object) {
		return instance.getTypeInstanceIdentifier(object);
	}

	public static ObjectReference getObjectReference(TypeInstanceIdentifier typeInstanceIdentifier) {
		return instance.getObjectReference(typeInstanceIdentifier);
	}

    /**
     * Get classification for a given TypeIdentifier
     *
     * @param typeIdentifier
     *      a TypeIdentifier for which logical classification is needed
     * @return logical classification against a TypeIdentifier
     */
    @Deprecated
	public static String getClassname(TypeIdentifier typeIdentifier) {
		return instance.getClassname(typeIdentifier);
	}

	public static AttributeTypeIdentifier getAttributeTypeIdentifier(String basicName, TypeIdentifier typeIdentifier) {
		return instance.getAttributeTypeIdentifier(basicName, typeIdentifier);
	}

	public static SearchCondition getSearchCondition(TypeIdentifier typeIdentifier, boolean instantiable) throws WTException {
		return instance.getSearchCondition(typeIdentifier, instantiable);
	}

	/**
	 * The identifier, attribute list, operation, locale and both flags are passed through
	 * unchanged.
	 */
	public static TypeInstance prepare(TypeIdentifier typeDefIdentifier,
			AttributeTypeIdentifier[] attributeTypeIdentifiers, OperationIdentifier operationId, Locale locale,
			boolean localLookup, boolean constraints) throws WTException {
		return instance.prepare(typeDefIdentifier, attributeTypeIdentifiers, operationId, locale, localLookup, constraints);
	}

	/**
	 * Same as the overload above but starts from an instance identifier instead of a type
	 * identifier.
	 */
	public static TypeInstance prepare(TypeInstanceIdentifier typeInstanceIdentifier,
			AttributeTypeIdentifier[] attributeTypeIdentifiers, OperationIdentifier operationId, Locale locale,
			boolean localLookup, boolean constraints) throws WTException {
		return instance.prepare(typeInstanceIdentifier, attributeTypeIdentifiers, operationId, locale, localLookup,
				constraints);
	}

	/**
	 * Array form: one result per instance identifier, using the same attribute list and flags for
	 * all.
	 */
	public static TypeInstance[] prepare(TypeInstanceIdentifier typeInstanceIdentifiers[],
			AttributeTypeIdentifier[] attributeTypeIdentifiers, OperationIdentifier operationId, Locale locale,
			boolean localLookup, boolean constraints) throws WTException {
		return instance.prepare(typeInstanceIdentifiers, attributeTypeIdentifiers, operationId, locale, localLookup,
				constraints);
	}

	public static TypeInstance save(TypeInstance typeInstance) throws WTException {
		return instance.save(typeInstance);
	}

	public static boolean isInstantiable(TypeIdentifier typeIdentifier) throws WTException {
		return instance.isInstantiable(typeIdentifier);
	}

	public static TypeIdentifier getSupertype(TypeIdentifier typeIdentifier) throws WTException {
		return instance.getSupertype(typeIdentifier);
	}

	/**
	 * Both flags and the instance identifier are passed through unchanged.
	 */
	public static TypeIdentifier[] getSubtypes(TypeIdentifier typeIdentifier, boolean flag, boolean flag2,
			TypeInstanceIdentifier typeinstanceidentifier) throws WTException {
		return instance.getSubtypes(typeIdentifier, flag, flag2, typeinstanceidentifier);
	}

    public static LocalizableMessage getLocalizableMessage(AttributeTypeIdentifier attributeTypeIdentifier) {
		return instance.getLocalizableMessage(attributeTypeIdentifier);
	}

	public static Collection<String> reverseLookup(AttributeTypeIdentifier attributeTypeIdentifier, Pattern pattern, Locale locale){
		// This is the only method served by the LWC delegate; all others use instance.
		return lwcInstance.reverseLookup(attributeTypeIdentifier, pattern, locale);
	}

}
