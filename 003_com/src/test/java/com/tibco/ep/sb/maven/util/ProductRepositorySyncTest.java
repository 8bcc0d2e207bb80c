/*
 * Tests a repository sync that copies artifacts from SDK zips into a target folder, and the
 * merging of Maven launch properties. The first test checks when an update is reported, and the
 * second checks that properties read from system properties give way to properties passed in
 * directly. The three system properties used here are cleared after each test.
 */
package com.tibco.ep.sb.maven.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProductRepositorySyncTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearLaunchProperties() {
		// System properties are shared by the whole JVM, so clearing them keeps the second test's
		// opening assertion from depending on the order the tests run in.
		System.clearProperty("tepl.javalaunch.properties");
		System.clearProperty("sb.a");
		System.clearProperty("sb.b");
	}

	@Test
	public void upToDateOnlyWhenEveryArtifactIsThere() throws Exception {
		Path zip = folder.getRoot().toPath().resolve("str-1.2.3-repository.zip");
		// The zip holds a pom and its .sha1 checksum, each given as an entry name followed by its
		// content.
		EPDevCommandTest.zip(zip, "g/a/1/a-1.pom", "<project/>", "g/a/1/a-1.pom.sha1", "ab");
		Path target = folder.newFolder("target").toPath();
		ProductRepositorySync.SDKZipsLocationsLister lister = new ProductRepositorySync.SDKZipsLocationsLister() {
			@Override
			protected List<Path> onSupplyZips() {
				return Collections.singletonList(zip);
			}
		};
		// The sync is AutoCloseable, so try-with-resources closes it when the test ends.
		try (ProductRepositorySync sync = new ProductRepositorySync(lister, target, folder.getRoot().toPath())) {
			sync.setCheckForUpdates(true);
			assertTrue(sync.needsRepositoryUpdate());
			Files.createDirectories(target.resolve("g/a/1"));
			// The pom is written empty, so having the file is enough for the check that follows.
			Files.write(target.resolve("g/a/1/a-1.pom"), new byte[0]);
			// checksum files are not needed to be up to date
			assertFalse(sync.needsRepositoryUpdate());
			// With checking turned off, an update is reported even though the artifact is present,
			// and launch parameters are produced for it.
			sync.setCheckForUpdates(false);
			assertTrue(sync.needsRepositoryUpdate());
			assertTrue(sync.getSyncMavenLaunchParameters(new HashMap<>()).isPresent());
		}
	}

	@Test
	public void launchPropertiesFromSystemPropertiesYieldToGivenOnes() {
		assertFalse(MavenUtil.getMavenLaunchProperties().isPresent());
		Map<String, String> given = new HashMap<>();
		given.put("sb.b", "given");
		assertEquals(given, MavenUtil.getMavenLaunchProperties(given));
		// The names are split on whitespace, including the double space. sb.unset has no value and
		// is dropped, so sb.a comes out as 1, sb.b stays "given" over 2, and the map has size 2.
		System.setProperty("tepl.javalaunch.properties", "sb.a  sb.b sb.unset");
		System.setProperty("sb.a", "1");
		System.setProperty("sb.b", "2");
		Map<String, String> merged = MavenUtil.getMavenLaunchProperties(given);
		assertEquals(Arrays.asList("1", "given"), Arrays.asList(merged.get("sb.a"), merged.get("sb.b")));
		assertEquals(2, merged.size());
		MavenLaunchParameters mlp = new MavenLaunchParameters("id", given, Arrays.asList("goal"),
				folder.getRoot().toURI(), folder.getRoot().toURI());
		Map<String, String> launched = new HashMap<>();
		mlp.forEachLaunchProperty(launched::put);
		assertEquals("1", launched.get("sb.a"));
		// Along with the merged properties, wagon.target carries the folder URI given to the
		// constructor.
		assertEquals(folder.getRoot().toURI().toString(), launched.get("wagon.target"));
	}
}
