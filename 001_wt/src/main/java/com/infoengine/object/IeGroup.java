package com.infoengine.object;

import java.util.Vector;

import com.infoengine.object.factory.Element;

/**
 * A named group of elements as the task engine keeps it (an output group of a task).
 */
public class IeGroup {

    private final String name;
    private final Vector<Element> elements = new Vector<Element>();

    public IeGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addElement(Element element) {
        elements.add(element);
    }

    /**
     * Returns the live vector, not a copy, so changes to it change the group.
     */
    public Vector<Element> getElements() {
        return elements;
    }
}
