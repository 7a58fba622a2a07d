/*
 * Checks the certificate trust classes against key stores and certificates that the shared test
 * kit helpers (store, chain, key, root, tls) provide. CertTrustVerifier must walk a chain to a
 * trusted root, even when an unrelated root with the same subject is met first. It must also put
 * shuffled chains in order and report results from its main class, which fork runs in a temp
 * directory. SimpleX509TrustManager is placed in real TLS contexts on both ends of a loopback
 * handshake. KeyStoreManager turns a list of store profiles into named stores and replaces them
 * all on each reload.
 */
package com.torlazo.ipay.security;

import static com.torlazo.TestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CertTrustVerifier and its self test, SimpleX509TrustManager, MemKeyStore, KeyStoreManager. */
class TrustTest {

    @Test
    void trustsAChainEndingAtATrustedRootAndRefusesACertificateWithNoTrustedIssuer() throws Exception {
        // The verifier gets the trust store as its source of roots; the TLS chain, the merchant's
        // certificate and an unknown signer's certificate are then checked against it.
        CertTrustVerifier v = new CertTrustVerifier(store("trust.jks"));
        X509Certificate[] tls = chain("acs-tls.p12");
        X509Certificate merchant = chain("merchant.p12")[0];
        X509Certificate unknown = chain("unknown-signer.p12")[0];

        assertTrue(v.isCertChainTrusted(tls, true));
        // The merchant's lone certificate passes, so an issuer may come from the store rather than
        // from the array.
        assertTrue(v.isCertChainTrusted(new X509Certificate[] {merchant}, true));
        // A certificate with no stored issuer fails both as a one-element chain and alone, with
        // either value of the boolean flag.
        assertFalse(v.isCertChainTrusted(new X509Certificate[] {unknown}, true));
        assertFalse(v.isCertTrusted(unknown, false));
        // the issuer named by a chain certificate must be the next one
        assertThrows(Exception.class, () -> v.isCertChainTrusted(new X509Certificate[] {merchant, unknown}, false));
        // With no store at all the verifier answers false rather than throwing.
        assertFalse(new CertTrustVerifier(null).isCertTrusted(merchant, false));

        // an in-memory store: key entries are not trusted certificates, certificate entries are
        KeyStore mem = new MemKeyStore();
        // load(null, null) initialises an empty store; KeyStore refuses entry calls on a store
        // that was never loaded.
        mem.load(null, null);
        mem.setKeyEntry("tls", key("acs-tls.p12"), PASS, tls);
        CertTrustVerifier vm = new CertTrustVerifier(mem);
        // Only the key entry is present, and the certificates in its chain do not make the
        // merchant trusted.
        assertFalse(vm.isCertTrusted(merchant, true));
        mem.setCertificateEntry("root", root());
        // The verifier was built before the root was added and now trusts the merchant, so the
        // store is read at check time, not captured at construction.
        assertTrue(vm.isCertTrusted(merchant, true));
    }

    @Test
    void aRootWithTheSameSubjectButAnotherKeyDoesNotHideTheOneThatSigned(@TempDir Path dir) throws Exception {
        // as after a CA key rollover: the old root's certificate is met first in the store
        Path old = dir.resolve("old.p12");
        // keytool from the running JDK makes a fresh RSA key pair whose self-signed certificate
        // carries the root's subject name but a different key.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "old", "-keyalg", "RSA", "-dname", root().getSubjectX500Principal().getName(),
                "-keystore", old.toString(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
        // A non-zero exit means no store file was written, so the test stops here.
        assertEquals(0, p.waitFor());
        KeyStore mem = new MemKeyStore();
        mem.load(null, null);
        // Only the new certificate goes in, under alias b, and the real root goes in under alias
        // a.
        mem.setCertificateEntry("b", KeyToolsTest.load(old, "PKCS12", "changeit").getCertificate("old"));
        mem.setCertificateEntry("a", root());
        // Guards the premise: the impostor must be enumerated first, or the test would pass even
        // if the verifier stopped at the first subject match.
        assertEquals("b", mem.aliases().nextElement());
        // The verifier must pass over the same-named root whose key does not verify the signature
        // and go on to the real one.
        assertTrue(new CertTrustVerifier(mem).isCertTrusted(chain("merchant.p12")[0], true));
    }

    @Test
    void correctChainOrderPutsAShuffledChainInOrder() throws Exception {
        X509Certificate[] tls = chain("acs-tls.p12");
        // A two-certificate chain given parent first comes back leaf first, equal element by
        // element.
        assertArrayEquals(tls, CertTrustVerifier.correctChainOrder(new X509Certificate[] {tls[1], tls[0]}));
        // An already ordered chain is returned as the same array instance, not a copy.
        assertSame(tls, CertTrustVerifier.correctChainOrder(tls));
        // with a missing link the chain is left as it came
        X509Certificate[] unlinked = {tls[0], chain("merchant.p12")[0]};
        assertSame(unlinked, CertTrustVerifier.correctChainOrder(unlinked));
    }

    @Test
    void selfTestReportsTheTrustOfTheStoresUnderTest200611(@TempDir Path dir) throws Exception {
        // Both stores are written under test/200611 in the directory that fork is then given.
        Path d = Files.createDirectories(dir.resolve("test/200611"));
        KeyStore ca = KeyStore.getInstance("JKS");
        ca.load(null, null);
        // The CA store holds only the root, under the alias that the expected output names.
        ca.setCertificateEntry("ecoommca", root());
        save(ca, d.resolve("visacacerts2.jks"));
        KeyStore others = KeyStore.getInstance("JKS");
        others.load(null, null);
        // The second store has two key entries: one from the unknown signer, expected to fail, and
        // the merchant's, expected to pass.
        others.setKeyEntry("dropit", key("unknown-signer.p12"), "password".toCharArray(), chain("unknown-signer.p12"));
        others.setKeyEntry("evisa", key("merchant.p12"), "password".toCharArray(), chain("merchant.p12"));
        save(others, d.resolve("test.jks"));

        // Output lines are matched as text, so their exact wording is part of what is tested.
        String out = fork(dir, CertTrustVerifier.class.getName());
        assertTrue(out.contains("cert 'ecoommca' verify result=true"), out);
        assertTrue(out.contains("other cert 'dropit' verify result=false"), out);
        assertTrue(out.contains("other cert2 'evisa' verify result=true"), out);
    }

    /**
     * try-with-resources closes the file before the caller goes on, so the store is complete on
     * disk when the forked run reads it.
     */
    static void save(KeyStore ks, Path file) throws Exception {
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            ks.store(out, "password".toCharArray());
        }
    }

