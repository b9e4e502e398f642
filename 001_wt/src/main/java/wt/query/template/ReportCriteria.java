package wt.query.template;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * The named criteria (parameter values) that a user saved for a report template.
 */
@GenAsPersistable(serializable=Serialization.EXTERNALIZABLE_BASIC)
public class ReportCriteria extends _ReportCriteria {
	static final long serialVersionUID = 1;

	/**
	 * Use this factory rather than the constructor. It also runs initialize before returning the
	 * object.
	 */
	public static ReportCriteria newReportCriteria() throws WTException {
		ReportCriteria instance = new ReportCriteria();
		instance.initialize();
		return instance;
	}
}
