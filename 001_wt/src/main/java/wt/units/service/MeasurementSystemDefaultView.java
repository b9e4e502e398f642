package wt.units.service;

import java.io.Serializable;

/**
 * The light view of a measurement system: its name.
 */
public class MeasurementSystemDefaultView implements Serializable {
    private static final long serialVersionUID = 1;

    private final String name;

    public MeasurementSystemDefaultView(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
