/*
 * Static helpers for trees of files: copy a directory tree with an optional per-path filter and a
 * callback for each copied file, delete a tree bottom-up, list paths in sorted order, and set read
 * permissions where POSIX attributes exist. The three copy methods funnel into one walk, each
 * simpler variant filling in a no-op callback or an accept-all filter.
 */
package com.tibco.ep.sb.product.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PathUtil {

	public static Path getTemporaryDirectoryRoot() {
		String tmpdir = System.getProperty("java.io.tmpdir");
		// A single trailing separator is dropped, so "/tmp/" gives "/tmp".
		return Paths.get(tmpdir.endsWith(File.separator) ? tmpdir.substring(0, tmpdir.length() - 1) : tmpdir);
	}

	/**
	 * Delegates with a callback that does nothing, which in turn delegates with a filter that
	 * accepts every path.
	 */
	public static void copyDirectoryTree(Path source, Path destination, CopyOption... options) throws IOException {
		copyDirectoryTreeObserving(source, destination, (sourcePath, destinationPath) -> {}, options);
	}

	public static void copyDirectoryTreeObserving(Path source,
												  Path destination,
												  BiConsumer<Path, Path> copiedFileConsumer,
												  CopyOption... options) throws IOException {
		copyDirectoryTreeEx(source, destination, (sourcePath, destinationPath) -> true, copiedFileConsumer, options);
	}

	public static void copyDirectoryTreeEx(Path source,
										   Path destination,
										   BiPredicate<Path, Path> copyFilter,
										   BiConsumer<Path, Path> copiedFileConsumer,
										   CopyOption... options) throws IOException {
		// Comparing the FileSystem classes tells apart, for example, a zip file system from the
		// default one; resolving a Path from another provider throws ProviderMismatchException, so
		// in that case the relative path is resolved by its string form.
		boolean sameFileSystemType = source.getFileSystem()
			.getClass() == destination.getFileSystem()
			.getClass();
		Files.walkFileTree(
			source,
			new SimpleFileVisitor<Path>() {

				final Path getDestinationPath(Path sourceThing) {
					Path relativizedSourcePath = source.relativize(sourceThing);
					if (sameFileSystemType) {
						return destination.resolve(relativizedSourcePath);
					} else {
						// careful for resolution on different file systems
						return destination.resolve(relativizedSourcePath.toString());
					}
				}

				@Override
				public FileVisitResult visitFile(Path file,
					BasicFileAttributes attrs) throws IOException {
					Path destinationPath = getDestinationPath(file);
					// The filter sees both the source and the computed destination; a file it
					// rejects is skipped but the walk continues with the rest of the tree.
					if (copyFilter.test(file, destinationPath)) {
						// The caller's options pass straight through, so without REPLACE_EXISTING
						// an existing destination file makes Files.copy throw
						// FileAlreadyExistsException.
						Files.copy(file, destinationPath, options);
						copiedFileConsumer.accept(file, destinationPath);
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult preVisitDirectory(Path dir,
					BasicFileAttributes attrs) throws IOException {
					Path destinationPath = getDestinationPath(dir);
					// Directories go through the same filter; a rejected directory is not created,
					// yet the walk still descends into it and tests each entry on its own.
					if (copyFilter.test(dir, destinationPath)) {
						// createDirectories makes any missing parents and does not fail when the
						// directory already exists.
						Files.createDirectories(destinationPath);
					}
					return FileVisitResult.CONTINUE;
				}

			});

	}

	public static void deleteDirectoryTree(Path directory) throws IOException {
		// A missing path or a plain file is left alone without error.
		if (Files.isDirectory(directory)) {
			Files.walkFileTree(
				directory,
				new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file,
						BasicFileAttributes attrs) throws IOException {
						Files.delete(file);
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult postVisitDirectory(Path dir,
						IOException exc) throws IOException {
						// Directories are deleted in postVisitDirectory, after visitFile has
						// removed all their files, so each directory is empty when deleted and the
						// root goes last.
						Files.delete(dir);
						return FileVisitResult.CONTINUE;
					}
				});
		}
	}

	public static List<Path> newSortedListFromStream(Stream<Path> pathStream) {
		// The stream is closed on return, which releases the directory handle held by streams such
		// as those from Files.list.
		try (pathStream) {
			List<Path> zips = pathStream.collect(Collectors.toList());
			Collections.sort(zips);
			return zips;
		}
	}

	/**
	 * Owner read and write, group and others read only, i.e. rw-r--r--.
	 */
	private static final Set<PosixFilePermission> posixReadablePermissions = Stream
		.of(
			PosixFilePermission.OWNER_READ,
			PosixFilePermission.OWNER_WRITE,
			PosixFilePermission.GROUP_READ,
			PosixFilePermission.OTHERS_READ)
		.collect(Collectors.toSet());

	public static boolean supportsPosixFileAttributeViews(Path path) {
		return path.getFileSystem()
			.supportedFileAttributeViews()
			.contains("posix");
	}

	public static void setPathReadable(Path path) throws IOException {
		// On file systems without a POSIX attribute view the call does nothing.
		if (supportsPosixFileAttributeViews(path)) {
			Files.setPosixFilePermissions(path, posixReadablePermissions);
		}

	}

}
