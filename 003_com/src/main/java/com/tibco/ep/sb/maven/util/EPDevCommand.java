/*
 * Parses an epdev command line made of options followed by a verb and a target. It stores each
 * option in a field and then dispatches to one command method, which installs, deploys, cleans,
 * verifies or lists Maven artifacts for a product installation, or prepares them for offline use.
 * Most commands build Maven settings from the -D properties, an optional settings file and a Maven
 * home, then start an external mvn process through ProgramUse with JAVA_HOME set to the
 * installation's JDK. Install and deploy pass artifact Zips to ProductRepositorySync, which
 * returns Maven launch parameters only when a sync is needed. Offline runs install first, then
 * runs mvn over generated and bundled projects. Options must be fully parsed before dispatch
 * because the commands read the fields.
 */
package com.tibco.ep.sb.maven.util;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import com.melnodor.sb.util.CLI;
import com.melnodor.sb.util.ProgramUse;
import com.melnodor.sb.util.Util;
import com.tibco.ep.sb.product.util.PathUtil;
import com.tibco.ep.sb.product.util.SDKManager;
import com.tibco.ep.sb.product.util.TemporaryDirectory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.maven.settings.Settings;
import org.apache.maven.settings.building.SettingsBuildingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Management command-line to prepare for TIBCO Streaming development using Maven.
 */
public class EPDevCommand {
	
	/**
	 * Long option names. They are used both to build the option table and as the case labels when
	 * performCommand reads parsed options, so renaming one means changing both places.
	 */
	private static final String CLI_OPTION_ISOLATED_SUPPORT_FILE = "isolated-support-file";
	private static final String CLI_OPTION_ARCHIVED_LOCAL_REPOSITORY = "archived-local-repository";
	private static final String CLI_OPTION_PRODUCTS = "products";
	private static final String CLI_OPTION_BUILDING_ISOLATED = "building-isolated";
	private static final String CLI_OPTION_OFFLINE_RUNS_DEPLOY = "offline-runs-deploy";
	private static final String CLI_OPTION_DEBUG = "debug";
	private static final String CLI_OPTION_FOR_STUDIO = "for-studio";
	private static final String CLI_OPTION_VERBOSE = "verbose";
	private static final String CLI_OPTION_MAVEN_HOME = "maven-home";
	private static final String CLI_OPTION_SETTINGS = "settings";
	private static final String CLI_OPTION_FORCE = "force";
	private static final String CLI_OPTION_OTHER_ARTIFACTS = "other-artifacts";
	private static final String CLI_OPTION_EXCLUDE_SUPPLIED_CHECKSUMS = "exclude-supplied-checksums";
	private static final String CLI_OPTION_DEPLOY_WITH_METADATA = "deploy-with-metadata";

	/**
	 * Any exception that escapes performCommand is printed with its stack trace and ends the
	 * process with status 1. A command that runs normally exits from inside performCommand with
	 * its own status.
	 */
	public static void main(String[] args) {
		try {
			new EPDevCommand().performCommand(args);
		} catch (Exception e) {
			System.err.println("Unexpected exception: " + e.getLocalizedMessage());
			e.printStackTrace(System.err);
			System.exit(1);
		}
	}

	/**
	 * Numeric identifiers passed to CLI.newLongOption. performCommand never reads these numbers
	 * and identifies long-only options by their long name instead.
	 */
	private final int kVerboseOption = 1;
	private final int kForceOption = 2;
	private final int kForStudioOption = 3;
	private final int kOfflineToDeployPhase = 4;
	private final int kBuildingIsolated = 5;
	private final int kExcludeSuppliedChecksums = 6;
	private final int kDeployWithMetadata = 7;

	/**
	 * Option table. Only -s, -D and -X have short forms. -D takes two values split at '=' by the
	 * value separator, so each -Dkey=value yields a key and then a value. other-artifacts splits
	 * its values at commas. Options given a null description show no help text.
	 */
	private final CLI cli = new CLI(
			"epdev",
			CLI.newLongOption(kForceOption, CLI_OPTION_FORCE,
					"Update targets even when apparently ready"),
			CLI.newArgOption("s", CLI_OPTION_SETTINGS,
					"Alternate Maven settings file"),
			CLI.newArgOption("D", null,
					"property for Maven").argName("property=value").numberOfArgs(2).valueSeparator(),
			CLI.newArgOption(null, CLI_OPTION_MAVEN_HOME,
					"Alternate Maven installation"),
			CLI.newLongOption(kVerboseOption, CLI_OPTION_VERBOSE,
					"Show details during the command"),
			CLI.newLongOption(kForStudioOption, CLI_OPTION_FOR_STUDIO,
					"For Studio, get sources and javadoc, which can take twenty minutes or more if run the first time."),
			CLI.newArgOption(null, CLI_OPTION_PRODUCTS,
					"Operate on specific products (in a comma-separated list) instead of all installed products"),
			CLI.newOption('X', CLI_OPTION_DEBUG,
					"Produce execution debug output"),
			CLI.newLongOption(kOfflineToDeployPhase, CLI_OPTION_OFFLINE_RUNS_DEPLOY, null),
			CLI.newLongOption(kBuildingIsolated, CLI_OPTION_BUILDING_ISOLATED, null),
			CLI.newLongOption(kExcludeSuppliedChecksums, CLI_OPTION_EXCLUDE_SUPPLIED_CHECKSUMS,
					"Do not upload checksums to deployment; some artifact servers do not accept them."),
			CLI.newLongOption(kDeployWithMetadata, CLI_OPTION_DEPLOY_WITH_METADATA, null),
			CLI.newArgOption(null, CLI_OPTION_ARCHIVED_LOCAL_REPOSITORY, null),
			Option.builder()
					.longOpt(CLI_OPTION_OTHER_ARTIFACTS)
					.hasArgs()
					.argName("zip")
					.valueSeparator(',')
					.desc("Other artifact Zips (files or URLs separated by commas) to process outside this Streaming installation")
					.build(),
			Option.builder()
					.longOpt(CLI_OPTION_ISOLATED_SUPPORT_FILE)
					.hasArgs()
					.argName("file")
					.build());
	
	/**
	 * A deferred command. dispatchToCommand checks the arguments and returns one of these, and
	 * performCommand runs it and exits with the int it returns.
	 */
	private abstract class Action {
		abstract int perform() throws Exception;
	}
	
	/**
	 * Marks incorrect command-line use. performCommand prints its message followed by the usage
	 * diagnostic, not the general error line.
	 */
	static class UsageProblem extends Exception {
		UsageProblem(String message) {
			super(message);
		}
	}
	
	static class NoParametersExpected extends UsageProblem {
		NoParametersExpected(String command) {
			super("No parameters expected for " + command);
		}
	}
	
	/**
	 * Used by every command that takes no words after the verb and target. Any extra word raises
	 * NoParametersExpected, which is a UsageProblem.
	 */
	void expectNoParameters(String command, String[] args) throws UsageProblem {
		if (0 != args.length) {
			throw new NoParametersExpected(command);
		}
	}

