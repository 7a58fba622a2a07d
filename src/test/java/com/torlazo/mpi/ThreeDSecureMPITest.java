/*
 * Tests ThreeDSecureMPI outside the web app, on its own database holding two scheme profiles,
 * three brand mappings and three merchant profiles. A Locator supplied by the test gives the brand
 * from the PAN, and threedmap_tab maps that brand to a scheme id. The scheme profile names
 * PaReqRecorder as its implementation class, so the recorder captures what would have gone to the
 * directory. The tests follow this path through to the implementation, each point where it stops
 * without 3-D Secure, and a protocol version the MPI does not know.
 */
package com.torlazo.mpi;

import static org.junit.jupiter.api.Assertions.*;

import com.torlazo.ipay.CardTypeLocator;
import com.torlazo.ipay.IPayContext;
import com.torlazo.mpi.visa3ds.PARes;
import com.torlazo.pay.Transaction;
import com.torlazo.pay.TransactionException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ThreeDSecureMPI with a CardTypeLocator handed in by the caller, brand to DS through threedmap_tab. */
class ThreeDSecureMPITest {

    static MPIDbServices dbs;

    /** Stands in for the scheme implementation: records the profiles it is handed instead of going to the DS. */
    public static class PaReqRecorder extends ThreeDSecureImpl {
        /**
         * Static because the MPI, not the test, creates the implementation from the MPICLASS
         * column. Tests clear the list before use.
         */
        static final List<Object[]> calls = new ArrayList<>();

        @Override
        public boolean sendPaReqIfEnrolled(IPayContext ipctx, Transaction tr, TDSProfile tdsp, MProfile merprof) {
            // Records the transaction, both profiles, the protocol version and the mpi field for
            // the assertions. Returning true reports the PaReq as sent.
            calls.add(new Object[] {tr, tdsp, merprof, getTdsVersion(), mpi});
            return true;
        }

        @Override
        public byte[] createUCAF(PARes pares) {
            return null;
        }

        @Override
        public void extPprocessPaRes(IPayContext ipctx, Transaction tr, TDSProfile tdsp, PARes pares) {
        }
    }

    @BeforeAll
    static void database() throws Exception {
        // Quoted as an SQL string literal so it can go into the MPICLASS column of both scheme
        // profiles.
        String impl = "'" + PaReqRecorder.class.getName() + "'";
        // M1's VISA3DS row has TDS_ENABLED 'y' in lower case and still counts as enabled, as the
        // first test shows. AMEX3DS is mapped but has no scheme profile, MC3DS carries version
        // 2.0, and M2's profile is disabled.
        dbs = DbServicesTest.db("mpi",
                "insert into threedsec_tab (SID, NAME, TDSVERSION, MPICLASS) values ('VISA3DS', 'Visa', '1.0.2', " + impl + "), "
                        + "('MC3DS', 'MasterCard', '2.0', " + impl + ")",
                "insert into threedmap_tab (BRAND, TDS_SID) values ('VISA', 'VISA3DS'), ('MasterCard', 'MC3DS'), "
                        + "('AmericanExpress', 'AMEX3DS')",
                "insert into threedsmer_tab (MID, SID, TDS_MID, TDS_ENABLED) values ('M1', 'VISA3DS', 'T1', 'y'), "
                        + "('M1', 'MC3DS', 'T2', 'Y'), ('M2', 'VISA3DS', 'T3', 'N')");
    }

    /** Gives the brand by the PAN's first digit and remembers the PANs it was asked about. */
    static class Locator implements CardTypeLocator {
        final List<String> asked = new ArrayList<>();

        public void setProperty(String key, Object value) {
        }

        public Object getProperty(String key) {
            return null;
        }

        public String locateCardType(String pan) {
            asked.add(pan);
            // The first digit alone picks the brand, so 6011000000000004 maps to
            // CardType.Discovery. Any other first digit, such as 9, gives null, meaning no brand.
            return switch (pan.charAt(0)) {
                case '4' -> CardType.VISA;
                case '5' -> CardType.MasterCard;
                case '3' -> CardType.AmericanExpress;
                case '6' -> CardType.Discovery;
                default -> null;
            };
        }
    }

