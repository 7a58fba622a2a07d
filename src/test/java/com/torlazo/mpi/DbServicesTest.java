/*
 * Runs MPIDbServices against in-memory H2 databases built from the shipped schema.sql. The tests
 * cover binding a merchant from form fields and storing it, sequence numbers and checks for reused
 * STAN and ECUNO values, reads of 3DS directory, merchant and key store profiles, and storing
 * protocol messages and reading them back. The db helper creates each named database, runs extra
 * setup statements and returns a service that connects by driver and URL. The parameterized test
 * switches that service to a data source or a one-connection pool before its calls.
 */
package com.torlazo.mpi;

import static org.junit.jupiter.api.Assertions.*;

import com.torlazo.ipay.AuthHelper;
import com.torlazo.ipay.IPayContext;
import com.torlazo.ipay.security.KsProfile;
import com.torlazo.ipay.web.IdLoginInfo;
import com.torlazo.mpi.visa3ds.V3DSMessage;
import com.torlazo.mpi.visa3ds.VEReq;
import com.torlazo.mpi.visa3ds.VERes;
import com.torlazo.pay.Merchant;
import com.torlazo.util.FastDate;
import com.torlazo.util.SmartProperties;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Merchant records, sequences and reuse checks, profile and message reads, on H2 with the shipped schema. */
class DbServicesTest {

    static String url(String name) {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
        // closes, so the service's own later connections see what the helper loaded.
        return "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
    }

    /** A fresh database with the shipped schema, the given statements run, and a direct-connection service on it. */
    static MPIDbServices db(String name, String... sql) throws Exception {
        try (Connection c = DriverManager.getConnection(url(name), "sa", "");
             Reader r = new InputStreamReader(MPIDbServices.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8);
             Statement st = c.createStatement()) {
            // Because a named database outlives its connections, DROP ALL OBJECTS clears anything
            // left from an earlier use of the same name.
            st.execute("DROP ALL OBJECTS");
            // The schema comes from the classpath root; the extra statements run only after it, so
            // they can fill its tables.
            RunScript.execute(c, r);
            for (String s : sql)
                st.execute(s);
        }
        MPIDbServices dbs = new MPIDbServices();
        dbs.setSqlDriver("org.h2.Driver");
        dbs.setSqlConnectStr(url(name));
        dbs.setDbUser("sa");
        dbs.setDbPass("");
        return dbs;
    }

    @Test
    void merchantFromTheFormIsInsertedReadAndUpdated() throws Exception {
        MPIDbServices dbs = db("merchants");
        Map<String, String[]> form = new HashMap<>();
        // Each pair becomes a single-valued form field under the umerchant. prefix.
        for (String[] kv : new String[][] {{"id", "M1"}, {"serviceId", "S1"}, {"password", "secret"}, {"name", "Shop"},
                {"default_tr_send_stat", "1"}, {"stan", "1000000"}, {"currency_code", "978"},
                {"collecttime", "23:30:00"}, {"cvv2req", "Y"}, {"feedBackOptions", "20"}, {"stype", "1"}})
            form.put("umerchant." + kv[0], new String[] {kv[1]});
        form.put("umerchant.blkcountriesadm", new String[] {"LT", "LV"});
        form.put("umerchant.blkcountries", new String[] {"PL"});
        // Login rows come as parallel arrays: row 1 has no id, row 2 has id 7 and an unparsable
        // date, and row 3 is blank. Rows 1 and 2 share the code A.
        form.put("umerchant.idlogin_id", new String[] {"", "7", ""});
        form.put("umerchant.idlogin_code", new String[] {"A", "A", ""});
        form.put("umerchant.idlogin_name", new String[] {"Ann", "Al", ""});
        form.put("umerchant.idlogin_valid", new String[] {"2030-01-31", "soon", ""});
        IPayContext ipctx = new IPayContext();
        ipctx.bundle = new SmartProperties();
        Merchant m = new Merchant();
        // setProperties returns error keys rather than throwing; the password is hashed with
        // SHA-256.
        List errors = m.setProperties(form, new FastDate("yyyy-MM-dd HH:mm", null), ipctx, "SHA-256",
                new FastDate("yyyy-MM-dd HH:mm:ss", null));

        // bad login rows are reported by their row numbers and blank rows dropped
        assertEquals(List.of("Error.with.login.validity.date 2", "Error.duplicate.id.code 2, 1"), errors);
        // Row 2 is kept despite its errors, with its id parsed to 7; it sits at index 1 because
        // the blank row was dropped.
        assertEquals(7, ((IdLoginInfo) m.idLogins.get(1)).getOid());
        // A password given in the form is stored hashed, and a password change is then demanded.
        assertEquals(AuthHelper.getPasswordHash("secret", "SHA-256"), m.password);
        assertTrue(m.change_password);
        assertEquals(0, m.stan); // past six digits starts again at 0

        // The insert reports one row; the later reads check what was written, field by field.
        assertEquals(1, dbs.insertMerchant(m));
        Merchant got = dbs.getMerchant("M1");
        assertEquals("Shop", got.name);
        assertEquals(m.password, got.password);
        assertEquals("978", got.currency_code);
        // The two country lists come back as one string: the admin list and the merchant list,
        // each comma-separated, joined by '|'.
        assertEquals("LT,LV|PL", got.blkCountries);
        assertTrue(got.cvv2_required && got.change_password);
        assertEquals((short) 20, got.feedBackOptions);
        assertEquals("M1", dbs.getMerchantByServiceId("S1").id);

        // an update without a password keeps the stored hash; an empty service id is stored as NULL
        got.name = "Shop 2";
        got.password = null;
        got.serviceId = "";
        assertEquals(1, dbs.updateMerchant(got));
        Merchant upd = dbs.getMerchant("M1");
        assertEquals("Shop 2", upd.name);
        assertEquals(m.password, upd.password);
        // Now that the service id is stored as NULL, the old service id finds nothing.
        assertNull(dbs.getMerchantByServiceId("S1"));

        upd.lastaccess = new Date();
        upd.deniedcount = 3;
        // The login update writes the access fields; like the other writes, it returns the count
        // of rows changed.
        assertEquals(1, dbs.updateMerchantLogin(upd));
        upd.password = AuthHelper.getPasswordHash("new", "SHA-256");
        upd.lastPassChange = new Date();
        upd.change_password = false;
        assertEquals(1, dbs.updateMerchantPassword(upd));
        Merchant last = dbs.getMerchant("M1");
        // Both partial updates persisted: the denied count from the first, and the password and
        // change flag from the second.
        assertEquals(3, last.deniedcount);
        assertEquals(upd.password, last.password);
        assertFalse(last.change_password);
    }

