/*
 * Drives the merchant leg of the web app end to end. Each test posts a form to /mpi on one shared
 * WebAppHarness, which runs the servlet, the directory emulator at /vds and an in-memory database.
 * The test then reads the redirect results, the returned page, the stored message rows or the log
 * file. The harness starts once per class with a log4j configuration written under target, so
 * logged text can be checked afterwards. Before each test the merchant and scheme profile rows are
 * reset to values the emulator accepts. A test that changes any other column, such as
 * SENDPAREQFORM, must restore it itself.
 */
package com.torlazo.mpi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlazo.pay.Transaction;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The merchant request through the servlet, the DS emulator and the database. */
class MPIServletTest {
    /**
     * Append=false in the configuration below makes the appender start this file afresh when the
     * web app starts, so reads see only this run's lines.
     */
    static final Path LOG = Path.of("target/mpi-servlet-test.log");
    static WebAppHarness app;

    @BeforeAll
    static void start() throws Exception {
        // The file is handed to the web app as the LOG4J init parameter, so it has to exist before
        // the harness starts the server.
        Path conf = Path.of("target/mpi-servlet-test-log4j.properties");
        Files.writeString(conf, "log4j.rootLogger=INFO, file\n"
                + "log4j.appender.file=org.apache.log4j.FileAppender\n"
                + "log4j.appender.file.File=" + LOG + "\nlog4j.appender.file.Append=false\n"
                + "log4j.appender.file.layout=com.torlazo.ipay.FazzPatternLayout\n"
                + "log4j.appender.file.layout.ConversionPattern=%c{1} %w%n\n");
        // The database name "servlet" gives this class its own in-memory database, apart from the
        // harnesses of the other test classes.
        app = new WebAppHarness("servlet", Map.of("LOG4J", conf.toString()));
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
    }

    @BeforeEach
    void sampleProfiles() throws Exception {
        // Runs before every test because several tests change these columns. Without it, a
        // disabled profile, a wrong password or an unknown BIN would carry over into later tests.
        // BIN 411111, MER1000 and secret1 are the values the emulator accepts, as
        // directoryEmulatorAnswersIReqAndErrors shows by changing each one.
        app.sql("UPDATE threedsmer_tab SET TDS_ENABLED='Y', TDS_MID='MER1000', TDS_ACQBIN='411111', TDS_MPASS='secret1'");
        // Points the directory URL at the harness's own emulator and switches DTD validation off,
        // undoing what profileWithXmlValidationChecksTheMessagesAgainstTheDtd and
        // secondDirectoryUrlAnswersWhenTheFirstRefuses set.
        app.sql("UPDATE threedsec_tab SET DSSERVICEURL='" + app.url("/vds") + "', VALIDATEXML='N', DTD=NULL");
    }

    @Test
    void badFieldOrMacComesBackWithItsDetailsAndASignedResult() throws Exception {
        Map<String, String> req = WebAppHarness.merchantRequest("11", "4000000000000044");
        // An empty currency fails input validation. The results still come back by redirect,
        // carrying the transactionId and a mac the merchant can verify.
        req.put("currencyCodeChr", "");
        Map<String, String> r = WebAppHarness.results(app.post("/mpi", WebAppHarness.withMac(req)));
        assertEquals("Error input currencyCodeChr: invalid format", r.get("details"));
        assertEquals("11", r.get("transactionId"));
        assertTrue(WebAppHarness.resultMacChecks(r));

        req = WebAppHarness.merchantRequest("12", "4000000000000044");
        // Map.put returns the old value, so goodMac holds the correct mac that the request no
        // longer carries. The last assertion checks that this mac never reaches the log.
        String goodMac = req.put("mac", "bad\nmac");
        // Posted without withMac, so the bad mac stays in the form.
        r = WebAppHarness.results(app.post("/mpi", req));
        assertEquals("Error input mac: mismatch", r.get("details"));
        assertTrue(WebAppHarness.resultMacChecks(r));
        // the log4j file named by LOG4J writes the newline of the logged mac as {0A}
        assertTrue(Files.readString(LOG).contains("received 'bad{0A}mac'"));
        assertFalse(Files.readString(LOG).contains(goodMac));
    }

