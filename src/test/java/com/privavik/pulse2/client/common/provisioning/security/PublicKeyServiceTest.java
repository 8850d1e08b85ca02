/*
 * Checks the public key service in a real framework, with one launch per test and stopFramework
 * after it. The first test shows that the served key verifies a signature made by
 * BlueprintValidationServiceTest.sign. The second rebuilds a bundle directory with a broken key
 * file and expects a null key, one SEVERE log record and a key error status from validation.
 */
package com.privavik.pulse2.client.common.provisioning.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.security.internal.SecurityActivator;
import com.privavik.pulse2.common.IPulsePublicKeyService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

public class PublicKeyServiceTest {
	// Held so that the logger and its handler are not collected.
	private static final Logger LOGGER = Logger
			.getLogger(SecurityActivator.class.getName());

	private Framework framework;

	@After
	public void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	@Test
	public void servesThePublicKey() throws Exception {
		framework = EquinoxLauncher.launch(SecurityActivatorTest.BUNDLE);
		byte[] data = "checksum".getBytes();
		// Sign-then-verify passes only if the served key pairs with the private key that sign
		// reads.
		Signature signature = Signature.getInstance("MD5withRSA");
		signature.initVerify(SecurityActivator.getService(
				IPulsePublicKeyService.class).getPublicKey());
		signature.update(data);
		assertTrue(signature.verify(BlueprintValidationServiceTest.sign(data)));
	}

	/**
	 * The bundle with no keys/public.key, an empty one and one without a colon.
	 */
	@Test
	public void givesNullWhenTheKeyCanNotBeRead() throws Exception {
		List<Level> levels = new ArrayList<Level>();
		LOGGER.addHandler(new Handler() {
			public void publish(LogRecord record) {
				levels.add(record.getLevel());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		// A copy of the real bundle's manifest with only the key file changed, so any difference
		// in behaviour comes from the key.
		File bundle = new File("target/key-test");
		File keyFile = new File(bundle, "keys/public.key");
		keyFile.getParentFile().mkdirs();
		new File(bundle, "META-INF").mkdirs();
		Files.copy(new File(SecurityActivatorTest.BUNDLE, "META-INF/MANIFEST.MF")
				.toPath(), new File(bundle, "META-INF/MANIFEST.MF").toPath(),
				StandardCopyOption.REPLACE_EXISTING);

		for (String key : new String[] { null, "", "b0c4" }) {
			// Deleting first makes the null case run with no key file at all.
			keyFile.delete();
			if (key != null) {
				Files.writeString(keyFile.toPath(), key);
			}
			framework = EquinoxLauncher.launch(bundle);
			// Drops records logged during startup, so the single SEVERE entry must come from the
			// getPublicKey call.
			levels.clear();
			assertNull(SecurityActivator.getService(IPulsePublicKeyService.class)
					.getPublicKey());
			assertEquals(List.of(Level.SEVERE), levels);
			// The key file doubles as the meta path; the test expects the key error code whatever
			// that file holds.
			assertEquals(IBlueprintValidationErrorCodes.ERROR_COULD_NOT_READ_PUBLIC_KEY,
					BlueprintValidationService.validateBlueprintInstallation(
							new ClientBlueprint("test", null, keyFile), null)
							.getCode());
			// Each pass needs its own framework, so each one is stopped before the next launch.
			stopFramework();
		}
	}
}
