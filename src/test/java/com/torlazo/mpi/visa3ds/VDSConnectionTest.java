/*
 * Runs VDSConnection against a TLS server socket on the loopback address. The server is built from
 * test key stores and answered by a background thread that records each request. The first test
 * takes the client chain, key and trust store from KeyStoreManager profiles and checks the request
 * line, headers, body and client certificate the server saw. The second checks failures without a
 * client certificate, with default trust and on an HTTP 500. The third runs the VDSConnection
 * class via fork in a temporary directory and checks its two posts to port 8443. serve must start
 * before the client connects, and each status it is given answers one connection in order.
 */
package com.torlazo.mpi.visa3ds;

import static com.torlazo.TestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torlazo.ipay.security.KeyStoreManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VDSConnection to a TLS server on localhost. */
class VDSConnectionTest {

    /**
     * The body is sent byte for byte, as the endsWith check on the recorded request shows.
     */
    static final String VEREQ = "<ThreeDSecure><Message id=\"VEReq_1\"><VEReq><version>1.0.2</version></VEReq></Message></ThreeDSecure>";

    @Test
    void postsAVEReqWithTheMerchantsClientCertificateFromTheKeystoreProfiles() throws Exception {
        // Port 0 takes a free port, and requiring client authentication makes the handshake ask
        // for the merchant certificate.
        SSLServerSocket ss = server(0, InetAddress.getLoopbackAddress(), true);
        List<String> seen = serve(ss, 200);
        // as ThreeDSecureImpl does: client chain, key and CA store from the keystore profiles
        KeyStoreManager ksm = new KeyStoreManager();
        ksm.initKeyStores(List.of(ksProfile("mer", "merchant.p12", "PKCS12"), ksProfile("ca", "trust.jks", "JKS")));
        KeyStoreManager.KsEntry mer = ksm.getKsEntry("mer");
        VDSConnection vds = connection(ss, "localhost");
        vds.setClientCertChain(mer.ks.getCertificateChain("merchant"));
        // The key is read with the keystore's own password from its profile.
        vds.setClientPriKey((PrivateKey) mer.ks.getKey("merchant", mer.ksp.getKsPassword().toCharArray()));
        vds.setTrustCerts(ksm.getKeyStore("ca"));
        byte[] veres;
        try {
            // The finally block closes the connection and the server socket even when the post
            // throws.
            veres = vds.postVEReq(VEREQ.getBytes(StandardCharsets.UTF_8));
        } finally {
            vds.close();
            ss.close();
        }
        // postVEReq returns the response body unchanged.
        assertEquals("<VERes/>", new String(veres, StandardCharsets.UTF_8));
        String req = seen.get(0);
        assertTrue(req.startsWith("POST /vds HTTP/1.1\r\n"), req);
        assertTrue(req.contains("Host: localhost\r\n") && req.contains("Content-Type: application/xml; charset=\"utf-8\"\r\n"), req);
        // The recorded request ends with the body and then the subject name of the certificate the
        // client presented.
        assertTrue(req.endsWith("\r\n\r\n" + VEREQ + "|client=CN=Sample Merchant,O=Sample"), req);
    }

    @Test
    void refusesWithoutClientKeyOrTrustedServerAndOnAnHttpError() throws Exception {
        SSLServerSocket ss = server(0, InetAddress.getLoopbackAddress(), true);
        // The two refused handshakes use up the first two statuses, so the third connection is the
        // one answered with 500.
        serve(ss, 200, 200, 500);
        try {
            VDSConnection noClientCert = connection(ss, "127.0.0.1");
            noClientCert.setTrustCerts(store("trust.jks"));
            // The server requires a client certificate, so the handshake fails with an
            // IOException.
            assertThrows(IOException.class, () -> noClientCert.postVEReq(VEREQ.getBytes(StandardCharsets.UTF_8)));

            VDSConnection defaultTrust = connection(ss, "127.0.0.1");
            defaultTrust.setClientCertChain(chain("merchant.p12"));
            defaultTrust.setClientPriKey(key("merchant.p12"));
            // With no trust store set, the client falls back to default trust and rejects the
            // server's certificate.
            assertThrows(IOException.class, () -> defaultTrust.postVEReq(VEREQ.getBytes(StandardCharsets.UTF_8)));

            VDSConnection ok = connection(ss, "127.0.0.1");
            ok.setClientCertChain(chain("merchant.p12"));
            ok.setClientPriKey(key("merchant.p12"));
            ok.setTrustCerts(store("trust.jks"));
            Exception e = assertThrows(Exception.class, () -> ok.postVEReq(VEREQ.getBytes(StandardCharsets.UTF_8)));
            // A non-2xx status is reported as an exception whose message carries the code.
            assertEquals("http error response: 500", e.getMessage());
            ok.close();
        } finally {
            ss.close();
        }
    }

