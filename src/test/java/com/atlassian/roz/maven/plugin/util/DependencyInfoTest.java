/*
 * Checks that DependencyInfo.merge joins the usages of two records for the same groupId and
 * artifactId, version by version, into a new record and leaves both inputs untouched. It also
 * checks that merge rejects records for different artifacts.
 */
package com.atlassian.roz.maven.plugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DependencyInfoTest {

    /**
     * Renders the usages of one version as strings so assertions compare text. A usage added with
     * the flag set to true renders with the "(dependency management section)" suffix.
     */
    private static List<String> usages(DependencyInfo info, String version) {
        return info.getVersionUsage(version).stream()
                .map(DependencyInfo.UsageInfo::toString)
                .collect(Collectors.toList());
    }

    @Test
    void mergeCombinesUsagesOfTheSameVersionAndLeavesInputsUnchanged() {
        DependencyInfo first = new DependencyInfo("g", "a");
        first.addUsage("1.0", "root", true);
        DependencyInfo second = new DependencyInfo("g", "a");
        second.addUsage("1.0", "mod-a", false);
        second.addUsage("2.0", "mod-b", false);

        DependencyInfo merged = DependencyInfo.merge(first, second);

        // Usages of a shared version keep the order of the arguments: first's entries come before
        // second's.
        assertEquals(Arrays.asList("root (dependency management section)", "mod-a"), usages(merged, "1.0"));
        assertEquals(Arrays.asList("mod-b"), usages(merged, "2.0"));
        // Two versions in the merged record count as different versions, while first alone has
        // one.
        assertTrue(merged.isUsedWithDifferentVersions());
        // The inputs still hold only their own usages, so merge must build fresh lists rather than
        // append to theirs.
        assertEquals(Arrays.asList("root (dependency management section)"), usages(first, "1.0"));
        assertFalse(first.isUsedWithDifferentVersions());
        assertEquals(Arrays.asList("mod-a"), usages(second, "1.0"));
    }

    @Test
    void mergeRejectsDifferentArtifacts() {
        // A differing artifactId and a differing groupId must each throw on their own.
        assertThrows(IllegalArgumentException.class,
                () -> DependencyInfo.merge(new DependencyInfo("g", "a"), new DependencyInfo("g", "b")));
        assertThrows(IllegalArgumentException.class,
                () -> DependencyInfo.merge(new DependencyInfo("g", "a"), new DependencyInfo("h", "a")));
    }
}
