package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.equinox.internal.provisional.p2.engine.IProfile;

/**
 * A blueprint installed in a p2 profile, with its installed meta file.
 */
public class ClientBlueprint {
	private final String primaryID;

	private final IProfile profile;

	private final File installedMetaFile;

	public ClientBlueprint(String primaryID, IProfile profile,
			File installedMetaFile) {
		this.primaryID = primaryID;
		this.profile = profile;
		this.installedMetaFile = installedMetaFile;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public IProfile getProfile() {
		return profile;
	}

	/**
	 * @return the installed meta, or null when the meta file is absent
	 * @throws IOException
	 *             when the meta file can't be read
	 */
	public IClientBlueprintMeta getInstalledMeta() throws IOException {
		if (!installedMetaFile.exists()) {
			return null;
		}

		Properties properties = new Properties();
		InputStream in = new FileInputStream(installedMetaFile);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return new ClientBlueprintMeta(properties);
	}
}
