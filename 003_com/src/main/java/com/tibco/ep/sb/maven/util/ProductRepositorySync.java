package com.tibco.ep.sb.maven.util;

import com.tibco.ep.sb.product.util.PathUtil;
import com.tibco.ep.sb.product.util.TemporaryDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * <p>
 * Syncs product artifacts from a list of locations (paths to local zips etc.) to
 * a target repository path.
 * </p>
 * <p>
 * Implements {@link AutoCloseable} to manage cleanup of temporary data.
 * {@link #close()} simply removes the temporary directory.
 * </p>
 */
public class ProductRepositorySync implements AutoCloseable {

	private final Location targetRepository;
	private final TemporaryDirectory temporaryDirectory;
	private final SDKLocationsLister sdksLister;
	/**
	 * When false, every zip counts as needing an update; when true, a zip needs one only if one of
	 * its interesting artifacts is missing from the target.
	 */
	boolean checkForUpdates = false;
	boolean excludeSuppliedChecksums = false;
	boolean includeMetadata = false;


	/**
	 * Wraps the simply path-or-uri modeled location of a repository, SDK, etc.
	 * A path is only derived from {@code file} scheme uris.
	 */
	public static class Location {
		private final Optional<Path> path;
		private final URI uri;

		public Location(Path path) {
			uri = path.toUri();
			this.path = Optional.of(path);
		}

		/**
		 * Only "file" scheme URIs get a path; any other scheme leaves the path empty, and such a
		 * location cannot be opened as a zip.
		 */
		public Location(URI uri) {
			this.uri = uri;
			if (uri.getScheme().equals("file")) {
				path = Optional.of(Paths.get(uri));
			} else {
				path = Optional.empty();
			}
		}

		public Location(URI uri, Path path) {
			this.uri = uri;
			this.path = Optional.of(path);
		}

		public URI getUri() {
			return uri;
		}

		public boolean isPathPresent() {
			return path.isPresent();
		}

		/**
		 * Call only when isPathPresent() is true; an empty path makes Optional.get throw
		 * NoSuchElementException.
		 */
		public Path getPath() {
			return path.get();
		}

		public String getDetail() {
			return path.isPresent() ? path.get().toString() : uri.toString();
		}
	}

	/**
	 * <p>
	 * Strategy for supplying the locations of SDKs, e.g. addressable zips.
	 * The supplied list is computed once and cached.
	 * </p>
	 */
	public abstract static class SDKLocationsLister {

		protected SDKLocationsLister() {

		}

		private List<Location> locations = null;

		/**
		 * The callable runs only while nothing is cached, so the temporary directory is created on
		 * the first supply only. If onSupply throws, nothing is cached and the next call retries,
		 * running the callable again.
		 */
		List<Location> supply(Callable<Path> temporaryDirectory) throws Exception {
			synchronized (this) {
				if (null == locations) {
					locations = onSupply(temporaryDirectory.call());
				}
				return locations;
			}
		}

		protected abstract List<Location> onSupply(Path temporaryDirectory) throws IOException;

	}

	/**
	 * SDK locations lister that supplies zip paths.
	 */
	public abstract static class SDKZipsLocationsLister extends SDKLocationsLister {

		@Override
		protected List<Location> onSupply(Path temporaryDirectory) throws IOException {
			return onSupplyZips()
				.stream()
				.map((p) -> new Location(p))
				.collect(Collectors.toList());
		}

		protected abstract List<Path> onSupplyZips() throws IOException;

	}

	/**
	 * Lists the SDK locations; the temporary directory handed to the lister is only
	 * created when the lister is first asked to supply.
	 */
	private List<Location> listSDKLocations() throws Exception {
		// "U" can be created only once per temporary directory; the lister's caching keeps this to
		// a single call.
		return sdksLister.supply(() -> temporaryDirectory.getWriteReadyDirectory("U"));
	}

	public ProductRepositorySync(SDKLocationsLister sdksLister,
		Path targetRepository,
		Path temporaryDirectoryRoot) {
		this(sdksLister, new Location(targetRepository), temporaryDirectoryRoot);
	}

	public ProductRepositorySync(SDKLocationsLister sdksLister,
		URI targetRepository,
		Path temporaryDirectoryRoot) {
		this(sdksLister, new Location(targetRepository), temporaryDirectoryRoot);
	}

	public ProductRepositorySync(SDKLocationsLister sdksLister,
		Location targetRepository,
		Path temporaryDirectoryRoot) {
		this.sdksLister = sdksLister;

		this.targetRepository = targetRepository;
		this.temporaryDirectory = new TemporaryDirectory(temporaryDirectoryRoot, "pr");
	}

	public void setCheckForUpdates(boolean check) {
		checkForUpdates = check;
	}

	public void setExcludeSuppliedChecksums(boolean exclude) {
		excludeSuppliedChecksums = exclude;
	}

	public void setIncludeMetadata(boolean includeMetadata) {
		this.includeMetadata = includeMetadata;
	}

	/**
	 * Needs at least three dot-separated parts, so "a.jar.sha1" is a checksum but "a.sha1" is not.
	 * The extension match is case-sensitive.
	 */
	private static boolean isChecksumFilename(String filename) {
		String[] parts = filename.split(Pattern.quote("."));
		if (parts.length > 2) {
			String lastPart = parts[parts.length - 1];
			return lastPart.equals("md5") || lastPart.equals("sha1");
		} else {
			return false;
		}
	}

	/**
	 * Builds a parameter set that is sufficient to sync the {@link #targetRepository} to the summed sets
	 * of product artifacts supplied by the {@link SDKLocationsLister} instance of this service instance.
	 * May throw any {@link Exception} object that occurs in / under any of the workings.
	 */
	public Optional<MavenLaunchParameters> getSyncMavenLaunchParameters(Map<String, String> launchProperties)
		throws Exception {
		List<Location> artifactZips = listSDKLocations();

		if (artifactZips.isEmpty()) {
			// No zips to sync. Bail.
			return Optional.empty();
		}

		// All zips unpack into this one directory. With REPLACE_EXISTING, a file present in
		// several zips keeps the copy from the last zip in list order.
		Path newRepository = temporaryDirectory.getWriteReadyDirectory("R");

		boolean needsAction = false;
		// Every zip is checked and copied, not only the first one that needs an update.
		for (Location artifactLocation : artifactZips) {
			if (prepareRepositoryUpdateFromZip(artifactLocation, newRepository)) {
				needsAction = true;
			}
		}
		if (needsAction) {
			return Optional.of(
				new MavenLaunchParameters("product-artifact-sync",
					launchProperties,
					Arrays.asList(
						"org.codehaus.mojo:wagon-maven-plugin:2.0.2:merge-maven-repos"
					),
					/* source: unpacked zips */
					newRepository.toUri(),
					/* target: maven repo */
					targetRepository.getUri()
					));

		} else {
			return Optional.empty();
		}

	}

	protected Model readModel(Path file) throws IOException {
		try (InputStream inputStream = Files.newInputStream(file)) {
			return new MavenXpp3Reader()
				.read(inputStream);
		} catch (IOException e) {
			// I/O failures pass through unchanged; only parse errors become unchecked.
			throw e;
		} catch (XmlPullParserException e) {
			throw new RuntimeException("Cannot read pom " + file, e);
		}
	}

	private boolean prepareRepositoryUpdateFromZip(Location artifactZip,
		Path newRepository) throws IOException {
		// Opens the zip as a file system, which needs a location with a path. The copy must finish
		// before the file system is closed at the end of the block.
		try (FileSystem zipFS = FileSystems.newFileSystem(artifactZip.getPath(), null)) {
			Path repoInZip = zipFS.getPath("/");
			return prepareRepositoryUpdate(repoInZip, newRepository);
		}
	}

	private boolean shouldIncludeFile(Path source) {
		// Directories always pass so the walk recreates the layout; only regular files are
		// filtered. Metadata names match case-insensitively.
		if (Files.isDirectory(source)) {
			return true;
		} else {
			String name = source.getFileName().toString();
			if (0 == name.compareToIgnoreCase("maven-metadata.xml")) {
				return includeMetadata;
			} else if (isChecksumFilename(name)) {
				return !excludeSuppliedChecksums;
			} else {
				return true;
			}
		}
	}

	private boolean prepareRepositoryUpdate(Path artifactDirectory,
		Path newRepository) throws IOException {
		boolean needsUpdate = needsRepositoryUpdate(artifactDirectory);

		if (needsUpdate) {
			PathUtil.copyDirectoryTreeEx(artifactDirectory, newRepository,
				(source, destination) -> shouldIncludeFile(source),
				(source, destination) -> {},
				StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.COPY_ATTRIBUTES);
		}

		return needsUpdate;
	}

	public boolean needsRepositoryUpdate() throws Exception {
		for (Location artifactZip : listSDKLocations()) {
			if (needsRepositoryUpdateFromZip(artifactZip)) {
				return true;
			}
		}
		return false;
	}

	private boolean needsRepositoryUpdateFromZip(Location artifactZip) throws IOException {
		try (FileSystem zipFS = FileSystems.newFileSystem(artifactZip.getPath(), null)) {
			Path repoInZip = zipFS.getPath("/");
			return needsRepositoryUpdate(repoInZip);
		}
	}

	private boolean needsRepositoryUpdate(Path artifactDirectory) throws IOException {
		// A one-element array, because the anonymous visitor cannot assign a captured local.
		boolean[] needsUpdate = new boolean[] { false };
		// A target without a file path cannot be inspected, so an update is always assumed.
		if (!targetRepository.isPathPresent()) {
			needsUpdate[0] = true;
		} else {
			final Path targetRepositoryPathActual = targetRepository.getPath();

			if (Files.exists(targetRepositoryPathActual) && checkForUpdates) {
				Files.walkFileTree(artifactDirectory,
					new SimpleFileVisitor<Path>() {
						@Override
						public FileVisitResult visitFile(Path file,
							BasicFileAttributes attrs) throws IOException {
							if (MavenUtil.isInterestingArtifactPath(file)) {
								// build the properly resolved path on the target filesystem & test for existence
								if (!Files.exists(targetRepositoryPathActual
									.resolve(artifactDirectory.relativize(file)
										.toString()))) {
									needsUpdate[0] = true;
									// One missing artifact is enough; the rest of the zip is not
									// walked.
									return FileVisitResult.TERMINATE;
								}
							}
							return FileVisitResult.CONTINUE;
						}
					});
			} else {
				needsUpdate[0] = true;
			}
		}
		return needsUpdate[0];
	}

	@Override
	public void close() {
		this.temporaryDirectory.close();

	}

	/**
	 * Returns the root temporary directory, creating it on the first call; close() removes it.
	 */
	public Path getSafeMavenNoProjectDirectory() throws IOException {
		return temporaryDirectory.getDirectory();
	}

}
