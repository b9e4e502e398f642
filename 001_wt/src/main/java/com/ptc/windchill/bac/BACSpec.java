package com.ptc.windchill.bac;

import java.io.Serializable;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import wt.util.WTInvalidParameterException;

/**
 * What a BAC export collects: either all of one collection category, or what a spec file (XML)
 * names, category by category.
 */
public class BACSpec implements Serializable {

    static final long serialVersionUID = 1;

    private CollectionCategory category;
    private String specFileContents;

    /** The spec of all the objects of the category. */
    public static BACSpec newBACSpec(CollectionCategory category) throws WTInvalidParameterException {
        // A null category would give a spec of neither kind, with getCategory and
        // getSpecFileContents both null.
        if (category == null)
            throw new WTInvalidParameterException(BACResource.class.getName(), BACResource.INVALID_OBJECT_TYPE, new Object[] { null });
        BACSpec spec = new BACSpec();
        spec.category = category;
        return spec;
    }

    /** The spec of a spec file, given its contents; they must be well-formed XML. */
    public static BACSpec newBACSpec(String specFileContents) throws WTInvalidParameterException {
        try {
            // Parsed only to prove the text is well-formed. The parsed document is dropped and the
            // raw text kept. A null text also fails inside this try and is reported as
            // INVALID_SPEC_FILE.
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(specFileContents)));
        }
        catch (Exception e) {
            throw new WTInvalidParameterException(BACResource.class.getName(), BACResource.INVALID_SPEC_FILE, new Object[] { e.getLocalizedMessage() });
        }
        BACSpec spec = new BACSpec();
        spec.specFileContents = specFileContents;
        return spec;
    }

    /** The category of a category spec, null for a spec file. */
    public CollectionCategory getCategory() {
        return category;
    }

    /** The contents of a spec file, null for a category spec. */
    public String getSpecFileContents() {
        return specFileContents;
    }

    public String toString() {
        // The factories set exactly one of the two fields, so this prints either the category or
        // the whole spec file text.
        return category != null ? category.toString() : specFileContents;
    }
}
