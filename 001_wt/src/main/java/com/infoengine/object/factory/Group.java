package com.infoengine.object.factory;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A named output group of a task: the elements (directory entries) it found.
 */
public class Group {

    private final String name;
    private final Vector<Element> elements = new Vector<Element>();

    public Group(String name) {
        this.name = name;
    }

    /** The group of the elements of the task engine's group. */
    public Group(com.infoengine.object.IeGroup group) {
        this(group.getName());
        // Copies the element references: the two groups then share elements but not their lists.
        elements.addAll(group.getElements());
    }

    public String getName() {
        return name;
    }

    public void addElement(Element element) {
        elements.add(element);
    }

    public int getElementCount() {
        return elements.size();
    }

    /**
     * Outside 0 to getElementCount() - 1 this throws ArrayIndexOutOfBoundsException.
     */
    public Element getElementAt(int index) {
        return elements.get(index);
    }

    public Element[] getElementArray() {
        return elements.toArray(new Element[elements.size()]);
    }

    public Enumeration getElements() {
        return elements.elements();
    }

    /** Returns the first value of the attribute of the element at the index. */
    public Object getAttributeValue(int index, String name) {
        // Null when the element has no such attribute or its first value is null.
        return getElementAt(index).getValue(name);
    }
}
