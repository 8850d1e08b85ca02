/*
 * Bundle activator that keeps the bundle context in a static field between start and stop, and
 * reads key material packaged inside the bundle. On start it registers a public-key service whose
 * calls come back to getPublicKey here, and stop unregisters it. Every static accessor throws
 * IllegalStateException while the context is null, so they work only while the bundle is active.
 * getAuthorityCertificates scans the bundle's certs directory for certificate files and collects
 * the X.509 certificates in them. getPublicKey builds an RSA key from one hex line in
 * keys/public.key.
 */
package com.privavik.pulse2.client.common.provisioning.security.internal;

import com.privavik.pulse2.common.IPulsePublicKeyService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;

public class SecurityActivator extends Plugin {
	public static final String PLUGIN_ID = "com.privavik.pulse2.client.common.provisioning.security";

	/**
	 * Set in start and cleared in stop, and read by every static method, which refuses to run
	 * while it is null.
	 */
	private static BundleContext context;

	private static final String REGISTERED_CERTS_DIRECTORY = "certs";
	private ServiceRegistration publicKeyServiceRegistration;

	/**
	 * Looks up a service by the class's name and returns null when none is registered; loadCerts
	 * uses it to find an optional LogService.
	 */
	public static <E> E getService(Class<E> clazz) {
		if (context == null) {
			throw new IllegalStateException(
					PLUGIN_ID + " bundle not active");
		}

		ServiceReference reference = context
				.getServiceReference(clazz.getName());
		if (reference == null) {
			return null;
		}
		context.ungetService(reference);
		return (E) context.getService(reference);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The context is stored before the service is registered, because the registered service
		// calls getPublicKey, which needs it.
		SecurityActivator.context = context;

		PublicKeyServiceImpl impl = new PublicKeyServiceImpl();
		publicKeyServiceRegistration = context.registerService(
				IPulsePublicKeyService.class.getName(), impl,
				new Hashtable<String, String>());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared first, so static calls made once stopping begins fail fast with
		// IllegalStateException.
		SecurityActivator.context = null;
		publicKeyServiceRegistration.unregister();
		publicKeyServiceRegistration = null;
		super.stop(context);
	}

	public static Bundle[] getAllBundles() {
		if (context == null) {
			throw new IllegalStateException(
					PLUGIN_ID + " bundle not active");
		}

		return context.getBundles();
	}

	/**
	 * Reads authority certificates from the bundle's certs directory.
	 * @return set of X.509 certificates found there
	 * @throws CertificateException
	 */
	public static Set<X509Certificate> getAuthorityCertificates()
			throws CertificateException {
		if (context == null) {
			throw new IllegalStateException(
					PLUGIN_ID + " bundle not active");
		}

		Set<X509Certificate> certificates = new HashSet<X509Certificate>();
		CertificateFactory certificateFactory = CertificateFactory
				.getInstance("X.509"); //$NON-NLS-1$

		Bundle bundle = context.getBundle();
		// Each extension is searched in all-lower and all-upper case, so "x.pem" and "x.PEM" both
		// match but mixed case such as "x.Pem" does not. The false flag limits the search to the
		// top level of certs.
		for (String extension : new String[] { "der", "rsa", "pem", "crt",
				"p7b", "p7c", "pfx", "p12" }) {

			Set<String> patterns = new HashSet<String>();
			patterns.add("*." + extension);
			patterns.add("*." + extension.toUpperCase());

			for (String pattern : patterns) {

				// find certificates within certs directory
				Enumeration<?> entries = bundle.findEntries(
						REGISTERED_CERTS_DIRECTORY, pattern, false);
				// findEntries returns null when no file matches a pattern; loadCerts treats that
				// as nothing to add.
				loadCerts(certificates, certificateFactory, entries);
			}

		}
		// Duplicates found in several files collapse in the HashSet, because X509Certificate
		// equality compares the encoded certificate.
		return certificates;
	}

	private static void loadCerts(Set<X509Certificate> certificates,
			CertificateFactory certificateFactory, Enumeration<?> entries) {
		if (entries == null) {
			return;
		}

		// A file that cannot be read or parsed is logged as a warning, when a log service is
		// registered, and skipped, and the remaining files still load. Certificates that are not
		// X.509 are dropped.
		while (entries.hasMoreElements()) {
			URL url = (URL) entries.nextElement();
			try {
				InputStream in = url.openStream();
				try {

					// generateCertificates reads every certificate in the stream, so one file can
					// add several entries.
					for (Certificate certificate : certificateFactory
							.generateCertificates(in)) {
						if (certificate instanceof X509Certificate) {
							certificates.add((X509Certificate) certificate);
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				LogService log = getService(LogService.class);
				if (log != null) {
					log.log(LogService.LOG_WARNING,
							"Could not read certificates at " + url, e);
				}
			} catch (CertificateException e) {
				LogService log = getService(LogService.class);
				if (log != null) {
					log.log(LogService.LOG_WARNING,
							"Could not read certificates at " + url, e);
				}
			}
		}
	}

	public static PublicKey getPublicKey() {
		if (context == null) {
			throw new IllegalStateException(
					PLUGIN_ID + " bundle not active");
		}

		// The first line must be "modulus:exponent" in hex; for example "c3f1:10001" gives modulus
		// 0xc3f1 and exponent 65537. Lines after the first are ignored.
		URL keyURL = context.getBundle().getEntry("keys/public.key");
		if (keyURL == null) {
			Logger.getLogger(SecurityActivator.class.getName()).log(
					Level.SEVERE, "Could not find the keys/public.key file.");
			return null;
		}

		String keyS;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					keyURL.openStream()));
			try {
				keyS = reader.readLine();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Logger.getLogger(SecurityActivator.class.getName()).log(
					Level.SEVERE,
					"Could not read the public key from keys/public.key", e);
			return null;
		}

		if (keyS == null) {
			Logger.getLogger(SecurityActivator.class.getName())
					.log(Level.SEVERE,
							"Could not read the public key from "
									+ "keys/public.key, unexpected end of file.");
			return null;
		}

		// Only the first colon splits the line; with a second colon the text after it stays in the
		// exponent part and fails hex parsing.
		int colonPos = keyS.indexOf(':');
		if (colonPos < 0) {
			Logger.getLogger(SecurityActivator.class.getName())
					.log(Level.SEVERE,
							"Could not read the public key from "
									+ "keys/public.key, invalid key format.");
			return null;
		}
		String modulusS = keyS.substring(0, colonPos);
		String exponentS = keyS.substring(colonPos + 1);

		// Empty or non-hex halves throw NumberFormatException to the caller, not the logged null
		// return used for the file errors above.
		BigInteger modulus = new BigInteger(modulusS, 16);
		BigInteger exponent = new BigInteger(exponentS, 16);
		KeyFactory factory;
		try {
			// An RSA KeyFactory is required on every Java platform, so its absence is raised as an
			// unchecked exception.
			factory = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		try {
			return factory.generatePublic(new RSAPublicKeySpec(modulus,
					exponent));
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException(e);
		}
	}
}
