/*
 * Bean Validation constraint for strings, checked by UnicodePatternConstraint. Its tests expect
 * null and blank values to pass. message, groups and payload are the three members Bean Validation
 * requires on every constraint annotation.
 */
package org.jalrenor.common.config.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The string must not hold control characters, nor their written escapes
 */
@Constraint(validatedBy = UnicodePatternConstraint.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface NotUnicode {

    String message() default "must not contain control characters";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
