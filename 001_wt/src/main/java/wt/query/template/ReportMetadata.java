package wt.query.template;

import wt.util.WTPropertyVetoException;

/**
 * What a report is described by: its name, description, resource bundle, the XSL spec that
 * formats its output and the selectors of its parameter display processors.
 */
public interface ReportMetadata {

    String getName();

    String getDescription();

    /**
     * The bundle that holds the labels of the report's parameters, by parameter name (see
     * reportTemplateRB).
     */
    String getResourceBundle();

    String getInputPage();

    XSLSpec getXSLSpec();

    void setXSLSpec(XSLSpec xslSpec) throws WTPropertyVetoException;

    /** The selectors under which the parameter display processor is looked up, in order. */
    String[] getParameterDisplayProcessorSelectors();
}
