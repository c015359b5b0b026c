/*
 * Applies a set of DataDiff changes in place to an object graph through reflection, following each
 * diff's »-separated field path from the root object. Diffs are grouped by their first path
 * segment, and each segment is resolved to a getter. The value is then either set as a whole
 * (primitives, strings, files, enums, atomic or primitive collections, references, deletions),
 * merged element by element into a map or a keyed collection, or applied recursively to a nested
 * object created on demand. Collection elements are matched by their DiffKey value, and
 * placeholder segments like {0} stand for elements whose key is given by a sibling diff. Fields
 * marked DiffReference are resolved through a dictionary built from DiffReferenceable fields;
 * diffs whose targets are not present yet travel back up as skipped, and mergeDiffSelf reapplies
 * them until no new reference key appears.
 */
package org.jalrenor.common.config.diff;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.TypeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.jalrenor.common.ExceptionUtils;

import static org.apache.commons.lang3.StringUtils.capitalize;
import static org.jalrenor.common.ExceptionUtils.wrapException;
import static org.jalrenor.common.config.diff.DiffUtils.fieldToMethod;
import static org.jalrenor.common.config.diff.DiffUtils.methodToField;
import static org.jalrenor.common.config.diff.DiffUtils.toFieldName;

/**
 * Knows how to apply data diffs on objects with the same structure.
 * Based on annotations knows what put into Collection vs Map vs primitive
 */
public class DiffMerger {

    /**
     * Printf template used by fieldKeyToEntity to rebuild a placeholder segment from its parsed
     * index; the regex form recognises such a segment in newObjectForEntity.
     */
    static final String KEY_PLACEHOLDER_FORMAT = "{%d}";
    static final String KEY_PLACEHOLDER_FORMAT_REGEX = "\\{\\d+\\}";

    /**
     * Matches "field»{n}" optionally followed by "»rest": group 1 is the text before the first »
     * (it cannot contain »), group 2 the digits, group 3 whatever follows. For "servers»{0}»name"
     * the groups are "servers", "0" and "name"; for "tags»{2}" the third group is empty.
     */
    private static final Pattern KEY_PLACEHOLDER_REGEX =
            Pattern.compile("^([^»]*)" + Pattern.quote("»" + "{") + "(\\d+)" + Pattern.quote("}") + "[»]?(.*)$");
    private static final int BEFORE_KEY_PLACEHOLDER_GROUP = 1;
    private static final int KEY_PLACEHOLDER_GROUP = 2;
    private static final int AFTER_KEY_PLACEHOLDER_GROUP = 3;
    /**
     * When true, first-level keys with no matching getter are dropped instead of raising
     * IllegalArgumentException.
     */
    private final boolean ignoreMissingGetters;

    public DiffMerger(boolean ignoreMissingGetters) {
        this.ignoreMissingGetters = ignoreMissingGetters;
    }

    /**
     * Strict entry point that rejects unknown keys; mutates and returns the given object.
     */
    public static <T> T mergeDiffs(@Nonnull T object, Collection<DataDiff<?>> diffs) {
        return new DiffMerger(false).mergeDiffSelf(object, diffs);
    }

    /**
     * Returns the same object after mutating it, or throws IllegalArgumentException when some
     * diffs still cannot be resolved once the reference dictionary stops growing.
     */
    public <T> T mergeDiffSelf(@Nonnull T object, Collection<DataDiff<?>> diffs) {
        /*
        Recursively apply diffs which won't have any missing reference in the diffs
         */
        Set<DataDiff> skipped = new HashSet<>(diffs);
        // Starts empty, so the first pass applies everything that needs no reference and reports
        // diffs with unresolved references as skipped.
        Map<String, Set<Object>> refsDict = new HashMap<>();
        Map<String, Set<Object>> prev;
        do {
            prev = refsDict;
            // Only the skipped diffs are retried, so diffs applied in an earlier pass are not
            // applied twice.
            skipped = internalApplyDiffs(refsDict, object.getClass(), object, skipped);
            // Rebuilt from the object's current state because the pass may have added
            // referenceable entries. The loop ends once a rebuild brings no key the previous
            // dictionary lacked, since no new key is then available to resolve against.
            if (skipped.size() > 0) {
                refsDict = initReferencesDictIfNeeded(object);
            }
        } while (skipped.size() > 0 && !prev.keySet().containsAll(refsDict.keySet()));

        if (skipped.size() > 0) {
            throw new IllegalArgumentException("Reference rules weren't found. " + skipped);
        }
        return object;
    }

    /**
     * Builds the id-to-objects dictionary that resolves DiffReference fields. Every
     * DiffReferenceable field on the object's class must expose a Map or Collection through its
     * getter. Map entries are keyed by the map key's toString(), and collection elements by the
     * string of their DiffKey value. Objects from different fields that share a key are merged
     * into one set, which refValueForObject later filters by type.
     */
    private static <T> Map<String, Set<Object>> initReferencesDictIfNeeded(T object) {
        return FieldUtils.getFieldsListWithAnnotation(object.getClass(), DiffReferenceable.class).stream()
                .map(DiffUtils::fieldToMethod)
                .map(method -> wrapException(() -> Pair.of(method, method.invoke(object)), IllegalStateException.class))
                .flatMap(pair -> {
                    Object listOrMap = pair.getRight();
                    if (listOrMap instanceof Map) {
                        return ((Map<Object, Object>) listOrMap)
                                .entrySet().stream()
                                .map(entry -> Pair.of(entry.getKey().toString(), entry.getValue()));
                    } else if (listOrMap instanceof Collection) {
                        // The element type comes from the getter's declared generic return type,
                        // so the getter must declare a type argument that is a Class or a
                        // wildcard.
                        Type[] genericTypes =
                                ((ParameterizedType) pair.getLeft().getGenericReturnType()).getActualTypeArguments();
                        Method keyMethod = DiffMerger.findKeyMethod(DiffMerger.findParameterType(genericTypes[0]));
                        // Concatenating with "" turns a null key into the string "null" rather
                        // than failing.
                        return ((Collection<Object>) listOrMap)
                                .stream()
                                .map(entry -> wrapException(() -> Pair.of("" + keyMethod.invoke(entry), entry), IllegalStateException.class));
                    } else {
                        // Any other return value, including null, is rejected.
                        throw new IllegalStateException(DiffReferenceable.class.getSimpleName() + " must be over list or map return type");
                    }
                })
                .collect(Collectors.toMap(Pair::getLeft, pair -> Set.of(pair.getRight()), DiffMerger::combineSets));
    }

