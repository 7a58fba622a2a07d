/*
 * Stands in for an issuer's ACS (Access Control Server) in local runs and tests. It is not part of
 * the product and is not shipped with the web app.
 *
 * It takes the PaReq page's post (PaReq, TermUrl, MD), answers every PAReq with a signed PARes
 * whose status is the "status" query parameter of the request URL (Y when absent), and sends the
 * browser on to the TermUrl with PaRes and MD.
 */
package com.torlazo.stubs.acs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torlazo.mpi.visa3ds.Compressor;
import com.torlazo.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.ElementProxy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AcsStandIn {

    static final String PASSWORD = "changeit";
    static final String SIGNER_ALIAS = "acs";

    static final SecureRandom random = new SecureRandom();

    /** Starts the server on the port of the first argument, else of acs.port, else 8443. */
    public static void main(String[] args) throws Exception {
        String port = args.length > 0 ? args[0] : System.getProperty("acs.port", "8443");
        HttpsServer server = start(Integer.parseInt(port));
        System.out.println("ACS stand-in listening on https://localhost:"
                + server.getAddress().getPort() + "/acs");
    }

    /** Starts the HTTPS server on localhost (port 0: any free port); stop it with stop(0). */
    public static HttpsServer start(int port) throws Exception {
        KeyStore ks = load(System.getProperty("acs.tls", "stubs/keys/acs-tls.p12"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", AcsStandIn::handle);
        server.start();
        return server;
    }

    /** The PaRes (Base64 of the deflated signed document) answering a PaReq field value. */
    public static String paResFor(String paReqB64, String status) throws Exception {
        return paResFor(paReqB64, status,
                System.getProperty("acs.signer", "stubs/keys/acs-signer.p12"));
    }

    /** As above, signed with the key "acs" of the given PKCS12 store (password changeit). */
    public static String paResFor(String paReqB64, String status, String signerStore)
            throws Exception {
        Document pareq = parse(Compressor.inflate(Base64.decode(paReqB64)));
        Document pares = paResDocument(pareq, status == null ? "Y" : status);
        sign(pares, load(signerStore));
        return Base64.encode(Compressor.deflate(serialize(pares)));
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "text/plain", "ACS stand-in: POST PaReq, TermUrl and MD here");
                return;
            }
            Map<String, String> form = formFields(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.ISO_8859_1));
            Map<String, String> query = formFields(ex.getRequestURI().getRawQuery());
            // Every PaReq is answered at once with the status taken from the URL, with no
            // cardholder authentication step. An issuer's ACS, unlike this stub, authenticates the
            // cardholder before it builds the PARes.
            String status = query.getOrDefault("status", "Y");
            String paReq = form.get("PaReq");
            String termUrl = form.get("TermUrl");
            String md = form.getOrDefault("MD", "");
            if (paReq == null || termUrl == null) {
                reply(ex, 400, "text/plain", "PaReq and TermUrl are required");
                return;
            }
            String paRes = paResFor(paReq, status);
            System.out.println("ACS stand-in: PaRes status " + status + " to " + termUrl);
            reply(ex, 200, "text/html; charset=UTF-8", page(termUrl, paRes, md));
        } catch (Exception e) {
            System.out.println("ACS stand-in failed: " + e);
            reply(ex, 400, "text/plain", "ACS stand-in failed: " + e);
        }
    }

    /** The page that posts PaRes and MD to the TermUrl by itself. */
    static String page(String termUrl, String paRes, String md) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>ACS stand-in</title></head>\n"
                + "<body onload=\"document.forms[0].submit()\">\n"
                + "<form method=\"post\" action=\"" + esc(termUrl) + "\">\n"
                + "<input type=\"hidden\" name=\"PaRes\" value=\"" + esc(paRes) + "\">\n"
                + "<input type=\"hidden\" name=\"MD\" value=\"" + esc(md) + "\">\n"
                + "<noscript><input type=\"submit\" value=\"Continue\"></noscript>\n"
                + "</form>\n</body></html>\n";
    }

    /** The unsigned PaRes document for a PAReq document. */
    static Document paResDocument(Document pareq, String status) throws Exception {
        Element reqMessage = child(pareq.getDocumentElement(), "Message");
        Element req = child(reqMessage, "PAReq");
        if (req == null)
            throw new IllegalArgumentException("not a PAReq");
        String version = text(req, "version");

        Document doc = newBuilder().newDocument();
        doc.setXmlStandalone(true);
        Element root = (Element) doc.appendChild(doc.createElementNS(null, "ThreeDSecure"));
        Element message = add(root, "Message");
        message.setAttributeNS(null, "id", reqMessage.getAttribute("id"));
        Element res = add(message, "PARes");
        res.setAttributeNS(null, "id", "PARes" + UUID.randomUUID().toString().replace("-", ""));
        add(res, "version", version);
        Element merchant = add(res, "Merchant");
        add(merchant, "acqBIN", text(req, "Merchant", "acqBIN"));
        add(merchant, "merID", text(req, "Merchant", "merID"));
        Element purchase = add(res, "Purchase");
        for (String name : new String[] {"xid", "date", "purchAmount", "currency", "exponent"})
            add(purchase, name, text(req, "Purchase", name));
        add(res, "pan", text(req, "CH", "acctID"));
        Element tx = add(res, "TX");
        add(tx, "time", ZonedDateTime.now(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss")));
        add(tx, "status", status);
        if ("Y".equals(status) || "A".equals(status)) {
            // The CAVV here is 20 random bytes. An issuer's ACS, unlike this stub, derives it from
            // the transaction with the issuer's keys.
            byte[] cavv = new byte[20];
            random.nextBytes(cavv);
            add(tx, "cavv", Base64.encode(cavv));
            add(tx, "eci", "Y".equals(status) ? "05" : "06");
            add(tx, "cavvAlgorithm", "1.0.1".equals(version) ? "1" : "2");
        }
        return doc;
    }

    /** Signs the PARes element; the Signature goes into Message after it. */
    static void sign(Document doc, KeyStore signer) throws Exception {
        init();
        Element message = child(doc.getDocumentElement(), "Message");
        Element res = child(message, "PARes");
        res.setIdAttributeNS(null, "id", true);

        XMLSignature sig = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256,
                "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        message.appendChild(sig.getElement());
        sig.addDocument("#" + res.getAttribute("id"), null, "http://www.w3.org/2001/04/xmlenc#sha256");
        X509Data certs = new X509Data(doc);
        for (Certificate c : signer.getCertificateChain(SIGNER_ALIAS))
            certs.addCertificate((X509Certificate) c);
        sig.getKeyInfo().add(certs);
        sig.sign((PrivateKey) signer.getKey(SIGNER_ALIAS, PASSWORD.toCharArray()));
    }

    static synchronized void init() throws Exception {
        if (!Init.isInitialized()) {
            Init.init();
        }
        // The Signature element carries the namespace as its default one, not as "ds:".
        ElementProxy.setDefaultPrefix(Constants.SignatureSpecNS, "");
    }

    static KeyStore load(String path) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return f.newDocumentBuilder();
    }

    static Document parse(byte[] xml) throws Exception {
        return newBuilder().parse(new ByteArrayInputStream(xml));
    }

    static byte[] serialize(Document doc) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    /** The first child element of that name, or null. */
    static Element child(Element parent, String name) {
        if (parent == null)
            return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(n.getNodeName()))
                return (Element) n;
        return null;
    }

    /** The text of the element at the path of child names, or null when it is missing. */
    static String text(Element e, String... path) {
        for (String name : path)
            e = child(e, name);
        return e == null ? null : e.getTextContent();
    }

    /** Adds an empty child element. */
    static Element add(Element parent, String name) {
        return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(null, name));
    }

    /** Adds a child element holding the text; a null text is left out. */
    static void add(Element parent, String name, String text) {
        if (text != null)
            add(parent, name).setTextContent(text);
    }

    static Map<String, String> formFields(String body) {
        Map<String, String> fields = new HashMap<>();
        if (body == null || body.isEmpty())
            return fields;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
