package com.ptc.core.meta.type.mgmt.server.impl;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.OperationIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.common.impl.WCAttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeInstanceIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;
import com.ptc.core.meta.type.common.impl.WCTypeInstance;
import com.ptc.windchill.annotations.metadata.IconProperties;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.query.SearchCondition;
import wt.type.TypeDefinitionForeignKey;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.type.TypedUtilityInterface;
import wt.type.typeResource;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * The type system over the modeled classes: a type is the Java class of its objects, named by
 * its class name (a subtype, "class|subtype", names a level below a class; no subtype definitions
 * are stored, so objects are always of their class). The persisted form of a type is its name, the
 * external form "WCTYPE|" and the name. Attributes are the bean properties of the classes.
 */
public class TypedUtilityImplementation implements TypedUtilityInterface {
	/**
	 * The resource bundle for the messages of the exceptions thrown here.
	 */
	private static final String RESOURCE = typeResource.class.getName();
	private static final Logger logger = LogR.getLogger(TypedUtilityImplementation.class.getName());
	/**
	 * The query attribute holding each stored object's class name, used to limit a query to the
	 * concrete classes of a type.
	 */
	private static final String CLASSNAME_ATTRIBUTE = "thePersistInfo.theObjectIdentifier.classname";

	public String getPersistedType(Typed typed) {
		// The persisted form is the type name, so a class gives its class name.
		return getTypeIdentifier(typed).getTypename();
	}

	public String getPersistedType(Object object) {
		return getTypeIdentifier(object).getTypename();
	}

	public String getPersistedType(String logicalClassification) {
		return getTypeIdentifier(logicalClassification).getTypename();
	}

	public boolean isInstanceOf(String logicalType, String logicalSuperType) {
		return getTypeIdentifier(logicalType).isDescendedFrom(getTypeIdentifier(logicalSuperType));
	}

	public String getExternalTypeIdentifier(Typed typed) {
		return getTypeIdentifier(typed).toExternalForm();
	}

	public String getExternalTypeIdentifier(Object object) {
		return getTypeIdentifier(object).toExternalForm();
	}

	public String getExternalTypeIdentifier(String logicalClassification) {
		return getTypeIdentifier(logicalClassification).toExternalForm();
	}

	/**
	 * A modeled class has no stored type definition: its reference has the empty key. A name that
	 * is no class (a subtype, none being defined) has no reference: null.
	 */
	public TypeDefinitionReference getTypeDefinitionReference(String logicalClassification) {
		// A subtype name, or a name that loads no class, has no reference.
		if (typeClass(getTypeIdentifier(logicalClassification)) == null)
			return null;
		TypeDefinitionReference reference = new TypeDefinitionReference();
		try {
			reference.setKey(new TypeDefinitionForeignKey());
		}
		catch (WTPropertyVetoException e) {
			// Rethrown unchecked, because the method declares no checked exception.
			throw new WTRuntimeException(e);
		}
		return reference;
	}

	/** Loads the introspection information of every modeled persistable class. */
	public void initTypeDefinitions() {
		try {
			// Asking the introspector for the descendants makes it load them; only their count is
			// used.
			ClassInfo[] infos = WTIntrospector.getClassInfo(Persistable.class).getDescendentInfos();
			logger.debug("type definitions loaded: " + infos.length);
		}
		catch (WTIntrospectionException e) {
			// A failure is logged and not thrown, so the call returns normally.
			logger.error("loading the type definitions failed", e);
		}
	}

	public String getLocalizedTypeName(Object object, Locale locale) throws WTException {
		// The display name used here does not vary with the locale.
		return typeName(getTypeIdentifier(object), locale);
	}

	public LocalizableMessage getLocalizedTypeName(Object object) throws WTException {
		// The name is resolved when the message is localized, not now.
		return new TypeName(getTypeIdentifier(object));
	}

