package com.torlazo.util.net;

/**
 * A connection to a host system; no member is used by this application.
 */
public class SocketConnection {
}
