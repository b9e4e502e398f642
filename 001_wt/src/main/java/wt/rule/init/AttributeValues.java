/*
 * Groups the attribute values, attribute constraints and variable definitions for one object type,
 * each kept in its own map keyed by id. Adding a child sets its parent to this object, and
 * removing one clears it, so children find the object type through their owner. The whole set can
 * be written as one XML element and rebuilt child by child against a new owner. Equality checks
 * the object type and the values.
 */
package wt.rule.init;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.util.WTRuntimeException;

/**
 * Represents an AttributeValues.
 */
public class AttributeValues implements InitRuleElem, Serializable {

    private String objType;

    /**
     * Keyed by AttrValue id; a second value with the same id replaces the first.
     */
    private final Map attrValues = new HashMap();

    private final Map attrConstraints = new HashMap();
    
    private Map varDefs = new HashMap();
    
    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public final void addAttrValue(AttrValue v) {
        // Sets the back-reference that AttrValue.getObjType and moveTo rely on.
        v.setParent(this);
        attrValues.put(v.getId(), v);
    }

    public final AttrValue removeAttrValue(String id) {
        AttrValue result = ((AttrValue)attrValues.remove(id));
        if (result != null) {
            // Clearing the parent marks the removed value as detached, so its getObjType returns
            // null and its moveTo does nothing.
            result.setParent(null);
        }
        
        return result;
    }

    public final AttrValue getAttrValue(String id) {
        return (AttrValue) attrValues.get(id);
    }

    public final Collection getAttrValues() {
        // The values come from a shallow clone of the map. Later adds and removes here do not
        // change the returned collection, and changes to that collection do not reach this object.
        return ((Map) ((HashMap) attrValues).clone()).values();
    }

    public boolean equals(Object o) {
        if (o instanceof AttributeValues) {
            AttributeValues spec = (AttributeValues) o;
            // Object types match when both are null or both are equal; for example, null against
            // "part" returns false.
            if ((spec.objType != null && !spec.objType.equals(objType)) ||
                (spec.objType == null && objType != null)) {
                return false;
            }
            // Only object type and attribute values are compared; constraints and variable
            // definitions are not.
            return attrValues.equals(spec.attrValues);
        } 
        return false;
    }

    public AttributeValues(String objType) {
        this.objType = objType;
    }

    public void writeXML(Writer w)
        throws IOException {
        w.write("<" + InitRuleConstants.XML_ATTRIBUTE_VALUES + " " +
            InitRuleConstants.XML_ATTR_OBJ_TYPE + "=\"" + getObjType() + "\">\n");
        // Output order is variable definitions, then values, then constraints; within each group
        // the order is that of the HashMap.
        Iterator iter = varDefs.values().iterator();
        while (iter.hasNext()) {
            ((VarDef) iter.next()).writeXML(w);
        }

        iter = attrValues.values().iterator();
        while (iter.hasNext()) {
            ((AttrValue) iter.next()).writeXML(w);
        }

        iter = attrConstraints.values().iterator();
        while (iter.hasNext()) {
            ((AttrConstraint) iter.next()).writeXML(w);
        }

        w.write("</" + InitRuleConstants.XML_ATTRIBUTE_VALUES + ">\n");
    }

    public AttributeValues copy() {
        AttributeValues copy = new AttributeValues(objType);
        // AttrValue and AttrConstraint copyTo build new instances whose constructors register them
        // with copy, so those children are not shared with this object.
        Iterator iter = attrValues.values().iterator();
        while (iter.hasNext()) {
            ((AttrValue) iter.next()).copyTo(copy);
        }
        iter = attrConstraints.values().iterator();
        while (iter.hasNext()) {
            ((AttrConstraint)iter.next()).copyTo(copy);
        }
        iter = varDefs.values().iterator();
        while(iter.hasNext()) {
            ((VarDef) iter.next()).copyTo(copy);
        }
        
        return copy;
    }

    public Object clone() {
        // clone delegates to copy, so it rebuilds the children rather than copying Object fields.
        return copy();
    }

    final void addAttrConstraint(AttrConstraint ac) {
        ac.setParent(this);
        attrConstraints.put(ac.getId(), ac);
    }

    final AttrConstraint removeAttrConstraint(String id) {
        AttrConstraint result = ((AttrConstraint)attrConstraints.remove(id));
        if (result != null) {
            result.setParent(null);
        }
        
        return result;
    }

    public final AttrConstraint getAttrConstraint(String id) {
        return (AttrConstraint) attrConstraints.get(id);
    }

    public final Collection getAttrConstraints() {
        return ((Map) ((HashMap) attrConstraints).clone()).values();
    }

    final void addVarDef(VarDef def) {
        def.setParent(this);
        varDefs.put(def.getId(), def);
    }

    public VarDef getVarDef(String id) {
        return (VarDef) varDefs.get(id);
    }

    public Collection getVarDefs() {
        return ((Map) ((HashMap) varDefs).clone()).values();
    }

    final VarDef removeVarDef(String id) {
        VarDef result = (VarDef) varDefs.remove(id);
        if (result != null) {
            result.setParent(null);
        }
        return result;
    }

    public String toString() {
        StringWriter w = new StringWriter(200);
        try {
            writeXML(w);
        } catch (IOException e) {
            throw new WTRuntimeException(e);
        }

        return w.toString();
    }
    
    /**
     * Same as {@link #addAttrConstraint(AttrConstraint)}.
     */
    public void setAttrConstraint(AttrConstraint value) {
        addAttrConstraint(value);
    }
    
    /**
     * Same as {@link #addAttrValue(AttrValue)}.
     */
    public void setAttrValue(AttrValue value) {
        addAttrValue(value);
    }
}
