package wt.eff;

import java.sql.Timestamp;

/**
 * One effectivity criterion: versions made effective, in an effectivity context (or in none), by
 * statements of an effectivity class whose range holds a date or a unit value.
 */
public class PersistableEffConfigSpec {

    private EffContext effContext;
    private Class effClass;
    private Timestamp effectiveDate;
    private String effectiveUnit;

    /**
     * Date form: effectiveUnit stays null. The unit form leaves effectiveDate null, so at most one
     * of the two is set.
     */
    public static PersistableEffConfigSpec newPersistableEffConfigSpec(EffContext effContext, Class effClass, Timestamp effectiveDate) {
        PersistableEffConfigSpec spec = new PersistableEffConfigSpec();
        spec.effContext = effContext;
        spec.effClass = effClass;
        spec.effectiveDate = effectiveDate;
        return spec;
    }

    /**
     * Overloads the date form; a bare null third argument is ambiguous between the two factories
     * and needs a cast.
     */
    public static PersistableEffConfigSpec newPersistableEffConfigSpec(EffContext effContext, Class effClass, String effectiveUnit) {
        PersistableEffConfigSpec spec = new PersistableEffConfigSpec();
        spec.effContext = effContext;
        spec.effClass = effClass;
        spec.effectiveUnit = effectiveUnit;
        return spec;
    }

    public EffContext getEffContext() {
        return effContext;
    }

    public Class getEffClass() {
        return effClass;
    }

    public Timestamp getEffectiveDate() {
        return effectiveDate;
    }

    public String getEffectiveUnit() {
        return effectiveUnit;
    }
}
