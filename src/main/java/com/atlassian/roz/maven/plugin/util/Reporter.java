/*
 * Formats dependency-check findings and writes them out. Each report method either writes a
 * one-line metric (a count formatted from the metric bundle) or builds a message from the
 * reporting bundle's "warn." and "explain." entries around a list of dependencies. Metrics go to a
 * file; messages go to the log or are appended to a file. Both writers are static synchronized, so
 * they share the class lock and one message's pieces are not interleaved with another's. Text
 * comes entirely from resource bundles, so a missing key fails with MissingResourceException.
 */
package com.atlassian.roz.maven.plugin.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.model.Dependency;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Reporter {

    private static final Logger log = LoggerFactory.getLogger(Reporter.class);

    /**
     * Loaded during class initialization; a missing bundle makes the class unusable.
     */
    private static final ResourceBundle reportsBundle = ResourceBundle.getBundle("reporting");
    private static final ResourceBundle metricsBundle = ResourceBundle.getBundle("metric");
    private static final ResourceBundle artBundle = ResourceBundle.getBundle("roz_ascii_art");

    /**
     * Separators also come from the bundle, so their exact text is defined there and not here.
     */
    private static final String DELIMITER = reportsBundle.getString("log.delimiter");
    private static final String TAB = reportsBundle.getString("log.tab");
    /**
     * Keys are built by concatenation: WARN_PREFIX + DIFFERENT_VERSIONS + DEPENDENCY_SUFFIX gives
     * "warn.dependency.with.different.versions.dependency".
     */
    private static final String WARN_PREFIX = "warn.";
    private static final String EXPLAIN_PREFIX = "explain.";

    private static final String DIFFERENT_VERSIONS = "dependency.with.different.versions";

    private static final String SEVERAL_MANAGEMENT_SECTIONS = "dependency.management.not.unique";
    private static final String DM_NO_VERSIONS = "no.versions.in.dependency.management";
    private static final String DM_SCOPES = "scopes.in.dependency.management";
    private static final String UNMANAGED = "unmanaged.dependencies";
    private static final String VERSIONS = "versions.in.dependencies";
    private static final String EXCLUSIONS = "exclusions.in.dependencies";
    private static final String USED_UNDECLARED = "used.undeclared.dependencies";
    private static final String UNUSED_DECLARED = "unused.declared.dependencies";
    private static final String POM_DEPENDENCIES = "dependencies.in.pom";

    private static final String PLATFORM_MANAGEABLE = "dependencies.manageable.by.platform";

    private static final String ROZ_WATCHING = "roz.watching";

    private static final String DEPENDENCY_SUFFIX = ".dependency";
    private static final String VERSION_SUFFIX = ".version";
    private static final String DEFAULT_METRICS_FILE = "dependency_validation_metrics.txt";

    // collection to keep track which projects already had been greeted
    private static final List<String> alreadyPrintedAscii = Collections.synchronizedList(new ArrayList<>());

    /**
     * The metric counts conflicting dependencies, not versions. The message gives one header line
     * per dependency, then one tab-indented line per version listing its users joined with ", ".
     */
    public static void reportDependencyWithDifferentVersions(String module, List<DependencyInfo> dependencyInfo,
                                                             Path outputFilePath, boolean isMetrics) {
        if (isMetrics) {
            writeMetric(DIFFERENT_VERSIONS, module, dependencyInfo.size(), outputFilePath);
        } else {
            String warning_dependency = reportsBundle.getString(WARN_PREFIX + DIFFERENT_VERSIONS + DEPENDENCY_SUFFIX);
            String warning_version = reportsBundle.getString(WARN_PREFIX + DIFFERENT_VERSIONS + VERSION_SUFFIX);
            String explanation = reportsBundle.getString(EXPLAIN_PREFIX + DIFFERENT_VERSIONS);

            StringBuilder messageBuilder = new StringBuilder();

            dependencyInfo.forEach(dependency -> {
                messageBuilder.append(String.format(warning_dependency, dependency.getGroupId(), dependency.getArtifactId()));
                // Versions come from a HashMap key set, so their order within a dependency is not
                // fixed.
                dependency.getVersions().forEach(version ->
                        messageBuilder.append(TAB).append(String.format(warning_version,
                                version, dependency.getVersionUsage(version).stream()
                                        .map(DependencyInfo.UsageInfo::toString)
                                        .collect(Collectors.joining(", ")))));
            });

            messageBuilder.append(explanation);
            messageBuilder.append(DELIMITER);
            writeMessage(module, messageBuilder.toString(), outputFilePath);
        }
    }

    /**
     * Message-only; there is no metrics variant.
     */
    public static void reportDependencyManagementNonuniqueness(String module, Path outputFilePath) {
        String warning = reportsBundle.getString(WARN_PREFIX + SEVERAL_MANAGEMENT_SECTIONS);
        String explanation = reportsBundle.getString(EXPLAIN_PREFIX + SEVERAL_MANAGEMENT_SECTIONS);
        String message = String.format(warning, module) + explanation + DELIMITER;
        writeMessage(module, message, outputFilePath);
    }

    public static void reportDependencyManagementWithoutVersion(String module, List<Dependency> dependencies,
                                                                Path outputFilePath) {
        report(DM_NO_VERSIONS, dependencies, module, outputFilePath);
    }

    public static void reportVersionsInModule(String module, List<Dependency> dependencies, Path outputFilePath, boolean isMetrics) {
        if (isMetrics) {
            writeMetric(VERSIONS, module, dependencies.size(), outputFilePath);
        } else {
            report(VERSIONS, dependencies, module, outputFilePath);
        }
    }

    public static void reportExclusionsInModule(String module, List<Dependency> dependencies, Path outputFilePath, boolean isMetrics) {
        if (isMetrics) {
            writeMetric(EXCLUSIONS, module, dependencies.size(), outputFilePath);
        } else {
            report(EXCLUSIONS, dependencies, module, outputFilePath);
        }
    }

    public static void reportScopesInModule(String module, List<Dependency> dependencies, Path outputFilePath, boolean isMetrics) {
        if (isMetrics) {
            writeMetric(DM_SCOPES, module, dependencies.size(), outputFilePath);
        } else {
            report(DM_SCOPES, dependencies, module, outputFilePath);
        }
    }

    public static void reportUnmanagedInModule(String module, List<Dependency> dependencies, Path outputFilePath, boolean isMetrics) {
        if (isMetrics) {
            writeMetric(UNMANAGED, module, dependencies.size(), outputFilePath);
        } else {
            report(UNMANAGED, dependencies, module, outputFilePath);
        }
    }

    /**
     * Gives the common message shape: warning, tab-indented dependency list, explanation,
     * delimiter. The warning is used as is, without String.format arguments.
     */
    private static void report(String key, List<Dependency> dependencies, String module, Path outputFilePath) {
        String warning = reportsBundle.getString(WARN_PREFIX + key);
        String explanation = reportsBundle.getString(EXPLAIN_PREFIX + key);
        StringBuilder messageBuilder = new StringBuilder(warning);
        messageBuilder.append(formDependenciesList(dependencies));
        messageBuilder.append(explanation);
        messageBuilder.append(DELIMITER);
        writeMessage(module, messageBuilder.toString(), outputFilePath);
    }

    /**
     * Unlike report, this formats the warning with the module name and ends with an XML snippet
     * instead of DELIMITER.
     */
    public static void reportUsedUndeclaredDependenciesInModule(Set<Artifact> undeclaredArtifacts,
                                                                String module, Path outputFilePath, boolean isMetrics) {
        if (isMetrics) {
            writeMetric(USED_UNDECLARED, module, undeclaredArtifacts.size(), outputFilePath);
        } else {
            // Artifacts are turned into Dependency objects so the list and the XML snippet can
            // share one input. They come from a Set, so their order is not fixed.
            List<Dependency> undeclaredDependencies = undeclaredArtifacts.stream()
                    .map(Reporter::createDependency).collect(Collectors.toList());
            String warning = reportsBundle.getString(WARN_PREFIX + USED_UNDECLARED);
            String explanation = reportsBundle.getString(EXPLAIN_PREFIX + USED_UNDECLARED);
            StringBuilder messageBuilder = new StringBuilder(String.format(warning, module));
            messageBuilder.append(formDependenciesList(undeclaredDependencies));
            messageBuilder.append(explanation);
            messageBuilder.append(generateDependenciesXml(undeclaredDependencies));
            writeMessage(module, messageBuilder.toString(), outputFilePath);
        }
    }

    public static void reportUnusedDeclaredDependenciesInModule(Set<Artifact> unusedArtifacts,
                                                                String module, Path outputFilePath, boolean isMetrics) {
        if (isMetrics) {
            writeMetric(UNUSED_DECLARED, module, unusedArtifacts.size(), outputFilePath);
        } else {
            List<Dependency> unusedDependencies = unusedArtifacts.stream()
                    .map(Reporter::createDependency).collect(Collectors.toList());
            report(UNUSED_DECLARED, unusedDependencies, module, outputFilePath);
        }
    }

    public static void reportDependenciesDefinedInPomModule(String module, Path outputFilePath) {
        String warning = reportsBundle.getString(WARN_PREFIX + POM_DEPENDENCIES);
        String explanation = reportsBundle.getString(EXPLAIN_PREFIX + POM_DEPENDENCIES);
        // The module name is concatenated between warning and explanation rather than formatted
        // in.
        String message = warning + module + explanation + DELIMITER;
        writeMessage(module, message, outputFilePath);
    }

    public static void reportDependenciesManageableByPlatform(String module, List<Dependency> manageables, Path outputFilePath) {
        String warning = reportsBundle.getString(WARN_PREFIX + PLATFORM_MANAGEABLE);
        String explanation = reportsBundle.getString(EXPLAIN_PREFIX + PLATFORM_MANAGEABLE);
        // The warning is formatted with the number of manageable dependencies, not the module.
        StringBuilder messageBuilder = new StringBuilder(String.format(warning, manageables.size()));
        messageBuilder.append(formDependenciesList(manageables));
        messageBuilder.append(explanation);
        messageBuilder.append(DELIMITER);
        writeMessage(module, messageBuilder.toString(), outputFilePath);
    }

    /**
     * A null path falls back to DEFAULT_METRICS_FILE, resolved against the working directory. The
     * line comes from the metric bundle entry for the key, formatted with the module name and
     * count, e.g. "versions.in.dependencies" with "core" and 3.
     */
    private static synchronized void writeMetric(String key, String module, int value, Path metricsFile) {
        Path output = metricsFile;

        if (null == output) {
            log.debug("No output file was set, reporting into default file");
            output = Paths.get(DEFAULT_METRICS_FILE);
        }

        String metric = String.format(metricsBundle.getString(key), module, value);
        writeToFile(output, metric);
    }

    /**
     * A null path sends the message to the log. Otherwise four appends follow: delimiter, newline
     * plus module, delimiter, newline plus message. The class lock keeps these four together
     * against other writers.
     */
    private static synchronized void writeMessage(String module, String message, Path outputFilePath) {
        if (null == outputFilePath) {
            log.debug("No output file was set, reporting into terminal");
            writeToLog(module, message);
        } else {
            log.debug("Output was set to file: {}", outputFilePath);

            writeToFile(outputFilePath, Reporter.DELIMITER);
            writeToFile(outputFilePath, "\n" + module);
            writeToFile(outputFilePath, Reporter.DELIMITER);
            writeToFile(outputFilePath, "\n" + message);
        }
    }

    /**
     * Builds a POM snippet for the used-undeclared report. Version and scope are written inside
     * XML comments so that copying the snippet does not override managed settings.
     */
    private static String generateDependenciesXml(List<Dependency> undeclaredUsedArtifacts) {
        StringBuilder xmlDependencyExample = new StringBuilder("Example to include in your POM (please make sure to not overwrite <dependencyManagement> settings):\n");

        for (Dependency dependency : undeclaredUsedArtifacts) {
            xmlDependencyExample.append("    <dependency>\n")
                    .append("        <groupId>").append(dependency.getGroupId()).append("</groupId>\n")
                    .append("        <artifactId>").append(dependency.getArtifactId()).append("</artifactId>\n")
                    .append("        <!--<version>").append(dependency.getVersion()).append("</version>-->\n");
            // A non-jar type such as "test-jar" adds a <type> element; jar, the usual default, is
            // left out.
            if (!"jar".equals(dependency.getType())) {
                xmlDependencyExample.append("        <type>")
                        .append(dependency.getType()).append("</type>\n");
            }
            // Any scope other than compile is shown, commented out.
            if (!"compile".equals(dependency.getScope())) {
                xmlDependencyExample.append("        <!--<scope>").append(dependency.getScope()).append("</scope>-->\n");
            }

            if (null != dependency.getClassifier()) {
                xmlDependencyExample.append("        <classifier>").append(dependency.getClassifier())
                        .append("</classifier>\n");
            }
            xmlDependencyExample.append("    </dependency>\n");
        }

        return xmlDependencyExample.toString();
    }

    /**
     * Copies only the coordinate fields plus scope and type; the rest of the new Dependency keeps
     * its defaults.
     */
    private static Dependency createDependency(Artifact artifact) {
        Dependency d = new Dependency();
        d.setArtifactId(artifact.getArtifactId());
        d.setGroupId(artifact.getGroupId());
        d.setClassifier(artifact.getClassifier());
        d.setScope(artifact.getScope());
        d.setType(artifact.getType());
        d.setVersion(artifact.getVersion());
        return d;
    }

    /**
     * Relies on Dependency.toString for each line. Lines are joined with "\n" and no trailing
     * newline, so the explanation text follows the last entry directly.
     */
    private static String formDependenciesList(List<Dependency> dependencies) {
        return dependencies.stream()
                .map(d -> TAB + d.toString())
                .collect(Collectors.joining("\n"));
    }

    /**
     * The banner is printed once per module for the whole JVM; later messages for that module are
     * logged alone. Findings are logged at error level.
     */
    private static void writeToLog(String module, String message) {
        if (!alreadyPrintedAscii.contains(module)) {
            alreadyPrintedAscii.add(module);
            log.warn(artBundle.getString(ROZ_WATCHING));
            log.info(DELIMITER);
        }
        log.error(message);
    }

    /**
     * APPEND with CREATE makes the file if it is missing and never truncates it, so repeated runs
     * add to earlier output. Text is encoded with the platform default charset. An IOException is
     * printed and swallowed, so reporting carries on.
     */
    private static void writeToFile(Path filePath, String message) {
        try {
            Files.write(filePath, message.getBytes(), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
