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

    public String getName() {
        return name;
    }

    public void addElement(Element element) {
        elements.add(element);
    }

    public int getElementCount() {
        return elements.size();
    }

    public Element getElementAt(int index) {
        return elements.get(index);
    }

    public Enumeration getElements() {
        return elements.elements();
    }

    /** Returns the first value of the attribute of the element at the index. */
    public Object getAttributeValue(int index, String name) {
        return getElementAt(index).getValue(name);
    }
}