    @Test
    void requestWithoutReturnUrlIsRefused() throws Exception {
        Map<String, String> req = WebAppHarness.merchantRequest("13", "4000000000000044");
        req.remove("returnUrl");
        HttpResponse<String> res = app.post("/mpi", req);
        assertEquals(400, res.statusCode());
        assertTrue(res.body().startsWith("Error input returnUrl"));
    }

    @Test
    void unknownCardIsNotEnrolledAndItsMessagesAreStoredMasked() throws Exception {
        // The emulator answers that the PAN ending 0044 is not enrolled, so the result is a
        // redirect with status N and no PaReq page.
        Map<String, String> r = WebAppHarness.results(app.post("/mpi", WebAppHarness.merchantRequest("21", "4000000000000044")));
        assertEquals("N", r.get("enrollmentStatus"));
        assertEquals("N - Card not enrolled from Directory", r.get("details"));
        assertTrue(WebAppHarness.resultMacChecks(r));
        try (Connection c = app.ds.getConnection()) {
            // Ordering by MSGDATE returns the rows in the order they were sent, which the "VEReq
            // VERes " check relies on.
            ResultSet rs = c.createStatement().executeQuery(
                    "select MESSAGETYPE, CARDPAN, MESSAGE from threedmsgs_tab where SYSUNO=21 order by MSGDATE");
            StringBuilder types = new StringBuilder();
            while (rs.next()) {
                types.append(rs.getString(1)).append(' ');
                // The stored PAN keeps the first six and last four digits, so 4000000000000044
                // becomes 400000######0044.
                assertEquals("400000######0044", rs.getString(2));
                assertFalse(rs.getString(3).contains("4000000000000044"));
            }
            assertEquals("VEReq VERes ", types.toString());
        }
    }

    @Test
    void profileWithXmlValidationChecksTheMessagesAgainstTheDtd() throws Exception {
        // With validation on and the DTD found, both messages pass, and the outcome is the same N
        // as without validation.
        app.sql("UPDATE threedsec_tab SET VALIDATEXML='Y', DTD='threedsecure.dtd'");
        Map<String, String> r = WebAppHarness.results(app.post("/mpi", WebAppHarness.merchantRequest("25", "4000000000000044")));
        assertEquals("N", r.get("enrollmentStatus"));
        // A DTD that cannot be loaded makes processing fail, so the enrollment status falls to "-"
        // instead of N.
        app.sql("UPDATE threedsec_tab SET DTD='missing.dtd'");
        r = WebAppHarness.results(app.post("/mpi", WebAppHarness.merchantRequest("26", "4000000000000044")));
        assertEquals("-", r.get("enrollmentStatus"));
    }

