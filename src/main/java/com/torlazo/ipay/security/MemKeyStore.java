package com.torlazo.ipay.security;

import java.security.KeyStore;

/**
 * a in memory keystore implementation, without persistence.
 */

public class MemKeyStore extends KeyStore {
	public MemKeyStore() {
		super(new MemKeyStoreSpi(), null, "MEM");
	}
}
