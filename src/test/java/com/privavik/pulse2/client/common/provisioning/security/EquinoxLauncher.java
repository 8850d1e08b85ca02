/*
 * Builds and starts an Equinox framework and installs every class-path jar that carries a
 * Bundle-SymbolicName, except the framework's own. It then installs each given directory in place
 * and starts all non-fragment bundles. Callers find an installed directory again through location,
 * so launch and location must produce the same string.
 */
package com.privavik.pulse2.client.common.provisioning.security;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts a real Equinox framework with the bundles of the class path and the
 * given bundle directories, as the host starts this bundle.
 */
public class EquinoxLauncher {

	public static Framework launch(File... bundleDirectories) throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Constants.FRAMEWORK_STORAGE,
				new File("target/osgi").getAbsolutePath());
		// Storage is wiped on the first init of each new framework, so bundles from an earlier run
		// are not reloaded.
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN,
				Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// The caller sees the very classes of this project that the framework started.
		properties.put("osgi.parentClassloader", "app");
		// Classes in these packages come from the parent loader, so static state such as
		// SecurityActivator's is shared with the caller.
		properties.put(Constants.FRAMEWORK_BOOTDELEGATION,
				"com.privavik.pulse2.common,"
						+ "com.privavik.pulse2.common.util,"
						+ "com.privavik.pulse2.client.common.provisioning.blueprint,"
						+ "com.privavik.pulse2.client.common.provisioning.security,"
						+ "com.privavik.pulse2.client.common.provisioning.security.internal");
		// Takes the first FrameworkFactory on the class path; with none, next() throws
		// NoSuchElementException.
		Framework framework = ServiceLoader.load(FrameworkFactory.class)
				.iterator().next().newFramework(properties);
		framework.start();

		BundleContext context = framework.getBundleContext();
		for (String entry : System.getProperty("java.class.path").split(
				File.pathSeparator)) {
			if (!entry.endsWith(".jar")) {
				continue;
			}
			JarFile jar = new JarFile(entry);
			try {
				Manifest manifest = jar.getManifest();
				// The header may carry directives after a semicolon, as in "x;singleton:=true", so
				// only the part before it is compared.
				String name = manifest == null ? null : manifest
						.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
				// The framework's own jar is the system bundle.
				if (name != null
						&& !name.split(";")[0].trim().equals("org.eclipse.osgi")) {
					context.installBundle(new File(entry).toURI().toString());
				}
			} finally {
				jar.close();
			}
		}
		for (File directory : bundleDirectories) {
			context.installBundle(location(directory));
		}
		for (Bundle bundle : context.getBundles()) {
			// Fragments cannot be started; they attach to their host instead.
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start();
			}
		}
		return framework;
	}

	public static String location(File bundleDirectory) {
		// The "reference:" prefix makes the framework read the directory where it lies rather than
		// copy it into storage.
		return "reference:" + bundleDirectory.getAbsoluteFile().toURI();
	}
}
