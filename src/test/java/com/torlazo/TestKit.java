package com.torlazo;

import static org.junit.jupiter.api.Assertions.*;

import com.torlazo.ipay.security.KsProfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * The sample keys of stubs/keys (store passwords "changeit") and the ways the tests run the
 * command-line tools: in this JVM with standard input and output swapped, or in a JVM of its own
 * whose working folder holds the files a tool reads.
 */
public final class TestKit {

    public static final char[] PASS = "changeit".toCharArray();

    private TestKit() {
    }

    /** A store of stubs/keys: JKS for .jks, else PKCS12. */
    public static KeyStore store(String file) throws Exception {
        KeyStore ks = KeyStore.getInstance(file.endsWith(".jks") ? "JKS" : "PKCS12");
        try (InputStream in = new FileInputStream("stubs/keys/" + file)) {
            ks.load(in, PASS);
        }
        return ks;
    }

    /** The private key of a PKCS12 store's only entry. */
    public static PrivateKey key(String file) throws Exception {
        KeyStore ks = store(file);
        return (PrivateKey) ks.getKey(ks.aliases().nextElement(), PASS);
    }

    /** The certificate chain of a PKCS12 store's only entry, leaf first. */
    public static X509Certificate[] chain(String file) throws Exception {
        KeyStore ks = store(file);
        return Arrays.stream(ks.getCertificateChain(ks.aliases().nextElement()))
                .toArray(X509Certificate[]::new);
    }

    public static X509Certificate root() throws Exception {
        return (X509Certificate) store("trust.jks").getCertificate("root");
    }

    /** A keystore profile of a store of stubs/keys, as threedsks_tab holds one. */
    public static KsProfile ksProfile(String id, String file, String type) {
        KsProfile p = new KsProfile();
        p.setKsId(id);
        p.setKsUrl(Path.of("stubs/keys", file).toUri().toString());
        p.setKsType(type);
        p.setKsPassword("changeit");
        return p;
    }

    /** PEM text, 64 characters a line. */
    public static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    /** A TLS context with the key of a PKCS12 store of stubs/keys and the given trust. */
    public static SSLContext tls(String keyFile, TrustManager trust) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store(keyFile), PASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), new TrustManager[] {trust}, null);
        return ctx;
    }

    /**
     * A request of the given method, query string and body (content length -1 when unknown), with
     * the parameters the container would give.
     */
    public static HttpServletRequest request(String method, String query, byte[] body, int contentLength,
            Map<String, String[]> params) {
        ByteArrayInputStream bytes = new ByteArrayInputStream(body);
        ServletInputStream in = new ServletInputStream() {
            public int read() {
                return bytes.read();
            }

            public boolean isFinished() {
                return bytes.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener l) {
            }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(TestKit.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, m, a) -> switch (m.getName()) {
                    case "getMethod" -> method;
                    case "getQueryString" -> query;
                    case "getContentLength" -> contentLength;
                    case "getInputStream" -> in;
                    case "getParameter" -> params.containsKey(a[0]) ? params.get(a[0])[0] : null;
                    case "getParameterValues" -> params.get(a[0]);
                    case "getParameterMap" -> params;
                    case "getParameterNames" -> Collections.enumeration(params.keySet());
                    default -> null;
                });
    }

    public interface Body {
        void run() throws Exception;
    }

    /** What the body prints to System.out, with stdin (if not null) as System.in. */
    public static String capture(String stdin, Body body) throws Exception {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        if (stdin != null)
            System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        try {
            body.run();
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** Runs a main class in a JVM of its own in the folder dir and returns what it printed. */
    public static String fork(Path dir, String mainClass) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), mainClass));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        return out;
    }
}
