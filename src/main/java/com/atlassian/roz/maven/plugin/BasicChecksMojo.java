package com.atlassian.roz.maven.plugin;

import com.atlassian.roz.maven.plugin.util.DependencyGetter;
import com.atlassian.roz.maven.plugin.util.DependencyInfo;
import com.atlassian.roz.maven.plugin.util.FilesUtil;
import com.atlassian.roz.maven.plugin.util.ManagedDependency;
import com.atlassian.roz.maven.plugin.util.Reporter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Exclusion;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maven goal "basics"; test-scope resolution is required because the checks read the project's
 * resolved dependency lists, and threadSafe lets parallel builds run it per module.
 */
@Mojo(name = "basics",
        requiresDependencyResolution = ResolutionScope.TEST,
        defaultPhase = LifecyclePhase.TEST_COMPILE,
        threadSafe = true
)
public class BasicChecksMojo extends AbstractMojo
{
    /**
     * When true, any issue found below turns into a MojoExecutionException; otherwise issues are
     * only reported.
     */
    @Parameter(property = "roz.basics.fail", defaultValue = "false")
    private boolean basicsFail;

    /**
     * groupId/artifactId pairs handed to DependencyGetter so matching dependencies are left out of
     * every check.
     */
    @Parameter
    private List<Exclusion> exclusions;

    @Parameter(property = "roz.output.file")
    private String outputFileSetting;

    /**
     * In metrics mode several checks are skipped outright and the remaining reporters receive the
     * flag as well.
     */
    @Parameter(property = "roz.metrics", defaultValue = "false")
    private Boolean isMetricsMode;

    @Parameter( defaultValue = "${project}", readonly = true, required = true )
    private MavenProject project;
    
    /**
     * The output file path is resolved against the directory Maven was launched from, so every
     * module of a reactor writes to the same location.
     */
    @Parameter( defaultValue = "${session.executionRootDirectory}", readonly = true, required = true )
    private String rootDir;

    @Parameter( property = "roz.dependenciesDefinedInPomModule.skip", defaultValue = "false")
    private Boolean skipDependenciesDefinedInPomModule;

    private static final Logger log = LoggerFactory.getLogger(BasicChecksMojo.class);

    /**
     * A parent in this group is not counted as a parent by projectHasParent, so projects built on
     * it still count as top of their hierarchy.
     */
    private final String PARENT_POM_GROUPID = "com.atlassian.pom";

