package wt.eff;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * Qualifies the kind of an effectivity statement; the values are those of the enumeration resource.
 */
@GenAsEnumeratedType
public class EffTypeModifier extends _EffTypeModifier {
    /**
     * The values, the value set and the lookups all come from _EffTypeModifier.
     */
    static final long serialVersionUID = 1;
}
