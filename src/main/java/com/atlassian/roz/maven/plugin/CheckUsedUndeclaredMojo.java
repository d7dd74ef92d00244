/*
 * Runs a dependency analysis on one Maven module and reports the artifacts its code uses without
 * declaring them as dependencies. execute resolves the output path, turns a missing exclusion list
 * into an empty one, takes the used-undeclared set from the injected analyzer, filters it through
 * DependencyGetter with the exclusions and passes any that remain to Reporter along with the
 * metrics flag. Because roz.undeclared.fail defaults to true, any remaining artifact fails the
 * build unless that property is turned off.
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

@Mojo(name = "undeclared",
        requiresDependencyResolution = ResolutionScope.TEST,
        defaultPhase = LifecyclePhase.TEST_COMPILE,
        threadSafe = true
)
public class CheckUsedUndeclaredMojo extends AbstractMojo
{
    /**
     * Defaults to true, unlike the unused goal, so undeclared usage breaks the build out of the
     * box.
     */
    @Parameter(property = "roz.undeclared.fail", defaultValue = "true")
    private boolean undeclaredFail;

    @Parameter
    private List<Exclusion> exclusions;

    @Parameter(property = "roz.output.file")
    private String outputFileSetting;

    @Parameter(property = "roz.metrics", defaultValue = "false")
    private Boolean isMetricsMode;

    @Parameter( property = "project", required = true )
    private MavenProject project;

    @Component( role = ProjectDependencyAnalyzer.class )
    private ProjectDependencyAnalyzer analyzer;

    @Parameter( defaultValue = "${session.executionRootDirectory}", readonly = true, required = true )
    private String rootDir;

    private static final Logger log = LoggerFactory.getLogger(CheckUsedUndeclaredMojo.class);

    public void execute() throws MojoExecutionException
    {
        final Path outputFile = FilesUtil.calculatePath(rootDir, outputFileSetting);
        try
        {
            // A null list means no exclusions were configured; the empty replacement keeps the
            // DependencyGetter call below from receiving null.
            if (exclusions == null) {
                exclusions = new ArrayList<>();
            } else {
                log.info("Ignoring some dependencies:");
                exclusions.forEach(exclusion -> log.debug("{}:{}", exclusion.getGroupId(), exclusion.getArtifactId()));
            }

            // No ignoreNonCompile narrowing here, so the used-undeclared set comes from the full
            // analysis across every scope it covers.
            final ProjectDependencyAnalysis analysis = analyzer.analyze(project);
            final Set<Artifact> undeclaredArtifacts = DependencyGetter
                    .getDependenciesFromArtifacts(analysis.getUsedUndeclaredArtifacts(), exclusions);

            // An empty set after exclusions means nothing is reported and no file output is
            // written by this goal.
            if (!undeclaredArtifacts.isEmpty())
            {
                Reporter.reportUsedUndeclaredDependenciesInModule(
                        undeclaredArtifacts,
                        project.getArtifactId(),
                        outputFile,
                        isMetricsMode
                );
                
                // Fail the build if configured to
                if(undeclaredFail)
                {
                    // Thrown inside the try but not caught there, since the catch handles only
                    // ProjectDependencyAnalyzerException.
                    throw new MojoExecutionException("Used but undeclared dependencies found!");
                }
            }
        }
        catch (ProjectDependencyAnalyzerException e)
        {
            // Analysis failures are logged and rethrown, failing the build even when
            // undeclaredFail is false.
            log.error("Exception analyzing dependencies:", e);
            throw new MojoExecutionException("Exception analyzing dependencies:", e);
        }
    }
}