    /**
     * Applies diffs to one object of the given declared class and returns those it could not
     * apply. Each returned diff has its prefix context prepended to its field name, so it comes
     * back in the form the caller passed in: prefix "server" with field "port" returns as
     * "server»port".
     */
    private <T> Set<DataDiff> internalApplyDiffs(Map<String, Set<Object>> refsDict, Class<?> clazz, T object,
            Collection<DataDiff> diffs) {

        // Reflection runs against the defaultImpl when one is declared, so methods that exist only
        // on the implementation are found.
        Class<?> impl = findImpl(clazz);

        // Grouped by full field name and then merged by first path segment, so "server»port" and
        // "server»host" are handled together under "server".
        Map<String, Set<DataDiff>> fieldNameToDiff = DiffUtils.diffForField(diffs, DataDiff::getFieldName);
        Map<String, Set<DataDiff>> firstLevel = compressFieldsToFirstLevel(fieldNameToDiff);

        /*
        Iterate first level fields and invoke merge
         */
        Method[] allMethods = impl.getMethods();
        return firstLevel.entrySet().stream()
                .flatMap(entry -> {
                    // A true result drops the entry entirely, reporting nothing as skipped.
                    if (assertValidKeyAndObject(object, entry)) {
                        return Stream.of();
                    }

                    Method getter = findGetter(allMethods, entry.getKey());
                    // In strict mode findGetter has already thrown, so only lenient mode reaches a
                    // null getter here.
                    if (getter == null && ignoreMissingGetters) {
                        return Stream.of();
                    }

                    // The getter's backing field decides the handling and supplies annotations
                    // such as DiffReference and DiffAtomic.
                    return processChild(refsDict, impl, object, entry.getKey(), entry.getValue(), allMethods, getter,
                            methodToField(getter))
                            .stream();
                })
                .map(newData -> new DataDiff<>(
                        (StringUtils.isEmpty(newData.getPrefixContext()) ? "" : newData.getPrefixContext() + "»") + newData.getFieldName(),
                        newData.getNewValue())
                ).collect(Collectors.toSet());
    }

    /**
     * Returns true when the entry must be ignored because its key is NEW_MARKER. An empty key or a
     * null target object throws instead.
     */
    private static <T> boolean assertValidKeyAndObject(T object, Map.Entry<String, Set<DataDiff>> entry) {
        if (StringUtils.isEmpty(entry.getKey())) {
            throw new IllegalArgumentException("Key must not be empty");
        }
        if (object == null) {
            throw new IllegalStateException("Object for key " + entry.getKey() + " is empty");
        }
        return entry.getKey().equals(DiffUtils.NEW_MARKER);
    }

    /**
     * Requires GenerateDiffFunction on the class. Its defaultImpl replaces the class only when
     * assignable to it, so an interface maps to its implementation while an unrelated defaultImpl
     * is ignored.
     */
    private static Class<?> findImpl(Class<?> clazz) {
        if (clazz.getAnnotation(GenerateDiffFunction.class) == null) {
            throw new IllegalStateException("Class " + clazz.getName() + " must be annotated with " + GenerateDiffFunction.class.getSimpleName());
        }
        Class<?> impl = clazz;
        Class<?> defaultImpl = clazz.getAnnotation(GenerateDiffFunction.class).defaultImpl();
        if (ClassUtils.isAssignable(defaultImpl, clazz)) {
            impl = defaultImpl;
        }
        return impl;
    }

    /**
     * Dispatches one first-level key to the matching strategy and returns the diffs that cannot be
     * applied yet. When references are unresolved it hands back its untouched input, so
     * mergeDiffSelf can retry those diffs later.
     */
    private <T> Set<DataDiff> processChild(Map<String, Set<Object>> refsDict, Class clazz, T object, String key,
            Set<DataDiff> value, Method[] allMethods, Method getter, Field field) {
        Class<?> param = getter.getReturnType();
        Set<DataDiff> referencedValue = value;
        boolean isReference = field.getAnnotation(DiffReference.class) != null;
        if (isReference) {
            referencedValue = parseReference(refsDict, value, getter.getGenericReturnType());
            // Empty means no reference in these diffs could be resolved yet (see parseReference),
            // so the original diffs are reported as skipped.
            if (referencedValue.isEmpty()) {
                return value;
            }
        }

        // A deleted leaf, such as a single "server»" + DELETED_MARKER diff with a null value, goes
        // through the setter, so the field is set to null. References are likewise set directly
        // with their resolved objects.
        if (isReference || isPrimitiveOrWrapperOrAtomic(param, field) || isDeletedLeaf(referencedValue, key)) {
            /*
            Handle a reference, a primitive (not object), a concrete atomic entity or a deleted leaf
             */
            Method setter = findSetterSelf(allMethods, key);
            // The signature string is used only in error messages further down.
            handlePrimitive(refsDict, referencedValue,
                    diff -> invokeSetter(object, diff.getNewValue(), setter),
                    clazz.getSimpleName() + "#" + setter.getName(),
                    setter.getParameterTypes()[0], setter, isReference);
            return Set.of();
        } else if (ClassUtils.isAssignable(param, Map.class) || ClassUtils.isAssignable(param, Collection.class)) {
            // Maps and keyed collections are merged element by element rather than replaced.
            return handleMapOrCollection(refsDict, allMethods, object, referencedValue, getter, param, key);
        } else {
            String signature = object.getClass().getSimpleName() + "#" + getter.getName();
            Object childObject = wrapException(() -> getter.invoke(object), IllegalStateException.class, null, signature);
            // A missing nested object is created from the setter's parameter type (or its
            // defaultImpl) and then read back through the getter, so the recursion works on the
            // instance the object actually holds.
            if (childObject == null) {
                Method setter = findSetterSelf(allMethods, key);
                Object newChildObject = initObjectForType(setter.getParameterTypes()[0], key);
                wrapException(() -> setter.invoke(object, newChildObject), IllegalStateException.class);
                childObject = wrapException(() -> getter.invoke(object), IllegalStateException.class, null, signature);
            }
            // Recurses with the key stripped from each field name and kept as prefix context:
            // "server»port" becomes prefix "server", field "port".
            return internalApplyDiffs(refsDict, param, childObject,
                    referencedValue.stream()
                            .map(diff -> new DataDiff<>(key, removeFieldPrefix(diff, key), diff.getOldValue(), diff.getNewValue()))
                            .collect(Collectors.toSet()));
        }
    }

