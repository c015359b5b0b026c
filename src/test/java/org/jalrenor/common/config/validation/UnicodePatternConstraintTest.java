package org.jalrenor.common.config.validation;

import jakarta.validation.Validation;
import jakarta.validation.Validator;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UnicodePatternConstraintTest {

    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    static class Named {
        @NotUnicode
        String name;
    }

    private static int violations(String value) {
        return VALIDATOR.validateValue(Named.class, "name", value).size();
    }

    @Test
    void refusesControlCharactersAndTheirEscapes() {
        assertEquals(1, violations("a\u0001b"));
        assertEquals(1, violations("a\u009Fb"));
        assertEquals(1, violations("a\\u001bb"));
        assertEquals(1, violations("a U+0085 b"));
        assertEquals(1, violations("a\\u007Fb"));
        assertEquals(1, violations("a U+007f b"));
    }

    @Test
    void acceptsPlainAndBlankText() {
        assertEquals(0, violations("plain text \u00e9 U+0041"));
        assertEquals(0, violations(null));
        assertEquals(0, violations(" "));
    }
}
