/*
 * Drives the admin web application through one WebAppHarness shared by every test in the class,
 * posting forms with or without the admin credentials. It checks both the returned HTML and the
 * TDS_ACQBIN column read straight from the harness's data source. Because the application and its
 * database are shared, each test that writes uses its own merchant id. One test reads M1000, which
 * must already be in the harness data.
 */
package com.torlazo.mpi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The admin screen of the merchants' 3DS profiles. */
class AdminScreenTest {
    static final String ADMIN = "admin:admin-password";
    /**
     * Static, so all tests share one running application and its database; created before the
     * first test and stopped after the last.
     */
    static WebAppHarness app;

    @BeforeAll
    static void start() throws Exception {
        app = new WebAppHarness("admin", Map.of());
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
    }

    /**
     * Builds the fields of a profile save: the action, the merchant and directory keys, 3DS
     * enabled, a fixed tdsMid and the given tdsAcqBin. It is a mutable LinkedHashMap so that tests
     * can add or swap the button field.
     */
    static Map<String, String> profile(String mid, String sid, String acqBin) {
        Map<String, String> f = new LinkedHashMap<String, String>();
        f.put("action", "managemprof");
        f.put("umprof.mid", mid);
        f.put("umprof.sid", sid);
        f.put("umprof.tdsEnabled", "Y");
        f.put("umprof.tdsMid", "MER2000");
        f.put("umprof.tdsAcqBin", acqBin);
        return f;
    }

    static String stored(String mid) throws Exception {
        try (Connection c = app.ds.getConnection()) {
            // Gives null when no row matches, which is how deletions and rejected saves are
            // checked.
            ResultSet rs = c.createStatement().executeQuery("select TDS_ACQBIN from threedsmer_tab where MID='" + mid + "'");
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void loginIsRequired() throws Exception {
        assertEquals(401, app.post("/admin", Map.of()).statusCode());
    }

    @Test
    void formShowsTheStoredProfileAndTheDirectories() throws Exception {
        // The stored profile for M1000 and VISA, with MER1000 as its tdsMid, is shown in the form.
        String page = app.post("/admin?merchantid=M1000&sid=VISA", Map.of(), ADMIN).body();
        assertTrue(page.contains("name=\"umprof.tdsMid\" value=\"MER1000\""), page);
        // The directory select marks the stored sid as chosen, and the enabled flag Y is checked.
        assertTrue(page.contains("<option selected value=\"VISA\">Sample directory</option>"));
        assertTrue(page.contains("value=\"Y\" checked"));
        assertTrue(page.contains("action=\"/admin\""));
    }

    @Test
    void addUpdateAndDeleteAProfile() throws Exception {
        Map<String, String> f = profile("M2000", "VISA", "411111");
        f.put("update", "Save");
        // The submit field picks the operation: a save with no existing row inserts, and the
        // number in parentheses is the count of rows changed.
        assertTrue(app.post("/admin", f, ADMIN).body().contains("<p>Profile added (1)</p>"));
        assertEquals("411111", stored("M2000"));

        f.put("umprof.tdsAcqBin", "422222");
        // The same form posted again now updates the existing row.
        assertTrue(app.post("/admin", f, ADMIN).body().contains("<p>Profile updated (1)</p>"));
        assertEquals("422222", stored("M2000"));

        f.remove("update");
        f.put("delete", "Delete");
        // Replacing the update field with delete removes the row, so stored then gives null.
        assertTrue(app.post("/admin", f, ADMIN).body().contains("<p>Profile deleted (1)</p>"));
        assertEquals(null, stored("M2000"));
    }

    @Test
    void emptySidShowsTheFormAgain() throws Exception {
        Map<String, String> f = profile("M3000", "", "411111");
        f.put("update", "Save");
        // A name holding an apostrophe, quotes and an ampersand checks that the redisplayed form
        // escapes its values for HTML.
        f.put("umprof.tdsMName", "Joe's \"Deli\" & Co");
        String page = app.post("/admin", f, ADMIN).body();
        assertTrue(page.contains("Choose the 3-D Secure directory (sid) of the profile"));
        assertTrue(page.contains("name=\"umprof.mid\" value=\"M3000\""));
        assertTrue(page.contains("value=\"Joe&#39;s &quot;Deli&quot; &amp; Co\""), page);
        // Nothing is saved while sid is empty.
        assertEquals(null, stored("M3000"));
    }
}
