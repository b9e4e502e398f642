/*
 * Declares the type-manager operations: mapping objects, typed objects or classification strings
 * to persisted and external type names, building type and instance identifiers, localizing type
 * names and icons, preparing and saving type instances, and walking the type hierarchy. Only the
 * localization, search-condition, prepare, save, isInstantiable and hierarchy methods declare
 * WTException; the others declare no checked exception.
 */
package wt.type;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.OperationIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;

import java.util.Locale;

import wt.fc.ObjectReference;
import wt.query.SearchCondition;
import wt.util.LocalizableMessage;
import wt.util.WTException;

/**
 * The type manager operations TypedUtility forwards to; the implementation is loaded by name.
 */
public interface TypedUtilityInterface {

	/**
	 * The three overloads of getPersistedType, and likewise of getExternalTypeIdentifier, accept a
	 * Typed, any Object or a logical classification string.
	 */
	public String getPersistedType(Typed typed);

	public String getPersistedType(Object object);

	public String getPersistedType(String logicalClassification);

	public boolean isInstanceOf(String logicalType, String logicalSuperType);

	public String getExternalTypeIdentifier(Typed typed);

	public String getExternalTypeIdentifier(Object object);

	public String getExternalTypeIdentifier(String logicalClassification);

	public TypeDefinitionReference getTypeDefinitionReference(String logicalClassification);

	public void initTypeDefinitions();

	/**
	 * This overload returns text already localized for the given locale, while the next one
	 * returns a LocalizableMessage that is localized later.
	 */
	public String getLocalizedTypeName(Object object, Locale locale) throws WTException;

	public LocalizableMessage getLocalizedTypeName(Object object) throws WTException;

	public String getLocalizedTypeIcon(Object object, Locale locale) throws WTException;

	public TypeIdentifier getTypeIdentifier(Object object);

	public TypeInstanceIdentifier getTypeInstanceIdentifier(Object object);

	/**
	 * Goes the other way from getTypeInstanceIdentifier, from an instance identifier back to an
	 * ObjectReference.
	 */
	public ObjectReference getObjectReference(TypeInstanceIdentifier typeInstanceIdentifier);

	public String getClassname(TypeIdentifier typeIdentifier);

	public AttributeTypeIdentifier getAttributeTypeIdentifier(String basicName, TypeIdentifier typeIdentifier);

	public SearchCondition getSearchCondition(TypeIdentifier typeIdentifier, boolean instantiable) throws WTException;

	/**
	 * The prepare overloads take the same attribute list, operation, locale and two flags; they
	 * differ only in starting from a type identifier, one instance identifier or an array of them.
	 */
	public TypeInstance prepare(TypeIdentifier typeDefIdentifier, AttributeTypeIdentifier[] attributeTypeIdentifiers,
			OperationIdentifier operationId, Locale locale, boolean localLookup, boolean constraints) throws WTException;

	public TypeInstance prepare(TypeInstanceIdentifier typeInstanceIdentifier, AttributeTypeIdentifier[] attributeTypeIdentifiers,
			OperationIdentifier operationId, Locale locale, boolean localLookup, boolean constraints) throws WTException;

	/**
	 * The array form returns an array of TypeInstance, one result per call rather than one call
	 * per identifier.
	 */
	public TypeInstance[] prepare(TypeInstanceIdentifier[] typeInstanceIdentifiers, AttributeTypeIdentifier[] attributeTypeIdentifiers,
			OperationIdentifier operationId, Locale locale, boolean localLookup, boolean constraints) throws WTException;

	/**
	 * Returns a TypeInstance instead of void, so callers should use the returned instance.
	 */
	public TypeInstance save(TypeInstance typeInstance) throws WTException;

	public boolean isInstantiable(TypeIdentifier typeIdentifier) throws WTException;

	public TypeIdentifier getSupertype(TypeIdentifier typeIdentifier) throws WTException;

	public TypeIdentifier[] getSubtypes(TypeIdentifier typeIdentifier, boolean flag, boolean flag2,
			TypeInstanceIdentifier typeInstanceIdentifier) throws WTException;

	public LocalizableMessage getLocalizableMessage(AttributeTypeIdentifier attributeTypeIdentifier);
}