    @ParameterizedTest
    @ValueSource(strings = {"dataSource", "pool", "direct"})
    void sequencesAndReuseChecksWorkInEachConnectionMode(String mode) throws Exception {
        // One hour in milliseconds; trans dates each row by subtracting an age from the current
        // time.
        long hour = 3600_000L;
        // truno is seeded at 41. M1 has rows aged 1 hour, 30 hours and 11 days, and M2 has one row
        // aged 1 hour.
        MPIDbServices dbs = db("seq_" + mode, "insert into cfg_tab (seqId, seqValue) values ('truno', 41)",
                trans("M1", hour, "000123", "E1"), trans("M1", 30 * hour, "000456", "E2"),
                trans("M1", 11 * 24 * hour, "000789", "E3"), trans("M2", hour, "000999", "E4"));
        if (mode.equals("dataSource")) {
            // The data source points at the same named database that the helper just filled.
            JdbcDataSource ds = new JdbcDataSource();
            ds.setURL(url("seq_" + mode));
            ds.setUser("sa");
            dbs.ds = ds;
        } else if (mode.equals("pool")) {
            // one connection only: each call must give it back for the next to get it
            dbs.setUsePool(true);
            dbs.setMaxDbConnections(1);
            dbs.setQueryTimeout(1000);
        }
        // loadNextUno gives the stored truno value and moves it on: 41 now, so the next read of
        // truno gives 42.
        assertEquals(41L, dbs.loadNextUno());
        assertEquals(42L, dbs.loadNextSeq("truno"));
        // A sequence with no row in cfg_tab starts at 1 and counts up from there.
        assertEquals(1L, dbs.loadNextSeq("receipt"));
        assertEquals(2L, dbs.loadNextSeq("receipt"));

        Merchant m1 = new Merchant();
        m1.id = "M1";
        // 000123 is M1's and 1 hour old, inside the 24-hour window.
        assertTrue(dbs.stanInUse(m1, "000123"));
        assertFalse(dbs.stanInUse(m1, "000456")); // older than 24 hours
        assertFalse(dbs.stanInUse(m1, "000999")); // another merchant's
        // E2 is 30 hours old, still inside the 10-day window that ECUNO checks use.
        assertTrue(dbs.ecunoInUse(m1, "E2"));
        assertFalse(dbs.ecunoInUse(m1, "E3")); // older than 10 days
        // Only pool mode leaves a pool on the service.
        assertEquals(mode.equals("pool"), dbs.getDbpool() != null);
        dbs.destroy();
    }

    static String trans(String mid, long age, String stan, String ecuno) {
        // Timestamp.toString gives a yyyy-mm-dd hh:mm:ss.fffffffff literal that H2 accepts for the
        // DATE_TIME column.
        return "insert into trans_tab (MID, DATE_TIME, STAN, ECUNO) values ('" + mid + "', '"
                + new Timestamp(System.currentTimeMillis() - age) + "', '" + stan + "', '" + ecuno + "')";
    }

