package wt.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The criteria of a navigation of a structure: the configuration specifications that select the
 * iterations of the children.
 */
public class NavigationCriteria implements Serializable {
	private static final long serialVersionUID = 1;

	private List configSpecs = new ArrayList();

	public static NavigationCriteria newNavigationCriteria() {
		return new NavigationCriteria();
	}

	public List getConfigSpecs() {
		return configSpecs;
	}

	public void setConfigSpecs(List configSpecs) {
		this.configSpecs = configSpecs;
	}
}
