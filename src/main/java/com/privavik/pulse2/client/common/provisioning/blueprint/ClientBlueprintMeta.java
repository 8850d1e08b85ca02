/*
 * Parses the properties that ClientBlueprint.getInstalledMeta loads, once, in the constructor; the
 * getters then only hand back what was parsed. Byte values go through getBytes, and the
 * installedBundles value is split on commas and then colons into a sorted set. Any malformed value
 * becomes an IOException, so callers see one failure type.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.common.util.BundleIdentifier;

import java.io.IOException;
import java.util.HexFormat;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Installed meta read from a properties file: byte values in hex, installed
 * bundles as a comma separated list of symbolicName:version.
 */
public class ClientBlueprintMeta implements IClientBlueprintMeta {
	private final String primaryID;

	private final byte[] requirementsChecksum;

	private final byte[] requirementsSignature;

	private final byte[] installedBundlesChecksum;

	private final byte[] installedBundlesSignature;

	/**
	 * Not final because the constructor returns before assigning it when the key is absent, so an
	 * absent list reads as null while an empty one reads as an empty set.
	 */
	private SortedSet<BundleIdentifier> installedBundles;

	public ClientBlueprintMeta(Properties properties) throws IOException {
		primaryID = properties.getProperty("primaryID");
		requirementsChecksum = getBytes(properties, "requirementsChecksum");
		requirementsSignature = getBytes(properties, "requirementsSignature");
		installedBundlesChecksum = getBytes(properties,
				"installedBundlesChecksum");
		installedBundlesSignature = getBytes(properties,
				"installedBundlesSignature");

		String bundles = properties.getProperty("installedBundles");
		if (bundles == null) {
			return;
		}
		installedBundles = new TreeSet<BundleIdentifier>();
		// Blank pieces are skipped, so "" or a trailing comma as in "a:1," add nothing.
		for (String bundle : bundles.split(",")) {
			if (bundle.isBlank()) {
				continue;
			}
			String[] idAndVersion = bundle.trim().split(":");
			// Both "a" and "a:1:2" fail here; "a:" does too, since split drops the trailing empty
			// string.
			if (idAndVersion.length != 2) {
				throw new IOException("Invalid installed bundle " + bundle);
			}
			installedBundles.add(new BundleIdentifier(idAndVersion[0],
					idAndVersion[1]));
		}
	}

	private static byte[] getBytes(Properties properties, String key)
			throws IOException {
		String value = properties.getProperty(key);
		try {
			// An absent key gives null and "0a1b" gives {0x0a, 0x1b}, while odd length or a
			// non-hex character makes parseHex throw, which is rethrown with the key named.
			return value == null ? null : HexFormat.of().parseHex(value.trim());
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid hex value for " + key, e);
		}
	}

	@Override
	public String getPrimaryID() {
		return primaryID;
	}

	@Override
	public byte[] getRequirementsChecksum() {
		return requirementsChecksum;
	}

	@Override
	public byte[] getRequirementsSignature() {
		return requirementsSignature;
	}

	@Override
	public byte[] getInstalledBundlesChecksum() {
		return installedBundlesChecksum;
	}

	@Override
	public byte[] getInstalledBundlesSignature() {
		return installedBundlesSignature;
	}

	@Override
	public SortedSet<BundleIdentifier> getInstalledBundles() {
		return installedBundles;
	}
}
