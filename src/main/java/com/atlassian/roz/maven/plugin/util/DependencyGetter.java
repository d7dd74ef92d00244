/*
 * Static filters that drop Maven dependencies or resolved artifacts matching any exclusion on
 * exact groupId and artifactId. Version, type, classifier and scope play no part. There are three
 * variants, for project dependencies, dependencyManagement entries and artifacts, and each returns
 * a new collection without touching its input.
 */
package com.atlassian.roz.maven.plugin.util;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.DependencyManagement;
import org.apache.maven.model.Exclusion;
import org.apache.maven.project.MavenProject;

public class DependencyGetter {

    /**
     * Get all project dependencies ignoring the version
     * @param project to check for dependencies
     * @return List of Dependency objects 
     */
    public static List<Dependency> getDependenciesFromProject(MavenProject project, List<Exclusion> exclusions) {
        // Each dependency is checked against every exclusion, so the cost grows as dependencies ×
        // exclusions. An empty exclusion list keeps everything. Values such as "*" are matched
        // literally, not as wildcards.
        return project.getDependencies()
                .stream()
                .filter(dependency -> exclusions.stream().noneMatch(exclusion ->
                        (exclusion.getArtifactId().equals(dependency.getArtifactId()) && exclusion.getGroupId().equals(dependency.getGroupId()))))
                .collect(Collectors.toList());
    }

    /**
     * Get all ignoring the version
     * @param depMgmt managed dependencies
     * @return List of Dependency object
     */
    public static List<Dependency> getDependenciesFromDepMgmt(DependencyManagement depMgmt, List<Exclusion> exclusions) {
        // Uses the same exact-coordinate filter as getDependenciesFromProject, applied to the
        // managed entries.
        return depMgmt.getDependencies().stream()
                .filter(dependency -> exclusions.stream().noneMatch(exclusion ->
                        (exclusion.getArtifactId().equals(dependency.getArtifactId()) && exclusion.getGroupId().equals(dependency.getGroupId()))))
                .collect(Collectors.toList());
    }

    /**
     * Collects into a Set, so the input order is lost and artifacts that are equal by
     * Artifact.equals collapse into one.
     */
    public static Set<Artifact> getDependenciesFromArtifacts(Collection<Artifact> artifacts, List<Exclusion> exclusions) {
        return artifacts.stream()
                .filter(artifact -> exclusions.stream().noneMatch(exclusion ->
                        (exclusion.getArtifactId().equals(artifact.getArtifactId()) && exclusion.getGroupId().equals(artifact.getGroupId()))))
                .collect(Collectors.toSet());
    }
}