	{
		// Instance initializer that adds help options, with this verb and target summary as the
		// header. Field initializers and initializer blocks run in source order, so cli is already
		// built when this runs.
		CharSequence help[] = {
				"deploy maven <destination>: copy product artifacts to a destination directory or URI",
				"install maven:   install product artifacts to the local Maven repository",
				"offline maven:   grab all relevant Maven artifacts for later offline operation",
				"clean maven:     remove TIBCO EP artifacts from the local repository",
				"clean-tibco maven: remove TIBCO artifacts from the local repository",
				"clean-all maven: remove all artifacts from the local repository",
				"display product: list groups of available product artifacts",
		};
		cli.newHelpOptions()
				.commandLineSyntax("command target")
				.header(new CLI.MultiCaseHelp("epdev", help));
	}
	
	{
		// The installation root comes from the streambase.home system property. This block assigns
		// the final installation field before the constructor body runs. If the property is unset,
		// Paths.get receives null and throws NullPointerException.
		Path installRoot = Paths.get(System.getProperty("streambase.home"));
		installation = new SDKManager.Installation(installRoot);
	}
	
	private final SDKManager.Installation installation;
	
	/**
	 * Filled in by performCommand before dispatch. An empty Optional means the default applies:
	 * the existing default user settings if there are any, the installation's Maven home, every
	 * installed product, and no archive.
	 */
	Optional<Path> mavenSettingsPath = Optional.empty();
	Optional<Path> mavenHomeOption = Optional.empty();
	Optional<List<String>> productsOption = Optional.empty();
	Optional<Path> archivedLocalRepositoryOption = Optional.empty();
	/**
	 * Properties from -D options. They feed Maven settings building, the sync launch parameters
	 * and every offline mvn run as -Dkey=value. When a key is repeated, the last value wins.
	 */
	private final HashMap<String, String> dMap = new HashMap<>();
	private final Logger logger = LoggerFactory.getLogger(EPDevCommand.class);
	
	boolean verbose = false;
	boolean force = false;
	boolean debug = false;
	boolean forStudio = false;
	/**
	 * Becomes deploy when offline-runs-deploy is given. getOfflineBuildMvnArgs uses it as the
	 * build goal for the first project of each offline bundle.
	 */
	String offlineMainGoal = "install";
	boolean excludeSuppliedChecksums = false;
	boolean deployWithMetadata = false;
	boolean offlineRunsDeploy = false;
	boolean buildIsolated = false;
	/**
	 * Set once isolated support Zips have been unpacked. Later calls to
	 * prepareLocalRepositoryUpdate then skip the copy, and commandOfflineMaven uses it to stop
	 * after install.
	 */
	boolean usedIsolated = false;
	
	/**
	 * An empty list means the installation's own Zips are used. When set, each list is a
	 * fixed-size Arrays.asList view of the option's values.
	 */
	private List<String> isolatedSupportFilesOption = new ArrayList<>();
	private List<String> moreArtifactsOption = new ArrayList<>();

	/**
	 * Tells Maven to build with two threads. It is put at the front of the go-offline, sources and
	 * javadoc argument lists.
	 */
	static final String aLittleParallel = "-T2";

	private EPDevCommand() {}

	/**
	 * With no -s option, returns MavenUtil's default user settings path, or empty. An explicit
	 * path is made absolute and must exist; if it does not, the process exits with status 1 before
	 * any command runs.
	 */
	private Optional<Path> resolveMavenUserSettings(String mavenSettingsOption) {
		if (null == mavenSettingsOption) {
			return MavenUtil.getExistingDefaultUserSettingsPath();
		} else {
			Path resolvedMavenUserSettings = Paths.get(mavenSettingsOption).toAbsolutePath();
			if (!Files.exists(resolvedMavenUserSettings)) {
				System.err.println("No Maven user settings at " + resolvedMavenUserSettings);
				System.exit(1);
			}
			return Optional.of(resolvedMavenUserSettings);
		}
	}

	/**
	 * Parses the options, copies them into fields, resolves the settings file, then dispatches.
	 * Once an action has been chosen, the JVM exits either with that action's status or with 1.
	 */
	private void performCommand(String[] args) throws Exception {
		CommandLine commandLine = cli.parseOptions(args);

		String[] positionalArgs = commandLine.getArgs();
		// Verb and target are the first two positional words. With fewer than two words, the usage
		// diagnostic is shown before they are read.
		if (positionalArgs.length < 2) {
			cli.showUsageDiagnostic();
		}
		String verb = positionalArgs[0];
		String target = positionalArgs[1];
		
		// Kept until every option has been read, so the settings file is resolved once, after the
		// loop.
		String mavenSettingsOption = null;

		// Options with no short name are matched by long name. The others are matched by the short
		// character that getId returns.
		for (Option o : commandLine.getOptions()) {
			if (null == o.getOpt()) {
				// there is no short option
				switch (o.getLongOpt()) {
				case CLI_OPTION_ARCHIVED_LOCAL_REPOSITORY:
					this.archivedLocalRepositoryOption = Optional.of(Paths.get(o.getValue()).toAbsolutePath());
					break;
					
				case CLI_OPTION_BUILDING_ISOLATED:
					this.buildIsolated = true;
					break;
					
				case CLI_OPTION_FOR_STUDIO:
					forStudio = true;
					break;
					
				case CLI_OPTION_FORCE:
					force = true;
					break;
					
				case CLI_OPTION_OTHER_ARTIFACTS:
					moreArtifactsOption = Arrays.asList(o.getValues());
					break;
					
				case CLI_OPTION_ISOLATED_SUPPORT_FILE:
					isolatedSupportFilesOption = Arrays.asList(o.getValues());
					break;
					
				case CLI_OPTION_MAVEN_HOME:
					mavenHomeOption = Optional.of(Paths.get(o.getValue()).toAbsolutePath());
					break;
					
				case CLI_OPTION_PRODUCTS:
					// The string is split at commas without trimming, so "a, b" gives "a" and " b"
					// with a leading space.
					productsOption = Optional.of(Arrays.asList(o.getValue().split(",")));
					break;

				// This option also changes the offline build goal from install to deploy.
				case CLI_OPTION_OFFLINE_RUNS_DEPLOY:
					this.offlineRunsDeploy = true;
					this.offlineMainGoal = "deploy";
					break;

				case CLI_OPTION_EXCLUDE_SUPPLIED_CHECKSUMS:
					this.excludeSuppliedChecksums = true;
					break;

				// Falls through into the verbose case, so deploy-with-metadata also turns on
				// verbose output.
				case CLI_OPTION_DEPLOY_WITH_METADATA:
					this.deployWithMetadata = true;
					/* fall through */

				case CLI_OPTION_VERBOSE:
					verbose = true;
					break;
				}
			} else {
				switch (o.getId()) {
				// -D values arrive as one flat array: key, value, key, value and so on. An odd
				// length means one pair has no value, for example -Dflag on its own, and the
				// process exits with status 1. Example: -Da=1 -Db=2 gives [a, 1, b, 2], which is
				// stored as a→1 and b→2.
				case 'D':
					String[] dOptions = o.getValues();
					int dOptionsLength = dOptions.length;
					if (1 == dOptionsLength % 2) {
						System.err.println("One of the -D property=value pairs is missing a value.");
						System.exit(1);
					}
					for (int iOption = 0; iOption < dOptionsLength; iOption++) {
						String key = dOptions[iOption];
						// Moves the index onto the value. The for update then moves it past the
						// value, so each pass uses two slots.
						++iOption;
						dMap.put(key, dOptions[iOption]);
					}
					break;

				case 's':
					mavenSettingsOption = o.getValue();
					break;

				case 'X':
					debug = true;
					break;
				}
			}
		}

		// Resolved only after the loop, so -s is honoured wherever it appears on the command line.
		mavenSettingsPath = resolveMavenUserSettings(mavenSettingsOption);

		// A UsageProblem from dispatch prints its message and the usage. Any other exception, from
		// dispatch or from the running command, prints its class and message and exits 1, so
		// exceptions thrown by actions never reach main's handler.
		try {
			Action action = dispatchToCommand(verb, target, positionalArgs);
			System.exit(action.perform());
		} catch (UsageProblem p) {
			System.err.println(p.getMessage());
			cli.showUsageDiagnostic();
		} catch (Exception p) {
			System.err.println("Error: " + p.getClass().getCanonicalName() + ": " + p.getLocalizedMessage());
			System.exit(1);
		}
	}