    @Test
    void connectionTestPostsTwiceToLocalhost8443WithTheFilesUnderTest(@TempDir Path dir) throws Exception {
        Path t = Files.createDirectories(dir.resolve("test"));
        // the key file holds the Base64 of the PKCS#8 key
        Files.writeString(t.resolve("test_acqkeyPKCS8.pem"), Base64.getMimeEncoder().encodeToString(key("merchant.p12").getEncoded()));
        Files.writeString(t.resolve("test_acqcert.pem"), pem("CERTIFICATE", chain("merchant.p12")[0].getEncoded()));
        Files.writeString(t.resolve("test_visaroot.pem"), pem("CERTIFICATE", root().getEncoded()));
        // the tool's URL is fixed to localhost:8443
        SSLServerSocket ss = server(8443, InetAddress.getLoopbackAddress(), false);
        List<String> seen = serve(ss, 200, 200);
        String out;
        try {
            out = fork(dir, VDSConnection.class.getName());
        } finally {
            ss.close();
        }
        assertFalse(out.contains("test exception"), out);
        // Exactly two posts are expected, matching the two statuses given to serve.
        assertEquals(2, seen.size(), out);
        for (String req : seen)
            assertTrue(req.startsWith("POST /estore/shelf.browse.action?action=hello&lang=et HTTP/1.0\r\n")
                    && req.endsWith("\r\n\r\nhello|client=none"), req);
    }

    static VDSConnection connection(SSLServerSocket ss, String host) throws Exception {
        VDSConnection vds = new VDSConnection();
        vds.setVdsUrl("https://" + host + ":" + ss.getLocalPort() + "/vds");
        // HTTP/1.1 makes the request line match the first test's check; the forked run sends
        // HTTP/1.0.
        vds.setUseHTTP11(true);
        vds.setTimeout(10);
        return vds;
    }

    /** The TLS server of localhost (acs-tls.p12) trusting the root of trust.jks. */
    static SSLServerSocket server(int port, InetAddress addr, boolean needClientAuth) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // The server checks client certificates against the root in trust.jks.
        tmf.init(store("trust.jks"));
        SSLServerSocket ss = (SSLServerSocket) tls("acs-tls.p12", tmf.getTrustManagers()[0])
                .getServerSocketFactory().createServerSocket(port, 5, addr);
        ss.setNeedClientAuth(needClientAuth);
        return ss;
    }

    /**
     * Answers one connection for each status, in turn; records each request (head, body and the
     * client certificate's name) and answers with a small VERes.
     */
    static List<String> serve(SSLServerSocket ss, int... statuses) {
        List<String> seen = new CopyOnWriteArrayList<>();
        Thread t = new Thread(() -> {
            for (int status : statuses) {
                try (SSLSocket s = (SSLSocket) ss.accept()) {
                    s.setSoTimeout(10000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    StringBuilder h = new StringBuilder();
                    int len = 0;
                    // Reads header lines up to the empty line, taking the length from a
                    // content-length header in any case. The 15 characters skipped are
                    // "content-length:".
                    for (String line; !(line = in.readLine()).isEmpty(); h.append(line).append("\r\n"))
                        if (line.toLowerCase().startsWith("content-length:"))
                            len = Integer.parseInt(line.substring(15).trim());
                    char[] body = new char[len];
                    // Loops because a single read may return fewer characters than asked. Under
                    // ISO-8859-1 each byte is one character, so the count equals the byte length.
                    for (int n = 0; n < len; n += in.read(body, n, len - n))
                        ;
                    String client = "none";
                    try {
                        // getPeerCertificates throws when the client sent no certificate, and
                        // client then stays "none".
                        client = ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
                    } catch (SSLPeerUnverifiedException noCert) {
                        // no client certificate
                    }
                    seen.add(h + "\r\n" + new String(body) + "|client=" + client);
                    // Content-Length 8 is the length of "<VERes/>", whatever the status.
                    s.getOutputStream().write(("HTTP/1.1 " + status + " X\r\nContent-Length: 8\r\n\r\n<VERes/>")
                            .getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception e) {
                    // a refused handshake: on to the next connection
                }
            }
        });
        // A daemon thread, so one left blocked in accept cannot keep the test JVM running.
        t.setDaemon(true);
        t.start();
        return seen;
    }
}
