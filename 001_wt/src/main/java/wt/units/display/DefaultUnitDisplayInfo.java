package wt.units.display;

import java.io.Serializable;

/**
 * How the values of a quantity of measure are shown in a measurement system: in the unit of the
 * given symbol.
 */
public class DefaultUnitDisplayInfo implements Serializable {
    private static final long serialVersionUID = 1;

    /**
     * Final, so a changed display means a new instance; setDisplayUnit keeps only this string.
     */
    private final String units;

    public DefaultUnitDisplayInfo(String units) {
        this.units = units;
    }

    public String getUnits() {
        return units;
    }

    public String toString() {
        return units;
    }
}
