/*
 * Runs a dependency analysis on one Maven module and reports the dependencies it declares but does
 * not use in compile scope. execute resolves the output path, turns a missing exclusion list into
 * an empty one, asks the injected analyzer for the analysis, filters its unused declared artifacts
 * through DependencyGetter with the exclusions and passes any that remain to Reporter. The build
 * fails only when some remain and roz.unused.fail is true, which it is not by default.
 */
package com.atlassian.roz.maven.plugin;

import com.atlassian.roz.maven.plugin.util.DependencyGetter;
import com.atlassian.roz.maven.plugin.util.FilesUtil;
import com.atlassian.roz.maven.plugin.util.Reporter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.model.Exclusion;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.apache.maven.shared.dependency.analyzer.ProjectDependencyAnalysis;
import org.apache.maven.shared.dependency.analyzer.ProjectDependencyAnalyzer;
import org.apache.maven.shared.dependency.analyzer.ProjectDependencyAnalyzerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mojo(name = "unused",
        requiresDependencyResolution = ResolutionScope.TEST,
        defaultPhase = LifecyclePhase.TEST_COMPILE,
        threadSafe = true
)
public class CheckUnusedDeclaredMojo extends AbstractMojo
{
    /**
     * Defaults to false, so this goal only reports unless configured otherwise; the undeclared
     * goal defaults the other way.
     */
    @Parameter(property = "roz.unused.fail", defaultValue = "false")
    private boolean unusedFail;

    @Parameter
    private List<Exclusion> exclusions;

    @Parameter(property = "roz.output.file")
    private String outputFileSetting;

    @Parameter(property = "roz.metrics", defaultValue = "false")
    private Boolean isMetricsMode;

    @Parameter( property = "project", required = true )
    private MavenProject project;
    
    @Parameter(defaultValue = "${session.executionRootDirectory}", readonly = true, required = true)
    private String rootDir;

    /**
     * Injected by Maven; its analyze call is the only source of the unused set.
     */
    @Component( role = ProjectDependencyAnalyzer.class )
    private ProjectDependencyAnalyzer analyzer;

    private static final Logger log = LoggerFactory.getLogger(CheckUnusedDeclaredMojo.class);

    public void execute() throws MojoExecutionException
    {
        final Path outputFile = FilesUtil.calculatePath(rootDir, outputFileSetting);
        try
        {
            // An unconfigured list arrives as null and is replaced with an empty one, so
            // DependencyGetter always gets a list; only the fact that exclusions exist is logged
            // at info, the entries at debug.
            if (exclusions == null) {
                exclusions = new ArrayList<>();
            } else {
                log.info("Ignoring some dependencies:");
                exclusions.forEach(exclusion -> log.debug("{}:{}", exclusion.getGroupId(), exclusion.getArtifactId()));
            }

            // ignoreNonCompile narrows the analysis so that declared dependencies outside compile
            // scope, such as test-only ones, are not reported as unused.
            final ProjectDependencyAnalysis analysis = analyzer.analyze(project).ignoreNonCompile();
            final Set<Artifact> unusedArtifacts = DependencyGetter
                    .getDependenciesFromArtifacts(analysis.getUnusedDeclaredArtifacts(), exclusions);

            if (!unusedArtifacts.isEmpty())
            {
                Reporter.reportUnusedDeclaredDependenciesInModule(
                        unusedArtifacts,
                        project.getArtifactId(),
                        outputFile,
                        isMetricsMode);
                
                // Fail the build if configured to
                if(unusedFail)
                {
                    // Not a ProjectDependencyAnalyzerException, so it passes the catch below and
                    // fails the build directly.
                    throw new MojoExecutionException("Unused declared dependencies found!");
                }
            }
        }
        catch (ProjectDependencyAnalyzerException e)
        {
            // Analyzer errors fail the build whatever unusedFail says.
            log.error("Exception analyzing dependencies:", e);
            throw new MojoExecutionException("Exception analyzing dependencies:", e);
        }
    }
}
