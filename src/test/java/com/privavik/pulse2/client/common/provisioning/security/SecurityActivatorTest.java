/*
 * Tests SecurityActivator's static lookups inside a real framework, launching target/classes and
 * stopping the framework after each test; BUNDLE also serves the other tests. It checks that the
 * public key service is registered and is gone once the bundle stops, and that lookups mirror the
 * BundleContext. It also checks that authority certificates are gathered from the bundle and an
 * attached fragment, with unreadable files skipped and logged.
 */
package com.privavik.pulse2.client.common.provisioning.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.provisioning.security.internal.PublicKeyServiceImpl;
import com.privavik.pulse2.client.common.provisioning.security.internal.SecurityActivator;
import com.privavik.pulse2.common.IPulsePublicKeyService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.hooks.service.FindHook;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogLevel;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

public class SecurityActivatorTest {
	static final File BUNDLE = new File("target/classes");

	private Framework framework;

	@After
	public void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	@Test
	public void startsAndStopsInEquinox() throws Exception {
		framework = EquinoxLauncher.launch(BUNDLE);
		BundleContext context = framework.getBundleContext();
		assertTrue(context.getService(context
				.getServiceReference(IPulsePublicKeyService.class)) instanceof PublicKeyServiceImpl);

		// Once stopped, the service is unregistered and every static helper throws
		// IllegalStateException.
		context.getBundle(EquinoxLauncher.location(BUNDLE)).stop();
		assertNull(context.getServiceReference(IPulsePublicKeyService.class));
		assertThrows(IllegalStateException.class,
				() -> SecurityActivator.getService(IPulsePublicKeyService.class));
		assertThrows(IllegalStateException.class,
				() -> SecurityActivator.getAllBundles());
		assertThrows(IllegalStateException.class,
				() -> SecurityActivator.getAuthorityCertificates());
	}

	@Test
	public void looksUpServicesAndBundles() throws Exception {
		framework = EquinoxLauncher.launch(BUNDLE);
		BundleContext context = framework.getBundleContext();
		assertSame(context.getService(context
				.getServiceReference(IPulsePublicKeyService.class)),
				SecurityActivator.getService(IPulsePublicKeyService.class));
		// A type with no registered service gives null, not an exception.
		assertNull(SecurityActivator.getService(Runnable.class));
		// Array equality is order-sensitive, so the bundles must come back in the context's order.
		assertArrayEquals(context.getBundles(), SecurityActivator.getAllBundles());
	}

	@Test
	public void readsCertificatesThatAFragmentAddsAndSkipsBrokenOnes()
			throws Exception {
		File fragment = new File("target/test-classes/fragment");
		File authority = new File(BUNDLE, "certs/authority.pem");
		// Being the same certificate as authority.pem, copy.crt adds no member to the expected
		// two-element set.
		Files.copy(authority.toPath(), new File(fragment, "certs/copy.crt")
				.toPath(), StandardCopyOption.REPLACE_EXISTING);
		framework = EquinoxLauncher.launch(BUNDLE, fragment);
		BundleContext context = framework.getBundleContext();
		BlockingQueue<String> warnings = new LinkedBlockingQueue<String>();
		context.getService(context.getServiceReference(LogReaderService.class))
				.addLogListener(entry -> {
					if (entry.getLogLevel() == LogLevel.WARN) {
						warnings.add(entry.getMessage());
					}
				});

		assertEquals(Set.of(certificate(authority),
				certificate(new File(fragment, "certs/OTHER.PEM"))),
				SecurityActivator.getAuthorityCertificates());
		// Waits up to ten seconds because log entries reach listeners asynchronously; the message
		// must end with the broken file's path.
		String warning = warnings.poll(10, TimeUnit.SECONDS);
		assertTrue(warning, warning.endsWith("certs/broken.der"));

		// With no log service to be found, the broken file is still skipped.
		context.registerService(FindHook.class, (finder, name, filter,
				all, references) -> {
			// The hook empties every lookup result for LogService, so the activator finds no log
			// service; reading must still skip broken.der and yield the same two certificates.
			if (LogService.class.getName().equals(name)) {
				references.clear();
			}
		}, null);
		assertEquals(2, SecurityActivator.getAuthorityCertificates().size());
	}

	private static X509Certificate certificate(File file) throws Exception {
		// Parses the first X.509 certificate in the file, PEM or DER.
		InputStream in = new FileInputStream(file);
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(in);
		} finally {
			in.close();
		}
	}
}
