/*
 * Runs epdev's command-line entry point in a separate JVM against a temporary installation and
 * Maven setup, and checks its exit code, output and Maven calls. Each test gets a fresh product
 * zip in the installation's product-artifact folder, a settings.xml that points at an empty local
 * repository, and an executable mvn script copied from test resources. epdev starts the child
 * process, collects stdout and stderr into the out and err fields, and passes the record file
 * through MVN_RECORD. recorded() reads that file back so tests can check the Maven arguments.
 */
package com.tibco.ep.sb.maven.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs epdev's own main in a child JVM, on an installation and a stand-in Maven made here.
 */
public class EPDevCommandTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Paths and captured output, all reset for each test. out and err hold only the most recent
	 * epdev run.
	 */
	Path sdk;
	Path repository;
	Path settings;
	Path mavenHome;
	Path record;
	String out;
	String err;

	/**
	 * Arguments alternate between entry name and UTF-8 content, so an odd count would fail on the
	 * missing content.
	 */
	static void zip(Path zip, String... namesAndContents) throws IOException {
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				z.putNextEntry(new ZipEntry(namesAndContents[i]));
				z.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	@Before
	public void layOut() throws Exception {
		sdk = folder.newFolder("sdk").toPath();
		Path products = Files.createDirectories(sdk.resolve("sdk/maven/product-artifact"));
		// The zip name holds the product's name, version and kind. It has a pom, its SHA-1 file
		// and a metadata file, so tests can see which files are copied.
		zip(products.resolve("str-1.2.3-repository.zip"),
				"com/tibco/ep/x/1.0/x-1.0.pom", "<project/>",
				"com/tibco/ep/x/1.0/x-1.0.pom.sha1", "ab",
				"com/tibco/ep/x/maven-metadata.xml", "<metadata/>");
		repository = folder.newFolder("repository").toPath();
		settings = folder.getRoot().toPath().resolve("settings.xml");
		Files.write(settings, ("<settings><localRepository>" + repository + "</localRepository></settings>")
				.getBytes(StandardCharsets.UTF_8));
		mavenHome = folder.newFolder("maven").toPath();
		Path mvn = Files.createDirectories(mavenHome.resolve("bin")).resolve("mvn");
		// The script's executable bit is not reliably kept by the copy, so it is set explicitly
		// and asserted.
		Files.copy(Paths.get(getClass().getResource("/fake-maven/bin/mvn").toURI()), mvn);
		assertTrue(mvn.toFile().setExecutable(true));
		record = folder.getRoot().toPath().resolve("record.txt");
	}

	int epdev(String... args) throws Exception {
		return epdev(new String[0], args);
	}

	/**
	 * The child uses this JVM's java binary and class path. streambase.home points at the
	 * temporary installation, and the temp directory is the test folder so nothing is left outside
	 * it. Options given here come before the main class name, so they become JVM properties, not
	 * epdev arguments.
	 */
	int epdev(String[] jvmOptions, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"),
				"-Dstreambase.home=" + sdk,
				"-Djava.io.tmpdir=" + folder.getRoot()));
		command.addAll(Arrays.asList(jvmOptions));
		command.add(EPDevCommand.class.getName());
		command.addAll(Arrays.asList(args));
		File outFile = folder.newFile();
		File errFile = folder.newFile();
		ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(outFile).redirectError(errFile);
		builder.environment().put("MVN_RECORD", record.toString());
		// Waiting for exit before reading ensures both redirect files are complete.
		int exit = builder.start().waitFor();
		out = new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8);
		err = new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
		return exit;
	}

	List<String> recorded() throws IOException {
		return Files.readAllLines(record);
	}

	@Test
	public void displayProduct() throws Exception {
		assertEquals(0, epdev("display", "product", "-s", settings.toString()));
		// The zip name str-1.2.3-repository.zip is shown as its three parts, separated by spaces.
		assertEquals("str 1.2.3 repository", out.trim());
		for (File zip : sdk.resolve("sdk/maven/product-artifact").toFile().listFiles()) {
			assertTrue(zip.delete());
		}
		assertEquals(0, epdev("display", "product", "-s", settings.toString()));
		assertEquals("No product artifact Zip files for " + sdk, out.trim());
	}

	@Test
	public void usageMistakes() throws Exception {
		String[][] mistakes = {
			{ "", "usage: epdev command target" },
			{ "x y", "No command x y" },
			{ "deploy maven", "deploy maven expects a destination" },
			{ "display product -s /no/such/settings.xml", "No Maven user settings at /no/such/settings.xml" },
			{ "display product --bogus", "Unrecognized option: --bogus" },
		};
		for (String[] mistake : mistakes) {
			// Splitting the empty string would give one empty argument, so that case passes no
			// arguments at all.
			String[] args = mistake[0].isEmpty() ? new String[0] : mistake[0].split(" ");
			// Every usage mistake exits with 1 and starts stderr with its message.
			assertEquals(mistake[0], 1, epdev(args));
			assertTrue(err, err.startsWith(mistake[1]));
		}
		assertEquals(0, epdev("--help"));
		assertTrue(out, out.contains("epdev display product: list groups"));
	}

	@Test
	public void cleanRemovesItsFolder() throws Exception {
		Path ep = Files.createDirectories(repository.resolve("com/tibco/ep/x"));
		Path other = Files.createDirectories(repository.resolve("com/tibco/other"));
		// Clean deletes the whole ep group folder but leaves sibling groups under the same parent.
		assertEquals(0, epdev("clean", "maven", "-s", settings.toString()));
		assertFalse(Files.exists(ep.getParent()));
		assertTrue(Files.exists(other));
		// A second clean finds nothing, reports that on stderr and still exits 0.
		assertEquals(0, epdev("clean", "maven", "-s", settings.toString()));
		assertTrue(err, err.startsWith("Nothing to clean under " + repository.resolve("com/tibco/ep")));
		// clean-all removes the local repository folder itself.
		assertEquals(0, epdev("clean-all", "maven", "-s", settings.toString()));
		assertFalse(Files.exists(repository));
	}

	@Test
	public void verifyCountsBadDigests() throws Exception {
		Path dir = Files.createDirectories(repository.resolve("g/a/1"));
		Files.write(dir.resolve("a-1.pom"), "<project/>".getBytes(StandardCharsets.UTF_8));
		// The SHA-1 file has a file name and newline after the digest, and the MD5 file is in
		// upper case. Both forms are accepted.
		Files.write(dir.resolve("a-1.pom.sha1"), (sha("SHA-1", "<project/>") + " a-1.pom\n").getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("a-1.pom.md5"), sha("MD5", "<project/>").toUpperCase().getBytes(StandardCharsets.UTF_8));
		assertEquals(0, epdev("verify", "maven", "-s", settings.toString()));
		assertTrue(out, out.contains("All digests for repository content verified."));
		Files.write(dir.resolve("a-1.pom"), "<changed/>".getBytes(StandardCharsets.UTF_8));
		// After the pom changes, both digests fail, giving exit code 2 and a total of 2 errors.
		assertEquals(2, epdev("verify", "maven", "-s", settings.toString()));
		assertTrue(err, err.contains("Digest for g/a/1/a-1.pom of " + sha("MD5", "<changed/>") + " does not match"));
		assertTrue(err, err.endsWith("2 error(s) found.\n"));
	}

	static String sha(String algorithm, String text) throws Exception {
		byte[] digest = java.security.MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
		return com.melnodor.sb.util.Util.toHexString(digest, 0, digest.length);
	}

	@Test
	public void installRunsMavenWithWagonAndCrawl() throws Exception {
		// The JVM option sets the log level. Beyond the options and the passed-through -Dq=v, the
		// Maven call targets the local repository's URI and runs the merge and crawl goals with
		// the zip's files. By default the metadata file is left out and the SHA-1 file is
		// included.
		assertEquals(0, epdev(new String[] { "-Dstreambase.log-level=1" },
				"install", "maven", "-s", settings.toString(), "--maven-home", mavenHome.toString(), "-Dq=v"));
		List<String> args = recorded();
		assertTrue(args.toString(), args.containsAll(Arrays.asList("--batch-mode", "--quiet", "--settings", settings.toString(),
				"-Dq=v", "-Dwagon.target=" + repository.toUri(), "org.codehaus.mojo:wagon-maven-plugin:2.0.2:merge-maven-repos",
				"archetype:crawl", "./com/tibco/ep/x/1.0/x-1.0.pom", "./com/tibco/ep/x/1.0/x-1.0.pom.sha1")));
		assertFalse(args.contains("./com/tibco/ep/x/maven-metadata.xml"));
		assertTrue(out, out.contains("Maven artifacts are in the local repository."));
		// the log level raised to debug shows the Maven command line on stderr
		assertTrue(err, err.contains("DEBUG") && err.contains("mvn sync: " + mavenHome.resolve("bin/mvn")));

		// No product is named other, so Maven is never run and no record file is written.
		Files.delete(record);
		assertEquals(0, epdev("install", "maven", "-s", settings.toString(), "--maven-home", mavenHome.toString(),
				"--products", "other"));
		assertFalse(Files.exists(record));
		assertFalse(err, err.contains("DEBUG"));
	}

	@Test
	public void deployChoosesWhatIsCopied() throws Exception {
		Path destination = folder.getRoot().toPath().resolve("dest");
		// These flags reverse the defaults: metadata is included and supplied checksum files are
		// left out. Deploying also drops --quiet.
		assertEquals(0, epdev("deploy", "maven", destination.toString(), "--maven-home", mavenHome.toString(),
				"--exclude-supplied-checksums", "--deploy-with-metadata"));
		List<String> args = recorded();
		assertTrue(args.toString(), args.contains("-Dwagon.target=" + destination.toUri()));
		assertTrue(args.contains("./com/tibco/ep/x/maven-metadata.xml"));
		assertFalse(args.contains("./com/tibco/ep/x/1.0/x-1.0.pom.sha1"));
		assertFalse(args.contains("--quiet"));
		assertTrue(out, out.contains("Maven artifacts are in " + destination.toUri()));
	}
}
