/*
 * Holds the component queries and the set operator of a compound query, exposing them through the
 * overridden getComponents and getSetOperator. The operator is UNION unless set otherwise.
 * Externalization writes a version number ahead of the state so that a mismatched stream is
 * refused.
 */
package wt.pds;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import wt.query.SetOperator;

/**
 * The statement builder of a compound query: the statements of its components joined by a set
 * operator (UNION, UNION ALL, INTERSECT, MINUS).
 */
public class CompoundStatementBuilder extends BasicCompoundStatementBuilder {

    static final long serialVersionUID = 1L;
    public static final long EXTERNALIZATION_VERSION_UID = 4528166503950745011L;

    private Vector components = new Vector();
    private SetOperator setOperator = SetOperator.UNION;

    public CompoundStatementBuilder() {
    }

    @Override
    public Vector getComponents() {
        return components;
    }

    public void setComponents(Vector components) {
        this.components = components;
    }

    @Override
    public SetOperator getSetOperator() {
        return setOperator;
    }

    public void setSetOperator(SetOperator setOperator) {
        this.setOperator = setOperator;
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The order is version number, superclass state, components, then operator. readExternal
        // reads in exactly this order, so the two methods must change together.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(components);
        output.writeObject(setOperator);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // On a mismatch, InvalidClassException is thrown and no superclass or component state is
        // read.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        components = (Vector) input.readObject();
        setOperator = (SetOperator) input.readObject();
    }
}
