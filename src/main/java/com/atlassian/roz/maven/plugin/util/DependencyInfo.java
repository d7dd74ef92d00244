/*
 * Gathers, for one groupId:artifactId, every version it appears with and where each version is
 * used. Usages are recorded one at a time with addUsage, and two records for the same coordinates
 * are combined with merge. getVersions and getVersionUsage let a report list each version with its
 * users. isUsedWithDifferentVersions flags coordinates seen with more than one version. Instances
 * order by groupId, then artifactId.
 */
package com.atlassian.roz.maven.plugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This class helps to store dependency with its group id, artifact id and all the versions
 * in which it is used among all projects, and on which module these deps are used
 */
public class DependencyInfo implements Comparable<DependencyInfo> {
    private final String groupId;
    private final String artifactId;

    /**
     * Maps a version string to the usages recorded under it. addUsage accepts a null version as a
     * key, but addUsages skips null keys, so merge drops usages recorded under a null version.
     */
    private final Map<String, List<UsageInfo>> usages;

    public DependencyInfo(String groupId, String artifactId) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.usages = new HashMap<>();
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    /**
     * Returns the live key view of the map, so later additions show up in it.
     */
    public Set<String> getVersions() {
        return usages.keySet();
    }

    /**
     * Returns null for a version that was never recorded.
     */
    public List<UsageInfo> getVersionUsage(String version) {
        return usages.get(version);
    }

    /**
     * Builds a new instance and leaves both inputs unchanged. Lists are copied on first insert,
     * while the UsageInfo objects themselves are shared. Example: {1.0:[A]} merged with {1.0:[B],
     * 2.0:[C]} gives {1.0:[A, B], 2.0:[C]}.
     */
    public static DependencyInfo merge(DependencyInfo dep1, DependencyInfo dep2) {
        if (!dep1.getGroupId().equals(dep2.getGroupId())
                || !dep1.getArtifactId().equals(dep2.getArtifactId())) {
            throw new IllegalArgumentException("Dependencies to be merged should have same group id and artifact id, " +
                    "First one was " + dep1.getGroupId() + ":" + dep1.getArtifactId() + ", second - " +
                    dep2.getGroupId() + ":" + dep2.getArtifactId());
        }

        DependencyInfo merged = new DependencyInfo(dep1.getGroupId(), dep1.getArtifactId());
        merged.addUsages(dep1.getUsages());
        merged.addUsages(dep2.getUsages());
        return merged;
    }

    /**
     * Repeated calls with the same project are all appended; nothing is de-duplicated.
     */
    public void addUsage(String version, String projectId, boolean isDependencyManagement) {
        if (!this.usages.containsKey(version)) {
            this.usages.put(version, new ArrayList<>());
        }
        List<UsageInfo> usages = this.usages.get(version);
        usages.add(new UsageInfo(projectId, isDependencyManagement));
    }

    /**
     * A version's list is copied the first time it is seen. That way a later addAll extends this
     * object's own list and not the caller's.
     */
    public void addUsages(Map<String, List<UsageInfo>> usagesToAdd) {
        usagesToAdd.keySet().stream().filter(Objects::nonNull).forEach(version -> {
            if (!usages.containsKey(version)) {
                usages.put(version, new ArrayList<>(usagesToAdd.get(version)));
            } else {
                usages.get(version).addAll(usagesToAdd.get(version));
            }
        });
    }

    /**
     * Returns the internal mutable map, not a copy.
     */
    public Map<String, List<UsageInfo>> getUsages() {
        return usages;
    }

    /**
     * Counts distinct version keys, so the same version used by many modules still counts as one.
     */
    public boolean isUsedWithDifferentVersions() {
        return getVersions().size() > 1;
    }

    /**
     * Compares case-sensitively, unlike DependenciesComparator.
     */
    @Override
    public int compareTo(DependencyInfo other) {
        if (!getGroupId().equals(other.getGroupId())) {
            return getGroupId().compareTo(other.getGroupId());
        } else if (!getArtifactId().equals(other.getArtifactId())) {
            return getArtifactId().compareTo(other.getArtifactId());
        } else {
            return 0;
        }
    }

    /**
     * This class helps to store information about in which module given dependency is used,
     * and whether it is in depMan section of that module
     */
    public class UsageInfo {
        private final String projectId;
        private final boolean isDependencyManagement;

        /**
         * Private constructor, so instances come only from addUsage. Because the class is an
         * inner, non-static one, each instance is tied to an enclosing DependencyInfo.
         */
        private UsageInfo(String projectId, boolean isDependencyManagement) {
            this.projectId = projectId;
            this.isDependencyManagement = isDependencyManagement;
        }

        public String getProjectId() {
            return projectId;
        }

        public boolean isDependencyManagement() {
            return isDependencyManagement;
        }

        @Override
        public String toString() {
            // This text is what Reporter joins into its version lines, e.g. "core (dependency
            // management section)".
            return projectId + (isDependencyManagement ? " (dependency management section)" : "");
        }
    }
}