    @Test
    void profilesAreFoundByBrandSidMerchantAndKeystore() throws Exception {
        // Sets up two directory rows, brand mappings (one to the sid NONE), two M1 profiles (one
        // disabled) and two key store rows, the second without a URL.
        MPIDbServices dbs = db("profiles",
                "insert into threedsec_tab (SID, NAME, TDSVERSION, MPICLASS, DSSERVICEURL, DSTIMEOUT, VALIDATEXML, CACERTS_KSID) "
                        + "values ('VISA3DS', 'Visa', '1.0.2', 'com.torlazo.mpi.visa3ds.VISAThreeDSecureImpl', 'https://ds1/vds,https://ds2/vds', 15, 'Y', 'ca')",
                "insert into threedsec_tab (SID, NAME, VALIDATEXML) values ('MC3DS', 'MasterCard', 'y')",
                "insert into threedmap_tab (BRAND, TDS_SID) values ('VISA', 'VISA3DS'), ('JCB', 'NONE')",
                "insert into threedsmer_tab (MID, SID, TDS_MID, TDS_ENABLED) values ('M1', 'VISA3DS', 'T1', 'Y'), ('M1', 'MC3DS', 'T2', 'N')",
                "insert into threedsks_tab (KSID, KSURL, KSTYPE, KSPASSWORD) values ('ca', 'file:trust.jks', 'JKS', 'changeit'), ('nourl', null, 'JKS', null)");

        TDSProfile visa = dbs.getTDSProfileByBrandId("VISA");
        assertEquals("VISA3DS", visa.getSid());
        assertEquals("1.0.2", visa.getTdsVersion());
        // The DS URL column holds a comma-separated list, returned as one string.
        assertEquals("https://ds1/vds,https://ds2/vds", visa.getDsServiceUrl());
        assertEquals(15, visa.getDsTimeout());
        assertEquals("ca", visa.getCaCertsKsId());
        assertTrue(visa.isValidateXML());
        assertFalse(dbs.getTDSProfile("MC3DS").isValidateXML()); // only an upper-case Y
        assertNull(dbs.getTDSProfileByBrandId("AMEX")); // no mapping
        assertNull(dbs.getTDSProfileByBrandId("JCB")); // mapped to no profile
        // The full profile list comes back sorted by name.
        assertEquals(List.of("MasterCard", "Visa"), dbs.getTDSProfiles().stream().map(TDSProfile::getName).toList());

        assertEquals("T1", dbs.getMProfile("M1", "VISA3DS").getTdsMid());
        assertNull(dbs.getMProfile("M2", "VISA3DS"));
        // The disabled profile is listed too.
        assertEquals(2, dbs.getMProfiles("M1").size());

        List<KsProfile> ks = dbs.getKsProfiles();
        assertEquals(1, ks.size()); // a profile without URL is left out
        assertEquals("file:trust.jks", ks.get(0).getKsUrl());
        assertEquals("changeit", ks.get(0).getKsPassword());
    }

    @Test
    void storedMessagesOfATransactionComeBackInDateOrderWithThePanMasked() throws Exception {
        MPIDbServices dbs = db("messages");
        VEReq vereq = new VEReq();
        vereq.setMessageId("VEReq_42");
        vereq.setSysUno(42);
        vereq.setSystemId("VISA3DS");
        // The request gets a later date than the response, so reading back in date order puts the
        // response first.
        vereq.setSystemDate(new Date(2000_000L));
        vereq.setCardPan("4111111111111111");
        // The card number appears twice in the XML to check that both places are masked.
        vereq.setXmlData("<VEReq><pan>4111111111111111</pan><x>4111111111111111</x></VEReq>".getBytes(StandardCharsets.UTF_8));
        VERes veres = new VERes();
        veres.setMessageId("VERes_42");
        veres.setSysUno(42);
        veres.setSystemDate(new Date(1000_000L));
        veres.setSystemComments("from ds1");
        // Non-ASCII content checks that the stored bytes come back unchanged.
        veres.setXmlData("<VERes>é</VERes>".getBytes(StandardCharsets.UTF_8));
        // Each insert reports one row.
        assertEquals(1, dbs.insertV3DSMessage(vereq, true));
        assertEquals(1, dbs.insertV3DSMessage(veres, true));

        List<V3DSMessage> msgs = dbs.getV3DSMessagesByUno(42L);
        assertEquals(2, msgs.size());
        assertTrue(msgs.get(0) instanceof VERes && msgs.get(1) instanceof VEReq);
        assertEquals("from ds1", msgs.get(0).getSystemComments());
        assertEquals("<VERes>é</VERes>", new String(msgs.get(0).getXmlData(), StandardCharsets.UTF_8));
        // Masking keeps six leading and four trailing digits, so 4111111111111111 becomes
        // 411111######1111.
        assertEquals("<VEReq><pan>411111######1111</pan><x>411111######1111</x></VEReq>",
                new String(msgs.get(1).getXmlData(), StandardCharsets.UTF_8));
        // A direct query shows that the CARDPAN column is stored masked as well as the XML.
        try (Connection c = DriverManager.getConnection(url("messages"), "sa", "");
             ResultSet rs = c.createStatement().executeQuery("select CARDPAN from threedmsgs_tab where MSGID='VEReq_42'")) {
            assertTrue(rs.next());
            assertEquals("411111######1111", rs.getString(1));
        }
        // An uno with no messages gives an empty list, not null.
        assertTrue(dbs.getV3DSMessagesByUno(43L).isEmpty());
    }
}
