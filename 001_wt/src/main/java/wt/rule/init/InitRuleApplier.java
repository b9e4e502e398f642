package wt.rule.init;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.rule.Rule;
import wt.rule.RuleApplier;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Applies an initialization rule to an object: each value of the rule that is not ignored is
 * evaluated for the object and set on the attribute of its id (a modeled attribute, "MBA|" before
 * its name or not) when the value is forced or the object's own is empty. A value that is null, or
 * that no setter of the object takes, sets nothing.
 */
public class InitRuleApplier implements RuleApplier {

    private static final String CLASSNAME = InitRuleApplier.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    private static final String MBA = "MBA|";

    public Object applyRule(Object targetObject, Rule rule, WTContainerRef wtcRef)
        throws WTException, WTPropertyVetoException {
        AttributeValues spec = InitRuleHelper.getAttributeValues(rule);
        if (spec == null)
            return targetObject;
        for (Iterator i = spec.getAttrValues().iterator(); i.hasNext();) {
            AttrValue attrValue = (AttrValue) i.next();
            if (attrValue.isIgnore())
                continue;
            // Example: "MBA|name" becomes "name", then the property "Name", so getName and setName
            // are used.
            String name = attrValue.getId().startsWith(MBA) ? attrValue.getId().substring(MBA.length()) : attrValue.getId();
            // Empty names, and ids that still contain '|' after the prefix, are not plain
            // attribute names and are skipped.
            if (name.length() == 0 || name.indexOf('|') >= 0)
                continue;
            String property = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            if (!attrValue.isForce()) {
                // Without a getter, own is null and the value is applied.
                Object own = invoke(find(targetObject, "get" + property, null), targetObject);
                // An empty string counts as unset and is overwritten just like null.
                if (own != null && !"".equals(own))
                    continue;
            }
            // Evaluated only after the getter check, so an unforced value is not computed when the
            // attribute already has its own value.
            Object value = InitRuleHelper.evaluator.getValue(attrValue, targetObject, wtcRef);
            // A null value sets nothing, so a rule cannot clear an attribute.
            Method setter = value == null ? null : find(targetObject, "set" + property, value);
            if (logger.isDebugEnabled())
                logger.debug(attrValue.getId() + " = " + value + (setter == null ? " (not set)" : ""));
            if (setter != null)
                invoke(setter, targetObject, value);
        }
        return targetObject;
    }

    /** The public method of the name that takes no argument, or the value when one is given. */
    private static Method find(Object target, String name, Object value) {
        for (Method m : target.getClass().getMethods()) {
            // The first public method matching name, argument count and the value's runtime type
            // wins. Because isInstance is false for primitive classes, a setter taking a primitive
            // is never matched.
            if (m.getName().equals(name) && m.getParameterCount() == (value == null ? 0 : 1)
                    && (value == null || m.getParameterTypes()[0].isInstance(value)))
                return m;
        }
        return null;
    }

    private static Object invoke(Method m, Object target, Object... args)
        throws WTException, WTPropertyVetoException {
        // A null method means no such accessor. It yields null without calling anything.
        if (m == null)
            return null;
        try {
            return m.invoke(target, args);
        }
        catch (InvocationTargetException e) {
            // A veto or WTException thrown by the accessor is rethrown unwrapped, so callers see
            // its own type.
            if (e.getCause() instanceof WTPropertyVetoException)
                throw (WTPropertyVetoException) e.getCause();
            if (e.getCause() instanceof WTException)
                throw (WTException) e.getCause();
            throw new WTException(e.getCause());
        }
        catch (IllegalAccessException e) {
            throw new WTException(e);
        }
    }
}
