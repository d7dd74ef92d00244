/*
 * Writes sorted dependency listings for a Maven build. On the execution-root project, the
 * dependencyManagement entries are sorted with scope ignored and written to one XML file. Then the
 * current project and each collected descendant get their declared dependencies sorted with scope
 * considered, and each list goes to its own file named after the module's artifactId. Both sorts
 * use DependenciesComparator with the project's groupId placed first, and XmlGenerator does the
 * writing.
 */
package com.atlassian.roz.maven.plugin;

import com.atlassian.roz.maven.plugin.util.DependenciesComparator;
import com.atlassian.roz.maven.plugin.util.XmlGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mojo(name = "generate-xml", defaultPhase = LifecyclePhase.TEST_COMPILE, threadSafe = true)
public class CleanXmlGeneratorMojo extends AbstractMojo {
    @Parameter(defaultValue = "${project}", readonly = true)
    private MavenProject project;
    private static final Logger log = LoggerFactory.getLogger(CleanXmlGeneratorMojo.class);
    private static final String PROPERTY_PATH = "roz.path.to.generated.files";
    private static final String DEFAULT_PATH = "./";
    private static final String DEPENDENCY_MANAGEMENT_FILENAME = "dependency_management_section.xml";
    /**
     * Read once when the class loads, so later changes to the system property have no effect. It
     * is joined to file names with plain concatenation, so it must end with a separator: the
     * default "./" gives "./dependency_management_section.xml".
     */
    private static final String path = System.getProperty(PROPERTY_PATH, DEFAULT_PATH);

    @Override
    public void execute() throws MojoExecutionException {
        // Only the root project writes the managed-dependencies file, so a multi-module build
        // produces it once rather than once per module.
        if (project.isExecutionRoot()) {
            boolean isIgnoreScope = true;
            List<Dependency> managedDependencies = getSortedManagedDependencies(isIgnoreScope) ;
            XmlGenerator.generateDependenciesXml(path + DEPENDENCY_MANAGEMENT_FILENAME, managedDependencies, isIgnoreScope);
        }

        // Keys are artifactIds, so a module with artifactId "core" is written to path +
        // "core.txt".
        boolean isIgnoreScope = false;
        Map<String, List<Dependency>> dependenciesByModule = getSortedDependenciesByModule(isIgnoreScope);
        for (String module : dependenciesByModule.keySet()) {
            XmlGenerator.generateDependenciesXml(path + module + ".txt",
                    dependenciesByModule.get(module),
                    isIgnoreScope);
        }
    }

    /**
     * Sorts a copy, leaving the list held by the project model as it is.
     */
    private List<Dependency> getSortedManagedDependencies(boolean isIgnoreScope) {
        List<Dependency> managedDependencies = new ArrayList<>(project.getDependencyManagement().getDependencies());
        managedDependencies.sort(((dependency1, dependency2) ->
                new DependenciesComparator(project.getGroupId(), isIgnoreScope).compare(dependency1, dependency2)));
        return managedDependencies;
    }

    /**
     * Each module's list is sorted in place. This leaves the project model alone because
     * getDependenciesByModule hands back copies.
     */
    private Map<String, List<Dependency>> getSortedDependenciesByModule(boolean isIgnoreScope) {
        Map<String, List<Dependency>> dependenciesByModule = getDependenciesByModule(project);
        for (String module : dependenciesByModule.keySet()) {
            List<Dependency> dependencies = dependenciesByModule.get(module);
            // A new comparator is built for every comparison. It holds only the groupId and the
            // flag, so each one orders the same way.
            dependencies.sort(((dependency1, dependency2) ->
                    new DependenciesComparator(project.getGroupId(), isIgnoreScope).compare(dependency1, dependency2)));
        }
        return dependenciesByModule;
    }

    /**
     * Recurses through collected projects and keys each list by artifactId. With putAll, a later
     * module that has the same artifactId replaces the earlier entry. The map is a HashMap, so
     * files are written in no set order.
     */
    private Map<String, List<Dependency>> getDependenciesByModule(MavenProject project) {
        Map<String, List<Dependency>> dependenciesByModule = new HashMap<>();
        dependenciesByModule.put(project.getArtifactId(), new ArrayList<>(project.getDependencies()));

        for (MavenProject childProject : project.getCollectedProjects()) {
            dependenciesByModule.putAll(getDependenciesByModule(childProject));
        }

        return dependenciesByModule;
    }
}
