package wt.facade.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a command of a command-line tool: its name, description and options.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandAttribute {

    String name();

    String description();

    /**
     * Empty by default; of options sharing a short name, only the first is kept.
     */
    OptionsAttribute[] optionsAttribute() default {};
}
