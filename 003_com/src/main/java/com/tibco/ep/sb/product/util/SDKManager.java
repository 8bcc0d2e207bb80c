/*
 * Answers questions about an installed SDK tree on disk: where its Maven home, product artifact
 * zips and JDK live, and which product version it reports. Installation resolves fixed relative
 * paths under one root and lists artifact zips filtered by product prefix and name. SDKManager
 * itself reads bundled properties resources, and main prints the version and build line they
 * supply.
 */
package com.tibco.ep.sb.product.util;

import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.util.internal.InternalProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Predicate;

/**
 * <p>
 * Abstraction for reasoning about general aspects of the EP/SB SDK on the file system.
 * </p>
 */
public class SDKManager {

	/**
	 * Group 1 is the product name, group 2 the x.y.z version with an optional -SNAPSHOT, -ENGRn or
	 * -HFn suffix, then a dash and optional trailing text before ".zip"; e.g.
	 * "str-10.6.0-linux.zip" gives "str" and "10.6.0". The dash after the version is required, so
	 * "str-10.6.0.zip" does not match.
	 */
	public final static String artifactZipCategorizeRegex =
		"^(\\p{ASCII}.+)-(\\p{Digit}+\\.\\p{Digit}+\\.\\p{Digit}+(-(SNAPSHOT|ENGR\\p{Digit}+|HF\\p{Digit}+))?)(-(.+)?)\\.zip$";

	/**
	 * Zips whose name contains this part are left out of listProductArtifactZips.
	 */
	public final static String offlineProjectsNamePart = "-offline-projects";

	/**
	 * @return the preferred Java specification version for this product.
	 */
	public static String getPreferredJavaSpecificationVersion() {
		return "11";
	}

	public Collection<String> getKnownTIBCOEPProductCodes() {
		return Arrays.asList("str","sb-hp-fix");
	}

	public static class Installation {
		private final Path root;

		public Installation(Path root) {
			super();
			this.root = root;
		}

		public Path getRoot() {
			return root;
		}

		public Path getMavenProductArtifactDirectory() {
			return root.resolve("sdk/maven/product-artifact");
		}

		public List<Path> listProductArtifactZips(Optional<List<String>> products) throws IOException {
			// Keeps names ending in ".zip" that do not contain the offline-projects part, so
			// "str-10.6.0-offline-projects.zip" is dropped.
			return listProductRepositoryFilesWithSuffix(products, (s) -> s.endsWith(".zip")
				&& !s.contains(offlineProjectsNamePart));
		}

		private Predicate<Path> getProductRepositoryFilter(Optional<List<String>> products) {
			// An empty Optional accepts every path; a present list accepts a file name starting
			// with any product plus "-", so "str" matches "str-10.6.0-linux.zip" but not
			// "strx-1.0.0-a.zip", and a present empty list matches nothing.
			if (!products.isPresent()) {
				return (path) -> true;
			} else {
				return (path) -> products.get()
					.stream()
					.anyMatch((product) -> path.getFileName()
						.toString()
						.startsWith(product + "-"));
			}
		}

		public List<Path> listProductRepositoryFilesWithSuffix(Optional<List<String>> products,
			Predicate<String> namePredicate) throws IOException {
			Predicate<Path> productPathFilter = getProductRepositoryFilter(products);
			// Files.list reads only the direct entries of the artifact directory and throws an
			// IOException if it does not exist.
			return PathUtil.newSortedListFromStream(
				Files.list(getMavenProductArtifactDirectory())
					.filter(productPathFilter)
					.filter((p) -> namePredicate.test(p.getFileName()
						.toString())));
		}

		public Path getMavenHome() {
			return root.resolve("sdk/mvn");
		}

		public Path getBundledJDKHome() {
			Path jdk = root.resolve("jdk");
			// On macOS the bundled JDK keeps its home under Contents/Home.
			return InternalProperties.System.IS_MACOSX ? jdk.resolve("Contents/Home") : jdk;
		}

		public Path getJDKHome() {
			String javaSpecificationVersion = System.getProperty("java.vm.specification.version");
			// A 1.8 java.home may be the JDK itself (it holds a jre folder) or its nested jre,
			// whose parent is returned; e.g. "/opt/jdk8/jre" gives "/opt/jdk8". A 1.8 home
			// matching neither shape falls through to the checks below.
			if (javaSpecificationVersion.equals("1.8")) {
				Path javaHome = Paths.get(System.getProperty("java.home"));
				/* a 1.8 java.home may point at the JDK or at its nested jre; return the JDK home */
				if (Files.isDirectory(javaHome.resolve("jre"))) {
					return javaHome;
				} else if (javaHome.endsWith("jre")) {
					return javaHome.getParent();
				}
			}

			// The running JVM is used only when its version equals the preferred one; any other
			// version ends at the bundled JDK.
			if (getPreferredJavaSpecificationVersion().equals(javaSpecificationVersion)) {
				return Paths.get(System.getProperty("java.home"));
			}

			return getBundledJDKHome();
		}
	}

	private Properties getPropertiesFromResource(String resourceName) {
		// The name has no leading slash, so it resolves relative to this class's package.
		try (InputStream inputStream = SDKManager.class.getResourceAsStream(resourceName)) {
			Properties properties = new Properties();
			properties.load(inputStream);
			return properties;
		} catch (IOException e) {
			// The checked IOException is rethrown wrapped in an InternalException.
			throw new InternalException(e);
		}
	}

	public String getMavenProperty(String property) {
		// The resource is loaded again on each call; nothing is cached.
		return getPropertiesFromResource("maven-projects.properties").getProperty(property);
	}

	public Properties getProductVersionProperties() {
		return getPropertiesFromResource("product-version.properties");
	}

	/**
	 * Simple entry-point that just gives an 'at-a-glance' of the product version/build.
	 */
	public static void main(String[] args) {
		new SDKManager().reportVersions(System.out);
	}

	private void reportVersions(PrintStream out) {
		Properties pp = getProductVersionProperties();
		// Properties.get returns Object, so a missing key prints "null" in the message.
		out.println(MessageFormat.format(
				"TIBCO StreamBase (product) {0}, build {1}", pp.get("publicversion"),
				pp.get("timestamp")));
		out.println(StreamBaseClient.getVersion());
	}
}
