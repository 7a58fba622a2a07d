/*
 * Tests XMLConverter's writers and readers for 3-D Secure messages. Each test builds message
 * objects, turns them into bytes and parses the bytes back, or compares the bytes with an exact
 * expected layout. Reads keep the input bytes on the parsed object, which several tests check by
 * identity. DTD validation stays off unless a test first calls validating(), which switches it on
 * for this test's converter and names the DTD file. JUnit creates a new test instance, and so a
 * new converter, for each test method, so that setting does not carry over to other tests.
 */
package com.torlazo.mpi.visa3ds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class XMLConverterTest {

    /**
     * A VERes message with the marker BODY2 after the VERes element inside Message. Tests replace
     * the marker with an empty string to get a single-body message, or with an Error element to
     * give Message a second body.
     */
    static final String VERES_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<ThreeDSecure><Message id=\"m1\"><VERes><version>1.0.2</version>"
            + "<CH><enrolled>Y</enrolled><acctID>4012001037141112</acctID></CH>"
            + "<url>https://acs.example/pa</url><protocol>ThreeDSecure</protocol></VERes>"
            + "BODY2</Message></ThreeDSecure>";

    XMLConverter xmlc = new XMLConverter();

    @Test
    void veReqParsesBack() throws Exception {
        VEReq vereq = new VEReq();
        vereq.setMessageId("VEReq_1");
        vereq.setVersion("1.0.2");
        vereq.setPan("4012001037141112");
        vereq.getMerchant().setAcqBin("411111");
        vereq.getMerchant().setId("M1");
        vereq.getMerchant().setPassword("secret");
        vereq.getBrowser().setDeviceCategory("0");
        vereq.getBrowser().setAccept("text/html");
        // The characters <, & and > must be escaped on writing and restored on reading for the
        // final assertion to pass.
        vereq.getBrowser().setUserAgent("Mozilla/5.0 <&>");

        byte[] data = xmlc.getVEReqXML(vereq);
        // assertSame requires the returned array itself, not a copy, to be kept on the message.
        assertSame(data, vereq.getXmlData());

        VEReq back = xmlc.getVEReq(data);
        assertSame(data, back.getXmlData());
        assertEquals("VEReq_1", back.getMessageId());
        assertEquals("1.0.2", back.getVersion());
        assertEquals("4012001037141112", back.getPan());
        assertEquals("411111", back.getMerchant().getAcqBin());
        assertEquals("M1", back.getMerchant().getId());
        assertEquals("secret", back.getMerchant().getPassword());
        assertEquals("0", back.getBrowser().getDeviceCategory());
        assertEquals("text/html", back.getBrowser().getAccept());
        assertEquals("Mozilla/5.0 <&>", back.getBrowser().getUserAgent());
    }

    @Test
    void veResParsesBack() throws Exception {
        VERes veres = new VERes();
        veres.setMessageId("VEReq_2");
        veres.setVersion("1.0.2");
        veres.getCh().setEnrolled("N");
        veres.getCh().setAcctID("12345");
        veres.setUrl("https://acs.example/pa");
        // Two protocol values check that a repeated element reads back as an array in the same
        // order.
        veres.setProtocols(new String[] { "ThreeDSecure", "SET" });
        veres.setIReq(new IReq());
        veres.getIReq().setIReqCode("51");
        veres.getIReq().setIReqDetail("Merchant not participating");
        veres.getIReq().setVendorCode("v1");
        Extension ext = new Extension();
        ext.setId("ext1");
        // Critical is set as the string true and read back through the boolean isCritical.
        ext.setCritical("true");
        veres.setExtensions(new Extension[] { ext });

        VERes back = xmlc.getVERes(xmlc.getVEResXML(veres));
        assertFalse(back.isErrMsg());
        assertEquals("VEReq_2", back.getMessageId());
        assertEquals("1.0.2", back.getVersion());
        assertEquals("N", back.getCh().getEnrolled());
        assertEquals("12345", back.getCh().getAcctID());
        assertEquals("https://acs.example/pa", back.getUrl());
        assertArrayEquals(new String[] { "ThreeDSecure", "SET" }, back.getProtocols());
        assertEquals("51", back.getIReq().getIReqCode());
        assertEquals("Merchant not participating", back.getIReq().getIReqDetail());
        assertEquals("v1", back.getIReq().getVendorCode());
        assertEquals(1, back.getExtensions().length);
        assertEquals("ext1", back.getExtensions()[0].getId());
        assertTrue(back.getExtensions()[0].isCritical());
        // The parsed extension also keeps its DOM element, whose tag name is Extension.
        assertEquals("Extension", back.getExtensions()[0].getExt().getTagName());
    }

    @Test
    void paReqHasTheLayout() throws Exception {
        PAReq pareq = new PAReq();
        pareq.setMessageId("PAReq_3");
        pareq.setVersion("1.0.2");
        pareq.getMerchant().setAcqBin("411111");
        pareq.getMerchant().setId("M1");
        pareq.getMerchant().setName("Shop & Co");
        pareq.getMerchant().setCountry("233");
        pareq.getMerchant().setUrl("https://shop.example");
        pareq.getPurchase().setXid("MDEyMzQ1Njc4OTAxMjM0NTY3ODk=");
        pareq.getPurchase().setDate("20240101 12:00:00");
        pareq.getPurchase().setAmount("EUR 1.00");
        pareq.getPurchase().setPurchAmount("100");
        pareq.getPurchase().setCurrency("978");
        pareq.getPurchase().setExponent("2");
        pareq.getCh().setAcctID("12345");
        pareq.getCh().setExpiry("2712");

        byte[] data = xmlc.getPAReqXML(pareq);
        assertSame(data, pareq.getXmlData());
        // The expected text fixes the XML declaration, the element order, no whitespace between
        // elements, and the & in the merchant name written as &amp;.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ThreeDSecure><Message id=\"PAReq_3\">"
                + "<PAReq><version>1.0.2</version>"
                + "<Merchant><acqBIN>411111</acqBIN><merID>M1</merID><name>Shop &amp; Co</name>"
                + "<country>233</country><url>https://shop.example</url></Merchant>"
                + "<Purchase><xid>MDEyMzQ1Njc4OTAxMjM0NTY3ODk=</xid><date>20240101 12:00:00</date>"
                + "<amount>EUR 1.00</amount><purchAmount>100</purchAmount><currency>978</currency>"
                + "<exponent>2</exponent></Purchase>"
                + "<CH><acctID>12345</acctID><expiry>2712</expiry></CH>"
                + "</PAReq></Message></ThreeDSecure>", new String(data, StandardCharsets.UTF_8));
    }

    @Test
    void errorDocumentParsesAsErrorMessage() throws Exception {
        VERes error = new VERes();
        error.setMessageId("err0");
        error.setVersion("1.0.2");
        error.setErrMsgerrorCode("999");
        error.setErrMsgerrorMessage("err msg");
        error.setErrMsgerrorDetail("err detail");
        error.setErrMsgvendorCode("azs");

        // An error document written by getErrorXML is read through the same getVERes reader, which
        // has to set isErrMsg and fill the errMsg fields.
        VERes back = xmlc.getVERes(xmlc.getErrorXML(error));
        assertTrue(back.isErrMsg());
        assertEquals("err0", back.getMessageId());
        assertEquals("999", back.getErrMsgerrorCode());
        assertEquals("err msg", back.getErrMsgerrorMessage());
        assertEquals("err detail", back.getErrMsgerrorDetail());
        assertEquals("azs", back.getErrMsgvendorCode());
    }

    @Test
    void validVEResPassesTheDtd() throws Exception {
        validating();
        // Removing the marker leaves one VERes body, which passes the DTD, so getXmlErrors stays
        // null rather than becoming an empty list.
        VERes veres = xmlc.getVERes(VERES_XML.replace("BODY2", "").getBytes(StandardCharsets.UTF_8));
        assertNull(veres.getXmlErrors());
        assertEquals("Y", veres.getCh().getEnrolled());
    }

    @Test
    void messageWithTwoBodiesFailsTheDtd() {
        validating();
        byte[] data = VERES_XML.replace("BODY2", "<Error><version>1.0.2</version>"
                + "<errorCode>1</errorCode><errorMessage>x</errorMessage></Error>")
                .getBytes(StandardCharsets.UTF_8);
        // A VERes followed by an Error inside one Message breaks the DTD. The exception carries
        // the parsed message with its non-empty error list and the very input array.
        XMLConverter.XMLValidationException e = assertThrows(XMLConverter.XMLValidationException.class,
                () -> xmlc.getVERes(data));
        assertFalse(e.getV3DSMessage().getXmlErrors().isEmpty());
        assertSame(data, e.getV3DSMessage().getXmlData());
    }

    @Test
    void nonXmlThrows() {
        // Any exception type passes, so the test does not fix which one is thrown for input that
        // is not XML.
        assertThrows(Exception.class, () -> xmlc.getVERes("not xml".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void otherBodyThrows() throws Exception {
        VEReq vereq = new VEReq();
        vereq.setMessageId("VEReq_4");
        // The bytes hold a VEReq body, which the VERes reader must reject.
        assertThrows(Exception.class, () -> xmlc.getVERes(xmlc.getVEReqXML(vereq)));
    }

    /**
     * Switches on DTD checking for this test's converter and points it at threedsecure.dtd in the
     * webapp's WEB-INF folder, given as a path relative to the project root.
     */
    private void validating() {
        xmlc.setValidateXml(true);
        xmlc.setVirtXMLPath("src/main/webapp/WEB-INF");
        xmlc.setDtd("threedsecure.dtd");
    }
}
