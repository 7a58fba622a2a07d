/*
 * Exercises the rules behind a merchant payment request. CodeMapper reads response-code texts from
 * a properties file, and Transaction derives condition and verification codes and converts amounts
 * between text and minor units. Currency converts between currencies by rate, Merchant merges an
 * edited country list, and Card checks PAN, expiry and track data. Tests set public fields
 * directly and read the results back; the verify methods return 0 for each valid input shown and a
 * different nonzero number for each kind of failure tested.
 */
package com.torlazo.pay;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CodeMapper, and the Transaction, Currency and Card rules the merchant request rests on. */
class PaymentRulesTest {

    @Test
    void codeMapperGivesTheTextOfAResponseCodeFromItsMapFile(@TempDir Path dir) throws Exception {
        Path map = Files.writeString(dir.resolve("codes.properties"), "00=Approved\n05=Do not honour\nUNKNOWN=Unknown code\n");
        CodeMapper cm = new CodeMapper(map.toString());
        assertEquals("Approved", cm.getString("00"));
        // Text after a colon is kept: the code 05 is mapped, and ":from issuer" is appended to its
        // text.
        assertEquals("Do not honour:from issuer", cm.getString("05:from issuer"));
        // An unmapped code gives the UNKNOWN entry's text plus a space and the code. A file
        // without that entry falls back to a fixed text that ends with the code.
        assertEquals("Unknown code 91", cm.getString("91"));
        Path bare = Files.writeString(dir.resolve("bare.properties"), "00=Approved\n");
        assertEquals("declined, unknown action code 91", new CodeMapper(bare.toString()).getString("91"));
        assertThrows(Exception.class, () -> new CodeMapper(dir.resolve("none.properties").toString()));
    }

    @Test
    void conditionCodeFollowsMerchantTypeCardDataAndApproval() {
        Transaction tr = new Transaction();
        tr.card.pan = "4111111111111111";
        tr.card.setTrack2("4111111111111111=30121011");
        tr.apprcode = "123456";
        tr.respcode = "00";
        assertEquals("1", CodeMapper.getCondition(tr)); // card read, approved
        tr.respcode = "116";
        assertEquals("3", tr.getCondition());
        tr.card.setTrack2(null);
        assertEquals("2", tr.getCondition()); // keyed, declined
        tr.respcode = "000";
        assertEquals("0", tr.getCondition());
        // Dropping the PAN as well still gives 0.
        tr.card.pan = null;
        assertEquals("0", tr.getCondition());
        // Once stype is 1 the card data no longer decides. With no scheme the code is F, with
        // scheme HTTPS it is E, and a preset condition_code is returned as it is, ahead of both.
        tr.merchant.stype = 1; // internet merchant
        assertEquals("F", tr.getCondition());
        tr.scheme = "HTTPS";
        assertEquals("E", tr.getCondition());
        tr.condition_code = "A";
        assertEquals("A", tr.getCondition());
    }

    @Test
    void transactionAmountsAreMinorUnitsInTheMerchantsCurrency() throws Exception {
        // Null gives 1, a decimal point or a minus sign gives 2, and 000 gets its own code, 3.
        assertEquals(0, Transaction.verifyAmount("1250"));
        assertEquals(1, Transaction.verifyAmount(null));
        assertEquals(2, Transaction.verifyAmount("12.50"));
        assertEquals(2, Transaction.verifyAmount("-5"));
        assertEquals(3, Transaction.verifyAmount("000"));

        // A comma works as the decimal separator, so 1,25 with exponent 2 is 125 minor units; a
        // currency suffix makes the text unparsable.
        assertEquals(125, Transaction.parseDecAmount("1,25", 2));
        assertEquals(13, Transaction.parseDecAmount("0.125", 2)); // rounded to the nearest minor unit
        assertThrows(TransactionException.class, () -> Transaction.parseDecAmount("12 EUR", 2));

        Transaction tr = new Transaction();
        tr.merchant.currency.exponent = 0;
        tr.setDecAmount("12.5");
        assertEquals("13", tr.amount);
        tr.merchant.currency.exponent = 2;
        // Leading zeros are dropped from the stored amount. The print form puts the point two
        // places from the right for exponent 2, and a reversal prints with a minus sign.
        tr.setLongAmount("0042");
        assertEquals("42", tr.amount);
        assertEquals("0.42", tr.getPrintAmount());
        tr.type = "reversal";
        assertEquals("-0.42", tr.getPrintAmount());
        assertThrows(TransactionException.class, () -> tr.setLongAmount("4.2"));
        // The sign is kept, and the digits are padded with zeros to the exponent, so 5 with
        // exponent 3 becomes 0.005.
        assertEquals("-123.45", Transaction.getDecAmount("-12345", 2));
        assertEquals("0.005", Transaction.getDecAmount("5", 3));
    }

