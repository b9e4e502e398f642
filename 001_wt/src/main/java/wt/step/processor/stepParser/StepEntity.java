package wt.step.processor.stepParser;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import wt.step.processor.TransferException;
import wt.step.processor.expressParser.EntityDefinition;
import wt.step.processor.expressParser.ExpressSchema;

/**
 * One entity instance of a STEP file ("#12=NAME(args);"): its id, its entity type name (lower
 * case) and its parameter values in order. A value is a String, a Long or Double, an enumeration
 * or boolean (the text between the dots, e.g. "T"), a reference (a {@link Reference}), a List of
 * values, or null ("$" or "*"). The names of the values come from the schema.
 */
public class StepEntity {

    /** A reference to another instance of the file ("#12"). */
    public static class Reference {
        public final int id;

        Reference(int id) {
            this.id = id;
        }

        public String toString() {
            return "#" + id;
        }
    }

    /** An enumeration or boolean value (".T.", ".GENERAL."). */
    public static class Enumerated {
        public final String value;

        Enumerated(String value) {
            this.value = value;
        }

        public String toString() {
            return "." + value + ".";
        }
    }

    private final int id;
    private final String name;
    /**
     * The raw parsed values. References and Enumerated stay unresolved until getAttribute.
     */
    private final List parameters;

    StepEntity(int id, String name, List parameters) {
        this.id = id;
        this.name = name;
        this.parameters = parameters;
    }

    public int getId() {
        return id;
    }

    /** The entity type name, lower case. */
    public String getName() {
        return name;
    }

    /** The attribute definitions of the entity type in the order of the parameters. */
    public Enumeration getAttributeDefinitions(ExpressSchema schema) throws TransferException {
        // The i-th parameter belongs to the i-th attribute of this list, with supertype attributes
        // first.
        return schema.getAllAttributes(getDefinition(schema)).elements();
    }

    /** Whether the instance has a value (not "$") for the attribute. */
    public boolean hasAttributeValue(String attributeName, ExpressSchema schema) throws TransferException {
        int index = indexOf(attributeName, schema);
        // Also false for an attribute the entity lacks, or when the instance has too few
        // parameters. "*" counts as unset too.
        return index >= 0 && index < parameters.size() && parameters.get(index) != null;
    }

    /**
     * The value of the attribute, with references resolved to the instances of the data, lists to
     * Vectors, booleans to Boolean and other enumerations to their text; null when unset.
     */
    public Object getAttribute(String attributeName, ExpressSchema schema, StepData data) throws TransferException {
        int index = indexOf(attributeName, schema);
        if (index < 0)
            throw new TransferException("Entity " + name + " has no attribute " + attributeName);
        if (index >= parameters.size())
            throw new TransferException("Instance #" + id + " of " + name + " has too few parameters for " + attributeName);
        return resolve(parameters.get(index), data);
    }

    private Object resolve(Object value, StepData data) throws TransferException {
        // Resolved against the whole file, so the referred instance may come before or after this
        // one.
        if (value instanceof Reference) {
            StepEntity entity = data.getEntity(((Reference) value).id);
            if (entity == null)
                throw new TransferException("Instance #" + id + " refers to the missing instance " + value);
            return entity;
        }
        if (value instanceof Enumerated) {
            String text = ((Enumerated) value).value;
            // Only T and F become Boolean. U and every other enumeration stay text.
            if (text.equals("T") || text.equals("F"))
                return Boolean.valueOf(text.equals("T"));
            return text;
        }
        // Lists resolve element by element, nested lists included, into Vectors.
        if (value instanceof List) {
            Vector result = new Vector();
            for (Object element : (List) value)
                result.addElement(resolve(element, data));
            return result;
        }
        // Strings, numbers and null pass through unchanged.
        return value;
    }

    private int indexOf(String attributeName, ExpressSchema schema) throws TransferException {
        // Recomputes the attribute list on each lookup, and the first name match in that order
        // counts.
        Vector attributes = schema.getAllAttributes(getDefinition(schema));
        for (int i = 0; i < attributes.size(); i++) {
            if (((EntityDefinition.AttributeDefinition) attributes.elementAt(i)).name.equals(attributeName))
                return i;
        }
        return -1;
    }

    private EntityDefinition getDefinition(ExpressSchema schema) throws TransferException {
        // The name is lower case, like the schema's keys.
        EntityDefinition definition = schema.getEntityDefinition(name);
        if (definition == null)
            throw new TransferException("Entity " + name + " is not in the schema " + schema.getName());
        return definition;
    }

    public String toString() {
        // The name is upper-cased to resemble the file's form, and the parameters print as a List.
        return "#" + id + "=" + name.toUpperCase() + parameters;
    }
}
