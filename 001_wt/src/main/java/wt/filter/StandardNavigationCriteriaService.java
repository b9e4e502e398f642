package wt.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;

/**
 * The standard navigation criteria service: builds criteria from a stored config spec.
 */
public class StandardNavigationCriteriaService extends StandardManager implements NavigationCriteriaService, Serializable {
    static final long serialVersionUID = 1;
    private static final String CLASSNAME = StandardNavigationCriteriaService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardNavigationCriteriaService newStandardNavigationCriteriaService() throws WTException {
        StandardNavigationCriteriaService instance = new StandardNavigationCriteriaService();
        instance.initialize();
        return instance;
    }

    public NavigationCriteria getNavigationCriteria(String criteria, boolean useDefault) throws WTException {
        ConfigSpec spec;
        if (criteria == null || criteria.trim().length() == 0) {
            if (!useDefault)
                return null;
            spec = new LatestConfigSpec();
        } else {
            WTReference ref = new ReferenceFactory().getReference(criteria.trim());
            spec = (ConfigSpec) ref.getObject();
        }
        List specs = new ArrayList();
        specs.add(spec);
        NavigationCriteria navigationCriteria = NavigationCriteria.newNavigationCriteria();
        navigationCriteria.setConfigSpecs(specs);
        return navigationCriteria;
    }
}
