/*
 * Checks that Reporter writes the list of dependencies the platform could manage for a module into
 * a given file.
 */
package com.atlassian.roz.maven.plugin.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReporterTest {

    @Test
    void reportsDependenciesManageableByPlatformIntoAFile(@TempDir Path dir) throws IOException {
        Path report = dir.resolve("report.txt");

        // Scopes are null, and versions are unset by the helper.
        Reporter.reportDependenciesManageableByPlatform("mod-a", Arrays.asList(
                DependenciesComparatorTest.dependency("g", "first", null),
                DependenciesComparatorTest.dependency("g", "second", null)), report);

        // Reads the report with the platform default charset.
        String text = new String(Files.readAllBytes(report));
        // The module name must stand on its own line.
        assertTrue(text.contains("\nmod-a\n"), text);
        // Only the start of each entry is matched, because more fields follow. The report text is
        // passed as the failure message so a mismatch shows the whole file.
        assertTrue(text.contains("2 dependencies can be managed by the platform:\n\tDependency {groupId=g, artifactId=first"), text);
        assertTrue(text.contains("\n\tDependency {groupId=g, artifactId=second"), text);
        assertTrue(text.contains("Import the platform's dependencyManagement"), text);
    }
}