	/**
	 * Compares the target, then the verb, using exact case-sensitive equality, and returns a
	 * closure. Argument counts are checked here, so usage errors appear before any work starts.
	 * Words after the verb and target become commandArgs. Only deploy takes one, the destination;
	 * every other command takes none.
	 */
	private Action dispatchToCommand(String verb, String target, String[] positionalArgs) throws UsageProblem {
		String[] commandArgs = Arrays.copyOfRange(positionalArgs, 2, positionalArgs.length);

		if (target.equals("maven")) {
			
			if (verb.equals("install")) {
				expectNoParameters("install maven", commandArgs);
				return new Action() {
					@Override
					int perform() throws Exception {
						return commandInstallMaven();
					}
				};
			}
			// The three clean verbs differ only in the path under the local repository that they
			// delete. The clean-all verb passes an empty path, which deletes the whole repository
			// directory.
			if (verb.equals("clean")) {
				expectNoParameters("clean maven", commandArgs);
				return new Action() {
					@Override
					int perform() throws Exception {
						return commandCleanMaven("com/tibco/ep");
					}
				};
			}
			if (verb.equals("clean-tibco")) {
				expectNoParameters("clean-tibco maven", commandArgs);
				return new Action() {
					@Override
					int perform() throws Exception {
						return commandCleanMaven("com/tibco");
					}
				};
			}
			if (verb.equals("clean-all")) {
				expectNoParameters("clean-all maven", commandArgs);
				return new Action() {
					@Override
					int perform() throws Exception {
						return commandCleanMaven("");
					}
				};
			}
			// Exactly one word after "deploy maven" is accepted. Zero or two words raise the usage
			// error.
			if (verb.equals("deploy")) {
				if (1 != commandArgs.length) {
					throw new UsageProblem("deploy maven expects a destination");
				}
				return new Action() {
					@Override
					int perform() throws Exception {
						return commandDeployMaven(commandArgs[0]);
					}
				};
			}
			if (verb.equals("offline")) {
				expectNoParameters("offline maven", commandArgs);
				return new Action() {
					@Override
					int perform() throws Exception {
						return commandOfflineMaven();
					}
				};
			}
			if (verb.equals("verify")) {
				expectNoParameters("verify maven", commandArgs);
				return new Action() {
					@Override
					int perform() throws Exception {
						return commandVerifyMaven();
					}
				};
			}
			
		} else if (target.equals("product")) {
			
			if (verb.equals("display")) {
				expectNoParameters("display product", commandArgs);
				return new Action() {
					@Override
					int perform() throws Exception {
						return commandShowProduct();
					}
				};
			}
		}
		
		// Reached both for an unknown verb with a known target and for an unknown target.
		throw new UsageProblem("No command " + verb + " " + target);
	}
	
	/**
	 * File-tree visitor that checks each .md5 and .sha1 file against the file it names. errorCount
	 * counts missing content files, digest mismatches and missing digest algorithms.
	 */
	private final class RepositoryVerifier extends SimpleFileVisitor<Path> {
		private final Path localRepositoryPath;
		boolean relativeNoteGiven = false;
		int errorCount = 0;
		
		private RepositoryVerifier(Path localRepositoryPath) {
			this.localRepositoryPath = localRepositoryPath;
		}
		
		/**
		 * Prints the base directory only once, the first time any path is reported, so every later
		 * message can show a short relative path.
		 */
		Path getRepositoryRelativePath(Path p) {
			if (!relativeNoteGiven) {
				System.err.println("Paths reported are relative to " + localRepositoryPath);
				relativeNoteGiven = true;
			}
			return localRepositoryPath.relativize(p);
		}
		
		/**
		 * Takes the first space-separated token of the first line. This accepts both a bare hash
		 * and a line of the form "hash  filename".
		 */
		private String getReferenceMD(Path referencePath) throws IOException {
			try (BufferedReader digestStream = Files.newBufferedReader(referencePath)) {
				return digestStream.readLine().trim().split(" ")[0];
			}
		}
		
		/**
		 * Finds the content file by removing the suffix: foo-1.0.jar.sha1 with suffix .sha1 names
		 * foo-1.0.jar in the same directory. The content is read in 1024-byte blocks into the
		 * digest, hex-encoded, and compared with the reference ignoring case, so upper-case and
		 * lower-case stored digests both match.
		 */
		void handleDigestPath(Path referencePath, String suffix, String digestAlgorithm) throws IOException, NoSuchAlgorithmException {
			String fileNameString = referencePath.getFileName().toString();
			Path contentPath = referencePath.getParent().resolve(fileNameString.substring(0, fileNameString.length() - suffix.length()));
			if (!Files.exists(contentPath)) {
				Path digestPathR = getRepositoryRelativePath(referencePath);
				System.err.println("No content file for " + digestPathR);
				++errorCount;
			} else {
				String referenceMD = getReferenceMD(referencePath);
				MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
				try (InputStream fis = Files.newInputStream(contentPath)) {
					byte[] buffer = new byte[1024];
					int numRead;
					// read returns the number of bytes read, or -1 at end of stream. Only positive
					// counts go into the digest, and the loop ends on -1.
					do {
						numRead = fis.read(buffer);
						if (numRead > 0) {
							md.update(buffer, 0, numRead);
						}
					} while (numRead != -1);
				}
				byte[] digest = md.digest();
				String digestString = Util.toHexString(digest, 0, digest.length);
				if (0 != digestString.compareToIgnoreCase(referenceMD)) {
					++errorCount;
					
					Path contentPathR = getRepositoryRelativePath(contentPath);
					Path digestPathR = getRepositoryRelativePath(referencePath);
					
					System.err.println("Digest for " + contentPathR + " of " + digestString + " does not match");
					System.err.println("  " + referenceMD + " in " + digestPathR);
				} else if (verbose) {
					Path contentPathR = getRepositoryRelativePath(contentPath);
					System.out.println("Verified " + digestAlgorithm + " of " + contentPathR + ": " + digestString);
				}
			}
		}

