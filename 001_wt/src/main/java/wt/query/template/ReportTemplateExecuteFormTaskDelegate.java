package wt.query.template;

import wt.content.ContentHTTPStream;
import wt.templateutil.processor.FormTaskDelegate;

/** 
	Chooses the next context action after the execute form
	of a report template has been submitted.
*/
public class ReportTemplateExecuteFormTaskDelegate extends FormTaskDelegate
{
	private static final String RESOURCE = "wt.query.template.templateResource";

	private static final String CLASSNAME = ReportTemplateExecuteFormTaskDelegate.class.getName();

	public ReportTemplateExecuteFormTaskDelegate()
	{
	}

	public void processAction(ContentHTTPStream contentStream)throws Exception
	{
		/**
		"ExecuteReport" unless the context is a report template that either
		has no XSL spec or still has parameters without a query value.
		*/

		boolean findGatherer = true;
		Object o = getContextObj();
		if (o instanceof ReportTemplate)
		{
			ReportTemplate template = (ReportTemplate)o;
			findGatherer = false;
			if (template.getXSLSpec() != null) {
				ParameterTemplate[] params = ReportTemplateHelper.buildParameterTemplates(template);
				ParameterTemplate[] unassigned = ReportTemplateExecuteFormGenerator.trimParameters(params, getQueryData());
				// trimParameters returns null both when every parameter has a value and when there
				// are none. Either case counts as fully assigned.
				findGatherer = (unassigned == null);
			}
		}
		// A context that is not a report template also leads to ExecuteReport.
		setContextAction(findGatherer ? "ExecuteReport" : "ProduceReport");
	}

}
