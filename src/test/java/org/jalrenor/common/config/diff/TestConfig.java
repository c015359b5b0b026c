/*
 * Model the diff tests merge into, with one field for each merge case. The cases are scalars, an
 * enum named by code, a renamed field, an interface with a default implementation, a map, a keyed
 * referenceable list, a set, atomic fields and reference fields. Access goes through getters and
 * setters. repoMap has only a getter and starts empty like repos, while tags, archives and mirrors
 * start null and must be created by a merge.
 */
package org.jalrenor.common.config.diff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Annotated config model that the tests diff and merge into
 */
@GenerateDiffFunction
public class TestConfig {

    private String name;
    private int port;
    private Level level;
    /**
     * Diffs call this field title, so the title setter found is setLabel.
     */
    @DiffElement(name = "title")
    private String label;
    private Proxy proxy;
    /**
     * Only a getter exists and the map starts empty, so merged entries have to go into this same
     * instance.
     */
    private Map<String, Repo> repoMap = new HashMap<>();
    /**
     * The keys held by primary and mirrors are looked up among these elements by their DiffKey
     * name.
     */
    @DiffReferenceable
    private List<Repo> repos = new ArrayList<>();
    private Set<String> tags;
    /**
     * Atomic: a diff replaces the whole Repo, and the tests expect the given instance itself to be
     * stored.
     */
    @DiffAtomic
    private Repo backup;
    @DiffAtomic
    private List<Repo> archives;
    /**
     * In diffs this holds the key of a repos element, which a merge resolves to that element.
     */
    @DiffReference
    private Repo primary;
    @DiffReference
    private List<Repo> mirrors;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public Map<String, Repo> getRepoMap() {
        return repoMap;
    }

    public List<Repo> getRepos() {
        return repos;
    }

    public void setRepos(List<Repo> repos) {
        this.repos = repos;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public Repo getBackup() {
        return backup;
    }

    public void setBackup(Repo backup) {
        this.backup = backup;
    }

    public List<Repo> getArchives() {
        return archives;
    }

    public void setArchives(List<Repo> archives) {
        this.archives = archives;
    }

    public Repo getPrimary() {
        return primary;
    }

    public void setPrimary(Repo primary) {
        this.primary = primary;
    }

    public List<Repo> getMirrors() {
        return mirrors;
    }

    public void setMirrors(List<Repo> mirrors) {
        this.mirrors = mirrors;
    }

    /**
     * Diffs name the constants by getCode, so "high" selects HIGH and any other code matches none.
     */
    @GenerateDiffFunction(typeMethod = "getCode")
    public enum Level {
        LOW("low"), HIGH("high");

        private final String code;

        Level(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Objects a merge creates for this interface are ProxyImpl instances.
     */
    @GenerateDiffFunction(defaultImpl = ProxyImpl.class)
    public interface Proxy {
        String getHost();

        void setHost(String host);
    }

    public static class ProxyImpl implements Proxy {
        private String host;

        @Override
        public String getHost() {
            return host;
        }

        @Override
        public void setHost(String host) {
            this.host = host;
        }
    }

    @GenerateDiffFunction
    public static class Repo {
        /**
         * This field keys Repos in keyed lists and maps; getName is the key method derived from
         * it.
         */
        @DiffKey
        private String name;
        private String url;
        /**
         * As a boolean, its getter is isSecure rather than getSecure.
         */
        private boolean secure;

        /**
         * No-argument constructor, so a merge can create a Repo from a path such as
         * repoMap»central.
         */
        public Repo() {
        }

        public Repo(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public boolean isSecure() {
            return secure;
        }

        public void setSecure(boolean secure) {
            this.secure = secure;
        }
    }
}
