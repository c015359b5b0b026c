package org.jalrenor.common.config.diff;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.DiffResult;

/**
 * Registry of diff functions by class, used by {@link DiffUtils} for nested diffs
 */
public class DiffFunctions {

    private final Map<Class<?>, BiFunction<?, ?, DiffResult<?>>> functions = new HashMap<>();

    /**
     * Registers the diff function of a class, replacing an earlier one
     */
    public <T> void register(Class<T> type, BiFunction<T, T, DiffResult<?>> function) {
        functions.put(type, function);
    }

    public boolean containsClass(Class<?> c) {
        return functions.containsKey(c);
    }

    /**
     * Calls the diff function registered for the class
     */
    public <T> DiffResult<?> diffFor(Class<T> c, T lhs, T rhs) {
        Validate.isTrue(containsClass(c), "No diff function registered for %s", c);
        return ((BiFunction<T, T, DiffResult<?>>) functions.get(c)).apply(lhs, rhs);
    }
}
