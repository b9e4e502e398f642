package wt.query.template;

import java.util.Locale;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.xml.xslt.Stylesheet;

/**
 * An XSL spec given by the name of an output format service (HTML, CSV, XML, ...), whose
 * stylesheets are the XSL format resources that the application context lists for it.
 */
public class DelegationXSLSpec extends XSLSpec {

    static final long serialVersionUID = 1;

    private String serviceName;

    public DelegationXSLSpec(String serviceName) throws WTPropertyVetoException {
        setServiceName(serviceName);
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) throws WTPropertyVetoException {
        // A null or blank name is vetoed. The event carries the old name, which is null when the
        // call comes from the constructor.
        if (serviceName == null || serviceName.trim().length() == 0) {
            throw new WTPropertyVetoException("XSL service name is empty", new java.beans.PropertyChangeEvent(this, "serviceName", this.serviceName, serviceName));
        }
        // Stored trimmed, so " HTML " and "HTML" name the same service.
        this.serviceName = serviceName.trim();
    }

    /** The stylesheets that the application context names for the service (the XSL format resources). */
    public Stylesheet[] getStylesheets(Locale locale) throws WTException {
        return ReportTemplateHelper.getXSLFormatStreams(serviceName, locale);
    }

    public String toString() {
        // The "DEL:" prefix tells this form apart from the "URL" form of URLXSLSpec.
        return "DEL:" + serviceName;
    }
}