    /**
     * True only for exactly one diff whose new value is null and whose remaining path after "key»"
     * is DELETED_MARKER; several diffs under one key are never a deletion.
     */
    private static boolean isDeletedLeaf(Set<DataDiff> referencedValue, String key) {
        if (referencedValue.size() != 1) {
            return false;
        }
        DataDiff next = referencedValue.iterator().next();
        return next.getNewValue() == null && DiffUtils.DELETED_MARKER.equals(removeFieldPrefix(next, key));
    }

    /**
     * Replaces each diff's new value with the referenced object(s) from refsDict. A diff survives
     * if it explicitly clears the reference (its original new value is null), or if it resolved to
     * a non-null, non-empty value. Diffs whose ids are not found yet are dropped, and an empty
     * result makes processChild skip the whole key.
     */
    private static Set<DataDiff> parseReference(Map<String, Set<Object>> refsDict, Set<DataDiff> value, Type param) {
        return value.stream()
                .map(data -> Pair.of(data, new DataDiff<>(data.getPrefixContext(), data.getFieldName(), data.getOldValue(), refValueForObjectOrCollection(refsDict, data, param))))
                .filter(oldAndNewData -> oldAndNewData.getLeft().getNewValue() == null ||
                        oldAndNewData.getRight().getNewValue() != null &&
                                (!(oldAndNewData.getRight().getNewValue() instanceof Collection) ||
                                        !((Collection<Object>) oldAndNewData.getRight().getNewValue()).isEmpty())
                )
                .map(Pair::getRight)
                .collect(Collectors.toSet());
    }

    /**
     * Handles three shapes. A collection of ids is resolved element by element, with unresolved
     * ids dropped. A single id for a collection-typed field resolves to one element. Otherwise the
     * field type itself is the lookup type.
     */
    private static Object refValueForObjectOrCollection(Map<String, Set<Object>> refsDict, DataDiff<Object> data, Type param) {
        if (data.getNewValue() instanceof Collection) {
            List<Object> list = ((Collection<Object>) data.getNewValue()).stream()
                    .map(val -> refValueForObject(refsDict, val, findParameterType(((ParameterizedType) param).getActualTypeArguments()[0])))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // A Set input yields a TreeSet, so resolved elements are sorted by natural order; any
            // other collection becomes a List in input order.
            return data.getNewValue() instanceof Set ? new TreeSet<>(list) : list;
        } else if (TypeUtils.isAssignable(param, Collection.class)) {
            return refValueForObject(refsDict,
                    data.getNewValue(),
                    findParameterType(((ParameterizedType) param).getActualTypeArguments()[0]));
        } else {
            return refValueForObject(refsDict, data.getNewValue(), (Class<Object>) param);
        }
    }

    /**
     * The diff value itself is the lookup key, so it matches only when equal to one of the String
     * keys. Among the objects under that key, the first assignable to the requested type wins;
     * otherwise the result is null.
     */
    private static Object refValueForObject(Map<String, Set<Object>> refsDict, Object data, Class<?> param) {
        return refsDict.getOrDefault(data, new HashSet<>()).stream()
                .filter(referenced -> ClassUtils.isAssignable(referenced.getClass(), param))
                .findFirst().orElse(null);
    }


    /**
     * Finds the no-argument reader for key. It matches a method named get or is plus the
     * capitalised key, or any method whose backing field has a DiffElement name equal to key.
     * Methods for which methodToField throws IllegalStateException are left out.
     */
    private Method findGetter(Method[] allMethods, String key) {
        String getterName = "get" + capitalize(key);
        String isserName = "is" + capitalize(key);
        // match by getter/isser name or DiffElement name, preferring non-interface return types
        return Stream.of(allMethods)
                .filter(method -> {
                    Field field;
                    try {
                        field = methodToField(method);
                    } catch (IllegalStateException e) {
                        return false;
                    }
                    // The DiffElement match ignores the method name, so any method mapped to that
                    // field passes here; the parameter-count filter then keeps only readers.
                    return getterDelegatedName(field, method, getterName, key) ||
                            getterDelegatedName(field, method, isserName, key);
                })
                .filter(method -> method.getParameterCount() == 0)
                .min(Comparator.comparingInt(DiffMerger::interfaceReturnTypeLast))
                .orElseGet(() -> {
                    // Lenient mode returns null so internalApplyDiffs can drop the key.
                    if (ignoreMissingGetters) {
                        return null;
                    }
                    throw new IllegalArgumentException("Key \"" + key + "\" is not part of the configuration");
                });
    }

