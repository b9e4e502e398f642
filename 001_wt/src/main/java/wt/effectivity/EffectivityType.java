package wt.effectivity;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The kinds of effectivity: by date, by serial number, by lot number.
 */
@GenAsEnumeratedType
public final class EffectivityType extends _EffectivityType {
    static final long serialVersionUID = 1;

    /**
     * Each string must equal a .value entry in EffectivityTypeRB, because toEffectivityType
     * matches it against the value set built from that bundle.
     */
    public static final EffectivityType DATE = toEffectivityType("DATE");

    public static final EffectivityType SERIAL_NUMBER = toEffectivityType("SERIAL_NUMBER");

    public static final EffectivityType LOT_NUMBER = toEffectivityType("LOT_NUMBER");
}
