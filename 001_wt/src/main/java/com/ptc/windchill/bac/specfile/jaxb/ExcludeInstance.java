package com.ptc.windchill.bac.specfile.jaxb;

import java.util.ArrayList;
import java.util.List;

/**
 * The preference instances a BAC spec file leaves out, by instance type and visibility.
 */
public class ExcludeInstance {

    /**
     * Both lists stay null until their getter is first called, so read them through the getters,
     * never the fields.
     */
    protected List<String> instanceType;

    protected List<String> visibility;

    /** The live list (JAXB style): callers add to it. */
    public List<String> getInstanceType() {
        if (instanceType == null)
            instanceType = new ArrayList<>();
        return instanceType;
    }

    /** The live list (JAXB style): callers add to it. */
    public List<String> getVisibility() {
        if (visibility == null)
            visibility = new ArrayList<>();
        return visibility;
    }
}