    /**
     * Sort key for findGetter: non-interface return types get -1, so when several candidates match
     * (say a List-returning and an ArrayList-returning variant), min picks the concrete one.
     */
    private static int interfaceReturnTypeLast(Method method) {
        return method.getReturnType().isInterface() ? 1 : -1;
    }

    /**
     * Strict convenience wrapper for callers outside this class.
     */
    public static Method findSetter(Method[] allMethods, String key) {
        return new DiffMerger(false).findSetterSelf(allMethods, key);
    }

    /**
     * Requires exactly one parameter. A missing setter means the key is not changeable and raises
     * IllegalArgumentException.
     */
    public Method findSetterSelf(Method[] allMethods, String key) {
        Method setter = optionallyFindSetter(allMethods, key).orElseThrow(() -> new IllegalArgumentException("Key " + key + " is not changeable"));
        if (setter.getParameterCount() != 1) {
            throw new IllegalStateException("Parameter count for " + setter.getDeclaringClass().getName() + "#" + setter.getName() + " must be 1");
        }
        return setter;
    }

    private Optional<Method> optionallyFindSetter(Method[] allMethods, String key) {
        Method getter = findGetter(allMethods, key);
        // The setter name follows the getter rather than the key, so a DiffElement alias still
        // reaches the real setter. If key "port" resolves to getListenPort, the name is "set" plus
        // the capitalised result of toFieldName on "getListenPort".
        String setterName = "set" + capitalize(toFieldName(getter.getName()));

        // The first method with that name wins and overloads are not told apart; findSetterSelf
        // checks the parameter count afterwards.
        return Stream.of(allMethods)
                .filter(method -> setterName.equals(method.getName()))
                .findFirst();
    }

    /**
     * Because && binds tighter than ||, this is true when the field's non-empty DiffElement name
     * equals key, or when the method has the expected name regardless of the annotation.
     */
    private static boolean getterDelegatedName(Field field, Method method, String methodExpected, String key) {
        DiffElement diffElement = field.getAnnotation(DiffElement.class);
        return diffElement != null && !StringUtils.isEmpty(diffElement.name())
                && key.equals(diffElement.name()) ||
                methodExpected.equals(method.getName());
    }

    /**
     * Decides which values are set as a whole instead of merged. These are primitives and
     * wrappers; types assignable to String, File or Enum; fields marked DiffAtomic; and
     * collections or maps whose element or value type falls in the first group. With a null field
     * only the class checks apply.
     */
    public static boolean isPrimitiveOrWrapperOrAtomic(Class<?> param, Field field) {
        return ClassUtils.isPrimitiveOrWrapper(param) ||
                ClassUtils.isAssignable(param, String.class) ||
                ClassUtils.isAssignable(param, File.class) ||
                ClassUtils.isAssignable(param, Enum.class) ||
                field != null && field.isAnnotationPresent(DiffAtomic.class) ||
                field != null && isCollectionOrMapOfPrimitive(field);
    }

    /**
     * Looks exactly one level into the declared generic type. List<String> and Map<String,
     * Integer> qualify, but a list of a plain bean class does not. Wildcard arguments and nested
     * generics like Map<String, List<String>> also fail, because only plain Class arguments are
     * checked and the recursion passes no field. Map key types are not examined.
     */
    private static boolean isCollectionOrMapOfPrimitive(Field field) {
        if (!(field.getGenericType() instanceof ParameterizedType)) {
            return false;
        }
        Type[] types = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
        if (ClassUtils.isAssignable(field.getType(), Map.class) && types[1] instanceof Class) {
            return isPrimitiveOrWrapperOrAtomic((Class<?>) types[1], null);
        } else if (ClassUtils.isAssignable(field.getType(), Collection.class) && types[0] instanceof Class) {
            return isPrimitiveOrWrapperOrAtomic((Class<?>) types[0], null);
        }
        return false;
    }

    /**
     * Merges diffs into the map or collection the getter returns, mutating it in place. The getter
     * must return a non-null instance and declare a parameterised return type. Returns the diffs
     * that could not be applied.
     */
    private <T> Set<DataDiff> handleMapOrCollection(Map<String, Set<Object>> refsDict, Method[] allMethods, T mainObject,
            Set<DataDiff> value, Method getter, Class<?> param, String key) {
        Object childObject = wrapException(() -> getter.invoke(mainObject));
        Type[] genericTypes = ((ParameterizedType) getter.getGenericReturnType()).getActualTypeArguments();
        boolean isCollection = ClassUtils.isAssignable(param, Collection.class);
        Class<?> parameterType;
        Collection collection;
        Map map;
        if (isCollection) {
            parameterType = findParameterType(genericTypes[0]);
            Function<Object, String> keyMethodInvoker = invokeKeyMethod(parameterType);
            collection = (Collection) childObject;
            // Collections are indexed by each element's DiffKey value as a string, so a diff's key
            // segment finds its element. Two elements with the same key make Collectors.toMap
            // throw IllegalStateException.
            map = (Map) collection.stream().collect(Collectors.toMap(keyMethodInvoker, Function.identity()));
        } else {
            parameterType = findParameterType(genericTypes[1]);
            map = (Map) childObject;
            collection = null;
        }
        Set<DataDiff> toSkip = processMapOrCollectionElements(refsDict, key, value, parameterType, map, collection);

        // Setting the same instance back is optional: without a setter, the in-place changes
        // already stand.
        optionallyFindSetter(allMethods, key).ifPresent(
                method -> invokeSetter(mainObject, isCollection ? collection : map, method)
        );
        return toSkip;
    }

