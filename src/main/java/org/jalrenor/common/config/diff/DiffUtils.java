package org.jalrenor.common.config.diff;

import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Current diff utils class for hierarchical diff support
 */
public abstract class DiffUtils {

    public static final String NEW_MARKER = "$$new";
    public static final String DELETED_MARKER = "$$deleted";
    public static final String DELIMITER = "»";

    private DiffUtils() {
        // empty constructor
    }

    /**
     * Diff maps by keys, calling the diff functions on values per class
     *
     * @param diffFunctions The DiffFunction instance to add diff logic into desired code location
     * @param c             Class of values
     * @param lhs           First map
     * @param rhs           Second map
     * @param <T>           Values type
     *
     * @return The difference between two maps
     */
    public static <T> DiffResult diffMap(DiffFunctions diffFunctions, Class<T> c, Map<String, ? extends T> lhs, Map<String, ? extends T> rhs) {
        // A null map on either side is treated as empty, so every key on the other side is
        // reported as new or deleted.
        Map<String, ? extends T> localRhs = rhs != null ? rhs : Collections.emptyMap();
        Map<String, ? extends T> localLhs = lhs != null ? lhs : Collections.emptyMap();
        DiffBuilder db = new DiffBuilder(localLhs, localRhs, ToStringStyle.DEFAULT_STYLE, false);
        // The first pass covers every lhs key, with a null rhs value when the key is absent from
        // rhs. The second pass adds only the keys that exist just in rhs, so no key is diffed
        // twice.
        localLhs.forEach((key, lhsValue) -> diffByType(diffFunctions, c, localRhs, db, key, lhsValue));
        localRhs.keySet().stream()
                .filter(key -> !localLhs.containsKey(key))
                .forEach(key -> diffByType(diffFunctions, c, localRhs, db, key, null));
        return db.build();
    }

    private static <T> void diffByType(DiffFunctions diffFunctions, Class<T> c, Map<String, ? extends T> localRhs, DiffBuilder db, String key, T lhs) {
        // Classes with a registered diff function get a nested diff whose entries are flattened
        // under this key. Any other value is compared as a whole.
        if (diffFunctions.containsClass(c)) {
            appendDiffResult(db, key, diffInternalClass(diffFunctions, c, lhs, localRhs.get(key)));
        } else {
            db.append(key, lhs, localRhs.get(key));
        }
    }

    /**
     * Diff lists by keys and values
     *
     * @param diffFunctions The DiffFunction instance to add diff logic into desired code location
     * @param c             Class of values
     * @param keyExtractor  Key extractor function per value
     * @param lhs           First collection
     * @param rhs           Second collection
     * @param <T>           Values type
     *
     * @return The difference between two collections
     */
    public static <T> DiffResult diffCollection(DiffFunctions diffFunctions, Class<T> c, Function<T, Object> keyExtractor, Collection<? extends T> lhs, Collection<? extends T> rhs) {
        Collection<? extends T> localLhs = lhs != null ? lhs : Collections.emptyList();
        Collection<? extends T> localRhs = rhs != null ? rhs : Collections.emptyList();
        // Keys are compared as strings, so a null key becomes "null".
        Function<T, String> keyToString = t -> keyExtractor.apply(t) + "";
        // Collectors.toMap throws IllegalStateException if two elements on the same side share a
        // key.
        return diffMap(diffFunctions, c, localLhs.stream().collect(Collectors.toMap(keyToString, Function.identity())),
                localRhs.stream().collect(Collectors.toMap(keyToString, Function.identity())));
    }

    /**
     * Diff logic of internal used class, just calles the registered diff function by class
     * No need to use it explicitly.
     *
     * @param diffFunctions The DiffFunction instance to add diff logic into desired code location
     * @param c             Class of values
     * @param lhs           Value
     * @param rhs           Another value
     * @param <T>           Values type
     *
     * @return The difference between two objects
     */
    public static <T> DiffResult diffInternalClass(DiffFunctions diffFunctions, Class<T> c, T lhs, T rhs) {
        // When one side is null, the result is a single entry named NEW_MARKER (lhs null) or
        // DELETED_MARKER (rhs null). When both are null, lhs == null picks NEW_MARKER, and
        // appending two null values yields no diff.
        if (lhs == null || rhs == null) {
            return new DiffBuilder(emptyOrNotEmpty(lhs), emptyOrNotEmpty(rhs), ToStringStyle.DEFAULT_STYLE, false)
                    .append(lhs == null ? NEW_MARKER : DELETED_MARKER, lhs, rhs).build();
        } else {
            return diffFunctions.diffFor(c, lhs, rhs);
        }
    }

    private static Optional<Object> emptyOrNotEmpty(Object object) {
        return Optional.ofNullable(object);
    }

    public static DiffBuilder appendDiffResult(DiffBuilder diffBuilder, String fieldName, DiffResult<?> diffResult) {
        validateFieldNameNotNull(fieldName);
        Validate.isTrue(diffResult != null, "Diff result cannot be null");

        // Each nested field name is prefixed with the parent name, e.g. "repos" and "local»url"
        // give "repos»local»url".
        for (Diff<?> diff : diffResult.getDiffs()) {
            String key = getDiffKey(fieldName, diff.getFieldName());
            diffBuilder.append(key, diff.getLeft(), diff.getRight());
        }
        return diffBuilder;
    }