    public void execute()
            throws MojoExecutionException, MojoFailureException
    {
        String projectId = project.getArtifactId();
        // Resolved up front so that every reporter call below writes to the same path.
        final Path outputFile = FilesUtil.calculatePath(rootDir, outputFileSetting);
        log.info("Running basic dependencies analysis for {}", projectId);

        // Replacing null with an empty list lets the helpers pass exclusions to DependencyGetter
        // without a null check.
        if (exclusions == null) {
            exclusions = new ArrayList<>();
        } else {
            log.info("Ignoring some dependencies:");
            exclusions.forEach(exclusion -> log.debug("{}:{}", exclusion.getGroupId(), exclusion.getArtifactId()));
        }

        // Keep track of issues. At the end, we'll fail the build if needed.
        boolean issuesFound = false;
        
        // Are we the top of a hierarchy of modules? If so, let's check whether different versions of dependencies are used
        // across our modules.
        if (isTopAggregatorProject())
        {
            log.debug("Running checks for dependencies used with different versions in {}:{}", project.getGroupId(), projectId);
            final List<DependencyInfo> troublesomeDependencies = findDependenciesWithDifferentVersions();
            if (troublesomeDependencies.size() > 0)
            {
                issuesFound = true;
                Reporter.reportDependencyWithDifferentVersions(projectId, troublesomeDependencies, outputFile, isMetricsMode);
            }
        }
        
        // Does the project have multiple dependencyManagement sections?
        if (!isMetricsMode && !isTopAggregatorProject() && isHavingAnotherDependencyManagement())
        {
            issuesFound = true;
            Reporter.reportDependencyManagementNonuniqueness(projectId, outputFile);
        }

        // Is the project packaged as a pom with a dependencies section that is NOT the same as its parent's?
        if (!isMetricsMode && !skipDependenciesDefinedInPomModule && isPackagedAsPom(project) 
            && projectHasDeclaredDependencies(project) && !isDependenciesInheritedFromParent(project))
        {
            issuesFound = true;
            Reporter.reportDependenciesDefinedInPomModule(projectId, outputFile);
        }

        // Every check in this block calls getDependencyManagement() without a null check, so the
        // guard must come first; getManagedDependencies also depends on it through
        // findManagementCounterpart.
        if (projectHasDependencyManagement(project))
        {
            // Are there managed dependencies without a version?
            final List<Dependency> managementWithoutVersion = getManagementWithoutVersion();
            if (!isMetricsMode && managementWithoutVersion.size() > 0)
            {
                issuesFound = true;
                Reporter.reportDependencyManagementWithoutVersion(projectId, managementWithoutVersion, outputFile);
            }

            // Are we using managed artifacts with non-null scopes?
            final List<Dependency> managementWithScopes = getDependencyManagementScopes();
            if (managementWithScopes.size() > 0)
            {
                issuesFound = true;
                Reporter.reportScopesInModule(projectId, managementWithScopes, outputFile, isMetricsMode);
            }

            // Dependencies with no management section
            final List<Dependency> unmanagedDependencies = getUnmanagedDependencies();
            if (unmanagedDependencies.size() > 0)
            {
                issuesFound = true;
                Reporter.reportUnmanagedInModule(projectId, unmanagedDependencies, outputFile, isMetricsMode);
            }

            // Computed once and shared by the version and exclusion checks.
            final List<ManagedDependency> managedDependencies = getManagedDependencies();

            // Check for redefined versions
            final List<Dependency> redefinedVersions = findRedefinedVersions(managedDependencies);
            if(redefinedVersions.size() > 0)
            {
                issuesFound = true;
                Reporter.reportVersionsInModule(projectId, redefinedVersions, outputFile, isMetricsMode);
            }

            // Check for redefined exclusions
            final List<Dependency> redefinedExclusions = findRedefinedExclusions(managedDependencies);
            if(redefinedExclusions.size() > 0) {
                issuesFound = true;
                Reporter.reportExclusionsInModule(projectId, redefinedExclusions, outputFile, isMetricsMode);
            }
        }

        // Runs only after every check, so all issues are reported before the build can fail.
        failIfNecessary(issuesFound);
    }

    private void failIfNecessary(boolean issuesFound) throws MojoExecutionException {
        if(basicsFail && issuesFound) {
            throw new MojoExecutionException("Found issues during basic dependencies analysis for " + project.getArtifactId());
        }
    }

    private List<Dependency> findRedefinedVersions(List<ManagedDependency> managedDependencies)
    {
        return managedDependencies
                .stream()
                .filter(ManagedDependency::isVersionChanged)
                .map(ManagedDependency::getDependency)
                .collect(Collectors.toList());
    }

    private List<Dependency> findRedefinedExclusions(List<ManagedDependency> managedDependencies)
    {
        return managedDependencies
                .stream()
                .filter(ManagedDependency::isExclusionsChanged)
                .map(ManagedDependency::getDependency)
                .collect(Collectors.toList());
    }

    /**
     * Unmanaged and same-group dependencies are filtered out first, so findManagementCounterpart
     * always finds a match and the unguarded get() cannot throw. The dependency filter rebuilds
     * the unmanaged list for each element, so the cost grows with the square of the dependency
     * count.
     */
    private List<ManagedDependency> getManagedDependencies() {
        return DependencyGetter.getDependenciesFromProject(project, exclusions)
                .stream()
                .filter(dep -> !getUnmanagedDependencies().contains(dep))
                .filter(dep -> !isFromSameProject(dep))
                .map(dep -> new ManagedDependency(dep, findManagementCounterpart(dep).get()))
                .collect(Collectors.toList());
    }

