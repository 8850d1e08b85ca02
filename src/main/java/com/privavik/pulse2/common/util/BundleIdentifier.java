/*
 * Pair of symbolic name and version that sorts by plain string order, first id then version, so
 * "1.10.0" sorts before "1.9.0".
 */
package com.privavik.pulse2.common.util;

/**
 * Identifies a bundle by its symbolic name and version. Ordered and equal by
 * id, then version.
 */
public class BundleIdentifier implements Comparable<BundleIdentifier> {
	private final String id;

	private final String version;

	public BundleIdentifier(String id, String version) {
		this.id = id;
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public int compareTo(BundleIdentifier other) {
		int result = id.compareTo(other.id);
		return result != 0 ? result : version.compareTo(other.version);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BundleIdentifier
				&& compareTo((BundleIdentifier) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Built from the same two fields that equals compares, so equal identifiers hash alike.
		return id.hashCode() * 31 + version.hashCode();
	}

	@Override
	public String toString() {
		// Gives for example "a.b_1.0.0".
		return id + "_" + version;
	}
}
