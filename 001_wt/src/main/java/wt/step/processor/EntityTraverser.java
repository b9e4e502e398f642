package wt.step.processor;

import java.util.Vector;

import wt.step.processor.expressParser.ExpressSchema;
import wt.step.processor.stepParser.StepData;
import wt.step.processor.stepParser.StepEntity;

/**
 * Walks from a STEP entity instance along its attributes to the instances they refer to, e.g.
 * startFrom(iteration).gotoEntity("master").getString("name").
 */
public class EntityTraverser {
    private final ExpressSchema schema;
    private final StepData data;
    /**
     * Set by startFrom and read by every other method, so startFrom must come first. One traverser
     * holds one position, so concurrent walks each need their own.
     */
    private StepEntity current;

    public EntityTraverser(ExpressSchema schema, StepData data) {
        this.schema = schema;
        this.data = data;
    }

    public EntityTraverser startFrom(StepEntity entity) {
        current = entity;
        return this;
    }

    /** Moves to the instance that the attribute of the current one refers to. */
    public EntityTraverser gotoEntity(String attributeName) throws TransferException {
        // current changes only when getEntity returns, so a failed step leaves the position where
        // it was.
        current = getEntity(attributeName);
        return this;
    }

    /** The instance that the attribute of the current one refers to. */
    public StepEntity getEntity(String attributeName) throws TransferException {
        Object value = current.getAttribute(attributeName, schema, data);
        // An unset (null) attribute also fails here.
        if (!(value instanceof StepEntity))
            throw new TransferException("Attribute " + attributeName + " of " + current + " does not refer to an instance: " + value);
        return (StepEntity) value;
    }

    /** Whether the current instance has a value for the attribute. */
    public boolean hasEntity(String attributeName) throws TransferException {
        // Consults only the schema and the instance, without resolving the reference through the
        // data.
        return current.hasAttributeValue(attributeName, schema);
    }

    /** The value of the attribute of the current instance as text (null when unset). */
    public String getString(String attributeName) throws TransferException {
        Object value = current.getAttribute(attributeName, schema, data);
        // Any value is rendered by its toString, an instance included.
        return value == null ? null : value.toString();
    }

    /** The elements of the list attribute of the current instance (empty when unset). */
    public Vector getList(String attributeName) throws TransferException {
        Object value = current.getAttribute(attributeName, schema, data);
        // A missing list gives a new empty Vector rather than null.
        if (value == null)
            return new Vector();
        if (!(value instanceof Vector))
            throw new TransferException("Attribute " + attributeName + " of " + current + " is not a list: " + value);
        return (Vector) value;
    }

    /** The entity type name of the current instance. */
    public String getEntityType() {
        return current.getName();
    }
}