		/**
		 * Files with any other suffix are ignored. A missing digest algorithm stops the whole
		 * walk. Mismatches and missing content are only counted, and the walk continues.
		 */
		@Override
		public FileVisitResult visitFile(Path digestPath, BasicFileAttributes attrs) throws IOException {
			String fileNameString = digestPath.getFileName().toString();
			try {
				if (fileNameString.endsWith(".md5")) {
					handleDigestPath(digestPath, ".md5", "MD5");
				} else if (fileNameString.endsWith(".sha1")) {
					handleDigestPath(digestPath, ".sha1", "SHA-1");
				}
			} catch (NoSuchAlgorithmException nsae) {
				++errorCount;
				System.err.println("Cannot verify content: " + nsae.getMessage());
				return FileVisitResult.TERMINATE;
			}
			return FileVisitResult.CONTINUE;
		}

		/**
		 * Caps the count at 255 because process exit statuses are normally limited to one byte.
		 * 300 errors exit with 255, and 0 errors exit with 0.
		 */
		public int getExitCode() {
			return Math.min(errorCount, 255);
		}

		/**
		 * The success message always goes to standard output. Only the error count uses the stream
		 * passed in.
		 */
		public void reportErrorStatus(PrintStream err) {
			if (0 == errorCount) {
				System.out.println("All digests for repository content verified.");
			} else {
				err.println(errorCount + " error(s) found.");
			}
		}
	}
	
	/**
	 * Walks the entire local repository named by the effective settings. The return value is the
	 * capped error count, so 0 means every digest matched.
	 */
	protected int commandVerifyMaven() throws Exception {
		Settings mavenSettings = getMavenSettings();
		Path localRepositoryPath = SettingsUtil.getLocalRepositoryPath(mavenSettings);
		System.out.println("Verifying content digests in " + localRepositoryPath + "...");
		RepositoryVerifier repositoryVerifier = new RepositoryVerifier(localRepositoryPath);
		Files.walkFileTree(localRepositoryPath, repositoryVerifier);
		repositoryVerifier.reportErrorStatus(System.err);
		return repositoryVerifier.getExitCode();
	}
	
	protected URI parameterToWagonSupportedURI(String thing) throws URISyntaxException {
		if (thing.matches("^(http|https|file|scp|sftp):/.+")) {
			return new URI(thing);
		} else {
			return Paths.get(thing).toAbsolutePath().toUri();
		}
	}
	
	/**
	 * Deletes the tree at the given relative path under the local repository. A missing target, or
	 * one that is not a directory, is reported and still returns 0. Only a failed deletion returns
	 * 1.
	 */
	protected int commandCleanMaven(String directoryPath) throws Exception {
		Settings mavenSettings = getMavenSettings();
		Path localRepositoryPath = SettingsUtil.getLocalRepositoryPath(mavenSettings);
		Path toClean = localRepositoryPath.resolve(directoryPath);
		if (verbose) {
			System.err.println("Clean Maven repository under " + toClean);
		}
		if (Files.isDirectory(toClean)) {
			try {
				PathUtil.deleteDirectoryTree(toClean);
			} catch (IOException e) {
				System.err.println("Problem while trying to delete "+ toClean + " in Maven local repository:");
				System.err.print("  ");
				System.err.println(e.getMessage());
				return 1;
			}
		} else {
			System.err.println("Nothing to clean under " + toClean);
		}
		return 0;
	}

	/**
	 * Default lister used when --other-artifacts is absent. It supplies the installed product
	 * artifact Zips, limited by --products when that is given.
	 */
	private ProductRepositorySync.SDKLocationsLister newProductSDKLocationsLister() {
		return new ProductRepositorySync.SDKZipsLocationsLister() {
			@Override
			protected List<Path> onSupplyZips() throws IOException {
				return listInstalledProductZips();
			}
		};
	}
	
	private ProductRepositorySync.Location parseMoreAsLocation(String more) {
		if (more.matches("^\\w\\w+://.+")) {
			try {
				return new ProductRepositorySync.Location(new URI(more));
			} catch (URISyntaxException e) {
				return new ProductRepositorySync.Location(Paths.get(more).toAbsolutePath());
			}
		} else {
			return new ProductRepositorySync.Location(Paths.get(more).toAbsolutePath());
		}
	}
	
	/**
	 * Handles each --other-artifacts entry in order. Local paths are passed through. URIs are
	 * downloaded into the temporary directory the sync supplies, as 1.zip, 2.zip and so on, and
	 * the resulting Location keeps both the URI and the downloaded file.
	 */
	private ProductRepositorySync.SDKLocationsLister newOtherSDKLocationsLister(final List<String> moreArtifactsOptions) {
		return new ProductRepositorySync.SDKLocationsLister() {
			@Override
			protected List<ProductRepositorySync.Location> onSupply(Path temporaryDirectory) throws IOException {
				ArrayList<ProductRepositorySync.Location> locations = new ArrayList<>();
				int downloadCounter = 0;
				for (String more : moreArtifactsOptions) {
					ProductRepositorySync.Location location = parseMoreAsLocation(more);
					if (location.isPathPresent()) {
						locations.add(location);
					} else {
						URLConnection connection = location.getUri().toURL().openConnection();
						connection.setDoInput(true);
						++downloadCounter;
						Path downloadedPath = temporaryDirectory.resolve(Integer.toString(downloadCounter) + ".zip");
						connection.connect();
						System.out.println("Downloading " + location.getUri());
						try (InputStream sdkFromURL = connection.getInputStream()) {
							Files.copy(sdkFromURL, downloadedPath);
						}
						locations.add(new ProductRepositorySync.Location(location.getUri(), downloadedPath));
					}
				}
				return locations;
			}
		};
	}

	/**
	 * When --other-artifacts is given, it replaces the installed product Zips entirely instead of
	 * adding to them.
	 */
	private ProductRepositorySync.SDKLocationsLister getArtifactZips() throws IOException {
		return this.moreArtifactsOption.isEmpty() ? newProductSDKLocationsLister() : newOtherSDKLocationsLister(moreArtifactsOption);
	}

	private List<Path> listInstalledProductZips() throws IOException {
		return this.installation.listProductArtifactZips(this.productsOption);
	}

