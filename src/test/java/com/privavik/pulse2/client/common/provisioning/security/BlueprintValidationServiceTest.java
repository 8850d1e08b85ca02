/*
 * Runs validateBlueprintInstallation in a real Equinox framework started once for the class,
 * writing each meta as a properties file in a temporary folder. signedMeta builds a meta that
 * should pass, and each test alters one property of it. warnings checks that the result is the
 * blueprint validation status with only warning children, and returns their codes. Bundle lists
 * come from SecurityActivator.getAllBundles, so they match whatever the launcher installed.
 */
package com.privavik.pulse2.client.common.provisioning.security;

import static org.junit.Assert.assertEquals;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.security.internal.SecurityActivator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

public class BlueprintValidationServiceTest implements
		IBlueprintValidationErrorCodes {
	private static final HexFormat HEX = HexFormat.of();

	private static final byte[] REQUIREMENTS = "requirements".getBytes();

	private static final byte[] BUNDLES = "bundles".getBytes();

	private static Framework framework;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void launch() throws Exception {
		framework = EquinoxLauncher.launch(SecurityActivatorTest.BUNDLE);
	}

	@AfterClass
	public static void stop() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	/**
	 * Signs as the authority does, with the stand-in key in stubs/.
	 */
	static byte[] sign(byte[] data) throws Exception {
		// The PEM text between the end of the first "-----" line (indexOf plus the six characters
		// of "-----\n") and "-----END" is the base64 PKCS#8 key; the MIME decoder skips its line
		// breaks. MD5withRSA is the algorithm PublicKeyServiceTest verifies with.
		String pem = new String(Files.readAllBytes(Paths
				.get("stubs/authority-private.pem")), StandardCharsets.US_ASCII);
		String base64 = pem.substring(pem.indexOf("-----\n") + 6,
				pem.indexOf("-----END"));
		Signature signature = Signature.getInstance("MD5withRSA");
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(base64))));
		signature.update(data);
		return signature.sign();
	}

	/**
	 * @return a meta that verifies clean against the running platform
	 */
	private static Properties signedMeta() throws Exception {
		Properties meta = new Properties();
		meta.setProperty("primaryID", "test");
		// The checksums are just the raw bytes of two words in hex; only their signatures have to
		// match them.
		meta.setProperty("requirementsChecksum", HEX.formatHex(REQUIREMENTS));
		meta.setProperty("requirementsSignature", HEX.formatHex(sign(REQUIREMENTS)));
		meta.setProperty("installedBundlesChecksum", HEX.formatHex(BUNDLES));
		meta.setProperty("installedBundlesSignature", HEX.formatHex(sign(BUNDLES)));
		// Each entry ends with a comma, which reportsBundleListFindings relies on when it appends
		// or cuts an entry.
		StringBuilder bundles = new StringBuilder();
		for (Bundle bundle : SecurityActivator.getAllBundles()) {
			bundles.append(bundle.getSymbolicName()).append(':')
					.append(bundle.getVersion()).append(',');
		}
		meta.setProperty("installedBundles", bundles.toString());
		return meta;
	}

	private IStatus validate(Properties meta) throws Exception {
		// A new file per call, so each validation reads only the meta it was given.
		File file = folder.newFile();
		OutputStream out = new FileOutputStream(file);
		try {
			meta.store(out, null);
		} finally {
			out.close();
		}
		return validate(file);
	}

	private static IStatus validate(File metaFile) {
		return BlueprintValidationService.validateBlueprintInstallation(
				new ClientBlueprint("test", null, metaFile), null);
	}

	/**
	 * @return the codes of the status's children, each of them a warning
	 */
	private static List<Integer> warnings(IStatus status) {
		assertEquals(INFO_BLUEPRINT_VALIDATION, status.getCode());
		List<Integer> codes = new ArrayList<Integer>();
		for (IStatus child : status.getChildren()) {
			assertEquals(IStatus.WARNING, child.getSeverity());
			codes.add(child.getCode());
		}
		return codes;
	}

	@Test
	public void validatesACleanInstallation() throws Exception {
		IStatus status = validate(signedMeta());
		assertEquals(List.of(), warnings(status));
		assertEquals(IStatus.OK, status.getSeverity());
	}

	@Test
	public void reportsSignatureFindings() throws Exception {
		Properties meta = signedMeta();
		// A genuine signature over the wrong data must read as tampering, while the single byte
		// "00" cannot verify at all and reads as an invalid signature.
		meta.setProperty("requirementsSignature", HEX.formatHex(sign(BUNDLES)));
		assertEquals(List.of(WARNING_TAMPERED_BLUEPRINT_REQUIREMENTS),
				warnings(validate(meta)));
		meta.setProperty("requirementsSignature", "00");
		assertEquals(List.of(WARNING_INVALID_SIGNATURE), warnings(validate(meta)));
		meta.remove("requirementsSignature");
		assertEquals(List.of(WARNING_NO_REQUIREMENTS_SIGNATURE),
				warnings(validate(meta)));

		// Fresh meta, so the requirements signature is intact again and only the bundles signature
		// differs.
		meta = signedMeta();
		meta.setProperty("installedBundlesSignature",
				HEX.formatHex(sign(REQUIREMENTS)));
		assertEquals(List.of(WARNING_TAMPERED_INSTALLED_BLUEPRINTS),
				warnings(validate(meta)));
		meta.remove("installedBundlesSignature");
		assertEquals(List.of(WARNING_NO_INSTALLED_BLUEPRINTS_SIGNATURE),
				warnings(validate(meta)));
	}

	@Test
	public void reportsBundleListFindings() throws Exception {
		Properties meta = signedMeta();
		String bundles = meta.getProperty("installedBundles");
		// An empty value parses to an empty set rather than null, and that is reported as a
		// blueprint with no installed bundles.
		meta.setProperty("installedBundles", "");
		assertEquals(List.of(WARNING_BLUEPRINT_CONTAINS_NO_INSTALLED_BUNDLES),
				warnings(validate(meta)));
		// The stored list already ends with a comma, so this appends one more entry that no
		// platform bundle matches.
		meta.setProperty("installedBundles", bundles + "missing.bundle:1.0.0");
		assertEquals(List.of(WARNING_MISSING_BUNDLE), warnings(validate(meta)));
		// Cuts this bundle's own entry, expected as PLUGIN_ID:1.0.0 plus its comma, so the
		// platform holds a bundle the list lacks.
		meta.setProperty("installedBundles", bundles.replace(
				SecurityActivator.PLUGIN_ID + ":1.0.0,", ""));
		assertEquals(List.of(WARNING_FOUND_EXTRA_BUNDLE), warnings(validate(meta)));
	}

	@Test
	public void reportsAnAbsentOrUnreadableMetaAsError() throws Exception {
		Properties meta = signedMeta();
		meta.setProperty("requirementsChecksum", "not hex");
		// An absent file, for which getInstalledMeta returns null, and a non-hex checksum, which
		// ClientBlueprintMeta turns into an IOException, must both end in the same error status.
		for (IStatus status : new IStatus[] {
				validate(new File(folder.getRoot(), "absent")), validate(meta) }) {
			assertEquals(IStatus.ERROR, status.getSeverity());
			assertEquals(ERROR_COULD_NOT_READ_INSTALLED_META, status.getCode());
		}
	}
}
