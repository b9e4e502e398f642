package wt.iba.value.litevalue;

import java.io.Serializable;

import wt.fc.ObjectIdentifier;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;

/**
 * The light view of one attribute value of an IBA holder: its definition, the id of the stored
 * value (null when not stored yet) and its state in the container (unchanged, deleted, changed).
 */
public abstract class AbstractValueView implements Serializable, Cloneable {
    private static final long serialVersionUID = 1;

    /**
     * No constant stands for 1. A new value starts at 0, UNCHANGED, because the state field is
     * left at its default.
     */
    public static final int UNCHANGED = 0;
    public static final int DELETED = 2;
    public static final int CHANGED = 3;

    private AttributeDefDefaultView definition;
    private ObjectIdentifier objectID;
    private int state;

    protected AbstractValueView(AttributeDefDefaultView definition, ObjectIdentifier objectID) {
        this.definition = definition;
        this.objectID = objectID;
    }

    public AttributeDefDefaultView getDefinition() {
        return definition;
    }

    public ObjectIdentifier getObjectID() {
        return objectID;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** The value as the user sees it. */
    public abstract String getLocalizedDisplayString();

    @Override
    public Object clone() {
        try {
            // The copy is shallow: the clone shares definition and objectID and keeps the state,
            // which callers such as copyAttributes reset.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, since the class implements Cloneable.
            throw new InternalError(e);
        }
    }
}
