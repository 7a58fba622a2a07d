package com.torlazo.mpi.visa3ds;

import com.sun.net.ssl.HostnameVerifier;

class MyHostnameVerifier implements HostnameVerifier {

    /**
     * Accepts only when the url hostname matches the certificate hostname
     */

    public boolean verify(String urlHostname, String certHostname) {
        return urlHostname != null && urlHostname.equalsIgnoreCase(certHostname);
    }
}