	/** The standard icon of the generated class of the type or of its nearest superclass with one. */
	public String getLocalizedTypeIcon(Object object, Locale locale) throws WTException {
		// getBaseType reduces a subtype to its class. Only superclasses are searched, never
		// interfaces, and null comes back when none has an icon.
		for (Class c = typeClass(getBaseType(getTypeIdentifier(object))); c != null; c = c.getSuperclass()) {
			for (Annotation annotation : c.getDeclaredAnnotations()) {
				try {
					// Any annotation with an iconProperties member is read. The first non-empty
					// standard icon wins.
					Method method = annotation.annotationType().getMethod("iconProperties");
					for (IconProperties icon : (IconProperties[]) method.invoke(annotation))
						if (icon.standardIcon().length() > 0)
							return icon.standardIcon();
				}
				catch (NoSuchMethodException e) {
					// this annotation gives no icon
				}
				catch (ReflectiveOperationException e) {
					// Other reflection failures fail the call.
					throw new WTException(e);
				}
			}
		}
		return null;
	}

	/**
	 * The type of an identifier, a type name (plain or external form), a class, a reference, a type
	 * instance or identifier, or else of the object's class.
	 */
	public TypeIdentifier getTypeIdentifier(Object object) {
		// Identifiers are checked before the other kinds, so one is returned as it is.
		if (object instanceof TypeIdentifier)
			return (TypeIdentifier) object;
		// A string is taken as a type name, without checking that any class exists.
		if (object instanceof String)
			return new WCTypeIdentifier((String) object);
		if (object instanceof Class)
			return new WCTypeIdentifier(((Class) object).getName());
		// A type instance or its identifier gives the type it was made with, with no lookup.
		if (object instanceof WCTypeInstanceIdentifier)
			return ((WCTypeInstanceIdentifier) object).getDefinitionIdentifier();
		if (object instanceof WCTypeInstance)
			return ((WCTypeInstance) object).getTypeIdentifier();
		// Taken from the reference's key, so the object is not loaded.
		if (object instanceof WTReference)
			return new WCTypeIdentifier(((WTReference) object).getKey().getClassname());
		// Anything else gives its runtime class. The object must not be null.
		return new WCTypeIdentifier(object.getClass().getName());
	}

	public TypeInstanceIdentifier getTypeInstanceIdentifier(Object object) {
		if (object instanceof TypeInstanceIdentifier)
			return (TypeInstanceIdentifier) object;
		// The instance of a new object gives null.
		if (object instanceof WCTypeInstance)
			return ((WCTypeInstance) object).getIdentifier();
		try {
			ReferenceFactory factory = new ReferenceFactory();
			// Anything else must be a WTReference or a Persistable, or a ClassCastException
			// follows.
			String reference = object instanceof WTReference ? factory.getReferenceString((WTReference) object)
					: factory.getReferenceString((Persistable) object);
			return new WCTypeInstanceIdentifier(getTypeIdentifier(object), reference);
		}
		catch (WTException e) {
			// Wrapped unchecked, because the interface method declares no checked exception.
			throw new WTRuntimeException(e);
		}
	}

	public ObjectReference getObjectReference(TypeInstanceIdentifier typeInstanceIdentifier) {
		try {
			WTReference reference = new ReferenceFactory().getReference(((WCTypeInstanceIdentifier) typeInstanceIdentifier).getReferenceString());
			// A reference that is not an ObjectReference is resolved to its object, which loads
			// it, and is then referenced anew.
			return reference instanceof ObjectReference ? (ObjectReference) reference : ObjectReference.newObjectReference(reference.getObject());
		}
		catch (WTException e) {
			throw new WTRuntimeException(e);
		}
	}

	public String getClassname(TypeIdentifier typeIdentifier) {
		// Rebuilt from the type name, so any TypeIdentifier implementation is accepted.
		return new WCTypeIdentifier(typeIdentifier.getTypename()).getClassnameFromTypename();
	}

	public AttributeTypeIdentifier getAttributeTypeIdentifier(String basicName, TypeIdentifier typeIdentifier) {
		// Nothing checks that the class has such a property. An unknown name later just holds no
		// value.
		return new WCAttributeTypeIdentifier(basicName, typeIdentifier);
	}

