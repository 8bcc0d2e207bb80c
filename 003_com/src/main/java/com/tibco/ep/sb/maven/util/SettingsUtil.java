/*
 * Builds Maven's effective settings by merging the global settings file found under a Maven home
 * with optional user settings and user properties, then reads the local repository location from
 * those settings. When the settings name no local repository, the location comes from MavenUtil's
 * default instead.
 */
package com.tibco.ep.sb.maven.util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;

import org.apache.maven.settings.Settings;
import org.apache.maven.settings.building.DefaultSettingsBuilder;
import org.apache.maven.settings.building.DefaultSettingsBuilderFactory;
import org.apache.maven.settings.building.DefaultSettingsBuildingRequest;
import org.apache.maven.settings.building.SettingsBuildingException;
import org.apache.maven.settings.building.SettingsBuildingRequest;
import org.apache.maven.settings.building.SettingsBuildingResult;

class SettingsUtil {

	static Settings getSettings(Path mavenHome, Optional<Properties> userProperties, Optional<Path> userSettings) throws SettingsBuildingException {
		DefaultSettingsBuilderFactory mvnSettingBuilderFactory = new DefaultSettingsBuilderFactory();
		DefaultSettingsBuilder sbuilder = mvnSettingBuilderFactory.newInstance();
		SettingsBuildingRequest sbrequest = new DefaultSettingsBuildingRequest();
		// The global settings file is always set, whether or not user settings are given; JVM
		// system properties are added as well, so the builder can interpolate them.
		sbrequest.setGlobalSettingsFile(MavenUtil.getGlobalSettingsPath(mavenHome)
			.toFile());
		sbrequest.setSystemProperties(System.getProperties());

		if (userProperties.isPresent()) {
			sbrequest.setUserProperties(userProperties.get());
		}
		if (userSettings.isPresent()) {
			sbrequest.setUserSettingsFile(userSettings.get()
				.toFile());
		}
		SettingsBuildingResult sbuildResult = sbuilder.build(sbrequest);
		return sbuildResult.getEffectiveSettings();
	}

	static Path getLocalRepositoryPath(Settings settings) {
		String localRepositoryPath = settings.getLocalRepository();
		// A null value means no settings file set localRepository, so the default path is returned
		// rather than a path built from null.
		if (null == localRepositoryPath) {
			return MavenUtil.getDefaultLocalRepositoryPath();
		} else {
			return Paths.get(localRepositoryPath);
		}
	}

}