    /**
     * Returns the management counterpart of the specified {@code dependency}.
     * <p>
     * Currently this is only used on the assumption that there's a management counterpart.
     *
     * @param dependency The dependency.
     * @return The management counterpart.
     */
    private Optional<Dependency> findManagementCounterpart(Dependency dependency)
    {
        if (!projectHasDependencyManagement(project))
        {
            throw new IllegalArgumentException("The findManagementCounterpart() method should not be called on projects without dependency management");
        }

        // Matches on management key only; the first match wins when a key is listed more than
        // once.
        for (Dependency dep : DependencyGetter.getDependenciesFromDepMgmt(project.getDependencyManagement(), exclusions))
        {
            if (dependency.getManagementKey().equals(dep.getManagementKey()))
            {
                return Optional.of(dep);
            }
        }

        return Optional.empty();
    }
    
    /*
    * Retrieves a list of dependencies that exist across a module, ignoring dependencies that match private dependency management, or are part of current project
    */
    private List<Dependency> getUnmanagedDependencies()
    {
        // Dependencies sharing this project's groupId are treated as internal and never counted as
        // unmanaged.
        final List<Dependency> foreignDependencies = DependencyGetter.getDependenciesFromProject(project, exclusions)
                .stream()
                .filter(dep -> !isFromSameProject(dep))
                .collect(Collectors.toList());

        // With no management section at all, every foreign dependency counts as unmanaged.
        if (!projectHasDependencyManagement(project))
        {
            return foreignDependencies;
        }

        final List<String> dmManagementKeys = DependencyGetter.getDependenciesFromDepMgmt(project.getDependencyManagement(), exclusions)
                .stream()
                .map(Dependency::getManagementKey)
                .collect(Collectors.toList());
        return foreignDependencies
                .stream()
                .filter(dep -> !dmManagementKeys.contains(dep.getManagementKey()))
                .collect(Collectors.toList());
    }

    /*
    * Returns a list of dependencies from the current project's dependency management that are missing version tags
    */
    private List<Dependency> getManagementWithoutVersion() {
        final List<Dependency> dependencies = DependencyGetter.getDependenciesFromDepMgmt(project.getDependencyManagement(), exclusions);
        return dependencies
                .stream()
                .filter(dependency -> dependency.getVersion() == null)
                .collect(Collectors.toList());
    }

    /*
    * Returns a list of dependencies from the current project's dependency management that are using managed scopes
    */
    private List<Dependency> getDependencyManagementScopes() {
        final List<Dependency> dependencies = DependencyGetter.getDependenciesFromDepMgmt(project.getDependencyManagement(), exclusions);
        return dependencies
                .stream()
                .filter(dependency -> dependency.getScope() != null)
                .collect(Collectors.toList());
    }

    /*
    * Retrieves a list of DependencyInfo objects for all dependencies used with differing versions
    */
    private List<DependencyInfo> findDependenciesWithDifferentVersions()
    {
        Map<String, DependencyInfo> dependenciesVersionsAcrossAllModules = getProjectDependencyMap();
        log.debug("Number of dependencies in project: {}", dependenciesVersionsAcrossAllModules.keySet().size());

        // Sorting depends on DependencyInfo's natural ordering, so the report order is stable from
        // run to run.
        List<DependencyInfo> troublesomeDependencies = dependenciesVersionsAcrossAllModules
                .values()
                .stream()
                .filter(DependencyInfo::isUsedWithDifferentVersions)
                .sorted()
                .collect(Collectors.toList());

        log.debug("Number of dependencies with multiple versions: {}", troublesomeDependencies.size());
        String dependenciesLog = troublesomeDependencies.stream()
                .map((d) -> String.format("Dependency %s:%s, versions %s", d.getGroupId(), d.getArtifactId(), String.join(", ", d.getVersions())))
                .collect(Collectors.joining("\n"));

        log.debug(dependenciesLog);

        return troublesomeDependencies;
    }
    
