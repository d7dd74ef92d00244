/*
 * Pairs a dependency with its dependencyManagement entry so that checks can tell whether the
 * dependency overrides the managed version or exclusions.
 */
package com.atlassian.roz.maven.plugin.util;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Exclusion;

public class ManagedDependency {

    Dependency dependency;
    Dependency management;

    public ManagedDependency(Dependency dependency, Dependency management) {
        this.dependency = dependency;
        this.management = management;
    }

    public boolean isVersionChanged() {
        // Compares version strings exactly, so "1.0" against "1.0.0" counts as changed.
        return !dependency.getVersion().equals(management.getVersion());
    }

    public boolean isExclusionsChanged() {
        // Different list sizes mean a change. With equal sizes, containment is checked both ways
        // on "groupId:artifactId" strings, so [a:b, c:d] and [c:d, a:b] count as unchanged.
        if (management.getExclusions().size() != dependency.getExclusions().size()) {
            return true;
        } else {
            List<String> managedExclusions = exclusionsToString(management.getExclusions());
            List<String> exclusions = exclusionsToString(dependency.getExclusions());

            return !managedExclusions.containsAll(exclusions)
                    || !exclusions.containsAll(managedExclusions);
        }
    }

    private List<String> exclusionsToString(List<Exclusion> exclusions) {
        return exclusions.stream()
                .map((exclusion) -> exclusion.getGroupId() + ":" + exclusion.getArtifactId())
                .collect(Collectors.toList());
    }

    public Dependency getDependency() {
        return dependency;
    }

}
