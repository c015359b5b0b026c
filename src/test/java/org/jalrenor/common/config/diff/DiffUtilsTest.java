/*
 * Exercises DiffUtils, which turns objects, maps and keyed collections into DiffResults through a
 * DiffFunctions registry. Nested names are joined with » and end in $$new or $$deleted for added
 * or removed entries. Grouped changes are forwarded to Guava EventBuses keyed by path prefix, and
 * names are converted between fields, getters and setters. The constructor registers a single Repo
 * function comparing url and secure, which every diff test here depends on.
 */
package org.jalrenor.common.config.diff;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.common.config.diff.TestConfig.Repo;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiffUtilsTest {

    private final DiffFunctions diffFunctions = new DiffFunctions();

    DiffUtilsTest() {
        // Repo's name is left out of this function, so names in the paths below come from map keys
        // or the key function, never from a field diff.
        diffFunctions.register(Repo.class, (lhs, rhs) -> new DiffBuilder<>(lhs, rhs, ToStringStyle.DEFAULT_STYLE)
                .append("url", lhs.getUrl(), rhs.getUrl())
                .append("secure", lhs.isSecure(), rhs.isSecure())
                .build());
    }

    private static List<String> names(DiffResult<?> result) {
        // Sorting makes the assertions independent of the iteration order of Map.of and its
        // values, which is unspecified.
        return result.getDiffs().stream().map(Diff::getFieldName).sorted().collect(Collectors.toList());
    }

    @Test
    void diffsThroughRegisteredFunction() {
        Repo lhs = new Repo("central", "a");
        Repo rhs = new Repo("central", "b");

        // Only url differs: secure is false on both sides and name is not compared.
        assertEquals(List.of("url"), names(DiffUtils.diffInternalClass(diffFunctions, Repo.class, lhs, rhs)));
        assertEquals(List.of("url"), names(DiffUtils.diffCasted(diffFunctions, Repo.class, Pair.of(lhs, rhs))));
        // A null side means the whole element was added or removed, reported as one marker diff
        // instead of per-field diffs.
        assertEquals(List.of(DiffUtils.NEW_MARKER), names(DiffUtils.diffInternalClass(diffFunctions, Repo.class, null, rhs)));
        assertEquals(List.of(DiffUtils.DELETED_MARKER), names(DiffUtils.diffCasted(diffFunctions, Repo.class, Pair.of(lhs, null))));
        // A right side that is not a Repo is expected to be refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> DiffUtils.diffCasted(diffFunctions, Repo.class, Pair.of(lhs, "b")));
    }

    @Test
    void diffsMapsAndCollectionsUnderPaths() {
        Map<String, Repo> lhs = Map.of("central", new Repo("central", "a"), "old", new Repo("old", "o"));
        Map<String, Repo> rhs = Map.of("central", new Repo("central", "b"), "new", new Repo("new", "n"));

        // A key on both sides yields its nested diffs as key»field. A key only on the right yields
        // key»$$new, and a key only on the left yields key»$$deleted.
        assertEquals(List.of("central»url", "new»$$new", "old»$$deleted"), names(DiffUtils.diffMap(diffFunctions, Repo.class, lhs, rhs)));
        // A null left map is expected to act as empty, so every right entry is reported as new.
        assertEquals(List.of("central»$$new"), names(DiffUtils.diffMap(diffFunctions, Repo.class, null, Map.of("central", new Repo()))));
        // String has no registered function here, so differing String values are reported as a
        // leaf under the bare key.
        assertEquals(List.of("k"), names(DiffUtils.diffMap(diffFunctions, String.class, Map.of("k", "a"), Map.of("k", "b"))));

        // Keying elements by Repo::getName gives the same paths as the map; appendDiffResult then
        // prefixes each with repos».
        DiffResult<?> collection = DiffUtils.diffCollection(diffFunctions, Repo.class, Repo::getName, lhs.values(), rhs.values());
        DiffBuilder<String> parent = new DiffBuilder<>("a", "b", ToStringStyle.DEFAULT_STYLE);
        assertEquals(List.of("repos»central»url", "repos»new»$$new", "repos»old»$$deleted"),
                names(DiffUtils.appendDiffResult(parent, "repos", collection).build()));
    }

    @Test
    void notifiesBusesAtAndAbovePaths() {
        List<Object> atRepos = new ArrayList<>();
        List<Object> atCentral = new ArrayList<>();
        EventBus repos = new EventBus();
        repos.register(new Object() {
            @Subscribe
            public void changed(List<?> diffs) {
                atRepos.add(diffs);
            }
        });
        EventBus central = new EventBus();
        central.register(new Object() {
            @Subscribe
            public void changed(List<?> diffs) {
                atCentral.add(diffs);
            }
        });
        // Guava's EventBus delivers on the posting thread, so the lists are filled before the
        // asserts. The repos bus expects both repos» changes in one two-element event, and the
        // central bus gets only its own change. name matches no bus, and the other bus receives
        // nothing.
        DiffResult<String> changes = new DiffBuilder<>("a", "b", ToStringStyle.DEFAULT_STYLE)
                .append("repos»central»url", "a", "b")
                .append("repos»libs»url", "a", "b")
                .append("name", "a", "b")
                .build();

        DiffUtils.notifyHierarchicalEventBusIfPresent(Map.of("repos", repos, "repos»central", central, "other", new EventBus()),
                changes, List::copyOf);

        assertEquals(1, atRepos.size());
        assertEquals(2, ((List<?>) atRepos.get(0)).size());
        assertEquals(1, atCentral.size());
        // diffForField files a change under every prefix of its path, so a»b»c is listed under a,
        // a»b and a»b»c.
        assertEquals(Set.of("a", "a»b", "a»b»c"), DiffUtils.diffForField(List.of("a»b»c"), path -> path).keySet());
    }

    @Test
    void namingAndReflectionHelpers() throws Exception {
        // A get or is prefix is dropped, along with the dot, and the following letters are
        // capitalised then lower-cased at the start: getRepo.name gives repoName.
        assertEquals("repoName", DiffUtils.toFieldName("getRepo.name"));
        assertEquals("secure", DiffUtils.toFieldName("isSecure"));
        // The boolean flag picks the is prefix; otherwise get is used.
        assertEquals("isSecure", DiffUtils.toMethodName("secure", true));
        assertEquals("getUrl", DiffUtils.toMethodName("url", false));
        assertEquals("isSecure", DiffUtils.fieldToMethod(Repo.class.getDeclaredField("secure")).getName());
        assertEquals("url", DiffUtils.methodToField(Repo.class.getMethod("getUrl")).getName());
        // hashCode backs no field, so mapping it to one is expected to throw.
        assertThrows(IllegalStateException.class, () -> DiffUtils.methodToField(Repo.class.getMethod("hashCode")));
        assertTrue(DiffUtils.isBoolean(Repo.class.getDeclaredField("secure")));
        assertFalse(DiffUtils.isBoolean(Repo.class.getDeclaredField("url")));
        // isLeafChanged compares the last » segment of the path with the given field name.
        assertTrue(DiffUtils.isLeafChanged("repos»central»url", "url"));
        assertFalse(DiffUtils.isLeafChanged("repos»central»url", "name"));
    }
}