    /*
    * Returns true if project declares its own dependency management in addition to the one of its parent, and the two differ
    */
    private boolean isHavingAnotherDependencyManagement()
    {
        // The last condition is true when the two management sections differ by key set.
        return projectHasDependencyManagement(project)
                && projectHasParentWithDependencyManagement(project)
                && isDifferentDependencyManagement(project, project.getParent());
    }

    /*
    * Generates dependency version map across all project modules
    */
    private Map<String, DependencyInfo> getProjectDependencyMap()
    {
        final Map<String, DependencyInfo> dependenciesVersionsAcrossAllModules;
        // The aggregator's own management entries are recorded first, flagged as management
        // usages, and the module usages are merged into them.
        if (project.getDependencyManagement() != null)
        {
            final List<Dependency> dependencies = DependencyGetter.getDependenciesFromDepMgmt(project.getDependencyManagement(), exclusions);
            dependenciesVersionsAcrossAllModules = buildVersionsMap(dependencies, project.getArtifactId(), true);
        }
        else
        {
            dependenciesVersionsAcrossAllModules = new HashMap<>();
        }
        // The list includes this project itself, so its plain dependencies are counted along with
        // every module's.
        final List<MavenProject> projects = getFlattenedProjectTree(project);
        log.debug("Number of projects found: {}", projects.size());
        
        for(MavenProject mavenProject : projects)
        {
            log.debug("Analysing project {}", mavenProject.getArtifactId());
            final List<Dependency> dependencies = DependencyGetter.getDependenciesFromProject(mavenProject, exclusions);
            final Map<String, DependencyInfo> dependenciesInProject = buildVersionsMap(dependencies, mavenProject.getArtifactId(), false);
            
            // Add dependencies in this project to the big list, merging with existing data
            dependenciesInProject.forEach((k,v ) -> {
                // When the key already exists, the two DependencyInfo values are combined with
                // DependencyInfo::merge.
                dependenciesVersionsAcrossAllModules.merge(k, v, DependencyInfo::merge);
            });
        }
        
        return dependenciesVersionsAcrossAllModules;
    }

    /**
     * Generates a list of all versions of a dependency in a hierarchy of modules
     * Note that this is technically designed to be run on dependency management
     * (aka you'll get multiple versions if you run it on regular dependencies that inherit from management sections)
     *
     * @param dependencies list of dependencies to process
     * @param projectId current module's id (recorded with each usage)
     * @param isDependencyManagement Are we processing dependency management dependencies?
     * @return {@link DependencyInfo} objects for dependencies, including their versions
     */
    private Map<String, DependencyInfo> buildVersionsMap(List<Dependency> dependencies, String projectId, boolean isDependencyManagement)
    {
        Map<String, DependencyInfo> dependenciesVersions = new HashMap<>();
        for (Dependency dependency : dependencies)
        {
            // Keyed by groupId:artifactId only, so the same artifact with a different type or
            // classifier shares an entry. Example: "org.foo:bar" for jar and test-jar.
            final String storageKey = generateDependencyKey(dependency);

            DependencyInfo dependencyInfo;
            if (dependenciesVersions.containsKey(storageKey))
            {
                dependencyInfo = dependenciesVersions.get(storageKey);
            }
            else
            {
                dependencyInfo = new DependencyInfo(dependency.getGroupId(),dependency.getArtifactId());
                dependenciesVersions.put(storageKey, dependencyInfo);
            }
            
            dependencyInfo.addUsage(dependency.getVersion(), projectId, isDependencyManagement);
        }
        
        log.debug("Found {} dependencies:", dependenciesVersions.keySet().size());
        
        dependenciesVersions.forEach((k, v) -> {
            log.trace("Dependency {} with versions {}", k, String.join(", ", v.getVersions()));
        });
        
        return dependenciesVersions;
    }

    /*
    * Generates an internal key to store a dependency
    */
    private String generateDependencyKey(Dependency dependency)
    {
        return String.join(":", dependency.getGroupId(), dependency.getArtifactId());
    }

