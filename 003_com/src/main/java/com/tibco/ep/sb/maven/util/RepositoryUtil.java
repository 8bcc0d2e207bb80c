/*
 * Builds a resolver RepositorySystem and a session, then resolves an artifact together with its
 * transitive dependencies. Callers create the system first, then a session bound to a local
 * repository directory, and pass both, with the remote repositories, to
 * resolveTransitiveDependencies.
 */
package com.tibco.ep.sb.maven.util;

import java.util.List;

import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.connector.basic.BasicRepositoryConnectorFactory;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.impl.DefaultServiceLocator;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.spi.connector.RepositoryConnectorFactory;
import org.eclipse.aether.spi.connector.transport.TransporterFactory;
import org.eclipse.aether.transport.file.FileTransporterFactory;
import org.eclipse.aether.util.artifact.JavaScopes;
import org.eclipse.aether.util.filter.DependencyFilterUtils;

/**
 * Maven artifact resolution through the resolver, over file repositories.
 */
public final class RepositoryUtil {

	private RepositoryUtil() {
	}

	static RepositorySystem newEPRepositorySystem(DefaultServiceLocator.ErrorHandler errorHandler) {
		DefaultServiceLocator locator = MavenRepositorySystemUtils.newServiceLocator();
		// The basic connector moves artifacts through a transporter, and the only transporter
		// registered here is for file repositories.
		locator.addService(RepositoryConnectorFactory.class, BasicRepositoryConnectorFactory.class);
		locator.addService(TransporterFactory.class, FileTransporterFactory.class);
		// Failures to create a service go to the caller's handler.
		locator.setErrorHandler(errorHandler);
		return locator.getService(RepositorySystem.class);
	}

	static DefaultRepositorySystemSession newEPRepositorySystemSession(RepositorySystem system,
			String localRepositoryPath) {
		DefaultRepositorySystemSession session = MavenRepositorySystemUtils.newSession();
		// The local repository manager needs the session it will serve, so the session is created
		// first and is then given a manager for the local directory path.
		session.setLocalRepositoryManager(
				system.newLocalRepositoryManager(session, new LocalRepository(localRepositoryPath)));
		return session;
	}

	/**
	 * @param coordinates group:artifact:extension:classifier:version
	 * @return the artifact and its compile and runtime dependencies, resolved
	 */
	static List<ArtifactResult> resolveTransitiveDependencies(RepositorySystem system,
			RepositorySystemSession session, List<RemoteRepository> remoteRepositories, String coordinates)
			throws DependencyResolutionException {
		CollectRequest collect = new CollectRequest(
				new Dependency(new DefaultArtifact(coordinates), JavaScopes.COMPILE), remoteRepositories);
		// The classpath filter keeps dependencies whose scope belongs on the compile or runtime
		// classpath and leaves out test-scope ones; a failure to resolve is thrown as
		// DependencyResolutionException.
		DependencyRequest request = new DependencyRequest(collect,
				DependencyFilterUtils.classpathFilter(JavaScopes.COMPILE, JavaScopes.RUNTIME));
		// Each ArtifactResult carries a resolved artifact, including its file in the local
		// repository.
		return system.resolveDependencies(session, request).getArtifactResults();
	}
}