	/**
	 * Restricts a query of the type's class to the objects of the type: those whose class is the
	 * type's class or one of its concrete descendants. Only concrete classes have objects, so the
	 * result is the same whether or not only instantiable types are asked for.
	 */
	public SearchCondition getSearchCondition(TypeIdentifier typeIdentifier, boolean instantiable) throws WTException {
		// A subtype or unknown type fails here with the type-not-defined message.
		Class c = definedClass(typeIdentifier);
		List<String> names = new ArrayList<String>();
		// Interfaces and abstract classes have no stored objects of their own, so their names are
		// left out.
		if (!c.isInterface() && !Modifier.isAbstract(c.getModifiers()))
			names.add(c.getName());
		// Descendants at every depth, of which only the concrete ones count.
		for (ClassInfo info : WTIntrospector.getClassInfo(c).getDescendentInfos())
			if (info.isConcrete())
				names.add(info.getClassname());
		return new SearchCondition(c, CLASSNAME_ATTRIBUTE, names.toArray(new String[names.size()]), true);
	}

	/** A new object of the type: the attributes are declared and hold no values yet. */
	public TypeInstance prepare(TypeIdentifier typeDefIdentifier, AttributeTypeIdentifier[] attributeTypeIdentifiers,
			OperationIdentifier operationId, Locale locale, boolean localLookup, boolean constraints) throws WTException {
		// No identifier, so save rejects this instance.
		WCTypeInstance instance = new WCTypeInstance(typeDefIdentifier, null);
		for (AttributeTypeIdentifier attribute : attributeTypeIdentifiers)
			instance.addAttribute(attribute, attributeLabel(attribute, locale));
		return instance;
	}

	/**
	 * The values of the attributes of the stored object, read from its properties; an attribute
	 * the class has no property for holds no value.
	 */
	public TypeInstance prepare(TypeInstanceIdentifier typeInstanceIdentifier, AttributeTypeIdentifier[] attributeTypeIdentifiers,
			OperationIdentifier operationId, Locale locale, boolean localLookup, boolean constraints) throws WTException {
		// Loaded first, so a reference to a missing object fails before any attribute is read.
		Persistable object = getObjectReference(typeInstanceIdentifier).getObject();
		// The type comes from the identifier. Properties are looked up on the loaded object's
		// actual class.
		WCTypeInstance instance = new WCTypeInstance(getTypeIdentifier(typeInstanceIdentifier),
				(WCTypeInstanceIdentifier) typeInstanceIdentifier);
		for (AttributeTypeIdentifier attribute : attributeTypeIdentifiers) {
			// Declared even when the class has no such property, so the attribute shows with no
			// value.
			instance.addAttribute(attribute, attributeLabel(attribute, locale));
			PropertyDescriptor pd = property(object.getClass(), attribute);
			// Attributes with no property, or a write-only one, are skipped quietly.
			if (pd == null || pd.getReadMethod() == null)
				continue;
			Object value;
			try {
				value = pd.getReadMethod().invoke(object);
			}
			catch (ReflectiveOperationException e) {
				throw new WTException(e, RESOURCE, typeResource.ATTRIBUTE_ACCESS_FAILED,
						new Object[] { pd.getName(), object.getClass().getName() });
			}
			// A null property adds no value. get then gives null, and save writes null back.
			if (value != null)
				instance.addValue(attribute, value);
		}
		return instance;
	}

	public TypeInstance[] prepare(TypeInstanceIdentifier[] typeInstanceIdentifiers, AttributeTypeIdentifier[] attributeTypeIdentifiers,
			OperationIdentifier operationId, Locale locale, boolean localLookup, boolean constraints) throws WTException {
		TypeInstance[] instances = new TypeInstance[typeInstanceIdentifiers.length];
		// One load per identifier. The first failure aborts the whole array.
		for (int i = 0; i < instances.length; i++)
			instances[i] = prepare(typeInstanceIdentifiers[i], attributeTypeIdentifiers, operationId, locale, localLookup, constraints);
		return instances;
	}

