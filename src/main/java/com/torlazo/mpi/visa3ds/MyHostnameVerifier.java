package com.torlazo.mpi.visa3ds;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class MyHostnameVerifier implements HostnameVerifier {

    /**
     * Accepts only when the url hostname matches the certificate hostname
     */

    public boolean verify(String urlHostname, String certHostname) {
        return urlHostname != null && urlHostname.equalsIgnoreCase(certHostname);
    }

    public boolean verify(String urlHostname, SSLSession session) {
        return verify(urlHostname, session.getPeerHost());
    }
}