    @Test
    void verificationCodeFollows3DSecureResultsForInternetMerchants() {
        Transaction tr = new Transaction();
        tr.card.setTrack2("4111111111111111=30121011");
        assertEquals("A1", tr.getVerification());
        tr.setPinData("0102030405060708");
        assertEquals("P1", tr.getVerification());

        // For an internet merchant the 3-D Secure flags decide, and the PIN data set above no
        // longer counts. Turning on each flag in turn gives the precedence:
        // threeDSecureAuthenticated, then threeDSecureProofOfAuthentition, then threeDSecureError,
        // then threeDSecureEnrolled.
        tr.merchant.stype = 1;
        assertEquals("A0", tr.getVerification()); // not enrolled
        tr.threeDSecureEnrolled = true;
        assertEquals("3N", tr.getVerification());
        tr.threeDSecureError = true;
        assertEquals("3E", tr.getVerification());
        tr.threeDSecureProofOfAuthentition = true;
        assertEquals("3A", tr.getVerification());
        tr.threeDSecureAuthenticated = true;
        assertEquals("3Y", tr.getVerification());
    }

    @Test
    void currencyConversionTruncatesAtEachStep() {
        Currency eur = new Currency();
        eur.rate = 2;
        eur.exponent = 2;
        Currency jpy = new Currency();
        jpy.rate = 1;
        jpy.exponent = 0;
        // 1000 minor units of eur are 10.00, and times rate 2 over rate 1 gives 20 whole jpy. 5
        // jpy times 1 over 2 is 2.5 eur, or 250 minor units.
        assertEquals(20, Currency.toAnotherCurrency(eur, jpy, 1000L));
        assertEquals(250, Currency.toAnotherCurrency(jpy, eur, 5L));
        assertEquals(20.0, Currency.toAnotherCurrency(eur, jpy, 10.0));
        assertEquals(2.0, Currency.getAbsRate(eur, jpy));
        // 1.999 truncates to 199 rather than rounding to 200. Yet 0.29 gives 29, although 0.29
        // times 100 in double arithmetic is 28.999999999999996.
        assertEquals(199, Currency.toMinorAmount(eur, 1.999));
        assertEquals(29, Currency.toMinorAmount(eur, 0.29));
        jpy.rate = 0;
        assertThrows(ArithmeticException.class, () -> Currency.toAnotherCurrency(eur, jpy, 1000L));
        assertNull(eur.getCode());
        eur.code = 978;
        assertEquals("978", eur.getCode());
    }

    @Test
    void merchantCountriesEditKeepsTheAdminListAndReplacesTheMerchantList() throws Exception {
        Merchant m = new Merchant();
        m.blkCountries = "LT,LV|PL";
        // The stored list is split at the |. The part before it stays, and the part after it is
        // replaced by the submitted values joined with commas.
        m.setProperties(Map.of("umerchant.default_tr_send_stat", new String[] {"1"}, "umerchant.blkcountries", new String[] {"DE", "FR"}),
                null, null, null, null);
        assertEquals("LT,LV|DE,FR", m.blkCountries);
    }

    @Test
    void cardChecksPanExpiryAndTracks() {
        assertEquals(0, Card.verifyPAN("4111111111111111"));
        assertEquals(0, Card.verifyPAN("378282246310005")); // odd length
        assertEquals(1, Card.verifyPAN("4111111111111112"));
        assertEquals(10, Card.verifyPAN(null));
        assertEquals(31, Card.verifyPAN("41111111111"));
        assertEquals(11, Card.verifyPAN("4111 1111 1111 1111"));

        Calendar now = Calendar.getInstance();
        String thisMonth = String.format("%02d%02d", now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1);
        // Expiry is YYMM. The current month still passes, 69 reads as 2069, and 71 reads as 1971,
        // which is past. A trailing space gives 3, a letter gives 2, and month 13 gives 4.
        assertEquals(0, Card.verifyExpDate(thisMonth));
        assertEquals(0, Card.verifyExpDate("6912"));
        assertEquals(6, Card.verifyExpDate("7112")); // 1971
        assertEquals(1, Card.verifyExpDate(null));
        assertEquals(3, Card.verifyExpDate("3012 "));
        assertEquals(2, Card.verifyExpDate("30a2"));
        assertEquals(4, Card.verifyExpDate("3013"));

        Card c = new Card();
        c.expYear = "2030";
        c.expMonth = "3";
        // The fields give 3003 as YYMM with the month padded to two digits, and the MMYY format
        // reorders it to 0330.
        assertEquals("3003", c.getExpdate());
        assertEquals("0330", c.getExpDate("MMYY"));
        // Track 2 with a D between the PAN and the rest still yields the PAN. With expYear
        // cleared, the expiry 3012 comes from the four digits after the D.
        c.setTrack2("5500000000000004D30121011");
        assertEquals("5500000000000004", c.getPan());
        c.expYear = null;
        assertEquals("3012", c.getExpdate());
        // The first and last four digits are kept, and the eight between them become #.
        assertEquals("5500########0004", c.getPan44());
        assertEquals(33, c.verifyTrack2()); // 'D' is no separator here
        assertEquals(0, Card.verifyTrack2("5500000000000004=3012"));
        assertEquals(32, Card.verifyTrack2("550000=3012"));
        assertEquals("DOE/JOHN", Card.getNameFromTrack1("B4111111111111111^DOE/JOHN^30121011"));
    }
}