    @Test
    void knownCardGetsThePaReqPageForTheAcs() throws Exception {
        // The emulator reports the PAN ending 0002 as enrolled. The servlet therefore answers 200
        // with the form page for the ACS instead of redirecting.
        HttpResponse<String> res = app.post("/mpi", WebAppHarness.merchantRequest("31", "4000000000000002"));
        assertEquals(200, res.statusCode());
        String page = res.body();
        assertTrue(page.contains("action=\"https://localhost:8443/acs?status=Y\""));
        assertTrue(page.contains("name=\"TermUrl\" value=\"" + app.url("/mpi") + "\""));
        // The MD value is the key under which the transaction waits in the servlet's cache until
        // the PaRes comes back.
        Matcher md = Pattern.compile("name=\"MD\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(md.find());
        assertTrue(app.mpiServlet().service.trCache.transactionCache.containsKey(md.group(1)));
        // The PaReq field must be Base64 text and nothing else.
        assertTrue(Pattern.compile("name=\"PaReq\" value=\"[A-Za-z0-9+/=]+\"").matcher(page).find());
    }

    @Test
    void missingPaReqPageGivesTheErrorPageWithItsText() throws Exception {
        // The finally block puts the form name back, because sampleProfiles does not reset
        // SENDPAREQFORM.
        app.sql("UPDATE threedsec_tab SET SENDPAREQFORM='nosuch.html'");
        try {
            HttpResponse<String> res = app.post("/mpi", WebAppHarness.merchantRequest("35", "4000000000000002"));
            assertTrue(res.body().contains("<h3>Processing failed</h3>"), res.body());
            assertTrue(res.body().contains("<p>Sending you to your card issuer failed</p>"), res.body());
        } finally {
            app.sql("UPDATE threedsec_tab SET SENDPAREQFORM='pareqpage.html'");
        }
    }

    @Test
    void secondDirectoryUrlAnswersWhenTheFirstRefuses() throws Exception {
        // The directory URLs form a comma-separated list. Port 1 on localhost refuses the
        // connection, so an N result shows the second URL was tried.
        app.sql("UPDATE threedsec_tab SET DSSERVICEURL='http://localhost:1/vds," + app.url("/vds") + "'");
        Map<String, String> r = WebAppHarness.results(app.post("/mpi", WebAppHarness.merchantRequest("41", "4000000000000044")));
        assertEquals("N", r.get("enrollmentStatus"));
    }

    @Test
    void disabledProfileIsNotSentToTheDirectory() throws Exception {
        // With the profile disabled, no message rows exist for SYSUNO 51, which shows the
        // directory was never contacted.
        app.sql("UPDATE threedsmer_tab SET TDS_ENABLED='N'");
        Map<String, String> r = WebAppHarness.results(app.post("/mpi", WebAppHarness.merchantRequest("51", "4000000000000002")));
        assertEquals("Error 3DS processing ThreeDSecure 3DS profile for merchant is not enabled", r.get("details"));
        try (Connection c = app.ds.getConnection()) {
            ResultSet rs = c.createStatement().executeQuery("select count(*) from threedmsgs_tab where SYSUNO=51");
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void directoryEmulatorAnswersIReqAndErrors() throws Exception {
        // Each wrong value gets its own IReq code from the emulator: an unknown acquirer BIN gives
        // 50 and a wrong password gives 53. At the third request the password is still wrong and
        // the merchant id is wrong too, yet the code is 51. So the emulator checks the merchant
        // before the password.
        app.sql("UPDATE threedsmer_tab SET TDS_ACQBIN='999999'");
        Map<String, String> r = WebAppHarness.results(app.post("/mpi", WebAppHarness.merchantRequest("61", "4000000000000002")));
        assertTrue(r.get("details").contains("DS returned IReq: 50, Acquirer is not participating"), r.get("details"));

        app.sql("UPDATE threedsmer_tab SET TDS_ACQBIN='411111', TDS_MPASS='wrong'");
        r = WebAppHarness.results(app.post("/mpi", WebAppHarness.merchantRequest("62", "4000000000000002")));
        assertTrue(r.get("details").contains("DS returned IReq: 53, Invalid password"), r.get("details"));

        app.sql("UPDATE threedsmer_tab SET TDS_MID='MER9999'");
        r = WebAppHarness.results(app.post("/mpi", WebAppHarness.merchantRequest("63", "4000000000000002")));
        assertTrue(r.get("details").contains("DS returned IReq: 51, Merchant not participating"), r.get("details"));

        // A body that is not XML, posted straight to the emulator, is answered with an Error
        // message carrying code 999.
        HttpResponse<String> err = app.http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(app.url("/vds")))
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString("not xml")).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        assertTrue(err.body().contains("<Error>") && err.body().contains("<errorCode>999</errorCode>"), err.body());
    }

    @Test
    void cachedTransactionLeavesTheCacheAfterItsLifetime() throws Exception {
        com.torlazo.ipay.TransCache cache = app.mpiServlet().service.trCache;
        Transaction tr = new Transaction();
        tr.uno = 71;
        // Dated two hours back, so the sweep finds the entry older than its lifetime on the first
        // pass.
        tr.datetime = new Date(System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
        cache.cacheTransaction("M1000", tr);
        synchronized (cache) {
            cache.notify(); // wakes the sweep before its interval ends
        }
        // Polls at most 50 times, 100 ms apart (about five seconds), and stops early once the
        // entry has gone.
        for (int i = 0; i < 50 && cache.transactionCache.containsKey(tr.cacheId); i++)
            Thread.sleep(100);
        assertFalse(cache.transactionCache.containsKey(tr.cacheId));
    }
}