	/**
	 * Writes the first value of each attribute of the instance to the property of its object (an
	 * attribute without a value sets null), stores the object and returns its instance anew.
	 */
	public TypeInstance save(TypeInstance typeInstance) throws WTException {
		WCTypeInstance instance = (WCTypeInstance) typeInstance;
		// A new object has nothing stored to modify, so it is refused with the type-not-defined
		// message.
		if (instance.getIdentifier() == null)
			throw new WTException(RESOURCE, typeResource.TYPE_NOT_DEFINED, new Object[] { instance.getTypeIdentifier().getTypename() });
		Persistable object = getObjectReference(instance.getIdentifier()).getObject();
		// Every declared attribute, including those without values; for those, the property is set
		// to null.
		for (AttributeTypeIdentifier attribute : instance.getAttributeTypeIdentifiers()) {
			PropertyDescriptor pd = property(object.getClass(), attribute);
			// Read-only properties are skipped, and their values dropped quietly.
			if (pd == null || pd.getWriteMethod() == null)
				continue;
			AttributeIdentifier[] ids = instance.getAttributeIdentifiers(attribute);
			try {
				// Only the first value is written; further values are ignored. A value of the
				// wrong type makes invoke throw IllegalArgumentException, which is not caught
				// here.
				pd.getWriteMethod().invoke(object, ids.length == 0 ? null : instance.getAttributeContainer().get(ids[0]));
			}
			catch (ReflectiveOperationException e) {
				throw new WTException(e, RESOURCE, typeResource.ATTRIBUTE_ACCESS_FAILED,
						new Object[] { pd.getName(), object.getClass().getName() });
			}
		}
		// The stored object is returned and may differ from the one passed, so the new identifier
		// is taken from it.
		object = PersistenceHelper.manager.modify(object);
		// Re-read with a null locale, so the labels come back in the defaults.
		return prepare(getTypeInstanceIdentifier(object), instance.getAttributeTypeIdentifiers(), null, null, false, false);
	}

	public boolean isInstantiable(TypeIdentifier typeIdentifier) throws WTException {
		Class c = typeClass(typeIdentifier);
		// Subtypes and names of no class are never instantiable.
		return c != null && !c.isInterface() && !Modifier.isAbstract(c.getModifiers());
	}

	/** A subtype's parent level, or the superclass of a class (none above the root classes). */
	public TypeIdentifier getSupertype(TypeIdentifier typeIdentifier) throws WTException {
		String name = typeIdentifier.getTypename();
		// A subtype's parent is everything before the last "|": "A|B|C" gives "A|B".
		int i = name.lastIndexOf('|');
		if (i >= 0)
			return new WCTypeIdentifier(name.substring(0, i));
		Class parent = definedClass(typeIdentifier).getSuperclass();
		// Generated "_" bases are skipped, so a modeled class's supertype is the next real class.
		while (parent != null && isGeneratedBase(parent))
			parent = parent.getSuperclass();
		// Interfaces have no superclass, so they give null, as do the direct subclasses of Object.
		return parent == null || parent == Object.class ? null : new WCTypeIdentifier(parent.getName());
	}

	/**
	 * The modeled classes that extend or implement the type's class. No subtypes are defined, so
	 * the flags and the context select nothing more.
	 */
	public TypeIdentifier[] getSubtypes(TypeIdentifier typeIdentifier, boolean flag, boolean flag2,
			TypeInstanceIdentifier typeInstanceIdentifier) throws WTException {
		List<TypeIdentifier> subtypes = new ArrayList<TypeIdentifier>();
		// All descendants, not only direct ones, abstract classes included. Generated bases are
		// left out.
		for (ClassInfo info : WTIntrospector.getClassInfo(definedClass(typeIdentifier)).getDescendentInfos())
			if (!isGeneratedBase(info.getBusinessClass()))
				subtypes.add(new WCTypeIdentifier(info.getClassname()));
		return subtypes.toArray(new TypeIdentifier[subtypes.size()]);
	}

	/** The generated base class of a modeled class ("_" and its name) is no type of its own. */
	private static boolean isGeneratedBase(Class c) {
		// Goes by name alone: any class whose simple name starts with "_" counts.
		return c.getSimpleName().startsWith("_");
	}