    /**
     * Resolves a type argument to a class. A plain Class is returned as is; a wildcard resolves
     * through its first upper bound, so ? extends Foo gives Foo and a bare ? gives Object.
     * Parameterised or type-variable arguments throw.
     */
    public static Class<?> findParameterType(Type genericType) {
        if (genericType instanceof Class) {
            return (Class<?>) genericType;
        } else if (genericType instanceof WildcardType) {
            return DiffMerger.findParameterType(((WildcardType) genericType).getUpperBounds()[0]);
        } else {
            throw new IllegalStateException("Unsupported type of generic: " + genericType);
        }
    }

    /**
     * The key method is looked up on every call, and concatenating with "" turns a null key into
     * "null".
     */
    public static Function<Object, String> invokeKeyMethod(Class<?> parameterType) {
        return object -> wrapException(() -> "" + findKeyMethod(parameterType).invoke(object), IllegalStateException.class);
    }

    public static Method findKeyMethod(Class<?> parameterType) {
        return fieldToMethod(findKeyField(parameterType));
    }

    /**
     * Scans the class's own fields before inherited ones and takes the first annotated with
     * DiffKey; a type without one throws IllegalStateException.
     */
    private static Field findKeyField(Class<?> parameterType) {
        return allFields(parameterType).stream()
                .filter(field -> field.getAnnotation(DiffKey.class) != null)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(DiffKey.class.getSimpleName() + " is not present on any method on " + parameterType.getName()));
    }

    /**
     * Recurses up the superclass chain without including Object. Guava's ImmutableSet keeps
     * insertion order, so declared fields come before inherited ones.
     */
    public static Set<Field> allFields(Class<?> clazz) {
        return ImmutableSet.<Field>builder()
                .addAll(Arrays.asList(clazz.getDeclaredFields()))
                .addAll(Object.class.equals(clazz.getSuperclass()) ?
                        Collections.emptyList() :
                        allFields(clazz.getSuperclass()))
                .build();
    }

    /**
     * Applies diffs named "field»elementKey[»rest]" to a map, or to a collection through its key
     * index. Whole-element NEW/DELETED instructions are handled first and primitive element values
     * are set directly. Diffs for complex elements are grouped so each element gets one recursive
     * merge.
     */
    private Set<DataDiff> processMapOrCollectionElements(Map<String, Set<Object>> refsDict, String key, Set<DataDiff> value, Class<?> parameterType, Map map, Collection collection) {
        Map<String, Set<DataDiff>> complexes = new HashMap<>();

        // Placeholders are resolved first, so every diff below carries a real element key in its
        // second segment.
        Set<DataDiff> skipped = replaceKeysPlaceholders(key, value, parameterType).stream()
                .flatMap(diff -> {
                    // Segment [0] is the field, [1] the element key and [2..] the path inside the
                    // element. String.split drops trailing empty strings, so "servers»" counts as
                    // a single segment.
                    String[] splitted = diff.getFieldName().split("[»]");
                    if (splitted.length == 1) {
                        throw new IllegalArgumentException(parameterType.getSimpleName() + " is a collection of data and provided data is for single data point");
                    }
                    if (StringUtils.isEmpty(splitted[1])) {
                        throw new IllegalArgumentException("Key must not be empty");
                    }
                    // Whole-element instructions are complete in themselves and bypass per-field
                    // handling.
                    if (processSpecialInstructionsForMap(map, collection, diff, splitted)) return Stream.empty();

                    // With a null setter, handlePrimitive demands exactly one diff and converts it
                    // to the element type before storing it.
                    if (ClassUtils.isPrimitiveOrWrapper(parameterType)) {
                        return handlePrimitive(refsDict, Set.of(diff),
                                d -> handlePrimitiveForMapOrCollection(map, collection, d, splitted[1]),
                                diff.getFieldName(), parameterType, null, false).stream();
                    } else {
                        // Each diff is re-expressed relative to its element: "servers»web»port"
                        // becomes prefix "servers»web", field "port". A synthetic diff sets the
                        // element's DiffKey field to "web", so a newly created element is keyed
                        // the same way it is looked up.
                        String prefix = splitted[0] + "»" + splitted[1];
                        String keyField = toFieldName(findKeyMethod(parameterType).getName());
                        DataDiff<Object> keyNewData = new DataDiff<>(prefix, keyField, null, splitted[1]);
                        complexes
                                .computeIfAbsent(splitted[1], x -> new HashSet<>())
                                .add(new DataDiff<>(prefix, removeFieldPrefix(diff, prefix), diff.getOldValue(), diff.getNewValue()));
                        complexes.get(splitted[1]).add(keyNewData);

                        return Stream.empty();
                    }
                })
                .collect(Collectors.toSet());
        // When anything was skipped, complex elements are left untouched and only the skipped
        // diffs are returned.
        if (!skipped.isEmpty()) {
            return skipped;
        }

        // For each entry, peek runs before flatMap. It creates and registers a missing element, so
        // map.get finds a target for the recursive merge.
        return complexes.entrySet().stream()
                .peek(entry -> putIfAbsent(parameterType, map, collection, entry.getKey()))
                .flatMap(entry -> internalApplyDiffs(refsDict, parameterType, map.get(entry.getKey()), entry.getValue()).stream())
                .collect(Collectors.toSet());
    }

    /**
     * Creates a missing element and records it in both the real collection (if any) and the index
     * map, keeping the two consistent for later lookups.
     */
    private static void putIfAbsent(Class<?> parameterType, Map map, Collection collection, String key) {
        if (!map.containsKey(key)) {
            Object newInstance = initObjectForType(parameterType, key);
            if (collection != null) {
                collection.add(newInstance);
            }
            map.put(key, newInstance);
        }
    }

    /**
     * Instantiates the type, or its defaultImpl, through the no-arg constructor; instantiation or
     * access failures become IllegalArgumentException naming key.
     */
    private static Object initObjectForType(Class<?> parameterType, String key) {
        Class<?> impl = findImpl(parameterType);
        try {
            return impl.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Could not create " + impl.getSimpleName() + " for key " + key);
        }
    }

    /**
     * Turns index placeholders into real element keys. A diff "servers»{n}»<keyField>" supplies
     * the key for placeholder n, and every other "servers»{n}»..." diff is renamed with it. With
     * key field "name", {"servers»{0}»name"="web", "servers»{0}»port"=8080} become
     * "servers»web»name" and "servers»web»port", each with prefix context "servers»0".
     */
    private static Set<DataDiff> replaceKeysPlaceholders(String key, Set<DataDiff> value, Class<?> parameterType) {
        String keyPropertyName = toFieldName(findKeyMethod(parameterType).getName());
        Map<String, Object> keyDict = value.stream()
                .map(elem -> Pair.of(elem, KEY_PLACEHOLDER_REGEX.matcher(elem.getFieldName())))
                .filter(pair -> matches(pair.getRight(), key))
                .filter(pair -> pair.getRight().group(AFTER_KEY_PLACEHOLDER_GROUP).equals(keyPropertyName))
                .map(pair -> Pair.of(pair.getLeft(), pair.getRight().group(KEY_PLACEHOLDER_GROUP)))
                .collect(Collectors.toMap(Pair::getRight, pair -> pair.getLeft().getNewValue()));

        // Two placeholders with the same key value would target one element, so this is rejected.
        // A single placeholder given two key diffs already fails in Collectors.toMap.
        if (keyDict.values().stream().distinct().count() < keyDict.size()) {
            throw new IllegalArgumentException("Multiple not distinct keys for " + key);
        }
        return value.stream()
                .map(elem -> {
                    Matcher matcher = KEY_PLACEHOLDER_REGEX.matcher(elem.getFieldName());
                    if (matches(matcher, key)) {
                        return new DataDiff<>(
                                matcher.group(BEFORE_KEY_PLACEHOLDER_GROUP) + "»" + matcher.group(KEY_PLACEHOLDER_GROUP),
                                matcher.group(BEFORE_KEY_PLACEHOLDER_GROUP) + "»" + keyDict.get(matcher.group(KEY_PLACEHOLDER_GROUP)) + "»" + matcher.group(AFTER_KEY_PLACEHOLDER_GROUP),
                                elem.getOldValue(),
                                elem.getNewValue()
                        );
                    } else {
                        return elem;
                    }
                })
                .collect(Collectors.toSet());
    }

    /**
     * Requires a full match and that the text before the placeholder is exactly the field being
     * processed, so placeholders of other fields pass through unchanged.
     */
    private static boolean matches(Matcher matcher, String key) {
        return matcher.matches() && matcher.group(BEFORE_KEY_PLACEHOLDER_GROUP).equals(key);
    }

    /**
     * Sets one primitive element. In a List, the element currently indexed under key is replaced
     * at its position; with no element under that key, the value is appended. Other collection
     * types are unsupported, and maps simply put.
     */
    private static void handlePrimitiveForMapOrCollection(Map map, Collection collection, DataDiff diff, String key) {
        if (collection != null) {
            if (collection instanceof List) {
                List list = (List) collection;
                int indexOf = list.indexOf(map.get(key));
                if (indexOf < 0) {
                    list.add(diff.getNewValue());
                } else {
                    list.set(indexOf, diff.getNewValue());
                }
            } else {
                throw new IllegalStateException("Auto merge of " + collection.getClass().getSimpleName() + " is not supported");
            }
        } else {
            map.put(key, diff.getNewValue());
        }
    }

    /**
     * Handles whole-element instructions, only for exactly three segments whose last is NEW_MARKER
     * or DELETED_MARKER. NEW puts the diff's new value in place of any element under that key, and
     * DELETED removes that element. Returns true when the diff was consumed.
     */
    private static boolean processSpecialInstructionsForMap(Map map, Collection collection, DataDiff diff, String[] splitted) {
        if (splitted.length == 3) {
            if (splitted[2].equals(DiffUtils.NEW_MARKER)) {
                if (collection != null) {
                    if (map.containsKey(splitted[1])) {
                        // The old element is removed through the index before the new one is
                        // added, so it does not remain beside its replacement.
                        collection.remove(map.get(splitted[1]));
                    }
                    collection.add(diff.getNewValue());
                } else {
                    map.put(splitted[1], diff.getNewValue());
                }
                return true;
            } else if (splitted[2].equals(DiffUtils.DELETED_MARKER)) {
                if (collection != null) {
                    collection.remove(map.get(splitted[1]));
                } else {
                    map.remove(splitted[1]);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Unchecked carrier that lets skipped diffs leave the stream lambdas in newObjectForEntity;
     * handlePrimitive catches it and returns the data.
     */
    private static class SkippedException extends RuntimeException {
        final Set<DataDiff> data;

        SkippedException(Set<DataDiff> data) {
            this.data = data;
        }
    }

    /**
     * Sets a value as a whole through invoke. A collection-typed setter whose diffs all address
     * elements, as "field»key»rest" or "field»{n}[»rest]", gets a freshly built collection holding
     * only the elements these diffs describe. Anything else must be exactly one diff, converted to
     * type first. Returns skipped diffs from nested element merges, otherwise an empty set.
     */
    private Set<DataDiff> handlePrimitive(Map<String, Set<Object>> refsDict, Set<DataDiff> value,
            Consumer<DataDiff<?>> invoke, String signature, Class<?> type, Method setter, boolean isReferenced) {
        if (setter != null && ClassUtils.isAssignable(type, Collection.class) &&
                (value.stream().allMatch(data -> StringUtils.countMatches(data.getFieldName(), "»") >= 2) ||
                        value.stream().allMatch(data -> KEY_PLACEHOLDER_REGEX.matcher(data.getFieldName()).matches()))) {
            try {
                Type collectionType = ((ParameterizedType) setter.getGenericParameterTypes()[0]).getActualTypeArguments()[0];
                // References were already resolved to objects, so only non-reference elements are
                // built or converted here.
                Set<DataDiff> toProcess = isReferenced ? value :
                        newInstanceForEntities(refsDict, value, signature, findParameterType(collectionType));
                DiffMerger.extractPrimitiveCollection(type, toProcess, signature)
                        .ifPresent(invoke);
            } catch (SkippedException e) {
                return e.data;
            }
        } else if (value.size() != 1) {
            throw new IllegalArgumentException("Number of diffs count for primitive must be 1 [" + signature + "] " + value);
        } else {
            value.stream().map(v -> DiffMerger.convertPrimitive(type, v))
                    .forEach(invoke);
        }
        return Collections.emptySet();
    }

    /**
     * Adapts commons-lang Diff results, taking left as the old value and right as the new one.
     */
    public static List<DataDiff<?>> diffToDataDiff(List<Diff<?>> diffs) {
        return diffs.stream()
                .map(currDiff -> new DataDiff<>(currDiff.getFieldName(), currDiff.getLeft(), currDiff.getRight()))
                .collect(Collectors.toList());
    }

    /**
     * Primitive-like element types keep one diff per element, with enum names turned into
     * constants. Complex types are grouped per element, and each group builds one new object that
     * is returned as a diff's new value.
     */
    private Set<DataDiff> newInstanceForEntities(Map<String, Set<Object>> refsDict, Set<DataDiff> value, String signature, Class<?> entitiesType) {
        if (isPrimitiveOrWrapperOrAtomic(entitiesType, null)) {
            return value.stream()
                    .map(diff -> new DataDiff<>(diff.getPrefixContext(), diff.getFieldName(), diff.getOldValue(),
                            findValueToSet(diff.getNewValue(), entitiesType)))
                    .collect(Collectors.toSet());
        }
        // Diffs of the same element merge their sets, so all fields of one element end up in one
        // group.
        Map<String, Set<DataDiff>> data = value.stream()
                .map(DiffMerger::fieldKeyToEntity)
                .collect(Collectors.toMap(Pair::getLeft,
                        pair -> Set.of(pair.getRight()),
                        DiffMerger::combineSets));
        return data.entrySet().stream()
                .map(perEntity -> newObjectForEntity(refsDict, perEntity, entitiesType, signature))
                .collect(Collectors.toSet());
    }

    /**
     * Finds the element key a diff belongs to and restates the diff relative to it:
     * "servers»{0}»port" gives key "servers»{0}" and "servers»web»tls»on" gives "servers»web",
     * with fields "port" and "tls»on". Non-placeholder names with fewer than three segments throw.
     */
    private static Pair<String, DataDiff<Object>> fieldKeyToEntity(DataDiff entity) {
        String key;
        Matcher matcher = KEY_PLACEHOLDER_REGEX.matcher(entity.getFieldName());
        if (matcher.matches()) {
            key = matcher.group(BEFORE_KEY_PLACEHOLDER_GROUP) + "»" + String.format(KEY_PLACEHOLDER_FORMAT, Integer.parseInt(matcher.group(KEY_PLACEHOLDER_GROUP)));
        } else {
            String[] split = entity.getFieldName().split("»", 3);
            if (split.length != 3) {
                throw new IllegalStateException("Unexpected field name format " + entity.getFieldName());
            }
            key = split[0] + "»" + split[1];
        }
        return Pair.of(key, new DataDiff<>(key,
                removeFieldPrefix(entity, key),
                entity.getOldValue(), entity.getNewValue()));
    }

    /**
     * Creates one element object from its grouped diffs. When the prefix holds a real key rather
     * than a placeholder, the key is set through the DiffKey field's setter before the diffs are
     * applied; placeholder elements get their key from their own diffs. Any skipped diff aborts
     * through SkippedException.
     */
    private DataDiff<Object> newObjectForEntity(Map<String, Set<Object>> refsDict,
            Map.Entry<String, Set<DataDiff>> perEntity, Class<?> entitiesType, String signature) {
        DataDiff first = perEntity.getValue().iterator().next();

        Object newObject = initObjectForType(entitiesType, signature);
        String[] splitted = first.getPrefixContext().split("»");
        if (splitted.length == 2 && !splitted[1].matches(KEY_PLACEHOLDER_FORMAT_REGEX)) {
            invokeSetter(newObject, splitted[1], findSetterSelf(entitiesType.getMethods(), findKeyField(entitiesType).getName()));
        }

        Set<DataDiff> skipped = internalApplyDiffs(refsDict, entitiesType, newObject, perEntity.getValue());
        if (!skipped.isEmpty()) {
            throw new SkippedException(skipped);
        }

        // The element key becomes the field name, from which extractPrimitiveCollection derives
        // the collection field and the ordering.
        return new DataDiff<>(first.getPrefixContext(), perEntity.getKey(), null, newObject);
    }

    /**
     * Converts values for primitive or wrapper targets with commons-beanutils ConvertUtils, such
     * as "8080" to an Integer. A null for a wrapper stays null, other types pass through
     * unchanged, and a ConversionException becomes IllegalArgumentException.
     */
    private static DataDiff<?> convertPrimitive(Class<?> type, DataDiff<?> v) {
        if (ClassUtils.isPrimitiveOrWrapper(type)) {
            try {
                if (v.getNewValue() == null && ClassUtils.isPrimitiveWrapper(type)) {
                    return v;
                }
                return new DataDiff<>(v.getPrefixContext(), v.getFieldName(), v.getOldValue(),
                        ConvertUtils.convert(v.getNewValue(), type));
            } catch (ConversionException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        return v;
    }

    /**
     * Builds the whole collection value. Placeholder names are ordered by index, while concrete
     * names keep set iteration order. Every entry must belong to the same field or
     * IllegalStateException is thrown. Set targets get a TreeSet, and no data yields empty so the
     * setter is not called.
     */
    private static Optional<DataDiff<Collection>> extractPrimitiveCollection(Class<?> type, Set<DataDiff> value,
            String signature) {
        List<Pair<String, Object>> data;
        if (value.stream().allMatch(prop -> KEY_PLACEHOLDER_REGEX.matcher(prop.getFieldName()).matches())) {
            data = extractKeyPlaceholderFromRegex(value, signature);
        } else {
            data = extractKeyPlaceholderFromConcrete(value);
        }

        if (!data.isEmpty()) {
            String fieldName = data.get(0).getLeft();
            Collection<Object> primitiveCollection = data.stream()
                    .peek(entity -> {
                        if (!fieldName.equals(entity.getLeft())) {
                            throw new IllegalStateException("Illegal data for " + signature + ". data: " + value);
                        }
                    }).map(Pair::getRight)
                    .collect(Collectors.toList());
            if (ClassUtils.isAssignable(type, Set.class)) {
                primitiveCollection = new TreeSet<>(primitiveCollection);
            }
            return Optional.of(new DataDiff<>(fieldName, primitiveCollection));
        }
        return Optional.empty();
    }

    /**
     * Pairs each value with its first path segment; order follows the set's iteration, not any
     * index.
     */
    private static List<Pair<String, Object>> extractKeyPlaceholderFromConcrete(Set<DataDiff> value) {
        return value.stream()
                .map(entity -> Pair.of(findParentKey(entity.getFieldName()), entity.getNewValue()))
                .collect(Collectors.toList());
    }

    /**
     * Each name must be exactly "field»{n}". Entries are sorted by n, so {2}, {0}, {1} produce the
     * values of {0}, {1}, {2}; gaps in the numbering are allowed, since only relative order
     * matters.
     */
    private static List<Pair<String, Object>> extractKeyPlaceholderFromRegex(Set<DataDiff> value, String signature) {
        return value.stream()
                .map(entity -> {
                    Matcher matcher = KEY_PLACEHOLDER_REGEX.matcher(entity.getFieldName());
                    if (!matcher.matches() || !matcher.group(AFTER_KEY_PLACEHOLDER_GROUP).isEmpty()) {
                        throw new IllegalStateException(signature + " must be in format fieldname.{position}");
                    }
                    return Triple.of(matcher.group(BEFORE_KEY_PLACEHOLDER_GROUP),
                            Integer.parseInt(matcher.group(KEY_PLACEHOLDER_GROUP)),
                            entity.getNewValue());
                })
                .sequential()
                .sorted(Comparator.comparingInt(Triple::getMiddle))
                .map(triple -> Pair.of(triple.getLeft(), triple.getRight()))
                .collect(Collectors.toList());
    }

    /**
     * Converts enum names before the reflective call; access or invocation failures become
     * IllegalArgumentException naming the method.
     */
    private static <T> void invokeSetter(T object, Object value, Method setter) {
        try {
            value = findValueToSet(value, setter.getParameterTypes()[0]);
            setter.invoke(object, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot invoke " + setter.getDeclaringClass().getName() + "#" + setter.getName(), e);
        }
    }

    /**
     * Only a String bound for an enum-typed parameter is converted; every other value passes
     * through as is.
     */
    private static Object findValueToSet(Object value, Class<?> param) {
        if (param.isEnum() && value instanceof String) {
            return findEnum(param, (String) value);
        }
        return value;
    }

    /**
     * Matches constants by the value of the method named in GenerateDiffFunction.typeMethod, not
     * by Enum.name(). The first constant whose value equals name wins, and no match raises
     * IllegalArgumentException.
     */
    private static Object findEnum(Class<?> enumClass, String name) {
        GenerateDiffFunction annotation = enumClass.getAnnotation(GenerateDiffFunction.class);
        if (annotation == null) {
            throw new IllegalStateException("Enum class is not implementing " + GenerateDiffFunction.class.getSimpleName());
        }

        Method typeMethod;
        try {
            typeMethod = enumClass.getMethod(annotation.typeMethod());
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Method " + annotation.typeMethod() + " that was referred as typeMethod was not found in " + enumClass.getSimpleName());
        }

        return Stream.of(enumClass.getEnumConstants())
                .filter(enValue -> wrapException(() -> typeMethod.invoke(enValue)).equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(enumClass.getSimpleName() + ": Enum constant wasn't found for " + name));
    }

    /**
     * Keys entries by first path segment and unions the diff sets of all names that share it.
     */
    private static Map<String, Set<DataDiff>> compressFieldsToFirstLevel(Map<String, Set<DataDiff>> allDiffs) {
        return allDiffs.entrySet().stream().collect(
                Collectors.toMap(entry -> findParentKey(entry.getKey()),
                        entry -> ImmutableSet.copyOf(entry.getValue()), DiffMerger::combineSets));
    }

    /**
     * Returns a new immutable union in which equal elements collapse.
     */
    private static <U> Set<U> combineSets(Set<U> set1, Set<U> set2) {
        return ImmutableSet.<U>builder().addAll(set1).addAll(set2).build();
    }

    /**
     * Returns the text before the first », or the whole key when there is none: "server»port"
     * gives "server".
     */
    private static String findParentKey(String key) {
        if (!key.contains("»")) {
            return key;
        }
        return key.substring(0, key.indexOf("»"));
    }

    /**
     * Strips a literal leading prefix plus ». The prefix is quoted so characters like { in
     * placeholders are taken literally, and names without that prefix are returned unchanged.
     */
    private static String removeFieldPrefix(DataDiff other, String prefix) {
        return other.getFieldName().replaceFirst("^" + Pattern.quote(prefix + "»"), "");
    }

}
