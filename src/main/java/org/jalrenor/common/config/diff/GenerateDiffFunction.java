package org.jalrenor.common.config.diff;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class, interface or enum that diffs are merged into
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GenerateDiffFunction {

    /**
     * Implementation created for an annotated interface; the default keeps the annotated class
     */
    Class<?> defaultImpl() default Object.class;

    /**
     * No-argument method of an enum whose value names a constant in diffs
     */
    String typeMethod() default "name";
}
