/*
 * Checks that DiffMerger applies lists of DataDiff onto a TestConfig, where each field name is a »
 * path and the values are mostly strings. The cases covered are scalars, enums read by code,
 * renamed fields, nested objects built from a default implementation, maps, keyed lists, sets,
 * atomic fields and references resolved after the lists they point into. The diffs helper builds
 * the input from name/value pairs. Strict merges are expected to throw on bad paths, keys or
 * values, while a merger built with true drops unknown names. The last test pins down the
 * reflective helpers the merger uses.
 */
package org.jalrenor.common.config.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.reflect.TypeUtils;
import org.jalrenor.common.config.diff.TestConfig.Level;
import org.jalrenor.common.config.diff.TestConfig.ProxyImpl;
import org.jalrenor.common.config.diff.TestConfig.Repo;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiffMergerTest {

    /**
     * Data diffs from alternating field names and new values
     */
    private static List<DataDiff<?>> diffs(Object... pathsAndValues) {
        List<DataDiff<?>> diffs = new ArrayList<>();
        // Reads the arguments two at a time, so an odd count throws ArrayIndexOutOfBoundsException
        // and a non-String path throws ClassCastException. Each DataDiff gets a null old value
        // through the two-argument constructor.
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            diffs.add(new DataDiff<>((String) pathsAndValues[i], pathsAndValues[i + 1]));
        }
        return diffs;
    }

    @Test
    void diffToDataDiffKeepsNamesAndSides() {
        // The two sides must differ, since DiffBuilder records nothing when they are equal. The »
        // path is expected to survive as the field name, with the left value as old and the right
        // as new.
        List<Diff<?>> diffs = new DiffBuilder<>("a", "b", ToStringStyle.DEFAULT_STYLE)
                .append("repos»central»url", "old", "new").build().getDiffs();

        assertEquals(List.of(new DataDiff<>("repos»central»url", "old", "new")), DiffMerger.diffToDataDiff(diffs));
    }

    @Test
    void mergesScalarsEnumsAliasesAndNestedObjects() {
        // Values arrive as strings and must be converted to each field type. "8080" becomes the
        // int port, "high" becomes Level.HIGH through getCode, and title lands in label by its
        // DiffElement name. proxy»host creates a ProxyImpl because Proxy is an interface with that
        // defaultImpl.
        TestConfig config = DiffMerger.mergeDiffs(new TestConfig(),
                diffs("name", "svc", "port", "8080", "level", "high", "title", "Main", "proxy»host", "h"));

        assertEquals("svc", config.getName());
        assertEquals(8080, config.getPort());
        assertEquals(Level.HIGH, config.getLevel());
        assertEquals("Main", config.getLabel());
        assertInstanceOf(ProxyImpl.class, config.getProxy());
        assertEquals("h", config.getProxy().getHost());

        // A $$deleted leaf is expected to null out the object at the path before it; the diff's
        // value here is null.
        DiffMerger.mergeDiffs(config, diffs("proxy»$$deleted", null));
        assertNull(config.getProxy());
    }

    @Test
    void strictMergeRefusesBadInput() {
        TestConfig config = new TestConfig();

        // Expected failures, in order: an unknown field, an empty path, a code no Level constant
        // has (only low and high exist), and two index positions giving the same key "a" to the
        // keyed repos list.
        assertThrows(IllegalArgumentException.class, () -> DiffMerger.mergeDiffs(config, diffs("bogus", "x")));
        assertThrows(IllegalArgumentException.class, () -> DiffMerger.mergeDiffs(config, diffs("", "x")));
        assertThrows(IllegalArgumentException.class, () -> DiffMerger.mergeDiffs(config, diffs("level", "medium")));
        assertThrows(IllegalArgumentException.class, () -> DiffMerger.mergeDiffs(config, diffs("repos»{0}»name", "a", "repos»{1}»name", "a")));
        // An Object with no setters and no GenerateDiffFunction is expected to fail with
        // IllegalStateException, a different type from the path errors above.
        assertThrows(IllegalStateException.class, () -> DiffMerger.mergeDiffs(new Object(), diffs("name", "x")));
    }

    @Test
    void mergesMapsKeyedCollectionsAndAtomicFields() {
        TestConfig config = new TestConfig();
        Repo old = new Repo("old", "o");
        config.getRepos().add(old);
        Repo added = new Repo("added", "a");
        Repo backup = new Repo("backup", "b");

        // repoMap»central creates a Repo whose name comes from the map key, and "true" becomes the
        // boolean secure. $$new stores the given object itself. repos»{0} adds an element by
        // position, while repos»old»$$deleted removes the element keyed old. The tags indices come
        // out of order, and backup, being DiffAtomic, is set whole.
        DiffMerger.mergeDiffs(config, diffs("repoMap»central»url", "c", "repoMap»central»secure", "true",
                "repoMap»added»$$new", added, "repos»{0}»name", "libs", "repos»{0}»url", "l", "repos»old»$$deleted", null,
                "tags»{1}", "b", "tags»{0}", "a", "backup", backup, "archives»a»url", "x", "archives»b»url", "y"));

        Repo central = config.getRepoMap().get("central");
        assertEquals("central", central.getName());
        assertEquals("c", central.getUrl());
        assertTrue(central.isSecure());
        assertSame(added, config.getRepoMap().get("added"));
        // Only libs remains, since old was removed and {0} added one element.
        assertEquals(1, config.getRepos().size());
        assertEquals("libs", config.getRepos().get(0).getName());
        assertEquals("l", config.getRepos().get(0).getUrl());
        // tags starts null, so the merge must create the set, and the test expects a TreeSet.
        assertEquals(new TreeSet<>(Set.of("a", "b")), config.getTags());
        assertInstanceOf(TreeSet.class, config.getTags());
        assertSame(backup, config.getBackup());
        // Order within archives is not asserted, so the elements are compared as a set of name=url
        // strings.
        assertEquals(Set.of("a=x", "b=y"), config.getArchives().stream()
                .map(repo -> repo.getName() + "=" + repo.getUrl()).collect(Collectors.toSet()));
    }

    @Test
    void resolvesReferencesAcrossPasses() {
        // primary and mirrors hold keys and come before the diff that creates central in repos.
        // The merger is expected to resolve them afterwards to the very same instance.
        TestConfig config = DiffMerger.mergeDiffs(new TestConfig(),
                diffs("primary", "central", "mirrors", List.of("central"), "repos»{0}»name", "central"));

        Repo central = config.getRepos().get(0);
        assertSame(central, config.getPrimary());
        assertEquals(List.of(central), config.getMirrors());

        // A key found in no DiffReferenceable field is expected to fail with a message beginning
        // with the text checked below.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> DiffMerger.mergeDiffs(new TestConfig(), diffs("primary", "nowhere")));
        assertTrue(e.getMessage().startsWith("Reference rules weren't found"));
    }

    @Test
    void lenientMergeDropsUnknownKeys() {
        // In lenient mode the bogus name is dropped while the remaining diffs still apply.
        TestConfig config = new DiffMerger(true).mergeDiffSelf(new TestConfig(), diffs("bogus", "x", "name", "svc"));

        assertEquals("svc", config.getName());
    }

    @Test
    void reflectionHelpers() throws Exception {
        // The setter lookup goes through the DiffElement name, so title resolves to setLabel.
        assertEquals("setLabel", DiffMerger.findSetter(TestConfig.class.getMethods(), "title").getName());
        // A wildcard such as ? extends Repo resolves to its upper bound, while List's unbounded
        // type variable is expected to throw.
        assertEquals(Repo.class, DiffMerger.findParameterType(TypeUtils.wildcardType().withUpperBounds(Repo.class).build()));
        assertThrows(IllegalStateException.class, () -> DiffMerger.findParameterType(List.class.getTypeParameters()[0]));
        // The key method is the getter of the DiffKey field; TestConfig has no such field, so its
        // lookup throws.
        assertEquals("getName", DiffMerger.findKeyMethod(Repo.class).getName());
        assertEquals("central", DiffMerger.invokeKeyMethod(Repo.class).apply(new Repo("central", "c")));
        assertThrows(IllegalStateException.class, () -> DiffMerger.findKeyMethod(TestConfig.class));
        // allFields walks superclasses: modCount is declared in AbstractList, not in ArrayList.
        assertTrue(DiffMerger.allFields(ArrayList.class).contains(java.util.AbstractList.class.getDeclaredField("modCount")));
        // An enum counts as atomic even with a null field, and a DiffAtomic field makes a Repo
        // atomic. The unannotated tags Set also counts as atomic, while the repos List does not.
        assertTrue(DiffMerger.isPrimitiveOrWrapperOrAtomic(Level.class, null));
        assertTrue(DiffMerger.isPrimitiveOrWrapperOrAtomic(Repo.class, TestConfig.class.getDeclaredField("backup")));
        assertTrue(DiffMerger.isPrimitiveOrWrapperOrAtomic(Set.class, TestConfig.class.getDeclaredField("tags")));
        assertTrue(!DiffMerger.isPrimitiveOrWrapperOrAtomic(List.class, TestConfig.class.getDeclaredField("repos")));
    }
}
