/*
 * Checks when ManagedDependency reports that two definitions of the same artifact differ, in
 * version and in exclusions.
 */
package com.atlassian.roz.maven.plugin.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Exclusion;
import org.junit.jupiter.api.Test;

class ManagedDependencyTest {

    /**
     * Every dependency built here is g:a with exclusions in group x, so only the version and the
     * excluded artifact ids vary between cases.
     */
    private static Dependency dependency(String version, String... excludedArtifacts) {
        Dependency dependency = new Dependency();
        dependency.setGroupId("g");
        dependency.setArtifactId("a");
        dependency.setVersion(version);
        for (String artifactId : excludedArtifacts) {
            Exclusion exclusion = new Exclusion();
            exclusion.setGroupId("x");
            exclusion.setArtifactId(artifactId);
            dependency.addExclusion(exclusion);
        }
        return dependency;
    }

    @Test
    void detectsARedefinedVersion() {
        // Only the version differs here, and the exclusion lists are empty on both sides.
        assertTrue(new ManagedDependency(dependency("2.0"), dependency("1.0")).isVersionChanged());
        assertFalse(new ManagedDependency(dependency("1.0"), dependency("1.0")).isVersionChanged());
    }

    @Test
    void detectsRedefinedExclusionsWhateverTheirOrder() {
        // The same exclusions in swapped order are not a change, so the comparison treats them as
        // a set.
        assertFalse(new ManagedDependency(dependency("1.0", "p", "q"), dependency("1.0", "q", "p")).isExclusionsChanged());
        assertTrue(new ManagedDependency(dependency("1.0", "p"), dependency("1.0", "q")).isExclusionsChanged());
        // Removing every exclusion counts as a change, just as replacing one does.
        assertTrue(new ManagedDependency(dependency("1.0", "p"), dependency("1.0")).isExclusionsChanged());
    }
}