    @Test
    void simpleTrustManagerAcceptsPeersChainedToTheRootInAnSslContext() throws Exception {
        KeyStore trust = store("trust.jks");
        // For this store the accepted issuers are just the root.
        assertArrayEquals(new X509Certificate[] {root()}, new SimpleX509TrustManager(trust).getAcceptedIssuers());
        // the server checks the client's chain, the client the server's
        assertEquals("CN=Sample Merchant,O=Sample", handshake(trust));

        KeyStore other = KeyStore.getInstance("JKS");
        other.load(null, null);
        other.setCertificateEntry("unknown", chain("unknown-signer.p12")[0]);
        // With only the unknown signer as trust, the client rejects the server's chain.
        assertThrows(SSLHandshakeException.class, () -> handshake(other));
    }

    /** A handshake with acs-tls.p12 as server and merchant.p12 as client; gives the client's name as the server saw it. */
    static String handshake(KeyStore clientTrust) throws Exception {
        // Port 0 picks a free port; the backlog is 1 and the socket is bound to loopback only.
        SSLServerSocket ss = (SSLServerSocket) tls("acs-tls.p12", new SimpleX509TrustManager(store("trust.jks")))
                .getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try (ss) {
            // Client authentication is required, so the server's trust manager really checks the
            // merchant chain.
            ss.setNeedClientAuth(true);
            // accept and the handshake block until the client connects, so they run on another
            // thread; any failure there is returned as text rather than thrown.
            CompletableFuture<String> seen = CompletableFuture.supplyAsync(() -> {
                try (SSLSocket s = (SSLSocket) ss.accept()) {
                    s.startHandshake();
                    // The server writes one byte and the client waits for it, so the server's
                    // handshake is done before the client closes.
                    s.getOutputStream().write(1);
                    return ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
                } catch (Exception e) {
                    return e.toString();
                }
            });
            try (SSLSocket c = (SSLSocket) tls("merchant.p12", new SimpleX509TrustManager(clientTrust))
                    .getSocketFactory().createSocket(ss.getInetAddress(), ss.getLocalPort())) {
                c.startHandshake();
                c.getInputStream().read();
            }
            // Reached only after the client's read succeeded; the ten-second bound keeps a stalled
            // server side from hanging the test.
            return seen.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void keyStoreManagerLoadsTheProfilesThatOpenAndDropsTheOthers() throws Exception {
        KeyStoreManager ksm = new KeyStoreManager();
        KsProfile trust = ksProfile("trust", "trust.jks", "JKS");
        KsProfile merchant = ksProfile("merchant", "merchant.p12", "PKCS12");
        KsProfile missing = ksProfile("missing", "no-such.p12", "PKCS12");
        // The profile whose file is missing is dropped, and only the two stores that open are
        // counted.
        assertEquals(2, ksm.initKeyStores(List.of(trust, merchant, missing)));
        assertTrue(ksm.getKeyStore("trust").isCertificateEntry("root"));
        // The entry keeps the very profile object it was given.
        assertSame(merchant, ksm.getKsEntry("merchant").ksp);
        assertEquals(key("merchant.p12"), ksm.getKeyStore("merchant").getKey("merchant", PASS));
        assertNull(ksm.getKeyStore("missing"));
        // a reload forgets the stores of the earlier one
        assertEquals(1, ksm.initKeyStores(List.of(merchant)));
        // After the reload the earlier profile is gone as well as its store.
        assertNull(ksm.getKsProfile("trust"));
    }
}