	public LocalizableMessage getLocalizableMessage(AttributeTypeIdentifier attributeTypeIdentifier) {
		return new AttributeLabel(attributeTypeIdentifier);
	}

	/** The class a type names, or null if it names a subtype or no class. */
	static Class typeClass(TypeIdentifier type) {
		// A "|" anywhere marks a subtype. A null type gives null.
		if (type == null || type.getTypename().indexOf('|') >= 0)
			return null;
		try {
			// Class.forName initializes the class it loads.
			return Class.forName(type.getTypename());
		}
		catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static Class definedClass(TypeIdentifier type) throws WTException {
		Class c = typeClass(type);
		if (c == null)
			throw new WTException(RESOURCE, typeResource.TYPE_NOT_DEFINED, new Object[] { type.getTypename() });
		return c;
	}

	private static TypeIdentifier getBaseType(TypeIdentifier type) {
		// Reduces a subtype to the type of its class.
		return new WCTypeIdentifier(new WCTypeIdentifier(type.getTypename()).getClassnameFromTypename());
	}

	/**
	 * The display name of the class from its introspection information (its name without the
	 * package); a subtype is shown by its own name.
	 */
	static String typeName(TypeIdentifier type, Locale locale) {
		Class c = typeClass(type);
		// A subtype, or a name that loads no class, is shown by the leaf of its name.
		if (c == null)
			return new WCTypeIdentifier(type.getTypename()).getLeafName();
		try {
			return WTIntrospector.getClassInfo(c).getDisplayName();
		}
		catch (WTIntrospectionException e) {
			// Falls back to the simple class name.
			return c.getSimpleName();
		}
	}

	/** The bean property of the class that the attribute names, or null if it has none. */
	static PropertyDescriptor property(Class c, AttributeTypeIdentifier attribute) throws WTException {
		// Only a WCAttributeTypeIdentifier names a property. A null class, as for a subtype, has
		// none.
		if (!(attribute instanceof WCAttributeTypeIdentifier) || c == null)
			return null;
		String name = ((WCAttributeTypeIdentifier) attribute).getAttributeName();
		try {
			// The bean info includes inherited properties, and Introspector caches it per class.
			BeanInfo info = Introspector.getBeanInfo(c);
			// The first property whose name matches exactly; the case must match too.
			for (PropertyDescriptor pd : info.getPropertyDescriptors())
				if (pd.getName().equals(name))
					return pd;
			return null;
		}
		catch (IntrospectionException e) {
			throw new WTException(e);
		}
	}

	/** The display name of the attribute's property, or its name if the class has no such property. */
	static String attributeLabel(AttributeTypeIdentifier attribute, Locale locale) {
		// Only a WCAttributeTypeIdentifier is accepted; any other attribute fails with a
		// ClassCastException.
		WCAttributeTypeIdentifier ati = (WCAttributeTypeIdentifier) attribute;
		try {
			// The property is looked up on the class of the attribute's context type, with a
			// subtype reduced to its class, not on any object's class.
			PropertyDescriptor pd = property(typeClass(getBaseType(ati.getContext())), attribute);
			if (pd != null)
				return ClassInfo.getPropertyDisplayName(pd, locale);
		}
		catch (WTException e) {
			// Any failure falls back to the attribute name.
			logger.debug("no property for " + ati, e);
		}
		return ati.getAttributeName();
	}

	/**
	 * Holds only the type and resolves the name on each localization.
	 */
	private static class TypeName implements LocalizableMessage, Serializable {
		private static final long serialVersionUID = 1;
		private final TypeIdentifier type;

		TypeName(TypeIdentifier type) {
			this.type = type;
		}

		public String getLocalizedMessage(Locale locale) {
			return typeName(type, locale);
		}
	}

	private static class AttributeLabel implements LocalizableMessage, Serializable {
		private static final long serialVersionUID = 1;
		private final AttributeTypeIdentifier attribute;

		AttributeLabel(AttributeTypeIdentifier attribute) {
			this.attribute = attribute;
		}

		public String getLocalizedMessage(Locale locale) {
			return attributeLabel(attribute, locale);
		}
	}
}
