/*
 * Orders Maven dependencies for listing. When scopes are not ignored, scope decides first; then
 * groupId decides, with the project's own groupId ahead of all others and the rest compared
 * case-insensitively. Within one group, artifactIds are compared case-insensitively.
 */
package com.atlassian.roz.maven.plugin.util;

import java.util.Comparator;
import java.util.Objects;

import org.apache.maven.model.Dependency;

public class DependenciesComparator implements Comparator<Dependency> {
    private final String projectGroupId;
    private final boolean ignoreScopes;

    public DependenciesComparator(String projectGroupId, boolean ignoreScopes) {
        this.projectGroupId = projectGroupId;
        this.ignoreScopes = ignoreScopes;
    }

    @Override
    public int compare(Dependency dep1, Dependency dep2) {
        if (dep1 == null || dep2 == null) {
            throw new IllegalArgumentException("There's a null-dependency in a dependency comparison method, why???");
        }

        // Dependencies that are equal by Dependency.equals return 0 at once, before any field is
        // read.
        if (Objects.equals(dep1, dep2)) return 0;

        if (!ignoreScopes) {
            int scopeComparison = compareScopes(dep1.getScope(), dep2.getScope());
            if (scopeComparison != 0) return scopeComparison;
        }

        String dep1GroupId = dep1.getGroupId();
        String dep2GroupId = dep2.getGroupId();

        if (Objects.equals(dep1GroupId, dep2GroupId)) {
            return Objects.compare(dep1.getArtifactId(), dep2.getArtifactId(), String::compareToIgnoreCase);
        }

        return compareGroupIds(dep1GroupId, dep2GroupId, projectGroupId);
    }

    /**
     * Reached only when the two groups differ, so at most one of them can be the own group. With
     * own group "com.acme", "com.acme" against "org.x" gives -1, and "org.x" against "com.acme"
     * gives 1.
     */
    private int compareGroupIds(String group1, String group2, String ownGroup) {
        if (ownGroup.equals(group1)) {
            return -1;
        } else if (ownGroup.equals(group2)) {
            return 1;
        } else {
            return group1.compareToIgnoreCase(group2);
        }
    }

    /**
     * Equal scopes, including both null, give 0. Otherwise the order follows the natural ordering
     * of the values Scope.getScopeByName returns.
     */
    private int compareScopes(String scope1, String scope2) {
        if (Objects.equals(scope1, scope2)) return 0;
        return Scope.getScopeByName(scope1).compareTo(Scope.getScopeByName(scope2));
    }
}
