/*
 * Compiles expression strings with a JDK XPathFactory created once per instance, taking a fresh
 * javax XPath for each compile, and wraps the compiled form together with its source text in an
 * XPath.
 */
package wt.util.xml.xpath;

import javax.xml.xpath.XPathExpressionException;

import wt.util.WTException;

/**
 * Compiles XPath expressions (with the JDK's javax.xml.xpath).
 */
public class XPathFactory {

    private final javax.xml.xpath.XPathFactory factory;

    protected XPathFactory() {
        factory = javax.xml.xpath.XPathFactory.newInstance();
    }

    public static XPathFactory createNewFactoryInstance() {
        return new XPathFactory();
    }

    public XPath newXPath(String expression) throws WTException {
        try {
            // The source text is kept beside the compiled form so that evaluation errors can quote
            // it.
            return new XPath(expression, factory.newXPath().compile(expression));
        } catch (XPathExpressionException e) {
            // Syntax errors surface as WTException naming the expression.
            throw new WTException(e, "XPath expression \"" + expression + "\" cannot be compiled");
        }
    }
}
