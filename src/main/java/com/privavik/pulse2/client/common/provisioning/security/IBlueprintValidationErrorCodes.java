package com.privavik.pulse2.client.common.provisioning.security;

public interface IBlueprintValidationErrorCodes {
	public static final int CODE_RANGE_SIZE = 100;

	public static final int INFO_RANGE = 100;

	public static final int WARNING_RANGE = 200;

	public static final int ERROR_RANGE = 300;

	// INFO RANGE

	/**
	 * Result of validating a single blueprint.
	 */
	public static final int INFO_BLUEPRINT_VALIDATION = INFO_RANGE + 1;

	// WARNING RANGE

	/**
	 * Security has been tampered with on a blueprint locally. Please
	 * reinstall.
	 */
	public static final int WARNING_TAMPERED_BLUEPRINT_REQUIREMENTS = WARNING_RANGE + 1;

	/**
	 * A blueprint signature could not be read.
	 */
	public static final int WARNING_INVALID_SIGNATURE = WARNING_RANGE + 2;

	/**
	 * Installed bundles are missing. Please reinstall.
	 */
	public static final int WARNING_MISSING_BUNDLE = WARNING_RANGE + 3;

	/**
	 * Found a bundle in the local platform that is not expected to be
	 * installed.
	 */
	public static final int WARNING_FOUND_EXTRA_BUNDLE = WARNING_RANGE + 4;

	/**
	 * No bundles have been specified in this blueprint.
	 */
	public static final int WARNING_BLUEPRINT_CONTAINS_NO_INSTALLED_BUNDLES = WARNING_RANGE + 5;

	/**
	 * The installed bundle checksum has changed.
	 */
	public static final int WARNING_TAMPERED_INSTALLED_BLUEPRINTS = WARNING_RANGE + 6;

	/**
	 * The signature for installed bundles has been removed. Please reinstall.
	 */
	public static final int WARNING_NO_INSTALLED_BLUEPRINTS_SIGNATURE = WARNING_RANGE + 7;

	/**
	 * Signature was not available for this blueprint.
	 */
	public static final int WARNING_NO_REQUIREMENTS_SIGNATURE = WARNING_RANGE + 8;

	// ERROR RANGE

	/**
	 * The public key for verifying Pulse signatures could not be loaded. The
	 * security service may be missing. Blueprints will not be verified.
	 */
	public static final int ERROR_COULD_NOT_READ_PUBLIC_KEY = ERROR_RANGE + 1;

	/**
	 * Could not read installed meta information for this blueprint. Probably
	 * installation is either corrupt, or in a bad state.
	 */
	public static final int ERROR_COULD_NOT_READ_INSTALLED_META = ERROR_RANGE + 2;
}
