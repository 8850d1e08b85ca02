package com.privavik.pulse2.common;

import java.security.PublicKey;

/**
 * Service giving the public key that Pulse signatures are verified against.
 */
public interface IPulsePublicKeyService {

	/**
	 * @return the public key, or null when it could not be read
	 */
	public PublicKey getPublicKey();
}