    static Transaction tx(String merchant, String pan) {
        // Only the merchant id and the PAN are set, which is all the brand and profile lookup
        // reads here.
        Transaction tr = new Transaction();
        tr.merchant.id = merchant;
        tr.card.pan = pan;
        return tr;
    }

    static ThreeDSecureMPI mpi(Locator locator) {
        ThreeDSecureMPI mpi = new ThreeDSecureMPI();
        mpi.setDbService(dbs);
        // The locator is handed in by the caller rather than looked up by the MPI.
        mpi.setCardTypeLocator(locator);
        return mpi;
    }

    @Test
    void theBrandOfTheLocatorLeadsToTheSchemeImplementationWithTheMerchantsProfile() throws Exception {
        Locator locator = new Locator();
        ThreeDSecureMPI mpi = mpi(locator);
        Transaction tr = tx("M1", "4111111111111111");
        PaReqRecorder.calls.clear();
        assertTrue(mpi.sendPaReqIfEnrolled(new IPayContext(), tr));

        // The locator is asked exactly once, with the full PAN.
        assertEquals(List.of("4111111111111111"), locator.asked);
        assertEquals("VISA", tr.threeDSecureBrandId);
        assertEquals("VISA3DS", tr.threeDSecureSchemaId);
        assertTrue(tr.threeDSecureProcessed);
        Object[] call = PaReqRecorder.calls.get(0);
        assertSame(tr, call[0]);
        assertEquals("VISA3DS", ((TDSProfile) call[1]).getSid());
        assertEquals("T1", ((MProfile) call[2]).getTdsMid());
        // The version comes from the TDSVERSION column of the VISA3DS profile.
        assertEquals("1.0.2", call[3]);
        assertSame(mpi, call[4]);
    }

    @Test
    void withoutBrandProfileOrEnabledMerchantProfileThereIsNo3DSecure() throws Exception {
        ThreeDSecureMPI mpi = mpi(new Locator());
        PaReqRecorder.calls.clear();
        Transaction unknown = tx("M1", "9999999999999999");
        // With no brand there is simply no 3-D Secure, and no error message is set.
        assertFalse(mpi.sendPaReqIfEnrolled(new IPayContext(), unknown)); // the locator knows no brand
        assertNull(unknown.threeDSecureErrorMsg);

        Transaction unmapped = tx("M1", "6011000000000004");
        // CardType.Discovery has no row in threedmap_tab, so no scheme id is set.
        assertFalse(mpi.sendPaReqIfEnrolled(new IPayContext(), unmapped)); // brand not in threedmap_tab
        assertNull(unmapped.threeDSecureSchemaId);

        Transaction noTds = tx("M1", "371449635398431");
        assertFalse(mpi.sendPaReqIfEnrolled(new IPayContext(), noTds));
        // AmericanExpress maps to AMEX3DS, which has no scheme profile.
        assertEquals("ThreeDSecure profile for brand 'AmericanExpress' was not found", noTds.threeDSecureErrorMsg);

        Transaction noMer = tx("M3", "4111111111111111");
        // M3 has no merchant profile at all.
        assertFalse(mpi.sendPaReqIfEnrolled(new IPayContext(), noMer));
        assertEquals("ThreeDSecure profile for merchant and brand 'VISA' was not found", noMer.threeDSecureErrorMsg);

        Transaction disabled = tx("M2", "4111111111111111");
        assertFalse(mpi.sendPaReqIfEnrolled(new IPayContext(), disabled));
        // M2's VISA3DS profile has TDS_ENABLED 'N'.
        assertEquals("ThreeDSecure 3DS profile for merchant is not enabled", disabled.threeDSecureErrorMsg);
        assertFalse(disabled.threeDSecureProcessed);
        // None of the five transactions reached the scheme implementation.
        assertTrue(PaReqRecorder.calls.isEmpty());
    }

    @Test
    void anUnknownProtocolVersionFailsTheTransaction() {
        ThreeDSecureMPI mpi = mpi(new Locator());
        Transaction badVersion = tx("M1", "5500000000000004");
        // The PAN starting with 5 leads to MC3DS, whose version 2.0 is unknown. The MPI throws and
        // also leaves the message on the transaction.
        assertThrows(TransactionException.class, () -> mpi.sendPaReqIfEnrolled(new IPayContext(), badVersion));
        assertEquals("undefined tds version: 2.0", badVersion.threeDSecureErrorMsg);
    }
}
