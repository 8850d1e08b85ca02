package com.privavik.pulse2.client.common.provisioning.security.internal;

import com.privavik.pulse2.common.IPulsePublicKeyService;

import java.security.PublicKey;

/**
 * Service implementation used to access client public key.
 */
public class PublicKeyServiceImpl implements IPulsePublicKeyService {

	@Override
	public PublicKey getPublicKey() {
		// Rereads keys/public.key on every call and gives null when it is missing or unreadable.
		return SecurityActivator.getPublicKey();
	}

}
