/*
 * Stands in for a macro expression processor by keeping only macroName and type. On each
 * buildExpression or getValue call it rebuilds the real processor through ReportTemplateHelper, so
 * no built processor is stored.
 */
package wt.query.report;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Element;

import wt.query.ColumnExpression;
import wt.query.qml.QMLException;
import wt.query.template.ReportTemplateHelper;
import wt.util.WTException;

public class DelegateMacroProcessor implements MacroExpressionProcessor, Serializable {
    private Object macroName = null;
    private String type = null;

    public DelegateMacroProcessor() {}

    public DelegateMacroProcessor(Object macroName, String type) {
        this.macroName = macroName;
        this.type = type;
    }

    public ColumnExpression buildExpression(Element macro, Map docDefs) throws QMLException {
       try {
          return ReportTemplateHelper.buildMacroExpressionProcessor(macroName, type).buildExpression(macro, docDefs);
       } catch (QMLException qmle) {
          // A QMLException passes through unchanged; any other WTException is wrapped, so callers
          // see only QMLException.
          throw qmle;
       } catch (WTException wte) {
          throw new QMLException(wte);
       }
    }
    public Object getValue() throws WTException {
       return ReportTemplateHelper.buildMacroExpressionProcessor(macroName, type).getValue();
    }
}
