/*
 * Launches the framework with target/classes as the bundle and prints the served public key, the
 * authority certificates and the platform bundles. It then validates the meta file named by
 * args[0] and prints the status with its children. The bundle is stopped before the framework, and
 * the finally block stops the framework even when a step throws.
 */
package com.privavik.pulse2.client.common.provisioning.security;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.security.internal.SecurityActivator;
import com.privavik.pulse2.common.IPulsePublicKeyService;

import java.io.File;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

/**
 * A caller of the bundle: starts it in Equinox, prints what it serves and
 * validates the blueprint whose installed meta file is the first argument.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		File bundleDirectory = new File("target/classes");
		Framework framework = EquinoxLauncher.launch(bundleDirectory);
		try {
			RSAPublicKey key = (RSAPublicKey) SecurityActivator.getService(
					IPulsePublicKeyService.class).getPublicKey();
			System.out.println("Public key (modulus:exponent): "
					+ key.getModulus().toString(16) + ":"
					+ key.getPublicExponent().toString(16));
			for (X509Certificate certificate : SecurityActivator
					.getAuthorityCertificates()) {
				System.out.println("Authority certificate: "
						+ certificate.getSubjectX500Principal() + ", serial "
						+ certificate.getSerialNumber().toString(16));
			}
			System.out.println("Platform bundles:");
			for (Bundle bundle : SecurityActivator.getAllBundles()) {
				System.out.println("  " + bundle.getSymbolicName() + ":"
						+ bundle.getVersion());
			}

			// Needs one argument; its file name serves as the blueprint's primary ID.
			File meta = new File(args[0]);
			IStatus status = BlueprintValidationService
					.validateBlueprintInstallation(new ClientBlueprint(
							meta.getName(), null, meta),
							new NullProgressMonitor());
			print(status, "");
			// Only one level of children is printed.
			for (IStatus child : status.getChildren()) {
				print(child, "  ");
			}

			// Found by the same location string that launch installed it under.
			framework.getBundleContext()
					.getBundle(EquinoxLauncher.location(bundleDirectory)).stop();
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	private static void print(IStatus status, String indent) {
		// Indexed by IStatus severity: OK 0, INFO 1, WARNING 2 and ERROR 4, so slot 3 holds
		// nothing.
		String[] severities = { "OK", "INFO", "WARNING", "", "ERROR" };
		System.out.println(indent + severities[status.getSeverity()] + " "
				+ status.getCode() + " " + status.getMessage());
	}
}
