/*
 * A standalone command-line trial of Maven repository access. It finds a Maven home and builds the
 * effective Maven settings from the global settings file, system properties and an optional user
 * settings file. It takes the local repository path from those settings, or the default under the
 * user's home, and opens a repository session on it. It then resolves the transitive dependencies
 * of one fixed artifact against a single file-based remote repository and prints each result.
 * After the Maven home check, failures are printed to standard error and the run goes on.
 */
package com.tibco.ep.sb.maven.util;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.maven.settings.Settings;
import org.apache.maven.settings.building.DefaultSettingsBuilder;
import org.apache.maven.settings.building.DefaultSettingsBuilderFactory;
import org.apache.maven.settings.building.DefaultSettingsBuildingRequest;
import org.apache.maven.settings.building.SettingsBuildingException;
import org.apache.maven.settings.building.SettingsBuildingRequest;
import org.apache.maven.settings.building.SettingsBuildingResult;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.impl.DefaultServiceLocator;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyResolutionException;

/**
 * A sandbox for manage repositories.
 *
 */
public class MavenManageCommand {

    public static void main(String[] args) {

        // Initialize expected stuff for Maven usage.
        Path mavenHome = MavenUtil.getDefaultMavenHome();
        // Without a Maven home the global settings path cannot be built, so the process exits with
        // status 1 before any repository work.
        if (null == mavenHome) {
            System.err.println("Sorry, no Maven home.");
            System.exit(1);  // <== ABRUPT APP EXIT
        }

        RepositorySystem system = RepositoryUtil.
                newEPRepositorySystem(new DefaultServiceLocator.ErrorHandler() {

                    // The failure is only printed, so the run is not stopped here.
                    @Override
                    public void serviceCreationFailed(Class<?> type, Class<?> impl, Throwable exception) {
                        // Using stderr for initial diversion of output.
                        System.err.println("OOPS: " + exception.getLocalizedMessage());
                    }
                    
                });

        DefaultSettingsBuilderFactory mvnSettingBuilderFactory = new  DefaultSettingsBuilderFactory();
        DefaultSettingsBuilder sbuilder = mvnSettingBuilderFactory.newInstance();
        SettingsBuildingRequest sbrequest = new DefaultSettingsBuildingRequest();

        sbrequest.setGlobalSettingsFile(MavenUtil.getGlobalSettingsPath(mavenHome).toFile());
        sbrequest.setSystemProperties(System.getProperties());

        // The user settings file is set only when $HOME/.m2/settings.xml exists as a regular file;
        // otherwise the request carries the global settings file alone.
        Optional<Path> existingDefaultUserSettingsPath = MavenUtil.getExistingDefaultUserSettingsPath();
        if (existingDefaultUserSettingsPath.isPresent()) {
            sbrequest.setUserSettingsFile(existingDefaultUserSettingsPath.get().toFile());
        }

        Settings mavenSettings = null;
        try {
            SettingsBuildingResult sbuildResult = sbuilder.build(sbrequest);
            mavenSettings = sbuildResult.getEffectiveSettings();
        } catch (SettingsBuildingException e) {
            // A settings failure leaves mavenSettings null, and the next step then uses the
            // default local repository.
            e.printStackTrace();
        }

        // The fallback $HOME/.m2/repository is used when the settings failed to build or name no
        // local repository.
        String localRepositoryPath = null == mavenSettings ? null : mavenSettings.getLocalRepository();
        if (null == localRepositoryPath) {
            localRepositoryPath = MavenUtil.getDefaultLocalRepositoryPath().toString();
        }
        
        System.out.println("The Maven local repository path is " + localRepositoryPath);
        DefaultRepositorySystemSession session = RepositoryUtil.newEPRepositorySystemSession(system, localRepositoryPath);

        // For testing, use a file-based repository as a fallback.
        RemoteRepository.Builder rrBuilder = new RemoteRepository.Builder("TIBCO-local", "default",
                "file:///opt/tibco/sb-cep/10.3/sdk/maven/repo");
        List<RemoteRepository> remoteRepositories = new ArrayList<RemoteRepository>();
        remoteRepositories.add(rrBuilder.build());

        // get an artifact from the test repository, just to prove this works.
        try {
            // The coordinate string has the form group:artifact:extension:classifier:version;
            // resolution uses only the one repository built above, and each resolved artifact is
            // printed on its own line.
            List<ArtifactResult> depList = 
                    RepositoryUtil.resolveTransitiveDependencies(system, session, remoteRepositories,
                            "com.tibco.ep.sb:eclipse-runtime:jar:repackaged:10.3.0-SNAPSHOT");
            for (ArtifactResult artifactResult : depList) {
                System.out.println(artifactResult.toString());
            }
        } catch (DependencyResolutionException e) {
            System.err.println("oops: " + e.getLocalizedMessage());
        }
    }
}
