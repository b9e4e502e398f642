package com.ptc.core.rule.server.delegate.init;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.util.WTRuntimeException;

/**
 * The types whose objects initialization rules may set, each with the names of the attributes
 * that the rules may constrain. The types of the data file RuleConfigurableTypeAttribute.properties
 * (beside this class) are registered when the class loads; more types may register here.
 */
public class RuleConfigurableTypeAttribute {

    /**
     * Reached only through the synchronized methods, so the class lock guards it.
     */
    private static final HashMap constrainable = new HashMap();

    static {
        Properties types = new Properties();
        // A missing data file registers nothing. A read failure fails class loading.
        try (InputStream in = RuleConfigurableTypeAttribute.class.getResourceAsStream("RuleConfigurableTypeAttribute.properties")) {
            if (in != null)
                types.load(in);
        }
        catch (IOException e) {
            throw new WTRuntimeException(e);
        }
        // Each key is a type name and each value a comma list of attribute names, with spaces
        // around commas dropped: "a, b ,c" gives [a, b, c].
        for (String type : types.stringPropertyNames())
            register(TypeHelper.getTypeId(type), Arrays.asList(types.getProperty(type).trim().split("\\s*,\\s*")));
    }

    public static synchronized void register(TypeIdentifier type, Collection attributeNames) {
        // A later registration of the same type replaces its list.
        constrainable.put(type, attributeNames);
    }

    /** A copy of the map from type identifier to attribute names. */
    public static synchronized Map getConstrainableAttributes() {
        // Callers may iterate the copy without the lock. The attribute collections themselves are
        // shared.
        return new HashMap(constrainable);
    }
}
