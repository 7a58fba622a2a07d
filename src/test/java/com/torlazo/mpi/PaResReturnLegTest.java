package com.torlazo.mpi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlazo.mpi.visa3ds.Compressor;
import com.torlazo.stubs.acs.AcsStandIn;
import com.torlazo.util.Base64;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The PaRes return leg: PaRes made by the ACS stand-in, posted to the servlet with MD. */
class PaResReturnLegTest {
    static final String ACS = "https://localhost:8443/acs?status=";
    static WebAppHarness app;

    @BeforeAll
    static void start() throws Exception {
        app = new WebAppHarness("pares", Map.of());
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
    }

    /** Sends a merchant request for the card and returns the PaReq page's fields. */
    static Map<String, String> paReqPage(String txId, String pan) throws Exception {
        String page = app.post("/mpi", WebAppHarness.merchantRequest(txId, pan)).body();
        Map<String, String> f = new LinkedHashMap<String, String>();
        // Captures only the PaReq and MD fields; [^"]* also accepts an empty value.
        Matcher m = Pattern.compile("name=\"(PaReq|MD)\" value=\"([^\"]*)\"").matcher(page);
        while (m.find())
            f.put(m.group(1), m.group(2));
        return f;
    }

    static Map<String, String> postPaRes(String paRes, String md) throws Exception {
        // The return-leg form has only PaRes and MD and no mac, unlike the merchant request.
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("PaRes", paRes);
        form.put("MD", md);
        return WebAppHarness.results(app.post("/mpi", form));
    }

    /** The PaRes with one text changed after signing. */
    static String changed(String paRes, String from, String to) throws Exception {
        // A PaRes is Base64 of deflated XML. The method inflates it, replaces the text, and
        // deflates and encodes it again, leaving the signature computed over the old text.
        String xml = new String(Compressor.inflate(Base64.decode(paRes)), StandardCharsets.UTF_8);
        // Fails at once if the text is absent, so a test cannot pass on a replacement that changed
        // nothing.
        assertTrue(xml.contains(from));
        return Base64.encode(Compressor.deflate(xml.replace(from, to).getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void authenticatedPaResGivesTheResultsAndIsStoredMasked() throws Exception {
        Map<String, String> page = paReqPage("101", "4000000000000002");
        Map<String, String> r = postPaRes(AcsStandIn.paResFor(page.get("PaReq"), "Y"), page.get("MD"));
        assertEquals("Y", r.get("authenticationStatus"));
        assertEquals("Authenticated, Pares with valid signature from ACS " + ACS + "Y", r.get("details"));
        assertEquals("05", r.get("eci"));
        // The CAVV decodes to exactly 20 bytes.
        assertEquals(20, Base64.decode(r.get("cavv")).length);
        assertEquals("2", r.get("cavvAlg"));
        // The xid decodes to transaction id 101 padded with leading zeros to 20 ASCII characters.
        assertEquals("00000000000000000101", new String(Base64.decode(r.get("xid")), StandardCharsets.US_ASCII));
        assertTrue(WebAppHarness.resultMacChecks(r));
        try (Connection c = app.ds.getConnection()) {
            ResultSet rs = c.createStatement().executeQuery(
                    "select CARDPAN, MESSAGE from threedmsgs_tab where SYSUNO=101 and MESSAGETYPE='PARes'");
            assertTrue(rs.next());
            assertEquals("400000######0002", rs.getString(1));
            assertFalse(rs.getString(2).contains("4000000000000002"));
        }
    }

    @Test
    void attemptAndFailedAuthentication() throws Exception {
        Map<String, String> page = paReqPage("102", "4000000000000010");
        Map<String, String> r = postPaRes(AcsStandIn.paResFor(page.get("PaReq"), "A"), page.get("MD"));
        assertEquals("A", r.get("authenticationStatus"));
        assertTrue(r.get("details").startsWith("Attempt, Pares with valid signature"));

        page = paReqPage("103", "4000000000000028");
        r = postPaRes(AcsStandIn.paResFor(page.get("PaReq"), "N"), page.get("MD"));
        assertEquals("N", r.get("authenticationStatus"));
        // A failed authentication carries no CAVV, which comes back as "-".
        assertEquals("-", r.get("cavv"));
    }

    @Test
    void changedOrUntrustedPaResIsNotAuthenticated() throws Exception {
        Map<String, String> page = paReqPage("104", "4000000000000002");
        // Changing the ECI after signing must make the signature check fail, so no authentication
        // status is reported.
        String paRes = changed(AcsStandIn.paResFor(page.get("PaReq"), "Y"), "<eci>05</eci>", "<eci>02</eci>");
        Map<String, String> r = postPaRes(paRes, page.get("MD"));
        assertEquals("-", r.get("authenticationStatus"));
        assertEquals("Failed authentication, pares signature invalid", r.get("details"));

        page = paReqPage("105", "4000000000000002");
        // The third argument signs with the key in unknown-signer.p12, which the servlet does not
        // accept. It gives the same details as the tampered PaRes.
        r = postPaRes(AcsStandIn.paResFor(page.get("PaReq"), "Y", "stubs/keys/unknown-signer.p12"), page.get("MD"));
        assertEquals("-", r.get("authenticationStatus"));
        assertEquals("Failed authentication, pares signature invalid", r.get("details"));
        assertEquals("-", r.get("cavv"));
    }

    @Test
    void paResNotMatchingThePaReqGivesItsError() throws Exception {
        Map<String, String> page = paReqPage("106", "4000000000000002");
        // This edit also breaks the signature, yet the details report the amount that no longer
        // matches the PaReq's 1000. The enrollment status from the first leg is still returned.
        String paRes = changed(AcsStandIn.paResFor(page.get("PaReq"), "Y"), "<purchAmount>1000<", "<purchAmount>2000<");
        Map<String, String> r = postPaRes(paRes, page.get("MD"));
        assertEquals("-", r.get("authenticationStatus"));
        assertEquals("Error 3DS processing ACS returned pares pur.purchAmount missing or invalid: 2000", r.get("details"));
        assertNotEquals("-", r.get("enrollmentStatus"));

        page = paReqPage("107", "4000000000000002");
        r = postPaRes(AcsStandIn.paResFor(changed(page.get("PaReq"), "4000000000000002<", "4000000000000119<"), "Y"), page.get("MD"));
        assertEquals("-", r.get("authenticationStatus"));
        try (Connection c = app.ds.getConnection()) {
            ResultSet rs = c.createStatement().executeQuery(
                    "select COMMENTS from threedmsgs_tab where SYSUNO=107 and MESSAGETYPE='PARes'");
            assertTrue(rs.next());
            assertTrue(rs.getString(1).contains("parespan=400000######0119"), rs.getString(1));
        }
    }

    @Test
    void unknownOrMissingMdIsRefused() throws Exception {
        Map<String, String> form = new LinkedHashMap<String, String>();
        // A post with no MD gets 400 with plain text. An MD shaped like merchant, number and id
        // but absent from the cache gets the not-found text.
        form.put("PaRes", "x");
        HttpResponse<String> res = app.post("/mpi", form);
        assertEquals(400, res.statusCode());
        assertEquals("Invalid request (No MD)", res.body());
        form.put("MD", "M1000.1.nosuch");
        assertEquals("Tranaaction not found", app.post("/mpi", form).body());
    }
}
