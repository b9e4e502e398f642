package com.ptc.windchill.annotations.handlerAutomationMetadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an import/export handler: the class it handles, the root tag of its documents and the
 * handler it extends.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExportableType {
    /**
     * handlerType is the only element with no default, so every use must set it.
     */
    String handlerType();
    /**
     * Object.class is the default when no class is named; the same holds for superClass.
     */
    Class<?> className() default Object.class;
    Class<?> superClass() default Object.class;
    String rootTag() default "";
    String targetTagForExport() default "";
    /**
     * Code is generated unless set false; isOnlyExport and isOnlyImport both default to false.
     */
    boolean generateCode() default true;
    boolean isOnlyExport() default false;
    boolean isOnlyImport() default false;
    Class<?>[] preStoreAttributes() default {};
}
