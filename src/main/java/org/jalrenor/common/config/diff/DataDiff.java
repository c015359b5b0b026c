package org.jalrenor.common.config.diff;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * One change of a field: its old and new value, under a field name that may be a » path,
 * inside the prefix context of the object that holds it
 *
 * @param <T> Values type
 */
public class DataDiff<T> {

    private final String prefixContext;
    private final String fieldName;
    private final T oldValue;
    private final T newValue;

    public DataDiff(String fieldName, T newValue) {
        this(fieldName, null, newValue);
    }

    public DataDiff(String fieldName, T oldValue, T newValue) {
        this(null, fieldName, oldValue, newValue);
    }

    public DataDiff(String prefixContext, String fieldName, T oldValue, T newValue) {
        this.prefixContext = prefixContext;
        this.fieldName = fieldName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getPrefixContext() {
        return prefixContext;
    }

    public String getFieldName() {
        return fieldName;
    }

    public T getOldValue() {
        return oldValue;
    }

    public T getNewValue() {
        return newValue;
    }

    /**
     * Equal diffs collapse in the sets that the merger keeps
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataDiff)) {
            return false;
        }
        DataDiff<?> other = (DataDiff<?>) o;
        return Objects.equals(prefixContext, other.prefixContext) && Objects.equals(fieldName, other.fieldName)
                && Objects.equals(oldValue, other.oldValue) && Objects.equals(newValue, other.newValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefixContext, fieldName, oldValue, newValue);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
