package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.common.util.BundleIdentifier;

import java.util.SortedSet;

/**
 * Meta information stored when a blueprint is installed: the signed
 * requirements and installed bundles checksums and the installed bundles. A
 * value that was not stored is null.
 */
public interface IClientBlueprintMeta {

	public String getPrimaryID();

	public byte[] getRequirementsChecksum();

	public byte[] getRequirementsSignature();

	public byte[] getInstalledBundlesChecksum();

	public byte[] getInstalledBundlesSignature();

	public SortedSet<BundleIdentifier> getInstalledBundles();
}
