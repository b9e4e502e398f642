package wt.facade.cli;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares an option of a command: <code>-shortName</code> or <code>--longName</code>, with or
 * without a value; its description is a key of the bundle <code>rbName</code>.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface OptionsAttribute {

    String shortName();

    String longName();

    String description();

    boolean hasArg();

    /**
     * Only used when hasArg is true: an option given without a value is then a parse error instead
     * of just present.
     */
    boolean isArgValueRequired() default false;

    boolean isRequired() default false;

    /**
     * The bundle in which the description key is looked up; the key itself is shown when the
     * lookup fails.
     */
    String rbName() default "wt.facade.cli.WncCMDRB";

    /** Short names of the options that exclude this one. */
    String[] mutexOptions() default {};
}
