/*
 * Rejects strings that hold control characters, whether raw or typed as escape text. Characters
 * outside printable ASCII are first turned into four-digit escapes. The result is then searched
 * for escape or U+ forms in the 00-1F, 80-9F or 7F ranges.
 */
package org.jalrenor.common.config.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.translate.JavaUnicodeEscaper;

public class UnicodePatternConstraint implements ConstraintValidator<NotUnicode, String> {

    /**
     * The class [0-18-9] allows a third digit of 0, 1, 8 or 9, which covers 0000-001F and
     * 0080-009F.
     */
    private static final Pattern unicodePattern = Pattern.compile("\\\\u00[0-18-9][0-9A-Fa-f]");
    private static final Pattern codePointPattern = Pattern.compile("U\\+00[0-18-9][0-9A-Fa-f]");
    private static final Pattern deleteUnicodePattern = Pattern.compile("\\\\u007[Ff]");
    private static final Pattern deleteCodePointPattern = Pattern.compile("U\\+007[Ff]");

    @Override
    public void initialize(NotUnicode notUnicode) {
    }

    @Override
    public boolean isValid(String s, ConstraintValidatorContext constraintValidatorContext) {
        // Whitespace-only input, such as a lone tab, passes here before any escaping.
        if (StringUtils.isBlank(s)) {
            return true;
        }

        // Every character outside printable ASCII, DEL, tab and newline included, gets its four-digit escape.
        String escaped = JavaUnicodeEscaper.outsideOf(0x20, 0x7e).translate(s);
        Matcher unicodeMatcher = unicodePattern.matcher(escaped);
        Matcher codePointMatcher = codePointPattern.matcher(escaped);
        return !unicodeMatcher.find() && !codePointMatcher.find() && !isDeletePattern(escaped);
    }

    private boolean isDeletePattern(String s) {
        return deleteUnicodePattern.matcher(s).find() || deleteCodePointPattern.matcher(s).find();
    }
}
