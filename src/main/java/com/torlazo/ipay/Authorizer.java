package com.torlazo.ipay;

/**
 * Authorises transactions with a host system.
 */
public interface Authorizer {
}
