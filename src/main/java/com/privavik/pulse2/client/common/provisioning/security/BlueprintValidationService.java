/*
 * Checks an installed blueprint against its signed metadata and the running OSGi platform,
 * reporting every finding as a child status of one MultiStatus. validateBlueprintInstallation
 * first makes sure the public key can be loaded and the installed meta read, returning a single
 * ERROR status if either fails. It then runs three checks in a fixed order, each on its own slice
 * of the progress monitor: the requirements signature, the installed-bundles signature, and a
 * comparison of the expected bundle list with the bundles the PlatformAdmin state holds. Each
 * signature check builds a fresh Signature from the shared public-key service, so one check's
 * update and verify calls never feed into another's.
 */
package com.privavik.pulse2.client.common.provisioning.security;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.security.internal.SecurityActivator;
import com.privavik.pulse2.common.IPulsePublicKeyService;
import com.privavik.pulse2.common.util.BundleIdentifier;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.provisional.p2.engine.IProfile;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.State;
import org.osgi.framework.Version;

public class BlueprintValidationService {

	@SuppressWarnings("restriction")
	public static IStatus validateBlueprintInstallation(
			ClientBlueprint blueprint, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor);
		progress.beginTask("Verifying this profile.", 100);

		// Built only to prove the key service and key are usable before any work starts; the
		// helpers create their own instances.
		Signature verifySignature = newVerificationSignature();
		if (verifySignature == null) {
			return new Status(IStatus.ERROR,
					SecurityActivator.PLUGIN_ID,
					IBlueprintValidationErrorCodes.ERROR_COULD_NOT_READ_PUBLIC_KEY,
					"Could not read the public key from the security bundle.",
					null);
		}

		IClientBlueprintMeta meta = null;
		try {
			meta = blueprint.getInstalledMeta();
			// A null meta is turned into an IOException so the missing-meta case reaches the same
			// ERROR status as a read failure.
			if (meta == null)
				throw new FileNotFoundException();
		} catch (IOException e) {
			return new Status(
					IStatus.ERROR,
					SecurityActivator.PLUGIN_ID,
					IBlueprintValidationErrorCodes.ERROR_COULD_NOT_READ_INSTALLED_META,
					"Could not read installed meta for blueprint "
							+ blueprint.getPrimaryID() + ".", null);
		}

		// Individual findings are added as WARNING children, so the overall severity is the worst
		// of them, and stays at OK if no check adds anything.
		MultiStatus result = new MultiStatus(
				SecurityActivator.PLUGIN_ID,
				IBlueprintValidationErrorCodes.INFO_BLUEPRINT_VALIDATION,
				"Verifed " + blueprint.getPrimaryID(), null);

		try {
			// The three slices sum to the monitor's 100 ticks (20 + 20 + 60); at this point
			// verifySignature is non-null, so the last child gets 60.
			verifyBlueprintRequirements(meta, result, progress.newChild(20));
			verifyInstalledBundlesSignature(meta, result, progress.newChild(20));
			verifyBundleList(
					meta,
					blueprint.getProfile(),
					result,
					progress.newChild(verifySignature == null ? 100 : 60));
		} finally {
			// Marks the monitor complete even if a check throws an unchecked exception.
			progress.done();
		}

