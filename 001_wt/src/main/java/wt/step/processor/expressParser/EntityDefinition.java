package wt.step.processor.expressParser;

import java.util.Enumeration;
import java.util.Vector;

import wt.introspection.ClassInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.step.processor.MappingUtilities;
import wt.step.processor.TransferException;
import wt.util.WTException;

/**
 * An ENTITY of an EXPRESS schema: its name, the entities it is a subtype of (whose attributes
 * come first in an instance) and its own explicit attributes in order.
 */
public class EntityDefinition {

    /** An explicit attribute of an entity: its name and the name of its type. */
    public static class AttributeDefinition {
        public final String name;
        public final String type;
        public final boolean optional;
        private final ExpressSchema schema;

        AttributeDefinition(String name, String type, boolean optional, ExpressSchema schema) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.schema = schema;
        }

        /** Whether the type is an aggregate (LIST, SET, BAG, ARRAY). */
        public boolean isListType() {
            // Looked up in the schema at call time, so the result reflects the TYPE declarations
            // read.
            return schema.isListType(type);
        }

        /** Whether the type is an entity: the attribute leads to another instance. */
        public boolean isRoleAttribute() {
            // Only a type naming a declared ENTITY counts. An aggregate such as "LIST OF x" is
            // never found here.
            return schema.getEntityDefinition(type) != null;
        }

        public String toString() {
            return name + " : " + type;
        }
    }

    private final String name;
    private final ExpressSchema schema;
    /**
     * Holds names, not definitions. They are resolved through the schema when needed, so
     * declaration order does not matter.
     */
    private final Vector subtypeOf = new Vector();
    private final Vector attributes = new Vector();

    EntityDefinition(String name, ExpressSchema schema) {
        this.name = name;
        this.schema = schema;
    }

    public String getName() {
        return name;
    }

    void addSubtypeOf(String entityName) {
        subtypeOf.addElement(entityName);
    }

    void addAttribute(AttributeDefinition attribute) {
        attributes.addElement(attribute);
    }

    /** The names of the entities that this entity is a SUBTYPE OF (their attributes precede its own). */
    public Enumeration getSubtypes() {
        return subtypeOf.elements();
    }

    /** The entity's own explicit attributes (AttributeDefinition), in order. */
    public Enumeration getAttributes() {
        return attributes.elements();
    }

    /** Whether link entities of the schema have this entity as their role A object. */
    public boolean hasEntityLinks() {
        // Scans every entity of the schema on each call.
        return !findEntityLinks().isEmpty();
    }

    /** The classes of the link entities whose role A object is this entity. */
    public Enumeration getEntityLinks() {
        return findEntityLinks().elements();
    }

    private Vector findEntityLinks() {
        Vector links = new Vector();
        for (Enumeration e = schema.getEntityDefinitions(); e.hasMoreElements();) {
            EntityDefinition link = (EntityDefinition) e.nextElement();
            // Any entity with a role_a_object attribute of this entity's type counts as a link,
            // including one whose role_a_object is inherited.
            AttributeDefinition roleA = schema.findAttribute(link, "role_a_object");
            // An exact comparison, which works because the parser keeps both names in lower case.
            if (roleA != null && roleA.type.equals(name)) {
                try {
                    // Collects the class mapped to the link entity, not its definition.
                    links.addElement(MappingUtilities.getWindchillClassForEntityType(link.getName()));
                } catch (TransferException ex) {
                    // a link entity without a class is not exported
                }
            }
        }
        return links;
    }

    /**
     * The ways to reach the objects of the association (attribute) roleName from an object of this
     * entity: the links whose other side role has the attribute's name.
     */
    public Vector getTraversalMechanismsForRole(ExpressSchema theSchema, String roleName) throws TransferException {
        // Empty when no other-side role has the attribute's name.
        Vector mechanisms = new Vector();
        // The attribute name is converted to the field name that the introspected roles carry.
        String role = MappingUtilities.convertAttributeNameToWindchillField(roleName);
        try {
            ClassInfo info = WTIntrospector.getClassInfo(MappingUtilities.getWindchillClassForEntityType(name));
            // Several link classes can offer a role of the same name, and each adds its own
            // mechanism.
            for (RoleDescriptor other : info.getOtherSideRoles()) {
                if (other.getName().equals(role)) {
                    mechanisms.addElement(new wt.step.processor.TraversalMechanism(other.getLinkInfo().getBusinessClass(), role));
                }
            }
        } catch (WTException e) {
            throw new TransferException("No links for " + name + "." + roleName, e);
        }
        return mechanisms;
    }

    public String toString() {
        return name;
    }
}