	/**
	 * Builds a sync from the artifact Zips to the destination URI. The sync returns launch
	 * parameters only when something must be copied; --force turns its update check off. Maven's
	 * nonzero status is returned directly, and try-with-resources closes the sync on every path.
	 */
	protected int commandDeployMaven(String destinationString) throws Exception {
		URI destination = parameterToWagonSupportedURI(destinationString);

		boolean neededSync = false;
		
		System.out.println("Finding product Maven artifacts to deploy to " + destination + "...");
		try (final ProductRepositorySync s = new ProductRepositorySync(getArtifactZips(),
				destination, PathUtil.getTemporaryDirectoryRoot())) {
			
			s.setCheckForUpdates(!force);
			s.setExcludeSuppliedChecksums(this.excludeSuppliedChecksums);
			s.setIncludeMetadata(this.deployWithMetadata);
			// Passing dMap lets user -D properties take part in the launch parameters.
			Optional<MavenLaunchParameters> mlpMaybe = s.getSyncMavenLaunchParameters(dMap);

			if (mlpMaybe.isPresent()) {
				neededSync = true;
				System.out.println("Deploying Maven artifacts...");
				MavenLaunchParameters mlp = mlpMaybe.get();
				ProgramUse mvn = newMavenProgramUse("sync", mlp, new ArrayList<>());
				mvn.setWorkingDirectory(s.getSafeMavenNoProjectDirectory().toFile());
				int mvnExit = mvn.run();
				
				if (0 != mvnExit) {
					System.err.println("Maven exited with status code " + mvnExit);
					return mvnExit;
				} else {
					System.out.println("Maven artifacts are in " + destination);
				}

				System.out.println("Cleaning up deployment...");
			} else {
				System.out.println("Repository " + destination + " is up to date.");
			}
		}
		if (neededSync) {
			System.out.println("Done with deployment.");
		}

		return 0;
	}
	
	/**
	 * Lists the installed artifact Zips. Each file name must match SDKManager's categorizing
	 * pattern as a whole; for a match, capture groups 1, 2 and 6 are printed. A name that does not
	 * match is reported, not skipped.
	 */
	private int commandShowProduct() throws Exception {
		final Pattern azipPattern = Pattern.compile(SDKManager.artifactZipCategorizeRegex);

		List<Path> listProductArtifactZips = listInstalledProductZips();
		if (listProductArtifactZips.isEmpty()) {
			System.out.println("No product artifact Zip files for " + this.installation.getRoot());
		} else {
			for (Path azipPath : listProductArtifactZips) {
				String pathString = azipPath.getFileName().toString();
				Matcher m = azipPattern.matcher(pathString);
				if (m.matches()) {
					System.out.println(m.group(1) + " " + m.group(2) + " " + m.group(6));
				} else {
					System.out.println("Strange: " + pathString + " doesn't seem to follow the pattern.");
				}
			}
		}
		return 0;
	}

	/**
	 * Without --force, files already present at the destination are kept. With --force, every file
	 * passes the predicate and replaces the existing one.
	 */
	BiPredicate<Path, Path> getOfflineFileCopyPredicate() {
		if (this.force) {
			return (source, destination) -> true;
		} else {
			 return (source, destination) -> !Files.exists(destination);
		}
	}
	
	private List<Path> mapToPaths(List<String> pathStrings) {
		return pathStrings.stream()
				.map((String s) -> Paths.get(s).toAbsolutePath())
				.collect(Collectors.toList());
	}

	/**
	 * Paths given with --isolated-support-file take priority. Otherwise the installation's
	 * repository files ending in -isolated.zip are used, limited by --products.
	 */
	private List<Path> getIsolatedSupportZips() throws IOException {
		if (!this.isolatedSupportFilesOption.isEmpty()) {
			return mapToPaths(this.isolatedSupportFilesOption);
		}
		return this.installation.listProductRepositoryFilesWithSuffix(productsOption, (String s) -> s.endsWith("-isolated.zip"));
	}
	