    /*
    * Flattens the maven project tree out to a single list
    */
    private List<MavenProject> getFlattenedProjectTree(MavenProject rootProject)
    {
        final List<MavenProject> projects = new ArrayList<>();
        projects.add(rootProject);
        
        // Maven's collected projects already hold every module below the root, nested ones
        // included, so each project is listed once without recursing.
        projects.addAll(rootProject.getCollectedProjects());
        
        return projects;
    }

    /*
    * Returns true if the current project is the most top level project
    */
    private boolean isTopAggregatorProject()
    {
        // True only with no counted parent and at least one collected module; a single-module
        // build is never treated as an aggregator.
        return !projectHasParent(project) && project.getCollectedProjects().size() > 0;
    }

    /*
    * Returns true if the current project has some sort of parent (product or otherwise)
    */
    private boolean projectHasParent(MavenProject project)
    {
        // A parent from the com.atlassian.pom group does not count as a parent
        return (project.hasParent()) && !PARENT_POM_GROUPID.equals(project.getParent().getGroupId());
    }

    /*
    * Returns true if the current project has a dependency management section
    */
    private boolean projectHasDependencyManagement(MavenProject project)
    {
        return project.getDependencyManagement() != null;
    }

    /*
    * Returns true if the current project has a dependencies section
    */
    private boolean projectHasDeclaredDependencies(MavenProject project)
    {
        // Null and empty lists are treated alike: no declared dependencies.
        return project.getDependencies() != null && project.getDependencies().size() > 0;
    }


    /*
    * Returns true if current project has a parent, and the parent has a dependency management section
    */
    private boolean projectHasParentWithDependencyManagement(MavenProject project)
    {
        return projectHasParent(project) && projectHasDependencyManagement(project.getParent());
    }

    /*
    * Returns true if current project has a parent, and the parent has declared dependencies
    */
    private boolean projectHasParentWithDeclaredDependencies(MavenProject project)
    {
        return projectHasParent(project) && projectHasDeclaredDependencies(project.getParent());
    }

    /*
    * Returns true if the current project is packaged as a pom
    */
    private boolean isPackagedAsPom(MavenProject project)
    {
        // Comparison ignores case, so "POM" also counts as pom packaging.
        return project.getPackaging() != null && project.getPackaging().equalsIgnoreCase("pom");
    }

    /*
    * Returns true if the current project defines dependency management sections that differ from its parent
    */
    private boolean isDifferentDependencyManagement(MavenProject project1, MavenProject project2)
    {
        // Throws NullPointerException if either project has no management section; callers first
        // check both sections with projectHasDependencyManagement.
        return isDifferentDependencyList(
                project1.getDependencyManagement().getDependencies(),
                project2.getDependencyManagement().getDependencies());
    }

    /**
     * Returns true if the current project have dependencies declared in the dependencies section 
     *      that differs from the same section of its parent
     */
    private boolean isDifferentDependenciesSection(MavenProject project1, MavenProject project2) {
        return isDifferentDependencyList(project1.getDependencies(), project2.getDependencies());
    }

    private boolean isFromSameProject(Dependency dep) {
        // The test is groupId equality only. A third-party artifact that shares this project's
        // groupId is treated as internal.
        return dep.getGroupId().equals(project.getGroupId());
    }

    // Returns true if the two lists differ by management key
    private boolean isDifferentDependencyList(List<Dependency> list1, List<Dependency> list2) {
        List<String> deps1 = list1.stream().map(Dependency::getManagementKey).collect(Collectors.toList());
        List<String> deps2 = list2.stream().map(Dependency::getManagementKey).collect(Collectors.toList());

        // Order and duplicates are ignored. Example: keys [a, b, b] and [b, a] count as the same.
        return !deps1.containsAll(deps2)
                || !deps2.containsAll(deps1);
    }

    /*
    * Returns true if project has declared dependencies and its parent declares the same dependencies
    */
    private boolean isDependenciesInheritedFromParent(MavenProject project) {
        // The last condition is true only when both dependency lists hold the same set of
        // management keys.
        return projectHasDeclaredDependencies(project)
                && projectHasParentWithDeclaredDependencies(project)
                && !isDifferentDependenciesSection(project, project.getParent());
    }
}