    /**
     * Safe cast an object to cast class
     *
     * @param diffFunctions The DiffFunction instance to add diff logic into desired code location
     * @param castTo        Class to cast
     * @param toCompare     Pair (lhs, rhs) to diff
     * @param <T>           Cast class
     *
     * @return The difference between the pair
     */
    public static <T> DiffResult diffCasted(DiffFunctions diffFunctions, Class<T> castTo, Pair<? super T, ? super T> toCompare) {
        // Null sides pass the check, and casting null yields null, so they reach the new/deleted
        // handling.
        if (((toCompare.getLeft() != null && !castTo.isInstance(toCompare.getLeft())) ||
                (toCompare.getRight() != null && !castTo.isInstance(toCompare.getRight())))) {
            throw new IllegalStateException("Couldn't cast object to " + castTo);
        }
        return diffInternalClass(diffFunctions, castTo, castTo.cast(toCompare.getLeft()), castTo.cast(toCompare.getRight()));
    }

    public static <T> Map<String, Set<T>> diffForField(Collection<T> diffs, Function<T, String> getFieldName) {
        return hierarchicalPaths(diffs, getFieldName);
    }

    private static String getDiffKey(String fieldName, String key) {
        return fieldName + DELIMITER + key;
    }

    private static void validateFieldNameNotNull(String fieldName) {
        Validate.isTrue(fieldName != null, "Field name cannot be null");
    }

    public static <T> void notifyHierarchicalEventBusIfPresent(Map<String, EventBus> eventBuses, DiffResult<?> changes, Function<Collection<Diff<?>>, T> computeDiffResult) {
        // Diffs are grouped under their own path and every ancestor path. A bus registered at "a"
        // receives all diffs below "a" in a single post.
        hierarchicalPaths(changes.getDiffs(), Diff::getFieldName)
                .forEach((key, diffList) -> Optional.ofNullable(eventBuses.get(key))
                        .ifPresent(value ->
                                value.post(computeDiffResult.apply(diffList))));
    }

    public static <T> Map<String, Set<T>> hierarchicalPaths(Collection<T> changes, Function<T, String> getFieldName) {
        return changes.stream()
                .flatMap(diff -> extractAllParents(diff, getFieldName))
                .<Map<String, Set<T>>>reduce(new HashMap<>(), DiffUtils::appendPath, DiffUtils::combinePaths);
    }

    private static <T> Map<String, Set<T>> appendPath(Map<String, Set<T>> allPaths, Map.Entry<String, T> currPath) {
        // An identity set: commons-lang3 Diffs are equal by their sides alone, so equal changes at
        // different paths would otherwise collapse into one.
        allPaths.computeIfAbsent(currPath.getKey(), key -> Sets.newIdentityHashSet()).add(currPath.getValue());
        return allPaths;
    }

    private static <T> Map<String, Set<T>> combinePaths(Map<String, Set<T>> allPaths1, Map<String, Set<T>> allPaths2) {
        Map<String, Set<T>> accRes = new HashMap<>();
        accRes.putAll(allPaths1);
        accRes.putAll(allPaths2);
        return accRes;
    }

    /**
     * Maps a diff to its full name and each parent prefix. For example, "a»b»c" yields "a»b»c",
     * "a»b" and "a".
     */
    private static <T> Stream<Map.Entry<String, T>> extractAllParents(T diff, Function<T, String> getFieldName) {
        Map<String, T> diffs = new HashMap<>();
        String fullName = getFieldName.apply(diff);
        diffs.put(fullName, diff);
        int delimiterIndex;
        int searchFrom = fullName.length();
        // The "> 0" test stops at a delimiter at index 0, so an empty parent name is never
        // produced.
        while ((delimiterIndex = fullName.lastIndexOf(DiffUtils.DELIMITER, searchFrom)) > 0) {
            diffs.put(fullName.substring(0, delimiterIndex), diff);
            searchFrom = delimiterIndex - 1;
        }
        return diffs.entrySet().stream();
    }


    public static String toFieldName(String method) {
        // Strips a leading get/is and camel-cases dotted parts. For example, "getRepo.name"
        // becomes "repoName".
        String noGet = method.replaceFirst("^(get|is)", "");
        return StringUtils.uncapitalize(WordUtils.capitalize(noGet.replace(".", " ")).replace(" ", ""));
    }

    public static String toMethodName(String fieldName, boolean isPrefix) {
        // For example, ("enabled", true) gives "isEnabled".
        return (isPrefix ? "is" : "get") + StringUtils.capitalize(fieldName);
    }

    public static Method fieldToMethod(Field field) {
        try {
            // Both boolean and Boolean fields map to an "is" getter. getMethod finds public
            // methods only.
            return field.getDeclaringClass().getMethod(toMethodName(field.getName(), isBoolean(field)));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Field methodToField(Method method) {
        try {
            // getDeclaredField searches only the declaring class, not its superclasses.
            return method.getDeclaringClass().getDeclaredField(toFieldName(method.getName()));
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isBoolean(Field field) {
        return Boolean.class.equals(ClassUtils.primitiveToWrapper(field.getType()));
    }

    /**
     * This is a plain suffix test on the full delimited path.
     */
    public static boolean isLeafChanged(String fieldName, String fieldToFind) {
        return fieldName.endsWith(fieldToFind);
    }
}
