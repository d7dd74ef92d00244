/*
 * Checks the order that DependenciesComparator gives when "com.own" is the own group, both with
 * scopes taken into account and with them ignored.
 */
package com.atlassian.roz.maven.plugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.maven.model.Dependency;
import org.junit.jupiter.api.Test;

class DependenciesComparatorTest {

    /**
     * Builds a dependency with no version. It is package-visible and static because ReporterTest
     * reuses it.
     */
    static Dependency dependency(String groupId, String artifactId, String scope) {
        Dependency dependency = new Dependency();
        dependency.setGroupId(groupId);
        dependency.setArtifactId(artifactId);
        dependency.setScope(scope);
        return dependency;
    }

    /**
     * Sorts with the comparator and reduces each dependency to "group:artifact", so the expected
     * order reads as plain strings. Scope is dropped from the output.
     */
    private static List<String> sorted(boolean ignoreScopes, Dependency... dependencies) {
        return Arrays.stream(dependencies)
                .sorted(new DependenciesComparator("com.own", ignoreScopes))
                .map(d -> d.getGroupId() + ":" + d.getArtifactId())
                .collect(Collectors.toList());
    }

    @Test
    void ordersByScopeThenOwnGroupThenGroupAndArtifactIgnoringCase() {
        Dependency testScoped = dependency("a.group", "x", "test");
        Dependency foreign = dependency("B.group", "y", "compile");
        Dependency foreignLower = dependency("a.group", "Z", "compile");
        Dependency foreignLowerFirst = dependency("a.group", "b", "compile");
        Dependency own = dependency("com.own", "w", "compile");

        // With scopes counted, the test-scoped a.group:x comes last, although by name it would
        // fall among the a.group entries. "b" before "Z", and "a.group" before "B.group", hold
        // only if case is ignored.
        assertEquals(Arrays.asList("com.own:w", "a.group:b", "a.group:Z", "B.group:y", "a.group:x"),
                sorted(false, testScoped, foreign, foreignLower, foreignLowerFirst, own));
        // With scopes ignored, x sorts between b and Z by name alone. The own group still comes
        // first.
        assertEquals(Arrays.asList("com.own:w", "a.group:b", "a.group:x", "a.group:Z", "B.group:y"),
                sorted(true, testScoped, foreign, foreignLower, foreignLowerFirst, own));
    }
}
