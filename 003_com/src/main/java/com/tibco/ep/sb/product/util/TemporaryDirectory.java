package com.tibco.ep.sb.product.util;

import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * <p>
 * Utility for keeping a temporary directory under a given root, created on first use
 * and removed on {@link #close()}.
 * </p>
 */
public class TemporaryDirectory implements AutoCloseable {

	private Path directory;
	private final Path temporaryRoot;
	private final String namePrefix;

	public TemporaryDirectory(Path temporaryRoot, String namePrefix) {
		this.temporaryRoot = temporaryRoot;
		this.namePrefix = namePrefix;
	}

	public Path getDirectory() throws IOException {
		if (null == directory) {
			if (!Files.exists(temporaryRoot)) {
				Files.createDirectories(temporaryRoot);
			}
			// created once, then reused
			directory = Files.createTempDirectory(temporaryRoot, namePrefix);
		}
		return directory;
	}

	@Override
	public void close() {
		// Only a directory this instance created is removed; the root is kept.
		if (null != directory) {
			if (Files.exists(directory)) {
				Util.deleteDir(directory.toFile());
			}
		}
	}

	/**
	 * Creates exactly one level under the temporary directory and fails if that directory already
	 * exists, so each name can be requested only once per instance.
	 */
	public Path getWriteReadyDirectory(String name) throws IOException {
		Path wrDirectory = getDirectory().resolve(name);
		Files.createDirectory(wrDirectory);
		return wrDirectory;
	}
}