	/**
	 * Returns whether isolated support is in use. When building isolated support itself, nothing
	 * is unpacked. Otherwise the root of each isolated Zip is copied into the local repository at
	 * most once per run; REPLACE_EXISTING only matters for files the predicate lets through, which
	 * are existing files only under --force.
	 */
	private boolean prepareLocalRepositoryUpdate(Path localRepositoryPath) throws IOException {
		if (this.buildIsolated) {
			/* this is a process for making isolated builds, so no other arrangements are necessary */
			return false;
		}
		
		if (this.usedIsolated) {
			/* we have already consulted local isolated artifacts */
			return true;
		}

		List<Path> isolates = getIsolatedSupportZips();
		if (!isolates.isEmpty()) {
			BiPredicate<Path, Path> copyPredicate = getOfflineFileCopyPredicate();
			for (Path isolate : isolates) {
				System.err.println("Installing isolated Maven support from " + isolate + "...");
				// Opens the Zip as a file system so its root can be copied like a directory tree.
				// try-with-resources closes it after each Zip.
				try (FileSystem zipFS = FileSystems.newFileSystem(isolate, null)) {
					Path repoInZip = zipFS.getPath("/");
					PathUtil.copyDirectoryTreeEx(repoInZip, localRepositoryPath, copyPredicate, (source, dest) -> {},
							StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
			this.usedIsolated = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unpacks isolated support before the sync, so those artifacts are already present when the
	 * sync decides what to install. The boolean result is not used here; commandOfflineMaven reads
	 * usedIsolated instead. MavenUtil's archetype crawl goal is added after the sync's own goals.
	 */
	private int commandInstallMaven() throws Exception {
		Settings mavenSettings = getMavenSettings();
		Path localRepositoryPath = SettingsUtil.getLocalRepositoryPath(mavenSettings);
		boolean neededSync = false;

		prepareLocalRepositoryUpdate(localRepositoryPath);

		System.out.println("Finding product Maven artifacts to install into " + localRepositoryPath + "...");
		try (final ProductRepositorySync s = new ProductRepositorySync(getArtifactZips(),
				localRepositoryPath, PathUtil.getTemporaryDirectoryRoot())) {
			
			s.setCheckForUpdates(!force);
			Optional<MavenLaunchParameters> mlpMaybe = s.getSyncMavenLaunchParameters(dMap);
			
			if (mlpMaybe.isPresent()) {
				neededSync = true;
				System.out.println("Installing Maven artifacts...");
				MavenLaunchParameters mlp = mlpMaybe.get();
				ProgramUse mvn = newMavenProgramUse("sync", mlp, Arrays.asList(MavenUtil.ARCHETYPE_CRAWL_GOAL));
				mvn.setWorkingDirectory(s.getSafeMavenNoProjectDirectory().toFile());
				int mvnExit = mvn.run();
				
				if (0 != mvnExit) {
					System.err.println("Maven exited with status code " + mvnExit);
					return mvnExit;
				} else {
					System.out.println("Maven artifacts are in the local repository.");
				}

				System.out.println("Cleaning up installation...");
			} else {
				System.out.println("Local repository is up to date.");
			}
		}
		if (neededSync) {
			System.out.println("Done with installation.");
		}

		return 0;
	}

	/**
	 * Built from the chosen Maven home, the -D properties as user properties, and the resolved
	 * settings file. Commands take their local repository path from the result.
	 */
	private Settings getMavenSettings() throws SettingsBuildingException {
		final Properties userProperties = new Properties();
		userProperties.putAll(dMap);
		return SettingsUtil.getSettings(getMavenHome(), Optional.of(userProperties), mavenSettingsPath);
	}
	
	/**
	 * Maven coordinates (group, artifact, version) used to name an archetype for project
	 * generation.
	 */
	static class GAV {
		private final String groupId;
		private final String artifactId;
		private final String version;

		public GAV(String groupId, String artifactId, String version) {
			this.groupId = groupId;
			this.artifactId = artifactId;
			this.version = version;
		}
		
		String getGroupId() {
			return groupId;
		}
		
		String getArtifactId() {
			return artifactId;
		}
		
		String getVersion() {
			return version;
		}
	}

	/**
	 * Runs archetype:generate non-interactively. The project artifactId is
	 * prefix-archetypeArtifactId, so prefix offline with eventflow-fragment-archetype gives
	 * offline-eventflow-fragment-archetype. The package equals the group id.
	 * createNewProjectFromArchetype depends on this naming to find the generated directory.
	 */
	private ProgramUse newProjectFromArchetypeProgramUse(GAV archetype, String projectGroupId, String projectPrefix) {
		String archetypeArtifactId = archetype.getArtifactId();
		String projectArtifactId = projectPrefix + "-" + archetypeArtifactId;
		return newMavenProgramUse("archetype generate", Arrays.asList(
			"archetype:generate",
			"-DinteractiveMode=false",
			"-DarchetypeGroupId=" + archetype.getGroupId(),
			"-DarchetypeArtifactId=" + archetypeArtifactId,
			"-DarchetypeVersion=" + archetype.getVersion(),
			"-DgroupId=" + projectGroupId,
			"-DartifactId=" + projectArtifactId,
			"-Dpackage=" + projectGroupId));
	}

	/**
	 * The version is the sbrt.version Maven property read from a new SDKManager, so the archetype
	 * version follows the installed product.
	 */
	private static GAV getEPArchetype(String archetypeArtifactId) {
		SDKManager sdkManager = new SDKManager();
		String productVersion = sdkManager.getMavenProperty("sbrt.version");
		return new GAV("com.tibco.ep", archetypeArtifactId, productVersion);
	}

	/**
	 * The first list runs go-offline through the dependency plugin as Maven resolves it by
	 * default. The second names the plugin with an explicit version coordinate.
	 */
	static final List<String> offlineDefaultGoOfflineMvnArgs = Arrays.asList(aLittleParallel, "dependency:go-offline");
	static final List<String> offlineNewGoOfflineMvnArgs = Arrays.asList(aLittleParallel, "org.apache.maven.plugins:maven-dependency-plugin:3.1.2:go-offline");
	/**
	 * Skips tests and install and starts with clean. getOfflineBuildMvnArgs copies this array and
	 * appends the main goal.
	 */
	static final String[] primeMvnArgs = new String[] {
		"-DskipTests=true",
		"clean",
		"-Dmaven.install.skip=true"
	};
	static final List<String> offlineSourcesMvnArgs = Arrays.asList(aLittleParallel, "dependency:sources");
	static final List<String> offlineJavadocMvnArgs = Arrays.asList(aLittleParallel, "dependency:resolve", "-Dclassifier=javadoc");
	static final List<String> offlineCleanArgs = Arrays.asList("clean");
	static final List<String> offlineVersionsSetArgs = Arrays.asList("versions:set", "-DnewVersion=99.9.9-SNAPSHOT");

	/**
	 * Builds the argument list for an offline bundle project. For the first project it adds the
	 * main goal, an optional scratch deployment repository, site and help:effective-pom; every
	 * list ends by removing the project's own artifact. Example for a later project:
	 * [-DskipTests=true, clean, -Dmaven.install.skip=true, install,
	 * build-helper:remove-project-artifact].
	 */
	private List<String> getOfflineBuildMvnArgs(Path temporaryRoot, boolean firstProject) {
		List<String> args = new ArrayList<>(Arrays.asList(primeMvnArgs));
		args.add(this.offlineMainGoal);
		if (this.offlineRunsDeploy && firstProject) {
			Path scratchDeploy = temporaryRoot.resolve("deploy");
			// altDeploymentRepository has the form id::layout::url, so deploy writes into a deploy
			// folder under the temporary root.
			args.add("-DaltDeploymentRepository=sb-private::default::" + scratchDeploy.toUri().toString());
		}
		if (firstProject) {
			args.add("site");
			args.add("help:effective-pom");
		}
		args.add("build-helper:remove-project-artifact");

		return args;
	}
	
	/**
	 * File names, compared ignoring case, that archiveLocalRepository leaves out of the archive.
	 */
	final List<String> chaffNames = Arrays.asList(
			"archetype-catalog",
			"_remote.repositories",
			"resolver-status.properties");
	
	private boolean isRepositoryChaff(Path source) {
		String name = source.getFileName().toString();
		return chaffNames.stream().anyMatch((String s) -> 0 == name.compareToIgnoreCase(s));
	}
	
	/**
	 * The path is relative to the local repository. Top-level myproject and test trees are
	 * dropped, and so is the two-level group tree checked second. Everything else, for example
	 * org/apache/..., is kept.
	 */
	private boolean isForIsolated(Path relative) {
		final String name0 = relative.getName(0).toString();
		if (name0.equals("myproject") || name0.equals("test")) {
			/* the sorts of projects made to exercise archetypes */
			return false;
		} else if (relative.getNameCount() > 1 && name0.equals("com") &&
			relative.getName(1).toString().equals("tibco")) {
			/* TIBCO artifacts are left out */
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Deletes any existing Zip and recreates it through a jar: file system opened with
	 * create=true. The whole local repository is copied except chaff and, when building isolated
	 * support, except the trees isForIsolated drops. The Zip file system writes the archive when
	 * closed, so the readable permission is set only after close.
	 */
	private void archiveLocalRepository(Path path) throws Exception {
		Path localRepository = SettingsUtil.getLocalRepositoryPath(getMavenSettings());
		
		FileSystem zipFS = null;
		try {
			Files.deleteIfExists(path);
			Map<String,String> zipFSMap = new HashMap<>();
			zipFSMap.put("create", "true");
			zipFS = FileSystems.newFileSystem(URI.create("jar:" + path.toUri().toString()), zipFSMap);
			PathUtil.copyDirectoryTreeEx(localRepository, zipFS.getPath("/"), (source, dest) -> {
				if (isRepositoryChaff(source)) {
					return false;
				} else if (buildIsolated) {
					return isForIsolated(localRepository.relativize(source));
				} else {
					return true;
				}
			}, (source, dest) -> {}, StandardCopyOption.COPY_ATTRIBUTES);
		} finally {
			if (null != zipFS) {
				zipFS.close();
				PathUtil.setPathReadable(path);
			}
		}
	}

	/**
	 * Runs install first. If isolated support was unpacked, install's status is returned and
	 * nothing else runs. Otherwise install must succeed, and the installation's offline-project
	 * Zips drive a series of mvn runs in a temporary directory. Returns 2 when there are no such
	 * Zips. offlineExit changes only when a bundled project fails; it then takes the running
	 * total, which also includes the archetype-creation statuses.
	 */
	private int commandOfflineMaven() throws Exception {
		int installExit = commandInstallMaven();
		if (this.usedIsolated) {
			if (this.forStudio) {
				System.err.println("Javadoc and sources for Studio are unavailable from isolated site support.");
			}
			System.err.println("Support for going offline available.");
			return installExit;
		} else {
		
			if (0 != installExit) {
				System.err.println("Cannot proceed with going offline because install failed.");
				return installExit;
			}
	
			List<Path> offlineProjectZips = this.installation.listProductRepositoryFilesWithSuffix(productsOption, (String s) -> s.contains(SDKManager.offlineProjectsNamePart));
	
			if (offlineProjectZips.isEmpty()) {
				System.err.println("No support for going offline available.");
				return 2;
			}

			int offlineExit = 0;
			System.out.println("Getting Maven artifacts for future offline operation.");
			// try-with-resources closes the temporary directory at the end of this block.
			// product-install is an empty directory passed to most runs as the product location
			// property.
			try (TemporaryDirectory tempo = new TemporaryDirectory(PathUtil.getTemporaryDirectoryRoot(), "offline")) {
				Path productInstallDirectory = tempo.getDirectory().resolve("product-install");
				Files.createDirectory(productInstallDirectory);
				int iOpZip = 0;
				int mvnOfflineExit = 0;
				String projectGroupName = "test.epdevofflinemaven";
				
				System.out.print("Exercising simple project creation.");
	
				// Generates and builds a plain Maven archetype project, then a product archetype
				// project. Each call adds its failures to mvnOfflineExit and returns the new
				// total.
				mvnOfflineExit = createNewProjectFromArchetype(
						new GAV("org.apache.maven.archetypes", "maven-archetype-simple", "1.4"),
						projectGroupName,
						Arrays.asList("install", "site", "build-helper:remove-project-artifact", "clean"),
						tempo,
						productInstallDirectory,
						mvnOfflineExit);

				System.out.println();
				System.out.print("Exercising Streaming project creation.");
	
				mvnOfflineExit = createNewProjectFromArchetype(
						getEPArchetype("eventflow-fragment-archetype"),
						projectGroupName,
						Arrays.asList("validate"),
						tempo,
						productInstallDirectory,
						mvnOfflineExit);
				
				System.out.println();
				
				// Each bundle is unpacked into its own numbered subdirectory (0, 1, ...). Its
				// project directories, meaning those with a readable pom.xml, are processed in
				// sorted order.
				for (Path offlineProjectZip : offlineProjectZips) {
					Path opWorkRoot = tempo.getDirectory().resolve(Integer.toString(iOpZip));
					try (FileSystem zipFS = FileSystems.newFileSystem(offlineProjectZip, null)) {
						Path repoInZip = zipFS.getPath("/");
						PathUtil.copyDirectoryTree(repoInZip, opWorkRoot);
					}
					List<Path> offlineProjects = PathUtil.newSortedListFromStream(Files.list(opWorkRoot)
							.filter((Path p) -> Files.isDirectory(p) && Files.isReadable(p.resolve("pom.xml"))));
					if (offlineProjects.isEmpty()) {
						System.err.println(offlineProjectZip + " did not contain any suitable projects.");
					} else {
						boolean firstProjectInSet = true;
						for (Path offlineProjectDirectory : offlineProjects) {
							String offlineProjectName = offlineProjectDirectory.getFileName().toString();
							System.out.print("Getting artifacts for " + offlineProjectName + " in " + offlineProjectZip.getFileName().toString());
							int projectMavenOfflineExit = 0;
							// Only the first project of each bundle gets the full build and the
							// default go-offline. Every project gets the go-offline with the
							// versioned plugin. With --for-studio, the javadoc and sources runs
							// pass the project directory itself as the product location.
							if (firstProjectInSet) {
								projectMavenOfflineExit = runMvnOnOfflineProject(offlineProjectDirectory, productInstallDirectory,
									getOfflineBuildMvnArgs(tempo.getDirectory(), firstProjectInSet));
							}
							if (firstProjectInSet) {
								projectMavenOfflineExit += runMvnOnOfflineProject(offlineProjectDirectory, productInstallDirectory, offlineDefaultGoOfflineMvnArgs);
							}
							projectMavenOfflineExit += runMvnOnOfflineProject(offlineProjectDirectory, productInstallDirectory, offlineNewGoOfflineMvnArgs);
							
							if (this.forStudio) {
								System.out.println();
								System.out.print( "  and their javadoc and sources.");
								projectMavenOfflineExit += runMvnOnOfflineProject(offlineProjectDirectory, offlineProjectDirectory, offlineJavadocMvnArgs);
								projectMavenOfflineExit += runMvnOnOfflineProject(offlineProjectDirectory, offlineProjectDirectory, offlineSourcesMvnArgs);
							}
							
							System.out.println();
							// After the first project's runs, it is cleaned and then set to the
							// snapshot version from offlineVersionsSetArgs.
							if (firstProjectInSet) {
	
								System.out.print("  Cleaning projects in " + offlineProjectName);
								projectMavenOfflineExit += runMvnOnOfflineProject(offlineProjectDirectory, productInstallDirectory, offlineCleanArgs);
								System.out.println("  Cleaned projects.");
	
								System.out.print("  Updating project version in " + offlineProjectName);
								projectMavenOfflineExit += runMvnOnOfflineProject(offlineProjectDirectory, productInstallDirectory, offlineVersionsSetArgs);
								System.out.println("  Updated project versions.");
								
							}
							// Each project directory is deleted after its runs, whether or not
							// they failed. A failure adds one to the count and processing
							// continues with the next project.
							Util.deleteDir(offlineProjectDirectory.toFile());
							if (0 != projectMavenOfflineExit) {
								System.err.println("Problem with offline project " + offlineProjectName + " in " + offlineProjectZip);
								System.err.println("Will continue.");
								++mvnOfflineExit;
								offlineExit = mvnOfflineExit;
							}
							firstProjectInSet = false;
						}
					}
					++iOpZip;
				}
				
			}
	
			// Archiving happens after the temporary directory has been closed, and whether or not
			// any offline project failed.
			if (archivedLocalRepositoryOption.isPresent()) {
				archiveLocalRepository(archivedLocalRepositoryOption.get());
			}
			
			if (0 == offlineExit) {
				System.out.println("Obtained Maven artifacts for future offline operation.");
			} else {
				System.err.println("Some TIBCO Streaming projects might not work in Maven offline mode.");
			}
			return offlineExit;
		}
	}

	/**
	 * Adds to the running status passed in and returns the new total. Generation runs in the
	 * temporary directory. Only if it succeeds are the goals run in the offline-<artifactId>
	 * directory it created, with product-install as the product location.
	 */
	private int createNewProjectFromArchetype(GAV archetype, String projectGroupName, List<String> goals, TemporaryDirectory temporaryDirectory, Path productInstallDirectory, int mvnOfflineExit) throws IOException {
		ProgramUse mvnNewProject = newProjectFromArchetypeProgramUse(archetype, projectGroupName, "offline");
		mvnNewProject.setWorkingDirectory(temporaryDirectory.getDirectory().toFile());
		int mvnNewProjectExit = mvnNewProject.run();
		String archetypeArtifactId = archetype.getArtifactId();
		if (0 != mvnNewProjectExit) {
			System.err.println("Could not create " + archetypeArtifactId + " project");
			mvnOfflineExit += mvnNewProjectExit;
		} else {
			Path projectDirectory = temporaryDirectory.getDirectory().resolve("offline-" + archetypeArtifactId);
			int mvnInitialGoalsExit = runMvnOnOfflineProject(projectDirectory, productInstallDirectory, goals);
			if (0 != mvnInitialGoalsExit) {
				System.err.println("Could not run initial goals " + archetypeArtifactId + " project");
				mvnOfflineExit += mvnInitialGoalsExit;
			}
		}
		return mvnOfflineExit;
	}

	/**
	 * Copies mvnArgs so the shared static lists are never changed. It then appends --errors when
	 * verbose, -f with the project POM, the product location property, --no-snapshot-updates when
	 * building isolated support, and the user -D properties. Prints one progress dot before the
	 * run and, unless verbose, one after.
	 */
	private int runMvnOnOfflineProject(Path offlineProjectDirectory, Path productInstallDirectory, List<String> mvnArgs) throws IOException {
		System.out.print(".");
		List<String> offlineProjectMvnArgs = new ArrayList<>(mvnArgs);
		if (this.verbose) {
			offlineProjectMvnArgs.add("--errors");
		}
		offlineProjectMvnArgs.add("-f");
		offlineProjectMvnArgs.add(offlineProjectDirectory.resolve("pom.xml").toString());
		offlineProjectMvnArgs.add("-Dcom.tibco.ep.ep-maven.product=" + productInstallDirectory.toString());
		if (this.buildIsolated) {
			offlineProjectMvnArgs.add("--no-snapshot-updates");
		}
		dMap.forEach(addPropertyValueAsDParameter(offlineProjectMvnArgs));
		ProgramUse mvn = newMavenProgramUse("offline", offlineProjectMvnArgs);
		mvn.setWorkingDirectory(offlineProjectDirectory.toFile());
		int mvnOfflineExit = mvn.run();
		if (!this.verbose) {
			System.out.print(".");
		}
		if (0 != mvnOfflineExit) {
			System.err.println("Maven exit " + mvnOfflineExit + " for " + String.join(" ", offlineProjectMvnArgs));
		}

		return mvnOfflineExit;
	}

	/**
	 * Appends MavenUtil's launch properties as -D arguments after the caller's arguments.
	 * newMavenProgramUseFromMLP then puts the common options in front.
	 */
	private ProgramUse newMavenProgramUse(String why, List<String> mavenArgs) {
		List<String> newMavenArgs = new ArrayList<>(mavenArgs);
		Optional<Map<String, String>> mMap = MavenUtil.getMavenLaunchProperties();
		if (mMap.isPresent()) {
			mMap.get().forEach(addPropertyValueAsDParameter(newMavenArgs));
		}
		return newMavenProgramUseFromMLP(why, newMavenArgs);
	}

	/**
	 * Common prefix: the mvn program from the chosen Maven home, batch mode, quiet unless verbose,
	 * --debug with -X, --update-snapshots under --force unless building isolated support, and the
	 * resolved settings file. The caller's arguments follow. The child process gets the
	 * installation's JDK as JAVA_HOME, and the caller's CLASSPATH, CLASSWORLDS_JAR, MAVEN_HOME and
	 * MAVEN_OPTS are removed, so they cannot affect the run.
	 */
	private ProgramUse newMavenProgramUseFromMLP(String why, List<String> mavenArgs) {
		List<String> mvnArgs = new ArrayList<String>();
		mvnArgs.add(MavenUtil.getMavenProgramPath(getMavenHome()).toString());
		mvnArgs.add("--batch-mode");
		if (!verbose) {
			mvnArgs.add("--quiet");
		}
		if (this.debug) {
			mvnArgs.add("--debug");
		}
		if (this.force && !this.buildIsolated) {
			mvnArgs.add("--update-snapshots");
		}
		if (this.mavenSettingsPath.isPresent()) {
			mvnArgs.add("--settings");
			mvnArgs.add(mavenSettingsPath.get().toString());
		}
		mvnArgs.addAll(mavenArgs);
		ProgramUse mvn = new ProgramUse("mvn " + why, mvnArgs, logger, null);
		String jdkHomeAsString = installation.getJDKHome().toString();
		if (verbose) {
			System.err.println("Using " + jdkHomeAsString + " as JAVA_HOME for Maven.");
			System.err.println("Maven command is: " + String.join(" ", mvnArgs));
		}
		mvn.setEnvironmentVariable("JAVA_HOME", jdkHomeAsString);
		mvn.removeEnvironmentVariable("CLASSPATH");
		mvn.removeEnvironmentVariable("CLASSWORLDS_JAR");
		mvn.removeEnvironmentVariable("MAVEN_HOME");
		mvn.removeEnvironmentVariable("MAVEN_OPTS");
		return mvn;
	}

	/**
	 * --maven-home takes priority. orElseGet asks the installation for its Maven home only when
	 * the option is absent.
	 */
	private Path getMavenHome() {
		return mavenHomeOption.orElseGet(() -> installation.getMavenHome());
	}

	/**
	 * Argument order is: the sync's launch properties as -D arguments, then its options, its
	 * goals, and finally any extra goals from the caller.
	 */
	private ProgramUse newMavenProgramUse(String why, MavenLaunchParameters mlp, List<String> extraArgs) {
		List<String> mvnArgs = new ArrayList<String>();
		mlp.forEachLaunchProperty(addPropertyValueAsDParameter(mvnArgs));
		mvnArgs.addAll(mlp.getOptionList());
		mvnArgs.addAll(mlp.getGoalList());
		mvnArgs.addAll(extraArgs);
		
		return newMavenProgramUseFromMLP(why, mvnArgs);
	}

	/**
	 * The returned consumer appends to the list it was given, so Map.forEach with it adds one
	 * -Dkey=value per entry, in the map's iteration order.
	 */
	private BiConsumer<String, String> addPropertyValueAsDParameter(List<String> mvnArgs) {
		return (String key, String value) -> mvnArgs.add("-D" + key + "=" + value);
	}
}