		return result;
	}

	@SuppressWarnings("restriction")
	private static void verifyInstalledBundlesSignature(
			IClientBlueprintMeta meta, MultiStatus result, SubMonitor monitor) {
		monitor.beginTask("Verifying installed bundles signature", 1);
		try {
			byte[] installedBundlesChecksum = meta
					.getInstalledBundlesChecksum();
			// With no installed-bundles checksum the check is skipped without adding any status.
			if (installedBundlesChecksum == null)
				return;

			Signature verifySignature = newVerificationSignature();
			try {
				verifySignature.update(installedBundlesChecksum);

				byte[] signed = meta.getInstalledBundlesSignature();

				if (signed != null) {
					// A false result means the stored signature does not match the checksum under
					// the public key.
					if (!verifySignature.verify(signed)) {
						result.add(new Status(
								IStatus.WARNING,
								SecurityActivator.PLUGIN_ID,
								IBlueprintValidationErrorCodes.WARNING_TAMPERED_INSTALLED_BLUEPRINTS,
								"The installed blueprint list for blueprint "
										+ meta.getPrimaryID()
										+ " has been tampered with.", null));
					}
					// Only the signed path reports work explicitly; the finally block completes
					// the monitor on every other path.
					monitor.worked(1);
					return;
				} else {
					result.add(new Status(
							IStatus.WARNING,
							SecurityActivator.PLUGIN_ID,
							IBlueprintValidationErrorCodes.WARNING_NO_INSTALLED_BLUEPRINTS_SIGNATURE,
							"The installed blueprint signature has been removed for blueprint "
									+ meta.getPrimaryID() + ".", null));
				}
			} catch (SignatureException e) {
				// Raised when the signature bytes are malformed or the Signature object is not
				// ready for verification.
				result.add(new Status(
						IStatus.WARNING,
						SecurityActivator.PLUGIN_ID,
						IBlueprintValidationErrorCodes.WARNING_INVALID_SIGNATURE,
						"The installed bundles \tsignature for blueprint "
								+ meta.getPrimaryID() + " could not be read.", e));
				return;
			}
		} finally {
			monitor.done();
		}
	}

	@SuppressWarnings("restriction")
	private static void verifyBundleList(IClientBlueprintMeta meta,
			IProfile profile, MultiStatus result, SubMonitor monitor) {
		monitor.beginTask("Verifying bundles", 2);
		try {
			SortedSet<BundleIdentifier> installedBundles = meta
					.getInstalledBundles();
			// Without an expected list neither the missing nor the extra comparison has meaning,
			// so the method stops after one warning.
			if (installedBundles == null || installedBundles.isEmpty()) {
				result.add(new Status(
						IStatus.WARNING,
						SecurityActivator.PLUGIN_ID,
						IBlueprintValidationErrorCodes.WARNING_BLUEPRINT_CONTAINS_NO_INSTALLED_BUNDLES,
						"Blueprint " + meta.getPrimaryID()
								+ " contains no installed bundle information.",
						null));
				return;
			}

			State state = SecurityActivator.getService(PlatformAdmin.class)
					.getState();

			// The two passes each take one of the monitor's two ticks, and each inner child is
			// sized to the number of items it walks.
			SubMonitor mainProgress = monitor.newChild(1);
			mainProgress.beginTask("Searching for missing bundles",
					installedBundles.size());
			// Missing pass: each expected identifier must match a platform bundle with the same
			// symbolic name and exactly equal version.
			for (BundleIdentifier id : installedBundles) {
				BundleDescription description = getBundleFromPlatform(id, state);
				if (description == null) {
					result.add(new Status(
							IStatus.WARNING,
							SecurityActivator.PLUGIN_ID,
							IBlueprintValidationErrorCodes.WARNING_MISSING_BUNDLE,
							"Could not find a required bundle " + id,
							null));
				}
				mainProgress.worked(1);
			}
			mainProgress.done();

			// look for extra bundles
			mainProgress = monitor.newChild(1);
			BundleDescription[] installed = state.getBundles();
			mainProgress.beginTask("Searching for extra bundles",
					installed.length);
			// Extra pass: each bundle in the platform state is rebuilt as a name and
			// version-string pair and looked up in the expected set, so a bundle whose version
			// string is written differently from the stored one is reported as extra.
			for (BundleDescription toCheck : installed) {
				if (!installedBundles.contains(new BundleIdentifier(toCheck
						.getSymbolicName(), toCheck.getVersion().toString()))) {
					result.add(new Status(
							IStatus.WARNING,
							SecurityActivator.PLUGIN_ID,
							IBlueprintValidationErrorCodes.WARNING_FOUND_EXTRA_BUNDLE,
							"A bundle that is not required has been found: "
									+ toCheck, null));
				}
				mainProgress.worked(1);
			}
			mainProgress.done();
		} finally {
			monitor.done();
		}
	}

	@SuppressWarnings({ "restriction", "deprecation" })
	private static BundleDescription getBundleFromPlatform(BundleIdentifier id,
			State state) {
		// Returns every bundle in the state with this symbolic name, across all versions.
		BundleDescription[] bundles = state.getBundles(id.getId());

		// Parsing normalises the string, so an expected "1.2" equals a platform version 1.2.0; a
		// malformed version string makes the Version constructor throw IllegalArgumentException.
		Version version = new Version(id.getVersion());
		for (BundleDescription bd : bundles) {
			// The first bundle whose version is equal wins; if none matches, the caller records
			// the bundle as missing.
			if (version.equals(bd.getVersion()))
				return bd;
		}
		return null;
	}

	private static void verifyBlueprintRequirements(IClientBlueprintMeta meta,
			MultiStatus result, SubMonitor monitor) {
		monitor.beginTask("Verifying blueprint", 1);
		try {
			Signature verifySignature = newVerificationSignature();
			try {
				// Unlike the installed-bundles check, the requirements checksum is fed to the
				// verifier without a null check.
				verifySignature.update(meta.getRequirementsChecksum());

				byte[] signed = meta.getRequirementsSignature();

				if (signed != null) {
					if (!verifySignature.verify(signed)) {
						result.add(new Status(
								IStatus.WARNING,
								SecurityActivator.PLUGIN_ID,
								IBlueprintValidationErrorCodes.WARNING_TAMPERED_BLUEPRINT_REQUIREMENTS,
								"Blueprint " + meta.getPrimaryID()
										+ " has been tampered with.", null));
					}
					monitor.worked(1);
					return;
				} else {
					// An absent requirements signature is reported as removed rather than skipped,
					// and no work is reported for it.
					result.add(new Status(
							IStatus.WARNING,
							SecurityActivator.PLUGIN_ID,
							IBlueprintValidationErrorCodes.WARNING_NO_REQUIREMENTS_SIGNATURE,
							"The requirements signature for blueprint "
									+ meta.getPrimaryID() + " has been removed.",
							null));
				}
			} catch (SignatureException e) {
				result.add(new Status(
						IStatus.WARNING,
						SecurityActivator.PLUGIN_ID,
						IBlueprintValidationErrorCodes.WARNING_INVALID_SIGNATURE,
						"The signature for blueprint " + meta.getPrimaryID()
								+ " could not be read.", e));
				return;
			}
		} finally {
			monitor.done();
		}
	}

	private static Signature newVerificationSignature() {
		IPulsePublicKeyService pkService = SecurityActivator
				.getService(IPulsePublicKeyService.class);
		// A missing service or key yields null, which validateBlueprintInstallation turns into
		// ERROR_COULD_NOT_READ_PUBLIC_KEY.
		if (pkService == null)
			return null;

		PublicKey publicKey = pkService.getPublicKey();
		if (publicKey == null)
			return null;

		try {
			// Signatures are checked as MD5withRSA under the service's public key.
			Signature signature = Signature.getInstance("MD5withRSA");
			signature.initVerify(publicKey);
			return signature;
		} catch (NoSuchAlgorithmException e) {
			Logger.getLogger(BlueprintValidationService.class.getName()).log(
					Level.WARNING, "Could not retrieve MD5 algorithm", e);
		} catch (Exception e) {
			Logger.getLogger(BlueprintValidationService.class.getName()).log(
					Level.WARNING, "Could getSigned content", e);
		}

		return null;
	}
}
