package com.tibco.ep.sb.maven.util;

import com.melnodor.sb.util.internal.InternalProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Maven utilities that do not require Maven Aether artifact retrieval "stuff."
 *
 */
public final class MavenUtil {

    public static final String ARCHETYPE_CRAWL_GOAL = "archetype:crawl";

    /**
     * The default Maven local repository folder path: $HOME/.m2/repository
     */
    static Path getDefaultLocalRepositoryPath() {
        return Paths.get(System.getProperty("user.home"), ".m2", "repository");
    }

    /**
     * The default Maven user settings file path.
     * @return "$HOME/.m2/settings.xml"
     */
    static Path getDefaultUserSettingsPath() {
        return Paths.get(System.getProperty("user.home"), ".m2", "settings.xml");
    }

    static Optional<Path> getExistingDefaultUserSettingsPath() {
        Path defaultUserSettingsPath = getDefaultUserSettingsPath();
        // A missing path or a directory gives an empty result.
        if (Files.isRegularFile(defaultUserSettingsPath)) {
            return Optional.of(defaultUserSettingsPath);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Find the local instance of Maven we should be using, from M2_HOME or the
     * maven.home system property. A null return means we can't find a usable
     * instance of Maven.
     *
     * @return Path with Maven home.
     */
    static Path getDefaultMavenHome() {
        // M2_HOME takes precedence over maven.home. With neither set, the result is null, which
        // callers must check.
        String mavenHome = System.getenv("M2_HOME");
        if (null != mavenHome) {
            return Paths.get(mavenHome);
        } else {
            mavenHome = System.getProperty("maven.home");
            if (null != mavenHome) {
                return Paths.get(mavenHome);
            } else {
                return null;
            }
        }
    }

    /**
     * Given the Maven home folder, find the full path to the Maven program.
     * @return Full path to the Maven program.
     */
    public static Path getMavenProgramPath(Path mavenHome) {
        // For example "/opt/maven" gives "/opt/maven/bin/mvn", or bin/mvn.cmd on Windows.
        return mavenHome.resolve("bin/mvn" + (InternalProperties.System.IS_WINDOWS ? ".cmd" : ""));
    }

    /**
     * Gets the Map of properties and values to pass to a new Java process.
     * The system property "tepl.javalaunch.properties" contains a space-delimited
     * list of names of the system properties that are intended to be passed to the
     * Java process to launch.
     *
     * @return The named system properties that are set.
     *        Empty return if nothing is configured.
     */
    public static Optional<Map<String, String>> getMavenLaunchProperties() {
        // Collect up anything else we want to propagate from the JVM to the Maven process.

        Map<String, String> launchProperties = new HashMap<String, String>();

        String propertyNamesString = System.getProperty("tepl.javalaunch.properties");
        // An unset or empty property yields empty, never an empty map.
        if (null == propertyNamesString || propertyNamesString.isEmpty()) {
            return Optional.empty();
        }
        // Only spaces separate names, and runs of them count as one: "a  b" gives "a" and "b".
        String[] propertyNames = propertyNamesString.split(" +");

        for (String propertyName: propertyNames) {
            String value = System.getProperty(propertyName);
            // Names with no value set are skipped. If none are set, the result is empty.
            if (null != value) {
                launchProperties.put(propertyName, value);
            }
        }

        if (launchProperties.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(launchProperties);
        }
    }
    
    /**
     * Adds the system properties picked up by {@link #getMavenLaunchProperties()}; the given
     * properties take precedence.
     *
     * @param launchProperties Maven launch properties.
     * @return The input properties, merged with those picked up from system properties if any.
     */
    static Map<String, String> getMavenLaunchProperties(Map<String,String>launchProperties) {
        Optional<Map<String, String>> moreLaunchProperties = getMavenLaunchProperties();
        if (moreLaunchProperties.isPresent()) {
            Map<String, String> newLaunchProperties = moreLaunchProperties.get();
            // The given entries override system ones. System a=1, b=2 merged with given b=3 gives
            // a=1, b=3.
            newLaunchProperties.putAll(launchProperties);
            launchProperties = newLaunchProperties;
        }

        // With no system properties configured, the caller's own map instance is returned, not a
        // copy.
        return launchProperties;
    }

    static Path getGlobalSettingsPath(Path mavenHome) {
        // For example "/opt/maven" gives "/opt/maven/conf/settings.xml".
        return mavenHome.resolve("conf").resolve("settings.xml");
    }

    public static boolean isInterestingArtifactPath(Path path) {
        String lcFileName = path.getFileName().toString().toLowerCase();
        // Case-insensitive, so "lib.JAR.SHA1" is excluded too. Only checksum files are filtered
        // out.
        return !lcFileName.endsWith(".md5") && !lcFileName.endsWith(".sha1");
    }
}
